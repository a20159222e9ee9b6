/*
 * Picks an account plugin for each request from GodSDK's ACCOUNT roles, read afresh on each call
 * so the plugins of the latest initSDK are used. It either forwards the call with the account
 * listener or, when no plugin fits or the plugin lacks the feature, posts a failure to that
 * listener on the main thread. Queries such as isLogined answer false when no plugin matches.
 * Special methods are found by reflection on the plugin's class. Set the listener before
 * requesting, since plugins get whichever listener is set at the time of the call.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.protocol.AccountPluginProtocol;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Account front-end: each request goes to the account plugin with the given login tag (an empty
 * tag means the default one). The plugins report to the listener set here.
 */
public class GodSDKAccount {
    /**
     * Created lazily by getInstance under the class lock, one per process.
     */
    private static GodSDKAccount instance;

    /**
     * Handed to plugins on each request and read again by report when its posted task runs, so a
     * change in between takes effect there.
     */
    private AccountListener mAccountListener;

    private GodSDKAccount() {
    }

    public static synchronized GodSDKAccount getInstance() {
        if (instance == null) {
            instance = new GodSDKAccount();
        }
        return instance;
    }

    public void setAccountListener(AccountListener accountListener) {
        mAccountListener = accountListener;
    }

    /**
     * The front-ends log through GodSDK's debugger, switched by GodSDK.setDebugMode.
     */
    public void setDebugMode(boolean debugMode) {
    }

    /**
     * A copy from GodSDK in configuration order, so iterating it needs no lock.
     */
    private List<AccountPluginProtocol> getPlugins() {
        return GodSDK.getInstance().getPlugins(PluginType.ACCOUNT);
    }

    private AccountPluginProtocol getPlugin(String loginTag) {
        for (AccountPluginProtocol plugin : getPlugins()) {
            // An empty or null tag matches the first plugin; otherwise the first plugin with an
            // equal tag wins, so duplicate tags resolve to the earliest.
            if (TextUtils.isEmpty(loginTag) || plugin.getLoginTag().equals(loginTag)) {
                return plugin;
            }
        }
        // Every miss is logged as an error, including getDefaultLoginTag when no account plugin is
        // started.
        GodSDK.getInstance().getDebugger().e("GodSDKAccount: no account plugin for login tag " + loginTag);
        return null;
    }

    public Set<String> getSupportLoginTags() {
        // LinkedHashSet keeps configuration order and drops duplicate tags.
        Set<String> tags = new LinkedHashSet<String>();
        for (AccountPluginProtocol plugin : getPlugins()) {
            tags.add(plugin.getLoginTag());
        }
        return tags;
    }

    /**
     * The first configured login tag, "" with no account plugin.
     */
    public String getDefaultLoginTag() {
        // An empty tag selects the first plugin.
        AccountPluginProtocol plugin = getPlugin("");
        return plugin == null ? "" : plugin.getLoginTag();
    }

    /**
     * True when any plugin needs the float view; show and hide act only on those plugins.
     */
    public boolean isFloatViewRequired() {
        for (AccountPluginProtocol plugin : getPlugins()) {
            if (plugin.isFloatViewRequired()) {
                return true;
            }
        }
        return false;
    }

    public void showFloatView(Activity activity) {
        for (AccountPluginProtocol plugin : getPlugins()) {
            if (plugin.isFloatViewRequired()) {
                plugin.showFloatView(activity);
            }
        }
    }

    public void hideFloatView(Activity activity) {
        for (AccountPluginProtocol plugin : getPlugins()) {
            if (plugin.isFloatViewRequired()) {
                plugin.hideFloatView(activity);
            }
        }
    }

    /**
     * An unknown tag counts as not logged in.
     */
    public boolean isLogined(Activity activity, String loginTag) {
        AccountPluginProtocol plugin = getPlugin(loginTag);
        return plugin != null && plugin.isLogined(activity);
    }

    public boolean isSupportSwitchAccount(String loginTag) {
        AccountPluginProtocol plugin = getPlugin(loginTag);
        return plugin != null && plugin.isSupportSwitchAccount();
    }

    public boolean isSupportLogout(String loginTag) {
        AccountPluginProtocol plugin = getPlugin(loginTag);
        return plugin != null && plugin.isSupportLogout();
    }

    public void requestLogin(Activity activity, String loginTag) {
        AccountPluginProtocol plugin = getPlugin(loginTag);
        if (plugin != null) {
            plugin.login(activity, mAccountListener);
        } else {
            // With no plugin the listener gets onLoginFailed with LOGIN_FAILED and the tag as
            // requested.
            report(CallbackStatus.AccountStatus.LOGIN_FAILED, loginTag);
        }
    }

    public void requestLogout(Activity activity, String loginTag) {
        AccountPluginProtocol plugin = getPlugin(loginTag);
        if (plugin == null) {
            report(CallbackStatus.AccountStatus.LOGOUT_FAILED, loginTag);
        } else if (!plugin.isSupportLogout()) {
            // Reports the plugin's own tag, so a request with an empty tag comes back with the
            // resolved one.
            report(CallbackStatus.AccountStatus.LOGOUT_NOT_SUPPORT, plugin.getLoginTag());
        } else {
            plugin.logout(activity, mAccountListener);
        }
    }

    /**
     * Logs out of every account plugin.
     */
    public void requestLogout(Activity activity) {
        // Each plugin goes through the single-tag request, so one that cannot log out gets its own
        // LOGOUT_NOT_SUPPORT report.
        for (AccountPluginProtocol plugin : getPlugins()) {
            requestLogout(activity, plugin.getLoginTag());
        }
    }

    public void requestSwitchAccount(Activity activity, String loginTag) {
        AccountPluginProtocol plugin = getPlugin(loginTag);
        // A missing plugin and one that cannot switch both report SWITCH_ACCOUNT_NOT_SUPPORT with
        // the tag as requested.
        if (plugin == null || !plugin.isSupportSwitchAccount()) {
            report(CallbackStatus.AccountStatus.SWITCH_ACCOUNT_NOT_SUPPORT, loginTag);
        } else {
            plugin.switchAccount(activity, mAccountListener);
        }
    }

    /**
     * Whether the plugin with this login tag has a public method(Map, SpecialMethodListener).
     */
    public boolean isSupportMethod(String loginTag, String methodName) {
        // An unknown tag gives false, since findMethod returns null for a null plugin.
        return findMethod(getPlugin(loginTag), methodName) != null;
    }

    /**
     * Calls the plugin's public method(Map, SpecialMethodListener); null when it has none or fails.
     */
    public Object callSpecialMethod(String loginTag, String methodName, Map<String, Object> params, SpecialMethodListener listener) {
        AccountPluginProtocol plugin = getPlugin(loginTag);
        Method method = findMethod(plugin, methodName);
        if (method == null) {
            return null;
        }
        try {
            // Runs on the caller's thread; an exception thrown by the method arrives wrapped in
            // InvocationTargetException and is caught here with access and argument errors.
            return method.invoke(plugin, params, listener);
        } catch (Exception e) {
            GodSDK.getInstance().getDebugger().e("GodSDKAccount callSpecialMethod " + methodName + " failed", e);
            return null;
        }
    }

    private static Method findMethod(Object plugin, String methodName) {
        if (plugin == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included, whose parameter types
            // are exactly Map and SpecialMethodListener.
            return plugin.getClass().getMethod(methodName, Map.class, SpecialMethodListener.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Posting means the listener hears the failure only after the request method has returned.
     */
    private void report(final int code, final String loginTag) {
        GodSDK.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when it was posted; with no listener the failure
                // is dropped.
                if (mAccountListener == null) {
                    return;
                }
                CallbackStatus status = CallbackStatus.obtain();
                // Main and sub status carry the same code.
                status.setMainStatus(code);
                status.setSubStatus(code);
                status.setMsg("GodSDKAccount: " + code + " for login tag " + loginTag);
                // The code picks the callback: LOGIN_FAILED goes to onLoginFailed,
                // SWITCH_ACCOUNT_NOT_SUPPORT to onSwitchAccountFailed.
                if (code == CallbackStatus.AccountStatus.LOGIN_FAILED) {
                    mAccountListener.onLoginFailed(status, loginTag);
                } else if (code == CallbackStatus.AccountStatus.SWITCH_ACCOUNT_NOT_SUPPORT) {
                    mAccountListener.onSwitchAccountFailed(status, loginTag);
                } else {
                    // Any other code, here LOGOUT_FAILED or LOGOUT_NOT_SUPPORT, goes to
                    // onLogoutFailed.
                    mAccountListener.onLogoutFailed(status, loginTag);
                }
            }
        });
    }
}
