/*
 * Runs account requests by numeric code for the RequestRunner base: each case unpacks the Request
 * payload, which is a Bundle, String or Bitmap depending on the code, and returns the Result of
 * one MemberApi call or helper. Unknown codes return null.
 */
package com.galnovio.wonderfie.member.request;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AccountRequestTask extends RequestRunner
{
    public AccountRequestTask(final Activity activity) {
        super(activity);
    }

    /**
     * Writes the Bitmap payload as a low-quality JPEG in the user directory, named after the
     * current millisecond time, then uploads that file. An IOException while saving or uploading
     * yields ApiClient.networkError() instead of a thrown exception.
     */
    private static Result savePhoto(final Request request) {
        final Bitmap bitmap = (Bitmap)request.getData();
        final String photo = FileUtils.getUserDir() + System.currentTimeMillis();
        Result result = null;
        try {
            BitmapUtils.saveAsLowQualityJpeg(bitmap, photo);
            result = MemberApi.uploadPhotoFile(photo);
            if (!result.isSuccess()) {
                // keep the uploaded file as the local copy of the member photo
                String s = MemberManager.getInstance().getMemberInfoValue("photo");
                // A URL-valued photo entry is turned into a file in the user directory named by
                // the MD5 hex of the URL bytes; any other value is used as a path unchanged.
                if (URLUtil.isValidUrl(s)) {
                    s = FileUtils.getUserDir() + CommonUtils.md5Hex(s.getBytes());
                }
                new File(photo).renameTo(new File(s));
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            result = ApiClient.networkError();
        }
        return result;
    }
    
	/**
	 * Fetches storage info; in the branch below, the StorageInfo sub-object replaces the result
	 * data, and if that key is missing the exception is printed and the whole JSON stays as the
	 * data.
	 */
	private static Result loadStorageInfo() {
		
		Result result = MemberApi.getStorageInfo();
        
		if (!result.isSuccess()) {
            
            JSONObject jobj = (JSONObject) result.getData();
            try {
            	jobj = jobj.getJSONObject("StorageInfo");
            	
            	result.setData(jobj);
            }
            catch(Exception e) {
            	e.printStackTrace();
            }
		}
		return result;
	}

    @Override
    public final Result runRequest(final int n, final Request request) {
        Bundle bundle = null;
        String s = null;
        String s2 = null;
        Result result = null;
        switch (n) {
            default: {
                return null;
            }
            case 2014111801: {
                bundle = (Bundle) request.getData();
                s = bundle.getString("userid");
                s2 = bundle.getString("passwd");
                result = MemberApi.login(s, s2);
                return result;
            }
            case 2014111802: {
                bundle = (Bundle) request.getData();
                s = bundle.getString("name");
                final String string = bundle.getString("passwd");
                s2 = bundle.getString("email");
                // Arguments go as email, name, password, an order different from the one in which
                // the Bundle is read.
                result = MemberApi.register(s2, s, string);
                return result;
            }
            case 2014111803: {
                final HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("userid", MemberManager.getInstance().getUserId());
                // The payload's toString() becomes the new name; the current member's user id
                // identifies whose profile changes.
                hashMap.put("name", request.getData().toString());
                result = MemberApi.updateProfile(hashMap);
                return result;
            }
            case 2014111804: {
                bundle = (Bundle) request.getData();
                final String string3 = bundle.getString("old");
                s2 = bundle.getString("newpwd");
                result = MemberApi.changePassword(string3, s2);
                return result;
            }
            case 2014111805: {
                result = savePhoto(request);
                return result;
            }
            case 2014122501: {
                result = MemberApi.lookupPassword((String)request.getData());
                return result;
            }
            case 2014120801: {
            	result = loadStorageInfo();
            	return result;
            }
            case 2015020601: {
            	Map<String, String> hashMap = new HashMap<String, String>();
            	hashMap.put("userid", MemberManager.getInstance().getUserId());
            	// Same updateProfile call as the name change, but it sends public_yn taken from
            	// the payload's toString().
            	hashMap.put("public_yn", request.getData().toString());
            	result = MemberApi.updateProfile(hashMap);
            	return result;
            }
        }
    }
}
