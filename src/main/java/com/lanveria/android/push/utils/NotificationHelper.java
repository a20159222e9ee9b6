/*
 * Posts a push message as a system notification and updates the launcher badge. showNotification
 * is the entry point: it drops null input and any message whose type is not 1, and picks an icon
 * through getDrawable. It then builds with the platform Notification.Builder and a channel on API
 * 26 and later, or with NotificationCompat.Builder below that. Both show paths attach a
 * PendingIntent that starts LanveriaNotificationClickService with the whole message, bump the
 * shared MESSAGE_COUNT, set the badge from it, and then post under the message id.
 */
package com.lanveria.android.push.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import androidx.core.app.NotificationCompat;

import com.lanveria.android.push.R;
import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.main.LanveriaNotificationClickService;

/**
 * 本地通知栏显示消息
 */
public class NotificationHelper {

    /**
     * Intent extra key under which the click service receives the whole LanveriaPushMessage.
     */
    public static final String NOTIFICATION_MESSAGE = "message";
    /**
     * Running total of notifications shown in this process, pre-incremented before each badge
     * update so the first notification sets a badge of 1; as a plain static it starts at 0 in
     * every new process.
     */
    public static int MESSAGE_COUNT = 0;



    @TargetApi(26)
    private static void createChannelId(String channelId, NotificationManager manager) {
        String channelGroupId = "group";
        NotificationChannelGroup group = new NotificationChannelGroup(channelGroupId, "通知渠道组1");
        manager.createNotificationChannelGroup(group);

        NotificationChannel channel = new NotificationChannel(channelId, "通知渠道1", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLightColor(Color.GREEN);
        channel.setGroup(channelGroupId);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);

    }

    /**
     * The icon id serves as the small icon and, decoded to a Bitmap, as the large icon.
     * PRIORITY_HIGH has no effect from API 26 on, where the channel importance decides alerting;
     * showNotificationForO must still set the channel id before build().
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Notification.Builder getBuilder(Context context,LanveriaPushMessage msg, int drawableint){
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(drawableint)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), drawableint))
                .setContentTitle(msg.getTitle())
                .setContentText(msg.getContent())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH);
        return builder;
    }

    /**
     * Pre-26 builder with the same fields as getBuilder but PRIORITY_DEFAULT and no channel, which
     * devices below API 26 do not use.
     */
    private static NotificationCompat.Builder getCompatBuilder(Context context,LanveriaPushMessage msg, int drawableint){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(drawableint)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), drawableint))
                .setContentTitle(msg.getTitle())
                .setContentText(msg.getContent())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT);
        return builder;
    }

    /**
     * Looks up the icon in this order: drawable lanveria_push_icon, mipmap lanveria_push_icon, drawable
     * ic_launcher, mipmap ic_launcher, then the SDK's bundled default. -1 means the current step
     * found nothing.
     */
    private static int getDrawable(Context context){
        int drawableint = ResourceLookup.getInstance(context).getDrawableId("lanveria_push_icon");
        if (drawableint == -1) {
            drawableint = ResourceLookup.getInstance(context).getMipmapId("lanveria_push_icon");
        }
        if (drawableint == -1) {
            drawableint = ResourceLookup.getInstance(context).getDrawableId("ic_launcher");
        }

        if (drawableint == -1) {
            drawableint = ResourceLookup.getInstance(context).getMipmapId("ic_launcher");
        }

        if (drawableint == -1) {
            drawableint = R.drawable.lanveria_push_default_ic_launcher;
        }

        if (drawableint == -1) {
            PushLog.error("NotificationHelper showNormalNotification,drawable==-1,请配置名称为boyaa_push_icon或者ic_launcher的资源图片");
        }
        return drawableint;
    }



    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void showCompatNotification(Context context, NotificationCompat.Builder builder,LanveriaPushMessage message) {
        PushLog.debug("NotificationHelper.showNormalNotification(Context context, NotificationCompat.Builder builder,Intent intent, int msgid, int notifyId)");
        Intent intent = new Intent(context, LanveriaNotificationClickService.class);
        intent.putExtra(NOTIFICATION_MESSAGE, message);
        // The message id as request code gives each notification its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, (int) message.getMsgid(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        // 通过通知管理器来发起通知。
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();

        // The badge is set before notify because the reflection path writes the count into this
        // Notification object, which has to happen before it is posted.
        if ("XIAOMI".equals(Build.BRAND.trim().toUpperCase())) {
            BadgeHelper.setBadgeWithNotification(context, ++MESSAGE_COUNT,notification);
        } else {
            BadgeHelper.setBadge(context, ++MESSAGE_COUNT);
        }


        // Posting with an id already on screen replaces that notification rather than adding a
        // second one; the id is the message id narrowed to int.
        manager.notify((int) message.getMsgid(), notification);
    }

    public static void showNotification(Context context, LanveriaPushMessage msg) {
        PushLog.debug("NotificationHelper.showNormalNotification " + "msg = " + msg);
        if (context == null) {
            PushLog.error("NotificationHelper showNormalNotification,context==null,return");
            return;
        }

        if (msg == null) {
            PushLog.error("NotificationHelper showNormalNotification,msg==null,return");
            return;
        }

        // Only type 1 is displayed, the same value as PushConfig.typeAppMessage; other types are
        // logged at debug level and dropped.
        if(msg.getType()==1){
            int drawable = getDrawable(context);
            // Notification channels exist only from API 26, hence the platform builder with
            // setChannelId there and NotificationCompat below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                Notification.Builder builder = getBuilder(context,msg,drawable);
                showNotificationForO(context,builder,msg);
            }else {
                NotificationCompat.Builder builder = getCompatBuilder(context,msg,drawable);
                showCompatNotification(context,builder,msg);
            }
        }else {
            PushLog.debug("NotificationHelper.showNormalNotification " + "msg.getType = " +msg.getType()+"非文本消息当前版本无法处理");
        }

    }

    private static void showNotificationForO(Context context, Notification.Builder builder,LanveriaPushMessage message) {
        PushLog.debug("NotificationHelper.showNormalNotification(Context context, Notification.Builder builder,Intent intent, int msgid, int notifyId)");
        Intent intent = new Intent(context, LanveriaNotificationClickService.class);
        intent.putExtra(NOTIFICATION_MESSAGE, message);
        // With FLAG_UPDATE_CURRENT, a later message with the same id overwrites the extras of the
        // earlier PendingIntent; FLAG_IMMUTABLE stops the receiving side from filling in the
        // intent.
        PendingIntent pendingIntent = PendingIntent.getService(context, (int) message.getMsgid(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        // 通过通知管理器来发起通知。
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannelId("channel_first", manager);
        // Must match the id just created; on API 26 and later a notification posted to a channel
        // that does not exist is not shown.
        builder.setChannelId("channel_first");
        Notification notification = builder.build();
        if ("XIAOMI".equals(Build.BRAND.trim().toUpperCase())) {
            BadgeHelper.setBadgeWithNotification(context, ++MESSAGE_COUNT,notification);
        } else {
            BadgeHelper.setBadge(context, ++MESSAGE_COUNT);
        }
        manager.notify((int) message.getMsgid(), notification);
    }

}
