/*
 * Downloads each book's page images to local files on background workers, resuming partial files
 * with HTTP Range requests. The singleton keeps two workers that both target
 * CallBack_book_download: downloadTask works the queue of pending books built by startDownload,
 * and notificationTask carries one book requested through downloadBook. The callback runs a
 * DownloadTask for each book and holds it in currentTask, so callers can swap, detach or cancel
 * its progress callback. Progress reaches the callback on the top activity's UI thread. When the
 * one-off worker's listener fires, it restarts the regular queue.
 */
package com.galnovio.wonderfie.book.download;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Message;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.runtime.ActivityStack;
import com.galnovio.wonderfie.runtime.Analytics;
import com.galnovio.wonderfie.runtime.Settings;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfiebook.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DownloadManager {
	private static DownloadManager instance;
	/**
	 * Regular worker fed by enqueueBook. It is null while stopped, and downloadBook terminates it
	 * before handing a book to the one-off worker.
	 */
	private WorkerThread downloadTask;
	/**
	 * Worker for a book requested directly. downloadBook creates it; its listener or stopAll sets
	 * it back to null.
	 */
	private WorkerThread notificationTask;
	/**
	 * Task for the book the callback is downloading right now; null between books.
	 */
	private DownloadTask currentTask;
	/**
	 * Guards startDownload only; the other methods read and write the fields without it.
	 */
	private Object lock = new Object();
	
	public final class DownloadTask{
		private JSONArray imageUrls;
		private MessageHandler callback;
		private MyBook book;
		/**
		 * Counts pages stored or already on disk. When it reaches the page count, the book is
		 * marked downloaded.
		 */
		private int completedCount = 0;
		private boolean cancelled = false;
		
		public DownloadTask(MyBook p_book, MessageHandler p_callback){
			this.imageUrls = p_book.getPages();
			this.callback = p_callback;
			this.book = p_book;
		}
		
		/**
		 * Each page is stored at a path hashed from its URL under the book directory. An existing
		 * file or an empty URL counts as done without a request. A failed fetch calls this method
		 * again before logging the failure event, so it keeps retrying until it succeeds, is
		 * cancelled or the network drops.
		 */
		private void downloadImage(final String p_url){
			if(!cancelled && SystemUtils.isNetworkConnected()){
				Log.verbose(getClass(), "downloadImage:"+p_url);
				File file;
				boolean stat = false;
				if(!TextUtils.isEmpty(p_url)){
					String filePath = FileUtils.hashedPath(BookStore.getBookDir(book.getPageTotal()), p_url);
					file = new File(filePath);
					if(!file.exists()){
						
						if(cancelled){
							Log.debug(getClass(), "download is cacelled 3");
						}else{
							long start = System.currentTimeMillis();
							String group = WFApp.getInstance().getString(R.string.ga_network);
							String operationName = WFApp.getInstance().getString(R.string.ga_download);
							// Bytes already in the partial file are noted so that the speed counts
							// only bytes fetched this time.
							File partFile = new File(filePath + ".det");
							long downloaded = 0;
							if(partFile.exists()){
								downloaded = partFile.length();
							}
							stat = downloadFile(p_url, filePath);
							
							if(cancelled){
								Log.debug(getClass(), "download is cacelled 4");
							}else if(!stat){
								downloadImage(p_url);
								String operationLabel = "-1k/s";
								Analytics.getInstance().trackEvent(group, operationName, operationLabel);
							}else{
								// Progress is reported once, after the outer stat check below.
								//newly downloaded size in KB
								float filesize = (new File(filePath).length() - downloaded)/1024.0f;
								float duration = (System.currentTimeMillis() - start)/1000.0f;
								// Speed in KB/s: 512 KB of new data in 2.0 s gives 256, logged as
								// "256k/s".
								int speed = (int)(filesize/duration);
								String operationLabel = speed + "k/s";
								Analytics.getInstance().trackEvent(group, operationName, operationLabel);
							}
						}
					}else{
						stat = true;
					}					
				}else{
					stat = true;
				}
				
				// Progress is reported only on success. After a retry, the inner call reports it,
				// so each page is counted once.
				if(stat){
					notifyProgress();
				}
			}else{
				Log.debug(getClass(), "download is cacelled 2");
			}
		}
		
		/**
		 * Writes into filePath + ".det" and renames it to filePath when the body ends. Returns
		 * true on success or if the final file already exists, and false on any failure.
		 */
		private boolean downloadFile(String p_httpUrl, String p_filePath){
			File partFile = new File(p_filePath + ".det");
			long downloaded = 0;
			if(partFile.exists()){
				downloaded = partFile.length();
			}
			
			try {
				URL url = new URL(p_httpUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				byte[] data = new byte[1024];
				// Resumes from the partial length; for example, 4096 bytes already saved sends
				// "bytes=4096-".
				conn.setRequestProperty("Range", "bytes=" + downloaded +"-");
				conn.setAllowUserInteraction(true);
				BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
				
				if(cancelled){
					throw new InterruptedException();
				}
				RandomAccessFile file = new RandomAccessFile(p_filePath + ".det", "rw");
				// Without a 206 reply the server sends the whole file, so the partial file is
				// emptied and writing restarts at offset 0.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					downloaded = 0;
					file.setLength(0);
				}
				int l = -1;
				while((l = in.read(data)) > 0) { //將網頁檔案寫到新的檔案裡 
					
					synchronized (file) {
						// Each read of up to 1 KB is written at the running offset, which starts
						// at the resumed length.
						file.seek(downloaded);
						file.write(data, 0, l);
					}
					downloaded += l;
					
					// Cancel is checked after every chunk, and the partial file stays on disk for
					// a later resume.
					if(cancelled){
						file.close();
						throw new InterruptedException();
					}
				}
				file.close();
				conn.disconnect();
				// If the final file appeared in the meantime, it is kept and the download counts
				// as a success.
				if(new File(p_filePath).exists()){
					return true;
				}
				boolean renamed = partFile.renameTo(new File(p_filePath));
				Log.verbose(DownloadManager.class, "end save file:" + p_httpUrl + ",p_filepath:" + p_filePath);
				// A false return here makes downloadImage try the page again.
				if(!renamed){
					Log.debug(CommonUtils.class, "rename failed");
					return false;
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				// On FileNotFoundException the partial file is removed, so the next attempt starts
				// from byte 0.
				if (e instanceof FileNotFoundException) {
					partFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
		/**
		 * The count is raised on the download thread, but the UI runnable reads it only when it
		 * runs, so it may report a later value. With no top activity nothing is posted, and this
		 * path does not mark the book downloaded.
		 */
		private void notifyProgress(){
			if(!cancelled){
				completedCount++;
				Activity activity = ActivityStack.getInstance().getTopActivity();
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							if(completedCount==imageUrls.length()){//completed
								BookStore bookStore = new BookStore();
								bookStore.markDownloaded(book);
							}
							if(callback != null){
								final Message message = new Message();
								// arg1 carries the number of pages done so far.
								message.arg1 = completedCount;
								callback.handleMessage(message);
							}
						}
						
					});
				}
			}
		}
	
		public MyBook getBook(){
			return this.book;
		}
		
		public void setCallback(MessageHandler p_callback){
			this.callback = p_callback;
		}
		
		/**
		 * Only sets the flag; running steps stop at their next check.
		 */
		public void cancel(){
			this.cancelled = true;
		}
		
		/**
		 * Stops at the first cancel or network loss. A JSON error ends the loop.
		 */
		public void downloadAll(){
			try{
				int count = imageUrls.length();
				for(int i = 0; i < count; i++){
					if(cancelled || !SystemUtils.isNetworkConnected()){
						Log.debug(getClass(), "download is cacelled 1");
						break;
					}
					downloadImage(imageUrls.getString(i));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	private DownloadManager(){}
	public static DownloadManager getInstance(){
		if(instance==null){
			instance = new DownloadManager();
		}
		return instance;
	}
	
	/**
	 * Worker callback. p_data carries "book" and an optional "callback". Books missing from the
	 * store, or already flagged downloaded in book_mstr, are skipped. Otherwise the pages are
	 * fetched synchronously on the worker thread, with currentTask set so that downloadBook,
	 * detachCallback and cancelBookDownload can reach it.
	 */
	public void CallBack_book_download(Map<String, Object> p_params, Map<String, Object> p_data) {
		if(p_data!=null) {
			MyBook book = (MyBook)p_data.get("book");
			if(book!=null) {
				BookStore store = new BookStore();
				if(store.existsBook(book.getId())) {
					boolean isDownloaded = false;
					// The album number is escaped with sqlEscapeString before it goes into the
					// where clause.
					Cursor cursor = store.query("book_mstr", "book_isDownloaded", "book_nbr=" + DatabaseUtils.sqlEscapeString(String.valueOf(book.getAlbumNbr())), null);
					if(cursor!=null) {
						if(cursor.moveToFirst()) {
							isDownloaded = cursor.getInt(cursor.getColumnIndex("book_isDownloaded")) == 1;
						}
						cursor.close();	
					}
					if(!isDownloaded) {
						final MessageHandler callback = (MessageHandler)p_data.get("callback");
						currentTask = new DownloadTask(book, callback);
						currentTask.downloadAll();
						// If the network dropped during the book and a single-book worker exists,
						// the user sees a toast. Otherwise the regular worker is woken and the
						// book is queued again for another pass.
						if(!SystemUtils.isNetworkConnected()) {
							if(notificationTask != null){
								WFApp.getInstance().showToast(WFApp.getInstance().getString(R.string.wf_basic_network_error));
							}else if(downloadTask!=null) {
								downloadTask.wake();
								enqueueBook(book);
							}						
						}				
						currentTask = null;
					}
				}
			}
		}
	}
	
	/**
	 * Posts only to the regular worker; the book is dropped when that worker is null.
	 */
	private void enqueueBook(MyBook p_book) {
		if(downloadTask!=null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("book", p_book);
			downloadTask.postMessage(params);
		}
	}
	
	/**
	 * Keeps the download running but stops its progress messages; the book is matched by id.
	 */
	public final void detachCallback(MyBook p_book) {
		if(currentTask!=null && currentTask.getBook().getId() == p_book.getId()) {
			currentTask.setCallback(null);
		}
	}
	
	/**
	 * If this book is already downloading, only the callback is swapped. Otherwise the one-off
	 * worker is created if needed, the regular worker is terminated, the current book is
	 * cancelled, and this book is posted to the one-off worker.
	 */
	public final void downloadBook(MyBook p_book, MessageHandler p_callback) {
		if(currentTask!=null && currentTask.getBook().getId() == p_book.getId()) {
			currentTask.setCallback(p_callback);
		}else {
			if(notificationTask==null) {
				notificationTask = WorkerThread.getWorker("book_notificationdownload");
				notificationTask.setTarget(this, "CallBack_book_download");
				notificationTask.setIntervalMinutes(3600);
				notificationTask.requireNetwork();
				notificationTask.requireSdCard();
				
				notificationTask.markFinished();
				notificationTask.setListener(new MessageHandler() {
					
					@Override
					public void handleMessage(Message msg) {
						// When the one-off worker's listener fires, the worker is discarded and
						// the regular queue is rebuilt through startDownload.
						notificationTask.terminate(true);
						notificationTask = null;
						startDownload();
					}
				});
			}
			if(downloadTask!=null){
				downloadTask.terminate(true);
				downloadTask = null;
			}
			if(currentTask!=null){
				currentTask.cancel();
				currentTask = null;
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("book", p_book);
			params.put("callback", p_callback);
			notificationTask.postMessage(params);
			// Started once the book is queued, so the one-off worker cannot finish empty first.
			notificationTask.startWorker();
		}
	}
	
	/**
	 * Terminates both workers and cancels the current book. Every field ends up null, so the next
	 * start builds fresh workers.
	 */
	public final void stopAll() {
		if(downloadTask != null) {
			downloadTask.terminate(true);
			downloadTask = null;
		}
		if(currentTask!=null){
			currentTask.cancel();
			currentTask = null;
		}
		if(notificationTask!=null){
			notificationTask.terminate(true);
			notificationTask = null;
		}
	}
	
	/**
	 * Cancels only when the given book is the one downloading; a queued book stays queued.
	 */
	public final void cancelBookDownload(MyBook p_book){
		if(currentTask!=null && currentTask.getBook().getId() == p_book.getId()){
			currentTask.cancel();
			currentTask = null;
		}
	}
	
	/**
	 * Under lock, stops everything, including a single-book download. It then rebuilds the regular
	 * worker only when sync is on and a member is logged in, and requires Wi-Fi when that setting
	 * is on.
	 */
	public final void startDownload() {
		Log.verbose(getClass(), "startDownload");
		synchronized(lock) {
			stopAll();
			if(Settings.isSyncEnabled() && MemberManager.getInstance().isLoggedIn()){
				downloadTask = WorkerThread.getWorker("book_download");
				downloadTask.setTarget(this, "CallBack_book_download");
				downloadTask.setIntervalMinutes(3600);
				downloadTask.requireNetwork();
				downloadTask.requireSdCard();
				if(Settings.isWifiSyncEnabled()) {
					downloadTask.requireWifi();
				}
				BookStore store = new BookStore();
				List<MyBook> bookList = store.getPendingDownloadBooks();
				// An empty pending list still starts the worker, just with nothing queued.
				if (bookList == null || bookList.size() == 0){
					downloadTask.startWorker();
					return;
				}
				Log.verbose(getClass(), "bookList size:" + bookList.size());
				for(int i=0; i<bookList.size(); i++){
					enqueueBook(bookList.get(i));
				}				
				// Started once the books are queued: a wake-up sent while its first pass runs is lost.
				downloadTask.startWorker();
			}	
		}
	}
}
