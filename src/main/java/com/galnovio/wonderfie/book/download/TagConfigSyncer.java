/*
 * Keeps the user's album tags in step with a JSON tag config stored on the server, in both
 * directions. ensureTagsSynced pulls the config through syncTags, guarded by a finished flag in
 * preferences: missing tags are created, matched by their time value, and a tag's album links are
 * rebuilt when any listed album is unknown locally or its byIndex differs. CallBack_albumConfig
 * runs on a named worker that startSchedule creates for logged-in users with sync enabled; it
 * serialises local tags and their numbered albums and pushes them. needsPush limits this to one
 * push until stopSchedule sets it again. The selected tag sequence is stored separately in
 * preferences.
 */
package com.galnovio.wonderfie.book.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.data.BookTagStore;
import com.galnovio.wonderfie.book.object.BookFile;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.runtime.Settings;
import com.galnovio.wonderfie.util.WorkerThread;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TagConfigSyncer {
	private static TagConfigSyncer instance;
	private WorkerThread syncScheduler;
	/**
	 * Starts true; the callback clears it after one attempt, whether or not the push succeeded.
	 */
	private boolean needsPush;
	private Object lock;

	private TagConfigSyncer() {
		this.needsPush = true;
		this.lock = new Object();
	}

	public static synchronized TagConfigSyncer getInstance() {
		if (TagConfigSyncer.instance == null) {
			TagConfigSyncer.instance = new TagConfigSyncer();
		}
		return TagConfigSyncer.instance;
	}

	public static void setTagSelected(int tagSelected_seq) {
		SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
		editor.putInt("tagSelected_seq", tagSelected_seq);
		editor.commit();
	}

	public static int getTagSelected() {
		// -1 when no selection has been stored.
		return WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).getInt("tagSelected_seq", -1);
	}

	// Returns 0 on failure, 1 when the server has no tag config, 2 after syncing.
	private static int syncTags() {
		try {
			final ApiRequest r = new ApiRequest("mem", "getAlbumConfig");
			final Result ret = ApiClient.call(r);
			if (!ret.isSuccess()) {
				JSONObject jo = (JSONObject) ret.getData();
				// AlbumConfig arrives as a JSON string that is parsed again into an array of tag
				// objects.
				String config = jo.getString("AlbumConfig");
				final JSONArray cfg = new JSONArray(config);
				final int tagSize = cfg.length();
				if (tagSize == 0) {
					return 1;
				}
				BookTagStore store = new BookTagStore();
				for (int i = 0, tagCount = cfg.length(); i < tagCount; ++i) {
					final JSONObject tag = cfg.getJSONObject(i);
					long tagTime = tag.getLong("time");
					int tagSeq = -1;
					// Local tags are matched by time, not by name; tagSeq stays -1 when none
					// matches.
					Cursor cursor = store.query("book_tag_mstr", "tag_seq", "tag_time=?", new String[] { String.valueOf(tagTime) });
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							tagSeq = cursor.getInt(cursor.getColumnIndex("tag_seq"));
						}
						cursor.close();
					}
					boolean updateTag = false;
					// A new tag's links below are written under the sequence addTag returns.
					if (tagSeq == -1) {
						tagSeq = store.addTag(tag.getString("name"), tagTime);
						updateTag = true;
					}
					JSONArray albums = tag.getJSONArray("albums");
					// A tag with no albums is still created locally, but its links are left
					// untouched.
					if (albums == null || albums.length() == 0) {
						continue;
					}
					int albumCount = albums.length();
					BookStore bookStore = new BookStore();
					// For an existing tag, links are rebuilt only when some album number has no
					// local book or a stored byIndex differs; the first mismatch stops the scan.
					if (!updateTag) {
						for (int j = 0; j < albumCount; ++j) {
							JSONObject albumInTag = albums.getJSONObject(j);
							String albumNbr = albumInTag.getString("nbr");
							if (!bookStore.hasBookWithNbr(albumNbr)) {
								updateTag = true;
								break;
							}
							int byIndex = albumInTag.getInt("byIndex");
							int localByIndex = -1;
							cursor = store.query("book_tag_det", "tag_byIndex", "tag_seq=? and book_nbr=?", new String[] { String.valueOf(tagSeq), String.valueOf(albumNbr) });
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									localByIndex = cursor.getInt(cursor.getColumnIndex("tag_byIndex"));
								}
								cursor.close();
							}
							if (localByIndex != byIndex) {
								updateTag = true;
								break;
							}
						}
					}
					if (!updateTag) {
						continue;
					}
					// Books without an album number are collected before the numbered links are
					// deleted, so they survive and are ranked after the server's albums.
					List<MyBook> localBooks = bookStore.getBooksWithoutNbrByTag(tagSeq);
					try {
						BookTagStore.deleteRows("book_tag_det", "tag_seq=? and book_nbr!=''", new String[] { String.valueOf(tagSeq) });
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					int localSize = 0;
					if (localBooks != null) {
						localSize = localBooks.size();
					}
					// Server albums take descending indexes from byIndexMax, e.g. 3 server albums
					// and 2 local books give 5, 4, 3 and then 2, 1; a server album with no local
					// book is skipped and leaves a gap.
					int byIndexMax = albumCount + localSize;
					for (int k = 0; k < albumCount; ++k) {
						String albumNbr2 = albums.getJSONObject(k).getString("nbr");
						MyBook book = bookStore.getBookByNbr(albumNbr2);
						if (book != null) {
							BookTagStore.insertBookTag(tagSeq, byIndexMax - k, albumNbr2, book.getId());
						}
					}
					for (int l = 0; l < localSize; ++l) {
						MyBook localBook = localBooks.get(l);
						store.updateTagIndex(tagSeq, localBook.getId(), localSize - l);
					}
				}
				// Returned after every tag has been processed.
				return 2;
			}
		}
		catch (Exception e5) {
			e5.printStackTrace();
		}
		return 0;
	}

	/**
	 * Both maps are ignored and the server's reply is not checked. Each tag's name comes from
	 * getUrl, its time from getSize and its sequence from getPosition; only books that have an
	 * album number are included, with their rank as byIndex.
	 */
	public final void CallBack_albumConfig(Map<String, Object> params, Map<String, Object> values) {
		if (this.needsPush) {
			try {
				List<BookFile> tags = new BookTagStore().getTags();
				if (tags.size() != 0) {
					JSONArray cfg = new JSONArray();
					int tagSize = tags.size();
					for (int i = 0; i < tagSize; ++i) {
						BookFile tag = tags.get(i);
						JSONObject tagObj = new JSONObject();
						cfg.put(tagObj);
						tagObj.put("name", tag.getUrl());
						tagObj.put("time", tag.getSize());
						JSONArray albumArr = new JSONArray();
						tagObj.put("albums", albumArr);
						List<MyBook> albums = new BookStore().getBooksWithNbrByTag(tag.getPosition());
						if (albums != null) {
							int albumCount = albums.size();
							for (int j = 0; j < albumCount; ++j) {
								MyBook book = albums.get(j);
								JSONObject albumObj = new JSONObject();
								albumObj.put("nbr", book.getAlbumNbr());
								albumObj.put("byIndex", book.getRank());
								albumArr.put(albumObj);
							}
						}
					}
					Log.verbose(this.getClass(), "album config:" + cfg);
					final ApiRequest req = new ApiRequest("mem", "setAlbumConfig");
					req.put("AlbumConfig", cfg.toString());
					ApiClient.call(req);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			this.needsPush = false;
		}
	}

	public final void startSchedule() {
		if (Settings.isSyncEnabled()) {
			MemberManager mm = MemberManager.getInstance();
			if (mm.isLoggedIn()) {
				// The worker is created once; later calls only signal it.
				if (this.syncScheduler == null) {
					(this.syncScheduler = WorkerThread.getWorker("book_albumconfig")).setTarget(this, "CallBack_albumConfig");
					this.syncScheduler.setIntervalMinutes(86400);
					this.syncScheduler.requireNetwork();
					this.syncScheduler.startWorker();
				}
				this.syncScheduler.signalWorker();
			}
		}
	}

	/**
	 * Sets the push flag again and wakes the worker so the next callback pushes.
	 */
	public final void stopSchedule() {
		this.needsPush = true;
		if (this.syncScheduler != null) {
			this.syncScheduler.signalWorker();
		}
	}

	/**
	 * The flag is set after a result of 1 or 2 and is shared by all accounts; a 0 returns false
	 * and leaves the flag unset, so the next call tries again.
	 */
	public final boolean ensureTagsSynced() {
		boolean done = true;
		synchronized (this.lock) {
			SharedPreferences sp = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
			int syncFinished = sp.getInt("booktag_syncFinished", 0);
			if (syncFinished != 1) {
				int i = syncTags();
				if (i != 0) {
					SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
					editor.putInt("booktag_syncFinished", 1);
					editor.commit();
				}
				if (i == 0) {
					done = false;
				}
			}
		}
		return done;
	}
}
