/*
 * Wraps the system UsbManager so printer code can list attached USB devices, find one device by an
 * address string, check or request permission for it, and open a connection to it. getUsbDevice
 * builds a string of the form "u:<productId>:<class>" or "u:<productId>:<class>:<serial>" for each
 * attached device and returns the first device whose string matches the requested address,
 * ignoring case.
 */
package com.bririvo.Modules.posPrinter.Devices;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UsbDeviceManager {
	/**
	 * Action string for the permission PendingIntent built in requestPermission; Printer_Usb uses
	 * its own, different action string for its request.
	 */
	public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	Context mContext;
	UsbManager mUsbManager;

	public UsbDeviceManager(Context context) {
		mContext = context;
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
	}

	/*
	 * 返回连接的所有usb设备
	 */
	public ArrayList<UsbDevice> getUsbDeviceInfos() {
		// Copies the values of getDeviceList into a new list, so the result is empty when nothing
		// is attached.
		ArrayList<UsbDevice> devInfos = new ArrayList<UsbDevice>();
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			devInfos.add(device);
		}
		return devInfos;
	}

	/**
	 * Returns null when no attached device matches the address.
	 */
	@SuppressLint("NewApi")
	public UsbDevice getUsbDevice(String address) {
		UsbDevice findDevice = null;
		// The number of colon-separated parts in the address picks the format to compare against:
		// "u:1234:Printer" has 3 parts and matches without a serial, while "u:1234:Printer:ABC"
		// has 4 and is compared with the serial appended.
		String[] addrArry = address.split(":");

		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		UsbDevice device;
		UsbInterface usbInterface;
		while (deviceIterator.hasNext()) {
			device = deviceIterator.next();
			// Each attached device is read through interface 0, so the class label reflects only
			// that interface.
			usbInterface = device.getInterface(0);
			String interfaceClass = "none";
			// USB_CLASS_PRINTER (7) is the USB printer class. Only interface 0 is examined.
			if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)
				interfaceClass = "Printer";
			String addr;

			if (addrArry.length == 3) {
				addr = "u:" + device.getProductId() + ":" + interfaceClass;
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// On API 21 and later the serial is appended; a null serial becomes the text
					// "null" through string concatenation.
					addr = "u:" + device.getProductId() + ":" + interfaceClass + ":" + device.getSerialNumber();
				} else {
					addr = "u:" + device.getProductId() + ":" + interfaceClass;
				}
			}
			// The first match ends the search, so two devices with the same product id, class and
			// serial resolve to whichever the map iterates first.
			if (addr.equalsIgnoreCase(address)) {
				findDevice = device;
				break;
			}
		}

		return findDevice;
	}

	/*
	 * 验证程序是否有权限打开usb设备
	 */
	public boolean hasPermission(UsbDevice device) {
		return mUsbManager.hasPermission(device);
	}

	public void requestPermission(UsbDevice device) {
		// Request code 0 with an immutable intent; the result arrives as a broadcast carrying
		// ACTION_USB_PERMISSION.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
		mUsbManager.requestPermission(device, pendingIntent);
	}

	public UsbDeviceConnection openDevice(UsbDevice device) {
		return mUsbManager.openDevice(device);
	}
}
