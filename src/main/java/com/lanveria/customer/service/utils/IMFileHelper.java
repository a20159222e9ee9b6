package com.lanveria.customer.service.utils;

import android.content.Context;

import java.io.File;

/**
 * Where received chat pictures and voice clips are kept.
 */
public class IMFileHelper {
    public static File getPictureDir(Context context) {
        return dir(context, "lanveria_kefu/picture");
    }

    public static File getVoiceDir(Context context) {
        return dir(context, "lanveria_kefu/voice");
    }

    private static File dir(Context context, String name) {
        File base = context.getExternalFilesDir(null);
        File dir = new File(base == null ? context.getFilesDir() : base, name);
        dir.mkdirs();
        return dir;
    }

    /** The last path segment of a URL or path, without its query. */
    public static String getFileNameByUri(String uri) {
        String path = uri;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
