package com.miletia.cricketssounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric: downloads the system property "url" into the cache and saves
 * the cache as "cache", printing every local broadcast the app sends. Its name keeps a plain
 * `mvn -B test` from running it: `mvn -B test -Dtest=Example -Durl=...`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void downloadAndSave() throws Exception {
        IntentFilter filter = new IntentFilter();
        String[][] broadcasts = {
                {"AudioCache", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED",
                        "ERROR", "SAVED", "LOADED", "CANCELLED"},
                {"FileDownloader", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR"},
                {"AudioCacheSaver", "SAVED", "ERROR"}};
        for (String[] names : broadcasts) {
            for (int i = 1; i < names.length; i++) {
                filter.addAction("com.miletia.cricketssounds." + names[0] + ".broadcast." + names[i]);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder(intent.getAction());
                for (String key : intent.getExtras().keySet()) {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
            }
        }, filter);

        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.onStartCommand(new Intent("com.miletia.cricketssounds.AudioCache.action.DOWNLOAD")
                .putExtra("com.miletia.cricketssounds.extra.FROM_URI", System.getProperty("url")), 0, 1);
        Host.run();
        service.onStartCommand(new Intent("com.miletia.cricketssounds.AudioCache.action.SAVE_CACHE")
                .putExtra("com.miletia.cricketssounds.extra.FILENAME", "cache"), 0, 2);
        Host.run();
    }
}
