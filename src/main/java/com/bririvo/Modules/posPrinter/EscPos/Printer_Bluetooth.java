/*
 * Bluetooth subclass that connects to an already bonded device by its MAC address through an
 * RFCOMM socket on the Serial Port Profile UUID. openOutputStream looks up the device, checks the
 * bond and connects the socket; openInputStream takes the input stream from that same socket.
 * disConnect closes the streams and the socket and forgets the device, so the next job repeats the
 * lookup and bond check.
 */
package com.bririvo.Modules.posPrinter.EscPos;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;

@SuppressLint("NewApi")
public class Printer_Bluetooth extends Printer_Base {

    BluetoothDevice m_Device;
    BluetoothSocket mSocket;
    /**
     * The standard Bluetooth Serial Port Profile service UUID.
     */
    private static final UUID SerialPortServiceClass_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    String mPin;

    public Printer_Bluetooth(String bluetoothAddr, String pin, boolean KeepAlive, boolean canReadStatus) {
        super(bluetoothAddr, KeepAlive, canReadStatus);

        mPin = pin;
    }

    /**
     * Every address except one fixed value gets the status read before closing.
     */
    @Override
    protected boolean CheckPrinterStateAtLast() {
        return !mAddr.equals("00:11:22:33:44:55");
    }

    /**
     * Runs only while no output stream exists; it throws if the device is not bonded.
     */
    void checkDevicePinState() throws Exception {
        if (this.OutputStream == null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            m_Device = adapter.getRemoteDevice(mAddr);

            if (m_Device == null) {
                throw new Exception("无法连接蓝牙打印机" + mAddr);
            }

            if (m_Device.getBondState() != BluetoothDevice.BOND_BONDED) {
                throw new Exception("请先绑定配对蓝牙打印机");
            }
        }
    }

    @Override
    public void openOutputStream() throws Exception {
        // A socket that is no longer connected is torn down first; this nulls the streams, so a
        // new socket is created below.
        if (mSocket != null) {
            if (!mSocket.isConnected()) {
                disConnect();
            }
        }

        // disConnect sets m_Device to null, so the lookup and bond check run again on every
        // reconnect.
        if (m_Device == null) {
            this.checkDevicePinState();
        }

        if (this.OutputStream == null) {

            // On API 10 and later an insecure RFCOMM socket is used, which does not require an
            // authenticated link key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                mSocket = m_Device.createInsecureRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
            } else {
                mSocket = m_Device.createRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
            }
            try {

                mSocket.connect();

            } catch (Exception ex) {
                // getName can return null, so an empty name is used in the message instead.
                String name = m_Device.getName();
                if (name == null)
                    name = "";

                throw new Exception("无法连接蓝牙打印机(" + name + "," + mAddr + ")" + ex.getMessage());
            }
            this.OutputStream = mSocket.getOutputStream();
        }
    }

    @Override
    public void openInputStream() throws Exception {
        // Relies on openOutputStream having set mSocket; connectDevice calls the two methods in
        // that order.
        if (this.InputStream == null) {
            this.InputStream = mSocket.getInputStream();
        }
    }

    /**
     * Each stream is closed in its own try block, so a failed close still nulls that field. An
     * IOException from closing the socket is passed to the caller.
     */
    @Override
    public void disConnect() throws IOException {
        try {
            if (this.InputStream != null) {
                this.InputStream.close();
                this.InputStream = null;
            }
        } catch (Exception ex) {
            this.InputStream = null;
        }

        try {
            if (this.OutputStream != null) {
                this.OutputStream.close();
                this.OutputStream = null;
            }
        } catch (Exception ex) {
            this.OutputStream = null;
        }

        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }

        m_Device = null;
    }

}
