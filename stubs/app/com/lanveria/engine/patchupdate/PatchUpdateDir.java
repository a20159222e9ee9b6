/*
 * Stand-in for the engine's patch folder helper (com.lanveria.engine.patchupdate.PatchUpdateDir):
 * creates the patch folder the game publishes as android_app_info.apatch_path.
 */
package com.lanveria.engine.patchupdate;

import com.lanveria.engine.made.Dict;

import java.io.File;

public class PatchUpdateDir
{
    public static void createDir()
    {
        String path = Dict.getString("android_app_info", "apatch_path");
        if (path.length() > 0)
        {
            new File(path).mkdirs();
        }
    }
}
