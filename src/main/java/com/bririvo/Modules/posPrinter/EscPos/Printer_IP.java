/*
 * Raw TCP subclass: it connects to the printer address on SocketPort with a 1.5 s connect timeout
 * and uses the socket's two streams for output and input. CheckPrinterStateAtLast returns true, so
 * every job that is not kept alive reads a status byte before disconnecting.
 */
package com.bririvo.Modules.posPrinter.EscPos;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class Printer_IP extends Printer_Base {

    /**
     * Read on each new connection, so a change takes effect at the next connect.
     */
    public int SocketPort = 9100;

    public Printer_IP(String ipAddr, boolean keepAlive, boolean canReadStatus) {
        super(ipAddr, keepAlive, canReadStatus);
    }

    Socket mSocket;

    @Override
    public void openOutputStream() throws Exception {

        if (this.OutputStream == null) {
            mSocket = new Socket();
            SocketAddress socAddress = new InetSocketAddress(mAddr, this.SocketPort);

            try {
                // A connect failure or timeout is replaced by an exception naming only the
                // address; the original message is not kept.
                mSocket.connect(socAddress, 1500);
            } catch (Exception ex) {

                throw new Exception("无法连接打印机！" + this.mAddr);
            }

            this.OutputStream = mSocket.getOutputStream();
        }

    }

    @Override
    protected boolean CheckPrinterStateAtLast() {
        return true;
    }

    @Override
    public void openInputStream() throws Exception {
        // Relies on openOutputStream having created mSocket first.
        if (this.InputStream == null) {
            this.InputStream = mSocket.getInputStream();
        }
    }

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

        // Closing the socket last; an IOException from it is passed to the caller.
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }
}
