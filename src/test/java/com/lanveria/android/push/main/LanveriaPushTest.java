/*
 * Drives the push flow end to end under Robolectric: LanveriaPushManager.regist,
 * LanveriaPushService, the app's message service, the keep-alive receiver and the
 * notification-click service, talking to a local PushServerStandin. Robolectric records started
 * services and activities rather than running them, so the tests poll for those intents and hand
 * each one to the matching service controller or intent service themselves. The server records
 * what the client sends (LOGIN, ACK, READ, HEARTBEAT), and server.await returns a recorded line,
 * such as "ACK 7 0", within a time limit. AppPushService's static call list and the static push
 * settings are reset, so each test starts clean.
 */
package com.lanveria.android.push.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.dao.AppInfo;
import com.lanveria.android.push.dao.PushStorage;
import com.lanveria.android.push.utils.NotificationHelper;
import com.lanveria.android.push.utils.PrefsStore;
import com.lanveria.android.push.utils.PushConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import standin.push.PushServerStandin;

/** The push jobs, as LanveriaPushManager and the services join them, against the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LanveriaPushTest {
    /**
     * Used both for regist and as "appid" in pushed JSON; a message carrying another appid is
     * never handed to the app.
     */
    private static final String APP_ID = "10086";
    private static final String PUSH_ACTION = "com.lanveria.android.push.pushMessage";

    private Application app;
    private PushServerStandin server;
    /**
     * Created only by registAndStart, so it stays null in tests that never start the service,
     * which is why tearDown checks it.
     */
    private ServiceController<LanveriaPushService> service;
    /**
     * The registration result from loggedIn, kept so a test can later hand it to the app's
     * service.
     */
    private LanveriaPushMessage status;

    /** The app's side (godsdk.core.LanveriaPushService in the game): records what it is handed. */
    public static class AppPushService extends LanveriaPushMessageIntentService {
        /**
         * Static because Robolectric builds a new service instance for each delivery; setUp clears
         * it, since it outlives a single test.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onMessageArrived(Context context, LanveriaPushMessage pushMessage) {
            calls.add("message " + pushMessage.getMsgid());
        }

        @Override
        public void onRegistSucceed(Context context) {
            calls.add("regist");
        }

        @Override
        public void onRegistFailed(Context context) {
            calls.add("failed");
        }
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        server = new PushServerStandin();
        AppPushService.calls.clear();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        server.close();
        Thread.sleep(300); // the client's MINA threads finish the closed session
    }

    /** Registers as the GodSDK plug-in does and runs the service with the intent that regist starts. */
    private void registAndStart() {
        LanveriaPushManager.regist(app, APP_ID);
        // regist only asks the system to start the service; the shadow records that intent, and
        // the service is then built from it with start id 1, while later deliveries use 2 and 3.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LanveriaPushService.class.getName(), start.getComponent().getClassName());
        service = Robolectric.buildService(LanveriaPushService.class, start).create().startCommand(0, 1);
    }

    /** The next service intent the push side starts that matches, waiting up to ms. */
    private Intent awaitStarted(Predicate<Intent> match, long ms) throws InterruptedException {
        // Intents that do not match are taken off the shadow's queue and lost, so a later call
        // cannot see them; the queue is polled every 20 ms.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Intent i = shadowOf(app).getNextStartedService();
            if (i == null) {
                Thread.sleep(20);
            } else if (match.test(i)) {
                return i;
            }
        }
        // null after the deadline is how tests assert that something was never started.
        return null;
    }

    private static Predicate<Intent> action(int startServiceAction) {
        // The -1 default means intents without a startServiceAction extra never match.
        return i -> i.getIntExtra("startServiceAction", -1) == startServiceAction;
    }

    /** The pushMessage intent for the app, with its message. */
    private LanveriaPushMessage awaitForApp(long ms) throws InterruptedException {
        Intent i = awaitStarted(x -> PUSH_ACTION.equals(x.getAction()), ms);
        if (i == null) {
            return null;
        }
        // The message intent must be addressed to the app's own package.
        assertEquals(app.getPackageName(), i.getPackage());
        return i.getParcelableExtra("msg");
    }

    /** Registers, logs in and returns the client id the server gave. */
    private String loggedIn() throws Exception {
        registAndStart();
        status = awaitForApp(5000);
        assertNotNull("registration result handed to the app", status);
        // A successful login hands the app a message whose ext is "1"; the refused-login test
        // expects no such message.
        assertEquals("1", status.getExt());
        return LanveriaPushManager.getClientId(app);
    }

    private static String json(String appid, String title) throws Exception {
        // "type" is 1 in every message the tests push; only appid and title vary.
        return new JSONObject().put("appid", appid).put("type", 1).put("title", title).put("content", "c")
                .put("time", "2026-12-16").put("link", "http://127.0.0.1/x").toString();
    }

    /** Hands the pushMessage intent to the app's service as the system would. */
    private void deliverToApp(LanveriaPushMessage msg) {
        Intent i = new Intent(PUSH_ACTION).putExtra("msg", msg);
        // handleIntent runs the intent service on the test thread, so its effects can be asserted
        // right after this returns.
        Robolectric.buildIntentService(AppPushService.class, i).create().handleIntent();
    }

    /** Hands the next intent for the push service with this action to it. */
    private void deliverToService(int startServiceAction) throws InterruptedException {
        Intent i = awaitStarted(action(startServiceAction), 2000);
        assertNotNull("action " + startServiceAction, i);
        // Reuses the running service instance, so the command sees the state that login left.
        service.withIntent(i).startCommand(0, 2);
    }

    /**
     * Registration stores exactly one AppInfo for this package, turns on TURN_ON_SERVICE, and the
     * started service reaches the server with a LOGIN.
     */
    @Test
    public void registRecordsAppAndStartsService() throws Exception {
        registAndStart();
        List<AppInfo> apps = PushStorage.loadAllAppInfo(app);
        assertEquals(1, apps.size());
        assertEquals(APP_ID, apps.get(0).getAppId());
        assertEquals(app.getPackageName(), apps.get(0).getPackageName());
        assertTrue(PrefsStore.getBoolean(app, "TURN_ON_SERVICE", false));
        assertNotNull(server.await("LOGIN ", 5000));
    }

    @Test
    public void loginKeepsClientIdAndHandsResultToApp() throws Exception {
        String clientId = loggedIn();
        // The 32-character client id is kept both in PushStorage and in the "clientId" preference.
        assertEquals(32, clientId.length());
        assertEquals(clientId, PushStorage.getClientId(app));
        assertEquals(clientId, PrefsStore.getString(app, "clientId", ""));
        deliverToApp(status);
        assertEquals(Arrays.asList("regist"), AppPushService.calls);
    }

    @Test
    public void messageIsShownWhenNoTaskIsOnTop() {
        // Reset in finally because PushConfig.enabled is static and would otherwise leak into
        // later tests.
        PushConfig.enabled = false; // as regist(app, appId, false)
        try {
            // The msgid, here 61, becomes the notification id, which is how the notification is
            // looked up; no task is set as running, so the message is shown.
            deliverToApp(new LanveriaPushMessage(61, APP_ID, 1, "bg", "c", "", "", "2026-12-16", ""));
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals("bg", shadowOf(nm).getNotification(61).extras.getString(Notification.EXTRA_TITLE));
            assertEquals(Arrays.asList("message 61"), AppPushService.calls);
        } finally {
            PushConfig.enabled = true;
        }
    }

    @Test
    public void pushedMessageIsShownAndAcked() throws Exception {
        String id = loggedIn();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // MESSAGE_COUNT is static and may carry counts from earlier tests, so only its growth by
        // one is checked.
        int badge = NotificationHelper.MESSAGE_COUNT;

        server.push(id, 7, json(APP_ID, "hello"));
        LanveriaPushMessage msg = awaitForApp(3000);
        assertEquals(7, msg.getMsgid());
        deliverToApp(msg);
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(badge + 1, NotificationHelper.MESSAGE_COUNT);
        // Showing the message makes the push side start its service with action 112, and that
        // command sends the ack.
        deliverToService(112);
        assertEquals("ACK 7 0", server.await("ACK", 3000));

        // With notifications disabled, action 113 follows instead and the ack differs.
        shadowOf(nm).setNotificationsEnabled(false);
        server.push(id, 8, json(APP_ID, "off"));
        deliverToApp(awaitForApp(3000));
        deliverToService(113);
        assertEquals("ACK 8 1", server.await("ACK", 3000));
        assertEquals(Arrays.asList("message 7", "message 8"), AppPushService.calls);

        // A message for an appid not registered here is never handed to the app; only its ack
        // reaches the server.
        server.push(id, 9, json("no-such-app", "x"));
        assertEquals("ACK 9 2", server.await("ACK", 5000));
        // An empty body still gets an ack, with its own code.
        server.push(id, 10, "");
        assertEquals("ACK 10 10000", server.await("ACK", 3000));
    }

    @Test
    public void notificationClickOpensAppAndSendsReadReceipt() throws Exception {
        String id = loggedIn();
        server.push(id, 21, json(APP_ID, "tap"));
        deliverToApp(awaitForApp(3000));
        // A second notification is shown so that the tap must pick message 21 among several.
        server.push(id, 22, json(APP_ID, "later"));
        deliverToApp(awaitForApp(3000));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getNotification(21).contentIntent).getSavedIntent();

        // The app's own package is put on top of the task list before the tap is handled.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app.getPackageName(), "Launcher");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
        Robolectric.buildIntentService(LanveriaNotificationClickService.class, tap).create().handleIntent();

        // The tap opens an activity in the app's package and passes the message as JSON in the
        // "message" extra.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName(), opened.getComponent().getPackageName());
        JSONObject shown = new JSONObject(opened.getStringExtra("message"));
        assertEquals(21, shown.getLong("msgid"));
        assertEquals("http://127.0.0.1/x", shown.getString("link"));
        // Handling the tap also starts the push service with action 109, which sends the read
        // receipt.
        deliverToService(109);
        assertEquals("READ 21", server.await("READ", 3000));
    }

    @Test
    public void keepAliveHeartbeatWakeUpsAndPackageRemoval() throws Exception {
        String id = loggedIn();
        // The client sends a heartbeat with its client id within 40 seconds.
        assertEquals("HEARTBEAT " + id, server.await("HEARTBEAT", 40000));

        // A boot broadcast wakes the service with action 106, and the job service's onStartJob
        // starts it with action 107.
        new LanveriaPushKeepAliveReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent woken = awaitStarted(action(106), 1000);
        assertEquals(LanveriaPushService.class.getName(), woken.getComponent().getClassName());
        Robolectric.buildService(LanveriaPushJobService.class).create().get().onStartJob(null);
        assertNotNull(awaitStarted(action(107), 1000));

        // Removing the app's own package clears its stored AppInfo.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED).setData(Uri.parse("package:" + app.getPackageName()));
        new LanveriaPushKeepAliveReceiver().onReceive(app, removed);
        assertTrue(PushStorage.loadAllAppInfo(app).isEmpty());
    }

    @Test
    public void wakeUpWithOnlyUninstalledPackagesStoredStartsOwnService() throws Exception {
        // Stored state: the service is turned on and only an uninstalled package is recorded.
        PrefsStore.saveBoolean(app, "TURN_ON_SERVICE", true);
        PushStorage.insertOrUpdateAppInfo(app, new AppInfo(null, "20001", "com.example.gone"));
        // The receiver runs on a daemon thread with a bounded join, so a hang fails the assertion
        // without blocking the test run.
        Thread wakeUp = new Thread(() -> new LanveriaPushKeepAliveReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED)));
        wakeUp.setDaemon(true);
        wakeUp.start();
        wakeUp.join(5000);
        assertFalse("the receiver returns", wakeUp.isAlive());
        Intent woken = awaitStarted(action(106), 1000);
        assertEquals(app.getPackageName(), woken.getComponent().getPackageName());
        // Waking up drops the record of the uninstalled package and starts the service of this
        // package instead.
        assertTrue(PushStorage.loadAllAppInfo(app).isEmpty());
    }

    @Test
    public void offlineStartsAndScreenOnNeitherHangNorKeepTheDeviceAwake() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network makes the device offline; the previous network info is kept to go back
        // online later.
        shadowOf(cm).setActiveNetworkInfo(null);
        registAndStart();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app.getPackageName(), "Game");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
        // Each registered screen-on receiver runs on a daemon thread and must return within 3
        // seconds while offline.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)) {
                Thread screenOn = new Thread(() -> w.broadcastReceiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON)));
                screenOn.setDaemon(true);
                screenOn.start();
                screenOn.join(3000);
                assertFalse("the screen-on receiver returns while offline", screenOn.isAlive());
            }
        }
        // Action 107 arrives while offline; once the network is back, action 111 leads to a login
        // whose result is handed to the app.
        service.withIntent(new Intent().putExtra("startServiceAction", 107)).startCommand(0, 2);
        shadowOf(cm).setActiveNetworkInfo(online);
        service.withIntent(new Intent().putExtra("startServiceAction", 111)).startCommand(0, 3);
        assertEquals("1", awaitForApp(5000).getExt());
        // the service lets go once it has handed on the login reply
        for (long end = System.currentTimeMillis() + 2000; ShadowPowerManager.getLatestWakeLock().isHeld()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
        }
        // The wake lock is polled for up to 2 seconds before it must be released.
        assertFalse("the login reply lets the device sleep", ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void stopPushServiceStopsItAndWakeUpsNoLongerStartIt() throws Exception {
        registAndStart();
        // The service is listed as running so that stopPushService finds it and stops it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LanveriaPushService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));

        LanveriaPushManager.stopPushService(app);
        assertEquals(running.service, shadowOf(app).getNextStoppedService().getComponent());
        // Stopping also turns TURN_ON_SERVICE off, which is what keeps later wake-ups from
        // starting the service.
        assertFalse(PrefsStore.getBoolean(app, "TURN_ON_SERVICE", true));
        // With no running services listed, a boot broadcast must not start the service within 300
        // ms.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<>());
        new LanveriaPushKeepAliveReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(awaitStarted(action(106), 300));
    }

    @Test
    public void frameSplitAcrossReadsStillLogsIn() throws Exception {
        // The server splits its login reply across reads; the client must still put the frame
        // together and log in.
        server.splitLoginResponse = true;
        assertEquals(32, loggedIn().length());
    }

    @Test
    public void twoFramesInOneReadGiveTwoMessages() throws Exception {
        String id = loggedIn();
        // pushFrame returns a frame's bytes without sending them; the two frames are joined and
        // written at once, so one read holds both.
        byte[] a = server.pushFrame(id, 31, json(APP_ID, "a"), null);
        byte[] b = server.pushFrame(id, 32, json(APP_ID, "b"), null);
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        server.write(id, both);
        assertEquals(31, awaitForApp(3000).getMsgid());
        assertEquals(32, awaitForApp(3000).getMsgid());
    }

    @Test
    public void messageUnderWrongKeyIsDroppedAndSessionGoesOn() throws Exception {
        String id = loggedIn();
        // A frame built under another key is dropped; the 300 ms pause lets the client process it
        // before the next push.
        server.write(id, server.pushFrame(id, 41, json(APP_ID, "x"), "wrongwrongwrong1"));
        Thread.sleep(300);
        server.push(id, 42, json(APP_ID, "y"));
        assertEquals(42, awaitForApp(3000).getMsgid());
    }

    @Test
    public void refusedLoginGivesNoClientId() throws Exception {
        // With the login refused, no result reaches the app within a second and the client id
        // stays "".
        server.refuseLogin = true;
        registAndStart();
        assertNotNull(server.await("LOGIN ", 5000));
        assertNull(awaitForApp(1000));
        assertEquals("", LanveriaPushManager.getClientId(app));
    }

    @Test
    public void droppedConnectionIsReestablished() throws Exception {
        String id = loggedIn();
        // The recorded events are cleared so that await finds the new LOGIN, not the one from the
        // first login.
        server.events.clear();
        // After the drop, the client logs in again with the same client id and receives pushes
        // once more.
        server.drop();
        assertEquals("LOGIN " + id, server.await("LOGIN", 5000));
        assertEquals("1", awaitForApp(3000).getExt());
        server.push(id, 51, json(APP_ID, "again"));
        assertEquals(51, awaitForApp(3000).getMsgid());
    }
}
