/*
 * Serves Google Maps tiles from PNG entries inside a zip archive. The archive is opened once when
 * the provider is built. If it can't be opened, the archive stays null and every request returns
 * NO_TILE. getTile borrows a TileExtractor from a small pool; the extractor builds the entry name
 * from zoom, x and y and copies that entry's bytes while holding a lock on the shared ZipFile.
 * close releases the archive, so tile reads depend on it not having been called yet.
 */
package net.melvirix.android.jade.map;

import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A tile provider for Google Maps that reads tile images from a zip file.
 * 
 * Tiles are expected as PNG entries named zoom/x/y.png.
 * 
 */
public class ZipTileProvider implements TileProvider, Closeable {

	private final static String TAG = "ZipTileProvider";

	/**
	 * Null when the archive couldn't be opened; both getTile and close check for this before using
	 * it.
	 */
	private final ZipFile mZipFile;
	
	/**
	 * Caps how many idle extractors are kept for reuse; more can exist at once while requests
	 * overlap.
	 */
	private static final int POOL_MAX_SIZE = 5;
	/**
	 * Width and height in pixels reported for each tile, whatever size the PNG itself has.
	 */
	private static final int BASE_TILE_SIZE = 256;
	
	private final static String BASE_TILE_EXTENSION = ".png";
	
	private final TileExtractorPool mPool = new TileExtractorPool(POOL_MAX_SIZE);
	
	public ZipTileProvider(File zipFile) {
		mZipFile = loadZipFile(zipFile);
	}
	
	/**
	 * Any exception while opening is logged and turned into a null result, so the constructor
	 * never fails on a bad file.
	 */
	private ZipFile loadZipFile(File zipFile) {
		ZipFile result = null;
		try {
			result = new ZipFile(zipFile);
		} catch (Exception e) {
			Log.e(TAG, "Error loading zip file", e);
		}
		return result;
	}
	
	@Override
	public Tile getTile(int x, int y, int zoom) {
		if (mZipFile == null) {
			return NO_TILE;
		}
		// The extractor goes back to the pool right after reading, before the result is checked,
		// so it is returned on both paths.
		TileExtractor extractor = mPool.get();
		byte[] imageData = extractor.getTileImageData(x, y, zoom);
		mPool.restore(extractor);
		// Null means the entry was absent or could not be read.
		if (imageData == null) {
			return NO_TILE;
		}
		return new Tile(BASE_TILE_SIZE, BASE_TILE_SIZE, imageData);
	}

	@Override
	public void close() throws IOException {
		if (mZipFile == null) {
			return;
		}
		try {
			// Errors while closing are swallowed, so this method never actually throws despite its
			// signature.
			mZipFile.close();
		} catch (Exception e) {
			// Ignore
		}
	}
	
	private class TileExtractorPool {
		private final ConcurrentLinkedQueue<TileExtractor> mPool = new ConcurrentLinkedQueue<TileExtractor>();
		private final int mMaxSize;
		
		private TileExtractorPool(int maxSize) {
			mMaxSize = maxSize;
		}
		
		/**
		 * Reuses an idle extractor if one is queued, otherwise creates a new one; callers never
		 * wait here.
		 */
		public TileExtractor get() {
			TileExtractor extractor = mPool.poll();
			if (extractor == null) {
				extractor = new TileExtractor();
			}
			return extractor;
		}
		
		public void restore(TileExtractor extractor) {
			// An extractor is queued only while fewer than mMaxSize are idle; any beyond that are
			// cleaned up and dropped.
			if (mPool.size() < mMaxSize && mPool.offer(extractor)) return;
			extractor.cleanUp();
		}
	}
	
	public class TileExtractor {
		/**
		 * Obtain an image for given tile x, y coordinates and zoom level
		 * for this map
		 */
		public byte[] getTileImageData(int x, int y, int zoom) {
			byte[] imageData;
			// For example, zoom 3, x 5, y 2 gives the entry name "3/5/2.png".
			String entryName = String.format("%d/%d/%d" + BASE_TILE_EXTENSION, zoom, x, y);
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// All extractors share one ZipFile, so concurrent tile reads run one at a time inside
			// this block.
			synchronized (mZipFile) {
				InputStream is = null;
				BufferedInputStream bis = null;
				BufferedOutputStream bufferedOut = null;
				boolean failed = false;
				try {
					is = getEntryInputStream(entryName);
					bis = new BufferedInputStream(is);
					bufferedOut = new BufferedOutputStream(bos);
					int read = -1;
					while ((read = bis.read(buffer)) != -1) {
						bufferedOut.write(buffer,0,read);
					}
				} catch (IOException e) {
					// A missing or unreadable entry yields no image data
					Log.e(TAG, "Error reading zip entry " + entryName, e);
					failed = true;
				} finally {
					try {
						bis.close();
					} catch (IOException e) {
						Log.e(TAG, "Error while closing zip entry stream.", e);
					}
					try {
						bufferedOut.close();
					} catch (IOException e) {
						Log.e(TAG, "Error while closing zip entry stream.", e);
					}
				}
				// Must follow the finally block, since closing bufferedOut flushes its buffered bytes
				// into bos.
				imageData = failed ? null : bos.toByteArray();
			}
			return imageData;
		}

		public void cleanUp() {
			// Clean up when necessary (if extractor is doing more than just passing arguments)
		}

		/**
		 * Returns null when no entry has that name, or when opening its stream fails; only the
		 * failure is logged.
		 */
		private InputStream getEntryInputStream(String entryName) {
			InputStream is = null;
			try {
				ZipEntry zipEntry = mZipFile.getEntry(entryName);
				if (zipEntry != null) {
					is = mZipFile.getInputStream(zipEntry);
				}
			} catch (IOException e) {
				Log.e(TAG, "Error getting zip entry stream", e);
			}
			return is;
		}
		
	}
	
}
