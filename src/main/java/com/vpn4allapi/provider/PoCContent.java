/*
 * Holds the names that PoCProvider and its clients share: authority, table name, content URI and
 * the column enum. PoCProvider builds its CREATE TABLE from Columns in declaration order, so
 * adding a constant adds a column. An existing database only gets the new column after
 * DATABASE_VERSION is raised, because onUpgrade drops and recreates the table.
 */
package com.vpn4allapi.provider;

import android.net.Uri;

/**
 * Names of the content that PoCProvider serves.
 */
public final class PoCContent {

	public static final String AUTHORITY = "gardarix.com.provider";

	/** A column of a table, known by its name. */
	public interface ColumnMetadata {
		String getName();
	}

	private PoCContent() {
	}

	/**
	 * The country server list, one row per server.
	 */
	public static final class DbPerson {

		public static final String TABLE_NAME = "dbperson";

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
				+ TABLE_NAME);

		/**
		 * Directory MIME type that PoCProvider.getType returns for every URI.
		 */
		public static final String TYPE = "vnd.android.cursor.dir/vnd.poc.dbperson";

		public enum Columns implements ColumnMetadata {
			/** Country name; may be the text "null". */
			COUNTRY("country", "TEXT"),
			/** 1 for the default server, else 0. */
			DEFAULT("is_default", "INTEGER"),
			/** Address with certificate. */
			IP("ip", "TEXT"),
			/** Address without certificate. */
			IPWITHOUTECNRYPT("ip_without_encrypt", "TEXT");

			private final String mName;
			/**
			 * SQLite column type used verbatim in PoCProvider's CREATE TABLE.
			 */
			private final String mType;

			Columns(String name, String type) {
				mName = name;
				mType = type;
			}

			@Override
			public String getName() {
				return mName;
			}

			public String getType() {
				return mType;
			}
		}

		/**
		 * All four columns in declaration order, without _id.
		 */
		public static final String[] PROJECTION = new String[] {
				Columns.COUNTRY.getName(), Columns.DEFAULT.getName(),
				Columns.IP.getName(), Columns.IPWITHOUTECNRYPT.getName() };

		private DbPerson() {
		}
	}
}
