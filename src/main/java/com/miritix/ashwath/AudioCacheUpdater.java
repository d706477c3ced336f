/*
 * Records a finished download into a cache file other than the current one. It takes the map for
 * that file from memory or from disk, marks the item under the KEY extra as downloaded at PATH,
 * and writes the whole map back. It answers with a local broadcast ending in SAVED, passing the
 * path and the autoplay extras on, or ending in ERROR; KEY is sent either way.
 */
package com.miritix.ashwath;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.ashwath.CacheItem.CacheItemStatus;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Service recording a finished download in the cache file it belongs to, when that isn't the
 * current one. It enters the foreground as AudioCacheSaver does, and writes the file as it does.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.example.player.extra.KEY");
        String path = request.getStringExtra("com.example.player.extra.PATH");
        Intent intent = new Intent("com.example.player.AudioCacheUpdater.broadcast.SAVED");
        try {
            File file = getFileStreamPath(filename);
            //The map in memory if there is one, else the one saved in the file
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // When there is no file yet the map starts empty, so the first download recorded
            // creates the file.
            if(map == null) {
                map = file.exists() ? AudioCacheLoader.read(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Status is set last, so a status listener on a map in memory sees the path and the
            // downloaded flag already set.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItemStatus.DOWNLOADED);
            write(map, file);
            intent.putExtra("com.example.player.extra.PATH", path);
            intent.putExtra("com.example.player.extra.AUTOPLAY", request.getBooleanExtra("com.example.player.extra.AUTOPLAY", false));
            intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // On failure only the action changes, and the path and autoplay extras are left out.
            intent.setAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
