package com.bririvo.Modules.posPrinter.EscPos.Util;

import android.graphics.Bitmap;

import com.bririvo.Modules.posPrinter.EscPos.Format.EscStringParser;
import com.bririvo.Modules.posPrinter.EscPos.Printer_Base;
import com.bririvo.Modules.posPrinter.Helper;

import java.io.ByteArrayOutputStream;

/**
 * ESC/POS 指令
 */
public class CommandBuilder {

    /**
     * 80mm打印头的点数；内置打印机（58mm）为384点
     */
    static final int MAX_IMAGE_WIDTH = 576;
    static final int SUNMI_MAX_IMAGE_WIDTH = 384;

    /**
     * 实时状态查询 DLE EOT n
     * @param n 1打印机状态，2脱机状态，3错误状态，4纸传感器状态
     */
    public static byte[] getStatus(int n) {
        return new byte[]{0x10, 0x04, (byte) n};
    }

    /**
     * 把带格式标签的内容转为打印指令，每份一次
     * @param content 打印内容
     * @param copyCount 份数
     * @param printer 打印机（空白与编码设置）
     */
    public static byte[] getPrintCmd(String content, int copyCount, Printer_Base printer) {
        EscStringParser parser = new EscStringParser();
        parser.IgnoreBlank = printer.IgnoreBlank;
        // The content is parsed only once. A copyCount of 0 or less yields an empty array, and 3
        // yields the same bytes three times back to back.
        parser.Parse(content, printer);
        byte[] copy = parser.getBytes();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < copyCount; i++) {
            buffer.write(copy, 0, copy.length);
        }
        return buffer.toByteArray();
    }

    /**
     * 位图转光栅图指令 GS v 0，深色像素打印
     * @param bitmap 图片
     * @param sunmiDevice 内置打印机，打印头较窄
     */
    public static byte[] getImageBytes(Bitmap bitmap, boolean sunmiDevice) {
        int maxWidth = sunmiDevice ? SUNMI_MAX_IMAGE_WIDTH : MAX_IMAGE_WIDTH;
        if (bitmap.getWidth() > maxWidth) {
            // Keeps the aspect ratio with integer division: 1152 x 100 on the 576-dot head becomes
            // 576 x 50. Math.max keeps a very flat image at least one row high.
            int height = bitmap.getHeight() * maxWidth / bitmap.getWidth();
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, Math.max(height, 1), true);
        }
        int height = bitmap.getHeight();
        // Rows are padded up to whole bytes: 576 dots give 72 bytes, and 100 dots give 13 bytes
        // with the last 4 bits left as paper.
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        // Paper bits are 0 here, so dark pixels become 1 bits, which GS v 0 prints.
        byte[] dots = Helper.toDots(bitmap, (byte) 0);
        byte[] data = new byte[8 + dots.length];
        data[0] = 0x1d;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        // xL xH and yL yH are little-endian 16-bit values; the width is counted in bytes and the
        // height in dots.
        data[4] = (byte) widthBytes;
        data[5] = (byte) (widthBytes >> 8);
        data[6] = (byte) height;
        data[7] = (byte) (height >> 8);
        System.arraycopy(dots, 0, data, 8, dots.length);
        return data;
    }

    /**
     * 打开钱箱 ESC p 0 t1 t2
     */
    public static byte[] openCashBox() {
        return new byte[]{0x1b, 0x70, 0x00, 0x19, (byte) 0xfa};
    }

    /**
     * 加粗 ESC E n
     */
    public static byte[] bold(boolean bold) {
        return new byte[]{0x1b, 0x45, (byte) (bold ? 1 : 0)};
    }

    /**
     * 对齐 ESC a n
     * @param align 0左，1中，2右
     */
    public static byte[] textAlign(int align) {
        return new byte[]{0x1b, 0x61, (byte) align};
    }

    /**
     * 字体倍数 GS ! n，宽高同为size倍，1为正常大小
     * @param size 1-8
     */
    public static byte[] fontSize(int size) {
        // Clamps size to 1-8 and puts the same 0-7 factor in both nibbles, width high and height
        // low. Size 2 gives 0x11, 0 or 1 give 0x00, and 12 gives 0x77.
        int scale = Math.max(0, Math.min(size, 8) - 1);
        return new byte[]{0x1d, 0x21, (byte) ((scale << 4) | scale)};
    }

    /**
     * 只设字高 GS ! n，宽度正常，高为height+1倍
     * @param height 0-7
     */
    public static byte[] fontSizeSetHeight(int height) {
        // There is no clamping: the value goes out as the raw n byte, so only 0-7 keep the width
        // normal.
        return new byte[]{0x1d, 0x21, (byte) height};
    }

    /**
     * 走纸到切刀位置并半切 GS V 66 0
     */
    public static byte[] feedPaperCutPartial() {
        return new byte[]{0x1d, 0x56, 0x42, 0x00};
    }
}
