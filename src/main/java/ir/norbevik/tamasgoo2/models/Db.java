/*
 * Creates and opens the app's SQLite database through a nested SQLiteOpenHelper at schema version
 * 13. A Db is built with a Context, then open() fetches the writable database once and exposes it
 * in the public sql field, which stays null until then. close() closes the helper and clears the
 * flag, so a later open() fetches the database again.
 */
package ir.norbevik.tamasgoo2.models;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Db {

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public static final String DATABASE_NAME = "tamasgoo2.db";
        private static final int DATABASE_VERSION = 13;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The tts_ columns are BLOB and the switches NUMBER(1). Every statement uses IF NOT
            // EXISTS, so this method can be rerun on an existing schema without error, which
            // onUpgrade depends on.
            db.execSQL("CREATE TABLE IF NOT EXISTS contacts  (id  INTEGER PRIMARY KEY AUTOINCREMENT " +
                    "NOT NULL,name TEXT NOT NULL,tts_name BLOB DEFAULT '',phone TEXT,thumbnailId INTEGER DEFAULT 0," +
                    "tts_phone  BLOB DEFAULT '',alias TEXT DEFAULT '',sound_type TEXT DEFAULT 'default'," +
                    "tts_alias BLOB DEFAULT '',tts_version TEXT DEFAULT ''," +
                    "active NUMBER(1) DEFAULT 1,active_sms NUMBER(1) DEFAULT 1,active_call NUMBER(1) DEFAULT 1," +
                    "active_incoming_sms NUMBER(1) DEFAULT 1," +
                    "active_headset NUMBER(1) DEFAULT 0,has_tts NUMBER(1) DEFAULT 0)");
            db.execSQL("CREATE INDEX IF NOT EXISTS phone ON contacts (phone ASC)");
            db.execSQL("CREATE INDEX IF NOT EXISTS name ON contacts (name ASC)");
            db.execSQL("CREATE INDEX IF NOT EXISTS has_tts ON contacts (has_tts ASC)");

            // Each row pairs a note_id with a try count that starts at 5.
            db.execSQL("CREATE TABLE IF NOT EXISTS canceled_notifications  (id  INTEGER PRIMARY KEY AUTOINCREMENT " +
                    "NOT NULL,note_id INTEGER NOT NULL,try INTEGER DEFAULT 5)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Re-running onCreate adds missing tables and indexes but never new columns to an
            // existing table. Those need ALTER TABLE, and this one runs on every upgrade from a
            // version below 13.
            this.onCreate(db);
            if(oldVersion < 13)
            {
                db.execSQL("ALTER TABLE contacts ADD COLUMN active_incoming_sms NUMBER(1) DEFAULT 1");
            }

        }
    }

    public SQLiteDatabase sql;
    final Context context;

    DatabaseHelper DBHelper;
    private boolean isOpen = false;

    public Db(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    /**
     * Repeated calls reuse the first database. getWritableDatabase may create or upgrade the file,
     * so the first call can trigger onCreate or onUpgrade; android.database.SQLException is
     * unchecked.
     */
    public Db open() throws SQLException {
        if (!isOpen) {
            sql = DBHelper.getWritableDatabase();
            isOpen = true;
        }
        return this;
    }

    public void close() {
        if (isOpen) {
            DBHelper.close();
            isOpen = false;
        }
    }
}
