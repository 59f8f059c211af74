/*
 * Streams a local file as an OkHttp request body in 8 KiB chunks instead of loading it into
 * memory, reporting whole-number percentages to an ImProgress while writing. OkHttp reads
 * contentType and contentLength for the headers, then calls writeTo, which opens the file again on
 * each call.
 */
package com.bellemex.im.rest;

import com.bellemex.im.core.ImProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/** 本地文件流式上传，并按百分比进度回调；媒体不整段读入内存。 */
public class ProgressRequestBody extends RequestBody {

    private static final int BUFFER = 8 * 1024;

    private final File file;
    private final MediaType mediaType;
    private final ImProgress progress;

    public ProgressRequestBody(File file, String mediaType, ImProgress progress) {
        this.file = file;
        // MediaType.parse returns null for a string it cannot parse, and the body is then sent
        // with no content type.
        this.mediaType = MediaType.parse(mediaType);
        this.progress = progress;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = file.length();
        long written = 0;
        int lastPercent = -1;
        byte[] buf = new byte[BUFFER];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            OutputStream out = sink.outputStream();
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                written += n;
                // Example: a 20,000-byte file written in 8,192-byte chunks reports 40, then 81,
                // then 100; a zero-length file never enters the loop and reports nothing.
                int percent = total > 0 ? (int) (written * 100 / total) : 0;
                // Each distinct percentage is reported at most once per writeTo call, so small
                // chunks on a large file do not flood the callback.
                if (percent != lastPercent) {
                    lastPercent = percent;
                    progress.onProgress(percent);
                }
            }
            out.flush();
        }
    }
}
