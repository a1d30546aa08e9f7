package com.miletia.cricketssounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.miletia.cricketssounds.AudioCache.action.";
    private static final String BROADCAST = "com.miletia.cricketssounds.AudioCache.broadcast.";
    private static final String EXTRA = "com.miletia.cricketssounds.extra.";
    private static final byte[] CHIRP = "chirp chirp chirp".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/chirp.ogg", "audio/ogg", 200);
        serve("/page.ogg", "text/html; charset=utf-8", 200);
        serve("/gone.ogg", "audio/ogg", 404);
        server.start();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        broadcasts = Host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "STATUS_CHANGE", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED",
                BROADCAST + "LOADED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final String type, final int status) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, CHIRP.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(CHIRP);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String... extras) {
        Intent intent = new Intent(ACTION + action);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        service.onStartCommand(intent, 0, 1);
    }

    /** The received broadcasts' names, those of STATUS_CHANGE as STATUS_CHANGE:status. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String name = intent.getAction().substring(BROADCAST.length());
            names.add(name.equals("STATUS_CHANGE") ? name + ":" + intent.getStringExtra(EXTRA + "STATUS") : name);
        }
        return names;
    }

    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) if (intent.getAction().equals(BROADCAST + name)) found = intent;
        return found;
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.setItemState("k", CacheItem.ItemStatus.QUEUED);
        bound.setItemPositionState("k", 7, CacheItem.ItemStatus.DOWNLOADING);
        bound.setItemFlag("k", true);
        service.currentMap.setPath("k", "/music/night.ogg");
        bound.setItemPosition("other", 2);
        shadowOf(app.getMainLooper()).idle();

        CacheItem item = bound.getItem("k");
        assertEquals(CacheItem.ItemStatus.DOWNLOADING, item.status);
        assertEquals(7, item.position);
        assertTrue(bound.isCached("k"));
        assertEquals("/music/night.ogg", bound.getCachedPath("k"));
        assertEquals("night.ogg", bound.getCachedName("k"));
        assertTrue(bound.isTracked("other"));
        assertFalse(bound.isCached("other"));
        assertEquals("", bound.getCachedPath("unknown"));
        assertFalse(bound.isTracked("unknown"));
        assertEquals(List.of("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING"), names());
        assertEquals("k", broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void downloadFetchesCachesAndAutoplaysOnce() throws Exception {
        String uri = url("/chirp.ogg");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        assertFalse(shadowOf(service).isForegroundStopped());
        Host.run();

        assertEquals(List.of("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), names());
        String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(CHIRP, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.endsWith(".ogg"));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getCachedPath(uri));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        assertTrue(service.downloadFile(uri));
        Host.run();
        assertEquals(List.of("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), names());
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsReportTheKeyAndLeaveNoFile() throws Exception {
        for (String uri : new String[] {url("/page.ogg"), url("/gone.ogg")}) {
            broadcasts.clear();
            start("DOWNLOAD", "FROM_URI", uri);
            Host.run();
            Intent error = last("ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getCachedPath(uri)).exists());
            assertFalse(service.isCached(uri));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File file = File.createTempFile("cached", ".ogg");
        service.currentMap.setPath("k", file.getPath());
        service.setItemFlag("k", true);
        start("DELETE", "FROM_URI", "k");
        Host.run();
        assertFalse(file.exists());
        assertFalse(service.isCached("k"));
        assertEquals("k", last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));

        // A folder that is not empty cannot be deleted.
        File folder = Files.createTempDirectory("cached").toFile();
        new File(folder, "inside").createNewFile();
        service.currentMap.setPath("d", folder.getPath());
        service.setItemFlag("d", true);
        start("DELETE", "FROM_URI", "d");
        Host.run();
        assertEquals("d", last("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals("Unable to delete the file " + folder.getPath(), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached("d"));

        // A delete that ends after the service is gone still updates the map it was asked of.
        File late = File.createTempFile("cached", ".ogg");
        AudioCacheMap map = service.currentMap;
        map.setPath("late", late.getPath());
        service.setItemFlag("late", true);
        start("DELETE", "FROM_URI", "late");
        service.onDestroy();
        Host.run();
        assertFalse(map.isCached("late"));
        assertEquals("late", last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void mapPastItsCapacityDeletesTheEldestFile() throws Exception {
        File file = File.createTempFile("eldest", ".ogg");
        service.currentMap.setPath("eldest", file.getPath());
        for (int i = 1; i <= AudioCacheService.defaultCapacity(); i++) service.setItemPosition("k" + i, i);
        Host.run();
        assertFalse(file.exists());
        assertFalse(service.isTracked("eldest"));
        assertTrue(service.isTracked("k1"));
        assertEquals("eldest", last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void saveCacheWritesTheItemsOnlyIfChanged() throws Exception {
        service.setItemState("k", CacheItem.ItemStatus.QUEUED);
        start("SAVE_CACHE", "FILENAME", "save-test");
        Host.run();
        assertEquals("save-test", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        try (FileInputStream in = app.openFileInput("save-test")) {
            saved.readFrom(in);
        }
        assertEquals(CacheItem.ItemStatus.QUEUED, saved.getItem("k").status);

        broadcasts.clear();
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save-test")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        Host.run();
        assertEquals(List.of(), names());
    }

    @Test
    public void selectedCacheFileIsLoadedAndMerged() throws Exception {
        service.setItemFlag("saved", true);
        service.setItemState("saved", CacheItem.ItemStatus.DOWNLOADED);
        start("SAVE_CACHE", "FILENAME", "load-test");
        Host.run();
        AudioCacheService.putCacheMap("load-test", null);

        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.selectCache("load-test", true);
        other.setItemState("new", CacheItem.ItemStatus.QUEUED);
        broadcasts.clear();
        Host.run();
        assertEquals("load-test", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(other.isCached("saved"));
        assertTrue(other.isTracked("new"));
        assertEquals(AudioCacheService.getCacheMap("load-test"), other.currentMap);

        broadcasts.clear();
        other.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "not-there"), 0, 2);
        Host.run();
        assertEquals(List.of("ERROR"), names());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        String uri = url("/chirp.ogg");
        service.selectCache("first-cache", false);
        start("DOWNLOAD", "FROM_URI", uri);
        service.selectCache("second-cache", false);
        Host.run();
        assertFalse(service.isTracked(uri));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = new AudioCacheMap(10, null);
        try (FileInputStream in = app.openFileInput("first-cache")) {
            first.readFrom(in);
        }
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, first.getItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
