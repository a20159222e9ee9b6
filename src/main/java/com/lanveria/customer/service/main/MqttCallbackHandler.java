/*
 * Receives MQTT messages for a chat session, picks a handler by topic suffix, updates the shared
 * ConversationManager state and config, and adds what should be shown to the MessageAdapter. When
 * a login response announces offline messages, the response and the newest live chat message are
 * held back. Once that many chatoff messages have arrived, both are replayed through
 * messageArrived. Message acks are published on one lazily created background executor, which
 * release() shuts down. After a successful login, uploadAvatar resolves the user's avatar and then
 * publishes a chat-ready request.
 */
package com.lanveria.customer.service.main;

import android.app.Activity;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import com.lanveria.customer.service.client.mqttv3.MqttCallback;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Direct;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Type;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.domain.BoyimProto.ChatMessage;
import com.lanveria.customer.service.domain.BoyimProto.ChatMessageAck;
import com.lanveria.customer.service.domain.BoyimProto.ChatReadyRequest;
import com.lanveria.customer.service.domain.BoyimProto.ChatReadyResponse;
import com.lanveria.customer.service.domain.BoyimProto.LoginResponse;
import com.lanveria.customer.service.domain.BoyimProto.LogoutMessage;
import com.lanveria.customer.service.main.ClientActionListener.ActionType;
import com.lanveria.customer.service.main.MqttConnection.ConnectionStatus;
import com.lanveria.customer.service.main.ConversationManager.ConnectionState;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.ConfigPrefs;
import com.lanveria.customer.service.utils.DeviceIds;
import com.lanveria.customer.service.utils.EmotionPanel;
import com.lanveria.customer.service.utils.IMFileUploadHelper;
import com.lanveria.customer.service.utils.NetworkUtils;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异步mqttCallback
 */
public class MqttCallbackHandler implements MqttCallback {

    private static final String TAG = "MqttCallbackHandler";

    /** {@link Activity} that instantiates this callback handler **/
    private Activity activity;
    /**
     * Adapter that every shown message is added to: received chat, hints and queue text; taken
     * from the hosting BaseActivity.
     */
    private MessageAdapter chatAdapter;
    /**
     * Shared conversation singleton; holds the connection state, the config (session id, service
     * ids, avatar, nickname) and the topics this class publishes to.
     */
    protected ConversationManager chatManager;
    /**
     * Helper that downloads image and voice payloads and uploads a local avatar file.
     */
    private IMFileUploadHelper mediaHandler;
    /**
     * Single queue-position bubble, created on the first positive wait count and then given new
     * text in place on later responses, so the list shows one counter rather than one per update.
     */
    private MqttMessage waitingMessage;
    /**
     * Sequence ids of received offline messages; created on the first chatoff message, acked as
     * one batch by the next live chat message, and set to null by release().
     */
    private List<Long> offlineIds = null;
    /**
     * Offline messages still expected; set from the login response, lowered by one per chatoff
     * message, and zero means nothing is held back.
     */
    private int offlineCount = 0;
    /**
     * Starts true and is turned off when the expected offline messages have all arrived; after
     * that, chatoff messages are ignored and login responses are handled at once.
     */
    private boolean offlineMode = true;
    
    /**
     * Topic of the login response held back while offline messages are pending; replayed when the
     * count reaches zero.
     */
    private String offlineTopic = "";
    private MqttMessage offlineLoginMessage = null;
    /**
     * Code of the held login response; when it is 3, the held chat message is replayed after the
     * login response.
     */
    private int offlineLoginCode = 0;
    /**
     * Topic and message of the newest live chat message that arrived while offline messages were
     * pending; each new one overwrites the last. If none arrived, the topic stays empty, matches
     * no suffix, and its replay does nothing.
     */
    private String offlineChatTopic = "";
    private MqttMessage offlineChatMessage = null;
    /**
     * 聊天消息确认
     */
    private ExecutorService executor;

    /**
     * The context must be a BaseActivity, because it is cast to one here and in many handlers
     * below; the adapter and file helper are fetched once and kept.
     */
    public MqttCallbackHandler(Activity context) {
        this.activity = context;
        BaseActivity act = ((BaseActivity) context);
        chatAdapter = act.getMessageAdapter();
        chatManager = ConversationManager.getInstance(context);
        mediaHandler = act.getFeedbackApi();
    }
    
    /**
     * Copies the session id and the three service ids from a login response into the conversation
     * config and persists the fid, first showing a robot-shift hint if shouldShiftRobot says so.
     * Returns the response's offline message count.
     */
    private int handleLoginResponse(LoginResponse loginResponse){
        String s_gid = loginResponse.getServiceGid();
        String s_sid = loginResponse.getServiceSiteId();
        String s_stationId = loginResponse.getServiceStationId();
        String sessionId = loginResponse.getSessionId();
        // Built only for the log line; for example gid "g", site "12" and station "7" give
        // "g/12/7".
        String servcicefid = s_gid + "/" + s_sid + "/" + s_stationId;
        int offMsgNum = loginResponse.getOffmsgNum();
        Log.d(TAG, "login sucess servcicefid="+servcicefid+";session_id="+sessionId+";offMsgNum="+offMsgNum);
        // The check uses the site id from this response, before the config is updated with it.
        if (shouldShiftRobot(s_sid)) {
            showHint(activity.getResources().getString(R.string.lanveria_kefy_mqtt_kefu_shift_robot));
        }
        // The session id stored here is the one the ack and chat-ready requests below send.
        chatManager.getConfig().setSessionId(sessionId);
        chatManager.getConfig().setServiceGid(s_gid);
        chatManager.getConfig().setServiceSiteId(s_sid);
        chatManager.getConfig().setServiceStationId(s_stationId); 
        // Called after all four setters, so it sees the new values.
        chatManager.persistFid();
        return offMsgNum;
    }

    /**
     * Parses the ChatMessage from the payload and marks the MqttMessage as received from the
     * handle key, with the sequence id as its sync time. It then shows or downloads the message
     * according to its type. Returns the sequence id so the caller can ack or collect it.
     */
    private long handleChatMessage(MqttMessage message) throws InvalidProtocolBufferException {
        ChatMessage chatMessage = ChatMessage.parseFrom(message.getPayload());
        long seqId = chatMessage.getSeqId();
        // The type arrives as a string and must be a decimal integer; anything else throws
        // NumberFormatException out through messageArrived.
        int msgType = Integer.parseInt(chatMessage.getType());
        Type type = Type.getType(msgType);
        Log.d(TAG, "dealwithChatMsg type=" + msgType + ":" + type);
        message.setFrom(ConversationManager.getInstance().getHandleKey()); // 接收消息
        message.setPullmsgTime(seqId); // 消息同步时间
        message.setDirect(Direct.RECEIVE); // 接收消息
        message.setType(type);
        // Live messages are stamped with the device's receive time; offline ones use the sequence
        // id as their time instead.
        if (!message.isOffline()) {
            message.setMsgTime(System.currentTimeMillis());// 在线接收消息时间
        } else {
            message.setMsgTime(seqId);
        }
        switch (type) {
            case ROBOT:
                // Robot menu messages are shown only outside the default role; in the default role
                // they are not added to the list, but may still be saved below.
                if (!chatManager.isDefaultRole()) {
                    message.setRobotMenuMessage(true); // 机器人菜单消息
                    String robotr_text = chatMessage.getMsg();
                    message.setTextMessageBody(EmotionPanel.buildSpannable(activity, robotr_text));
                    chatAdapter.addMessage(message);
                    chatAdapter.notifyDataSetChanged();
                }
                break;
            case TXT:
                String txt = chatMessage.getMsg();
                message.setTextMessageBody(EmotionPanel.buildSpannable(activity, txt));
                chatAdapter.addMessage(message);
                chatAdapter.notifyDataSetChanged();
                break;
            // Image and voice messages are not added here; the helper gets the sequence id, the
            // file reference from msg and the message itself. Any type without a case shows
            // nothing.
            case IMAGE:
                mediaHandler.downloadFile(seqId, chatMessage.getMsg(), message);
                break;
            case VOICE:
                mediaHandler.downloadFile(seqId, chatMessage.getMsg(), message);
                break;
        }
        // Runs for every type, including those that added nothing.
        chatAdapter.refreshList();
        // Saving depends only on tab state 3, not on whether the message was shown.
        if (TabStateStore.getTabState() == 3) {
            chatAdapter.saveMessageToDb(message);
        }
        return seqId;
    }

    /**
     * Acks one sequence id on the ack topic. It sends nothing while disconnected or unless the tab
     * state is 3. The publish runs on the single background executor, so acks leave in the order
     * they were queued and off the calling thread.
     */
    private void sendAck(final long messageId) {
        Log.d(TAG, "send ack for message:" + messageId + ",topic:" + chatManager.getAckTopic() +
                ";status=" + chatManager.getState() + ";gameStatus=" + TabStateStore.getTabState());
        if (chatManager.getState() == ConnectionState.DISCONNECTED) {
            return;
        }
        if (TabStateStore.getTabState() == 3) {
            // Created lazily; release() shuts it down and sets it to null, so the next ack creates
            // a new one.
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    // Header and session id are read when the task runs, not when it is queued.
                    ChatMessageAck ack = ChatMessageAck.newBuilder().setHeader(chatManager.getHeader())
                            .setSessionId(chatManager.getConfig().getSessionId()).addSeqIds(messageId).build();
                    MqttMessage message = new MqttMessage();
                    message.setPayload(ack.toByteArray());
                    ConversationManager.getInstance(activity).publish(activity,
                            chatManager.getClientHandle(), chatManager.getAckTopic(), message, null);
                    Log.d(TAG, "send ack successfully for:" + messageId);
                }
            });
        }
    }


    /**
     * Acks all collected offline sequence ids in one ChatMessageAck on the ack topic, again only
     * at tab state 3.
     */
    private void sendOfflineAck(final List<Long> offsIdMsg) {
        Log.d(TAG, "send ack for message: offsMsg " + (offsIdMsg != null ? offsIdMsg.size() : "offsMsg is null") + 
                ",topic:" + chatManager.getAckTopic() + ";gameStatus=" + TabStateStore.getTabState());
        // Unlike sendAck, the executor is created here even when the tab check fails and nothing
        // is queued.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        if (TabStateStore.getTabState() == 3) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    if (offsIdMsg != null) {
                        ChatMessageAck ack = ChatMessageAck.newBuilder().setHeader(chatManager.getHeader())
                                .setSessionId(chatManager.getConfig().getSessionId()).addAllSeqIds(offsIdMsg).build();
                        MqttMessage message = new MqttMessage();
                        message.setPayload(ack.toByteArray());
                        ConversationManager.getInstance(activity).publish(activity,
                                chatManager.getClientHandle(), chatManager.getAckTopic(), message, null);
                        Log.d(TAG, "send ack successfully offsMsg :" + String.valueOf(offsIdMsg));
                        // Clears the very list held in offlineIds, on the executor thread, after
                        // publishing. The field stays non-null, so each later live chat message
                        // calls this again with whatever the list then holds.
                        offsIdMsg.clear();
                    }
                }
            });
        }
    }

    /**
     * Clears the comment flag and the preferred fid if comments were enabled, then picks an avatar
     * and ends each branch in sendChatReadyMessage. An empty avatar sends "". A cached encoded URI
     * is sent as is. A string that parses as a URL is stored and sent. An existing local file is
     * uploaded and the returned address is stored and sent. Every failure sends "".
     */
    private void uploadAvatar() {
        if (ConversationManager.getInstance().isCommentEnabled()) {
            ConversationManager.getInstance().setCommentEnabled(false); // 重置评价标志
            ConversationManager.getInstance().setPreferredFid(null); // 清空顺接指定fid
        }
        final String avatar = chatManager.getConfig().getAvatar(); // 用户头像
        Log.d(TAG, "uploadAvatarImage prepareChat avatar:" + avatar);
        if (TextUtils.isEmpty(avatar)) {
            sendChatReadyMessage(ConversationManager.getInstance(activity).generateClientInfo("", activity));
        } else {
            final String avatarUri = chatManager.encodeAvatarUri(avatar);
            Log.d(TAG, "uploadAvatarImage cache avatarUri:" + avatarUri);
            if (!TextUtils.isEmpty(avatarUri)) {
                sendChatReadyMessage(ConversationManager.getInstance(activity).generateClientInfo(avatarUri, activity));
            } else {
                // check avatar value
                try {
                    // Built only to test parsing: a string with a protocol such as http passes,
                    // while a bare path like /sdcard/a.jpg throws MalformedURLException and goes
                    // to the file branch.
                    new URL(avatar);
                    // 如果填写的是网络地址，客户端直接存储
                    final String avatarKey = DeviceIds.toKey(avatar);
                    chatManager.getConfig().setAvatar(avatar);
                    ConfigPrefs.putConfig(activity, avatarKey, avatar);
                    sendChatReadyMessage(ConversationManager.getInstance(activity).generateClientInfo(avatar, activity));
                } catch (MalformedURLException e) {
                    File kefuAvatar = new File(avatar);
                    // A path to a missing file falls back to an empty avatar.
                    if (!kefuAvatar.exists()) {
                        // avatar file not found, send empty avatar
                        sendChatReadyMessage(ConversationManager.getInstance(activity).generateClientInfo("", activity));
                    } else {
                        // 如果是本地文件路径，需要上传到文件服务后再存储
                        final String avatarKey = DeviceIds.toKey(avatar);
                        mediaHandler.uploadAvatarImage(kefuAvatar, new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e) {
                                Log.e(TAG, "uploadAvatarImage onError:" + e);
                                sendChatReadyMessage(ConversationManager.getInstance(activity).generateClientInfo("", activity));
                            }

                            @Override
                            public void onResponse(String response) {
                                Log.e(TAG, "uploadAvatarImage onResponse:" + response);
                                try {
                                    JSONObject observations = new JSONObject(response);

                                    // A missing or non-numeric code becomes -1 and counts as
                                    // failure; only code 0 with a non-empty file name succeeds.
                                    int code = observations.optInt("code", -1);
                                    if (code == 0) {
                                        String filename = observations.optString("file");
                                        String desc = observations.optString("desc");
                                        Log.d(TAG, "uploadAvatarImage onResponse desc:" + desc);
                                        if (!TextUtils.isEmpty(filename)) {
                                            // The file name is appended directly to
                                            // FILE_UPLOAD_HOST with no separator added.
                                            String avatar = Constant.FILE_UPLOAD_HOST + filename;
                                            chatManager.getConfig().setAvatar(avatar);
                                            ConfigPrefs.putConfig(activity, avatarKey, avatar);
                                            String clientInfo = ConversationManager.getInstance(activity)
                                                    .generateClientInfo(avatar, activity);
                                            sendChatReadyMessage(clientInfo);
                                        } else {
                                            Log.e(TAG, "uploadAvatarImage filename is empty:");
                                            // Calls its own onError with null arguments, so every
                                            // failure path shares one fallback: log, then
                                            // chat-ready with an empty avatar.
                                            onError(null, null);
                                        }
                                    } else {
                                        Log.e(TAG, "uploadAvatarImage return code :" + code);
                                        onError(null, null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    onError(null, e);
                                }
                            }
                        });
                    }

                }
            }
        }
    }

    /**
     * Copies nickname, avatarUri and ext from the service-info JSON into the config. Empty input
     * returns at once, and JSON that fails to parse changes nothing. A missing key still
     * overwrites its field with "", because optString returns an empty string.
     */
    private void handleServiceInfo(String serviceInfo) {
        Log.e(TAG, "dealWithServiceInfo serviceInfo:" + serviceInfo);
        if (TextUtils.isEmpty(serviceInfo)) {
            return;
        }
        try {
            JSONObject info = new JSONObject(serviceInfo);
            String nickName = info.optString("nickname");
            String avatarUri = info.optString("avatarUri");
            String ext = info.optString("ext");
            chatManager.getConfig().setNickname(nickName);
            chatManager.getConfig().setAvatarUri(avatarUri);
            chatManager.getConfig().setExt(ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * True only in the default role and when isZeroCode rejects the given site id.
     */
    private boolean shouldShiftRobot(String sid){
        if (chatManager.isDefaultRole()) {
            if (!chatManager.isZeroCode(sid))
                return true;
        }
        return false;
    }

    /**
     * Stops the ack executor without interrupting tasks already queued, and drops the offline id
     * list; the offline counters and held messages are left as they are.
     */
    public void release() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            executor = null;
        }
        offlineIds = null;
    }

    /**
     * Publishes a ChatReadyRequest with the header, the given client info and the current session
     * id on the chat-ready topic. Nothing is sent unless a BaseActivity is current and this
     * handler has an activity.
     */
    public void sendChatReadyMessage(final String clientInfo) {
        ConnectionState connState = chatManager.getState();
        Log.d(TAG,
                "send sendChatReadyMsg status:" + connState + ";BaseActivity.mChatActivity" + "="
                        + BaseActivity.current);
        if (BaseActivity.current == null || activity == null) {
            return;
        }
        MqttMessage message = new MqttMessage();
        ChatReadyRequest chatReadyRequest = ChatReadyRequest.newBuilder().setHeader(chatManager.getHeader())
                .setClientInfo(clientInfo).setSessionId(chatManager.getConfig().getSessionId()).build();
        message.setPayload(chatReadyRequest.toByteArray());
        ConversationManager.getInstance(activity).publish(activity, chatManager.getClientHandle(),
                chatManager.getChatReadyTopic(), message, null);
    }
    
    /**
     * Adds a local HINT bubble marked SEND and stamped with the current time, then refreshes the
     * list.
     */
    public void showHint(String text) {
        MqttMessage message = new MqttMessage();
        message.setTextMessageBody(text);
        message.setType(Type.HINT);
        message.setMsgTime(System.currentTimeMillis());
        message.direct = Direct.SEND;
        chatAdapter.addMessage(message);
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Marks the conversation and its connection record disconnected and clears the
     * connect-callback pref. With a null cause it stops there. With a non-null cause it
     * reconnects: if the device is offline, it schedules a reconnect with no delay; if online, it
     * starts the reconnect check, asks the client to reconnect at once, and increments the
     * sequence.
     */
    @Override
    public void connectionLost(Throwable cause) {
        String clientHandle = chatManager.getClientHandle();
        Log.d(TAG, "-----------"
                + "connectionLost is goin status:" + chatManager.getState() + ";clientHandle=" + clientHandle
                + ";cause=" + (cause != null ? cause.getMessage() : "cause is null"));
        this.chatManager.setState(ConnectionState.DISCONNECTED);
        ConfigPrefs.setConnectCallback(activity, false);
        // The connection is looked up only for a non-empty handle that has a registered
        // connection.
        if (!TextUtils.isEmpty(clientHandle)
                && ConnectionManager.getInstance(((BaseActivity) activity)).getConnection(clientHandle) != null) {
            ConnectionManager.getInstance(((BaseActivity) activity)).getConnection(clientHandle)
            .setStatus(ConnectionStatus.DISCONNECTED);
        }
        if (cause != null) {
            boolean isOnline = NetworkUtils.isConnected(BaseActivity.current);
            Log.d(TAG, "----------" + "connectionLost isOnline=" + isOnline);
            if (!isOnline) {
                if (this.activity != null) {
                    ((BaseActivity) this.activity).scheduleReconnect(0L);
                }
            } else {
                if (this.activity != null) {
                    try {
                        ((BaseActivity) this.activity).scheduleReconnectCheck();
                        // Any exception here is caught and printed so the callback does not throw,
                        // including a null connection lookup; the sequence increment is skipped
                        // when reconnect throws.
                        ConnectionManager.getInstance(this.activity).getConnection(clientHandle).getClient().reconnect();
                        chatManager.setSequence(chatManager.getSequence() + 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Delivery completions are not used.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    /**
     * Dispatches on the topic suffix, and only while a BaseActivity is current and this handler
     * has an activity. Protobuf parse errors propagate to the caller. Held login and chat messages
     * are replayed by calling this method again.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws InvalidProtocolBufferException {
        ConnectionState status = chatManager.getState();
        Log.d(TAG, "messageArrived,topic is " + topic + ";conversationStatus=" + status
                + ";BaseActivity.mChatActivity" + "=" + BaseActivity.current);
        if (BaseActivity.current == null || activity == null) {
            return;
        }
        // Parsed only to log the code; the branch below parses the payload again.
        if (topic.endsWith("loginresp")) {
            LoginResponse loginResponse = BoyimProto.LoginResponse.parseFrom(message.getPayload());
            int code = loginResponse.getCode(); // 状态码
            Log.d(TAG, "--before  "+"login loginResponse.getCode()=" + code);
        }
        // Login responses are skipped only in LOGINED state, which only code 1 sets; after code 5
        // the state is SESSION, so later responses are still handled.
        if (status != ConnectionState.LOGINED && topic.endsWith("loginresp")) { 
            LoginResponse loginResponse = BoyimProto.LoginResponse.parseFrom(message.getPayload());
            int code = loginResponse.getCode(); // 状态码
            String desc = loginResponse.getReturnMsg();
            Log.d(TAG, "login loginResponse.getCode()=" + code + ";loginMsg=" + desc);
            // Once offline mode has ended, the count is forced to 0, so a replayed or later
            // response is handled at once.
            offlineCount = handleLoginResponse(loginResponse);
            if (!offlineMode) {
                offlineCount = 0;
            }
            // With offline messages pending, the config is already updated, but handling of the
            // code waits for the replay.
            if (offlineCount != 0) {
                offlineTopic = topic;
                offlineLoginMessage = message;
                offlineLoginCode = code;
            } else {
                switch (code) {
                // Code 0 takes no action.
                case 0:
                    break;
                // Code 1 applies the language, sets LOGINED, then resolves the avatar, which ends
                // in a chat-ready request.
                case 1:
                    Log.d(TAG, "login sucess");
                    ((BaseActivity) activity).applyLanguage();
                    chatManager.setState(ConnectionState.LOGINED);
                    uploadAvatar();
                    break;
                // Code 2 schedules an immediate reconnect; code 3 starts the heartbeat.
                case 2:
                    ((BaseActivity) activity).scheduleReconnect(0L);
                    break;
                case 3:
                    ((BaseActivity) activity).startHeartbeat();
                    break;
                // Code 4 handles the queue. A positive count updates the single bubble, so waitNum
                // 3 fills the text with "3". Zero adds a waiting-access hint. A negative count
                // adds nothing.
                case 4:
                    ((BaseActivity) activity).onNetworkRestored();
                    int waitNum = loginResponse.getWaitCount(); // 排队
                    if (waitNum > 0) {
                        if (waitingMessage == null) {
                            waitingMessage = new MqttMessage();
                            waitingMessage.setType(Type.ROBOT);
                            waitingMessage.setMsgTime(System.currentTimeMillis());
                            waitingMessage.direct = Direct.RECEIVE;
                            chatAdapter.addMessage(waitingMessage);
                        }
                        String waittinghint = activity.getResources().getString(R.string.lanveria_kefu_waiting_in_line,
                                waitNum + "");
                        waitingMessage.setTextMessageBody(waittinghint);
                        chatAdapter.notifyDataSetChanged(); // 排队中
                    } else if (waitNum == 0) {
                        MqttMessage waitmessage = new MqttMessage();
                        String waiting = activity.getResources().getString(R.string.lanveria_kefu_waiting_access);
                        waitmessage.setTextMessageBody(waiting);
                        waitmessage.setType(Type.HINT);
                        waitmessage.setMsgTime(System.currentTimeMillis());
                        waitmessage.direct = Direct.SEND;
                        chatAdapter.addMessage(waitmessage);
                        chatAdapter.notifyDataSetChanged();
                    }
                    break;
                // Code 5 sets SESSION, cancels the reconnect check and enters the session. It then
                // runs handleLoginResponse a second time, repeating its config writes and
                // robot-shift hint check, before resolving the avatar.
                case 5:
                    chatManager.setState(ConnectionState.SESSION);
                    ((BaseActivity) activity).cancelReconnectCheck();
                    ((BaseActivity) activity).enterSession();
                    
                    Log.d(TAG, "login 5 nickname="+chatManager.getConfig().getNickname());
                    
                    handleLoginResponse(loginResponse);
                    uploadAvatar();
                }
            }
        } else if (topic.endsWith("shift")) {
            // Sets the comment flag, which uploadAvatar later clears with the preferred fid,
            // stores the destination fid, and publishes a SHIFT message through sendMessage.
            ConversationManager.getInstance().setCommentEnabled(true);
            BoyimProto.ShiftSession session = BoyimProto.ShiftSession.parseFrom(message.getPayload());
            BoyimProto.Header header = session.getHeader();
            String sessionId = session.getSessionId();
            String shiftToFid = session.getShiftToFid();
            Log.d(TAG,
                    "shift ready to login: sHeader=" + header +
                    ";sSessionId=" + sessionId +
                    ";sShiftToFid=" + shiftToFid);
            // 保存要接入的fid
            chatManager.setShiftDestFid(shiftToFid);
            // 转接登录
            chatManager.sendMessage(
                    new CallbackPayload(ConversationManager.MessageType.SHIFT, null),
                    new ClientActionListener(
                            activity,
                            ActionType.PUBLISH,
                            chatManager.getClientHandle()) {
                @Override
                public void onPublishSuccess() {
                    Log.d(TAG, "shift login message");
                    // The state becomes SHIFTED only through this publish-success callback.
                    chatManager.setState(ConnectionState.SHIFTED);
                };
            });

        } else if (topic.endsWith("end")) {
            // The state becomes FINSHED before the session id is compared, so an end message for
            // any session changes it. Only a matching session disables sending, shows the end hint
            // with the nickname, cancels all timers and logs out with the end type.
            chatManager.setState(ConnectionState.FINSHED);
            BoyimProto.EndSession endSession = BoyimProto.EndSession.parseFrom(message.getPayload());
            BoyimProto.Header eheader = endSession.getHeader();
            String esessionId = endSession.getSessionId();
            String e_gid = endSession.getClientGid();
            String e_sid = endSession.getClientSiteId();
            String e_stationId = endSession.getClientStationId();
            int e_archiveClass = endSession.getArchiveClass();
            int e_archiveCategory = endSession.getArchiveCategory();
            int e_sessionUpgrade = endSession.getSessionUpgraded();
            int e_sessionInvalid = endSession.getSessionInvalid();
            int e_endType = endSession.getEndType();
            Log.d(TAG, "endSession eHeader=" + eheader + ";eSessionId=" + esessionId + ";e_gid="
                    + e_gid + ";e_sid=" + e_sid + ";e_stationId=" + e_stationId + ";e_archiveClass="
                    + e_archiveClass + ";e_archiveCategory=" + e_archiveCategory + ";e_sessionUpgrade="
                    + e_sessionUpgrade + ";e_sessionInvalid="+e_sessionInvalid+";e_endType="+ e_endType);
            
            if (esessionId.equals(chatManager.getConfig().getSessionId())) {
                // 结束会话
                ConversationManager.getInstance().setEnabled(false); // 会话结束禁止发消息
                String endMsg = activity.getResources().getString(R.string.lanveria_kefu_hint_end_tips_str,
                        chatManager.getConfig().getNickname());
                MqttMessage endmessage = new MqttMessage();
                endmessage.setTextMessageBody(endMsg);
                endmessage.setType(Type.HINT);
                endmessage.setMsgTime(System.currentTimeMillis());
                endmessage.direct = Direct.SEND;
                chatAdapter.addMessage(endmessage);
                chatAdapter.notifyDataSetChanged();
                // 取消所有定时
                ((BaseActivity) activity).cancelAllTimers();
                ((BaseActivity) activity).logout(e_endType);
            }
        }  else if (topic.endsWith("chatreadyresp")) {
            // Any code other than 2 pauses the conversation. Codes 1 and 3 both bind the adapter
            // to the chat topic, set SESSION and copy the service info. Code 3 also reports the
            // network restored and uses the repeat hint text. The hint appears only in the default
            // role.
            ChatReadyResponse chatReadyResponse = BoyimProto.ChatReadyResponse.parseFrom(message.getPayload());
            int sid = 0; // 业务线客服sid
            int code = chatReadyResponse.getCode();
            Log.d(TAG, "Enter the chatReadyResponse getcode:" + code);
            if (code != 2) {
                chatManager.setPaused(true);
            }
            if (code == 1) {
                Log.d(TAG, "Enter the session");
                chatAdapter.setSessionKey(chatManager.getChatTopic());
                chatManager.setState(ConnectionState.SESSION);
                handleServiceInfo(chatReadyResponse.getServiceInfo());
                // The stored site id must be a decimal integer, such as "12" giving 12, or
                // NumberFormatException is thrown; the value is only logged.
                sid = Integer.parseInt(chatManager.getConfig().getServiceSiteId());
                Log.d(TAG, "Enter the session s_sid=" + sid);
                if (chatManager.isDefaultRole()) {
                    String hint_str = activity.getResources().getString(R.string.lanveria_kefu_hint_tips_str,
                            chatManager.getConfig().getNickname());
                    showHint(hint_str);
                }
            } else if (code == 3) { // 会话继续
                Log.d(TAG, "Enter the session, code is 1,was in session");
                ((BaseActivity) activity).onNetworkRestored();
                chatAdapter.setSessionKey(chatManager.getChatTopic());
                chatManager.setState(ConnectionState.SESSION);
                handleServiceInfo(chatReadyResponse.getServiceInfo());
                sid = Integer.parseInt(chatManager.getConfig().getServiceSiteId());
                Log.d(TAG, "Enter the sessioncode is 1, s_sid=" + sid);
                if (chatManager.isDefaultRole()) {
                    String tips_inline = activity.getResources().getString(
                            R.string.lanveria_kefu_hint_tips_repeat_str, chatManager.getConfig().getNickname());
                    showHint(tips_inline);
                }
            }
        } else if (topic.endsWith("chatoff")) {
            ((BaseActivity) activity).onNetworkRestored();
            // After offline mode ends, chatoff messages are neither shown nor acked, although
            // onNetworkRestored has already run.
            if (!offlineMode) {
                return;
            }
            if (offlineIds == null) {
                offlineIds = new ArrayList<Long>();
            }
            // The offline flag makes handleChatMessage use the sequence id as the message time.
            message.setOffline(true);
            long seqId = handleChatMessage(message);
            offlineIds.add(seqId);
            // For example, a login count of 3 reaches 0 on the third chatoff. That ends offline
            // mode, adds the after-offline hint, and replays the held login response, plus the
            // held chat message if the login code was 3.
            offlineCount--;
            if (offlineCount == 0) {
                offlineMode = false;
                String tips = activity.getResources().getString(
                        R.string.lanveria_kefu_hint_tips_after_offmsg);
                MqttMessage offmessage = new MqttMessage();
                offmessage.setTextMessageBody(tips);
                offmessage.setType(Type.HINT);
                offmessage.setMsgTime(System.currentTimeMillis());
                offmessage.direct = Direct.SEND;
                chatAdapter.addMessage(offmessage);
                chatAdapter.notifyDataSetChanged();
                // The replay sees offlineMode false, so its count is forced to 0 and its code is
                // handled.
                messageArrived(offlineTopic, offlineLoginMessage);
                if (offlineLoginCode == 3) {
                    messageArrived(offlineChatTopic, offlineChatMessage);
                }
            }
        } else if (topic.endsWith("chat")) {
            ((BaseActivity) activity).onNetworkRestored();
            // While offline messages are pending, only the newest live chat message is kept for
            // replay; it is neither shown nor acked now.
            if (offlineCount != 0) {
                offlineChatTopic = topic;
                offlineChatMessage = message;
                return;
            }
            chatManager.markConnected(true);
            // Once offlineIds exists, each live message acks that list, and the history-loading
            // branch is no longer reached.
            if (offlineIds != null) {
                sendOfflineAck(offlineIds);
            } else if (chatAdapter.isAutoScroll()) {
                chatAdapter.loadMoreHistory(2); // 方向
            }
            // The message itself is then shown, acked on its own, and the session timers are
            // rescheduled.
            long seqId = handleChatMessage(message);
            sendAck(seqId);
            ((BaseActivity) activity).scheduleSessionTimers();
        } else if (topic.endsWith("logout")) {
            // Parses and logs the logout fields; its only visible effect is a logout hint bubble,
            // and no conversation state changes here.
            LogoutMessage logoutMessage = LogoutMessage.parseFrom(message.getPayload());
            Log.d(TAG, "Enter the mServiceLogoutMessage getEndType:" + logoutMessage.getEndType());
            BoyimProto.Header lheader = logoutMessage.getHeader();
            String lSessionId = logoutMessage.getSessionId();
            String ls_gid = logoutMessage.getServiceGid();
            String ls_sid = logoutMessage.getServiceSiteId();
            String ls_stationId = logoutMessage.getServiceStationId();
            long ls_clock = logoutMessage.getClock();
            int ls_endType = logoutMessage.getEndType();
            String l_extra = logoutMessage.getExtra();

            Log.d(TAG, "logout response lHeader=" + lheader + ";lSessionId=" + lSessionId + ";ls_gid="
                    + ls_gid + ";ls_sid=" + ls_sid + ";ls_stationid=" + ls_stationId + ";ls_clock="
                    + ls_clock + ";l_extra=" + l_extra + ";l_endtype=" + ls_endType);
            // 登出
            String endMessage = activity.getResources().getString(
                    R.string.lanveria_kefu_hint_logout_tips_str);
            MqttMessage logoutmsg = new MqttMessage();
            logoutmsg.setTextMessageBody(endMessage);
            logoutmsg.setType(Type.HINT);
            logoutmsg.setMsgTime(System.currentTimeMillis());
            logoutmsg.direct = Direct.SEND;
            chatAdapter.addMessage(logoutmsg);
            chatAdapter.notifyDataSetChanged();
        }
    }

}
