/*
 * Stores album comments in the local bookcmt_mstr table and pages through them for a list view. It
 * also keeps that table in step with the server through a TickSync that calls back into this
 * object. The queries read a page of pageSize rows starting at the shared offset field and then
 * advance it. loadFirstPage resets offset to 0, so a first page must be loaded before
 * loadMoreComments continues from where it left off. Refreshes and page loads run on new threads
 * and report to the view by posting onto its Handler. hasMore records whether another page is
 * expected.
 */
package com.galnovio.wonderfie.book.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.galnovio.wonderfie.book.object.BookLoader;
import com.galnovio.wonderfie.callback.ListSyncView;
import com.galnovio.wonderfie.callback.SyncCallback;
import com.galnovio.wonderfie.callback.TickSync;
import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.system.MemoryHelper;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommentStore extends DatabaseHelper implements SyncCallback {

	/**
	 * Module name handed to TickSync when the helper is first created.
	 */
	private final String moduleName = "album";
	
	private int pageSize = 20;
	
	private boolean hasMore = true;
	
	/**
	 * Row offset of the next page; it grows by each page read and is shared across worker threads.
	 */
	private int offset = 0;
	
	private TickSync syncHelper;
	
	
	public CommentStore() {
		 
	}
	
	/**
	 * 添加评论
	 */
	public static Result addComment(String bookNbr, String content) {
		// Sends AlbumNbr and Comment to the server. Any exception, including a missing CmmtSeq in
		// the response JSON, turns into ApiClient.failure().
		Result result;
		try {
			ApiRequest request = new ApiRequest("album", "addComment", true);
			request.addParam("AlbumNbr", bookNbr);
			request.addParam("Comment", content);
			
			result = ApiClient.send(request);
			
			if (!result.isSuccess()) {
				JSONObject response = (JSONObject)result.getData();
				// The local row is keyed by the server's CmmtSeq and stamped with the device clock
				// in milliseconds.
				int seq = response.getInt("CmmtSeq");
				ContentValues values = new ContentValues();
				values.put("bookcmt_seq", seq);
				values.put("bookcmt_nbr", bookNbr);
				values.put("bookcmt_comment", content);
				values.put("bookcmt_added", System.currentTimeMillis());
				values.put("bookcmt_userNbr", MemberManager.getInstance().getUserNbr());
				values.put("bookcmt_userTick", 0);
				
				replace2("bookcmt_mstr", values);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = ApiClient.failure();
		}
		
		return result;
	}
	
	/**
	 * An empty list counts as verified without touching UserCache. Otherwise each comment's user
	 * is gathered, duplicates included, and passed to refreshUsers.
	 */
	private static boolean verifyUsers(List<BookLoader> list) {
		boolean success;
		if (list.size() == 0) {
			success = true;
		} else {
			List<User> users = new ArrayList<User>();
			int size = list.size();
			for (int i = 0; i < size; i++) {
				BookLoader comment = list.get(i);
				users.add(comment.getUser());
			}
			UserCache userCache = new UserCache();
			success = userCache.refreshUsers(null, users);
		}
		return success;
	}
	
	/**
	 * Reads one page of the album's comments, newest sequence first, each joined with its author's
	 * user row. Offset is concatenated into the SQL, while the limit is bound as a parameter.
	 * Returns null when no row is found, and offset then stays unchanged. The row's seq goes into
	 * setSortType, the comment text into setBookId, and user_vip into the user's token.
	 */
	private List<BookLoader> queryComments(String bookNbr) {
		List<BookLoader> list = null;
		Cursor cursor = query("bookcmt_mstr as a "
				+ "left join user_mstr as b on a.bookcmt_userNbr=b.user_nbr", 
				"a.*,b.*", 
				"bookcmt_nbr=? " +
				"order by bookcmt_seq desc limit ? offset " + offset, 
				new String[]{bookNbr, String.valueOf(pageSize)});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				list = new ArrayList<BookLoader>();
				do {
					BookLoader comment = new BookLoader();
					comment.setSortType(cursor.getInt(cursor.getColumnIndex("bookcmt_seq")));
					comment.setBookId(cursor.getString(cursor.getColumnIndex("bookcmt_comment")));
					comment.setTimestamp(cursor.getLong(cursor.getColumnIndex("bookcmt_added")));
					
					User user = new User();
					user.setUserId(cursor.getString(cursor.getColumnIndex("bookcmt_userNbr")));
					user.setTimestamp(cursor.getLong(cursor.getColumnIndex("bookcmt_userTick")));
					user.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
					user.setPhoto(cursor.getString(cursor.getColumnIndex("user_photo")));
					user.setToken(cursor.getString(cursor.getColumnIndex("user_vip")));
					comment.setUser(user);
					
					list.add(comment);
				} while (cursor.moveToNext());
				// With pageSize 20 and offset 0, a full page moves offset to 20, so the next call
				// reads rows 21 to 40.
				offset += list.size();
			}
			cursor.close();
		}
		
		if (list != null && list.size() > 0) {
			// The boolean from verifyUsers is not used; the page is returned either way.
			verifyUsers(list);
		}
		return list;
	}
	
	private synchronized TickSync getSyncHelper() {
		// Created on first use with this store as its callback, so TickSync results arrive in
		// onSynced, onSyncedWithData and onDeleted.
		if (syncHelper == null) {
			syncHelper = new TickSync(moduleName, this);
		}
		return syncHelper;
	}
	
	/**
	 * 获取本地第一页评论数据
	 */
	public List<BookLoader> loadFirstPage(String bookNbr) {
		offset = 0;
		return queryComments(bookNbr);
	}
	
	@Override
	protected final void onInit() {
		// The queries join the member table, which UserCache creates.
		new UserCache();
		int version = getVersion("bookcmt_mstr");
		boolean doing = true;
		
		// From version 0, the first pass creates the table and records 100. The next pass clears
		// doing, and the pass after that records 108 and leaves. A version from 100 to 107 takes
		// just the last two passes.
		while (version < 108) {
			Log.verbose(getClass(), "version:" + version);
			if (!doing) {
				version = 108;
				setVersion(version, "bookcmt_mstr");
				break;
			}
			
			if (version < 100) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("create table IF NOT EXISTS bookcmt_mstr(")
					  .append("bookcmt_seq INTEGER PRIMARY KEY,")
					  .append("bookcmt_nbr varchar NOT NULL default '',")
					  .append("bookcmt_comment varchar NOT NULL default '',")
					  .append("bookcmt_added long NOT NULL default 0,")
					  .append("bookcmt_userNbr varchar NOT NULL default '',")
					  .append("bookcmt_userTick long NOT NULL default 0)");
				execute(buffer.toString());
				version = 100;
				setVersion(version, "bookcmt_mstr");
				doing = true;
				continue;
			}
			doing = false;
		}
	
		MemoryHelper.releaseMemory();
	}

	
	/**
	 * 刷新最新的评论数据
	 */
	public void refreshComments(final String bookNbr, final ListSyncView<BookLoader> view) {
		final Handler handler = view.getHandler();
		// Shows the local first page before contacting the server, then shows the first page again
		// if pullNewer succeeds. Calling view.getHandler() needs a non-null view, and a null
		// Handler skips all UI posts.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (handler != null) {
						final List<BookLoader> list = loadFirstPage(bookNbr);
						// hasMore is true only for a page of exactly pageSize rows; 19 rows, or
						// none, give false.
						if(list != null && list.size() == pageSize ){
							hasMore = true;
						}else{
							hasMore = false;
						}
						
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if (view != null) {
									view.showItems(list);
								}
							}
						});
					}
					
					Map<String, String> data = new HashMap<String, String>();
					data.put("AlbumNbr", bookNbr);
					// The tick prefix includes the album number, so each album gets its own key.
					getSyncHelper().setTickPrefix("bookcmt_mstr_" + bookNbr);
					boolean success = getSyncHelper().pullNewer("commentNewList", data);
					if (!success) {
						if (handler != null) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									if (view != null) {
										view.hideLoading();
									}
								}
							});
						}
						return;
					}
					// loadFirstPage resets offset again, so this read starts from the top after
					// the pull.
					final List<BookLoader> list = loadFirstPage(bookNbr);
					if(list != null && list.size() == pageSize ){
						hasMore = true;
					}else{
						hasMore = false;
					}
					if (handler != null) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if (view != null) {
									view.appendItems(list);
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
								if (view != null) {
									view.showLoading();
								}
							}
						});
					}
				}
			}
		});
		thread.start();
	}

	@Override
	public void onSynced(Map<String, String> data) {
		// Clears every stored comment for the album named in the sync data.
		String bookNbr = data.get("AlbumNbr").toString();
		String where = "bookcmt_nbr=?";
		this.delete2("bookcmt_mstr", where, new String[]{bookNbr});
	}

	@Override
	public void onSyncedWithData(Map<String, String> data, JSONObject json) {
		// A JSON error on Rows is swallowed, and nothing is written.
		if (json.has("Rows")) {
			try {
				JSONArray JSONRows = json.getJSONArray("Rows");
				if (JSONRows != null && JSONRows.length() != 0) {
					String bookNbr = data.get("AlbumNbr").toString();
					
					int count = JSONRows.length();
					int i=0;
					while (i < count) {
						try {
							JSONObject obj = JSONRows.getJSONObject(i);
							ContentValues values = new ContentValues();
							values.put("bookcmt_seq", CommonUtils.optInt(obj, "CmmtSeq", 0));
							values.put("bookcmt_nbr", bookNbr);
							values.put("bookcmt_comment", CommonUtils.optString(obj, "Comment", ""));
							// The server's "added" value is multiplied by 1000 before storing;
							// 1700000000 becomes 1700000000000.
							values.put("bookcmt_added", CommonUtils.optLong(obj, "added") * 1000);
							values.put("bookcmt_userNbr", CommonUtils.optString(obj, "UserNbr", ""));
							values.put("bookcmt_userTick", CommonUtils.optLong(obj, "UserTick"));
							replace2("bookcmt_mstr", values);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The increment sits in finally, so a bad row is logged and skipped
							// rather than stopping the loop.
							i++;
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onDeleted(JSONArray JSONDeleted) {
		if (JSONDeleted != null && JSONDeleted.length() != 0) {
			// Builds a clause such as "bookcmt_seq in (3,7,9)" from the deleted ids, with commas
			// between ids and the closing parenthesis after the last one.
			String where = "bookcmt_seq in (";

			int count = JSONDeleted.length();
			for (int i = 0; i < count; i++) {
				try {
					where += JSONDeleted.getInt(i);
					if (i != count - 1) {
						where += ",";
					} else {
						where += ")";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			delete2("bookcmt_mstr", where, null);
		}
	}

	/**
	 * 加载更多数据
	 */
	public void loadMoreComments(final String bookNbr, final ListSyncView<BookLoader> view) {
		final Handler handler = view.getHandler();
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Counts the local rows at the current offset without moving it, to decide
					// whether the server must be asked for older comments.
					Cursor cursor = query("bookcmt_mstr", 
							"bookcmt_seq", 
							"bookcmt_nbr=? " +
							"order by bookcmt_seq desc limit ? offset " + offset, 
							new String[]{bookNbr, String.valueOf(pageSize)});
					int cnt = 0;
					if (cursor != null) {
						cnt = cursor.getCount();
						cursor.close();
					}
					
					Log.verbose(getClass(), "next list count:" + cnt);
					// Fewer than pageSize local rows means the local store ran short, so pullOlder
					// fetches older comments and TickSync.isNext() sets hasMore.
					if (cnt < pageSize) {
						Map<String, String> data = new HashMap<String, String>();
						data.put("AlbumNbr", bookNbr);
						getSyncHelper().setTickPrefix("bookcmt_mstr_" + bookNbr);
						boolean success = getSyncHelper().pullOlder("commentOldList", data);
						if (!success) {
							if (handler != null) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										if (view != null) {
											view.hideLoading();
										}
									}
								});
							}
							return;
						}
						hasMore = getSyncHelper().isNext();
						// queryComments advances offset past the rows it returns.
						final List<BookLoader> list = queryComments(bookNbr);
						if (handler != null) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									if (view != null) {
										view.appendItems(list);
									}
								}
							});
						}
					} else {
						// A full local page is assumed to have more after it.
						hasMore = true;
						final List<BookLoader> list = queryComments(bookNbr);
						if (handler != null) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									if (view != null) {
										view.showItems(list);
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
								if (view != null) {
									view.showLoading();
								}
							}
						});
					}
				}
				
				
			}
		});
		thread.start();
	}
	
	/**
	 * Returns the flag the worker threads last wrote; it starts true before any load.
	 */
	public boolean hasMoreComments(){
		return hasMore;
	}
}
