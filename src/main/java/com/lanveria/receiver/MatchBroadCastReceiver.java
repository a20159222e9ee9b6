/*
 * Reacts only to the match START broadcast, such as the alarms `MatchNotify` schedules: it records
 * an event through `Umen` and posts the match notification.
 */
package com.lanveria.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanveria.thirdpart.umen.Umen;

public class MatchBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.lanveria.lordland.sina.START")) {
			Umen.event("match_push_show_notify");
			MatchNotify.getInstance().showNotify(context,intent);
		}

	}

}
