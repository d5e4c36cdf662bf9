/*
 * Shared TSC helpers: the ENABLE switch whose text value goes into SET TEAR, and a copy from the
 * boxed command bytes to a plain byte array.
 */
package com.bririvo.Modules.posPrinter.TSC;

import java.util.Vector;

/**
 * 标签指令工具
 */
public class LabelUtils {

    /**
     * 开关
     */
    public enum ENABLE {
        ON("ON");

        final String value;

        ENABLE(String value) {
            this.value = value;
        }
    }

    /**
     * 指令字节转数组
     * @param data 指令字节
     * @return 字节数组
     */
    public static byte[] ByteTo_byte(Vector<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return bytes;
    }
}
