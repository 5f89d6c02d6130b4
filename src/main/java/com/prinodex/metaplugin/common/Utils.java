/*
 * Hand-written Base64 encoding and decoding over the standard alphabet, plus a set union of string
 * arrays. The encoder works on 3-byte groups, and the decoder goes through an intermediate string
 * of binary digits.
 */
package com.prinodex.metaplugin.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Utils {
    /**
     * Base64 字符表 A-Za-z0-9+/
     */
    static final String BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * base64编码算法
     */
    public static String base64Encode(byte[] message) {
        StringBuilder sb = new StringBuilder();
        //需要的补充的个数
        int modVal = message.length % 3;
        // One leftover byte needs two '=' characters and two leftover bytes need one.
        int suffixNum = modVal == 0 ? 0 : (3 - modVal);

        // Each pass packs up to 3 bytes into 24 bits, with missing bytes treated as zero.
        for (int j = 0; j < message.length; j += 3) {
            //三个字节拼接的int
            int bits;
            bits = (message[j] & 0xff) << 16;
            bits |= j + 1 < message.length ? (message[j + 1] & 0xff) << 8 : 0;
            bits |= j + 2 < message.length ? (message[j + 2] & 0xff) : 0;
            //按顺序取四次，每次取6bites
            for (int i = 0; i < 4; i++) {
                int index;
                if (i == 0) {
                    index = (bits >> 18) & 0x3F;
                } else if (i == 1) {
                    index = (bits >> 12) & 0x3F;
                } else if (i == 2) {
                    index = (bits >> 6) & 0x3F;
                } else
                    index = bits & 0x3F;
                // For the one-byte input 0x4D, bits is 0x4D0000 and the indices are 19, 16, 0 and
                // 0, giving "TQAA". The padding loop then turns this into "TQ==".
                sb.append(BASE64_CHARS.charAt(index));
            }
        }
        //需要填充几个“=”
        for (int i = 0; i < suffixNum; i++) {
            sb.setCharAt(sb.length() - 1 - i, '=');
        }
        return sb.toString();
    }

    /**
     * base64解码算法
     */
    public static byte[] base64Decode(String baseStr) {
        StringBuilder sb = new StringBuilder();
        //"=="结尾取出后两位，"="结尾取出后一位
        int modVal = baseStr.endsWith("==") ? 2 : baseStr.endsWith("=") ? 1 : 0;
        //根据charat找到相应的下标，并且转化为6位二进制
        for (char c : baseStr.toCharArray()) {
            // Characters outside the table, including '=' and whitespace, are skipped. Each kept
            // character adds six binary digits.
            if (BASE64_CHARS.indexOf(c) != -1)
                sb.append(String.format("%6s", Integer.toBinaryString(BASE64_CHARS.indexOf(c))).replace(' ', '0'));
        }
        //去尾
        sb.delete(sb.length() - modVal, sb.length());
        // Leftover bits that do not fill a whole byte are dropped. For example, "TQ==" gives 12
        // digits, which become 10 after trimming, so one byte results: 01001101 = 0x4D.
        byte[] result = new byte[sb.length() / 8];
        int k = 0;
        //将sb里面所有完整的8位二进制转化为byte，剩余的填充位忽略
        for (int i = 0; i + 8 <= sb.length(); i += 8) {
            // The cast wraps values from 128 to 255 into negative bytes.
            result[k++] = (byte) Integer.parseInt(sb.substring(i, i + 8), 2);
        }
        return result;
    }

    public static String[] getUnion(String[]... arrays) {
        // 使用 HashSet 来存储所有唯一的元素
        Set<String> set = new HashSet<>();
        // 将每个数组的元素添加到 Set 中
        for (String[] array : arrays) {
            // Duplicates within and across arrays collapse into one entry, and the result follows
            // HashSet order rather than input order.
            set.addAll(Arrays.asList(array));
        }
        // 将 Set 转换回数组
        return set.toArray(new String[0]);
    }
}
