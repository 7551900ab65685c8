/*
 * Uploads a user's unsynced books to the server through two background workers, both of which call
 * CallBack_book_upload with a map holding the book and an optional callback. uploadPendingBooks
 * restarts the periodic "book_upload" worker and queues every unsynced book. upload() instead
 * queues one book on a one-off "book_notificationupload" worker and stops the periodic one. When
 * that one-off worker reports back, its listener restarts the periodic worker through
 * uploadPendingBooks. Each book is handled by an UploadTask held in currentUpload, which posts the
 * album, uploads the pages and attachments the server asks for, and reports progress and results
 * to the callback or as a toast.
 */
package com.galnovio.wonderfie.book.download;

import android.content.ContentValues;
import android.os.Message;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.data.AttachmentStore;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.upload.AlbumUploader;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.runtime.DatabaseHelper;
import com.galnovio.wonderfie.runtime.Settings;
import com.galnovio.wonderfie.source.mag.LayerExtraImage;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that manages book uploads through background workers.
 */
public final class BookUploadManager {
	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static BookUploadManager instance;
	/**
	 * Only uploadPendingBooks synchronizes on this object, so two concurrent calls cannot
	 * interleave the reset and the rebuild of the periodic worker.
	 */
	private Object lock = new Object();
	/**
	 * The periodic worker. It is null whenever it has been stopped, for example after reset, after
	 * a 998 or 997 result, or while upload() runs a one-off worker.
	 */
	private WorkerThread uploadTask;
	/**
	 * One-off worker created by upload(); its own listener ends it and sets it back to null.
	 */
	private WorkerThread notifyUploadTask;
	/**
	 * The UploadTask in progress, set only while CallBack_book_upload runs it, so upload() and
	 * cancelUpload can find the running book by id.
	 */
	private UploadTask currentUpload;

	private BookUploadManager() {

	}

	/**
	 * Creates the instance on the first call and returns the same one after that.
	 */
	public static BookUploadManager getInstance() {
		if (instance == null)
			instance = new BookUploadManager();
		return instance;
	}

	/**
	 * Runs one book upload on the calling worker thread. m2 must hold the MyBook under "book" and
	 * may hold a MessageHandler under "callback". Any upload still held in currentUpload is
	 * cancelled first. Books that no longer exist in BookStore, or that are already synced, are
	 * skipped without notice.
	 */
	public final void CallBack_book_upload(Map<String, Object> m1,
			final Map<String, Object> m2) {
		Log.warn(getClass(), "start upload book");
		if (currentUpload != null) {
			currentUpload.cancel();
			currentUpload = null;
		}
		if (m2 != null) {
			MyBook book = (MyBook) m2.get("book");
			if (book != null) {
				BookStore bs = new BookStore();
				// only upload a book that exists and is not synced yet
				if (bs.existsBook(book.getId()) && !bs.isBookSynced(book.getId())) {
					MessageHandler callback = (MessageHandler) m2.get("callback");
					currentUpload = new UploadTask(book, callback);
					// startUpload does its network calls inline, so it returns only after the
					// whole upload has finished, failed or been cancelled.
					currentUpload.startUpload();
					if (!SystemUtils.isNetworkConnected() && uploadTask != null) {
						// no network: queue the book on the background worker again
						uploadTask.wake();
						uploadBook(book);
					}
					// Cleared once the upload returns, so cancelUpload and upload() no longer
					// match this book.
					currentUpload = null;
				}
			}
		}
	}

	/**
	 * Cancels only when the given book is the one uploading now, matched by id; a book that is
	 * merely queued on a worker stays queued.
	 */
	public final void cancelUpload(MyBook book) {
		if (currentUpload != null && currentUpload.getBook().getId() == book.getId()) {
			currentUpload.cancel();
			currentUpload = null;
		}
	}

	/**
	 * Queues the book on the notification upload worker, or attaches the
	 * callback if the book is already uploading.
	 */
	public final void upload(MyBook book, MessageHandler callback) {
		// the book is already uploading, attach the new callback
		if (currentUpload != null && currentUpload.getBook().getId() == book.getId()) {
			// Later progress messages go to the new handler, and the old one receives nothing
			// more.
			currentUpload.setCallback(callback);
		} else {
			// The one-off worker is built only once; further calls while it exists just post more
			// books to it.
			if (notifyUploadTask == null) {
				notifyUploadTask = WorkerThread.getWorker("book_notificationupload");
				notifyUploadTask.setTarget(this, "CallBack_book_upload");
				notifyUploadTask.setIntervalMinutes(60 * 60);
				notifyUploadTask.requireNetwork();
				notifyUploadTask.requireSdCard();
				notifyUploadTask.markFinished();
				// When the worker reports through this listener, the worker is terminated and the
				// periodic worker is rebuilt with every unsynced book.
				notifyUploadTask.setListener(new MessageHandler() {
					@Override
					public void handleMessage(Message msg) {
						notifyUploadTask.terminate(true);
						notifyUploadTask = null;
						uploadPendingBooks();
					}
				});
			}
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("book", book);
			m.put("callback", callback);
			notifyUploadTask.postMessage(m);
			// Started once the book is queued, so the one-off worker cannot finish empty first.
			notifyUploadTask.startWorker();
			
			// The periodic worker is stopped so it does not upload alongside the one-off worker;
			// it comes back through the listener above.
			if (uploadTask != null) {
				uploadTask.terminate(true);
				uploadTask = null;
			}
		}
	}

	/**
	 * Also called from notifyResult on result codes 998 and 997, which stops periodic uploads
	 * until uploadPendingBooks runs again.
	 */
	public final void cancelUploadTask() {
		if (uploadTask != null) {
			uploadTask.terminate(true);
			uploadTask = null;
		}
	}

	/**
	 * Does nothing when the periodic worker is not running; the book is then picked up only by a
	 * later uploadPendingBooks, which queues every unsynced book.
	 */
	public final void uploadBook(MyBook book) {
		if (uploadTask != null) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("book", book);
			uploadTask.postMessage(m);
		}
	}

	/*
	 * Pauses the background worker; without a notification worker the
	 * current upload is cancelled and its book queued again.
	 */
	public final void pauseUpload() {
		if (uploadTask != null)
			uploadTask.pause();

		if (notifyUploadTask == null && currentUpload != null) {
			MyBook book = currentUpload.getBook();
			currentUpload.cancel();
			currentUpload = null;
			// queue the interrupted book again
			uploadBook(book);
		}
	}

	public final void resumeUpload() {
		if (uploadTask != null)
			uploadTask.unpause();
	}

	/*
	 * Stops all upload workers and the current upload.
	 */
	public final void reset() {
		// Leaves every worker field and currentUpload null, which uploadPendingBooks relies on
		// before it rebuilds.
		cancelUploadTask();
		
		if (notifyUploadTask != null) {
			notifyUploadTask.terminate(true);
			notifyUploadTask = null;
		}

		if (currentUpload != null) {
			currentUpload.cancel();
			currentUpload = null;
		}
	}
	

	/*
	 * Restarts the background upload worker and queues all unsynced books.
	 */
	public final void uploadPendingBooks() {
		synchronized (lock) {
			reset();

			// Uploads are enabled only when sync is switched on in settings and a member is logged
			// in; otherwise the reset above leaves nothing running.
			boolean isUploadEnabled = Settings.isSyncEnabled()
					&& MemberManager.getInstance().isLoggedIn();
			if (isUploadEnabled) {
				uploadTask = WorkerThread.getWorker("book_upload");
				uploadTask.setTarget(this, "CallBack_book_upload");
				uploadTask.setIntervalMinutes(60 * 60);
				uploadTask.requireNetwork();
				uploadTask.requireSdCard();
				// With Wi-Fi-only sync set, the worker also requires Wi-Fi.
				if (Settings.isWifiSyncEnabled()) {
					uploadTask.requireWifi();
				}

				BookStore bs = new BookStore();
				List<MyBook> bookList = bs.getUnsyncedBooks();
				if (bookList != null && bookList.size() != 0) {
					int size = bookList.size();
					Log.verbose(getClass(), "bookList size:" + bookList.size());
					for (int i = 0; i < size; i++) {
						uploadBook(bookList.get(i));
					}
				}
				// Started once the books are queued: a wake-up sent while its first pass runs is lost.
				uploadTask.startWorker();
			}
		}
	}

	/**
	 * Uploads one book: sends the book to the server, then the images and
	 * attachments the server asks for.
	 */
	final class UploadTask {
		/**
		 * Reloaded from BookStore on each attempt in startUpload, so it carries the album number
		 * saved by an earlier pass.
		 */
		private MyBook book;
		private boolean cancelled = false;
		/**
		 * Parent directory of each page with a trailing slash, in the order of book.getPages().
		 * The file loop in handleResponse looks one up by the same index as the server's file
		 * list.
		 */
		List<String> baseDirs = new ArrayList<String>();
		AlbumUploader uploader;
		MessageHandler callback;
		/**
		 * Percent of this book's file uploads done, from 0 to 100; it is sent as msg.arg1
		 * truncated to an int.
		 */
		private float progress = 0.0F;

		public UploadTask(MyBook book, MessageHandler callback) {
			this.book = book;
			this.callback = callback;
			uploader = new AlbumUploader();
		}

		public MyBook getBook() {
			return book;
		}

		public void setCallback(MessageHandler callback) {
			this.callback = callback;
		}

		/**
		 * Sets the flag that is checked between steps and stops the uploader; from then on
		 * notifyResult stays silent.
		 */
		public void cancel() {
			cancelled = true;
			uploader.cancel();
		}

		/**
		 * Reports a result to the callback as a Message with arg1 set to progress and obj set to
		 * the result. With no callback, only codes 998 and 997 reach the user, as toasts. Nothing
		 * is sent once the task is cancelled.
		 */
		private void notifyResult(Result result) {
			if (cancelled)
				return;
			// These codes also stop the periodic worker, so it does not keep retrying a book the
			// server refuses.
			if (result != null && (result.getCode() == 998 || result.getCode() == 997)) {
				// 998: space is full
				// 997: expired
				cancelUploadTask();
			}
			if (callback != null) {
				Message msg = new Message();
				msg.arg1 = (int) progress;
				msg.obj = result;
				callback.handleMessage(msg);
			} else if (result != null) {
				if (result.getCode() == 998) {
					// space is full
					String msg = WFApp.getInstance().getString(
							R.string.wf_book_space_full);
					WFApp.getInstance().showToast(msg);
				} else if (result.getCode() == 997) {
					// expired
					String msg = WFApp.getInstance().getString(
							R.string.wf_book_space_expire);
					WFApp.getInstance().showToast(msg);
				}
			}
		}

		/**
		 * Asks the server for the album's final status up to three times, back to back with no
		 * pause. A non-empty answer is applied to the book and result is reported; after three
		 * empty answers a network error is reported instead.
		 */
		private void uploadWithRetry(Result result, String posturi) throws JSONException {
			int retryCount = 0;
			while (true) {
				String stats = uploader.fetchStat(posturi);
				if (!TextUtils.isEmpty(stats)) {
					uploader.applyUploadResult(book, new JSONObject(stats));
					notifyResult(result);
					return;
				}
				if (++retryCount == 3) {
					Result errorResult = ApiClient
							.errorResult(WFApp.getInstance().getString(
									R.string.wf_basic_network_error));
					notifyResult(errorResult);
					return;
				}
			}
		}

		/**
		 * Handles the answer to addAlbum or updateAlbum. Only a non-null Result with isSuccess()
		 * false is read as the server's JSON; a null or successful one goes straight to
		 * notifyResult. The JSON's "nbr" becomes the album number, then "stat" decides: 1 means
		 * done, 0 means the server listed files and attachments still to send. Any other stat ends
		 * without a report, and exceptions are only printed.
		 */
		private void handleResponse(Result result) {
			try {
				String posturi;
				if (result != null && !result.isSuccess()) {
					JSONObject resultData = (JSONObject) result.getData();
					Log.info(getClass(), resultData.toString());
					posturi = CommonUtils.optString(resultData, "nbr", "");
					new BookStore();
					try {
						ContentValues values = new ContentValues();
						values.put("book_nbr", posturi);
						// The row is matched by book_seq equal to the book's id. A failed update
						// is printed and skips setAlbumNbr, but the upload still goes on.
						BookStore.update("book_mstr", values, "book_seq=" + book.getId(), null);
						book.setAlbumNbr(posturi);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					DatabaseHelper.releaseMemory();
					
					uploader.uploadCoverInBackground(book);
					
					// A missing "stat" counts as 0.
					int stat = CommonUtils.optInt(resultData, "stat", 0);
					if (stat == 1) {
						// success, notify caller
						progress = 100;
						notifyResult(result);
						uploader.applyUploadResult(book, (JSONObject) result.getData());
					} else if (stat == 0) {
						// the server asks for files and attachments to be uploaded
						JSONArray fileChecks = resultData.has("files") ? resultData.getJSONArray("files") : null;
						JSONArray attachChecks = resultData.has("attach") ? resultData.getJSONArray("attach") : null;
						int uploadCount = (fileChecks != null ? fileChecks.length() : 0)
								+ (attachChecks != null ? attachChecks.length() : 0);
						if (uploadCount > 0) {
							// upload one by one; progress covers this book only
							int fcount = fileChecks != null ? fileChecks.length() : 0;
							int totalCount = fcount
									+ (attachChecks != null ? attachChecks.length() : 0);
							float maxProgress = 100.0f;
							float progressPer = maxProgress / totalCount;
							for (int i = 0; i < totalCount; i++) {
								if (cancelled)
									return;
								Result imageResult = null;
								int singleFileRetry = 0;
								// Each item is tried at most three times, and the loop stops early
								// when the uploader returns a result that is not a success. An
								// attachment whose file is missing is never sent and leaves
								// imageResult null.
								while (true) {
									if (cancelled)
										return;
									if (i < fcount) {
										if (fileChecks != null) {
											String fname = fileChecks.getString(i);
											imageResult = uploader.upload(baseDirs.get(i) + fname,
													posturi);
										}
									} else {
										if (attachChecks != null) {
											String fname = attachChecks.getString(i - fcount);
											String imagefull = AttachmentStore.getInstance().resolveAttachment(fname);
											Log.info(getClass(), imagefull);
											if (new File(imagefull).isFile()) {
												imageResult = uploader.uploadAttach(imagefull, posturi);
											}
										}
									}
									if (imageResult != null) {
										if (!imageResult.isSuccess())
											break;
									}
									if (++singleFileRetry == 3)
										break;
								}
								// A null or successful result from the item loop ends the whole
								// upload here, with that result reported; only a non-success
								// result moves on to the next item.
								if (imageResult == null || imageResult.isSuccess()) {
									notifyResult(imageResult);
									return;
								}
								if (i == totalCount - 1) {
									progress = 100;
								} else {
									progress += progressPer;
								}
								// progress reaches exactly 100 only through the assignment on the
								// last item.
								if (progress == 100) {
									// last file: fetch the final status
									uploadWithRetry(imageResult, posturi);
								} else {
									// report progress
									notifyResult(imageResult);
								}
							}
						}
					}
				} else {
					notifyResult(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Builds the upload request and posts it, retrying up to three times, then hands the last
		 * answer to handleResponse. It runs on the caller's thread and swallows any exception.
		 * imgreqs holds the name and size of each page file; audioreqs holds the attachment name
		 * and resolved file size of every image layer in the description.
		 */
		public void startUpload() {
			try {
				JSONArray pages = book.getPages();
				JSONArray imgreqs = new JSONArray();
				int count = pages.length();
				for (int i = 0; i < count; i++) {
					String profile = pages.getString(i);
					File e = new File(profile);
					File parent = e.getParentFile();
					baseDirs.add(parent.getPath() + "/");
					JSONObject req = new JSONObject();
					req.put("fname", e.getName());
					// File.length() gives 0 for a missing file, so a missing page is still
					// requested with size 0.
					req.put("fsize", e.length());
					imgreqs.put(req);
				}
				Log.verbose(getClass(), "img_req:" + imgreqs);
				JSONArray audioreqs = new JSONArray();
				// collect image attachments from the description
				String diary = book.getDescription();
				// The description is read as a JSON object that maps page keys to layer arrays. If
				// parsing fails, the exception is ignored and only the attachments collected so
				// far are sent.
				try {
					JSONObject diaryJO = new JSONObject(diary);
					Iterator<String> keys = diaryJO.keys();
					while (keys.hasNext()) {
						String pageKey = keys.next();
						List<MagDetailLayer> layers = MagDetailLayer.listFromJson(diaryJO
								.getJSONArray(pageKey));
						for (MagDetailLayer layer : layers) {
							if ("image".equals(layer.getType())) {
								LayerExtraImage image = LayerExtraImage.fromJson(layer
										.getExtra());
								String imagefull = AttachmentStore.getInstance()
										.resolveAttachment(image.getAttach());
								File audioFile = new File(imagefull);
								JSONObject audioreq = new JSONObject();
								audioreq.put("fname", image.getAttach());
								audioreq.put("fsize", audioFile.length());
								audioreqs.put(audioreq);
							}
						}
					}
				} catch (Exception e) {
					// ignored
				}
				Log.verbose(getClass(), "attach_req:" + audioreqs);

				if (cancelled)
					return;

				BookStore bs = new BookStore();
				int retry = 0;

				while (true) {
					if (cancelled)
						return;

					MyBook b = bs.getBookBySeq(book.getId());
					book = b;

					Result issueResult = null;
					// With no album number yet the album is created; otherwise the existing album
					// is updated with the same requests.
					if (TextUtils.isEmpty(book.getAlbumNbr())) {
						issueResult = uploader.addAlbum(book.getTitle(),
								book.getCoverPath(), book.getThumbPath(), diary,
								book.isEditable(), imgreqs, audioreqs);
					} else {
						issueResult = uploader.updateAlbum(book.getTitle(),
								book.getCoverPath(), diary, imgreqs, audioreqs,
								book.getAlbumNbr(), book.isEditable());
					}
					// A non-success result leaves at once for handleResponse. A null or successful
					// one loops again until the third attempt, whose result is then handed over.
					if (issueResult == null || issueResult.isSuccess()) {
						// retry up to three times
						retry++;
						if (retry != 3) {
							continue;
						}
					}
					handleResponse(issueResult);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
