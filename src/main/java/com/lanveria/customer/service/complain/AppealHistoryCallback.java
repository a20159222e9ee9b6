/*
 * Handles the appeal history response for a ComplainFragment. It stops when the fragment has no
 * activity. While reply templates are not loaded yet, it first requests them and hands itself and
 * the raw history to ServiceReplyCallback. Otherwise it lets populateHistory build the list,
 * passing isNotify through unchanged.
 */
package com.lanveria.customer.service.complain;

import android.util.Log;

import com.lanveria.customer.service.okhttp.callback.StringCallback;

import okhttp3.Call;

class AppealHistoryCallback extends StringCallback {
    final ComplainFragment fragment;
    final boolean isNotify;

    AppealHistoryCallback(ComplainFragment hist, boolean notify)
    {
        super();
        fragment = hist;
        isNotify = notify;
    }

    @Override
    public void onResponse(String s) {
        Log.d("MenuFragment", "obtainUserAppealHistroy success isNotify=" + isNotify + ";data=" + s);
        if (fragment.getActivity() == null) {
            Log.d("MenuFragment", "------------requireData activity is null");
            return;
        }
        if (!fragment.repliesLoaded) {
            fragment.appealApi.getServiceComplainReply(new ServiceReplyCallback(this, s));
            return ;
        }
        fragment.populateHistory(s, isNotify);
    }

    @Override
    public void onError(Call call, Exception e) {
        Log.e("MenuFragment", "obtainUserAdviceHistroy failed.");
        e.printStackTrace();
    }
}
