/*
 * Checks whether external storage is mounted and writes bitmaps as PNG files into a folder,
 * creating that folder first.
 */
package com.lanveria.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * External storage (SD card) helpers.
 */
public class SDUtil
{
    public static boolean isSDCardExist()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Saves the bitmap as dir/name.png. */
    public static boolean saveBitmap(Context context, String dir, String name, Bitmap bitmap)
    {
        File folder = new File(dir);
        // The mkdirs result is not checked; if the folder cannot be made, opening the file throws
        // and false is returned.
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, name + ".png")))
        {
            // PNG is lossless, so the quality value 100 has no effect; the result is whatever
            // compress reports.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /** Makes the image folder the saved bitmaps go to. */
    public static void batchSaveBmp(Context context, String dir)
    {
        // Only creates the folder (and any missing parents); it writes no file.
        new File(dir).mkdirs();
    }
}
