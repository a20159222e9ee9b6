/*
 * Declares what one account plugin must offer: its tag, the user id and sign-in state, whether
 * logout, switching accounts and the floating view are supported, and login, logout and switch
 * actions whose results go to the AccountListener passed in.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.AccountListener;

/**
 * Account role of a plugin, found by its login tag.
 */
public interface AccountPluginProtocol {
    public String getLoginTag();

    public String getUserID(Activity activity);

    public boolean isLogined(Activity activity);

    public boolean isSupportLogout();

    public boolean isSupportSwitchAccount();

    public boolean isFloatViewRequired();

    public void showFloatView(Activity activity);

    public void hideFloatView(Activity activity);

    public void login(Activity activity, AccountListener accountListener);

    public void logout(Activity activity, AccountListener accountListener);

    public void switchAccount(Activity activity, AccountListener accountListener);
}
