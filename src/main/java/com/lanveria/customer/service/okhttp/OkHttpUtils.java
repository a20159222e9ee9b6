/*
 * Shares one OkHttpClient, with a 10 second connect timeout and 30 second read and write timeouts,
 * across every request, and one main-thread Handler that RequestCall and FileCallBack post
 * callbacks through. Each static factory returns a new request builder, and put is the only method
 * offered besides GET and POST.
 */
package com.lanveria.customer.service.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.lanveria.customer.service.okhttp.builder.GetBuilder;
import com.lanveria.customer.service.okhttp.builder.OtherRequestBuilder;
import com.lanveria.customer.service.okhttp.builder.PostFormBuilder;
import com.lanveria.customer.service.okhttp.builder.PostStringBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Entry of the HTTP helpers: one shared OkHttpClient; callbacks are delivered on the main thread.
 */
public class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    private static Handler delivery;

    public static OkHttpClient getOkHttpClient() {
        return CLIENT;
    }

    /**
     * Created lazily under the class lock, so concurrent first calls from OkHttp threads still
     * share a single Handler bound to the main looper.
     */
    public static synchronized Handler getDelivery() {
        if (delivery == null) {
            delivery = new Handler(Looper.getMainLooper());
        }
        return delivery;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public static OtherRequestBuilder put() {
        return new OtherRequestBuilder("PUT");
    }
}
