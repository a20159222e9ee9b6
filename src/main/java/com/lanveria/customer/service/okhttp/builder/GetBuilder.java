/*
 * Builds a GET request whose query is the url's own query followed by every param, in the map's
 * order.
 */
package com.lanveria.customer.service.okhttp.builder;

import com.lanveria.customer.service.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.HttpUrl;

/**
 * GET with the params appended to the query.
 */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {
    @Override
    public RequestCall build() {
        // HttpUrl.get throws IllegalArgumentException for a url it cannot parse, before any
        // request exists; addQueryParameter encodes keys and values.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                urlBuilder.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        return new RequestCall(newRequest(urlBuilder.build().toString()).get());
    }
}
