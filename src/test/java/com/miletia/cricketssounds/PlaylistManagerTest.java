/*
 * Tests the playlist manager intent service under Robolectric. setUp records the manager's local
 * broadcasts and makes a playlist with id "crickets" and title "Crickets" the current one. Each
 * test runs one intent on a new service instance and idles the main looper, which delivers the
 * broadcasts the service posted there. It then checks the broadcasts' actions and extras, the
 * current playlist, AudioService.playlist and the status read back with readStatus. The load and
 * cancel tests first call save to write a file, then clear the current playlist, so that what they
 * see afterwards can only have come from that file.
 */
package com.miletia.cricketssounds;

import static com.miletia.cricketssounds.Audioplayer_1586161027_b1abf78d58_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this prefix plus a name, so EXTRA + "FILENAME" is
     * "com.miletia.cricketssounds.PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA = "com.miletia.cricketssounds.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from Host.listen, which adds an intent only when the main looper
     * delivers it.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // Only these five actions are recorded, so the size checks in handle count nothing else.
        broadcasts = Host.listen(INTENT_PLAYLIST_LOADED, INTENT_PLAYLIST_NOT_LOADED, INTENT_PLAYLIST_EXPANDED,
                INTENT_PLAYLIST_SAVED, INTENT_ERROR);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("crickets", "resources");
        builder.title = "Crickets";
        setCurrentPlaylist(builder.build());
    }

    /** Runs the intent on a new manager and returns the broadcasts it sent. */
    private List<Intent> run(Intent intent) {
        // Cleared first so the list holds only the broadcasts of this intent.
        broadcasts.clear();
        // handleIntent calls onHandleIntent directly on the test thread, so the service's work is
        // done when this returns; the service is never destroyed.
        Robolectric.buildIntentService(Audioplayer_1586161027_b1abf78d58_PlaylistManager.class, intent)
                .create().handleIntent();
        // Broadcasts reach the list through posts to the main looper, so without this idle the
        // list would still be empty.
        shadowOf(app.getMainLooper()).idle();
        return broadcasts;
    }

    private Intent handle(Intent intent) {
        // Fails unless exactly one broadcast came back, so it suits intents that answer once;
        // expand answers twice and uses run instead.
        assertEquals(1, run(intent).size());
        return broadcasts.get(0);
    }

    private Intent save(String filename) {
        return handle(new Intent(ACTION_SAVE).putExtra(EXTRA + "FILENAME", filename));
    }

    @Test
    public void expandAddsTheArraysTracksHandsThemOnAndSaves() {
        // SAVE_AFTER_EXPANDING makes the manager send EXPANDED and then SAVED, and the checks
        // below rely on that order.
        Intent intent = new Intent(ACTION_EXPAND)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(intent);
        assertEquals(INTENT_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals("crickets", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(INTENT_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        Playlist expanded = getCurrentPlaylist();
        // Three tracks come from the resource arrays, while the title set in setUp stays as it
        // was.
        assertEquals(3, expanded.tracks.size());
        assertEquals("Tree crickets", expanded.tracks.get(1).title);
        assertEquals("Crickets", expanded.title);
        // The manager passes the very same object to the player, not a copy.
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertFalse(isSavingOrExpanding(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() {
        Intent saved = save("saved");
        assertEquals(INTENT_PLAYLIST_SAVED, saved.getAction());
        assertEquals("saved", saved.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("saved").length() > 0);

        // With no current playlist, save answers with INTENT_ERROR rather than SAVED, and the
        // status ERROR_SAVING is also stored.
        setCurrentPlaylist(null);
        Intent error = save("saved");
        assertEquals(INTENT_ERROR, error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(app));
    }

    @Test
    public void loadReadsAFreshFileAndReportsOthers() throws Exception {
        save("loaded");
        // Clearing the playlist means the title check below can only pass if the load read the
        // file.
        setCurrentPlaylist(null);
        Intent loaded = handle(createLoadIntent(app, "loaded"));
        assertEquals(INTENT_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("loaded", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("crickets", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Crickets", getCurrentPlaylist().title);
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, readStatus(app));

        // A file that does not exist gives NOT_LOADED with status NOT_FOUND, not INTENT_ERROR.
        Intent missing = handle(createLoadIntent(app, "missing"));
        assertEquals(INTENT_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // The file is at least 5 ms old after this, which exceeds the 1 ms MAX_AGE_MILLISECS, so
        // the load reports STALE.
        Thread.sleep(5);
        Intent stale = handle(createLoadIntent(app, "loaded").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A file that is not a playlist fails the read: LOADING while it runs, then ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("garbled", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        List<Boolean> loading = new ArrayList<>();
        // Records isLoadingOrExpanding on each change to the manager's preferences; [true, false]
        // means the state was written twice during the failed load.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> loading.add(isLoadingOrExpanding(app));
        // This file name must match the preferences the manager writes, or the listener hears
        // nothing and the check below fails.
        app.getSharedPreferences("com.miletia.cricketssounds.Audioplayer_1586161027_b1abf78d58.PlaylistManager",
                Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
        assertEquals("ERROR_LOADING", handle(createLoadIntent(app, "garbled")).getStringExtra(EXTRA + "STATUS"));
        assertEquals(List.of(true, false), loading);
        assertFalse(isExpanding(app));

        // An empty file name gives INTENT_ERROR with ERROR_LOADING, unlike a missing file, which
        // gives NOT_LOADED.
        Intent empty = handle(createLoadIntent(app, ""));
        assertEquals(INTENT_ERROR, empty.getAction());
        assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsTheQueuedLoad() {
        save("cancelled");
        setCurrentPlaylist(null);
        // create() only, so the load intent is held but not yet handled.
        IntentServiceController<Audioplayer_1586161027_b1abf78d58_PlaylistManager> manager = Robolectric.buildIntentService(
                Audioplayer_1586161027_b1abf78d58_PlaylistManager.class, createLoadIntent(app, "cancelled")).create();
        // The cancel reaches this same instance before handleIntent runs the held load.
        manager.get().onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        // Drops the SAVED broadcast left over from save, so the checks see only the cancelled
        // load.
        broadcasts.clear();
        manager.handleIntent();
        shadowOf(app.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals(INTENT_ERROR, broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(getCurrentPlaylist());
    }
}
