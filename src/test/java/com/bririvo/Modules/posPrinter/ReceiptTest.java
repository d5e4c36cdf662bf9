package com.bririvo.Modules.posPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.bririvo.Modules.posPrinter.EscPos.Printer_Base;
import com.bririvo.Modules.posPrinter.EscPos.Util.AlivePrinterManager;
import com.bririvo.Modules.posPrinter.EscPos.Util.CommandBuilder;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.NetworkPrinter;

public class ReceiptTest extends PrinterTestBase {

    /** Each root node first resets alignment, size and bold. */
    static final String RESET = "1b6100" + "1d2100" + "1b4500";
    static final String STATUS = "100401";

    @Test
    public void printTurnsMarkupIntoEscPos() throws Exception {
        // Covers each tag: B is bold, C is centre, R is right, A is GS ! 0x11, L is 0x01, T is
        // 0x33, and BC is bold plus centre. A nested B keeps the outer C, so y gets centre then
        // bold. BR and CUT each end the line with 0a, and CUT then sends GS V 66 0.
        String content = "<B>b</B><C>c</C><R>r</R><A>a</A><L>l</L><T>t</T><BC>中</BC><C>x<B>y</B></C>a<BR>b<CUT>";
        String[] answer = call("print", new JSONObject().put("taskList", new JSONArray()
                .put(new JSONObject().put("printerAddr", "127.0.0.1").put("content", content))).toString());
        assertEquals("{\"result\":\"ok\"}", answer[0]);
        // 中 comes out as d6d0, the GBK bytes; the next test shows that utf-8 is used only when
        // printerEncoding asks for it.
        assertEquals(RESET + "1b4501" + "62" + RESET + "1b6101" + "63" + RESET + "1b6102" + "72"
                + RESET + "1d2111" + "61" + RESET + "1d2101" + "6c" + RESET + "1d2133" + "74"
                + RESET + "1b4501" + "1b6101" + "d6d0"
                + RESET + "1b6101" + "78" + RESET + "1b6101" + "1b4501" + "79"
                + RESET + "61" + "0a" + RESET + "62" + "0a" + "1d564200" + "0a" + STATUS, hex(printer.received()));
    }

    @Test
    public void printAppliesTaskOptions() throws Exception {
        call("print", "{\"taskList\":[{\"printerAddr\":\"127.0.0.1\",\"content\":\"<B>中</B><C> </C>\",\"copyNum\":2,"
                + "\"cmd\":[27,64],\"openCashBox\":true,\"printerEncoding\":\"utf-8\",\"ignoreBlank\":true}]}");
        // With ignoreBlank, the lone space in C leaves no byte, but its alignment and line feed
        // stay.
        String copy = RESET + "1b4501" + "e4b8ad" + RESET + "1b6101" + "0a";
        // openCashBox sends ESC p 0 25 250 and its own status request before anything else. cmd
        // follows once, then the content once per copy.
        assertEquals("1b700019fa" + STATUS + "1b40" + copy + copy + "0a0a" + STATUS, hex(printer.received()));
    }

    @Test
    public void printDrawsQrAndBase64Images() throws Exception {
        call("print", "{\"taskList\":[{\"printerAddr\":\"127.0.0.1\",\"content\":\"<QR>(200)hello</QR><BASE64>"
                + halfBlackPng() + "</BASE64>\"}]}");
        byte[] received = printer.received();
        // GS v 0 raster header: 0x19 = 25 bytes (200 dots) per row and 0xc8 = 200 rows, so the QR
        // body is 25 × 200 bytes.
        String head = "1d763000" + "1900" + "c800";
        assertEquals(head, hex(Arrays.copyOf(received, head.length() / 2)));
        assertEquals("hello", readQr(received, head.length() / 2, 25, 200, 1));
        String image = hex(Arrays.copyOfRange(received, head.length() / 2 + 25 * 200, received.length));
        // The image header says 2 bytes by 8 rows, and each row is ff00: the first 8 dots are
        // black, the last 8 white.
        assertEquals("0a" + "1d763000" + "0200" + "0800" + "ff00".repeat(8) + "0a" + "0a0a" + STATUS, image);
    }

    @Test
    public void printAnswersEveryFailedTask() throws Exception {
        String[] answer = call("print", "{\"taskList\":[{\"printerAddr\":\"127.0.0.1\",\"content\":\"ok\"},"
                + "{\"printerAddr\":\"127.0.0.2\",\"content\":\"lost\"},"
                + "{\"printerAddr\":\"127.0.0.1\",\"type\":2,\"content\":\"<text>t</text>\"}]}");
        // If any task fails, ret is null, even though the good task still printed.
        assertNull(answer[0]);
        JSONObject err = new JSONObject(answer[1]);
        JSONArray errors = err.getJSONArray("errors");
        assertEquals(2, errors.length());
        for (int i = 0; i < 2; i++) {
            JSONObject detail = errors.getJSONObject(i);
            // Task 1 cannot reach its printer. Task 2 is a label job (type 2) with no tscSetting.
            String msg = detail.getInt("taskIndex") == 1 ? "打印出错，无法连接打印机！127.0.0.2" : "tscSetting is null";
            assertEquals(msg, detail.getString("msg"));
            assertTrue(err.getString("msg").contains(msg));
        }
        // The top-level msg joins each task's message with CRLF.
        assertTrue(err.getString("msg").contains("\r\n"));
        assertEquals(RESET + "6f6b" + "0a" + "0a0a" + STATUS, hex(printer.received()));
    }

    @Test
    public void printWithoutATaskListAnswersAnError() throws Exception {
        for (String name : new String[]{"print", "printOnSpecifiedPrinters"}) {
            assertNotNull(call(name, "{}")[1]);
            // A taskList entry that is not an object returns the org.json exception text as msg.
            assertEquals("{\"msg\":\"Value 1 at 0 of type java.lang.Integer cannot be converted to JSONObject\"}",
                    call(name, "{\"taskList\":[1]}")[1]);
        }
    }

    @Test
    public void sendEscCommandSendsRawBytes() throws Exception {
        String[] answer = call("sendEscCommandToPrinter", "{\"printerAddr\":\"127.0.0.1\",\"decCmd\":[27,64,283]}");
        assertEquals("{\"result\":\"ok\"}", answer[0]);
        // Each value is cut to its low byte: 283 − 256 = 27, so 1b.
        assertEquals("1b401b" + STATUS, hex(printer.received()));
    }

    @Test
    public void getPrinterStatusReadsStatusBytes() throws Exception {
        String params = "{\"printerAddr\":\"127.0.0.1\"}";
        assertEquals("{\"cashboxOpen\":\"no\",\"online\":\"yes\",\"paper\":\"yes\"}", call("getPrinterStatus", params)[0]);
        printer.DrawerOpen = true;
        printer.Offline = true;
        printer.PaperOut = true;
        assertEquals("{\"cashboxOpen\":\"yes\",\"online\":\"no\",\"paper\":\"no\"}", call("getPrinterStatus", params)[0]);
    }

    @Test
    public void publicCallsPrintQrCodeAndImage() throws Exception {
        Printer_Base base = AlivePrinterManager.createPrinter("127.0.0.1", null, false, true);
        base.printQRCode("hi", 120, 120);
        base.printImage(halfBlackPng());
        byte[] received = printer.received();
        // Size 120 gives 0x0f = 15 bytes (120 dots) per row and 0x78 = 120 rows.
        assertEquals("1d763000" + "0f00" + "7800", hex(Arrays.copyOf(received, 8)));
        assertEquals("hi", readQr(received, 8, 15, 120, 1));
        // Each public call ends its own job with two line feeds and a status request.
        assertEquals("0a0a" + STATUS + "1d763000" + "0200" + "0800" + "ff00".repeat(8) + "0a0a" + STATUS,
                hex(Arrays.copyOfRange(received, 8 + 15 * 120, received.length)));
    }

    @Test
    public void imagesWiderThanTheHeadAreScaledDown() {
        Bitmap wide = Bitmap.createBitmap(1000, 10, Bitmap.Config.ARGB_8888);
        // 1000 dots scale down to 0x48 = 72 bytes (576 dots), and height 10 × 576 / 1000 = 5.76
        // becomes 5. With the flag set, the head is 0x30 = 48 bytes (384 dots), and the height is
        // 3.
        assertEquals("1d7630004800" + "0500", hex(Arrays.copyOf(CommandBuilder.getImageBytes(wide, false), 8)));
        assertEquals("1d7630003000" + "0300", hex(Arrays.copyOf(CommandBuilder.getImageBytes(wide, true), 8)));
    }

    @Test
    public void keptAlivePrintersAreReusedAndProbedWhenIdle() throws Exception {
        NetworkPrinter labelPrinter = new NetworkPrinter("127.0.0.3", 9100);
        try {
            call("print", "{\"taskList\":[{\"printerAddr\":\"127.0.0.1\",\"content\":\"a\",\"keepAlive\":true},"
                    + "{\"printerAddr\":\"127.0.0.3\",\"content\":\"<text>a</text>\",\"keepAlive\":true,\"type\":2,"
                    + "\"tscSetting\":{\"width\":10,\"height\":10}}]}");
            Printer_Base kept = AlivePrinterManager.createPrinter("127.0.0.1", null, true, true);
            // Once kept, the printer at this address is returned again even when keepAlive is
            // false.
            assertSame(kept, AlivePrinterManager.createPrinter("127.0.0.1", null, false, true));
            // no status request while the connection stays open; after 30 s idle each gets a probe
            for (int i = 0; i < 450 && !(hex(printer.received()).endsWith("0a0a1b6100")
                    && new String(labelPrinter.received(), "GBK").endsWith("REFERENCE 0,0\r\n")); i++)
                Thread.sleep(100);
            // Only one job's status request appears, so the kept connection sent no status request
            // until the probe.
            assertEquals(RESET + "61" + "0a" + "0a0a" + "1b6100", hex(printer.received()));
            assertTrue(new String(labelPrinter.received(), "GBK").endsWith("PRINT 1,1\r\nREFERENCE 0,0\r\n"));
            AlivePrinterManager.disconnectAllPrinters();
            // printers no longer kept end their keep-alive threads on the next 10 s tick
            for (int i = 0; i < 300 && keepAliveThreads() > 0; i++)
                Thread.sleep(100);
            assertEquals(0, keepAliveThreads());
            // After disconnectAllPrinters, a new instance is built for the same address.
            assertNotSame(kept, AlivePrinterManager.createPrinter("127.0.0.1", null, true, true));
        } finally {
            labelPrinter.close();
        }
    }

    static long keepAliveThreads() {
        // Counts live threads whose stack has a frame from a nested class of Printer_Base; the
        // test reads these as the keep-alive threads.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(Printer_Base.class.getName() + "$"))).count();
    }
}
