/*
 * Runs one built request on the shared client. execute attaches any separate body as POST through
 * CountingBody, posts onBefore to the main thread, then enqueues the call. OkHttp's thread parses
 * each outcome and hands it back through the main Handler, so onBefore, inProgress, onResponse or
 * onError, and onAfter all run on the main thread in that order.
 */
package com.lanveria.customer.service.okhttp.request;

import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * A built request: execute runs it asynchronously and hands every callback to the main thread.
 * A body's upload progress is reported through Callback.inProgress(fraction).
 */
public class RequestCall {
    private final Request.Builder builder;
    private final RequestBody body;

    public RequestCall(Request.Builder builder) {
        this(builder, null);
    }

    public RequestCall(Request.Builder builder, RequestBody body) {
        this.builder = builder;
        this.body = body;
    }

    public void execute(final Callback callback) {
        // A null callback is swapped for the shared do-nothing CALLBACK_DEFAULT, so the steps
        // below never check for null.
        final Callback cb = callback == null ? Callback.CALLBACK_DEFAULT : callback;
        if (body != null) {
            // post also sets the method to POST, so only POST requests take this path; a body set
            // by OtherRequestBuilder stays on the builder unwrapped.
            builder.post(new CountingBody(body, cb));
        }
        final Request request = builder.build();
        // Posted before enqueue, so in the main queue it precedes any progress or result message
        // of this call.
        OkHttpUtils.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                cb.onBefore(request);
            }
        });
        OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(call, e, cb);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A status outside 200 to 299 becomes an IOException carrying the code, and
                    // parseNetworkResponse is skipped.
                    if (!response.isSuccessful()) {
                        deliverError(call, new IOException("request failed, response's code is : " + response.code()), cb);
                        return;
                    }
                    // Parsing runs on the OkHttp thread, so reading the body or writing a file
                    // stays off the main thread; any exception it throws goes to onError.
                    final Object result = cb.parseNetworkResponse(response);
                    OkHttpUtils.getDelivery().post(new Runnable() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void run() {
                            cb.onResponse(result);
                            cb.onAfter();
                        }
                    });
                } catch (Exception e) {
                    deliverError(call, e, cb);
                } finally {
                    // Closed on every path, after parsing has read the body.
                    response.close();
                }
            }
        });
    }

    /**
     * onAfter follows onError in the same main-thread task, as it follows onResponse on success,
     * so every outcome ends with onAfter.
     */
    private static void deliverError(final Call call, final Exception e, final Callback cb) {
        OkHttpUtils.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                cb.onError(call, e);
                cb.onAfter();
            }
        });
    }

    /** Counts the bytes written and reports the fraction on the main thread. */
    private static class CountingBody extends RequestBody {
        private final RequestBody delegate;
        private final Callback callback;

        CountingBody(RequestBody delegate, Callback callback) {
            this.delegate = delegate;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // With total 20000, a first write of 8192 bytes reports 0.4096; an unknown length (-1)
            // makes every report 1.0.
            final long total = contentLength();
            Sink counting = new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    final float fraction = total > 0 ? written * 1.0f / total : 1.0f;
                    OkHttpUtils.getDelivery().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.inProgress(fraction);
                        }
                    });
                }
            };
            // The delegate writes into this buffer, which passes bytes on to the counting sink in
            // chunks; flush pushes the last buffered bytes through before writeTo returns, or the
            // tail would be neither counted nor sent.
            BufferedSink buffered = Okio.buffer(counting);
            delegate.writeTo(buffered);
            buffered.flush();
        }
    }
}
