package com.norbevan.offlineservices;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.BatteryManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: what a device and the app give the services. The app's
 * launcher entry, the battery's sticky broadcast, the location permission, the rows that the app
 * writes into Norbevan.db, and GPS fixes.
 */
final class Host {

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void prepareDevice() throws PackageManager.NameNotFoundException {
        Application app = app();
        ComponentName launcher = new ComponentName(app, app.getPackageName() + ".MainActivity");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, launcherFilter);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Runs one statement on Norbevan.db, as the app does when it queues work. */
    static void execute(String sql, Object... args) {
        SqlHandler sqlHandler = new SqlHandler(app());
        sqlHandler.getWritableDatabase().execSQL(sql, args);
        sqlHandler.close();
    }

    static List<ContentValues> rows(String table) {
        SqlHandler sqlHandler = new SqlHandler(app());
        SQLiteDatabase db = sqlHandler.getReadableDatabase();
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor cursor = db.query(table, null, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        sqlHandler.close();
        return rows;
    }

    static Location fix(double latitude, double longitude, long time) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        // A device stamps a fix on both clocks; the location manager spaces fixes by this one.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - (System.currentTimeMillis() - time) * 1_000_000L);
        location.setAccuracy(5);
        return location;
    }

    /** The services' timers run in real time on their own threads: waits for their result. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(100);
        }
    }
}
