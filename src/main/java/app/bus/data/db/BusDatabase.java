/*
 * Keeps two tables in one SQLite file created on first open: a single-row table for the push token
 * and a table keyed by bus id for played-audio records. Every write inserts with
 * replace-on-conflict, so saving again overwrites instead of adding a row. The read returns null
 * when no row matches.
 */
package app.bus.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device's own store: the push token, and a record per bus whose audio has played.
 */
public class BusDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "hohodelhi.db";
    private static final int DATABASE_VERSION = 1;

    public BusDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // CHECK (id = 1) confines the table to one row; saveFcmToken always writes id 1, so
        // REPLACE overwrites that row.
        db.execSQL("CREATE TABLE fcm_token (id INTEGER PRIMARY KEY CHECK (id = 1), token TEXT)");
        db.execSQL("CREATE TABLE played_audio (bus_id TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveFcmToken(String token) {
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("token", token);
        getWritableDatabase().insertWithOnConflict("fcm_token", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void savePlayedAudio(String id, String value) {
        ContentValues values = new ContentValues();
        values.put("bus_id", id);
        values.put("value", value);
        // A second save for the same bus id replaces its value instead of failing on the primary
        // key.
        getWritableDatabase().insertWithOnConflict("played_audio", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The played record of this bus, or null when there is none.
     */
    public String getPlayedAudio(String id) {
        try (Cursor cursor = getReadableDatabase().query("played_audio", new String[] {"value"}, "bus_id = ?",
                new String[] {id}, null, null, null)) {
            // bus_id is the primary key, so there is at most one row; try-with-resources closes
            // the cursor on every path.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void deletePlayedAudio(String id) {
        // Deleting an id with no row affects nothing and does not fail.
        getWritableDatabase().delete("played_audio", "bus_id = ?", new String[] {id});
    }
}
