package com.lanveria.util;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Checks a file against the MD5 the Lua side gives (Dict VerifyMD5.path and VerifyMD5.md5) on a
 * worker thread, and answers in VerifyMD5.result (1 match, 0 not) through NativeEvent.onVerifyMD5.
 */
public class MD5Util
{
    public static void startVerify()
    {
        final String path = Dict.getString("VerifyMD5", "path");
        final String md5 = Dict.getString("VerifyMD5", "md5");
        new Thread()
        {
            public void run()
            {
                final int result = md5.equalsIgnoreCase(fileMD5(new File(path))) ? 1 : 0;
                AppActivity.getInstance().runOnLuaThread(new Runnable()
                {
                    public void run()
                    {
                        Dict.setInt("VerifyMD5", "result", result);
                        Sys.callLua("NativeEvent.onVerifyMD5");
                    }
                });
            }
        }.start();
    }

    /** The MD5 of the file as lower-case hex, "" when it cannot be read. */
    public static String fileMD5(File file)
    {
        try (InputStream in = new FileInputStream(file))
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest())
            {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e)
        {
            return "";
        }
    }
}
