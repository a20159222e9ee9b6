/*
 * Second stage of a history load: it stores the parsed reply templates on the fragment, marks them
 * loaded and renders the held history JSON. On error, templates and repliesLoaded stay unchanged,
 * so the history still shows and the next response requests templates again.
 */
package com.lanveria.customer.service.complain;

import android.util.Log;

import com.lanveria.customer.service.okhttp.callback.StringCallback;

import okhttp3.Call;

class ServiceReplyCallback extends StringCallback {

    final AppealHistoryCallback callback;
    final String data;

    ServiceReplyCallback(AppealHistoryCallback hist, String s) {
        callback = hist;
        data = s;
    }

    @Override
    public void onResponse(String s) {
        Log.d("MenuFragment", "service reply : s: " + s);
        callback.fragment.serviceReplies = ReplyParser.parse(s);
        callback.fragment.repliesLoaded = true;
        callback.fragment.populateHistory(data, callback.isNotify);
    }

    @Override
    public void onError(Call call, Exception e) {
        callback.fragment.populateHistory(data, callback.isNotify);
    }
}
