/*
 * Runs as an Android service that owns the current audio cache map, which records for each remote
 * URI its local file, flag and download state. It drives four helper services, FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, by starting them with intents and
 * listening for their local broadcasts. Callers either send actions to onStartCommand or bind and
 * call the public methods, and both paths end in download, delete, save or load requests on the
 * current map. Each helper result updates item states, the set of pending downloads and a
 * foreground progress notification, and is announced again as an AudioCache broadcast. A static
 * registry of maps keyed by cache file name lets this service hand a map to the saver by name and
 * take up the map registered under a loaded file's name, while change and save timestamps decide
 * when a save is owed.
 */
package com.miletia.cricketssounds;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as both a started and a bound service. Its state lives on the main thread through the
 * receivers and service callbacks, except the static registry, which is a concurrent map because
 * other components reach it by name.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Name of the cache file the current map belongs to, empty until selectCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when their intent has no name, and the downloader
     * receiver compares a download's cache name with it to decide whether the result belongs here.
     */
    String currentFilename = "";

    /**
     * Each receiver is registered once in onCreate and set back to null in onDestroy, so the null
     * checks there keep a receiver from being registered or unregistered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Built on first use and then reused, so each progress update keeps the same title, icon,
     * channel and ongoing setting and only changes its text and bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * When this count reaches zero, the result handlers save any owed changes and leave the
     * foreground state.
     */
    private int activeDownloads;

    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the save in flight was started. It is copied into lastSaveTime only when SAVED arrives
     * for savingFilename, so a change made while the save runs still counts as unsaved: with a
     * save started at 1000 ms and a change at 1050 ms, lastSaveTime becomes 1000 and a save is
     * still owed.
     */
    private long savingStartTime;
    /**
     * Name of the save in flight, or empty when none runs. A second request for the same name is
     * ignored, and saver broadcasts for any other name are dropped.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty when none runs. It works like savingFilename for the
     * loader's broadcasts and for repeated loadFile calls.
     */
    private String loadingFilename;
    /**
     * When not empty, each finished, cancelled or failed save starts a load of this name and then
     * clears it. A load of the same name through loadFile or a LOADED broadcast also clears it.
     */
    private String queuedFilename = "";
    /**
     * Keys of downloads still in flight. The set is replaced by null once its last key is removed,
     * so lookups go through isPending, which treats null as empty.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional second receiver of item status changes. It is called after the local broadcast, and
     * nothing is forwarded while it is null.
     */
    private StatusCallback listener;

    /**
     * Shared by every instance and created on first put. An entry is removed when a null map is
     * put for its name, or when a merge-and-delete load consumes it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached to each map this service creates or adopts, so the map's delete results become
     * DELETED or ERROR broadcasts carrying the key and the file path.
     */
    private AudioCacheMap.MapDeleteCallback mapListener = new AudioCacheMap.MapDeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the instance is constructed, so the field is usable before onCreate runs.
     * onCreate only replaces it when it is null or the shared EMPTY map.
     */
    AudioCacheMap currentMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), mapListener);

    /**
     * Set as the status callback of each map this service creates or adopts, so every item state
     * change reaches the change stamp, the STATUS_CHANGE broadcast and the optional listener.
     */
    private CacheStatusListener.StatusCallback statusListener = new CacheStatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus status) {
            // Stamping the change time here is what makes hasPendingChanges true, and so makes
            // saveIfChanged and ONLY_IF_CHANGED saves act after any status change.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.miletia.cricketssounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.miletia.cricketssounds.extra.STATUS", status.name());
            intent.putExtra("com.miletia.cricketssounds.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            // The status travels in the broadcast as its enum name, so receivers must turn it back
            // into a CacheItem.ItemStatus with valueOf.
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    /**
     * Capacity given to every map this service builds: 1024.
     */
    static int defaultCapacity() {
        return 1024;
    }

    private void startForegroundNotification(Notification notification) {
        // Every download that download() hands to FileDownloader raises this count once. Each
        // DOWNLOADED, CANCELLED or ERROR for a pending or current key lowers it again, and it is
        // clamped at zero.
        activeDownloads++;
        // Every download posts the same notification id, so repeated calls replace one
        // notification instead of adding more. PROGRESS updates later reuse that id through
        // notify.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Hands bound clients a ServiceBinder built around this instance. Because onUnbind returns
     * true, later binds are reported through onRebind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    /**
     * A null or empty key is ignored. ConcurrentHashMap refuses null values, which is why a null
     * map removes the entry instead of being stored.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (map != null) cacheMaps.put(key, map);
            else cacheMaps.remove(key);
        }
    }

    /**
     * Records in the private preferences file "AudioCacheService" that a cache file is gone, under
     * the key "notfound_" plus the name. For example, the name "a.cache" sets "notfound_a.cache"
     * to true. apply writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver as a foreground service for one cache file. Invalid input is ignored,
     * and so is a request for the name already being saved.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // A request for a different name while one save runs replaces savingFilename, so the
            // first save's SAVED broadcast is then ignored and does not move lastSaveTime.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver gets only the name through the intent, so the map has to be registered
                // under that name before the service starts.
                putCacheMap(filename, cacheMap);
                intent.putExtra("com.miletia.cricketssounds.extra.FILENAME", filename);
                savingFilename = filename;
                // Taken before the saver starts, so any change stamped after this moment is later
                // than the time SAVED copies into lastSaveTime.
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty key, and also before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) return cacheMaps.get(key);
        else return null;
    }

    /**
     * Sets up everything the receivers and broadcasts need. The broadcast manager is fetched first
     * because every registration and broadcast after it uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // the notification builder uses, and the channel is low importance, hidden on the lock
        // screen, with no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY map counts as no map, so a fresh one with the delete listener is made
        // for state changes to land in.
        if (this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY) {
            this.currentMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), mapListener);
        }
        // Wired before the receivers are registered, so status changes they cause already produce
        // STATUS_CHANGE broadcasts.
        this.currentMap.statusCallback = this.statusListener;
        // Listens for all five downloader results with one receiver, and its onReceive dispatches
        // on the action.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter(
                    "com.miletia.cricketssounds.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.miletia.cricketssounds.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.miletia.cricketssounds.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.miletia.cricketssounds.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.miletia.cricketssounds.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter(
                    "com.miletia.cricketssounds.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.miletia.cricketssounds.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.miletia.cricketssounds.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
            // Registration starts with no save in flight, so the first startSaver call cannot be
            // mistaken for a duplicate.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter(
                    "com.miletia.cricketssounds.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.miletia.cricketssounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.miletia.cricketssounds.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.miletia.cricketssounds.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver,loaderIntentFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter(
                    "com.miletia.cricketssounds.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.miletia.cricketssounds.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.miletia.cricketssounds.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
     * service. START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.miletia.cricketssounds.AudioCache.action.START")) {
        } else if (action.equals("com.miletia.cricketssounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.miletia.cricketssounds.extra.FILENAME");
            // With no name in the intent the current cache file is used. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // When ONLY_IF_CHANGED is true, the save runs only while the change stamp is newer
            // than the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.miletia.cricketssounds.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges())
                saveFile(filename);
        } else if (action.equals("com.miletia.cricketssounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.miletia.cricketssounds.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        } else if (action.equals("com.miletia.cricketssounds.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.miletia.cricketssounds.AudioCache.action.DOWNLOAD")) {
            // The cache key is read from the FROM_URI extra. The boolean result of download is not
            // passed back, so failures reach callers only through state changes and broadcasts.
            String key = intent.getStringExtra("com.miletia.cricketssounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.miletia.cricketssounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.miletia.cricketssounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miletia.cricketssounds.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.miletia.cricketssounds.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.miletia.cricketssounds.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Tears down in a fixed order: it unregisters the receivers, starts a save if one is owed, and
     * then detaches the map's callbacks.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // The saving name is cleared here, so the save started by saveIfChanged below is never
        // treated as a duplicate, and its SAVED broadcast no longer reaches this instance.
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before currentMap is set to null, because it saves currentMap under
        // currentFilename.
        saveIfChanged();
        // The map can outlive the service in the static registry, so its callbacks are cleared to
        // stop it calling back into this destroyed instance.
        if (this.currentMap != null) {
            this.currentMap.statusCallback = null;
            this.currentMap.deleteCallback = null;
        }
        this.currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Starts a save of the current map under currentFilename only when a change is owed.
     * startSaver also ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, currentMap);
        }
    }

    /**
     * Sent when a download request finds the file already cached and present on disk, carrying the
     * key and its local path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.cricketssounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.cricketssounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.cricketssounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasPendingChanges() {
        // A status change stamps lastChangeTime, and a confirmed SAVED broadcast for the file
        // being saved stamps lastSaveTime with the time that save started. Changes count as unsaved
        // while the change stamp is newer. For example, a change at 1000 ms and a save started at
        // 900 ms means a save is still owed.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The title, icon and ongoing flag are fixed here. setOnlyAlertOnce keeps the frequent
     * progress updates from alerting again.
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
     * Creates the set on first use. Adding a key twice leaves one entry.
     */
    private void trackPending(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Saves the current map under the given name, which need not match currentFilename.
     */
    final void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * These setters pass straight to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setItemPosition(String key, int position) {
        if (this.currentMap != null) this.currentMap.setPosition(key, position);
    }

    public final void setItemPositionState(String key, int position, CacheItem.ItemStatus status) {
        if (this.currentMap != null) this.currentMap.setPositionState(key, position, status);
    }

    public final void setItemState(String key, CacheItem.ItemStatus status) {
        if (this.currentMap != null) this.currentMap.setState(key, status);
    }

    /**
     * Announces a finished download with its key and local path. It is used both for current-cache
     * downloads and for updater results.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.cricketssounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.cricketssounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.cricketssounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered under filename the current one. With no registered map, it
     * registers a new empty map and starts a load of the file; the later LOADED broadcast for that
     * name calls back here with merge set to true and finds the registered map.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // The new map gets the delete listener from its constructor and the status listener on the
        // next line, the same wiring the else branch gives an existing map.
        if (cacheMap == null) {
            this.currentMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), mapListener);
            this.currentMap.statusCallback = this.statusListener;
            AudioCacheService.putCacheMap(filename, this.currentMap);
            loadFile(filename);
        } else {
            cacheMap.deleteCallback = this.mapListener;
            cacheMap.statusCallback = this.statusListener;
            // Merge the current cache into the matching cache if the merge param is set to true.
            if (merge && this.currentMap != null && cacheMap != this.currentMap)
                cacheMap.mergeFrom(this.currentMap);
            // Without merge, items held only in the previous map are dropped from view when it is
            // replaced.
            this.currentMap = cacheMap;
        }
        // Set after loadFile has run, so the LOADED handler's check against currentFilename
        // matches this name once the load finishes.
        this.currentFilename = filename;
    }

    /**
     * Returns true when the key is already pending, is cached with its file on disk, or a download
     * was started. It returns false for a null or empty key, a missing map, or no connection.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a key still in flight returns at once, so the same URI is never
        // downloaded twice in parallel.
        if (isPending(fromUri)) return true;
        if (this.currentMap != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only skips this cache check. A cached entry whose file has vanished falls
            // through and is downloaded again.
            if (!overwrite && this.currentMap.isCached(fromUri)) {
                String outFile = this.currentMap.getCachedPath(fromUri);
                // For example, a cached entry whose file is still on disk ends here with state
                // READY and an ALREADY_IN_CACHE broadcast, and no download or notification is
                // started.
                if ((new File(outFile)).exists()) {
                    this.currentMap.setState(fromUri, CacheItem.ItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, outFile);
                    return true;
                }
            }
            // Without a connection nothing is started and the method returns false.
            if (NetworkChecker.isConnected()) {
                // The item is marked QUEUED and its directory is created before a path is stored.
                // TO_PATH is then read back from the map, so the downloader writes where the map
                // expects the file.
                this.currentMap.setState(fromUri, CacheItem.ItemStatus.QUEUED);
                (new File(this.currentMap.getDirectory())).mkdirs();
                // createPath picks the local file for the key, and setPath stores it, so isCached
                // and getCachedPath can find it once the download completes.
                String filename = this.currentMap.createPath(fromUri);
                this.currentMap.setPath(fromUri, filename);
                // Every detail of the download travels as extras, because FileDownloader is a
                // separate service started by intent.
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.miletia.cricketssounds.extra.FROM_URI", fromUri);
                intent.putExtra("com.miletia.cricketssounds.extra.TO_PATH", this.currentMap.getCachedPath(fromUri));
                intent.putExtra("com.miletia.cricketssounds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.miletia.cricketssounds.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache it belongs to. The downloader receiver compares
                // this tag with currentFilename to tell results for this cache from results for
                // another.
                intent.putExtra("com.miletia.cricketssounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.miletia.cricketssounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.miletia.cricketssounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.miletia.cricketssounds.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.miletia.cricketssounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // The foreground notification, and with it the active count, is raised before the
                // downloader starts, so a quick result cannot lower the count below this download.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                // Marking the key pending is what lets isPending block duplicates and lets the
                // result handlers lower the active count for it.
                trackPending(fromUri);
                return true;
            }
        }
        // Reached with no map, an empty key, or no connection. In that case no state is changed.
        return false;
    }

    /**
     * Returns an empty string when no map is held.
     */
    public final String getCacheDirectory() {
        return (this.currentMap != null ?
                this.currentMap.getDirectory() :
                "");
    }

    /**
     * Starts AudioCacheLoader for one cache file. A null or empty name, or the name already
     * loading, is ignored.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // The loading name is cleared only by a LOADED broadcast for the current name, by
            // CANCELLED, or by an error, so until then a repeated load of the same name is
            // dropped.
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.miletia.cricketssounds.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // A direct load of the queued name makes the queued reload after a save
                // unnecessary.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Sent both for deletions made by FileDeleteTask and for deletions the map reports through
     * mapListener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.cricketssounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.cricketssounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.cricketssounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String key, boolean value) {
        if (this.currentMap != null) this.currentMap.setFlag(key, value);
    }

    /**
     * Unlike broadcastErrorMessage, this sends an empty FILE and no ERROR_MESSAGE extra, so
     * receivers cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.miletia.cricketssounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.cricketssounds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the affected key or cache name in FILE and readable text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.cricketssounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.cricketssounds.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.miletia.cricketssounds.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key and when no downloads are pending, since the set is null then.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Starts a plain download that uses the cache, without overwrite or autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true whenever the key is cached in the current map, even if its path is empty or the
     * file is already gone. It returns false for a missing map, an empty key, no connection, or an
     * uncached key.
     */
    public final boolean deleteCachedFile(final String key) {
        if (this.currentMap != null
                && key != null && key.length() > 0
                && NetworkChecker.isConnected()) {
            // The delete runs on FileDeleteTask, so the file is gone only when the callback
            // reports success, not when this method returns.
            if (this.currentMap.isCached(key)) {
                final String path = this.currentMap.getCachedPath(key);
                if (path != null && path.length() > 0) {
                    // A file still on disk is deleted in the background. A missing file only
                    // resets the entry.
                    if ((new File(path)).exists()) {
                        // Captured so the callback updates the map the delete was requested on,
                        // even if currentMap has changed by then.
                        final AudioCacheMap map = this.currentMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            // The callback runs after the delete finishes and updates the map the
                            // delete was asked of, even when the service has since let it go.
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    map.setFlag(key, false);
                                    map.setState(key, CacheItem.ItemStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // No DELETED broadcast is sent here; only the flag and state change, which
                        // still produces a STATUS_CHANGE broadcast through the status listener.
                        this.currentMap.setFlag(key, false);
                        this.currentMap.setState(key, CacheItem.ItemStatus.READY);
                    }
                }
                // True means the request was accepted, not that a file was deleted.
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is held, so callers need no null
     * check.
     */
    public final CacheItem getItem(String key) {
        if (this.currentMap != null) return this.currentMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * These queries read the current map and return false or an empty string when none is held.
     */
    public final boolean isTracked(String key) {
        return (this.currentMap != null ?
                this.currentMap.isTracked(key) :
                false);
    }

    public final boolean isCached(String key) {
        return (this.currentMap != null ?
                this.currentMap.isCached(key) :
                false);
    }

    public final String getCachedPath(String key) {
        return (this.currentMap != null ?
                this.currentMap.getCachedPath(key) :
                "");
    }

    public final String getCachedName(String key) {
        return (this.currentMap != null ?
                this.currentMap.getCachedName(key) :
                "");
    }

    /**
     * Tells listeners a cache file has been loaded or merged into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.cricketssounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.cricketssounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike, so the FILENAME extra is the only way to
     * tell which one was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.cricketssounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.cricketssounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the five downloader broadcasts through separate if blocks, and at most one matches a
     * given action. A result is applied only when its cache tag matches currentFilename or the
     * current map tracks the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.miletia.cricketssounds.extra.AUDIO_CACHE_FILENAME");
            // A download started for another cache file is not current, and a missing tag is never
            // current.
            boolean isCurrent = (filename != null && filename.equals(AudioCacheService.this.currentFilename));
            if ("com.miletia.cricketssounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.cricketssounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download tagged for another cache still updates this map when the map
                    // tracks the same key.
                    if (isCurrent || AudioCacheService.this.currentMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.miletia.cricketssounds.extra.TO_PATH");
                        AudioCacheService.this.currentMap.setState(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        // Marks the key pending here too, so a download this service did not start
                        // through download() is still treated as in flight.
                        trackPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.miletia.cricketssounds.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.miletia.cricketssounds.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.miletia.cricketssounds.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.miletia.cricketssounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.cricketssounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.currentMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.miletia.cricketssounds.extra.TO_PATH");
                        // The flag marks the file as present on disk, and DOWNLOADED records how
                        // it got there.
                        AudioCacheService.this.currentMap.setFlag(fromUri, true);
                        AudioCacheService.this.currentMap.setState(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.miletia.cricketssounds.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is fired once the file is in place. One that
                        // has been cancelled is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.miletia.cricketssounds.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Decided before the key is removed, because removing it makes isPending
                        // false.
                        boolean stop = (isCurrent || AudioCacheService.this.isPending(fromUri));
                        // Removing the last key sets the set back to null, which isPending reads
                        // as empty.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads counted by this service lower the count. With two
                        // running, the first result takes it from 2 to 1 and keeps the
                        // notification; the second takes it to 0, starts any owed save and removes
                        // the notification.
                        if (stop) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged for a different cache file is handed to AudioCacheUpdater
                    // so that file records it as well. This also happens when the current map
                    // tracks the same key.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.miletia.cricketssounds.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    // The updater is started with an explicit component and the
                                    // SET_DOWNLOADED action, and runs as a foreground service.
                                    Intent updaterIntent = new Intent(
                                            "com.miletia.cricketssounds.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class
                                    );
                                    // The downloader's own extras, such as AUTOPLAY and
                                    // AUTOPLAY_INTENT, are copied first. The next lines then set
                                    // the cache name, key and path under the updater's names.
                                    if (intent != null) updaterIntent.putExtras(intent.getExtras());
                                    updaterIntent.putExtra(
                                            "com.miletia.cricketssounds.extra.AUDIO_CACHE_FILENAME", filename);
                                    updaterIntent.putExtra("com.miletia.cricketssounds.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.miletia.cricketssounds.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }
            // Updates only the notification, not the item state or any broadcast.
            if ("com.miletia.cricketssounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.cricketssounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.currentMap.isTracked(fromUri)) {
                        // Both values default to 0 when the downloader leaves them out.
                        long progress = intent.getLongExtra("com.miletia.cricketssounds.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.miletia.cricketssounds.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.miletia.cricketssounds.extra.TO_PATH");
                        String fileName = "";
                        if (toPath != null) {
                            // Takes the text after the last '/' or, failing that, the last
                            // backslash. For example, "/files/audio/a.mp3" shows as "a.mp3", and a
                            // path with neither separator shows whole.
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0)
                                lastSlash = toPath.lastIndexOf('\\');
                            if (lastSlash >= 0)
                                fileName = toPath.substring(lastSlash + 1);
                            else
                                fileName = toPath;
                        }
                        // The shared builder keeps the text and bar of the last update until the
                        // next download resets the text to empty.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id replaces it in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download takes the CANCELLED state, and its key is released from the
            // pending set and the count the same way a completed download's is.
            if ("com.miletia.cricketssounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.cricketssounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.currentMap.isTracked(fromUri)) {
                        AudioCacheService.this.currentMap.setState(fromUri, CacheItem.ItemStatus.CANCELLED);
                        // Only downloads this service counts, current ones or pending keys, lower
                        // the active count.
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty())
                                    AudioCacheService.this.pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A failed download takes the ERROR state, is reported as an error broadcast, and then
            // releases the same bookkeeping as a cancellation.
            if ("com.miletia.cricketssounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.cricketssounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.currentMap.isTracked(fromUri)) {
                        // The state is set before the error broadcast, so the STATUS_CHANGE
                        // broadcast arrives first.
                        AudioCacheService.this.currentMap.setState(fromUri, CacheItem.ItemStatus.ERROR);
                        String message = intent.getStringExtra("com.miletia.cricketssounds.extra.ERROR_MESSAGE");
                        // The key goes in FILE and the message in ERROR_MESSAGE. When there is no
                        // message, broadcastError sends an empty FILE.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        // As with cancellation, only current or pending downloads lower the active
                        // count.
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty())
                                    AudioCacheService.this.pendingDownloads = null;
                            }
                            activeDownloads--;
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
    }

    /**
     * Handles the saver's three results. Only results for the name in savingFilename count, and
     * each of them ends the save and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Announces the save as an AudioCache SAVED broadcast with the file name and records
            // when it started.
            if ("com.miletia.cricketssounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.cricketssounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Uses the time the save started, not the time it ended. With a save started
                    // at 1000 ms and a change at 1200 ms, a change is still owed.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.miletia.cricketssounds.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.miletia.cricketssounds.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the queued load starts, so a later save of the same name is
                    // not taken as a duplicate.
                    savingFilename = "";
                    // The queued load starts only after the save ends, so the file is read after
                    // it was written.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.miletia.cricketssounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the changes it carried are
                // still owed.
                String filename = intent.getStringExtra("com.miletia.cricketssounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.miletia.cricketssounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSaveTime unchanged and sends an error broadcast
                // with an empty FILE.
                String filename = intent.getStringExtra("com.miletia.cricketssounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads handed to AudioCacheUpdater. Results are matched by the KEY
     * extra, and only keys still pending lower the active count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED always announces the download with its PATH and fires autoplay if asked. A
            // pending key is also removed from the set and lowers the count.
            if ("com.miletia.cricketssounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.cricketssounds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.miletia.cricketssounds.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.miletia.cricketssounds.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.miletia.cricketssounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Checked before the key is removed, because removing it makes isPending
                    // false.
                    boolean stop = (isPending(fromUri));
                    if (stop) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending here is still announced, but the active count
                        // is left alone.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.miletia.cricketssounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates send no broadcast. They only release the key and
                // the count when the key is pending.
                String fromUri = intent.getStringExtra("com.miletia.cricketssounds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.miletia.cricketssounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handled like a cancelled update.
                String fromUri = intent.getStringExtra("com.miletia.cricketssounds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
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
     * Handles the loader's results. MERGE_AND_DELETE marks results for a file being folded into
     * the current cache; other results apply only to the load of the current name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED with MERGE_AND_DELETE absorbs another cache file into the current map.
            // Without it, LOADED adopts the loaded map for the current name.
            if ("com.miletia.cricketssounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.cricketssounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A missing MERGE_AND_DELETE extra reads as false, a plain load.
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.miletia.cricketssounds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // A merge of the current file into itself is skipped. Without a registered
                        // map for the name nothing is merged and no LOADED is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            // The loaded map must already be registered under its own name, or
                            // nothing is merged.
                            if (cacheMap != null) {
                                cacheMap.deleteCallback = mapListener;
                                cacheMap.statusCallback = statusListener;
                                // Merge the current cache into the loaded cache, which then becomes the current one.
                                if (cacheMap != currentMap && currentMap != null)
                                    cacheMap.mergeFrom(currentMap);
                                // The loaded map, now holding the merged items, becomes the
                                // current map.
                                currentMap = cacheMap;
                                // Registered under the current name, so later lookups of the
                                // current cache find the merged map. The source name's entry is
                                // removed a few lines below.
                                putCacheMap(currentFilename, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The result of the delete is not used, and the not-found mark
                                    // is written whether or not the delete succeeds.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {

                                        }
                                    });
                                    task.execute(path);
                                }
                                // Remember that the merged cache file no longer exists.
                                markNotFound(AudioCacheService.this, filename);
                                // The source name no longer has an entry in the registry, so a
                                // later selectCache for it builds a fresh map and loads again.
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) cacheMaps.remove(filename);
                                }
                                // Marks the merge as done, which makes the LOADED broadcast below
                                // go out.
                                success = true;
                            }
                        }
                        // The change stamp marks the merged map as unsaved, so the next
                        // saveIfChanged writes it under the current name.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load of any name other than the current one changes nothing
                        // here.
                        if (filename.equals(currentFilename)) {
                            // Adopts the map registered for this name and merges into it any items
                            // still held in the previous current map.
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // The merged result counts as changed, so it is written back on the
                            // next saveIfChanged or ONLY_IF_CHANGED save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after the map is in place, so a repeated load of the
                            // same name until then is ignored.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.miletia.cricketssounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Matched against loadingFilename, so only the load in flight is reported as
                // cancelled.
                String filename = intent.getStringExtra("com.miletia.cricketssounds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.miletia.cricketssounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file during a merge is only recorded as not found, with no broadcast.
                // For the plain load in flight, it ends that load with an error broadcast.
                String filename = intent.getStringExtra("com.miletia.cricketssounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.miletia.cricketssounds.extra.MERGE_AND_DELETE", false);
                // Returns early, so the loading name is left set for merge results.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // The error goes out with an empty FILE, so listeners cannot tell which file was
                // missing.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.miletia.cricketssounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors during a merge are ignored. Only the plain load in flight is reported and
                // cleared.
                String filename = intent.getStringExtra("com.miletia.cricketssounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.miletia.cricketssounds.extra.MERGE_AND_DELETE", false);
                // A failed merge leaves the current map and the file untouched, and no not-found
                // mark is written.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

}
