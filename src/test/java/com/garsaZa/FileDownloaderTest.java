package com.garsaZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

// FileDownloader is started as Android starts it; its own worker thread runs onHandleIntent, and
// the test waits for the broadcasts it sends.
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * B prefixes every broadcast action and X every extra name. actions() strips B to give short
     * names such as DOWNLOADED.
     */
    private static final String B = "com.garsaZa.FileDownloader.broadcast.", X = "com.garsaZa.extra.";
    /**
     * 3 × 1024 × 1024 = 3,145,728 bytes, the payload length and the TOTAL_BYTES the tests expect.
     */
    private static final int SIZE = 3 * 1024 * 1024;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order, appended when the main looper delivers them.
     */
    private final List<Intent> sent = new ArrayList<>();
    /**
     * Accept header of each request. Requests are added on the server's threads, hence the
     * synchronized block in serve.
     */
    private final List<String> accepts = new ArrayList<>();
    /**
     * requested opens once the first request reaches a handler. release holds a slow response
     * until a test or tearDown counts it down.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    private final byte[] audio = new byte[SIZE];
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Seed 7 gives the same payload on each run, which assertArrayEquals compares with the
        // saved file.
        new java.util.Random(7).nextBytes(audio);
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/song.mp3", ex -> serve(ex, "audio/mpeg", false));
        server.createContext("/page.html", ex -> serve(ex, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", ex -> serve(ex, "audio/mpeg", true));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Registers for all five broadcast actions. The default category is added so broadcasts
        // that carry it still match the filter.
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(B + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees any slow handler still waiting on release, so stop(0) does not leave it blocked
        // for up to 10 seconds.
        release.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange ex, String type, boolean slow) throws IOException {
        synchronized (accepts) {
            accepts.add(ex.getRequestHeaders().getFirst("Accept"));
        }
        requested.countDown();
        // The HTML type gets a tiny page body; every other type gets the 3 MiB payload.
        byte[] body = type.startsWith("text") ? "<html></html>".getBytes() : audio;
        ex.getResponseHeaders().set("Content-Type", type);
        // The full length is declared up front, so a slow response that is cut off falls short of
        // what the header promised.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            // A slow response sends 2 MiB + 1 = 2,097,153 bytes at once and the remaining
            // 1,048,575 only after release or a 10 s timeout. A normal response sends everything
            // in one write.
            int first = slow ? 2 * 1024 * 1024 + 1 : body.length;
            out.write(body, 0, first);
            out.flush();
            if (slow) {
                release.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            }
        } catch (InterruptedException e) {
            // Interruption is wrapped in IOException, the only checked exception the handler may
            // throw.
            throw new IOException(e);
        }
    }

    private Intent request(String from, String to, boolean overwrite) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(X + "FROM_URI", from);
        intent.putExtra(X + "TO_PATH", to);
        intent.putExtra(X + "ACCEPT_HEADER", "audio/*");
        intent.putExtra(X + "OVERWRITE", overwrite);
        intent.putExtra(X + "TIMESTAMP", 200L);
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // Start id 1 runs onStartCommand on a new instance. The service's own worker thread then
        // handles the intent, so results arrive only as broadcasts.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    // Delivers the broadcasts posted to the main thread until `count` of `action` have arrived.
    private List<Intent> await(String action, int count) throws InterruptedException {
        // of(action) is recomputed at each poll, so count is the running total of that action in
        // this test, not the number of new ones.
        waitUntil(() -> of(action).size() >= count);
        return of(action);
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        AudioplayerStart.idleUntil(condition);
        // idleUntil simply stops after 500 rounds. Re-checking here turns a timeout into a failure
        // that lists every action received.
        if (!condition.getAsBoolean())
            fail("timed out; broadcasts: " + actions());
    }

    private List<Intent> of(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : sent)
            if (i.getAction().equals(B + action))
                found.add(i);
        return found;
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent i : sent)
            names.add(i.getAction().substring(B.length()));
        return names;
    }

    @Test
    public void downloadsIntoFolderWithProgressAndNetworkSeen() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // NetworkUtils.isOnline follows the shadow's active network: a connected Wi-Fi info gives
        // true, and null gives false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isOnline());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isOnline());

        File folder = tmp.newFolder();
        // The target is a folder. The downloader places the file under the URL's last segment,
        // folder/song.mp3, and reports that absolute path in both DOWNLOADING and DOWNLOADED.
        start(request(base + "/audio/song.mp3", folder.getPath(), true));
        Intent done = await("DOWNLOADED", 1).get(0);
        // Exactly two PROGRESS broadcasts for 3 MiB: the first at 2 MiB or more, the last at the
        // full size with TOTAL_BYTES equal to SIZE.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        File file = new File(folder, "song.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        assertEquals(file.getAbsolutePath(), of("DOWNLOADING").get(0).getStringExtra(X + "TO_PATH"));
        assertEquals(200L, done.getLongExtra(X + "TIMESTAMP", 0));
        List<Intent> progress = of("PROGRESS");
        assertTrue(progress.get(0).getLongExtra(X + "PROGRESS_BYTES", 0) >= 2 * 1024 * 1024);
        assertEquals(SIZE, progress.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(SIZE, progress.get(1).getLongExtra(X + "TOTAL_BYTES", 0));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // One request reached the server, and it carried the requested Accept header.
        assertEquals(Arrays.asList("audio/*"), accepts);
        // No temporary or partial file is left beside the result.
        assertEquals(1, folder.list().length);
    }

    @Test
    public void existingFileWithoutOverwriteIsReportedWithoutDownload() throws Exception {
        File folder = tmp.newFolder();
        File file = new File(folder, "song.mp3");
        Files.write(file.toPath(), "old".getBytes());
        // Without overwrite and with the file already present, only DOWNLOADED is sent, carrying
        // the existing path. No request reaches the server, and the old content stays.
        start(request(base + "/audio/song.mp3", folder.getPath(), false));
        assertEquals(file.getAbsolutePath(), await("DOWNLOADED", 1).get(0).getStringExtra(X + "TO_PATH"));
        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        assertTrue(accepts.isEmpty());
    }

    @Test
    public void missingParametersUnreachableUrlAndRefusedTypeAreErrors() throws Exception {
        File to = new File(tmp.getRoot(), "page.mp3");
        // FROM_URI without TO_PATH gives ERROR "Invalid parameters" and no DOWNLOADING.
        Intent missing = new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", base + "/audio/song.mp3");
        start(missing);
        assertEquals("Invalid parameters", await("ERROR", 1).get(0).getStringExtra(X + "ERROR_MESSAGE"));

        int closed;
        // Borrows a free local port and closes it, so nothing listens there when the downloader
        // connects.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        start(request("http://127.0.0.1:" + closed + "/song.mp3", to.getPath(), true));
        // await counts every ERROR so far in the test, hence 2 here and 3 next.
        await("ERROR", 2);

        start(request(base + "/page.html", to.getPath(), true));
        String message = await("ERROR", 3).get(2).getStringExtra(X + "ERROR_MESSAGE");
        // The refusal message names the type taken from the Content-Type header.
        assertTrue(message, message.contains("text/html"));
        assertEquals(base + "/page.html", of("ERROR").get(2).getStringExtra(X + "FROM_URI"));
        // Both network failures come after a DOWNLOADING; the parameter error has none.
        assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        // Neither failed download leaves a file or a partial file behind.
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void cancelMatchesUriAndTimestamp() throws Exception {
        String url = base + "/slow.mp3";
        File to = new File(tmp.getRoot(), "slow.mp3");
        ServiceController<FileDownloader> controller = start(request(url, to.getPath(), true));
        // Waits until the slow handler has the request, so the cancels arrive mid-download.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Another URI, an older timestamp and an empty URI leave the download running.
        Object[][] ignored = {{base + "/other.mp3", 300L}, {url, 100L}, {"", 300L}};
        // Start ids continue from 2 on the same instance, as further startService calls to a
        // running service would give.
        int id = 2;
        for (Object[] c : ignored)
            controller.withIntent(cancel((String) c[0], (Long) c[1])).startCommand(0, id++);
        // Delivers what has been posted so far. None of the three cancels may produce CANCELLED or
        // stopSelf.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(of("CANCELLED").isEmpty());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // The same URI with a newer timestamp of 300 than the download's 200 does cancel.
        controller.withIntent(cancel(url, 300L)).startCommand(0, id);
        assertEquals(url, await("CANCELLED", 1).get(0).getStringExtra(X + "FROM_URI"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        release.countDown();
        // A second CANCELLED arrives once the blocked response is released.
        await("CANCELLED", 2);
        // The worker gets every CANCEL too; once it has had the last, none was reported as ERROR.
        int last = id;
        // last is a copy because the lambda needs an effectively final value.
        waitUntil(() -> shadowOf(controller.get()).getStopSelfId() == last);
        assertTrue(of("DOWNLOADED").isEmpty());
        assertTrue(of("ERROR").isEmpty());
        // The partial download is removed.
        assertFalse(to.exists());
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void requestsWithoutExtrasCancelEverythingOrAreErrors() throws Exception {
        String url = base + "/slow.mp3";
        ServiceController<FileDownloader> controller = start(request(url, new File(tmp.getRoot(), "slow.mp3").getPath(), true));
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // A CANCEL with no URI or timestamp extras cancels the running download.
        controller.withIntent(new Intent("com.garsaZa.FileDownloader.action.CANCEL", null, app, FileDownloader.class)).startCommand(0, 2);
        assertEquals(url, await("CANCELLED", 1).get(0).getStringExtra(X + "FROM_URI"));
        release.countDown();

        // A bare intent with no action and no extras is an ERROR. It is the first ERROR in this
        // test, so count 1 finds it.
        start(new Intent(app, FileDownloader.class));
        assertEquals("Invalid parameters", await("ERROR", 1).get(0).getStringExtra(X + "ERROR_MESSAGE"));
    }

    private Intent cancel(String from, long timestamp) {
        return new Intent("com.garsaZa.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", from).putExtra(X + "TIMESTAMP", timestamp);
    }
}
