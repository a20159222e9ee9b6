/*
 * Builds a request of the method given to the constructor with a string body, text/plain UTF-8
 * unless mediaType changes it.
 */
package com.lanveria.customer.service.okhttp.builder;

import com.lanveria.customer.service.okhttp.request.RequestCall;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * A request of another method (PUT) with a string body.
 */
public class OtherRequestBuilder extends OkHttpRequestBuilder<OtherRequestBuilder> {
    private final String method;
    private String content;
    private MediaType mediaType = MediaType.parse("text/plain;charset=utf-8");

    public OtherRequestBuilder(String method) {
        this.method = method;
    }

    public OtherRequestBuilder requestBody(String content) {
        this.content = content;
        return this;
    }

    public OtherRequestBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public RequestCall build() {
        // The body goes straight onto the builder and the one-argument RequestCall is used, so
        // execute neither turns the request into POST nor reports upload progress for it.
        return new RequestCall(newRequest(url).method(method, RequestBody.create(mediaType, content)));
    }
}
