/*
 * Creates and migrates the local SQLite file Norbevan.db through Android's SQLiteOpenHelper. The
 * helper calls onCreate when no file exists, and onUpgrade or onDowngrade when the stored version
 * differs from DATABASE_VERSION. onCreate writes the version 5 tables directly, while onUpgrade
 * replays per-version steps starting from the stored version. TRACKING_DATA and TRACKING_STATE
 * take their create statements from their contract classes, and the other tables are written
 * inline.
 */
package com.norbevan.offlineservices;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Owns the Norbevan.db schema. onCreate builds the newest shape in one go, while onUpgrade brings
 * older files to that same shape step by step.
 */
public class SqlHandler extends SQLiteOpenHelper {

    private static final String TAG = "IONIC_PLUGIN";

    /**
     * Stored in the file; raising it makes the helper call onUpgrade with the old number, so each
     * raise needs a switch case for the previous version whose end shape matches onCreate.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "Norbevan.db";

    SqlHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        logMessage("On db create");

        // FILE_NAME is UNIQUE, so the table holds at most one row per file name.
        db.execSQL("CREATE TABLE IF NOT EXISTS FILE_UPLOAD_META(_id INTEGER PRIMARY KEY,FILE_NAME TEXT UNIQUE,USER_ID TEXT,UPLOAD_ID TEXT,UPLOAD_SEQUENCE TEXT,FILE_TYPE TEXT,WORKPLACE_ID TEXT,DATA_CENTER_REGION TEXT,UPLOAD_ATTEMPTS INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS OFFLINE_SUBMISSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,PAYLOAD TEXT,NUMBER_OF_ATTEMPTS INTEGER,META_DATA)");
        db.execSQL("CREATE TABLE IF NOT EXISTS FAILED_SUBMISSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,PAYLOAD TEXT,META_DATA)");
        db.execSQL(TrackingDataContract.SQL_CREATE_TABLE);
        db.execSQL(TrackingStateContract.SQL_CREATE_TABLE);

        db.execSQL("CREATE TABLE IF NOT EXISTS FAILED_TRACKING_SESSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,TRACKING_ID TEXT UNIQUE,UPLOAD_ATTEMPTS INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logMessage("On db upgrade from " + oldVersion + " to " + newVersion);
        // Each case falls through so that all later migrations are applied too
        switch (oldVersion) {
            // Worked case: a file at version 3 enters at case 3, creates FAILED_TRACKING_SESSIONS,
            // falls into case 4 for the six column additions and stops at the break; a version 4
            // file runs case 4 alone.
            case 1:
                db.execSQL("ALTER TABLE OFFLINE_SUBMISSIONS ADD COLUMN NUMBER_OF_ATTEMPTS INTEGER");
                db.execSQL("ALTER TABLE OFFLINE_SUBMISSIONS ADD COLUMN META_DATA TEXT");
                db.execSQL("CREATE TABLE IF NOT EXISTS FAILED_SUBMISSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,PAYLOAD TEXT,META_DATA)");
                // The version 2 shape of TRACKING_DATA: cases 2 and 4 add the other columns.
                db.execSQL("CREATE TABLE IF NOT EXISTS TRACKING_DATA(_id INTEGER PRIMARY KEY AUTOINCREMENT,TRACKING_ID TEXT,COORDINATES TEXT,STATUS TEXT)");
            // no break
            case 2:
                db.execSQL("ALTER TABLE TRACKING_STATE ADD COLUMN startedAt INTEGER");
                db.execSQL("ALTER TABLE TRACKING_STATE ADD COLUMN fieldId TEXT");
                db.execSQL("ALTER TABLE TRACKING_STATE ADD COLUMN submissionReferenceId TEXT");
                db.execSQL("ALTER TABLE TRACKING_DATA ADD COLUMN APP_ID TEXT");
                db.execSQL("ALTER TABLE TRACKING_DATA ADD COLUMN FIELD_ID TEXT");
                db.execSQL("ALTER TABLE TRACKING_DATA ADD COLUMN SUBMISSION_REFERENCE_ID TEXT");

            case 3:
                db.execSQL("CREATE TABLE IF NOT EXISTS FAILED_TRACKING_SESSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,TRACKING_ID TEXT UNIQUE,UPLOAD_ATTEMPTS INTEGER)");
            case 4:
                db.execSQL("ALTER TABLE FILE_UPLOAD_META ADD COLUMN WORKPLACE_ID TEXT");
                db.execSQL("ALTER TABLE FILE_UPLOAD_META ADD COLUMN DATA_CENTER_REGION TEXT");
                db.execSQL("ALTER TABLE TRACKING_STATE ADD COLUMN workplaceId TEXT");
                db.execSQL("ALTER TABLE TRACKING_STATE ADD COLUMN dataCenterRegion TEXT");
                db.execSQL("ALTER TABLE TRACKING_DATA ADD COLUMN WORKPLACE_ID TEXT");
                db.execSQL("ALTER TABLE TRACKING_DATA ADD COLUMN DATA_CENTER_REGION TEXT");
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The helper calls this when the stored version is above DATABASE_VERSION; onUpgrade's
        // switch then matches no case for any old version of 5 or more, so no SQL runs and the
        // helper records the lower version.
        onUpgrade(db, oldVersion, newVersion);
    }

    private void logMessage(String message) {
        Log.d(TAG, "SqlHandler: " + message);
    }
}
