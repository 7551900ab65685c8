/*
 * Keeps a local SQLite cache of the books one user has liked and keeps it in step with the server
 * through a TickSync client that calls back into this class. refresh and loadMore run on worker
 * threads. Each reads a page from the userbooklike_mstr table, asks the sync client for newer or
 * older rows, and posts results to the listener's Handler. The sync callbacks insert or delete
 * rows, and queryBooks reads pages back newest first, with offset and hasMore shared across all
 * calls.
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
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.memory.MemoryManager;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LikedBookStore extends DatabaseHelper implements
		SyncCallback {

	/**
	 * Category handed to TickSync when the client is first created.
	 */
	private final String category = "album";
	private TickSync syncClient;

	private String userNbr;
	/**
	 * Rows per page; a page exactly this long is taken as a sign that more rows may follow.
	 */
	private int pageSize = 30;
	private boolean hasMore = true;
	/**
	 * Row offset of the next page; queryBooks advances it by each page it reads, and loadFirstPage
	 * sets it back to zero.
	 */
	private int offset = 0;

	/**
	 * Creates the sync client on first use; the method is synchronized so the worker threads of
	 * refresh and loadMore share one instance.
	 */
	private synchronized TickSync getSyncClient() {
		if (this.syncClient == null) {
			this.syncClient = new TickSync(this.category, this);
		}
		return syncClient;
	}

	public LikedBookStore(String userNbr) {
		this.userNbr = userNbr;
	}

	/**
	 * Brings the table to schema version 108 in passes. From below 100, the first pass creates the
	 * table and records 100, the second pass clears escape, and the third records 108 and leaves.
	 * From 100 up, only the last two passes run.
	 */
	@Override
	protected void onInit() {
		int version = getTableVersion("userbooklike_mstr");
		boolean escape = true;
		while (version < 108) {
			Log.verbose(this.getClass(), "version:" + version);
			if (!escape) {
				this.setTableVersion(108, "userbooklike_mstr");
				break;
			}
			if (version < 100) {
				this.execSql(new StringBuffer()
						.append("create table IF NOT EXISTS")
						.append(" userbooklike_mstr(userbooklike_seq INTEGER PRIMARY KEY AUTOINCREMENT,")
						.append("userbooklike_nbr varchar NOT NULL default '',")
						.append("userbooklike_mem_seq varchar NOT NULL default '',")
						.append("userbooklike_like_seq int NOT NULL default 0,")
						.append("userbooklike_added long NOT NULL default 0,")
						.append("userbooklike_shareimageurl varchar NOT NULL default '',")
						.append("userbooklike_albumtick long NOT NULL default 0,")
						.append("userbooklike_user_nbr varchar not null default '',")
						.append("userbooklike_user_tick long not null default 0")
						.append(")").toString());
				this.setTableVersion(100, "userbooklike_mstr");
				escape = true;
				version = 100;
				continue;
			}
			escape = false;
		}
		MemoryManager.releaseMemory();
	}

	/**
	 * Posts the cached first page at once when a Handler is present, then pulls newer rows for
	 * this user and posts a reloaded first page with appendItems. If the pull returns false,
	 * hideLoading is posted and the method returns. On every path, including that return and any
	 * exception, the finally block still posts showLoading.
	 */
	public void refresh(final ListSyncView<Book> listener) {
		final Handler handler = listener.getHandler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (handler != null) {
						final List<Book> list = loadFirstPage();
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
					map.put("UserNbr", userNbr);
					// The prefix carries the user number and is set before every pull, because
					// refresh and loadMore share the same client.
					getSyncClient().setTickPrefix(
							"userbooklike_mstr" + "_" + userNbr);
					boolean flag = getSyncClient().pullNewer("likeNewList", map);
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

					final List<Book> list = loadFirstPage();
					// Example: 30 rows gives hasMore true. 12 rows gives false, and then the sync
					// client's isNext decides whether the server still has older rows.
					if (list != null && list.size() == pageSize) {
						hasMore = true;
					} else {
						hasMore = false;
					}
					if (!hasMore) {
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
		// Removes every cached like of this user, matched on userbooklike_mem_seq, which holds the
		// user number.
		delete2("userbooklike_mstr", "userbooklike_mem_seq=?",
				new String[] { userNbr });
	}

	@Override
	public void onSyncedWithData(Map<String, String> postData, JSONObject json) {
		// Each row is inserted inside its own try, so a malformed row is skipped without stopping
		// the rest.
		if (!json.has("Rows")) {
			return;
		}
		try {
			JSONArray array = json.getJSONArray("Rows");
			if (array == null || array.length() == 0) {
				return;
			}
			int rowCount = array.length();
			for (int i = 0; i < rowCount; i++) {
				try {
					JSONObject data = array.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("userbooklike_mem_seq", userNbr);
					values.put("userbooklike_like_seq",
							CommonUtils.optInt(data, "LikeSeq", 0));
					values.put("userbooklike_nbr",
							CommonUtils.optString(data, "AlbumNbr", ""));
					values.put("userbooklike_albumtick",
							CommonUtils.optLong(data, "AlbumTick"));
					values.put("userbooklike_shareimageurl",
							CommonUtils.optString(data, "ShareImageUrl", ""));
					// added and UserTick are stored multiplied by 1000, so 42 becomes 42000;
					// AlbumTick is stored unchanged, and added is the sort key for every page
					// query.
					values.put("userbooklike_added",
							CommonUtils.optLong(data, "added") * 1000);
					values.put("userbooklike_user_nbr",
							CommonUtils.optString(data, "UserNbr", ""));
					values.put("userbooklike_user_tick",
							CommonUtils.optLong(data, "UserTick") * 1000);
					insert2("userbooklike_mstr", values);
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
		String whereSql = "userbooklike_mem_seq=? and userbooklike_like_seq in (";
		List<String> whereArgs = new ArrayList<String>();
		whereArgs.add(userNbr);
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
		delete2("userbooklike_mstr", whereSql,
				whereArgs.toArray(new String[whereArgs.size()]));
	}

	/**
	 * Resetting the offset makes the query start at the newest row and lets the next loadMore
	 * continue after this page.
	 */
	public List<Book> loadFirstPage() {
		offset = 0;
		return queryBooks();
	}

	/**
	 * Counts the rows at the current offset without moving it. Fewer than a full page means the
	 * cache is used up there, so older rows are pulled from the server and the page at that same
	 * offset is posted with appendItems. A full page is posted with showItems and leaves hasMore
	 * true. As in refresh, showLoading is posted in finally on every path.
	 */
	public void loadMore(final ListSyncView<Book> listener) {
		Handler handler = listener.getHandler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only the sequence column is read because this query only counts rows; the
					// offset is concatenated into the SQL while the page size is a bound argument.
					Cursor cursor = query(
							"userbooklike_mstr",
							"userbooklike_seq",
							"userbooklike_mem_seq=? order by "
									+ "userbooklike_added desc limit ? offset "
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
								"userbooklike_mstr" + "_" + userNbr);
						boolean stat = getSyncClient().pullOlder("likeOldList",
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
						// After a successful pull, the server side alone decides whether further
						// pages exist.
						hasMore = getSyncClient().isNext();
						final List<Book> list = queryBooks();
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
						final List<Book> list = queryBooks();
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
	 * Reads one page, newest first, and returns null rather than an empty list when no row
	 * matches. offset grows by the number of rows read, so consecutive calls walk down the table.
	 */
	private List<Book> queryBooks() {
		List<Book> list = null;
		Cursor cursor = query("userbooklike_mstr", "*",
				"userbooklike_mem_seq=? order by "
						+ "userbooklike_added desc limit ? offset " + offset,
				new String[] { userNbr, String.valueOf(pageSize) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				list = new ArrayList<Book>();
				ArrayList<User> userList = new ArrayList<User>();
				do {
					Book book = new Book();
					book.setSeq(cursor.getInt(cursor
							.getColumnIndex("userbooklike_seq")));
					book.setNbr(cursor.getString(cursor
							.getColumnIndex("userbooklike_nbr")));
					book.setShareImageUrl(cursor.getString(cursor
							.getColumnIndex("userbooklike_shareimageurl")));
					book.setAlbumTick(cursor.getLong(cursor
							.getColumnIndex("userbooklike_albumtick")));
					// 加载user
					User u = new User();
					u.setNbr(cursor.getString(cursor
							.getColumnIndex("userbooklike_user_nbr")));
					u.setTick(cursor.getLong(cursor
							.getColumnIndex("userbooklike_user_tick")));
					// The book gets the cached user when one exists, and that cached object is
					// queued for saving only if the row carries a newer tick. A user missing from
					// the cache is built from the row, queued, and used as is.
					UserCache userCache = new UserCache();
					User cu = userCache.getUser(u.getNbr());
					if (cu != null) {
						if (u.getTick() > cu.getTick()) {
							userList.add(cu);
						}
					} else {
						userList.add(u);
						cu = u;
					}
					book.setUser(cu);
					list.add(book);
				} while (cursor.moveToNext());
				UserCache userCache = new UserCache();
				// All queued users are saved in one call after the loop.
				userCache.saveUsers(null, userList);
				offset += list.size();
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Reflects the latest refresh or loadMore and stays true until one of them decides otherwise.
	 */
	public boolean hasMorePages() {
		return hasMore;
	}

}
