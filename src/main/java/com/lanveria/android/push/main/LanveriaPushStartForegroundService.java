package com.lanveria.android.push.main;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanveria.android.push.utils.ResourceLookup;

/**
 * Started by LanveriaPushService right after its own startForeground(250, ...): it takes the same
 * notification id into the foreground and drops it again, which removes the notification while the
 * push service stays a foreground service (API 18 to 24).
 */
public class LanveriaPushStartForegroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder = new Notification.Builder(this);
        int drawable = ResourceLookup.getInstance(this).getDrawableId("lanveria_push_icon");
        if (drawable == -1) {
            drawable = ResourceLookup.getInstance(this).getDrawableId("ic_launcher");
        }
        if (drawable != -1) {
            builder.setSmallIcon(drawable);
        }
        startForeground(250, builder.build());
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }
}
