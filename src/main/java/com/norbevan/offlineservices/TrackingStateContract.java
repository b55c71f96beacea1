/*
 * Names the TRACKING_STATE columns, in camelCase apart from TRACKING_ID, and builds the create
 * statement SqlHandler.onCreate runs for new files; upgraded files gain startedAt, fieldId,
 * submissionReferenceId, workplaceId and dataCenterRegion through ALTER steps instead.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

class TrackingStateContract {

    private TrackingStateContract() {// Private constructor
    }

    /**
     * _ID comes from BaseColumns and names the _id primary key.
     */
    static class TrackingStateEntry implements BaseColumns {
        static final String TABLE_NAME = "TRACKING_STATE";
        static final String COLUMN_TRACKING_ID = "TRACKING_ID";
        static final String COLUMN_APP_ID = "appId";
        static final String COLUMN_STATE = "state";
        static final String COLUMN_ACTIVE_TILL = "activeTill";
        static final String COLUMN_STARTED_AT = "startedAt";
        static final String COLUMN_FIELD_ID = "fieldId";
        static final String COLUMN_SUBMISSION_REFERENCE_ID = "submissionReferenceId";
        static final String COLUMN_WORKPLACE_ID = "workplaceId";
        static final String COLUMN_DATA_CENTER_REGION = "dataCenterRegion";
    }

    /**
     * TRACKING_ID is UNIQUE, so there is at most one state row per tracking id; activeTill and
     * startedAt are INTEGER columns, matching the long fields of TrackingStateEntryModel.
     */
    static final String SQL_CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TrackingStateEntry.TABLE_NAME + "(" +
                    TrackingStateEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    TrackingStateEntry.COLUMN_TRACKING_ID + " TEXT UNIQUE," +
                    TrackingStateEntry.COLUMN_APP_ID + " TEXT," +
                    TrackingStateEntry.COLUMN_STATE + " TEXT," +
                    TrackingStateEntry.COLUMN_FIELD_ID + " TEXT," +
                    TrackingStateEntry.COLUMN_SUBMISSION_REFERENCE_ID + " TEXT," +
                    TrackingStateEntry.COLUMN_ACTIVE_TILL + " INTEGER," +
                    TrackingStateEntry.COLUMN_STARTED_AT + " INTEGER," +
                    TrackingStateEntry.COLUMN_WORKPLACE_ID + " TEXT," +
                    TrackingStateEntry.COLUMN_DATA_CENTER_REGION + " TEXT)";
}
