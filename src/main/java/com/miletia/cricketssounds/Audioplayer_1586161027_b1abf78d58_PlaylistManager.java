/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with the intent action choosing the work. Each step records a status twice: in a volatile field
 * that broadcasts read, and in private shared preferences that readStatus() and the is...()
 * helpers read from any component. Outcomes are announced as local broadcasts carrying the status
 * name, filename or playlist id. A loaded or expanded playlist is kept in a static field, and
 * expand and save requests read it, so without an earlier load or setCurrentPlaylist() they report
 * an error. Cancel requests are handled on the main thread in onStartCommand() by flagging the
 * in-flight file or builder, and the worker checks those flags after each step.
 */
package com.miletia.cricketssounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586161027_b1abf78d58_PlaylistManager extends IntentService {
    /**
     * Shared through the static field. It is set by broadcastPlaylistLoaded(),
     * broadcastPlaylistExpanded() and setCurrentPlaylist(), and read as the input for expand and
     * save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy() reads it on the main thread while onHandleIntent() writes it on
     * the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file being read or written by the current request. onStartCommand() and
     * onDestroy() mark it CANCELLED from the main thread, and the worker checks its state after
     * read() returns.
     */
    private volatile Playlist.PlaylistFile pendingFile;
    /**
     * Holds the builder of the latest expand request, so the main thread can call cancel() on it
     * while addTracks() or build() is running.
     */
    private volatile Playlist.PlaylistBuilder expandBuilder;
    /**
     * Set by a cancel intent and not cleared in this class, so any later load or expand handled by
     * the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /** Handles local broadcast to all local broadcast receivers attached to this context. */
    private LocalBroadcastManager broadcastManager;


    public Audioplayer_1586161027_b1abf78d58_PlaylistManager() {
        // The name labels the worker thread that IntentService creates for onHandleIntent().
        super("Audioplayer_1586161027_b1abf78d58_PlaylistManager");
    }


    /** Creates an intent that loads the playlist from the given file. */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component class routes the intent to this service; the caller still has to
        // start it.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1586161027_b1abf78d58_PlaylistManager.class);
        intent.putExtra(Constants.EXTRA_FILENAME, filename);

        // A zero max age accepts a playlist file of any age.
        intent.putExtra(Constants.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Null until a playlist has been loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /** Returns the prefix of this service's action and broadcast names. */
    public static String getExtraPrefix() {
        return Constants.MANAGER_PREFIX;
    }


    /**
     * Uses the status persisted in shared preferences, so callers need no reference to a running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1586161027_b1abf78d58_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy; handled only in onHandleIntent(), it would wait behind the current
     * request. The cancel intent is still passed to super, so it is also queued and later reaches
     * the empty ACTION_CANCEL branch.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (pendingFile != null) {
                    pendingFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expandBuilder != null) {
                    expandBuilder.cancel();
                }
                // After the stop request, onDestroy() repeats the cancellation for a file or
                // builder that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
        // While saving, the file is left alone so an ongoing write is not marked cancelled. Only
        // PENDING or RUNNING reads are cancelled, so finished or failed states keep their value.
        if (status != PlaylistStatus.SAVING) {
            if (pendingFile != null) {
                if (pendingFile.state == Playlist.PlaylistFile.
                        FileState.PENDING || pendingFile.state == Playlist.
                        PlaylistFile.FileState.RUNNING) {
                    pendingFile.state = Playlist.
                            PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        // A builder that has already finished or been cancelled is not touched.
        if (expandBuilder != null) {
            if (expandBuilder.state == Playlist.PlaylistBuilder.
                    ExpandState.PENDING || expandBuilder.state == Playlist.
                    PlaylistBuilder.ExpandState.RUNNING) {
                expandBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time, in the order the
     * intents arrived.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the read, so isLoadingOrExpanding() returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                // Without this extra, files older than one day count as stale; createLoadIntent()
                // passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(Constants.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips the read and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel that arrived during
                    // the read wins even if a playlist was built.
                    if (cancelled || pendingFile != null && pendingFile.isCancelled() ||
                            expandBuilder != null && expandBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // The loaded playlist becomes currentPlaylist only inside
                        // broadcastPlaylistLoaded().
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Reached after a NOT_FOUND, STALE or ERROR_LOADING outcome; the broadcast
                        // carries that status name.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audioplayer_1586161027_b1abf78d58_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent, and
                    // expandPlaylist() passes it straight to getStringArray().
                    int filesResId = intent.getIntExtra(Constants.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Constants.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Constants.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Constants.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist() is called with null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Constants.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // If cancel arrived before this point, expansion is skipped. cancelExpanding()
                    // reports it and returns null, and no ERROR_EXPANDING follows.
                    Playlist expandedPlaylist = cancelled ? cancelExpanding(playlist) :
                            expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    // A cancel that arrived during expansion is reported here and takes precedence
                    // over a playlist that was already built.
                    if (expandBuilder != null && expandBuilder.isCancelled()) {
                        cancelExpanding(playlist);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed on, broadcast and saved.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand and no playlist id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before the save starts, so onDestroy() does not mark the file being written
                // as cancelled.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audioplayer_1586161027_b1abf78d58_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                // A null current playlist or an empty filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /** Reads the playlist file given by the filename and updates the status. */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus newStatus;
        // A new file object for each load, so a cancel marks this request's file and not an
        // earlier one.
        pendingFile = new Playlist.PlaylistFile();
        try {
            // The clock is read before the file, so the age is measured from the start of the
            // load.
            long now = System.currentTimeMillis();
            pendingFile.read(this, filename);
            if (!pendingFile.isCancelled() && pendingFile.state != Playlist.
                    PlaylistFile.FileState.FAILED) {
                long ageMillis = now - pendingFile.timestampMillis;
                // Example: with maxAgeMillis of 86,400,000 (one day) and a file stamped 90,000,000
                // ms before now, the age exceeds the limit and the result is STALE. A timestamp in
                // the future gives a negative age, which is also STALE. A maxAgeMillis of 0 skips
                // both checks.
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = new Playlist(pendingFile, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent() sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else if (pendingFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // When the read was cancelled, this returns null and the status stays LOADING
            // until onHandleIntent() sets CANCELLED_LOADING.
            return playlist;
        } catch (FileNotFoundException e) {
            // Must come before the IOException catch because FileNotFoundException is its
            // subclass. It lets a missing file be reported as NOT_FOUND, apart from other read
            // errors.
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);
        return playlist;
    }

    /** Expands the given playlist using the given string array resources. */
    private Playlist expandPlaylist(Playlist existingPlaylist, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        if (existingPlaylist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
                // Stored in the field before building, so onStartCommand() can cancel it while
                // tracks are added.
                expandBuilder = new Playlist.PlaylistBuilder(existingPlaylist.id,
                        existingPlaylist.source);

                // We must provide a title for a playlist.
                expandBuilder.title = existingPlaylist.title;

                expandBuilder.category = existingPlaylist.category;
                expandBuilder.description = existingPlaylist.description;
                expandBuilder.artwork = existingPlaylist.artwork;

                // The four array ids come from the expand intent's extras.
                String[] filenames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expandedPlaylist = expandBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    /** Sets the cancelled status, broadcasts the cancellation as an error, and returns null. */
    private Playlist cancelExpanding(Playlist existingPlaylist) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, existingPlaylist.id);
        return null;
    }

    /** Saves the given playlist, using the given filename.
     *  Updates the status.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as failure; only a write that completes returns early with SAVED.
        PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in pendingFile, but onDestroy() does not cancel it while the status is SAVING.
            pendingFile = new Playlist.PlaylistFile(playlist);
            try {
                pendingFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(newStatus);
        broadcastError(filename, null);
    }

    /**
     * Returns the stored status of playlist management, or
     * {@link PlaylistStatus#UNKNOWN} if none was stored.
     * Note: use with caution since there could be a race.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                Constants.QUALIFIED_STATUS_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Constants.PLAYLIST_STATUS_KEY)) {
            // valueOf() throws IllegalArgumentException if the stored name matches no constant.
            status = PlaylistStatus.valueOf(
                    prefs.getString(Constants.PLAYLIST_STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates both copies: the field, whose name broadcasts send, and the stored value that
     * readStatus() returns, so broadcasts and polls agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(Constants.PLAYLIST_STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                Constants.QUALIFIED_STATUS_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the worker takes
                // its next step or sends a broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(INTENT_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before receivers are told, so they can fetch it with
            // getCurrentPlaylist().
            currentPlaylist = playlist;
            // Send the playlist filename as well.
            intent.putExtra(Constants.EXTRA_FILENAME, filename);
            intent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        intent.putExtra(Constants.EXTRA_STATUS, status.name());
        intent.putExtra(Constants.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(INTENT_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for every failure and cancellation; receivers tell them apart by the status name. The
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Constants.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    // Intent-related constants.
    public static final String ACTION_LOAD = "com.miletia.cricketssounds.Audioplayer_1586161027_b1abf78d58.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.miletia.cricketssounds.Audioplayer_1586161027_b1abf78d58.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.miletia.cricketssounds.Audioplayer_1586161027_b1abf78d58.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.miletia.cricketssounds.Audioplayer_1586161027_b1abf78d58.PlaylistManager.action.CANCEL";
    public static final String INTENT_PLAYLIST_LOADED = "com.miletia.cricketssounds.Audioplayer_1586161027_b1abf78d58.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String INTENT_PLAYLIST_EXPANDED = "com.miletia.cricketssounds.Audioplayer_1586161027_b1abf78d58.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String INTENT_PLAYLIST_SAVED = "com.miletia.cricketssounds.Audioplayer_1586161027_b1abf78d58.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String INTENT_PLAYLIST_NOT_LOADED = "com.miletia.cricketssounds.Audioplayer_1586161027_b1abf78d58.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Intent when an error occurs at any stage of playlist management. */
    public static final String INTENT_ERROR = "com.miletia.cricketssounds.Audioplayer_1586161027_b1abf78d58.PlaylistManager.broadcast.ERROR";

    /**
     * Actions and broadcasts use the manager prefix, while extras use the shorter package-level
     * prefix.
     */
    private static class Constants {
        private static final String PACKAGE_NAME_PREFIX = "com.miletia.cricketssounds.";
        private static final String MANAGER_PREFIX =
                PACKAGE_NAME_PREFIX + "Audioplayer_1586161027_b1abf78d58.PlaylistManager.";
        private static final String EXTRA_PREFIX = PACKAGE_NAME_PREFIX + "PlaylistManager.extra.";

        // Each string is used as part of a key to access a shared preference related to playlist management.
        private static final String PLAYLIST_STATUS_KEY = "STATUS";
        /**
         * Names the preferences file that holds the status, so setStatus() and readStatus() must
         * use the same name.
         */
        private static final String QUALIFIED_STATUS_PREFERENCES_KEY =
                PACKAGE_NAME_PREFIX + "Audioplayer_1586161027_b1abf78d58.PlaylistManager";

        // Extra tags used with intents.
        /** The file where a playlist is stored, or from which it should be loaded. */
        private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
        /** The playlist status name sent with error and not-loaded broadcasts. */
        private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
        private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
        private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        /** A max age of zero indicates that any file should be loaded. */
        private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    }
}
