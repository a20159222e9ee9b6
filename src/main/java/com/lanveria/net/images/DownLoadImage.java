package com.lanveria.net.images;

import com.lanveria.common.Log;
import com.lanveria.lordland.sina.AppGame;
import com.lanveria.lordland.sina.LuaCallManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image for Lua ({"imgUrl","imgName"}) on a worker thread into the image folder,
 * then answers through LuaCallManager.onImageDownloadComplete with the saved path (null on failure).
 */
public class DownLoadImage
{
    private static final String TAG = "DownLoadImage";
    private static final int TIMEOUT = 10 * 1000;

    private final String mKey;

    public DownLoadImage(String key)
    {
        mKey = key;
    }

    public void doDownLoadPic(final String json)
    {
        new Thread(mKey)
        {
            public void run()
            {
                download(json);
            }
        }.start();
    }

    /** Downloads on the calling thread and reports the result. */
    static void download(String json)
    {
        String imgUrl = "";
        String path = null;
        try
        {
            JSONObject obj = new JSONObject(json);
            imgUrl = obj.optString("imgUrl");
            path = save(imgUrl, AppGame.getInstance().mImagePath + obj.optString("imgName"));
        } catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
        LuaCallManager.onImageDownloadComplete(imgUrl, path);
    }

    /** The file's path once the body of a 200 reply is saved there, else null. */
    private static String save(String imgUrl, String path) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(imgUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try
        {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            File file = new File(path);
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                }
            }
            return path;
        } finally
        {
            connection.disconnect();
        }
    }
}
