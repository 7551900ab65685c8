/*
 * Fetches pushed messages from the server when a push arrives, hands each one to listeners chosen
 * by its message type, and posts a status-bar notification for system ("Main") messages. onMessage
 * starts a background thread that calls CallBack_getMsg under a shared lock. That method sends the
 * saved tick, parses the returned list, stores Main messages and saves the new tick per member in
 * the "apn" preferences. register separately fetches a salt for a registration id and marks the id
 * as done in the same preferences, so later calls for that id skip the fetch.
 */
package com.galnovio.wonderfie.apn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.message.ApnMessage;
import com.galnovio.wonderfie.apn.message.ApnStore;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.runtime.Settings;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.util.TokenStore;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfieapn.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApnDelegate {

	// 推送消息处理器
	private WorkerThread pushClient;
	/**
	 * Lazily created singleton; getInstance builds it on the first call and returns the same
	 * object afterwards.
	 */
	private static ApnDelegate instance;

	// 监听器集合
	private Map<String, String> triggers = new HashMap<String, String>();

	public static ApnDelegate getInstance() {
		if (instance == null) {
			instance = new ApnDelegate();
		}
		return instance;
	}

	/**
	 * Maps a message type (the "T" field) to a comma-separated list of listener class names, which
	 * CallBack_getMsg loads by reflection.
	 */
	private ApnDelegate() {
		triggers.put("Main",
				"com.galnovio.wonderfiemsg.MsgTrigger");
		triggers.put("wfAlbum",
				"com.galnovio.wonderfie.book.BookTrigger");
	}

	/**
	 * Held around each fetch so that reading the saved tick and writing the new one cannot
	 * interleave between threads.
	 */
	private Object lock = new Object();

	/**
	 * 系统推送消息监听器处理推送消息
	 * 
	 * @param extras
	 */
	public final void onMessage(final Bundle extras) {
		Log.info(getClass(), "ApnDelegate message");
		Log.info(getClass(), "extras:" + extras);
		// A null bundle triggers no fetch at all.
		if (extras != null) {
			// Each push starts its own fetch thread while pushClient is null; the fetches take the
			// lock one at a time, so each reads the tick that the one before it saved.
			if (pushClient == null) {	// 消息处理线程没有启动,立即启动获取
				new Thread(new Runnable() {
					public void run() {
						synchronized (lock) {
							CallBack_getMsg(null, null);
						}
					}
				}).start();
			} else {	// 消息处理线程已经启动,触发让其获取
				pushClient.signalWorker();
			}
		}
	}

	/**
	 * 获取消息
	 * 
	 * @param param
	 * @param extras
	 */
	public final void CallBack_getMsg(Map<String, Object> param,
			Map<String, Object> extras) {
		try {
			// Private "apn" preferences hold the per-member tick; an empty string is sent when no
			// tick has been saved yet.
			SharedPreferences settings = WFApp.getInstance()
					.getSharedPreferences("apn", Context.MODE_PRIVATE);
			ApiRequest request = new ApiRequest("msg", "msglist", true, true);
			request.addParam("tick", settings.getString(getTickKey(), ""));
			// Only a response without error is parsed; on error nothing changes and the old tick
			// is sent again on the next fetch.
			if (!ApiClient.parseResponse(request).hasError()) {
				String msgList = request.getResponseString();
				Log.verbose(getClass(), "msgList:" + msgList);
				JSONObject msgObj = new JSONObject(msgList);
				int retCode = CommonUtils.optInt(msgObj, "RetCode", 0);
				// RetCode 1 marks success; a missing RetCode defaults to 0 and skips all
				// processing, including the tick update.
				if (retCode == 1) {
					JSONArray content = msgObj.getJSONArray("Content");
					int nCount = content.length();
					ApnStore store = new ApnStore();
					boolean containSystem = false;
					for (int i = 0; i < nCount; i++) {
						JSONObject msg = content.getJSONObject(i);
						String type = CommonUtils.optString(msg, "T", "");
						// Main messages are stored before dispatch and flagged, so the
						// notification and refresh broadcast below run once per fetch however many
						// Main messages arrive.
						if (type.equals("Main")) {
							store.insert3(content.getJSONObject(i));
							containSystem = true;
						}
						// Errors from one message's listeners, such as a class that cannot be
						// loaded or does not implement PushListener, are caught here so the
						// remaining messages are still handled.
						try {
							String listeners = triggers.get(type);
							if (!TextUtils.isEmpty(listeners)) {
								String[] listenerList = listeners.split(",");
								for (String listener : listenerList) {
									// Each listener class needs an accessible no-argument
									// constructor, because a new instance is made for every
									// message.
									PushListener pushListener = (PushListener) Class
											.forName(listenerList[0])
											.newInstance();
									pushListener.receiveMessage(msg);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (containSystem == true) {
						// 是否开启新闻提醒
						if ((!SystemUtils.isAppInForeground() || !ApnSwitch
								.isEnabled()) && Settings.isNewsAlertEnabled()) {
							ApnMessage item = new ApnStore().loadMain();
							if (item != null) {
								NotificationManager notificationManager = (NotificationManager) WFApp
										.getInstance().getSystemService(
												Context.NOTIFICATION_SERVICE);
								NotificationCompat.Builder builder = new NotificationCompat.Builder(
										WFApp.getInstance());
								// Looks up a drawable named ic_push; 0 means no such resource, so
								// the launcher icon is used instead.
								int icon = WFApp.getInstance().getResourceId(
										"drawable", "ic_push");
								icon = icon == 0 ? R.drawable.ic_launcher
										: icon;
								builder.setSmallIcon(icon);
								builder.setLargeIcon(BitmapFactory
										.decodeResource(WFApp.getInstance()
												.getResources(),
												R.drawable.ic_launcher));
								String title = WFApp.getInstance().getString(
										R.string.wf_apn_center);
								builder.setTicker(title);
								builder.setContentTitle(title);
								builder.setContentText(Html.fromHtml(item
										.getAlert()));
								builder.setWhen(System.currentTimeMillis());
								builder.setAutoCancel(true);
								// Sound is added only when the system beep setting is on;
								// otherwise no defaults are set.
								if (Settings.isSystemBeepEnabled()) {
									builder.setDefaults(Notification.DEFAULT_SOUND);
								}
								Intent intent = new Intent();
								intent.setClassName(WFApp.getInstance(),
										"com.galnovio.wonderfiemsg.gui.SessionListActivity");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// FLAG_IMMUTABLE stops whoever fires the PendingIntent from
								// filling in or changing the target intent.
								PendingIntent pi = PendingIntent
										.getActivity(
												WFApp.getInstance(),
												0,
												intent,
												PendingIntent.FLAG_IMMUTABLE);
								if (pi != null) {
									builder.setContentIntent(pi);
								}
								Notification notification = builder.build();
								// Using app_name as the notification id means each new
								// system-message notification replaces the previous one instead of
								// stacking.
								notificationManager.notify(
										R.string.app_name,
										notification);
							}
						}
						// Sent whenever a Main message arrived, even if no notification was
						// posted, so open screens can reload.
						WFApp.getInstance().sendAppBroadcast(
								"com.galnovio.wonderfie.action.apn.notifymsg.refresh",
								null);
					}
					// Saved only after every message is handled; if the response has no tick, an
					// empty string is stored and the next fetch sends an empty tick again.
					String tick = CommonUtils.optString(msgObj, "tick", "");
					settings.edit().putString(getTickKey(), tick).apply();
				}
			}
		} catch (Exception e) {
			// Any request or parse exception ends the fetch before the tick is saved, so the
			// previous tick is sent again next time.
			e.printStackTrace();
		}
	}

	/**
	 * Keys the tick by member number ("apn_tick_" followed by the number), so each signed-in
	 * member resumes from their own position.
	 */
	private static String getTickKey() {
		return "apn_tick_" + MemberManager.getInstance().getUserNbr();
	}

	/**
	 * 系统消息注册回调
	 * 
	 * @param context
	 * @param registrationId
	 */
	public final void register(final Context context,
			final String registrationId) {
		Log.info(getClass(), "ApnDelegate Register");
		Log.info(getClass(), "RegistrationId:" + registrationId);
		final SharedPreferences prefs = context.getSharedPreferences(
				"apn", Context.MODE_PRIVATE);
		// The registration id itself is the preference key; once it is marked true, later calls
		// with the same id skip the salt fetch.
		if (!prefs.getBoolean(registrationId, false)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					int waitTime = 0;
					String salt = "";
					// up to five attempts to obtain the salt
					while (TextUtils.isEmpty(salt)) {
						salt = TokenStore.getInstance().getSalt(registrationId);
						waitTime++;
						if (waitTime >= 5) {
							break;
						}
					}
					// Only a mask is logged, so the salt value never reaches the log.
					Log.verbose(getClass(), "onRegistered salt:"
							+ (TextUtils.isEmpty(salt) ? "" : "***"));
					// If every attempt fails, the id stays unmarked and the next register call
					// retries.
					if (!TextUtils.isEmpty(salt)) {
						prefs.edit().putBoolean(registrationId, true)
								.apply();
					}
				}
			}).start();

		}

	}
}
