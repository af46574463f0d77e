/*
 * Keeps an in-memory map of audio URIs to cached files, downloads into it and saves it to named
 * cache files, as a service that clients can both start and bind. The work runs in other services
 * started by intent: FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 * Their results come back as local broadcasts to four inner receivers, which update the map, the
 * pending URI set and the download counter, then send AudioCache broadcasts to the rest of the
 * app. isChanged compares the time of the last status change with the start time of the last
 * confirmed save. A static cacheMap shares maps by file name.
 */
package com.valterio.lagubarat.terpopuleroffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.valterio.lagubarat.terpopuleroffline.AudioCacheMap.DeleteCallback;
import com.valterio.lagubarat.terpopuleroffline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the service in two ways: as a started service through the action strings in
 * onStartCommand, and as a bound service whose public methods (selectCache, enqueueDownload,
 * deleteCached and the accessors) are called directly on this instance.
 */
public class AudioCacheService extends Service implements CacheLoadTask {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built from this instance, so bound clients work on
        // the same map, counters and receivers as the intent path.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true from onUnbind makes Android call onRebind when new clients bind after all
        // earlier ones have unbound, instead of onBind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Nothing is cleaned up when the task is removed; the map is saved in onDestroy through
        // saveIfChanged.
        super.onTaskRemoved(rootIntent);
    }

    // Called by Android to destroy the service
    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no result broadcast can reach a receiver of
        // this instance while it is being torn down; any result of the final save below is
        // therefore not handled here.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // With savingFileName cleared, startSaving does not treat the final save of
            // currentFileName as a duplicate of a save that was still in flight.
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveIfChanged runs before cache is dropped, and startSaving registers the map in the
        // static cacheMap under its file name, so the map stays reachable by that name after this
        // instance lets go of it.
        saveIfChanged();
        if(cache != null) {
            // Detaching both listeners stops a map that may still be held in the static cacheMap
            // from calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CacheSettings.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The channel id "audio_cache" must
        // match the one in getNotificationBuilder. Low importance, no lights, no vibration, no
        // badge and no lock-screen display keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initialiser has already built a map, so a new one is made only when it is null
        // or the EMPTY sentinel. The status listener is attached in both cases, so that every
        // state change stamps statusChangedAt.
        if(cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        cache.statusListener = statusListener;
        // Each receiver is registered with the LocalBroadcastManager, which delivers only
        // broadcasts sent inside this process, and each registration is paired with an unregister
        // in onDestroy.
        if(downloaderReceiver == null) {
            // The DEFAULT category in the filter lets broadcasts that carry that category match;
            // an intent with no categories would match the actions alone.
            IntentFilter downloaderFilter = new IntentFilter("com.example.lagubarat.terpopuleroffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.lagubarat.terpopuleroffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.lagubarat.terpopuleroffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.lagubarat.terpopuleroffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.lagubarat.terpopuleroffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if(saverReceiver == null) {
            // This filter takes the three end results of AudioCacheSaver, and every one of them
            // ends the save in flight in AudioCacheSaverReceiver.
            IntentFilter saverFilter = new IntentFilter("com.example.lagubarat.terpopuleroffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.lagubarat.terpopuleroffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.lagubarat.terpopuleroffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // An empty savingFileName or loadingFileName means no save or load is in flight.
                // startSaving and loadCache compare against these names to skip duplicates.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            // FILE_NOT_FOUND is listed on its own because AudioCacheLoaderReceiver treats it apart
            // from ERROR for merge-and-delete loads.
            IntentFilter loaderFilter = new IntentFilter("com.example.lagubarat.terpopuleroffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.lagubarat.terpopuleroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.lagubarat.terpopuleroffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.lagubarat.terpopuleroffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            // AudioCacheUpdater records downloads into cache files other than the current one, and
            // its results only settle the pending set and the download counter.
            IntentFilter updaterFilter = new IntentFilter("com.example.lagubarat.terpopuleroffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.lagubarat.terpopuleroffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.lagubarat.terpopuleroffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when
     * FILENAME is missing or empty. START only makes sure the service is created, and SET_ITEM is
     * accepted but has no effect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String firedAction = intent.getAction();
        if(firedAction.equals("com.example.lagubarat.terpopuleroffline.AudioCache.action.START")) {
            // Nothing to do here
        } else if(firedAction.equals("com.example.lagubarat.terpopuleroffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FILENAME");
            // The fallback applies only when a current name exists; otherwise an empty name
            // reaches saveCache, whose guard in startSaving returns without saving.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only while statusChangedAt is later than
            // savedAt. For example, a status change at 2000 after a save confirmed from 1500
            // saves; with both at 1500 nothing is done.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.lagubarat.terpopuleroffline.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || isChanged()) {
                saveCache(fileName);
            }
        } else if(firedAction.equals("com.example.lagubarat.terpopuleroffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if(firedAction.equals("com.example.lagubarat.terpopuleroffline.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if(firedAction.equals("com.example.lagubarat.terpopuleroffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.lagubarat.terpopuleroffline.extra.OVERWRITE", false);

            // The AUTOPLAY_INTENT PendingIntent is passed to the downloader and comes back in its
            // DOWNLOADED broadcast, where FileDownloaderReceiver sends it.
            enqueueDownload(fromUri, overwrite,
                    intent.getBooleanExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY_INTENT"));
        } else if(firedAction.equals("com.example.lagubarat.terpopuleroffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI");
            // The result of the deletion is reported later as a DELETED or ERROR broadcast, not
            // through onStartCommand.
            deleteCached(fromUri);
        }
        // START_NOT_STICKY means that if Android kills the process, the service is not recreated
        // just to receive a null intent.
        return START_NOT_STICKY;
    }

    // Show ongoing download notification
    private void showForeground(Notification notification) {
        // The counter rises once for each download that really starts. An end event (DOWNLOADED,
        // CANCELLED or ERROR) for a download started here lowers it, and at zero the service saves
        // and leaves the foreground. Reusing the same notification id updates the single ongoing
        // notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Saves the current cache if its items changed since the last save
    private void saveIfChanged() {
        // currentFileName may be empty when no named cache is selected, in which case startSaving
        // returns without saving.
        if(isChanged()) {
            startSaving(currentFileName, cache);
        }
    }

    private void saveCache(String fileName) {
        startSaving(fileName, cache);
    }

    private void startSaving(String fileName, AudioCacheMap cache) {

        // Skips empty names, a missing map, and a second save of a file that is already being
        // saved. Two quick saves of the same file therefore start one saver, and changes after its
        // savingSince stay counted as unsaved.
        if(fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName))
            return;

        String cacheFile    = fileName;

        Intent intent       = new Intent(AudioCacheService.this, AudioCacheSaver.class);

        // The saver intent carries only the file name, so the map is first made reachable under
        // that name through the static cacheMap.
        registerMap(cacheFile, cache);

        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FILENAME", cacheFile);
        savingFileName = cacheFile;
        // A change after this stamp may be missing from the file, so it still counts as unsaved.
        savingSince = System.currentTimeMillis();

        // ContextCompat uses startForegroundService on Android O and later and startService
        // before. The saver's SAVED, CANCELLED or ERROR broadcast must echo this file name to
        // clear savingFileName.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Starts AudioCacheLoader for the named cache file. The outcome comes back to
     * AudioCacheLoaderReceiver, which applies it only if the name is still current. A repeat
     * request for the file already loading is dropped.
     */
    final void loadCache(String fileName) {

        if(fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
            return;

        String cacheFile = fileName;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FILENAME", cacheFile);
        // Set before startService, so a second loadCache for the same name made meanwhile returns
        // at the guard above.
        loadingFileName = cacheFile;

        startService(intent);

        // Clearing a matching pendingFileName stops the saver receiver from starting this same
        // load a second time when a save ends.
        if(cacheFile.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    // Cache maps registered by file name, shared by all instances of the service
    private static Map<String, AudioCacheMap> cacheMap;
    /**
     * A null map removes the entry, and an empty name is ignored. The ConcurrentHashMap is created
     * lazily on first use; it rejects null keys and values, which the checks here keep out.
     * Because the field is static, entries outlive any single service instance.
     */
    public static void registerMap(String fileName, AudioCacheMap cache) {
        if(fileName == null || fileName.length() <= 0) return;
        if(cacheMap == null) cacheMap = new ConcurrentHashMap<>();
        if(cacheMap != null) {
            if(cache != null) {
                cacheMap.put(fileName, cache);
            } else {
                cacheMap.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap findMap(String fileName) {
        if(fileName == null || fileName.length() <= 0 || cacheMap == null) {
            return null;
        }
        return cacheMap.get(fileName);
    }

    /**
     * Asks AudioCacheLoader to read another cache file with MERGE_AND_DELETE set. The current file
     * is skipped, and so is any name flagged earlier as not found. The LOADED branch of
     * AudioCacheLoaderReceiver acts only if findMap then returns a map for that name.
     */
    public final void mergeAndDelete(String fileName) {
        if(fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FILENAME", fileName);
            intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Registers the outgoing map and starts its save, so that a later switch back to this name can
     * find the map in cacheMap instead of reloading it.
     */
    private void flushCurrent() {
        registerMap(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * Without a registered map for the name, an empty map becomes current at once, is registered
     * and is filled by an asynchronous load; the LOADED broadcast then calls switchTo again and
     * finds that registered map. With a map already registered, it takes over the listeners and
     * becomes current.
     */
    private void switchTo(String fileName, boolean merge) {
        final AudioCacheMap loaded = findMap(fileName);
        if(loaded == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            registerMap(fileName, cache);
            loadCache(fileName);
        } else {
            // The listeners are moved onto the found map so that its status changes stamp
            // statusChangedAt and its deletions are reported by this service.
            loaded.deleteCallback = deleteCallback;
            loaded.statusListener = statusListener;
            // Merging only when asked and when the maps differ: selectCache asks for it only when
            // leaving an unnamed cache, so items gathered before any name was chosen are carried
            // into the named one.
            if(merge && cache != null && loaded != cache) loaded.merge(cache);
            cache = loaded;
        }

        // Set after the map is swapped. DOWNLOADED and LOADED results compare their file name
        // against this value.
        currentFileName = fileName;
    }

    /**
     * Switches the active cache file. An empty name is ignored and the current name is a no-op.
     * From an unnamed cache (""), the current items are merged into the new one. From a named
     * cache, that cache is saved and the new one replaces it without merging, e.g. "a" to "b"
     * saves "a", then loads or reuses "b".
     */
    public final void selectCache(String cacheName) {
        if(cacheName.length() > 0) {
            if(cache == null) {
                switchTo(cacheName, false);
            } else {
                // When the same name is selected again, nothing is saved or reloaded.
                if (cacheName.equals(currentFileName)) {
                    return;
                } else if (currentFileName == null || currentFileName.length() <= 0) {
                    // Coming from no name, the current map has no file of its own to be saved to,
                    // so its items go into the new cache instead.
                    switchTo(cacheName, true);
                } else {
                    // The old cache is saved and kept in cacheMap before the switch, so nothing of
                    // it is lost.
                    flushCurrent();
                    switchTo(cacheName, false);
                }
            }
        }
    }

    /**
     * Compares the last status change with the start of the last confirmed save. Example: a save
     * starts at 4000, an item changes at 5000 and SAVED then sets savedAt to 4000, so 5000 > 4000
     * still reports a change.
     */
    private boolean isChanged() {
        return statusChangedAt > savedAt;
    }

    /**
     * The set is created lazily, and the receivers set it back to null when they remove its last
     * URI.
     */
    private void addPending(String uri) {
        if(pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(uri);
    }

    /**
     * A null URI or an absent set counts as not pending.
     */
    final boolean isPending(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    /**
     * Queues a plain download with no overwrite and no autoplay, using the same rules and return
     * value as enqueueDownload.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so each download and progress update changes the same builder's text
     * and progress. It uses the same "audio_cache" channel id as onCreate, and setOnlyAlertOnce
     * keeps repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, is already on disk, or has been queued now. It
     * returns false when there is no map, the URI is empty, or storage is unavailable. Only the
     * queued case raises activeDownloads.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // This check comes before the null checks; isPending returns false for a null URI, so null
        // still reaches the false branch below.
        if(isPending(fromUri)) return true; // Don't download the same URI twice

        if(cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // When the file is recorded and present on disk, no download starts: the state goes to
        // READY and ALREADY_IN_CACHE is broadcast. A recorded file that is missing on disk falls
        // through and is downloaded again.
        if(!overwrite && cache.hasFile(fromUri)) {
            String toPath   = cache.getPath(fromUri);
            File file       = new File(toPath);
            if(file.exists()) {
                // setState fires the status listener, so this also stamps statusChangedAt and
                // sends a STATUS_CHANGE broadcast.
                cache.setState(fromUri, CacheState.READY);
                notifyAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // Nothing is started and the counter stays unchanged when storage is unavailable.
        if(CacheSettings.isStorageAvailable()) {
            // Shown only for a download that starts, so each raise of the counter has its end event.
            NotificationCompat.Builder builder = getNotificationBuilder();
            builder.setContentText("");
            showForeground(builder.build());
            // Queued is set before the file name is generated, so listeners see the URI as queued
            // from the moment the download is accepted.
            cache.setState(fromUri, CacheState.QUEUED);
            // The result of mkdirs is not checked; a folder that already exists leaves it false
            // without harm.
            new File(cache.getDirectory()).mkdirs(); // Create folder path
            String fileName = cache.generateFileName(fromUri);
            cache.setFileName(fromUri, fileName);
            String toPath   = cache.getPath(fromUri);

            // Call the file downloader and pass its response to this broadcast receiver
            Intent dlIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            dlIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI",      fromUri);
            dlIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TO_PATH",       toPath);
            dlIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.ACCEPT_HEADER", "audio/*");
            dlIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY", autoplay);
            // The cache file that is current when the download is queued. When the result arrives,
            // FileDownloaderReceiver compares it with currentFileName to decide whether the result
            // belongs to the current map or goes to AudioCacheUpdater.
            dlIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
            dlIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TIMESTAMP", System.currentTimeMillis()); // Timestamp
            if(autoplayIntent != null) {
                dlIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            dlIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.OVERWRITE", false);
            ArrayList<String> forbiddenMimeTypes = new ArrayList<>();
            forbiddenMimeTypes.add("text/html");
            dlIntent.putStringArrayListExtra("com.example.lagubarat.terpopuleroffline.extra.UNACCEPTABLE_MIME_TYPES", forbiddenMimeTypes);
            // The downloader reports back only through local broadcasts, which
            // FileDownloaderReceiver handles.
            startService(dlIntent);

            // Added after the downloader is started, so a repeat request for this URI returns true
            // at the top until an end event removes it.
            addPending(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Sends CANCEL only while the URI is QUEUED or DOWNLOADING. The state change to CANCELLED and
     * the counter decrement wait for the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if(cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = cache.getState(fromUri);
        // In any other state, including DOWNLOADED or ERROR, the call does nothing.
        if(state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING) {
            // The cache file name goes with the cancel request so the CANCELLED broadcast can be
            // matched against currentFileName like other results.
            Intent dlIntent = new Intent("com.example.lagubarat.terpopuleroffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            dlIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", fromUri);
            dlIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TIMESTAMP", System.currentTimeMillis()); // Timestamp
            dlIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(dlIntent);
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, storage is unavailable or no file is
     * recorded. Otherwise it returns true at once, and a failed delete is reported later by an
     * ERROR broadcast.
     */
    public final boolean deleteCached(final String uri) {
        if(cache == null || uri == null || uri.length() <= 0) return false;
        else if(!CacheSettings.isStorageAvailable() || !cache.hasFile(uri)) return false;

        final String toPath = cache.getPath(uri);

        // An empty recorded path counts as already deleted: the result is true and the item's
        // state is left untouched.
        if(toPath == null || toPath.length() <= 0) {
            return true;
        }

        File file = new File(toPath);

        // The file is deleted on a FileDeleteTask and the map is updated in its callback. A file
        // already gone on disk is only reset in the map, with no DELETED broadcast.
        if(file.exists()) {
            // The map is kept, as the service may be destroyed (and cache null) before the result.
            final AudioCacheMap map = cache;
            new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                @Override
                public void onResult(boolean hasDeleted) {
                    if(hasDeleted) {
                        // Clearing the flag reverses the one set on DOWNLOADED. The READY state
                        // then goes through the status listener, stamping statusChangedAt so the
                        // change gets saved.
                        map.setFlagged(uri, false);
                        map.setState(uri, CacheState.READY);
                        notifyDeleted(uri, toPath);
                    } else {
                        // The message names the path that could not be deleted, and the item keeps
                        // its flag and state.
                        notifyErrorMessage(uri, getString(R.string.unable_to_delete_file, toPath));
                    }
                }
            }).execute(toPath);
        } else {
            cache.setFlagged(uri, false);
            cache.setState(uri, CacheState.READY);
        }
        return true;
    }

    /**
     * These accessors fall back when no map is present: an empty string, CacheItem.empty() or
     * false, and the setters do nothing. Each setter that changes state fires the map's status
     * listener.
     */
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return cache != null && cache.hasItem(uri);
    }

    public final boolean hasFile(String uri) {
        return cache != null && cache.hasFile(uri);
    }

    public final void setFlagged(String uri, boolean flagged) {
        if(cache != null) cache.setFlagged(uri, flagged);
    }

    public final void setProgress(String uri, int progress) {
        if(cache != null) cache.setProgress(uri, progress);
    }

    public final void setState(String uri, CacheState state) {
        if(cache != null) cache.setState(uri, state);
    }

    public final void setProgressState(String uri, int progress, CacheState state) {
        if(cache != null) cache.setProgressState(uri, progress, state);
    }

    /**
     * The argument is passed unchanged as the key to cache.getPath, which enqueueDownload and
     * deleteCached call with a URI.
     */
    public final String getPath(String fileName) {
        return cache != null ? cache.getPath(fileName) : "";
    }

    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the outcome of AudioCacheLoader for two kinds of request. Normal loads apply only to
     * the current name or the one in flight. Merge-and-delete loads come from mergeAndDelete and
     * fold an old cache file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.example.lagubarat.terpopuleroffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagubarat.terpopuleroffline.extra.MERGE_AND_DELETE", false);
                    // A merge-and-delete result for the current name is ignored, as is one with no
                    // registered map; in both cases no LOADED event is sent.
                    if(mergeAndDelete) {
                        boolean merged = false;
                        if(fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            final AudioCacheMap found = findMap(fileName);
                            if(found != null) {
                                if(found != null) {
                                    found.deleteCallback = deleteCallback;
                                    found.statusListener = statusListener;
                                    // The found map takes in the current items, becomes the
                                    // current map and is registered under currentFileName, so the
                                    // merged data is saved under the current name while the old
                                    // file is removed below.
                                    if(found != cache && cache != null) found.merge(cache);
                                    cache = found;
                                    registerMap(currentFileName, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files folder; the delete result is ignored.
                                File file = getFileStreamPath(fileName);
                                final String deletePath = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean hasDeleted) {}
                                    }).execute(deletePath);
                                }
                                // Flagging the old name keeps mergeAndDelete from asking for it
                                // again, and removing it from cacheMap drops the last static
                                // reference to it under that name.
                                markNotFound(AudioCacheService.this, fileName);
                                if(cacheMap != null) {
                                    cacheMap.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        // Stamping statusChangedAt makes the merged content count as unsaved, so
                        // the next saveIfChanged writes it out.
                        if(merged) {
                            statusChangedAt = System.currentTimeMillis();
                            notifyLoaded(fileName);
                        }
                    } else {
                        // The load is applied only if the name is still current. A result for a
                        // name the user has already left is dropped, and only loadingFileName is
                        // cleared.
                        if(fileName.equals(currentFileName)) {
                            switchTo(fileName, true);
                            if(fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            statusChangedAt = System.currentTimeMillis();
                            notifyLoaded(fileName);
                            loadingFileName = "";
                        } else if(fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if("com.example.lagubarat.terpopuleroffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel is reported only for the load in flight; stale cancels for other names
                // are ignored.
                String fileName = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)) {
                    notifyCancelled(fileName);
                    loadingFileName = "";
                }
            } else if("com.example.lagubarat.terpopuleroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // FILE_NOT_FOUND may come with a null name; markNotFound and the equals check both
                // handle null.
                final String fileName = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagubarat.terpopuleroffline.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    // A missing file for a merge-and-delete load is flagged so mergeAndDelete does
                    // not ask for it again, and no error is broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                } else if(fileName != null && fileName.equals(loadingFileName)) {
                    notifyError();
                    loadingFileName = "";
                }
            } else if("com.example.lagubarat.terpopuleroffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagubarat.terpopuleroffline.extra.MERGE_AND_DELETE", false);
                // Errors of merge-and-delete loads are dropped without a flag, so mergeAndDelete
                // may try the same file again later.
                if(mergeAndDelete) {
                    // Ignore
                } else if(fileName != null && fileName.equals(loadingFileName)) {
                    notifyError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Each of the three saver outcomes matches the file being saved, clears savingFileName and
     * starts any load waiting in pendingFileName. Only SAVED moves savedAt, so a cancelled or
     * failed save leaves the changes counted as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Results for names other than savingFileName are ignored, which drops late results of
            // saves this instance no longer tracks.
            if("com.example.lagubarat.terpopuleroffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    // savingSince is the time the save started, not the time it ended. For
                    // example, a save starts at 4000 and ends at 4500 after a change at 4200;
                    // savedAt becomes 4000 and the change still counts.
                    savedAt = savingSince;
                    notifySaved(fileName);
                    savingFileName = "";

                    // A non-empty pendingFileName is loaded once the save ends, whatever its
                    // outcome.
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.example.lagubarat.terpopuleroffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    notifyCancelled(fileName);
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.example.lagubarat.terpopuleroffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    notifyError();
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result is applied to the current map when it was queued
     * for the current cache file, or when the current map already holds the URI. DOWNLOADED
     * results for other cache files are also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action         = intent.getAction();

            // Set from currentFileName when the download was queued, and echoed back by the
            // downloader.
            String audioCacheFileName   = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the currently selected cache
            final boolean isForCurrentCache = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));

            if("com.example.lagubarat.terpopuleroffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri      = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI");
                // Results for URIs neither queued for this cache nor known to the current map are
                // ignored here.
                if(fromUri != null && fromUri.length() > 0 && (isForCurrentCache || cache.hasItem(fromUri))) {
                    String toPath   = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.TO_PATH");
                    // Set song state
                    cache.setState(fromUri, CacheState.DOWNLOADING);
                    // Marking the URI pending here keeps a repeat enqueueDownload from starting it
                    // again while it downloads, and lets the end event count it as started here.
                    addPending(fromUri);

                    notifyDownloading(fromUri, toPath);
                }
            } else if("com.example.lagubarat.terpopuleroffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI");
                // A missing URI ends handling at once, including the AudioCacheUpdater hand-off
                // below.
                if(fromUri == null || fromUri.length() <= 0) {
                    return;
                } else if(!isForCurrentCache && !cache.hasItem(fromUri)) {
                    // Don't do anything
                } else {
                    String toPath = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.TO_PATH");
                    // The flag marks the item as downloaded; deleteCached clears it again.
                    cache.setFlagged(fromUri, true);
                    cache.setState(fromUri, CacheState.DOWNLOADED);
                    // Start playback of the downloaded song if requested
                    boolean autoplay = intent.getBooleanExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY", false);
                    // The PendingIntent from the DOWNLOAD request is sent once the file is in
                    // place. A CanceledException, raised if its creator cancelled it, is ignored.
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }

                    // Check whether this service started the download
                    boolean startedHere = isForCurrentCache;
                    // Downloads queued for another cache still count as started here while their
                    // URI is pending, which ties them to the counter raised in showForeground.
                    if(!startedHere) {
                        startedHere = isPending(fromUri);
                    }
                    // Remove the URL from the pending downloads
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    notifyDownloaded(fromUri, toPath);
                    // Lower the number of active downloads and leave the foreground when none are left
                    if (startedHere) {
                        // Example: two downloads raise the counter to 2; the first DOWNLOADED
                        // lowers it to 1 and the notification stays; the second brings it to 0,
                        // the map is saved once and the notification is removed. The clamp keeps
                        // extra end events from driving it below zero.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // The map is saved once, when the last download of a batch ends,
                            // rather than after every file.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // This branch runs for any result not queued for the current file, even when the
                // current map also holds the URI and was updated above.
                if(!isForCurrentCache) {
                    String toPath = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.TO_PATH");
                    // Without a cache file name, a URI or a target path, AudioCacheUpdater is not
                    // started and the download stays unrecorded in the other cache file.
                    if (audioCacheFileName == null || audioCacheFileName.isEmpty() || fromUri == null || fromUri.isEmpty() ||
                            toPath == null || toPath.isEmpty() ) {
                        // Do nothing
                    } else {
                        // The download belongs to another cache file, let AudioCacheUpdater record it there
                        Intent downloadedIntent = new Intent("com.example.lagubarat.terpopuleroffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All original extras go along, so AUTOPLAY and AUTOPLAY_INTENT come
                            // back in the updater's SAVED broadcast, where
                            // AudioCacheUpdaterReceiver acts on them.
                            downloadedIntent.putExtras(intent.getExtras());
                        }
                        downloadedIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        downloadedIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.KEY", fromUri);
                        downloadedIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.PATH", toPath);

                        // The updater is started as a foreground service on Android O and later,
                        // like the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                    }
                }
            } else if("com.example.lagubarat.terpopuleroffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri      = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI");
                // Progress only updates the notification; the map's progress field is not touched
                // here.
                if(fromUri != null && fromUri.length() > 0 && (isForCurrentCache || cache.hasItem(fromUri))) {
                    long tBytes     = intent.getLongExtra("com.example.lagubarat.terpopuleroffline.extra.TOTAL_BYTES", 0),
                            pBytes  = intent.getLongExtra("com.example.lagubarat.terpopuleroffline.extra.PROGRESS_BYTES", 0);
                    String toPath   = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.TO_PATH");
                    // File name part of the target path
                    String fileName = "";
                    // Takes the text after the last '/' or, failing that, the last '\\'. For
                    // example, "/data/songs/a.mp3" gives "a.mp3", and a path with neither
                    // separator is used whole.
                    if(toPath != null) {
                        int ss = toPath.lastIndexOf('/');
                        if (ss < 0) ss = toPath.lastIndexOf('\\');
                        if (ss >= 0) {
                            fileName = toPath.substring(ss + 1);
                        } else {
                            fileName = toPath;
                        }
                    }

                    // Notify with progress bar
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    builder.setContentText(fileName);
                    // Sets a determinate bar of max tBytes at pBytes, e.g. 5,000,000 total with
                    // 1,250,000 received fills a quarter. Missing extras default to 0.
                    builder.setProgress((int) tBytes, (int) pBytes, false);
                    // Posting with the id used by startForeground replaces the ongoing foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, builder.build());
                }
            } else if("com.example.lagubarat.terpopuleroffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isForCurrentCache || cache.hasItem(fromUri))) {
                    // The CANCELLED state is set for any matching URI, but the pending set and the
                    // counter change only for downloads started here.
                    cache.setState(fromUri, CacheState.CANCELLED);
                    boolean startedHere = isForCurrentCache;
                    if(!startedHere) {
                        startedHere = isPending(fromUri);
                    }
                    if(startedHere) {
                        // Remove the URL from the pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Reduce the number of active downloads
                        activeDownloads--;
                        // Leave the foreground when no downloads are left
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.example.lagubarat.terpopuleroffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isForCurrentCache || cache.hasItem(fromUri))) {
                    cache.setState(fromUri, CacheState.ERROR);
                    // With a message, ERROR is broadcast with the message in the FILE extra.
                    // Without one, notifyError sends FILE as an empty string.
                    String msg = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.ERROR_MESSAGE");
                    if(msg != null && msg.length() > 0) {
                        // The broadcast is built here instead of through notifyErrorMessage, which
                        // puts the message in ERROR_MESSAGE and the URI in FILE.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.lagubarat.terpopuleroffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FILE", msg);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        notifyError();
                    }
                    boolean startedHere = isForCurrentCache;
                    if(!startedHere) {
                        startedHere = isPending(fromUri);
                    }
                    if(startedHere) {
                        // Remove the URL from the pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Reduce the number of active downloads
                        activeDownloads--;
                        // Leave the foreground when no downloads are left
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which writes downloads into cache files other than the
     * current one. The current map is not touched; only autoplay, the pending set, the counter and
     * the DOWNLOADED broadcast are handled.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // KEY and PATH are the URI and the target path that FileDownloaderReceiver put on the
            // SET_DOWNLOADED intent.
            if("com.example.lagubarat.terpopuleroffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.PATH");

                    // Start playback of the downloaded song if requested
                    boolean autoplay = intent.getBooleanExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagubarat.terpopuleroffline.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }

                    // Check whether this service started the download
                    boolean startedHere = isPending(fromUri);

                    // Only isPending can show that this instance started the download, since a
                    // download for another cache file never matches currentFileName.
                    if (startedHere) {
                        // Remove the URL from the pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                    }

                    // DOWNLOADED is broadcast whether or not the download was started here, so
                    // listeners hear of it in either case.
                    notifyDownloaded(fromUri, toPath);
                    // Lower the number of active downloads and leave the foreground when none are left
                    if (startedHere) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.example.lagubarat.terpopuleroffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only settles the pending set and the counter; no broadcast is
                // sent.
                String fromUri = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    boolean startedHere = isPending(fromUri);
                    if (startedHere) {
                        // Remove the URL from the pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Reduce the number of active downloads
                        activeDownloads--;
                        // Leave the foreground when no downloads are left
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.example.lagubarat.terpopuleroffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancel here, with no ERROR broadcast.
                String fromUri = intent.getStringExtra("com.example.lagubarat.terpopuleroffline.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    boolean startedHere = isPending(fromUri);
                    if (startedHere) {
                        // Remove the URL from the pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Reduce the number of active downloads
                        activeDownloads--;
                        // Leave the foreground when no downloads are left
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Local broadcasts about cache events
    final void notifyDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubarat.terpopuleroffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Each of these notify methods sends a local broadcast with the DEFAULT category. Download
     * events carry FROM_URI and TO_PATH; save, load and cancel events carry FILENAME.
     */
    final void notifyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubarat.terpopuleroffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent instead of any download event when enqueueDownload finds the file already on disk.
     */
    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubarat.terpopuleroffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent only after a SAVED result that matches the file being saved.
     */
    final void notifySaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubarat.terpopuleroffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubarat.terpopuleroffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubarat.terpopuleroffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void notifyDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubarat.terpopuleroffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * FILE is set to an empty string, so listeners reading it get "" rather than null.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubarat.terpopuleroffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Unlike notifyError, the URI goes in FILE and the text in ERROR_MESSAGE.
     */
    final void notifyErrorMessage(String uri, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubarat.terpopuleroffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every state change reported by the current map stamps statusChangedAt, which isChanged
     * relies on, then sends a STATUS_CHANGE broadcast and calls listener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState state) {
            statusChangedAt = System.currentTimeMillis();
            notifyStatus(state, uri);
            if(listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };
    /**
     * Reports deletions done by the map itself, with the same DELETED broadcast or error message
     * that deleteCached uses.
     */
    private DeleteCallback deleteCallback = new DeleteCallback() {
        @Override
        public void onDeleted(String uri, String toPath, boolean success) {
            if(success) {
                notifyDeleted(uri, toPath);
            } else {
                notifyErrorMessage(uri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * STATUS carries the enum constant's name, e.g. "READY", which a receiver can turn back into
     * the value with CacheState.valueOf.
     */
    final void notifyStatus(CacheState state, String uri) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubarat.terpopuleroffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.STATUS", state.name());
        intent.putExtra("com.example.lagubarat.terpopuleroffline.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Field initialisers run in textual order, so deleteCallback and statusListener above are set
     * before this map is built, and a map exists before onCreate. The size 1024 matches
     * defaultCacheSize.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, deleteCallback);
    private StatusListener listener;
    /**
     * An empty string means no named cache is selected; selectCache then merges the current items
     * into the first name chosen.
     */
    private String currentFileName = "";
    /**
     * savingFileName and loadingFileName start as null and are set to "" in onCreate; both mean
     * nothing is in flight.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * A load waiting for a save to end. The saver receiver starts it, and loadCache clears it when
     * it loads that name.
     */
    private String pendingFileName = "";
    /**
     * Number of downloads started here that have not yet ended. At zero the service saves and
     * leaves the foreground.
     */
    private int activeDownloads;
    private LocalBroadcastManager broadcastManager;
    /**
     * All three are milliseconds from System.currentTimeMillis. Starting at 0, isChanged stays
     * false until the first status change.
     */
    private long statusChangedAt, savedAt, savingSince;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Null when empty; isPending treats null as empty.
     */
    private Set<String> pendingUrls;
    /**
     * Created on first use by getNotificationBuilder and reused for every download and progress
     * update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The same capacity that the field initialiser passes to the first map.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * Stores "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences. apply updates the in-memory values at once and writes to disk in the
     * background.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName == null || fileName.length() <= 0) return;
        SharedPreferences p             = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(p != null) {
            SharedPreferences.Editor e  = p.edit();
            if(e != null) {
                e.putBoolean("notfound_" + fileName, true);
                e.apply();
            }
        }
    }
    /**
     * Reads the same "notfound_" key that markNotFound writes, defaulting to false, so names never
     * marked are treated as loadable.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if(fileName == null || fileName.length() <= 0) return false;
        SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        return p != null && p.getBoolean("notfound_" + fileName, false);
    }
}
