/*
 * Runs on the UI thread once a picked file is ready, passing the callback's fragment, URI and the
 * file to uploadImage.
 */
package com.lanveria.customer.service.comments;

import java.io.File;

class ShowImageRunnable implements Runnable {
    final UriFileCallback uriCallback;
    final File file;

    ShowImageRunnable(UriFileCallback callback, File file) {
        uriCallback = callback;
        this.file = file;
    }

    @Override
    public void run() {
        UriFileCallback callback = uriCallback;
        callback.owner.uploadImage(callback.uri, file);
    }
}
