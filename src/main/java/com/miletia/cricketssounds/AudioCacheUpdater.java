package com.miletia.cricketssounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download made for a cache file that is no longer in use (KEY downloaded to PATH) in
 * that file, AUDIO_CACHE_FILENAME, and reports SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("com.miletia.cricketssounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.miletia.cricketssounds.extra.KEY");
        String path = intent.getStringExtra("com.miletia.cricketssounds.extra.PATH");
        Intent broadcast = new Intent("com.miletia.cricketssounds.AudioCacheUpdater.broadcast.SAVED");
        try {
            // The map registered for the file, else the file itself, else a new map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // A file not written yet starts from the new map.
                }
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.ItemStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
            }
            broadcast.putExtra("com.miletia.cricketssounds.extra.PATH", path);
            broadcast.putExtra("com.miletia.cricketssounds.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.miletia.cricketssounds.extra.AUTOPLAY", false));
            broadcast.putExtra("com.miletia.cricketssounds.extra.AUTOPLAY_INTENT",
                    intent.<Parcelable>getParcelableExtra("com.miletia.cricketssounds.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.miletia.cricketssounds.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.cricketssounds.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
