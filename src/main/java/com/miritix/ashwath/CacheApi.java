/*
 * Operations that a client bound through ServiceBinder can call on the audio cache, each by URL:
 * reading an item, its local path and its file name, setting its status, downloaded flag and
 * progress, and starting a download or deleting an item.
 */
package com.miritix.ashwath;

import com.miritix.ashwath.CacheItem.CacheItemStatus;

/**
 * What a bound client may ask of the audio cache
 */
public interface CacheApi {
    CacheItem getItem(String url);

    boolean hasItem(String url);

    boolean isCached(String url);

    String getItemPath(String url);

    String getItemKey(String url);

    String getCacheDirectory();

    void setItemStatus(String url, CacheItemStatus status);

    void setItemDownloaded(String url, boolean downloaded);

    void setProgressWithStatus(String url, int progress, CacheItemStatus status);

    void setProgress(String url, int progress);

    boolean downloadItem(String url);

    boolean deleteItem(String url);
}
