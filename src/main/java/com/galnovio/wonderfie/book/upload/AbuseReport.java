/*
 * Sends an abuse report for an album number, with a reason, to the album API. Returns the server
 * result, or ApiClient.errorResult() if building or sending the request throws.
 */
package com.galnovio.wonderfie.book.upload;

import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.intent.Result;

public final class AbuseReport {
	
	public static Result reportAbuse(String p_albumNbr, String p_reason){
		try{
			ApiRequest request = new ApiRequest(
					"album", 
					"abuse");
			request.addParam("AlbumNbr", p_albumNbr);
			request.addParam("Reason", p_reason);
			return ApiClient.execute(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ApiClient.errorResult();
	}
	
}
