/*
 * Tests run the FileDownloader service against a local HTTP server and check the order and content
 * of the local broadcasts it sends, along with the file it leaves behind. setUp fills the response
 * body with seeded random bytes, registers a receiver that appends every broadcast to got, and
 * starts a server whose serve handler records the Accept header and answers according to the path.
 * request builds download intents and run executes one on a new service, then drains the main
 * looper so the queued broadcasts reach the receiver before assertions. The /slow path, together
 * with the seen and release latches, holds a download halfway so that a cancel can arrive while it
 * runs.
 */
package com.bravorio.lagumegizoffln;

import static com.bravorio.lagumegizoffln.FileDownloader.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * X is the prefix for extra keys that have no constant, so for example X + "FROM_URI" names
     * the source URL extra.
     */
    static final String X = "com.bravorio.lagumegizoffln.extra.", DOWNLOADING = BROADCAST_ACTION_DOWNLOADING,
            PROGRESS = BROADCAST_ACTION_PROGESS, ERROR = BROADCAST_ACTION_ERROR, CANCELLED = BROADCAST_ACTION_CANCELLED;
    /**
     * 2 << 20 is 2,097,152 bytes; the body is 1000 bytes longer, so it does not fit into a single
     * buffer of that size.
     */
    static final int MIB2 = 2 << 20; // the minimum buffer size
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Context ctx = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    final byte[] body = new byte[MIB2 + 1000];
    /**
     * seen opens once the server has flushed the first part of a response, and release lets a
     * /slow response send the rest.
     */
    final CountDownLatch seen = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * The server thread writes this field and the test thread reads it, so it is volatile.
     */
    volatile String accept;
    HttpServer server;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same body on every run.
        new Random(1).nextBytes(body);
        IntentFilter f = new IntentFilter();
        for (String a : new String[] {DOWNLOADING, PROGRESS, BROADCAST_ACTION_DOWNLOADED, ERROR, CANCELLED})
            f.addAction(a);
        // An intent filter only matches an intent whose categories all appear in the filter, so
        // broadcasts carrying the default category need it here.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, f);
        // Port 0 makes the system choose a free port; url reads the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDown() {
        // Opening release here keeps a /slow handler that is still waiting from blocking for the
        // full 10 seconds.
        release.countDown();
        server.stop(0);
    }

    void serve(HttpExchange e) throws IOException {
        accept = e.getRequestHeaders().getFirst("Accept");
        String p = e.getRequestURI().getPath();
        // Only .html paths get an HTML content type, which the error test lists as unacceptable.
        if (p.endsWith(".html")) e.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // The declared length is always the full body, even for the 404 answer.
        e.sendResponseHeaders(p.startsWith("/missing") ? 404 : 200, body.length);
        try (OutputStream o = e.getResponseBody()) {
            // For /slow paths only the first 2,097,152 bytes are sent before the handler waits.
            int n = p.startsWith("/slow") ? MIB2 : body.length;
            o.write(body, 0, n);
            o.flush();
            seen.countDown();
            // If release has not opened within 10 seconds, await returns false and the rest of the
            // body is never written.
            if (n < body.length && release.await(10, SECONDS)) o.write(body, n, body.length - n);
        } catch (IOException | InterruptedException ignored) {
            // the client may have gone
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Intent request(String path, File to) {
        return new Intent(ctx, FileDownloader.class).putExtra(X + "FROM_URI", url(path)).putExtra(EXTRA_TO_PATH, to.getPath());
    }

    FileDownloader service() {
        return Robolectric.buildService(FileDownloader.class).create().get();
    }

    void run(Intent request) {
        // onHandleIntent runs on the calling thread here, not on the service's worker thread.
        service().onHandleIntent(request);
        idle();
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> actions() {
        List<String> a = new ArrayList<>();
        for (Intent i : got) a.add(i.getAction());
        return a;
    }

    Intent last() {
        return got.get(got.size() - 1);
    }

    @Test
    public void downloadsToFileAndToFolder() throws Exception {
        File dir = tmp.newFolder(), file = new File(dir, "a.bin");
        for (File to : new File[] {file, dir}) {
            got.clear();
            // The unrelated "mine" extra checks that the request's extras are copied onto every
            // broadcast.
            run(request("/song.mp3", to).putExtra(EXTRA_ACCEPT_HEADER, "audio/*").putExtra("mine", 7));
            // When the target is a folder, the file is named after the last segment of the URL
            // path.
            File out = to == dir ? new File(dir, "song.mp3") : file;
            assertEquals("audio/*", accept);
            assertEquals(Arrays.asList(DOWNLOADING, PROGRESS, PROGRESS, BROADCAST_ACTION_DOWNLOADED), actions());
            for (Intent i : got) {
                assertEquals(7, i.getIntExtra("mine", 0));
                assertEquals(url("/song.mp3"), i.getStringExtra(X + "FROM_URI"));
            }
            assertEquals(out.getAbsolutePath(), got.get(0).getStringExtra(EXTRA_TO_PATH));
            assertEquals(out.getAbsolutePath(), last().getStringExtra(EXTRA_TO_PATH));
            // The broadcast at index 2 is the second PROGRESS, which reports the full body length.
            assertEquals(body.length, got.get(2).getLongExtra(X + "PROGRESS_BYTES", 0));
            assertEquals(body.length, got.get(2).getLongExtra(X + "TOTAL_BYTES", 0));
            assertArrayEquals(body, Files.readAllBytes(out.toPath()));
        }
    }

    @Test
    public void htmlAnswerAndNotFoundGiveErrorAndLeaveNoFile() throws Exception {
        File dir = tmp.newFolder();
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            got.clear();
            run(request(path, dir).putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                    new ArrayList<>(Arrays.asList("text/html"))));
            assertEquals(Arrays.asList(DOWNLOADING, ERROR), actions());
            assertFalse(last().getStringExtra(X + "ERROR_MESSAGE").isEmpty());
            // The folder must stay empty, so no partial file survives either an HTML answer or a
            // 404.
            assertEquals(0, dir.list().length);
        }
    }

    @Test
    public void cancelStopsTheDownloadUnlessOlderThanTheRequest() throws Exception {
        File dir = tmp.newFolder();
        FileDownloader s = service();
        Intent r = request("/slow.mp3", dir).putExtra(X + "TIMESTAMP", 200L);
        // The download runs on its own thread because /slow blocks until release opens.
        Thread t = new Thread(() -> s.onHandleIntent(r));
        t.start();
        assertTrue(seen.await(10, SECONDS));
        Intent cancel = new Intent(ACTION_CANCEL).putExtra(X + "FROM_URI", url("/slow.mp3"));
        // The cancel carries timestamp 100, older than the request's 200, so no CANCELLED
        // broadcast is expected.
        s.onStartCommand(new Intent(cancel).putExtra(X + "TIMESTAMP", 100L), 0, 2);
        idle();
        assertFalse(actions().contains(CANCELLED));
        // The cancel intent is changed in place so that it now carries timestamp 200, the same as
        // the request.
        s.onStartCommand(cancel.putExtra(X + "TIMESTAMP", 200L), 0, 3);
        // Opening release lets the server send the remaining bytes so the download thread can
        // return.
        release.countDown();
        t.join(10000);
        // let the service's own worker finish with the queued cancels too
        for (Looper l : ShadowLooper.getAllLoopers()) Shadows.shadowOf(l).idle();
        idle();
        assertTrue(actions().contains(CANCELLED));
        // the queued cancels are no download requests
        assertFalse(actions().contains(BROADCAST_ACTION_DOWNLOADED) || actions().contains(ERROR));
        // The cancelled download leaves no file in the target folder.
        assertEquals(0, dir.list().length);

        // a cancel with no extras at all cancels whatever runs
        got.clear();
        service().onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        idle();
        // A new service with nothing running still sends exactly one CANCELLED broadcast.
        assertEquals(Arrays.asList(CANCELLED), actions());
    }

    @Test
    public void requestWithoutUriGivesInvalidParametersError() {
        // The request has a target path but no FROM_URI extra.
        run(new Intent(ctx, FileDownloader.class).putExtra(EXTRA_TO_PATH, tmp.getRoot().getPath()));
        assertEquals(Arrays.asList(ERROR), actions());
        // The error message is the text of the invalid parameters string resource.
        assertEquals(ctx.getString(R.string.error_invalid_parameters), last().getStringExtra(X + "ERROR_MESSAGE"));
    }
}
