/*
 * Stand-in for the engine's patch installer (com.lanveria.engine.patchupdate.ApkInstall): installs
 * the patched APK the way the game installs a downloaded one.
 */
package com.lanveria.engine.patchupdate;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.lordland.sina.Utility;

public class ApkInstall
{
    public void startInstall(String apkPath)
    {
        Utility.updateReplaceVersion(AppActivity.getInstance(), apkPath);
    }
}
