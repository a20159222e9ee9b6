/*
 * Forwards home and back key events unchanged to LuaCallManager.onKeyDown, while exit ignores its
 * arguments and asks Utility to exit the app.
 */
package com.lanveria.common;

import com.lanveria.lordland.sina.LuaCallManager;
import com.lanveria.lordland.sina.Utility;

public class KeyDispose {
    
    public void home(String times, String down) {
        LuaCallManager.onKeyDown(times, down);
    }

    public void back(String times, String down) {
        LuaCallManager.onKeyDown(times, down);
    }
    
    public void exit(String times, String down) {
    	Utility.instance.exitApp();
    }
}
