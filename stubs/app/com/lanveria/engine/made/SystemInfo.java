/*
 * Stand-in for the engine's SystemInfo (com.lanveria.engine.made.SystemInfo; not the project's
 * com.lanveria.common.SystemInfo): the outer storage path, ending with a separator.
 */
package com.lanveria.engine.made;

import android.os.Environment;

public class SystemInfo
{
    public static String getOuterStoragePath()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }
}
