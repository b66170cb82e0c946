package com.lansarex.hasdev;

/**
 * A host of cached items (AudioCacheService) that tells a listener of each item's status change.
 */
public interface CacheStatusHost {
    interface StatusListener {
        /**
         * AudioCacheMap passes the entry's key as stringId.
         */
        void onStatusChanged(String stringId, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);
}
