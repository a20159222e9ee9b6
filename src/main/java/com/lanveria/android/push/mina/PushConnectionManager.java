/*
 * Owns the single MINA socket connection to the push server. init builds the connector with a
 * protobuf codec and a heartbeat keep-alive filter, and startConnect runs a retrying connect task
 * on a one-thread executor. Once connected, a login request is written and the listener is told.
 * Heartbeat start and stop events from the filter go to a HeartbeatScheduler, together with the
 * current network tag. The executor field doubles as the "attempt in progress" marker, and
 * disconnect tears everything down, so init must run again before the next startConnect.
 */
package com.lanveria.android.push.mina;

import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgHead;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgType;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientPushAck;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientUpdateRead;
import com.lanveria.android.push.bean.LanveriaPushProto.PushMessage;
import com.lanveria.android.push.bean.LanveriaPushResultCodeProto.ResultCode;
import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import com.lanveria.android.push.utils.ConnectivityUtils;
import com.lanveria.android.push.utils.DeviceInfo;
import com.lanveria.android.push.utils.PrefsStore;
import com.lanveria.android.push.utils.PushConfig;
import com.lanveria.android.push.utils.PushLog;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class PushConnectionManager {
    private static final String TAG;
    private static PushConnectionManager _connectionManager;
    private NioSocketConnector _connector;
    private IoSession _session;
    private ConnectFuture _connectFuture;
    private ExecutorService _executor;
    private ExecutorService _taskExecutor = Executors.newSingleThreadExecutor();
    private HeartbeatKeepAliveFilter keepAliveFilter;
    private HeartbeatScheduler heartbeatScheduler = new HeartbeatScheduler();
    /**
     * Network tags: when currentClientKey differs from lastClientKey, the heartbeat range is reset
     * and the scheduler re-initialised.
     */
    private String lastClientKey = "";
    private String currentClientKey = "";

    private boolean isRunning = false;
    /**
     * Installed on the keep-alive filter by init; start and stop forward to the scheduler with the
     * current network tag.
     */
    private HeartbeatListener _heartBeatListener = new HeartbeatListener(){

        public void onHeartbeatStart() {
            PushLog.TaggedLogger.debug(PushConnectionManager.TAG);
            PushConnectionManager.this.startHeartbeat();
        }

        public void onHeartbeatStop() {
            PushLog.TaggedLogger.debug(PushConnectionManager.TAG);
            PushConnectionManager.this.stopHeartbeat();
            if (PushConnectionManager.this._session != null) {
                PushLog.TaggedLogger.debug(PushConnectionManager.TAG);
            }
        }

        public void onHeartbeatIdle() {
            PushLog.TaggedLogger
                    .debug(PushConnectionManager.TAG);
        }
    };

    /**
     * 当重连尝试次数达到最大的时候会返回true
     *
     * @param retryCount 尝试重连的次数
     * @param autoReconnect 为true时只等待15秒后继续重试
     */
    private boolean retryConnect(int retryCount,MinaEventListener callback,boolean autoReconnect) {
        // With autoReconnect the result is always false after a 15 s pause, so the connect loop
        // only ends once a connection succeeds.
        boolean result = false;
        if (autoReconnect) {
            sleepBeforeRetry(retryCount);
        } else {
            if (handleReconnectFailure(retryCount, callback)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Retry counts start at 1, so attempts 1 to 4 each sleep 15 s and attempt 5 gives up. That is
     * five attempts with about 60 s of waiting plus each connect timeout.
     */
    private boolean handleReconnectFailure(int retryCount,MinaEventListener callback) {
        // 最大尝试次数MAX_RETRY_TIME为5次
        if (retryCount == MAX_RETRY_TIME) {
            PushLog.TaggedLogger.debug(TAG);
            if (callback != null) {
                callback.onConnectFailed();
            }
            // Shutting down and clearing the executor makes isConnecting report false, so a later
            // startConnect can begin a fresh attempt.
            if (this._executor != null) {
                this._executor.shutdown();
                this._executor = null;
            }
            // 当尝试次数达到最大值的时候，返回true
            return true;
        } else {
            PushLog.TaggedLogger.debug(TAG, DeviceInfo.getCurrentTime()
                    + " : reconnect fail this time, after 15s begin to "
                    + (retryCount + 1) + " retry.....");
            // An interrupt cuts the wait short and is only logged, so the next attempt starts at
            // once.
            try {
                Thread.sleep(15L * 1000);
                PushLog.TaggedLogger.debug(TAG);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            return false;
        }
    }

    // 每次重连尝试前睡眠15秒钟
    private void sleepBeforeRetry(int retryCount) {
        PushLog.TaggedLogger.debug(TAG);
        try {
            Thread.sleep(15L * 1000);
            PushLog.TaggedLogger.debug(TAG);
        } catch (InterruptedException e1) {

            e1.printStackTrace();
        }
    }

    private FutureTask<Boolean> buildConnectTask(final boolean autoReconnect) {

        FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new Callable<Boolean>() {

            public Boolean call() {
                //是否重新连接成功
                boolean isConnectSuccessful = false;
                int retryCount = 0;
                PushLog.TaggedLogger.debug(TAG);
                PushLog.debug("!is_connect_successful =  "
                        + !isConnectSuccessful);
                // Requires init to have installed a PushClientHandler. The listener is read once,
                // so a later setCallback does not reach an attempt already running.
                MinaEventListener callback = ((PushClientHandler) PushConnectionManager.this._connector.getHandler()).getListener();
                while(true){
                    retryCount++;
                    try {

                        // A failed connection surfaces as a RuntimeIoException from
                        // ConnectFuture.getSession and lands in the catch below.
                        connectSocket();
                        PushLog.debug("null == session :"+(PushConnectionManager.this._session ==null));
                        PushLog.debug("session.isConnected() :"+PushConnectionManager.this._session.isConnected());
                        // A session that is not connected without an exception loops straight back
                        // to another attempt with no pause.
                        if (isSessionActive()) {
                            // 连接成功，跳出循环
                            onConnected(retryCount, isConnectSuccessful,callback);
                            break;
                        }
                    } catch (RuntimeIoException e) {
                        PushLog.error("RuntimeIoException e = "+e.toString());
                        if (retryConnect(retryCount,callback,autoReconnect)) {
                            break;
                        }
                    }
                }
                // The task result is true whether it connected or gave up; callers learn the
                // outcome only through the listener.
                return true;
            }
        });
        return futureTask;

    }

    /**
     * Runs on the executor thread: shutdown lets this running task finish, and nulling the field
     * ends the connecting state before the login request is written and onConnectSucceed fires.
     */
    private void onConnected(int retryCount, boolean isConnectSuccessful,MinaEventListener callback) {
        PushLog.TaggedLogger.debug(TAG);
        //最后设置正在连接状态为false
        this._executor.shutdown();
        this._executor = null;
        // 发送登录包
        PushMessage login = PushClientHandler.buildMessage(ClientMsgType.CMT_LOGIN_REQ, 0L);
        this._session.write(login);
        if (callback != null) {
            callback.onConnectSucceed();
        }

    }

    /**
     * Lazily creates the single instance; the second null check under the class lock stops two
     * racing callers from both constructing one.
     */
    public static PushConnectionManager getInstance() {
        if (_connectionManager == null) {

            synchronized (PushConnectionManager.class) {
                if (_connectionManager == null) {
                    _connectionManager = new PushConnectionManager();
                }
            }
        }

        return _connectionManager;
    }

    private void startHeartbeat() {
        this.heartbeatScheduler
                .scheduleHeartbeat(true, this.keepAliveFilter, this.currentClientKey);
    }


    private void updateClientKey() {
        // Without a stored context nothing is updated and the previous tag stays in use.
        if (PushConfig.contextRef != null) {
            this.currentClientKey = ConnectivityUtils
                    .getNetworkTag(PushConfig.contextRef.get());
            PushLog.TaggedLogger.debug(TAG);
            if (!currentClientKey.equals(lastClientKey)) {
                // A network change resets the range to 30 to 90 with step 20 before the scheduler
                // is re-initialised with the context and filter.
                this.heartbeatScheduler.setHeartbeatRange(30, 90, 20);
                this.heartbeatScheduler.onInit(PushConfig.contextRef.get(), this.keepAliveFilter);
                // The tag is written to preferences only when it differs from the stored one.
                if (!this.currentClientKey.equals(PrefsStore.getString(
                        PushConfig.contextRef.get(), PushConfig.currentNetworkTagKey, ""))) {
                    PrefsStore.saveString(PushConfig.contextRef.get(), PushConfig.currentNetworkTagKey, this.currentClientKey);
                }
                lastClientKey = currentClientKey;
            }
        }
    }

    private void connectSocket() {
        this._connectFuture = this._connector
                .connect(new InetSocketAddress("",
                        19999));

        // Blocks the executor thread until the connect completes or the 10 s connect timeout set
        // in init expires.
        this._connectFuture.awaitUninterruptibly();
        this._session = this._connectFuture.getSession();
    }

    /**
     * The executor exists only from startConnect until success, give-up or disconnect, so a live,
     * non-terminated executor means an attempt is under way.
     */
    private boolean isConnecting() {
        PushLog.debug("isMinaConnecting scheduledExecutorService ==null: "
                + (this._executor == null));

        boolean isMinaConnecting = false;
        if (this._executor != null) {
            if (!this._executor.isTerminated()) {
                isMinaConnecting = true;
            }
        }
        return isMinaConnecting;
    }

    /**
     * All three layers must agree: an active connector, a connected future and a connected
     * session.
     */
    private boolean isFullyConnected() {
        boolean isMinaConnected = false;

        if (this._connector != null && this._connector.isActive()) {

            if (this._connectFuture != null && this._connectFuture.isConnected()) {

                if (this._session != null && this._session.isConnected()) {
                    isMinaConnected = true;
                }
            }
        }
        return isMinaConnected;
    }

    public void sendMessage(PushMessage message)

    {
        PushLog.TaggedLogger.debug(TAG);
        // Messages sent while no session is connected are dropped without error or queueing.
        if ((this._session != null) && (this._session.isConnected())) {

            this._session.write(message);
            PushLog.debug("sendMessage Complete");
        }

    }

    public void setCallback(MinaEventListener callback) {
        if (this._connector != null && this._connector.getHandler() != null) {

            if (this._connector.getHandler() instanceof PushClientHandler) {
                ((PushClientHandler) this._connector.getHandler())
                        .setListener(callback);
            }

        }
    }

    public void sendReadReceipt(String clientid, long msgid) {
        PushLog.debug("notificationClickRequest clientId = " + clientid + " , msgid = " + msgid);

        ClientMsgHead head = ClientMsgHead.newBuilder().setType(ClientMsgType.CMT_UPDATE_READ)
                .setClientId(clientid).build();
        ClientUpdateRead notification = ClientUpdateRead.newBuilder().setMsgid(msgid).build();
        PushMessage message = PushMessage.newBuilder().setMessageHead(head)
                .setMessageBody(notification.toByteString()).build();
        sendMessage(message);
    }

    public void sendPushAck(String clientID, long msgid, ResultCode resultCode) {
        PushLog.debug("发送通知达到的反馈:" + resultCode.toString());

        ClientMsgHead head = ClientMsgHead.newBuilder().setType(ClientMsgType.CMT_PUSH_ACK)
                .setClientId(clientID).build();
        ClientPushAck notification = ClientPushAck.newBuilder().setMsgid(msgid).setResult(resultCode)
                .build();
        PushMessage message = PushMessage.newBuilder().setMessageHead(head)
                .setMessageBody(notification.toByteString()).build();
        sendMessage(message);
    }


    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void stopHeartbeat() {
        this.heartbeatScheduler
                .scheduleHeartbeat(false, this.keepAliveFilter, this.currentClientKey);
    }

    /**
     * Synchronized so two callers cannot both find no executor and launch parallel attempts.
     * Checks run in order: network, existing connection, attempt in progress; only then come
     * executor creation, the tag update and task submission.
     */
    public synchronized void startConnect(final boolean autoReconnect) {
        // With no context the network check is skipped and the attempt proceeds.
        if (PushConfig.contextRef != null) {
            boolean isNetworkOK = ConnectivityUtils.isNetworkAvailable(PushConfig.contextRef.get());
            if (!isNetworkOK) {
                PushLog.debug("check network , network is not ok, just return");
                return;
            }
        }

        if (isFullyConnected()) {
            PushLog.TaggedLogger.debug(TAG);
            return;
        }

        // 正在连接，应该等待
        if (isConnecting()) {
            PushLog.TaggedLogger.debug(TAG);
            return;
        }

        if (this._executor == null) {
            PushLog.TaggedLogger.debug(TAG);
            this._executor = Executors.newSingleThreadExecutor();
        }

        updateClientKey();

        FutureTask future = buildConnectTask(autoReconnect);

        this._executor.submit(future);
    }

    private static final int MAX_RETRY_TIME = 5;

    static {
        TAG = PushConnectionManager.class.getSimpleName();
    }

    private PushConnectionManager() {
    }

    /**
     * Does nothing once a connector exists; disconnect nulls it, so a later init builds a fresh
     * connector and filter chain.
     */
    public void init() {
        if (this._connector != null) {
            return;
        }

        PushLog.TaggedLogger.debug(TAG);
        this._connector = new NioSocketConnector();

        this._connector.setConnectTimeoutMillis(10000L);

        PushClientHandler clientHandler = new PushClientHandler();
        this._connector.setHandler(clientHandler);

        this._connector.addListener(new PushServiceListener(this));

        // The codec sits ahead of the heartbeat filter, so inbound bytes are decoded into
        // PushMessage objects before the keep-alive checks test their type.
        this._connector.getFilterChain()
                .addLast("codec",
                        new ProtocolCodecFilter(new PushCodecFactory()));

        // MINA's NOOP timeout handler takes no action when a heartbeat reply is overdue.
        this.keepAliveFilter = new HeartbeatKeepAliveFilter(
                new HeartbeatMessageFactory(), IdleStatus.READER_IDLE,
                KeepAliveRequestTimeoutHandler.NOOP,
                20, 20);
        this.keepAliveFilter.setHeartBeatListener(this._heartBeatListener);

        this._connector.getFilterChain().addLast("heartbeat",
                this.keepAliveFilter);
    }

    public void disconnect() {
        setRunning(true);
        PushLog.TaggedLogger.debug(TAG);
        if ((this._session != null) && (this._session.isConnected())) {

            // close(true) closes at once without waiting for queued writes to flush.
            this._session.close(true);
        }
        if (this._connectFuture != null) {
            //ConnectFuture已经连接上
            if (this._connectFuture.isConnected()) {
                this._connectFuture.cancel();
            }
        }

        if (this._connector != null) {
            if (!this._connector.isDisposed()) {
                this._connector.dispose();
            }
        }

        if (this._executor != null) {
            this._executor.shutdown();
            this._executor = null;
        }

        PushLog.debug("disconnect scheduledExecutorService ==null: "
                + (this._executor == null));
        // Clearing the key stops HeartbeatMessageFactory from producing or recognizing heartbeats
        // until the key is set again.
        PushConfig.trueKey = "";
        this._session = null;
        this._connectFuture = null;
        // With the connector nulled, init must run again before startConnect, because its task
        // reads the connector's handler.
        this._connector = null;
    }


    public boolean isSessionActive() {
        return (this._session != null) && (this._session.isConnected());
    }

}
