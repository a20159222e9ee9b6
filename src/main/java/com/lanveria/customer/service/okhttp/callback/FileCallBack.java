/*
 * Runs on the OkHttp thread where RequestCall parses the response. It streams the body into the
 * target file 4096 bytes at a time, overwriting any file of that name, and posts inProgress to the
 * main thread after each chunk.
 */
package com.lanveria.customer.service.okhttp.callback;

import com.lanveria.customer.service.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * Saves the response body as destFileDir/destFileName, reporting inProgress(fraction, total).
 */
public abstract class FileCallBack extends Callback<File> {
    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public abstract void inProgress(float progress, long total);

    @Override
    public File parseNetworkResponse(Response response) throws IOException {
        // contentLength is -1 when the server sends no length, and then every chunk reports 1.0;
        // with a total of 10000, the first 4096-byte chunk reports 0.4096.
        final long total = response.body().contentLength();
        File dir = new File(destFileDir);
        if (!dir.exists()) {
            // If the folder cannot be made, opening the output stream throws, and RequestCall
            // turns that into onError.
            dir.mkdirs();
        }
        File file = new File(dir, destFileName);
        byte[] buf = new byte[4096];
        long sum = 0;
        try (InputStream is = response.body().byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                final float fraction = total > 0 ? sum * 1.0f / total : 1.0f;
                OkHttpUtils.getDelivery().post(new Runnable() {
                    @Override
                    public void run() {
                        inProgress(fraction, total);
                    }
                });
            }
        }
        return file;
    }
}
