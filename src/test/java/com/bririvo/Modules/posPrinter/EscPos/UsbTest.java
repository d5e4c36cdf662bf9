/*
 * Exercises USB printing with a Robolectric shadow UsbManager and a hand-built printer-class
 * UsbDevice. One test lists the attached printer, prints 50 characters and checks the bytes that
 * reached the shadow connection, then checks that status reading is refused for USB. The other
 * attaches the device without permission and plays the system's permission reply from thenDo.
 * AlivePrinterManager hands back the kept-alive printer so sentTo can read what its connection
 * sent.
 */
package com.bririvo.Modules.posPrinter.EscPos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.bririvo.Modules.posPrinter.EscPos.Util.AlivePrinterManager;
import com.bririvo.Modules.posPrinter.PrinterTestBase;

import java.io.InputStream;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

public class UsbTest extends PrinterTestBase {

    /**
     * The address carries 20497, which is the product id 0x5011 in decimal, and the serial SN1 of
     * the device built below.
     */
    static final String ADDR = "u:20497:Printer:SN1";
    /**
     * keepAlive leaves the connection open after the print, so sentTo can inspect it.
     */
    static final String TASK = "{\"taskList\":[{\"printerAddr\":\"" + ADDR + "\",\"content\":\"%s\",\"keepAlive\":true}]}";

    UsbDevice device;
    ShadowUsbManager usbManager;

    /** A printer-class device, product id 0x5011, with a bulk OUT endpoint of 64-byte packets. */
    @Before
    public void attachPrinter() {
        // Class 7 is the USB printer class. The two bulk endpoints below are IN 0x81 and OUT 0x01,
        // both with 64-byte packets.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        // The serial comes from the IUsbSerialReader stub, which answers SN1 to any package.
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        usbManager = shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    String sentTo(Printer_Base printer) throws Exception {
        // Reads everything written to the shadow connection so far; the printer passed in must be
        // a Printer_Usb.
        InputStream sent = shadowOf(((Printer_Usb) printer).mConnect).getOutgoingDataStream();
        byte[] bytes = new byte[sent.available()];
        sent.read(bytes);
        return hex(bytes);
    }

    @Test
    public void getUsbPrintersAndPrintInChunks() throws Exception {
        usbManager.addOrUpdateUsbDevice(device, true);
        // The listed name is the device path, with its slashes escaped by the JSON output.
        assertEquals("[{\"name\":\"\\/dev\\/bus\\/usb\\/001\\/002\",\"address\":\"" + ADDR + "\"}]", call("getUsbPrinters", "{}")[0]);

        // 50 characters plus 9 prefix bytes and 3 line feeds make a 62-byte stream, which must
        // arrive unchanged.
        String text = "0123456789".repeat(5);
        assertEquals("{\"result\":\"ok\"}", call("print", String.format(TASK, text))[0]);
        assertEquals("1b6100" + "1d2100" + "1b4500" + hex(text.getBytes()) + "0a" + "0a0a",
                sentTo(AlivePrinterManager.createPrinter(ADDR, null, true, true)));
        // USB printers refuse status reading with an error message instead of attempting a read.
        assertEquals("{\"msg\":\"usb打印机不支持读取状态\"}", call("getPrinterStatus", "{\"printerAddr\":\"" + ADDR + "\"}")[1]);
    }

    @Test
    public void printWaitsForUsbPermission() throws Exception {
        // Attached without permission, so the print has to ask for permission and wait.
        usbManager.addOrUpdateUsbDevice(device, false);
        String[] answer = call("print", String.format(TASK, "ok"), () -> {
            // This action string must match the one the module's permission receiver is registered
            // for, including case.
            Intent granted = new Intent("com.Android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
            // Polls up to 1000 times, 10 ms apart (about 10 s), until the module has registered
            // its receiver, because a broadcast sent earlier would reach no one.
            for (int i = 0; i < 1000 && shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(granted).isEmpty(); i++)
                LockSupport.parkNanos(10_000_000);
            // Permission is granted in the shadow manager before the reply, so the device can be
            // opened once the broadcast arrives.
            usbManager.addOrUpdateUsbDevice(device, true);
            RuntimeEnvironment.getApplication().sendBroadcast(granted);
        });
        assertEquals("{\"result\":\"ok\"}", answer[0]);
        // 6f6b is "ok". The same prefix and line feeds as in the other test show that the print
        // completed after the grant.
        assertEquals("1b6100" + "1d2100" + "1b4500" + "6f6b" + "0a" + "0a0a", sentTo(AlivePrinterManager.createPrinter(ADDR, null, true, true)));
    }
}
