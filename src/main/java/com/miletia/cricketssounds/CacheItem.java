package com.miletia.cricketssounds;

/** The cache's record of one key, the URI the file is downloaded from. */
public class CacheItem {

    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public ItemStatus status = ItemStatus.READY;
    /** The cached file's path, or "" when there is none. */
    public String path = "";
    /** Set once the file is downloaded and cleared when it is deleted. */
    public boolean flag;
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
