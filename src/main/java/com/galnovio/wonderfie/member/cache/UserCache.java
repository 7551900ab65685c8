/*
 * Keeps a local table of other users' basic profile (number, name, photo, vip string, refresh
 * tick) and refreshes it from the server's mem/getUserInfo call. onInit creates the table and
 * seeds it with the logged-in member's name and photo. getUser reads one row. refreshUsers
 * compares each user's timestamp with the stored tick, fetches only the stale users in one
 * request, writes the returned rows, and then copies the cached values back into the caller's User
 * objects. The logged-in member is never read from or refreshed through the table; it comes from
 * MemberManager and User.currentUser().
 */
package com.galnovio.wonderfie.member.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.memory.MemoryHelper;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserCache extends DatabaseHelper {

    private static final String USER_TABLE = "user_mstr";

    private static final String USER_NBR = "user_nbr";      // 用户编号
    private static final String USER_NAME = "user_name";    // 用户名字
    private static final String USER_PHOTO = "user_photo";  // 用户头像
    private static final String USER_VIP = "user_vip";      // 用户vip
    /**
     * Stored tick that refreshUsers compares against User.getTimestamp to decide whether a cached
     * row is stale.
     */
    private static final String USER_TICK = "user_tick";    // 用户刷新数据的时间

    final Lock lock = new ReentrantLock();

    @Override
    protected void onInit() {
        // 版本历史:
        // 100 初始创建
        final int V100 = 100;

        // Loop trace: a table below 100 is created and stamped 100 on the first pass, the second
        // pass sets finish, and the third records 108 and exits. A table already at 100 to 107
        // gets 108 on its second pass, and one at 108 or more skips the loop.
        int version = getVersion(USER_TABLE);
        boolean finish = false;
        while (version < 108) {
            Log.verbose(getClass(), "version:" + version);
            // 升级结束,记录最新版本
            if (finish) {
                setVersion(108, USER_TABLE);
                break;
            }
            // 初始创建
            if (version < V100) {
                // user_nbr is the primary key, so the table holds at most one row per user; text
                // columns default to empty and the tick to 0.
                final String CREATE_USER_TABLE = "create table IF NOT EXISTS "
                        + USER_TABLE + "("
                        + USER_NBR + " varchar PRIMARY KEY,"
                        + USER_NAME + " varchar NOT NULL default '',"
                        + USER_PHOTO + " varchar NOT NULL default '',"
                        + USER_VIP + " varchar NOT NULL default '',"
                        + USER_TICK + " long NOT NULL default 0"
                        + ")";
                execute(CREATE_USER_TABLE);

                setVersion(V100, USER_TABLE);

                // Seeds the row of a member already logged in when the table is first created,
                // with an empty vip and tick 0.
                if (MemberManager.getInstance().isLoggedIn()) {
                    UserCache.saveUser(
                            MemberManager.getInstance().getUserNbr(),
                            MemberManager.getInstance().getMemberInfoValue("name"),
                            MemberManager.getInstance().getMemberInfoValue("photo"),
                            "",
                            0);
                }
                // Setting version to 100 makes the next pass take the else branch and end the
                // upgrade.
                version = V100;
            } else {
                finish = true;
            }
        }
        MemoryHelper.releaseMemory();
    }

    /**
     * 保存用户信息
     * @param usernbr
     * @param name
     * @param photo
     * @param vip
     */
    private static void saveUser(String usernbr, String name, String photo, String vip, long tick) {
        // Builds a full row from the five values and hands it to replace2 on the user table;
        // callers pass server fields or, during setup, the member's profile.
        ContentValues values = new ContentValues();
        values.put(UserCache.USER_NBR, usernbr);
        values.put(UserCache.USER_NAME, name);
        values.put(UserCache.USER_PHOTO, photo);
        values.put(UserCache.USER_VIP, vip);
        values.put(UserCache.USER_TICK, tick);
        replace2(USER_TABLE, values);
    }

    /**
     * 获取用户信息
     * @param userId
     * @return
     */
    public final User getUser(String userId) {
        User user = null;
        // The logged-in member is answered from User.currentUser() without touching the table, so
        // a table row for that number is never read here.
        if (MemberManager.getInstance().getUserNbr().equals(userId)) {
            user = User.currentUser();
        } else {
            // A null userId is sent to the query as the string "null" because of String.valueOf.
            Cursor cursor = query(USER_TABLE, "*", "user_nbr=?", new String[]{String.valueOf(userId)});
            if (cursor != null) {
                // Returns null when the user has no cached row; the primary key allows at most one
                // match.
                if (cursor.moveToFirst()) {
                    user = new User();
                    user.setUserId(cursor.getString(cursor.getColumnIndex(USER_NBR)));
                    user.setUserName(cursor.getString(cursor.getColumnIndex(USER_NAME)));
                    user.setPhoto(cursor.getString(cursor.getColumnIndex(USER_PHOTO)));
                    // The vip column is carried in the User's token field, here and in
                    // refreshUsers.
                    user.setToken(cursor.getString(cursor.getColumnIndex(USER_VIP)));
                    user.setTimestamp(cursor.getLong(cursor.getColumnIndex(USER_TICK)));
                }
                cursor.close();
            }
        }
        return user;
    }

    /**
     * Wraps the single user in a list, so a null user yields false: refreshUsers skips it and has
     * nothing to request.
     */
    public final boolean refreshUser(BaseActivity activity, User user) {
        List<User> list = new ArrayList<User>();
        list.add(user);
        return refreshUsers(activity, list);
    }

    /**
     * 刷新用户信息,请避免在主线程里面执行此方法
     * @param activity
     * @param users
     */
    public final boolean refreshUsers(BaseActivity activity, List<User> users) {
        boolean result = false;
        // An empty list returns false without touching the table or the network.
        if (users.size() == 0) {
            result = false;
        } else {
            try {
                String userNbr = "";
                // First pass collects a comma-separated list of user numbers to fetch, skipping
                // null users, empty ids and the logged-in member.
                for (int i = 0, len = users.size(); i < len; i++) {
                    User user = users.get(i);
                    if (user != null && !TextUtils.isEmpty(user.getUserId())) {
                        // 当前登录的用户直接从MemberManager取
                        if (!user.getUserId().equals(MemberManager.getInstance().getUserNbr())) {
                            boolean needUpdate = true;
                            if (user != null) {
                                // A user is stale unless a cached row exists whose tick is at
                                // least the user's timestamp. With a stored tick of 60, a
                                // timestamp of 50 or 60 is skipped and 70 is fetched; a user with
                                // no row is always fetched.
                                Cursor cursor = query(USER_TABLE, USER_TICK, "user_nbr=?", new String[]{user.getUserId()});
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        long ts = cursor.getLong(cursor.getColumnIndex(USER_TICK));
                                        if (user.getTimestamp() <= ts) {
                                            needUpdate = false;
                                        }
                                    }
                                    cursor.close();
                                }
                            }

                            if (needUpdate) {
                                // An id that appears twice in the list is appended twice.
                                userNbr += user.getUserId() + ",";
                            }
                        }
                    }
                }
                // If every user was skipped, no request is made and the method returns false.
                if (TextUtils.isEmpty(userNbr)) {
                    result = false;
                } else {
                    // Drops the trailing comma, turning "a,b," into "a,b".
                    userNbr = userNbr.substring(0, userNbr.length() - 1);
                    // The response is parsed right after execute returns, so execute must complete
                    // the request on this thread; beforeRequest and afterRequest bracket it only
                    // when an activity is given.
                    ApiRequest api = new ApiRequest("mem", "getUserInfo", false);
                    api.addParam("UserNbr", userNbr);
                    if (activity != null) {
                        activity.beforeRequest(api);
                    }
                    api.execute();
                    if (activity != null) {
                        activity.afterRequest(api);
                    }
                    if (!api.hasError()) {

                        // Expects a Rows array. A missing array or a malformed body throws and is
                        // caught below, returning false; rows saved before the failure stay
                        // written.
                        JSONObject json = new JSONObject(api.getResponse());
                        JSONArray jsonArray = json.getJSONArray("Rows");
                        for (int i = 0, len = jsonArray.length(); i < len; i++) {
                            JSONObject row = jsonArray.getJSONObject(i);
                            // Missing text fields become empty strings. Every row is written under
                            // its UserNbr, including rows for users that were not asked about.
                            String user_nbr = CommonUtils.optString(row, "UserNbr", "");
                            String user_name = CommonUtils.optString(row, "UserName", "");
                            String user_photo = CommonUtils.optString(row, "UserPhoto", "");
                            String user_vip = CommonUtils.optString(row, "UserVip", "");
                            long user_tick = CommonUtils.optLong(row, "UserTick");
                            UserCache.saveUser(user_nbr, user_name, user_photo, user_vip, user_tick);
                        }

                        // Second pass runs only after all rows are saved and copies each cached
                        // row back into the caller's User objects in place. Users the server did
                        // not return keep whatever the table held, and users with no row are left
                        // unchanged.
                        for (int i = 0, len = users.size(); i < len; i++) {
                            User user = users.get(i);
                            if (user == null || MemberManager.getInstance().getUserNbr().equals(user.getUserId())) {
                                continue;
                            }
                            Cursor cursor = query(USER_TABLE, "*", "user_nbr=?", new String[]{String.valueOf(user.getUserId())});
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    user.setUserId(cursor.getString(cursor.getColumnIndex(USER_NBR)));
                                    user.setUserName(cursor.getString(cursor.getColumnIndex(USER_NAME)));
                                    user.setPhoto(cursor.getString(cursor.getColumnIndex(USER_PHOTO)));
                                    user.setToken(cursor.getString(cursor.getColumnIndex(USER_VIP)));
                                    user.setTimestamp(cursor.getLong(cursor.getColumnIndex(USER_TICK)));
                                }
                                cursor.close();
                            }
                        }
                        // true means the request succeeded and the objects were synced, not that
                        // the server returned every requested user.
                        result = true;
                    }
                }


            } catch (Exception e) {
                // Any exception, from the request or from JSON parsing, is printed and turned into
                // false.
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }
    /**
     * Only delegates to refreshUsers, so it fetches and stores server data rather than writing the
     * given objects' fields.
     */
    public final boolean saveUsers(BaseActivity activity, List<User> users) { return refreshUsers(activity, users); }
}
