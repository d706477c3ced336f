/*
 * Holds cache items keyed by URL in a LinkedHashMap kept in access order, so each lookup or put
 * moves an item to the end and the first entry is the least recently used. A put past maxSize
 * evicts that first entry and deletes its local file. Public accessors and setters lock on the
 * map. Setters create the item for a URL on first use, so setting anything on an unknown URL adds
 * it. items() hands out copies, which lets the saver and mergeFrom read a map without sharing
 * CacheItem objects.
 */
package com.miritix.ashwath;

import com.miritix.ashwath.CacheItem.CacheItemStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items keyed by URL, dropping the least recently used item past its capacity
 */
public class AudioCacheMap {

    /**
     * Shared empty map, replaced by a real one when the service is created
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /**
     * Callback for the local file removed along with an item
     */
    public interface EntryRemovedListener {
        void onEntryRemoved(String filename, String oldValue, boolean evicted);
    }

    /** Told of every status change, if set */
    CacheStatusListener statusListener;

    /** Told of every local file removed with its item, if set */
    EntryRemovedListener entryRemovedListener;

    //Items in order of use, least recently used first
    private final LinkedHashMap<String,CacheItem> items;

    public AudioCacheMap(final int maxSize, EntryRemovedListener entryRemovedListener) {
        this.entryRemovedListener = entryRemovedListener;
        // The third argument true selects access order, so get and put reorder entries;
        // containsKey does not.
        items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest) {
                // This is called after each put. With maxSize 3, a fourth distinct URL makes size
                // 4 and drops the eldest; with maxSize 0, as for emptyMap, even the first item put
                // is dropped at once.
                if(size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                //Take its file along
                if(item.hasLocalFile()) {
                    // The file is deleted on the calling thread while the map's lock is held. The
                    // listener gets the URL, the path and whether the file is now gone.
                    boolean deleted = FileDeleteTask.delete(item.path);
                    if(AudioCacheMap.this.entryRemovedListener != null) {
                        AudioCacheMap.this.entryRemovedListener.onEntryRemoved(item.url, item.path, deleted);
                    }
                }
                return true;
            }
        };
    }

    //Item of a URL, added if new
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if(item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String url) {
        // An unknown URL gets a new empty item rather than null, and the get counts as a use.
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean hasLocalFile(String url) {
        CacheItem item = items.get(url);
        return item != null && item.hasLocalFile();
    }

    public synchronized String getLocalPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    /**
     * File name for a URL's download: a digest of the URL with the URL's file extension
     * @param url URL to name
     * @return File name
     */
    public String getKey(String url) {
        String name = url.split("[?#]", 2)[0];
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String digest = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return dot >= 0 ? digest + name.substring(dot) : digest;
    }

    /**
     * Folder for downloads. Android points java.io.tmpdir at the app's cache folder.
     * @return Folder path
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public String createPath(String url) {
        return new File(getDirectory(), getKey(url)).getPath();
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    public synchronized void setStatus(String url, CacheItemStatus status) {
        item(url).status = status;
        if(statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    /**
     * Progress is set before the status, so a status listener already sees the new progress.
     */
    public synchronized void setProgressWithStatus(String url, int progress, CacheItemStatus status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    /**
     * Copies of all items, least recently used first
     * @return Item list
     */
    synchronized List<CacheItem> items() {
        List<CacheItem> list = new ArrayList<>();
        for(CacheItem item : items.values()) {
            list.add(new CacheItem(item));
        }
        return list;
    }

    /**
     * Add an item, replacing the one of the same URL
     * @param item Item to add
     */
    synchronized void put(CacheItem item) {
        items.put(item.url, item);
    }

    /**
     * Copy every item of another map in, replacing items of the same URL
     * @param other Map to copy from
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's lock is held only while copying and this map's only for each put, so the
        // two are never locked together; items copied later end up as the most recently used.
        for(CacheItem item : other.items()) {
            put(item);
        }
    }
}
