/*
 * Reads the current member's saved books from the SQLite table becache_mstr, filtering every query
 * by MemberManager's user number. parseBook turns a cursor row into a MyBook and drops rows whose
 * expiry time has passed, so getBook and getHomeBgBooks see only live entries. onInit creates the
 * table and records schema version 108.
 */
package com.galnovio.wonderfie.book.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.memory.MemoryHelper;
import com.galnovio.wonderfie.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class MyBookCache extends DatabaseHelper {

	/**
	 * Returns null for expired rows: a becache_expire of 0 means no expiry, and any other value
	 * must still be later than now. becache_images is parsed as a JSON array, and if it fails to
	 * parse the book is returned without pages.
	 */
	private static MyBook parseBook(Cursor cursor) {
		MyBook book = null;
		long exp = cursor.getLong(cursor.getColumnIndex("becache_expire"));
		if (exp == 0 || exp > System.currentTimeMillis()) {
			book = new MyBook();
			book.setId(cursor.getInt(cursor.getColumnIndex("becache_bseq")));
			book.setAlbumNbr(cursor.getString(cursor.getColumnIndex("becache_nbr")));
			book.setPageTotal(1);
			book.setTitle(cursor.getString(cursor.getColumnIndex("becache_name")));
			book.setAuthor(cursor.getString(cursor.getColumnIndex("becache_front_pic")));
			String data = cursor.getString(cursor.getColumnIndex("becache_images"));
			if (!TextUtils.isEmpty(data)) {
				try {
					JSONArray array = new JSONArray(data);
					book.setPages(array);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return book;
	}

	/**
	 * Returns null when the member has no row with this becache_bseq or when the first matching
	 * row has expired.
	 */
	public final MyBook getBook(int id) {
		MyBook book = null;
		Cursor c = query("becache_mstr", "*", "becache_mem_seq=? and becache_bseq=? ", new String[]{
			MemberManager.getInstance().getUserNbr(), String.valueOf(id)});
		if (c != null) {
			if (c.moveToFirst()) {
				book = parseBook(c);
			}
			c.close();
		}
		return book;
	}

	@Override
	protected final void onInit() {
		boolean update = true;
		int version = getVersion("becache_mstr");
		while (version < 108) {
			Log.verbose(getClass(), "version:" + version);
			if (!update) {
				setVersion(108, "becache_mstr");
				break;
			}
			// On a first install the explore directory is emptied before the table is created.
			// From version 0 the loop then sets 100, finds nothing more to apply, and records 108.
			if (version < 100) {
				FileUtils.clearDirectory(FileUtils.getExploreDir());
				StringBuffer sb = new StringBuffer();
				sb.append("create table IF NOT EXISTS becache_mstr(");
				sb.append("becache_seq INTEGER PRIMARY KEY AUTOINCREMENT");
				sb.append(",becache_time long not null default 0");
				sb.append(",becache_mem_seq varchar NOT NULL default ''");
				sb.append(",becache_name varchar NOT NULL default ''");
				sb.append(",becache_front_pic varchar NOT NULL default ''");
				sb.append(",becache_images text NOT NULL default ''");
				sb.append(",becache_ishomebg int NOT NULL default 0");
				sb.append(",becache_bseq int not null default 0");
				sb.append(",becache_expire long not null default 0");
				sb.append(",becache_nbr varchar NOT NULL default ''");
				sb.append(")");
				execute(sb.toString());
				setVersion(100, "becache_mstr");
				version = 100;
			} else {
				update = false;
			}
		}
		MemoryHelper.releaseMemory();
	}

	public final List<MyBook> getHomeBgBooks() {
		List<MyBook> books = new ArrayList<MyBook>();
		Cursor c = query("becache_mstr", "*", "becache_mem_seq=? and becache_ishomebg=1", new String[]{
			MemberManager.getInstance().getUserNbr()});
		if (c != null) {
			if (c.moveToFirst()) {
				// parseBook returns null for expired rows and they are skipped, so the list can be
				// shorter than the cursor.
				do {
					MyBook book = parseBook(c);
					Log.verbose(getClass(), "book:" + book);
					if (book != null) {
						books.add(book);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		return books;
	}
}
