/*
 * Copies the signed-in member's liked albums from the server into the local like table, page by
 * page. Two per-member preferences drive it: a finished flag that makes sync return at once after
 * a full pass, and a tick that is sent with each request and saved after the last page.
 * resetSyncState clears the flag so the next sync fetches again. sync holds the instance lock, so
 * passes on this instance do not overlap.
 */
package com.galnovio.wonderfie.book.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.data.BookLikeTable;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LikeListSync {
	private Object lock = new Object();
	private static LikeListSync instance;
	private static String module = "album";

	private LikeListSync(){}

	// Returns 0 on failure, 1 when more pages follow, 2 when the list is complete
	private static int syncPage(int page){
		// Stays 0 for an error result or any exception, which stops the pass in sync.
		int result = 0;
		try{
			ApiRequest request = new ApiRequest(
					module, 
					"myLikeList");
			request.addParam("_page", String.valueOf(page));
			SharedPreferences settings = WFApp.getInstance().getSharedPreferences("data",Context.MODE_PRIVATE);
			// Tick saved by the last complete pass, or an empty string when none was stored.
			String lasttick = settings.getString(tickKey(), "");
			request.addParam("_lastTick", lasttick);
			Result stat = ApiClient.execute(request);
			if(!stat.hasError()){
				JSONObject data =(JSONObject) stat.getData();
				BookLikeTable likeTable = new BookLikeTable();
				{//Deleted process
					// Deletions on each page are applied before that page's new likes are
					// inserted.
					JSONArray array = data.getJSONArray("Deleted");
					int count = array.length();
					for(int i = 0; i < count; i++){
						BookLikeTable.deleteLikeByAlbum(array.getString(i));
					}
				}
				{//Data process
					JSONArray array = data.getJSONArray("Data");
					int count = array.length();
					// An empty Data array ends the pass as complete without saving a new tick.
					if (count == 0){
						return 2;
					}
					for(int i = 0; i < count; i++){
						try{
							JSONObject jo = array.getJSONObject(i);
							// A row that fails is skipped so the rest of the page still loads.
							// "added" is converted from seconds to milliseconds; for example, 5
							// becomes 5000.
							likeTable.insertLike(CommonUtils.optInt(jo, "LikeSeq", 0),
									CommonUtils.optString(jo, "AlbumNbr", ""),
									CommonUtils.optString(jo, "ShareImageUrl", ""),
									CommonUtils.optLong(jo, "AlbumTick"),
									CommonUtils.optLong(jo, "added") * 1000,
									CommonUtils.optString(jo, "UserNbr", ""),
									CommonUtils.optLong(jo, "UserTick"));
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
					// IsFinish 0 asks for another page. A missing field defaults to 1 and is
					// treated as the last page.
					if (CommonUtils.optInt(data, "IsFinish", 1) == 0)
						return 1;
				}
				
				// The tick is saved only on the last page, so a pass cut short resends the old
				// tick.
				String tick = CommonUtils.optString(data, "Tick", "");
				SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data",Context.MODE_PRIVATE).edit();
				editor.putString(tickKey(), tick);
				editor.commit();
				return 2;
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public static LikeListSync getInstance(){
		if(instance == null){
			instance = new LikeListSync();
		}
		return instance;
	}
	
	public static void resetSyncState(){
		SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data",Context.MODE_PRIVATE).edit();
		editor.putInt(finishedKey(), 0);	
		editor.commit();
	}
	
	/**
	 * Keyed by member number so that each account keeps its own state.
	 */
	private static String finishedKey(){
		return "booklike_syncFinished_" + MemberManager.getInstance().getUserNbr();
	}
	
	private static String tickKey(){
		return "booklike_sync_list_tick" + MemberManager.getInstance().getUserNbr();
	}
	
	public boolean sync(){
		synchronized(lock){
			SharedPreferences settings = WFApp.getInstance().getSharedPreferences("data",Context.MODE_PRIVATE);
			int syncFinished = settings.getInt(finishedKey(), 0);
			// Once the flag is 1, sync returns true with no network calls until resetSyncState
			// runs.
			boolean stat = syncFinished == 1 ? true : false;
			if(!stat){
				int page = 0;
				// For example, if pages 0 and 1 return 1 and page 2 returns 2, three requests are
				// made and the flag is set. A 0 on any page leaves the flag unset, so the next
				// call starts again from page 0.
				while(true){
					int result = syncPage(page);
					if(result == 0){
						stat = false;
						break;
					}else if(result == 1){
						page++;
					}else{
						stat = true;
						break;
					}
				}
				
				if(stat){
					SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data",Context.MODE_PRIVATE).edit();
					editor.putInt(finishedKey(), 1);
					editor.commit();
				}
			}
			return stat;
		}
		
	}
}
