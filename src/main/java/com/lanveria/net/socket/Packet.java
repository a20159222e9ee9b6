/*
 * Holds one message as a string and frames it for the stream as a 4-byte big-endian length
 * followed by the UTF-8 body. The byte-array constructors and setData decode with the platform
 * default charset, except the two-argument constructor, which uses UTF-8.
 */
package com.lanveria.net.socket;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * 包结构：数据长度(4字节)＋数据内容(utf－8)
 */
public class Packet {
    public Packet(String json) {
        content = json;
    }
    public Packet(JSONObject json) {
        this(json.toString());
    }
    public Packet(byte[] data) {
        content = new String(data);
    }
    public Packet(byte[] data, int len) {
        content = new String(data, 0, len, Charset.forName("UTF-8"));
    }
    private String content = null;
    /**
     * Reads the first four bytes as a big-endian int: {0,0,1,2} gives 258.
     */
    public static int byte2int(byte[] bytes) {
        int a = bytes[3] & 0xFF;
        a |= ((bytes[2] & 0xFF) << 8);
        a |= ((bytes[1] & 0xFF) << 16);
        a |= ((bytes[0] & 0xFF) << 24);
        return a;
    }
    public static byte[] int2bytes(int a) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (a >> 24);
        bytes[1] = (byte) (a >> 16);
        bytes[2] = (byte) (a >> 8);
        bytes[3] = (byte) (a);
        return bytes;
    }
    /**
     * Content "end" yields {0,0,0,3,'e','n','d'}; the length counts UTF-8 bytes, not characters.
     */
    public byte[] getData() {
        byte[] body = null;
        try {
            body = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int len = body.length;
        byte[] result = new byte[len + 4];
        // 组装长度头(4字节)
        System.arraycopy(int2bytes(len), 0, result, 0, 4);
        // 组装数据
        System.arraycopy(body, 0, result,  4, len);
        return result;
    }
    public void setData(byte[] data) {
        content = new String(data);
    }
    @Override
    public String toString () {
        return content;
    }
}
