/*
 * Builds the app's SQLite file from SQL statements in an asset and keeps one open handle to it.
 * CreateDataBase must run before openDataBase: it rebuilds the file when the file is missing or
 * the stored version differs from DB_VERSION. Other classes take the handle through getDataBase,
 * and the brand and group lookups here use it directly.
 */
package talbevan.com.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import talbevan.com.Object.Brand;
import talbevan.com.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's one database: made from the SQL asset when it is missing or its version changed.
 */
public class DataBaseHelper {
    public static final String DB_NAME = "ipcamera.db";
    public static final String DB_ASSET = "database.sql";
    public static final int DB_VERSION = 1;

    private final Context context;
    private SQLiteDatabase myDataBase;

    public DataBaseHelper(Context context) {
        this.context = context;
    }

    public void CreateDataBase() throws IOException {
        File file = context.getDatabasePath(DB_NAME);
        // Raising DB_VERSION makes the next start delete and rebuild the file, which drops its
        // rows.
        if (file.exists() && Utils.get_database_version() == DB_VERSION) {
            return;
        }
        context.deleteDatabase(DB_NAME);
        // The databases folder may not exist yet on a fresh install.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            // Splits on every ';', so no statement in the asset may hold one inside a string
            // literal.
            for (String statement : read_asset().split(";")) {
                if (!statement.trim().isEmpty()) {
                    db.execSQL(statement);
                }
            }
        } finally {
            db.close();
        }
        // The version is stored only after every statement has run, so a failure rebuilds again on
        // the next start.
        Utils.set_database_version(DB_VERSION);
    }

    private String read_asset() throws IOException {
        try (InputStream in = context.getAssets().open(DB_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    public void openDataBase() throws IOException {
        myDataBase = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    public SQLiteDatabase getDataBase() {
        return myDataBase;
    }

    public Brand get_app_brand(int id) {
        try (Cursor c = myDataBase.rawQuery("SELECT id, name FROM brand WHERE id = ?",
                new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? new Brand(c.getInt(0), c.getString(1)) : null;
        }
    }

    // group of the lowest position that shows a camera, 0 when none
    public int get_first_group() {
        try (Cursor c = myDataBase.rawQuery("SELECT MIN(position) FROM feed WHERE camera_id != 0", null)) {
            if (c.moveToFirst() && !c.isNull(0)) {
                // Positions are 1-based: position 9 with MODE 4 gives (9-1)/4 = group 2.
                return (c.getInt(0) - 1) / Utils.MODE;
            }
            return 0;
        }
    }
}
