/*
 * Receives account results, each with a CallbackStatus and a login tag, from the account plugins
 * and from GodSDKAccount when it cannot forward a request.
 */
package com.lanveria.godsdk.callback;

/**
 * 账号回调: every result carries the login tag of the account plugin that reports it.
 */
public interface AccountListener {
    /**
     * GodSDKAccount also calls this when no plugin matches the requested tag, passing that tag as
     * given.
     */
    public void onLoginSuccess(CallbackStatus status, String loginTag);

    public void onLoginFailed(CallbackStatus status, String loginTag);

    public void onLogoutSuccess(CallbackStatus status, String loginTag);

    /**
     * GodSDKAccount also calls this when no plugin matches, or with LOGOUT_NOT_SUPPORT when the
     * plugin cannot log out.
     */
    public void onLogoutFailed(CallbackStatus status, String loginTag);

    public void onSwitchAccountSuccess(CallbackStatus status, String loginTag);

    /**
     * GodSDKAccount calls this with SWITCH_ACCOUNT_NOT_SUPPORT when no plugin matches or the
     * plugin cannot switch accounts.
     */
    public void onSwitchAccountFailed(CallbackStatus status, String loginTag);

    public void onSDKLogout(CallbackStatus status, String loginTag);

    public void onSDKLogoutSuccess(CallbackStatus status, String loginTag);

    public void onSDKLogoutFailed(CallbackStatus status, String loginTag);

    public void onSDKSwitchAccount(CallbackStatus status, String loginTag);

    public void onSDKSwitchAccountSuccess(CallbackStatus status, String loginTag);

    public void onSDKSwitchAccountFailed(CallbackStatus status, String loginTag);
}
