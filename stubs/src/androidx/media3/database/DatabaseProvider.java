/* Stand-in for androidx.media3.database.DatabaseProvider (stubs/): hands out the SQLite database that media3
 * components (here the download index) keep their tables in. */
package androidx.media3.database;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseProvider {

    SQLiteDatabase getWritableDatabase();

    SQLiteDatabase getReadableDatabase();
}
