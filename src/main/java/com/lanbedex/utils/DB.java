/*
 * Keeps app data in a private SQLite database with two tables: a name–value store of settings kept
 * as text, and a call log of recorded files. The typed put and get methods all go through
 * prefsUpdatePref and getPref, which convert values to and from strings. The call log methods
 * insert, list and delete rows. Each method first calls openReadonly or openWriteable, which
 * lazily open and cache a read handle and a write handle; close shuts both, and the next call
 * reopens them.
 */
package com.lanbedex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Each instance owns its two cached handles. Callers should call close when done so both are
 * released.
 */
public class DB extends SQLiteOpenHelper {
																																																			private static final String	TAG									= "tagvc";
																																																			
																																																			/**
																																																			 * File name of the database in the app's databases
																																																			 * folder, used by the no-argument constructor.
																																																			 */
																																																			private static final String	DATABASE_NAME				= "fundb";
																																																			/**
																																																			 * Raising this makes SQLiteOpenHelper call onUpgrade
																																																			 * on existing installs the next time a handle is
																																																			 * opened.
																																																			 */
																																																			private static final int		DATABASE_VERSION		= 1;
																																																			
																																																			private static final String	TABLE_PREFS					= "prefs";
																																																			
																																																			private static final String	TABLE_CALLLOG				= "calllogs";
																																																			

																																																			// Database creation sql statement
																																																			private static final String	SQL_DROP_PREFS			= "drop table if exists " + TABLE_PREFS + ";";
																																																			/**
																																																			 * param_name has no unique constraint. One row per
																																																			 * name is kept only because prefsUpdatePref and
																																																			 * getPref insert just when no row with that name
																																																			 * matches.
																																																			 */
																																																			private static final String	SQL_CREATE_PREFS		= "create table " + TABLE_PREFS + " (" + PrefsColumn._ID
																																																																                + " integer primary key autoincrement, " + PrefsColumn.PARAM_NAME + " text not null, "
																																																																                + PrefsColumn.PARAM_VAL
																																																																                + " text not null);";
																																																			
																																																			/**
																																																			 * time holds milliseconds since the epoch.
																																																			 * displayname and title are the only columns that
																																																			 * may be null, so an insert lacking any other column
																																																			 * fails.
																																																			 */
																																																			private static final String	SQL_CREATE_CALLOG		= "create table " + TABLE_CALLLOG + " (" + CallLogColumn._ID
																																																																                + " integer primary key autoincrement, " + CallLogColumn.WITHNUMBER + " text not null, "
																																																																                + CallLogColumn.EVENT + " text not null, " + CallLogColumn.TIME + " integer not null, " + CallLogColumn.FILENAME
																																																																                + " text not null, " + CallLogColumn.LENGTH + " integer not null, " + CallLogColumn.DISPLAY_NAME + " text, "
																																																																                + CallLogColumn.TITLE + " text);";

																																																			/**
																																																			 * Creation time in nanoseconds, used only in log
																																																			 * lines to tell instances apart when they are
																																																			 * created and closed.
																																																			 */
																																																			private long							instanceName						= System.nanoTime();
																																																			/**
																																																			 * Cached handles filled on demand by openReadonly
																																																			 * and openWriteable; both stay null until the first
																																																			 * query or write.
																																																			 */
																																																			private SQLiteDatabase		dbread;
																																																			private SQLiteDatabase		dbwrite;
																																																			private Context						context;
																																																			
																																																			/**
																																																			 * Opens nothing; the file is created or upgraded
																																																			 * only when a handle is first requested.
																																																			 */
																																																			public DB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
																																																				super(context, name, factory, version);
																																																				this.context = context;
																																																				Log.d(TAG, "db instance created: " + instanceName);
																																																			}
																																																			
																																																			public DB(Context ctx) {
																																																				this(ctx, DATABASE_NAME, null, DATABASE_VERSION);
																																																			}
																																																			
																																																			/**
																																																			 * Called once, when the file is first created. Both
																																																			 * tables must be made here because later opens never
																																																			 * create them.
																																																			 */
																																																			@Override
																																																			public void onCreate(SQLiteDatabase db) {
																																																				Log.i(TAG, "Create DB");
																																																				db.execSQL(SQL_CREATE_PREFS);

																																																				db.execSQL(SQL_CREATE_CALLOG);
																																																			}
																																																			
																																																			/**
																																																			 * Runs in the open call that first sees a stored
																																																			 * version lower than DATABASE_VERSION, inside the
																																																			 * helper's transaction.
																																																			 */
																																																			@Override
																																																			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
																																																				Log.i(TAG, "Update DB, " + oldVersion + ", " + newVersion);
																																																				// Stored preferences are discarded on any version
																																																				// change and the prefs table made anew; the call
																																																				// log is kept.
																																																				db.execSQL(SQL_DROP_PREFS);
																																																				db.execSQL(SQL_CREATE_PREFS);
																																																			}
																																																			
																																																			/**
																																																			 * Column names for the prefs table, also used in
																																																			 * query selections.
																																																			 */
																																																			public static class PrefsColumn {
																																																				public static final String	_ID				= "_id";
																																																				public static final String	PARAM_NAME	= "param_name";
																																																				public static final String	PARAM_VAL		= "param_val";
																																																				
																																																			}
																																																			
																																																			/**
																																																			 * Column names for calllogs; the event column is
																																																			 * stored under the shorter name "evnt".
																																																			 */
																																																			public static class CallLogColumn {
																																																				public static final String	_ID						= "_id";
																																																				public static final String	WITHNUMBER		= "withnumber";
																																																				public static final String	EVENT					= "evnt";
																																																				public static final String	TIME					= "time";
																																																				public static final String	FILENAME			= "filename";
																																																				public static final String	LENGTH				= "length";
																																																				public static final String	DISPLAY_NAME	= "displayname";
																																																				public static final String	TITLE					= "title";
																																																				
																																																			}
																																																			
																																																			/**
																																																			 * Works as an upsert by name: it updates every row
																																																			 * with this name and inserts one when none matched.
																																																			 * The return value can be three things: the count of
																																																			 * updated rows, the new row ID from addPref (or -1
																																																			 * if that insert fails), or 0 when an exception is
																																																			 * caught. For example, the first putString("k", "a")
																																																			 * updates 0 rows and inserts row 1, returning 1. A
																																																			 * second call with "b" updates that row and returns
																																																			 * the count 1.
																																																			 */
																																																			public long prefsUpdatePref(String paramName, String paramValue) {
																																																				try {
																																																					openWriteable();
																																																					SQLiteDatabase db = dbwrite;
																																																					
																																																					ContentValues updateValues = new ContentValues();
																																																					updateValues.put(PrefsColumn.PARAM_VAL, paramValue);
																																																					// String.valueOf turns a null name into the text
																																																					// "null", so null keys share the row named "null"
																																																					// instead of failing.
																																																					long count = db.update(TABLE_PREFS, updateValues, PrefsColumn.PARAM_NAME + "=?", new String[] { String.valueOf(paramName) });
																																																					if (count == 0) { return addPref(paramName, paramValue); }
																																																					return count;
																																																				} catch (Exception e) {
																																																					// Exceptions here, including ones thrown from
																																																					// addPref, are logged and swallowed; callers see
																																																					// only the return value.
																																																					Log.d(TAG, e.getMessage());
																																																					return 0;
																																																				}
																																																			}
																																																			
																																																			/**
																																																			 * Discards the result of prefsUpdatePref; callers
																																																			 * that need to know whether the write worked must
																																																			 * call it directly.
																																																			 */
																																																			public void putString(String paramName, String paramValue) {
																																																				prefsUpdatePref(paramName, paramValue);
																																																			}
																																																			
																																																			public void putInt(String paramName, int paramValue) {
																																																				prefsUpdatePref(paramName, String.valueOf(paramValue));
																																																			}
																																																			
																																																			/**
																																																			 * Stored as Float's text form, e.g. 0.5f becomes
																																																			 * "0.5", which getFloat parses back.
																																																			 */
																																																			public void putFloat(String paramName, float paramValue) {
																																																				prefsUpdatePref(paramName, String.valueOf(paramValue));
																																																			}
																																																			
																																																			/**
																																																			 * Stored as the integer text "1" or "0", which
																																																			 * getBoolean reads back.
																																																			 */
																																																			public void putBoolean(String paramName, boolean paramValue) {
																																																				putInt(paramName, paramValue ? 1 : 0);
																																																			}
																																																			
																																																			/**
																																																			 * Inserts without checking for an existing row, so
																																																			 * calling it directly for a name already stored adds
																																																			 * a second row. Returns the new row ID, or -1 if the
																																																			 * insert fails. Exceptions from opening the database
																																																			 * are not caught here.
																																																			 */
																																																			public long addPref(String paramName, String paramValue) {
																																																				openWriteable();
																																																				SQLiteDatabase db = dbwrite;
																																																				
																																																				ContentValues tmpContentValues = new ContentValues();
																																																				tmpContentValues.put(PrefsColumn.PARAM_NAME, paramName);
																																																				tmpContentValues.put(PrefsColumn.PARAM_VAL, paramValue);
																																																				return db.insert(TABLE_PREFS, null, tmpContentValues);
																																																			}
																																																			
																																																			/**
																																																			 * Returns the stored text of the first row with this
																																																			 * name. On a miss it stores defVal under that name,
																																																			 * so the default becomes the saved value. For
																																																			 * example, getPref("x", "5") followed by
																																																			 * getPref("x", "7") returns "5" both times.
																																																			 */
																																																			public String getPref(String paramName, String defVal) {
																																																				Cursor cursor = null;
																																																				try {
																																																					openReadonly();
																																																					SQLiteDatabase db = dbread;
																																																					
																																																					cursor = db.query(TABLE_PREFS, null, PrefsColumn.PARAM_NAME + "=?", new String[] { String.valueOf(paramName) }, null, null, null);
																																																					// Each path closes the cursor before returning, and
																																																					// the catch block covers a query or read that
																																																					// throws.
																																																					if (cursor.moveToFirst()) {
																																																						int resIndex = cursor.getColumnIndex(PrefsColumn.PARAM_VAL);
																																																						String res = cursor.getString(resIndex);
																																																						cursor.close();
																																																						return res;
																																																					}
																																																					cursor.close();
																																																					// A failed insert here goes to the catch below, and
																																																					// defVal is still returned.
																																																					addPref(paramName, defVal);
																																																				} catch (Exception e) {
																																																					if (cursor != null) {
																																																						cursor.close();
																																																					}
																																																					Log.d(TAG, e.getMessage());
																																																				}
																																																				
																																																				return defVal;
																																																			}
																																																			
																																																			public String getString(String parameter, String defVal) {
																																																				return getPref(parameter, defVal);
																																																			}
																																																			
																																																			/**
																																																			 * A stored value that is not integer text, such as
																																																			 * one written by putFloat, makes parseInt throw
																																																			 * NumberFormatException to the caller; it is not
																																																			 * caught here.
																																																			 */
																																																			public int getInt(String parameter, int defVal) {
																																																				return Integer.parseInt(getPref(parameter, String.valueOf(defVal)));
																																																			}
																																																			
																																																			public float getFloat(String parameter, float defVal) {
																																																				return Float.parseFloat(getPref(parameter, String.valueOf(defVal)));
																																																			}
																																																			
																																																			/**
																																																			 * Only a stored 1 reads as true; any other integer
																																																			 * gives false. The default is passed as 1 or 0, so a
																																																			 * missing key saved here matches putBoolean's
																																																			 * format.
																																																			 */
																																																			public boolean getBoolean(String parameter, boolean defVal) {
																																																				int res = getInt(parameter, defVal ? 1 : 0);
																																																				return res == 1 ? true : false;
																																																			}
																																																			
																																																			/**
																																																			 * Adds one call-log row stamped with the current
																																																			 * time and an empty title. Returns its row ID, or -1
																																																			 * if the insert fails, for example when the event,
																																																			 * number or file name is null.
																																																			 */
																																																			public long calllogAddLog(String event, String withNumber, String fileName, long length, String displayName) {
																																																				openWriteable();
																																																				SQLiteDatabase db = dbwrite;
																																																				// put log
																																																				ContentValues tmpContentValues = new ContentValues();
																																																				tmpContentValues.put(CallLogColumn.EVENT, event);
																																																				tmpContentValues.put(CallLogColumn.WITHNUMBER, withNumber);
																																																				tmpContentValues.put(CallLogColumn.FILENAME, fileName);
																																																				tmpContentValues.put(CallLogColumn.LENGTH, length);
																																																				tmpContentValues.put(CallLogColumn.TIME, System.currentTimeMillis());
																																																				tmpContentValues.put(CallLogColumn.DISPLAY_NAME, displayName);
																																																				tmpContentValues.put(CallLogColumn.TITLE, "");
																																																				return db.insert(TABLE_CALLLOG, null, tmpContentValues);
																																																			}
																																																			
																																																			/**
																																																			 * Returns every log row, newest first. The caller
																																																			 * owns the cursor and must close it, and since it
																																																			 * reads through dbread it should not be used after
																																																			 * close.
																																																			 */
																																																			public Cursor calllogGetLog() {
																																																				openReadonly();
																																																				SQLiteDatabase db = dbread;

																																																				Cursor cursor = db.query(TABLE_CALLLOG, null, null, null, null, null, CallLogColumn.TIME + " DESC");

																																																				return cursor;
																																																			}

																																																			/**
																																																			 * Deletes all log rows and returns how many were
																																																			 * removed; the null where clause matches every row.
																																																			 */
																																																			public int logClearAll() {
																																																				openWriteable();
																																																				SQLiteDatabase db = dbwrite;
																																																				return db.delete(TABLE_CALLLOG, null, null);
																																																			}

																																																			/**
																																																			 * Removes every row with this file name, not just
																																																			 * one, and returns the count; the file on disk is
																																																			 * not touched.
																																																			 */
																																																			public int logDeleteItem(String filename) {
																																																				openWriteable();
																																																				SQLiteDatabase db = dbwrite;
																																																				return db.delete(TABLE_CALLLOG, CallLogColumn.FILENAME + " = ?", new String[] { String.valueOf(filename) });
																																																			}

																																																			/**
																																																			 * Closes both cached handles but leaves the fields
																																																			 * set. The open methods detect the closed handles
																																																			 * through isOpen and fetch fresh ones, so the
																																																			 * instance can be used again after close.
																																																			 */
																																																			@Override
																																																			public void close() {
																																																				if (dbread != null) {
																																																					dbread.close();
																																																				}

																																																				if (dbwrite != null) {
																																																					dbwrite.close();
																																																				}

																																																				Log.d(TAG, "db instance close  :" + instanceName);
																																																			}

																																																			/**
																																																			 * getReadableDatabase can return the same object as
																																																			 * getWritableDatabase, so dbread and dbwrite may be
																																																			 * one handle. Checking isOpen, not only null, covers
																																																			 * a handle closed through the other field.
																																																			 */
																																																			public void openReadonly() {
																																																				if (dbread == null || !dbread.isOpen()) {
																																																					dbread = getReadableDatabase();
																																																				}
																																																			}

																																																			/**
																																																			 * Opens or creates the file as needed and may run
																																																			 * onCreate or onUpgrade on first use. It throws if
																																																			 * the database cannot be opened for writing.
																																																			 */
																																																			public void openWriteable() {
																																																				if (dbwrite == null || !dbwrite.isOpen()) {
																																																					dbwrite = getWritableDatabase();
																																																				}
																																																			}
																																																		}
