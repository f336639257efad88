/*
 * Robolectric tests that drive the download manager against an in-process HTTP server serving a
 * fixed 3 MiB random payload. The server records each request's Range and Host headers. A
 * dispatcher listener records every status and queues the terminal ones. Each test starts a task
 * and blocks on the next terminal status, then checks the file on disk, the task's fields and the
 * recorded requests. Helpers start tasks, wait for the first bytes and pause.
 */
package com.tencent.klevin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.download.core.DownloadManager;
import com.tencent.klevin.download.dns.DnsClient;
import com.tencent.klevin.download.task.Dispatcher;
import com.tencent.klevin.download.task.DownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// Path segments choose what the local server does: /slow/, /chunked/ (no Content-Length),
// /norange/ (200 to ranged requests), /cd/ (Content-Disposition), /missing/ (404); /dns answers HTTP DNS.
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Seed 7 in setUp fills this with the same bytes every run, so downloaded files can be
     * compared byte for byte.
     */
    private final byte[] data = new byte[3 * 1024 * 1024];
    /**
     * Each entry is the Range header (or "null"), then " host=" and the Host header.
     * requestedBytes and the startsWith checks rely on this format.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Both lists are written from server and download threads, hence the copy-on-write type.
     */
    private final List<WorkStatus> statuses = new CopyOnWriteArrayList<>();
    /**
     * Only COMPLETE, PAUSE and FAILED are queued, and await takes them one at a time, so a test
     * can wait for each task's end in turn.
     */
    private final BlockingQueue<WorkStatus> ends = new LinkedBlockingQueue<>();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File dir;
    private HttpServer server;
    private DownloadManager manager;

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(data);
        dir = folder.getRoot();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the several ranged requests of one task be served at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        // The listener is attached inside newManager, so every manager a test uses reports into
        // the same statuses and ends.
        manager = newManager();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(range + " host=" + exchange.getRequestHeaders().getFirst("Host"));
        // /dns and /missing/ send the same two-address body, and only the status differs: 200
        // versus 404.
        if (path.equals("/dns") || path.contains("/missing/")) {
            byte[] ip = "127.0.0.1;127.0.0.2".getBytes();
            exchange.sendResponseHeaders(path.equals("/dns") ? 200 : 404, ip.length);
            exchange.getResponseBody().write(ip);
            exchange.close();
            return;
        }
        int from = 0;
        int to = data.length;
        // A /norange/ path ignores any Range header and answers with the whole body and status
        // 200.
        boolean ranged = range != null && !path.contains("/norange/");
        if (ranged) {
            // Skips the six-character "bytes=" prefix and treats the upper bound as inclusive. For
            // example, bytes=1048576-2097151 serves indexes 1048576 up to 2097151, exactly 1 MiB.
            String[] bounds = range.substring(6).split("-");
            from = Integer.parseInt(bounds[0]);
            to = Integer.parseInt(bounds[1]) + 1;
        }
        if (path.contains("/cd/")) {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.pdf\"");
        }
        // A length of 0 tells HttpServer to use chunked encoding, so /chunked/ responses carry no
        // Content-Length.
        exchange.sendResponseHeaders(ranged ? 206 : 200, path.contains("/chunked/") ? 0 : to - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // Writes 16 KiB per step. On /slow/ paths each step waits 20 ms, so the whole payload
            // takes 192 steps, about 3.8 s, which leaves time to pause or cancel mid-transfer.
            for (int i = from; i < to; i += 16384) {
                out.write(data, i, Math.min(16384, to - i));
                if (path.contains("/slow/")) {
                    Thread.sleep(20);
                }
            }
        } catch (Exception clientLeft) {
            // paused or cancelled
        }
    }

    /**
     * Used again in the restart test, so a replacement manager still feeds the shared statuses and
     * ends.
     */
    private DownloadManager newManager() {
        DownloadManager downloadManager = new DownloadManager(context);
        downloadManager.getDispatcher().addListener(new Dispatcher.Listener() {
            @Override
            public void onStatusChanged(WorkStatus status, DownloadTask task) {
                statuses.add(status);
                if (status == WorkStatus.COMPLETE || status == WorkStatus.PAUSE || status == WorkStatus.FAILED) {
                    ends.add(status);
                }
            }
        });
        return downloadManager;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private DownloadTask task(String path, TaskType type) {
        return new DownloadTask(url(path), dir.getPath(), type);
    }

    private DownloadTask start(DownloadTask task) {
        manager.start(task);
        return task;
    }

    /**
     * Returns null if no terminal status arrives within 30 s, and the caller's assertEquals then
     * fails.
     */
    private WorkStatus await() throws InterruptedException {
        return ends.poll(30, TimeUnit.SECONDS);
    }

    /**
     * Polls every 5 ms for at most about 10 s. It returns even if no byte has arrived by then.
     */
    private DownloadTask startUntilBytesArrive(DownloadTask task) throws InterruptedException {
        start(task);
        for (int i = 0; i < 2000 && task.getDownloadedBytes() == 0; i++) {
            Thread.sleep(5);
        }
        return task;
    }

    /**
     * Clearing after the pause leaves only the resumed transfer's requests for requestedBytes and
     * the first-request checks.
     */
    private DownloadTask startAndPause(DownloadTask task) throws InterruptedException {
        startUntilBytesArrive(task);
        manager.pause(task.getId());
        assertEquals(WorkStatus.PAUSE, await());
        requests.clear();
        return task;
    }

    private byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    // bytes asked for by ranged requests since the last clear
    private long requestedBytes() {
        long sum = 0;
        for (String request : requests) {
            // Each entry is cut at the first space and its inclusive bounds summed as B+1-A, so
            // bytes=0-1023 counts 1024. Only meaningful when every recorded request carries a
            // Range.
            String[] bounds = request.substring(6, request.indexOf(' ')).split("-");
            sum += Long.parseLong(bounds[1]) + 1 - Long.parseLong(bounds[0]);
        }
        return sum;
    }

    /**
     * The 3 MiB payload arrives over one unranged request plus two ranged ones for the second and
     * third MiB. Sorting puts "bytes=..." before "null ...", which fixes the three indexes.
     */
    @Test
    public void rangedDownloadFillsThreeSlicesAndRenamesTheFile() throws Exception {
        DownloadTask task = start(task("/a.bin", TaskType.NORMAL));
        assertEquals(WorkStatus.COMPLETE, await());
        assertEquals(WorkStatus.START, statuses.get(0));
        assertArrayEquals(data, read("a.bin"));
        // The download goes to a .tmp file that is renamed on completion, so no .tmp may remain.
        assertFalse(new File(dir, "a.bin.tmp").exists());
        assertEquals(data.length, task.getDownloadedBytes());
        Collections.sort(requests);
        assertEquals(3, requests.size());
        assertTrue(requests.get(0).startsWith("bytes=1048576-2097151 "));
        assertTrue(requests.get(1).startsWith("bytes=2097152-3145727 "));
        assertTrue(requests.get(2).startsWith("null "));
    }

    /**
     * With no name set, the name comes from the Content-Disposition header. An app-set name takes
     * precedence over the header.
     */
    @Test
    public void fileNameComesFromContentDispositionUnlessTheAppSetOne() throws Exception {
        DownloadTask fromHeader = start(task("/cd/a.bin", TaskType.NORMAL));
        assertEquals(WorkStatus.COMPLETE, await());
        assertEquals("report.pdf", fromHeader.getDownloadName());
        DownloadTask named = task("/cd/a.bin", TaskType.NORMAL);
        named.setDownloadName("mine.bin");
        start(named);
        assertEquals(WorkStatus.COMPLETE, await());
        assertArrayEquals(data, read("mine.bin"));
    }

    /**
     * With no Content-Length, or a Range answered with 200, the task is marked as not resumable
     * yet still completes with the full payload.
     */
    @Test
    public void chunkedAndRangeIgnoringServersFallBackToOneStream() throws Exception {
        for (String path : new String[]{"/chunked/a.bin", "/norange/b.bin"}) {
            DownloadTask task = start(task(path, TaskType.NORMAL));
            assertEquals(WorkStatus.COMPLETE, await());
            assertEquals(ResumeState.NON_SUPPORT_RESUME, task.getResumeState());
            assertArrayEquals(data, read(task.getDownloadName()));
        }
    }

    /**
     * An expected size one byte larger than the served length fails with its own code and leaves
     * the directory empty, temp file included. A target directory placed under a regular file
     * cannot be created and fails with a different code.
     */
    @Test
    public void expectedSizeMismatchAndUnwritableDirectoryFail() throws Exception {
        DownloadTask hijacked = task("/a.bin", TaskType.NORMAL);
        hijacked.setExpectedSize(data.length + 1);
        start(hijacked);
        assertEquals(WorkStatus.FAILED, await());
        assertEquals(-400004, hijacked.getError().code);
        assertEquals(0, dir.list().length);
        File plainFile = new File(dir, "plain");
        assertTrue(plainFile.createNewFile());
        DownloadTask unwritable = new DownloadTask(url("/a.bin"), new File(plainFile, "sub").getPath(), TaskType.NORMAL);
        start(unwritable);
        assertEquals(WorkStatus.FAILED, await());
        assertEquals(-300000, unwritable.getError().code);
    }

    /**
     * Resume must fetch only what is missing: the summed ranged lengths equal the payload size
     * minus the bytes counted at the pause.
     */
    @Test
    public void pauseSavesTheOffsetsAndResumeContinuesFromThem() throws Exception {
        DownloadTask task = startAndPause(task("/slow/a.bin", TaskType.NORMAL));
        assertEquals(PauseReason.USER, task.getPauseReason());
        assertTrue(new File(dir, "a.bin.tmp").length() > 0);
        long paused = task.getDownloadedBytes();
        manager.resume(task.getId());
        assertEquals(WorkStatus.COMPLETE, await());
        assertArrayEquals(data, read("a.bin"));
        assertEquals(data.length - paused, requestedBytes());
    }

    /**
     * A fresh manager with no in-memory copy of the task still resumes it by id from the saved
     * offsets and fetches only the missing bytes.
     */
    @Test
    public void pausedTaskResumesFromTheStoreAfterARestart() throws Exception {
        DownloadTask task = startAndPause(task("/slow/a.bin", TaskType.NORMAL));
        long paused = task.getDownloadedBytes();
        manager = newManager();
        manager.resume(task.getId());
        assertEquals(WorkStatus.COMPLETE, await());
        assertArrayEquals(data, read("a.bin"));
        assertEquals(data.length - paused, requestedBytes());
    }

    /**
     * With the temp file gone, resume begins with an unranged request, as a new download does.
     */
    @Test
    public void resumeWithoutTheTmpFileStartsOverFromDetection() throws Exception {
        DownloadTask task = startAndPause(task("/slow/a.bin", TaskType.NORMAL));
        assertTrue(new File(dir, "a.bin.tmp").delete());
        manager.resume(task.getId());
        assertEquals(WorkStatus.COMPLETE, await());
        assertArrayEquals(data, read("a.bin"));
        assertTrue(requests.get(0).startsWith("null "));
    }

    /**
     * After cancel, no status is reported for 2 s and no final file appears.
     */
    @Test
    public void cancelStopsTheWorkersWithoutAnotherStatus() throws Exception {
        DownloadTask task = startUntilBytesArrive(task("/slow/a.bin", TaskType.NORMAL));
        manager.cancel(task.getId());
        statuses.clear();
        Thread.sleep(2000);
        assertTrue(statuses.isEmpty());
        assertFalse(new File(dir, "a.bin").exists());
    }

    /**
     * A chunked response cannot resume, so after pause the task starts again with an unranged
     * request and still yields the full payload.
     */
    @Test
    public void pausedStreamStartsAgainFromZero() throws Exception {
        DownloadTask task = startAndPause(task("/slow/chunked/a.bin", TaskType.NORMAL));
        manager.resume(task.getId());
        assertEquals(WorkStatus.COMPLETE, await());
        assertArrayEquals(data, read("a.bin"));
        assertTrue(requests.get(0).startsWith("null "));
    }

    /**
     * The first task's URL answers 404 and its retry URL serves the file. The second task fails on
     * both URLs with a fixed code, and its stage and URL are back to their starting values
     * afterwards.
     */
    @Test
    public void retryUrlServesAfterA404AndAFinalFailureResetsTheStage() throws Exception {
        DownloadTask retried = task("/missing/a.bin", TaskType.NORMAL);
        retried.setRetryUrl(url("/a.bin"));
        start(retried);
        assertEquals(WorkStatus.COMPLETE, await());
        assertArrayEquals(data, read("a.bin"));
        DownloadTask failed = task("/missing/b.bin", TaskType.NORMAL);
        failed.setRetryUrl(url("/missing/c.bin"));
        start(failed);
        assertEquals(WorkStatus.FAILED, await());
        assertEquals(-200404, failed.getError().code);
        assertEquals(0, failed.getStage());
        assertEquals(url("/missing/b.bin"), failed.getUrl());
    }

    /**
     * Names under .invalid never resolve through normal DNS, so the first task fails. Once the
     * DnsClient points at /dns, the download succeeds, and the last request still sends dl.invalid
     * as its Host.
     */
    @Test
    public void unknownHostIsResolvedThroughHttpDns() throws Exception {
        String unknown = "http://dl.invalid:" + server.getAddress().getPort() + "/a.bin";
        DownloadTask withoutDns = start(new DownloadTask(unknown, dir.getPath(), TaskType.NORMAL));
        assertEquals(WorkStatus.FAILED, await());
        assertEquals(-100300, withoutDns.getError().code);
        manager.setDnsClient(new DnsClient(url("/dns")));
        start(new DownloadTask(unknown, dir.getPath(), TaskType.NORMAL));
        assertEquals(WorkStatus.COMPLETE, await());
        assertArrayEquals(data, read("a.bin"));
        assertTrue(requests.get(requests.size() - 1).endsWith(" host=dl.invalid"));
    }

    /**
     * With no active network, a failing request turns into a pause with reason NO_NETWORK instead
     * of FAILED.
     */
    @Test
    public void failureWithoutNetworkPausesForNoNetwork() throws Exception {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DownloadTask task = start(task("/missing/a.bin", TaskType.NORMAL));
        assertEquals(WorkStatus.PAUSE, await());
        assertEquals(PauseReason.NO_NETWORK, task.getPauseReason());
    }

    /**
     * APK tasks post a notification keyed by task id, with the file name as title and the state as
     * text. The paused text is polled for up to about 1 s because it may appear after the PAUSE
     * status.
     */
    @Test
    public void apkNotificationShowsCompleteAndPaused() throws Exception {
        KlevinSdk.getInstance().init(context);
        DownloadTask complete = start(task("/a.bin", TaskType.APK));
        assertEquals(WorkStatus.COMPLETE, await());
        assertEquals("a.bin", notification(complete).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Complete", notification(complete).extras.getString(Notification.EXTRA_TEXT));
        DownloadTask paused = startAndPause(task("/slow/b.bin", TaskType.APK));
        for (int i = 0; i < 100 && !"Paused".equals(notification(paused).extras.getString(Notification.EXTRA_TEXT)); i++) {
            Thread.sleep(10);
        }
        assertEquals("Paused", notification(paused).extras.getString(Notification.EXTRA_TEXT));
    }

    private Notification notification(DownloadTask task) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(task.getId());
    }

    /**
     * Polls up to about 1 s after COMPLETE. Exactly one stats line must be logged, and it must
     * mention three workers and the full payload size as worker bytes.
     */
    @Test
    public void completedDownloadLogsOneReport() throws Exception {
        start(task("/a.bin", TaskType.NORMAL));
        assertEquals(WorkStatus.COMPLETE, await());
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("KLEVINSDK_DOWNLOAD::Stats").isEmpty(); i++) {
            Thread.sleep(10);
        }
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("KLEVINSDK_DOWNLOAD::Stats");
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).msg.contains("workers=[3], workerBytes=[" + data.length + "]"));
    }
}
