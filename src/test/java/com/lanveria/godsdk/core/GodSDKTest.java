/*
 * Runs the GodSDK facades (GodSDK, GodSDKAccount, GodSDKIAP, GodSDKPush, GodSDKShare) under
 * Robolectric against the configured plugins and UCGameSdk. setUp nulls each static field whose
 * type is its own class, so every test builds fresh singletons, then sets the pay mode and a
 * resumed activity. Listeners are dynamic proxies from recorder that append "method main/sub
 * [arg]" lines to calls and keep the last CallbackStatus in lastStatus. Because results are posted
 * to the main looper, drain must run before they can be seen; it idles the looper and returns and
 * clears the lines. Most tests call init first, while the lifecycle and routing tests also call
 * parts before init or without it.
 */
package com.lanveria.godsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import cn.uc.gamesdk.UCGameSdk;

import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.dao.PushStorage;
import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.PushListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.ShareListener;
import com.lanveria.thirdpart.umen.Umen;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The GodSDK jobs through the front-ends as GodSDKHelper calls them, with the configured plugins
 * (assets/godsdk_config.json) and the UC game SDK stand-in; then the routing rules.
 */
@RunWith(RobolectricTestRunner.class)
public class GodSDKTest {
    /**
     * Callback lines in arrival order, shared by every recorder; drain hands them back and empties
     * it.
     */
    private final List<String> calls = new ArrayList<String>();
    /**
     * Status of the latest callback from any listener, used after drain to check messages and
     * extras.
     */
    private CallbackStatus lastStatus;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // singletons outlive a test in Robolectric's sandbox: start each test with fresh ones
        for (Class<?> c : Arrays.asList(GodSDK.class, GodSDKAccount.class, GodSDKIAP.class, GodSDKPush.class,
                GodSDKAnalytics.class, GodSDKShare.class, UCGameSdk.class)) {
            // Only static fields typed as the class itself are cleared, which are the instance
            // holders; other static state is left as it is.
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Set before any plugin starts, so the IAP plugin lists "930" as its pmode (job1 expects
        // [930]).
        UCIAPSdk.UC_PMODE = "930";
        // setup() takes the activity through create, start and resume, as the plugins receive it
        // in init.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the real Umeng library sends to its own hosts when it sees a network: it sees none here
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Records "method main/sub [tag or pmode]" for every callback of the listener type. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(final Class<T> type, final String name) {
        // The proxy implements only the listener interface, so every listener call lands in
        // invoke.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Object methods are answered here: equals by identity, hashCode 0, toString the
                // name. This way they record nothing and never reach the cast below.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : name;
                }
                // Every listener method is taken to have a CallbackStatus as its first argument;
                // any other first argument would throw ClassCastException here.
                lastStatus = (CallbackStatus) args[0];
                // For example, onLoginSuccess with status 4/10000 and tag "uc_s" under the name ""
                // records "onLoginSuccess 4/10000 uc_s"; a one-argument callback adds no suffix.
                calls.add(name + method.getName() + " " + lastStatus.getMainStatus() + "/" + lastStatus.getSubStatus()
                        + (args.length > 1 ? " " + args[1] : ""));
                return null;
            }
        });
    }

    /** As GodSDKHelper.init: the listeners, debug mode, initSDK, then ActivityAgent.onCreate. */
    private void init() {
        // All listeners are in place before initSDK so that the init result and later results have
        // a receiver.
        GodSDK.getInstance().setSDKListener(recorder(SDKListener.class, ""));
        GodSDKIAP.getInstance().setIAPListener(recorder(IAPListener.class, ""));
        GodSDKAccount.getInstance().setAccountListener(recorder(AccountListener.class, ""));
        GodSDKPush.getInstance().setPushListener(recorder(PushListener.class, ""));
        GodSDKShare.getInstance().setShareListener(recorder(ShareListener.class, ""));
        GodSDK.getInstance().setDebugMode(true);
        GodSDK.getInstance().initSDK(activity, null);
        ActivityAgent.onCreate(activity);
        // Exactly one callback, init success 0/0, may arrive; an extra or missing one fails here.
        assertEquals(Collections.singletonList("onInitSuccess 0/0"), drain());
    }

    /** Runs what was posted to the main thread and hands back the callbacks that came. */
    private List<String> drain() {
        // Runs every main-looper task that is due now, which is where the plugins' results are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
        // Copied before clearing so the returned list is not emptied with calls.
        List<String> result = new ArrayList<String>(calls);
        calls.clear();
        return result;
    }

    private static boolean logged(String text) {
        // Searches only the "GodSDK" tag, by substring; the logs gather over the whole test, so a
        // match can come from any earlier step.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GodSDK")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void job1_initKnowsPmodesLoginTagsQuitAndChannel() {
        init();
        assertEquals("UCSDK init success", lastStatus.getMsg());
        // The pmode list comes from UC_PMODE as set in setUp.
        assertEquals("[930]", GodSDKIAP.getInstance().getSupportingPmodes().toString());
        assertEquals("[uc_s]", GodSDKAccount.getInstance().getSupportLoginTags().toString());
        assertEquals("uc_s", GodSDKAccount.getInstance().getDefaultLoginTag());
        assertTrue(GodSDK.getInstance().isQuitRequired());
        assertEquals("uc", GodSDK.getChannelSymbol(activity));
    }

    @Test
    public void job2_signInSignOutAndSwitchAccount() {
        init();
        GodSDKAccount account = GodSDKAccount.getInstance();
        account.requestLogin(activity, "uc_s");
        // With no token on the UC side, login fails with 5/10100, and the tag comes back as the
        // second argument.
        assertEquals(Collections.singletonList("onLoginFailed 5/10100 uc_s"), drain());
        assertEquals("not signed in", lastStatus.getMsg());
        assertFalse(account.isLogined(activity, "uc_s"));

        // A token on the UC side lets the next login succeed.
        UCGameSdk.defaultSdk().setLoginToken("token-1");
        account.requestLogin(activity, "uc_s");
        assertEquals(Collections.singletonList("onLoginSuccess 4/10000 uc_s"), drain());
        assertTrue(account.isLogined(activity, "uc_s"));
        assertTrue(account.isSupportMethod("uc_s", "getLoginExtraInfos"));
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("Activity", activity);
        // The Activity is passed under the key "Activity"; the result maps "accesstoken" to the
        // current token.
        assertEquals(Collections.singletonMap("accesstoken", "token-1"),
                account.callSpecialMethod("uc_s", "getLoginExtraInfos", params, null));

        // GodSDKHelper.requestSwitchAccount with neither switch nor logout supported: logout, then login
        assertFalse(account.isSupportSwitchAccount("uc_s") || account.isSupportLogout("uc_s"));
        UCGameSdk.defaultSdk().setLoginToken("token-2");
        // Logout is unsupported, so it fails with 10301/10301, but the login that follows still
        // runs and picks up token-2.
        account.requestLogout(activity, "uc_s");
        account.requestLogin(activity, "uc_s");
        assertEquals(Arrays.asList("onLogoutFailed 10301/10301 uc_s", "onLoginSuccess 4/10000 uc_s"), drain());
        // Shows that the new token replaced the old one in the extra infos.
        assertEquals("{accesstoken=token-2}", account.callSpecialMethod("uc_s", "getLoginExtraInfos", params, null).toString());
    }

    @Test
    public void job3_payReachesTheChannelUnpaidFailsPaidSucceeds() {
        init();
        // The order JSON is mapped onto UC pay parameters: orderId becomes cp_order_id and amount
        // becomes order_amount.
        GodSDKIAP.getInstance().requestPay(activity, "{\"orderId\":\"order-1\",\"amount\":\"6.00\",\"productName\":\"gold\"}", "930");
        // With no pay response set, payment fails with 8/20100 and the message "unpaid".
        assertEquals(Collections.singletonList("onPayFailed 8/20100 930"), drain());
        assertEquals("unpaid", lastStatus.getMsg());
        assertEquals("order-1", UCGameSdk.defaultSdk().getLastPayParams().get("cp_order_id"));
        assertEquals("6.00", UCGameSdk.defaultSdk().getLastPayParams().get("order_amount"));

        // The response uses upper-case keys; the result's extras give the order id under
        // "orderid".
        UCGameSdk.defaultSdk().setPayResponse("{\"CP_ORDER_ID\":\"order-2\",\"TRADE_ID\":\"t9\",\"ORDER_FINISH_TIME\":\"20261216\"}");
        GodSDKIAP.getInstance().requestPay(activity, "{\"orderId\":\"order-2\"}", "930");
        assertEquals(Collections.singletonList("onPaySuccess 7/20000 930"), drain());
        // GodSDKHelper reads the order id under "orderid"
        assertEquals("order-2", lastStatus.getExtras().get("orderid"));

        GodSDKIAP.getInstance().requestPay(activity, "{\"orderId\":\"order-3\"}", "930");
        // The response is used up by one payment, so the next order fails again.
        assertEquals("the paid result answers one payment only", Collections.singletonList("onPayFailed 8/20100 930"), drain());
    }

    @Test
    public void job4_quitThroughTheChannelCancelledOrConfirmed() {
        init();
        GodSDK.getInstance().quit(activity);
        // Without confirmation, quit reports cancel 16/300; after setExitConfirmed(true) it
        // reports success 15/200.
        assertEquals(Collections.singletonList("onQuitCancel 16/300"), drain());
        UCGameSdk.defaultSdk().setExitConfirmed(true);
        GodSDK.getInstance().quit(activity);
        assertEquals(Collections.singletonList("onQuitSuccess 15/200"), drain());
    }

    /** The last broadcast the app sent, and how many there were. */
    private Intent lastBroadcast() {
        // All broadcasts sent through the application, in order; null when there are none.
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void job5_pushRegistrationIdComesBackThroughTheBroadcast() {
        init();
        Application app = activity.getApplication();
        // LanveriaPushSDK registered the configured APP_ID with the push client, which starts its service
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.lanveria.android.push.main.LanveriaPushService", start.getComponent().getClassName());
        assertEquals("lordland", start.getBundleExtra("startServiceBundle").getString("appId"));

        // the push client keeps the id the server gave, then hands the app its registration result
        PushStorage.insertClientId(app, "client-42");
        Intent result = new Intent("com.lanveria.android.push.pushMessage")
                .putExtra("msg", new LanveriaPushMessage(0, "lordland", 10, "", "", "", "", "", "1"));
        // The IntentService is built and handleIntent is called directly, so the message is
        // handled synchronously with no idle.
        Robolectric.buildIntentService(LanveriaPushService.class, result).create().handleIntent();
        Intent broadcast = lastBroadcast();
        assertEquals(GodSDKPush.ACTION_RECEIVE_REGISTRATION_ID, broadcast.getAction());
        assertEquals("client-42", broadcast.getStringExtra("registrationId"));
        // The broadcast is limited to the app's own package.
        assertEquals(app.getPackageName(), broadcast.getPackage());
        assertEquals("client-42", GodSDKPush.getInstance().getRegistrationId(activity));

        // A second message leads to the raw-data broadcast, whose rawData JSON carries the message
        // id under "msgid" (7 here).
        Intent message = new Intent("com.lanveria.android.push.pushMessage")
                .putExtra("msg", new LanveriaPushMessage(7, "lordland", 1, "t", "c", "", "", "2026", ""));
        Robolectric.buildIntentService(LanveriaPushService.class, message).create().handleIntent();
        assertEquals(GodSDKPush.ACTION_RECEIVE_RAW_DATA, lastBroadcast().getAction());
        assertTrue(lastBroadcast().getStringExtra("rawData").contains("\"msgid\":7"));

        GodSDKPush push = GodSDKPush.getInstance();
        push.setTags(activity, Arrays.asList("vip"));
        push.removeTags(activity, Arrays.asList("vip"));
        push.addAlias(activity, "a");
        push.removeAlias(activity, "a");
        // Each tag and alias call fails with its own main/sub codes and "LanveriaPush" as the
        // plugin argument, in the order the calls were made.
        assertEquals(Arrays.asList("onSetTagsFailed 40500/40501 LanveriaPush", "onRemoveTagsFailed 40700/40701 LanveriaPush",
                "onAddAliasFailed 40100/40101 LanveriaPush", "onRemoveAliasFailed 40300/40301 LanveriaPush"), drain());
    }

    @Test
    public void job6_analyticsThroughUmenReachUmeng() {
        init();
        // Umen.init sets the session continue interval to 60000 ms, which the first log check
        // below expects.
        Umen.init();
        Umen.event("match_push_show_notify");
        Map<String, String> data = new HashMap<String, String>();
        data.put("k", "v");
        Umen.eventMap("table_enter", data);
        Umen.onPageStart("hall");
        Umen.onPageEnd("hall");
        Umen.error("lua stack");
        assertTrue(logged("UmengAnalytic setSessionContinueMillis 60000"));
        assertTrue(logged("UmengAnalytic onEvent match_push_show_notify"));
        assertTrue(logged("UmengAnalytic onEvent table_enter"));
        assertTrue(logged("UmengAnalytic reportError lua ;errorMsg: lua stack"));
    }

    @Test
    public void job7_lifecycleReachesThePluginsBeforeAndAfterInit() {
        // Before init these lifecycle calls reach no plugin: nothing is logged and no service is
        // started.
        ActivityAgent.onResume(activity);
        ActivityAgent.onRequestPermissionsResult(activity, 123, new String[0], new int[0]);
        ActivityAgent.onDestroy(activity);
        assertFalse(logged("onResume"));
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());

        init();
        // Clears the service start from init, so the check below sees only the one the permission
        // result causes.
        shadowOf(activity.getApplication()).clearStartedServices();
        // LanveriaPushSDK registers once the permission result of its request (code 123) comes
        ActivityAgent.onRequestPermissionsResult(activity, 123, new String[0], new int[0]);
        assertEquals(101, shadowOf(activity.getApplication()).getNextStartedService().getIntExtra("startServiceAction", 0));
        ActivityAgent.onResume(activity);
        ActivityAgent.onPause(activity);
        assertTrue(logged("UCSdk onResume"));
        assertTrue(logged("UmengAnalytic onResumeSession"));
        assertTrue(logged("UmengAnalytic onPauseSession"));
        // UCSdk's onDestroy unregisters the UC receivers: the channel answers no more
        ActivityAgent.onDestroy(activity);
        // After onDestroy, even a login with a valid token yields no callback at all.
        UCGameSdk.defaultSdk().setLoginToken("token-1");
        GodSDKAccount.getInstance().requestLogin(activity, "uc_s");
        assertEquals(Collections.emptyList(), drain());
    }

    @Test
    public void routing_roleLookupByTagAndPmode() {
        init();
        UCGameSdk.defaultSdk().setLoginToken("token-1");
        // Only the empty tag succeeds, falling back to the default tag uc_s; its success is
        // recorded after the failures. Unknown tag "qq" fails with 10100/10100, pmode 999 with
        // 20100/20100, switching on uc_s with 10503/10503, and sharing to "qq" reports onError
        // 70200/70200.
        GodSDKAccount.getInstance().requestLogin(activity, "");
        GodSDKAccount.getInstance().requestLogin(activity, "qq");
        GodSDKIAP.getInstance().requestPay(activity, "{}", "999");
        GodSDKAccount.getInstance().requestSwitchAccount(activity, "uc_s");
        GodSDKShare.getInstance().share(activity, "{}", "qq");
        assertEquals(Arrays.asList("onLoginFailed 10100/10100 qq", "onPayFailed 20100/20100 999",
                "onSwitchAccountFailed 10503/10503 uc_s", "onError 70200/70200 qq", "onLoginSuccess 4/10000 uc_s"), drain());
        assertFalse(GodSDKAccount.getInstance().isLogined(activity, "qq"));
        // An unknown method name gives null rather than an exception.
        assertEquals(null, GodSDKAccount.getInstance().callSpecialMethod("uc_s", "getLoginExtraInfosX", null, null));
    }

    @Test
    public void routing_resultsGoToTheListenerSetLast() {
        // The init result is posted, so the listener set after initSDK but before drain receives
        // it, and "first." gets nothing.
        GodSDK.getInstance().setSDKListener(recorder(SDKListener.class, "first."));
        GodSDK.getInstance().initSDK(activity, null);
        GodSDK.getInstance().setSDKListener(recorder(SDKListener.class, "second."));
        assertEquals(Collections.singletonList("second.onInitSuccess 0/0"), drain());
    }

    @Test
    public void routing_aPluginWhoseInitFailsServesNoRole() throws Exception {
        // Umeng without its app key fails to start; the channel still starts
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("UMENG_APPKEY");
        init();
        Umen.event("ev");
        ActivityAgent.onResume(activity);
        // The failed plugin receives neither the event nor onResume, while UCSdk still does.
        assertFalse(logged("UmengAnalytic"));
        assertTrue(logged("UCSdk onResume"));
    }

    @Test
    public void routing_aChannelWhoseInitFailsReportsFailure() {
        // An init error on the UC side makes init fail with 100/100.
        UCGameSdk.defaultSdk().setInitError("bad game id");
        GodSDK.getInstance().setSDKListener(recorder(SDKListener.class, ""));
        GodSDK.getInstance().initSDK(activity, null);
        assertEquals(Collections.singletonList("onInitFailed 100/100"), drain());
    }

    @Test
    public void channelSettingsWithoutPModeKeepTheDefaultPmode() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("GAME_ID", "1");
        params.put("UC_ORIENTATION", "0");
        // UCSdk is built and started directly with no pmode in its parameters; payment still
        // reports UC_PMODE's "930". The pay failure is recorded before the init success.
        UCSdk uc = new UCSdk();
        uc.initSDK(activity, params, recorder(SDKListener.class, ""));
        UCIAPSdk pay = (UCIAPSdk) uc.getPluginByType(PluginType.IAP);
        pay.pay(activity, "{}", recorder(IAPListener.class, ""));
        assertEquals(Arrays.asList("onPayFailed 8/20100 930", "onInitSuccess 0/0"), drain());
    }
}
