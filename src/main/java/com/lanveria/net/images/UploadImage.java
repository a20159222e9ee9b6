/*
 * Uploads a picked picture to a server and resolves a picked image Uri to a file path for that
 * upload. sendFeedbackPicture calls onBeginUpload at once, then hands the work to ThreadTask:
 * onThreadRun runs upload, which streams a multipart POST and keeps the reply only on success, and
 * onAfterUIRun passes that reply, or the failure, to the callback. The callback field is read
 * again when the result arrives, so the callback set at that moment is the one told. getPath tries
 * a file: path, then the media store's DATA column, and otherwise copies the content into the
 * cache directory.
 */
package com.lanveria.net.images;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanveria.common.Log;
import com.lanveria.common.thread.OnThreadTask;
import com.lanveria.common.thread.ThreadTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a feedback picture as a multipart/form-data POST (fields "method" and "data", the file
 * as "pic") on a worker thread. A 200 reply whose JSON has flag 1 is a success.
 */
public class UploadImage
{
    private static final String TAG = "UploadImage";
    /**
     * The same boundary goes into the Content-Type header and into every part delimiter of the
     * body; if the two differ, the body cannot be split into its parts.
     */
    private static final String BOUNDARY = "*****";
    private static final String CRLF = "\r\n";

    public interface UploadImageCallback
    {
        void onBeginUpload();

        void onSuccessed(String json);

        void onFailed();
    }

    /**
     * May be null; every use checks it first, so an upload with no callback still runs and its
     * result is simply dropped.
     */
    private UploadImageCallback mCallback;

    public void setCallback(UploadImageCallback callback)
    {
        mCallback = callback;
    }

    public void sendFeedbackPicture(Activity activity, final String url, final String method, final String data,
                                    final String path)
    {
        if (mCallback != null)
        {
            mCallback.onBeginUpload();
        }
        ThreadTask.start(activity, "", false, new OnThreadTask()
        {
            // Written by onThreadRun and read by onAfterUIRun; it stays null when upload fails for
            // any reason, which is what sends onFailed.
            String reply = null;

            @Override
            public void onThreadRun()
            {
                reply = upload(url, method, data, path);
            }

            @Override
            public void onAfterUIRun()
            {
                if (mCallback == null)
                {
                    return;
                }
                if (reply != null)
                {
                    mCallback.onSuccessed(reply);
                } else
                {
                    mCallback.onFailed();
                }
            }

            // A back press neither cancels the upload nor skips the callback.
            @Override
            public void onUIBackPressed()
            {
            }
        });
    }

    /** The server's JSON when the upload succeeded, else null. */
    private static String upload(String url, String method, String data, String path)
    {
        // Declared outside the try so that finally can disconnect even when a step fails before
        // any reply is read.
        HttpURLConnection connection = null;
        try
        {
            File file = new File(path);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // The parts are written in a fixed order: method, data, then the picture, then the
            // closing delimiter.
            out.write(field("method", method));
            out.write(field("data", data));
            // The filename in the part header is only the last segment of path, not the full path.
            out.write(("--" + BOUNDARY + CRLF + "Content-Disposition: form-data; name=\"pic\"; filename=\""
                    + file.getName() + "\"" + CRLF + "Content-Type: image/png" + CRLF + CRLF).getBytes("UTF-8"));
            try (InputStream in = new FileInputStream(file))
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                }
            }
            // The leading CRLF ends the file bytes, and the trailing "--" after the boundary marks
            // the last part.
            out.write((CRLF + "--" + BOUNDARY + "--" + CRLF).getBytes("UTF-8"));
            out.flush();
            out.close();
            // getResponseCode sends the request and waits for the reply, bounded by the 10-second
            // read timeout set above; any status other than 200 returns null without reading the
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    body.write(buffer, 0, n);
                }
            }
            String json = body.toString("UTF-8");
            // optInt gives 0 when "flag" is missing, so {"flag":1,...} returns the whole text
            // while {"flag":0} or {} return null; a reply that is not a JSON object throws and
            // ends in the catch, also returning null.
            return new JSONObject(json).optInt("flag") == 1 ? json : null;
        } catch (Exception e)
        {
            Log.e(TAG, e.toString());
            return null;
        } finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * For example, field("method", "x") yields the delimiter line, a Content-Disposition line
     * naming "method", a blank line, then "x" and CRLF.
     */
    private static byte[] field(String name, String value) throws Exception
    {
        return ("--" + BOUNDARY + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF
                + value + CRLF).getBytes("UTF-8");
    }

    /**
     * The file path of a picked picture: the decoded file: path, the media store's DATA column, else a copy of
     * the content in the cache directory.
     */
    public static String getPath(Context context, Uri uri)
    {
        if (uri == null)
        {
            return null;
        }
        // A file: Uri already holds the path, so no content resolver query is made.
        if ("file".equals(uri.getScheme()))
        {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        // The cursor may be null or empty, and the DATA column may be absent or null; all of
        // these, and any exception (which is only logged), fall through to the steps below.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String path = index >= 0 ? cursor.getString(index) : null;
                if (path != null)
                {
                    return path;
                }
            }
        } catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
        // Only content: Uris are copied; each copy is a new file, because the name carries the
        // current time in milliseconds.
        if ("content".equals(uri.getScheme()))
        {
            return copyToCache(context, uri);
        }
        return uri.toString().replace("file://", "");
    }

    private static String copyToCache(Context context, Uri uri)
    {
        File file = new File(context.getCacheDir(), "pic_" + System.currentTimeMillis() + ".png");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file))
        {
            // openInputStream can return null; the method then returns null instead of a path.
            if (in == null)
            {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e)
        {
            Log.e(TAG, e.toString());
            return null;
        }
    }
}
