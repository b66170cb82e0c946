package com.lansarex.hasdev;

/**
 * One item of an AudioCacheMap: the file that a download's URI is cached in, and its state.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    // File name inside the cache directory; empty when none was given yet
    public String filename = "";
    /**
     * Size and duration stay 0 until set; the JSON stores them as ints.
     */
    public int size = 0;
    public int duration = 0;
    public boolean downloaded = false;
    public Status status = Status.READY;

    /**
     * An item with no file, not downloaded, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
