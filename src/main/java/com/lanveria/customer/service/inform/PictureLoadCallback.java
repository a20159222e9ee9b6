/*
 * Bridges FileLoader back to the form: once the File for a picked URI is ready, it passes both to
 * InformFragment.uploadPicture on the UI thread, unless the fragment has lost its activity.
 */
package com.lanveria.customer.service.inform;

import android.app.Activity;
import android.net.Uri;

import com.lanveria.customer.service.utils.FileLoader;

import java.io.File;

class PictureLoadCallback implements FileLoader.FileCallback {
    final InformFragment fragment;
    final Uri uri;

    PictureLoadCallback(InformFragment informFragment, Uri uri2) {
        this.fragment = informFragment;
        this.uri = uri2;
    }

    @Override
    public void onFileReady(final File file) {
        // Skipped when the fragment is no longer attached, since getActivity() is then null.
        Activity activity = this.fragment.getActivity();
        if (activity == null) {
            return;
        }
        // uploadPicture changes views and shows a dialog, so it is posted to the UI thread rather
        // than run on the callback's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.uploadPicture(uri, file);
            }
        });
    }
}
