/*
 * Single-table provider: every URI maps to the dbperson table whatever its path, and selection,
 * arguments and sort order are passed straight to SQLiteDatabase. DatabaseHelper creates the file
 * and table on the first getReadableDatabase or getWritableDatabase, from the Columns enum plus an
 * _id key. Each write notifies the given URI afterwards, and query registers its cursor on that
 * URI, so an open cursor's observers reload. BaseRequestManager.countries refreshes the list with
 * delete followed by bulkInsert.
 */
package com.vpn4allapi.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.vpn4allapi.provider.PoCContent.DbPerson;

/**
 * Keeps the country server list in SQLite. Every change notifies the list's URI, so a loader on it
 * reloads.
 */
public class PoCProvider extends ContentProvider {

	private static final String DATABASE_NAME = "poc.db";

	private static final int DATABASE_VERSION = 1;

	private DatabaseHelper mDatabaseHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// With the four Columns this gives "CREATE TABLE dbperson (_id INTEGER PRIMARY KEY
			// AUTOINCREMENT, country TEXT, is_default INTEGER, ip TEXT, ip_without_encrypt TEXT)".
			StringBuilder sql = new StringBuilder("CREATE TABLE " + DbPerson.TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (DbPerson.Columns column : DbPerson.Columns.values()) {
				sql.append(", ").append(column.getName()).append(' ').append(column.getType());
			}
			db.execSQL(sql.append(')').toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops all stored rows before recreating the table.
			db.execSQL("DROP TABLE IF EXISTS " + DbPerson.TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened at the first query or write.
		mDatabaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return DbPerson.TYPE;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The URI is not used to choose a table; only the dbperson table exists.
		Cursor cursor = mDatabaseHelper.getReadableDatabase().query(DbPerson.TABLE_NAME,
				projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDatabaseHelper.getWritableDatabase().insert(DbPerson.TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in "/-1";
		// observers are notified either way.
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	/**
	 * Inserts all rows in one transaction and notifies once, so a loader never sees half a list.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				// Per-row insert results are not checked, so the transaction commits and the
				// method returns values.length, the number of rows offered.
				db.insert(DbPerson.TABLE_NAME, null, value);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Sent after endTransaction, so observers re-query only once the rows are committed.
		getContext().getContentResolver().notifyChange(uri, null);
		return values.length;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// With a null selection, as BaseRequestManager passes, every row is deleted and count is
		// the number removed.
		int count = mDatabaseHelper.getWritableDatabase().delete(DbPerson.TABLE_NAME, selection,
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDatabaseHelper.getWritableDatabase().update(DbPerson.TABLE_NAME, values,
				selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
