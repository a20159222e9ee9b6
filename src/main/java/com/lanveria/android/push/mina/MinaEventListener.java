package com.lanveria.android.push.mina;

/**
 * Connection and session events of the push client, as LanveriaPushService listens to them.
 */
public interface MinaEventListener {

    /** Every connect attempt of a non-automatic connect failed. */
    void onConnectFailed();

    /** Connected; the login request is on its way. */
    void onConnectSucceed();

    void onReadIdle();

    void onSessionClosed();

    void onSessionCreated();

    /** A decoded PushMessage from the server. */
    void onMessageReceived(Object obj);

    void onMessageSent();

    /** An error in the session, after MINA logged it. */
    default void onException() {
    }
}
