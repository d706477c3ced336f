/*
 * Loads a cache map from a JSON file in the app's private files and hands it to AudioCacheService
 * under the file's name. read parses the array written by AudioCacheSaver.write into a fresh map
 * sized by the service's default, putting items in file order; AudioCacheUpdater also calls read
 * directly. onHandleIntent runs on the IntentService worker thread, one request at a time. It
 * always ends with a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR and
 * which carries the request's FILENAME and MERGE_AND_DELETE extras back.
 */
package com.miritix.ashwath;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.ashwath.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Service reading a cache file written by AudioCacheSaver into a new cache map
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Read a file written by AudioCacheSaver.write()
     * @param file File to read
     * @return New map holding the file's items
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The whole file goes into one buffer sized from its length and is then decoded as UTF-8,
        // the encoding write uses.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
        // No removal listener is passed. Items go in as stored, least recently used first, which
        // rebuilds the use order; if the file holds more items than the default size, the earliest
        // are evicted here and their local files deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for(int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("url"));
            item.path = object.getString("path");
            // valueOf throws IllegalArgumentException for a name that is not in CacheItemStatus,
            // and a missing key throws JSONException; onHandleIntent reports both as ERROR.
            item.status = CacheItemStatus.valueOf(object.getString("status"));
            item.downloaded = object.getBoolean("downloaded");
            item.progress = object.getInt("progress");
            map.put(item);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.example.player.extra.FILENAME");
        boolean mergeAndDelete = request.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
        File file = getFileStreamPath(filename);
        String answer = "LOADED";
        //A file merged once is deleted and not looked for again
        if(!file.exists() || (mergeAndDelete && AudioCacheService.isNotFound(this, filename))) {
            answer = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, read(file));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                answer = "ERROR";
            }
        }
        Intent intent = new Intent("com.example.player.AudioCacheLoader.broadcast." + answer);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
