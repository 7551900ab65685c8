/*
 * Stores and assembles magazine page items. Pages of downloaded magazines live in the
 * dlmagdetail_mstr table, while built-in pages come from MagazineLoader's asset JSON. The getters
 * ask MagazineLoader first, and a null answer means the sequence is not built-in, so the table is
 * queried by dlmagdetail_temp_seq instead. The -9999 free-combination magazine merges built-in
 * pages with rows of downloaded non-fixed magazines. Table reads and the batch insert hold dbLock,
 * and onInit brings the table schema up to version 108.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.CacheLoader;
import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.runtime.MemoryHelper;
import com.galnovio.wonderfie.template.data.DownloadedTemplateStore;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class MagazineDetailStore extends DatabaseHelper {
	/**
	 * Cache key used with the wftpl group both when loading a magazine's info and when refreshing
	 * it in clearCache.
	 */
	static String cacheKey = "magDetail";

	/**
	 * Maps one row to an item. The texts and layers columns hold JSON arrays, and positions is
	 * decoded by TemplateObject. Every column read here must exist, which onInit's migrations
	 * provide.
	 */
	private static MagDetailItem fromCursor(Cursor cur) {
		MagDetailItem item = new MagDetailItem();
		item.seq = cur.getInt(cur.getColumnIndex("dlmagdetail_seq"));
		item.cover = cur.getInt(cur.getColumnIndex("dlmagdetail_coveryn")) == 1;
		item.imgBg = cur.getString(cur.getColumnIndex("dlmagdetail_img_bg"));
		item.imgFront = cur.getString(cur.getColumnIndex("dlmagdetail_img_front"));
		item.thumb = cur.getString(cur.getColumnIndex("dlmagdetail_thumb"));
		item.positions = TemplateObject.parseImagePostion(cur.getString(cur.getColumnIndex("dlmagdetail_position")));
		item.texts = MagazineInfo.parseTexts(cur.getString(cur.getColumnIndex("dlmagdetail_texts")));
		item.layers = MagazineInfo.parseLayers(cur.getString(cur.getColumnIndex("dlmagdetail_layers")));
		return item;
	}

	/**
	 * Returns null when the cache lookup yields nothing. Otherwise the cached map becomes rawData,
	 * and fill() derives the fields and page list from it.
	 */
	public static MagazineInfo loadMagazine(BaseActivity ba, int magSeq) {
		MagazineInfo mag = null;
		Map<String, String> cs = new HashMap<String, String>();
		cs.put("MagSeq", String.valueOf(magSeq));
		CacheResult result = CacheLoader.loadCacheWithParams(ba, false, cacheKey, "wftpl", cs);
		if (result != null) {
			mag = new MagazineInfo();
			mag.rawData = result.toMap();
			mag.fill();
		}
		return mag;
	}

	/**
	 * Serialises cursor reads and the insert loop within this instance. The static getItem creates
	 * a fresh store, so it uses a separate lock.
	 */
	final Lock dbLock = new ReentrantLock();

	/**
	 * When withFixed is set, the blank page from createBlankItem comes first. For -9999, the
	 * built-in pages of every magazine are followed by table rows of downloaded non-fixed
	 * magazines. For a sequence the loader returns null for, only its table rows are added. The
	 * result is never null but may be empty.
	 */
	private List<MagDetailItem> collectItems(int magSeq, boolean withFixed) {
		List<MagDetailItem> dMagDs = new ArrayList<MagDetailItem>();
		if (withFixed)
			dMagDs.add(MagazineLoader.createBlankItem());
		List<MagDetailItem> mags = MagazineLoader.getDetailItems(magSeq);
		if (mags != null) {
			dMagDs.addAll(mags);
			if (magSeq == -9999) {
				String wc = buildTempSeqCondition();
				List<MagDetailItem> tmpMags = queryItems(wc);
				if (tmpMags != null)
					dMagDs.addAll(tmpMags);
			}
		} else {
			List<MagDetailItem> tmpMags = queryItems("dlmagdetail_temp_seq=" + magSeq);
			if (tmpMags != null)
				dMagDs.addAll(tmpMags);
		}
		return dMagDs;
	}

	/**
	 * Returns null both when no row matches and when the query throws, so callers check for null
	 * before adding.
	 */
	private List<MagDetailItem> queryItems(String wc) {
		List<MagDetailItem> mags = null;
		Cursor cur = null;
		dbLock.lock();
		try {
			cur = query("dlmagdetail_mstr", "*", wc, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					mags = new ArrayList<MagDetailItem>();
					do {
						mags.add(fromCursor(cur));
					} while (cur.moveToNext());
				}
				cur.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
		MemoryHelper.releaseMemory();
		return mags;
	}

	public static void clearCache() {
		CacheLoader.refreshCache("wftpl", cacheKey);
	}

	private static void deleteFile(String path) {
		if (!TextUtils.isEmpty(path)) {
			if (URLUtil.isValidUrl(path)) {
				// Remote images are stored under a hashed name in the magazine temp directory, so
				// a URL is first mapped to that local path.
				path = FileUtils.hashedPath(FileUtils.getMagTempDir(), path);
			}
			File file = new File(path);
			if (file.exists())
				file.delete();
		}
	}

	/**
	 * Builds an IN clause from downloaded type-4 templates whose FixYn is 0. For sequences 12 and
	 * 15 the result is dlmagdetail_temp_seq in (12,15). When no template qualifies, it returns an
	 * empty string.
	 */
	private String buildTempSeqCondition() {
		String wc = "";
		DownloadedTemplateStore dts = new DownloadedTemplateStore();
		List<TemplateObject> templates = dts.queryByType(4);
		if (templates.size() > 0) {
			int size = templates.size();
			for (int i = 0; i < size; i++) {
				TemplateObject tmpl = templates.get(i);
				if (CommonUtils.getIntValue(tmpl.getRowData(), "FixYn", 0) == 0) {
					if (TextUtils.isEmpty(wc)) {
						wc = "dlmagdetail_temp_seq in (" + tmpl.getSeq();
					} else {
						wc += "," + tmpl.getSeq();
					}
				}
			}
			if (!TextUtils.isEmpty(wc)) {
				wc += ")";
			}
		}
		Log.verbose(getClass(), "get wc:" + wc);
		return wc;
	}

	public static MagDetailItem getItem(int seq) {
		// Negative sequences name built-in pages from the asset JSON, with -9999 giving the blank
		// page. Non-negative sequences are row keys in the table.
		return (seq < 0) ? MagazineLoader.getDetailItem(seq) : new MagazineDetailStore().queryItem(seq);
	}

	private MagDetailItem queryItem(int seq) {
		MagDetailItem item = null;
		Cursor cur = null;
		dbLock.lock();
		try {
			cur = query("dlmagdetail_mstr", "*", "dlmagdetail_seq=" + seq, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					// Returning here still runs finally, which closes the cursor and releases the
					// lock, but it skips releaseMemory.
					return fromCursor(cur);
				}
				cur.close();
				cur = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
			dbLock.unlock();
		}
		MemoryHelper.releaseMemory();
		return item;
	}

	/**
	 * For -9999, built-in covers are extended with cover rows, narrowed to non-fixed downloaded
	 * magazines when any exist. Other built-in sequences return only their asset covers. Other
	 * sequences read their cover rows from the table and give null if there are none.
	 */
	public final List<MagDetailItem> getCoverItems(int magSeq) {
		List<MagDetailItem> mags = MagazineLoader.getCoverDetailItems(magSeq);
		if (mags != null) {
			if (magSeq == -9999) {
				List<MagDetailItem> tmpMags;
				String wc = buildTempSeqCondition();
				if (!TextUtils.isEmpty(wc)) {
					tmpMags = queryItems("dlmagdetail_coveryn=1 and " + wc);
				} else {
					tmpMags = queryItems("dlmagdetail_coveryn=1");
				}
				if (tmpMags != null)
					mags.addAll(tmpMags);
			}

		} else {
			mags = queryItems("dlmagdetail_temp_seq=" + magSeq + " and dlmagdetail_coveryn=1");
		}
		return mags;

	}

	@Override
	protected final void onInit() {
		// Steps the schema forward one migration at a time and records each version reached. From
		// version 0, the first pass creates the table (100); the next adds the texts column (103)
		// and the layers column (107) and sets i to 0; the following pass writes 108 and exits. A
		// table at 105 only gets the layers column before being stamped 108, and at 108 or above
		// nothing runs.
		int ver = getVersion("dlmagdetail_mstr");
		int i = 1;
		while (ver < 108) {
			Log.verbose(getClass(), "version:" + ver);
			if (i == 0) {
				setVersion(108, "dlmagdetail_mstr");
				break;
			} else if (ver < 100) {
				StringBuffer sql = new StringBuffer();
				sql.append("create table IF NOT EXISTS dlmagdetail_mstr(dlmagdetail_seq INTEGER PRIMARY KEY AUTOINCREMENT,dlmagdetail_temp_seq int not null default 0,dlmagdetail_thumb varchar NOT NULL default '',dlmagdetail_img_bg varchar NOT NULL default '',dlmagdetail_img_front varchar NOT NULL default '',dlmagdetail_position varchar NOT NULL default '',dlmagdetail_coveryn int NOT NULL default 0 )");
				execute(sql.toString());
				ver = 100;
				setVersion(ver, "dlmagdetail_mstr");
				i = 1;
				// Restarting the loop runs the column migrations against the freshly created
				// table.
				continue;
			}
			if (ver < 103) {
				StringBuffer sql = new StringBuffer();
				sql.append("alter table dlmagdetail_mstr add column dlmagdetail_texts varchar NOT NULL default ''");
				execute(sql.toString());
				ver = 103;
				setVersion(ver, "dlmagdetail_mstr");
			}
			if (ver < 107) {
				StringBuffer sql = new StringBuffer();
				sql.append("alter table dlmagdetail_mstr add column dlmagdetail_layers varchar NOT NULL default ''");
				execute(sql.toString());
				ver = 107;
				setVersion(ver, "dlmagdetail_mstr");
			}
			i = 0;
		}
		MemoryHelper.releaseMemory();
	}

	public final void saveItems(int magSeq, List<MagDetailItem> items) {
		// Nothing is written for a null or empty list.
		if (items == null || items.size() == 0)
			return;
		dbLock.lock();
		try {
			// One ContentValues object is reused. dlmagdetail_temp_seq is set once for the whole
			// batch, and every other column is overwritten for each item. dlmagdetail_seq is left
			// out so the table assigns it.
			ContentValues cv = new ContentValues();
			cv.put("dlmagdetail_temp_seq", magSeq);

			int size = items.size();
			MagDetailItem item;
			for (int i = 0; i < size; i++) {
				item = items.get(i);
				cv.put("dlmagdetail_coveryn", (item.cover) ? 1 : 0);
				cv.put("dlmagdetail_img_bg", (String) item.imgBg);
				cv.put("dlmagdetail_img_front", (String) item.imgFront);
				cv.put("dlmagdetail_thumb", (String) item.thumb);
				cv.put("dlmagdetail_position", TemplateObject.parse2JsonArray(item.positions).toString());
				cv.put("dlmagdetail_texts", MagazineInfo.textsToJson(item.texts).toString());
				cv.put("dlmagdetail_layers", MagazineInfo.layersToJson(item.layers).toString());
				insert2("dlmagdetail_mstr", cv);
			}
			MemoryHelper.releaseMemory();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * Same as getCoverItems, but uses dlmagdetail_coveryn=0 to select inside pages.
	 */
	public final List<MagDetailItem> getInsideItems(int magSeq) {
		List<MagDetailItem> mags = MagazineLoader.getInsideDetailItems(magSeq);
		if (mags != null) {
			if (magSeq == -9999) {
				List<MagDetailItem> tmpMags;
				String wc = buildTempSeqCondition();
				if (!TextUtils.isEmpty(wc)) {
					tmpMags = queryItems("dlmagdetail_coveryn=0 and " + wc);
				} else {
					tmpMags = queryItems("dlmagdetail_coveryn=0");
				}

				if (tmpMags != null)
					mags.addAll(tmpMags);
			}
		} else {
			mags = queryItems("dlmagdetail_temp_seq=" + magSeq + " and dlmagdetail_coveryn=0");
		}
		return mags;
	}

	public final List<MagDetailItem> getAllItems(int magSeq) {
		return collectItems(magSeq, true);
	}

	public final List<MagDetailItem> getItems(int magSeq) {
		return collectItems(magSeq, false);
	}

	/**
	 * Collects the same items getAllItems returns and deletes each one's background, front and
	 * thumbnail files. It then removes only the table rows whose dlmagdetail_temp_seq equals
	 * magSeq.
	 */
	public final void deleteItems(int magSeq) {
		List<MagDetailItem> mags = collectItems(magSeq, true);
		int size = mags.size();
		MagDetailItem item;
		for (int i = 0; i < size; i++) {
			item = mags.get(i);
			deleteFile(String.valueOf(item.imgBg));
			deleteFile(String.valueOf(item.imgFront));
			deleteFile(String.valueOf(item.thumb));
		}
		delete2("dlmagdetail_mstr", "dlmagdetail_temp_seq=" + magSeq, null);
	}

}
