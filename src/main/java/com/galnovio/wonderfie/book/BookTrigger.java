/*
 * Reacts to login, logout, payment and push events for the book feature. Login work runs on a new
 * thread: it updates book_mstr rows, claims tags, clears the tag sync flag and the sync states,
 * then starts book, like-list and tag-config syncing and the downloads. Logout stops downloads
 * before cleaning books, and payment uploads pending books. A push message may raise a
 * notification, and it is stored and broadcast so that the message list can refresh.
 */
package com.galnovio.wonderfie.book;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.PushListener;
import com.galnovio.wonderfie.apn.message.ApnStore;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.data.BookTagStore;
import com.galnovio.wonderfie.book.download.BookCleaner;
import com.galnovio.wonderfie.book.download.BookSyncer;
import com.galnovio.wonderfie.book.download.BookUploadManager;
import com.galnovio.wonderfie.book.download.DownloadController;
import com.galnovio.wonderfie.book.download.LikeListSync;
import com.galnovio.wonderfie.book.download.TagConfigSyncer;
import com.galnovio.wonderfie.book.gui.BookMsgListActivity;
import com.galnovio.wonderfie.member.IMemberTrigger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.payment.IPaymentTrigger;
import com.galnovio.wonderfie.runtime.Settings;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebook.R;

import org.json.JSONObject;

public class BookTrigger implements PushListener, IMemberTrigger, IPaymentTrigger {
	@Override
	public void loginSuccess() {
		// Runs off the calling thread because it writes to the database and starts several syncs.
		new Thread(new Runnable() {
			@Override
			public final void run() {
				// 更新book_mstr中的数据
				new BookStore();
				
				boolean isPublic = MemberManager.getInstance().isPublic();
				ContentValues values = new ContentValues();
				values.put("book_share_public_allowed", isPublic ? 1 : 0);
				// The concatenated string is empty, so the clause reads book_mem_seq='' and
				// book_nbr=''. Only those rows get book_share_public_allowed set to 1 or 0,
				// according to isPublic.
				BookStore.update("book_mstr", values, "book_mem_seq='"+""+"' and book_nbr=''", null);
				
				new BookTagStore().claimTags();
				
				// 重置标签同步标记
				SharedPreferences sp = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// Setting booktag_syncFinished to 0 in the "data" preferences marks tag sync as
				// unfinished. commit writes synchronously, which blocks only this background
				// thread.
				editor.putInt("booktag_syncFinished", 0);
				editor.commit();
				
				// 执行同步
				BookSyncer.resetSyncState();
				LikeListSync.resetSyncState();
				
				BookSyncer.getInstance().syncAll();
				LikeListSync.getInstance().sync();
				DownloadController.startDownloads();
				TagConfigSyncer.getInstance().startSchedule();
			}
		}).start();
	}

	@Override
	public void logoutSuccess() {
		// Downloads are stopped before the cleaner runs.
		DownloadController.stopDownloads();
		BookCleaner.getInstance().clean();
	}

	@Override
	public void paymentSuccess() {
		BookUploadManager.getInstance().uploadPendingBooks();
	}

	@Override
	public void receiveMessage(JSONObject params) {
		try {
			// The notification is built only when news alerts are enabled; the save and broadcast
			// below happen either way.
			if (Settings.isNewsAlertEnabled()) {
				String alert = CommonUtils.optString(params, "alert", "");
				
				NotificationManager notificationManager = (NotificationManager) WFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
				String notificationTitle = WFApp.getInstance().getString(R.string.wf_apn_center);
				Intent notificationIntent = new Intent(WFApp.getInstance(), BookMsgListActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);						
				PendingIntent contentIntent = PendingIntent.getActivity(WFApp.getInstance(), 0, notificationIntent, 0);
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(WFApp.getInstance());
				int smallIcon = WFApp.getInstance().getResourceId("drawable", "ic_push");
				// Falls back to the launcher icon when the lookup of the "ic_push" drawable
				// returns 0.
				if (smallIcon == 0) {
					smallIcon = R.drawable.ic_launcher;
				}
				notificationBuilder.setSmallIcon(smallIcon); 
				notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(WFApp.getInstance().getResources(), R.drawable.ic_launcher));
				notificationBuilder.setTicker(notificationTitle); 
				notificationBuilder.setContentTitle(notificationTitle); 
				notificationBuilder.setContentText(alert); 
				notificationBuilder.setWhen(System.currentTimeMillis());
			    notificationBuilder.setAutoCancel(true);
			    notificationBuilder.setContentIntent(contentIntent);
			    // Default sound is added only when system beep is enabled; otherwise no defaults
			    // are set.
			    if (Settings.isSystemBeepEnabled()) {
			    	notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
			    }
				Notification notification = notificationBuilder.build();
				// The id is always R.drawable.ic_launcher, so a new push replaces the earlier
				// notification instead of adding another.
				notificationManager.notify(R.drawable.ic_launcher, notification);						
			}	
			
			// 本地保存通知消息
			ApnStore apnStore = new ApnStore();
			apnStore.saveMessage(params);						
			// 通知消息界面刷新
			WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.book.msg", (Bundle) null);
		} catch (Exception e) {
			// The catch covers the whole method, so a failure while building the notification also
			// skips saving and broadcasting.
			e.printStackTrace();
		}
	}
}
