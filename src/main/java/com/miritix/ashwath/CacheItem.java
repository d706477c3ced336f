/*
 * State of one cached URL: where its download goes, its status, whether the download finished and
 * its progress. The copy constructor gives AudioCacheMap.items() independent copies.
 */
package com.miritix.ashwath;

/**
 * One cached URL: where its download goes and how far it got
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String url;
    public String path = "";
    public CacheItemStatus status = CacheItemStatus.READY;
    public boolean downloaded;
    public int progress;

    CacheItem(String url) {
        this.url = url;
    }

    CacheItem(CacheItem other) {
        url = other.url;
        path = other.path;
        status = other.status;
        downloaded = other.downloaded;
        progress = other.progress;
    }

    /**
     * Whether the item was downloaded to a local path
     * @return True if it has a local file
     */
    boolean hasLocalFile() {
        // Both are needed, because an item with a path that is not marked downloaded has no usable
        // file.
        return downloaded && path.length() > 0;
    }

    /**
     * Item standing for a URL that isn't cached
     * @return New item with no URL
     */
    public static CacheItem empty() {
        // Each call returns a new item, so a caller that changes it affects no one else.
        return new CacheItem("");
    }
}
