/*
 * Stores response strings keyed by request strings in SQLite so data can be served offline. The
 * static initializer picks a database path on external storage if it is mounted; the constructor
 * opens that file or falls back to the context's private database, then ensures the table exists.
 * saveData upserts by checking isExistent and then calling updateData or insertData, and getData
 * reads the stored response back. When no database could be opened, each method does nothing and
 * getData returns an empty string.
 */
package cn.bratatro.tsi.common.conn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

public class TSIDatabank {
	private static final String APP_NAME = "TSI";
	private static final String DB_NAME = "tsi.db";
	private static final String DB_TABLE_NAME = "tsi_offline_data";
	private static final String DB_COL_ID_NAME = "tsi_id";
	private static final String DB_COL_REQUEST_NAME = "tsi_request";
	private static final String DB_COL_RESPONSE_NAME = "tsi_response";
	/**
	 * Computed once when the class loads; stays null if external storage was not mounted then,
	 * even if it is mounted later.
	 */
	private static String DB_PATH;
	private SQLiteDatabase sqliteDB;

	// Database file goes to external storage when it is mounted
	static {
		String sdCardStatus = Environment.getExternalStorageState();
		if (sdCardStatus.equals(Environment.MEDIA_MOUNTED)) {
			File cacheDir = new File(Environment.getExternalStorageDirectory()
					.toString() + "/" + APP_NAME);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			DB_PATH = cacheDir.toString() + "/" + DB_NAME;
		}
	}

	/**
	 * tsi_id is an INTEGER PRIMARY KEY, so SQLite assigns it automatically; tsi_request has no
	 * unique constraint, so uniqueness depends on saveData.
	 */
	private void createTable() {
		StringBuffer sqlStrBuf = new StringBuffer();
		sqlStrBuf.append("CREATE TABLE IF NOT EXISTS ");
		sqlStrBuf.append(DB_TABLE_NAME);
		sqlStrBuf.append(" (");
		sqlStrBuf.append(DB_COL_ID_NAME);
		sqlStrBuf.append(" INTEGER PRIMARY KEY, ");
		sqlStrBuf.append(DB_COL_REQUEST_NAME);
		sqlStrBuf.append(" TEXT, ");
		sqlStrBuf.append(DB_COL_RESPONSE_NAME);
		sqlStrBuf.append(" TEXT)");
		sqliteDB.execSQL(sqlStrBuf.toString());
	}

	public TSIDatabank(Context context) {
		// With no external path and a null context, sqliteDB stays null and the object silently
		// does nothing.
		if (DB_PATH != null && DB_PATH.length() != 0) {
			sqliteDB = SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);
		} else {
			if (context != null) {
				sqliteDB = context.openOrCreateDatabase(DB_NAME,
						Context.MODE_PRIVATE, null);
			}
		}
		if (sqliteDB != null) {
			createTable();
		}
	}

	/**
	 * Returns "" when there is no database or no matching row; if duplicates exist, the first row
	 * the cursor returns wins.
	 */
	public String getData(String request) {
		String response = "";
		if (sqliteDB != null) {
			String selection = DB_COL_REQUEST_NAME + "=?";
			Cursor cursor = sqliteDB.query(DB_TABLE_NAME,
					new String[] { DB_COL_RESPONSE_NAME }, selection,
					new String[] { request }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				response = cursor.getString(0);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return response;
	}

	public void saveData(String request, String response) {
		// The check and the write are two separate statements and are not done in one transaction.
		if (isExistent(request)) {
			updateData(request, response);
		} else {
			insertData(request, response);
		}
	}

	public void closeDatabank() {
		if (sqliteDB != null) {
			sqliteDB.close();
		}
	}

	private boolean isExistent(String request) {
		// Defaults to true, so with no database saveData picks updateData, which also skips.
		boolean isExistent = true;
		if (sqliteDB != null) {
			String selection = DB_COL_REQUEST_NAME + "=?";
			Cursor cursor = sqliteDB.query(DB_TABLE_NAME,
					new String[] { DB_COL_REQUEST_NAME }, selection,
					new String[] { request }, null, null, null);
			if (cursor == null || cursor.getCount() < 1) {
				isExistent = false;
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return isExistent;
	}

	private void updateData(String request, String response) {
		if (sqliteDB != null) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(DB_COL_REQUEST_NAME, request);
			contentValues.put(DB_COL_RESPONSE_NAME, response);
			String whereClause = DB_COL_REQUEST_NAME + "=?";
			// Overwrites the response on every row whose request matches.
			sqliteDB.update(DB_TABLE_NAME, contentValues, whereClause,
					new String[] { request });
		}
	}

	private void insertData(String request, String response) {
		if (sqliteDB != null) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(DB_COL_REQUEST_NAME, request);
			contentValues.put(DB_COL_RESPONSE_NAME, response);
			// tsi_id is left out so SQLite assigns the next rowid.
			sqliteDB.insert(DB_TABLE_NAME, null, contentValues);
		}
	}
}
