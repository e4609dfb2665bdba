/*
 * Wraps one read-write SQLite connection to the database file at LZX/CamCan/.system/systemv1 under
 * external storage. Callers must call openDatabase before exeSQL or seleraw, and closeDatabase
 * when done, because those methods use the field it sets.
 */
package com.dormevia.lzx.lzxviewer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

/**
 * Runs the activities' SQL on the database that RequestActivity copies to
 * LZX/CamCan/.system/systemv1 (tables deviceTable, cmdTable and fileTable).
 */
public class DBManager {

    private SQLiteDatabase database;

    public DBManager(Context context) {
    }

    public void openDatabase() {
        String dbPath = Environment.getExternalStorageDirectory().toString() + "/LZX/CamCan/.system/systemv1";
        // Without the create flag, opening fails if the file has not been copied there first.
        database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void exeSQL(String sql) {
        database.execSQL(sql);
    }

    public Cursor seleraw(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public void closeDatabase() {
        database.close();
    }
}
