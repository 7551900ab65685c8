package com.galnovio.wonderfie.apn.message;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.runtime.MemoryHelper;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public final class ApnStore extends DatabaseHelper {

	final Lock lock = new ReentrantLock();

	private static ApnMessage readMessage(Cursor c) {
		ApnMessage message = new ApnMessage();

		message.seq = c.getInt(c.getColumnIndex("apn_seq"));
		message.memSeq = c.getString(c.getColumnIndex("apn_mem_seq"));
		message.alert = c.getString(c.getColumnIndex("apn_alert"));
		message.category = c.getString(c.getColumnIndex("apn_category"));
		message.type = c.getString(c.getColumnIndex("apn_type"));
		message.req = c.getString(c.getColumnIndex("apn_req"));
		message.subtype = c.getString(c.getColumnIndex("apn_subtype"));
		message.time = c.getLong(c.getColumnIndex("apn_time"));
		message.read = c.getInt(c.getColumnIndex("apn_isread")) == 1;
		return message;
	}

	@Override
	protected void onInit() {
		final int target = 108;

		int version;
		StringBuffer strBuff;

		boolean isContinue = true;
		version = getVersion("apn_mstr");
		while (version < target) {
			Log.verbose(getClass(), "version:" + version);
			if (!isContinue) {
				setVersion(target, "apn_mstr");
				break;
			}
			isContinue = true;
			if (version < 100) {
				// v100: create
				strBuff = new StringBuffer();
				strBuff.append("create table IF NOT EXISTS apn_mstr");
				strBuff.append("(");
				strBuff.append("apn_seq INTEGER PRIMARY KEY AUTOINCREMENT,"); // 主键
				strBuff.append("apn_mem_seq varchar NOT NULL default '',");
				strBuff.append("apn_alert varchar NOT NULL default '',");
				strBuff.append("apn_category varchar NOT NULL default '',");
				strBuff.append("apn_type varchar NOT NULL default '',");
				strBuff.append("apn_req varchar NOT NULL default '',");
				strBuff.append("apn_subtype varchar NOT NULL default '',");
				strBuff.append("apn_time long not null default 0,");
				strBuff.append("apn_isread int NOT NULL default 0");
				strBuff.append(")");
				execute(strBuff.toString());
				setVersion(100, "apn_mstr");
				version = 100;
			} else {
				isContinue = false;
			}
		}
		MemoryHelper.releaseMemory();
	}

	public void insert3(JSONObject data) {
		lock.lock();
		try {
			String text = CommonUtils.optString(data, "alert", "");
			if (!text.isEmpty()) {
				ContentValues values = new ContentValues();
				values.put("apn_mem_seq", MemberManager.getInstance().getUserNbr());
				values.put("apn_alert", text);
				values.put("apn_category", CommonUtils.optString(data, "category", ""));
				values.put("apn_type", CommonUtils.optString(data, "T", ""));
				values.put("apn_req", CommonUtils.optString(data, "R", ""));
				values.put("apn_subtype", CommonUtils.optString(data, "ST", ""));
				values.put("apn_time", System.currentTimeMillis());
				insert2("apn_mstr", values);
				MemoryHelper.releaseMemory();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		MemoryHelper.releaseMemory();
	}
	public void saveMessage(JSONObject data) { insert3(data); }

	public List<ApnMessage> loadAll() {
		List<ApnMessage> result = null;

		lock.lock();
		try {
			String where;
			Cursor c;

			where = "apn_mem_seq='" + MemberManager.getInstance().getUserNbr() + "' and apn_type!='Main' order by apn_seq desc";
			c = query("apn_mstr", "*", where, null);
			if (c != null) {
				if (c.moveToFirst()) {
					result = new ArrayList<ApnMessage>();
					do {
						result.add(readMessage(c));
					} while (c.moveToNext());
				}
				c.close();
			}

			where = "apn_mem_seq='" + MemberManager.getInstance().getUserNbr() + "' and apn_type='Main' order by apn_seq desc";
			c = query("apn_mstr", "*", where, null);
			if (c != null) {
				if (c.moveToFirst()) {
					if (result == null) result = new ArrayList<ApnMessage>();
					do {
						result.add(readMessage(c));
					} while (c.moveToNext());
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		MemoryHelper.releaseMemory();

		return result;
	}

	public void update3(JSONObject data) {
		lock.lock();
		try {
			String type = CommonUtils.optString(data, "T", "");
			// quotes are doubled so the pushed type cannot break out of the SQL literal
			String quotedType = String.valueOf(type).replace("'", "''");
			boolean exist = count2("apn_mstr", "apn_mem_seq='" + MemberManager.getInstance().getUserNbr() + "' and apn_type='" + quotedType + "'", null) != 0;

			if (!exist) {
				insert3(data);
			} else {
				String text = CommonUtils.optString(data, "alert", "");
				if (!text.isEmpty()) {
					ContentValues values = new ContentValues();
					values.put("apn_alert", text);
					values.put("apn_category", CommonUtils.optString(data, "category", ""));
					values.put("apn_req", CommonUtils.optString(data, "R", ""));
					values.put("apn_subtype", CommonUtils.optString(data, "ST", ""));
					values.put("apn_time", System.currentTimeMillis());
					values.put("apn_isread", 0);

					update2("apn_mstr", values, "apn_mem_seq='" + MemberManager.getInstance().getUserNbr() + "' and apn_type='" + quotedType + "'", null);
					MemoryHelper.releaseMemory();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		MemoryHelper.releaseMemory();
	}

	public ApnMessage loadMain() {
		ApnMessage result = null;
		lock.lock();
		try {
			String where = "apn_mem_seq='" + MemberManager.getInstance().getUserNbr() + "' and apn_type='Main' order by apn_seq desc limit 0,1";
			Cursor c = query("apn_mstr", "*", where, null);
			if (c != null) {
				if (c.moveToFirst()) {
					result = readMessage(c);
				}
				c.close();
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
