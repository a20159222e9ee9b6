package com.lanveria.godsdk;

import android.net.Uri;
import android.os.Build;

import com.lanveria.common.Log;
import com.lanveria.customer.service.main.LanveriaCustomerServiceCallBack;
import com.lanveria.customer.service.main.LanveriaCustomerServiceManager;
import com.lanveria.lordland.sina.AppGame;
import com.lanveria.lordland.sina.Game;
import com.lanveria.lordland.sina.LuaCallManager;
import com.lanveria.lordland.sina.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared entry point to the customer service manager. init sets up the environment and
 * onEnterKefuSys opens the chat.
 */
public class KefuFeedbackSys {
    private static KefuFeedbackSys instance;
    private boolean hasInit = false;
    private int callbackId;

    /**
     * Created lazily without locking, so the first call should come from a single thread.
     */
    public static KefuFeedbackSys getInstance() {
        if (instance == null) {
            instance = new KefuFeedbackSys();
        }
        return instance;
    }


    /**
     * The callback is registered before setEnvParams so it is already in place for anything that
     * call reports, and for the unread count asked for after it. hasInit becomes true even when
     * uInfo fails to parse.
     */
    public void init(final String uInfo) {
        hasInit = true;

        LanveriaCustomerServiceManager.getInstance().setLanveriaCustomerServiceCallBack(new LanveriaCustomerServiceCallBack() {
            //参数：获取到的未读消息数
            public void onGetUnreadMsgNum(int num) {
                LuaCallManager.getInstance().getUnreadMsg(num);
                Log.d("KefuFeedbackSys", "onGetUnreadMsgNum num=" + num);
            }

            public void onGetDynamicInfo(String msg) {
                Log.d("KefuFeedbackSys", "onGetDynamicInfo=msg=" + msg);
            }

            public void onError(int code, String msg) {
                Log.d("KefuFeedbackSys", "onError code=" + code + ";msg=" + msg);
            }
        });
        // If uInfo is not valid JSON, the catch leaves configObj empty and "{}" is still passed to
        // setEnvParams. Keys missing from uInfo fall back to the literal defaults below.
        JSONObject configObj = new JSONObject();
        try {
            JSONObject uInfoObj = new JSONObject(uInfo);
            String gameid = uInfoObj.optString("game_id", "4");
            String siteid = uInfoObj.optString("site_id", "107");
            String uid = uInfoObj.optString("uid", "0");
            configObj.put("gameId", gameid);
            configObj.put("siteId", siteid);
            configObj.put("stationId", uid);
            configObj.put("model", "official");
            configObj.put("ssl", true);
            configObj.put("abroad", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("onEnterKefuSys----------init----", configObj.toString());
        LanveriaCustomerServiceManager.getInstance().setEnvParams(Game.getInstance(), configObj.toString());
        // the station's unread count goes to the callback above
        LanveriaCustomerServiceManager.getInstance().getOfflineMsgNum();

    }


    public void onEnterKefuSys(final String data) {

        // The work is posted to the UI thread, so this method returns before enterChat runs. A
        // parse error there is only printed, and the chat is not opened.
        Game.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                JSONObject uInfoObj = null;
                try {
                    uInfoObj = new JSONObject(data);
                    String uid = uInfoObj.optString("uid", "");
                    String user_name = uInfoObj.optString("user_name", "");
                    String icon_url = uInfoObj.optString("icon_url", "");
                    String isVip = uInfoObj.optString("is_vip", "");
                    String vipLevel = uInfoObj.optString("vip_level", "");
                    String account_type = uInfoObj.optString("account_type", "");
                    String client = uInfoObj.optString("client", "");
                    // Sizes that are missing default to 720 and 1280, which gives screen
                    // "720*1280".
                    int pix_w = uInfoObj.optInt("pix_w", 720);
                    int pix_h = uInfoObj.optInt("pix_h", 1280);
                    JSONObject Obj = new JSONObject();
                    // role carries the is_vip string. Every missing string field is sent as an
                    // empty string.
                    Obj.put("role", isVip);
                    Obj.put("avatarUri", Uri.parse(icon_url));
                    Obj.put("nickname", user_name);
                    Obj.put("vipLevel", vipLevel);
                    Obj.put("gameName", Game.getInstance().getResources().getString(R.string.by_app_name));
                    Obj.put("accountType", account_type);
                    Obj.put("client", client);
                    Obj.put("userID", uid);
                    Obj.put("screen", String.format("%d*%d", pix_w,pix_h));
                    Obj.put("gameVersion", AppGame.versionName);
                    Obj.put("OSVersion", android.os.Build.VERSION.RELEASE);
                    Log.d("onEnterKefuSys---", Obj.toString());

                    LanveriaCustomerServiceManager.getInstance().enterChat(Game.getInstance(), Obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }



}
