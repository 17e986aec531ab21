/*
 * Opens the SDK's SQLite database file and creates its tables. Every statement in CREATE_TABLES
 * uses IF NOT EXISTS, so onCreate and onUpgrade can run the same list. On a new file this creates
 * all tables. On an upgrade it adds only the missing ones and leaves existing tables, columns and
 * rows unchanged.
 */
package com.ralronia.aegis.core.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: downloads and their queue, sessions, auto-resume positions, deletion entries,
 * media item details, crash and usage logs, cached album art (see DbAdapter).
 */
public class OfflineDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "com_ralronia_aegis.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open. That only adds missing
     * tables, so a column added to an existing table here is not added to an installed database.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * No statement references another table, so the order does not matter. Tables keyed by a text
     * media id hold one row per id. crash_log and pre_cache_album_art use autoincrement ids, and
     * the album art cache allows one row per meta_url and language_code pair.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE IF NOT EXISTS media_item_detail ("
                    + "media_Id TEXT PRIMARY KEY, "
                    + "cs_session_id TEXT, "
                    + "meta_data TEXT, "
                    + "b64Annotations TEXT)",
            "CREATE TABLE IF NOT EXISTS deletion_entry ("
                    + "mediaId TEXT PRIMARY KEY, "
                    + "canDelete INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS auto_resume ("
                    + "mediaId TEXT PRIMARY KEY, "
                    + "position TEXT, "
                    + "last_played_at TEXT)",
            "CREATE TABLE IF NOT EXISTS sessions ("
                    + "mediaId TEXT PRIMARY KEY, "
                    + "sessionId TEXT)",
            "CREATE TABLE IF NOT EXISTS crash_log ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "stacktrace TEXT, "
                    + "crash_data TEXT, "
                    + "is_handled INTEGER NOT NULL DEFAULT 0, "
                    + "sdk_version TEXT, "
                    + "timestamp TEXT)",
            "CREATE TABLE IF NOT EXISTS usage_log ("
                    + "hash INTEGER PRIMARY KEY, "
                    + "method_name TEXT, "
                    + "class_name TEXT, "
                    + "count INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS offline_vdos ("
                    + "mediaId TEXT PRIMARY KEY, "
                    + "title TEXT, "
                    + "description TEXT, "
                    + "durationMs INTEGER NOT NULL DEFAULT 0, "
                    + "filePath TEXT, "
                    + "posters TEXT, "
                    + "status INTEGER NOT NULL DEFAULT 0, "
                    + "reason INTEGER NOT NULL DEFAULT 0, "
                    + "error TEXT, "
                    + "totalSize INTEGER NOT NULL DEFAULT 0, "
                    + "bytesDownloaded INTEGER NOT NULL DEFAULT 0, "
                    + "downloadPercent INTEGER NOT NULL DEFAULT 0, "
                    + "lastModTime INTEGER NOT NULL DEFAULT 0, "
                    + "cancelled INTEGER NOT NULL DEFAULT 0, "
                    + "deleted INTEGER NOT NULL DEFAULT 0, "
                    + "dlIdentifiers TEXT, "
                    + "extras TEXT, "
                    + "manifest TEXT, "
                    + "dlspec TEXT, "
                    + "keyId TEXT)",
            "CREATE TABLE IF NOT EXISTS vdo_queue ("
                    + "mediaId TEXT PRIMARY KEY, "
                    + "timeAdded INTEGER NOT NULL DEFAULT 0, "
                    + "dlspec TEXT, "
                    + "cancelled INTEGER NOT NULL DEFAULT 0, "
                    + "deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS pre_cache_album_art ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "uri TEXT, "
                    + "media_id TEXT, "
                    + "file_path TEXT, "
                    + "meta_url TEXT, "
                    + "meta_data TEXT, "
                    + "language_code TEXT, "
                    + "UNIQUE (meta_url, language_code))"
    };

    public OfflineDbHelper(Context context) {
        // A null cursor factory gives the default cursors. The file is opened only on the first
        // getReadableDatabase or getWritableDatabase call, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // keep what is stored; add the tables an older version lacks
        createTables(db);
    }

    /**
     * Runs the statements in array order on the given connection. An SQL error throws
     * SQLException; inside onCreate or onUpgrade, the helper's transaction is then rolled back.
     */
    private static void createTables(SQLiteDatabase db) {
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
    }
}
