/*
 * Starts the game's activities under Robolectric and checks what reaches the Lua side: values in
 * Dict's tables and call names recorded by Sys.getCalls. setUp resets those records,
 * GodSDKHelper's once-per-process flag and AppGame's timeout ids, and sends a sticky battery
 * broadcast; tearDown removes any SecurityManager a test installed. startGame can grant
 * PERMISSIONS first, then builds Game through its start-up and idles the main looper so that
 * posted work runs. luaCall writes a method name where OnLuaCall reads it and runs it.
 */
package com.lanveria.lordland.sina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanveria.engine.made.AppSound;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;
import com.lanveria.godsdk.GodSDKHelper;
import com.lanveria.godsdk.core.GodSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.Collections;

/** The jobs of the game's start, from LoginAcitivity or Game as the program starts them. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest
{
    /**
     * The permissions Game asks for; the denial test's result array follows this order.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        // the SDK tables go to Lua once a process: a fresh Lua state gets them again
        java.lang.reflect.Field once = GodSDKHelper.class.getDeclaredField("hasGetSdkInfo");
        once.setAccessible(true);
        once.setBoolean(null, false);
        Dict.clear();
        Sys.clear();
        AppGame.mTimeoutMsgIds.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sticky, so a receiver registered later still gets level 50 of scale 100 as soon as it
        // registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
    }

    @After
    public void tearDown()
    {
        // Puts back the default so System.exit is no longer turned into an exception for later
        // tests.
        System.setSecurityManager(null);
    }

    static void idle()
    {
        // Runs main-looper tasks due now; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Game as LoginAcitivity starts it, the permissions granted beforehand when grant is true. */
    ActivityController<Game> startGame(Intent intent, boolean grant)
    {
        if (grant)
        {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        // setup() takes Game through create, start and resume, then idle runs what those steps
        // posted.
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class, intent).setup();
        idle();
        return controller;
    }

    ActivityController<Game> startGame()
    {
        return startGame(new Intent(app, Game.class), true);
    }

    static int count(String call)
    {
        // Counts exact matches of the name among all calls recorded since Sys.clear in setUp.
        return Collections.frequency(Sys.getCalls(), call);
    }

    static void luaCall(String name)
    {
        // OnLuaCall reads the method name from table LuaCallEvent, key LuaCallEvent; idle lets
        // posted work finish before the caller checks.
        Dict.setString("LuaCallEvent", "LuaCallEvent", name);
        AppGame.getInstance().OnLuaCall();
        idle();
    }

    private static String page(Activity activity)
    {
        // The URL last loaded into the WebView, whose query names the page shown.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void job1_consentGate()
    {
        // A first launch with no stored consent shows the terms page with the left tab selected.
        LoginAcitivity login = Robolectric.buildActivity(LoginAcitivity.class).setup().get();
        assertTrue(page(login).endsWith("p=termsofservice"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.tabLeftSelect).getVisibility());
        assertEquals(login.getString(R.string.notice_terms), ((TextView) login.findViewById(R.id.tabLeftSelect)).getText().toString());
        login.findViewById(R.id.btnRight).performClick();
        assertTrue(page(login).endsWith("p=PrivacyPolicy"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.tabRightSelect).getVisibility());
        assertEquals(login.getString(R.string.notice_privacy), ((TextView) login.findViewById(R.id.tabRightSelect)).getText().toString());

        // Confirm moves to the permission list page and hides itself, while the screen stays open.
        login.findViewById(R.id.confirmBtn).performClick();
        assertTrue(page(login).endsWith("p=PrivacyList"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.titlePermission).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.confirmBtn).getVisibility());
        assertFalse(login.isFinishing());
        login.findViewById(R.id.permissionBtn).performClick();
        Intent game = shadowOf(login).getNextStartedActivity();
        assertEquals(Game.class.getName(), game.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TOP, with no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, game.getFlags());
        assertTrue(login.isFinishing());

        // once agreed, Game starts at once
        LoginAcitivity again = Robolectric.buildActivity(LoginAcitivity.class).setup().get();
        assertEquals(Game.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertNull(again.findViewById(R.id.confirmBtn));
    }

    @Test
    public void job1_closeAndCancelEndTheProgram()
    {
        // Clears the "data" preferences so that the consent screen appears each time.
        app.getSharedPreferences("data", Activity.MODE_PRIVATE).edit().clear().commit();
        // Allows everything except exit, which throws with the status, so System.exit becomes a
        // catchable exception and the JVM keeps running.
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkPermission(Permission perm)
            {
            }

            @Override
            public void checkExit(int status)
            {
                throw new SecurityException("exit " + status);
            }
        });
        // A fresh activity is used for each button; both must end the program the same way.
        for (int button : new int[] {R.id.closeBtn, R.id.cancelBtn})
        {
            LoginAcitivity login = Robolectric.buildActivity(LoginAcitivity.class).setup().get();
            String exit = null;
            try
            {
                login.findViewById(button).performClick();
            } catch (SecurityException e)
            {
                exit = e.getMessage();
            }
            // A null here would mean no exit was tried; the status must be 0.
            assertEquals("exit 0", exit);
            assertTrue(login.isFinishing());
            assertNull(shadowOf(login).getNextStartedActivity());
        }
    }

    @Test
    public void job2_startUpToRunning()
    {
        Game game = startGame().get();
        Dialog splash = ShadowDialog.getLatestDialog();
        // The start dialog is an AppStartDialog and is still showing after start-up.
        assertTrue(splash instanceof AppStartDialog && splash.isShowing());
        assertNotNull(game.getGLView());
        // engine start: the app tables
        assertEquals(app.getPackageName(), Dict.getString("android_app_info", "packages"));
        assertEquals(1817, Dict.getInt("android_app_info", "version_code", 0));
        assertEquals("8.1.7", Dict.getString("app_info", "bundle_version"));
        assertEquals(app.getFilesDir().toString(), Dict.getString("android_app_info", "files_path"));
        // Images go under a hidden directory named after the package.
        assertTrue(game.mImagePath.endsWith("/." + app.getPackageName() + "/images/"));
        // GodSDK through GodSDKHelper, the channel symbol "uc" (no dashes) as the platform
        assertEquals("uc", Dict.getString("lanveria_godsdk", "channel_symbol"));
        assertEquals("[\"930\"]", Dict.getString("lanveria_godsdk", "pmodes"));
        assertEquals("uc", AppGame.targetPlatform);
        assertEquals("ddz3_android_uc", AppGame.productName);
        assertEquals("ddz3_android_uc", Dict.getString("app_info", "product"));
        // onInit ran, and Lua heard the start
        assertTrue(AppGame.mActivityInited);
        // The first resume tells Lua once, and BecomeActive is 0 because there was no pause before
        // it.
        assertEquals(1, count("NativeEvent.onBecomeActive"));
        // nothing was paused before this first resume
        assertEquals(0, Dict.getInt("NativeEvent", "BecomeActive", -1));
    }

    @Test
    public void job2_permissionsAskedThenGranted()
    {
        ActivityController<Game> controller = startGame(new Intent(app, Game.class), false);
        Game game = controller.get();
        // Without grants, Game requests all three with code 1001 and creates no GL view yet.
        assertEquals(1001, shadowOf(game).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(game).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        assertNull(game.getGLView());
        shadowOf(app).grantPermissions(asked);
        // Pausing before the result and resuming after it follows the order the platform uses
        // around a permission dialog.
        controller.pause();
        game.onRequestPermissionsResult(1001, asked, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        controller.resume();
        idle();
        assertNotNull(game.getGLView());
        assertEquals(app.getPackageName(), Dict.getString("android_app_info", "packages"));
        assertTrue(AppGame.mActivityInited);
    }

    @Test
    public void job2_permissionDeniedShowsTipsAndSettings()
    {
        Game game = startGame(new Intent(app, Game.class), false).get();
        shadowOf(app).clearNextStartedActivities();
        // One denial out of three is enough for the tip toast and the settings screen, and the GL
        // view is still never created.
        game.onRequestPermissionsResult(1001, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("需要电话和存储权限，请在设置中打开相应的权限。", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Settings opens on this package's details page.
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        assertNull(game.getGLView());
    }

    @Test
    public void job3_lifecycleToLua() throws Exception
    {
        ActivityController<Game> controller = startGame();
        Game game = controller.get();
        // before is taken ahead of pause, so paused covers the whole span. For example, with a 200
        // ms sleep and 230 ms measured, the Lua interval must be between 200 and 230.
        long before = System.currentTimeMillis();
        controller.pause();
        idle();
        assertEquals(1, count("NativeEvent.onResignActive"));
        Thread.sleep(200);
        controller.resume();
        idle();
        long paused = System.currentTimeMillis() - before;
        assertEquals(2, count("NativeEvent.onBecomeActive"));
        int interval = Dict.getInt("NativeEvent", "BecomeActive", 0);
        assertTrue(interval + " of " + paused, interval >= 200 && interval <= paused);

        // BACK reaches Lua through HandMachine and KeyDispose; MENU is taken too
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        idle();
        assertEquals(1, count("NativeEvent.onKeyDown"));
        assertEquals("BackKey", Dict.getString("KeyDown", "key"));
        assertFalse(game.isFinishing());

        Bundle state = new Bundle();
        // Saving keeps the image path and OutScreenWidth in the bundle and tells Lua once.
        controller.saveInstanceState(state);
        idle();
        assertEquals(game.mImagePath, state.getString("mImagePath"));
        assertTrue(state.containsKey("OutScreenWidth"));
        assertEquals(1, count("NativeEvent.onSaveInstanceState"));

        Intent push = new Intent("com.lanveria.lordland.sina.START");
        // newIntent replaces what getIntent returns.
        controller.newIntent(push);
        assertEquals(push, game.getIntent());

        // an activity result goes on as a message: here it fires the Lua timeout armed under its code
        AppGame.SetTimeout(1700, 60000);
        game.onActivityResult(1700, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, count("OSTimeoutCallback"));

        // Destroy finishes the activity, ends sound and kills the process, which the shadow
        // records rather than performs.
        controller.destroy();
        assertTrue(game.isFinishing());
        assertTrue(AppSound.isEnded());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void job4_luaCallDispatch()
    {
        startGame();
        // An unknown method name is ignored: the start dialog stays up.
        luaCall("NoSuchMethod");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        luaCall("CloseStartScreen");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // SetOSTimeout reads the id and ms from the OSTimeout table, arming 1234 and then 1235,
        // each with 300 ms. ClearOSTimeout then cancels 1235, the current id. With id reset to 0,
        // the single callback that fires writes back 1234.
        Dict.setInt("OSTimeout", "id", 1234);
        Dict.setInt("OSTimeout", "ms", 300);
        luaCall("SetOSTimeout");
        Dict.setInt("OSTimeout", "id", 1235);
        luaCall("SetOSTimeout");
        luaCall("ClearOSTimeout");
        Dict.setInt("OSTimeout", "id", 0);
        // Moves the clock on by 1 s, past the 300 ms delay, and runs what became due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, count("OSTimeoutCallback"));
        assertEquals(1234, Dict.getInt("OSTimeout", "id", 0));
    }

    @Test
    public void job5_broadcasts()
    {
        ActivityController<Game> controller = startGame(
                new Intent("com.lanveria.lordland.sina.START").setClass(app, Game.class), true);
        Game game = controller.get();
        // The receiver must hold both media actions and the "file" scheme; an IntentFilter with no
        // scheme would not match these file: URIs.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(
                w -> w.broadcastReceiver == game.mReceiver && w.intentFilter.hasAction(Intent.ACTION_MEDIA_UNMOUNTED)
                        && w.intentFilter.hasAction(Intent.ACTION_MEDIA_MOUNTED) && w.intentFilter.hasDataScheme("file")));
        // Both broadcasts go through the registered receiver and must be handled without a crash.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        idle();

        // the START action of a match notification logs its analytics event once, on the resume that follows it
        GodSDK.getInstance().setDebugMode(true);
        controller.pause();
        controller.newIntent(new Intent("com.lanveria.lordland.sina.START"));
        // Logs are cleared after newIntent, so only what the resumes log is counted.
        ShadowLog.clear();
        controller.resume();
        idle();
        // A second pause and resume must not log the event again, so the count stays at one.
        controller.pause().resume();
        idle();
        assertEquals(1, ShadowLog.getLogsForTag("GodSDK").stream().filter(
                l -> l.msg.equals("UmengAnalytic onEvent match_push_on_notify_click")).count());
    }
}
