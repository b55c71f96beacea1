/*
 * Defines the name, columns and CREATE statement for a table that keeps one row per tracking id
 * with its count of upload attempts, so that all SQL on this table uses the same strings.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

public class FailedTrackingSessionsContract {
    private FailedTrackingSessionsContract() {}

    static class FailedTrackingSessionsEntry implements BaseColumns {
        static final String TABLE_NAME = "FAILED_TRACKING_SESSIONS";
        static final String COLUMN_TRACKING_ID = "TRACKING_ID";
        static final String COLUMN_UPLOAD_ATTEMPTS = "UPLOAD_ATTEMPTS";
    }

    /**
     * IF NOT EXISTS lets this run on every database open without error, and the UNIQUE tracking id
     * column allows at most one row per id.
     */
    static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
            FailedTrackingSessionsEntry.TABLE_NAME + "(" +
            FailedTrackingSessionsEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            FailedTrackingSessionsEntry.COLUMN_TRACKING_ID + " TEXT UNIQUE," +
            FailedTrackingSessionsEntry.COLUMN_UPLOAD_ATTEMPTS + " INTEGER)";

}
