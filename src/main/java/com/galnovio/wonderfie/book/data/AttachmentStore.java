package com.galnovio.wonderfie.book.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.system.MemoryHelper;
import com.galnovio.wonderfie.util.FileUtils;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps one database row per source path and stores a copy of each file in book dir 2, named by
 * row id plus extension.
 */
public final class AttachmentStore extends DatabaseHelper {
	
	public static AttachmentStore getInstance() {
		
		return InstanceHolder.instance;
	}
	
	private static final class InstanceHolder {
		
		private static AttachmentStore instance = new AttachmentStore();
	}

	/**
	 * Returns the extension with its dot, for example "a/b.jpg" gives ".jpg"; a path with no dot
	 * or ending in a dot gives "".
	 */
	private static String getExtension(String path) {
		String extension = "";
		if (path != null && path.length() > 0) {
			int i = path.lastIndexOf('.');	
			if (i >= 0 && i < path.length() - 1) {
				extension = path.substring(i);
			}
		}
		return extension;
	}
	
	private final Lock lock = new ReentrantLock();
	
	/**
	 * Returns the database key of the file. A path that is not stored yet
	 * is added to the database and the file is copied into the book directory.
	 * 
	 * The key returned should be used in calling {@link #resolveAttachment(String)}.
	 * 
	 * @param path	Path of the original file.
	 * @return	The attachment id followed by the file extension.
	 */
	public String getAttachmentKey(String path) {
		// The lock keeps two threads from inserting the same path twice. It is released inside
		// a finally block, so an exception here does not leave it held.
		lock.lock();
		
		int id = 0;
		try {
		Cursor cur = query("attach_det", "attach_seq", "attach_path=?", 
				new String[]{path});
		if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
			id = cur.getInt(cur.getColumnIndex("attach_seq"));
		}
		if (cur != null) {
			cur.close();
		}
		
		// Id 0 means no row was found; AUTOINCREMENT ids start at 1, so 0 never names a real row.
		if (id == 0) {
			ContentValues values = new ContentValues();
			values.put("attach_path", path);
			id = insertAndGetId("attach_det", values, true, "attach_seq");
			String filePath = BookStore.getBookDir(2) + id + getExtension(path);
			FileUtils.copyFile(new File(path).getAbsolutePath(), filePath);
			MemoryHelper.releaseMemory();
		}
		
		} finally {
			lock.unlock();
		}
		
		// For example path "x/pic.png" stored as row 7 gives the key "7.png".
		return String.valueOf(id) + getExtension(path);
	}
	
	/**
	 * The parameter filePath is the key obtained from {@link #getAttachmentKey(String)}.
	 * 
	 * If the file exists in the book directory, the original file recorded in the
	 * database is copied there again. If no record is found for the key, the method
	 * will return an empty string.
	 * 
	 * @param filePath	A file path relative to book directory, usually in the form of
	 * 					"{id}.{ext}".
	 * @return	The corresponding file path of the attachment.
	 */
	public String resolveAttachment(String filePath) {
		String fullPath = BookStore.getBookDir(2) + filePath;
		// Only an existing copy is refreshed; when the file is missing the full path is returned
		// unchanged and the database is not read.
		if (new File(fullPath).isFile()) {
			if (filePath != null && filePath.length() > 0) {
				int i = filePath.lastIndexOf('.');
				// Strips the extension so the row id is left, for example "7.png" becomes "7".
				if (i >= 0 && i < filePath.length()) {
					filePath = filePath.substring(0, i);
				}
			}
			
			lock.lock();
			
			String originalPath = null;
			Cursor cur = query("attach_det", "attach_path", "attach_seq=?", 
					new String[]{filePath});
			if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
				originalPath = cur.getString(cur.getColumnIndex("attach_path"));
			}
			if (cur != null) {
				cur.close();
			}
			
			lock.unlock();
			
			if (originalPath == null) {
				fullPath = "";	
			} else {
				FileUtils.copyFile(originalPath, fullPath);
			}
		}
		
		return fullPath;
	}
	
	@Override
	protected final void onInit() {
		int version = getVersion("attach_det");
		// Version 100 is the only schema; below it the table is created and the version is
		// recorded.
		while (version < 100) {
			switch (version) {
			default:
				execute("create table IF NOT EXISTS attach_det("
						+ "attach_seq INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "attach_path varchar NOT NULL default ''"
						+ ")");
				break;
			}
			version = 100;
			setVersion(version, "attach_det");
		}
		MemoryHelper.releaseMemory();
	}
	
}
