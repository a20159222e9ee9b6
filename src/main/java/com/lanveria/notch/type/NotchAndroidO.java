/*
 * Picks the notch implementation for API 26 and 27 devices by manufacturer and forwards every call
 * to it.
 */
package com.lanveria.notch.type;

import android.os.Build;
import android.view.Window;

/**
 * API 26 and 27: the notch is the vendor's; Huawei and Honor devices have their own API.
 */
public class NotchAndroidO implements NotchInterface
{
    /**
     * Set only by init, so init must run before the other methods, which would otherwise
     * dereference null.
     */
    private NotchInterface mVendor;

    @Override
    public void init()
    {
        // Upper-casing lets "Huawei" or "Honor" match as well; a null manufacturer becomes "" and
        // selects NotchDefault.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase();
        mVendor = maker.contains("HUAWEI") || maker.contains("HONOR") ? new NotchHuawei() : new NotchDefault();
        mVendor.init();
    }

    @Override
    public boolean isNotch(Window window)
    {
        return mVendor.isNotch(window);
    }

    @Override
    public int getNotchHeight(Window window)
    {
        return mVendor.getNotchHeight(window);
    }

    @Override
    public void setNotchEnable(Window window, boolean enable)
    {
        mVendor.setNotchEnable(window, enable);
    }
}
