/*
 * Holds the table name, column names and CREATE statement for metadata about each file queued for
 * upload. The columns match the fields of FileUploadMetaModel, and the table also keeps a count of
 * upload attempts.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

// We can specify tables here
class FileUploadMetaContract {
    private FileUploadMetaContract() {}

    /**
     * Inherits _ID from BaseColumns, which is used as the primary key below.
     */
    static class FileUploadMetaEntry implements BaseColumns {
        static final String TABLE_NAME = "FILE_UPLOAD_META";
        static final String COLUMN_FILE_NAME = "FILE_NAME";
        static final String COLUMN_USER_ID = "USER_ID";
        static final String COLUMN_UPLOAD_ID = "UPLOAD_ID";
        static final String COLUMN_UPLOAD_SEQUENCE = "UPLOAD_SEQUENCE";
        static final String COLUMN_FILE_TYPE = "FILE_TYPE";
        static final String COLUMN_WORKPLACE_ID = "WORKPLACE_ID";
        static final String COLUMN_DATA_CENTER_REGION = "DATA_CENTER_REGION";
        static final String COLUMN_UPLOAD_ATTEMPTS = "UPLOAD_ATTEMPTS";
    }

    /**
     * FILE_NAME is UNIQUE, so each file has at most one row. _ID has no AUTOINCREMENT, so SQLite
     * may reuse the id of a deleted row. UPLOAD_SEQUENCE is stored as TEXT, while the model holds
     * it as an int.
     */
    static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + FileUploadMetaEntry.TABLE_NAME + "(" +
            FileUploadMetaEntry._ID + " INTEGER PRIMARY KEY," +
            FileUploadMetaEntry.COLUMN_FILE_NAME  + " TEXT UNIQUE," +
            FileUploadMetaEntry.COLUMN_USER_ID + " TEXT," +
            FileUploadMetaEntry.COLUMN_UPLOAD_ID + " TEXT," +
            FileUploadMetaEntry.COLUMN_UPLOAD_SEQUENCE + " TEXT," +
            FileUploadMetaEntry.COLUMN_FILE_TYPE + " TEXT," +
            FileUploadMetaEntry.COLUMN_WORKPLACE_ID + " TEXT," +
            FileUploadMetaEntry.COLUMN_DATA_CENTER_REGION + " TEXT," +
            FileUploadMetaEntry.COLUMN_UPLOAD_ATTEMPTS + " INTEGER)";
}
