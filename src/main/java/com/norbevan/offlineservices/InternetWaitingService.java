/*
 * Keeps an ongoing foreground notification up while the device is offline and checks for a network
 * every five seconds on a Timer thread. Once a network is active, it starts ForegroundService,
 * unless that service's static flag says it is already running. It passes the static accessToken
 * on through ForegroundService.ACCESS_TOKEN and then stops itself. The token is read only at that
 * handover, so it must be set before connectivity returns. onCreate must set context and channelId
 * before onStartCommand builds the notification.
 */
package com.norbevan.offlineservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

public class InternetWaitingService extends Service {

    private String channelId;

    private static final String NOTIFICATION_TITLE = "Data Sync Paused";
    private static final String NOTIFICATION_CONTENT_NO_INTERNET = "Waiting for internet";
    /**
     * Static so other code can check it without binding. Set in onStartCommand and cleared in
     * stop() and onDestroy().
     */
    public static Boolean isServiceRunning = false;
    public static String accessToken = "";

    private static final String TAG = "IONIC_PLUGIN";
    private static final int INTERNET_CHECK_POLLING_PERIOD = 5000; // in ms
    private Timer timer;
    private Context context;

    @Override
    public void onCreate() {
        // The inner TimerTask uses this to start the next service from the timer thread.
        this.context = this;
        super.onCreate();
        // The app name serves as both the channel id and the channel's visible name.
        channelId = getString(R.string.app_name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        isServiceRunning = true;
        startInternetWaitingService();
        // The intent is never read, so a restart by the system with a null intent still reaches
        // startInternetWaitingService.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startInternetWaitingService()
    {
        logMessage("startForegroundService: No network available. Waiting for connectivity");

        // Clock-derived id in 1..10000, e.g. 1700000012345 ms gives 2346; startForeground rejects 0.
        int notificationId = (int) (System.currentTimeMillis() % 10000) + 1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel with an id that already exists does not add a second channel, so
            // repeating this on each start is fine. The null sound keeps the high-importance
            // channel silent.
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelId);
            channel.setSound(null, null);
            nm.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this, channelId)
                    .setContentTitle(NOTIFICATION_TITLE)
                    .setContentText(NOTIFICATION_CONTENT_NO_INTERNET)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(getResources().getColor(R.color.notificationColor, getTheme()))
                    .setOngoing(true).build();

            // From Q onward, the data-sync foreground type is declared. Older versions use the
            // two-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
            else {
                startForeground(notificationId, notification);
            }

            nm.notify(notificationId, notification);
        }
        else {
            // Before O there are no channels, so this builder takes only the context. It uses the
            // app name as the title and the paused text as the body.
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(NOTIFICATION_TITLE)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true).build();
            startForeground(notificationId, notification);
        }

        // A repeated start replaces the earlier timer, so only one keeps checking.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first check runs 5000 ms after start and then every 5000 ms. run() therefore
        // executes on the Timer's thread, not the main thread.
        timer.schedule(new InternetListener(), INTERNET_CHECK_POLLING_PERIOD, INTERNET_CHECK_POLLING_PERIOD);
    }

    private boolean isNetworkConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any non-null active network counts as connected, even one that is not yet usable.
        return (cm.getActiveNetworkInfo() != null);
    }

    private class InternetListener extends TimerTask
    {
        @Override
        public void run() {
            if(isNetworkConnected()) {
                logMessage("Foreground service is running" + ForegroundService.isServiceRunning);
                // If ForegroundService already runs, nothing new is started, but this service
                // still stops below.
                if(!ForegroundService.isServiceRunning) {
                    logMessage("run: Starting norbevan file sync service");
                    // The start intent carries no extras, so the token travels through this static
                    // field and must be assigned before startService.
                    ForegroundService.ACCESS_TOKEN = accessToken;
                    Intent foregroundService = new Intent(context, ForegroundService.class);
                    context.startService(foregroundService);
                }
                // Cancelling from inside the task stops further runs. onDestroy cancels again,
                // which has no further effect.
                timer.cancel();
                stop();
            }
        }
    }

    void stop()
    {
        logMessage("Stopping internet waiting service");
        isServiceRunning = false;
        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        // Stopped from outside too: no further checks, and a later handover can start it again.
        isServiceRunning = false;
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null makes the service start-only, so clients cannot bind to it.
        return null;
    }

    private void logMessage(String msg) {
        Log.d(TAG, "InternetWaitingService: " + msg);
    }
}
