/*
 * Collects printer output in memory and records whether the last byte written was a newline. The
 * formatting nodes check that flag to decide whether a line break is needed before a cut or an
 * image.
 */
package com.bririvo.Modules.posPrinter.EscPos.Format;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 字节数组输出
 */
public class ByteArrayOutput extends ByteArrayOutputStream {

    /**
     * 最后写入的字节是否是\n
     */
    public boolean LastIsLF = true;

    /**
     * 写入一个字节
     * @param oneByte 字节
     */
    public synchronized void write(int oneByte) {
        LastIsLF = oneByte == '\n';
        super.write(oneByte);
    }

    /**
     * 写入字节数组
     * @param buffer 字节数组
     */
    public void write(byte[] buffer) {
        // An empty array leaves the flag unchanged. The flag starts true, so an empty buffer
        // counts as being at the start of a line.
        if (buffer.length > 0) {
            LastIsLF = buffer[buffer.length - 1] == '\n';
        }
        try {
            super.write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
