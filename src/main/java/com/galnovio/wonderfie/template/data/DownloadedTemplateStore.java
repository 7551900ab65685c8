/*
 * Stores downloaded templates in the SQLite table downloaded_mstr, one row per download. Each row
 * holds the template's seq, its type, the member number, the save time and the template's row data
 * as JSON. onInit creates or versions the table. saveDownload inserts a row and reports an
 * analytics event. queryByType rebuilds TemplateObjects through TemplateObjectFactory.
 * saveDownload and queryByType serialize on one ReentrantLock, while isDownloaded runs without it.
 */
package com.galnovio.wonderfie.template.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.applog.AppLogger;
import com.galnovio.wonderfie.runtime.Analytics;
import com.galnovio.wonderfie.runtime.MemoryHelper;
import com.galnovio.wonderfie.template.object.TemplateObjectFactory;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadedTemplateStore extends DatabaseHelper {

	private static final String TBL_NAME = "downloaded_mstr";

	private static final String DOWNLOADED_SEQ = "downloaded_seq";
	private static final String TEMP_SEQ = "downloaded_temp_seq";
	private static final String MEMBER_SEQ = "downloaded_mem_seq";
	private static final String DOWN_TIME = "downloaded_time";
	private static final String TEMP_TYPE = "downloaded_type";
	private static final String DATA = "downloaded_data";

	private static final int DOWNLOADED_DB_VER = 108;

	/**
	 * The lock belongs to this instance, so two store objects do not block each other.
	 */
	final Lock lock = new ReentrantLock();

	@Override
	protected void onInit() {
		int version = getVersion(TBL_NAME);
		boolean needUpgrade = true;
		// step the table up to the current version; stop once a pass changes nothing
		while (version < DOWNLOADED_DB_VER) {
			Log.verbose(getClass(), "version:" + version);
			// A pass that changed nothing ends the loop. For example, starting at version 0, the
			// first pass creates the table and sets version 100. The second pass changes nothing.
			// The third pass writes version 108 and breaks.
			if (!needUpgrade) {
				setVersion(DOWNLOADED_DB_VER, TBL_NAME);
				break;
			}
			needUpgrade = false;
			if (version < 100) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("create table IF NOT EXISTS ").append(TBL_NAME).append("(");
				buffer.append(DOWNLOADED_SEQ).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
				buffer.append(TEMP_SEQ).append(" int not null default 0,");
				buffer.append(TEMP_TYPE).append(" int not null default 0,");
				buffer.append(MEMBER_SEQ).append(" varchar NOT NULL default '',");
				buffer.append(DOWN_TIME).append(" long not null default 0,");
				buffer.append(DATA).append(" text NOT NULL default ''");
				buffer.append(")");

				execute(buffer.toString());
				version = 100;
				setVersion(version, TBL_NAME);
				needUpgrade = true;
			}
		}
		MemoryHelper.releaseMemory();
	}

	/**
	 * Returns null when the JSON fails to parse or the factory knows no class for the type.
	 * Otherwise the parsed map is set as row data and parseData fills in the object's fields.
	 */
	private static TemplateObject parseRow(Cursor cursor) {
		JSONObject dataJson = null;
		Map<String, Object> rowData = null;
		TemplateObject temp = null;

		int type = cursor.getInt(cursor.getColumnIndex(TEMP_TYPE));
		String data = cursor.getString(cursor.getColumnIndex(DATA));

		try {
			dataJson = new JSONObject(data);
			temp = TemplateObjectFactory.create(type);
			if (null != temp) {
				rowData = CommonUtils.toMap(dataJson);
				temp.setRowData(rowData);
				temp.parseData();
				return temp;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isDownloaded(TemplateObject tempObj) {
		// A template counts as downloaded when any row matches both its seq and its type, so the
		// same seq under another type is a separate entry.
		return count2(TBL_NAME, TEMP_SEQ + "=? and " + TEMP_TYPE + "=?",
				new String[] { String.valueOf(tempObj.getSeq()), String.valueOf(tempObj.getTempType()) }) > 0;
	}

	public void saveDownload(TemplateObject tempObj) {
		// The lock covers only building and inserting the row; an insert failure is printed and
		// the analytics below still run.
		lock.lock();
		int type = tempObj.getTempType();
		try {
			ContentValues cv = new ContentValues();

			cv.put(TEMP_SEQ, tempObj.getSeq());
			cv.put(MEMBER_SEQ, MemberManager.getInstance().getUserNbr());
			cv.put(DOWN_TIME, System.currentTimeMillis());
			cv.put(TEMP_TYPE, type);
			cv.put(DATA, CommonUtils.toJsonObject(tempObj.getRowData()).toString());

			insert2(TBL_NAME, cv);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		MemoryHelper.releaseMemory();

		Context context = WFApp.getInstance();
		String category = context.getString(R.string.ga_template_scene), label;
		// Type 4 is reported under the magazine category and every other type under the scene
		// category. The label joins seq and name with a colon, as in "12:Beach".
		if (type == 4) {
			category = context.getString(R.string.ga_template_magazine);
		}
		label = tempObj.getSeq() + ":" + tempObj.getName();
		Analytics.getInstance().trackEvent(category, context.getString(R.string.ga_template_download), label);
		AppLogger.getInstance().a("tpl", "dl", label, "");
	}

	/**
	 * Rows that parseRow cannot turn into an object are added as null entries, so callers can
	 * receive nulls in the list.
	 */
	public List<TemplateObject> queryByType(int type) {
		List<TemplateObject> result = new ArrayList<TemplateObject>();
		lock.lock();
		try {
			StringBuffer selection = new StringBuffer();
			selection.append(TEMP_TYPE).append("=").append(type);

			// The cursor is closed only when the loop finishes normally. An exception while
			// iterating goes straight to the catch.
			Cursor cursor = query(TBL_NAME, "*", selection.toString(), null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					do {
						result.add(parseRow(cursor));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		MemoryHelper.releaseMemory();
		return result;
	}
}
