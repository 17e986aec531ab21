/* Stand-in for androidx.media3.exoplayer.offline.DefaultDownloadIndex (stubs/): keeps the downloads in a table of
 * the DatabaseProvider's SQLite database, so a new DownloadManager (or a new process) finds them again. */
package androidx.media3.exoplayer.offline;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.StreamKey;
import androidx.media3.database.DatabaseProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DefaultDownloadIndex implements DownloadIndex {

    private static final String TABLE = "ExoPlayerDownloads";
    /**
     * This table has no custom_cache_key column, unlike the library's table.
     */
    private static final String[] COLUMNS = {
            "id", "uri", "mime_type", "stream_keys", "key_set_id", "data", "extra_files", "state",
            "start_time_ms", "update_time_ms", "content_length", "stop_reason", "failure_reason",
            "bytes_downloaded", "percent_downloaded"};

    private final DatabaseProvider databaseProvider;
    private boolean tableReady;

    public DefaultDownloadIndex(DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    @Nullable
    @Override
    public synchronized Download getDownload(String id) throws IOException {
        try (Cursor cursor = db().query(TABLE, COLUMNS, "id = ?", new String[]{id}, null, null, null)) {
            return cursor.moveToFirst() ? read(cursor) : null;
        } catch (SQLException | JSONException e) {
            // Errors surface as plain IOException, where the library throws DatabaseIOException.
            throw new IOException(e);
        }
    }

    @Override
    public synchronized List<Download> getDownloads(int... states) throws IOException {
        String selection = null;
        String[] args = null;
        if (states != null && states.length > 0) {
            StringBuilder sb = new StringBuilder("state IN (");
            args = new String[states.length];
            for (int i = 0; i < states.length; i++) {
                sb.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(states[i]);
            }
            selection = sb.append(')').toString();
        }
        List<Download> downloads = new ArrayList<>();
        try (Cursor cursor = db().query(TABLE, COLUMNS, selection, args, null, null, "start_time_ms ASC")) {
            while (cursor.moveToNext()) {
                downloads.add(read(cursor));
            }
        } catch (SQLException | JSONException e) {
            throw new IOException(e);
        }
        return downloads;
    }

    public synchronized void putDownload(Download download) throws IOException {
        DownloadRequest request = download.request;
        ContentValues values = new ContentValues();
        values.put("id", request.id);
        values.put("uri", request.uri.toString());
        values.put("mime_type", request.mimeType);
        StringBuilder keys = new StringBuilder();
        for (StreamKey key : request.streamKeys) {
            if (keys.length() > 0) {
                keys.append(',');
            }
            keys.append(key.periodIndex).append('.').append(key.groupIndex).append('.').append(key.streamIndex);
        }
        values.put("stream_keys", keys.toString());
        values.put("key_set_id", request.keySetId);
        values.put("data", request.data);
        JSONArray files = new JSONArray();
        try {
            for (DownloadRequest.ExtraFile file : request.extraFiles) {
                files.put(new JSONObject().put("uri", file.uri.toString()).put("path", file.relativePath));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        values.put("extra_files", files.toString());
        values.put("state", download.state);
        values.put("start_time_ms", download.startTimeMs);
        values.put("update_time_ms", download.updateTimeMs);
        values.put("content_length", download.contentLength);
        values.put("stop_reason", download.stopReason);
        values.put("failure_reason", download.failureReason);
        values.put("bytes_downloaded", download.getBytesDownloaded());
        values.put("percent_downloaded", download.getPercentDownloaded());
        try {
            db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    public synchronized void removeDownload(String id) throws IOException {
        try {
            db().delete(TABLE, "id = ?", new String[]{id});
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    private SQLiteDatabase db() {
        SQLiteDatabase db = databaseProvider.getWritableDatabase();
        // Only CREATE TABLE IF NOT EXISTS runs, once per instance. Unlike the library, there is no
        // version table, so an existing table with another schema is used as it is.
        if (!tableReady) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                    + "id TEXT PRIMARY KEY NOT NULL, uri TEXT NOT NULL, mime_type TEXT, stream_keys TEXT, "
                    + "key_set_id BLOB, data BLOB, extra_files TEXT, state INTEGER NOT NULL, "
                    + "start_time_ms INTEGER NOT NULL, update_time_ms INTEGER NOT NULL, "
                    + "content_length INTEGER NOT NULL, stop_reason INTEGER NOT NULL, "
                    + "failure_reason INTEGER NOT NULL, bytes_downloaded INTEGER NOT NULL, "
                    + "percent_downloaded REAL NOT NULL)");
            tableReady = true;
        }
        return db;
    }

    private static Download read(Cursor c) throws JSONException {
        List<StreamKey> keys = new ArrayList<>();
        String keyString = c.getString(3);
        if (keyString != null && !keyString.isEmpty()) {
            for (String key : keyString.split(",")) {
                String[] parts = key.split("\\.");
                keys.add(new StreamKey(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2])));
            }
        }
        List<DownloadRequest.ExtraFile> files = new ArrayList<>();
        String filesString = c.getString(6);
        if (filesString != null && !filesString.isEmpty()) {
            JSONArray array = new JSONArray(filesString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject file = array.getJSONObject(i);
                files.add(new DownloadRequest.ExtraFile(Uri.parse(file.getString("uri")), file.getString("path")));
            }
        }
        DownloadRequest request = new DownloadRequest.Builder(c.getString(0), Uri.parse(c.getString(1)))
                .setMimeType(c.getString(2))
                .setStreamKeys(keys)
                .setKeySetId(c.isNull(4) ? null : c.getBlob(4))
                .setData(c.isNull(5) ? null : c.getBlob(5))
                .setExtraFiles(files)
                .build();
        return new Download(request, c.getInt(7), c.getLong(8), c.getLong(9), c.getLong(10), c.getInt(11),
                c.getInt(12), c.getLong(13), c.getFloat(14));
    }
}
