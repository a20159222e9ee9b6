package com.lanveria.lordland.sina;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the SMS store for the game.
 */
public class SmsContentObserver extends ContentObserver
{
    public SmsContentObserver(Context context, Handler handler)
    {
        super(handler);
    }
}
