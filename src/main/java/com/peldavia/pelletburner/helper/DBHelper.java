package com.peldavia.pelletburner.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite database that caches graph values (table of {@link TimeStampORM}).
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "GraphCache.db";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // execSQL runs only the first statement of a string, so each one is run on its own
        for (String statement : TimeStampORM.SQL_CREATE_TABLE.split(";")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(TimeStampORM.SQL_DROP_TABLE);
        onCreate(db);
    }
}
