/*
 * Pulls the signed-in user's album list from the server page by page into the local book store,
 * and removes albums from the server and from local storage. The server's Deleted list is applied
 * first; entries in Data are then inserted or updated only when their tick sorts after the stored
 * one. Two per-user preference values are kept in "data": the list tick that syncPage sends back
 * as _lastTick, and a finished flag. syncAll pages under a lock until the list completes, then
 * sets the flag and starts downloading. resetSyncState clears the flag so the next syncAll runs
 * again.
 */
package com.galnovio.wonderfie.book.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.data.HomeBgBookTable;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.runtime.DatabaseHelper;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookSyncer {
	/**
	 * Monitor held by syncAll, so only one paging run proceeds at a time on this instance.
	 */
	private Object lock;
	private static BookSyncer instance;
	/**
	 * API module name used by both requests built here.
	 */
	private static String albumType = "album";

	private BookSyncer() {
		this.lock = new Object();
	}

	// Returns 0 on failure, 1 if more pages follow, 2 when the list is complete.
	private int syncPage(int page) {
		// Stays 0 unless parsing reaches one of the two outcomes below; any exception also yields
		// 0.
		int result = 0;
		try {
			Log.verbose(getClass(), "page:" + page);
			ApiRequest request = new ApiRequest(BookSyncer.albumType, "getMyList");
			request.put("_page", String.valueOf(page));
			SharedPreferences sp = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
			String tickKey = BookSyncer.tickKey();
			// The stored tick is written only when the server reports the list finished, which
			// also ends paging, so every page of one run sends the same _lastTick.
			String currentTick = sp.getString(tickKey, "");
			request.put("_lastTick", currentTick);
			final Result ret = ApiClient.call(request);
			if (!ret.isSuccess()) {
				JSONObject info = (JSONObject) ret.getData();
				BookStore bookStore = new BookStore();
				// Deletions are applied before Data; numbers with no local book are skipped, and
				// removed books are also dropped from the home-background table.
				JSONArray deleteAlbumNbrList = info.getJSONArray("Deleted");
				int deleteAlbumCount = deleteAlbumNbrList.length();
				List<MyBook> deleteBooks = new ArrayList<MyBook>();
				for (int i = 0; i < deleteAlbumCount; ++i) {
					String nbr = deleteAlbumNbrList.getString(i);
					MyBook bookToDel = bookStore.getBookByNbr(nbr);
					if (bookToDel != null) {
						BookStore.deleteBook(bookToDel);
						deleteBooks.add(bookToDel);
					}
				}
				new HomeBgBookTable();
				HomeBgBookTable.deleteHomeBgBooks(deleteBooks);
				JSONArray albumList = info.getJSONArray("Data");
				final int albumCount = albumList.length();
				// An empty Data array ends the run with 2, but it leaves the stored tick unchanged
				// and IsFinish is not read.
				if (albumCount == 0) {
					result = 2;
				}
				else {
					String myUserNbr = MemberManager.getInstance().getUserNbr();
					for (int j = 0; j < albumCount; ++j) {
						try {
							JSONObject albumInfo = albumList.getJSONObject(j);
							Log.info(getClass(), albumInfo.toString());
							String albumTick = CommonUtils.optString(albumInfo, "tick", "");
							String albumNbr = CommonUtils.optString(albumInfo, "nbr", "");
							MyBook book = bookStore.getBookByNbr(albumNbr);
							boolean updateAlbum = true;
							String localTick = "";
							// The stored tick is read straight from book_mstr; with no row for
							// this number, localTick stays "".
							Cursor cursor = bookStore.query("book_mstr", "book_tick", "book_nbr=?", new String[] { albumNbr });
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									localTick = cursor.getString(cursor.getColumnIndex("book_tick"));
								}
								cursor.close();
							}
							DatabaseHelper.releaseMemory();
							// Ticks are compared as strings, so an album is rewritten only when
							// its tick sorts after the local one; with no local row any non-empty
							// tick triggers an update.
							if (albumTick.compareTo(localTick) <= 0) {
								Log.verbose(getClass(), "the newest version");
								updateAlbum = false;
							}
							if (updateAlbum) {
								JSONArray pageUrlList = albumInfo.getJSONArray("PageUrls");
								// Albums with no page URLs are skipped entirely, neither inserted
								// nor updated.
								if (pageUrlList == null || pageUrlList.length() == 0) {
									continue;
								}
								String albumTitle = CommonUtils.optString(albumInfo, "name", "");
								String albumThumbnailUrl = CommonUtils.optString(albumInfo, "ShareImageUrl", "");
								String albumPublishTime = CommonUtils.optString(albumInfo, "config", "");
								String albumTag = CommonUtils.optString(albumInfo, "tag", "");
								String shareLink = CommonUtils.optString(albumInfo, "ShareLink", "");
								// addedTime is taken as seconds and scaled to milliseconds; when
								// that yields 0, the textual added field is parsed instead.
								long albumAdded = CommonUtils.optLong(albumInfo, "addedTime") * 1000L;
								if (albumAdded == 0L) {
									String added = CommonUtils.optString(albumInfo, "added", "");
									if (!TextUtils.isEmpty(added)) {
										albumAdded = SystemUtils.parseTimestamp(added);
									}
								}
								// PublicStat defaults to 1, and only the value 1 is passed on as
								// public.
								int publicStat = CommonUtils.optInt(albumInfo, "PublicStat", 1);
								JSONObject pdfUrls = null;
								// A malformed AttachUrls value is swallowed and leaves pdfUrls
								// null.
								if (albumInfo.has("AttachUrls")) {
									try {
										pdfUrls = albumInfo.getJSONObject("AttachUrls");
									}
									catch (JSONException e) {
									}
								}
								// Unknown numbers become new local books with their page URLs,
								// layers and template id; existing books are updated without those
								// fields.
								if (book == null) {
									List<String> urlList = new ArrayList<String>();
									for (int k = 0, kl = pageUrlList.length(); k < kl; ++k) {
										urlList.add(pageUrlList.getString(k));
									}
									String colStyle = CommonUtils.optString(albumInfo, "layers", "");
									int templateId = CommonUtils.optInt(albumInfo, "TplSeq", 0);
									bookStore.insertSyncedBook(albumTitle, urlList, albumPublishTime, colStyle, templateId, albumNbr, shareLink, albumThumbnailUrl, albumTick, albumTag, albumAdded,
											myUserNbr, publicStat == 1, pdfUrls);
								}
								else {
									BookStore.updateBook(book, albumNbr, shareLink, albumThumbnailUrl, albumTick, albumTitle, albumTag, albumAdded, false, publicStat == 1, pdfUrls);
								}
							}
						}
						catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					// IsFinish defaults to 1, so a response without it ends paging; only then is
					// the server's Tick saved for later requests.
					int isFinish = CommonUtils.optInt(info, "IsFinish", 1);
					if (isFinish == 0) {
						result = 1;
					}
					else {
						String tick = CommonUtils.optString(info, "Tick", "");
						SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
						editor.putString(BookSyncer.tickKey(), tick);
						editor.commit();
						result = 2;
					}
				}
			}
		}
		catch (Exception e3) {
			e3.printStackTrace();
			result = 0;
		}
		return result;
	}

	public static synchronized BookSyncer getInstance() {
		if (BookSyncer.instance == null) {
			BookSyncer.instance = new BookSyncer();
		}
		return BookSyncer.instance;
	}

	/**
	 * Album numbers are joined with commas, e.g. books numbered "A" and "B" give "A,B"; books
	 * without a number are left out of the request. With no numbers, no request is made and the
	 * result stays a fresh Result.
	 */
	public static Result deleteBooks(final List<MyBook> books) {
		Result result = null;
		try {
			String nbrList = "";
			if (books != null) {
				for (int size = books.size(), i = 0; i < size; ++i) {
					String albumNbr = books.get(i).getAlbumNbr();
					if (!TextUtils.isEmpty(albumNbr)) {
						nbrList += albumNbr;
						if (i != size - 1) {
							nbrList += ",";
						}
					}
				}
			}
			result = new Result();
			if (!TextUtils.isEmpty(nbrList)) {
				final ApiRequest r = new ApiRequest(BookSyncer.albumType, "delByNbrs");
				r.put("nbrs", nbrList);
				result = ApiClient.call(r);
			}
			// When this branch runs, every book in the list is removed locally, including books
			// without an album number.
			if (!result.isSuccess() && books != null) {
				new BookStore();
				for (int size2 = books.size(), j = 0; j < size2; ++j) {
					BookStore.deleteBook(books.get(j));
				}
				new HomeBgBookTable();
				HomeBgBookTable.deleteHomeBgBooks(books);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any exception replaces the result with ApiClient.failure().
			result = ApiClient.failure();
		}
		return result;
	}

	/**
	 * Only the finished flag is reset; the stored list tick is kept, so the next run still sends
	 * it as _lastTick.
	 */
	public static void resetSyncState() {
		SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
		String finishedKey = finishedKey();
		editor.putInt(finishedKey, 0);
		editor.commit();
	}

	/**
	 * Both keys end with the current user number, so each account keeps its own flag and tick.
	 */
	private static String finishedKey() {
		return "book_syncFinished_" + MemberManager.getInstance().getUserNbr();
	}

	private static String tickKey() {
		return "book_sync_list_tick_" + MemberManager.getInstance().getUserNbr();
	}

	/**
	 * Returns true without contacting the server once the flag is 1. Pages start at 0 and advance
	 * while syncPage returns 1; a 0 returns false and leaves the flag unset, so a later call
	 * restarts at page 0; a 2 sets the flag and starts downloading.
	 */
	public final boolean syncAll() {
		boolean done = true;
		synchronized (this.lock) {
			SharedPreferences sp = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
			String finishedKey = finishedKey();
			int finished = sp.getInt(finishedKey, 0);
			if (finished != 1) {
				int status = 0;
				int page = 0;
				while (true) {
					status = this.syncPage(page);
					if (status == 0) {
						done = false;
						break;
					}
					if (status == 1) {
						++page;
					}
					else {
						break;
					}
				}
				if (done) {
					SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
					editor.putInt(finishedKey(), 1);
					editor.commit();
					DownloadManager.getInstance().startDownload();
				}
			}
		}
		return done;
	}
}
