package com.lanveria.common;

/**
 * Debug helpers for the log.
 */
public class Debug
{
    public static String genStackTrace(Throwable tr)
    {
        return android.util.Log.getStackTraceString(tr);
    }
}
