/*
 * USB subclass. On connect it finds the attached device whose address string matches, obtains
 * permission (blocking until the system answers), claims interface 0, and picks its bulk OUT and
 * IN endpoints. Output goes through UsbOutputStream, which splits writes into bulk transfers.
 * Status reading is not supported: getStatus always throws, and UsbInputStream reports end of
 * stream. disConnect releases the interface and closes the connection, so each reconnect runs
 * initDevice again.
 */
package com.bririvo.Modules.posPrinter.EscPos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.bririvo.Modules.posPrinter.Devices.UsbDeviceManager;
import com.bririvo.Modules.posPrinter.PosPrinterModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class Printer_Usb extends Printer_Base {

	/**
	 * The receiver filter and the PendingIntent both use this action, so the broadcast reaches
	 * mUsbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.Android.example.USB_PERMISSION";

	public Printer_Usb(String usbAddr, boolean keepAlive, boolean canReadStatus) {
		super(usbAddr, keepAlive, canReadStatus);
	}

	UsbDeviceConnection mConnect;
	UsbEndpoint mBulkOut;
	UsbEndpoint mBulkIn;
	UsbInterface mUsbInterface;

	UsbDevice mDevice;
	UsbDeviceManager mUsbDevManager;

	/**
	 * Volatile so the polling loop in initDevice sees the receiver's write.
	 */
	volatile boolean mWaitingPermission = true;

	/**
	 * Any permission broadcast ends the wait, whether access was granted or denied; the result is
	 * checked later through openDevice and hasPermission.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					mWaitingPermission = false;
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					}
				}
			}
		}
	};

	/**
	 * Always throws for USB printers.
	 */
	@Override
	public JSONObject getStatus() throws Exception {
		throw new Exception("usb打印机不支持读取状态");
	}

	void initDevice() throws Exception {

		// Requires PosPrinterModule.staticContext to be set before the first connect.
		mUsbDevManager = new UsbDeviceManager(PosPrinterModule.staticContext);
		mDevice = mUsbDevManager.getUsbDevice(mAddr);

		if (mDevice == null) {
			throw new Exception(mAddr + "未连接");
		}

		if (!mUsbDevManager.hasPermission(mDevice)) {
			mWaitingPermission = true;
			PendingIntent permissionIntent = PendingIntent.getBroadcast(PosPrinterModule.staticContext, 0,
					new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);

			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

			PosPrinterModule.staticContext.registerReceiver(mUsbReceiver, filter);

			UsbManager usbManager = (UsbManager) PosPrinterModule.staticContext.getSystemService(Context.USB_SERVICE);
			usbManager.requestPermission(mDevice, permissionIntent);

			// 等待用户授权结果
			while (mWaitingPermission) {
				// Polls every 500 ms with no time limit. The receiver is registered without a
				// handler, so it runs on the main thread, and this wait must run on another
				// thread.
				Thread.sleep(500);
			}
			// The receiver is registered only for the length of one permission request.
			PosPrinterModule.staticContext.unregisterReceiver(mUsbReceiver);
		}

		// Interface 0 is used, the same one UsbDeviceManager checks when building the address.
		mUsbInterface = mDevice.getInterface(0);
		UsbEndpoint ep = null;

		// If an interface has several bulk endpoints in one direction, the last one found is kept;
		// other endpoint types are ignored.
		for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
			ep = mUsbInterface.getEndpoint(i);
			switch (ep.getType()) {
			case UsbConstants.USB_ENDPOINT_XFER_BULK:
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					mBulkOut = ep;
				} else {
					if (UsbConstants.USB_DIR_IN == ep.getDirection()) {
						mBulkIn = ep;
					}
				}
				break;
			default:
				break;
			}
		}
		// 开始连接usb设备的通道
		mConnect = mUsbDevManager.openDevice(mDevice);
		// A null connection is reported as a permission problem when access is still missing, and
		// as a general connection failure otherwise.
		if (mConnect == null) {
			if (!mUsbDevManager.hasPermission(mDevice)) {
				throw new Exception("没有权限连接" + mAddr);
			}
			throw new Exception("不能连接到设备" + mAddr);
		}

		// force set to true detaches any kernel driver from the interface; on failure the
		// connection is closed so it is not left open.
		if (!mConnect.claimInterface(mUsbInterface, true)) {
			mConnect.close();
			mConnect = null;
			throw new Exception("无法打开连接通道。" + mAddr);
		}

	}

	@Override
	public void openOutputStream() throws Exception {

		// initDevice runs only when no output stream exists, and disConnect nulls it, so every
		// reconnect repeats the device lookup and permission check.
		if (this.OutputStream == null) {
			initDevice();
			this.OutputStream = new UsbOutputStream();
		}
	}

	@Override
	public void openInputStream() throws Exception {
		if (this.InputStream == null) {
			this.InputStream = new UsbInputStream();
		}
	}

	@Override
	public void disConnect() throws IOException {
		// 1重置InputStream
		try {
			if (this.InputStream != null) {
				this.InputStream.close();
				this.InputStream = null;
			}
		} catch (Exception ex) {
			this.InputStream = null;
		}
		// 2重置OutputStream
		try {
			if (this.OutputStream != null) {
				this.OutputStream.close();
				this.OutputStream = null;
			}
		} catch (Exception ex) {
			this.OutputStream = null;
		}
		// The interface is released before the connection is closed.
		if (mConnect != null) {
			mConnect.releaseInterface(mUsbInterface);
			mConnect.close();
			mConnect = null;
		}
	}

	/**
	 * Sends each write as a series of blocking bulk transfers on mBulkOut.
	 */
	class UsbOutputStream extends OutputStream {
		@Override
		public void write(int oneByte) throws IOException {
			byte[] bs = new byte[1];
			bs[0] = (byte) oneByte;
			write(bs);
		}

		@Override
		public void write(byte[] buffer, int offset, int count) throws IOException {
			int sendLength = count;
			int start = offset;

			// The chunk size is half the endpoint's maximum packet size; for example, a 64-byte
			// endpoint gives 32-byte chunks. The value 512 is kept only if reading the packet size
			// throws.
			int chunkSize = 512;
			try {
				chunkSize = mBulkOut.getMaxPacketSize() / 2;
			} catch (Exception ex) {

			}

			// 分包发送
			while (sendLength > 0) {

				// Example: 100 bytes with 32-byte chunks go out as 32, 32, 32 and 4.
				int length = Math.min(sendLength, chunkSize);
				byte[] sendBuffer = new byte[length];
				for (int i = 0; i < length; i++) {
					sendBuffer[i] = buffer[i + start];
				}
				start += length;
				sendLength -= length;
				// Each chunk has a 3000 ms timeout; a negative result becomes an IOException,
				// which write2Device catches, then disconnects and rethrows.
				int status = mConnect.bulkTransfer(mBulkOut, sendBuffer, length, 3000);
				if (status < 0) {
					throw new IOException("发送失败");
				}
			}

		}

		@Override
		public void write(byte[] buffer) throws IOException {

			write(buffer, 0, buffer.length);
		}

		/**
		 * Does nothing; disConnect releases the interface and closes the connection.
		 */
		@Override
		public void close() throws IOException {

		}

	}

	class UsbInputStream extends InputStream {

		@Override
		public int read() throws IOException {
			byte[] bs = new byte[1];
			read(bs);
			// read(byte[]) fills nothing, so this returns the untouched 0 from the new array.
			return bs[0];
		}

		@Override
		public void close() throws IOException {

		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			// Always reports end of stream; no data is read from the bulk IN endpoint.
			return -1;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			return read(buffer, 0, buffer.length);
		}

	}

}
