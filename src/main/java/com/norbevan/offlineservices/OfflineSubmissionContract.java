/*
 * Holds the names of the OFFLINE_SUBMISSIONS table and its columns, plus the CREATE statement
 * built from them; _ID comes from BaseColumns.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

class OfflineSubmissionContract {
    private OfflineSubmissionContract() {}
    /**
     * IF NOT EXISTS lets the statement run repeatedly; META_DATA has no declared type, so SQLite
     * accepts any value there.
     */
    static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + OfflineSubmissionEntry.TABLE_NAME + "(" +
            OfflineSubmissionEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            OfflineSubmissionEntry.COLUMN_PAYLOAD + " TEXT," +
            OfflineSubmissionEntry.NUMBER_OF_ATTEMPTS + " INTEGER," +
            OfflineSubmissionEntry.META_DATA + ")";
    static class OfflineSubmissionEntry implements BaseColumns {
        static final String TABLE_NAME = "OFFLINE_SUBMISSIONS";
        static final String COLUMN_PAYLOAD = "PAYLOAD";
        static final String NUMBER_OF_ATTEMPTS = "NUMBER_OF_ATTEMPTS";
        static final String META_DATA = "META_DATA";
    }
}
