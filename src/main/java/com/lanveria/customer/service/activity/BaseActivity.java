/*
 * Drives one customer-service chat over MQTT. onCreate builds the adapter, the upload helper and
 * the callback handler, then connect() chains connect, subscribe and a LOGIN publish through
 * ClientActionListener callbacks. Retry and session timing all run as Runnables posted on one
 * main-thread Handler, so reconnect, reconnect checks, the delayed heartbeat login and the idle
 * logout can be cancelled one by one or all together. Other classes reach the screen through the
 * static current field and steer it through the public schedule, cancel, enterSession and logout
 * methods.
 */
package com.lanveria.customer.service.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.adapter.GridPagerAdapter;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.comments.LanveriaKefuCommentsActivity;
import com.lanveria.customer.service.complain.LanveriaKefuComlainActivity;
import com.lanveria.customer.service.inform.LanveriaKefuInformActivity;
import com.lanveria.customer.service.main.CallbackPayload;
import com.lanveria.customer.service.main.ClientConfig;
import com.lanveria.customer.service.main.ClientActionListener;
import com.lanveria.customer.service.main.ConnectionManager;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.ConversationManager;
import com.lanveria.customer.service.main.MessageAdapter;
import com.lanveria.customer.service.main.MqttCallbackHandler;
import com.lanveria.customer.service.main.MqttConnection;
import com.lanveria.customer.service.main.TabStateStore;
import com.lanveria.customer.service.utils.EmotionPanel;
import com.lanveria.customer.service.utils.IMFileUploadHelper;
import com.lanveria.customer.service.utils.IMPullToRefreshListView;
import com.lanveria.customer.service.utils.ImageUtils;
import com.lanveria.customer.service.utils.NetworkUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * The chat screen: it connects, subscribes and logs in over MQTT, shows the conversation, sends
 * text, emotions and pictures, and drives the reconnect, heartbeat and session timers that the
 * callback handler asks for.
 */
public abstract class BaseActivity extends FragmentActivity implements AdapterView.OnItemClickListener {
    /**
     * Set in onCreate and onResume, and cleared in onDestroy only if it still points to this
     * activity.
     */
    public static BaseActivity current;

    /** Delay before a failed connection is tried again. */
    static final long RECONNECT_DELAY = 5000L;
    /** How often, and how many times, a dropped connection is checked after reconnect(). */
    static final long RECONNECT_CHECK_INTERVAL = 1000L;
    /**
     * With the 1000 ms interval this gives 10 checks, about 10 seconds, before the hint is shown
     * and a new reconnect is set 5 seconds later.
     */
    static final int RECONNECT_CHECK_TIMES = 10;
    /** After a "heartbeat" answer the login is repeated once after this delay. */
    static final long HEARTBEAT_INTERVAL = 30000L;
    /** A session without any message for this long is ended (end type timeout). */
    static final long SESSION_IDLE_TIMEOUT = 10 * 60 * 1000L;
    /**
     * Request code for the picture picker, checked in onActivityResult.
     */
    static final int REQUEST_PICK_PICTURE = Constant.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE;

    protected ConversationManager chatManager;
    protected MessageAdapter messageAdapter;
    protected IMFileUploadHelper feedbackApi;
    protected MqttCallbackHandler callbackHandler;
    protected IMPullToRefreshListView messageListView;
    protected EditText inputEdit;
    protected TextView titleView;
    protected TextView statusView;
    /**
     * Bound to the main looper, so every timer task runs on the UI thread. cancelAllTimers clears
     * this handler completely, so nothing else should be posted here that must survive a logout.
     */
    protected final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts the checks since the last scheduleReconnectCheck, which resets it to 0.
     */
    private int reconnectChecks;
    /**
     * True after the first successful connect. reconnect uses it to choose between the client's
     * own reconnect and a fresh connect().
     */
    private boolean connectedOnce;

    /**
     * The tasks are kept as fields so that removeCallbacks can find and cancel exactly these
     * instances.
     */
    private final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            reconnect();
        }
    };
    private final Runnable reconnectCheckTask = new Runnable() {
        @Override
        public void run() {
            checkReconnected();
        }
    };
    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            // The heartbeat is a repeated LOGIN publish, not a separate ping message.
            login(ConversationManager.MessageType.LOGIN);
        }
    };
    private final Runnable sessionIdleTask = new Runnable() {
        @Override
        public void run() {
            logout(Constant.LOGOUT_TYPE_TIMEOUT);
        }
    };

    public static BaseActivity getCurrent() {
        return current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set before any views or listeners exist, so callbacks that read current during setup
        // already find this screen.
        current = this;
        setContentView(R.layout.lanveria_kefu_chat_activity);
        chatManager = ConversationManager.getInstance(this);
        // The adapter must exist before initViews, which attaches it to the list.
        messageAdapter = new MessageAdapter(this, chatManager.getHandleKey(), chatManager.getChatTopic(),
                chatManager.getClientHandle(), MqttMessage.ChatType.Chat);
        feedbackApi = new IMFileUploadHelper(this);
        messageAdapter.setUploader(feedbackApi);
        initViews();
        // Tab state 3 while the chat is in front, and 0 again in onPause.
        new TabStateStore().setTabState(3);
        // Created before connect(), which hands this handler to the connection.
        callbackHandler = new MqttCallbackHandler(this);
        connect();
    }

    protected void initViews() {
        // Enter-chat data arrives as a Bundle under this extra; the title is applied only when it
        // is non-empty, so otherwise the layout's title stays.
        Bundle extras = getIntent().getBundleExtra("lanveria_im_infos");
        titleView = (TextView) findViewById(R.id.lanveria_kefu_chat_title);
        String title = extras == null ? null : extras.getString(Constant.CHAT_TITLE);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        statusView = (TextView) findViewById(R.id.lanveria_kefu_chat_status);
        messageListView = (IMPullToRefreshListView) findViewById(R.id.lanveria_kefu_chat_list);
        messageListView.setAdapter(messageAdapter);
        messageListView.setOnRefreshListener(new IMPullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling the list down asks the adapter for older messages, which come back
                // through showMessages.
                messageAdapter.loadMore();
            }
        });
        inputEdit = (EditText) findViewById(R.id.lanveria_kefu_chat_input);
        findViewById(R.id.lanveria_kefu_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        findViewById(R.id.lanveria_kefu_chat_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout(Constant.LOGOUT_TYPE_USER);
            }
        });
        findViewById(R.id.lanveria_kefu_chat_emoji_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(R.id.appkefu_emotion_relativelayout, R.id.appkefu_plus_relativelayout);
            }
        });
        findViewById(R.id.lanveria_kefu_chat_plus_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(R.id.appkefu_plus_relativelayout, R.id.appkefu_emotion_relativelayout);
            }
        });
        findViewById(R.id.lanveria_kefu_chat_pick_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK_PICTURE);
            }
        });
        ClientConfig config = chatManager.getConfig();
        // Each menu entry is shown or hidden by the matching ClientConfig switch.
        initMenuEntry(R.id.lanveria_kefu_chat_leave_message, config.isComment(),
                LanveriaKefuCommentsActivity.class, R.string.lanveria_kefu_menu_bar_item3);
        initMenuEntry(R.id.lanveria_kefu_chat_complain, config.isAppear(),
                LanveriaKefuComlainActivity.class, R.string.lanveria_kefu_complain);
        initMenuEntry(R.id.lanveria_kefu_chat_inform, config.isInform(),
                LanveriaKefuInformActivity.class, R.string.lanveria_kefu_inform_tab);
        ViewPager emotionPager = (ViewPager) findViewById(R.id.lanveria_kefu_chat_emotion_pager);
        emotionPager.setAdapter(new GridPagerAdapter(EmotionPanel.getInstance(this).getGridViews()));
    }

    /**
     * Shows the first panel if hidden and hides it if shown; the other panel is always hidden, so
     * at most one panel is open.
     */
    private void togglePanel(int showId, int hideId) {
        View panel = findViewById(showId);
        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        findViewById(hideId).setVisibility(View.GONE);
    }

    /** Connects; on success subscribes, and once subscribed logs in. */
    protected void connect() {
        // Marked CONNECTING before the call, so the state is already set when any callback
        // arrives.
        chatManager.setState(ConversationManager.ConnectionState.CONNECTING);
        chatManager.connect(callbackHandler,
                new ClientActionListener(this, ClientActionListener.ActionType.CONNECT, chatManager.getClientHandle()) {
                    @Override
                    public void onConnectSuccess() {
                        super.onConnectSuccess();
                        onConnected();
                    }

                    @Override
                    public void onConnectFailure(Throwable exception) {
                        super.onConnectFailure(exception);
                        // A failed connect marks the state DISCONNECTED and retries after 5
                        // seconds, for as long as it keeps failing.
                        chatManager.setState(ConversationManager.ConnectionState.DISCONNECTED);
                        scheduleReconnect(RECONNECT_DELAY);
                    }
                }, new PropertyChangeListener() {
                    @Override
                    public void propertyChange(final PropertyChangeEvent event) {
                        // runOnUiThread runs the update at once on the UI thread and posts it
                        // otherwise, so status changes from a network thread can touch the view.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                statusView.setText(event.getSource().toString());
                            }
                        });
                    }
                });
    }

    private void onConnected() {
        // Set on every success, including after a reconnect, which then re-subscribes before
        // logging in again.
        connectedOnce = true;
        chatManager.setState(ConversationManager.ConnectionState.CONNECTED);
        chatManager.subscribe(new ClientActionListener(this, ClientActionListener.ActionType.SUBSCRIBE,
                chatManager.getClientHandle()) {
            @Override
            public void onSubscribeSuccess() {
                // LOGIN goes out only after the subscription succeeds, so the answer to it cannot
                // arrive before the topic is subscribed.
                login(ConversationManager.MessageType.LOGIN);
            }
        });
    }

    private void login(ConversationManager.MessageType type) {
        // A login carries no extras; logout adds its end type in its own Bundle.
        send(type, null);
    }

    private void send(ConversationManager.MessageType type, Bundle extras) {
        chatManager.sendMessage(new CallbackPayload(type, extras),
                new ClientActionListener(this, ClientActionListener.ActionType.PUBLISH, chatManager.getClientHandle()) {
                    // Nothing to do once a publish is acknowledged; the other callbacks keep
                    // ClientActionListener's own handling.
                    @Override
                    public void onPublishSuccess() {
                    }
                });
    }

    private MqttConnection getConnection() {
        return ConnectionManager.getInstance(this).getConnection(chatManager.getClientHandle());
    }

    /**
     * Logs in again on a live connection (subscribing first if the connection came back), else
     * lets the client reconnect (and checks on it), or connects anew if it never got connected or the
     * connection is no longer held.
     */
    private void reconnect() {
        // While offline the connection is left alone and the whole check runs again in 5 seconds.
        if (!NetworkUtils.isConnected(this)) {
            scheduleReconnect(RECONNECT_DELAY);
            return;
        }
        MqttConnection connection = getConnection();
        // Three cases. With a live client: subscribe and log in if the state still says
        // DISCONNECTED, otherwise only log in again. With a held but dropped client after an
        // earlier connect: ask it to reconnect and poll. In every other case: build a new
        // connection.
        if (connection != null && connection.getClient().isConnected()) {
            if (chatManager.getState() == ConversationManager.ConnectionState.DISCONNECTED) {
                onConnected();
            } else {
                login(ConversationManager.MessageType.LOGIN);
            }
        } else if (connectedOnce && connection != null) {
            try {
                // A failure here is only printed, because the scheduled checks end in a hint and a
                // fresh reconnect if the client never comes back.
                connection.getClient().reconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            scheduleReconnectCheck();
        } else {
            connect();
        }
    }

    private void checkReconnected() {
        MqttConnection connection = getConnection();
        if (connection != null && connection.getClient().isConnected()) {
            // the client came back; with a clean session it has to subscribe and log in again
            connection.setStatus(MqttConnection.ConnectionStatus.CONNECTED);
            onConnected();
        } else if (++reconnectChecks < RECONNECT_CHECK_TIMES) {
            timerHandler.postDelayed(reconnectCheckTask, RECONNECT_CHECK_INTERVAL);
        } else {
            callbackHandler.showHint(getString(R.string.lanveria_kefu_reconnect_message));
            scheduleReconnect(RECONNECT_DELAY);
        }
    }

    public void scheduleReconnect(long delay) {
        // Removing first keeps at most one reconnect pending, so repeated failures do not pile up
        // retries.
        timerHandler.removeCallbacks(reconnectTask);
        timerHandler.postDelayed(reconnectTask, delay);
    }

    public void scheduleReconnectCheck() {
        // The counter is reset here, so every new reconnect attempt gets its full 10 checks.
        reconnectChecks = 0;
        timerHandler.removeCallbacks(reconnectCheckTask);
        timerHandler.postDelayed(reconnectCheckTask, RECONNECT_CHECK_INTERVAL);
    }

    public void cancelReconnectCheck() {
        timerHandler.removeCallbacks(reconnectCheckTask);
    }

    /**
     * One-shot: it sends a single LOGIN 30 seconds later, and calling it again restarts that delay
     * instead of adding a second login.
     */
    public void startHeartbeat() {
        timerHandler.removeCallbacks(heartbeatTask);
        timerHandler.postDelayed(heartbeatTask, HEARTBEAT_INTERVAL);
    }

    public void onNetworkRestored() {
        cancelReconnectCheck();
        // Drops both the pending reconnect and its checks; whatever state the connection is in is
        // left as it is.
        timerHandler.removeCallbacks(reconnectTask);
    }

    /** The server resumed an existing session. */
    public void enterSession() {
        // A resumed session needs no heartbeat login, so the pending one is dropped and the idle
        // timer is started instead.
        timerHandler.removeCallbacks(heartbeatTask);
        scheduleSessionTimers();
    }

    public void scheduleSessionTimers() {
        // Restarting pushes the timeout 10 minutes past this call; if no further call comes,
        // logout runs with the timeout end type.
        timerHandler.removeCallbacks(sessionIdleTask);
        timerHandler.postDelayed(sessionIdleTask, SESSION_IDLE_TIMEOUT);
    }

    public void cancelAllTimers() {
        // Null removes every pending callback and message on this handler, including all four
        // tasks.
        timerHandler.removeCallbacksAndMessages(null);
    }

    /** Tells the server the chat ends (end type 1 user, 3 timeout, ...) and disconnects. */
    public void logout(int endType) {
        // Timers are cancelled first so that a pending reconnect or heartbeat cannot start a new
        // login once the chat is over.
        cancelAllTimers();
        Bundle extras = new Bundle();
        extras.putInt(Constant.LOGOUT_END_TYPE, endType);
        // The logout publish is issued before disconnect is asked for, so it is sent while the
        // connection is still there.
        send(ConversationManager.MessageType.LOGOUT, extras);
        chatManager.disconnect();
    }

    public void reloginChat() {
        login(ConversationManager.MessageType.RELOGIN);
    }

    /** Switches the screen's language to the one given by enterChat, when language config is on. */
    public void applyLanguage() {
        Bundle extras = getIntent().getBundleExtra("lanveria_im_infos");
        String language = extras == null ? null : extras.getString(Constant.COLUMN_LAN);
        // Changes nothing unless Constant.LAN_CONFIG is set and a language came in the extras.
        if (Constant.LAN_CONFIG && !TextUtils.isEmpty(language)) {
            Configuration config = getResources().getConfiguration();
            config.setLocale(new Locale(language));
            // Only strings loaded after this call use the new locale; views already showing text
            // keep their current text.
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    /** Opens the feedback (leave a message) screen. */
    public void openComments() {
        openMenuScreen(LanveriaKefuCommentsActivity.class, R.string.lanveria_kefu_menu_bar_item3);
    }

    /** Opens a menu screen (complaint, feedback, report) with the extras BaseComponentActivity reads. */
    private void openMenuScreen(Class<?> screen, int titleId) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("m_menu_title_name", (CharSequence) getString(titleId));
        // The casts pick putExtra's CharSequence overload, so both values are stored as
        // CharSequence extras. The type is "vip" only when this screen is a VipChatActivity.
        intent.putExtra("m_menu_activity_type", (CharSequence) (this instanceof VipChatActivity ? "vip" : "normal"));
        startActivity(intent);
    }

    /** A menu entry shows only when the client settings switch it on. */
    private void initMenuEntry(int id, boolean shown, final Class<?> screen, final int titleId) {
        View entry = findViewById(id);
        entry.setVisibility(shown ? View.VISIBLE : View.GONE);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenuScreen(screen, titleId);
            }
        });
    }

    protected void sendText() {
        String text = inputEdit.getText().toString();
        // Whitespace-only input is ignored, but non-blank text is sent exactly as typed, without
        // trimming.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        MqttMessage message = feedbackApi.createPublishMessage(text, MqttMessage.Status.CREATE, MqttMessage.Type.TXT);
        feedbackApi.publishMessage(message, text);
        // The input is cleared only after the message has been created and handed to
        // publishMessage.
        inputEdit.setText("");
        messageAdapter.refreshList();
    }

    protected void sendFile(File file, MqttMessage.Type type) {
        // The file path is the message content, and the status starts as INPROGRESS while the
        // upload runs.
        MqttMessage message = feedbackApi.createPublishMessage(file.getAbsolutePath(), MqttMessage.Status.INPROGRESS, type);
        feedbackApi.uploadFile(message, file, type);
        messageAdapter.refreshList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_PICTURE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            // If the picked Uri cannot be turned into a file, nothing is sent and nothing is
            // reported.
            File file = ImageUtils.getFileFromUri(this, uri);
            if (file != null) {
                sendFile(file, MqttMessage.Type.IMAGE);
            }
        }
    }

    /** An emotion cell: the last cell of a page deletes, the others insert their code. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int page = EmotionPanel.getInstance(this).getGridViews().indexOf(parent);
        // Each page holds 21 cells, so the flat index is page times 21 plus position; for example
        // page 2, position 5 gives index 47.
        int drawableId = EmotionPanel.getInstance(this).emotionIds[page * 21 + position];
        String name = getResources().getResourceEntryName(drawableId);
        Editable text = inputEdit.getText();
        // The delete cell is recognised by its drawable's resource name, not by its position.
        if ("appkefu_del_btn_nor".equals(name)) {
            int start = inputEdit.getSelectionStart();
            if (start > 0) {
                // Removes a single character before the cursor, and does nothing when the cursor
                // is at the start.
                text.delete(start - 1, start);
            }
            return;
        }
        // An emotion is inserted as its drawable's resource name, and the spans that draw the
        // images are then applied again over the whole text.
        text.insert(inputEdit.getSelectionStart(), name);
        EmotionPanel.applyEmotionSpans(this, (Spannable) text);
    }

    /** Shows a page of history above the rows already at the given position. */
    public void showMessages(List<MqttMessage> messages, int position) {
        if (messages != null) {
            // A null page adds no rows, but loading is still switched off and the list is still
            // scrolled.
            messageAdapter.prependMessages(messages, position);
        }
        messageAdapter.setLoading(false);
        // Scrolls past the new rows to the row that was at position before. For example, 20 rows
        // prepended at 0 scroll to 20, keeping the old top row in view.
        messageAdapter.scrollToPosition(messages == null ? position : position + messages.size());
        // after the adapter's queued notify and scroll, so that the list is laid out with the new rows
        messageListView.post(new Runnable() {
            @Override
            public void run() {
                messageListView.onRefreshComplete();
            }
        });
    }

    public void refreshChat() {
        messageAdapter.setLoading(false);
        messageAdapter.notifyDataSetChanged();
        // Unlike showMessages, the refresh header is closed at once, since no new rows have to be
        // laid out first.
        messageListView.onRefreshComplete();
    }

    public IMFileUploadHelper getFeedbackApi() {
        return feedbackApi;
    }

    public MessageAdapter getMessageAdapter() {
        return messageAdapter;
    }

    public ListView getMessageListView() {
        return messageListView;
    }

    public String getCommentTypeLabel1() {
        return getString(R.string.lanveria_kefu_picker_dialog_comment_type1);
    }

    public String getCommentTypeLabel2() {
        return getString(R.string.lanveria_kefu_picker_dialog_comment_type2);
    }

    public String getCommentTypeLabel3() {
        return getString(R.string.lanveria_kefu_picker_dialog_comment_type3);
    }

    public String getCommentTypeLabel4() {
        return getString(R.string.lanveria_kefu_picker_dialog_comment_type4);
    }

    public String getCommentTypeLabel5() {
        return getString(R.string.lanveria_kefu_picker_dialog_comment_type5);
    }

    public String getCommentHint() {
        return getString(R.string.lanveria_kefu_picker_dialog_comment_hint);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Claims current again, since another chat screen may have taken it while this one was in
        // the background.
        current = this;
        new TabStateStore().setTabState(3);
    }

    @Override
    protected void onPause() {
        super.onPause();
        new TabStateStore().setTabState(0);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key does not close the screen here; it ends the chat
        // through logout.
        logout(Constant.LOGOUT_TYPE_USER);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps the posted tasks, which hold this activity, from running after it
        // is destroyed.
        cancelAllTimers();
        // Another chat screen may already have become current, and that reference must be kept.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
