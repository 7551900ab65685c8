/*
 * Wraps the applog_mstr SQLite table that holds pending usage events. Creating an instance creates
 * the table when it is missing, loadAll turns every row into a LogRecord, and delete removes one
 * row by its seq. Each query or delete holds the instance's lock, and DatabaseHelper.releaseMemory
 * is called after it.
 */
package com.galnovio.wonderfie.applog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.runtime.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * 应用程序使用日志，表数据结构：
 * applog_seq       INTEGER  
 * applog_cg        varchar(50)
 * applog_op        varchar(50)
 * applog_nbr       varchar(50)
 * applog_ref       varchar(50)  
 * */

public final class LogRecord {
	/**
	 * Package-visible so that AppLogger can hold it around its own insert. Each instance has its
	 * own lock.
	 */
	final Lock lock = new ReentrantLock();
	
	private int seq; // 唯一编号 
	private String category; // 操作类别 
	private String op; // 操作名称 
	private String nbr; // 操作编号 
	private String ref; // 操作说明 
	
	/**
	 * The table check runs on every construction, including for each record built inside loadAll.
	 * applog_seq is AUTOINCREMENT, so seq values are not reused after a delete.
	 */
	public LogRecord() {
		SQLiteDatabase database = DatabaseHelper.getInstance().getDatabase();
		boolean exists = DatabaseHelper.hasTable(database, "applog_mstr");
		if (!exists) {
			StringBuffer sb = new StringBuffer();
			sb.append("create table applog_mstr(").append("applog_seq INTEGER PRIMARY KEY AUTOINCREMENT,").append("applog_cg varchar(50) NOT NULL default '',").append("applog_op varchar(50) NOT NULL default '',").append("applog_nbr varchar(50) NOT NULL default '',").append("applog_ref varchar(50) NOT NULL default ''").append(")");
			database.execSQL(sb.toString());
			DatabaseHelper.releaseMemory();
		}		
	}
	
	/**
	 * Returns null, not an empty list, when the table has no rows or the query throws, so callers
	 * must check for null.
	 */
	public final List<LogRecord> loadAll() {
		List<LogRecord> AppLogs = null;
		lock.lock();
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("select * from applog_mstr");
			
			Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sb.toString(), null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					AppLogs = new ArrayList<LogRecord>();
					do {
						LogRecord record = new LogRecord(); 
						// seq is read from the row so that delete can target exactly this row.
						record.seq = cursor.getInt(cursor.getColumnIndex("applog_seq"));
						record.category = cursor.getString(cursor.getColumnIndex("applog_cg"));
						record.nbr = cursor.getString(cursor.getColumnIndex("applog_nbr"));
						record.op = cursor.getString(cursor.getColumnIndex("applog_op"));
						record.ref = cursor.getString(cursor.getColumnIndex("applog_ref"));
						AppLogs.add(record);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		DatabaseHelper.releaseMemory();
		return AppLogs;
	}
	
	public final void delete() {
		lock.lock();
		try {
			// seq is an int, so the statement holds plain digits, such as "delete from applog_mstr
			// where applog_seq=42". A record not loaded from the table has seq 0, which no
			// AUTOINCREMENT row has, since those values start at 1.
			String sql = "delete from applog_mstr where applog_seq="+seq;
			DatabaseHelper.getInstance().getDatabase().execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		DatabaseHelper.releaseMemory();
	}

	public final String getCategory() {
		return category;
	}

	public final String getOp() {
		return op;
	}

	public final String getNbr() {
		return nbr;
	}

	public final String getRef() {
		return ref;
	}
	
}
