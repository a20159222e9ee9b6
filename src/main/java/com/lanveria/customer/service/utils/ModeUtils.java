package com.lanveria.customer.service.utils;

import android.content.Context;

/**
 * Whether a report names the player by the time of the game instead of by the player's ID.
 */
public class ModeUtils {
    private static boolean timeMode = false;

    public static boolean isModeEnabled(Context context) {
        return timeMode;
    }

    public static boolean isTimeMode(Context context) {
        return isModeEnabled(context);
    }
}
