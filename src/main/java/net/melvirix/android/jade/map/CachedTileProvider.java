package net.melvirix.android.jade.map;

import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.melvirix.android.jade.cache.disklrucache.DiskLruCache;

/**
 * Serves the tiles of a ZipTileProvider through a disk cache, so a tile read once from the zip
 * is later read from its own cache file. Entries are keyed by the tile set name and the tile's
 * zoom and coordinates. Without a cache the zip is read every time.
 */
public class CachedTileProvider implements TileProvider, Closeable {

    private static final String TAG = CachedTileProvider.class.getSimpleName();
    private static final int TILE_SIZE = 256;

    private final String mName;
    private final ZipTileProvider mProvider;
    private final DiskLruCache mCache;

    public CachedTileProvider(String name, ZipTileProvider provider, DiskLruCache cache) {
        String key = String.valueOf(name).toLowerCase().replaceAll("[^a-z0-9_-]", "_");
        mName = key.length() > 80 ? key.substring(0, 80) : key;
        mProvider = provider;
        mCache = cache;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        String key = mName + "_" + zoom + "_" + x + "_" + y;
        byte[] data = readCache(key);
        if (data != null) {
            return new Tile(TILE_SIZE, TILE_SIZE, data);
        }
        Tile tile = mProvider.getTile(x, y, zoom);
        if (tile != NO_TILE && tile != null && tile.data != null && tile.data.length > 0) {
            writeCache(key, tile.data);
        }
        return tile;
    }

    private byte[] readCache(String key) {
        if (mCache == null || mCache.isClosed()) {
            return null;
        }
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = mCache.get(key);
            if (snapshot == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = snapshot.getInputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "Error reading cached tile " + key, e);
            return null;
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
    }

    private void writeCache(String key, byte[] data) {
        if (mCache == null || mCache.isClosed()) {
            return;
        }
        DiskLruCache.Editor editor = null;
        try {
            editor = mCache.edit(key);
            OutputStream out = editor.newOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error caching tile " + key, e);
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException ignored) {
                    // nothing left to undo
                }
            }
        }
    }

    /**
     * Closes the zip; the disk cache is shared (see MapUtils.openDiskCache) and stays open.
     */
    @Override
    public void close() throws IOException {
        mProvider.close();
    }
}
