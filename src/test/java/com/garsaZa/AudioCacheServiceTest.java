/*
 * Drives AudioCacheService inside Robolectric against a local HTTP server that answers every path
 * with a small audio/mpeg body, and checks the cache entries, files and local broadcasts that
 * downloads, deletes, saves, loads and merges leave behind. Start commands go through the service
 * controller. The IntentServices the service starts are only recorded, so runNext builds each one
 * from its recorded intent and calls its worker directly. Main-looper work, including broadcast
 * delivery, runs only when idle is called. Two tests use AudioCacheMap alone.
 */
package com.garsaZa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * AudioCacheService bound through its LocalBinder, with FileDownloader fetching from an HTTP
 * server on 127.0.0.1, and the saver, loader and updater run as they are started.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's action and broadcast names; start appends "action." and a name, and
     * the filter appends "broadcast." and a name.
     */
    private static final String CACHE = "com.garsaZa.AudioCache.";
    private static final String FROM_URI = "com.garsaZa.extra.FROM_URI";
    private static final String TO_PATH = "com.garsaZa.extra.TO_PATH";
    private static final String FILENAME = "com.garsaZa.extra.FILENAME";

    /**
     * Every matching local broadcast, in delivery order; tests read it through last or scan it
     * directly.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        // Runs each AsyncTask's background work at once on the calling thread; its onPostExecute
        // still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free loopback port, read back later through
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request gets 200 and the body "audio of " plus its path, so /song.mp3 yields
        // "audio of /song.mp3", as the first test checks.
        server.createContext("/", exchange -> {
            byte[] body = ("audio of " + exchange.getRequestURI().getPath()).getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        for (String action : new String[] {"LOADED", "FILE_NOT_FOUND", "ERROR"}) {
            filter.addAction("com.garsaZa.AudioCacheLoader.broadcast." + action);
        }
        // A filter matches only if it lists each of the intent's categories, so broadcasts
        // carrying the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Binding yields the LocalBinder, whose getService gives the service instance for direct
        // calls.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the AsyncTask executor outlive the test, so nothing may stay set.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        ShadowPausedAsyncTask.reset();
    }

    private static void idle() {
        // The main looper is paused under Robolectric, so posted broadcasts and AsyncTask results
        // run only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(String action, String extra, String value) {
        // Every command uses start id 1; tests that need later ids call the controller themselves.
        controller.withIntent(new Intent(CACHE + "action." + action).putExtra(extra, value)).startCommand(0, 1);
        idle();
    }

    /** The next started intent for that service; those for others before it are dropped. */
    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        // Reading consumes the recorded start queue, so each started intent is seen once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        fail("not started: " + serviceClass.getSimpleName());
        return null;
    }

    /** Runs the worker of the next start of an IntentService, then delivers its broadcasts. */
    private <T extends Service> Intent runNext(Class<T> serviceClass, BiConsumer<T, Intent> worker) {
        Intent intent = nextStarted(serviceClass);
        // Building the service with the recorded intent and calling the worker is what actually
        // runs the job.
        ServiceController<T> started = Robolectric.buildService(serviceClass, intent).create();
        worker.accept(started.get(), intent);
        started.destroy();
        // Idling after destroy delivers the broadcasts the worker posted.
        idle();
        return intent;
    }

    private String download(String name) {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        start("DOWNLOAD", FROM_URI, uri);
        runNext(FileDownloader.class, FileDownloader::onHandleIntent);
        return uri;
    }

    private Intent last(String action) {
        // Searches newest first, so the most recent match wins; endsWith lets callers pass a short
        // name or a full action.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(action)) {
                return broadcasts.get(i);
            }
        }
        fail("not broadcast: " + action);
        return null;
    }

    /** A cache file holding one cached entry whose file exists. */
    private String writeCacheFile(String filename, String uri) throws IOException {
        File audio = new File(app.getFilesDir(), filename + ".mp3");
        Files.write(audio.toPath(), new byte[] {1});
        // Capacity 10 with no removal listener; the path and flag make the entry cached before it
        // is saved under the app's private file name.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(uri, audio.getPath());
        map.setFlag(uri, true);
        map.save(app.getFileStreamPath(filename));
        return audio.getPath();
    }

    @Test
    public void downloadLeavesTheFileInTheCacheFolderAndItsEntryCached() throws IOException {
        String uri = download("song.mp3");

        String path = service.getFilePath(uri);
        // The file sits directly in the service's current cache folder.
        assertEquals(service.getCurrentPath(), new File(path).getParent());
        assertEquals("audio of /song.mp3", new String(Files.readAllBytes(new File(path).toPath()), UTF_8));
        assertTrue(service.isCached(uri));
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Only STATUS_CHANGE broadcasts for this URI count, so other entries cannot mix into
            // the sequence.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra("com.garsaZa.extra.FILE"))) {
                states.add(intent.getStringExtra("com.garsaZa.extra.STATUS"));
            }
        }
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertEquals(path, last("DOWNLOADED").getStringExtra(TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfACachedFileIsAnsweredFromTheCache() {
        String uri = download("twice.mp3");
        start("DOWNLOAD", FROM_URI, uri);

        // No started intent at all was recorded, so the cached URI queued no download.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(service.getFilePath(uri), last("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertEquals(CacheItem.State.READY, service.getCacheItem(uri).state);
        // Nothing was queued, so the service is not left in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() {
        String uri = download("gone.mp3");
        File file = new File(service.getFilePath(uri));
        start("DELETE", FROM_URI, uri);

        // start has idled, so the deletion and its DELETED broadcast are already complete.
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.State.READY, service.getCacheItem(uri).state);
        assertEquals(file.getPath(), last("DELETED").getStringExtra(TO_PATH));
    }

    @Test
    public void saveCacheWritesTheFileAndOnlyIfChangedWaitsForAChange() throws InterruptedException {
        service.setState("key", CacheItem.State.READY);
        start("SAVE_CACHE", FILENAME, "saved");
        runNext(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent);
        assertEquals("saved", last("SAVED").getStringExtra(FILENAME));
        assertTrue(app.getFileStreamPath("saved").exists());

        Intent onlyIfChanged = new Intent(CACHE + "action.SAVE_CACHE")
                .putExtra(FILENAME, "saved").putExtra("com.garsaZa.extra.ONLY_IF_CHANGED", true);
        // Start id 2; no idle is needed, since only the recorded start queue is checked.
        controller.withIntent(onlyIfChanged).startCommand(0, 2);
        // Nothing changed since the save, so no saver was started.
        assertNull(shadowOf(app).getNextStartedService());
        Thread.sleep(5); // the service compares wall-clock milliseconds
        service.setState("key", CacheItem.State.DOWNLOADED);
        // The change after the save makes the same command start a saver for the same file.
        controller.withIntent(onlyIfChanged).startCommand(0, 3);
        assertEquals("saved", nextStarted(AudioCacheSaver.class).getStringExtra(FILENAME));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavingIsSavedLater() throws InterruptedException {
        service.setState("key", CacheItem.State.READY);
        start("SAVE_CACHE", FILENAME, "saved");
        Thread.sleep(5); // the service compares wall-clock milliseconds
        // The state changes after the saver has written but before its SAVED broadcast is
        // delivered; the later ONLY_IF_CHANGED command must still start a saver.
        runNext(AudioCacheSaver.class, (saver, intent) -> {
            saver.onHandleIntent(intent);
            service.setState("key", CacheItem.State.DOWNLOADED);
        });
        assertEquals("saved", last("SAVED").getStringExtra(FILENAME));

        controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE").putExtra(FILENAME, "saved")
                .putExtra("com.garsaZa.extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
        assertEquals("saved", nextStarted(AudioCacheSaver.class).getStringExtra(FILENAME));
    }

    @Test
    public void loadCacheReloadsTheCurrentFile() throws IOException {
        // No file named "later" exists yet, so the loader started by the selection ends in the
        // service's ERROR broadcast.
        service.selectFile("later");
        runNext(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        // last fails the test when no such broadcast arrived, so it serves as the assertion.
        last(CACHE + "broadcast.ERROR");
        String uri = "http://example.invalid/later.mp3";
        String path = writeCacheFile("later", uri);

        // A null FILENAME extra reloads the currently selected file, which now exists.
        start("LOAD_CACHE", FILENAME, null);
        runNext(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);

        assertEquals("later", last(CACHE + "broadcast.LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));
    }

    @Test
    public void selectFileLoadsItAndLoadIfNotFoundMergesAnOldFileOnce() throws IOException {
        String current = "http://example.invalid/current.mp3";
        String old = "http://example.invalid/old.mp3";
        writeCacheFile("current", current);
        String oldPath = writeCacheFile("old", old);
        service.selectFile("current");
        runNext(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        assertTrue(service.isCached(current));

        // Loading "old" this way merges its entries into the current map instead of making it
        // current.
        service.loadIfNotFound("old");
        runNext(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);

        assertEquals("old", last(CACHE + "broadcast.LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCached(current));
        assertEquals(oldPath, service.getFilePath(old));
        // The merged entry sits in the "current" map, while "old" has neither a registered map nor
        // a file left.
        assertTrue(AudioCacheService.findMap("current").isCached(old));
        assertNull(AudioCacheService.findMap("old"));
        assertFalse(app.getFileStreamPath("old").exists());
        // A second request for the deleted file starts no loader.
        service.loadIfNotFound("old");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws IOException, ClassNotFoundException {
        service.selectFile("before");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("com.garsaZa.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/other.mp3";
        // The download is queued while "before" is selected; selecting "after" before it runs
        // leaves its result for a map that is no longer current.
        service.enqueueDownload(uri, false, true, play);
        service.selectFile("after");

        runNext(FileDownloader.class, FileDownloader::onHandleIntent);
        Intent update = runNext(AudioCacheUpdater.class, AudioCacheUpdater::onHandleIntent);

        String path = update.getStringExtra("com.garsaZa.extra.PATH");
        assertEquals(path, last("DOWNLOADED").getStringExtra(TO_PATH));
        assertTrue(new File(path).exists());
        // The current map gets no entry; the "before" file on disk does, checked by loading it
        // into a fresh map.
        assertFalse(service.isCached(uri));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app.getFileStreamPath("before"));
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getFilePath(uri));
        // The PendingIntent passed with the download was sent, as the app's first broadcast.
        assertEquals("com.garsaZa.test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void pastItsCapacityTheMapDropsTheEldestEntryAndItsFile() throws IOException {
        List<String> removed = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        // Capacity 2, with a removal listener recording URI, path and whether the file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> removed.add(uri + " " + path + " " + deleted));
        map.statusListener = (key, state) -> changes.add(key + " " + state);
        List<File> files = new ArrayList<>();
        for (String key : new String[] {"a", "b", "c"}) {
            File file = new File(app.getFilesDir(), key);
            Files.write(file.toPath(), new byte[] {1});
            files.add(file);
            map.setPath(key, file.getPath());
            map.setFlag(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
        }

        // Adding "c" evicted only "a", the eldest, and deleted its file.
        assertEquals(Arrays.asList("a " + files.get(0).getPath() + " true"), removed);
        assertFalse(files.get(0).exists());
        assertFalse(map.isCached("a"));
        assertTrue(files.get(1).exists() && map.isCached("b") && map.isCached("c"));
        // One change per setState call, and none for setPath, setFlag or the eviction.
        assertEquals(Arrays.asList("a DOWNLOADED", "b DOWNLOADED", "c DOWNLOADED"), changes);
    }

    @Test
    public void aSavedCacheFileLoadsBackAndTheLoaderReportsMissingAndBrokenFiles() throws IOException {
        String uri = download("kept.mp3");
        // Size 42 lets the load check that sizes survive the round trip.
        service.setSize(uri, 42);
        start("SAVE_CACHE", FILENAME, "kept");
        runNext(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent);
        // Three bytes that are not a saved cache, so loading them fails.
        Files.write(app.getFileStreamPath("broken").toPath(), new byte[] {1, 2, 3});

        for (String filename : new String[] {"kept", "missing", "broken"}) {
            Intent load = new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, filename)
                    .putExtra("com.garsaZa.extra.MERGE_AND_DELETE", !filename.equals("kept"));
            // Each loader runs directly with no start; the one idle afterwards delivers all three
            // results in order.
            Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        }
        idle();

        List<String> results = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().startsWith("com.garsaZa.AudioCacheLoader.")) {
                // 39 is the length of "com.garsaZa.AudioCacheLoader.broadcast." (12 + 17 + 10
                // characters), leaving only the result name, e.g. "LOADED".
                results.add(intent.getAction().substring(39) + " " + intent.getStringExtra(FILENAME) + " "
                        + intent.getBooleanExtra("com.garsaZa.extra.MERGE_AND_DELETE", false));
            }
        }
        assertEquals(Arrays.asList("LOADED kept false", "FILE_NOT_FOUND missing true", "ERROR broken true"), results);
        // The loaded map is registered under its file name and holds the entry with every field as
        // saved.
        CacheItem item = AudioCacheService.findMap("kept").get(uri);
        assertNotNull(item);
        assertEquals(service.getFilePath(uri), item.path);
        assertEquals(42, item.size);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.cached);
    }

    @Test
    public void mergeAddsMissingEntriesAndCachedOnesOverUncached() {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        mine.setPath("kept", "/mine/kept");
        mine.setFlag("kept", true);
        // The "uncached" entry exists in this map only through its ERROR state, with no path or
        // cached flag.
        mine.setState("uncached", CacheItem.State.ERROR);
        for (String key : new String[] {"kept", "uncached", "new"}) {
            theirs.setPath(key, "/theirs/" + key);
            theirs.setFlag(key, true);
            theirs.setState(key, CacheItem.State.DOWNLOADED);
        }
        List<String> changes = new ArrayList<>();
        // Set after the setup calls, so only changes made by mergeFrom are recorded.
        mine.statusListener = (key, state) -> changes.add(key + " " + state);

        mine.mergeFrom(theirs);

        assertEquals("/mine/kept", mine.getFilePath("kept"));
        assertEquals("/theirs/uncached", mine.getFilePath("uncached"));
        assertEquals("new", mine.getFileName("new"));
        assertTrue(mine.isCached("uncached") && mine.isCached("new"));
        // "kept" reports no change because its cached entry was not replaced.
        assertEquals(Arrays.asList("uncached DOWNLOADED", "new DOWNLOADED"), changes);
    }
}
