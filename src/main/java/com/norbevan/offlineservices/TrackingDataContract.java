/*
 * Keeps the TRACKING_DATA column names in one place so the create statement and other SQL share
 * one spelling per column; the statement is built from them when the class loads.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

/**
 * Column names and create statement for TRACKING_DATA, used by SqlHandler.onCreate. The migration
 * from version 1 creates the table in its older shape, which the later migrations extend.
 */
class TrackingDataContract {

    private TrackingDataContract() {// Private constructor
    }

    static class TrackingDataEntry implements BaseColumns {
        static final String TABLE_NAME = "TRACKING_DATA";
        static final String COLUMN_TRACKING_ID = "TRACKING_ID";
        static final String COLUMN_APP_ID = "APP_ID";
        static final String COLUMN_FIELD_ID = "FIELD_ID";
        static final String COLUMN_SUBMISSION_REFERENCE_ID = "SUBMISSION_REFERENCE_ID";
        static final String COLUMN_COORDINATES = "COORDINATES";
        static final String COLUMN_STATUS = "STATUS";
        static final String COLUMN_WORKPLACE_ID = "WORKPLACE_ID";
        static final String COLUMN_DATA_CENTER_REGION = "DATA_CENTER_REGION";
    }

    /**
     * Lists all nine columns in one order, while a file upgraded from version 1 gets them as _id,
     * TRACKING_ID, COORDINATES, STATUS, then the five added by ALTER, so the two shapes share
     * names but not positions. Any column added here needs the same ALTER in a new SqlHandler
     * migration.
     */
    static final String SQL_CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TrackingDataEntry.TABLE_NAME + "(" +
                    TrackingDataEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    TrackingDataEntry.COLUMN_TRACKING_ID + " TEXT," +
                    TrackingDataEntry.COLUMN_APP_ID + " TEXT," +
                    TrackingDataEntry.COLUMN_FIELD_ID + " TEXT," +
                    TrackingDataEntry.COLUMN_SUBMISSION_REFERENCE_ID + " TEXT," +
                    TrackingDataEntry.COLUMN_COORDINATES + " TEXT," +
                    TrackingDataEntry.COLUMN_STATUS + " TEXT," +
                    TrackingDataEntry.COLUMN_WORKPLACE_ID + " TEXT," +
                    TrackingDataEntry.COLUMN_DATA_CENTER_REGION + " TEXT)";
}
