/*
 * Feeds downloaded tracks to the media player by reading them through SecureAudio.Reader. open
 * maps the URI to an id, asks DownloadStore for its file and sets up the byte window. read then
 * walks that window through position and remaining, and close releases the reader. The transfer
 * callbacks are reported in that same start, transfer and end order.
 */
package com.telriro.app;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class EncryptedFileDataSource extends BaseDataSource {

    private Uri uri;
    private SecureAudio.Reader reader;
    /**
     * position is the next offset in the track to read, and remaining is how many bytes are left
     * in the requested window.
     */
    private long position;
    private long remaining;
    private boolean opened;

    public EncryptedFileDataSource() {
        super(false);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        long span;
        long start = dataSpec.position;

        transferInitializing(dataSpec);
        uri = dataSpec.uri;
        String schemeSpecific = uri.getEncodedSchemeSpecificPart();
        // A leading "//" is dropped before decoding, so "//abc%3A1" yields the id "abc:1".
        String raw = schemeSpecific.startsWith("//") ? schemeSpecific.substring(2) : schemeSpecific;
        String id = Uri.decode(raw);
        File file = DownloadStore.INSTANCE.fileOf(id);
        if (file == null) throw new DataSourceException(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);

        try {
            reader = new SecureAudio.Reader(file, id);
        } catch (Exception error) {
            throw new DataSourceException(error, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        }
        // A start equal to the length is accepted and leaves nothing to read.
        if (start > reader.getLength()) throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
        position = start;
        span = dataSpec.length;
        // -1 : lire jusqu'à la fin du fichier.
        remaining = (span == C.LENGTH_UNSET) ? reader.getLength() - position : span;
        opened = true;
        transferStarted(dataSpec);
        return remaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count;

        // A zero-length request returns 0 before the end check, so it never reports end of input.
        if (length == 0) return 0;
        if (remaining == 0) return -1;
        // The cast cannot overflow because the result is no larger than length, which is an int.
        int toRead = (int) Math.min(length, remaining);
        try {
            count = reader.read(position, buffer, offset, toRead);
        } catch (Exception error) {
            throw new DataSourceException(error, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        }
        if (count < 0) return -1;
        position += count;
        remaining -= count;
        // The counters advance only by what the reader actually returned.
        bytesTransferred(count);
        return count;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        try {
            SecureAudio.Reader r = reader;
            if (r != null) r.close();
        } finally {
            reader = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }
}
