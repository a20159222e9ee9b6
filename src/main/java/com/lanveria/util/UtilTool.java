/*
 * Hashes text with a named digest into hex, reads string resources, and shows short toasts, taking
 * the context from AppActivity.getInstance().
 */
package com.lanveria.util;

import android.widget.Toast;

import com.lanveria.engine.made.AppActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Digests, string resources and toasts.
 */
public class UtilTool
{
    /** The digest ("MD5", "SHA1", ...) of the text as lower-case hex, "" when it cannot be made. */
    public static String encodeString(String algorithm, String text)
    {
        try
        {
            // An unknown algorithm name or a null text throws inside the try and yields "".
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes)
            {
                // Each byte becomes two hex digits, so an MD5 gives 32 characters and SHA1 gives
                // 40.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    public static String getMsg(int resId)
    {
        return AppActivity.getInstance().getString(resId);
    }

    public static void showToast(int resId)
    {
        showToast(getMsg(resId));
    }

    public static void showToast(String text)
    {
        // Toast.makeText must run on a thread with a Looper, normally the UI thread.
        Toast.makeText(AppActivity.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
