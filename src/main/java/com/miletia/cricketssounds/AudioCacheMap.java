package com.miletia.cricketssounds;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by key, least recently used first. Past its capacity the eldest item is dropped
 * and its file deleted. The methods are synchronized because the worker services read and write
 * maps from their own threads.
 */
public class AudioCacheMap {

    interface MapDeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheStatusListener.StatusCallback statusCallback;
    MapDeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, MapDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                File file = new File(eldest.getValue().path);
                if (file.isFile()) {
                    boolean success = file.delete();
                    if (AudioCacheMap.this.deleteCallback != null)
                        AudioCacheMap.this.deleteCallback.onDeleteResult(eldest.getKey(), file.getPath(), success);
                }
                return true;
            }
        };
    }

    /** Returns the item for the key, tracking the key first when it is not known yet. */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    synchronized void setState(String key, CacheItem.ItemStatus status) {
        CacheItem item = track(key);
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) statusCallback.onStatusChanged(key, status);
        }
    }

    synchronized void setPositionState(String key, int position, CacheItem.ItemStatus status) {
        track(key).position = position;
        setState(key, status);
    }

    synchronized void setPosition(String key, int position) {
        track(key).position = position;
    }

    synchronized void setFlag(String key, boolean value) {
        track(key).flag = value;
    }

    synchronized void setPath(String key, String path) {
        track(key).path = (path != null ? path : "");
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.path : "");
    }

    synchronized String getCachedName(String key) {
        String path = getCachedPath(key);
        return (path.length() > 0 ? new File(path).getName() : "");
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    /** The folder downloads go to. Android points java.io.tmpdir at the app's cache folder. */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** The file for the key in getDirectory(): one name per key, with the URI's extension. */
    String createPath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), extension.length() > 0 ? name + "." + extension : name).getPath();
    }

    /** Puts every item of the other map in this one; for a key in both, the other's item wins. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> merged;
        synchronized (other) {
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(merged);
        }
    }

    /** Writes the items, eldest first, as a JSON array. */
    synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("status", item.status.name())
                        .put("path", item.path)
                        .put("flag", item.flag)
                        .put("position", item.position));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Adds the items that writeTo wrote. */
    synchronized void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; ) bytes.write(buffer, 0, count);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
                item.path = object.getString("path");
                item.flag = object.getBoolean("flag");
                item.position = object.getInt("position");
                items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
