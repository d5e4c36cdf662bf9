/*
 * Turns a markup string into printer bytes. Parse splits the text into a sequence of root nodes,
 * and getBytes writes them in order into one buffer. Children is never cleared, so repeated Parse
 * calls add to the same output.
 */
package com.bririvo.Modules.posPrinter.EscPos.Format;

import com.bririvo.Modules.posPrinter.EscPos.Printer_Base;

import java.util.ArrayList;

/**
 * Esc格式标签解析器
 */
@SuppressWarnings("ALL")
public class EscStringParser {
    /**
     * 下级节点
     */
    ArrayList<EscNode> Children = new ArrayList<>();
    /**
     * 忽略打印机空字符串
     */
    public boolean IgnoreBlank;

    /**
     * 解析字符串
     * @param text 字符串
     * @param printer 打印机基类
     */
    public void Parse(String text, Printer_Base printer) {
        StringBuffer content = new StringBuffer(text);
        // Each root consumes input up to its own closing tag, or up to the end of a BR or CUT tag.
        // New roots keep being created until the whole text is used.
        while (content.length() > 0) {
            EscNode currentEle = new EscNode(null, printer);
            currentEle.Parse(content);
            Children.add(currentEle);
        }
    }

    /**
     * 推送字节内容
     * @return 字节数组
     */
    public byte[] getBytes() {
        ByteArrayOutput buffer = new ByteArrayOutput();
        for (EscNode element : Children) {
            // The parser's IgnoreBlank value is pushed to each root, which passes it on down.
            element.IgnoreBlank = IgnoreBlank;
            element.getBytes(buffer);
        }
        // The output always ends with a newline.
        if (!buffer.LastIsLF) {
            buffer.write('\n');
        }
        return buffer.toByteArray();
    }
}
