package com.lanveria.customer.service.utils;

import android.content.Context;
import android.os.Build;

import java.security.MessageDigest;

/**
 * Device identifiers and the key under which an avatar is cached.
 */
public class DeviceIds {
    /** A station id built from the device model; never throws (read by Constant's initialiser). */
    public static String getStationId() {
        return hash(Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.FINGERPRINT);
    }

    public static String getDeviceIp() {
        return NetworkUtils.getIpAddress();
    }

    /** MD5 hex of the value; the avatar cache is written and read under this key. */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(value).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(String.valueOf(value).hashCode());
        }
    }

    public static String toKey(String value) {
        return hash(value);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isConnected(context);
    }
}
