/*
 * Handles notch support through vendor classes loaded by reflection: a has-notch check, a size
 * query and a flag change on the window's layout params. Each call does its own lookup, so nothing
 * is cached between calls. If a vendor class or method is missing, the check returns false and the
 * height returns 0 rather than throwing. `init` has nothing to set up.
 */
package com.lanveria.notch.type;

import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class NotchHuawei implements NotchInterface {

    private static final String TAG = NotchHuawei.class.getName();

    /**
     * 是否有刘海屏
     */
    @Override
    public boolean isNotch(Window window) {
        // False is the default, so any failed lookup or call reports no notch.
        boolean ret = false;
        try {
            ClassLoader cl = window.getContext().getClassLoader();
            // Looked up through the window context's class loader, so on devices without the
            // vendor class this throws and is caught below.
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            // get the hasNotchInScreen method
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // invoke hasNotchInScreen to check whether there is notch on the screen
            ret = (Boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getNotchHeight ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "getNotchHeight NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "getNotchHeight Exception");
        } finally {
            // Returning from `finally` gives `ret` on every path, including after an exception.
            return ret;
        }
    }

    /**
     * 刘海屏高度
     *
     * @return 刘海屏高度
     */
    @Override
    public int getNotchHeight(Window window) {
        // A zero pair is the default, so a failed lookup gives a height of 0.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = window.getContext().getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            //get the method of getNotchSize in HwNotchSizeUtil class, in order to get notch's size
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // `getNotchSize` is static, so the receiver passed to `invoke` is ignored.
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getNotchHeight ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "getNotchHeight NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "getNotchHeight Exception");
        } finally {
            // Index 1 of the returned pair is used as the height; for example, a result of {120,
            // 80} gives 80.
            return ret[1];
        }
    }

    /**
     * 设置刘海屏全屏显示FullScreenDisplay
     */
    @Override
    public void setNotchEnable(Window window, boolean enable) {
        // A null window is skipped silently.
        if (window != null) {
            try {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
                Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
                // The vendor wrapper is built around the window's current layout params, and the
                // flag is added or cleared through it.
                Object layoutParamsExObj = con.newInstance(layoutParams);
                if (enable) {
                    Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
                    /**
                     * 全屏显示: 0x00010000  默认不全屏：0x00000000
                     */
                    method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
                } else {
                    // 默认不全屏：0x00000000
                    Method method = layoutParamsExCls.getMethod("clearHwFlags", int.class);
                    method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
                }
            } catch (Exception e) {
                // A failure is only printed; the window is left as it was.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void init() {

    }

    /**
     * Vendor flag bit passed to both `addHwFlags` and `clearHwFlags`.
     */
    public static final int FLAG_NOTCH_SUPPORT = 0x00010000;
}
