/*
 * Gives the app one lazily opened private SQLite database named local.db and a static check for
 * whether a table exists. The instance is built through a holder class, and the database handle is
 * opened on the first getDatabase call and then reused.
 */
package com.galnovio.wonderfie.runtime;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;

public class DatabaseHelper {
	private SQLiteDatabase database;
	
	private DatabaseHelper() {

	}

	public static DatabaseHelper getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Counts sqlite_master rows of type table with that name, so views and indexes do not match,
	 * and the name is bound as a parameter. Either outcome is logged, and a null cursor counts as
	 * no table.
	 */
	public static boolean hasTable(SQLiteDatabase db, String key) {
		boolean isHas = false;
		Cursor cur = db.rawQuery("SELECT COUNT(*) FROM sqlite_master where type='table' and name=?", new String[]{key});
		if (cur != null) {
			if (cur.moveToFirst()) {
				int count = cur.getInt(0);
				if (count > 0) {
					Log.info(DatabaseHelper.class, "has table:" + key);
					isHas = true; 
				}
			}
			cur.close();
		}

		if (!isHas) {
			Log.info(DatabaseHelper.class, "no table:" + key);
		}
		return isHas;
	}
	
	/**
	 * Synchronized so two first calls cannot open the database twice.
	 */
	public final synchronized SQLiteDatabase getDatabase() {
		if (this.database == null) {
			this.database = WFApp.getInstance().openOrCreateDatabase("local" + ".db", Context.MODE_PRIVATE, null);
		}
		return this.database;
	}

	public static int releaseMemory() {
		return SQLiteDatabase.releaseMemory();
	}

	/**
	 * The JVM initializes this class on first access to instance, which makes creation lazy and
	 * happen only once.
	 */
	private static final class SingletonHolder {
		private static final DatabaseHelper instance = new DatabaseHelper();
	}
}
