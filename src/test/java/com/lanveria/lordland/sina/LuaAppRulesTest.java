/*
 * Checks the Java-side branches behind the Lua app and device calls under Robolectric, on the
 * fixture of LuaAppJobsTest. Each test drives a call with lua(...) or calls Utility.instance
 * directly. It then reads what Lua would receive from Dict, the events tallied by count and last,
 * or the Android shadows. setUp runs the fixture's own setUp first, so jobs.app and jobs.activity
 * are ready before any test. Calls whose answers are queued are followed by idle() before anything
 * is counted.
 */
package com.lanveria.lordland.sina;

import static com.lanveria.lordland.sina.GameJobsTest.count;
import static com.lanveria.lordland.sina.GameJobsTest.idle;
import static com.lanveria.lordland.sina.LuaAppJobsTest.last;
import static com.lanveria.lordland.sina.LuaAppJobsTest.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

/** The rules the app and device jobs rest on: the branches of their Java side. */
@RunWith(RobolectricTestRunner.class)
public class LuaAppRulesTest
{
    /**
     * A second test object used only for its fixture; its setUp prepares the application and game
     * activity that jobs.app and jobs.activity expose to every test here.
     */
    private final LuaAppJobsTest jobs = new LuaAppJobsTest();

    @Before
    public void setUp() throws Exception
    {
        jobs.setUp();
    }

    @Test
    public void brightnessMapsOntoTheScaleAndNeedsTheSettingsGrantForTheSystemValue()
    {
        // Value 0 stores 25 in the system brightness, yet reads back as 0.0, and 1 reads back as
        // 1.0. The asserted numbers fit a linear map of 0..1 onto 25..255, so 0.5 later gives 25 +
        // 0.5 × 230 = 140.
        lua("SetDeviceBrightness", "SetDeviceBrightness", "value", "0");
        assertEquals(25, Settings.System.getInt(jobs.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        lua("GetDeviceBrightness");
        assertEquals(0.0, Dict.getDouble("GetDeviceBrightness", "value", -1), 1e-6);
        lua("SetDeviceBrightness", "SetDeviceBrightness", "value", "1");
        lua("GetDeviceBrightness");
        assertEquals(1.0, Dict.getDouble("GetDeviceBrightness", "value", -1), 1e-6);

        // without the grant only the game's window gets brighter
        shadowOf(jobs.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), jobs.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Refusing WRITE_SETTINGS through AppOpsManager makes canWrite false, which is the branch
        // this half of the test needs.
        assertFalse(Settings.System.canWrite(jobs.app));
        lua("SetDeviceBrightness", "SetDeviceBrightness", "value", "0.5");
        // With the grant refused, 0.5 reaches only the window, as 140/255. The system value keeps
        // the 255 written earlier by value 1.
        assertEquals(140 / 255f, jobs.activity.getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(255, Settings.System.getInt(jobs.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
    }

    @Test
    public void sharePicture_rankDigitsAndTheDefaultType()
    {
        // The shadow records which resource each bitmap was decoded from, so checking 0 against
        // num0 and 9 against num9 covers both ends of the digit range.
        assertEquals(R.drawable.num0, shadowOf(Utility.instance.numToBitMap(0)).getCreatedFromResId());
        assertEquals(R.drawable.num9, shadowOf(Utility.instance.numToBitMap(9)).getCreatedFromResId());
        // Lua leaving the type out gets the match picture with rank 1
        lua("composeSharePic", "composeSharePic", "headPicPath", "defaultPlayer_Girl.png");
        assertEquals("NativeEvent.onComposeSharePicComplete", last());
        // An explicit type of 2 with a head picture is a second compose, so the completion count
        // reaches 2.
        lua("composeSharePic", "composeSharePic", "type", "2", "composeSharePic", "headPicPath", "defaultPlayer_Boy.png");
        assertEquals(2, count("NativeEvent.onComposeSharePicComplete"));
        // the folder keeps only the newest picture
        assertEquals(1, new File(jobs.activity.mImagePath, "sns_share").list().length);
    }

    @Test
    public void activityResultsReachOnlyThePicturePicker() throws Exception
    {
        // Request code 7 is not the picker's, so a cancelled result for it must raise neither the
        // upload event nor the choose event.
        Utility.instance.onActivityResult(7, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(0, count("NativeEvent.onImageUploadComplete") + count("NativeEvent.onChoosePictureComplete"));
        // The picker's own code, when cancelled, still answers Lua, with result 0.
        Utility.instance.onActivityResult(Utility.PHOTO_PICKED_WITHOUT_DATA, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("NativeEvent.onChoosePictureComplete", last());
        assertEquals(0, Dict.getInt("onChoosePictureComplete", "result", -1));

        // a picture that cannot be stored is one failure, and no success
        Utility.mActivityActionCode = Utility.PHOTO_PICKED_WITHOUT_DATA;
        // A directory made at the thumbnail's path keeps the picture from being written there,
        // which is how the test forces the storing step to fail.
        new File(jobs.activity.mImagePath, "feedback_thumbnail.png").mkdirs();
        Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        // The 60×60 bitmap rides in the "data" extra, the form a picker uses when it returns no
        // URI. The count rises to 2, and the result is still 0.
        Utility.instance.onActivityResult(Utility.PHOTO_PICKED_WITHOUT_DATA, Activity.RESULT_OK,
                new Intent().putExtra("data", photo));
        idle();
        assertEquals(2, count("NativeEvent.onChoosePictureComplete"));
        assertEquals(0, Dict.getInt("onChoosePictureComplete", "result", -1));

        // so is a picker result without a picture
        Utility.instance.onActivityResult(Utility.PHOTO_PICKED_WITHOUT_DATA, Activity.RESULT_OK, new Intent());
        idle();
        // An OK result whose intent carries no "data" extra adds a third answer, again with result
        // 0.
        assertEquals(3, count("NativeEvent.onChoosePictureComplete"));
        assertEquals(0, Dict.getInt("onChoosePictureComplete", "result", -1));
    }

    @Test
    public void webPageLinks()
    {
        lua("NewWebView");
        // NewWebView answers with an int handle, and Utility.instance.mViews maps that handle to
        // the WebView, which is how the test reaches the view and its client.
        int handle = Dict.getInt("NewWebView", "handle", 0);
        lua("SetWebViewUrl", "SetWebViewUrl", "handle", "" + handle, "SetWebViewUrl", "url", "http://127.0.0.1/a");
        WebView web = (WebView) Utility.instance.mViews.get(handle);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // a page link is loaded and reported; jump and buy links are only reported
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/b"));
        assertEquals("http://127.0.0.1/b", shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/jump?to=hall"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/x?buy=1"));
        assertEquals("http://127.0.0.1/b", shadowOf(web).getLastLoadedUrl());
        idle();
        // All three links reach Lua, and the request field holds the newest one, the buy link.
        assertEquals(3, count("NativeEvent.shouldOverrideUrlLoading"));
        assertEquals("http://127.0.0.1/x?buy=1", Dict.getString("shouldOverrideUrlLoading", "request"));
        // Of the two resources, only the URL containing jump is reported; a.js raises no event.
        client.onLoadResource(web, "http://127.0.0.1/jump.js");
        client.onLoadResource(web, "http://127.0.0.1/a.js");
        idle();
        assertEquals(1, count("NativeEvent.onLoadResource"));
        assertEquals("http://127.0.0.1/jump.js", Dict.getString("onLoadResource", "url"));
        // Alipay links go to the Alipay app when one is there
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?appId=1"));
        // No Alipay app is installed in the Robolectric package manager, so the alipays link
        // starts no activity.
        assertNull(shadowOf(jobs.app).getNextStartedActivity());
        // A load error with code -2 answers Lua through WebViewDidFinishLoad with result 0.
        client.onReceivedError(web, -2, "down", "http://127.0.0.1/a");
        idle();
        assertEquals(0, Dict.getInt("WebViewDidFinishLoad", "result", -1));
    }

    @Test
    public void installedVersionsFromTheStartVersionOn()
    {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.versionName = "2.10.1";
        shadowOf(jobs.app.getPackageManager()).installPackage(other);
        // The installed version is 2.10.1. Start versions at or below it give "1", and those above
        // it give "0". Because 2.9.9 passes, the parts compare as numbers, not text; as text,
        // "2.9.9" would sort after "2.10.1". The version 2.10 counts as not above 2.10.1, an empty
        // start version passes, and a package that is not installed gives "0".
        String[][] cases = {{"com.example.other", "2.9.9", "1"}, {"com.example.other", "2.10", "1"},
                {"com.example.other", "2.10.1", "1"}, {"com.example.other", "2.11", "0"}, {"com.example.other", "3", "0"}, {"com.example.other", "", "1"},
                {"com.example.none", "1", "0"}};
        for (String[] c : cases)
        {
            lua("isPackageInstalled", "isPackageInstalled", "packageName", c[0], "isPackageInstalled", "startVersion", c[1]);
            // The start version is the failure message, so a broken case names itself.
            assertEquals(c[1], c[2], Dict.getString("onIsPackageInstalled", "installed"));
        }
        // the Alipay check compares the same way
        lua("isCheckZFBInstalled", "isCheckZFBInstalled", "packageName", "com.example.other", "isCheckZFBInstalled", "startVersion", "2.10.1");
        assertEquals("1", Dict.getString("onIsCheckZFBInstalled", "installed"));
    }

    @Test
    public void filesAnswerFailures() throws Exception
    {
        File root = new File(jobs.activity.mRootPath);
        // A missing source answers copyResult 0, both here and for the folder copy below.
        lua("CopyFile", "copyFile", "srcPath", root + "/none.txt", "copyFile", "destPath", root + "/c.txt");
        assertEquals(0, Dict.getInt("copyFile", "copyResult", -1));
        lua("CopyFileFolder", "copyFolder", "srcPath", root + "/none", "copyFolder", "destPath", root + "/f");
        assertEquals(0, Dict.getInt("copyFolder", "copyResult", -1));
        // a subfolder that cannot be copied fails the whole copy
        Files.createDirectories(new File(root, "s/d").toPath());
        Files.write(new File(root, "s/d/e.txt").toPath(), "deep".getBytes());
        Files.createDirectories(new File(root, "t").toPath());
        // A plain file sits at t/d, where the copy needs a folder d. Copying s into t therefore
        // cannot recreate s/d, and the whole result is 0.
        Files.write(new File(root, "t/d").toPath(), "a file where the folder goes".getBytes());
        lua("CopyFileFolder", "copyFolder", "srcPath", root + "/s", "copyFolder", "destPath", root + "/t");
        assertEquals(0, Dict.getInt("copyFolder", "copyResult", -1));
        lua("isFileOrDirectoryExist", "isFileOrDirectoryExist", "path", root + "/none");
        assertEquals(0, Dict.getInt("isFileOrDirectoryExist", "ret", -1));
        // a missing file and a text file named like a zip
        Files.write(new File(root, "text.zip").toPath(), "not a zip".getBytes());
        for (String zip : new String[]{"none.zip", "text.zip"})
        {
            // Clearing Sys resets the heard calls, so each await waits for this zip's own
            // completion rather than the previous one's.
            Sys.clear();
            lua("unzipFile", "unzipFile", "srcPath", root + "/" + zip, "unzipFile", "destPath", root + "/u", "unzipFile", "key", "k");
            LuaAppJobsTest.await("NativeEvent.onUnzipFileComplete");
            assertEquals(zip, 0, Dict.getInt("onUnzipFileComplete", "result", -1));
        }
        // one module version is kept: a new key replaces the old
        lua("saveModuleVerDataOnRom", "MODULE_VERSION", "key", "a", "MODULE_VERSION", "value", "1");
        lua("saveModuleVerDataOnRom", "MODULE_VERSION", "key", "b", "MODULE_VERSION", "value", "2");
        lua("getModuleVerDataOnRom", "MODULE_VERSION", "key", "a");
        // Once key b is saved, asking for key a gives an empty string rather than "1".
        assertEquals("", Dict.getString("MODULE_VERSION", "value"));
    }

    @Test
    public void forcedUpdateEndsTheGame()
    {
        // With force 1, the update starts an activity carrying the APK URL as its data, finishes
        // the game activity and kills the process. ShadowProcess only records the kill, so the
        // test keeps running.
        lua("UpdateApp", "UpdateApp", "url", "http://127.0.0.1/game.apk", "UpdateApp", "force", "1");
        assertEquals("http://127.0.0.1/game.apk", shadowOf(jobs.app).getNextStartedActivity().getDataString());
        assertTrue(jobs.activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void installNoticeHasItsChannelAndAnImmutableIntent() throws Exception
    {
        // The APK holds just three bytes; the notice only needs the file to exist.
        File apk = new File(jobs.activity.mRootPath, "new.apk");
        java.nio.file.Files.write(apk.toPath(), "apk".getBytes());
        lua("updateReplaceVersion", "replaceVersion", "replaceUri", apk.getPath());
        NotificationManager manager = jobs.app.getSystemService(NotificationManager.class);
        // The notice is posted with id 2. The test checks that its channel is registered and that
        // its content PendingIntent is immutable.
        android.app.Notification notice = shadowOf(manager).getNotification(2);
        assertTrue(manager.getNotificationChannel(notice.getChannelId()) != null);
        assertTrue(notice.contentIntent.isImmutable());
        // a file that is not there installs nothing
        lua("updateReplaceVersion", "replaceVersion", "replaceUri", apk.getPath() + ".none");
        // This consumes any activity left over from the first call, so the next read shows only
        // whether the missing file started another.
        shadowOf(jobs.app).getNextStartedActivity();
        assertNull(shadowOf(jobs.app).getNextStartedActivity());
    }
}
