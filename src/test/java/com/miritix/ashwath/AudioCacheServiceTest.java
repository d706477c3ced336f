/*
 * Robolectric tests of AudioCacheService, driven through its start commands, its bound CacheApi
 * and its local broadcasts. Robolectric only records services that are started, so runNext plays
 * the host and runs each recorded worker IntentService synchronously on the test thread. The main
 * looper is then idled to deliver the broadcasts those workers posted. A local HttpServer on a
 * free port answers every request with its own path as the body, so tests can check what landed in
 * a file. Every broadcast the service sends under the listed actions is recorded in answers, and
 * tests pick them out by name with sent.
 */
package com.miritix.ashwath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.ashwath.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.example.player.AudioCache.action.";
    private static final String BROADCAST = "com.example.player.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.player.extra.";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * Counts server hits, so a test can tell whether a download really went to the network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final List<Intent> answers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The service is created and started as the app would start it, with start id 1; later
        // commands use ids 2 and 3.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"))
                .create().startCommand(0, 1);
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // The filter must list DEFAULT because the service's broadcasts carry that category, and
        // an intent matches only if the filter has all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // Serves its own path as the body: *.html as text/html, missing* as 404, the rest as audio
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // Paths starting with missing get 404 with the body still sent, to exercise the status
            // check.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void idle() {
        // LocalBroadcastManager delivers through a handler on the main looper, so broadcasts reach
        // recorder only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(String action, String extra, String value) {
        // Calls onStartCommand directly with start id 2, as the system would for a later request.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 2);
    }

    // The host's part: runs the next worker that was started, on this thread
    @SuppressWarnings("unchecked")
    private boolean runNext() throws Exception {
        // Robolectric queues started services instead of running them, and this returns false once
        // the queue is empty.
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return false;
        }
        Class<? extends IntentService> worker =
                (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
        // Runs the worker's onHandleIntent on this thread and then destroys the worker, as happens
        // once an IntentService has no more work.
        Robolectric.buildIntentService(worker, started).create().handleIntent().destroy();
        // Delivers the broadcasts the worker sent, so the service can react to them, possibly by
        // starting the next worker, before the next call.
        idle();
        return true;
    }

    private void runAll() throws Exception {
        while (runNext()) {
            // Next one
        }
    }

    private String nextStarted() {
        return shadowOf(app).peekNextStartedService().getComponent().getClassName();
    }

    private List<Intent> sent(String name) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : answers) {
            if (intent.getAction().equals(BROADCAST + name)) {
                list.add(intent);
            }
        }
        return list;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 × 10 ms, five seconds in all, for work done on other threads, idling
        // the main looper each round so results posted back get delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    //As after a restart: the file holds the item, no map of it is in memory
    private void savedFileWith(String url, String filename) throws Exception {
        // Setting a status adds the item to the current map, which the save then writes.
        service.setItemStatus(url, CacheItemStatus.QUEUED);
        start("SAVE_CACHE", "FILENAME", filename);
        runAll();
        AudioCacheService.putCacheMap(filename, null);
    }

    private AudioCacheMap savedMap(String filename) throws Exception {
        return AudioCacheLoader.read(app.getFileStreamPath(filename));
    }

    private static String notificationText(int id) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(id);
        // String.valueOf turns absent text into "null", so a missing text fails the comparison
        // instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void goOffline() {
        // With no active network, NetworkChecker.isConnected returns false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    // Start and bind

    @Test
    public void startCreatesChannelAndShowsProgress() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The service creates the audio_cache channel, the same channel AudioCacheSaver's
        // foreground notification uses.
        assertEquals(app.getString(R.string.audio_manager_notification_channel),
                manager.getNotificationChannel("audio_cache").getName());

        String url = url("/track.mp3");
        // The URL is queued first, then a PROGRESS broadcast is faked as FileDownloader would send
        // it, and the notification shows the file name from TO_PATH.
        service.setItemStatus(url, CacheItemStatus.QUEUED);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.example.player.FileDownloader.broadcast.PROGRESS")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", url)
                        .putExtra(EXTRA + "TO_PATH", "/cache/audio/track.mp3")
                        .putExtra(EXTRA + "PROGRESS_BYTES", 5L)
                        .putExtra(EXTRA + "TOTAL_BYTES", 10L));
        idle();
        assertEquals("track.mp3", notificationText(R.id.audio_download_notification));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bindAnswersFromCurrentMap() {
        CacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String a = url("/a.mp3");
        String b = url("/b.ogg?x=1");
        // CacheApi has no path setter, so the path is set on the service's map directly.
        service.cache.setPath(a, "/cache/a.mp3");
        api.setItemDownloaded(a, true);
        api.setItemStatus(b, CacheItemStatus.QUEUED);
        idle();

        assertTrue(api.hasItem(a) && api.isCached(a) && api.hasItem(b));
        // b exists but is not cached, because hasLocalFile needs the downloaded flag; c was never
        // added, and asking about it adds nothing.
        assertFalse(api.isCached(b) || api.hasItem(url("/c.mp3")));
        assertEquals("/cache/a.mp3", api.getItemPath(a));
        assertEquals("", api.getItemPath(url("/c.mp3")));
        assertEquals(CacheItemStatus.QUEUED, api.getItem(b).status);
        // An unknown URL yields CacheItem.empty(), whose url is empty.
        assertEquals("", api.getItem(url("/c.mp3")).url);
        // b's query is ignored when taking the extension; a and /other/a.mp3 get different keys
        // because the digest covers the whole URL.
        assertTrue(api.getItemKey(a).endsWith(".mp3") && api.getItemKey(b).endsWith(".ogg"));
        assertNotEquals(api.getItemKey(a), api.getItemKey(url("/other/a.mp3")));
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "audio").getPath(), api.getCacheDirectory());

        Intent change = sent("STATUS_CHANGE").get(0);
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(b, change.getStringExtra(EXTRA + "FILE"));
    }

    // Download

    @Test
    public void downloadsIntoCache() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // a arrives as a DOWNLOAD command with autoplay and b through the API, so two
        // FileDownloader requests are queued.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", a)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 2);
        assertTrue(service.downloadItem(b));

        // After the first download the service stays in the foreground because b is still pending,
        // and the autoplay PendingIntent has fired.
        assertTrue(runNext());
        assertEquals(service.getItemKey(a), notificationText(R.id.audio_download_notification));
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(runNext());

        for (String url : new String[] {a, b}) {
            File file = new File(service.getItemPath(url));
            assertEquals(service.getCacheDirectory(), file.getParent());
            // The server's body is the request path, so the file for …/a.mp3 holds /a.mp3.
            assertEquals(url.substring(url.lastIndexOf('/')), new String(Files.readAllBytes(file.toPath())));
            assertEquals(CacheItemStatus.DOWNLOADED, service.getItem(url).status);
            assertTrue(service.isCached(url));
        }
        assertEquals(2, sent("DOWNLOADING").size());
        // Index 1 is b's broadcast, since b is the second download to finish.
        Intent downloaded = sent("DOWNLOADED").get(1);
        assertEquals(b, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getItemPath(b), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfCachedFileIsAnsweredFromCache() throws Exception {
        String a = url("/a.mp3");
        service.downloadItem(a);
        runAll();

        // A second request for a cached URL is answered from the cache: no worker starts and the
        // server sees only one request.
        assertTrue(service.downloadItem(a));
        idle();
        assertEquals(a, sent("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(runNext());
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception {
        // The HTML page is refused for its MIME type and the other URL for its 404 status; neither
        // leaves a file at the item's path.
        String[] urls = {url("/page.html"), url("/missing.mp3")};
        for (String url : urls) {
            assertTrue(service.downloadItem(url));
            runAll();
            assertEquals(CacheItemStatus.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getItemPath(url)).exists());
        }
        List<Intent> errors = sent("ERROR");
        assertEquals(urls[0], errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(urls[1], errors.get(1).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineDownloadIsRefused() throws Exception {
        goOffline();
        String a = url("/a.mp3");
        // Offline, the download is refused up front, with no item, no worker and no foreground
        // notification.
        assertFalse(service.downloadItem(a));
        assertFalse(service.hasItem(a));
        assertFalse(runNext());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    // Save, load, switch and merge

    @Test
    public void saveWritesCurrentItems() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        service.setItemStatus(a, CacheItemStatus.QUEUED);
        start("SAVE_CACHE", "FILENAME", "save1");
        runAll();
        assertEquals(CacheItemStatus.QUEUED, savedMap("save1").getItem(a).status);
        assertEquals("save1", sent("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // ONLY_IF_CHANGED with nothing changed since the last save starts no saver.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save1")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        assertFalse(runNext());

        // The current file: after the last download, when asked without a name, and in onDestroy
        service.setCurrentCache("save2", false);
        // From here save2 is the current file, and the rest of the test saves to it in the three
        // ways listed above.
        runAll();
        //Changes count only when made after the last save's millisecond
        Thread.sleep(2);
        // The finished download saves the current file by itself.
        service.downloadItem(a);
        runAll();
        assertTrue(savedMap("save2").hasLocalFile(a));
        service.setItemStatus(b, CacheItemStatus.QUEUED);
        // A SAVE_CACHE with no FILENAME saves the current file.
        start("SAVE_CACHE", "FILENAME", null);
        runAll();
        assertTrue(savedMap("save2").contains(b));
        Thread.sleep(2);
        service.setItemStatus(b, CacheItemStatus.ERROR);
        // Destroying the service saves once more; the saver it starts is then run by runAll.
        controller.destroy();
        runAll();
        assertEquals(CacheItemStatus.ERROR, savedMap("save2").getItem(b).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void switchLoadsSavedFile() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        savedFileWith(a, "switch1");

        ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService().setCurrentCache("switch1", true);
        // b is set after the switch to switch1 but before its loader runs; afterwards both a from
        // the file and b are present.
        service.setItemStatus(b, CacheItemStatus.QUEUED);
        runAll();
        assertTrue(service.hasItem(a) && service.hasItem(b));
        assertEquals("switch1", sent("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // A file that doesn't exist and one holding the truncated JSON [{ each end in a service
        // ERROR broadcast, two in all.
        start("LOAD_CACHE", "FILENAME", "nothing");
        runAll();
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("broken"))) {
            out.write("[{".getBytes(StandardCharsets.UTF_8));
        }
        start("LOAD_CACHE", "FILENAME", "broken");
        runAll();
        assertEquals(2, sent("ERROR").size());
    }

    @Test
    public void loadWaitsForSaveOfSameFile() throws Exception {
        String a = url("/a.mp3");
        service.setCurrentCache("pending1", false);
        runAll();
        service.setItemStatus(a, CacheItemStatus.QUEUED);
        // A save and a load of the same file are requested back to back. At first only the saver
        // starts, and the loader follows once the saver has run, so it reads what was just
        // written.
        start("SAVE_CACHE", "FILENAME", null);
        start("LOAD_CACHE", "FILENAME", null);

        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        assertEquals(AudioCacheSaver.class.getName(), nextStarted());
        runNext();
        assertEquals(AudioCacheLoader.class.getName(), nextStarted());
        runAll();
        assertEquals("pending1", sent("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasItem(a));
    }

    @Test
    public void mergeJoinsAndDeletesAnotherFile() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        savedFileWith(a, "merge1");
        service.setCurrentCache("merge2", false);
        runAll();
        service.setItemStatus(b, CacheItemStatus.QUEUED);

        for (String filename : new String[] {"merge1", "merge3"}) {
            // The loader is started directly with MERGE_AND_DELETE, once for a saved file and once
            // for a file that never existed.
            app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", filename)
                    .putExtra(EXTRA + "MERGE_AND_DELETE", true));
            runAll();
        }
        assertTrue(service.hasItem(a) && service.hasItem(b));
        assertEquals("merge1", sent("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // The deletion of merge1 completes later, hence the polling; both names end up recorded as
        // not found.
        await(() -> !app.getFileStreamPath("merge1").exists());
        assertTrue(AudioCacheService.isNotFound(app, "merge1"));
        assertTrue(AudioCacheService.isNotFound(app, "merge3"));
    }

    // Cross-file update

    @Test
    public void downloadOfAnotherFileIsRecordedThere() throws Exception {
        String a = url("/a.mp3");
        service.setCurrentCache("fileA", false);
        runAll();
        // The download starts under fileA, and the switch to fileB comes before the worker runs,
        // so the result belongs to a file that is no longer current.
        service.downloadItem(a);
        service.setCurrentCache("fileB", true);
        runAll();

        // AudioCacheUpdater recorded the download in fileA's file; the current map knows nothing
        // of it until fileA is current again.
        AudioCacheMap saved = savedMap("fileA");
        assertTrue(saved.hasLocalFile(a));
        assertEquals(CacheItemStatus.DOWNLOADED, saved.getItem(a).status);
        assertTrue(new File(saved.getLocalPath(a)).exists());
        assertEquals(a, sent("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isCached(a));
        service.setCurrentCache("fileA", true);
        assertTrue(service.isCached(a));
    }

    // Delete and evict

    @Test
    public void deleteRemovesLocalFiles() throws Exception {
        goOffline();
        String[] urls = {url("/a.mp3"), url("/b.mp3"), url("/gone.mp3"), url("/stuck.mp3")};
        String none = url("/none.mp3");
        new File(service.getCacheDirectory()).mkdirs();
        // Each URL is marked downloaded at its cache path. a and b get real files, gone gets none,
        // and stuck gets a folder holding a folder.
        for (String url : urls) {
            service.cache.setPath(url, service.cache.createPath(url));
            service.setItemDownloaded(url, true);
            service.setItemStatus(url, CacheItemStatus.DOWNLOADED);
        }
        assertTrue(new File(service.getItemPath(urls[0])).createNewFile());
        assertTrue(new File(service.getItemPath(urls[1])).createNewFile());
        //A folder that isn't empty can't be deleted
        File stuck = new File(service.getItemPath(urls[3]), "inside");
        assertTrue(stuck.mkdirs());
        service.setItemStatus(none, CacheItemStatus.QUEUED);

        // none is only queued and has no local file, so deleting it is refused and its status
        // stays.
        assertFalse(service.deleteItem(none));
        // a goes through the DELETE command, the rest through the API.
        start("DELETE", "FROM_URI", urls[0]);
        for (int i = 1; i < urls.length; i++) {
            assertTrue(service.deleteItem(urls[i]));
        }
        // Deletes finish on background threads, so the test polls until all the broadcasts are in.
        await(() -> sent("DELETED").size() == 2 && sent("ERROR").size() == 1);

        // gone counts as deleted because FileDeleteTask.delete treats a missing file as gone; each
        // deleted item returns to READY.
        for (int i = 0; i < 3; i++) {
            assertFalse(new File(service.getItemPath(urls[i])).exists());
            assertEquals(CacheItemStatus.READY, service.getItem(urls[i]).status);
            assertFalse(service.isCached(urls[i]));
        }
        assertEquals(urls[1], sent("DELETED").get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getItemPath(urls[1]), sent("DELETED").get(1).getStringExtra(EXTRA + "TO_PATH"));
        Intent error = sent("ERROR").get(0);
        assertEquals(urls[3], error.getStringExtra(EXTRA + "FILE"));
        // stuck's folder can't be removed, so it is reported as ERROR with the
        // unable_to_delete_file message and stays cached.
        assertEquals(app.getString(R.string.unable_to_delete_file, service.getItemPath(urls[3])),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(urls[3]));
        assertEquals(CacheItemStatus.QUEUED, service.getItem(none).status);
        // Removes the folders by hand so nothing is left in the cache folder.
        assertTrue(stuck.delete() && stuck.getParentFile().delete());
    }

    @Test
    public void evictionDeletesLeastRecentlyUsedFile() throws Exception {
        String a = url("/a.mp3");
        service.downloadItem(a);
        runAll();
        String path = service.getItemPath(a);
        // With default size N, a followed by N new URLs makes N + 1 items, so a, the least
        // recently used, is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus(url("/more" + i + ".mp3"), CacheItemStatus.QUEUED);
        }
        idle();
        assertFalse(service.hasItem(a));
        // Eviction deletes a's file and reports it as DELETED with its URL and path.
        assertFalse(new File(path).exists());
        Intent deleted = sent("DELETED").get(0);
        assertEquals(a, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
    }
}
