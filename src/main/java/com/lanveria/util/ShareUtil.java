package com.lanveria.util;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.lanveria.common.ScreenShot;
import com.lanveria.lordland.sina.AppGame;
import com.lanveria.lordland.sina.LuaCallManager;
import com.lanveria.lordland.sina.Utility;

/**
 * Shares a part of the game screen: the area is saved as a picture and handed to the QQ share;
 * Lua learns through LuaCallManager.onSendFeed whether it was handed on (1) or not (0).
 */
public class ShareUtil
{
    public static void creatShareBmp(String event, Bundle bundle, int x, int y, int w, int h)
    {
        Bitmap bmp = ScreenShot.createMatchBitmapFromGLSurface(x, y, w, h);
        String dir = AppGame.getInstance().mImagePath + "sns_share";
        if (bmp == null || !SDUtil.saveBitmap(AppGame.getInstance(), dir, event, bmp))
        {
            LuaCallManager.onSendFeed(0);
            return;
        }
        Utility.instance.shareToQQ(1, bundle.getString("title"), bundle.getString("comment"),
                bundle.getString("url"), dir + "/" + event + ".png");
        LuaCallManager.onSendFeed(1);
    }
}
