package net.melvirix.android.jade.cache.disklrucache;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A size-bounded cache of byte entries, one file per entry in a directory. Entries are kept in
 * least-recently-used order (rebuilt from the files' modification times on open) and the eldest
 * are deleted once the total size passes the maximum. A write goes to a temporary file that
 * replaces the entry only on commit, so a reader never sees a partial entry.
 */
public final class DiskLruCache implements Closeable {

    private static final Pattern KEY_PATTERN = Pattern.compile("[a-z0-9_-]{1,120}");
    private static final String TMP_SUFFIX = ".tmp";

    private final File mDirectory;
    private final long mMaxSize;
    private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<>(0, 0.75f, true);
    private long mSize;
    private boolean mClosed;

    private DiskLruCache(File directory, long maxSize) {
        mDirectory = directory;
        mMaxSize = maxSize;
    }

    /**
     * Opens the cache in directory, creating it when needed; entries already there are kept.
     */
    public static DiskLruCache open(File directory, long maxSize) throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create cache directory " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, maxSize);
        File[] files = directory.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File file : files) {
                if (file.getName().endsWith(TMP_SUFFIX)) {
                    file.delete();
                } else if (KEY_PATTERN.matcher(file.getName()).matches()) {
                    cache.mEntries.put(file.getName(), file.length());
                    cache.mSize += file.length();
                }
            }
        }
        cache.trimToSize();
        return cache;
    }

    /**
     * Returns a snapshot of the entry, or null when there is none.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        if (mEntries.get(key) == null) {
            return null;
        }
        File file = new File(mDirectory, key);
        InputStream in;
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            removeEntry(key);
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return new Snapshot(in);
    }

    /**
     * Starts writing the entry; the new value shows only after Editor.commit.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        return new Editor(key);
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }

    @Override
    public synchronized void close() {
        mClosed = true;
    }

    /**
     * Closes the cache and deletes every file of it.
     */
    public synchronized void delete() {
        close();
        File[] files = mDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        mEntries.clear();
        mSize = 0;
    }

    private boolean removeEntry(String key) {
        Long length = mEntries.remove(key);
        if (length == null) {
            return false;
        }
        mSize -= length;
        new File(mDirectory, key).delete();
        return true;
    }

    private synchronized void completeEdit(String key, File tmp, boolean success) throws IOException {
        if (!success || mClosed) {
            tmp.delete();
            return;
        }
        File file = new File(mDirectory, key);
        Long old = mEntries.remove(key);
        if (old != null) {
            mSize -= old;
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            tmp.delete();
            throw new IOException("Cannot commit cache entry " + key);
        }
        mEntries.put(key, file.length());
        mSize += file.length();
        trimToSize();
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> iterator = mEntries.entrySet().iterator();
        ArrayList<String> evicted = new ArrayList<>();
        long size = mSize;
        while (size > mMaxSize && iterator.hasNext()) {
            Map.Entry<String, Long> eldest = iterator.next();
            size -= eldest.getValue();
            evicted.add(eldest.getKey());
        }
        for (String key : evicted) {
            removeEntry(key);
        }
    }

    private void checkNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private static void validateKey(String key) {
        if (key == null || !KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("keys must match [a-z0-9_-]{1,120}: \"" + key + "\"");
        }
    }

    /**
     * The value of an entry at the time it was read.
     */
    public static final class Snapshot implements Closeable {
        private final InputStream mInputStream;

        private Snapshot(InputStream inputStream) {
            mInputStream = inputStream;
        }

        public InputStream getInputStream() {
            return mInputStream;
        }

        @Override
        public void close() {
            try {
                mInputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Writes a new value for an entry.
     */
    public final class Editor {
        private final String mKey;
        private final File mTmp;
        private boolean mDone;

        private Editor(String key) {
            mKey = key;
            mTmp = new File(mDirectory, key + "." + Thread.currentThread().getId() + "." + System.nanoTime() + TMP_SUFFIX);
        }

        public OutputStream newOutputStream() throws IOException {
            return new FileOutputStream(mTmp);
        }

        public void commit() throws IOException {
            if (!mDone) {
                mDone = true;
                completeEdit(mKey, mTmp, true);
            }
        }

        public void abort() throws IOException {
            if (!mDone) {
                mDone = true;
                completeEdit(mKey, mTmp, false);
            }
        }
    }
}
