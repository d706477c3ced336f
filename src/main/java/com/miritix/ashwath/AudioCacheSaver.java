/*
 * Writes the cache map that AudioCacheService holds under a file name to the app's private file of
 * that name, as a JSON array. The service runs in the foreground while it has requests and handles
 * them one at a time on its worker thread. It answers each one with a local broadcast ending in
 * SAVED or ERROR that carries the FILENAME back. AudioCacheUpdater subclasses this service and
 * also uses write.
 */
package com.miritix.ashwath;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Service writing the cache map stored under a file name to the app's private file of that name
 */
public class AudioCacheSaver extends IntentService {

    //Id of the notification shown while in the foreground
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Write all items of a map to a file, as JSON
     * @param map  Map to write
     * @param file File to write
     */
    static void write(AudioCacheMap map, File file) throws IOException, JSONException {
        // Items come from items(), copies in least recently used order, so the map can change
        // meanwhile, and AudioCacheLoader.read restores the same order by putting them back in
        // turn.
        JSONArray array = new JSONArray();
        for(CacheItem item : map.items()) {
            array.put(new JSONObject()
                    .put("url", item.url)
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("progress", item.progress));
        }
        // FileOutputStream truncates the file, so its whole content is replaced.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to enter the foreground. It leaves it when
        // it stops, once the last request is done.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.example.player.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String answer = "ERROR";
        // If no map is held under that name, the answer is ERROR and the file is not touched.
        if(map != null) {
            try {
                write(map, getFileStreamPath(filename));
                answer = "SAVED";
            } catch (IOException | JSONException e) {
                //Answered as an error
            }
        }
        Intent intent = new Intent("com.example.player.AudioCacheSaver.broadcast." + answer);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
