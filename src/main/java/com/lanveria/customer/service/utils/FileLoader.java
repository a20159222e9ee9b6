/*
 * Copies the content behind a Uri into the app's internal files directory and passes the resulting
 * File to a callback. load asks the content resolver for the display name, then loadFile checks
 * that name against the directory. A file already there under that name is returned at once on the
 * caller's thread. Otherwise a new thread streams the content into a temp file, renames it into
 * place and calls back from that thread. On every failure path the callback is skipped.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileLoader {
    public static void load(final Context context, final Uri uri, final FileCallback callback) {
        Cursor returnCursor =
                context.getContentResolver().query(uri, null, null, null, null, null);
        String name = "";
        if(returnCursor != null && returnCursor.getCount() > 0) {
            returnCursor.moveToFirst();
            returnCursor.getInt(returnCursor.getColumnIndex("_id"));
            name = returnCursor.getString(
                    returnCursor.getColumnIndex("_display_name"));
        }
        if (returnCursor != null) {
            returnCursor.close();
        }
        loadFile(context, uri, callback, name);
    }

    private static void loadFile(final Context context, final Uri uri,
                                 final FileCallback callback, String name) {
        final File dir = context.getFilesDir();
        // getName keeps only the last path segment, so a display name like "a/b/report.pdf"
        // becomes "report.pdf".
        final File file = new File(dir, new File(name).getName());
        try {
            String basePath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Rejects names that resolve to the directory itself or to a path outside it. For
            // example, ".." survives getName but canonicalizes to the parent of the files
            // directory, so it fails the prefix check and the method returns without calling back.
            if (filePath.equals(basePath) || !filePath.startsWith(basePath + File.separator)) {
                Log.d("lanveria_kefu", "---------- invalid file name : " + name);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Log.d("lanveria_kefu", "---------- file exits? : "+file.exists());
        // An existing file is reused by name alone, so two different Uris with the same display
        // name get the same stored file.
        if(file.exists()) {
            callback.onFileReady(file);
        } else if(!file.exists()) {
            final File temp;
            try {
                // The temp file sits in the same directory, so the final name only appears, by
                // rename, once the copy is fully written.
                temp = File.createTempFile("copy", ".tmp", dir);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // copy the content into the local file off the calling thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    InputStream input = null;
                    FileOutputStream output = null;
                    try {
                        input = context.getContentResolver().openInputStream(uri);
                        output = new FileOutputStream(temp);
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while((bytesRead = input.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                        output.close();
                        // renameTo signals failure by returning false, so it is turned into an
                        // IOException to reach the catch block that deletes the temp file.
                        if (!temp.renameTo(file)) {
                            throw new IOException("rename failed: " + file);
                        }
                        callback.onFileReady(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                        temp.delete();
                    } finally {
                        try {
                            if (input != null) {
                                input.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    public interface FileCallback {
        void onFileReady(File file);
    }
}
