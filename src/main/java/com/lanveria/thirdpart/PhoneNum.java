/*
 * Registers a listener for `HANDLER_PHONENUM_LOGIN`, and on login reports the device id and the
 * full model name to the Lua side under "PhoneNumLogin". `login` is the only method with a body
 * that does work; the other interface methods return 0.
 */
package com.lanveria.thirdpart;

import android.os.Build;

import com.lanveria.common.Log;
import com.lanveria.lordland.sina.HandMachine;
import com.lanveria.util.JSONUtil;
import com.lanveria.util.SimUtil;

import java.util.Map;
import java.util.TreeMap;

public class PhoneNum implements IThirdPartySdk {
    private static PhoneNum mInstance;
    public static PhoneNum instance() {
        if (mInstance == null) {
            mInstance = new PhoneNum();
        }
        return mInstance;
    }
    public void init() {
        HandMachine.getHandMachine().addEventListener(HandMachine.HANDLER_PHONENUM_LOGIN, new HandMachine.EventFunc() {
            @Override
            public void run(Object param) {
                login("PhoneNumLogin", null);
            }
        });
    }
    public void PhoneNumLogin() {
    }

    @Override
    public int friend(String methodName, String msg) {
        return 0;
    }

    @Override
    public int pay(String methodName, String msg) {
        return 0;
    }

    @Override
    public int logout(String methodName, String msg) {
        return 0;
    }

    @Override
    public int Share(String methodName, String msg) {
        return 0;
    }

    @Override
    public int login(String methodName, String msg) {
        // Unlike the guest login, the whole model string is kept: a null model becomes "Phone_"
        // and an empty one becomes "PhoneUser".
        String username = Build.MODEL;
        if( username == null) {
            username = "Phone_";
        }    
        if( username.isEmpty()) {
            username = "PhoneUser";
        }    
        Log.i("phoneNum", "phoneNum login name = " + username);
        // Sorted keys make the JSON field order fixed: "imei" first, then "name".
        Map<String, String> params = new TreeMap<String, String>();
        params.put("imei", SimUtil.getDeviceId());
        params.put("name", username);
        JSONUtil js = new JSONUtil(params);
        String jstr = js.toString();
        // The reply travels through the named Lua event; this method always returns 0.
        HandMachine.getHandMachine().luaCallEvent(methodName, jstr);
        return 0;
    }
}
