/*
 * Shared base for the chat tests: one ChatService is started before and stopped after each test
 * class and held in a static field for all its tests. Each test then calls setEnv to register the
 * callback and environment for a new station, and enterChat to let the SDK start its chat screen
 * and build that screen with Robolectric; openSession chains both and waits for SESSION. Callback
 * calls are recorded as strings in events, which setEnv polls. The await loop is the only way the
 * tests wait, and shown, find, row, texts and storedRows read back what the screen and database
 * hold.
 */
package com.lanveria.customer.service.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.main.ConversationManager;
import com.lanveria.customer.service.main.LanveriaCustomerServiceCallBack;
import com.lanveria.customer.service.main.LanveriaCustomerServiceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.cs.ChatService;

/** Starts the chat stand-in and opens the chat as the game does: setEnvParams, then enterChat. */
public abstract class ChatTestBase {
    protected static ChatService service;
    /**
     * Static, so the counter keeps rising across tests and station ids stay distinct.
     */
    static int stations;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList lets await read the list while callbacks add to it; being an instance
     * field, it starts empty for each test.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each callback call becomes a string such as "dynamic <msg>"; setEnv waits for the first
     * "dynamic" entry.
     */
    final LanveriaCustomerServiceCallBack callBack = new LanveriaCustomerServiceCallBack() {
        public void onGetUnreadMsgNum(int num) {
            events.add("unread " + num);
        }

        public void onGetDynamicInfo(String msg) {
            events.add("dynamic " + msg);
        }

        public void onError(int code, String msg) {
            events.add("error " + code);
        }
    };
    String station;
    String fid;
    ActivityController<? extends BaseActivity> controller;
    protected BaseActivity activity;

    @BeforeClass
    public static void startService() throws Exception {
        service = ChatService.start();
    }

    @AfterClass
    public static void stopService() throws Exception {
        service.stop();
    }

    /** Only one chat lives at a time: the user leaves it, so that it cannot answer into the next test. */
    @After
    public void leaveChat() {
        // Nothing is done when no chat was opened, the screen is already finishing or the state is
        // FINSHED; otherwise SESSION is awaited before the back press, and the method returns only
        // once the screen is finishing.
        if (activity != null && !activity.isFinishing()
                && ConversationManager.getInstance().getState() != ConversationManager.ConnectionState.FINSHED) {
            awaitState(ConversationManager.ConnectionState.SESSION);
            activity.onBackPressed();
            await(() -> activity.isFinishing());
        }
    }

    /** setEnvParams as KefuFeedbackSys calls it (model official, ssl, not abroad), for a new station. */
    void setEnv() throws Exception {
        // For example, counter 3 and a nanoTime ending in 12345 give "st312345".
        station = "st" + (++stations) + System.nanoTime() % 100000;
        // The fid joins the gameId 7 and siteId 2 passed below with the station.
        fid = "7/2/" + station;
        LanveriaCustomerServiceManager.getInstance().setLanveriaCustomerServiceCallBack(callBack);
        LanveriaCustomerServiceManager.getInstance().setEnvParams(app, new JSONObject().put("model", "official")
                .put("ssl", true).put("abroad", false).put("gameId", "7").put("siteId", "2")
                .put("stationId", station).toString());
        await(() -> events.stream().anyMatch(e -> e.startsWith("dynamic")));
    }

    /** enterChat, then the started screen; waits until the session is open. */
    void enterChat(JSONObject params) throws Exception {
        // A bare Activity plays the host; the chat screen that enterChat starts from it is read
        // back from its shadow.
        android.app.Activity game = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        LanveriaCustomerServiceManager.getInstance().enterChat(game, params.toString());
        Intent intent = shadowOf(game).getNextStartedActivity();
        // A class name ending in VipChatActivity picks that screen, any other picks
        // NormalChatActivity.
        Class<? extends BaseActivity> screen = intent.getComponent().getClassName().endsWith("VipChatActivity")
                ? VipChatActivity.class : NormalChatActivity.class;
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
    }

    protected void openSession(JSONObject params) throws Exception {
        setEnv();
        enterChat(params);
        awaitState(ConversationManager.ConnectionState.SESSION);
    }

    void awaitState(ConversationManager.ConnectionState state) {
        await(() -> ConversationManager.getInstance().getState() == state);
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // The limit is 40 seconds of wall time; each round advances the looper clock 50 ms and
        // sleeps 20 ms of real time so background threads can progress.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs what was posted up to the moment the condition held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<MqttMessage> shown() {
        return activity.getMessageAdapter().getMessages();
    }

    MqttMessage awaitShown(MqttMessage.Direct direct, MqttMessage.Type type) {
        await(() -> find(direct, type) != null);
        return find(direct, type);
    }

    /** The newest shown message of that kind (history pages may also hold older ones). */
    MqttMessage find(MqttMessage.Direct direct, MqttMessage.Type type) {
        // Scanning from the end returns the newest match; voice messages count only once their
        // source uri is set.
        for (int i = shown().size() - 1; i >= 0; i--) {
            MqttMessage m = shown().get(i);
            if (m.getDirect() == direct && m.getType() == type && (type != MqttMessage.Type.VOICE || m.getSourceUri() != null)) {
                return m;
            }
        }
        return null;
    }

    /** Lays the list out so its rows are bound, and returns the row of the message. */
    View row(MqttMessage message) {
        ViewGroup list = activity.getMessageListView();
        // An exact 1080 by 20000 size makes the list lay out and bind its rows; a message whose
        // row is not laid out gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            Object holder = child.getTag();
            // The header count is subtracted so the child's list position maps to an index in
            // shown().
            int position = activity.getMessageListView().getPositionForView(child) - activity.getMessageListView().getHeaderViewsCount();
            if (holder != null && position >= 0 && position < shown().size() && shown().get(position) == message) {
                return child;
            }
        }
        return null;
    }

    void sendText(String text) {
        ((android.widget.EditText) activity.findViewById(com.lanveria.customer.service.R.id.lanveria_kefu_chat_input)).setText(text);
        activity.findViewById(com.lanveria.customer.service.R.id.lanveria_kefu_chat_send).performClick();
    }

    List<String> texts() {
        List<String> texts = new java.util.ArrayList<>();
        for (MqttMessage m : shown()) {
            texts.add(m.getTextMessageBody());
        }
        return texts;
    }

    long storedRows() {
        // The message table of lanveria_kefu.db is opened through DaoMaster and its rows counted.
        return new com.lanveria.customer.service.domain.DaoMaster(new com.lanveria.customer.service.domain.DaoMaster
                .DevOpenHelper(activity, "lanveria_kefu.db", null).getWritableDatabase()).newSession().getMessageDao().count();
    }
}
