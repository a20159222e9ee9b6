/*
 * Builds a POST whose body is the content string with the chosen media type, text/plain UTF-8 by
 * default, so a JSON caller must set mediaType itself.
 */
package com.lanveria.customer.service.okhttp.builder;

import com.lanveria.customer.service.okhttp.request.RequestCall;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * POST of a string body (JSON) of the given media type.
 */
public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {
    private String content;
    private MediaType mediaType = MediaType.parse("text/plain;charset=utf-8");

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public RequestCall build() {
        // Passing the body separately lets RequestCall wrap it for upload progress.
        return new RequestCall(newRequest(url), RequestBody.create(mediaType, content));
    }
}
