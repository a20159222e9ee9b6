/*
 * Schedules, cancels and shows match start reminders. `setAlarmMgr` sets an alarm that later
 * broadcasts START to `MatchBroadCastReceiver`, which calls `showNotify`. `deleteNotify` cancels
 * that alarm by the same request id. Scheduling and cancelling use `AppActivity.getInstance()` as
 * the context, so that activity must exist.
 */
package com.lanveria.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lanveria.common.Log;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.lordland.sina.Game;
import com.lanveria.lordland.sina.R;

public class MatchNotify {
	private static MatchNotify mMatchNotify;
	private String getMatchName(Intent intent) {
		String name = intent.getStringExtra("kMatchName");
		return name;
	}
	/**
	 * Joins the signup string, the match name and the game-start string; a missing `kMatchName`
	 * extra puts the text "null" in the middle.
	 */
	private String getContent(Context mContext,Intent intent) {
		String text = mContext.getResources().getString(R.string.signup) + getMatchName(intent) + mContext.getResources().getString(R.string.gamestart);
		return new String(text);
	}
    public static MatchNotify getInstance(){
    	if(mMatchNotify==null){
    		mMatchNotify= new MatchNotify();
    	}
    	return mMatchNotify;
    }
	private void logNotify(String string){
		Log.d("lanveria", "MatchNotify  logNotify:log " + string);
	}
	public void deleteNotify(int requestId){
		logNotify(requestId+" deleteNotify");
		 // Action, receiver class and requestId must match setAlarmMgr's so the same PendingIntent
		 // is found. Extras play no part in that match.
		 Intent intent = new Intent("com.lanveria.lordland.sina.START").setClass(AppActivity.getInstance(), MatchBroadCastReceiver.class);
         //构造一个pendingIntent
         PendingIntent pi = PendingIntent.getBroadcast(AppActivity.getInstance(), requestId, intent, PendingIntent.FLAG_IMMUTABLE);
 		AlarmManager am = (AlarmManager)AppActivity.getInstance().getSystemService(Context.ALARM_SERVICE);
         am.cancel(pi);
         // Cancelling the PendingIntent itself also drops it from the system, so it is not reused
         // later.
         pi.cancel();
	}
	/**
	 * `time` is a delay in seconds from now: for example, 90 becomes now plus 90000 ms.
	 */
	public void setAlarmMgr(int time, int requestId, String name) {
		logNotify("MatchNotify setAlarmMgr "+requestId+" "+name+" "+time);
		AlarmManager am = (AlarmManager)AppActivity.getInstance().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("com.lanveria.lordland.sina.START").setClass(AppActivity.getInstance(), MatchBroadCastReceiver.class);
        intent.putExtra("kMatchName", name);
		// `FLAG_UPDATE_CURRENT` lets a reschedule with the same request id replace the stored
		// match name.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(AppActivity.getInstance(), requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    	// `RTC_WAKEUP` fires even if the device is asleep; setting an alarm again with the same
    	// PendingIntent replaces the earlier one.
    	am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time*1000L, pendingIntent);
	}
	public void showNotify(Context context,Intent intent){
		logNotify("showNotify");
    	String title = context.getResources().getString(R.string.by_app_name);
        // A channel is required from API 26; creating one that already exists under the id "match"
        // just updates its name.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel("match", title, NotificationManager.IMPORTANCE_DEFAULT));
        }
    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "match");  
    	mBuilder.setContentTitle(title);  
    	String content=getContent(context, intent);
    	mBuilder.setContentText(content);  
    	mBuilder.setSmallIcon(R.drawable.icon);
        // A tap opens the game with the START action, which Game reports as a notification click.
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent("com.lanveria.lordland.sina.START")
                .setClass(context, Game.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE));
    	Notification notification = mBuilder.getNotification(); 
    	// Auto-cancel removes the notification once it is tapped.
    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is fixed, so each new match notification replaces the previous one.
        manager.notify(R.drawable.push, notification);
		
	}
}
