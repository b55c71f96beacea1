/*
 * Runs the sync service against a local HTTP server in each test and checks both what arrives and
 * what stays queued. It covers submissions and their attempt limit, chunked uploads with resume
 * and retry, and tracking batches merged per status with a failure count per session. Each test
 * queues rows through Host, starts the service, polls until the running flag clears, and then
 * reads both the server's received folder and the database. Production mode is used, with the
 * production address pointed at the server's random port.
 */
package com.norbevan.offlineservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.ApiServer;

/** ForegroundService against the API stand-in of stubs/ on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    /**
     * A fresh folder for each test, so files received in one test never show up in another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path received;
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // The server writes what it accepts under this folder, and the helpers below read
        // submissions, files, upload parts and tracking lines back from it.
        received = folder.getRoot().toPath();
        // Port 0 lets the system pick a free port, which is read back on the next line.
        server = ApiServer.start(0, received);
        // Production mode with the production address replaced, set before any sync starts.
        NorbevanAccessor.PRODUCTION_URL = "http://127.0.0.1:" + server.getAddress().getPort();
        ForegroundService.productionStage = true;
        // Sent as the bearer header. Tests that blank this token get every request refused.
        ForegroundService.ACCESS_TOKEN = "token";
    }

    @After
    public void stopServer() {
        // Stops at once and frees the port for the next test.
        server.stop(0);
    }

    /**
     * Returns without waiting, for tests that must act while the sync is still running.
     */
    private void startSync() {
        Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
    }

    private void sync() throws InterruptedException {
        startSync();
        Host.waitUntil(() -> !ForegroundService.isServiceRunning);
    }

    private void queueSubmission(String payload, int attempts) {
        // The metadata is the payload prefixed with "meta ", so a row that has moved can be
        // matched to its own metadata.
        Host.execute("INSERT INTO OFFLINE_SUBMISSIONS(PAYLOAD, NUMBER_OF_ATTEMPTS, META_DATA) VALUES (?, ?, ?)", payload, attempts, "meta " + payload);
    }

    private String receivedPayload(int number) throws Exception {
        // The server numbers accepted submissions from 1 in order of arrival, so number n is the
        // nth accepted one.
        return new JSONObject(Files.readString(received.resolve("submissions/" + number + ".json"))).getString("payload");
    }

    private byte[] writeAppFile(String name, int size) throws IOException {
        byte[] content = new byte[size];
        // Seeding with the size keeps the content fixed for each file size, so a failure repeats
        // exactly.
        new Random(size).nextBytes(content);
        Files.write(new File(Host.app().getFilesDir(), name).toPath(), content);
        return content;
    }

    @Test
    public void submissionsReachTheServerAndLeaveTheTable() throws Exception {
        queueSubmission("{\"form\":1}", 0);
        queueSubmission("{\"form\":2}", 0);
        sync();
        assertTrue(Host.rows("OFFLINE_SUBMISSIONS").isEmpty());
        // Both submissions arrive, numbered in the order they were inserted.
        assertEquals("{\"form\":1}", receivedPayload(1));
        assertEquals("{\"form\":2}", receivedPayload(2));
    }

    @Test
    public void refusedSubmissionsCountAttemptsAndMoveToFailedAtTheTwentieth() throws Exception {
        ForegroundService.ACCESS_TOKEN = ""; // the server refuses a request without a bearer token
        // 19 earlier attempts make this refusal the twentieth, which moves the row, with its
        // metadata, to FAILED_SUBMISSIONS.
        queueSubmission("{\"form\":\"last try\"}", 19);
        // A first try that is refused is only counted, so this row stays queued.
        queueSubmission("{\"form\":\"first try\"}", 0);
        startSync();
        // Waits, while the sync is still running, until the first row has moved and the second has
        // at least one attempt counted.
        Host.waitUntil(() -> {
            List<ContentValues> left = Host.rows("OFFLINE_SUBMISSIONS");
            return left.size() == 1 && left.get(0).getAsInteger("NUMBER_OF_ATTEMPTS") >= 1;
        });
        List<ContentValues> failed = Host.rows("FAILED_SUBMISSIONS");
        assertEquals(1, failed.size());
        assertEquals("{\"form\":\"last try\"}", failed.get(0).getAsString("PAYLOAD"));
        assertEquals("meta {\"form\":\"last try\"}", failed.get(0).getAsString("META_DATA"));

        // Restoring the token lets the still-running sync's next retry go through, so the same run
        // ends with an empty queue.
        ForegroundService.ACCESS_TOKEN = "token";
        Host.waitUntil(() -> !ForegroundService.isServiceRunning);
        assertTrue(Host.rows("OFFLINE_SUBMISSIONS").isEmpty());
        assertEquals("{\"form\":\"first try\"}", receivedPayload(1));
        // Only one submission arrived in total: the moved row is never sent.
        assertFalse(Files.exists(received.resolve("submissions/2.json")));
    }

    @Test
    public void aFileOfSeveralChunksArrivesWholeAndLeavesTheApp() throws Exception {
        byte[] photo = writeAppFile("photo.jpg", 80_000);
        Host.execute("INSERT INTO FILE_UPLOAD_META(FILE_NAME, FILE_TYPE, UPLOAD_SEQUENCE, UPLOAD_ATTEMPTS, WORKPLACE_ID, DATA_CENTER_REGION) VALUES (?, ?, 0, 0, ?, ?)",
                "photo.jpg", "image/jpeg", "w1", "eu");
        sync();
        // The server joins the parts into files/photo.jpg, so a byte-for-byte match shows every
        // chunk arrived once and in order.
        assertArrayEquals(photo, Files.readAllBytes(received.resolve("files/photo.jpg")));
        assertTrue(Host.rows("FILE_UPLOAD_META").isEmpty());
        // A finished upload removes both its row and the file from the app's storage.
        assertFalse(new File(Host.app().getFilesDir(), "photo.jpg").exists());
    }

    @Test
    public void anUploadResumesAtItsSequenceAndAMissingFileCountsAttempts() throws Exception {
        // The Base64 form of 250,000 bytes is over 333,000 characters, so a chunkSize of 150,000
        // gives parts 0, 1 and 2. The row starts at sequence 1, so the sync sends only parts 1 and
        // 2, and part 1 is a full 150,000 characters.
        byte[] clip = writeAppFile("clip.mp4", 250_000);
        // The future turns the callback's answer into a value this thread can wait on for up to
        // ten seconds. That gives the row a real uploadId.
        CompletableFuture<String> opened = new CompletableFuture<>();
        new NorbevanAccessor(true).startFileUpload("clip.mp4", Base64.encodeToString(clip, Base64.DEFAULT).length(), 150_000,
                "video/mp4", "token", "w1", "eu", answer -> {
                    opened.complete(answer);
                    return null;
                }, error -> {
                    opened.completeExceptionally(new IOException(error));
                    return null;
                });
        String uploadId = new JSONObject(opened.get(10, TimeUnit.SECONDS)).getString("uploadId");
        Host.execute("INSERT INTO FILE_UPLOAD_META(FILE_NAME, FILE_TYPE, UPLOAD_ID, UPLOAD_SEQUENCE, UPLOAD_ATTEMPTS) VALUES (?, ?, ?, 1, 0)",
                "clip.mp4", "video/mp4", uploadId);
        // The file for this row does not exist and the row is already at 50 attempts. The sync
        // adds one attempt, to 51, and keeps the row.
        Host.execute("INSERT INTO FILE_UPLOAD_META(FILE_NAME, FILE_TYPE, UPLOAD_SEQUENCE, UPLOAD_ATTEMPTS) VALUES (?, ?, 0, 50)",
                "gone.jpg", "image/jpeg");
        sync();

        Path parts = received.resolve("uploads").resolve(uploadId);
        // Sorted because the order of a directory listing is not defined.
        assertEquals(List.of("1", "2"), Files.list(parts).map(part -> part.getFileName().toString()).sorted().toList());
        assertEquals(150_000, Files.readString(parts.resolve("1")).length());
        assertFalse(new File(Host.app().getFilesDir(), "clip.mp4").exists());
        List<ContentValues> left = Host.rows("FILE_UPLOAD_META");
        assertEquals(1, left.size());
        assertEquals("gone.jpg", left.get(0).getAsString("FILE_NAME"));
        assertEquals(51, (int) left.get(0).getAsInteger("UPLOAD_ATTEMPTS"));
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        // Reads the whole request before replying. A length of -1 means a response with no body.
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    @Test
    public void aChunkRefusedAfterAnAcceptedOneIsRetriedAtTheStoredSequence() throws Exception {
        writeAppFile("retry.jpg", 60_000);
        // The row already carries upload id u1, so part 0 goes out at once. The two contexts below
        // have longer paths, so they take precedence over the server's own handling of u1's parts
        // 0 and 1.
        Host.execute("INSERT INTO FILE_UPLOAD_META(FILE_NAME, FILE_TYPE, UPLOAD_ID, UPLOAD_SEQUENCE, UPLOAD_ATTEMPTS) VALUES (?, ?, ?, 0, 0)",
                "retry.jpg", "image/jpeg", "u1");
        AtomicInteger firstChunks = new AtomicInteger();
        AtomicInteger refusals = new AtomicInteger();
        server.createContext("/uploads/u1/parts/0", exchange -> {
            firstChunks.incrementAndGet();
            answer(exchange, 200);
        });
        server.createContext("/uploads/u1/parts/1", exchange -> {
            if (refusals.getAndIncrement() == 0) { // one retry left before the limit
                // Set while the sync waits for this answer. 49 plus the two refusals gives the 51
                // attempts checked below.
                Host.execute("UPDATE FILE_UPLOAD_META SET UPLOAD_ATTEMPTS = 49");
            }
            answer(exchange, 500);
        });
        startSync();
        // Also stops waiting if part 0 is sent a second time, so the assertion below reports that
        // case instead of the wait timing out.
        Host.waitUntil(() -> !ForegroundService.isServiceRunning || firstChunks.get() > 1);
        assertEquals(1, firstChunks.get());
        assertEquals(2, refusals.get());
        ContentValues left = Host.rows("FILE_UPLOAD_META").get(0);
        // The sequence stays at 1: the accepted part 0 advanced it, and the refused part 1 did
        // not.
        assertEquals(1, (int) left.getAsInteger("UPLOAD_SEQUENCE"));
        assertEquals(51, (int) left.getAsInteger("UPLOAD_ATTEMPTS"));
    }

    private void queueTracking(String trackingId, String status, String coordinate) {
        // Each row holds a one-element JSON array with a single coordinate string.
        Host.execute("INSERT INTO TRACKING_DATA(TRACKING_ID, APP_ID, STATUS, COORDINATES) VALUES (?, ?, ?, ?)",
                trackingId, "a1", status, new JSONArray().put(coordinate).toString());
    }

    @Test
    public void trackingRowsOfASessionGoUpMergedPerStatusInOrder() throws Exception {
        // The STOPPED row is inserted first, yet the TRACKING rows go up first.
        queueTracking("t1", "STOPPED", "52.2,4.0,3000,5.0,0.0,gps,80.0");
        queueTracking("t1", "TRACKING", "52.0,4.0,1000,5.0,0.0,gps,80.0");
        queueTracking("t1", "TRACKING", "52.1,4.0,2000,5.0,0.0,gps,80.0");
        sync();
        assertTrue(Host.rows("TRACKING_DATA").isEmpty());
        // One line per batch. Three rows of one session become two batches: TRACKING with both
        // coordinates in insertion order, then STOPPED.
        List<String> batches = Files.readAllLines(received.resolve("tracking.jsonl"));
        assertEquals(2, batches.size());
        JSONObject tracking = new JSONObject(batches.get(0));
        assertEquals("TRACKING", tracking.getString("status"));
        assertEquals(new JSONArray().put("52.0,4.0,1000,5.0,0.0,gps,80.0").put("52.1,4.0,2000,5.0,0.0,gps,80.0").toString(),
                tracking.getJSONArray("coordinates").toString());
        assertEquals("STOPPED", new JSONObject(batches.get(1)).getString("status"));
    }

    @Test
    public void aRefusedTrackingBatchCountsForItsSessionWhichIsSkippedPastTen() throws Exception {
        ForegroundService.ACCESS_TOKEN = "";
        queueTracking("t2", "TRACKING", "52.0,4.0,1000,5.0,0.0,gps,80.0");
        // The session already has 10 failed uploads. The refused batch makes it 11, and its row
        // stays queued.
        Host.execute("INSERT INTO FAILED_TRACKING_SESSIONS(TRACKING_ID, UPLOAD_ATTEMPTS) VALUES (?, ?)", "t2", 10);
        sync();
        assertEquals(11, (int) Host.rows("FAILED_TRACKING_SESSIONS").get(0).getAsInteger("UPLOAD_ATTEMPTS"));
        assertEquals(1, Host.rows("TRACKING_DATA").size());
        // No service start was recorded after the refused batch.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
