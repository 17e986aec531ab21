/*
 * Stores and reads an app's offline-playback bookkeeping in SQLite tables, through one shared
 * instance from getInstance that opens databases via an OfflineDbHelper. Public methods build
 * ContentValues or selections and pass them to four private helpers (insertRow, insertOrReplace,
 * updateByMediaId, deleteRows) or run queries directly, turning rows into model objects such as
 * SessionInfo, TrackOption, MediaItemDetail and DownloadStatus. Single-column lookups go through a
 * small Query holder and queryForValue. Several tables are keyed by a mediaId string: rows written
 * by the save methods are later changed by the update methods, which report failure when no row
 * exists yet. Download listings merge rows from offline_vdos with queued entries from vdo_queue.
 */
package com.ralronia.aegis.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.ralronia.aegis.core.config.ConfigLoader;
import com.ralronia.aegis.core.data.DeviceLanguage;
import com.ralronia.aegis.core.storage.OfflineDbHelper;
import com.ralronia.aegis.core.init.MediaItemDetail;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.core.model.SessionInfo;
import com.ralronia.aegis.core.model.TrackOption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Some readers and all write helpers are synchronized on this instance, so calls through the
 * shared instance serialize on those paths while the unsynchronized readers can run alongside
 * them.
 */
public class DbAdapter {
    private static final String TAG = "DbAdapter";
    /**
     * Every method opens its readable or writable database through this helper; it is created once
     * per instance in the constructor.
     */
    private final OfflineDbHelper dbHelper;
    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static DbAdapter instance = null;

    private DbAdapter(Context context) {
        this.dbHelper = new OfflineDbHelper(context);
    }

    /**
     * Formats the current time in the device's default time zone using the same pattern parseDate
     * reads, so values written to last_played_at round-trip through getAutoResume and
     * getLastPlayedDates.
     */
    private String currentTimestamp() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Empties media_item_detail before inserting, so the table holds at most the one detail row
     * for the most recent mediaId; saving a second media item drops the first.
     */
    public void saveMediaItemDetail(String mediaId, String cs_session_id, String meta_data, String b64Annotations) {
        clearMediaItemDetails();
        ContentValues values = new ContentValues();
        values.put("media_Id", mediaId);
        values.put("cs_session_id", cs_session_id);
        values.put("meta_data", meta_data);
        values.put("b64Annotations", b64Annotations);
        insertOrReplace("media_item_detail", null, values);
    }

    /**
     * Uses a plain insert, so a row that conflicts with an existing one makes insertRow return
     * false and the failure is logged here; canDelete is stored as 1 or 0.
     */
    public boolean saveDeletionEntry(String mediaId, boolean canDelete) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("canDelete", canDelete? 1 : 0);
        boolean inserted = insertRow("deletion_entry", null, values);
        if (!inserted) {
            Logger.error(TAG, "Failed to create deletion entry for media id : " + mediaId);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Creates the auto_resume row that updateAutoResumePosition later changes; the position is
     * stored as text alongside a last_played_at timestamp from currentTimestamp.
     */
    public boolean saveAutoResume(String mediaId, String position) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("position", position);
        values.put("last_played_at", currentTimestamp());
        // SQLite errors are caught so the caller only sees true or false rather than an exception.
        try {
            return insertRow("auto_resume", null, values);
        } catch (SQLiteException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Uses insert-or-replace, so saving for an id that conflicts with an existing row overwrites
     * that row instead of failing.
     */
    public boolean saveSession(String mediaId, String sessionId) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("sessionId", sessionId);
        try {
            return insertOrReplace("sessions", null, values);
        } catch (SQLiteException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Returns at once: the row is built and inserted on AsyncTask's background executor, so a
     * crash is recorded without blocking the calling thread and insert errors are only logged.
     */
    public void logCrash(Throwable throwable, String crashData, boolean is_handled) {
        AsyncTask.execute(() -> {
            String stacktrace = Log.getStackTraceString(throwable);
            ContentValues values = new ContentValues();
            values.put("stacktrace", stacktrace);
            values.put("crash_data", crashData);
            values.put("is_handled", is_handled ? 1 : 0);
            values.put("sdk_version", "1.28.9");
            // Crash timestamps are written in UTC with a literal Z suffix, a different format from
            // last_played_at, so parseDate cannot read them.
            TimeZone utcZone = TimeZone.getTimeZone("UTC");
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            dateFormat.setTimeZone(utcZone);
            Date now = new Date();
            values.put("timestamp", dateFormat.format(now));
            try {
                insertRow("crash_log", null, values);
            } catch (SQLiteException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        });
    }

    /**
     * Removes every crash_log row; typically paired with getCrashLogs after the logs have been
     * read.
     */
    public void clearCrashLogs() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("delete from crash_log");
    }

    /**
     * Reads all crash_log rows in query order into SessionInfo objects; is_handled is mapped back
     * to a boolean by comparing with 1, so only the stored value 1 gives true.
     */
    public List getCrashLogs() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = new String[]{"stacktrace", "timestamp", "crash_data", "is_handled", "sdk_version"};
        Cursor cursor = db.query("crash_log", columns, null, null, null, null, null);

        List crashLogList = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                String stacktrace = cursor.getString(cursor.getColumnIndexOrThrow("stacktrace"));
                String timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
                String crash_data = cursor.getString(cursor.getColumnIndexOrThrow("crash_data"));
                int is_handled = cursor.getInt(cursor.getColumnIndexOrThrow("is_handled"));
                String sdk_version = cursor.getString(cursor.getColumnIndexOrThrow("sdk_version"));
                SessionInfo crashLog = new SessionInfo();
                crashLog.setStackTrace(stacktrace);
                crashLog.setCrashTime(timestamp);
                crashLog.setCrashData(crash_data);
                crashLog.setHandled(is_handled == 1 ? true: false);
                crashLog.setSdkVersion(sdk_version);
                crashLogList.add(crashLog);
            }
        } finally {
            cursor.close();
        }
        return crashLogList;
    }

    public void clearMediaItemDetails() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        db.execSQL("delete from media_item_detail");
    }

    public void clearUsageLog() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        db.execSQL("delete from usage_log");
    }

    /**
     * Updates an existing deletion_entry row only; returns false when no row (or more than one)
     * matched, so saveDeletionEntry must run first for the id.
     */
    public boolean setCanDelete(String mediaId, boolean canDelete) {
        ContentValues values = new ContentValues();
        values.put("canDelete", canDelete ? 1 : 0);
        return updateByMediaId(values, "deletion_entry", mediaId);
    }

    /**
     * Returns true only when exactly one auto_resume row matched mediaId; with no row for the id
     * nothing is written and false is returned, so saveAutoResume must have created it.
     */
    public boolean updateAutoResumePosition(String mediaId, String position) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        values.put("last_played_at", currentTimestamp());
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String whereClause = "mediaId = ?";
        String[] whereArgs = new String[]{mediaId};
        try {
            int row = db.update("auto_resume", values, whereClause, whereArgs);
            return row == 1;
        } catch (SQLiteException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return false;
        }
    }
    /**
     * Matches on the media_Id column of media_item_detail; since saveMediaItemDetail keeps a
     * single row, this succeeds only for the id saved most recently.
     */
    public boolean updateAnnotations(String mediaId, String b64Annotations) {
        ContentValues values = new ContentValues();
        values.put("b64Annotations", b64Annotations);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "media_Id = ?";
        String[] whereArgs = new String[]{mediaId};
        int updated = db.update("media_item_detail", values, whereClause, whereArgs);
        return updated == 1;
    }

    /**
     * Reads the current count for the method and class pair, then writes count plus one with
     * insert-or-replace; the whole read-then-write is synchronized so two callers cannot both read
     * the same old count.
     */
    public synchronized boolean incrementUsageCount(String methodName, String className) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String selection = "hash = ?";
        String[] projection = new String[]{"hash", "count"};

        // The row key is the String hashCode of methodName followed by className, stored in the
        // hash column and used as the lookup value.
        String fullName = methodName + className;
        int hash = fullName.hashCode();

        String[] selectionArgs = new String[]{String.valueOf(hash)};
        // With no row found prevCount stays 0, so the first call stores 1; a stored count of 4
        // becomes 5.
        int prevCount = 0;
        Cursor cursor = db.query("usage_log", projection, selection, selectionArgs, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow("count");
                prevCount = cursor.getInt(index);
            } else {
                Logger.error(TAG, "no rows found");
            }
        } finally {
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put("method_name", methodName);
        values.put("class_name", className);
        values.put("hash", hash);
        values.put("count", ++prevCount);
        try {
            return insertOrReplace("usage_log", null, values);
        } catch (SQLiteException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Returns every usage_log row as a TrackOption carrying method name, class name and the
     * accumulated count.
     */
    public List getUsageLogs() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String[] projection = {"method_name", "class_name", "count"};

        Cursor cursor = db.query("usage_log", projection, null, null, null, null, null);

        List usageLogInfoList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndexOrThrow("count");
                int count = cursor.getInt(index);
                String method_name = cursor.getString(cursor.getColumnIndexOrThrow("method_name"));
                String class_name = cursor.getString(cursor.getColumnIndexOrThrow("class_name"));
                TrackOption usageLog = new TrackOption();
                usageLog.setClassName(class_name);
                usageLog.setMethodName(method_name);
                usageLog.setCount(count);
                usageLogInfoList.add(usageLog);
            }
        } finally {
            cursor.close();
        }
        return usageLogInfoList;
    }

    /**
     * Collects mediaIds of offline_vdos rows flagged deleted = 1; an empty set is returned when
     * none are flagged, and the set drops repeated ids.
     */
    public synchronized HashSet getDeletedMediaIds() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.query("offline_vdos", new String[]{"mediaId"}, "deleted = ?", new String[]{String.valueOf(1)}, null, null, null);

        HashSet deletedIds = new HashSet<>();
        try {
            if (!cursor.moveToFirst()) {
                return deletedIds;
            }

            do {
                deletedIds.add(cursor.getString(cursor.getColumnIndexOrThrow("mediaId")));
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
        return deletedIds;
    }

    /**
     * Sets the deleted flag instead of removing the row, so getDownloadStatuses (which requires
     * deleted = 0) stops listing it while getDeletedMediaIds starts returning it; returns true
     * only when exactly one row matched.
     */
    public boolean markAsDeleted(String dlId) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        return updateByMediaId(values, "offline_vdos", dlId);
    }

    /**
     * media_item_detail uses the column name media_Id, unlike the mediaId column of the other
     * tables.
     */
    public void deleteMediaItemDetail(String mediaId) {
        String where = "media_Id = ?";
        String[] whereArgs = new String[]{mediaId};
        deleteRows("media_item_detail", where, whereArgs);
    }

    public void deleteDeletionEntry(String mediaId) {
        String where = "mediaId = ?";
        String[] whereArgs = new String[]{mediaId};
        deleteRows("deletion_entry", where, whereArgs);
    }

    public void deleteFromQueue(String mediaId) {
        String where = "mediaId = ?";
        String[] whereArgs = new String[]{mediaId};
        deleteRows("vdo_queue", where, whereArgs);
    }

    /**
     * Removes the row outright, unlike markAsDeleted, so the id no longer appears in
     * getDeletedMediaIds either.
     */
    public void deleteOfflineVdo(String mediaId) {
        String where = "mediaId = ?";
        String[] whereArgs = new String[]{mediaId};
        deleteRows("offline_vdos", where, whereArgs);
    }

    public void deleteSession(String mediaId) {
        String where = "mediaId = ?";
        String[] whereArgs = new String[]{mediaId};
        deleteRows("sessions", where, whereArgs);
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the application context is
     * kept so the singleton does not hold on to an Activity or other short-lived context.
     */
    public static synchronized DbAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new DbAdapter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the sessionId of the first sessions row for mediaId, or null (with a logged error)
     * when none exists.
     */
    public String getSessionId(String mediaId) {
        String[] projection = new String[]{"mediaId", "sessionId"};
        String selection = "mediaId = ?";
        String[] selectionArgs = new String[]{mediaId};
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.query("sessions", projection, selection, selectionArgs, null, null, null);

        String sessionId = null;
        try {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow("sessionId");
                sessionId = cursor.getString(index);
            } else {
                Logger.error(TAG, "no rows found");
            }
        } finally {
            cursor.close();
        }
        return sessionId;
    }

    /**
     * Returns the raw dlIdentifiers text of the first matching offline_vdos row, or null when
     * there is no row or the column is null.
     */
    public String getDlIdentifiers(String mediaId) {
        String columnName = "dlIdentifiers";
        String selection = "mediaId = ?";
        String[] selectionArgs = new String[]{mediaId};
        Query query = new Query("offline_vdos", columnName, selection, selectionArgs, null, null, null);
        return queryForString(query);
    }

    /**
     * The extras column holds a JSON object; null is returned when extras is empty or lacks
     * annotationCode, and malformed JSON propagates as JSONException to the caller.
     */
    public String getAnnotationCode(String mediaId) throws JSONException {
        String key = "annotationCode";
        String columnName = "extras";
        String selection = "mediaId = ?";
        String[] selectionArgs = new String[]{mediaId};
        Query query = new Query("offline_vdos", columnName, selection, selectionArgs, null, null, null);
        String extrasJson = queryForString(query);
        if (!Logger.isEmpty(extrasJson)) {
            JSONObject extras = new JSONObject(extrasJson);
            if (extras.has(key)) {
                return extras.getString("annotationCode");
            }
        }
        return null;
    }

    /**
     * Maps a value that Logger.isEmpty reports as empty to null, so callers see one result for
     * both missing and blank paths.
     */
    public String getFilePath(String mediaId) {
        String columnName = "filePath";
        String selection = "mediaId = ?";
        String[] selectionArgs = new String[]{mediaId};
        Query query = new Query("offline_vdos", columnName, selection, selectionArgs, null, null, null);
        String filePath = queryForString(query);
        if (!Logger.isEmpty(filePath)) {
            return filePath;
        } else {
            return null;
        }
    }

    /**
     * Joins the filePath directory and the manifest file name with the platform separator; for
     * filePath "dir" and manifest "m.mpd" the result is "dir/m.mpd". Null is returned when either
     * part is empty or no row exists.
     */
    public synchronized String getManifestAbsPath(String mediaId) {
        String[] projection = new String[]{"mediaId", "filePath", "manifest"};
        String selection = "mediaId = ?";
        String[] selectionArgs = new String[]{mediaId};
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("offline_vdos", projection, selection, selectionArgs, null, null, null);

        String manifestPath = null;
        try {
            if (cursor.moveToFirst()) {
                int filePathIndex = cursor.getColumnIndexOrThrow("filePath");
                String filePath = cursor.getString(filePathIndex);
                int manifestIndex = cursor.getColumnIndexOrThrow("manifest");
                String manifest = cursor.getString(manifestIndex);
                if (!Logger.isEmpty(filePath) && !Logger.isEmpty(manifest)) {
                    manifestPath = filePath + File.separator + manifest;
                }
            } else {
                Logger.error(TAG, "no rows");
            }
        } finally {
            cursor.close();
        }
        return manifestPath;
    }

    /**
     * Parses keysJson as a JSON object and joins filePath with the first key its iterator yields;
     * for filePath "dir" and keys {"p1":...,"p2":...} iterated with p1 first, the result is
     * "dir/p1". Returns null for empty inputs, unparsable JSON or an object with no keys.
     */
    private static String buildFirstKeyPath(String filePath, String keysJson) {
        if (Logger.isEmpty(keysJson) || Logger.isEmpty(filePath)) {
            return null;
        }
        JSONObject keysObj;
        try {
            keysObj = new JSONObject(keysJson);
        } catch (JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return null;
        }
        String firstKeyId;
        Iterator keyIter = keysObj.keys();
        if (keyIter.hasNext()) {
            firstKeyId = (String) keyIter.next();
            return filePath + File.separator + firstKeyId;
        }
        return null;
    }

    /**
     * Builds one placeholder per id for an IN clause and binds the ids as arguments; for three ids
     * the clause is "in (? ,? ,? )". Each matching auto_resume row maps its mediaId to the parsed
     * last_played_at, which is null when the text does not parse.
     */
    public Map getLastPlayedDates(String... mediaIds) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < mediaIds.length; i++) {
            placeholders.append("? ");
            if (i != mediaIds.length - 1) {
                placeholders.append(",");
            }
        }
        Cursor cursor = db.rawQuery("select * from auto_resume where mediaId in (" + placeholders + ") ", mediaIds);

        Map lastPlayedDates = new HashMap<>();
        try {
            while (cursor.moveToNext()) {
                String lastPlayedAt = cursor.getString(cursor.getColumnIndexOrThrow("last_played_at"));
                lastPlayedDates.put(cursor.getString(cursor.getColumnIndexOrThrow("mediaId")), parseDate(lastPlayedAt));
            }
        } finally {
            cursor.close();
        }
        return lastPlayedDates;
    }

    /**
     * Linear membership test used to filter status codes in getDownloadStatuses.
     */
    private static boolean containsInt(int[] array, int key) {
        for (int i : array) {
            if (i == key) {
                return true;
            }
        }

        return false;
    }

    /**
     * Linear membership test used to filter queued ids in getPendingDownloads; a null array
     * element would throw on equals.
     */
    private static boolean containsString(String[] array, String value) {
        for (String s : array) {
            if (s.equals(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Insert-or-replace means a row conflicting with an existing one is overwritten; the row ties
     * a cached file on disk to its uri, meta_url and language so later lookups can reuse it.
     */
    public synchronized void savePreCacheAlbumArt(String mediaId, String uri, String filePath, String metaUrl, String languageCode, String metaData) {
        ContentValues values = new ContentValues();
        values.put("uri", uri);
        values.put("media_id", mediaId);
        values.put("file_path", filePath);
        values.put("meta_url", metaUrl);
        values.put("meta_data", metaData);
        values.put("language_code", languageCode);
        insertOrReplace("pre_cache_album_art", null, values);
    }

    /**
     * Treats the smallest _id as the oldest entry, deletes that row and then deletes its file;
     * file_path is read from the cursor that already holds the row, and the file is skipped when
     * the column is absent. Does nothing when the table is empty.
     */
    public synchronized void removeOldestCachedAlbumArt(Context context) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM pre_cache_album_art ORDER BY _id ASC LIMIT 1", null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndexOrThrow("_id");
                long id = cursor.getInt(idIndex);

                String whereClause = "_id = ?";
                String[] whereArgs = {String.valueOf(id)};
                db.delete("pre_cache_album_art", whereClause, whereArgs);

                int filePathIndex = cursor.getColumnIndex("file_path");
                if (filePathIndex >= 0){
                    String filePath = cursor.getString(filePathIndex);
                    DeviceLanguage.deleteFile(filePath);
                }
            }
            cursor.close();
        }
    }

    /**
     * Deletes each cached file first, while the rows still list their paths, and only then empties
     * the table; reversing the order would lose the paths.
     */
    public void clearCachedAlbumArt() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.query("pre_cache_album_art", new String[]{"file_path"}, null, null, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int filePathIndex = cursor.getColumnIndex("file_path");
                if (filePathIndex >= 0) {
                    String filePath = cursor.getString(filePathIndex);
                    DeviceLanguage.deleteFile(filePath);
                }
            }
            cursor.close();
        }

        db.delete("pre_cache_album_art", null, null);
    }

    /**
     * A null uri returns null before querying, since it cannot be bound as a selection argument;
     * otherwise the file_path of the first row with that uri is returned, or null.
     */
    public synchronized String getCachedAlbumArtPath(String uri) {
        if (uri == null) return null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("pre_cache_album_art", new String[]{"file_path"}, "uri = ?", new String[]{uri}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow("file_path");
                String path = cursor.getString(index);
                cursor.close();
                return path;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * With a null languageCode the match is on meta_url alone and the first row of any language is
     * used; otherwise both meta_url and language_code must match.
     */
    public synchronized String getCachedMetaData(String metaDataUrl, String languageCode) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection;
        String[] selectionArgs;
        if (languageCode != null){
            selection = "meta_url = ? AND language_code = ?";
            selectionArgs = new String[]{metaDataUrl, languageCode};
        }else{
            selection = "meta_url = ?";
            selectionArgs = new String[]{metaDataUrl};
        }
        Cursor cursor = db.query("pre_cache_album_art", new String[]{"meta_data"}, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow("meta_data");
                String metaData = cursor.getString(index);
                cursor.close();
                return metaData;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Returns the number of cached entries, or 0 if the cursor is null or has no row.
     */
    public synchronized int getCachedAlbumArtCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM pre_cache_album_art", null);

        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Reads the dlspec text of the download and lets DownloadSpec parse it; null is returned when
     * dlspec is empty or absent.
     */
    public String getLicense (String downloadId){
        String columnName = "dlspec";
        String selection = "mediaId = ?";
        String[] selectionArgs = new String[]{downloadId};
        String license = null;

        Query query = new Query("offline_vdos", columnName, selection, selectionArgs, null, null, null);
        String dlSpecString = queryForString(query);
        if (!Logger.isEmpty(dlSpecString)){
            DownloadSpec dlSpec = DownloadSpec.parse(dlSpecString);
            license = dlSpec.getValue("dss.lic");
        }

        return license;
    }

    /**
     * Parses dlspec directly as JSON here rather than through DownloadSpec; getString throws
     * JSONException when the key is missing, so a present dlspec without it fails instead of
     * returning null.
     */
    public String getMeta(String dlId) throws JSONException {
        String meta = null;
        String columnName = "dlspec";
        String selection = "mediaId = ?";
        String[] selectionArgs = new String[]{dlId};

        Query query = new Query("offline_vdos", columnName, selection, selectionArgs, null, null, null);
        String dlSpecString = queryForString(query);
        if (dlSpecString != null && !dlSpecString.isEmpty()) {
            JSONObject dlSpec = new JSONObject(dlSpecString);
            meta = dlSpec.getString("dss.meta");
        }

        return meta;
    }

    /**
     * Normalizes an empty keyId to null, as getFilePath does for paths.
     */
    public String getKeyId(String downloadId) {
        String columnName = "keyId";
        String selection = "mediaId = ?";
        String[] selectionArgs = new String[]{downloadId};
        Query query = new Query("offline_vdos", columnName, selection, selectionArgs, null, null, null);
        String keyId = queryForString(query);
        if (Logger.isEmpty(keyId)) {
            keyId = null;
        }
        return keyId;
    }

    /**
     * Defaults to false when no deletion_entry exists, so an id never registered through
     * saveDeletionEntry is treated as not deletable.
     */
    public boolean canDelete(String mediaId) {
        String[] projection = new String[]{"mediaId", "canDelete"};
        String selection = "mediaId = ?";
        String[] selectionArgs = new String[]{mediaId};
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.query("deletion_entry", projection, selection, selectionArgs, null, null, null);

        boolean canDelete = false;
        try {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow("canDelete");
                canDelete = cursor.getInt(index) == 1;
            } else {
                Logger.error(TAG, "no rows found");
            }
        } finally {
            cursor.close();
        }
        return canDelete;
    }

    /**
     * Returns the mediaId of every deletion_entry row regardless of its canDelete value.
     */
    public List getDeletionEntryMediaIds() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String[] projection = new String[]{"mediaId", "canDelete"};
        Cursor cursor = db.query("deletion_entry", projection, null, null, null, null, null);

        List mediaIdList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                int mediaIdIndex = cursor.getColumnIndexOrThrow("mediaId");
                String mediaId = cursor.getString(mediaIdIndex);
                mediaIdList.add(mediaId);
            }
        } finally {
            cursor.close();
        }

        return mediaIdList;
    }

    /**
     * Returns (position text, parsed last_played_at) for the first matching row, or null when none
     * exists; the date half is null if the stored text does not parse.
     */
    public Pair getAutoResume(String mediaId) {
        String[] projection = new String[]{"mediaId", "position", "last_played_at"};
        String selection = "mediaId = ?";
        String[] selectionArgs = new String[]{mediaId};
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.query("auto_resume", projection, selection, selectionArgs, null, null, null);

        Pair autoResumeDateInfo = null;
        try {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow("position");
                String position = cursor.getString(index);
                int dateIndex = cursor.getColumnIndexOrThrow("last_played_at");
                String date = cursor.getString(dateIndex);
                Date parsedDate = parseDate(date);
                autoResumeDateInfo = new Pair(position, parsedDate);
            } else {
                Logger.error(TAG, "no rows found");
            }
        } finally {
            cursor.close();
        }

        return autoResumeDateInfo;
    }

    /**
     * Reads the pattern written by currentTimestamp in the default time zone; a ParseException is
     * logged and yields null rather than propagating.
     */
    private Date parseDate(String date){
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date parsedDate = null;
        try {
            parsedDate = dateFormat.parse(date);
        }catch (ParseException e){
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        return parsedDate;
    }

    /**
     * Returns null when no row has this media_Id, which after saveMediaItemDetail is every id
     * except the last one saved.
     */
    public MediaItemDetail getMediaItemDetail(String mediaId) {
        String[] projection = new String[]{"media_Id", "cs_session_id", "meta_data", "b64Annotations"};
        String selection = "media_Id = ?";
        String[] selectionArgs = new String[]{mediaId};
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.query("media_item_detail", projection, selection, selectionArgs, null, null, null);

        MediaItemDetail mediaItemDetail = null;
        try {
            if (cursor.moveToFirst()) {
                int iMediaId = cursor.getColumnIndexOrThrow("media_Id");
                String medId = cursor.getString(iMediaId);
                int iCsSessionId = cursor.getColumnIndexOrThrow("cs_session_id");
                String sessionId = cursor.getString(iCsSessionId);
                int iMetaData = cursor.getColumnIndexOrThrow("meta_data");
                String metaData = cursor.getString(iMetaData);
                int iAnnotations = cursor.getColumnIndexOrThrow("b64Annotations");
                String annotations = cursor.getString(iAnnotations);
                mediaItemDetail = new MediaItemDetail(medId, sessionId, metaData, annotations);
            } else {
                Logger.error(TAG, "no rows found");
            }
        } finally {
            cursor.close();
        }
        return mediaItemDetail;
    }

    /**
     * Lists downloads that are neither cancelled nor deleted, optionally limited to mediaIds; an
     * empty or null statuses array means every status. Queued entries from getPendingDownloads are
     * added first, but only when no status filter is given or the filter includes 2, then
     * offline_vdos rows whose status passes the filter.
     */
    public synchronized List getDownloadStatuses(String[] mediaIds, int[] statuses) {
        List downloads = new ArrayList<>();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String[] projection = new String[]{
                "mediaId",
                "title",
                "description",
                "durationMs",
                "filePath",
                "posters",
                "status",
                "reason",
                "error",
                "totalSize",
                "bytesDownloaded",
                "downloadPercent",
                "lastModTime"
        };

        String selection = "cancelled = ? AND deleted = ?";
        String[] selectionArgs = new String[]{String.valueOf(0), String.valueOf(0)};

        // Extends the WHERE clause with an IN list and appends the ids after the two flag
        // arguments; for ids {"a","b"} the selection becomes "cancelled = ? AND deleted = ? AND
        // mediaId IN (?,?)" with arguments {"0","0","a","b"}.
        if (mediaIds != null && mediaIds.length != 0) {
            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder.append("(").append("?");

            for(int i = 1; i < mediaIds.length; ++i) {
                selectionBuilder.append(",").append("?");
            }

            selection += " AND mediaId IN " + selectionBuilder.append(")");
            selectionArgs = concatArrays(selectionArgs, mediaIds);
        }

        Cursor cursor = db.query("offline_vdos", projection, selection, selectionArgs, null, null, null);

        try {
            int[] filteredStatuses = statuses != null ? statuses : new int[0];
            // Runs before the empty-cursor check so queued downloads are still returned when
            // offline_vdos has no matching rows.
            if (filteredStatuses.length == 0 || containsInt(filteredStatuses, 2)) {
                downloads.addAll(getPendingDownloads(mediaIds, db));
            }

            if (!cursor.moveToFirst()) {
                return downloads;
            }

            do {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                if (filteredStatuses.length == 0 || containsInt(filteredStatuses, status)) {
                    String mediaId = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                    long durationMs = cursor.getLong(cursor.getColumnIndexOrThrow("durationMs"));
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                    int reason = cursor.getInt(cursor.getColumnIndexOrThrow("reason"));
                    String error = cursor.getString(cursor.getColumnIndexOrThrow("error"));
                    long totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("totalSize"));
                    long bytesDownloaded = cursor.getLong(cursor.getColumnIndexOrThrow("bytesDownloaded"));
                    int downloadPercent = cursor.getInt(cursor.getColumnIndexOrThrow("downloadPercent"));
                    String modTimeString = cursor.getString(cursor.getColumnIndexOrThrow("lastModTime"));
                    // lastModTime is stored as text; null or non-numeric values become 0.
                    long modTime = parseLongOrZero(modTimeString);
                    String postersString = cursor.getString(cursor.getColumnIndexOrThrow("posters"));
                    // The posters JSON names poster files under filePath; only the first key is
                    // turned into an absolute path.
                    String posterFileAbsPath = buildFirstKeyPath(filePath, postersString);

                    MediaInfo media = new MediaInfo(3, mediaId, title, description, durationMs);
                    DownloadStatus downloadStatus = new DownloadStatus(
                            media, filePath, status, reason, error, 0L, modTime,
                            totalSize, bytesDownloaded, downloadPercent,
                            posterFileAbsPath, false, null, null
                    );
                    downloads.add(downloadStatus);
                }
            } while (cursor.moveToNext());

        } finally {
            cursor.close();
        }

        return downloads;
    }

    /**
     * Long.parseLong throws NumberFormatException for null or non-numeric text, both of which map
     * to 0 here.
     */
    private static long parseLongOrZero(String val) {
        try {
            return Long.parseLong(val);
        } catch (NullPointerException | NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Returns a new array with first's elements followed by second's; {"0","0"} and {"a","b"} give
     * {"0","0","a","b"}.
     */
    private static String[] concatArrays(String[] first, String[] second) {
        int firstLength = first.length;
        int secondLength = second.length;
        String[] result = new String[firstLength + secondLength];
        System.arraycopy(first, 0, result, 0, firstLength);
        System.arraycopy(second, 0, result, firstLength, secondLength);
        return result;
    }

    /**
     * Reads every uncancelled, undeleted vdo_queue row and filters by id in Java; an empty or null
     * dlIds array keeps all rows. Title, description, duration and file location come from the
     * parsed dlspec and its meta, not from columns.
     */
    private synchronized List getPendingDownloads(String[] dlIds, SQLiteDatabase db) {
        List pendingDownloadsList = new ArrayList<>();
        String[] projection = new String[]{"mediaId", "timeAdded", "dlspec"};
        String selection = "cancelled = ? AND deleted = ?";
        String[] selectionArgs = new String[]{String.valueOf(0), String.valueOf(0)};
        dlIds = dlIds != null ? dlIds : new String[0];

        Cursor cursor = db.query("vdo_queue", projection, selection, selectionArgs, null, null, null);

        try {
            if (!cursor.moveToFirst()) {
                return pendingDownloadsList;
            }

            do {
                try {
                    String mediaId = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                    // continue inside do-while jumps to the moveToNext condition, so a skipped row
                    // still advances the cursor instead of looping forever.
                    if (dlIds.length != 0 && !containsString(dlIds, mediaId)) {
                        continue;
                    }

                    String dlspecString = cursor.getString(cursor.getColumnIndexOrThrow("dlspec"));
                    String timeAdded = cursor.getString(cursor.getColumnIndexOrThrow("timeAdded"));
                    DownloadSpec dlSpec = DownloadSpec.parse(dlspecString);
                    String filePath = dlSpec.getValue("dss.loc");
                    String meta = dlSpec.getValue("dss.meta");
                    ConfigLoader config = new ConfigLoader(meta);
                    String title = config.getTitle();
                    String description = config.getDescription();
                    long durationMs = config.getDurationMillis();
                    long timeAddedLong = parseLongOrZero(timeAdded);
                    MediaInfo media = new MediaInfo(3, mediaId, title, description, durationMs);
                    DownloadStatus downloadStatus = DownloadStatus.createForPending(media, filePath, timeAddedLong, 0L, 0L, false);
                    pendingDownloadsList.add(downloadStatus);
                } catch (JSONException e) {
                    Logger.error(TAG, Log.getStackTraceString(e));
                }

            } while (cursor.moveToNext());

        } finally {
            cursor.close();
        }

        return pendingDownloadsList;
    }

    /**
     * Returns the first matching row's column as text, or null when there is no row or the value
     * is null.
     */
    private String queryForString(Query query) {
        String stringValue = (String) queryForValue(query, String.class);
        if (stringValue != null) {
            stringValue = String.valueOf(stringValue);
        }
        return stringValue;
    }

    /**
     * Reads the single column of the first matching row as String, Integer or Long depending on
     * type; any other type, or no row, yields null.
     */
    private synchronized Object queryForValue(Query query, Class type) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.query(query.table, new String[]{query.column}, query.selection, query.selectionArgs, query.groupBy, query.having, query.orderBy);

        Object value = null;
        try {
            if (cursor.moveToFirst()) {
                if (type == String.class) {
                    value = cursor.getString(cursor.getColumnIndexOrThrow(query.column));
                } else if (type == Integer.class) {
                    value = cursor.getInt(cursor.getColumnIndexOrThrow(query.column));
                } else if (type == Long.class) {
                    value = cursor.getLong(cursor.getColumnIndexOrThrow(query.column));
                }
            }
        } finally {
            cursor.close();
        }

        return value;
    }

    /**
     * SQLiteDatabase.insert reports failure by returning -1 rather than throwing, which is turned
     * into false here; otherwise the new row id is logged.
     */
    private synchronized boolean insertRow(String tableName, String nullColumnHack, ContentValues contentValues) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        long id = db.insert(tableName, nullColumnHack, contentValues);
        if (id == -1) {
            Logger.error(TAG, "not created");
            return false;
        } else {
            Logger.debug(TAG, id + "");
            return true;
        }
    }

    /**
     * CONFLICT_REPLACE removes any row that violates a unique or primary-key constraint before
     * inserting, so the new values win.
     */
    private synchronized boolean insertOrReplace(String tableName, String nullColumnHack, ContentValues contentValues) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        long id = db.insertWithOnConflict(tableName, nullColumnHack, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        if (id == -1) {
            Logger.error(TAG, "not created");
            return false;
        } else {
            Logger.debug(TAG, id + "");
            return true;
        }
    }

    /**
     * Success means exactly one row changed: zero (no row for the id) or several both return
     * false, though several rows would still have been updated.
     */
    private synchronized boolean updateByMediaId(ContentValues contentValues, String tableName, String mediaId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String whereClause = "mediaId = ?";
        String[] whereArgs = new String[]{mediaId};
        int updated = db.update(tableName, contentValues, whereClause, whereArgs);
        return updated == 1;
    }

    /**
     * The number of deleted rows is ignored, so deleting an id with no rows is silent.
     */
    private synchronized void deleteRows(String tableName, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete(tableName, whereClause, whereArgs);
    }

    /**
     * Holds the arguments for a one-column query so queryForValue can run it; the column field is
     * both the projection and the column read back.
     */
    private static final class Query {
        final String table;
        final String column;
        final String selection;
        final String[] selectionArgs;
        final String groupBy;
        final String having;
        final String orderBy;

        Query(String table, String column, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
            this.table = table;
            this.column = column;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.groupBy = groupBy;
            this.having = having;
            this.orderBy = orderBy;
        }
    }
}
