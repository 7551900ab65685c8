/*
 * Keeps the signed-in member's followed-album feed in the local bookfollow_mstr table and pages
 * through it for a list view. The table is filled and trimmed through the SyncCallback methods,
 * and this store passes itself to TickSync as that callback. loadList first shows the stored first
 * page, then pulls newer rows and appends a fresh read of the first page, while loadMore continues
 * from the running offset. offset, hasMore and memberSeq are shared by these calls: queryFirstPage
 * resets offset to 0 and each queryBooks call that finds rows advances it. Work runs on background
 * threads, and results reach the view through its Handler.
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
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.memory.MemoryManager;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookFollowStore extends DatabaseHelper implements SyncCallback {
	private final String kind = "follow";
	/**
	 * Created lazily; read it only through getSyncHelper so that it is never null when used.
	 */
	private TickSync syncHelper;
	/**
	 * hasMore is judged by whether a query returned exactly this many rows.
	 */
	private int pageSize = 30;
	/**
	 * Row offset for the next queryBooks call.
	 */
	private int offset = 0;
	private boolean hasMore = true;
	/**
	 * Captured once in the constructor. Rows of every member share the table and are told apart by
	 * this value, so a store made before a member change keeps using the old member.
	 */
	private String memberSeq;

	public BookFollowStore() {
		this.memberSeq = MemberManager.getInstance().getUserNbr();
		// The prefix includes the member number, for example bookfollow_mstr_42 for member 42, so
		// each member's ticks are kept apart.
		this.getSyncHelper().setTickPrefix("bookfollow_mstr"+"_"+this.memberSeq);
	}

	@Override
	protected final void onInit() {
		// Only one step exists here: a fresh table is created and set to 100, then the next pass
		// finds nothing more to do and records 108.
		String TABLE = "bookfollow_mstr";
		boolean next = true;
		int version = this.getVersion(TABLE);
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
				// bookfollow_seq
				sql.append("bookfollow_seq INTEGER PRIMARY KEY AUTOINCREMENT,");
				// bookfollow_nbr
				sql.append("bookfollow_nbr varchar NOT NULL default '',");
				// bookfollow_mem_seq
				sql.append("bookfollow_mem_seq varchar NOT NULL default '',");
				// bookfollow_added
				sql.append("bookfollow_added long NOT NULL default 0,");
				// bookfollow_shareimageurl
				sql.append("bookfollow_shareimageurl varchar NOT NULL default '',");
				// bookfollow_albumtick
				sql.append("bookfollow_albumtick long NOT NULL default 0,");
				// bookfollow_user_nbr
				sql.append("bookfollow_user_nbr varchar not null default ''");
				sql.append(")");

				this.execute(sql.toString());
				next = true;
				version = 100;
				this.setVersion(version, TABLE);
				continue;
			}
			next = false;
		}
		MemoryManager.releaseMemory();
	}

	/**
	 * synchronized so that the constructor and the worker threads started by loadList and loadMore
	 * share a single TickSync instead of creating two.
	 */
	private synchronized TickSync getSyncHelper() {
		if(syncHelper==null) {
			syncHelper = new TickSync(kind, this);
		}
		return syncHelper;
	}

	@Override
	public final void onSynced(Map<String, String> tickMap) {
        // Clears only this member's rows, leaving other members' rows in place; tickMap is unused,
        // which is why reset can pass null.
        this.delete2("bookfollow_mstr", "bookfollow_mem_seq=?", new String[]{this.memberSeq});
	}

	@Override
	public final void onSyncedWithData(Map<String, String> tickMap, JSONObject data) {
		// bookfollow_nbr has no unique constraint and the key is the autoincrement seq, so each
		// insert adds a new row even for an album already stored.
		if(data.has("Rows")) {
			try {
				JSONArray rowsArray = data.getJSONArray("Rows");
				if(rowsArray != null && rowsArray.length()!=0) {
					int length = rowsArray.length();
					for(int i=0;i<length;i++) {
						// A row that fails is skipped on its own, so the remaining rows are still
						// inserted.
						try {
							JSONObject row = rowsArray.getJSONObject(i);
							ContentValues values = new ContentValues();
							values.put("bookfollow_mem_seq", this.memberSeq);
							values.put("bookfollow_nbr", CommonUtils.optString(row, "AlbumNbr", ""));
							values.put("bookfollow_albumtick", CommonUtils.optLong(row, "AlbumTick"));
							values.put("bookfollow_shareimageurl", CommonUtils.optString(row, "ShareImageUrl", ""));
							// Seconds become milliseconds, so 90 is stored as 90000, matching the
							// order by on bookfollow_added.
							long added = CommonUtils.optLong(row, "added") * 1000;
							values.put("bookfollow_added", added);
							values.put("bookfollow_user_nbr", CommonUtils.optString(row, "UserNbr", ""));
							this.insert2("bookfollow_mstr", values);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public final void onDeleted(JSONArray deletedNbrs) {
		if(deletedNbrs!=null && deletedNbrs.length()!=0) {
			// Builds one placeholder per number, so three numbers give "bookfollow_mem_seq=? and
			// bookfollow_nbr in (?,?,?)", with memberSeq bound first and the numbers after it in
			// order.
			String sql = "bookfollow_mem_seq=? and bookfollow_nbr in (";
			List<String> args = new ArrayList<String>();
			args.add(this.memberSeq);
			int length = deletedNbrs.length();
			for(int i=0;i<length;i++) {
				try {
					args.add(deletedNbrs.getString(i));
					sql += "?";
					if(i!=length-1) {
						sql+=",";
					}
					else {
						sql+=")";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			this.delete2("bookfollow_mstr", sql, args.toArray(new String[0]));
		}
	}
	
	/**
	 * view must not be null, because its handler is read before the thread starts. Without a
	 * handler no local page is shown, but the network pull still runs.
	 */
	public final void loadList(final ListSyncView<Book> view) {
		final Handler handler = view.getHandler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (handler != null) {
                        final List<Book> books = queryFirstPage();
						// A full page of 30 means more rows may follow; fewer means the local
						// table is exhausted.
						if (books != null && books.size() == BookFollowStore.this.pageSize)
							BookFollowStore.this.hasMore = true;
						else
							BookFollowStore.this.hasMore = false;
						handler.post(new Runnable() {
							public void run() {
								if (view != null)
									view.showItems(books);
							}
						});
					}
					// false means the pull failed, so the view is told so (hideLoading).
					boolean ret = BookFollowStore.this.getSyncHelper().pullNewer("albumNewList", null);
					if (!ret) {
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									if (view != null)
										view.hideLoading();
								}
							});
						}
					} else {
                        // Reads again from offset 0 so that the list reflects the rows the pull
                        // has just written.
                        final List<Book> books = queryFirstPage();
						if (books == null || books.size() != BookFollowStore.this.pageSize)
							BookFollowStore.this.hasMore = false;
						else
							BookFollowStore.this.hasMore = true;

						// A short local page still counts as having more when the sync helper
						// reports a further page on the server.
						if (!BookFollowStore.this.hasMore)
							BookFollowStore.this.hasMore = BookFollowStore.this.getSyncHelper().isNext();
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									if (view != null)
										view.appendItems(books);
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								if (view != null)
									view.showLoading();
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Reads up to pageSize rows, newest first, starting at the current offset; the offset is
	 * joined into the SQL text, while the limit is bound as an argument. Returns null rather than
	 * an empty list when no row is found, and then leaves offset unchanged.
	 */
	private List<Book> queryBooks() {
		List<Book> bookList = null;
		String sql = "bookfollow_mem_seq=? order by bookfollow_added desc limit ? offset " + this.offset;
		Cursor cursor = this.query("bookfollow_mstr", "*", sql, new String[]{this.memberSeq, String.valueOf(pageSize)});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				bookList = new ArrayList<Book>();
				ArrayList<User> staleUserList = new ArrayList<User>();
				do {
					Book book = new Book();
					book.setSeq(cursor.getInt(cursor.getColumnIndex("bookfollow_seq")));
					book.setNbr(cursor.getString(cursor.getColumnIndex("bookfollow_nbr")));
					book.setShareImageUrl(cursor.getString(cursor.getColumnIndex("bookfollow_shareimageurl")));
					book.setTick(cursor.getLong(cursor.getColumnIndex("bookfollow_albumtick")));
					User user = new User();
					user.setNbr(cursor.getString(cursor.getColumnIndex("bookfollow_user_nbr")));
					// A member missing from UserCache keeps only its number and is collected, and
					// all such members are passed to a single refreshUsers call after the loop.
					User cacheUser = new UserCache().getUser(user.getNbr());
					if (cacheUser != null) {
						user = cacheUser;
					}
					else {
						staleUserList.add(user);
					}
					book.setUser(user);
					bookList.add(book);
				} while (cursor.moveToNext());
				new UserCache().refreshUsers(null, staleUserList);
				// For example, with offset 30 and 12 rows read, the next call starts at 42.
				this.offset += bookList.size();
			}
			cursor.close();
		}
		return bookList;
	}

	public final List<Book> queryFirstPage() {
		this.offset = 0;
		List<Book> bookList = this.queryBooks();
		return bookList;
	}

	public final void loadMore(final ListSyncView<Book> view) {
		final Handler handler = view.getHandler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int count = 0;
					// Counts the next page first. Anything short of a full page is treated as the
					// end, and the rows left are appended.
					String sql = "bookfollow_mem_seq=? order by bookfollow_added desc limit ? offset " + BookFollowStore.this.offset;
					// Selects only bookfollow_seq because just the row count matters here; the
					// limit caps that count at pageSize.
					Cursor cursor = BookFollowStore.this.query("bookfollow_mstr", "bookfollow_seq", sql, new String[]{BookFollowStore.this.memberSeq, String.valueOf(BookFollowStore.this.pageSize)});
					if(cursor != null) {
						count = cursor.getCount();
						cursor.close();
					}
					Log.verbose(this.getClass(),"next list count:"+count);
					if (count < BookFollowStore.this.pageSize) {
						BookFollowStore.this.hasMore = false;
						// queryBooks uses the same offset as the count above, so it reads the
						// window that was just counted.
						final List<Book> list = BookFollowStore.this.queryBooks();
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									if (view != null)
										view.appendItems(list);
								}
							});
						}
					} else {
						BookFollowStore.this.hasMore = true;
                        final List<Book> list = BookFollowStore.this.queryBooks();
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									if (view != null)
										view.showItems(list);
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								if (view != null)
									view.showLoading();
							}
						});
					}
				}
			}
		}).start();
	}

	public final boolean getHasMore() {
		return this.hasMore;
	}

	/**
	 * Deletes this member's rows and then clears the stored ticks, so the table and its sync
	 * position are emptied together.
	 */
	public final void reset() {
		this.onSynced(null);
		this.getSyncHelper().clearTicks();
	}
}
