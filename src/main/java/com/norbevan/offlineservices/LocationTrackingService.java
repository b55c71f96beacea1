/*
 * Runs as a foreground service that listens for GPS fixes, buffers them in a queue, and
 * periodically writes them as JSON coordinate strings into TRACKING_DATA, one row per session
 * listed in TRACKING_STATE. onStartCommand posts the persistent notification, registers the
 * listener and schedules two timer tasks: one refreshes the battery percentage appended to every
 * coordinate string, the other drains the queue, deletes expired sessions and starts the sync
 * service when rows were written. Provider changes, memory pressure and destruction queue or write
 * synthetic coordinate entries with fixed values. The service stops itself once the save task
 * finds no session left.
 */
package com.norbevan.offlineservices;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import org.json.JSONArray;

public class LocationTrackingService extends Service {
    private static final String NOTIFICATION_TITLE = "Live tracking in progress";

    private static final String TAG = "IONIC_PLUGIN";
    private Context context;
    /**
     * Static flag set in onStartCommand and cleared in stopLocationTrackingService, so other
     * classes can read it without binding to the service.
     */
    public static Boolean isServiceRunning = false;
    public LocationManager locationManager;
    public LocationListener locationListener;
    /**
     * Filled on the main thread by listener callbacks and drained by the timer thread in
     * SaveToDbTask, so it is a concurrent queue. Entries are drained in arrival order.
     */
    private Queue<Location> locationData = new ConcurrentLinkedQueue<Location>();
    /**
     * Time of the newest real fix, or of listener start; SaveToDbTask requests a one-shot fix once
     * this is more than 60 seconds behind the clock.
     */
    private long lastLocationFetchTimestamp;
    /**
     * Written by GetBatteryDetails and appended as the last field of every coordinate string; it
     * stays 0 until that task first runs.
     */
    private float batteryPercentage;

    /**
     * Passed to requestLocationUpdates as the minimum time between GPS updates; the 20 meter
     * minimum distance below is passed with it.
     */
    private static final Integer MINIMUM_TIME_IN_MILLISECONDS = 5000;
    private static final Integer MINIMUM_DISTANCE_IN_METERS = 20;
    private int serviceId;
    private Notification appResumeNotification;
    private String channelId;
    /**
     * Static so onDestroy can cancel it; each startLocationListener call creates a new Timer and
     * overwrites this reference.
     */
    private static Timer timer;


    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns no interface, so clients must use startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        // Every notification posted by this service uses this one channel id.
        this.channelId = getString(R.string.app_name) + "location_tracker_notification";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationTrackingService.isServiceRunning = true;
        // Each start command runs this again, creating a new listener and a new timer.
        startLocationListener();
        createAppResumeNotification();
        // The base class's return value decides whether the system restarts the service after
        // killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Queues a synthetic Location with fixed coordinates stamped now; the next SaveToDbTask run
     * stores it only for sessions whose startedAt..activeTill window contains that time.
     */
    public void onLowMemory() {
        Location locationObj = new Location("gps");
        locationObj.setLatitude(703);
        locationObj.setLongitude(703);
        locationObj.setTime(System.currentTimeMillis());
        locationObj.setAccuracy(100);
        locationObj.setSpeed(0);
        locationData.add(locationObj);
        logMessage("ON_LOW_MEMORY");
        super.onLowMemory();
    }

    /**
     * Queues a synthetic Location with its own fixed coordinates stamped now, then may post the
     * prepared resume notification.
     */
    public void onTrimMemory(int level) {
        Location locationObj = new Location("gps");
        locationObj.setLatitude(704);
        locationObj.setLongitude(704);
        locationObj.setTime(System.currentTimeMillis());
        locationObj.setAccuracy(100);
        locationObj.setSpeed(0);
        locationData.add(locationObj);
        logMessage("ON_TRIM_MEMORY");
        // The low-memory notification is only built on O and later, so posting it is limited to
        // the same versions. Hiding the app's screens is no memory pressure and posts none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && level != TRIM_MEMORY_UI_HIDDEN) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(this.channelId, this.channelId, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(this.channelId);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.notify(8123, this.appResumeNotification);
        }

        super.onTrimMemory(level);
    }

    @Override
    public void onDestroy() {
        logMessage("ON_DESTROY");
        try {
            logMessage("Stopping tracking service");
            // Cancels both timer tasks and unregisters the listener; any exception is logged so
            // the session rows below are still written.
            LocationTrackingService.timer.cancel();
            locationManager.removeUpdates(locationListener);
        } catch (Exception e) {
            logMessage("Error while closing location updates" + e.getMessage());
        }

        // Opens its own database handle, separate from the one each SaveToDbTask run opens and
        // closes.
        SqlHandler mDbHelper = new SqlHandler(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        try {
            // Every session still in TRACKING_STATE gets one TRACKING row with a synthetic string
            // stamped now; the state rows are left in place.
            ArrayList<TrackingStateEntryModel> activeEntries = getRunningTrackingSessions(db);
            for (TrackingStateEntryModel entryModelObj : activeEntries) {
                TrackingDataEntryModel trackingDataObj = new TrackingDataEntryModel();
                trackingDataObj.trackingId = entryModelObj.trackingId;
                trackingDataObj.appId = entryModelObj.appId;
                trackingDataObj.fieldId = entryModelObj.fieldId;
                trackingDataObj.submissionReferenceId = entryModelObj.submissionReferenceId;

                JSONArray coordinatesJsonArray = new JSONArray();
                // This string has six comma-separated parts and no provider field, unlike the
                // seven produced by getCoordinateMetadataString.
                coordinatesJsonArray.put(705 + "," + 705 + "," + System.currentTimeMillis() + "," + 100 + "," + 0 + "," + batteryPercentage);
                trackingDataObj.coordinates = coordinatesJsonArray.toString();
                trackingDataObj.status = "TRACKING";
                trackingDataObj.workplaceId = entryModelObj.workplaceId;
                trackingDataObj.dataCenterRegion = entryModelObj.dataCenterRegion;
                insertTrackingData(trackingDataObj, db);
            }
            // The sync service is started only if at least one session row was written.
            if (activeEntries.size() > 0) {
                startDataSyncService();
            }
        } catch (Exception e) {
            logMessage("Error while marking submissions active." + e.getMessage());
        }
        db.close();
        mDbHelper.close();
        super.onDestroy();
    }

    /**
     * Posts under serviceId, the same id as the foreground notification, so it replaces the
     * persistent tracking notification's content; tapping it fires launchIntent. Request code 0
     * with FLAG_UPDATE_CURRENT reuses any matching earlier pending intent with updated extras.
     */
    void showNotification(Intent launchIntent, String notificationTitle, String notificationDescription) {
        int notificationFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent notificationResumePendingIntent = PendingIntent.getActivity(context, 0, launchIntent, notificationFlag);
        int notificationId = this.serviceId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(this.channelId, this.channelId, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(this.channelId);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(this, this.channelId)
                    .setContentTitle(notificationTitle)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(getResources().getColor(R.color.notificationColor, getTheme()))
                    .setCategory(Notification.CATEGORY_NAVIGATION)
                    .setContentIntent(notificationResumePendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(true);
            // An empty description leaves the notification with only its title.
            if (!notificationDescription.equals("") && !notificationDescription.isEmpty()) {
                builder.setContentText(notificationDescription);
            }
            Notification notification = builder.build();
            notificationManager.notify(notificationId, notification);
        } else {
            // Before O there are no channels, so the compat builder is used without one.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(notificationTitle)
                    .setContentIntent(notificationResumePendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true);
            if (!notificationDescription.equals("") && !notificationDescription.isEmpty()) {
                builder.setContentText(notificationDescription);
            }
            builder.setSmallIcon(R.drawable.ic_notification_icon);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
        }
    }

    /**
     * Builds but does not post the notification that onTrimMemory shows; before O the field stays
     * null, matching the version check there.
     */
    private void createAppResumeNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            int notificationFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent appResumePendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, notificationFlag);
            appResumeNotification = new Notification.Builder(this, channelId)
                    .setContentTitle("Phone is running out of memory")
                    .setContentText("This may stop the live tracking. Tap to resume.")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(getResources().getColor(R.color.notificationColor))
                    .setCategory(Notification.CATEGORY_NAVIGATION)
                    .setContentIntent(appResumePendingIntent)
                    .setAutoCancel(true)
                    .build();
        }
    }

    void startLocationListener() {
        logMessage("Initializing location listener");
        // The id stays in 1..10000, e.g. a clock of 1700000004567 gives 4568, as startForeground
        // rejects 0. It is reused for every later notification from this instance.
        this.serviceId = (int) (System.currentTimeMillis() % 10000L) + 1;
        Notification liveLocationTrackingInProgressPermanentNotification;

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        int notificationFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent notificationResumePendingIntent = PendingIntent.getActivity(context, 0, launchIntent, notificationFlag);

        int notificationId = this.serviceId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel =
                    new NotificationChannel(this.channelId, this.channelId, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(this.channelId);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            liveLocationTrackingInProgressPermanentNotification = new Notification.Builder(this, this.channelId)
                    .setContentTitle(NOTIFICATION_TITLE)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(getResources().getColor(R.color.notificationColor, getTheme()))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(notificationResumePendingIntent)
                    .setOngoing(true)
                    .build();
            // The three-argument overload, which declares the location foreground service type,
            // exists from Q onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(notificationId, liveLocationTrackingInProgressPermanentNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(notificationId, liveLocationTrackingInProgressPermanentNotification);
            }
            // Reposting under the same id updates the foreground notification instead of adding a
            // second one.
            notificationManager.notify(notificationId, liveLocationTrackingInProgressPermanentNotification);
        } else {
            NotificationCompat.Builder locationTrackingInProgressNotificationBuilder =
                    new NotificationCompat.Builder(this)
                            .setContentTitle(NOTIFICATION_TITLE)
                            .setContentIntent(notificationResumePendingIntent)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setAutoCancel(true);
            startForeground(notificationId, locationTrackingInProgressNotificationBuilder.build());
        }

        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    logMessage("LastLocation: gps " + location);
                    if (location != null) {
                        locationData.add(location);
                        lastLocationFetchTimestamp = location.getTime();
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    logMessage("onStatusChanged" + provider + status + extras);
                }

                @Override
                public void onProviderEnabled(String provider) {
                    // Queues a synthetic entry with fixed coordinates stamped now, then restores
                    // the normal tracking notification with no description.
                    Location locationObj = new Location("gps");
                    locationObj.setLatitude(701);
                    locationObj.setLongitude(701);
                    locationObj.setTime(System.currentTimeMillis());
                    locationObj.setAccuracy(100);
                    locationObj.setSpeed(0);
                    locationData.add(locationObj);
                    logMessage("GPS enabled");
                    showNotification(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), NOTIFICATION_TITLE, "");
                }

                @Override
                public void onProviderDisabled(String provider) {
                    // Queues a different synthetic entry, then replaces the foreground
                    // notification with one whose tap opens the system location settings.
                    Location locationObj = new Location("gps");
                    locationObj.setLatitude(702);
                    locationObj.setLongitude(702);
                    locationObj.setTime(System.currentTimeMillis());
                    locationObj.setAccuracy(100);
                    locationObj.setSpeed(0);
                    locationData.add(locationObj);
                    logMessage("GPS disabled");
                    showNotification(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            "Live tracking stopped",
                            "Location is disabled. Click here to enable location.");
                }
            };
            // Starting the clock here means no one-shot request can happen until 60 seconds pass
            // without a fix.
            lastLocationFetchTimestamp = System.currentTimeMillis();

            // A SecurityException here, for example without location permission, skips the timer
            // setup below, since it comes after this call.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_IN_MILLISECONDS, MINIMUM_DISTANCE_IN_METERS, locationListener);
            timer = new Timer();
            // Battery runs at once and then every 10 minutes, so the percentage is set before the
            // first save at 30 seconds; saving repeats every 30 seconds. Both tasks share one
            // Timer thread, so they never run at the same time.
            timer.schedule(new GetBatteryDetails(), 0, 10 * 60 * 1000L);
            timer.schedule(new SaveToDbTask(), 30 * 1000L, 30 * 1000L);
        } catch (SecurityException e) {
            logMessage("Failed to request for location manager location updates: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            logMessage("Illegal argument " + e.getMessage());
        } catch (Exception e) {
            logMessage("Failed while location manager instance" + e.getMessage());
        }
    }

    /**
     * One-shot GPS request used when fixes go stale; it does nothing without fine or coarse
     * permission or below API 30. The callback arrives on the main thread after the calling
     * SaveToDbTask run has already formed its batch, so the result is stored on a later run.
     */
    private void getCurrentLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 30) {
                locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, getMainExecutor(), new Consumer<Location>() {
                    @Override
                    public void accept(Location location) {
                        if (location != null) {
                            locationData.add(location);
                            lastLocationFetchTimestamp = location.getTime();
                            // Each delivered fix is followed in the queue by a synthetic entry
                            // with fixed coordinates, stamped one millisecond before the fix's
                            // time.
                            Location locationObj = new Location("gps");
                            locationObj.setLatitude(707);
                            locationObj.setLongitude(707);
                            locationObj.setTime(location.getTime() - 1);
                            locationObj.setAccuracy(100);
                            locationObj.setSpeed(0);
                            locationData.add(locationObj);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns every TRACKING_STATE row whatever its state or activeTill, so callers decide expiry;
     * getColumnIndexOrThrow throws IllegalArgumentException if any named column is missing.
     */
    private ArrayList<TrackingStateEntryModel> getRunningTrackingSessions(SQLiteDatabase db) {
        Cursor trackingEntries = db.query(
                "TRACKING_STATE", //string for the table
                null, // A list of which columns to return. Passing null will return all columns
                null, // filters for row
                null, // You may include ?s in selection, which will be replaced by the values from selectionArgs,
                // in order that they appear in the selection. The values will be bound as Strings.
                null, // don't group the rows
                null, // don't filter by row groups
                null // The sort order.
        );
        ArrayList<TrackingStateEntryModel> activeSessions = new ArrayList<>();
        logMessage("Running sessions");
        while (trackingEntries.moveToNext()) {
            TrackingStateEntryModel trackingEntry = new TrackingStateEntryModel();
            trackingEntry.trackingId = trackingEntries.getString(trackingEntries.getColumnIndexOrThrow("TRACKING_ID"));
            trackingEntry.appId = trackingEntries.getString(trackingEntries.getColumnIndexOrThrow("appId"));
            trackingEntry.fieldId = trackingEntries.getString(trackingEntries.getColumnIndexOrThrow("fieldId"));
            trackingEntry.submissionReferenceId = trackingEntries.getString(trackingEntries.getColumnIndexOrThrow("submissionReferenceId"));
            trackingEntry.activeTill = trackingEntries.getLong(trackingEntries.getColumnIndexOrThrow("activeTill"));
            trackingEntry.startedAt = trackingEntries.getLong(trackingEntries.getColumnIndexOrThrow("startedAt"));
            trackingEntry.state = trackingEntries.getString(trackingEntries.getColumnIndexOrThrow("state"));
            trackingEntry.workplaceId = trackingEntries.getString(trackingEntries.getColumnIndexOrThrow("workplaceId"));
            trackingEntry.dataCenterRegion = trackingEntries.getString(trackingEntries.getColumnIndexOrThrow("dataCenterRegion"));
            logMessage(trackingEntry.trackingId + " " + trackingEntry.appId + " " + trackingEntry.fieldId + " " + trackingEntry.submissionReferenceId + " " + trackingEntry.activeTill + " " + trackingEntry.state + " " + trackingEntry.workplaceId + " " + trackingEntry.dataCenterRegion);
            activeSessions.add(trackingEntry);
        }
        trackingEntries.close();
        return activeSessions;
    }

    private void insertTrackingData(TrackingDataEntryModel trackingDataObj, SQLiteDatabase db) {
        try {
            ContentValues trackingDataContentObj = new ContentValues();
            // A null _id lets SQLite assign the row key.
            trackingDataContentObj.put("_id", (String) null);
            trackingDataContentObj.put("TRACKING_ID", trackingDataObj.trackingId);
            trackingDataContentObj.put("APP_ID", trackingDataObj.appId);
            trackingDataContentObj.put("FIELD_ID", trackingDataObj.fieldId);
            trackingDataContentObj.put("SUBMISSION_REFERENCE_ID", trackingDataObj.submissionReferenceId);
            trackingDataContentObj.put("COORDINATES", trackingDataObj.coordinates);
            trackingDataContentObj.put("STATUS", trackingDataObj.status);
            trackingDataContentObj.put("WORKPLACE_ID", trackingDataObj.workplaceId);
            trackingDataContentObj.put("DATA_CENTER_REGION", trackingDataObj.dataCenterRegion);
            // Insert the new row, returning the primary key value of the new row
            long trackingDataId = db.insert("TRACKING_DATA", null, trackingDataContentObj);
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed insert
            // is logged here with that id.
            logMessage("Successfully inserted in tracking data: " + trackingDataId);
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so one failed row does not stop the callers'
            // loops over sessions.
            logMessage("Error while inserting in tracking data " + e.getMessage());
        }
    }

    /**
     * Deletes every state row with this tracking id; the logged value is the number of rows
     * removed.
     */
    private void deleteTrackingStateEntry(String trackingId, SQLiteDatabase db) {
        logMessage("Deleting tracking state entry for tracking id " + trackingId);
        long ret = db.delete(
                "TRACKING_STATE",
                "TRACKING_ID = ?",
                new String[]{"" + trackingId});
        logMessage("Successfully deleted from tracking state entry: " + ret);
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver, so no receiver stays
     * registered. Example: level 45 of scale 100 gives 45.0, and level 3 of scale 4 gives 75.0; if
     * both extras are missing, -100 / -1 gives 100.0.
     */
    private class GetBatteryDetails extends TimerTask {
        public void run() {
            IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent intent = context.registerReceiver(null, batteryIntentFilter);
            int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int maxBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            batteryPercentage = (batteryLevel * 100) / (float) maxBatteryLevel;
        }
    }

    /**
     * Each run drains one batch from the queue and writes one row per session, deletes sessions
     * past activeTill, starts syncing and stops the service when no session remains.
     */
    private class SaveToDbTask extends TimerTask {
        @Override
        public void run() {
            logMessage("Queue Data: " + locationData);

            SqlHandler mDbHelper = new SqlHandler(context);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            ArrayList<TrackingStateEntryModel> activeTrackingSessions = getRunningTrackingSessions(db);
            if (activeTrackingSessions.size() > 0) {
                int numberOfActiveTrackingSessions = activeTrackingSessions.size();
                boolean isDataSynced = false;
                ArrayList<Location> batch = new ArrayList<>();
                long currentTimeStamp = System.currentTimeMillis();
                // Drains only entries stamped before this run began, in queue order; the first
                // entry stamped later stops the drain, and it stays queued with everything behind
                // it. The one batch is shared by every session.
                while (locationData.size() > 0 && locationData.peek().getTime() < currentTimeStamp) {
                    batch.add(locationData.remove());
                }

                logMessage("current batch: " + batch);
                for (TrackingStateEntryModel entryModelObj : activeTrackingSessions) {
                    TrackingDataEntryModel trackingDataObj = new TrackingDataEntryModel();
                    trackingDataObj.trackingId = entryModelObj.trackingId;
                    trackingDataObj.appId = entryModelObj.appId;
                    trackingDataObj.fieldId = entryModelObj.fieldId;
                    trackingDataObj.submissionReferenceId = entryModelObj.submissionReferenceId;
                    trackingDataObj.workplaceId = entryModelObj.workplaceId;
                    trackingDataObj.dataCenterRegion = entryModelObj.dataCenterRegion;
                    JSONArray coordinatesJsonArray = new JSONArray();
                    for (Location location : batch) {
                        // Inclusive window: with startedAt 1000 and activeTill 5000, fixes at 900,
                        // 3000 and 6000 leave only 3000 in this session's array.
                        if (entryModelObj.activeTill >= location.getTime() && location.getTime() >= entryModelObj.startedAt) {
                            coordinatesJsonArray.put(getCoordinateMetadataString(location, "gps"));
                        }
                    }
                    long currentTime = 0L;
                    String status = null;
                    // A session whose activeTill is now or earlier is marked STOPPED, its state
                    // row is deleted, and activeTill becomes the placeholder time instead of the
                    // clock.
                    if (entryModelObj.activeTill > currentTimeStamp) {
                        status = "TRACKING";
                        currentTime = currentTimeStamp;
                    } else {
                        status = "STOPPED";
                        currentTime = entryModelObj.activeTill;
                        deleteTrackingStateEntry(entryModelObj.trackingId, db);
                        numberOfActiveTrackingSessions--;
                    }
                    trackingDataObj.status = status;

                    // A session with no fix in its window gets one placeholder string with fixed
                    // values, the chosen time and the battery percentage, so the array is never
                    // empty and the insert below is attempted for every session.
                    if (coordinatesJsonArray.length() == 0) {
                        coordinatesJsonArray.put(777 + "," + 777 + "," + currentTime + "," + 100 + "," + 0 + "," + batteryPercentage);
                    }
                    // Example: last fix at 100000 and a run at 170000, past 160000, requests a
                    // fresh fix; the check is per session, so two sessions make two requests.
                    if (currentTimeStamp >  lastLocationFetchTimestamp + (60 * 1000L)) {
                        getCurrentLocation();
                    }
                    trackingDataObj.coordinates = coordinatesJsonArray.toString();
                    if (coordinatesJsonArray.length() > 0 || status.equals("STOPPED")) {
                        isDataSynced = true;
                        insertTrackingData(trackingDataObj, db);
                    }
                }
                db.close();
                mDbHelper.close();
                if (isDataSynced) {
                    startDataSyncService();
                }

                // Counts down from the session total once per expired session, so zero means every
                // session expired in this run.
                if (numberOfActiveTrackingSessions == 0) {
                    logMessage("Stopping location tracking service");
                    stopLocationTrackingService();
                }
            } else {
                // With no state rows the service stops without writing anything, and the queue
                // keeps whatever it holds.
                db.close();
                mDbHelper.close();
                stopLocationTrackingService();
            }
        }
    }

    private void startDataSyncService() {
        // Starts ForegroundService only when neither it nor InternetWaitingService has its static
        // running flag set.
        if (!ForegroundService.isServiceRunning && !InternetWaitingService.isServiceRunning) {
            Intent serviceIntent = new Intent(context, ForegroundService.class);
            context.startService(serviceIntent);
            logMessage("Starting sync data foreground service");
        } else {
            logMessage("Sync data service is already running");
        }
    }

    private String getCoordinateMetadataString(Location location, String provider) {
        // Seven comma-separated fields: latitude, longitude, time, accuracy, speed, provider,
        // battery, e.g. 12.5,77.1,1700000000000,8.0,0.0,gps,45.0.
        return location.getLatitude() + "," + location.getLongitude() + "," + location.getTime() + "," + location.getAccuracy() + "," + location.getSpeed() + "," + provider + "," + batteryPercentage;
    }

    /**
     * Clears the flag, removes the foreground notification, then asks the system to stop the
     * service, which leads to onDestroy.
     */
    private void stopLocationTrackingService() {
        LocationTrackingService.isServiceRunning = false;
        stopForeground(true);
        stopSelf();
    }

    /**
     * Every line goes out under one tag with a class prefix, so this service's output can be
     * filtered.
     */
    private void logMessage(String logMessage) {
        Log.d(TAG, "LocationTrackingService: " + logMessage);
    }
}
