/*
 * Queues usage events and uploads them from a background worker. uploadLog hands a map to the
 * shared WorkerThread named "applog", and that worker runs CallBack_log. The callback first stores
 * the event as a row in the applog_mstr table through LogRecord. It then reads every stored row
 * and posts each one with postLog, deleting a row only after its post succeeds. Rows whose upload
 * fails stay in the table and are sent again the next time the callback runs.
 */
package com.galnovio.wonderfie.applog;

import android.content.ContentValues;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.runtime.DatabaseHelper;
import com.galnovio.wonderfie.runtime.NetworkMonitor;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.util.TokenStore;
import com.galnovio.wonderfie.util.WorkerThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 向后台传送应用程序使用过程中的信息。 
 * */
public final class AppLogger {
	private static AppLogger instance = null;
	private WorkerThread logger;
	
	/**
	 * Private, so the single worker thread is configured and started once, through getInstance.
	 */
	private AppLogger() {
		logger = WorkerThread.getWorker("applog");
		logger.setTarget(this, "CallBack_log");
		logger.setIntervalMinutes(24*60*60);
		logger.requireNetwork();
		logger.startWorker();
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances, and with them two
	 * started workers.
	 */
	public static synchronized AppLogger getInstance() {		
		if (instance == null) {
			instance = new AppLogger();
		}
		return instance;
	}
	
	/*
	 * 上传日志数据。 
	 * */
	private boolean postLog(String cg, String op, String nbr, String ref) {
		boolean flag = false;
		try {
			HttpRequest request = new HttpRequest(ApiRequest.getInstance().getServerUrl()+"log.php");
			request.setJsonBody();
			request.addParam("dev", SystemUtils.getDeviceId());
			request.addParam("os", "0");
			request.addParam("osv", android.os.Build.VERSION.RELEASE+" "+android.os.Build.DISPLAY);
			request.addParam("brand", android.os.Build.BRAND);
			request.addParam("model", android.os.Build.MODEL);
			request.addParam("conn", String.valueOf(NetworkMonitor.getInstance().getNetworkType()));
			request.addParam("seq", "1");
			request.addParam("appv", String.valueOf(WFApp.getInstance().getAppVersion()));
			request.addParam("sdkv", String.valueOf(WFApp.getInstance().getAppVersion()));
			request.addParam("lang", SystemUtils.getCountryCode());
			request.addParam("cg", cg);
			request.addParam("op", op);
			request.addParam("nbr", nbr);
			request.addParam("ref", ref);			
			
			String token = TokenStore.getInstance().getToken("");
			if (!TextUtils.isEmpty(token)) {		
				// chk is the first 6 hex characters of the MD5 of device id, token and op joined
				// in that order; for example, device "d1", token "t" and op "open" hash the bytes
				// of "d1topen".
				request.addParam("chk", CommonUtils.md5Hex((SystemUtils.getDeviceId()+token+op).getBytes()).substring(0, 6));
				request.doPost();
				if (!request.isFailed()) {
					Log.verbose(getClass(), "log success:"+request.getResponseString());
					flag = true;
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return flag;
	}
	
	/**
	 * 通知应用程序上传日志数据。 
	 * */
	public final void uploadLog(String cg, String op, String nbr, String ref) {
		if (logger != null) {
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("category", cg);
			info.put("op", op);
			info.put("nbr", nbr);
			info.put("ref", ref);
			logger.postMessage(info);
		}
	}

	/** The name the template store uses for uploadLog. */
	public final void a(String cg, String op, String nbr, String ref) { uploadLog(cg, op, nbr, ref); }
	
	/**
	 * 此方法由工作线程回调。 
	 * @param data 工作线程的参数, 类型是<code>Map&lt;String, Object&gt;</code>。 
	 * */
	public final void CallBack_log(Map<String, Object> settings, Map<String, Object> data) {
		if (data != null) {
			// 将数据保存到本地数据库
			LogRecord record = new LogRecord();
			String cg = CommonUtils.getStringValue(data, "category", "");
			String op = CommonUtils.getStringValue(data, "op", "");
			String nbr = CommonUtils.getStringValue(data, "nbr", "");
			String ref = CommonUtils.getStringValue(data, "ref", "");
			record.lock.lock();
			try {
				ContentValues values = new ContentValues();
				values.put("applog_cg", cg);
				values.put("applog_op", op);
				values.put("applog_nbr", nbr);
				values.put("applog_ref", ref);
				
				DatabaseHelper.getInstance().getDatabase().insert("applog_mstr", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				record.lock.unlock();
			}
			DatabaseHelper.releaseMemory();
			
			// 上传本地数据库中的数据
			List<LogRecord> list = record.loadAll();
			if (list != null) {
				int size = list.size();
				for (int i=0; i<size; ++i) {
					LogRecord item = list.get(i);
					// Deletes by the row's seq only after a successful post, so a row that failed
					// stays for a later pass.
					if (postLog(item.getCategory(), item.getOp(), item.getNbr(), item.getRef())) {
						item.delete();
					}
				}
			}
		}
	}
}
