/*
 * Wraps one SQLite database with two tables. In accounts, rows are found by email and account
 * number and updated by id. In data_usage, each row holds the Wi-Fi and mobile bytes of one
 * account on one local day. Callers must call open before any query or write and close afterwards;
 * mDatabase holds the writable handle only in between. BandwidthService adds each tick's bytes
 * with addDataUsage, and getDataUsage turns a time range back into a day-by-day list. getDayStart
 * gives the day key for both.
 */
package gardarix.com.bandwidth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import gardarix.com.model.Account;
import gardarix.com.model.DataUsageDay;

/**
 * The accounts table (one row per email and account number) and the per-day usage records.
 */
public class DatabaseManagement {

	private static final String DATABASE_NAME = "bandwidth.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_ACCOUNTS = "accounts";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_EMAIL = "email";
	private static final String COLUMN_BILLING_DATE = "billing_date";
	private static final String COLUMN_OCS_NUMBER = "ocs_number";
	private static final String COLUMN_TOTAL_MOBILE_BW = "total_mobile_bw";
	private static final String COLUMN_MOBILE_BW = "mobile_bw";
	private static final String COLUMN_TIME_SET_BILLING_DATE = "time_set_billing_date";

	private static final String TABLE_DATA_USAGE = "data_usage";
	private static final String COLUMN_ACCOUNT = "account";
	/** Start of the day (local midnight, ms). */
	private static final String COLUMN_DAY_START = "day_start";
	private static final String COLUMN_WIFI = "wifi";
	private static final String COLUMN_MOBILE = "mobile";

	/**
	 * This order fixes the cursor indexes 0 to 6 that getAll reads, so the two must change
	 * together.
	 */
	private static final String[] ACCOUNT_COLUMNS = { COLUMN_ID, COLUMN_EMAIL,
			COLUMN_BILLING_DATE, COLUMN_OCS_NUMBER, COLUMN_TOTAL_MOBILE_BW, COLUMN_MOBILE_BW,
			COLUMN_TIME_SET_BILLING_DATE };

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// With AUTOINCREMENT, SQLite never reuses an id, even after its row is deleted.
			db.execSQL("CREATE TABLE " + TABLE_ACCOUNTS + " (" + COLUMN_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_EMAIL + " TEXT, "
					+ COLUMN_BILLING_DATE + " INTEGER, " + COLUMN_OCS_NUMBER + " TEXT, "
					+ COLUMN_TOTAL_MOBILE_BW + " INTEGER, " + COLUMN_MOBILE_BW + " INTEGER, "
					+ COLUMN_TIME_SET_BILLING_DATE + " INTEGER)");
			// The composite key allows one row per account and day, which CONFLICT_REPLACE in
			// addDataUsage relies on.
			db.execSQL("CREATE TABLE " + TABLE_DATA_USAGE + " (" + COLUMN_ACCOUNT + " TEXT, "
					+ COLUMN_DAY_START + " INTEGER, " + COLUMN_WIFI + " INTEGER, "
					+ COLUMN_MOBILE + " INTEGER, "
					+ "PRIMARY KEY (" + COLUMN_ACCOUNT + ", " + COLUMN_DAY_START + "))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final DatabaseHelper mHelper;

	private SQLiteDatabase mDatabase;

	public DatabaseManagement(Context context) {
		mHelper = new DatabaseHelper(context);
	}

	public void open() {
		// On first use this creates the database file and both tables through
		// DatabaseHelper.onCreate.
		mDatabase = mHelper.getWritableDatabase();
	}

	public void close() {
		// Closing the helper also closes the handle. Every call except open then fails on the null
		// mDatabase.
		mHelper.close();
		mDatabase = null;
	}

	/**
	 * Account rows of this email and account number.
	 */
	public ArrayList<Account> getAll(String email, String number) {
		ArrayList<Account> list = new ArrayList<Account>();
		// Rows come back ordered by id, oldest first. The values are bound as arguments, so quotes
		// in an email need no escaping.
		Cursor cursor = mDatabase.query(TABLE_ACCOUNTS, ACCOUNT_COLUMNS, COLUMN_EMAIL + " = ? AND "
				+ COLUMN_OCS_NUMBER + " = ?", new String[] { email, number }, null, null, COLUMN_ID);
		try {
			while (cursor.moveToNext()) {
				Account account = new Account();
				account.id = cursor.getInt(0);
				account.email = cursor.getString(1);
				account.billingDate = cursor.getInt(2);
				account.ocsNumber = cursor.getString(3);
				account.totalMobileBw = cursor.getLong(4);
				account.mobilebw = cursor.getLong(5);
				account.timeSetBillingDate = cursor.getLong(6);
				list.add(account);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * @return the new row id
	 */
	public long insert(Account account) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_EMAIL, account.email);
		values.put(COLUMN_BILLING_DATE, account.billingDate);
		values.put(COLUMN_OCS_NUMBER, account.ocsNumber);
		values.put(COLUMN_TOTAL_MOBILE_BW, account.totalMobileBw);
		values.put(COLUMN_MOBILE_BW, account.mobilebw);
		values.put(COLUMN_TIME_SET_BILLING_DATE, account.timeSetBillingDate);
		// SQLiteDatabase.insert returns -1 when the row can't be inserted.
		return mDatabase.insert(TABLE_ACCOUNTS, null, values);
	}

	public void updateTotalMobileBw(int id, long bandwidth) {
		update(id, COLUMN_TOTAL_MOBILE_BW, bandwidth);
	}

	public void updateMobileBw(int id, long bandwidth) {
		update(id, COLUMN_MOBILE_BW, bandwidth);
	}

	private void update(int id, String column, long value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// An id with no matching row changes nothing and raises no error.
		mDatabase.update(TABLE_ACCOUNTS, values, COLUMN_ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Adds bytes to the record of the day that starts at dayStart.
	 */
	public void addDataUsage(String account, long dayStart, long wifi, long mobile) {
		String[] args = { account, String.valueOf(dayStart) };
		String where = COLUMN_ACCOUNT + " = ? AND " + COLUMN_DAY_START + " = ?";
		// beginTransaction is exclusive on Android, so no other writer can change the row between
		// the read and the replace.
		mDatabase.beginTransaction();
		try {
			Cursor cursor = mDatabase.query(TABLE_DATA_USAGE, new String[] { COLUMN_WIFI,
					COLUMN_MOBILE }, where, args, null, null, null);
			ContentValues values = new ContentValues();
			try {
				if (cursor.moveToFirst()) {
					// For example, a stored wifi value of 3,000 plus a tick of 500 gives a new row
					// with 3,500.
					wifi += cursor.getLong(0);
					mobile += cursor.getLong(1);
				}
			} finally {
				cursor.close();
			}
			values.put(COLUMN_ACCOUNT, account);
			values.put(COLUMN_DAY_START, dayStart);
			values.put(COLUMN_WIFI, wifi);
			values.put(COLUMN_MOBILE, mobile);
			// CONFLICT_REPLACE deletes the old row for this account and day and inserts the summed
			// one, so one row per day remains.
			mDatabase.insertWithOnConflict(TABLE_DATA_USAGE, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			// Without this call, endTransaction rolls the write back.
			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
		}
	}

	/**
	 * One entry per day that starts in [fromTime, toTime), oldest first, in kilobytes (1000
	 * bytes); days without a record are zero. Saved is a third of the 3G used (DataUsageDay).
	 */
	public ArrayList<DataUsageDay> getDataUsage(String account, long fromTime, long toTime) {
		HashMap<Long, DataUsageDay> records = new HashMap<Long, DataUsageDay>();
		Cursor cursor = mDatabase.query(TABLE_DATA_USAGE, new String[] { COLUMN_DAY_START,
				COLUMN_WIFI, COLUMN_MOBILE }, COLUMN_ACCOUNT + " = ? AND "
				+ COLUMN_DAY_START + " >= ? AND " + COLUMN_DAY_START + " < ?", new String[] {
				account, String.valueOf(fromTime), String.valueOf(toTime) }, null, null, null);
		try {
			while (cursor.moveToNext()) {
				DataUsageDay record = new DataUsageDay();
				// Dividing by 1000 truncates, so 1,999 bytes count as 1 kilobyte and anything
				// under 1,000 counts as 0.
				record.setWiFiData((int) (cursor.getLong(1) / 1000));
				record.set3gDataUsed((int) (cursor.getLong(2) / 1000));
				// Rows are keyed by their stored day start, which matches the walk below only when
				// it was written with getDayStart in the same time zone.
				records.put(cursor.getLong(0), record);
			}
		} finally {
			cursor.close();
		}
		ArrayList<DataUsageDay> list = new ArrayList<DataUsageDay>();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(getDayStart(fromTime));
		// A fromTime after midnight starts the list at the next day, because that day's midnight
		// lies before fromTime. For example, 5 May 08:00 gives 6 May as the first entry.
		if (day.getTimeInMillis() < fromTime) {
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		// toTime is exclusive, so a day that starts exactly at toTime is left out.
		while (day.getTimeInMillis() < toTime) {
			DataUsageDay record = records.get(day.getTimeInMillis());
			// Days without a row still get an all-zero entry, so the list has one item per day of
			// the range.
			list.add(record != null ? record : new DataUsageDay(0, 0, 0));
			// Adding a calendar day rather than a fixed number of milliseconds keeps each key on
			// local midnight across daylight-saving changes.
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return list;
	}

	/**
	 * Local midnight of the day holding time.
	 */
	public static long getDayStart(long time) {
		// This uses the default time zone, so the same instant can fall on another day after a
		// zone change.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
