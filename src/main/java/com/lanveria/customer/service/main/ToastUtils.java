/*
 * Builds and immediately shows an Android Toast with the given text and duration.
 */
package com.lanveria.customer.service.main;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void showToast(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
