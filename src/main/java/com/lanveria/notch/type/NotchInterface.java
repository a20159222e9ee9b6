package com.lanveria.notch.type;

import android.view.Window;

/**
 * A screen cut-out (notch) implementation for one kind of device.
 */
public interface NotchInterface
{
    boolean isNotch(Window window);

    int getNotchHeight(Window window);

    void setNotchEnable(Window window, boolean enable);

    void init();
}
