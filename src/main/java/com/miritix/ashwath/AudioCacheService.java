package com.miritix.ashwath;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.miritix.ashwath.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for downloading a list of files and maintaining a cache
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheApi {

    /**
     * Default cache size
     */
    static int getDefaultCacheSize() {
        // The capacity passed to every AudioCacheMap created in this class.
        return 1024;
    }

    /**
     * Maps of cache data saved for each file
     */
    private static Map<String,AudioCacheMap> cacheMaps=null;

    /**
     * Gets the cache map for a particular file
     * @param filename File name to get
     * @return Cache map for the file. Null if none exists
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename==null || filename.length()==0 || cacheMaps==null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Sets the cache map for a particular file
     * @param filename Filename to set
     * @param cacheMap Map to store, or null to remove it
     */
    public static void putCacheMap(String filename,AudioCacheMap cacheMap) {
        // A null or empty name is ignored for both put and remove.
        if(filename==null || filename.length()==0) {
            return;
        }
        if(cacheMaps==null) {
            // Created lazily on first put, so getCacheMap() returns null until something has been
            // stored.
            cacheMaps = new ConcurrentHashMap<>();
        }

        // ConcurrentHashMap rejects null values, so a null map is turned into a removal.
        if(cacheMap!=null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /** Status listener for cache file changes */
    private CacheStatusListener statusListener = null;

    //Timestamp of last change to cache map instance
    private long lastChangeTime =0;

    //Timestamp of last save of cache map to disk
    private long lastSaveTime =0;

    //Timestamp of the start of the save in progress
    private long saveStartTime =0;

    /**
     * Filename of the current cache
     */
    String currentFilename="";

    //Current file which we're tracking saves for
    private String currentSaveFilename =null;

    //Current file which we're tracking loads for
    private String currentLoadFilename =null;

    //Filename to be loaded after a save completes
    private String pendingLoadFilename="";

    LocalBroadcastManager broadcastManager;

    ///////////////////////
    //  Broadcast receivers
    ///////////////////////

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //Saver finished writing a cache map
            if("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                //Make sure we're saving the current cache
                if(filename!=null && filename.equals(currentSaveFilename)) {
                    // lastSaveTime only moves forward on a successful save, to the time that save
                    // started, so a change made while it ran is still saved next time. After
                    // CANCELLED or ERROR, hasChangedSinceSave() stays true and the next
                    // saveCurrentCache() tries again.
                    lastSaveTime = saveStartTime;
                    Intent intent2 = new Intent();
                    intent2.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.example.player.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent2);

                    // Cleared before the pending load is started, so the next save of this name is
                    // not mistaken for one still running.
                    currentSaveFilename = "";
                    //Another pending load due?
                    if(pendingLoadFilename!=null && pendingLoadFilename.length()>0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                //Make sure we're saving the current cache
                if(filename!=null && filename.equals(currentSaveFilename)) {
                    broadcastCancelled(filename);
                    currentSaveFilename = "";
                    if(pendingLoadFilename!=null && pendingLoadFilename.length()>0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                //Make sure we're saving the current cache
                if(filename!=null && filename.equals(currentSaveFilename)) {
                    broadcastError();
                    currentSaveFilename = "";
                    if(pendingLoadFilename!=null && pendingLoadFilename.length()>0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //Loader finished reading a cache map
            if("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                //Merge the loaded map into the current cache and delete its file
                if(intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE",false)) {
                    String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                    // Merges can name a file other than currentFilename, so no currentFilename
                    // check applies. Only a successful merge marks the cache changed.
                    if(filename!=null && filename.length()>0 && mergeAndDelete(filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                //Make sure we're loading the current tracked path file (it might have changed)
                if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
                    //Switch to the loaded cache map, merging the current one into it
                    setCurrentCache(filename, true);

                    // The file just arrived, so a queued load of the same name would only repeat
                    // the work.
                    if(filename.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    currentLoadFilename = "";
                }
            } else if("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                //Make sure we're clearing out the current tracked path file
                if(filename!=null && filename.equals(currentLoadFilename)) {
                    broadcastCancelled(filename);
                    currentLoadFilename = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                //File to merge is missing, so remember it
                if(intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE",false) ) {
                    String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                    // Records the missing merge source in SharedPreferences under "notfound_" plus
                    // the filename. isNotFound() reads the same key.
                    markNotFound(AudioCacheService.this,filename);
                    return;
                }
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                //Make sure we're clearing out the current tracked path file
                if(filename!=null && filename.equals(currentLoadFilename) ) {
                    broadcastError();
                    currentLoadFilename = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                //Errors while merging are ignored
                if(intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE",false) ) {
                    // No state was set for a merge load, so there is nothing to clear.
                    return;
                }
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                //Make sure we're clearing out the current tracked path file
                if(filename!=null && filename.equals(currentLoadFilename)) {
                    broadcastError();
                    currentLoadFilename = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    //List of downloads still in progress
    private Set<String> pendingUrls;

    /**
     * Number of download tasks actively running
     */
    private int activeDownloads;

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //A cache item has been updated which belongs to the current cache
            if("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                //Got to update the entry
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if(key!=null && key.length()>0) {
                    String path =  intent.getStringExtra("com.example.player.extra.PATH");
                    // Autoplay fires before the pending bookkeeping, and it fires whether or not
                    // the key was pending.
                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if(pendingIntent!=null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //Do nothing
                            }
                        }
                    }

                    //Is this one of the pending URLs?
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The counter never goes below zero. The last download to end triggers a
                        // save of the current cache and removes the foreground state.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                        //Not a pending URL
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                //Only track keys of pending URLs
                if(key!=null && key.length()>0 && isPending(key)) {
                    if(pendingUrls!=null) {
                        pendingUrls.remove(key);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads<=0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                //Only track keys of pending URLs
                if(key!=null && key.length()>0 && isPending(key)) {
                    if(pendingUrls!=null) {
                        pendingUrls.remove(key);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads<=0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //Find out what filename the action belongs to but only care if it relates to the current or pending URLs
            String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // A broadcast counts for this instance only if its filename matches the current cache,
            // or if its URL is already a key in the current cache. Anything else belongs to
            // another cache map.
            final boolean isCurrentCache = filename!=null && filename.equals(currentFilename);

            //Started a download so make sure we flag it in the cache map
            if("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //Got to update the entry
                String from = intent.getStringExtra("com.example.player.extra.FROM_URI");
                //Might have been cleared before this broadcast was received (millisecond timing issue)
                if(from!=null && from.length()>0 && (isCurrentCache || cache.contains(from))) {
                    String to = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    cache.setStatus(from, CacheItemStatus.DOWNLOADING);
                    // Marking the URL pending here means its later DOWNLOADED, CANCELLED or ERROR
                    // broadcast also decrements activeDownloads.
                    addPendingUrl(from);

                    Intent intent2 = new Intent();
                    intent2.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.example.player.extra.FROM_URI", from);
                    intent2.putExtra("com.example.player.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(intent2);
                }
            }

            //Download finished so mark it as downloaded
            if("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //Got to update the entry
                String from = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (!isCurrentCache && !cache.contains(from)) {
                        //Do nothing since it wasn't caught in the first broadcast (millisecond timing issue)
                    } else {
                        String to = intent.getStringExtra("com.example.player.extra.TO_PATH");

                        cache.setDownloaded(from, true);
                        cache.setStatus(from, CacheItemStatus.DOWNLOADED);

                        //Got to autoplay the downloaded URL?
                        if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if(pendingIntent!=null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //Do nothing
                                }
                            }
                        }

                        //Is this one of the pending URLs?
                        boolean isPending = isCurrentCache || isPending(from);
                        // isPending was read on the line above, before this removal. If it were
                        // read after the removal, the URL would never be found and the
                        // activeDownloads decrement below would be skipped.
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(from, to);

                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                //Belongs to another cache, so let the updater record it there
                if (!isCurrentCache) {
                    String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty()
                            && from != null && !from.isEmpty()
                            && path != null && !path.isEmpty()) {
                        Intent intent2 = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED"
                                , null, getApplicationContext(), AudioCacheUpdater.class);
                        // The original extras are copied first so that the three puts below
                        // override any values with the same keys.
                        intent2.putExtras(intent.getExtras());
                        intent2.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filename);
                        intent2.putExtra("com.example.player.extra.KEY", from);
                        intent2.putExtra("com.example.player.extra.PATH", path);
                        // The URL belongs to another cache map file, so AudioCacheUpdater records
                        // it there. Its reply comes back as an AudioCacheUpdater SAVED broadcast,
                        // handled by AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, intent2);

                    }
                }

            //Update the progress notification
            } else if("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                //Got to update the entry
                String from = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if(from!=null && from.length()>0) {
                    //Might have been cleared before this broadcast was received (millisecond timing issue)
                    if(isCurrentCache || cache.contains(from)) {
                        // Both counts default to 0 when absent and are narrowed to int for the
                        // progress bar, which holds exact values only up to Integer.MAX_VALUE
                        // bytes.
                        long progress = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0L);

                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        String shortPath = "";
                        if(path!=null) {
                            shortPath = path;
                            int separatorIndex = path.lastIndexOf('/');
                            //No forward slash found?
                            if(separatorIndex<0) {
                                separatorIndex = path.lastIndexOf('\\');
                            }
                            if(separatorIndex>=0) {
                                separatorIndex++;
                                shortPath = path.substring(separatorIndex);
                            }
                        }

                        //Build an ongoing service notification with progress
                        Notification notification = getNotificationBuilder()
                                .setContentText(shortPath)
                                .setProgress((int)total,(int)progress,false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            //File downloads have been cancelled so stop tracking them
            } else if("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.example.player.extra.FROM_URI");

                //Make sure we got a URL that belongs to the current cache
                if(from!=null && from.length()>0) {

                    if(isCurrentCache || cache.contains(from)) {
                        //Set status in cache map to cancel
                        cache.setStatus(from, CacheItemStatus.CANCELLED);

                        // The status is set for any URL of this cache. The counters are touched
                        // only for URLs tracked as pending, or for broadcasts that name the
                        // current cache file.
                        if (isCurrentCache || isPending(from)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }

                    }
                }

            } else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.example.player.extra.FROM_URI");

                //Make sure we got a URL that belongs to the current cache
                if(from!=null && from.length()>0 && (isCurrentCache || cache.contains(from))) {
                    //Set status in cache map to error
                    cache.setStatus(from, CacheItemStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        //Pass the error message on
                        broadcastErrorMessage(from, errorMessage);
                    } else {
                        broadcastError();
                    }
                    // Reaching zero saves the cache and drops the foreground notification, as in
                    // the other terminal branches.
                    if (isCurrentCache || isPending(from)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }

                }
            }

        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    //Broadcasts status changes of cache items
    private CacheStatusListener itemStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String filename,CacheItemStatus status) {
            // Any status change counts as a modification, and that drives hasChangedSinceSave()
            // and the save after the last download.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.STATUS", status.name());
            intent.putExtra("com.example.player.extra.FILE",filename);
            broadcastManager.sendBroadcast(intent);

            if(statusListener!=null) {
                statusListener.onStatusChanged(filename,status);
            }
        }
    };

    //AudioCacheMap callback to report files deleted when cache map entries get removed
    private AudioCacheMap.EntryRemovedListener entryRemovedListener = new AudioCacheMap.EntryRemovedListener() {
        @Override
        public void onEntryRemoved(String filename,String oldValue,boolean evicted) {
            // evicted true means the entry's file went away and is reported as DELETED. false is
            // reported as an error that names the old path.
            if(evicted) {
                broadcastDeleted(filename,oldValue);
            } else {
                broadcastErrorMessage(filename,getString(R.string.unable_to_delete_file,oldValue));
            }
        }
    };

    /** Current cache */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), entryRemovedListener);

    //////////////////////////////////////////
    //  Internal methods
    //////////////////////////////////////////

    /**
     * Get notification builder
     * @return Builder instance
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder==null) {
            // Built once and reused, so text set on one build persists into the next. download()
            // resets it to "". The channel id "audio_cache" must match the channel created in
            // onCreate().
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //Use a foreground service to handle the notification
    private void startForegroundNotification(Notification notification) {
        // Incremented once for every download handed to FileDownloader. The receivers decrement it
        // once per finished, cancelled or failed pending URL, and clamp it at zero.
        ++activeDownloads;
        // Uses the same id as the progress notify() in FileDownloaderReceiver, so progress updates
        // replace this foreground notification in place. stopForeground(true) removes it.
        startForeground(R.id.audio_download_notification,notification);
    }

    //Check whether a cache file was marked as not found
    static boolean isNotFound(Context context,String filename) {
        // Callers must pass a non-null filename. An empty one is reported as not found false.
        if(filename.length()>0) {
            SharedPreferences shared = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            return shared!=null && shared.getBoolean("notfound_"+filename,false);
        }
        return false;
    }

    private static void markNotFound(Context context,String filename) {
        if(filename!=null && filename.length()>0) {
            SharedPreferences shared = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if(shared!=null) {
                SharedPreferences.Editor editor = shared.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Merge the saved cache map of another file into the current cache and delete that file
     * @param filename File whose cache map gets merged
     * @return True if a cache map was merged
     */
    private boolean mergeAndDelete(String filename) {
        // Refuses the current file, because the file named here is deleted below and the current
        // cache would lose its own saved file.
        if(filename!=null && filename.length()>0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(filename);
            if(map!=null) {
                // A map handed over by the loader has no listeners for this service yet. Without
                // them, removals and status changes would go unreported.
                map.entryRemovedListener = entryRemovedListener;
                map.statusListener = itemStatusListener;
                if(map!=cache && cache!=null) {
                    map.mergeFrom(cache);
                }
                cache = map;
                // Stored under the current name before the old name is removed below, so the
                // merged instance stays reachable through getCacheMap(currentFilename).
                putCacheMap(currentFilename, cache);

                File file = getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();
                if(file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            //Nothing to do once the merged file is gone
                        }
                    }).execute(absolutePath);
                }
                // The merged file is marked not found so that isNotFound() reports it from now on,
                // even if the asynchronous delete has not finished yet.
                markNotFound(this, filename);
                if(cacheMaps!=null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    //Add URL to the list of pending URLs in case it's cancelled or stops with an error
    private void addPendingUrl(String url) {
        if(pendingUrls==null) {
            // Created on demand. Readers check for null because the receivers reset it to null
            // once the last URL is removed.
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    ///////////////////////////////
    //  Public utilities
    //////////////////////////////

    /**
     * Save cache if it has changed
     */
    private void saveCurrentCache() {
        //Skip if the cache hasn't changed
        if(!hasChangedSinceSave()) {
            return;
        }

        startSaver(currentFilename, cache);
    }

    /**
     * Pass cache map to saver to process
     * @param filename Filename to save under
     */
    void save(String filename) {
        startSaver(filename,cache);
    }

    /**
     * Start the saver task
     * @param filename    Filename to save
     * @param cacheMap    Map to save
     */
    private void startSaver(String filename,AudioCacheMap cacheMap) {
        if(filename==null || filename.length()==0 || cacheMap==null) {
            return;
        }
        //Already saving this one?
        if(filename.equals(currentSaveFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        //Hand the map to the saver through the static map
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.example.player.extra.FILENAME",filename);
        // Set before the service starts so that a second request for the same name is dropped
        // until the saver replies SAVED, CANCELLED or ERROR, which clears this.
        currentSaveFilename = filename;
        saveStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this,intent);
    }

    /**
     * Start the loader task
     * @param filename Filename to load
     */
    void startLoader(String filename) {
        // A load already running for this name is not restarted.
        if(filename==null || filename.length()==0 || filename.equals(currentLoadFilename) ) {
            return;
        }
        //A file still being saved is loaded once the saver answers
        if(filename.equals(currentSaveFilename)) {
            pendingLoadFilename = filename;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.player.extra.FILENAME",filename);
        currentLoadFilename = filename;
        startService(intent);

        //Clear the same path filename if it was pending for load
        if(filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    /**
     * Send loaded broadcast
     * @param filename Absolute path of loaded file
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send cancelled broadcast
     * @param filename Absolute path of cancelled file
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send error file broadcast
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send error broadcast
     * @param filename Absolute path of the file
     * @param errorMessage Error message to display
     */
    void broadcastErrorMessage(String filename,String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE",errorMessage);
        intent.putExtra("com.example.player.extra.FILE",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send downloaded broadcast
     * @param repositoryUrl Download origin in the server
     * @param filename Absolute path of downloaded file
     */
    void broadcastDownloaded(String repositoryUrl,String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI",repositoryUrl);
        intent.putExtra("com.example.player.extra.TO_PATH",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send deleted broadcast
     * @param repositoryUrl Download origin in the server
     * @param filename Absolute path of downloaded file
     */
    void broadcastDeleted(String repositoryUrl,String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI",repositoryUrl);
        intent.putExtra("com.example.player.extra.TO_PATH",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send already in cache broadcast
     * @param repositoryUrl Download origin in the server
     * @param filename Absolute path of file
     */
    private void broadcastAlreadyInCache(String repositoryUrl,String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI",repositoryUrl);
        intent.putExtra("com.example.player.extra.TO_PATH",filename);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave() {
        // Strict comparison, so with both at 0 nothing is saved until something changes. For
        // example, a change at 1000 ms and a save at 1200 ms gives false.
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Test if a particular URI is one of the downloads still in progress
     * @param uri URI to match
     * @return True if matched
     */
    boolean isPending(String uri) {
        // Safe on a null set or null uri. The set is nulled whenever it empties.
        return pendingUrls!=null && uri!=null && pendingUrls.contains(uri);
    }

    //////////////////////////////////////////////////////////////
    //  Callbacks and overrides
    /////////////////////////////////////////////////////////////

    /**
     * Download URL to file path
     * @param repositoryUrl URL to download
     * @param overwrite     if true, download even if it's already in the cache
     * @param autoplay      if true, autoplay immediately
     * @param intentOnStop  if defined and autoplay is true, start this intent
     * @return              true if download has been queued
     */
    public boolean download(String repositoryUrl,boolean overwrite,boolean autoplay,PendingIntent intentOnStop) {
        //Don't repeat a pending download
        if(isPending(repositoryUrl)) {
            return true;
        }

        if (cache != null && repositoryUrl != null && repositoryUrl.length() > 0) {
            //Skip it if we're not overwriting files
            if (!overwrite && cache.hasLocalFile(repositoryUrl)) {
                String path = cache.getLocalPath(repositoryUrl);
                // A cache entry whose file has vanished from disk falls through to a fresh
                // download.
                if (new File(path).exists()) {
                    cache.setStatus(repositoryUrl, CacheItemStatus.READY);
                    broadcastAlreadyInCache(repositoryUrl, path);
                    return true;
                }
            }

            //No network connection so skip it
            if(!NetworkChecker.isConnected()) {
                return false;
            }

            //Set status to queued
            cache.setStatus(repositoryUrl,CacheItemStatus.QUEUED);

            //Ensure the output folder exists
            File directory = new File(cache.getDirectory());
            // mkdirs() returns false when the folder already exists, so its result is not used.
            directory.mkdirs();

            //Resolve path
            String filename = cache.createPath(repositoryUrl);
            cache.setPath(repositoryUrl, filename);

            //Start the downloader task
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.example.player.extra.FROM_URI", repositoryUrl);
            intent.putExtra("com.example.player.extra.TO_PATH", cache.getLocalPath(repositoryUrl));
            intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
            // Tags the request with the cache file it belongs to. FileDownloaderReceiver compares
            // this against currentFilename to decide where the result goes.
            intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
            //Time the download was requested
            intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
            if(intentOnStop!=null) {
                intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT",intentOnStop);
            }
            intent.putExtra("com.example.player.extra.OVERWRITE",false);
            //Reject HTML responses
            ArrayList<String> badMimeTypes = new ArrayList<>();
            badMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES",badMimeTypes);

            //Start the download tracker so the activity gets a notification
            startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            startService(intent);
            // Added after startService(). The DOWNLOADING broadcast adds the same URL again, which
            // the set absorbs.
            addPendingUrl(repositoryUrl);

            return true;

        }
        return false;
    }

    @Override
    public boolean downloadItem(String repositoryUrl) {
        return download(repositoryUrl,false,false,null);
    }

    @Override
    public boolean deleteItem(String key) {
        // Returns false when the item has no local file. Only a local file is removed, so no
        // network is needed.
        if (cache != null && key != null && key.length() > 0 && cache.hasLocalFile(key)) {
            String path = cache.getLocalPath(key);
            if(path!=null && path.length()>0) {
                //Delete file if it exists
                if (new File(path).exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            // Runs after the asynchronous delete completes. Only on success is the
                            // item reset to READY and no longer downloaded.
                            if (result) {
                                //Turn off the item flag
                                cache.setDownloaded(key, false);
                                //Set back to ready for download afresh
                                cache.setStatus(key,CacheItemStatus.READY);
                                broadcastDeleted(key,path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    //Turn off the item flag anyway since no file exists
                    cache.setDownloaded(key, false);
                    //Set back to ready for download afresh
                    cache.setStatus(key,CacheItemStatus.READY);
                }
            }
            // Also returns true when the stored path is empty and nothing was done.
            return true;
        }
        return false;
    }

    @Override
    public CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        // Callers get an empty item rather than null while no cache is set.
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String url) {
        if (cache != null) {
            return cache.contains(url);
        }
        return false;
    }

    @Override
    public boolean isCached(String url) {
        if (cache != null) {
            return cache.hasLocalFile(url);
        }
        return false;
    }

    @Override
    public String getItemPath(String url) {
        if (cache != null) {
            return cache.getLocalPath(url);
        }
        return "";
    }

    @Override
    public String getItemKey(String url) {
        if (cache != null) {
            return cache.getKey(url);
        }
        return "";
    }

    @Override
    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public void setItemStatus(String url, CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public void setItemDownloaded(String url, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(url, downloaded);
        }
    }

    @Override
    public void setProgressWithStatus(String url, int progress, CacheItemStatus status) {
        if (cache != null) {
            cache.setProgressWithStatus(url, progress, status);
        }
    }

    @Override
    public void setProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    /**
     * Set up existing cache map instance using the given filename
     * @param filename      Path name from preferences as a key
     * @param mergeExisting Merge the old map contents?
     */
    void setCurrentCache(String filename,boolean mergeExisting) {
        //Use the same map instance if one is already stored for this file
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            // With no stored map for filename, the previous contents are dropped here whatever
            // mergeExisting says. Any merge happens later, when the loader reports LOADED.
            cache = new AudioCacheMap(getDefaultCacheSize(),entryRemovedListener);
            cache.statusListener = itemStatusListener;

            // Stored before the loader starts. When LOADED arrives for this filename,
            // setCurrentCache(filename, true) runs again, finds the stored instance and merges the
            // map in use into it.
            putCacheMap(filename,cache);
            //Rebuild the new cache map from the saved file
            startLoader(filename);

        //Use the existing cache map instance and merge the current contents into it
        } else {
            cacheMap.entryRemovedListener = entryRemovedListener;
            cacheMap.statusListener = itemStatusListener;

            // Merging a map into itself is skipped, which is why the identity check is needed.
            if (mergeExisting && cache!=null && cacheMap!=cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        // Set last. The LOADED broadcast compares against currentFilename and arrives only after
        // this returns.
        currentFilename = filename;
    }

    /////////////////////////////////////
    //  Service lifecycle
    ////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind() for later binds instead of onBind().
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Have to create a channel after SDK 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance keeps the download notification silent. Its settings are fixed once
            // the channel exists.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        //Create a cache if not valid yet
        if (cache == null || cache == AudioCacheMap.emptyMap) {
            // The shared empty sentinel is replaced so that status changes have a real map to
            // record into.
            cache = new AudioCacheMap(getDefaultCacheSize(),entryRemovedListener);
        }
        cache.statusListener = itemStatusListener;

        //Set up receiver for tracking active downloads
        if(downloaderReceiver ==null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Each receiver is registered only once, even if onCreate() logic runs again while a
            // field is still set.
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if(saverReceiver ==null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            //Saver for the current cache hasn't started yet
            currentSaveFilename = "";
        }

        if(loaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            //Loader hasn't started yet
            currentLoadFilename = "";
        }

        if(updaterReceiver ==null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        //Stop the downloader receiver
        if(downloaderReceiver !=null) {
            // Receivers are unregistered before the final saveCurrentCache() below. The SAVED
            // reply for that last save therefore never reaches this instance, and lastSaveTime is
            // not updated by it.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        //Stop the saver receiver
        if(saverReceiver !=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            currentSaveFilename = "";
        }

        //Stop the loader receiver
        if(loaderReceiver !=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            currentLoadFilename = "";
        }

        //Stop the updater receiver
        if(updaterReceiver !=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //Save current cache if it has changed
        saveCurrentCache();
        if(cache!=null) {
            // cacheMaps is static and startSaver() stores this map there, so the map can outlive
            // the service. Detaching both listeners stops it calling back into a destroyed
            // instance.
            cache.statusListener = null;
            cache.entryRemovedListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        String action = intent.getAction();

        if(action.equals("com.example.player.AudioCache.action.START")) {
            //Do nothing
        //Got to save the cache to disk
        } else if(action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            //Use the current filename to save with if none passed
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            //Save only if it has changed?
            if(!intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED",false) || hasChangedSinceSave()) {
                save(filename);
            }
        //Got to load the cache into memory
        } else if(action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            //Use the current filename to load with if none passed
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);

        } else if(action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
            //Nothing to do here

        //Got to start a download
        } else if(action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.example.player.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.player.extra.OVERWRITE",false),
                    intent.getBooleanExtra("com.example.player.extra.AUTOPLAY",false),
                    intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
        //Got to delete a downloaded item
        } else if(action.equals("com.example.player.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.example.player.extra.FROM_URI"));
        }
        //Do not automatically restart service
        return Service.START_NOT_STICKY;
    }

}
