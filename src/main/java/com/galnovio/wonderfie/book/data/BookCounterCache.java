/*
 * Stores like and comment counts per album in the SQLite table book_cnt_cache_mstr, keyed by album
 * number, with book_cnt_cache_tick holding the time of the last full save. Reads can either ignore
 * age or accept only rows saved within the last 600,000 ms. saveCounter writes a whole row and
 * sets the tick, while the two update methods change counts on an existing row and leave the tick
 * as it is. onInit builds or upgrades the table through a versioned loop.
 */
package com.galnovio.wonderfie.book.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.memory.MemoryHelper;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class BookCounterCache extends DatabaseHelper {

	/**
	 * Held around each write method; each new instance gets its own lock, so it orders only the
	 * writes made through the same object.
	 */
	final Lock lock = new ReentrantLock();

	/**
	 * Returns null when no row matches, or when checkExpired is set and the row's tick is not
	 * newer than now minus 600,000 ms.
	 */
	public final BookCounter getCounter(String albumNbr, boolean checkExpired) {
		BookCounter counter = null;
		Cursor c = null;
		if (!checkExpired) {
			c = query("book_cnt_cache_mstr", "*", "book_cnt_cache_seq=?", new String[]{albumNbr});

		} else {
			// only counters saved within the last ten minutes
			c = query("book_cnt_cache_mstr", "*", "book_cnt_cache_seq=? and book_cnt_cache_tick>" + (System.currentTimeMillis() - 1 * 10 * 60 * 1000), new String[]{albumNbr});
		}
		if (c != null) {
			if (c.moveToFirst()) {
				counter = new BookCounter();
				counter.setReadCount(c.getInt(c.getColumnIndex("book_cnt_cache_like")));
				counter.setCommentCount(c.getInt(c.getColumnIndex("book_cnt_cache_cmt")));
			}
			c.close();
		}
		return counter;
	}

	/**
	 * Looks up all numbers in one query and returns a map keyed by the stored number. Numbers with
	 * no matching row, or with no fresh row when checkExpired is set, are simply absent, and an
	 * empty list returns an empty map without a query.
	 */
	public final Map<String, BookCounter> getCounters(List<String> seqs, boolean checkExpired) {
		Map<String, BookCounter> map = new HashMap<String, BookCounter>();
		if (seqs.size() > 0) {
			// quotes are doubled so the values stay inside the SQL string literals
			List<String> escaped = new ArrayList<String>();
			for (String seq : seqs) {
				escaped.add(seq == null ? null : seq.replace("'", "''"));
			}
			Cursor c = null;
			if (!checkExpired) {
				c = query("book_cnt_cache_mstr", "*", "book_cnt_cache_seq in('" + CommonUtils.join(escaped, "','") + "')", null);
			} else {
				String albumNbrs = " in('" + CommonUtils.join(escaped, "','") + "') and ";
				c = query("book_cnt_cache_mstr", "*", "book_cnt_cache_seq" + albumNbrs + "book_cnt_cache_tick>" + (System.currentTimeMillis() - 1 * 10 * 60 * 1000), null);
			}
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						BookCounter counter = new BookCounter();
						counter.setReadCount(c.getInt(c.getColumnIndex("book_cnt_cache_like")));
						counter.setCommentCount(c.getInt(c.getColumnIndex("book_cnt_cache_cmt")));
						map.put(c.getString(c.getColumnIndex("book_cnt_cache_seq")), counter);
					} while (c.moveToNext());
				}
				c.close();
			}
		}
		return map;
	}

	@Override
	protected final void onInit() {
		boolean upgrade = true;
		int version = getVersion("book_cnt_cache_mstr");
		// From version 0 the loop makes three passes: it creates the table and sets 100, then
		// clears the table, adds the tick column and sets 105, then finds nothing left to apply,
		// sets 108 and stops.
		while (version < 108) {
			Log.verbose(getClass(), "version:" + version);
			if (!upgrade) {
				setVersion(108, "book_cnt_cache_mstr");
				break;
			}
			if (version < 100) {
				StringBuffer sql = new StringBuffer();
				sql.append("create table IF NOT EXISTS book_cnt_cache_mstr(");
				sql.append("book_cnt_cache_seq int ");
				sql.append("PRIMARY KEY,book_cnt_cache_like int NOT NULL default 0,book_cnt_cache_cmt int ");
				sql.append("NOT NULL default 0)");
				execute(sql.toString());
				setVersion(100, "book_cnt_cache_mstr");
				version = 100;
			} else if (version < 105) {
				// Rows are dropped before the tick column is added, so no row carrying the default
				// tick of 0 can be returned by reads that ignore age.
				execute("delete from book_cnt_cache_mstr");
				StringBuffer sql = new StringBuffer();
				sql.append("alter table book_cnt_cache_mstr add column ");
				sql.append("book_cnt_cache_tick long not null default 0");
				execute(sql.toString());
				setVersion(105, "book_cnt_cache_mstr");
				version = 105;
			} else {
				upgrade = false;
			}
		}
		MemoryHelper.releaseMemory();
	}

	public final void updateComment(String albumNbr, int commentCount) {
		lock.lock();
		try {
			ContentValues cv = new ContentValues();
			cv.put("book_cnt_cache_cmt", commentCount);
			update("book_cnt_cache_mstr", cv, "book_cnt_cache_seq=?", new String[]{albumNbr});

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Uses replace, so the row for this album is written whole with a fresh tick and its
	 * ten-minute window starts again.
	 */
	public final void saveCounter(String albumNbr, int praiseCount,
			int commentCount) {
		lock.lock();
		try {
			ContentValues cv = new ContentValues();
			cv.put("book_cnt_cache_seq", albumNbr);
			cv.put("book_cnt_cache_like", praiseCount);
			cv.put("book_cnt_cache_cmt", commentCount);
			cv.put("book_cnt_cache_tick", System.currentTimeMillis());
			replace("book_cnt_cache_mstr", cv);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Unlike saveCounter, this leaves book_cnt_cache_tick untouched, so the row keeps its original
	 * age for the expiry check.
	 */
	public final void updateCounter(String albumNbr, int praiseCount,
			int commentCount) {
		lock.lock();
		try {
			ContentValues cv = new ContentValues();
			cv.put("book_cnt_cache_like", praiseCount);
			cv.put("book_cnt_cache_cmt", commentCount);
			update("book_cnt_cache_mstr", cv, "book_cnt_cache_seq=?",
					new String[]{albumNbr});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}
}
