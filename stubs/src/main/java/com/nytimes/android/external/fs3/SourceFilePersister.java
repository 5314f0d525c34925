// Stand-in for the NYT Store file-system module's record persister: one file per BarCode
// (root/<type>/<key>, both URL-encoded), stale once older than the expiry.
package com.nytimes.android.external.fs3;

import com.nytimes.android.external.store3.base.Persister;
import com.nytimes.android.external.store3.base.RecordProvider;
import com.nytimes.android.external.store3.base.RecordState;
import com.nytimes.android.external.store3.base.impl.BarCode;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import io.reactivex.Maybe;
import io.reactivex.Single;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Persists raw sources in files; the Store asks {@link #getRecordState} to decide whether to go
 * to the network first.
 */
class SourceFilePersister implements Persister<BufferedSource, BarCode>, RecordProvider<BarCode> {
    private final File mRoot;
    private final long mExpiryMillis;

    SourceFilePersister(File root, long expiryMillis) {
        mRoot = root;
        mExpiryMillis = expiryMillis;
    }

    /** The whole record, read into memory, or empty when none was written. */
    @Override
    public Maybe<BufferedSource> read(BarCode barCode) {
        return Maybe.fromCallable(() -> {
            File file = fileFor(barCode);
            if (!file.isFile()) {
                return null;
            }
            Buffer buffer = new Buffer();
            try (BufferedSource source = Okio.buffer(Okio.source(file))) {
                source.readAll(buffer);
            }
            return buffer;
        });
    }

    /** Writes to a temporary file, then moves it in place so readers never see half a record. */
    @Override
    public Single<Boolean> write(BarCode barCode, BufferedSource source) {
        return Single.fromCallable(() -> {
            File file = fileFor(barCode);
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File tmp = File.createTempFile("record", ".tmp", dir);
            try (BufferedSource in = source; BufferedSink out = Okio.buffer(Okio.sink(tmp))) {
                out.writeAll(in);
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("Cannot write " + file);
            }
            return true;
        });
    }

    @Override
    public RecordState getRecordState(BarCode barCode) {
        try {
            File file = fileFor(barCode);
            if (!file.isFile()) {
                return RecordState.MISSING;
            }
            return System.currentTimeMillis() - file.lastModified() >= mExpiryMillis ? RecordState.STALE : RecordState.FRESH;
        } catch (IOException e) {
            return RecordState.MISSING;
        }
    }

    private File fileFor(BarCode barCode) throws UnsupportedEncodingException {
        return new File(new File(mRoot, URLEncoder.encode(barCode.getType(), "UTF-8")), URLEncoder.encode(barCode.getKey(), "UTF-8"));
    }
}
