/*
 * Checks the live tracking service. It saves GPS fixes of an open TRACKING_STATE session into
 * TRACKING_DATA, closes the session at activeTill with a STOPPED row and then starts the sync. It
 * also records marker rows for provider changes, memory pressure and destruction, and updates its
 * notifications. Fixes and provider switches go through the location manager shadow, and the main
 * looper is idled so that posted callbacks run.
 */
package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingServiceTest {

    @Test
    public void savesFixesOfAnOpenSessionThenStopsItOnceExpired() throws Exception {
        Host.prepareDevice();
        long now = System.currentTimeMillis();
        // 45 seconds ahead, so the session expires during the test and the service stops by
        // itself.
        long activeTill = now + 45_000;
        Host.execute("INSERT INTO TRACKING_STATE(TRACKING_ID, appId, state, startedAt, activeTill) VALUES (?, ?, ?, ?, ?)",
                "t1", "a1", "STARTED", now - 60_000, activeTill);

        Robolectric.buildService(LocationTrackingService.class).create().startCommand(0, 1);
        ShadowLocationManager gps = shadowOf(Host.app().getSystemService(LocationManager.class));
        // Both fixes are stamped in the past, 6 seconds apart, and their times appear unchanged in
        // the saved strings.
        gps.simulateLocation(Host.fix(52.0, 4.0, now - 10_000));
        gps.simulateLocation(Host.fix(52.001, 4.0, now - 4_000));
        shadowOf(Looper.getMainLooper()).idle();
        Host.waitUntil(() -> !LocationTrackingService.isServiceRunning);

        List<ContentValues> rows = Host.rows("TRACKING_DATA");
        assertEquals(2, rows.size());
        assertEquals("TRACKING", rows.get(0).getAsString("STATUS"));
        JSONArray fixes = new JSONArray(rows.get(0).getAsString("COORDINATES"));
        // A saved fix holds latitude, longitude, time and accuracy (5 from Host.fix), followed by
        // 0.0, the provider and 80.0.
        assertEquals("52.0,4.0," + (now - 10_000) + ",5.0,0.0,gps,80.0", fixes.getString(0));
        assertEquals("52.001,4.0," + (now - 4_000) + ",5.0,0.0,gps,80.0", fixes.getString(1));
        assertEquals(2, fixes.length());
        assertEquals("STOPPED", rows.get(1).getAsString("STATUS"));
        // The STOPPED row holds one marker string stamped with activeTill, not with the time the
        // service noticed the expiry.
        assertEquals("[\"777,777," + activeTill + ",100,0,80.0\"]", rows.get(1).getAsString("COORDINATES"));
        // The closed session's state row is deleted, and a start of the sync is recorded.
        assertTrue(Host.rows("TRACKING_STATE").isEmpty());
        assertEquals(ForegroundService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Reads a posted notification's title from its extras.
     */
    private static String title(ShadowNotificationManager notifications, int id) {
        return notifications.getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void providerChangesAndLowMemoryQueueMarkersAndNotifyAndDestroyMarksTheSession() throws Exception {
        Host.prepareDevice();
        long now = System.currentTimeMillis();
        Host.execute("INSERT INTO TRACKING_STATE(TRACKING_ID, appId, state, startedAt, activeTill) VALUES (?, ?, ?, ?, ?)",
                "t1", "a1", "STARTED", now - 60_000, now + 3_600_000);
        ServiceController<LocationTrackingService> tracking =
                Robolectric.buildService(LocationTrackingService.class).create().startCommand(0, 1);
        ShadowLocationManager gps = shadowOf(Host.app().getSystemService(LocationManager.class));
        ShadowNotificationManager notifications = shadowOf(Host.app().getSystemService(NotificationManager.class));
        // The id of the foreground notification, whose title the provider switches change.
        int serviceNotification = shadowOf(tracking.get()).getLastForegroundNotificationId();

        // Turning GPS off and then on retitles the foreground notification each time. Idling
        // delivers the provider callbacks.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Live tracking stopped", title(notifications, serviceNotification));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Live tracking in progress", title(notifications, serviceNotification));
        tracking.get().onLowMemory();
        tracking.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // A UI_HIDDEN trim posts no warning, while RUNNING_LOW posts notification 8123.
        assertNull(notifications.getNotification(8123));
        tracking.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals("Phone is running out of memory", title(notifications, 8123));

        // The markers reach the table from another thread, so the test polls until the row
        // appears. The five events give five markers in event order.
        Host.waitUntil(() -> !Host.rows("TRACKING_DATA").isEmpty());
        JSONArray markers = new JSONArray(Host.rows("TRACKING_DATA").get(0).getAsString("COORDINATES"));
        String[] expected = {"702.0,702.0,", "701.0,701.0,", "703.0,703.0,", "704.0,704.0,", "704.0,704.0,"};
        assertEquals(expected.length, markers.length());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(markers.getString(i), markers.getString(i).startsWith(expected[i]));
        }
        // Destroying the service while the session is still open adds a second TRACKING row with
        // one more marker.
        tracking.destroy();
        List<ContentValues> rows = Host.rows("TRACKING_DATA");
        assertEquals(2, rows.size());
        assertEquals("TRACKING", rows.get(1).getAsString("STATUS"));
        assertTrue(rows.get(1).getAsString("COORDINATES").startsWith("[\"705,705,"));
    }
}
