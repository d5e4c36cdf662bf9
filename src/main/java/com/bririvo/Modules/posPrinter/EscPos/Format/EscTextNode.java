/*
 * A leaf node that holds the raw text between tags. It prints that text in one of three ways,
 * depending on its parent's tag: as a QR image, as an image decoded from the string, or as text
 * encoded in the printer's encoding.
 */
package com.bririvo.Modules.posPrinter.EscPos.Format;

import android.graphics.Bitmap;

import com.bririvo.Modules.posPrinter.EscPos.Printer_Base;
import com.bririvo.Modules.posPrinter.EscPos.Util.CommandBuilder;
import com.bririvo.Modules.posPrinter.Helper;

import java.io.UnsupportedEncodingException;

/**
 * Esc文本节点
 */
public class EscTextNode extends EscNode {
    /**
     * 文本内容
     */
    public String Text = "";

    /**
     * 构造器
     * @param parent 父节点
     * @param printer 打印机基类
     */
    EscTextNode(EscNode parent, Printer_Base printer) {
        super(parent, printer);
    }

    /**
     * 推送字节数据到输出流
     * @param buffer 字节输出流
     */
    public void getBytes(ByteArrayOutput buffer) {
        if (Parent.NodeName.equalsIgnoreCase("QR")) {
            int width = 350;
            // An optional "(n)" prefix sets the QR size. For example, "(200)abc" gives a width of
            // 200 and encodes "abc". For "(x)abc", Text still loses the prefix, but parseInt
            // throws and the width stays at 350. Without any ')', the text is left as it is.
            if (Text.startsWith("(")) {
                try {
                    String widthStr = Text.substring(0, Text.indexOf(")") + 1);
                    Text = Text.substring(widthStr.length());
                    width = Integer.parseInt(widthStr.substring(1, widthStr.length() - 1));
                } catch (Exception e) {
                }
            }
            Bitmap bitmap = Helper.createQRImage(Text, width, width, null);
            // The second argument is whether the printer's address equals this fixed string.
            byte[] data = CommandBuilder.getImageBytes(bitmap, mPrinter.mAddr.equals("00:11:22:33:44:55"));
            buffer.write(data);
            // The bitmap is released only after its bytes have been copied into the buffer.
            bitmap.recycle();
        } else if (Parent.NodeName.equalsIgnoreCase("BASE64")) {
            Bitmap bitmap = Helper.string2Bitmap(Text);
            byte[] data = CommandBuilder.getImageBytes(bitmap, mPrinter.mAddr.equals("00:11:22:33:44:55"));
            buffer.write(data);
            bitmap.recycle();
        } else {
            // When IgnoreBlank is set, text that is only whitespace is skipped. Empty text never
            // writes anything.
            if (!IgnoreBlank || Text.trim().length() != 0) {
                if (Text.length() > 0) {
                    try {
                        byte[] data = Text.getBytes(mPrinter.PrinterEncoding);
                        buffer.write(data);
                    } catch (UnsupportedEncodingException e) {
                        // If the encoding is not supported, the text is dropped and the rest of
                        // the output goes on.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 解析字符串
     * @param content 字符串缓冲区
     */
    public void Parse(StringBuffer content) {
        // Text runs up to the next '<' or the end of the input. The '<' is left in the buffer for
        // the parent node to parse.
        while (content.length() > 0) {
            char _char = content.charAt(0);
            if (_char != '<') {
                Text += _char;
                content.deleteCharAt(0);
            } else {
                break;
            }
        }
    }
}
