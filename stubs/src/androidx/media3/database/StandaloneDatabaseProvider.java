/* Stand-in for androidx.media3.database.StandaloneDatabaseProvider (stubs/): an SQLiteOpenHelper over one database
 * file of the app; each user creates its own tables in it (CREATE TABLE IF NOT EXISTS). */
package androidx.media3.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class StandaloneDatabaseProvider extends SQLiteOpenHelper implements DatabaseProvider {

    public static final String DATABASE_NAME = "exoplayer_internal.db";
    private static final int VERSION = 1;

    public StandaloneDatabaseProvider(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables belong to the components that use this provider; they create them on first use.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version exists.
    }
}
