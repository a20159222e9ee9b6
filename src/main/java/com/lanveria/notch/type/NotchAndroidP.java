/*
 * Reads the notch from the platform's DisplayCutout in the decor view's root insets, and switches
 * whether the window may lay out into the cut-out area.
 */
package com.lanveria.notch.type;

import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.Window;
import android.view.WindowManager;

/**
 * API 28 and up: the platform's display cut-out.
 */
public class NotchAndroidP implements NotchInterface
{
    private DisplayCutout cutout(Window window)
    {
        // getRootWindowInsets is null until the decor view is attached, so before that isNotch
        // gives false and getNotchHeight gives 0.
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    @Override
    public boolean isNotch(Window window)
    {
        return cutout(window) != null;
    }

    @Override
    public int getNotchHeight(Window window)
    {
        DisplayCutout cutout = cutout(window);
        // The height is the cut-out's safe inset at the top, in pixels; a notch on another edge
        // does not count here.
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }

    @Override
    public void setNotchEnable(Window window, boolean enable)
    {
        WindowManager.LayoutParams lp = window.getAttributes();
        // SHORT_EDGES lets content extend into the cut-out on the short edges, while DEFAULT
        // leaves the choice to the system.
        lp.layoutInDisplayCutoutMode = enable ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        // The changed params take effect only once they are set back on the window.
        window.setAttributes(lp);
    }

    @Override
    public void init()
    {
    }
}
