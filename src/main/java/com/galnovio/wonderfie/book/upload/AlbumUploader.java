/*
 * Wraps the album API calls that create and update albums, upload cover, page and attachment
 * files, fetch album stats, and apply an upload reply to the local store. The request field holds
 * the ApiRequest in flight so that cancel can abort it from another thread, and each method clears
 * it in finally. File uploads use their own UploadRequest, which cancel does not reach. Failures
 * surface as a null Result rather than errorResult, so callers must check for null.
 * uploadCoverInBackground retries the cover upload on a new thread and flags the row when it
 * succeeds.
 */
package com.galnovio.wonderfie.book.upload;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.http.UploadRequest;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.UserCountCache;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.SystemUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AlbumUploader {
	
	/**
	 * ApiRequest in flight, or null when idle; read by cancel.
	 */
	private ApiRequest request;
	
	public AlbumUploader(){}
	
	/**
	 * Sends the file under the field name "Upload" together with the album number. Returns null if
	 * anything throws.
	 */
	private Result doUpload(String p_file, String p_nbr, String p_method){
		try{
			UploadRequest uploadReq = new UploadRequest(
					"album", 
					p_method);
			uploadReq.addParam("nbr", p_nbr);
			uploadReq.addFile(p_file, "Upload");
			return uploadReq.execute();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			request = null;
		}
		return null;
	}
	
	public Result uploadCover(String p_file, String p_nbr){
		return doUpload(p_file, p_nbr, "uploadCover");		
	}
	
	public Result uploadAttach(String p_file, String p_nbr){
		Log.info(getClass(), "file:" + p_file);
		return doUpload(p_file, p_nbr, "uploadAttach");		
	}
	
	public Result upload(String p_file, String p_nbr){
		return doUpload(p_file, p_nbr, "upload");		
	}
	
	/**
	 * p_tpl must be JSON text, and its magTempSeq becomes tpl_seq. Invalid JSON or a null array
	 * throws and yields null. p_cover is sent as tag and p_caption as layers.
	 */
	public Result addAlbum(String p_name, String p_cover, String p_tpl,
			String p_caption, boolean p_public, JSONArray p_image,
			JSONArray p_attach) {
		try{
			request = new ApiRequest(
					"album", 
					"add");
			request.addParam("name", p_name);
			request.addParam("tag", p_cover);
			request.addParam("config", "");
			request.addParam("img_req", p_image.toString());
			request.addParam("public_yn", String.valueOf(p_public ? 1 : 0));
			JSONObject obj = new JSONObject(p_tpl);
			request.addParam("tpl_seq", CommonUtils.optString(obj, "magTempSeq", ""));
			request.addParam("layers", p_caption);
			request.addParam("attach_req", p_attach.toString());
			return ApiClient.execute(request);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			request = null;
		}
		return null;
	}
	
	/**
	 * Sends the same fields as addAlbum except the template, plus the album number.
	 */
	public Result updateAlbum(String p_name, String p_cover,
			String p_caption, JSONArray p_image, JSONArray p_attach,
			String p_nbr, boolean p_public) {
		try{
			request = new ApiRequest(
					"album", 
					"update");
			request.addParam("name", p_name);
			request.addParam("tag", p_cover);
			request.addParam("config", "");
			request.addParam("layers", p_caption);
			request.addParam("img_req", p_image.toString());
			request.addParam("attach_req", p_attach.toString());	
			request.addParam("nbr", p_nbr);
			request.addParam("public_yn", String.valueOf(p_public ? 1 : 0));
			return ApiClient.execute(request);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			request = null;
		}
		return null;
	}
	
	/**
	 * Reuses the update call with only the name, number and visibility.
	 */
	public Result updateAlbumVisibility(String p_name, String p_nbr, boolean p_public){
		try{
			request = new ApiRequest("album", "update");
			request.addParam("name", p_name);
			request.addParam("nbr", p_nbr);
			request.addParam("public_yn", String.valueOf(p_public ? 1 : 0));
			return ApiClient.execute(request);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			request = null;
		}
		return null;
	}
	
	/**
	 * Returns the raw response text, or an empty string when the request fails or throws.
	 */
	public String fetchStat(String p_nbr){
		String result = "";
		try{
			request = new ApiRequest(
					"album", 
					"stat");
			request.addParam("nbr", p_nbr);
			request.send();
			if(request.isFailed()) {	
				result = "";
			}else{
				result = request.getResponseText();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			request = null;
		}
		return result;
	}
	
	/**
	 * Does nothing when no ApiRequest is in flight.
	 */
	public void cancel() {
		if(request!=null) {
			request.cancel();
		}
	}
	
	public void uploadCoverInBackground(final MyBook p_book) {
		// Null or already shareable books need no cover upload.
		if (p_book == null || p_book.isShareable()) {
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				int i = 0;
				// The file to upload is taken from getAuthor().
				String file = p_book.getAuthor();
				// Give up after three failed attempts
				Result result;
				// Up to three attempts are made. Each null or error result raises i, and the third
				// failure ends the thread with no local change. A success on the second attempt
				// goes on to flag the row.
				while((result = uploadCover(file, p_book.getAlbumNbr())) == null || result.hasError()) {
					if(++i == 3) {
						return;
					}
				}		
				Log.verbose(getClass(), "uploadCover success");
				BookStore store = new BookStore();
				int id = p_book.getId();
				ContentValues values = new ContentValues();
				values.put("book_isFrontSynced", 1);
				// Marks the cover as synced on the row whose book_seq is the book's id.
				store.update2("book_mstr", values, "book_seq=" + id, null);
			}
			
		}).start();
	}
	
	/**
	 * Only stat 1 counts as success; any other value returns false with no changes.
	 */
	public boolean applyUploadResult(MyBook p_book, JSONObject p_json) {
		int state = CommonUtils.optInt(p_json, "stat", 0);
		if (state == 1) {
			Log.verbose(getClass(), "json:" + p_json);
			String nbr = CommonUtils.optString(p_json, "nbr", "");
			String name = CommonUtils.optString(p_json, "name", "");
			String tag = CommonUtils.optString(p_json, "tag", "");
			String shareLink = CommonUtils.optString(p_json, "ShareLink", "");
			String shareImageUrl = CommonUtils.optString(p_json, "ShareImageUrl", "");
			String tick = CommonUtils.optString(p_json, "tick", "");
			// addedTime is in seconds and is scaled to milliseconds. When it is missing or 0, the
			// "added" string is parsed instead.
			long long_tick = CommonUtils.optLong(p_json, "addedTime") * 1000;
			if (long_tick == 0) {
				String addedTime = CommonUtils.optString(p_json, "added", "");
				if (!TextUtils.isEmpty(addedTime)) {
					long_tick = SystemUtils.parseTimestamp(addedTime);
				}
			}
			BookStore store = new BookStore();
			store.updateBook(p_book, nbr, shareLink, shareImageUrl, tick, name, tag, long_tick, true, p_book.isEditable(), null);
			// The member's album count rises only for an editable book that is not yet locked.
			// Locking the book next keeps a repeat call from counting it twice.
			if (p_book.isEditable() && !p_book.isLocked()) {
				UserCountCache cache = new UserCountCache();
				cache.addAlbumCount(MemberManager.getInstance().getUserNbr(), 1);
				
			}
			p_book.setLocked(true);
			
			// Listeners first get the row change by seq, then the upload-done broadcast with the
			// book in the bundle.
			BookStore.broadcastUpdateBySeq(p_book.getId());
			Bundle b = new Bundle();
			b.putParcelable("book", p_book);
			WFApp.getInstance().broadcast("com.galnovio.wonderfie.action.book.upload.done", b);
			return true;
		}
		return false;
	}
}
