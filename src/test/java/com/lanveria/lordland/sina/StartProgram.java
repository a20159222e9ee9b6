package com.lanveria.lordland.sina;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanveria.engine.made.LuaScript;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.cs.ChatService;
import standin.cs.FormsApi;
import standin.push.PushServerStandin;

/**
 * Starts the program under Robolectric as its launcher does and plays the Lua-call script named by
 * -Dengine.luaScript (README "Starting the program"). It does the host's part only: it taps what a
 * user taps on the consent screen, grants the permissions the game asks for, gives the device a
 * mounted SD card and a battery state, runs the services the program starts and the main looper,
 * starts the servers it talks to (the push and customer-service stand-ins), and prints what the
 * program shows.
 * Not a test of its own (surefire runs it only when named with -Dtest=StartProgram).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram
{
    private final Application app = RuntimeEnvironment.getApplication();
    private int toasts = 0;
    private Dialog dialog = null;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts = 0;

    private static PushServerStandin push;
    private static ChatService chat;

    /** The servers the program talks to, on this machine (before the JVM resolves any name). */
    @BeforeClass
    public static void startStandins() throws Exception
    {
        chat = ChatService.start();
        FormsApi.install(chat.http);
        push = new PushServerStandin();
        System.out.println("[host] stand-ins: push server 127.0.0.1:" + PushServerStandin.PORT + ", customer-service chat");
    }

    @AfterClass
    public static void stopStandins() throws Exception
    {
        chat.stop();
        push.close();
    }

    @Test
    public void start() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("[host] launch " + launch.getComponent().getClassName());
        LoginAcitivity login = Robolectric.buildActivity(LoginAcitivity.class, launch).setup().get();
        show(login);
        if (!login.isFinishing())
        {
            tap(login, R.id.confirmBtn);
            tap(login, R.id.permissionBtn);
        }
        Intent next = shadowOf(login).getNextStartedActivity();
        System.out.println("[host] start " + next.getComponent().getClassName());

        ActivityController<Game> controller = Robolectric.buildActivity(Game.class, next).setup();
        Game game = controller.get();
        String[] asked = shadowOf(game).getLastRequestedPermission() == null ? null
                : shadowOf(game).getLastRequestedPermission().requestedPermissions;
        if (asked != null)
        {
            watch(game);
            controller.pause();
            System.out.println("[host] user grants " + Arrays.toString(asked));
            shadowOf(app).grantPermissions(asked);
            int[] granted = new int[asked.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            game.onRequestPermissionsResult(shadowOf(game).getLastRequestedPermission().requestCode, asked, granted);
            controller.resume();
        }
        long end = System.currentTimeMillis() + Long.getLong("engine.timeout", 60000);
        long last = System.currentTimeMillis();
        while (!LuaScript.isFinished() && last < end)
        {
            // the looper's clock keeps step with the real one, which the program's threads use
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            watch(game);
        }
        shadowOf(Looper.getMainLooper()).idle();
        watch(game);
        System.out.println("[host] " + (LuaScript.isFinished() ? "script done" : "script timed out"));
    }

    private void tap(Activity activity, int id)
    {
        System.out.println("[host] user taps " + activity.getResources().getResourceEntryName(id));
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        show(activity);
    }

    /** Prints the visible texts and the page of the activity's screen. */
    private void show(Activity activity)
    {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        System.out.println("[screen] " + activity.getClass().getSimpleName() + ":" + sb);
    }

    private static void collect(View view, StringBuilder sb)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            sb.append(" [").append(((TextView) view).getText()).append("]");
        } else if (view instanceof WebView)
        {
            sb.append(" page ").append(shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof android.view.ViewGroup)
        {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** Prints new toasts, dialogs and started activities. */
    private void watch(Activity game)
    {
        if (toasts < ShadowToast.shownToastCount())
        {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[screen] toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest != dialog && latest.isShowing())
        {
            dialog = latest;
            StringBuilder sb = new StringBuilder();
            collect(latest.getWindow().getDecorView(), sb);
            System.out.println("[screen] dialog " + latest.getClass().getSimpleName() + ":" + sb);
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null)
        {
            System.out.println("[screen] starts " + started);
        }
        while ((started = shadowOf(app).getNextStartedService()) != null)
        {
            runService(started);
        }
    }

    /** Runs a service the program starts, as the system does: created once, then each start handed to it. */
    @SuppressWarnings("unchecked")
    private void runService(Intent intent)
    {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null)
        {
            System.out.println("[host] no service for " + intent);
            return;
        }
        try
        {
            String name = info.serviceInfo.name;
            ServiceController<? extends Service> service = services.get(name);
            if (service == null)
            {
                System.out.println("[host] service " + name);
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++serviceStarts);
        } catch (Exception e)
        {
            System.out.println("[host] service failed: " + e);
        }
    }
}
