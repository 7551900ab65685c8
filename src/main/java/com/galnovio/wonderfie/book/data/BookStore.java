/*
 * Keeps books in the book_mstr table and turns its rows into MyBook objects. Instance methods take
 * a per-object ReentrantLock around each query or write. The static helpers call the inherited
 * update2 and delete2 directly, without that lock. Reads go through queryBooks or queryBooksByTag,
 * which build one MyBook per row with readBook and return null, not an empty list, when nothing
 * matches or the query throws. Many writes then call MemoryManager.releaseMemory, refresh the book
 * app widget and send an app broadcast so open screens can reload. onInit creates or upgrades the
 * table one version step at a time.
 */
package com.galnovio.wonderfie.book.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.appwidget.AppWidgetProvider_book;
import com.galnovio.wonderfie.book.download.BookCleaner;
import com.galnovio.wonderfie.book.download.BookUploadManager;
import com.galnovio.wonderfie.book.download.DownloadManager;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.UserCountCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.runtime.MemoryManager;
import com.galnovio.wonderfie.runtime.Settings;
import com.galnovio.wonderfie.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookStore extends com.galnovio.wonderfie.database.DatabaseHelper {
	/**
	 * Orders reads and writes made through this object; since it is an instance field, two
	 * separate BookStore objects do not block each other.
	 */
	private final Lock lock = new ReentrantLock();

	/**
	 * Builds a MyBook from the row the cursor is positioned on, so the caller must have moved the
	 * cursor first. Integer flags become true only when they equal 1.
	 */
	private static MyBook readBook(Cursor cursor) {
		MyBook mybook = new MyBook();
		mybook.setSeq(cursor.getInt(cursor.getColumnIndex("book_seq")));
		mybook.setTime(cursor.getLong(cursor.getColumnIndex("book_time")));
		mybook.setName(cursor.getString(cursor.getColumnIndex("book_name")));
		mybook.setFrontPic(cursor.getString(cursor.getColumnIndex("book_front_pic")));
		mybook.setMemSeq(cursor.getString(cursor.getColumnIndex("book_mem_seq")));
		mybook.setNbr(cursor.getString(cursor.getColumnIndex("book_nbr")));
		mybook.setDownloaded(cursor.getInt(cursor.getColumnIndex("book_isDownloaded")) == 1);
		mybook.setSynced(cursor.getInt(cursor.getColumnIndex("book_isSynced")) == 1);
		mybook.setConfig(cursor.getString(cursor.getColumnIndex("book_config")));
		mybook.setLayers(cursor.getString(cursor.getColumnIndex("book_layers")));
		String attaches = cursor.getString(cursor.getColumnIndex("book_attaches"));
		try {
			// Attachment text that fails to parse as JSON leaves the book's attachments unset
			// rather than failing the whole row; images below are handled the same way.
			mybook.setAttaches(new JSONObject(attaches));
		} catch (JSONException e) {
			// 格式错误时不设置附件
		}
		mybook.setTplSeq(cursor.getInt(cursor.getColumnIndex("book_tpl_seq")));
		String imgs = cursor.getString(cursor.getColumnIndex("book_images"));
		try {
			mybook.setImages(new JSONArray(imgs));
		} catch (JSONException e) {
			// 格式错误时不设置图片
		}
		mybook.setShareUrl(cursor.getString(cursor.getColumnIndex("book_share_url")));
		mybook.setShareImageUrl(cursor
				.getString(cursor.getColumnIndex("book_share_image_url")));
		mybook.setType(cursor.getInt(cursor.getColumnIndex("book_type")));
		mybook.setSubType(cursor.getInt(cursor.getColumnIndex("book_sub_type")));
		mybook.setDeleted(cursor.getInt(cursor.getColumnIndex("book_deleted")) == 1);
		mybook.setSharePublicAllowed(cursor.getInt(cursor
				.getColumnIndex("book_share_public_allowed")) == 1);
		mybook.setFrontSynced(cursor.getInt(cursor.getColumnIndex("book_isFrontSynced")) == 1);

		// The owner is always the logged-in user; book_mem_seq is copied as text but is not used
		// to pick the user.
		mybook.setUser(User.getCurrent());
		return mybook;
	}

	/**
	 * Returns the current user's non-deleted books that carry the given tag, newest tag index
	 * first. nbrRange 0 adds no nbr filter, 1 keeps rows whose tag entry has an nbr, and 2 keeps
	 * rows without one. For example, tag 5 with range 1 gives "...tag_seq=? and book_deleted=0 and
	 * book_tag_det.book_nbr!='' and book_mstr.book_seq=book_tag_det.book_seq order by tag_byIndex
	 * desc".
	 */
	private List<MyBook> queryBooksByTag(int tag_seq, int nbrRange) {
		lock.lock();
		List<MyBook> ret = null;
		try {
			StringBuilder selection = new StringBuilder();
			// The member list ('',?) also matches books saved with an empty member number as well
			// as the current user's.
			selection.append("book_mem_seq in ('',?) and book_tag_det.tag_seq=? and book_deleted=0");

			if (nbrRange != 0) {
				selection.append(" and book_tag_det.book_nbr");
				if (nbrRange == 1) {
					selection.append("!=''");
				} else if (nbrRange == 2) {
					selection.append("=''");
				}
			}
			// Listing both tables and equating book_seq here forms the join; without it every book
			// would pair with every tag row.
			selection.append(" and book_mstr.book_seq=book_tag_det.book_seq order by tag_byIndex desc");

			// The nbr test above reads book_tag_det.book_nbr, not the column of the same name in
			// book_mstr.
			Cursor c = query("book_mstr,book_tag_det", "book_mstr.*",
					selection.toString(), new String[] {
							MemberManager.getInstance().getUserNbr(),
							String.valueOf(tag_seq) });
			if (null != c) {
				if (c.moveToFirst()) {
					ret = new ArrayList<MyBook>();
					do {
						ret.add(readBook(c));
					} while (c.moveToNext());
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		// Runs after the lock is released, so the memory release is not serialized with other
		// store calls.
		MemoryManager.releaseMemory();
		return ret;
	}

	/**
	 * Callers append their ORDER BY clause to the selection text itself. The result is null when
	 * no row matches or an exception is caught.
	 */
	private List<MyBook> queryBooks(String selection, String[] args) {
		lock.lock();
		List<MyBook> ret = null;
		try {
			Cursor c = query("book_mstr", "*", selection, args);
			if (null != c) {
				if (c.moveToFirst()) {
					ret = new ArrayList<MyBook>();
					do {
						ret.add(readBook(c));
					} while (c.moveToNext());
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		MemoryManager.releaseMemory();
		return ret;
	}

	/**
	 * Copies each stored field from one book to another and does nothing if either is null. It
	 * also copies category and tick, which readBook never sets, but leaves the target's user
	 * unchanged.
	 */
	public static void copyBook(MyBook fromBook, MyBook toBook) {
		if (null != fromBook && null != toBook) {
			toBook.setCategory(fromBook.getCategory());
			toBook.setConfig(fromBook.getConfig());
			toBook.setLayers(fromBook.getLayers());
			toBook.setAttaches(fromBook.getAttaches());
			toBook.setTplSeq(fromBook.getTplSeq());
			toBook.setDeleted(fromBook.isDeleted());
			toBook.setDownloaded(fromBook.isDownloaded());
			toBook.setFrontPic(fromBook.getFrontPic());
			toBook.setImages(fromBook.getImages());
			toBook.setMemSeq(fromBook.getMemSeq());
			toBook.setName(fromBook.getName());
			toBook.setNbr(fromBook.getNbr());
			toBook.setSeq(fromBook.getSeq());
			toBook.setShareUrl(fromBook.getShareUrl());
			toBook.setSubType(fromBook.getSubType());
			toBook.setSynced(fromBook.isSynced());
			toBook.setTick(fromBook.getTick());
			toBook.setTime(fromBook.getTime());
			toBook.setType(fromBook.getType());
			toBook.setShareImageUrl(fromBook.getShareImageUrl());
			toBook.setSharePublicAllowed(fromBook.isSharePublicAllowed());
			toBook.setFrontSynced(fromBook.isFrontSynced());
		}
	}

	/**
	 * Writes the state a sync returned: the row becomes synced and owned by the current user.
	 * Attachments are written only when non-null, so a null keeps the stored value. The passed
	 * MyBook is not modified and nothing is broadcast.
	 */
	public static void updateBook(MyBook book, String nbr, String shareUrl,
			String shareImageUrl, String tick, String name, String tag,
			long time, boolean download, boolean sharePublic,
			JSONObject attaches) {
		if (null != book) {
			ContentValues values = new ContentValues();
			values.put("book_share_url", shareUrl);
			values.put("book_share_image_url", shareImageUrl);
			values.put("book_tick", tick);
			values.put("book_name", name);
			values.put("book_tag", tag);
			values.put("book_nbr", nbr);
			values.put("book_mem_seq", MemberManager.getInstance().getUserNbr());
			values.put("book_isDownloaded", download ? 1 : 0);
			values.put("book_isSynced", 1);
			values.put("book_time", time);
			values.put("book_share_public_allowed", sharePublic ? 1 : 0);
			if (null != attaches) {
				values.put("book_attaches", attaches.toString());
			}
			update2("book_mstr", values, "book_seq=" + book.getSeq(), null);
		}
	}

	/**
	 * Sets the public-share flag for many rows in one update. For books with seqs 3, 7 and 9 the
	 * selection is "book_seq in (3,7,9)". A null or empty list writes nothing, and the MyBook
	 * objects keep their old flag.
	 */
	public static void updateSharePublic(List<MyBook> books, boolean sharePublic) {
		if (null != books && books.size() != 0) {
			ContentValues values = new ContentValues();
			values.put("book_share_public_allowed", sharePublic ? 1 : 0);
			int size = books.size();
			String selection = "book_seq in (";
			for (int i = 0; i < size; i++) {
				MyBook book = books.get(i);
				selection += book.getSeq();
				if (i != size - 1) {
					selection += ",";
				}
			}
			selection += ")";
			update2("book_mstr", values, selection, null);
		}
	}

	/**
	 * Sends the book to listeners of the update action as a one-item parcelable list under
	 * "books". The list always holds one entry, so the broadcast is sent even when the book is
	 * null.
	 */
	public static void broadcastUpdate(MyBook book) {
		ArrayList<MyBook> books = new ArrayList<MyBook>();
		books.add(book);
		if (books.size() != 0) {
			Bundle data = new Bundle();
			data.putParcelableArrayList("books", books);
			WFApp.getInstance().broadcast("com.galnovio.wonderfie.action.book.update", data);
		}
	}

	/**
	 * Removes a book completely: image files, cover file, the row, its tag links, pending
	 * transfers, then a widget refresh. An image given as a URL is mapped to its hashed local path
	 * under the directory for the book's type; any other value is used as a file path. The row is
	 * deleted outright rather than flagged through book_deleted. An exception stops the remaining
	 * steps, except in tag removal, which has its own catch.
	 */
	public static void deleteBook(MyBook book) {
		if (null == book) {
			return;
		}
		try {
			JSONArray images = book.getImages();
			if (null != images && images.length() != 0) {
				int len = images.length();
				for (int i = 0; i < len; i++) {
					String image = images.getString(i);
					if (URLUtil.isValidUrl(image)) {
						image = FileUtils.hashedPath(
								getBookDir(book.getType()), image);
					}
					File path = new File(image);
					if (path.exists()) {
						path.delete();
					}
				}
			}
			// 删除封面
			String cover = book.getFrontPic();
			if (URLUtil.isValidUrl(cover)) {
				cover = FileUtils.hashedPath(getBookDir(book.getType()), cover);
			}
			File path = new File(cover);
			if (path.exists()) {
				path.delete();
			}
			// Clears the cover and share image on the in-memory object as well, since the cover
			// file is gone.
			book.setFrontPic("");
			book.setShareImageUrl("");

			// 删除记录及标签
			int seq = book.getSeq();
			delete2("book_mstr", "book_seq=" + seq, null);
			new BookTagStore();
			try {
				BookTagStore.delete2("book_tag_det", "book_seq=?",
						new String[] { String.valueOf(seq) });
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Upload, download and cleanup are cancelled only after the row and tags are gone.
			MemoryManager.releaseMemory();
			BookUploadManager.getInstance().cancelUpload(book);
			DownloadManager.getInstance().cancelBookDownload(book);
			BookCleaner.getInstance().clean(book);
			AppWidgetProvider_book.sendRefreshBroadcast();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses a fresh store, so its lock is separate from any other instance. An unknown seq still
	 * broadcasts, with a null book.
	 */
	public static void broadcastUpdateBySeq(int book_seq) {
		BookStore bs = new BookStore();
		MyBook book = bs.getBookBySeq(book_seq);
		broadcastUpdate(book);
	}

	public static String getBookRootDir() {
		return getBookDir(0);
	}

	/**
	 * Picks the storage directory from the book type: 0 album, 1 explore, 2 attach, and any other
	 * value, such as 5, the magazine directory.
	 */
	public static String getBookDir(int type) {
		return type == 0 ? FileUtils.getAlbumDir()
				: type == 1 ? FileUtils.getExploreDir()
						: type == 2 ? FileUtils.getAttachDir()
								: FileUtils.getMagazineDir();
	}
	/**
	 * Images are kept in the same directory as their book.
	 */
	public static String getImageDir(int type) { return getBookDir(type); }

	/******************* 以上为静态内容 *******************/

	/**
	 * 添加相册
	 */
	public final int insertBook(String title, String frontPic,
			List<String> images, String config, String layers, int templateSeq,
			int type, boolean sharePublic) {
		// Inserts a locally created book stamped with the current time and the current user. Sync
		// stays at the schema default 0 and download at default 1, so the book counts as present
		// but not uploaded. Returns the new seq, or -1 if anything throws.
		lock.lock();
		int seq = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("book_name", title);
			values.put("book_front_pic", frontPic);
			JSONArray ja = new JSONArray(images);
			values.put("book_images", ja.toString());
			long time = System.currentTimeMillis();
			values.put("book_time", time);
			values.put("book_config", config);
			values.put("book_layers", layers);
			values.put("book_tpl_seq", templateSeq);
			values.put("book_type", type);
			values.put("book_mem_seq", MemberManager.getInstance().getUserNbr());
			values.put("book_sub_type", 0);
			values.put("book_share_public_allowed", sharePublic ? 1 : 0);
			values.put("book_isFrontSynced", 0);
			seq = insertAndGetId("book_mstr", values, true, "book_seq");
			MemoryManager.releaseMemory();
			AppWidgetProvider_book.sendRefreshBroadcast();
			WFApp.getInstance().broadcast("com.galnovio.wonderfie.action.book.add", (Bundle) null);

			// Reads the row back to queue its upload while the lock is still held; getBookBySeq
			// takes the same lock again, which a ReentrantLock allows.
			BookUploadManager.getInstance().uploadBook(getBookBySeq(seq));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		return seq;
	}

	public final int insertSyncedBook(String title, List<String> images,
			String config, String layers, int templateSeq, String nbr,
			String shareUrl, String shareImageUrl, String tick, String tag,
			long time, String memberSeq, boolean sharePublic,
			JSONObject attaches) {
		// Records a book that came from the server: type 0, sub type 1, synced but not downloaded,
		// with the caller's time and member. The cover starts as the share image URL, which
		// deleteBook later maps to a hashed local file. Unlike insertBook, it sends no add
		// broadcast and queues no upload. Returns -1 on failure.
		lock.lock();
		int seq = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("book_name", title);
			values.put("book_front_pic", shareImageUrl);
			JSONArray ja = new JSONArray(images);
			values.put("book_images", ja.toString());
			values.put("book_time", time);
			values.put("book_config", config);
			values.put("book_layers", layers);
			if (null != attaches) {
				values.put("book_attaches", attaches.toString());
			}
			values.put("book_tpl_seq", templateSeq);
			values.put("book_type", 0);
			values.put("book_sub_type", 1);
			values.put("book_share_url", shareUrl);
			values.put("book_share_image_url", shareImageUrl);
			values.put("book_tick", tick);
			values.put("book_tag", tag);
			values.put("book_nbr", nbr);
			values.put("book_mem_seq", memberSeq);
			values.put("book_isDownloaded", 0);
			values.put("book_isSynced", 1);
			values.put("book_share_public_allowed", sharePublic ? 1 : 0);
			seq = insertAndGetId("book_mstr", values, true, "book_seq");
			MemoryManager.releaseMemory();
			AppWidgetProvider_book.sendRefreshBroadcast();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		return seq;
	}

	/**
	 * 根据nbr获取在线相册
	 */
	public final MyBook getBookByNbr(String nbr) {
		// Returns the first row with this nbr whatever its owner or deleted flag, or null when
		// none exists or the query throws.
		lock.lock();
		MyBook book = null;
		try {
			final Cursor c = query("book_mstr", "*", "book_nbr=?",
					new String[] { nbr });
			if (null != c) {
				if (c.moveToFirst()) {
					book = readBook(c);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		return book;
	}

	/**
	 * 根据标签，获取有nbr的相册
	 */
	public final List<MyBook> getBooksWithNbrByTag(int tag_seq) {
		return queryBooksByTag(tag_seq, 1);
	}

	@Override
	protected final void onInit() {
		// Steps the stored table version up to 109, saving the version after each step so an
		// interrupted upgrade resumes where it stopped. Below 100 the full current table is
		// created and the version jumps straight to 109, because the create statement already
		// holds every later column. From 102, for example, it runs the time conversion (to 104),
		// adds layers and template seq (to 107), then attachments (to 109). A stored version of
		// 109 or more skips the loop.
		int old_version = getVersion("book_mstr");
		int latest_version = 109;
		while (old_version < latest_version) {
			if (old_version < 100) {
				StringBuilder sql = new StringBuilder(
						"create table IF NOT EXISTS book_mstr(book_seq INTEGER PRIMARY KEY AUTOINCREMENT,");
				sql.append("book_time long not null default 0,");
				sql.append("book_mem_seq varchar NOT NULL default '',");
				sql.append("book_name varchar NOT NULL default '',");
				sql.append("book_front_pic varchar NOT NULL default '',");
				sql.append("book_share_url varchar NOT NULL default '',");
				sql.append("book_share_image_url varchar NOT NULL default '',");
				sql.append("book_tick varchar NOT NULL default '',");
				sql.append("book_tag text NOT NULL default '',");
				sql.append("book_config text NOT NULL default '',");
				sql.append("book_images text NOT NULL default '',");
				sql.append("book_isDownloaded int NOT NULL default 1,");
				sql.append("book_deleted int NOT NULL default 0,");
				sql.append("book_isSynced int NOT NULL default 0,");
				sql.append("book_type int NOT NULL default 0,");
				sql.append("book_sub_type int NOT NULL default 0,");
				sql.append("book_nbr varchar NOT NULL default '',");
				sql.append("book_share_public_allowed int NOT NULL default 0,");
				sql.append("book_isFrontSynced int NOT NULL default 1,");
				sql.append("book_layers varchar NOT NULL default '',");
				sql.append("book_tpl_seq int NOT NULL default 0,");
				sql.append("book_attaches varchar NOT NULL default ''");
				sql.append(")");
				execute(sql.toString());
				old_version = latest_version;
			} else if (old_version < 101) {
				execute("alter table book_mstr add column book_share_public_allowed int NOT NULL default 0");
				old_version = 101;
			} else if (old_version < 102) {
				execute("alter table book_mstr add column book_isFrontSynced int NOT NULL default 1");
				old_version = 102;
			} else if (old_version < 104) {
				// Treats times below 10^10 as seconds and turns them into milliseconds, so
				// 1,500,000,000 becomes 1,500,000,000,000.
				execute("update book_mstr set book_time=book_time*1000 where book_time<10000000000");
				old_version = 104;
			} else if (old_version < 107) {	//add layers and template seq
				execute("alter table book_mstr add column book_layers varchar NOT NULL default ''");
				execute("alter table book_mstr add column book_tpl_seq int NOT NULL default 0");
				old_version = 107;
			} else if (old_version < 109) {
				execute("alter table book_mstr add column book_attaches varchar NOT NULL default ''");
				old_version = 109;
			}
			setVersion(old_version, "book_mstr");
		}
		MemoryManager.releaseMemory();
	}

	/**
	 * Marks both the row and the object as downloaded, then refreshes the widget and broadcasts
	 * outside the lock. A null book is ignored.
	 */
	public final void markDownloaded(MyBook mybook) {
		if (null == mybook) {
			return;
		}
		lock.lock();

		try {
			ContentValues values = new ContentValues();
			values.put("book_isDownloaded", 1);
			update2("book_mstr", values, "book_seq=" + mybook.getSeq(), null);
			mybook.setDownloaded(true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		MemoryManager.releaseMemory();
		AppWidgetProvider_book.sendRefreshBroadcast();
		broadcastUpdate(mybook);
	}

	/**
	 * Renames a book and sets its public-share flag. For synced books only, the user's cached
	 * count drops by 1 when public sharing is turned off and rises by 1 when it is turned on. The
	 * comparison uses the object's current flag, so the object must match the stored row or the
	 * count drifts.
	 */
	public final void updateBookInfo(MyBook book, String name,
			boolean sharePublic) {
		if (null == book) {
			return;
		}
		lock.lock();
		try {
			ContentValues values = new ContentValues();
			values.put("book_name", name);
			values.put("book_share_public_allowed", sharePublic ? 1 : 0);

			if (book.isSynced()) {
				if (book.isSharePublicAllowed() && !sharePublic) {
					new UserCountCache().adjustCount(MemberManager.getInstance()
							.getUserNbr(), -1);
				} else if (!book.isSharePublicAllowed() && sharePublic) {
					new UserCountCache().adjustCount(MemberManager.getInstance()
							.getUserNbr(), 1);
				}
			}

			update2("book_mstr", values, "book_seq=" + book.getSeq(), null);
			book.setName(name);
			book.setSharePublicAllowed(sharePublic);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		MemoryManager.releaseMemory();
		broadcastUpdate(book);
	}

	/**
	 * 获取我的相册
	 */
	public final List<MyBook> getMyBooks() {
		// Newest first; null when the user has no books.
		return queryBooks("book_mem_seq in ('',?) and book_deleted=0 order by book_time desc", // 包括本地未登录状态
				new String[] { MemberManager.getInstance().getUserNbr() });
	}

	/**
	 * 根据标签，获取无nbr的相册
	 */
	public final List<MyBook> getBooksWithoutNbrByTag(int tag_seq) {
		return queryBooksByTag(tag_seq, 2);
	}

	/**
	 * 查询相册是否存在
	 */
	public final boolean hasBookWithNbr(String book_nbr) {
		// Counts only the current user's rows, and deleted rows still count.
		return count2("book_mstr", "book_nbr=? and book_mem_seq=?", new String[] {
				book_nbr, MemberManager.getInstance().getUserNbr() }) > 0;
	}

	/**
	 * 获取手机下载过的内容
	 */
	public final List<MyBook> getDownloadedBooks() {
		// Downloaded, non-deleted books of the current user or of no member, newest first.
		String selection = "book_mem_seq in ('',?) and book_deleted=0 and book_isDownloaded=1";
		selection += " order by book_time desc";
		return queryBooks(selection,
				new String[] { MemberManager.getInstance().getUserNbr() });
	}

	/**
	 * 获取我的标签相册
	 */
	public final List<MyBook> getBooksByTag(int tag_seq) {
		return queryBooksByTag(tag_seq, 0);
	}

	/**
	 * Returns the row with this seq even if it is flagged deleted, or null when missing or on
	 * error.
	 */
	public final MyBook getBookBySeq(int book_seq) {
		lock.lock();
		MyBook mybook = null;
		try {
			final Cursor c = query("book_mstr", "*", "book_seq=?",
					new String[] { String.valueOf(book_seq) });
			if (null != c) {
				if (c.moveToFirst()) {
					mybook = readBook(c);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		return mybook;
	}

	/**
	 * 获取指定时间段内未下载且有nbr的相册
	 */
	public final List<MyBook> getPendingDownloadBooks() {
		// The range is stored in seconds, and -1 means no time limit. With 86400 the query keeps
		// books whose time is after now minus 86,400,000 ms. Only exact matches on the user count
		// here, so books with an empty member are left out.
		long range = Settings.getPreferences().getLong("sync_range_time",
				-1);
		String selection;
		if (range != -1) {
			long currentMsec = System.currentTimeMillis();
			selection = "book_nbr!='' and book_mem_seq =? and book_deleted=0 and book_isDownloaded=0 and book_time>"
					+ (currentMsec - range * 1000);
		} else {
			selection = "book_nbr!='' and book_mem_seq =? and book_deleted=0 and book_isDownloaded=0";
		}
		selection += " order by book_time desc";
		return queryBooks(selection,
				new String[] { MemberManager.getInstance().getUserNbr() });
	}

	/**
	 * 获取本地未同步的内容
	 */
	public final List<MyBook> getUnsyncedBooks() {
		// Includes books saved with an empty member number; no ordering is applied.
		return queryBooks(
				"book_isSynced=0 and book_mem_seq in ('',?) and book_deleted=0",
				new String[] { MemberManager.getInstance().getUserNbr() });
	}

	/**
	 * 是否已经存在该书籍
	 */
	public final boolean existsBook(int book_seq) {
		// Deleted-flagged rows still count as existing.
		return count2("book_mstr", "book_seq=?",
				new String[] { String.valueOf(book_seq) }) > 0;
	}

	/**
	 * 是否已经同步到服务器
	 */
	public final boolean isBookSynced(int book_seq) {
		// True only when the row exists and its synced flag is 1.
		return count2("book_mstr", "book_seq=? and book_isSynced=1",
				new String[] { String.valueOf(book_seq) }) > 0;
	}
}
