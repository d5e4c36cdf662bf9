/*
 * Accumulates a TSPL label program as bytes in one growing Vector. Each add method appends one
 * text command ending in CRLF, encoded as GBK so Chinese text reaches the printer in that charset.
 * As the label tests show, the order is SIZE, GAP, DIRECTION, REFERENCE, SET TEAR and CLS, then
 * the drawing commands, then PRINT. getCommand hands out the live vector, which
 * LabelUtils.ByteTo_byte can turn into an array.
 */
package com.bririvo.Modules.posPrinter.TSC;

import android.graphics.Bitmap;

import com.bririvo.Modules.posPrinter.Helper;
import com.bririvo.Modules.posPrinter.TSC.LabelUtils.ENABLE;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * TSC（TSPL）标签指令，按行收集为字节
 */
public class LabelCommand {

    static final Charset GBK = Charset.forName("GBK");

    /**
     * Never cleared, so one instance builds one label, and commands added after getCommand also
     * change the vector already handed out.
     */
    Vector<Byte> Command = new Vector<>();

    /**
     * Each of these enums carries the literal value written into the command text, and each
     * defines only one constant.
     */
    public enum BITMAP_MODE {
        OVERWRITE(0);

        final int value;

        BITMAP_MODE(int value) {
            this.value = value;
        }
    }

    public enum DIRECTION {
        FORWARD(0);

        final int value;

        DIRECTION(int value) {
            this.value = value;
        }
    }

    public enum MIRROR {
        NORMAL(0);

        final int value;

        MIRROR(int value) {
            this.value = value;
        }
    }

    /**
     * 二维码纠错等级
     */
    public enum EEC {
        LEVEL_L("L");

        final String value;

        EEC(String value) {
            this.value = value;
        }
    }

    public enum FONTTYPE {
        SIMPLIFIED_CHINESE("TSS24.BF2");

        final String value;

        FONTTYPE(String value) {
            this.value = value;
        }
    }

    public enum ROTATION {
        ROTATION_0(0);

        final int value;

        ROTATION(int value) {
            this.value = value;
        }
    }

    /**
     * Every command passes through here, so all text is GBK, including the quoted strings of TEXT
     * and QRCODE. Characters GBK cannot map become the charset's replacement bytes.
     */
    void addStrToCommand(String str) {
        for (byte b : str.getBytes(GBK)) {
            Command.add(b);
        }
    }

    /**
     * 标签尺寸，单位mm
     */
    public void addSize(int width, int height) {
        addStrToCommand("SIZE " + width + " mm," + height + " mm\r\n");
    }

    /**
     * 标签间隙，单位mm
     */
    public void addGap(int gap) {
        addStrToCommand("GAP " + gap + " mm,0 mm\r\n");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        addStrToCommand("DIRECTION " + direction.value + "," + mirror.value + "\r\n");
    }

    public void addReference(int x, int y) {
        addStrToCommand("REFERENCE " + x + "," + y + "\r\n");
    }

    public void addTear(ENABLE enable) {
        addStrToCommand("SET TEAR " + enable.value + "\r\n");
    }

    public void addCls() {
        addStrToCommand("CLS\r\n");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, String xScale, String yScale, String text) {
        // xScale and yScale go in verbatim as strings. For example, 20, 20, "1", "1" and "line1"
        // give TEXT 20,20,"TSS24.BF2",0,1,1,"line1".
        addStrToCommand("TEXT " + x + "," + y + ",\"" + font.value + "\"," + rotation.value + "," + xScale + "," + yScale
                + ",\"" + text + "\"\r\n");
    }

    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String data) {
        // For example, x 20, y 50, level L, cell width 10 and data qr1 give QRCODE
        // 20,50,L,10,A,0,"qr1".
        addStrToCommand("QRCODE " + x + "," + y + "," + level.value + "," + cellWidth + ",A," + rotation.value + ",\""
                + data + "\"\r\n");
    }

    /**
     * 位图，缩放到nWidth点宽；每点一位，0为打印的黑点
     */
    public void addBitmap(int x, int y, BITMAP_MODE mode, int nWidth, Bitmap bitmap) {
        // The height follows the width ratio and is computed before rescaling: a 16 x 8 image at
        // nWidth 300 becomes 300 x 150. It is always at least one row.
        int height = Math.max(1, bitmap.getHeight() * nWidth / bitmap.getWidth());
        if (nWidth != bitmap.getWidth()) {
            bitmap = Bitmap.createScaledBitmap(bitmap, nWidth, height, true);
        }
        // Row bytes round up, so a 300-dot width takes 38 bytes, with its last 4 bits left as
        // paper (1).
        int widthBytes = (nWidth + 7) / 8;
        // The header ends with a comma and no CRLF, because the raw bitmap bytes follow it
        // directly and the line break comes only after them.
        addStrToCommand("BITMAP " + x + "," + y + "," + widthBytes + "," + height + "," + mode.value + ",");
        // Paper bits are 1 here, so a dark pixel becomes a 0 bit, the inverse of the ESC/POS
        // raster.
        for (byte b : Helper.toDots(bitmap, (byte) 0xff)) {
            Command.add(b);
        }
        addStrToCommand("\r\n");
    }

    /**
     * 打印 m 组，每组 n 份
     */
    public void addPrint(int m, int n) {
        addStrToCommand("PRINT " + m + "," + n + "\r\n");
    }

    public Vector<Byte> getCommand() {
        return Command;
    }
}
