// Stand-in for EasyHttp's PostRequest (com.hjq.http.request): a JSON text, a given body, or the api
// object's fields; reports upload progress to an OnUpdateListener.
package com.hjq.http.request;

import androidx.lifecycle.LifecycleOwner;

import com.hjq.http.listener.OnHttpListener;
import com.hjq.http.listener.OnUpdateListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public final class PostRequest extends HttpRequest<PostRequest> {

    private RequestBody body;
    private OnUpdateListener<?> updateListener;

    public PostRequest(LifecycleOwner lifecycleOwner) {
        super(lifecycleOwner);
    }

    public PostRequest json(String json) {
        body = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
        return this;
    }

    public PostRequest body(RequestBody body) {
        this.body = body;
        return this;
    }

    @Override
    public void request(OnHttpListener<?> listener) {
        updateListener = listener instanceof OnUpdateListener ? (OnUpdateListener<?>) listener : null;
        super.request(listener);
    }

    @Override
    Request createRequest() {
        RequestBody requestBody = body != null ? body : apiFieldsBody();
        if (updateListener != null) {
            requestBody = new ProgressBody(requestBody, updateListener);
        }
        return new Request.Builder().url(getUrl()).post(requestBody).build();
    }

    private final class ProgressBody extends RequestBody {
        private final RequestBody delegate;
        private final OnUpdateListener<?> listener;

        ProgressBody(RequestBody delegate, OnUpdateListener<?> listener) {
            this.delegate = delegate;
            this.listener = listener;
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
            long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written;
                int lastProgress = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    int progress = total > 0 ? (int) (written * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        post(() -> listener.onUpdateProgressChange(progress));
                    }
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }
}
