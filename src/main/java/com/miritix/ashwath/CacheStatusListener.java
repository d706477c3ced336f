/*
 * Callback that AudioCacheMap.setStatus calls with the item's URL and its new status.
 */
package com.miritix.ashwath;

import com.miritix.ashwath.CacheItem.CacheItemStatus;

/**
 * Told when a cache item changes status
 */
public interface CacheStatusListener {
    void onStatusChanged(String filename, CacheItemStatus status);
}
