package com.bririvo.Modules.posPrinter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * 图片工具：二维码、base64图片、灰度图
 */
public class Helper {

    /**
     * 生成二维码图片
     * @param text 二维码内容
     * @param w 宽
     * @param h 高
     * @param logo 调用方都传null，不画图标
     * @return 黑白二维码图片，失败时为null
     */
    public static Bitmap createQRImage(String text, int w, int h, Bitmap logo) {
        try {
            // UTF-8 lets non-ASCII text be encoded, and margin 1 keeps a narrow one-module quiet
            // zone instead of the wider default.
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h, hints);
            // A WriterException, for example from content too large for a QR code, is caught and
            // ends in a null return.
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * base64字符串转图片
     * @param base64 图片内容
     * @return 图片，无法解码时为null
     */
    public static Bitmap string2Bitmap(String base64) {
        // Base64.decode throws IllegalArgumentException on malformed input, while bytes that are
        // not an image make decodeByteArray return null.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 图片转灰度图
     * @param bitmap 原图
     * @return 灰度副本
     */
    public static Bitmap toGrayScale(Bitmap bitmap) {
        // Draws through the filter into a new bitmap, so the source is left untouched. Alpha
        // passes through unchanged, so transparent areas stay transparent and isDark later treats
        // them as paper.
        Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(bitmap, 0, 0, paint);
        return gray;
    }

    /**
     * 位图转点阵，ESC/POS光栅图与TSC位图共用：每行(宽+7)/8字节，高位在左
     * @param bitmap 图片
     * @param paper 纸（浅色、透明像素）的位，0x00或0xff；黑点的位与之相反
     */
    public static byte[] toDots(Bitmap bitmap, byte paper) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int widthBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] dots = new byte[widthBytes * height];
        // Every byte starts at the paper value and dark bits are XOR-ed, which flips them to the
        // opposite value for either choice. At x 3, paper 0x00 sets 0x10 and paper 0xff clears it.
        // Padding bits past the width stay paper.
        Arrays.fill(dots, paper);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isDark(pixels[y * width + x])) {
                    dots[y * widthBytes + x / 8] ^= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return dots;
    }

    /**
     * 像素是否打印为黑点：不透明且偏暗；透明像素是纸
     * @param pixel ARGB颜色
     */
    static boolean isDark(int pixel) {
        // Weighted luminance at 30/59/11 percent: pure red (255,0,0) gives 76 and prints dark,
        // while (200,200,200) gives 200 and stays paper. Pixels with alpha under 128 count as
        // paper whatever their color.
        int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
        return Color.alpha(pixel) >= 128 && gray < 128;
    }
}
