/*
 * Reports no notch and zero height, and ignores enable and init, for devices without notch
 * support.
 */
package com.lanveria.notch.type;

import android.view.Window;

/**
 * Devices with no notch support (before API 26).
 */
public class NotchDefault implements NotchInterface
{
    @Override
    public boolean isNotch(Window window)
    {
        return false;
    }

    @Override
    public int getNotchHeight(Window window)
    {
        return 0;
    }

    @Override
    public void setNotchEnable(Window window, boolean enable)
    {
    }

    @Override
    public void init()
    {
    }
}
