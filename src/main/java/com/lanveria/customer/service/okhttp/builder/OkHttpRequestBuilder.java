/*
 * Base for the request builders: the self type T lets each setter return the concrete builder, so
 * calls on a subclass chain. Subclasses turn the stored url, tag and headers into a
 * Request.Builder through newRequest and wrap it in a RequestCall.
 */
package com.lanveria.customer.service.okhttp.builder;

import com.lanveria.customer.service.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

/**
 * What every request builder holds: url, tag, params and headers.
 */
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder> {
    protected String url;
    protected Object tag;
    protected Map<String, String> headers;
    protected Map<String, String> params;

    @SuppressWarnings("unchecked")
    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T tag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T headers(Map<String, String> headers) {
        this.headers = headers;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T params(Map<String, String> params) {
        // Keeps the caller's map itself, not a copy, so a later addParams writes into that map.
        this.params = params;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addParams(String key, String val) {
        if (params == null) {
            // LinkedHashMap keeps insertion order, which GetBuilder and PostFormBuilder follow
            // when writing the query or form.
            params = new LinkedHashMap<String, String>();
        }
        params.put(key, val);
        return (T) this;
    }

    protected Request.Builder newRequest(String finalUrl) {
        Request.Builder builder = new Request.Builder().url(finalUrl).tag(tag);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // header replaces any earlier value under the same name, so each header name is
                // sent once.
                builder.header(e.getKey(), e.getValue());
            }
        }
        return builder;
    }

    public abstract RequestCall build();
}
