/*
 * Runs a started Android service that drains three local SQLite queues to a remote API in a fixed
 * order: offline form submissions, then stored files sent in base64 chunks, then location tracking
 * entries. Each phase walks an in-memory list by index. Callbacks on each request either call the
 * next step directly or schedule it on a shared Timer 5000 ms later, so the sync is one chain of
 * continuations rather than a loop. Attempt counters kept in the database decide whether an item
 * is retried, skipped or moved aside. If the network is gone, or items remain after the last
 * phase, it starts InternetWaitingService with the current token and stops itself; if nothing
 * remains it simply stops.
 */
package com.norbevan.offlineservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.arch.core.util.Function;
import androidx.core.app.NotificationCompat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the per-start state of the sync chain: the accessor built in onStartCommand, the Timer
 * created in startForegroundService and the context used to open SqlHandler connections. Most
 * database helpers open and close their own connection, while readTrackingData, insertTrackingData
 * and getUploadFailedTrackingIds work on the one passed in.
 */
public class ForegroundService extends Service {

    private static final String NOTIFICATION_TITLE = "Data Sync In Progress";
    private static final String NOTIFICATION_DESCRIPTION = "Service for Data offline sync";
    private static final String  TAG = "IONIC_PLUGIN";
    /**
     * Set by callers before the service is started; each onStartCommand reads it to build a new
     * NorbevanAccessor.
     */
    public static Boolean productionStage = true;
    /**
     * Static token passed on every accessor call; startInternetWaitingService copies it to
     * InternetWaitingService, so it must be set before this service starts.
     */
    public static String ACCESS_TOKEN = "";
    /**
     * Set true in onStartCommand and false only in stopForegroundService; onDestroy leaves it
     * unchanged. Being public and static, it can be read without an instance.
     */
    public static Boolean isServiceRunning = false;
    /**
     * Application name, used as both the notification channel id and its visible name on Android O
     * and later.
     */
    private String channelId;
    /**
     * Created in each startForegroundService; every retry task and the pause between submissions
     * are scheduled on it. java.util.Timer runs its tasks one at a time on a single background
     * thread.
     */
    private Timer timer;
    /**
     * Set to the service itself in onCreate and used for every SqlHandler and for starting
     * InternetWaitingService.
     */
    private Context context;
    private NorbevanAccessor norbevanAccessor;
    /**
     * Coordinate count at which getPendingTrackingData stops appending to a merged entry and opens
     * a new batch; the check happens before appending, so a batch can pass it.
     */
    private Integer MAX_BATCH_SIZE = 500;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported: the service only runs through startService, and a bind attempt
        // raises this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The channel id must be ready before onStartCommand builds the notification; onCreate
        // always runs before it.
        channelId = getString(R.string.app_name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isServiceRunning = true;
        logMessage("onStartCommand: Starting foreground service");
        // A fresh accessor per start picks up the current productionStage value, and every later
        // step of this run's chain uses this instance.
        norbevanAccessor = new NorbevanAccessor(productionStage);
        startForegroundService();
        // Returns the base Service result, which for current targets is START_STICKY, so the
        // system may recreate the service after killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try {
            // The timer only exists once startForegroundService has run, so the catch also absorbs
            // a null timer. Cancelling discards any scheduled retry task, which ends the chain.
            timer.cancel();
        }catch (Exception e){
            logMessage("Error while cancelling timer");
        }
        logMessage("ON_DESTROY ");
        super.onDestroy();
    }

    private void startForegroundService(){
        // Yields an id in 1–10000 taken from the clock, so notifications from separate starts
        // rarely share an id; startForeground rejects 0.
        int notificationId = (int) (System.currentTimeMillis()%10000) + 1;
        // Android O and later need a notification channel before startForeground; calling
        // createNotificationChannel again with the same id does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId,channelId, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(NOTIFICATION_DESCRIPTION);
            // Null sound keeps the high-importance channel silent.
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
            // An indeterminate progress bar plus the ongoing flag give a notification the user
            // cannot swipe away while the sync runs.
            Notification notification = new Notification.Builder(this,channelId)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(NOTIFICATION_TITLE)
                    .setProgress(20, 0, true)
                    .setColor(getResources().getColor(R.color.notificationColor, getTheme()))
                    .setOngoing(true).build();
            // From Android Q the service declares the data-sync foreground type; the type passed
            // must be one the manifest declares for this service.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                startForeground(notificationId, notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else{
                startForeground(notificationId, notification);
            }
        }
        else{
            // Before O there are no channels, so the compat builder is used without a channel id.
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(NOTIFICATION_TITLE)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true).build();
            startForeground(notificationId, notification);
        }

        // Must exist before any upload callback fires, since the first success or failure of a
        // submission schedules on it.
        timer = new Timer();

        // Without a network the sync is handed to InternetWaitingService and this service stops at
        // once; otherwise the chain starts with submissions, which lead to files and then tracking
        // data.
        if(!isNetworkConnected()){
            startInternetWaitingService();
        }
        else{
            logMessage("Starting submissions uploads");
            ArrayList<SubmissionModel> pendingSubmissions = getPendingSubmissions();
            offlineSubmitSubmissions(pendingSubmissions, 0);
        }
    }

    /**
     * Runs after the tracking phase finishes. Files count only below 50 attempts and tracking data
     * leaves out sessions with more than 10 failures, so items given up on do not trigger another
     * round. Anything remaining hands over to InternetWaitingService, which also stops this
     * service.
     */
    private void restartSyncIfPending(){
        ArrayList<SubmissionModel> pendingSubmissions = getPendingSubmissions();
        ArrayList<FileUploadMetaModel> pendingFiles = getPendingFiles();
        // This read rewrites TRACKING_DATA as it goes: eligible rows are deleted and reinserted
        // merged, so the check has side effects on the table.
        ArrayList<TrackingDataEntryModel> pendingData = getPendingTrackingData(false);
        if(pendingFiles.size() != 0 || pendingSubmissions.size() != 0 || pendingData.size() != 0){
            startInternetWaitingService();
        }
        else{
            stopForegroundService();
        }
    }

    /**
     * Continues the submission phase at the given index after the 5000 ms pause that follows each
     * successful submission.
     */
    private class UploadSubmissionTask extends TimerTask{
        ArrayList<SubmissionModel> pendingSubmissions;
        int index;
        UploadSubmissionTask(ArrayList<SubmissionModel> pendingSubmissions, int index){
            this.pendingSubmissions = pendingSubmissions;
            this.index = index;
        }
        public void run(){
            offlineSubmitSubmissions(pendingSubmissions, index);
        }
    }

    /**
     * Retry for a single file. It takes the sequence that the last confirmed chunk stored, then
     * runs fileUploadFailed, which counts the attempt and chooses between retrying and skipping.
     */
    private class FileUploadFailedTask extends TimerTask{
        FileUploadMetaModel fileMeta;
        ArrayList<FileUploadMetaModel> pendingFiles;
        int index;
        FileUploadFailedTask(FileUploadMetaModel fileMeta, ArrayList<FileUploadMetaModel> pendingFiles, int index){
            this.fileMeta = fileMeta;
            this.pendingFiles = pendingFiles;
            this.index = index;
        }
        public void run(){
            // Matches by file name; if the row is already gone, the in-memory sequence is kept.
            // Chunk successes only update the database, so without this refresh the retry would
            // start from the sequence read when the file was listed.
            for (FileUploadMetaModel storedMeta : getAllPendingFiles()) {
                if (fileMeta.fileName.equals(storedMeta.fileName)) {
                    fileMeta.uploadSequence = storedMeta.uploadSequence;
                }
            }
            fileUploadFailed(fileMeta.fileName, pendingFiles, index);
        }
    }

    /**
     * Retry for one tracking entry. The failure counter belongs to the tracking session, not the
     * row, so failures of different rows of one session add up.
     */
    private class TrackingDataUploadFailedTask extends TimerTask{
        String trackingId;
        ArrayList<TrackingDataEntryModel> pendingTrackingData;
        int index;
        TrackingDataUploadFailedTask(String trackingId, ArrayList<TrackingDataEntryModel> pendingTrackingData, int index){
            this.trackingId = trackingId;
            this.pendingTrackingData = pendingTrackingData;
            this.index = index;
        }
        public void run(){
            // Stores the raised count in FAILED_TRACKING_SESSIONS; a -1 from a write error is
            // below 10, so it leads to a plain retry of the same entry.
            int attempts = incrementTrackingUploadAttempts(trackingId);
            logMessage(trackingId+" "+attempts);
            if(isNetworkConnected()){
                // Ten attempts give up on this entry. getUploadFailedTrackingIds needs more than
                // 10, so a session at exactly 10 is not yet excluded and its later entries stay in
                // the remaining list.
                if(attempts >= 10) {
                    logMessage("Failed to upload tracking Data. Tracking Id = " + trackingId);
                    SqlHandler sqlHandler = new SqlHandler(context);
                    SQLiteDatabase db = sqlHandler.getReadableDatabase();
                    ArrayList<String> failedTrackingSessionsIds = getUploadFailedTrackingIds(db);
                    ArrayList<TrackingDataEntryModel> pendingRemainingTrackingData = new ArrayList<>();
                    // Starts after the failed index and drops every entry whose session is already
                    // past the failure limit.
                    for (int i = index + 1; i < pendingTrackingData.size(); i++) {
                        if (!failedTrackingSessionsIds.contains(pendingTrackingData.get(i).trackingId)) {
                            pendingRemainingTrackingData.add(pendingTrackingData.get(i));
                        }
                    }
                    db.close();
                    sqlHandler.close();
                    // The shortened list is indexed from 0 again; the failed entry stays in
                    // TRACKING_DATA and is picked up by the next run's file phase, which reads all
                    // entries.
                    startLocationDataSync(pendingRemainingTrackingData, 0);
                } else {
                    startLocationDataSync(pendingTrackingData, index);
                }
            }
            else{
                // Without network the failed entry stays in TRACKING_DATA and the whole sync is
                // handed over.
                startInternetWaitingService();
            }
        }
    }

    /**
     * Retry for a submission. The attempt count is raised in memory and in OFFLINE_SUBMISSIONS,
     * and getPendingSubmissions reads it back, so counts carry over between runs.
     */
    private class SubmissionUploadFailedTask extends TimerTask{
        SubmissionModel submission;
        ArrayList<SubmissionModel> pendingSubmissions;
        int index;
        SubmissionUploadFailedTask(SubmissionModel submission, ArrayList<SubmissionModel> pendingSubmissions, int index){
            this.submission = submission;
            this.pendingSubmissions = pendingSubmissions;
            this.index = index;
        }
        public void run(){
            submission.uploadAttempts += 1;
            updateSubmissionCount(submission);
            // Stores the same object back in the list so a retry at this index sees the raised
            // count.
            pendingSubmissions.set(index, submission);
            if(isNetworkConnected()) {
                // E.g. a stored count of 19 becomes 20 here: payload and metadata are copied to
                // FAILED_SUBMISSIONS, the row is deleted and the chain moves to the next index.
                // Below 20 the same index is tried again.
                if(submission.uploadAttempts >= 20){
                    logMessage("Failed to upload submission. Adding to failed "+ submission);
                    addSubmissionToFailed(submission);
                    deleteSubmissionFromDb(submission._id);
                    offlineSubmitSubmissions(pendingSubmissions, index + 1);
                } else {
                    offlineSubmitSubmissions(pendingSubmissions, index);
                }
            } else{
                startInternetWaitingService();
            }
        }
    }

    /**
     * Submits the entry at index and schedules the next step on the timer. An index past the end,
     * an empty list included, ends the phase and starts files from every FILE_UPLOAD_META row,
     * with no attempt filter.
     */
    void offlineSubmitSubmissions(ArrayList<SubmissionModel> pendingSubmissions, int index) {
        if(index >= pendingSubmissions.size()){
            logMessage("Finished uploading submissions" );
            ArrayList<FileUploadMetaModel> pendingFiles = getAllPendingFiles();
            logMessage("Starting file uploads");
            uploadFiles(pendingFiles, 0);
            return;
        }
        SubmissionModel submission = pendingSubmissions.get(index);
        norbevanAccessor.saveSubmission(submission.payload, ACCESS_TOKEN, submission.metadata, context, new Function<String, String>() {
            @Override
            public String apply(String response) {
                // The row is removed once the server accepts it; the next submission starts 5000
                // ms later on the timer thread.
                deleteSubmissionFromDb(submission._id);
                timer.schedule(new UploadSubmissionTask(pendingSubmissions, index+1), 5000);
                return null;
            }
        }, new Function<String, String>() {
            @Override
            public String apply(String response) {
                logMessage("Error while uploading submission "+response);
                timer.schedule(new SubmissionUploadFailedTask(submission, pendingSubmissions, index), 5000);
                return null;
            }
        });
    }

    /**
     * Uploads the file at index: the whole file is read into memory, base64 encoded and sent in
     * chunks starting from its stored uploadSequence. A null uploadId first asks the server for a
     * new upload and stores the id; a stored id resumes the earlier upload. Past the end,
     * TRACKING_DATA is merged and the tracking phase begins.
     */
    void uploadFiles(ArrayList<FileUploadMetaModel> pendingFiles, int index){
        try{
            if(index >= pendingFiles.size()){
                logMessage("Finished uploading files");
                // allEntries true includes sessions already past the failure limit, so every
                // tracking row gets another attempt in each run.
                ArrayList<TrackingDataEntryModel> pendingData = getPendingTrackingData(true);
                logMessage("Starting tracking data uploads");
                startLocationDataSync(pendingData, 0);
                return;
            }
            FileUploadMetaModel fileMeta = pendingFiles.get(index);
            String b64String;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Files sit directly under the app's internal files directory, addressed by their
                // stored name.
                byte[] fileBytes = Files.readAllBytes(Paths.get(getFilesDir() +"/"+ fileMeta.fileName));
                // Base64.DEFAULT wraps its output with line breaks, so the length sent to the
                // server and the chunk boundaries count those characters too.
                b64String = Base64.encodeToString(fileBytes, Base64.DEFAULT);
            }
            else{
                File file = new File(getFilesDir()+"/"+fileMeta.fileName);
                // The file length is cast to int for the buffer; readFully fills it exactly or
                // throws EOFException, an IOException handled below.
                byte[] fileBytes = new byte[(int) file.length()];
                DataInputStream dis = new DataInputStream(new FileInputStream(file));
                dis.readFully(fileBytes);
                dis.close();
                b64String = Base64.encodeToString(fileBytes, Base64.DEFAULT);
            }


            // Chunk sizes count base64 characters, not file bytes. E.g. a 120000-character string
            // with the 50000 size gives chunks of 50000, 50000 and 20000.
            int chunkSize = fileMeta.fileType.equals("video/mp4") ? 150000 : 50000;
            ArrayList<String> b64Chunks = splitStringEvery(b64String, chunkSize);
            logMessage("startUpload: "+fileMeta.fileName+" numberOfChunks: "+b64Chunks.size()+"uploadId "+fileMeta.uploadId+" startingChunkIndex "+fileMeta.uploadSequence);
            // A null uploadId means the server has not yet issued an id for this file.
            if(fileMeta.uploadId == null){
                norbevanAccessor.startFileUpload(fileMeta.fileName, b64String.length(), chunkSize, fileMeta.fileType, ACCESS_TOKEN, fileMeta.workplaceId, fileMeta.dataCenterRegion, new Function<String, String>() {
                    @Override
                    public String apply(String response) {
                        try{
                            JSONObject responseObj = new JSONObject(response);
                            String uploadId = responseObj.getString("uploadId");
                            fileMeta.uploadId = uploadId;
                            // A new upload id resets the attempt count, so earlier failures do not
                            // count against the new upload.
                            fileMeta.uploadAttempts = 0;
                            // Succeeds unless the write throws or returns -1; an update that
                            // matches 0 rows still counts as success.
                            if(updateUploadMetaData(fileMeta.fileName, fileMeta.uploadId, fileMeta.uploadAttempts, fileMeta.uploadSequence, null, null, false)){
                                logMessage("Upload Id generated by server : " + uploadId);
                                // Starts at the stored uploadSequence, the index after the last
                                // chunk confirmed for this file.
                                uploadChunks(b64Chunks, fileMeta.uploadId, fileMeta.uploadSequence, fileMeta.fileName, fileMeta.workplaceId, fileMeta.dataCenterRegion, new Function<Boolean, Boolean>() {
                                    @Override
                                    public Boolean apply(Boolean isSuccess) {
                                        if (isSuccess) {
                                            uploadFiles(pendingFiles, index + 1);
                                        } else {
                                            logMessage("Error occured when updating file ref db "+fileMeta.fileName);
                                            timer.schedule(new FileUploadFailedTask(fileMeta, pendingFiles, index), 5000);
                                        }
                                        return null;
                                    }
                                }, new Function<String, String>() {
                                    @Override
                                    public String apply(String response) {
                                        logMessage("Error occured uploading chunk "+fileMeta.fileName);
                                        timer.schedule(new FileUploadFailedTask(fileMeta, pendingFiles, index), 5000);
                                        return null;
                                    }
                                });
                            }
                            else{
                                throw new Exception("filename not found in db " + fileMeta.fileName);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            timer.schedule(new FileUploadFailedTask(fileMeta, pendingFiles, index), 5000);
                        }
                        return null;
                    }
                }, new Function<String, String>() {
                    @Override
                    public String apply(String response) {
                        logMessage("Failed to get uploadId"+response);
                        timer.schedule(new FileUploadFailedTask(fileMeta, pendingFiles, index), 5000);
                        return null;
                    }
                });
            } else {
                // Resuming an upload: goes straight to chunking with the stored id and sequence.
                uploadChunks(b64Chunks, fileMeta.uploadId, fileMeta.uploadSequence, fileMeta.fileName, fileMeta.workplaceId, fileMeta.dataCenterRegion, new Function<Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean isSuccess) {
                        uploadFiles(pendingFiles, index + 1);
                        return null;
                    }
                }, new Function<String, String>() {
                    @Override
                    public String apply(String response) {
                        timer.schedule(new FileUploadFailedTask(fileMeta, pendingFiles, index), 5000);
                        return null;
                    }
                });
            }

        } catch (IOException e) {
            // Reading failures, a missing file included, also count as an attempt; after more than
            // 50 the file is skipped.
            timer.schedule(new FileUploadFailedTask(pendingFiles.get(index), pendingFiles, index), 5000);
            e.printStackTrace();
        }
    }

    /**
     * Sends chunks one by one from chunkIndex, recursing through the success callback. Once the
     * index passes the last chunk, the metadata row and the local file are deleted and
     * onAllChunksUploaded receives true whether or not those deletes worked. An empty chunk list
     * finishes at once.
     */
    void uploadChunks(ArrayList<String> b64Chunks, String uploadId, int chunkIndex, String fileName, String workplaceId, String region, Function<Boolean, Boolean> onAllChunksUploaded, Function<String, String> onChunkUploadFailed){
        if(chunkIndex >= b64Chunks.size()){
            boolean deleted = false;
            // False comes only from an exception in the delete; an absent row still yields true.
            if(!deleteUploadMetaDataEntry(fileName)){
                logMessage("uploadChunks: Failed to delete file reference from db. Unable to find reference "+fileName);
            }
            else{
                logMessage("uploadChunks: Deleted file ref from db "+fileName);
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    // deleteIfExists returns false when no file is there, which leads to the
                    // not-found log below.
                    deleted = Files.deleteIfExists(Paths.get(getFilesDir() +"/"+ fileName));
                } else {
                    File file = new File(getFilesDir()+"/"+fileName);
                    if(file.exists()){
                        deleted = file.delete();
                    }
                }
            }catch(IOException e){
                logMessage("uploadChunks:  IOException deleting file from internal storage "+fileName);
                e.printStackTrace();
            }

            if(deleted){
                logMessage("uploadChunks: Deleted file from internal storage"+fileName);
            }
            else{
                logMessage("uploadChunks: Failed to delete file from internal storage. File not found "+fileName);
            }

            onAllChunksUploaded.apply(true);
            return;
        }
        uploadChunk(b64Chunks.get(chunkIndex), uploadId, chunkIndex, fileName, workplaceId, region, new Function<String, String>() {
            @Override
            public String apply(String response) {
                logMessage("apply: chunk upload complete");
                // The next chunk starts only after the previous one and its stored sequence are
                // confirmed, so chunks reach the server in order.
                uploadChunks(b64Chunks, uploadId, chunkIndex+1, fileName, workplaceId, region, onAllChunksUploaded, onChunkUploadFailed);
                return null;
            }
        }, new Function<String, String>() {
            @Override
            public String apply(String response) {
                onChunkUploadFailed.apply(response);
                return null;
            }
        });
    }

    /**
     * Sends one chunk as part number partNumber, then stores partNumber + 1 as UPLOAD_SEQUENCE and
     * resets UPLOAD_ATTEMPTS to 0. A later retry therefore starts with the next chunk, and the
     * 50-attempt limit counts only failures since the last confirmed chunk. E.g. after part 3
     * succeeds the row holds sequence 4.
     */
    void uploadChunk(String base64Chunk, String uploadId, int partNumber, String fileName, String workplaceId, String region, Function<String, String> onSuccess, Function<String, String> onFailure){
        logMessage("uploadChunk: uploading chunk "+partNumber+" of uploadId: "+uploadId);
        norbevanAccessor.uploadChunk(base64Chunk, uploadId, partNumber, ACCESS_TOKEN, workplaceId, region, new Function<String, String>() {
            @Override
            public String apply(String response) {
                logMessage("response for chunk upload: "+response);
                logMessage("apply: updating partNumber "+fileName+" "+ partNumber);
                // A failed metadata write goes to onFailure, and the retry resumes from whatever
                // sequence is stored.
                if(updateUploadMetaData(fileName, null, 0, partNumber+1, null, null, false)){
                    onSuccess.apply(response);
                }
                else{
                    logMessage("apply: Failed to update metadata");
                    onFailure.apply(response);
                }
                return null;
            }
        }, new Function<String, String>() {
            @Override
            public String apply(String response) {
                Log.e(TAG, "apply: Failed to upload chunk uploadID: "+uploadId+" partNumber: "+partNumber);
                onFailure.apply(response);
                return null;
            }
        });
    }

    /**
     * Sends tracking entries one at a time from index. Success deletes the row and the session's
     * failure record, then moves on without a pause; failure waits 5000 ms in
     * TrackingDataUploadFailedTask. Past the end it checks for leftovers through
     * restartSyncIfPending.
     */
    void startLocationDataSync(ArrayList<TrackingDataEntryModel> pendingTrackingData, int index){
        if(index >= pendingTrackingData.size()){
            logMessage("Finished uploading tracking data ");
            restartSyncIfPending();
            return;
        }
        TrackingDataEntryModel trackingData =  pendingTrackingData.get(index);
        logMessage("Sending data to api "+trackingData.trackingId +" "+ trackingData.status+" "+trackingData.coordinates+" "+isServiceRunning);
        norbevanAccessor.updateTrackingData(trackingData, ACCESS_TOKEN, new Function<String, String>() {
            @Override
            public String apply(String response) {
                deleteTrackingDataFromDb(trackingData._id);
                // Clearing the session's failure record resets its attempt count, so after one
                // success the session's other entries start counting from zero.
                deleteFailedTrackingSessionFromDb(trackingData.trackingId);
                startLocationDataSync(pendingTrackingData, index+1);
                return null;
            }
        }, new Function<String, String>() {
            @Override
            public String apply(String response) {
                logMessage("Error while uploading tracking data"+response);
                timer.schedule(new TrackingDataUploadFailedTask(trackingData.trackingId, pendingTrackingData, index), 5000);
                return null;
            }
        });
    }

    /**
     * Hands the sync over: starts InternetWaitingService with the current token unless its flag
     * says it already runs, then stops this service in either case. Every path that finds no
     * network ends here.
     */
    private void startInternetWaitingService(){
        logMessage("Internet waiting service is running " + InternetWaitingService.isServiceRunning);
        if(!InternetWaitingService.isServiceRunning){
            // Static hand-off; assigned before startService so the other service reads the current
            // token.
            InternetWaitingService.accessToken = ACCESS_TOKEN;
            Intent intent = new Intent(context, InternetWaitingService.class);
            context.startService(intent);
        }
        stopForegroundService();
    }

    /**
     * Counts one more attempt for the file in FILE_UPLOAD_META and chooses the next step. E.g. 50
     * stored attempts become 51, which is above 50, so the next index runs; a -1 from a failed
     * count is not above 50 and retries the same index.
     */
    String fileUploadFailed(String fileName, ArrayList<FileUploadMetaModel> pendingFiles, int index){
        int uploadAttempts = incrementUploadAttempts(fileName);
        if(!isNetworkConnected()) {
            startInternetWaitingService();
        } else {
            if(uploadAttempts > 50){
                uploadFiles(pendingFiles, index+1);
            } else {
                logMessage("Reattempting upload filename "+fileName+", uploadAttempts: " + uploadAttempts);
                uploadFiles(pendingFiles, index);
            }
        }
        return null;
    }

    /**
     * Removes the notification (the true argument) and stops the service, whose onDestroy then
     * cancels the timer.
     */
    private void stopForegroundService(){
        logMessage("Stopping foreground service");
        isServiceRunning = false;
        stopForeground(true);
        stopSelf();
        logMessage("Foreground running after stop " + isServiceRunning);
    }

    /**
     * Counts any active network as connected, without checking that it reaches the internet.
     */
    private boolean isNetworkConnected(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Lists FILE_UPLOAD_META rows with fewer than 50 attempts; only restartSyncIfPending uses it,
     * to decide whether another round is needed.
     */
    private ArrayList<FileUploadMetaModel> getPendingFiles(){
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getReadableDatabase();
        String selection = "UPLOAD_ATTEMPTS < ?";
        String[] selectionArgs = {Integer.toString(50)};
        Cursor cursor = db.query("FILE_UPLOAD_META", null,selection, selectionArgs,null,null,null);
        ArrayList<FileUploadMetaModel> filesMeta = new ArrayList<FileUploadMetaModel>();
        while(cursor.moveToNext()){
            FileUploadMetaModel fileUploadMeta = new FileUploadMetaModel();
            fileUploadMeta.fileName = cursor.getString(cursor.getColumnIndexOrThrow("FILE_NAME"));
            fileUploadMeta.uploadAttempts = cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_ATTEMPTS"));
            fileUploadMeta.uploadId = cursor.getString(cursor.getColumnIndexOrThrow("UPLOAD_ID"));
            fileUploadMeta.uploadSequence = cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_SEQUENCE"));
            fileUploadMeta.userId = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"));
            fileUploadMeta.fileType = cursor.getString(cursor.getColumnIndexOrThrow("FILE_TYPE"));
            fileUploadMeta.workplaceId = cursor.getString(cursor.getColumnIndexOrThrow("WORKPLACE_ID"));
            fileUploadMeta.dataCenterRegion = cursor.getString(cursor.getColumnIndexOrThrow("DATA_CENTER_REGION"));
            filesMeta.add(fileUploadMeta);
        }
        cursor.close();
        db.close();
        sqlHandler.close();
        return filesMeta;
    }

    /**
     * Same mapping as getPendingFiles but without the attempt filter; it starts the file phase and
     * supplies fresh uploadSequence values to FileUploadFailedTask.
     */
    private ArrayList<FileUploadMetaModel> getAllPendingFiles(){
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getReadableDatabase();
        Cursor cursor = db.query("FILE_UPLOAD_META", null,null, null,null,null,null);
        ArrayList<FileUploadMetaModel> filesMeta = new ArrayList<FileUploadMetaModel>();
        while(cursor.moveToNext()){
            FileUploadMetaModel fileUploadMeta = new FileUploadMetaModel();
            fileUploadMeta.fileName = cursor.getString(cursor.getColumnIndexOrThrow("FILE_NAME"));
            fileUploadMeta.uploadAttempts = cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_ATTEMPTS"));
            fileUploadMeta.uploadId = cursor.getString(cursor.getColumnIndexOrThrow("UPLOAD_ID"));
            fileUploadMeta.uploadSequence = cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_SEQUENCE"));
            fileUploadMeta.userId = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"));
            fileUploadMeta.fileType = cursor.getString(cursor.getColumnIndexOrThrow("FILE_TYPE"));
            fileUploadMeta.workplaceId = cursor.getString(cursor.getColumnIndexOrThrow("WORKPLACE_ID"));
            fileUploadMeta.dataCenterRegion = cursor.getString(cursor.getColumnIndexOrThrow("DATA_CENTER_REGION"));
            filesMeta.add(fileUploadMeta);
        }
        cursor.close();
        db.close();
        sqlHandler.close();
        return filesMeta;
    }

     /**
      * Loads every OFFLINE_SUBMISSIONS row. If NUMBER_OF_ATTEMPTS or META_DATA is not a column,
      * getColumnIndexOrThrow throws, and both fall back to 0 and an empty string even when only
      * one is missing.
      */
     private ArrayList<SubmissionModel> getPendingSubmissions(){
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getReadableDatabase();
        Cursor cursor = db.query("OFFLINE_SUBMISSIONS", null,null, null,null,null,null);
        ArrayList<SubmissionModel> submissions = new ArrayList<SubmissionModel>();
        while(cursor.moveToNext()){
            SubmissionModel submissionModel = new SubmissionModel();
            submissionModel.payload = cursor.getString(cursor.getColumnIndexOrThrow("PAYLOAD"));
            submissionModel._id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            try {
                submissionModel.uploadAttempts = cursor.getInt(cursor.getColumnIndexOrThrow("NUMBER_OF_ATTEMPTS"));
                submissionModel.metadata = cursor.getString(cursor.getColumnIndexOrThrow("META_DATA"));
            }
            catch (IllegalArgumentException e){
                submissionModel.uploadAttempts = 0;
                submissionModel.metadata = "";
            }
            submissions.add(submissionModel);
        }
        cursor.close();
        db.close();
        sqlHandler.close();
        return submissions;
    }

    /**
     * Cuts s into consecutive pieces of interval characters with a shorter last piece: "abcdefg"
     * by 3 gives "abc", "def", "g". An empty string gives an empty list; interval must be
     * positive, since 0 would never advance i.
     */
    public ArrayList<String> splitStringEvery(String s, int interval) {
        ArrayList<String> array = new ArrayList<>();
        int lastIndex = s.length();
        for(int i=0; i<lastIndex; i+=interval){
            array.add(s.substring(i, Math.min(lastIndex, i+interval)));
        }
        return array;
    }

    /**
     * Writes only NUMBER_OF_ATTEMPTS for the row with this _id and returns false when the write
     * throws. The caller ignores the result, so the in-memory count rises either way.
     */
    private boolean updateSubmissionCount(SubmissionModel submission){
        try {
            SqlHandler sqlHandlerObject = new SqlHandler(context);
            SQLiteDatabase db = sqlHandlerObject.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("NUMBER_OF_ATTEMPTS", submission.uploadAttempts);
            String selection = "_id = ?";
            String[] selectionArgs = {Integer.toString(submission._id, 10)};
            long updatedRows = db.update(
                    "OFFLINE_SUBMISSIONS",
                    values,
                    selection,
                    selectionArgs);
            sqlHandlerObject.close();
            db.close();
            return updatedRows != -1;
        }
        catch (Exception e){
            logMessage("Error while updating submission " + e.getMessage());
            return false;
        }
    }

    /**
     * Updates the FILE_UPLOAD_META row for fileName. A null argument leaves its column unchanged
     * unless isFailed is true; then all five columns are written, nulls included. Callers here
     * always pass at least one non-null value, since SQLiteDatabase.update rejects empty values
     * with an exception, which would give false.
     */
    private boolean updateUploadMetaData(String fileName, String uploadId, Integer uploadAttempts, Integer uploadSequence, String userId, String fileType, boolean isFailed){
        try {
            SqlHandler sqlHandlerObject = new SqlHandler(context);
            SQLiteDatabase db = sqlHandlerObject.getWritableDatabase();
            ContentValues values = new ContentValues();
            if(uploadAttempts != null || isFailed){
                values.put("UPLOAD_ATTEMPTS", uploadAttempts);
            }
            if(uploadSequence != null || isFailed){
                values.put("UPLOAD_SEQUENCE", uploadSequence);
            }
            if(userId != null || isFailed){
                values.put("USER_ID", userId);
            }
            if(fileType != null || isFailed){
                values.put("FILE_TYPE", fileType);
            }
            if(uploadId != null || isFailed){
                values.put("UPLOAD_ID", uploadId);
            }
            String selection = "FILE_NAME = ?";
            String[] selectionArgs = {fileName};
            long updatedRows = db.update(
                    "FILE_UPLOAD_META",
                    values,
                    selection,
                    selectionArgs);
            sqlHandlerObject.close();
            db.close();
            return updatedRows != -1;
        }
        catch (Exception e){
            logMessage("Error while updating file upload metadata " + e.getMessage());
            return false;
        }
    }

    /**
     * Upserts the session's row in FAILED_TRACKING_SESSIONS: an existing count n becomes n + 1 (3
     * becomes 4), and a new row starts at 1. Returns the new count, or -1 when the write returns
     * -1 or anything throws.
     */
    private int incrementTrackingUploadAttempts(String trackingId){
        try {
            SqlHandler sqlHandlerObject = new SqlHandler(context);
            SQLiteDatabase db = sqlHandlerObject.getReadableDatabase();
            String selection = "TRACKING_ID = ?";
            String[] selectionArgs = {trackingId};
            int uploadAttempts = 1;
            Cursor cursor = db.query("FAILED_TRACKING_SESSIONS", null, selection, selectionArgs,null,null,null);
            long newRowId;
            ContentValues values = new ContentValues();
            if(cursor.moveToNext()) {
                uploadAttempts += cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_ATTEMPTS"));
                values.put("UPLOAD_ATTEMPTS", uploadAttempts);
                newRowId = db.update("FAILED_TRACKING_SESSIONS", values, selection, selectionArgs);
            }
            else{
                values.put("TRACKING_ID", trackingId);
                values.put("UPLOAD_ATTEMPTS", 1);
                newRowId = db.insert("FAILED_TRACKING_SESSIONS", null, values);
            }
            if(newRowId == -1){
                uploadAttempts = -1;
            }
            cursor.close();
            db.close();
            sqlHandlerObject.close();
            return uploadAttempts;
        }
        catch (Exception e){
            logMessage("Error while incrementing upload attempts " + e.getMessage());
            return -1;
        }
    }

    /**
     * Reads UPLOAD_ATTEMPTS for the file, closes this connection, then writes the count plus one
     * through updateUploadMetaData. Returns -1 when no row matches or the write fails.
     */
    private int incrementUploadAttempts(String fileName){
        try {
            SqlHandler sqlHandlerObject = new SqlHandler(context);
            SQLiteDatabase db = sqlHandlerObject.getReadableDatabase();
            String selection = "FILE_NAME = ?";
            String[] selectionArgs = {fileName};
            Cursor cursor = db.query("FILE_UPLOAD_META", null, selection, selectionArgs,null,null,null);

            if(cursor.moveToNext()) {
                int uploadAttempts = cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_ATTEMPTS"));
                cursor.close();
                sqlHandlerObject.close();
                db.close();
                uploadAttempts += 1;
                if(updateUploadMetaData(fileName, null, uploadAttempts, null, null, null, false)){
                    return uploadAttempts;
                }
            }
            else{
                sqlHandlerObject.close();
                db.close();
                cursor.close();
            }
            return -1;
        }
        catch (Exception e){
            logMessage("Error while incrementing upload attemtps " + e.getMessage());
            return -1;
        }

    }

    /**
     * Deletes the row for fileName; delete returns a row count, so only an exception gives false.
     */
    private boolean deleteUploadMetaDataEntry(String fileName){
        try {
            logMessage("Deleting metadata for " + fileName);
            SqlHandler sqlHandlerObject = new SqlHandler(context);
            SQLiteDatabase db = sqlHandlerObject.getWritableDatabase();
            String selection = "FILE_NAME = ?";
            String[] selectionArgs = {fileName};
            long deletedRows = db.delete("FILE_UPLOAD_META", selection, selectionArgs);
            sqlHandlerObject.close();
            db.close();
            return deletedRows != -1;
        }
        catch (Exception e){
            logMessage("Error while delting upload metadata entry for filename " + fileName +" " + e.getMessage());
            return false;
        }
    }

    /**
     * Removes one OFFLINE_SUBMISSIONS row by its local id; false only when the delete throws, and
     * callers ignore the result.
     */
    private boolean deleteSubmissionFromDb(int _id){
        try {
            logMessage("Deleting submission local_id " + _id);
            SqlHandler sqlHandlerObject = new SqlHandler(context);
            SQLiteDatabase db = sqlHandlerObject.getWritableDatabase();
            String selection = "_id = ?";
            String[] selectionArgs = {_id + ""};
            long deletedRows = db.delete("OFFLINE_SUBMISSIONS", selection, selectionArgs);
            sqlHandlerObject.close();
            db.close();
            return deletedRows != -1;
        }
        catch (Exception e){
            logMessage("Error while deleting submission from db with id " + _id+" " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies payload and metadata into FAILED_SUBMISSIONS; the local id and attempt count are not
     * kept. The caller ignores the result and deletes the original row either way.
     */
    private boolean addSubmissionToFailed(SubmissionModel submission){
        try {
            logMessage("Adding submission to failed");
            SqlHandler sqlHandlerObject = new SqlHandler(context);
            SQLiteDatabase db = sqlHandlerObject.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("PAYLOAD", submission.payload);
            values.put("META_DATA", submission.metadata);
            long newRowId = db.insert("FAILED_SUBMISSIONS", null, values);
            sqlHandlerObject.close();
            db.close();
            return newRowId != -1;
        }
        catch (Exception e){
            logMessage("Error while adding submission to failed db with id " + submission._id+" " + e.getMessage());
            return false;
        }
    }

    /**
     * Compacts TRACKING_DATA before upload: reads the eligible rows, deletes each one, merges
     * entries with the same tracking id and status into coordinate batches, sorts them, reinserts
     * them and reads them back. The read-back gives the caller rows with their new _id values,
     * which startLocationDataSync deletes after each successful send. With allEntries false,
     * sessions with more than 10 failures are neither read nor touched.
     */
    private ArrayList<TrackingDataEntryModel> getPendingTrackingData(boolean allEntries){
        ArrayList<TrackingDataEntryModel> sortedCombinedData;
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getReadableDatabase();
        ArrayList<TrackingDataEntryModel> apiSentData = readTrackingData(db, allEntries);
        ArrayList<TrackingDataEntryModel> combinedData = new ArrayList<TrackingDataEntryModel>();
        HashMap<String, TrackingDataEntryModel> filteredCombinedData = new HashMap<String,TrackingDataEntryModel>();
        HashMap<String, Integer> batchCountMap = new HashMap<String,Integer>();
        for (TrackingDataEntryModel trackingDataEntry : apiSentData) {
            deleteTrackingDataFromDb(trackingDataEntry._id);
            // Batch key is trackingId_status_n, where n is the pair's current batch number in
            // batchCountMap. The first entry for a pair opens batch 0; later entries append to the
            // open batch.
            if(batchCountMap.containsKey(trackingDataEntry.trackingId +"_"+ trackingDataEntry.status) && filteredCombinedData.containsKey(trackingDataEntry.trackingId +"_"+ trackingDataEntry.status +"_"+batchCountMap.get(trackingDataEntry.trackingId +"_"+ trackingDataEntry.status))){
                try {
                    // A merged entry keeps the first entry's fields, such as _id, appId and
                    // fieldId; only its coordinates grow.
                    TrackingDataEntryModel combinedTrackingDataEntry = filteredCombinedData.get(trackingDataEntry.trackingId + "_" + trackingDataEntry.status + "_" + batchCountMap.get(trackingDataEntry.trackingId + "_" + trackingDataEntry.status));
                    combinedTrackingDataEntry.status = trackingDataEntry.status;
                    JSONArray combinedTrackingDataCoordinates = new JSONArray(combinedTrackingDataEntry.coordinates);
                    // The size check is on the batch before appending, so a batch can go past the
                    // limit: 480 coordinates plus an entry of 100 give 580, and the next entry
                    // then opens batch 1.
                    if(combinedTrackingDataCoordinates.length() <= this.MAX_BATCH_SIZE){
                        JSONArray coordinates = new JSONArray(trackingDataEntry.coordinates);
                        for(int i=0;i<coordinates.length(); i++){
                            combinedTrackingDataCoordinates.put(coordinates.get(i));
                        }
                        combinedTrackingDataEntry.coordinates = combinedTrackingDataCoordinates.toString();
                        filteredCombinedData.put(trackingDataEntry.trackingId +"_"+ trackingDataEntry.status + "_" + batchCountMap.get(trackingDataEntry.trackingId +"_"+ trackingDataEntry.status), combinedTrackingDataEntry);
                    }
                    else{
                        // A full batch is left as is and this entry, unchanged, becomes batch n +
                        // 1.
                        batchCountMap.put(trackingDataEntry.trackingId +"_"+ trackingDataEntry.status, batchCountMap.get(trackingDataEntry.trackingId +"_"+ trackingDataEntry.status) + 1);
                        filteredCombinedData.put(trackingDataEntry.trackingId +"_"+ trackingDataEntry.status+ "_" +batchCountMap.get(trackingDataEntry.trackingId +"_"+ trackingDataEntry.status), trackingDataEntry);
                    }
                }
                catch (JSONException e){
                    logMessage(e.toString());
                    e.printStackTrace();
                }
            }
            else{
                batchCountMap.put(trackingDataEntry.trackingId +"_"+ trackingDataEntry.status, 0);
                filteredCombinedData.put(trackingDataEntry.trackingId+"_"+ trackingDataEntry.status+"_0",trackingDataEntry);
            }
        }
        // HashMap order is arbitrary, hence the explicit sort that follows.
        for (Map.Entry<String, TrackingDataEntryModel> entry : filteredCombinedData.entrySet()) {
            combinedData.add(entry.getValue());
        }
        // Orders by trackingId plus a status rank, STARTED 0, TRACKING 1, STOP_REQUESTED 2 and
        // anything else 3, compared as strings, so "t1_0" sorts before "t1_1". Two TRACKING
        // batches of one session compare the third comma-separated field of their first
        // coordinate, also as a string. Any exception falls back to comparing tracking ids alone.
        Collections.sort(combinedData, new Comparator<TrackingDataEntryModel>() {
            private static final String KEY_NAME = "createdAt";
            @Override
            public int compare(TrackingDataEntryModel a, TrackingDataEntryModel b) {
                String valA;
                String valB;

                try {
                    valA = a.trackingId +"_" + (a.status.equals("STARTED") ? "0" : a.status.equals("TRACKING") ? "1":a.status.equals("STOP_REQUESTED") ? "2": "3");
                    valB = b.trackingId +"_"+ (b.status.equals("STARTED") ? "0" : b.status.equals("TRACKING") ? "1":b.status.equals("STOP_REQUESTED") ? "2": "3");
                    try {
                        if(valA.equals(valB) && a.status.equals("TRACKING")){
                            JSONArray coordinates = new JSONArray(a.coordinates);
                            // A limit of -1 keeps empty trailing fields; a coordinate with fewer
                            // than three fields throws here and lands in the fallback comparison.
                            String timeofA = coordinates.getString(0).split(",", -1)[2];
                            JSONArray coordinatesB = new JSONArray(b.coordinates);
                            String timeofB = coordinatesB.getString(0).split(",", -1)[2];
                            return (timeofA.compareTo(timeofB));
                        }
                        else{
                            return (valA.compareTo(valB));
                        }
                    }
                    catch (Exception e) {
                        logMessage("Error in comparator" +e.getMessage());
                    }
                } catch (Exception e) {
                    logMessage("Error big"+e.getMessage());
                }
                return a.trackingId.compareTo(b.trackingId);
            }
        });

        // Inserts in sorted order on the shared connection; insertTrackingData logs and skips a
        // row on error.
        for(TrackingDataEntryModel combinedDataForTracking : combinedData){
            insertTrackingData(combinedDataForTracking, db);
        }
        // Read back with the same filter as the first read, so the returned models carry the ids
        // of the reinserted rows.
        sortedCombinedData = readTrackingData(db, allEntries);
        logMessage("THIS IS COMBINED SORTED DATA :" + sortedCombinedData.toString());
        db.close();
        sqlHandler.close();
        return sortedCombinedData;
    }

    /**
     * Deletes one TRACKING_DATA row by _id through its own connection; errors are only logged.
     */
    private void deleteTrackingDataFromDb(int _id){
        try {
            SqlHandler sqlHandler = new SqlHandler(context);
            SQLiteDatabase db = sqlHandler.getWritableDatabase();
            String selection = "_id = ?";
            String[] selectionArgs = {_id +""};
            long deletedRows = db.delete("TRACKING_DATA", selection, selectionArgs);
            sqlHandler.close();
            db.close();
            logMessage("Deleted tracking data: " + deletedRows);
        }catch (Exception e){
            logMessage("Error while deleting tracking data "+e.getMessage());
        }
    }

    /**
     * Drops the session's failure counter; any error is ignored.
     */
    private void deleteFailedTrackingSessionFromDb(String tracking_id){
        try {
            SqlHandler sqlHandler = new SqlHandler(context);
            SQLiteDatabase db = sqlHandler.getWritableDatabase();
            String selection = "TRACKING_ID = ?";
            String[] selectionArgs = {tracking_id};
            db.delete("FAILED_TRACKING_SESSIONS", selection, selectionArgs);
            sqlHandler.close();
            db.close();
        }catch (Exception e){
        }
    }

    /**
     * Appends a row on the caller's connection. _id is put as null so SQLite assigns it when that
     * column is the integer primary key.
     */
    private void insertTrackingData(TrackingDataEntryModel trackingDataEntryModel, SQLiteDatabase db){
        try {
            ContentValues values = new ContentValues();
            values.put("_id", (String) null);
            values.put("TRACKING_ID", trackingDataEntryModel.trackingId);
            values.put("APP_ID", trackingDataEntryModel.appId);
            values.put("FIELD_ID", trackingDataEntryModel.fieldId);
            values.put("SUBMISSION_REFERENCE_ID", trackingDataEntryModel.submissionReferenceId);
            values.put("COORDINATES", trackingDataEntryModel.coordinates);
            values.put("STATUS", trackingDataEntryModel.status);
            values.put("WORKPLACE_ID", trackingDataEntryModel.workplaceId);
            values.put("DATA_CENTER_REGION", trackingDataEntryModel.dataCenterRegion);

            long newRowId = db.insert("TRACKING_DATA", null, values);
            logMessage("Successfully inserted in tracking data: " + newRowId);
        }
        catch (Exception e){
            logMessage("Error while inserting in tracking data "+e.getMessage());
        }
    }
    /**
     * Maps TRACKING_DATA rows to models. Unless allEntries is set, the selection excludes each
     * session listed as failed: two ids give "TRACKING_ID != ? AND TRACKING_ID != ?" with the ids
     * as arguments. An error while listing them is logged and the query runs unfiltered.
     */
    private ArrayList<TrackingDataEntryModel> readTrackingData(SQLiteDatabase sqLiteDatabase, boolean allEntries){
        String selection = null;
        String[] selectionArgs = null;
        if(!allEntries){
            ArrayList<String> failedLocationIds;
            try {
                failedLocationIds = getUploadFailedTrackingIds(sqLiteDatabase);
                if(failedLocationIds.size() > 0){
                    selection = "";
                    selectionArgs = new String[failedLocationIds.size()];
                    for (int i = 0; i < failedLocationIds.size(); i++) {
                        String trackingId = failedLocationIds.get(i);
                        if (!selection.isEmpty()) {
                            selection += " AND ";
                        }
                        selection += "TRACKING_ID != ?";
                        selectionArgs[i] = trackingId;
                    }
                }
            } catch (Exception e){
                logMessage("Error while reading failed tracking sessions " + e.getMessage());
            }
        }
        Cursor cursor = sqLiteDatabase.query("TRACKING_DATA", null, selection, selectionArgs,null,null,null);
        ArrayList<TrackingDataEntryModel> trackingData = new ArrayList<TrackingDataEntryModel>();
        while(cursor.moveToNext()){
            TrackingDataEntryModel trackingDataEntryModel = new TrackingDataEntryModel();
            trackingDataEntryModel._id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            trackingDataEntryModel.trackingId = cursor.getString(cursor.getColumnIndexOrThrow("TRACKING_ID"));
            trackingDataEntryModel.appId = cursor.getString(cursor.getColumnIndexOrThrow("APP_ID"));
            trackingDataEntryModel.fieldId = cursor.getString(cursor.getColumnIndexOrThrow("FIELD_ID"));
            trackingDataEntryModel.submissionReferenceId = cursor.getString(cursor.getColumnIndexOrThrow("SUBMISSION_REFERENCE_ID"));
            trackingDataEntryModel.status = cursor.getString(cursor.getColumnIndexOrThrow("STATUS"));
            trackingDataEntryModel.coordinates = cursor.getString(cursor.getColumnIndexOrThrow("COORDINATES"));
            trackingDataEntryModel.workplaceId = cursor.getString(cursor.getColumnIndexOrThrow("WORKPLACE_ID"));
            trackingDataEntryModel.dataCenterRegion = cursor.getString(cursor.getColumnIndexOrThrow("DATA_CENTER_REGION"));
            trackingData.add(trackingDataEntryModel);
        }
        cursor.close();
        return trackingData;
    }

    /**
     * Returns ids of sessions with more than 10 recorded failures; exactly 10 is not enough to be
     * listed.
     */
    private ArrayList<String> getUploadFailedTrackingIds(SQLiteDatabase sqLiteDatabase){
        Cursor cursor = sqLiteDatabase.query(
                "FAILED_TRACKING_SESSIONS",
                null,
                "UPLOAD_ATTEMPTS > ?",
                new String[]{Integer.toString(10)},
                null,
                null,
                null
        );
        ArrayList<String> failedTrackingIds = new ArrayList<String>();
        while (cursor.moveToNext()){
            String trackingId = cursor.getString(cursor.getColumnIndexOrThrow("TRACKING_ID"));
            failedTrackingIds.add(trackingId);
        }
        cursor.close();
        return failedTrackingIds;
    }

    /**
     * All messages go out at debug level under the shared tag, with a class prefix.
     */
    private void logMessage(String message){
        Log.d(TAG, "ForegroundService: " + message);
    }
}
