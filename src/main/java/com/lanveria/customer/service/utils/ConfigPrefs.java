/*
 * Persists settings as key–value pairs in a single private SharedPreferences file, with typed
 * accessors for fixed keys plus a generic getConfig/putConfig pair for any key. Every getter
 * returns a default when the key was never written: "" for strings and false for the callback
 * flag, so callers must treat an empty string as unset. A write is visible to later reads in the
 * same process as soon as its setter returns. Most setters also persist to disk synchronously via
 * commit, while the two tmp history setters persist in the background via apply. Because all
 * accessors share one file, the generic and typed methods read and overwrite each other's keys.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All settings live in one private SharedPreferences file, "configs_im_lanveria_table".
 * Every getter and setter opens that same file by name.
 */
public class ConfigPrefs
{
    /**
     * Reads any string key from the shared file. A fixed key such as "msg_comment_clicked_num"
     * returns that typed setting. A key stored as a boolean, such as "record_connect_callback",
     * makes getString throw ClassCastException instead of returning the default.
     */
    public static String getConfig(Context ctx, String key)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);

        return sharedPreferences.getString(key, "");
    }

    /**
     * Deletes only the key that getConnectStatisticalHistory reads, so that getter returns ""
     * until setConnectStatisticalHistory writes again; other keys are left as they are.
     */
    public static void clearStatisticalHistory(Context ctx)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove("record_connect_statistical_history");
        // commit blocks the calling thread until the change is written to disk.
        editor.commit();
    }

    /**
     * Writes any string key. With a fixed key name it replaces what the matching typed getter
     * returns, and a null value removes the key, as SharedPreferences does for putString(key,
     * null).
     */
    public static void putConfig(Context ctx, String key, String value)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(key, value);
        editor.commit();
    }

    /**
     * This pair is synchronized on the ConfigPrefs class and accepts a null Context: the setter
     * then skips the write and the getter returns false. The other accessors call
     * ctx.getSharedPreferences directly, so a null Context makes them throw NullPointerException.
     */
    public static synchronized void setConnectCallback(Context ctx, boolean status)
    {
        if (ctx == null)
        {
            return;
        }
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("record_connect_callback", status);
        editor.commit();
    }

    public static synchronized boolean getConnectCallback(Context ctx)
    {
        if (ctx == null)
        {
            return false;
        }
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);

        // A flag that was never written also reads as false, so callers cannot tell "set to false"
        // from "never set".
        return sharedPreferences.getBoolean("record_connect_callback", false);
    }

    /**
     * Like every string getter here, returns the stored text as-is with no numeric parsing, so a
     * count stays whatever string the caller wrote.
     */
    public static String getCommentClickedNum(Context ctx)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);

        return sharedPreferences.getString("msg_comment_clicked_num", "");
    }

    public static void setCommentClickedNum(Context ctx, String status)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("msg_comment_clicked_num", status);
        editor.commit();
    }

    public static String getCommentScoredNum(Context ctx)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);

        return sharedPreferences.getString("msg_comment_scored_num", "");
    }

    public static void setCommentScoredNum(Context ctx, String status)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("msg_comment_scored_num", status);
        editor.commit();
    }

    public static String getTmpCommentHistory(Context ctx)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);

        return sharedPreferences.getString("tmp_comment_history", "");
    }

    /**
     * Uses apply rather than commit: getTmpCommentHistory sees the new value at once, but the disk
     * write happens in the background and this call does not wait for storage.
     */
    public static void setTmpCommentHistory(Context ctx, String status)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("tmp_comment_history", status);
        editor.apply();
    }

    public static String getComplainClickedNum(Context ctx)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);

        return sharedPreferences.getString("msg_complain_clicked_num", "");
    }

    public static void setComplainClickedNum(Context ctx, String status)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("msg_complain_clicked_num", status);
        editor.commit();
    }

    /**
     * Read side of setConnectStatisticalHistory; returns "" after clearStatisticalHistory runs.
     */
    public static String getConnectStatisticalHistory(Context ctx)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);

        return sharedPreferences.getString("record_connect_statistical_history", "");
    }

    public static void setConnectStatisticalHistory(Context ctx, String status)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("record_connect_statistical_history", status);
        editor.commit();
    }

    public static String getDynamicTabsHistory(Context ctx)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);

        return sharedPreferences.getString("record_dynamic_tabs_history", "");
    }

    public static void setDynamicTabsHistory(Context ctx, String status)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("record_dynamic_tabs_history", status);
        editor.commit();
    }

    public static String getServiceFidTag(Context ctx)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);

        return sharedPreferences.getString("service_fid_tag", "");
    }

    public static void setServiceFidTag(Context ctx, String status)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("service_fid_tag", status);
        editor.commit();
    }

    public static String getInformClickedNum(Context ctx)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);

        return sharedPreferences.getString("msg_inform_clicked_num", "");
    }

    public static void setInformClickedNum(Context ctx, String status)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("msg_inform_clicked_num", status);
        editor.commit();
    }

    public static String getTmpInformHistory(Context ctx)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);

        return sharedPreferences.getString("tmp_inform_history", "");
    }

    /**
     * As in setTmpCommentHistory, apply keeps the in-memory value current and defers the disk
     * write, unlike the commit-based setters.
     */
    public static void setTmpInformHistory(Context ctx, String status)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("configs_im_lanveria_table", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("tmp_inform_history", status);
        editor.apply();
    }
}
