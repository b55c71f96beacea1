/*
 * Checks the database helper's upgrades by comparing table shapes. It first lets SqlHandler create
 * a new database, then writes version 1 and version 4 files by hand and opens each through
 * SqlHandler again. A shape maps each table name to a sorted set of its column names. Equality
 * therefore ignores column order and types, and only the names must match.
 */
package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class SqlHandlerTest {

    /**
     * Version 1 has three tables: the submissions table has only PAYLOAD, and tracking state lacks
     * fieldId, submissionReferenceId and startedAt.
     */
    private static final String[] VERSION_1 = {
            "CREATE TABLE FILE_UPLOAD_META(_id INTEGER PRIMARY KEY,FILE_NAME TEXT UNIQUE,USER_ID TEXT,UPLOAD_ID TEXT,UPLOAD_SEQUENCE TEXT,FILE_TYPE TEXT,UPLOAD_ATTEMPTS INTEGER)",
            "CREATE TABLE OFFLINE_SUBMISSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,PAYLOAD TEXT)",
            "CREATE TABLE TRACKING_STATE(_id INTEGER PRIMARY KEY AUTOINCREMENT,TRACKING_ID TEXT UNIQUE,appId TEXT,state TEXT,activeTill INTEGER)",
    };

    /**
     * Version 4 has all six tables but lacks columns a new file has, such as WORKPLACE_ID and
     * DATA_CENTER_REGION in FILE_UPLOAD_META.
     */
    private static final String[] VERSION_4 = {
            "CREATE TABLE FILE_UPLOAD_META(_id INTEGER PRIMARY KEY,FILE_NAME TEXT UNIQUE,USER_ID TEXT,UPLOAD_ID TEXT,UPLOAD_SEQUENCE TEXT,FILE_TYPE TEXT,UPLOAD_ATTEMPTS INTEGER)",
            "CREATE TABLE OFFLINE_SUBMISSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,PAYLOAD TEXT,NUMBER_OF_ATTEMPTS INTEGER,META_DATA)",
            "CREATE TABLE FAILED_SUBMISSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,PAYLOAD TEXT,META_DATA)",
            "CREATE TABLE TRACKING_DATA(_id INTEGER PRIMARY KEY AUTOINCREMENT,TRACKING_ID TEXT,APP_ID TEXT,FIELD_ID TEXT,SUBMISSION_REFERENCE_ID TEXT,COORDINATES TEXT,STATUS TEXT)",
            "CREATE TABLE TRACKING_STATE(_id INTEGER PRIMARY KEY AUTOINCREMENT,TRACKING_ID TEXT UNIQUE,appId TEXT,state TEXT,fieldId TEXT,submissionReferenceId TEXT,activeTill INTEGER,startedAt INTEGER)",
            "CREATE TABLE FAILED_TRACKING_SESSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,TRACKING_ID TEXT UNIQUE,UPLOAD_ATTEMPTS INTEGER)",
    };

    @Test
    public void filesOfVersions1And4UpgradeToTheShapeOfANewOne() {
        Map<String, Set<String>> created = shapeThroughSqlHandler();
        // Six tables, the same six that version 4 declares.
        assertEquals(6, created.size());
        assertEquals(created, shapeAfterUpgradeFrom(1, VERSION_1));
        assertEquals(created, shapeAfterUpgradeFrom(4, VERSION_4));
    }

    private Map<String, Set<String>> shapeAfterUpgradeFrom(int version, String[] tables) {
        // Deleting first means the old file is written from scratch rather than over the file the
        // previous call left.
        Host.app().deleteDatabase("Norbevan.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(Host.app().getDatabasePath("Norbevan.db"), null);
        for (String table : tables) {
            old.execSQL(table);
        }
        // Stores the old number as the file's user_version, so the next open sees a version 1 or
        // version 4 file.
        old.setVersion(version);
        // Closed before the helper opens the same file.
        old.close();
        return shapeThroughSqlHandler();
    }

    /** Each table's columns, as SqlHandler leaves the file. */
    private Map<String, Set<String>> shapeThroughSqlHandler() {
        SqlHandler sqlHandler = new SqlHandler(Host.app());
        SQLiteDatabase db = sqlHandler.getWritableDatabase();
        Map<String, Set<String>> shape = new TreeMap<>();
        // Leaves out SQLite's internal tables and Android's locale table, which are not part of
        // the app's schema.
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name != 'android_metadata'", null)) {
            while (tables.moveToNext()) {
                Set<String> columns = new TreeSet<>();
                try (Cursor info = db.rawQuery("PRAGMA table_info(" + tables.getString(0) + ")", null)) {
                    while (info.moveToNext()) {
                        columns.add(info.getString(info.getColumnIndexOrThrow("name")));
                    }
                }
                shape.put(tables.getString(0), columns);
            }
        }
        sqlHandler.close();
        return shape;
    }
}
