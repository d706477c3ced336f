/*
 * Downloads one URL per request to the TO_PATH file on the IntentService worker thread, so
 * requests run one after another. It checks the HTTP status and MIME type before reading, writes
 * to a .part file, and moves that file to the target only when it is complete. Each step is
 * reported by a local broadcast built by answer: DOWNLOADING, then PROGRESS updates, then
 * DOWNLOADED or ERROR. Every broadcast repeats FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, so
 * listeners can tell which download and which cache file it is about.
 */
package com.miritix.ashwath;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Service downloading one URL after another into files, reporting through local broadcasts
 */
public class FileDownloader extends IntentService {

    //Least time between two progress broadcasts of a download
    private static final long PROGRESS_INTERVAL = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File target = new File(request.getStringExtra("com.example.player.extra.TO_PATH"));
        //Downloaded beside the target and moved there once whole
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.example.player.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.example.player.extra.ACCEPT_HEADER"));
            // Any status outside 200 to 299 fails. For example 404 / 100 is 4, so a missing file
            // ends in ERROR with the code in the message.
            int status = connection.getResponseCode();
            if(status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased and without parameters, so Audio/MPEG;
            // charset=x becomes audio/mpeg.
            if(mimeType != null && unacceptable != null
                    && unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable MIME type " + mimeType);
            }
            // getContentLength gives -1 when the length is unknown, and that value is reported as
            // TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            send(answer(request, "DOWNLOADING"));

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // Starting at -1 makes the first chunk always report. After that there is at most
                // one report per 500 ms, so the last bytes may go unreported before DOWNLOADED.
                long sentAt = -1;
                for(int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    if(sentAt < 0 || now - sentAt >= PROGRESS_INTERVAL) {
                        sentAt = now;
                        send(answer(request, "PROGRESS")
                                .putExtra("com.example.player.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.example.player.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // renameTo returns false rather than throwing, so the failure becomes an IOException
            // to reach the error path.
            if(!part.renameTo(target)) {
                throw new IOException("Unable to move " + part + " to " + target);
            }
            send(answer(request, "DOWNLOADED")
                    .putExtra("com.example.player.extra.AUTOPLAY", request.getBooleanExtra("com.example.player.extra.AUTOPLAY", false))
                    .putExtra("com.example.player.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT")));
        } catch (IOException | ClassCastException e) {
            //A URL of another scheme than http or https gives no HttpURLConnection
            part.delete();
            // The .part file is removed first so that no partial download is left behind; the
            // message holds the HTTP status or MIME type in the refused cases above.
            send(answer(request, "ERROR").putExtra("com.example.player.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    //Broadcast naming the download it tells of
    private static Intent answer(Intent request, String name) {
        Intent intent = new Intent("com.example.player.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", request.getStringExtra("com.example.player.extra.FROM_URI"));
        intent.putExtra("com.example.player.extra.TO_PATH", request.getStringExtra("com.example.player.extra.TO_PATH"));
        intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
