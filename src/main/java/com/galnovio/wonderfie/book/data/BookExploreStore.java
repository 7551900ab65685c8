/*
 * Fetches one album's details from the server, builds a Book from them and writes the same fields
 * into the local bookexplore_mstr table. It can also read a Book back from that table joined with
 * the member table. fetchBook returns null when the request fails or parsing throws, and on
 * success also pushes the like and comment counts into BookCounterCache. loadBook never touches
 * the network, so it finds only rows that an earlier fetchBook stored. onInit creates and upgrades
 * the table in version steps, and first constructs UserCache so the joined member table is in
 * place.
 */
package com.galnovio.wonderfie.book.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.memory.MemoryManager;
import com.galnovio.wonderfie.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every table access goes through the DatabaseHelper helpers query, replace and execute, and
 * onInit overrides its schema step.
 */
public final class BookExploreStore extends DatabaseHelper {
	/**
	 * doPost runs synchronously, and the response is read right after it, so the caller waits for
	 * the whole round trip; activity may be null, in which case the request is never registered
	 * with it.
	 */
	public final Book fetchBook(BaseActivity activity, String bookNbr) {
		Log.verbose(this.getClass(), "current:"+System.currentTimeMillis());
		Book book = null;
		try {
			ApiRequest req = new ApiRequest("album", "albumInfo", false);
			req.addParam("AlbumNbr", bookNbr);
			if (activity != null) {
				// The request is registered with the activity only while doPost is in progress and
				// is removed as soon as it returns.
				activity.addCleanable(req);
			}
			req.doPost();
			if (activity != null) {
				activity.removeCleanable(req);
			}

			// 失败时返回null
			if (!req.isFailed()) {
				// Only the Data object is read; a missing Data key or a body that is not JSON
				// throws JSONException, which the outer catch swallows, so the method returns
				// null.
				JSONObject data = new JSONObject(req.getResponseString()).getJSONObject("Data");
				// Each string and int field is read with an explicit fallback of empty or 0, so an
				// absent key does not abort the fetch.
				String albumNbr = CommonUtils.optString(data, "AlbumNbr", "");
				String name = CommonUtils.optString(data, "name", "");
				String sharelink = CommonUtils.optString(data, "ShareLink", "");
				String shareimageurl = CommonUtils.optString(data, "ShareImageUrl", "");
				String pageurls = CommonUtils.optString(data, "PageUrls", "");
				String usernbr = CommonUtils.optString(data, "UserNbr", "");
				long usertick = CommonUtils.optLong(data, "UserTick");
				// added值为秒，需要转成毫秒
				long added = CommonUtils.optLong(data, "added")*1000;
				int commentcnt = CommonUtils.optInt(data, "CommentCnt", 0);
				int likecnt = CommonUtils.optInt(data, "LikeCnt", 0);
				long tick = CommonUtils.optLong(data, "AlbumTick");
				String layers = CommonUtils.optString(data, "layers", "");
				int tplSeq = CommonUtils.optInt(data, "TplSeq", 0);

				book = new Book();
				book.setNbr(albumNbr);
				book.setName(name);
				book.setShareLink(sharelink);
				book.setShareImageUrl(shareimageurl);
				// An empty PageUrls leaves the page list unset, but a non-empty value that is not
				// a JSON array throws here and the whole fetch returns null.
				if(!TextUtils.isEmpty(pageurls)){
					book.setPageUrls(new JSONArray(pageurls));
				}
				book.setLayers(layers);
				book.setTplSeq(tplSeq);
				User user = new User();
				user.setTick(usertick);
				user.setNbr(usernbr);
				// When UserCache has this member, that full record replaces the bare user, which
				// carries only the number and the tick.
				User cacheUser = new UserCache().getUser(user.getNbr());
				user = cacheUser == null ? user : cacheUser;
				book.setUser(user);
				book.setAdded(added);
				book.setTick(tick);
				BookCounter counter = new BookCounter();
				counter.setLikeCount(likecnt);
				counter.setCommentCount(commentcnt);
				book.setCounter(counter);

				// 更新计数
				new BookCounterCache().updateCounter(albumNbr, likecnt, commentcnt);

				// The raw PageUrls string is stored rather than the parsed array, and usertick is
				// kept so that loadBook can rebuild the user without the member table.
				ContentValues values = new ContentValues();
				values.put("bookexplore_nbr", albumNbr);
				values.put("bookexplore_name", name);
				values.put("bookexplore_sharelink", sharelink);
				values.put("bookexplore_shareimageurl", shareimageurl);
				values.put("bookexplore_pageurls", pageurls);
				values.put("bookexplore_usernbr", usernbr);
				values.put("bookexplore_usertick", usertick);
				values.put("bookexplore_layers", layers);
				values.put("bookexplore_tpl_seq", tplSeq);
				values.put("bookexplore_added", added);
				values.put("bookexplore_likecnt", likecnt);
				values.put("bookexplore_commentcnt", commentcnt);
				values.put("bookexplore_tick", tick);
				// bookexplore_nbr is the table's primary key, so fetching the same album again
				// leaves a single row for it.
				this.replace("bookexplore_mstr", values);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return book;
	}

	// 通过本地缓存取Book，不存在时return null
	public final Book loadBook(String bookNbr) {
		Book book = null;
		final String TABLE = "bookexplore_mstr";
		// Builds the from-clause "bookexplore_mstr as a left join user_mstr as b on ..."; the left
		// join keeps the book row even when no member row matches, and the user_ columns are then
		// null.
		StringBuffer sql = new StringBuffer();
		sql.append(TABLE);
		sql.append(" as a");
		sql.append(" left join ");
		sql.append("user_mstr");
		sql.append(" as b");
		sql.append(" on a.bookexplore_usernbr=b.user_nbr");
		// String.valueOf turns a null bookNbr into the text "null", so a null argument is looked
		// up as that text instead of throwing.
		Cursor cursor = this.query(sql.toString(), "a.*,b.*", "bookexplore_nbr=?", new String[]{String.valueOf(bookNbr)});
		if (cursor != null) {
			// Only the first row is read; when no row matches, book stays null and is returned as
			// such.
			if (cursor.moveToFirst()) {
				book = new Book();
				book.setNbr(cursor.getString(cursor.getColumnIndex("bookexplore_nbr")));
				book.setName(cursor.getString(cursor.getColumnIndex("bookexplore_name")));
				book.setShareLink(cursor.getString(cursor.getColumnIndex("bookexplore_sharelink")));
				book.setShareImageUrl(cursor.getString(cursor.getColumnIndex("bookexplore_shareimageurl")));
				String pageurls = cursor.getString(cursor.getColumnIndex("bookexplore_pageurls"));
				if (!TextUtils.isEmpty(pageurls)) {
					// A malformed stored page list is only logged and skipped and the rest of the
					// Book is still filled, whereas in fetchBook the same failure discards the
					// whole result.
					try {
						book.setPageUrls(new JSONArray(pageurls));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				book.setLayers(cursor.getString(cursor.getColumnIndex("bookexplore_layers")));
				book.setTplSeq(cursor.getInt(cursor.getColumnIndex("bookexplore_tpl_seq")));
				book.setAdded(cursor.getLong(cursor.getColumnIndex("bookexplore_added")));

				User user = new User();
				user.setNbr(cursor.getString(cursor.getColumnIndex("bookexplore_usernbr")));
				user.setTick(cursor.getLong(cursor.getColumnIndex("bookexplore_usertick")));
				// These three come from the joined member table and are null when it has no row
				// for this member.
				user.setName(cursor.getString(cursor.getColumnIndex("user_name")));
				user.setPhoto(cursor.getString(cursor.getColumnIndex("user_photo")));
				user.setVip(cursor.getString(cursor.getColumnIndex("user_vip")));
				book.setUser(user);

				BookCounter counter = new BookCounter();
				counter.setCommentCount(cursor.getInt(cursor.getColumnIndex("bookexplore_commentcnt")));
				counter.setLikeCount(cursor.getInt(cursor.getColumnIndex("bookexplore_likecnt")));
				book.setCounter(counter);

				book.setTick(cursor.getLong(cursor.getColumnIndex("bookexplore_tick")));
			}
			cursor.close();
		}
		return book;
	}
	
	@Override
	protected final void onInit() {
		// loadBook joins the member table, which UserCache creates.
		new UserCache();
		// Migrations loop over the table's stored version: each step that applies raises the
		// version and goes round again, and a pass in which no step applies records 108 and stops.
		String TABLE = "bookexplore_mstr";
		boolean next = true;
		int version = this.getVersion(TABLE);
		// Traced from version 0: the first pass creates the table and sets 100, the second adds
		// layers and tpl_seq, sets 107 and clears next, and the third sees next false, records 108
		// and exits. A table already at 108 skips the loop.
		while (version < 108) {
			Log.verbose(this.getClass(), "version:" + version);
			if (!next) {
				this.setVersion(108, TABLE);
				break;
			}

			if (version < 100) {
				StringBuffer sql = new StringBuffer();
				sql.append("create table IF NOT EXISTS ");
				sql.append(TABLE);
				sql.append("(");
				// bookexplore_nbr
				sql.append("bookexplore_nbr varchar PRIMARY KEY,");
				// bookexplore_name
				sql.append("bookexplore_name varchar NOT NULL default '',");
				// bookexplore_sharelink
				sql.append("bookexplore_sharelink varchar NOT NULL default '',");
				// bookexplore_shareimageurl
				sql.append("bookexplore_shareimageurl varchar NOT NULL default '',");
				// bookexplore_pageurls
				sql.append("bookexplore_pageurls text NOT NULL default '',");
				// bookexplore_usernbr
				sql.append("bookexplore_usernbr varchar NOT NULL default '',");
				// bookexplore_usertick
				sql.append("bookexplore_usertick long NOT NULL default 0,");
				// bookexplore_added
				sql.append("bookexplore_added long NOT NULL default 0,");
				// bookexplore_commentcnt
				sql.append("bookexplore_commentcnt int NOT NULL default 0,");
				// bookexplore_likecnt
				sql.append("bookexplore_likecnt int NOT NULL default 0,");
				// bookexplore_tick
				sql.append("bookexplore_tick long NOT NULL default 0");
				sql.append(")");

				// A fresh table is created without the layers and tpl_seq columns, so on a fresh
				// install both the create step and the alter step below run.
				this.execute(sql.toString());
				next = true;
				version = 100;
				this.setVersion(version, TABLE);
				continue;
			}

			if (version < 107) {
				StringBuffer sql = new StringBuffer();
				sql.append("alter table ");
				sql.append(TABLE);
				sql.append(" add column ");
				sql.append("bookexplore_layers varchar NOT NULL default ''");

				// The two columns are added in separate statements because SQLite's ALTER TABLE
				// adds only one column per statement.
				this.execute(sql.toString());

				sql = new StringBuffer();
				sql.append("alter table ");
				sql.append(TABLE);
				sql.append(" add column ");
				sql.append("bookexplore_tpl_seq int NOT NULL default 0");

				this.execute(sql.toString());

				version = 107;
				this.setVersion(version, TABLE);
			}

			next = false;
		}
		MemoryManager.releaseMemory();
	}
}
