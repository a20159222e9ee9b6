/*
 * Stand-in for the engine's ExternalStorage (com.lanveria.engine.common.ExternalStorage): clears
 * the update folder on the outer storage when a new version is installed.
 */
package com.lanveria.engine.common;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.SystemInfo;
import com.lanveria.lordland.sina.Utility;

import java.io.File;

public class ExternalStorage
{
    public static void clearStorageUpdateWhenAppInstall(boolean clear)
    {
        if (!clear || AppActivity.getInstance() == null)
        {
            return;
        }
        File dir = new File(SystemInfo.getOuterStoragePath() + "." + AppActivity.getInstance().getPackageName() + "/update");
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                Utility.instance.deleteFile(f);
            }
        }
    }
}
