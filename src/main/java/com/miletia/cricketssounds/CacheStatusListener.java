package com.miletia.cricketssounds;

/** Implemented by the components that are told when a cache item's status changes. */
public interface CacheStatusListener {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}
