package com.lanveria.customer.service.inform;

import android.net.Uri;

import com.lanveria.customer.service.utils.FileLoader;

import java.io.File;

/**
 * Carries the fragment and picked URI through FileLoader, then uploads on the UI thread, because
 * uploadPicture touches views and dialogs.
 */
class PictureLoadCallback implements FileLoader.FileCallback {
    final InformFragment fragment;
    final Uri uri;

    PictureLoadCallback(InformFragment informFragment, Uri uri2) {
        this.fragment = informFragment;
        this.uri = uri2;
    }

    @Override
    public void onFileReady(final File file) {
        this.fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.uploadPicture(uri, file);
            }
        });
    }
}
