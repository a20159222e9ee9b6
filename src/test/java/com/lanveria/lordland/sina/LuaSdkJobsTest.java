package com.lanveria.lordland.sina;

import static com.lanveria.lordland.sina.GameJobsTest.count;
import static com.lanveria.lordland.sina.GameJobsTest.idle;
import static com.lanveria.lordland.sina.GameJobsTest.luaCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import cn.uc.gamesdk.UCGameSdk;

import com.lanveria.android.push.main.LanveriaPushManager;
import com.lanveria.common.EventCenter;
import com.lanveria.customer.service.activity.NormalChatActivity;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.ConversationManager;
import com.lanveria.engine.made.Dict;
import com.lanveria.godsdk.GodSDKHelper;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.godsdk.core.GodSDKAccount;
import com.lanveria.godsdk.core.GodSDKAnalytics;
import com.lanveria.godsdk.core.GodSDKCService;
import com.lanveria.godsdk.core.GodSDKIAP;
import com.lanveria.godsdk.core.GodSDKPush;
import com.lanveria.godsdk.core.GodSDKShare;
import com.lanveria.godsdk.core.LanveriaPushService;
import com.lanveria.receiver.MatchBroadCastReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.cs.ChatService;
import standin.push.PushServerStandin;

/**
 * The SDK and service jobs of the Lua bridge, each called as Lua calls it (OnLuaCall) in
 * the started game, with the configured GodSDK plug-ins, the UC SDK, push and chat stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaSdkJobsTest
{
    /**
     * Helper whose setUp, startGame, luaCall, count and idle drive the game; its setUp must run
     * after the singleton reset below.
     */
    private final GameJobsTest game = new GameJobsTest();
    /**
     * Robolectric application used for the content resolver, package manager, system services and
     * the queues of started intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        // each test starts the game anew: the SDK singletons (and the UC SDK's receivers) start anew too
        for (Class<?> c : Arrays.asList(GodSDK.class, GodSDKAccount.class, GodSDKIAP.class, GodSDKPush.class,
                GodSDKAnalytics.class, GodSDKShare.class, GodSDKCService.class, GodSDKHelper.class, EventCenter.class,
                HandMachine.class, UCGameSdk.class))
        {
            for (Field f : c.getDeclaredFields())
            {
                // Only static fields typed as their own class are cleared, so the next
                // getInstance-style access builds a new instance; other static fields keep their
                // values.
                if (f.getType() == c && Modifier.isStatic(f.getModifiers()))
                {
                    // Opens private fields for writing; set(null, null) works because the field is
                    // static.
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // the real Umeng library sends to its own hosts: without its app key it never starts
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("UMENG_APPKEY");
        // Runs after the reset so the game's own setup meets empty singletons.
        game.setUp();
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    private static void await(BooleanSupplier condition)
    {
        // The 30-second limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the main looper's clock 50 ms so delayed posts run, then sleeps 20
            // ms of real time so background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try
            {
                Thread.sleep(20);
            } catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        // Lets work queued by the last round finish before the caller asserts.
        idle();
    }

    private static String result(String event)
    {
        // Fails if the last event sent to Lua was a different one; the result is then read from
        // the table named after the event.
        assertEquals(event, Dict.getString("LuaEventCall", "LuaEventCall"));
        // A missing CallResult shows as -2; a guest login with code 0 gives "0 {\"imei\":...}".
        return Dict.getInt(event, "CallResult", -2) + " " + Dict.getString(event, event + "_result");
    }

    private static String toast()
    {
        // The toast carries a custom view, so its text is read from the view with id msg; throws
        // NullPointerException when no toast was shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msg)).getText().toString();
    }

    @Test
    public void job1_guestAndPhoneNumberLogin() throws Exception
    {
        game.startGame();
        // The model and ANDROID_ID are fixed so the expected JSON is exact; the ANDROID_ID comes
        // back as imei.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Lan Phone X1 Pro");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        luaCall("GuestZhLogin");
        assertEquals(1, count("event_call"));
        // For this model, guest login reports it without its first two words, while phone-number
        // login reports it whole.
        assertEquals("0 {\"imei\":\"a1b2c3\",\"name\":\"X1 Pro\"}", result("GuestZhLogin"));
        luaCall("PhoneNumLogin");
        assertEquals(2, count("event_call"));
        assertEquals("0 {\"imei\":\"a1b2c3\",\"name\":\"Lan Phone X1 Pro\"}", result("PhoneNumLogin"));
    }

    @Test
    public void job2_channelSignInSwitchAndChecks()
    {
        game.startGame();
        // dispatchEvent answers in Dict before OnLuaCall returns
        Dict.setString("DispatchEvent", "event", "checkIsLogin");
        Dict.setString("DispatchEvent", "param", "uc_s");
        Dict.setString("LuaCallEvent", "LuaCallEvent", "dispatchEvent");
        AppGame.getInstance().OnLuaCall();
        // Before any sign-in the uc_s tag answers login 0; after the UC login below, the same
        // check answers 1.
        assertEquals(0, Dict.getInt("lanveria_godsdk", "login", -1));
        Dict.setString("DispatchEvent", "event", "checkIsQuitRequired");
        AppGame.getInstance().OnLuaCall();
        // checkIsQuitRequired reads the same param tag and answers in the quit key.
        assertEquals(1, Dict.getInt("lanveria_godsdk", "quit", -1));

        UCGameSdk.defaultSdk().setLoginToken("token-1");
        Dict.setString("LoginInfo", "loginTag", "uc_s");
        luaCall("startGodSdkLogin");
        // The login answers asynchronously, so the test waits for the event.
        await(() -> count("event_call") == 1);
        assertEquals("0 {\"accesstoken\":\"token-1\"}", result("uc_s"));
        Dict.setString("DispatchEvent", "event", "checkIsLogin");
        luaCall("dispatchEvent");
        assertEquals(1, Dict.getInt("lanveria_godsdk", "login", -1));

        UCGameSdk.defaultSdk().setLoginToken("token-2");
        // Switching accounts logs in again with the new token and answers under the same tag; the
        // count is checked at once, without waiting.
        luaCall("startThirdPartySwitchAccount");
        assertEquals(2, count("event_call"));
        assertEquals("0 {\"accesstoken\":\"token-2\"}", result("uc_s"));
    }

    private void pay(String orderId)
    {
        Dict.setString("lanveria_godsdk", "pay_params", "{\"orderid\":\"" + orderId + "\",\"proom\":1,\"orderId\":\""
                + orderId + "\",\"amount\":\"6.00\",\"productName\":\"gold\"}");
        // The pmode value is echoed back in IAPResponseInfo.
        Dict.setString("lanveria_godsdk", "pay_pmode", "930");
        luaCall("requestGodSDKPay");
    }

    @Test
    public void job3_payUnpaidThenPaid()
    {
        game.startGame();
        // No pay response is set yet, so this payment fails: one onPayResponseFail with result F,
        // msg unpaid, pmode 930 and a failure toast.
        pay("o-1");
        assertEquals("6.00", UCGameSdk.defaultSdk().getLastPayParams().get("order_amount"));
        assertEquals(1, count("NativeEvent.onPayResponseFail"));
        assertEquals("F o-1 unpaid 930", Dict.getString("IAPResponseInfo", "result") + " "
                + Dict.getString("IAPResponseInfo", "serialNumber") + " " + Dict.getString("IAPResponseInfo", "msg")
                + " " + Dict.getInt("IAPResponseInfo", "pmode", 0));
        assertEquals("支付失败", toast());

        // A pay response naming o-2 as the CP order makes the next payment succeed.
        UCGameSdk.defaultSdk().setPayResponse("{\"CP_ORDER_ID\":\"o-2\",\"TRADE_ID\":\"t-2\",\"ORDER_FINISH_TIME\":\"20261216\"}");
        pay("o-2");
        // Success saves a record with pstate 0 and reports onPayResponse with report 1; the fail
        // count stays at 1 from the first payment.
        assertEquals(1, count("NativeEvent.savaRecord"));
        assertEquals("0 o-2", Dict.getInt("IAPResponseRecord", "pstate", -1) + " "
                + Dict.getString("IAPResponseRecord", "serialNumber"));
        assertEquals(1, count("NativeEvent.onPayResponse"));
        assertEquals("P o-2 1 930", Dict.getString("IAPResponseInfo", "result") + " "
                + Dict.getString("IAPResponseInfo", "serialNumber") + " " + Dict.getInt("IAPResponseInfo", "report", 0)
                + " " + Dict.getInt("IAPResponseInfo", "pmode", 0));
        assertEquals("支付成功", toast());
        assertEquals(1, count("NativeEvent.onPayResponseFail"));
    }

    @Test
    public void job4_quitThroughTheChannel()
    {
        Game started = game.startGame().get();
        luaCall("requestGodSDKQuit");
        assertFalse("the user stays", started.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // A confirmed exit both finishes the activity and kills the process, as ShadowProcess
        // records.
        UCGameSdk.defaultSdk().setExitConfirmed(true);
        luaCall("requestGodSDKQuit");
        assertTrue(started.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void job5_pushClientIdReachesLuaOnce() throws Exception
    {
        game.startGame();
        PushServerStandin standin = null;
        for (long end = System.currentTimeMillis() + 120000; standin == null; )
        {
            try
            {
                standin = new PushServerStandin();
            } catch (BindException e)
            {
                // another test run on this machine holds the fixed port for a while
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(500);
            }
        }
        // try-with-resources closes the server after the inner finally has destroyed the push
        // service.
        try (PushServerStandin server = standin)
        {
            // the push client's service, started by LanveriaPushSDK's registration, logs in to the server
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(com.lanveria.android.push.main.LanveriaPushService.class.getName(),
                    start.getComponent().getClassName());
            ServiceController<com.lanveria.android.push.main.LanveriaPushService> push = Robolectric.buildService(
                    com.lanveria.android.push.main.LanveriaPushService.class, start).create().startCommand(0, 1);
            try
            {
                Intent result = null;
                // Polls up to 10 seconds for the registration result; any other started-service
                // intents are taken off the queue and dropped.
                long end = System.currentTimeMillis() + 10000;
                while (result == null && System.currentTimeMillis() < end)
                {
                    Intent i = shadowOf(app).getNextStartedService();
                    if (i != null && "com.lanveria.android.push.pushMessage".equals(i.getAction()))
                    {
                        result = i;
                    }
                    // Sleeps only when the queue was empty, so queued intents drain without delay.
                    Thread.sleep(i == null ? 20 : 0);
                }
                assertNotNull("registration result handed to the app", result);
                String clientId = LanveriaPushManager.getClientId(app);
                assertNotNull(clientId);
                // the app's side takes the result, GodSDKPushReceiver the broadcast
                Robolectric.buildIntentService(LanveriaPushService.class, result).create().handleIntent();
                idle();
                // The id lands in Dict under lanveria_push, and one reportLanveriaPushClientId
                // event reaches Lua.
                assertEquals(clientId, Dict.getString("lanveria_push", "lanveria_push_client_id"));
                assertEquals(1, count("NativeEvent.reportLanveriaPushClientId"));

                // rule: a second registration id is ignored
                GodSDKPush.broadcastGetRegistrationId(app, "other-id", "LanveriaPush");
                idle();
                assertEquals(clientId, Dict.getString("lanveria_push", "lanveria_push_client_id"));
                assertEquals(1, count("NativeEvent.reportLanveriaPushClientId"));
            } finally
            {
                // Destroys the push service even when an assertion above fails.
                push.destroy();
            }
        }
        Thread.sleep(300); // the client's MINA threads finish the closed session
    }

    /** The ids of the last login the agent saw. */
    private static String login(ChatService service)
    {
        // Throws IndexOutOfBoundsException if the agent saw no login; the result reads as
        // gid/siteId/stationId, such as 7/2/u123.
        BoyimProto.Header h = service.agent.logins.get(service.agent.logins.size() - 1).getHeader();
        return h.getGid() + "/" + h.getSiteId() + "/" + h.getStationId();
    }

    @Test
    public void job6_customerServiceOpensTheChatAndTellsTheUnreadCount() throws Exception
    {
        // Started before the game and stopped in the finally, whatever the outcome.
        ChatService service = ChatService.start();
        try
        {
            game.startGame();
            // nanoTime mod one million gives each run a new suffix between 0 and 999999.
            String uid = "u" + System.nanoTime() % 1000000;
            // Kefu: setEnvParams with the player's ids and the unread count, then the chat screen
            service.agent.send("7/2/" + uid, "offline", "1", "a");
            Dict.setInt("NewFeedBackMessage", "TipType", 0);
            // game_id, site_id and uid must match the 7/2/uid ids the agent sent to.
            Dict.setString("kefuSystem", "init", "{\"game_id\":\"7\",\"site_id\":\"2\",\"uid\":\"" + uid + "\"}");
            luaCall("initKefuSystem");
            // With TipType 0, the count arrives as getNewFeedBackTip, and messageNum carries it.
            await(() -> count("NativeEvent.getNewFeedBackTip") == 1);
            assertEquals(1, Dict.getInt("NewFeedBackMessage", "messageNum", 0));
            // Waits until the last token handed out by the chat service's HTTP side ends the file
            // upload URI held in Constant.
            await(() -> !service.http.tokens.isEmpty()
                    && Constant.FILE_UPLOAD_URI.endsWith(service.http.tokens.get(service.http.tokens.size() - 1)));
            Dict.setString("kefuSystem", "enter", "{\"uid\":\"" + uid + "\",\"user_name\":\"Bob\",\"is_vip\":\"2\"}");
            luaCall("enterKefuSystem");
            // Entering starts NormalChatActivity with the uid as stationId in the
            // lanveria_im_infos bundle.
            Intent chat = shadowOf(app).getNextStartedActivity();
            assertEquals(NormalChatActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals(uid, chat.getBundleExtra("lanveria_im_infos").getString("stationId"));
            NormalChatActivity screen = Robolectric.buildActivity(NormalChatActivity.class, chat).setup().get();
            // The agent's last login is checked only once the conversation reaches SESSION.
            await(() -> ConversationManager.getInstance().getState() == ConversationManager.ConnectionState.SESSION);
            assertEquals("7/2/" + uid, login(service));
            // The screen is finished before the second part, which uses the same
            // ConversationManager instance.
            screen.onBackPressed();
            await(screen::isFinishing);

            // GodSDKCService, channel byCService: the station's unread count goes to Lua as TipType says
            String station = "s" + System.nanoTime() % 1000000;
            // Two offline messages for the station under ids 4/107 give an unread count of 2.
            service.agent.send("4/107/" + station, "offline", "1", "a");
            service.agent.send("4/107/" + station, "offline", "1", "b");
            // no station id from Lua (an empty string, not the literal): the fallback station's count
            Dict.setString("StartNewFeedBack", "stationId", new String(""));
            // The fallback station is read from NewFeedBackStationId.
            Dict.setString("NewFeedBackStationId", "stationId", station);
            Dict.setInt("NewFeedBackMessage", "TipType", 0);
            luaCall("initNewFeedBack");
            await(() -> count("NativeEvent.getNewFeedBackTip") == 2);
            assertEquals(2, Dict.getInt("NewFeedBackMessage", "messageNum", 0));
            // TipType 1 sends the count as refreshTwoTip instead, leaving getNewFeedBackTip at 2.
            Dict.setInt("NewFeedBackMessage", "TipType", 1);
            luaCall("initNewFeedBack");
            await(() -> count("NativeEvent.refreshTwoTip") == 1);
            assertEquals(2, count("NativeEvent.getNewFeedBackTip"));

            Dict.setString("StartNewFeedBack", "nickName", "Ann");
            // Starting the feedback clears the tip: one deleteNewFeedBackTip, messageNum set to
            // -1, and the chat opens on the fallback station.
            luaCall("StartNewFeedBack");
            assertEquals(1, count("NativeEvent.deleteNewFeedBackTip"));
            assertEquals(-1, Dict.getInt("NewFeedBackMessage", "messageNum", 0));
            chat = shadowOf(app).getNextStartedActivity();
            assertEquals(station, chat.getBundleExtra("lanveria_im_infos").getString("stationId"));
            screen = Robolectric.buildActivity(NormalChatActivity.class, chat).setup().get();
            await(() -> ConversationManager.getInstance().getState() == ConversationManager.ConnectionState.SESSION);
            // This login header carries the byCService ids, 4/107/station.
            assertEquals("4/107/" + station, login(service));
            screen.onBackPressed();
            await(screen::isFinishing);
        } finally
        {
            service.stop();
        }
    }

    @Test
    public void job7_matchReminderAlarmAndNotification() throws Exception
    {
        game.startGame();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Dict.setString("match", "kMatchName", "Cup");
        Dict.setInt("match", "kMatchLevel", 5);
        // kMatchLeftTime is in seconds: 60 gives a trigger about 60000 ms after now.
        Dict.setInt("match", "kMatchLeftTime", 60);
        long now = System.currentTimeMillis();
        luaCall("notifyMatchTip");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The 5-second tolerance covers the time between reading now and scheduling the alarm.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60000) < 5000);
        assertEquals(MatchBroadCastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // the alarm's broadcast reaches the receiver, which shows the notification
        alarm.operation.send();
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by its id, R.drawable.push.
        Notification shown = shadowOf(nm).getNotification(R.drawable.push);
        assertNotNull(shown);
        // The content text carries the match name, Cup.
        assertEquals("比赛报名提醒Cup比赛即将开始", shadowOf(shown).getContentText().toString());
        // A channel must exist for the notification's channel id.
        assertNotNull(nm.getNotificationChannel(shown.getChannelId()));
        // a tap opens the game with the START action
        shown.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.lanveria.lordland.sina.START " + Game.class.getName(),
                opened.getAction() + " " + opened.getComponent().getClassName());

        // Deleting with the same level, 5, cancels the alarm, leaving none scheduled.
        Dict.setInt("match", "kMatchDeleteLevel", 5);
        luaCall("deleteMatchNotify");
        assertNull(alarms.getNextScheduledAlarm());

        // a match a month ahead is reminded a month ahead
        Dict.setInt("match", "kMatchLeftTime", 30 * 24 * 3600);
        now = System.currentTimeMillis();
        luaCall("notifyMatchTip");
        // 30L keeps the product a long: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, above int's
        // 2,147,483,647; the seconds value in Dict, 2,592,000, fits an int.
        assertTrue(Math.abs(alarms.getNextScheduledAlarm().getTriggerAtMs() - now - 30L * 24 * 3600 * 1000) < 5000);
    }

    @Test
    public void rules_loginFailureStatusesAndPayCancel() throws Exception
    {
        game.startGame();
        // nobody signed in: the status goes to Lua under the tag
        Dict.setString("LoginInfo", "loginTag", "uc_s");
        luaCall("startGodSdkLogin");
        await(() -> count("event_call") == 1);
        // substring(2) drops the one-digit CallResult and its space, leaving the JSON.
        JSONObject failed = new JSONObject(result("uc_s").substring(2));
        assertEquals("5 10100 not signed in", failed.getInt("mainStatus") + " " + failed.getInt("errorCode")
                + " " + failed.getString("msg"));
        // a tag no plug-in has: the front-end's own failure, under that tag
        Dict.setString("LoginInfo", "loginTag", "qq");
        luaCall("startThirdPartySwitchAccount");
        JSONObject unknown = new JSONObject(result("qq").substring(2));
        // A tag that no plug-in has answers at once with mainStatus 10100.
        assertEquals(10100, unknown.getInt("mainStatus"));

        // a cancelled payment, as a pay plug-in reports it
        Dict.setString("lanveria_godsdk", "pay_params", "{\"porder\":\"o-9\"}");
        Dict.setString("lanveria_godsdk", "pay_pmode", "930");
        luaCall("requestGodSDKPay");
        // The listener is taken from GodSDKIAP's private field so the cancel can be delivered as a
        // pay plug-in would deliver it.
        IAPListener listener = ReflectionHelpers.getField(GodSDKIAP.getInstance(), "mIAPListener");
        CallbackStatus cancel = CallbackStatus.obtain();
        cancel.setMainStatus(CallbackStatus.IAPStatus.PAY_CANCELED);
        listener.onPayFailed(cancel, "930");
        idle();
        // A cancel raises onPayResponseCancel with result C and the porder id, and shows a cancel
        // toast.
        assertEquals(1, count("NativeEvent.onPayResponseCancel"));
        assertEquals("C o-9", Dict.getString("IAPResponseInfo", "result") + " " + Dict.getString("IAPResponseInfo", "serialNumber"));
        assertEquals("支付已取消", toast());
    }
}
