package com.lanveria.lordland.sina;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the SMS store for the game.
 */
public class SmsContentObserver extends ContentObserver
{
    private final Context mContext;

    public SmsContentObserver(Context context, Handler handler)
    {
        super(handler);
        mContext = context;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        super.onChange(selfChange);
    }
}
