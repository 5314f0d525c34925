package net.melvirix.android.jade.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.ResourceFile;
import net.melvirix.android.jade.util.SystemUtils;

/**
 * This class is in charge to provide resources (files, pictures, audio, etc.) to the consumers.
 */
public class ResourceLoader {

    private static final String TAG = ResourceLoader.class.getSimpleName();

    /**
     * Base URL of downloadable resources, now the default of the remote config key
     * resource_base_url (res/xml/remote_config_defaults.xml), which is read in its place.
     */
    private static final String RESOURCE_BASE_URL = "https://workshop.experiences.example/api/experiences-service/files/resources/";

    private static final String RESOURCE_FOLDER = "resources";


    /**
     * Blocks the calling thread on get() until the download finishes. When the file is already
     * present, or its name cannot be derived (null), it is returned straight away with no network
     * call. On any download error it returns null.
     */
    public static File downloadFileSync(@NonNull Context context, @NonNull String url) {
        File resourceFile = getResourceFile(context, url);
        // Download only if file does not exist yet
        if (resourceFile != null && !resourceFile.exists()) {
            // Copied into a final local because the anonymous callback below can only capture
            // final variables.
            final File finalFile = resourceFile;
            // The download goes to a uniquely named temp file in the cache directory and is
            // renamed only once complete, so a partly written file never sits under the final name
            // that the exists() check above trusts.
            File cacheFile = getResourceCacheFile(context, url);
            try {
                File downloaded = Ion.with(context).load(url).write(cacheFile).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if (e != null) {
                            Log.e(TAG, "Error occurred downloading resource synchronously", e);
                        } else if (result != null) {
                            result.renameTo(finalFile);
                        }
                    }
                }).get();
                if (downloaded != null) {
                    downloaded.renameTo(finalFile);
                }
                return finalFile;
            } catch (Exception ex) {
                Log.e(TAG, "Error occurred downloading resource synchronously", ex);
                return null;
            }
        }
        return resourceFile;
    }

    /**
     * Asynchronous counterpart of downloadFileSync. The returned future completes with the final
     * file in the resources folder, or with the download exception.
     */
    public static Future<File> downloadFile(@NonNull Context context, @NonNull String url) {
        File resourceFile = getResourceFile(context, url);
        // Check if file already exists
        if (resourceFile != null && resourceFile.exists()) {
            // An already downloaded file gives an already completed future, so callers can treat
            // both cases the same way.
            SimpleFuture future = new SimpleFuture();
            future.setComplete(resourceFile);
            return future;
        }
        final File finalFile = resourceFile;
        File cacheFile = getResourceCacheFile(context, url);
        final SimpleFuture<File> future = new SimpleFuture();
        Ion.with(context).load(url).write(cacheFile).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                if (e != null) {
                    future.setComplete(e);
                } else if (result != null) {
                    result.renameTo(finalFile);
                    // Completes with the renamed target rather than the callback's result, because
                    // that cache file has just been moved away.
                    future.setComplete(finalFile);
                }
            }
        });
        return future;
    }
    /**
     * Asynchronously load a picture into an ImageView
     *
     * @param context       activity context
     * @param url           resource to load url
     * @param imageView     imageview to load the image into
     * @return a future object which can be invoked later
     */
    public static Future loadPictureFile(@NonNull Context context, @NonNull String url, ImageView imageView) {
        return loadPictureFile(context, url, imageView, R.drawable.placeholder);
    }

    /**
     * Asynchronously load a picture into an ImageView
     *
     * @param context          activity context
     * @param url              resource to load url
     * @param imageView        imageview to load the image into
     * @param placeholderResId id of a default image to display when the image could not be loaded
     * @return a future object which can be invoked later
     */
    public static Future loadPictureFile(@NonNull final Context context, @NonNull String url, final ImageView imageView, final int placeholderResId) {
        final File resourceFile = getResourceFile(context, url);
        // Check if file already exists
        if (resourceFile != null && resourceFile.exists()) {
            // smartSize(false) turns off Ion's automatic size reduction, so the picture is decoded
            // at full size.
            return Ion.with(context).load(resourceFile).withBitmap().smartSize(false)
                    .placeholder(placeholderResId).intoImageView(imageView);
        }
        File cacheFile = getResourceCacheFile(context, url);
        // The returned future tracks the download, not the display. The image view is filled only
        // later, inside this callback, so anything chained on this future runs before the picture
        // is shown.
        final SimpleFuture<File> future = new SimpleFuture<File>();
        future.setParent(Ion.with(context).load(url).write(cacheFile).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                if (e != null) {
                    Log.e(TAG, "Error occurred loading picture resource", e);
                    imageView.setImageResource(placeholderResId);
                    future.setComplete(e);
                } else if (result != null) {
                    // Rename to definitive file name
                    result.renameTo(resourceFile);
                    // Load final file into image view
                    Ion.with(context).load(resourceFile).withBitmap().smartSize(false)
                            .placeholder(placeholderResId).intoImageView(imageView);
                    future.setComplete(resourceFile);
                }
            }
        }));
        return future;
    }

    /**
     * Asynchronously load a picture into an ImageView
     *
     * @param context       activity context
     * @param resource      resource containing all picture files
     * @param imageView     imageview to load the image into
     * @return a future object which can be invoked later
     */
    @Nullable
    public static Future loadPictureResource(@NonNull Context context, @Nullable Resource resource, ImageView imageView) {
        return loadPictureResource(context, resource, imageView, R.drawable.placeholder);
    }

    /**
     * Asynchronously load a picture into an ImageView
     *
     * @param context          activity context
     * @param resource         resource containing all picture files
     * @param imageView        imageview to load the image into
     * @param placeholderResId id of a default image to display when the image could not be loaded
     * @return a future object which can be invoked later
     */
    @Nullable
    public static Future loadPictureResource(@NonNull final Context context, @Nullable final Resource resource, final ImageView imageView, final int placeholderResId) {
        if (resource == null) {
            return null;
        }
        // On a low-RAM device the "best" file is the lowest resolution one, so a stored
        // low-resolution copy counts as found here.
        final File resourceFile = getBestAvailableResourceFile(context, resource);
        // Check if file already exists
        if (resourceFile != null && resourceFile.exists()) {
            return Ion.with(context).load(resourceFile).withBitmap().smartSize(false)
                    .placeholder(placeholderResId).intoImageView(imageView);
        }
        // Otherwise, load lowest available resource as preview
        String lowestAvailableResource = getLowestAvailableResource(resource);
        final String hdRes = getBestAvailableResource(context, resource);
        if (Strings.isNullOrEmpty(lowestAvailableResource)) {
            return loadPictureFile(context, hdRes, imageView, placeholderResId);
        }
        // Check if lowest resolution is different
        if (!lowestAvailableResource.equals(hdRes)) {
            // Progressive loading: the lowest resolution is shown first, with an empty
            // placeholder, and the high resolution load replaces it in the same view once the
            // preview has finished. If the preview fails, the high resolution picture is never
            // requested. The future returned belongs to the preview.
            return loadPictureFile(context, lowestAvailableResource, imageView, R.drawable.empty_picture).setCallback(new FutureCallback() {
                @Override
                public void onCompleted(Exception e, Object result) {
                    if (e == null) {
                        loadPictureFile(context, hdRes, imageView, placeholderResId);
                    } else {
                        Log.e(TAG, "Error occurred loading picture resource", e);
                        imageView.setImageResource(placeholderResId);
                    }
                }
            });
        } else {
            // Both URLs are the same, for example with a single file or on a low-RAM device, so
            // one load is enough.
            return loadPictureFile(context, hdRes, imageView, placeholderResId);
        }
    }

    /**
     * Asynchronously load a picture as a Bitmap object from its URL
     *
     * @param context  activity context
     * @param url      resource to load url
     * @return a future object which can be invoked later
     */
    @NonNull
    public static Future<Bitmap> loadBitmap(@NonNull Context context, @NonNull String url) {
        // When the file is absent, the picture is fetched from the network without being stored in
        // the resources folder.
        File resourceFile = getResourceFile(context, url);
        // Check if file already exists
        if (resourceFile != null && resourceFile.exists()) {
            return Ion.with(context).load(resourceFile).withBitmap().smartSize(false).asBitmap();
        }
        return Ion.with(context).load(url).withBitmap().smartSize(false).asBitmap();
    }

    /**
     * Asynchronously load a picture as a Bitmap object from its URL, with a fixed width and a
     * variable height, while conserving the aspect ratio
     *
     * @param context  activity context
     * @param url      resource to load url
     * @param width    width in pixels of the expected image
     * @return a future object which can be invoked later
     */
    @NonNull
    public static Future<Bitmap> loadBitmap(@NonNull Context context, @NonNull String url, int width) {
        File resourceFile = getResourceFile(context, url);
        // Check if file already exists
        if (resourceFile != null && resourceFile.exists()) {
            return Ion.with(context).load(resourceFile).withBitmap().smartSize(false).resizeWidth(width).asBitmap();
        }
        return Ion.with(context).load(url).withBitmap().smartSize(false).resizeWidth(width).asBitmap();
    }

    /**
     * Delete a file specified by its url.
     *
     * @param context  activity context
     * @param url      resource to delete url
     */
    public static void deleteFile(@NonNull Context context, String url) {
        // getResourceFile may return null. The resulting NullPointerException is caught below and
        // only logged.
        File resourceFile = getResourceFile(context, url);
        try {
            resourceFile.delete();
        } catch (Exception ex) {
            Log.e(TAG, "Error occurred deleting resource", ex);
        }
    }

    /**
     * Low-RAM devices always get the lowest available file instead of the best one.
     */
    public static String getBestAvailableResource(Context context, Resource resource) {
        return getBestAvailableResource(resource, SystemUtils.isLowRamDevice(context));
    }

    public static String getBestAvailableResource(Resource resource, boolean lowRamDevice) {
        if (resource == null) {
            return null;
        }
        ResourceFile resourceFile;
        if (lowRamDevice) {
            resourceFile = resource.getLowestAvailableFile();
        } else {
            resourceFile = resource.getBestAvailableFile();
        }
        if (resourceFile != null) {
            // The URL is the base URL plus the file name, e.g. "a.jpg" gives resource_base_url +
            // "a.jpg".
            return Config.getInstance().getResourceBaseURL() + resourceFile.file;
        }
        return null;
    }

    public static String getLowestAvailableResource(Resource resource) {
        if (resource == null) {
            return null;
        }
        ResourceFile resourceFile = resource.getLowestAvailableFile();
        if (resourceFile != null) {
            return Config.getInstance().getResourceBaseURL() + resourceFile.file;
        }
        return null;
    }

    public static File getBestAvailableResourceFile(Context context, Resource resource) {
        String url = getBestAvailableResource(context, resource);
        if (url == null) {
            return null;
        }
        return getResourceFile(context, url);
    }

    public static File getResourceFolder(@NonNull Context context) {
        // An app-private directory, which Android does not clear the way it can clear the cache
        // directory used for temp downloads.
        return context.getDir("resources", Context.MODE_PRIVATE);
    }

    @Nullable
    public static File getResourceFile(@NonNull Context context, @NonNull String url) {
        File resourceFolder = getResourceFolder(context);
        try {
            // With no content disposition or MIME type this takes the last path segment, so two
            // URLs ending in the same name map to the same local file.
            String fileName = URLUtil.guessFileName(url, null, null);
            return new File(resourceFolder, fileName);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public static File getResourceCacheFile(@NonNull Context context, @NonNull String url) {
        try {
            String fileName = URLUtil.guessFileName(url, null, null);
            // The suffix is the file name without its extension, e.g. "photo.jpg" gives
            // "cache<random>photo". Each call yields a new name, so concurrent downloads never
            // share a temp file. A name without '.' makes substring throw and gives null.
            return File.createTempFile("cache", fileName.substring(0, fileName.lastIndexOf('.')), context.getCacheDir());
        } catch (Exception e) {
            return null;
        }
    }
}
