package com.bririvo.Modules.posPrinter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.bririvo.Modules.posPrinter.EscPos.Util.AlivePrinterManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.PosPrinterExample;
import standin.NetworkPrinter;

/** A module as the host creates it, and the stand-in network printer at 127.0.0.1:9100. */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestBase {

    protected PosPrinterModule module;
    protected NetworkPrinter printer;

    @Before
    public void startModule() throws Exception {
        module = PosPrinterExample.createModule();
        printer = new NetworkPrinter("127.0.0.1", 9100);
    }

    @After
    public void stopPrinters() throws Exception {
        AlivePrinterManager.disconnectAllPrinters();
        printer.close();
    }

    protected String[] call(String name, String params) throws Exception {
        return call(name, params, null);
    }

    /** As the host calls it; thenDo plays the radio or the user while the call waits. */
    protected String[] call(String name, String params, Runnable thenDo) throws Exception {
        return PosPrinterExample.call(module, name, params, thenDo);
    }

    protected static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Reads the QR code in a 1-bit image, widthBytes a row, where a bit equal to dark is a dark dot. */
    protected static String readQr(byte[] bits, int offset, int widthBytes, int height, int dark) throws Exception {
        int[] pixels = new int[widthBytes * 8 * height];
        for (int i = 0; i < pixels.length; i++) {
            int bit = (bits[offset + i / 8] >> (7 - i % 8)) & 1;
            pixels[i] = bit == dark ? Color.BLACK : Color.WHITE;
        }
        RGBLuminanceSource source = new RGBLuminanceSource(widthBytes * 8, height, pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** 16 x 8 PNG, left half black, right half white. */
    protected static String halfBlackPng() {
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
