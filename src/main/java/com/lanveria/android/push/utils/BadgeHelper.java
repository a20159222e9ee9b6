/*
 * Sets the unread-count badge on this app's launcher icon by choosing, from Build.BRAND, one of
 * several launcher-specific mechanisms: a broadcast intent, a content-provider insert or call, or
 * reflection on a Notification. setBadge is the entry point for most brands and routes to a
 * private setter. setBadgeWithNotification covers the one brand whose count travels inside the
 * Notification itself. Most setters ask getLauncherActivityName for the launcher class, check with
 * canResolveBroadcast that a receiver exists before sending, and catch and log their own
 * exceptions. The static queryHandler is shared across calls and created lazily on the main
 * thread.
 */
package com.lanveria.android.push.utils;

import android.app.Notification;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class BadgeHelper {

    /**
     * Created once, on the main thread, by setSonyBadgeViaProvider and reused after that;
     * insertSonyBadge dereferences it, so it may only run after that creation step.
     */
    private static AsyncQueryHandler queryHandler;

    /**
     * Resolves this package's ACTION_MAIN/CATEGORY_LAUNCHER activity and returns its class name,
     * which the badge protocols pair with the package name to pick the icon. The query is limited
     * to this package by setPackage. A MATCH_DEFAULT_ONLY lookup is tried first and, if nothing
     * matches, repeated with no flags so that activities lacking CATEGORY_DEFAULT are found too.
     */
    public static String getLauncherActivityName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
            intent.setPackage(context.getPackageName());
        }
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            resolveInfo = packageManager.resolveActivity(intent, 0);
        }
        // If neither lookup finds an activity, resolveInfo is still null here and the dereference
        // throws NullPointerException to the caller.
        return resolveInfo.activityInfo.name;
    }

    /**
     * startInsert hands the insert to the handler's worker thread and returns at once; token 0 and
     * a null cookie suffice because the anonymous handler overrides no completion callback.
     */
    private static void insertSonyBadge(ContentValues contentValues) {
        queryHandler.startInsert(0, null, Uri.parse("content://com.sonymobile.home.resourceprovider/badge"), contentValues);
    }


    /**
     * The brand is trimmed and upper-cased before the switch, so a value reported in lower case or
     * with stray spaces still hits its label. Any brand not listed, including the one handled by
     * setBadgeWithNotification, goes to setDefaultBadge.
     */
    public static void setBadge(Context context, int count) {
        switch (Build.BRAND.trim().toUpperCase()) {
            case "HUAWEI":
            case "HONOR":
                setHuaweiBadge(context,count);
                return;
            case "NOVA":
                setNovaBadge(context, count);
                return;
            case "SAMSUNG":
            case "LG":
                setSamsungBadge(context, count);
                return;
            case "SONY":
                setSonyBadge(context, count);
                return;
            case "VIVO":
                setVivoBadge(context, count);
                return;
            case "OPPO":
                setOppoBadge(context, count);
                return;
            case "ZUK":
                setZukBadge(context, count);
                return;
            case "HTC":
                setHtcBadge(context, count);
                return;
            default:
                setDefaultBadge(context,count);
        }
    }

    /**
     * The count is written into the given Notification object, so callers must invoke this before
     * posting that notification; the context argument is not used.
     */
    public static  void setBadgeWithNotification(Context context, int count, Notification notification){
        setXiaomiBadge(context, count,notification);

    }

    /**
     * Blocking insert through the application's ContentResolver, used off the main thread instead
     * of the async handler.
     */
    private static void insertSonyBadgeViaResolver(Context context, ContentValues contentValues) {
        context.getApplicationContext().getContentResolver().insert(Uri.parse("content://com.sonymobile.home.resourceprovider/badge"), contentValues);
    }

    /**
     * True when at least one receiver is registered for the intent; setters use it to turn a
     * missing receiver into a logged failure, or in setOppoBadge to choose the provider fallback.
     */
    public static boolean canResolveBroadcast(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        return (list != null) && (list.size() > 0);
    }

    /**
     * Clears by setting count 0 through setBadge. For the brand checked here nothing is done,
     * since its badge path needs a Notification to carry the count and none is available.
     */
    public static void clearBadge(Context context) {
        if (!"XIAOMI".equals(Build.BRAND.trim().toUpperCase())) {
            setBadge(context, 0);
            return;
        }
    }


    /**
     * Sends the same BADGE_COUNT_UPDATE intent as setDefaultBadge; the two differ in the null
     * check, in where the launcher lookup sits relative to the try, and in the log tag.
     */
    private static void setSamsungBadge(Context context, int badgeCount) {
        String launcherClassName = getLauncherActivityName(context);
        if (launcherClassName == null) {
            return;
        }
        try {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", badgeCount);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherClassName);
            // With no receiver the broadcast would reach nothing, so throwing sends this case into
            // the catch, where it is logged.
            if (!canResolveBroadcast(context, intent)) {
                throw new Exception("unable to resolve intent: " + intent.toString());
            }
            context.sendBroadcast(intent);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SAMSUNG Badge error", "set Badge failed");
        }
    }

    /**
     * Reads the field extraNotification from the Notification by reflection and calls its
     * setMessageCount(int), storing the count in the Notification object itself. Where that field
     * does not exist, getDeclaredField throws NoSuchFieldException, which is caught and logged,
     * and the caller still posts the notification without a count.
     */
    private static void setXiaomiBadge(Context context, int badgeCount,Notification notification) {


        try {
            Object extraNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
            Method setMessageCount = extraNotification.getClass().getDeclaredMethod("setMessageCount",new Class[]{Integer.TYPE});
            setMessageCount.invoke(extraNotification, badgeCount);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Xiaomi Badge error", "set Badge failed");
        }
    }

    /**
     * Sends package, launcher class and count in a Bundle to the launcher provider through
     * ContentResolver.call with method change_badge. call exists only from API 11, so older
     * devices return without doing anything; an unknown provider surfaces as an exception that is
     * logged.
     */
    private static void setHuaweiBadge(Context context, int badgeCount) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("package", context.getPackageName());
            bundle.putString("class", getLauncherActivityName(context));
            bundle.putInt("badgenumber", badgeCount);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bundle);
                return;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HUAWEI Badge error", "set Badge failed");
        }
    }

    /**
     * resolveContentProvider returns null when no installed app publishes that authority, so the
     * provider path is chosen only where it exists.
     */
    private static boolean isSonyProviderAvailable(Context context) {
        return context.getPackageManager().resolveContentProvider("com.sonymobile.home.resourceprovider", 0) != null;
    }

    /**
     * Prefers the content-provider path when its authority is installed and otherwise falls back
     * to the broadcast.
     */
    private static void setSonyBadge(Context context, int badgeCount) {
        try {
            if (isSonyProviderAvailable(context)) {
                setSonyBadgeViaProvider(context, badgeCount);
            } else {
                sendSonyBroadcast(context, badgeCount);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SONY Badge error", "set Badge failed");
        }
    }


    private static void setSonyBadgeViaProvider(Context context, int badgeCount) {
        // Negative counts are dropped only on this provider path; sendSonyBroadcast sends them as
        // they are.
        if (badgeCount < 0) {
            return;
        }
        ContentValues values = buildSonyValues(context, badgeCount);
        // AsyncQueryHandler does the insert on a worker thread and posts results to the Looper of
        // its creating thread, so on the main thread the insert is handed off rather than
        // blocking. Any other thread inserts directly, which also avoids creating the handler on a
        // thread without a Looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (queryHandler == null) {
                // The application context keeps this static, long-lived handler from holding an
                // Activity.
                queryHandler = new AsyncQueryHandler(context.getApplicationContext().getContentResolver()) {
                };
            }
            insertSonyBadge(values);
        } else {
            insertSonyBadgeViaResolver(context, values);
        }
    }

    private static ContentValues buildSonyValues(Context context, int badgeCount) {
        ContentValues values = new ContentValues();
        values.put("badge_count", Integer.valueOf(badgeCount));
        values.put("package_name", context.getPackageName());
        values.put("activity_name", getLauncherActivityName(context));
        return values;
    }

    private static void sendSonyBroadcast(Context context, int badgeCount) {
        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", context.getPackageName());
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", getLauncherActivityName(context));
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(badgeCount));
        // False for 0 or negative counts, so clearing with 0 hides the badge while MESSAGE still
        // carries "0".
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", badgeCount > 0);
        context.sendBroadcast(intent);
    }

    /**
     * Same resolve-then-send pattern as setSamsungBadge, with this launcher's action and extra
     * names.
     */
    private static void setVivoBadge(Context context, int badgeCount) {
        try {
            Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            intent.putExtra("packageName", context.getPackageName());
            intent.putExtra("className", getLauncherActivityName(context));
            intent.putExtra("notificationNum", badgeCount);
            if (!canResolveBroadcast(context, intent)) {
                throw new Exception("unable to resolve intent: " + intent.toString());
            }
            Log.d("VIVO", "resolve intent success");
            context.sendBroadcast(intent);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VIVO Badge error", "set Badge failed");
        }
    }

    private static void setOppoBadge(Context context, int badgeCount) {
        try {
            Intent intent = new Intent("com.oppo.unsettledevent");
            intent.putExtra("packageName", context.getPackageName());
            intent.putExtra("upgradeNumber", badgeCount);
            intent.putExtra("number", badgeCount);
            // The count goes out under two extra names. If no receiver exists, the same count is
            // passed to the com.android.badge provider via call, which is skipped below API 11, so
            // nothing happens there.
            if (canResolveBroadcast(context, intent)) {
                Log.d("OPPO", "canResolveBroadcast");
                context.sendBroadcast(intent);
            } else {
                Log.d("OPPO", "can not ResolveBroadcast");
                Bundle bundle = new Bundle();
                bundle.putInt("app_badge_count", badgeCount);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    context.getContentResolver().call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, bundle);
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("OPPO Badge error", "set Badge failed");
        }
    }

    /**
     * Uses the same com.android.badge provider call as the fallback in setOppoBadge, with no
     * broadcast attempt; below API 11 nothing is done.
     */
    private static void setZukBadge(Context context, int badgeCount) {
        Uri uri = Uri.parse("content://com.android.badge/badge");
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("app_badge_count", badgeCount);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                context.getContentResolver().call(uri, "setAppBadgeCount", null, bundle);
                return;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ZUK Badge error", "set Badge failed");
        }
    }

    /**
     * Builds intents for two launcher actions and sends both when at least one has a receiver;
     * only when neither resolves is the failure thrown and logged.
     */
    private static void setHtcBadge(Context context, int badgeCount) {
        try {
            Intent intent1 = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                // getLaunchIntentForPackage returns null for a package with no launcher activity,
                // making getComponent throw; the catch then logs and neither intent is sent. For
                // package com.example with activity com.example.MainActivity the extra is
                // "com.example/.MainActivity".
                intent1.putExtra("com.htc.launcher.extra.COMPONENT", context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().flattenToShortString());
            }
            intent1.putExtra("com.htc.launcher.extra.COUNT", badgeCount);
            Intent intent2 = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
            intent2.putExtra("packagename", context.getPackageName());
            intent2.putExtra("count", badgeCount);
            if ((!canResolveBroadcast(context, intent1)) && (!canResolveBroadcast(context, intent2))) {
                Log.e("HTC Badge error", "unable to resolve intent: " + intent2.toString());
                throw new Exception("unable to resolve intent: " + intent2.toString() + ", intent1: " + intent1.toString());
            }
            context.sendBroadcast(intent1);
            context.sendBroadcast(intent2);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HTC Badge error", "set Badge failed");
        }
        return;

    }

    private static void setNovaBadge(Context context, int badgeCount) {
        try {
            ContentValues values = new ContentValues();
            // The tag joins package and launcher class with a slash, e.g.
            // "com.example/com.example.MainActivity"; an insert to an absent provider throws and
            // is logged.
            values.put("tag", context.getPackageName() + "/" + getLauncherActivityName(context));
            values.put("count", badgeCount);
            context.getContentResolver().insert(Uri.parse("content://com.teslacoilsw.notifier/unread_count"), values);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NOVA Badge error", "set Badge failed");
        }
    }

    /**
     * Fallback for unlisted brands; unlike setSamsungBadge, the launcher lookup runs inside the
     * try, so its failure is logged instead of propagating.
     */
    private static void setDefaultBadge(Context context, int badgeCount) {
        try {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", badgeCount);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", getLauncherActivityName(context));
            if (!canResolveBroadcast(context, intent)) {
                throw new Exception("unable to resolve intent: " + intent.toString());
            }
            context.sendBroadcast(intent);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Default Badge error", "set Badge failed");
        }
    }

}
