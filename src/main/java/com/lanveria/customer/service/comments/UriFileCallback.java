package com.lanveria.customer.service.comments;

import android.app.Activity;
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
        // Switches to the UI thread before uploading; skipped when the fragment is no longer attached,
        // since getActivity() is then null.
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new ShowImageRunnable(this, file));
    }
}
