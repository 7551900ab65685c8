/*
 * Keeps a set of dynamically defined SQLite tables in step with JSON definitions that carry a
 * version number. importDictionary parses each definition and compares its version with the one
 * stored in table_dict. It calls syncTable when the definition is new or newer, and syncTable
 * either creates the table, adds columns with ALTER, or has rebuildTable copy the data into a
 * fresh table. The schema recorded in table_dict is what later syncs compare against, so the table
 * change has to happen before that record is written.
 */
package com.galnovio.wonderfie.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.runtime.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DictManager {

	/**
	 * Shared by all methods; reset clears it.
	 */
	private SQLiteDatabase database;

	/**
	 * Lazily created singleton with no synchronization, so getInstance is meant to be called from
	 * a single thread.
	 */
	private static DictManager instance;

	private DictManager() {
		// On a fresh instance this field is still null, so the constructor always fetches the
		// database from DatabaseHelper.
		if (database == null) {
			database = DatabaseHelper.getInstance().getDatabase();
		}
		// table_dict holds, per managed table, the raw JSON column list (data) and the version
		// last applied.
		if (!DatabaseHelper.hasTable(database, "table_dict")) {
			StringBuffer sqlSb = new StringBuffer();
			sqlSb.append("CREATE TABLE table_dict (tableName varchar not null default '',data text not null default '',version int not null default 0,primary key(tableName));");
			database.execSQL(sqlSb.toString());
		}
		if (!DatabaseHelper.hasTable(database, "index_dict")) {
			StringBuffer sqlSb = new StringBuffer();
			sqlSb.append("CREATE TABLE index_dict (indexName varchar not null default '',tableName varchar not null default '',columns varchar not null default '',version int not null default 0,primary key(tableName));");
			database.execSQL(sqlSb.toString());
		}

	}

	/**
	 * The first call opens the database and creates the bookkeeping tables; after reset, the next
	 * call does this again.
	 */
	public static DictManager getInstance() {
		if (instance == null) {
			instance = new DictManager();
		}
		return instance;

	}

	/**
	 * Turns a JSON array of arrays into lists of strings. An ordinary column is [name, type,
	 * default]; a primary key entry is ["primary key", column list]. A null array gives an empty
	 * list.
	 */
	private static List<List<String>> parseColumns(JSONArray jsonArray)
			throws JSONException {
		List<List<String>> columns = new ArrayList<List<String>>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONArray column_array = jsonArray.getJSONArray(i);
				List<String> column = new ArrayList<String>();
				for (int j = 0; j < column_array.length(); j++) {
					String val = column_array.getString(j);
					column.add(val);
				}
				columns.add(column);
			}
		}
		return columns;
	}

	/**
	 * Compares the new definition with the one stored in table_dict, not with the live schema. A
	 * table that does not exist yet is simply created.
	 */
	private void syncTable(String tableName, List<List<String>> columns) {
		if (!DatabaseHelper.hasTable(database, tableName)) {
			createTable(tableName, columns);
		} else {
			List<List<String>> oldColumns = queryColumns(tableName);
			List<List<String>> add_columns = new ArrayList<List<String>>();
			List<List<String>> update_columns = new ArrayList<List<String>>();
			List<List<String>> delete_columns = new ArrayList<List<String>>();
			// Columns are matched by name (element 0). A name missing from the old definition
			// counts as added; a matching name with a different element 1 counts as updated.
			for (int i = 0; i < columns.size(); i++) {
				boolean isAdd = true;
				for (int j = 0; j < oldColumns.size(); j++) {
					if (columns.get(i).get(0).equals(oldColumns.get(j).get(0))) {
						isAdd = false;
						if (!columns.get(i).get(1)
								.equals(oldColumns.get(j).get(1))) {
							update_columns.add(columns.get(i));
						}
						break;
					}
				}
				if (isAdd) {
					add_columns.add(columns.get(i));
				}
			}
			for (int i = 0; i < oldColumns.size(); i++) {
				boolean isDelete = true;
				for (int j = 0; j < columns.size(); j++) {
					if (oldColumns.get(i).get(0).equals(columns.get(j).get(0))) {
						isDelete = false;
						break;
					}
				}
				if (isDelete) {
					delete_columns.add(oldColumns.get(i));
				}
			}

			// If the primary key entry's column list changes, SQLite cannot alter the key in
			// place, so the whole table is rebuilt from the new definition and no other change is
			// applied.
			if (update_columns.size() > 0) {
				for (int i = 0; i < update_columns.size(); i++) {
					if (update_columns.get(i).get(0).trim()
							.equals("primary key")) {
						rebuildTable(tableName, columns);
						return;
					}
				}
			}
			if (add_columns.size() > 0) {
				for (int i = 0; i < add_columns.size(); i++) {
					StringBuffer sqlSb = new StringBuffer();
					if (add_columns.get(i).get(0).trim().equals("primary key")) {
						rebuildTable(tableName, columns);
						return;
					} else {
						// For example, ["age","int","0"] becomes "alter table T add age int  not
						// null default 0". The default is inserted verbatim, so a string default
						// must already carry its quotes.
						sqlSb.append("alter table " + tableName + " add ");
						sqlSb.append(add_columns.get(i).get(0) + " ");
						sqlSb.append(add_columns.get(i).get(1) + " ");
						sqlSb.append(" not null default "
								+ add_columns.get(i).get(2));
						database.execSQL(sqlSb.toString());
					}
				}
			}
		}
	}

	/**
	 * Reads the stored JSON for a table. It returns an empty list when there is no row or when
	 * parsing fails, which makes every new column count as added.
	 */
	private List<List<String>> queryColumns(String tableName) {
		List<List<String>> columns = new ArrayList<List<String>>();
		StringBuffer sqlSb = new StringBuffer();
		sqlSb.append("select data from table_dict where tableName=?");
		try {
			Cursor cursor = database.rawQuery(sqlSb.toString(),
					new String[] { String.valueOf(tableName) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String data = cursor.getString(0);
					JSONArray array = new JSONArray(data);
					columns = parseColumns(array);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columns;
	}

	/**
	 * An empty column list creates nothing.
	 */
	private void createTable(String tableName, List<List<String>> columns) {
		if (columns.size() != 0) {
			StringBuffer sqlSb = new StringBuffer();
			sqlSb.append("CREATE TABLE " + tableName + " (");
			for (int i = 0; i < columns.size(); i++) {
				if (columns.get(i).get(0).trim().equals("primary key")) {
					sqlSb.append(" primary key("
							+ columns.get(i).get(1).toString() + ")");
				} else {
					// An AUTOINCREMENT type becomes an integer PRIMARY KEY column (a rowid alias),
					// and its default is ignored.
					if (columns.get(i).get(1).toUpperCase()
							.equals("AUTOINCREMENT")) {
						sqlSb.append(columns.get(i).get(0).toString()).append(
								"  integer PRIMARY KEY ");
					} else {
						sqlSb.append(columns.get(i).get(0).toString())
								.append(" ")
								.append(columns.get(i).get(1).toString())
								.append(" not null default ")
								.append(columns.get(i).get(2).toString());
					}
					// No comma is added after the last entry. The primary key clause gets no comma
					// of its own, so it is expected to come last.
					if (i != columns.size() - 1) {
						sqlSb.append(",");
					}
				}
			}
			sqlSb.append(");");
			database.execSQL(sqlSb.toString());
		}
	}

	private void rebuildTable(String tableName, List<List<String>> columns) {
		List<String> oldNames = new ArrayList<String>();
		Cursor infoCursor = database.rawQuery("PRAGMA table_info(" + tableName
				+ ")", null);
		if (infoCursor != null) {
			while (infoCursor.moveToNext()) {
				oldNames.add(infoCursor.getString(infoCursor
						.getColumnIndex("name")));
			}
			infoCursor.close();
		}
		// For example, old columns a,b,c and new a,c,d give ",a,c", which becomes "a,c" once the
		// leading comma is removed at the copy step.
		StringBuffer columnSb = new StringBuffer();
		for (int i = 0; i < columns.size(); i++) {
			if (!columns.get(i).get(0).equalsIgnoreCase("primary key")
					&& oldNames.contains(columns.get(i).get(0))) {
				columnSb.append(",").append(columns.get(i).get(0));
			}
		}
		// A random suffix of 0 to 998998 is used to avoid clashing with an existing table name.
		String tempTableName = "DbDictTemp" + new Random().nextInt(999999);
		StringBuffer sqlSb = new StringBuffer();
		sqlSb.append("alter table " + tableName + " rename to " + tempTableName);
		database.execSQL(sqlSb.toString());
		// The new table can only be created under the original name after the rename has freed
		// that name.
		createTable(tableName, columns);

		if (columnSb.length() > 0) {
			columnSb.deleteCharAt(0);
			sqlSb.setLength(0);
			sqlSb.append("insert into " + tableName + " (" + columnSb.toString()
					+ ") select " + columnSb.toString() + " from "
					+ tempTableName);
			database.execSQL(sqlSb.toString());
		}

		// The temporary table is dropped even when no columns were copied, so data in columns that
		// no longer exist is lost.
		sqlSb.setLength(0);
		sqlSb.append("drop table " + tempTableName);
		database.execSQL(sqlSb.toString());
	}

	/**
	 * Expects a JSON array of objects with tableName, version and columns. A malformed entry is
	 * logged and skipped, and processing continues with the next one.
	 */
	public final void importDictionary(String result) {
		try {
			if (!TextUtils.isEmpty(result)) {
				JSONArray array = new JSONArray(result);
				for (int j = 0; j < array.length(); j++) {
					String jsonString = array.get(j).toString();
					try {
						JSONObject json = new JSONObject(jsonString);
						String tableName = CommonUtils.optString(json,
								"tableName", null);
						String dbVersion = CommonUtils.optString(json,
								"version", null);
						JSONArray columnJson = CommonUtils.optJSONArray(json,
								"columns");
						// The columns are also kept as their raw JSON text, which is what gets
						// stored in table_dict.data.
						String columnString = CommonUtils.optString(json,
								"columns", null);
						List<List<String>> columns = parseColumns(columnJson);
						StringBuffer sqlSb = new StringBuffer();
						sqlSb.append(
								"select version from table_dict where tableName=?");
						try {
							Cursor cursor = database.rawQuery(
									sqlSb.toString(),
									new String[] { String.valueOf(tableName) });
							if (cursor != null) {
								// No row in table_dict means the table has never been imported, so
								// it is synced and then registered.
								if (cursor.getCount() == 0) {
									Log.info(getClass(), "1111");
									syncTable(tableName, columns);
									sqlSb.setLength(0);
									sqlSb.append("insert into table_dict(tableName,data,version) values(?,?,?)");
									Object[] bindArgs = new Object[] {
											tableName, columnString, dbVersion };
									database.execSQL(sqlSb.toString(), bindArgs);
								} else {
									if (cursor.moveToFirst()) {
										int oldVersion = cursor.getInt(0);
										// Only a strictly higher version triggers an update. A
										// version that is not a number throws, and that entry is
										// skipped by the catch below.
										if (oldVersion < Integer
												.valueOf(dbVersion)) {
											syncTable(tableName, columns);
											sqlSb.setLength(0);
											sqlSb.append("update table_dict set data=?,version=? where tableName=?");
											Object[] bindArgs = new Object[] {
													columnString, dbVersion,
													tableName };
											database.execSQL(sqlSb.toString(),
													bindArgs);
										}
									}

								}
								cursor.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();

		}

	}

	/**
	 * Drops both the connection reference and the singleton, so the next getInstance builds a
	 * fresh manager.
	 */
	public final void reset() {
		database = null;
		instance = null;
	}
}
