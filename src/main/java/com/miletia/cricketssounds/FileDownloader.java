package com.miletia.cricketssounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI (http, https or file) to TO_PATH and reports DOWNLOADING, PROGRESS, DOWNLOADED
 * or ERROR by local broadcast. A file already at TO_PATH is replaced: AudioCacheService has made its
 * own cache check.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra("com.miletia.cricketssounds.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.miletia.cricketssounds.extra.TO_PATH");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(
                "com.miletia.cricketssounds.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(intent, "DOWNLOADING"));
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.miletia.cricketssounds.extra.ACCEPT_HEADER"));
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                if (httpConnection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + httpConnection.getResponseCode() + " "
                            + httpConnection.getResponseMessage());
                }
            }
            // For example, "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            type = (type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "");
            if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = broadcastIntent(intent, "PROGRESS");
                    progress.putExtra("com.miletia.cricketssounds.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.miletia.cricketssounds.extra.TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
        } catch (IOException e) {
            file.delete();
            Intent error = broadcastIntent(intent, "ERROR");
            error.putExtra("com.miletia.cricketssounds.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
            return;
        }
        Intent downloaded = broadcastIntent(intent, "DOWNLOADED");
        downloaded.putExtra("com.miletia.cricketssounds.extra.AUTOPLAY",
                intent.getBooleanExtra("com.miletia.cricketssounds.extra.AUTOPLAY", false));
        downloaded.putExtra("com.miletia.cricketssounds.extra.AUTOPLAY_INTENT",
                intent.<Parcelable>getParcelableExtra("com.miletia.cricketssounds.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
    }

    /** A broadcast of the given name with the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. */
    private static Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent("com.miletia.cricketssounds.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra("com.miletia.cricketssounds.extra." + extra,
                    request.getStringExtra("com.miletia.cricketssounds.extra." + extra));
        }
        return intent;
    }
}
