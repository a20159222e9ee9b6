package com.lanveria.android.push.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanveria.android.push.main.LanveriaPushManager;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device data for the push client, and the frame cipher: AES-128/ECB/PKCS5Padding whose key is the
 * UTF-8 bytes of a 16-character key. The empty key (login frames, and anything before the true key
 * is known) stands for DEFAULT_KEY.
 */
public final class DeviceInfo {

    private static final String DEFAULT_KEY = "LanveriaPushKey0";

    private static Context appContext;

    private DeviceInfo() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Android 10 and later keep apps out of the shared external storage.
     */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * The client id the server gave, as LanveriaPushManager reads it; "" before the first login.
     */
    public static String getClientId() {
        return LanveriaPushManager.getClientId(appContext);
    }

    /**
     * The subscriber id, or "" where it is unknown or not permitted.
     */
    public static String getImsi(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = manager.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static byte[] encrypt(byte[] data, String key) {
        return crypt(Cipher.ENCRYPT_MODE, data, key);
    }

    /**
     * Returns null when the data was not encrypted under this key.
     */
    public static byte[] decrypt(byte[] data, String key) {
        return crypt(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] crypt(int mode, byte[] data, String key) {
        try {
            String k = TextUtils.isEmpty(key) ? DEFAULT_KEY : key;
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(k.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            PushLog.error("DeviceInfo crypt failed: " + e);
            return null;
        }
    }
}
