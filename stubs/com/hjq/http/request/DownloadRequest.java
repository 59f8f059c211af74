// Stand-in for EasyHttp's DownloadRequest (com.hjq.http.request): streams a URL into a file with
// progress, callbacks on the main thread.
package com.hjq.http.request;

import androidx.lifecycle.LifecycleOwner;

import com.hjq.http.EasyConfig;
import com.hjq.http.listener.OnDownloadListener;
import com.hjq.http.model.HttpMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DownloadRequest extends HttpRequest<DownloadRequest> {

    private File file;
    private String url;
    private OnDownloadListener listener;

    public DownloadRequest(LifecycleOwner lifecycleOwner) {
        super(lifecycleOwner);
    }

    /**
     * The app asks for GET only, which is what every download here sends.
     */
    public DownloadRequest method(HttpMethod method) {
        // The method argument is ignored here and createRequest always builds a GET, whereas
        // EasyHttp sends the request with the method passed in.
        return this;
    }

    public DownloadRequest file(File file) {
        this.file = file;
        return this;
    }

    public DownloadRequest url(String url) {
        this.url = url;
        return this;
    }

    /**
     * Resuming a partial file is not supported: every download starts from the first byte.
     */
    public DownloadRequest resumableTransfer(boolean resumable) {
        return this;
    }

    public DownloadRequest listener(OnDownloadListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    Request createRequest() {
        return new Request.Builder().url(url).get().build();
    }

    public DownloadRequest start() {
        post(() -> listener.onDownloadStart(file));
        EasyConfig.getInstance().getClient().newCall(createRequest()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    ResponseBody body = r.body();
                    long total = body.contentLength();
                    long done = 0;
                    int lastProgress = -1;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            int progress = total > 0 ? (int) (done * 100 / total) : 0;
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                post(() -> listener.onDownloadProgressChange(file, progress));
                            }
                        }
                    }
                    post(() -> listener.onDownloadSuccess(file));
                } catch (IOException e) {
                    fail(e);
                }
            }
        });
        return this;
    }

    private void fail(Throwable e) {
        post(() -> listener.onDownloadFail(file, e));
    }
}
