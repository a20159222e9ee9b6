/*
 * Prepares a chosen picture for upload: it finds the file behind a Uri, reads the EXIF rotation
 * and re-encodes the picture as a smaller JPEG. compressPicture decodes only the bounds first,
 * uses calculateInSampleSize to pick a power-of-two subsample, then decodes and writes the scaled
 * bitmap. Failures come back as null, 0 or false instead of exceptions.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Picture sizes, files behind a Uri, rotation and compression before an upload.
 */
public class ImageUtils {
    /** The power of two that brings the picture down to the requested size; at least 1. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Doubles while the halved size still meets both requested sides. For 4000x3000 with
        // 1280x1280: at 1 the halves are 2000 and 1500, so it becomes 2; at 2 the quarter height
        // is 750 < 1280, so it stops at 2. A zero or negative request leaves 1.
        while (reqWidth > 0 && reqHeight > 0 && height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** A file:// path, or the MediaStore data column of a content Uri; null when unknown. */
    public static File getFileFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri carries the path itself; any other scheme goes through the content resolver.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        Cursor cursor = null;
        try {
            // Only the DATA column is asked for, so index 0 holds the stored path, which may be
            // null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                return path == null ? null : new File(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the return from inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static int readPictureDegree(String path) {
        try {
            // Mirrored orientations, a missing tag and an unreadable file all map to 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /** Writes src scaled down to about 1280 pixels as a JPEG to dst; false when it can't. */
    public static boolean compressPicture(String src, String dst) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass: fills outWidth and outHeight without allocating any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src, options);
            // A power-of-two sample keeps both sides at or above about 1280 rather than exactly
            // 1280: 4000x3000 decodes at 2000x1500.
            options.inSampleSize = calculateInSampleSize(options, 1280, 1280);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(src, options);
            if (bitmap == null) {
                return false;
            }
            try (FileOutputStream out = new FileOutputStream(dst)) {
                // JPEG at quality 80; the result is compress's own success flag. The stream is
                // closed before the finally recycles the bitmap, whether or not the write
                // succeeded.
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
