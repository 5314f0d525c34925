/*
 * Downloads pinned experiences one at a time and reports their progress. The static helpers edit
 * the download list held by DataProvider, then start the service with the download action. Each
 * handled intent takes the first remaining entry, fetches its Experience from the store and
 * downloads every resource, trying each one up to three times. Progress goes out both as a local
 * broadcast and as an ongoing notification, and the result becomes a completed or failed
 * notification tagged with the experience id. Before each attempt the list is read again, so
 * unpinning an entry cancels its running download. The service starts itself again while entries
 * remain.
 */
package net.melvirix.android.jade.service.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.nytimes.android.external.store3.base.impl.BarCode;
import com.nytimes.android.external.store3.base.impl.Store;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import net.melvirix.android.jade.JADEApplication;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.service.IntentService;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.activities.ExperienceDetailsActivity;

public class DownloadService extends IntentService {

    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * There is one shared progress notification, always posted under this id with no tag, so each
     * experience's progress replaces the one shown before it.
     */
    private static final int NOTIFICATION_ID_DOWNLOAD_PROGRESS = 10;
    /**
     * Completion and failure notifications use this id with the experience id as tag, so each
     * experience keeps its own result notification and unpinExperience can cancel just that one.
     */
    private static final int NOTIFICATION_ID_DOWNLOAD = 20;
    
    private static final String ACTION_DOWNLOAD = "action.DOWNLOAD";
    /**
     * Sent only through LocalBroadcastManager, so only in-process receivers registered with
     * getDataUpdatedIntentFilter get it.
     */
    private static final String ACTION_DATA_UPDATED = "action.DATA_UPDATED";
    private static final String ACTION_DOWNLOAD_PROGRESS = "action.DOWNLOAD_PROGRESS";

    /**
     * broadcastDownloadProgress stores the DownloadProgress under this key, and receivers must
     * read it back with the same key.
     */
    public static final String EXTRA_DOWNLOAD_PROGRESS = "download_progress";

    // keep the CPU awake for at most 30 minutes while downloading
    private static final long DOWNLOAD_MAX_DURATION = 30 * 60 * 1000;

    /**
     * Attempts per resource: a resource that never succeeds costs three downloadResource calls
     * before it is counted as failed.
     */
    private static final int MAX_DOWNLOAD_FAILS = 3;

    /**
     * A partial wake lock held while downloading. It is made non-reference-counted in onCreate, so
     * repeated acquires only renew the timeout and the single release in onDestroy ends it.
     */
    private PowerManager.WakeLock mWakeLock;

    private NotificationManagerCompat mNotificationManager;
    private NotificationInfo mNotificationInfo;
    /**
     * Created on the first progress update and then reused, so the ongoing notification updates in
     * place.
     */
    private NotificationCompat.Builder mDownloadProgressNotificationBuilder;

    private Experience mCurrentExperience;
    private DownloadProgress mCurrentProgress;
    /**
     * The Ion future for the resource download in flight; downloadResource blocks on it until the
     * transfer ends.
     */
    private Future mCurrentDownload;

    private Store<Experience, BarCode> mExperienceStore;

    public DownloadService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);


        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Without this, every acquire made by downloadPendingExperience would need its own
        // matching release.
        mWakeLock.setReferenceCounted(false);
        mNotificationInfo = new NotificationInfo();
        mNotificationManager = NotificationManagerCompat.from(this);
        // Removes a progress notification that an earlier instance of the service may have left
        // behind.
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);

        mExperienceStore = ((JADEApplication)getApplicationContext()).getExperienceStore();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);
        mNotificationInfo.reset();
        // The release is wrapped so that a failure is only logged and super.onDestroy still runs.
        try {
            mWakeLock.release();
        } catch (Exception e) {
            Log.e(TAG, "Error releasing WakeLock", e);
        }
        super.onDestroy();
    }

    public static IntentFilter getDataUpdatedIntentFilter() {
        return new IntentFilter(ACTION_DATA_UPDATED);
    }

    public static IntentFilter getDownloadProgressIntentFilter() {
        return new IntentFilter(ACTION_DOWNLOAD_PROGRESS);
    }

    public static void broadcastDataUpdated(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DATA_UPDATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastDownloadProgress(Context context, DownloadProgress progress) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_PROGRESS);
        // This putExtra overload accepts DownloadProgress only because it is Parcelable or
        // Serializable, and receivers read it back under EXTRA_DOWNLOAD_PROGRESS.
        intent.putExtra(EXTRA_DOWNLOAD_PROGRESS, progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void startDownload(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        // startService can throw, for example when the app is not allowed to start a service from
        // the background. The error is only logged, so a call may start nothing.
        try {
            context.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred starting experience download", e);
        }
    }

    /**
     * Marks the experience PENDING in the saved download list, creating the entry on the first
     * pin. Re-pinning an existing entry keeps its downloadedFiles. For example, a FAILED entry at
     * 4 files stays at 4, so downloadPendingExperience will resume it without clearing the caches.
     */
    public static void pinExperience(Context context, String experienceId) {
        Log.d(TAG, "pin experience: "+experienceId);
        DownloadProgress progress = DataProvider.getDownloads().get(experienceId);
        LinkedHashMap<String, DownloadProgress> downloads = DataProvider.getDownloads();
        if (progress == null) {
            progress = new DownloadProgress(experienceId);
        }
        progress.state = DownloadProgress.State.PENDING;

        // put replaces the entry for an existing id, and a LinkedHashMap keeps that key in its
        // original insertion position.
        downloads.put(experienceId, progress);
        DataProvider.setDownloads(downloads);

        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        try {
            context.startService(intent);
        } catch (Exception e) {
            Log.w(TAG, "Error starting service", e);
        }
        broadcastDataUpdated(context);
    }

    /**
     * Does nothing unless the id is in the list. Removing the entry is what cancels a running
     * download, because checkForAbortion no longer finds the id. The service is then started so
     * the next entry, or the abort, is handled.
     */
    public static void unpinExperience(Context context, String experienceId) {
        Log.d(TAG, "unpin experience: "+experienceId);
        LinkedHashMap<String, DownloadProgress> downloads = DataProvider.getDownloads();
        if (downloads.containsKey(experienceId)) {
            downloads.remove(experienceId);
            DataProvider.setDownloads(downloads);

            // Clears the completed or failed notification tagged with this experience id.
            NotificationManagerCompat.from(context).cancel(experienceId, NOTIFICATION_ID_DOWNLOAD);

            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(ACTION_DOWNLOAD);
            try {
                context.startService(intent);
            } catch (Exception e) {
                Log.w(TAG, "Error starting service", e);
            }
            broadcastDataUpdated(context);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and intents with any other action are ignored.
        if (intent != null && ACTION_DOWNLOAD.equals(intent.getAction())) {
            downloadPendingExperience();
        }
    }

    /**
     * Handles only the first remaining entry per call and always returns true. Moving on to the
     * next entry happens by restarting the service, not by looping here.
     */
    private boolean downloadPendingExperience() {
        // prevent the CPU from going to sleep
        mWakeLock.acquire(DOWNLOAD_MAX_DURATION);
        mNotificationInfo.reset();

        ArrayList<DownloadProgress> pendingDownloads = DataProvider.getRemainingDownloads();
        if (pendingDownloads.size() == 0) {
            return true;
        }

        mCurrentProgress = pendingDownloads.get(0);
        mCurrentExperience = null;
        try {
            // Waits up to 30 seconds for the store fetch. A timeout or a fetch error leaves
            // mCurrentExperience null.
            mCurrentExperience = getExperience(mCurrentProgress._id).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred retrieving experience data", e);
        }
        // An experience that cannot be loaded is unpinned rather than retried. Unpinning also
        // restarts the service for any entries that remain.
        if (mCurrentExperience == null) {
            unpinExperience(this, mCurrentProgress._id);
            return true;
        }
        Log.d(TAG, "start download experience: "+mCurrentExperience._id);

        mNotificationInfo.id = mCurrentExperience._id;
        mNotificationInfo.name = mCurrentExperience.name;
        // Removes the earlier result notification for this experience before the new run begins.
        mNotificationManager.cancel(mNotificationInfo.id, NOTIFICATION_ID_DOWNLOAD);

        // A run that starts at zero downloaded files is fresh: Ion's response and bitmap caches
        // are cleared, and each resource file is deleted and fetched again. When resuming, say
        // from 4 files, existing files are kept and counted without a new fetch.
        boolean clearCache = mCurrentProgress.downloadedFiles == 0;
        if (clearCache) {
            Ion.getDefault(this).getCache().clear();
            Ion.getDefault(this).getBitmapCache().clear();
        }

        // The counters restart because every resource is walked again below, and files already on
        // disk are counted as they are found.
        mCurrentProgress.downloadedFiles = 0;
        mCurrentProgress.totalFiles = 0;
        mCurrentProgress.state = DownloadProgress.State.PENDING;

        ArrayList<Resource> resources = new ArrayList<>();
        if (mCurrentExperience.resources != null) {
            resources.addAll(mCurrentExperience.resources.values());
        }
        // totalFiles must be set before the first progress update, because notifyDownloadProgress
        // divides by it.
        mCurrentProgress.totalFiles = resources.size();

        ArrayList<Resource> failedDownloads = new ArrayList<>();

        notifyDownloadProgress(mCurrentProgress);
        // Checked once before any transfer, so an entry unpinned during the experience fetch is
        // dropped without downloading anything.
        if (checkForAbortion()) {
            return abortDownload();
        }

        if (mCurrentExperience.resources != null) {
            for (Resource resource : mCurrentExperience.resources.values()) {
                // The chosen string is both the Ion load source and the key that ResourceLoader
                // maps to local files.
                String resourceString = ResourceLoader.getBestAvailableResource(this, resource);

                File file = null;
                // Trace: if attempts 0 and 1 fail they continue, and if attempt 2 fails the
                // resource goes into failedDownloads. A success on any attempt breaks out. The
                // abort check before every attempt makes an unpin take effect within one file
                // transfer.
                for (int i = 0; i < MAX_DOWNLOAD_FAILS; i++) {
                    if (checkForAbortion()) {
                        return abortDownload();
                    }
                    file = downloadResource(resourceString, null, clearCache);
                    if (file != null) {
                        break;
                    } else if (i < MAX_DOWNLOAD_FAILS-1) {
                        // We will retry
                        continue;
                    }
                    failedDownloads.add(resource);
                }
                // Only successful files advance the count, so with one failure out of 10 the
                // result is 9 of 10.
                if (file != null) {
                    mCurrentProgress.downloadedFiles++;
                    notifyDownloadProgress(mCurrentProgress);
                }
            }
        }
        // Download of experience finished
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);
        // A single failed resource marks the whole experience FAILED. updateDownload saves the
        // state with the partial count.
        if(failedDownloads.size() > 0) {
            mCurrentProgress.state = DownloadProgress.State.FAILED;
            DataProvider.updateDownload(mCurrentProgress);
            notifyDownloadProgress(mCurrentProgress);
            notifyDownloadFailed(failedDownloads.size());
        } else {
            mCurrentProgress.state = DownloadProgress.State.DOWNLOADED;
            DataProvider.updateDownload(mCurrentProgress);
            notifyDownloadProgress(mCurrentProgress);
            notifyDownloadCompleted();
        }
        Log.d(TAG, "experience downloaded: "+mCurrentProgress._id);
        // The list is read again because pins and unpins may have changed it during the download.
        // startDownload queues a new intent instead.
        pendingDownloads = DataProvider.getRemainingDownloads();
        if (pendingDownloads.size() > 0) {
            Log.d(TAG, "restart service for pending downloads");
            startDownload(this);
        } else {
            notifyAllWorkFinished();
        }
        return true;
    }

    /**
     * Fetches the experience through the Store on the io scheduler and hands it back as a
     * java.util.concurrent.Future. The full name is needed because Ion's Future is already
     * imported. The caller blocks on get.
     */
    private java.util.concurrent.Future<Experience> getExperience(String experienceId) {
        // The "Experience" type string and the id together form the store key.
        BarCode key = new BarCode("Experience", experienceId);
        return mExperienceStore.fetch(key)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toFuture();
    }

    /**
     * Returns the resource's local file, downloading it first when it is missing or when
     * redownload has deleted it. Returns null when no local path is mapped or the download fails.
     * The transfer is written to a separate cache file and moved to the final path only on
     * success, so an interrupted transfer leaves no partial file at the final path.
     */
    private File downloadResource(String resourceString, ProgressCallback progressCallback, boolean redownload) {
        File resourceFile = ResourceLoader.getResourceFile(this, resourceString);
        // We got a file for this resource
        // we will now delete it to finally perform a new download
        if (redownload && resourceFile != null) {
            try {
                // File.delete reports failure by returning false. If the file survives, the check
                // below skips the download and the old file is returned.
                resourceFile.delete();
            } catch (Exception e) {
                Log.e(TAG, "Error occurred deleting file", e);
            }
        }

        // Only a mapped path with no file on it triggers a download; an existing file is returned
        // as it is.
        if (resourceFile != null && !resourceFile.exists()) {
            final File finalResourceFile = resourceFile;
            File cachedResourceFile = ResourceLoader.getResourceCacheFile(this, resourceString);

            try {
                mCurrentDownload = Ion.with(this).load(resourceString)
                        .progress(progressCallback)
                        .write(cachedResourceFile)
                        .setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File result) {
                                if (e != null) {
                                    Log.e(TAG, "Error occurred downloading file synchronously", e);
                                }
                                if (result != null) {
                                    // The callback renames the file too, so whichever rename runs
                                    // first moves it.
                                    result.renameTo(finalResourceFile);
                                }
                            }
                        });
                // wait for completion
                File result = (File) mCurrentDownload.get();
                // This rename fails if the callback already moved the file. The exists check then
                // accepts the file already at the final path.
                if (result != null && (result.renameTo(finalResourceFile) || finalResourceFile.exists())) {
                    return finalResourceFile;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error occurred downloading file synchronously", e);
            }
            // Every failure path ends here with null, so the caller's retry loop tries again.
            resourceFile = null;
        }
        return resourceFile;
    }

    /**
     * Reads the saved list on every call, so an unpin from any caller is seen at the next check. A
     * null current progress also counts as an abort.
     */
    private boolean checkForAbortion() {
        LinkedHashMap<String, DownloadProgress> pendingDownloads = DataProvider.getDownloads();
        return mCurrentProgress == null || !pendingDownloads.containsKey(mCurrentProgress._id);
    }

    /**
     * Marks the download CANCELLED and broadcasts that state without writing it back through
     * DataProvider. Afterwards it chains to any remaining entries the same way a finished download
     * does.
     */
    private boolean abortDownload() {
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);
        if (mCurrentExperience != null) {
            Log.d(TAG, "experience download aborted: " + mCurrentExperience._id);
        }
        mCurrentProgress.state = DownloadProgress.State.CANCELLED;
        notifyDownloadProgress(mCurrentProgress);
        ArrayList<DownloadProgress> pendingDownloads = DataProvider.getRemainingDownloads();
        if (pendingDownloads.size() > 0) {
            Log.d(TAG, "restart service for pending downloads");
            startDownload(this);
        } else {
            notifyAllWorkFinished();
        }
        return true;
    }

    /**
     * Holds the experience id and name shown in notifications; the id also serves as the tag of
     * the result notification.
     */
    private static class NotificationInfo {
        public String id;
        public String name;
        public boolean hasError;

        public NotificationInfo() {
            reset();
        }

        /**
         * name is not cleared here, so it keeps the last experience's name until
         * downloadPendingExperience sets a new one.
         */
        private void reset() {
            id = null;
            hasError = true;
        }
    }

    /**
     * Base settings shared by the progress and result notifications. Auto-cancel removes a result
     * notification when it is tapped, and local-only keeps it from being bridged to paired
     * devices.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        return new NotificationCompat.Builder(this, "channel_download")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setColor(Theme.getInstance().colorPrimary)
            .setLocalOnly(true);
    }

    /**
     * Ongoing, so the user cannot swipe it away. It alerts only on the first post, so the update
     * after each file stays silent.
     */
    private NotificationCompat.Builder createDownloadingProgressNotificationBuilder() {
        return createNotificationBuilder()
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_PROGRESS);
    }

    /**
     * Example: 3 of 8 files gives 0.375, which rounds from 37.5 to 38 and shows "38%". With 0 of 0
     * files the float division gives NaN, Math.round(NaN) is 0, and the bar shows 0%. The clamp
     * keeps the value within 0 to 100.
     */
    protected void notifyDownloadProgress(DownloadProgress progress) {
        float completed = ((float)progress.downloadedFiles)/((float)progress.totalFiles);
        Log.d(TAG, "progress: "+completed);
        broadcastDownloadProgress(this, progress);
        
        if (mDownloadProgressNotificationBuilder == null) {
            mDownloadProgressNotificationBuilder = createDownloadingProgressNotificationBuilder();
        }
        int p = Math.min(100, Math.max(0, Math.round(completed * 100f)));
        mDownloadProgressNotificationBuilder.setContentTitle(mNotificationInfo.name);
        mDownloadProgressNotificationBuilder.setContentText(p+"%");
        mDownloadProgressNotificationBuilder.setProgress(100, p, false);
        String notificationSummary = getString(R.string.download_progress_notification_summary, progress.downloadedFiles, progress.totalFiles);
        mDownloadProgressNotificationBuilder.setSubText(notificationSummary);

        Notification notification = mDownloadProgressNotificationBuilder.build();
        // Tapping the notification opens the details screen of the experience being downloaded.
        notification.contentIntent = getExperienceIntent(progress._id);
        mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD_PROGRESS, notification);
    }

    private void notifyDownloadCompleted() {
        Log.d(TAG, "notifyDownloadCompleted");
        Notification notification = createNotificationBuilder()
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(mNotificationInfo.name)
                .setContentText(getString(R.string.download_complete_notification_message))
                .setCategory(Notification.CATEGORY_STATUS)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(getExperienceIntent(mNotificationInfo.id))
                .build();

        // Posted under the experience id as tag, so results for different experiences stay
        // separate and can be cancelled one at a time.
        mNotificationManager.notify(mNotificationInfo.id, NOTIFICATION_ID_DOWNLOAD, notification);
    }

    private void notifyDownloadFailed(int count) {
        Log.d(TAG, "notifyDownloadFailed");
        Notification notification = createNotificationBuilder()
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(mNotificationInfo.name)
                .setContentText(getString(R.string.download_failed_notification_message, count))
                .setCategory(Notification.CATEGORY_STATUS)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(getExperienceIntent(mNotificationInfo.id))
                .build();

        mNotificationManager.notify(mNotificationInfo.id, NOTIFICATION_ID_DOWNLOAD, notification);
    }

    /**
     * Runs once no entries remain after a finish or an abort; it only logs.
     */
    private void notifyAllWorkFinished() {
        Log.d(TAG, "notifyAllWorkFinished");
    }

    private PendingIntent getExperienceIntent(String experienceId) {
        Intent intent = ExperienceDetailsActivity.getLaunchIntent(this, experienceId);
        // CLEAR_TOP with SINGLE_TOP reuses an existing details screen instead of stacking a new
        // one, and NEW_TASK is needed because the activity is started from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One request code per experience: intents that match by Intent.filterEquals would
        // otherwise share one PendingIntent, whose extras FLAG_UPDATE_CURRENT replaces.
        return PendingIntent.getActivity(this, experienceId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
