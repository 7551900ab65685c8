/*
 * Starts background sync by uploading pending books before starting downloads, and stops it by
 * halting downloads before resetting the uploader.
 */
package com.galnovio.wonderfie.book.download;

public final class DownloadController {
	
	public final static void startDownloads() {
		BookUploadManager.getInstance().uploadPendingBooks();
		DownloadManager.getInstance().startDownload();
	}
	
	public final static void stopDownloads() {
		DownloadManager.getInstance().stopAll();
		BookUploadManager.getInstance().reset();
	}
}
