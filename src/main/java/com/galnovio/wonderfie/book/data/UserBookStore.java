/*
 * Keeps a local SQLite cache of the books a user has published, in one table for all users keyed
 * by the user number passed into each call. refresh pulls newer rows and loadMore pulls older ones
 * through a TickSync client. Its callbacks fill or prune userbook_mstr, and queryBooks pages
 * through that table newest first. Results reach the listener by posts to its Handler from worker
 * threads, and offset and hasMore are shared by every call.
 */
package com.galnovio.wonderfie.book.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.callback.ListSyncView;
import com.galnovio.wonderfie.callback.SyncCallback;
import com.galnovio.wonderfie.callback.TickSync;
import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.memory.MemoryManager;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来处理有事谁有发布的books
 */
public final class UserBookStore extends DatabaseHelper implements
		SyncCallback {

	/**
	 * Category handed to TickSync when the client is first created.
	 */
	private final String category = "album";
	private TickSync syncClient;

	/**
	 * Rows per page; a page of exactly this size suggests more may follow.
	 */
	private int pageSize = 20;
	private boolean hasMore = true;
	/**
	 * One offset serves every user, so paging for a different user starts at the right row only
	 * after loadFirstPage resets it.
	 */
	private int offset = 0;

	/**
	 * Lazily creates the single sync client; synchronized so concurrent worker threads do not
	 * build two.
	 */
	private synchronized TickSync getSyncClient() {
		if (this.syncClient == null) {
			this.syncClient = new TickSync(this.category, this);
		}
		return syncClient;
	}

	/**
	 * Same two-step upgrade as the liked table: below 100 the table is created and 100 recorded,
	 * and a later pass records 108 and exits.
	 */
	@Override
	protected void onInit() {
		int version = getTableVersion("userbook_mstr");
		boolean escape = true;
		while (version < 108) {
			Log.verbose(this.getClass(), "version:" + version);
			if (!escape) {
				this.setTableVersion(108, "userbook_mstr");
				break;
			}
			if (version < 100) {
				this.execSql(new StringBuffer()
						.append("create table IF NOT EXISTS")
						.append(" userbook_mstr(userbook_seq INTEGER PRIMARY KEY AUTOINCREMENT,")
						.append("userbook_nbr varchar NOT NULL default '',")
						.append("userbook_mem_seq varchar NOT NULL default '',")
						.append("userbook_added long NOT NULL default 0,")
						.append("userbook_shareimageurl varchar NOT NULL default '',")
						.append("userbook_albumtick long NOT NULL default 0")
						.append(")").toString());
				this.setTableVersion(100, "userbook_mstr");
				escape = true;
				version = 100;
				continue;
			}
			escape = false;
		}
		MemoryManager.releaseMemory();
	}

	/**
	 * Posts the cached first page, pulls newer rows from the server, then posts the reloaded first
	 * page with appendItems. A failed pull posts hideLoading and returns, and showLoading is still
	 * posted from finally on every path.
	 */
	public void refresh(final String userNbr,
			final ListSyncView<Book> listener) {
		final Handler handler = listener.getHandler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (handler != null) {
						final List<Book> list = loadFirstPage(userNbr);
						if (list != null && list.size() == pageSize) {
							hasMore = true;
						} else {
							hasMore = false;
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.showItems(list);
								}
							}
						});
					}

					Map<String, String> map = new HashMap<String, String>();
					// The user number goes in under "UserNbr"; onSynced and onSyncedWithData read
					// the user from postData under this same key.
					map.put("UserNbr", userNbr);
					getSyncClient().setTickPrefix(
							"userbook_mstr" + "_" + userNbr);
					boolean flag = getSyncClient().pullNewer("albumNewList",
							map);
					if (!flag) {
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.hideLoading();
									}
								}
							});
						}
						return;
					}

					final List<Book> list = loadFirstPage(userNbr);
					// With 20 rows, hasMore is true; with fewer, the sync client's isNext decides.
					if (list != null && list.size() == pageSize) {
						hasMore = true;
					} else {
						hasMore = false;
					}
					if(!hasMore){
						hasMore = getSyncClient().isNext();
					}

					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.appendItems(list);
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.showLoading();
								}
							}
						});
					}
				}
			}
		}).start();
	}

	@Override
	public void onSynced(Map<String, String> postData) {
		delete2("userbook_mstr", "userbook_mem_seq=?",
				new String[] { postData.get("UserNbr").toString() });
	}

	@Override
	public void onSyncedWithData(Map<String, String> postData, JSONObject json) {
		if (!json.has("Rows")) {
			return;
		}
		try {
			JSONArray array = json.getJSONArray("Rows");
			if (array == null || array.length() == 0) {
				return;
			}
			String userNbr = postData.get("UserNbr").toString();
			int rowCount = array.length();
			for (int i = 0; i < rowCount; i++) {
				try {
					JSONObject data = array.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("userbook_mem_seq", userNbr);
					values.put("userbook_nbr",
							CommonUtils.optString(data, "AlbumNbr", ""));
					values.put("userbook_albumtick",
							CommonUtils.optLong(data, "AlbumTick"));
					values.put("userbook_shareimageurl",
							CommonUtils.optString(data, "ShareImageUrl", ""));
					// added is stored multiplied by 1000, so 42 becomes 42000, and it orders every
					// page query.
					values.put("userbook_added",
							CommonUtils.optLong(data, "added") * 1000);
					insert2("userbook_mstr", values);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// a response without a readable row list is ignored
		}
	}

	@Override
	public void onDeleted(JSONArray jsonArray) {
		if (jsonArray == null || jsonArray.length() == 0) {
			return;
		}
		String whereSql = "userbook_nbr in (";
		List<String> whereArgs = new ArrayList<String>();
		int size = jsonArray.length();
		for (int i = 0; i < size; i++) {
			try {
				whereArgs.add(jsonArray.getString(i));
				whereSql += "?";
				if (i != size - 1) {
					whereSql += ",";
				} else {
					whereSql += ")";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		delete2("userbook_mstr", whereSql,
				whereArgs.toArray(new String[whereArgs.size()]));
	}

	/**
	 * Restarts paging at the newest row of the given user.
	 */
	public List<Book> loadFirstPage(String userNbr) {
		offset = 0;
		return queryBooks(userNbr);
	}

	/**
	 * Counts rows at the current offset without advancing it. Fewer than 20 triggers a pull of
	 * older rows and an appendItems post of the page at that offset; a full page is posted with
	 * showItems.
	 */
	public void loadMore(final String userNbr,
			final ListSyncView<Book> listener) {
		Handler handler = listener.getHandler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// This query only counts rows, so it reads the sequence column alone.
					Cursor cursor = query(
							"userbook_mstr",
							"userbook_seq",
							"userbook_mem_seq=? order by "
									+ "userbook_added desc limit ? offset "
									+ offset,
							new String[] { userNbr, String.valueOf(pageSize) });
					int count = 0;
					if (cursor != null) {
						count = cursor.getCount();
						cursor.close();
					}
					Log.verbose(this.getClass(), "next list count:" + count);

					if (count < pageSize) {
						// dataview全部加载完毕后 同步加载
						Map<String, String> map = new HashMap<String, String>();
						map.put("UserNbr", userNbr);
						getSyncClient().setTickPrefix(
								"userbook_mstr" + "_" + userNbr);
						boolean stat = getSyncClient().pullOlder("albumOldList",
								map);
						if (!stat) {
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (listener != null) {
											listener.hideLoading();
										}
									}
								});
							}
							return;
						}
						// After an older pull succeeds, the server's answer alone sets whether
						// more pages remain.
						hasMore = getSyncClient().isNext();
						final List<Book> list = queryBooks(userNbr);
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.appendItems(list);
									}
								}
							});
						}
					} else {
						hasMore = true;
						final List<Book> list = queryBooks(userNbr);
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.showItems(list);
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.showLoading();
								}
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Returns one page for the user, newest first, or null when nothing matches, and moves offset
	 * past the rows it read.
	 */
	private List<Book> queryBooks(String userNbr) {
		List<Book> list = null;
		Cursor cursor = query("userbook_mstr", "*",
				"userbook_mem_seq=? order by "
						+ "userbook_added desc limit ? offset " + offset,
				new String[] { userNbr, String.valueOf(pageSize) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				list = new ArrayList<Book>();
				do {
					Book book = new Book();
					book.setSeq(cursor
							.getInt(cursor.getColumnIndex("userbook_seq")));
					book.setNbr(cursor
							.getString(cursor.getColumnIndex("userbook_nbr")));
					book.setShareImageUrl(cursor.getString(cursor
							.getColumnIndex("userbook_shareimageurl")));
					book.setAlbumTick(cursor.getLong(cursor
							.getColumnIndex("userbook_albumtick")));
					list.add(book);
				} while (cursor.moveToNext());
				offset += list.size();
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Last value set by refresh or loadMore.
	 */
	public boolean hasMorePages() {
		return hasMore;
	}

}
