/*
 * Wraps an OkHttp RequestBody so that a listener gets a running byte count while the body is
 * streamed. The content type and length come from the wrapped body. writeTo places a counting
 * ForwardingSink between the wrapped body and the real sink, and each chunk that passes through it
 * is added to the total before the listener is called.
 */
package com.selsatec.analytics.plugin.tools;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and reports, while it is written, how many bytes have gone out so far.
 */
public class CustomRequestBody extends RequestBody {

    public interface Listener {
        void onRequestProgress(long bytesWritten, long contentLength);
    }

    private final RequestBody body;
    private final Listener listener;

    public CustomRequestBody(RequestBody body, Listener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before writing starts. OkHttp uses -1 for an unknown length, and the listener
        // then gets -1 on every call.
        final long contentLength = contentLength();
        BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
            long bytesWritten = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                bytesWritten += byteCount;
                // The count is cumulative: writes of 8192, 8192 and 100 bytes report 8192, 16384
                // and 16484.
                listener.onRequestProgress(bytesWritten, contentLength);
            }
        });
        body.writeTo(countingSink);
        // The buffered wrapper still holds the tail of the body at this point. Without this flush
        // those bytes would never reach the real sink, and the last progress call would not
        // happen.
        countingSink.flush();
    }
}
