/*
 * Wraps the server's member endpoints as static calls. Most methods build an ApiRequest from a
 * module and action name, run it through ApiClient.execute and return the Result. A caught
 * exception becomes ApiClient.errorResult(). Successful login and register responses go to
 * MemberManager.setLoginInfo, and profile changes go to setMemberInfo, so the cached member data
 * in shared preferences follows the server. Storing login data does not set the loggedIn flag;
 * only MemberManager.login does that. Calls that read getUserId send an empty id until that flag
 * is set. signOut runs on its own thread, while every other method returns only after
 * ApiClient.execute does.
 */
package com.galnovio.wonderfie.member;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.util.CommonUtils;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

public final class MemberApi {

    /**
     * memberinfo
     */
    private static Result uploadPhoto(Bitmap bitmap) {
        // The id comes from MemberManager.getUserId, which returns an empty string while loggedIn
        // is false.
        return uploadPhoto(bitmap, MemberManager.getInstance().getUserId());
    }

    /**
     * Takes the user id explicitly, so it still works right after registration, before the login
     * flag is set. On success, the response's meminfo replaces the cached member info.
     */
    private static Result uploadPhoto(Bitmap bitmap, String userId) {
        Result result;
        try {
            ApiRequest request = new ApiRequest("mem", "update");
            request.addParam("userid", userId);
            request.addBitmap(bitmap, "Photo");

            result = ApiClient.execute(request);
            saveMemberInfo(result);
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }

        return result;
    }
    
    /**
     * memberinfo
     */
    public static Result uploadPhotoFile(String photoFilePath) {
        Result result;
        try {
            ApiRequest request = new ApiRequest("mem", "update");
            request.addParam("userid", MemberManager.getInstance().getUserId());
            // The file at this path is attached under the part name Photo. On success,
            // saveMemberInfo stores any returned meminfo.
            request.addFile(photoFilePath, "Photo");

            result = ApiClient.execute(request);
            saveMemberInfo(result);
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }

        return result;
    }

    /**
     * logininfo
     */
    public static Result login(String userId, String password) {
        Result result;
        try {
            ApiRequest request = new ApiRequest("mem", "login");
            request.addParam("userid", userId);
            request.addParam("passwd", password);

            result = ApiClient.execute(request);
            // The response is stored as system-type login data only when it has no error. loggedIn
            // is left unchanged, so the caller still has to call MemberManager.login to mark the
            // session and notify the triggers.
            saveLoginInfo(MemberManager.typeSystem, result);
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }

        return result;
    }

    /**
     * logininfo
     */
    public static Result register(String userId, String name, String password) {
        Result result;
        try {
            ApiRequest request = new ApiRequest("mem", "register");
            request.addParam("userid", userId);
            request.addParam("passwd", password);
            request.addParam("name", name);

            result = ApiClient.execute(request);
            // Same storage as login: a successful response becomes system-type login data, and the
            // login flag is left to MemberManager.login.
            saveLoginInfo(MemberManager.typeSystem, result);
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }

        return result;
    }
    /**
     *
     * @param userId				社交平台Id
     * @param name					昵称
     * @param gender				性别
     * @param email					邮箱
     * @param birth					生日
     * @param photoUrl				头像地址，为空时使用系统壁纸作为头像
     * @param socialPlatform		社交平台，即登录类型
     * @return						服务器返回信息
     */
    public static Result registerWithProfile(String userId, String name, String gender, String email, String birth, String photoUrl, String socialPlatform) {
        Result result;
        try {
            ApiRequest request = new ApiRequest("mem", "register");
            request.addParam("fb_yn", "1");
            request.addParam("userid", userId);
            request.addParam("name", name);
            request.addParam("email", email);
            request.addParam("gender", gender);
            request.addParam("birth", birth);
            // photoUrl is sent only when it is non-empty. An empty value instead leads to the
            // wallpaper upload further down.
            if (!TextUtils.isEmpty(photoUrl)) {
                request.addParam("photoUrl", photoUrl);
            }

            result = ApiClient.execute(request);
            if (!result.hasError()) {	// 注册成功
                // The data is cast to JSONObject. If it is absent or of another type, the
                // exception is caught below and the method returns errorResult.
                JSONObject resultJSONObject = (JSONObject)result.getData();
                if (resultJSONObject.has("meminfo")) {
                    JSONObject memberInfoObject = resultJSONObject.getJSONObject("meminfo");
                    String photo = CommonUtils.optString(memberInfoObject, "photo", "");
                    if (TextUtils.isEmpty(photo) && !TextUtils.isEmpty(photoUrl)) { // 服务器未返回头像时使用传入的头像地址
                        memberInfoObject.put("photo", photoUrl);
                        resultJSONObject.put("meminfo", memberInfoObject);
                    }
                }

                // Stored as logged-in data before the wallpaper upload; the upload is given the new
                // user's id directly, since the login flag itself is only set by MemberManager.login.
                MemberManager.getInstance().setLoginInfo(socialPlatform, resultJSONObject.toString());

                // 如果是本地默认头像，则将当前手机的壁纸作为该用户的头像
                if (TextUtils.isEmpty(photoUrl)) {
                    // The wallpaper is scaled to a square avatar. A null bitmap skips the upload.
                    // The upload's own Result is discarded, so this method returns only the
                    // outcome of the register call.
                    Bitmap wallpaperBitmap = MemberUtils.getWallpaperBitmap();
                    if (wallpaperBitmap != null) {
                        uploadPhoto(wallpaperBitmap, userId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }

        return result;
    }

    /**
     * memberinfo
     */
    public static Result updateProfile(Map<String, String> info) {
        Result result;
        try {
            ApiRequest request = new ApiRequest("mem", "update");
            request.addParam("userid", MemberManager.getInstance().getUserId());
            // Each map entry becomes one more request parameter after userid, and an empty map
            // sends only userid. Only URISyntaxException is caught here, so a null map throws
            // NullPointerException to the caller.
            if (info.size() > 0) {
                Set<Entry<String, String>> entries = info.entrySet();
                for (Entry<String, String> entry : entries) {
                    request.addParam(entry.getKey(), entry.getValue());
                }
            }

            result = ApiClient.execute(request);
            saveMemberInfo(result);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }

        return result;
    }

    /**
     * Sends the request in the background and returns nothing. A response that is not successful
     * is passed to handleFailure, and any exception is only printed. The user id is read when the
     * thread runs, so it is empty if loggedIn is already false by then.
     */
    public static void signOut() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    ApiRequest request = new ApiRequest("mem", "signout");
                    request.addParam("userid", MemberManager.getInstance().getUserId());
                    request.send();

                    if (!request.isSuccessful()) {
                        request.handleFailure();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * memberinfo
     */
    private static  void saveMemberInfo(Result memberInfoResult) {
        // Errored results and null data leave the cache unchanged. Only a response carrying a
        // meminfo key overwrites the cached member info, read through CommonUtils.optString with
        // an empty default.
        if (!memberInfoResult.hasError()) {
            JSONObject data = (JSONObject) memberInfoResult.getData();
            if (data != null) {
                try {
                    if (data.has("meminfo")) {
                        String meminfo = CommonUtils.optString(data, "meminfo", "");
                        MemberManager.getInstance().setMemberInfo(meminfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * logininfo
     */
    private static void saveLoginInfo(String loginType, Result loginResult) {
        // The whole response JSON is passed on, and setLoginInfo picks out its logininfo and
        // meminfo keys itself.
        if (!loginResult.hasError()) {
            JSONObject data = (JSONObject) loginResult.getData();
            if (data != null) {
                MemberManager.getInstance().setLoginInfo(loginType, data.toString());
            }
        }
    }

    /**
     * logininfo
     */
    public static Result registerWithSavedId() {
        Result result;
        try {
            ApiRequest request = new ApiRequest("mem", "register");
            request.addParam("fb_yn", "1");
            // Reads userid straight from the cached member info rather than through getUserId, so
            // this works while loggedIn is false.
            request.addParam("userid", MemberManager.getInstance().getMemberInfoValue("userid"));

            result = ApiClient.execute(request);
            if (!result.hasError()) {
                JSONObject data = (JSONObject) result.getData();
                // Keeps the current login type rather than forcing typeSystem. Null data makes
                // toString throw, which the catch turns into errorResult.
                MemberManager.getInstance().setLoginInfo(MemberManager.getInstance().getLoginType(), data.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }

        return result;
    }

    public static Result lookupPassword(String userId) {
        Result result;
        try {
            ApiRequest request = new ApiRequest("mem", "pwdLookup");
            request.addParam("userid", userId);

            // The Result is returned as is, and no local state changes.
            result = ApiClient.execute(request);
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }

        return result;
    }

    /**
     * memberinfo
     */
    public static Result changePassword(String oldPassword, String newPassword) {
        Result result;
        try {
            ApiRequest request = new ApiRequest("mem", "chgpasswd");
            request.addParam("userid", MemberManager.getInstance().getUserId());
            request.addParam("oldpasswd", oldPassword);
            request.addParam("newpasswd", newPassword);

            // On success, any meminfo in the response replaces the cached member info. Only
            // URISyntaxException is caught, so other runtime exceptions reach the caller.
            result = ApiClient.execute(request);
            saveMemberInfo(result);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }

        return result;
    }

    /**
     * 用户空间信息
     */
    public static Result getStorageInfo() {
        Result result;

        try {
            // No parameters are added beyond module and action, and nothing from the result is
            // cached.
            ApiRequest request = new ApiRequest("mem", "getStorageInfo");
            result = ApiClient.execute(request);
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }

        return result;
    }
}
