package com.miletia.cricketssounds;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric: downloads the system property "url" into the cache and saves
 * the cache as "cache", printing every local broadcast the app sends after each step. Its name
 * keeps a plain `mvn -B test` from running it: `mvn -B test -Dtest=Example -Durl=...`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Prints one line per broadcast: the action, then each extra as its key's last dotted part,
     * '=' and the value. It then clears the list, so the next step prints only its own broadcasts.
     */
    private static void print(List<Intent> broadcasts) {
        for (Intent intent : broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction());
            for (String key : intent.getExtras().keySet()) {
                // For example, "com.miletia.cricketssounds.extra.FILENAME" prints as "FILENAME".
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
        broadcasts.clear();
    }

    @Test
    public void downloadAndSave() throws Exception {
        List<String> actions = new ArrayList<>();
        String[][] broadcasts = {
                {"AudioCache", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED",
                        "ERROR", "SAVED", "LOADED", "CANCELLED"},
                {"FileDownloader", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR"},
                {"AudioCacheSaver", "SAVED", "ERROR"}};
        for (String[] names : broadcasts) {
            for (int i = 1; i < names.length; i++) {
                // For example, "com.miletia.cricketssounds.AudioCacheSaver.broadcast.SAVED".
                actions.add("com.miletia.cricketssounds." + names[0] + ".broadcast." + names[i]);
            }
        }
        // The receiver is registered before the first command, so no broadcast from either step is
        // missed.
        List<Intent> received = Host.listen(actions.toArray(new String[0]));

        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.onStartCommand(new Intent("com.miletia.cricketssounds.AudioCache.action.DOWNLOAD")
                .putExtra("com.miletia.cricketssounds.extra.FROM_URI", System.getProperty("url")), 0, 1);
        // This runs the services the command started and delivers what they posted before
        // printing.
        Host.run();
        print(received);
        service.onStartCommand(new Intent("com.miletia.cricketssounds.AudioCache.action.SAVE_CACHE")
                .putExtra("com.miletia.cricketssounds.extra.FILENAME", "cache"), 0, 2);
        Host.run();
        print(received);
    }
}
