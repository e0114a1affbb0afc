/*
 * Stores string values under gid keys in a one-table SQLite database, adding one row per insert.
 * Callers read with getByGid and write with insert for a new key or update for an existing one;
 * the adapter does not choose between the two.
 */
package couk.basedating.application.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import couk.basedating.application.Base;

/**
 * Key/value settings kept in a SQLite table: the login type, the credentials and the social
 * account the app signs in with again when its token is lost.
 */
public class SettingsDatabaseAdapter {
    private static final String DATABASE_NAME = "settings.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "settings";

    private SQLiteOpenHelper helper;

    public SettingsDatabaseAdapter() {
        // Takes the application context from Base, so this constructor works only after
        // Base.onCreate has run.
        this(Base.getInstance().getApplicationContext());
    }

    public SettingsDatabaseAdapter(Context context) {
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // gid is not unique, so the same key can have several rows; id gives their
                // insertion order.
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, gid TEXT NOT NULL, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Returns the value stored under the gid, or "" when there is none.
     */
    public String getByGid(String gid) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"value"}, "gid = ?",
                new String[]{gid}, null, null, "id DESC", "1");
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            // No row and a NULL value both give "", so callers cannot tell an empty value from a
            // missing one.
            return "";
        } finally {
            cursor.close();
        }
    }

    public long insert(String gid, String value) {
        ContentValues values = new ContentValues();
        values.put("gid", gid);
        values.put("value", value);
        return helper.getWritableDatabase().insert(TABLE, null, values);
    }

    public int update(String gid, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        // Changes every row with that gid and returns how many changed; 0 means the key was never
        // inserted.
        return helper.getWritableDatabase().update(TABLE, values, "gid = ?", new String[]{gid});
    }
}
