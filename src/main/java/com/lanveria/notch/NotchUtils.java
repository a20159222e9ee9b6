/*
 * Chooses a notch strategy by Android version when the singleton is first created, then forwards
 * notch height queries and cutout enable requests to it. `getInstance` is the only way in, and it
 * runs `init` before returning, so `mNotchInterface` is set before `getNotchHeight` or
 * `setNotchEnable` can use it. After each `setNotchEnable` call it also sets full-screen system UI
 * flags on the window's decor view.
 */
package com.lanveria.notch;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import com.lanveria.notch.log.LogUtils;
import com.lanveria.notch.type.NotchAndroidO;
import com.lanveria.notch.type.NotchAndroidP;
import com.lanveria.notch.type.NotchDefault;
import com.lanveria.notch.type.NotchInterface;

public class NotchUtils {

    /**
     * Created on the first `getInstance` call and kept for the life of the process.
     */
    private static NotchUtils instance = null;

    /**
     * Strategy chosen by `init`; all notch queries and changes go through it.
     */
    private NotchInterface mNotchInterface;

    private NotchUtils(){}

    /**
     * Lazy creation runs `init` exactly once, together with construction, so later calls reuse the
     * same strategy.
     */
    public static NotchUtils getInstance(){
        if(instance == null){
            instance = new NotchUtils();
            instance.init();
        }
        return instance;
    }

    /**
     * Yields 0 whenever the strategy reports no notch, so callers can add the result to a top
     * offset without checking.
     */
    public int getNotchHeight(final Window window){
        LogUtils.d("NotchUtils.getNotchHeight");
        if (mNotchInterface.isNotch(window)){
            return mNotchInterface.getNotchHeight(window);
        }
        return 0;
    }

    public void hideSystemUi(final Window window){
        LogUtils.d("hideSystemUi");
        // API 19 and later gets sticky immersive mode, which hides the bars again after a swipe;
        // older versions fall back to low-profile mode.
        int flag = Build.VERSION.SDK_INT >= 19 ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LOW_PROFILE;
        flag = flag | View.STATUS_BAR_VISIBLE;
        window.getDecorView().setSystemUiVisibility(flag);
    }

    public void init(){
        LogUtils.d("NotchUtils.init");
        // The order of the checks matters: 28 must be tested before 26, or API 28+ devices would
        // get the Android O strategy.
        if (Build.VERSION.SDK_INT >= 28) {
            mNotchInterface = new NotchAndroidP();
        }else if (Build.VERSION.SDK_INT >= 26){
            mNotchInterface = new NotchAndroidO();
        }else {
            mNotchInterface = new NotchDefault();
        }
        mNotchInterface.init();
    }

    public void setNotchEnable(final Window window, final boolean enable){
        LogUtils.d("NotchUtils.setNotchEnable " + enable);
        // On API 28+ the notch check is put off until the decor view's first insets pass, instead
        // of running right away.
        if (Build.VERSION.SDK_INT >= 28) {
            window.getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    if (mNotchInterface.isNotch(window)) {
                        mNotchInterface.setNotchEnable(window, enable);
                    }
                    // Removing the listener makes the notch setup run only on the first insets
                    // dispatch.
                    window.getDecorView().setOnApplyWindowInsetsListener(null);
                    // Passing the insets on to the view's default handling lets normal layout go
                    // ahead.
                    return v.onApplyWindowInsets(insets);
                }
            });
        }else {
            if (mNotchInterface.isNotch(window)){
                mNotchInterface.setNotchEnable(window, enable);
            }
        }
        // This runs at once, so on API 28+ the UI flags are set before the deferred listener
        // fires.
        hideSystemUi(window);
    }
}
