/*
 * Stand-in for the UC game SDK's entry point (cn.uc.gamesdk.UCGameSdk): the UC channel's sign-in,
 * billing and exit service, which is not served. It does no sign-in and takes no money:
 * - initSdk answers event 1 (init succeeded), or event 2 when a test's call to setInitError asked;
 * - login answers event 4 with a token only when one is given: by a test's call to setLoginToken or
 *   by the system property "ucsdk.login.token"; otherwise event 5 (not signed in);
 * - pay answers event 8 (unpaid) unless a test's own call to setPayResponse gave the next payment a
 *   paid result, then event 7 with that response (used once);
 * - exit answers event 16 (exit cancelled) unless a test's call to setExitConfirmed asked for 15.
 * Events go to the registered receivers' @Subscribe methods, posted on the main thread.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UCGameSdk {
    private static UCGameSdk sInstance;

    private final List<SDKEventReceiver> mReceivers = new ArrayList<SDKEventReceiver>();
    private boolean mInited;
    private String mInitError;
    private String mLoginToken = System.getProperty("ucsdk.login.token");
    private String mPayResponse;
    private boolean mExitConfirmed;
    private SDKParams mLastPayParams;

    public static synchronized UCGameSdk defaultSdk() {
        if (sInstance == null) {
            sInstance = new UCGameSdk();
        }
        return sInstance;
    }

    public synchronized void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (!mReceivers.contains(receiver)) {
            mReceivers.add(receiver);
        }
    }

    public synchronized void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        mReceivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        checkActivity(activity);
        if (mInitError != null) {
            post(2, mInitError);
            return;
        }
        mInited = true;
        post(1, null);
    }

    public void login(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        checkReady(activity);
        if (mLoginToken != null) {
            post(4, mLoginToken);
        } else {
            post(5, "not signed in");
        }
    }

    public void pay(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        checkReady(activity);
        mLastPayParams = params;
        if (mPayResponse != null) {
            Bundle bundle = new Bundle();
            bundle.putString("response", mPayResponse);
            mPayResponse = null;
            post(7, bundle);
        } else {
            post(8, "unpaid");
        }
    }

    public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkReady(activity);
        if (mExitConfirmed) {
            mExitConfirmed = false;
            post(15, "exit");
        } else {
            post(16, "continue");
        }
    }

    /** Makes the next inits fail with this description (null: they succeed). */
    public void setInitError(String desc) {
        mInitError = desc;
    }

    /** The account the next logins sign in (null: nobody is signed in). */
    public void setLoginToken(String token) {
        mLoginToken = token;
    }

    /** Marks the next payment paid with this response JSON (CP_ORDER_ID, ORDER_FINISH_TIME, ...). */
    public void setPayResponse(String responseJson) {
        mPayResponse = responseJson;
    }

    /** Makes the next exit confirmed instead of cancelled. */
    public void setExitConfirmed(boolean confirmed) {
        mExitConfirmed = confirmed;
    }

    /** The parameters of the last payment request. */
    public SDKParams getLastPayParams() {
        return mLastPayParams;
    }

    private void checkActivity(Activity activity) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException("no activity");
        }
    }

    private void checkReady(Activity activity) throws AliNotInitException, AliLackActivityException {
        checkActivity(activity);
        if (!mInited) {
            throw new AliNotInitException("UCGameSdk not initialised");
        }
    }

    private void post(final int event, final Object data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<SDKEventReceiver> receivers;
                synchronized (UCGameSdk.this) {
                    receivers = new ArrayList<SDKEventReceiver>(mReceivers);
                }
                for (SDKEventReceiver receiver : receivers) {
                    deliver(receiver, event, data);
                }
            }
        });
    }

    private static void deliver(SDKEventReceiver receiver, int event, Object data) {
        for (Method method : receiver.getClass().getDeclaredMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe == null || subscribe.event() != event) {
                continue;
            }
            try {
                method.setAccessible(true);
                if (method.getParameterTypes().length == 0) {
                    method.invoke(receiver);
                } else {
                    method.invoke(receiver, data);
                }
            } catch (Exception e) {
                throw new RuntimeException("UC event " + event + " failed", e);
            }
        }
    }
}
