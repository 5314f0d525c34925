// Stand-in for the NYT Store file-system module's SourcePersisterFactory: builds a persister that
// keeps each BarCode's raw source in a file and reports it stale after a given time.
package com.nytimes.android.external.fs3;

import com.nytimes.android.external.store3.base.Persister;
import com.nytimes.android.external.store3.base.impl.BarCode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okio.BufferedSource;

/**
 * Factory of file persisters for raw sources.
 */
public final class SourcePersisterFactory {

    private SourcePersisterFactory() {
    }

    /**
     * A persister writing under root, whose records turn stale expirationDuration after they
     * were written. Fails when root is not a writable directory.
     */
    public static Persister<BufferedSource, BarCode> create(File root, long expirationDuration, TimeUnit expirationUnit) throws IOException {
        if (root == null || !(root.isDirectory() || root.mkdirs()) || !root.canWrite()) {
            throw new IOException("Not a writable directory: " + root);
        }
        return new SourceFilePersister(root, expirationUnit.toMillis(expirationDuration));
    }
}
