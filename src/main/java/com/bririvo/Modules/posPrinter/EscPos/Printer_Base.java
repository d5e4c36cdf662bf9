/*
 * Base class for receipt (ESC/POS) and label (TSC) printers reached through a byte stream;
 * subclasses open and close the actual streams. The public print, image, cash-box and raw-command
 * methods turn their input into command bytes and pass them to write2Device. write2Device takes a
 * lock shared by every instance with the same address, then connects through connectDevice. It
 * writes an optional one-shot header, the payload, an optional extension and an optional one-shot
 * footer, and disconnects afterwards unless KeepAlive is set. With KeepAlive, a background thread
 * sends a small command after about 30 seconds without a job, so the connection stays in use.
 */
package com.bririvo.Modules.posPrinter.EscPos;

import android.graphics.Bitmap;

import com.bririvo.Modules.posPrinter.EscPos.Util.CommandBuilder;
import com.bririvo.Modules.posPrinter.Helper;
import com.bririvo.Modules.posPrinter.TSC.LabelCommand;
import com.bririvo.Modules.posPrinter.TSC.LabelUtils;
import com.bririvo.Modules.posPrinter.TSC.TscContentFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public abstract class Printer_Base {

    /**
     * Used as the key for the shared per-address lock, and compared against a fixed address value
     * to set the flag passed to image encoding.
     */
    public String mAddr;
    /**
     * A null stream means not connected; the subclasses' open methods create a stream only while
     * its field is null.
     */
    protected InputStream InputStream;
    protected OutputStream OutputStream;
    /**
     * Volatile because the keep-alive thread polls it; setting it to false ends that thread's
     * loop.
     */
    public volatile boolean KeepAlive = false;
    /**
     * Used only in write2Device, together with CheckPrinterStateAtLast, to decide whether a status
     * byte is read before disconnecting.
     */
    protected boolean CanReadStatus = true;
    /**
     * Chooses tag formatting in print and the label-style keep-alive command in
     * getCheckActiveCommand.
     */
    public boolean IsTagContent = false;
    static ReentrantLock LISTLOCK = new ReentrantLock();
    /**
     * Static list with one AddressLock per address; the shown code adds entries but never removes
     * them.
     */
    static CopyOnWriteArrayList<AddressLock> PrinterLocks = new CopyOnWriteArrayList<AddressLock>();
    AddressLock mAddrLock;
    public boolean IsTSCPrinter = false; //是否标签打印机，影响格式化打印内容函数
    public int TagGap; //标签间隙，影响格式化打印内容函数
    public int TagWidth; //标签宽度，影响格式化打印内容函数
    public int TagHeight; //标签高度，影响格式化打印内容函数
    public boolean IgnoreBlank = false;//忽略打印内容尾部的空白字符
    //编码
    public String PrinterEncoding = "gbk";
    /**
     * HeaderCmd and FooterCmd are sent with the next successful write and then set to null, so
     * each value is sent once.
     */
    public byte[] HeaderCmd;
    public byte[] FooterCmd;

    /**
     * Subclasses return true to have write2Device request one status byte before closing a
     * connection that is not kept alive.
     */
    protected boolean CheckPrinterStateAtLast() {
        return false;
    }

    public Printer_Base(String addr, boolean keepAlive, boolean canReadStatus) {
        mAddr = addr;
        KeepAlive = keepAlive;
        CanReadStatus = canReadStatus;
        // The first scan takes no lock; the list is copy-on-write and only grows, so it is safe to
        // read. It is repeated under LISTLOCK so that concurrent constructors for the same address
        // end up with one AddressLock.
        for (int i = 0; i < PrinterLocks.size(); i++) {
            if (PrinterLocks.get(i).address.equals(addr)) {
                mAddrLock = PrinterLocks.get(i);
                break;
            }
        }

        if (mAddrLock == null) {
            LISTLOCK.lock();
            for (int i = 0; i < PrinterLocks.size(); i++) {
                if (PrinterLocks.get(i).address.equals(addr)) {
                    mAddrLock = PrinterLocks.get(i);
                    break;
                }
            }
            if (mAddrLock == null) {
                mAddrLock = new AddressLock(addr);
                PrinterLocks.add(mAddrLock);
            }
            LISTLOCK.unlock();
        }

        // Each instance created with keepAlive starts its own thread, which runs until KeepAlive
        // becomes false.
        if (keepAlive == true) {
            new Thread(keepPrinterActive).start();
        }
    }

    /**
     * "lock" serializes whole jobs: write2Device and getStatus. "connectLock" guards only
     * connectDevice. Both are reentrant, so a job can connect while holding "lock".
     */
    class AddressLock {
        public String address;
        public ReentrantLock lock = new ReentrantLock();

        public ReentrantLock connectLock = new ReentrantLock();

        public AddressLock(String add) {
            address = add;
        }
    }

    /**
     * Clearing KeepAlive lets the keep-alive loop exit on its next check.
     */
    @Override
    protected void finalize() throws Throwable {
        this.KeepAlive = false;
        super.finalize();
    }

    /**
     * Wakes every 10 seconds and increments _needToCheckAlive; write2Device resets it to 0 on
     * every job. The alive command is therefore sent after three idle ticks (about 30 s), and
     * again 30 s after each send. Ticks with no open stream are skipped, a null command ends the
     * thread, and exceptions are swallowed so the loop continues.
     */
    Runnable keepPrinterActive = new Runnable() {
        @Override
        public void run() {
            while (KeepAlive) {
                try {
                    Thread.sleep(10 * 1000);
                    _needToCheckAlive++;
                    if (_needToCheckAlive >= 3) {
                        if (!KeepAlive)
                            return;
                        if (OutputStream == null)
                            continue;
                        byte[] aliveCmd = getCheckActiveCommand();
                        if (aliveCmd == null)
                            return;
                        write2Device(aliveCmd, null);
                    }
                } catch (Exception ex) {
                }
            }
        }
    };

    private short _needToCheckAlive = 0;

    /**
     * In label mode this builds a TSC reference-point command at 0,0; otherwise it builds ESC 'a'
     * with its third byte left at the array default of 0.
     */
    protected byte[] getCheckActiveCommand() {
        byte[] aliveCmd = null;
        if (IsTagContent) {
            LabelCommand tsc = new LabelCommand();
            tsc.addReference(0, 0);
            aliveCmd = LabelUtils.ByteTo_byte(tsc.getCommand());
        } else {
            aliveCmd = new byte[3];
            aliveCmd[0] = 0x1b;
            aliveCmd[1] = 0x61;// a
        }

        return aliveCmd;
    }

    /**
     * 获取打印机地址
     *
     * @return 打印机地址
     */
    public String getAddress() {
        return mAddr;
    }

    /**
     * 查询打印机状态
     *
     * @throws Exception
     */
    public JSONObject getStatus() throws Exception {
        mAddrLock.lock.lock();
        JSONObject result = null;
        // Reads two status bytes. A cleared bit means yes: 0x04 for the cash box, 0x08 for online,
        // 0x20 for paper. Any failure returns null, after closing the connection unless it is kept
        // alive. The lock is still released.
        try {
            result = new JSONObject();
            connectDevice();
            this.OutputStream.write(CommandBuilder.getStatus(1));
            // A stream that has ended returns -1, which has every bit set, so each field is
            // reported as "no".
            int status = this.InputStream.read();
            if ((status & 0x04) == 0) {
                result.put("cashboxOpen", "yes");
            } else {
                result.put("cashboxOpen", "no");
            }
            if ((status & 0x08) == 0) {
                result.put("online", "yes");
            } else {
                result.put("online", "no");
            }
            this.OutputStream.write(CommandBuilder.getStatus(2));
            status = this.InputStream.read();
            if ((status & 0x20) == 0) {
                result.put("paper", "yes");
            } else {
                result.put("paper", "no");
            }
            if (!KeepAlive)
                disConnect();
        } catch (Exception ex) {
            if (!KeepAlive)
                disConnect();
            return null;
        } finally {
            mAddrLock.lock.unlock();
        }
        return result;
    }

    /**
     * Null or empty content sends nothing. For TSC printers the content is formatted once and
     * written copyCount times, so a count of 0 or less writes nothing. For ESC/POS, copyCount goes
     * to CommandBuilder and there is a single write, followed by two line feeds unless the content
     * contains "<CUT>".
     */
    public void print(String content, int copyCount) throws Exception {
        if (content == null || content.length() == 0)
            return;
        byte[] bs;
        if (this.IsTSCPrinter) {
            byte[] tscBs;
            if (this.IsTagContent) {
                tscBs = TscContentFormat.FormatTag(TagWidth, TagHeight, TagGap, content);
            } else {
                tscBs = TscContentFormat.Format(TagWidth, TagHeight, TagGap, content);
            }
            for (int i = 0; i < copyCount; i++) {
                write2Device(tscBs, null);
            }
        } else {
            bs = CommandBuilder.getPrintCmd(content, copyCount, this);
            byte[] extendBs = null;
            if (!content.contains("<CUT>")) {
                extendBs = new byte[]{0x0a, 0x0a};
            }
            write2Device(bs, extendBs);
        }
    }

    /**
     * Renders the content as a w by h QR bitmap, encodes it as printer image bytes, recycles the
     * bitmap, and sends the bytes followed by two line feeds.
     */
    public void printQRCode(String content, int w, int h) throws Exception {
        if (content == null || content.length() == 0)
            return;
        Bitmap bitmap = Helper.createQRImage(content, w, h, null);

        boolean sunmiDevice = false;
        // A fixed address value sets the flag that getImageBytes receives.
        if (this.mAddr.equals("00:11:22:33:44:55")) {
            sunmiDevice = true;
        }
        byte[] bs = CommandBuilder.getImageBytes(bitmap, sunmiDevice);
        bitmap.recycle();

        byte[] bs2 = new byte[]{0x0a, 0x0a};
        write2Device(bs, bs2);
    }

    /**
     * Decodes the base64 text into a bitmap through Helper, then sends it the same way as
     * printQRCode.
     */
    public void printImage(String base64Content) throws Exception {
        if (base64Content == null || base64Content.length() == 0)
            return;
        Bitmap bitmap = Helper.string2Bitmap(base64Content);

        boolean sunmiDevice = false;
        if (this.mAddr.equals("00:11:22:33:44:55")) {
            sunmiDevice = true;
        }
        byte[] bs = CommandBuilder.getImageBytes(bitmap, sunmiDevice);
        bitmap.recycle();

        byte[] bs2 = new byte[]{0x0a, 0x0a};
        write2Device(bs, bs2);
    }

    public void openCashBox() throws Exception {
        byte[] bs = CommandBuilder.openCashBox();
        write2Device(bs, null);
    }

    public void sendEscCommand(byte[] cmd) throws Exception {
        if (cmd == null || cmd.length == 0)
            return;
        write2Device(cmd, null);
    }

    public abstract void openOutputStream() throws Exception;

    public abstract void openInputStream() throws Exception;

    /**
     * The output stream is opened first because the subclasses create the socket or USB connection
     * there, and openInputStream reads from it. connectLock serializes these opens for instances
     * that share an address.
     */
    void connectDevice() throws Exception {
        mAddrLock.connectLock.lock();
        try {
            openOutputStream();
            openInputStream();
        } finally {
            mAddrLock.connectLock.unlock();
        }
    }

    public abstract void disConnect() throws IOException;

    protected void write2Device(byte[] bs, byte[] extend) throws Exception {
        // Reset before taking the lock, so the keep-alive countdown restarts even while this call
        // waits for another job.
        _needToCheckAlive = 0;
        mAddrLock.lock.lock();
        try {
            // Up to 5 connection attempts with a 10 ms pause between them; with KeepAlive, max is
            // 0 and the first failure is thrown.
            int max = 5;
            if (KeepAlive) {
                max = 0;
            }
            int count = 0;
            while (true) {
                Exception lastEx = null;
                try {
                    connectDevice();
                    // Once connected, count jumps to max, so a failure while writing throws right
                    // away instead of retrying. Without keep-alive, a failed connect raises count
                    // to 1 through 5 and throws on the fifth failure.
                    count = max;

                    if (HeaderCmd != null) {
                        OutputStream.write(HeaderCmd);
                        HeaderCmd = null;
                    }

                    OutputStream.write(bs);

                    if (extend != null) {
                        OutputStream.write(extend);
                    }

                    if (FooterCmd != null) {
                        OutputStream.write(FooterCmd);
                        FooterCmd = null;
                    }

                    if (!KeepAlive) {
                        // read blocks until one byte arrives or the stream ends, so the connection
                        // closes only after the printer has answered; the byte itself is
                        // discarded.
                        if (CheckPrinterStateAtLast() && CanReadStatus) {
                            OutputStream.write(CommandBuilder.getStatus(1));
                            InputStream.read();
                        }
                        disConnect();
                    }
                    return;
                } catch (Exception ex) {
                    lastEx = ex;
                    // Each failure closes the streams, so the next attempt reconnects from
                    // scratch.
                    disConnect();
                    count++;
                    if (count >= max)
                        throw new Exception("打印出错，" + lastEx.getMessage());
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } finally {
            mAddrLock.lock.unlock();
        }
    }
}
