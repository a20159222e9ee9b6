package com.lanveria.customer.service.comments;

import android.net.Uri;

import com.lanveria.customer.service.utils.FileLoader.FileCallback;

import java.io.File;

class UriFileCallback implements FileCallback {
    final CommentFragment owner;
    final Uri uri;

    UriFileCallback(CommentFragment owner, Uri uri) {
        this.owner = owner;
        this.uri = uri;
    }

    @Override
    public void onFileReady(File file) {
        CommentFragment fragment = owner;
        // Switches to the UI thread before uploading; the fragment must still be attached, since
        // getActivity() is dereferenced.
        fragment.getActivity().runOnUiThread(new ShowImageRunnable(this, file));
    }
}
