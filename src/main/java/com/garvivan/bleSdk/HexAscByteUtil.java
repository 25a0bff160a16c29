/*
 * Static helpers for byte/hex conversion, an XOR check over a byte range, and byte extraction from
 * an int; they share no state.
 */
package com.garvivan.bleSdk;

public class HexAscByteUtil {
    private static String hexChars = "0123456789ABCDEF";

    //将字节数组转换为16进制字符串
    public static String byteArr2HexStr(byte[] bytes) {
        if (bytes == null) return "";
        int len = bytes.length;
        StringBuffer buffer = new StringBuffer(len << 1);
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i];
            // Maps a negative byte into 0–255, e.g. -1 becomes 255 and prints "ff"; digits come
            // out lower case and padded to two characters.
            while (v < 0) {
                v = v + 256;
            }
            if (v < 0x10) buffer.append("0");
            buffer.append(Integer.toString(v, 16));
        }
        return buffer.toString();
    }

    public static byte getBCC(byte[] InBuf, int len1, int len2) {
        byte blcTemp = 0;
        // len2 is clamped to the last index; the XOR covers len1 through len2 inclusive.
        if (len2 > (InBuf.length - 1)) len2 = InBuf.length - 1;
        for (int j = len1; j <= len2; j++) {
            blcTemp ^= InBuf[j];
        }
        return blcTemp;
    }
    //从int获取byte
    public static byte getByteFromInt(int inData, int index) {
        // Index 0 gives the top byte and 3 the lowest: for 0x11223344, index 1 shifts right by 16
        // and yields 0x22.
        return (byte) (inData >> (24 - (index << 3)));
    }
    //从16进制字符串转换为数组
    //3AFF    ---> byte[] {0x3A,0xFF}
    public static byte[] hexStr2ByteArr(String strIn) {
        //转为 字节数组
        byte[] bytesIn = strIn.getBytes();
        //原字节数组 的 长度
        int len = bytesIn.length;
        //新数组 以便输出
        byte[] byteOut = new byte[len/2];
        // Each pair of characters becomes one byte, so the input must be hex of even length or
        // parseInt or the String constructor throws.
        for (int i=0;i<len;i=i+2){
            //转成String
            String sInByte = new String(bytesIn, i, 2);
            //转成integer
            int intInByte = Integer.parseInt(sInByte, 16);
            byteOut[i/2]=(byte)intInByte;
        }
        return byteOut;
    }
}
