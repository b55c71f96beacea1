/*
 * Drives the whole offline pipeline once under Robolectric, playing the app's side. It prepares
 * the device, points the services at a local server in staging mode, and queues two submissions, a
 * photo file and a tracking session as the app would. It then runs the location tracking service,
 * followed by the sync service that tracking starts. Each service works on its own threads, so the
 * run polls their static running flags before moving on, and at the end it prints whatever rows
 * each table still holds.
 */
package com.norbevan.offlineservices;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.norbevan.plugins.system.SystemSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/**
 * The start: plays the host (the app on a device) and runs the services against the API
 * stand-in on 127.0.0.1:8089 (java stubs/ApiServer.java 8089 FOLDER). Not part of the default
 * test run: mvn test -Dtest=OfflineServicesExample
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineServicesExample {

    /**
     * Tables whose leftover rows are printed after the run, in this order.
     */
    private static final String[] TABLES = {"OFFLINE_SUBMISSIONS", "FAILED_SUBMISSIONS", "FILE_UPLOAD_META",
            "TRACKING_STATE", "TRACKING_DATA", "FAILED_TRACKING_SESSIONS"};

    @Test
    public void run() throws Exception {
        System.out.println(new SystemSettings().echo("Offline services example"));
        Host.prepareDevice();
        // The token and the staging flag are static fields. They must be set before either service
        // is built, because the sync reads them rather than taking them as arguments.
        ForegroundService.ACCESS_TOKEN = "example-token";
        ForegroundService.productionStage = false;
        // The accessor copies this address into its base URL in its constructor, so a change made
        // after an accessor is built does not reach that accessor.
        NorbevanAccessor.STAGING_URL = "http://127.0.0.1:8089";

        // The rows that the app writes: two submissions, a file of three chunks, a tracking session.
        Host.execute("INSERT INTO OFFLINE_SUBMISSIONS(PAYLOAD, NUMBER_OF_ATTEMPTS, META_DATA) VALUES (?, 0, ?)", "{\"form\":\"inspection\",\"answer\":1}", "{\"app\":\"example\"}");
        Host.execute("INSERT INTO OFFLINE_SUBMISSIONS(PAYLOAD, NUMBER_OF_ATTEMPTS, META_DATA) VALUES (?, 0, ?)", "{\"form\":\"inspection\",\"answer\":2}", "{\"app\":\"example\"}");
        // A fixed seed gives the same 100,000 bytes on every run. The file goes into the app's
        // files directory, because the queued row refers to it only by FILE_NAME.
        byte[] photo = new byte[100_000];
        new Random(7).nextBytes(photo);
        Files.write(new File(Host.app().getFilesDir(), "photo.jpg").toPath(), photo);
        Host.execute("INSERT INTO FILE_UPLOAD_META(FILE_NAME, FILE_TYPE, UPLOAD_SEQUENCE, UPLOAD_ATTEMPTS, WORKPLACE_ID, DATA_CENTER_REGION) VALUES (?, ?, 0, 0, ?, ?)",
                "photo.jpg", "image/jpeg", "workplace-1", "eu");
        long now = System.currentTimeMillis();
        // activeTill is 20 seconds after now, so the session expires on its own, and that expiry
        // is what lets the wait below end. startedAt is now.
        Host.execute("INSERT INTO TRACKING_STATE(TRACKING_ID, appId, state, startedAt, activeTill, workplaceId, dataCenterRegion) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "tracking-1", "app-1", "STARTED", now, now + 20_000, "workplace-1", "eu");
        System.out.println("Queued a " + photo.length + "-byte photo, two submissions and a tracking session");

        // The service starts before any fix is simulated, because the shadow location manager
        // hands a fix only to listeners registered at that moment.
        Robolectric.buildService(LocationTrackingService.class).create().startCommand(0, 1);
        ShadowLocationManager gps = shadowOf(Host.app().getSystemService(LocationManager.class));
        // The two fixes are timed now+1 and now+6,000 ms. Host.fix moves each elapsed-realtime
        // stamp back by the same distance from the current clock, so the fixes are spaced 5,999 ms
        // apart on both clocks.
        gps.simulateLocation(Host.fix(52.3702, 4.8952, now + 1));
        gps.simulateLocation(Host.fix(52.3712, 4.8952, now + 6_000));
        // Idling the main looper runs the location callbacks queued there, so the service sees
        // both fixes before the wait starts.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Live tracking started with two GPS fixes; waiting for its save");
        // Polls every 100 ms until the tracking service clears its running flag, and fails after
        // two minutes.
        Host.waitUntil(() -> !LocationTrackingService.isServiceRunning);

        // Android would start the sync that the tracking service asked for.
        Intent sync = shadowOf(Host.app()).getNextStartedService();
        System.out.println("Starting " + sync.getComponent().getShortClassName());
        // The sync is built from the recorded intent, so it receives whatever extras the tracking
        // service put in that intent.
        Robolectric.buildService(ForegroundService.class, sync).create().startCommand(0, 1);
        Host.waitUntil(() -> !ForegroundService.isServiceRunning);

        // Each table is read ordered by _id through Host.rows, and every remaining row is printed
        // with all its columns.
        for (String table : TABLES) {
            List<ContentValues> rows = Host.rows(table);
            System.out.println(table + ": " + rows.size() + " rows left");
            for (ContentValues row : rows) {
                System.out.println("  " + row);
            }
        }
    }
}
