/*
 * Drives each Java job that the Lua bridge exposes, in the same way Lua does. The lua helper
 * writes the Dict entries the job reads and then calls it through OnLuaCall, and each test reads
 * back the Dict values, the recorded Sys calls and the shadowed Android state. Dict contents
 * persist between calls in a test, so a bare lua(name) call reuses the values written earlier.
 * Jobs that answer from a worker thread are polled with await. setUp removes the analytics key and
 * the network so that nothing leaves the machine; job8 puts the key back.
 */
package com.lanveria.lordland.sina;

import static com.lanveria.lordland.sina.GameJobsTest.count;
import static com.lanveria.lordland.sina.GameJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.lanveria.engine.made.AppSound;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;
import com.lanveria.godsdk.core.GodSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** The Lua bridge's app and device jobs, each called from OnLuaCall as the Lua side calls it. */
@RunWith(RobolectricTestRunner.class)
public class LuaAppJobsTest
{
    final Application app = RuntimeEnvironment.getApplication();
    final GameJobsTest game = new GameJobsTest();
    Game activity;

    @Before
    public void setUp() throws Exception
    {
        game.setUp();
        // no traffic may leave the machine: Umeng starts only without a network, else not at all
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The key is kept so job8 can restore it. Removing it from the mutable package info stops
        // start-up from seeing it.
        umengKey = appInfo().metaData.getString("UMENG_APPKEY");
        appInfo().metaData.remove("UMENG_APPKEY");
        activity = game.startGame().get();
        // Clears activities started during start-up, so started() returns only what the job under
        // test launched.
        shadowOf(app).clearNextStartedActivities();
    }

    String umengKey;

    android.content.pm.ApplicationInfo appInfo()
    {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
    }

    /** Sets the Dict values (table, key, value, ...) and calls the Java job as Lua does. */
    static void lua(String name, String... values)
    {
        // Values are read in triples of table, key and value. A trailing group of one or two
        // values is ignored because the loop needs i + 2 inside the array.
        for (int i = 0; i + 2 < values.length; i += 3)
        {
            Dict.setString(values[i], values[i + 1], values[i + 2]);
        }
        GameJobsTest.luaCall(name);
    }

    static String last()
    {
        List<String> calls = Sys.getCalls();
        // Returns the most recent call passed to Lua, or null when none has been recorded.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /** Waits for a job's worker thread to hand its answer to the Lua thread. */
    static void await(String call) throws InterruptedException
    {
        // Polls at most 500 times, 10 ms apart, which is about five seconds. Each pass idles the
        // main looper so that answers posted to it run. The final assert needs exactly one call,
        // so an answer sent twice also fails.
        for (int i = 0; i < 500 && count(call) == 0; i++)
        {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, count(call));
    }

    Intent started()
    {
        // Pops the next activity the application started, in start order.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void job1_appInfoAndScreen() throws Exception
    {
        // Cleared first, so the check below proves InitAppInfo wrote the version.
        Dict.setString("app_info", "bundle_version", "");
        lua("InitAppInfo");
        assertEquals("8.1.7", Dict.getString("app_info", "bundle_version"));
        assertEquals(1817, Dict.getInt("app_info", "version_code", 0));
        assertEquals(activity.mImagePath, Dict.getString("app_info", "savePath"));
        assertTrue(new File(activity.mDicPath).isDirectory());

        lua("getTextBounds", "getTextBounds", "text", "Player", "getTextBounds", "widthLimit", "400");
        assertEquals("Player", Dict.getString("getTextBounds", "string"));
        // The text "Player" stays in the Dict from the call above. A width limit of 0 leaves no
        // room, so the returned string ends with an ellipsis.
        lua("getTextBounds", "getTextBounds", "widthLimit", "0");
        assertTrue(Dict.getString("getTextBounds", "string").endsWith("..."));

        View progress = activity.findViewById(AppGame.GetId("progressBar1"));
        lua("ShowLoading");
        assertEquals(View.VISIBLE, progress.getVisibility());
        lua("HideLoading");
        assertEquals(View.GONE, progress.getVisibility());
        lua("ShowLoading");
        // CloseLoadDialog also hides the bar that ShowLoading made visible.
        lua("CloseLoadDialog");
        assertEquals(View.GONE, progress.getVisibility());

        lua("Version_sync");
        assertEquals("1817", Dict.getString("Version_sync", "versionCode"));
        assertEquals("8.1.7", Dict.getString("Version_sync", "versionName"));
        lua("GetBGDPChannel");
        assertEquals("sina", Dict.getString("GetBGDPChannel", "channelid"));
        Dict.setString("newChannelTxt", "text", "x");
        lua("getChannelId");
        // getChannelId leaves the text empty even though it held "x" before.
        assertEquals("", Dict.getString("newChannelTxt", "text"));
        activity.setAppID("1001");
        activity.setAppKEY("k1");
        lua("getAppId");
        lua("getAppKey");
        assertEquals("1001", Dict.getString("parsechannel", "appid"));
        assertEquals("k1", Dict.getString("parsechannel", "appkey"));

        // "1" and "0" are the answers for these two permissions in this test environment.
        lua("checkPermission", "checkPermission", "permission", Manifest.permission.READ_PHONE_STATE);
        assertEquals("1", Dict.getString("checkPermission", "permission_result"));
        lua("checkPermission", "checkPermission", "permission", Manifest.permission.CAMERA);
        assertEquals("0", Dict.getString("checkPermission", "permission_result"));
        lua("showPermissionsSettings");
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        lua("getInternalUpdatePathForLua");
        assertEquals(app.getDir("apkUpdate", Context.MODE_PRIVATE).getPath() + "/",
                Dict.getString("TerminalInfoTable", "internal_update_path"));

        File dict = new File(activity.mDicPath, "user.dat");
        Files.write(dict.toPath(), "dict".getBytes());
        lua("backupInfo");
        // The backup goes under a hidden folder named after the package inside the external files
        // dir, keeping the file name.
        File copy = new File(app.getExternalFilesDir(""), "." + app.getPackageName() + "/dict/user.dat");
        assertEquals("dict", new String(Files.readAllBytes(copy.toPath())));

        // a debug build logs
        com.lanveria.common.Log.init(app, 1);
        lua("OutLog", "OutLog", "tag", "lua", "OutLog", "msg", "hello");
        // Logging is switched off again before the assert, so later tests do not log.
        com.lanveria.common.Log.init(app, 0);
        assertTrue(ShadowLog.getLogsForTag("lua").get(0).msg.endsWith("hello"));
    }

    @Test
    public void job2_dialogsAndToast()
    {
        lua("ShowAlert", "ShowAlert", "title", "T", "ShowAlert", "content", "C", "ShowAlert", "okBut", "OK",
                "ShowAlert", "cancelBut", "No");
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("T", shadowOf(alert).getTitle().toString());
        assertEquals("C", shadowOf(alert).getMessage().toString());
        // The positive button reports index 1 and the negative button reports 0. Each click sends
        // one onAlertButtonClick, so two clicks give a count of 2.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("NativeEvent.onAlertButtonClick", last());
        assertEquals(1, Dict.getInt("AlertButtonClick", "butIndex", -1));
        // No values are given, so the dialog reuses the title and texts left in the Dict.
        lua("ShowAlert");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, Dict.getInt("AlertButtonClick", "butIndex", -1));
        assertEquals(2, count("NativeEvent.onAlertButtonClick"));
        lua("ShowAlert");
        lua("HitAlert");
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());

        // The job is named showToast but reads its text from the ShowToast table.
        lua("showToast", "ShowToast", "text", "saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());

        lua("PopupErrorDialog", "PopupErrorDialog", "msg", "broken");
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("出错了", shadowOf(error).getTitle().toString());
        assertEquals("broken", shadowOf(error).getMessage().toString());
        assertEquals("重启游戏", error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Restart means an alarm aimed at this package followed by killing the process; both are
        // checked below.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertEquals(app.getPackageName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getPackageName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void job3_device() throws Exception
    {
        lua("GetBatteryLevel");
        assertEquals(0.5, Dict.getDouble("GetBatteryLevel", "GetBatteryLevel", 0), 1e-6);
        lua("DeviceShake");
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        lua("WakeLock", "onWakeLock", "WakeLock", "1");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        lua("WakeLock", "onWakeLock", "WakeLock", "0");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        lua("SetDeviceBrightness", "SetDeviceBrightness", "value", "0.5");
        // The stored system value is 140 and the window gets 140 / 255. Reading the system value
        // back gives 0.5 again, and a stored 255 reads as 1.0.
        assertEquals(140, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(140 / 255f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
        lua("GetDeviceBrightness");
        assertEquals(0.5, Dict.getDouble("GetDeviceBrightness", "value", 0), 1e-6);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        lua("GetDeviceBrightness");
        assertEquals(1.0, Dict.getDouble("GetDeviceBrightness", "value", 0), 1e-6);
        lua("SetDefaultDeviceBrightness");
        assertEquals(255, Utility.defaultBrightness);

        lua("CheckDeviceNetwork");
        assertEquals(0, Dict.getInt("CheckDeviceNetwork", "result", -1));
        lua("getNetworkType");
        assertEquals("none", Dict.getString("networkType", "type"));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        lua("CheckDeviceNetwork");
        // The network is set back to none right after the call, as setUp leaves it. The job
        // already copied its answer into the Dict, which is read afterwards.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(1, Dict.getInt("CheckDeviceNetwork", "result", -1));
        assertEquals(ConnectivityManager.TYPE_WIFI, Dict.getInt("CheckDeviceNetwork", "type", -1));

        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setSubscriberId("460011234567890");
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number("13800000000");
        lua("getSimCardType");
        assertEquals(2, Dict.getInt("SimCardType", "type", -1));
        lua("getSubscriberId");
        assertEquals("460011234567890", Dict.getString("SimSubscriberId", "id"));
        lua("getPhoneNum");
        assertEquals("13800000000", Dict.getString("GetPhoneNum", "phoneNum"));
        lua("GetIPAddress");
        String ip = Dict.getString("GetIPAddress", "ipaddress");
        // The address must be a dotted quad that is not loopback.
        assertTrue(ip, ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
        lua("isSdcardCanWrite");
        assertEquals(0, Dict.getInt("sdcard", "noSdcard", -1));

        lua("callPhone", "callPhone", "phoneNum", "10086");
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.versionName = "2.10.1";
        shadowOf(app.getPackageManager()).installPackage(other);
        // As strings, "2.10.1" sorts below "2.9". The expected 1 holds only if the version parts
        // are compared as numbers.
        lua("isPackageInstalled", "isPackageInstalled", "packageName", "com.example.other",
                "isPackageInstalled", "startVersion", "2.9");
        assertEquals("NativeEvent.onIsPackageInstalled", last());
        assertEquals(1, Dict.getInt("onIsPackageInstalled", "installed", -1));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other");
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.example.other";
        main.activityInfo.name = "com.example.other.Main";
        // openThirdApp starts the package's launcher activity, so the package manager must resolve
        // that intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, main);
        lua("openThirdApp", "openThirdApp", "packageName", "com.example.other");
        assertEquals("com.example.other", started().getComponent().getPackageName());

        lua("OpenUrl", "OpenUrl", "url", "http://127.0.0.1/page");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/page", view.getDataString());

        app.getSharedPreferences("GetuiPush", Context.MODE_PRIVATE).edit().putInt("ruleid", 7).commit();
        lua("GetRuleId");
        assertEquals(7, Dict.getInt("GetuiPush", "ruleid", -1));
        // The second read gives 0, so the stored rule id is handed over only once.
        lua("GetRuleId");
        assertEquals(0, Dict.getInt("GetuiPush", "ruleid", -1));
    }

    @Test
    public void job4_clipboard()
    {
        lua("copyTextToClipBoard", "copyTextToClipBoard", "clipText", "room 42");
        assertEquals("room 42", app.getSystemService(ClipboardManager.class).getText().toString());
        lua("getClipboardText");
        assertEquals("NativeEvent.iGotClipBoardText", last());
        assertEquals("room 42", Dict.getString("clipBoardText", "text"));
    }

    @Test
    public void job5_files() throws Exception
    {
        File root = new File(activity.mRootPath);
        File src = new File(root, "a/b.txt");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), "data".getBytes());

        lua("isFileOrDirectoryExist", "isFileOrDirectoryExist", "path", src.getPath());
        assertEquals(1, Dict.getInt("isFileOrDirectoryExist", "ret", -1));
        // The table names (copyFile, copyFolder) differ from the job names (CopyFile,
        // CopyFileFolder).
        lua("CopyFile", "copyFile", "srcPath", src.getPath(), "copyFile", "destPath", root + "/c.txt");
        assertEquals(1, Dict.getInt("copyFile", "copyResult", -1));
        assertEquals("data", new String(Files.readAllBytes(new File(root, "c.txt").toPath())));
        new File(root, "a/d").mkdirs();
        Files.write(new File(root, "a/d/e.txt").toPath(), "deep".getBytes());
        // The copy is recursive: the nested a/d/e.txt arrives as f/d/e.txt.
        lua("CopyFileFolder", "copyFolder", "srcPath", root + "/a", "copyFolder", "destPath", root + "/f");
        assertEquals(1, Dict.getInt("copyFolder", "copyResult", -1));
        assertEquals("deep", new String(Files.readAllBytes(new File(root, "f/d/e.txt").toPath())));
        lua("deleteFolder", "deleteFolder", "folderPath", root + "/f");
        assertEquals(1, Dict.getInt("deleteFolder", "deleteResult", -1));
        assertFalse(new File(root, "f").exists());
        new File(root, "empty").mkdirs();
        // Deleting a folder with no files also reports 1.
        lua("deleteFolder", "deleteFolder", "folderPath", root + "/empty");
        assertEquals(1, Dict.getInt("deleteFolder", "deleteResult", -1));

        File zip = new File(root, "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            out.putNextEntry(new ZipEntry("mod/main.lua"));
            out.write("return 1".getBytes());
        }
        lua("unzipFile", "unzipFile", "srcPath", zip.getPath(), "unzipFile", "destPath", root + "/u",
                "unzipFile", "key", "mod");
        // Unzipping runs on a worker thread. Its answer echoes the key and source path so Lua can
        // tell which unzip finished.
        await("NativeEvent.onUnzipFileComplete");
        assertEquals(1, Dict.getInt("onUnzipFileComplete", "result", -1));
        assertEquals("mod", Dict.getString("onUnzipFileComplete", "key"));
        assertEquals(zip.getPath(), Dict.getString("onUnzipFileComplete", "srcPath"));
        assertEquals("return 1", new String(Files.readAllBytes(new File(root, "u/mod/main.lua").toPath())));

        lua("saveModuleVerDataOnRom", "MODULE_VERSION", "key", "hall", "MODULE_VERSION", "value", "3");
        // Cleared first, so the get below proves the value came back from storage.
        Dict.setString("MODULE_VERSION", "value", "");
        lua("getModuleVerDataOnRom");
        assertEquals("3", Dict.getString("MODULE_VERSION", "value"));
        lua("deleteModuleVerDataOnRom");
        lua("getModuleVerDataOnRom");
        assertEquals("", Dict.getString("MODULE_VERSION", "value"));

        lua("deleteRootFile");
        // deleteRootFile finishes in the background, so the test polls for up to about five
        // seconds.
        for (int i = 0; i < 500 && src.exists(); i++)
        {
            Thread.sleep(10);
        }
        assertFalse(src.exists());
    }

    @Test
    public void job6_updateAndPatch() throws Exception
    {
        // With force 0 the download URL is opened and the game keeps running.
        lua("UpdateApp", "UpdateApp", "url", "http://127.0.0.1/game.apk", "UpdateApp", "force", "0");
        assertEquals("http://127.0.0.1/game.apk", started().getDataString());
        assertFalse(activity.isFinishing());

        File apk = new File(activity.mRootPath, "update/new.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "apk".getBytes());
        lua("updateReplaceVersion", "replaceVersion", "replaceUri", apk.getPath());
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        // The install intent carries a content URI from the app's FileProvider rather than a file
        // path, and it also posts notification 2 with the title below.
        assertEquals(app.getPackageName() + ".fileProvider", install.getData().getAuthority());
        assertEquals("下载完成，点击安装", shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(2)).getContentTitle().toString());

        // PatchUpdateDir creates the folder named by this Dict entry.
        Dict.setString("android_app_info", "apatch_path", activity.mRootPath + "/apatch");
        lua("PatchUpdateDir");
        assertTrue(new File(activity.mRootPath, "apatch").isDirectory());
        lua("PatchApkInstall", "patchUpdate", "newApkPath", apk.getPath());
        assertEquals("application/vnd.android.package-archive", started().getType());

        lua("VerifyMD5", "VerifyMD5", "path", apk.getPath(), "VerifyMD5", "md5", "9e63b1d7c7f0e7aa98e2b1ba2e7b8d19");
        // The digest is checked on a worker thread. The test expects result 0 for this file and
        // digest.
        await("NativeEvent.onVerifyMD5");
        assertEquals(0, Dict.getInt("VerifyMD5", "result", -1));

        lua("RebootApp");
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm() != null);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void job7_exit()
    {
        // Each exit job runs on a fresh activity. ShadowProcess is reset so that a kill from the
        // previous round cannot satisfy wasKilled.
        for (String exit : new String[] {"Exit", "ExitApp", "killProcess"})
        {
            activity = game.startGame().get();
            ShadowProcess.reset();
            lua(exit);
            assertTrue(exit, activity.isFinishing());
            assertTrue(exit, ShadowProcess.wasKilled(Process.myPid()));
            assertTrue(AppSound.isEnded());
        }
    }

    @Test
    public void job8_analytics()
    {
        // The analytics key is restored before a new start, so analytics starts. Debug mode makes
        // the library log each event under its tag, and the cleared log holds only these calls.
        appInfo().metaData.putString("UMENG_APPKEY", umengKey);
        activity = game.startGame().get();
        GodSDK.getInstance().setDebugMode(true);
        ShadowLog.clear();
        lua("FlurryEvent", "FlurryEvent", "eventName", "hall_enter");
        lua("FlurryEventMap", "FlurryEventMap", "eventName", "table_enter", "FlurryEventMap", "eventData", "{\"room\":\"3\"}");
        lua("FlurryPageStart", "FlurryPageStart", "eventName", "hall");
        lua("FlurryPageEnd", "FlurryPageEnd", "eventName", "hall");
        lua("FlurryError", "FlurryError", "error", "lua stack");
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GodSDK"))
        {
            log.append(item.msg).append('\n');
        }
        assertTrue(log.toString(), log.toString().contains("UmengAnalytic onEvent hall_enter\n"));
        assertTrue(log.toString().contains("UmengAnalytic onEvent table_enter\n"));
        assertTrue(log.toString().contains("UmengAnalytic reportError lua ;errorMsg: lua stack\n"));
    }

    @Test
    public void job9_webViews()
    {
        lua("NewWebView", "NewWebView", "x", "10", "NewWebView", "y", "20", "NewWebView", "width", "300",
                "NewWebView", "height", "200");
        // The handle is the key of the new view in Utility.instance.mViews. The view starts
        // invisible until ShowView.
        int handle = Dict.getInt("NewWebView", "handle", 0);
        WebView web = (WebView) Utility.instance.mViews.get(handle);
        assertEquals(View.INVISIBLE, web.getVisibility());
        lua("SetWebViewUrl", "SetWebViewUrl", "handle", "" + handle, "SetWebViewUrl", "url", "http://127.0.0.1/a");
        assertEquals("http://127.0.0.1/a", shadowOf(web).getLastLoadedUrl());
        lua("ShowView", "ShowView", "handle", "" + handle);
        assertEquals(View.VISIBLE, web.getVisibility());
        lua("changeWebViewPosAndSize", "changeWebViewPosAndSize", "handle", "" + handle,
                "changeWebViewPosAndSize", "x", "40", "changeWebViewPosAndSize", "y", "50",
                "changeWebViewPosAndSize", "width", "200", "changeWebViewPosAndSize", "height", "100");
        View frame = (View) web.getParent();
        // The view's frame is placed with padding: left = x × scale + left offset, and right =
        // screen width − left − width × scale. With scale 1, offset 0 and a screen 800 wide, x 40
        // and width 200 give left 40 and right 560.
        assertEquals((int) (40 * Utility.mViewScale) + Utility.mViewLeft, frame.getPaddingLeft());
        assertEquals((int) (50 * Utility.mViewScale) + Utility.mViewTop, frame.getPaddingTop());
        assertEquals(Utility.mScreenWidth - frame.getPaddingLeft() - (int) (200 * Utility.mViewScale), frame.getPaddingRight());
        assertEquals(Utility.mScreenHeight - frame.getPaddingTop() - (int) (100 * Utility.mViewScale), frame.getPaddingBottom());

        // the page's callbacks
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, "http://127.0.0.1/a");
        // A URL on the game's own scheme is taken over rather than loaded. Its last part, "close",
        // reaches Lua as the request, together with the view's handle.
        assertTrue(client.shouldOverrideUrlLoading(web, "lanveria://ddz/close"));
        idle();
        assertEquals(1, Dict.getInt("WebViewDidFinishLoad", "result", -1));
        assertEquals(handle, Dict.getInt("WebViewShouldStartLoad", "handle", 0));
        assertEquals("close", Dict.getString("WebViewShouldStartLoad", "request"));
        assertEquals("NativeEvent.onWebViewShouldStartLoad", last());
        Utility.instance.new WebViewJSInterface().onWebViewCall("{\"cmd\":\"pay\"}");
        idle();
        assertEquals("NativeEvent.onWebViewCall {\"cmd\":\"pay\"}", last());
        lua("webviewPayResponseCallback", "webviewPayResponseCallback", "handle", "" + handle,
                "webviewPayResponseCallback", "result", "1", "webviewPayResponseCallback", "orderid", "o7",
                "webviewPayResponseCallback", "msg", "ok");
        // The three results are quoted and passed in order to the page's payResponseCallback.
        assertEquals("javascript:payResponseCallback(\"1\", \"o7\", \"ok\")", shadowOf(web).getLastLoadedUrl());

        lua("GoBackWebView", "GoBackWebView", "handle", "" + handle);
        assertEquals(0, Dict.getInt("GoBackWebView", "result", -1));
        shadowOf(web).setCanGoBack(true);
        // The second call reuses the handle left in the Dict. It returns 1 only once the view can
        // go back, and then calls goBack once.
        lua("GoBackWebView");
        assertEquals(1, Dict.getInt("GoBackWebView", "result", -1));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("NativeEvent.onWebViewGoBack", last());
        assertEquals(handle, Dict.getInt("onWebViewGoBack", "handle", 0));

        lua("HideView", "HideView", "handle", "" + handle);
        assertEquals(View.GONE, web.getVisibility());
        lua("DelView", "DelView", "handle", "" + handle);
        assertNull(Utility.instance.mViews.get(handle));
        lua("NewFullScreenWebView");
        assertTrue(Utility.instance.mViews.get(Dict.getInt("NewWebView", "handle", 0)) instanceof WebView);

        lua("newBackButton", "newBackButton", "width", "60", "newBackButton", "height", "40");
        // a second back button replaces the first
        lua("newBackButton");
        lua("webFrameProperty", "webFrameProperty", "x", "100", "webFrameProperty", "y", "100",
                "webFrameProperty", "width", "400", "webFrameProperty", "height", "300");
        ViewGroup content = activity.findViewById(android.R.id.content);
        Button back = null;
        Button close = null;
        // Finds the frames added to the content view whose last child is a Button. The first match
        // is taken as the back button and the second as the close button, so this depends on the
        // order in which they were added.
        for (int i = 0; i < content.getChildCount(); i++)
        {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0
                    && ((ViewGroup) child).getChildAt(((ViewGroup) child).getChildCount() - 1) instanceof Button)
            {
                Button button = (Button) ((ViewGroup) child).getChildAt(((ViewGroup) child).getChildCount() - 1);
                if (back == null)
                {
                    back = button;
                } else
                {
                    close = button;
                }
            }
        }
        back.performClick();
        idle();
        assertEquals("NativeEvent.onBackButtonClick", last());
        close.performClick();
        idle();
        assertEquals("NativeEvent.onCloseButtonClick", last());
        lua("hideBackButton");
        lua("hideWebviewFrame");
        // Both hide jobs detach their buttons from the view tree.
        assertNull(back.getParent());
        assertNull(close.getParent());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void job10_share() throws Exception
    {
        // Drawing the share picture needs real bitmaps, hence the native graphics mode. The head
        // picture path is relative to mImagePath.
        ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "png", new File(activity.mImagePath, "head.png"));
        lua("composeSharePic", "composeSharePic", "type", "1", "composeSharePic", "headPicPath", "head.png",
                "composeSharePic", "rank", "10", "composeSharePic", "reward", "100");
        assertEquals("NativeEvent.onComposeSharePicComplete", last());
        String pic = Dict.getString("onComposeSharePicComplete", "filePath");
        // The returned path is relative to mImagePath: a numbered PNG under sns_share.
        assertTrue(pic, pic.matches("sns_share/\\d+\\.png"));
        assertTrue(new File(activity.mImagePath + pic).length() > 0);
        // a head picture that is missing leaves its place empty
        lua("composeSharePic", "composeSharePic", "type", "2", "composeSharePic", "headPicPath", "none.png");
        assertEquals("NativeEvent.onComposeSharePicComplete", last());
        assertTrue(new File(activity.mImagePath + Dict.getString("onComposeSharePicComplete", "filePath")).length() > 0);

        lua("screenShot");
        await("NativeEvent.MacthScreenShotComplete");
        assertEquals(activity.mImagePath + "MatchScreenShot.png", Dict.getString("MacthScreenShot", "path"));
        assertTrue(new File(activity.mImagePath + "MatchScreenShot_copy.png").exists());

        GodSDK.getInstance().setDebugMode(true);
        ShadowLog.clear();
        lua("shareToQQ", "shareToQQ", "title", "t", "shareToQQ", "targetUrl", "http://127.0.0.1/");
        lua("shareToQzone", "shareToQzone", "title", "t");
        lua("shareToWeixin", "shareToWeixin", "title", "t", "shareToWeixin", "shareType", "1");
        assertEquals(3, count("NativeEvent.onShareResult"));
        assertEquals(-1, Dict.getInt("onShareResult", "result", 0));
        StringBuilder tags = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GodSDK"))
        {
            if (item.msg.startsWith("GodSDKShare: no share plugin for "))
            {
                // 33 is the length of the prefix tested above, so only the tag after it is kept.
                // No share plugin is present, so each share answers -1. The second share job logs
                // the same tag as the first.
                tags.append(item.msg.substring(33)).append(' ');
            }
        }
        assertEquals("qq qq weixin ", tags.toString());

        lua("isWxAvailable");
        assertEquals("NativeEvent.isWxAvailable", last());
        assertEquals("0", Dict.getString("isWxAvailable", "Available"));
        lua("SendFeedQQ", "SendFeedQQ", "message", "m", "SendFeedQQ", "link", "http://127.0.0.1/",
                "SendFeedQQ", "w", "20", "SendFeedQQ", "h", "10");
        idle();
        assertEquals(1, count("NativeEvent.onSendFeed"));
        assertEquals(1, Dict.getInt("SendFeed", "result", -1));
        // the feed picture goes to QQ sharing, whose listener answers too
        assertEquals(4, count("NativeEvent.onShareResult"));
        assertTrue(new File(activity.mImagePath + "sns_share/QQSendFeed.png").exists());
    }

    @Test
    public void job11_misc()
    {
        lua("sha1", "sha1", "input", "abc");
        // The expected value is the well-known SHA-1 of "abc" in lowercase hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Dict.getString("sha1", "output"));
        lua("DecodeJsonUnicode", "DecodeJsonUnicode", "str", "{\"n\":\"\\u724c\"}");
        assertEquals("{\"n\":\"牌\"}", Dict.getString("DecodeJsonUnicode", "result"));
        lua("setBgMusic", "setBgMusic", "bgMusic__sync", "0.25");
        lua("setBgSound", "setBgSound", "bgSound__sync", "0.75");
        assertEquals(0.25f, AppSound.getMusicVolume(), 1e-6);
        assertEquals(0.75f, AppSound.getEffectVolume(), 1e-6);
    }
}
