/*
 * Lets OkHttp upload a file while the caller watches progress. contentLength is the file's size,
 * and writeTo copies the file chunk by chunk into the sink, calling onProgress with the running
 * total after each chunk. A null Progressive means the file uploads without reports.
 */
package com.wellara.core.network.http;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Streams a file as the request body and reports each written segment to the Progressive.
 */
public class ProgressRequestBody extends RequestBody {
    private final MediaType contentType;
    private final File file;
    private final Progressive progressive;

    public ProgressRequestBody(int id, MediaType contentType, File file, Progressive progressive) {
        this.contentType = contentType;
        this.file = file;
        this.progressive = progressive;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        // The length is read from the file on each call, and writeTo uses it as the base for the
        // percentage.
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = contentLength();
        long written = 0;
        try (Source source = Okio.source(file)) {
            // Each pass reads up to 8192 bytes straight into the sink's buffer and emit pushes
            // them on, so memory use stays near one chunk whatever the file size. An empty file
            // returns -1 at once, so no progress is reported and the division by a zero total is
            // never reached.
            for (long read; (read = source.read(sink.getBuffer(), 8192)) != -1; ) {
                sink.emit();
                written += read;
                if (progressive != null) {
                    // The percentage uses integer division, e.g. 4096 of 10000 bytes gives 40.
                    // done becomes true on the last chunk only if the file kept the size read at
                    // the start.
                    progressive.onProgress(written, total, written == total, (int) (written * 100 / total));
                }
            }
        }
    }
}
