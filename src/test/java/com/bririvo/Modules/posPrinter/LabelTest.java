package com.bririvo.Modules.posPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bririvo.Modules.posPrinter.TSC.TscContentFormat;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LabelTest extends PrinterTestBase {

    static final String HEADER = "SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 0,0\r\nREFERENCE 0,0\r\nSET TEAR ON\r\nCLS\r\n";
    /** The 16 x 8 half black image as TSC bits: a zero bit is a dark dot. */
    static final String HALF_BLACK_BITS = "\u0000\u00ff".repeat(8);

    static String latin1(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void printLabelDrawsLayoutAsOneBitmap() throws Exception {
        String[] answer = call("print", "{\"taskList\":[{\"printerAddr\":\"127.0.0.1\",\"type\":2,"
                + "\"tscSetting\":{\"width\":40,\"height\":30,\"gap\":2},\"content\":\"<text left=\\\"10\\\" top=\\\"5\\\" "
                + "size=\\\"24\\\" bold=\\\"1\\\" >Name</text><qr left=\\\"10\\\" top=\\\"40\\\" width=\\\"120\\\">code</qr>"
                + "<img left=\\\"150\\\" top=\\\"40\\\">" + halfBlackPng() + "</img>\"}]}");
        assertEquals("{\"result\":\"ok\"}", answer[0]);
        byte[] received = printer.received();
        String text = latin1(received);
        assertTrue(text.startsWith(HEADER + "BITMAP 10,10,38,225,0,"));
        int bits = (HEADER + "BITMAP 10,10,38,225,0,").length();
        assertEquals("\r\nPRINT 1,1\r\n\u0010\u0004\u0001", text.substring(bits + 38 * 225));
        assertEquals("code", readQr(received, bits, 38, 225, 0));
        assertTrue(dark(received, bits, 10, 5, 60, 25) > 50);
        assertEquals(8 * 8, dark(received, bits, 150, 40, 16, 8));
        assertEquals(0, dark(received, bits, 170, 100, 130, 125));
    }

    /** Dark dots of the label's bitmap in the rectangle x, y, w, h. */
    static int dark(byte[] received, int bits, int x, int y, int w, int h) {
        int count = 0;
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                count += (received[bits + row * 38 + col / 8] >> (7 - col % 8) & 1) == 0 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void printOnSpecifiedPrintersLaysOutContentLineByLine() throws Exception {
        String[] answer = call("printOnSpecifiedPrinters", "{\"taskList\":[{\"printerAddr\":\"127.0.0.1\","
                + "\"tscSetting\":{\"width\":40,\"height\":60,\"gap\":2},"
                + "\"content\":\"line1<BR><QR>qr1</QR><br><BASE64>" + halfBlackPng() + "</BASE64>\"}]}");
        assertEquals("{\"result\":\"ok\"}", answer[0]);
        assertEquals(HEADER.replace("30 mm", "60 mm") + "TEXT 20,20,\"TSS24.BF2\",0,1,1,\"line1\"\r\n"
                + "QRCODE 20,50,L,10,A,0,\"qr1\"\r\n" + "BITMAP 10,80,2,8,0," + HALF_BLACK_BITS + "\r\n"
                + "PRINT 1,1\r\n\u0010\u0004\u0001", latin1(printer.received()));
    }

    @Test
    public void printOnSpecifiedPrintersDrawsTagContent() throws Exception {
        call("printOnSpecifiedPrinters", "{\"taskList\":[{\"printerAddr\":\"127.0.0.1\",\"content\":\"unused\","
                + "\"tscSetting\":{\"width\":40,\"height\":30,\"gap\":2},\"tagContent\":\"<qr width=\\\"200\\\">tag</qr>\"}]}");
        byte[] received = printer.received();
        assertTrue(latin1(received).startsWith(HEADER + "BITMAP 10,10,38,225,0,"));
        assertEquals("tag", readQr(received, (HEADER + "BITMAP 10,10,38,225,0,").length(), 38, 225, 0));
    }

    @Test
    public void formatTag2WritesNativeTextAndBitmaps() throws Exception {
        byte[] label = TscContentFormat.FormatTag2(40, 30, 2, "<text left=\"100\" top=\"5\" size=\"2\">名</text>"
                + "<img left=\"5\" top=\"6\">" + halfBlackPng() + "</img>");
        assertEquals(HEADER + "TEXT 50,5,\"TSS24.BF2\",0,2,2,\"" + latin1("名".getBytes("GBK")) + "\"\r\n"
                + "BITMAP 5,6,2,8,0," + HALF_BLACK_BITS + "\r\nPRINT 1,1\r\n", latin1(label));
    }
}
