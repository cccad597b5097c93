/*
 * Stores and reads time-stamped float readings for numbered indexes in a SQLite table opened
 * through DBHelper. Each public method opens its own database from the given Context, does one
 * operation and closes it, so no state is kept between calls. Writes build rows with
 * timeStampToContentValues, whose primary-key name joins the index with the time to the minute.
 * Reads turn each row back into a TimeStamp with cursorToTimeStamp.
 */
package com.peldavia.pelletburner.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peldavia.common.logging.Logs;
import com.peldavia.model.entities.TimeStamp;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class TimeStampORM {
	
	private static final String COMMA_SEP = ", ";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_NAME_TYPE = "TEXT PRIMARY KEY";
	private static final String COLUMN_VALUE = "value";
	private static final String COLUMN_VALUE_TYPE = "REAL";
	private static final String COLUMN_INDEX = "ind";
	private static final String COLUMN_INDEX_TYPE = "INTEGER";
	private static final String COLUMN_TIME = "time";
	private static final String COLUMN_TIME_TYPE = "INTEGER";
	
	private static final String TABLE_NAME = "timestamp";
	
	/**
	 * The name column is the primary key, so two readings for the same index in the same minute
	 * share one key. The (ind, time) index matches the filter in getTimeStamps.
	 */
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
	COLUMN_NAME + " " + COLUMN_NAME_TYPE + COMMA_SEP +
	COLUMN_VALUE + " " + COLUMN_VALUE_TYPE + COMMA_SEP +
	COLUMN_INDEX + " " + COLUMN_INDEX_TYPE + COMMA_SEP +
	COLUMN_TIME + " " + COLUMN_TIME_TYPE + "); " +
	"CREATE INDEX thetime ON " + TABLE_NAME + "(" + COLUMN_INDEX + COMMA_SEP + COLUMN_TIME + ");" +
	"CREATE INDEX thetime2 ON " + TABLE_NAME + "(" + COLUMN_TIME + ");";
	
	public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	
	// Times are stored as epoch milliseconds
	public static void insertTimeStamp (Context context, Integer index, DateTime time, Float value) {
		DBHelper mDbHelper = new DBHelper(context);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		Logs.getInstance().createLog("TimestampORM -- inserting Timestamp " + time.toString() + " value: " + value + " index: " + index);
		
		ContentValues values = timeStampToContentValues(index, time, value);
		// With CONFLICT_IGNORE, a row whose name already exists is skipped. Readings for one index
		// at 14:05:10 and 14:05:50 get the same name, so only the first one stored is kept.
		db.insertWithOnConflict(TABLE_NAME, "null", values, SQLiteDatabase.CONFLICT_IGNORE);
		db.close();
	}
	
	public static void insertTimeStamps (Context context, Integer index, ArrayList<TimeStamp> list) {
		DBHelper mDbHelper = new DBHelper(context);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		// The transaction commits all rows together. If an insert throws, setTransactionSuccessful
		// is never reached and endTransaction rolls back every row.
		db.beginTransaction();
		Logs.getInstance().createLog("TimestampORM -- inserting Timestamps -- began transaction");

		try {
			for (TimeStamp t : list) {
				// The index argument is used for every row in place of any index the TimeStamp
				// carries, and the value is narrowed to float.
				ContentValues values = timeStampToContentValues(index, t.getTime(), (float) t.getValue());
				db.insertWithOnConflict(TABLE_NAME, "null", values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	public static void deleteAllEntries (Context context) {
		DBHelper mDbHelper = new DBHelper(context);
		SQLiteDatabase  db = mDbHelper.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
		db.close();
	}
	
	public static void deleteTimeStampsOlderThan (Context context, DateTime time) { 
		DBHelper mDbHelper = new DBHelper(context);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// The comparison is on epoch milliseconds and is strict, so a row stored exactly at time
		// is kept.
		db.delete(TABLE_NAME, COLUMN_TIME + " < " + time.getMillis(), null);
		db.close();
	}
	
	public static ArrayList<TimeStamp> getTimeStamps (Context context, Integer index, DateTime start, DateTime end) {
		DBHelper mDbHelper = new DBHelper(context);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		ArrayList<TimeStamp> list = new ArrayList<TimeStamp>();

		Logs.getInstance().createLog("TimestampORM -- getting Timestamps in period " + start.getMillis() + " to " + end.getMillis()+ " index: " + index);

		// Both bounds are inclusive.
		String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_INDEX + "='" + index + "' AND " + COLUMN_TIME + " >=  '" + start.getMillis() + "' AND " + COLUMN_TIME + " <= '" + end.getMillis() + "'";
		Cursor c = db.rawQuery(query, null);
		boolean result = true;

		try {
			// The cursor starts before the first row, so moveToNext runs before each read and the
			// loop stops once the last row has been read. When no row matches, the method returns
			// null rather than an empty list, and callers must check for it.
			if (c.getCount() >0) {
				while (result) {
					c.moveToNext();
					list.add(cursorToTimeStamp(c));
					result = !c.isLast();
				}
				return list;
			} else {
				Logs.getInstance().createLog("TimestampORM -- no time stamps found between" + start.toString() + " and " + end.toString());
				return null;
			}
		} finally {
			c.close();

			db.close();
		}

	}

	private static ContentValues timeStampToContentValues (Integer index, DateTime time, Float value) {
		ContentValues values = new ContentValues();
		// Seconds are dropped by the pattern in timeToString, which is why readings within one
		// minute collide on the key.
		values.put(COLUMN_NAME, index.toString() + " " + timeToString(time));
		values.put(COLUMN_INDEX, index);
		values.put(COLUMN_TIME, time.getMillis());
		values.put(COLUMN_VALUE, value);
		return values;
	}

	private static String timeToString (DateTime time) {
		// The leading space in the pattern puts two spaces between the index and the date in the
		// stored name.
		return time.toString(DateTimeFormat.forPattern(" ddMMyyyy HHmm"));
	}
	
	private static TimeStamp cursorToTimeStamp (Cursor c) {
		Float value = c.getFloat(c.getColumnIndex(COLUMN_VALUE));
		Integer index = c.getInt(c.getColumnIndex(COLUMN_INDEX));
		long timeInt = c.getLong(c.getColumnIndex(COLUMN_TIME));
		// The stored milliseconds become a DateTime in the default time zone.
		DateTime time = new DateTime(timeInt);
		TimeStamp ts = new TimeStamp(index, time, value);
		return ts;
	}

}
