/*
 * Mirrors the signed-in member's own follow list in the myfollow_mstr table, with each row keyed
 * by the server's FollowSeq. addFollow and removeFollow send a request and wait for it. On a
 * RetCode of 1 they update the table, adjust counts in UserCountCache and record a local change
 * time. syncFollowPages downloads the full list in pages. It stores the page, tick and finished
 * flag per member in SharedPreferences "data", so an interrupted run resumes at the saved page.
 * isFollowing and listNbrs read only rows whose owner is the current user's number.
 */
package com.galnovio.wonderfie.member.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.runtime.DatabaseManager;
import com.galnovio.wonderfie.util.CommonUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MyFollowCache extends DatabaseHelper {

    /**
     * Brings the table to version 108. A stored version below 100 creates the table and records
     * 100. The next pass clears b, and the pass after that records 108 and exits.
     */
    @Override
    protected void onInit() {
        boolean b = true;

        int version = getVersion("myfollow_mstr");

        // Create the table when missing, then record the current version
        while (version < 108) {
            Log.verbose(getClass(), "version:" + version);
            if (!b) {
                setVersion(108, "myfollow_mstr");
                break;
            }

            if (version < 100) {
                execute(new StringBuffer()
                        .append("create table IF NOT EXISTS myfollow_mstr(")
                        .append("myfollow_seq int PRIMARY KEY,")
                        .append("myfollow_mem_seq varchar NOT NULL default '',")
                        .append("myfollow_nbr varchar NOT NULL default '',")
                        .append("myfollow_added int NOT NULL default 0")
                        .append(")")
                        .toString()
                );
                setVersion(100, "myfollow_mstr");
                version = 100;
                b = true;
                continue;
            }
            b = false;
        }
        DatabaseManager.releaseMemory();
    }

    /**
     * Counts matching rows for the current user. It returns false when the cursor is null or
     * empty.
     */
    public boolean isFollowing(String userNbr) {
        boolean result = false;
        Cursor cursor = query("myfollow_mstr", "count(*)",
                "myfollow_mem_seq=? and myfollow_nbr=?",
                new String[]{MemberManager.getInstance().getUserNbr(), userNbr});
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0) > 0;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Builds "select myfollow_nbr from myfollow_mstr where 1=1 and myfollow_mem_seq=? order by
     * myfollow_added desc". The "1=1" lets each optional clause be appended with " and ". The
     * result is newest first and is empty when nothing is stored.
     */
    public ArrayList<String> listNbrs() {
        ArrayList<String> result = new ArrayList<String>();

        String where = "myfollow_mem_seq=?";
        String[] args = {MemberManager.getInstance().getUserNbr()};
        String orderBy = "myfollow_added desc";
        String columns = "myfollow_nbr";

        StringBuffer sql = new StringBuffer();
        sql.append("select ").append(columns);
        sql.append(" from ").append("myfollow_mstr");
        sql.append(" where 1=1");
        if (!TextUtils.isEmpty(where)) {
            sql.append(" and ").append(where);
        }
        if (!TextUtils.isEmpty(orderBy)) {
            sql.append(" order by ").append(orderBy);
        }

        Log.warn(getClass(), sql.toString());

        DatabaseManager instance = DatabaseManager.getInstance();
        SQLiteDatabase db = instance.getDatabase();
        // Runs the raw query on the shared database from DatabaseManager, with the current user's
        // number bound to the single placeholder.
        Cursor cursor = db.rawQuery(sql.toString(), args);
        if (null == cursor) {
            return result;
        }
        if (cursor.moveToFirst()) {
            do {
                result.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return result;
    }

    /**
     * Looks up the stored FollowSeq for followingNbr and asks the server to delete it. If no row
     * is found, followSeq stays 0 and is sent as 0. It returns true only when the server answers
     * with a RetCode of 1.
     */
    public boolean removeFollow(BaseActivity activity, String followingNbr) {
        boolean result = false;
        Cursor cursor = query("myfollow_mstr", "myfollow_seq", "myfollow_mem_seq=? and myfollow_nbr=?",
                new String[]{
                        MemberManager.getInstance().getUserNbr(),
                        followingNbr,
                });
        int followSeq = 0;
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                followSeq = cursor.getInt(0);
            }
            cursor.close();
        }
        try {
            ApiRequest apiRequest = new ApiRequest("follow", "delFollow", true);
            apiRequest.addParam("FollowSeq", String.valueOf(followSeq));
            // The request is registered with the activity only while send runs, and removed once
            // send returns.
            if (null != activity) {
                activity.addCleanable(apiRequest);
            }
            apiRequest.send();
            if (null != activity) {
                activity.removeCleanable(apiRequest);
            }
            // A failed request, or a user who is no longer logged in, returns false and leaves the
            // table and counts unchanged.
            if (apiRequest.hasError() || !MemberManager.getInstance().isLoggedIn()) {
                return result;
            }
            try {
                JSONObject data = null;
                data = new JSONObject(apiRequest.getResponse());

                int retCode = data.getInt("RetCode");
                if (retCode == 1) {
                    removeMyFollow(followSeq);
                    result = true;

                    // Lowers the followed user's follower count and the current user's following
                    // count by 1 each.
                    UserCountCache userCountCache = new UserCountCache();
                    userCountCache.addFollowerCount(followingNbr, -1);
                    userCountCache.addFollowingCount(MemberManager.getInstance().getUserNbr(), -1);

                    saveLocalTick();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void removeMyFollow(int followSeq) {
        delete2("myfollow_mstr", "myfollow_mem_seq=? and myfollow_seq=?",
                new String[]{
                        MemberManager.getInstance().getUserNbr(),
                        String.valueOf(followSeq),
                });
    }

    /**
     * Asks the server to follow memberNbr and, on success, stores the new follow locally. It
     * returns false on request errors, on logout, on any RetCode other than 1, or when no positive
     * FollowSeq comes back.
     */
    public static boolean addFollow(BaseActivity activity, String memberNbr) {
        boolean result = false;
        try {
            ApiRequest apiRequest = new ApiRequest("follow", "addFollow", true);
            apiRequest.addParam("UserNbr", memberNbr);
            if (null != activity) {
                activity.addCleanable(apiRequest);
            }
            apiRequest.send();
            if (null != activity) {
                activity.removeCleanable(apiRequest);
            }
            if (apiRequest.hasError() || !MemberManager.getInstance().isLoggedIn()) {
                return result;
            }
            try {
                JSONObject data = null;
                data = new JSONObject(apiRequest.getResponse());

                int retCode = data.getInt("RetCode");
                if (retCode == 1) {
                    int followSeq = CommonUtils.optInt(data, "FollowSeq", 0);
                    // Without a positive FollowSeq there is no key for the row, so nothing is
                    // saved and the result stays false even though RetCode was 1.
                    if (followSeq > 0) {
                        // The added time is stored in whole seconds, matching the "added" values
                        // that syncFollowPages stores.
                        saveMyFollow(followSeq, memberNbr, (int) (System.currentTimeMillis() / 1000));

                        result = true;

                        UserCountCache userCountCache = new UserCountCache();
                        userCountCache.addFollowerCount(memberNbr, 1);
                        userCountCache.addFollowingCount(MemberManager.getInstance().getUserNbr(), 1);

                        saveLocalTick();
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes one row for the current user, keyed on followSeq, through replace2.
     */
    private static void saveMyFollow(int followSeq, String memberNbr, int added) {
        ContentValues values = new ContentValues();
        values.put("myfollow_seq", followSeq);
        values.put("myfollow_mem_seq", MemberManager.getInstance().getUserNbr());
        values.put("myfollow_nbr", memberNbr);
        values.put("myfollow_added", added);
        replace2("myfollow_mstr", values);
    }

    /**
     * Reads the per-member flag that syncFollowPages sets when the server reports the last page.
     * It defaults to false.
     */
    public static boolean isFinishSynced() {
        Context context = WFApp.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        boolean finish = sharedPreferences.getBoolean("myfollow_finish_" + MemberManager.getInstance().getUserNbr(), false);
        return finish;
    }

    /**
     * Clears the finished flag, then requests pages of 100 starting at the saved page and tick.
     * Suppose the saved page is 2 and the server answers IsFinish 0 and then 1. Page 2 is stored
     * and the saved page becomes 3. Page 3 finishes the run: the flag and tick are saved, the page
     * resets to 0, and the method returns true. An error or a logout ends the loop early with
     * false.
     */
    public static boolean syncFollowPages() {
        boolean result = false;
        Context context = WFApp.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putBoolean("myfollow_finish_" + MemberManager.getInstance().getUserNbr(), false).commit();

        int page = sharedPreferences.getInt("myfollow_page_" + MemberManager.getInstance().getUserNbr(), 0);
        int tick = sharedPreferences.getInt("myfollow_tick_" + MemberManager.getInstance().getUserNbr(), 0);

        boolean finished = false;
        do {
            try {
                ApiRequest apiRequest = new ApiRequest("follow", "myFollowList", true);
                apiRequest.addParam("_page", String.valueOf(page));
                apiRequest.addParam("_pageSize", "100");
                apiRequest.addParam("_lastTick", String.valueOf(tick));
                apiRequest.send();
                if (apiRequest.hasError() || !MemberManager.getInstance().isLoggedIn()) {
                    // A request error ends this run; the saved page lets the next run resume
                    // there.
                    break;
                }
                try {
                    JSONObject data = null;
                    data = new JSONObject(apiRequest.getResponse());

                    int retCode = data.getInt("RetCode");
                    if (retCode != 1) {
                        break;
                    }

                    finished = CommonUtils.optInt(data, "IsFinish", 0) == 1;
                    // The tick from every response is sent with the next request, but it is
                    // written to preferences only when the run finishes.
                    tick = CommonUtils.optInt(data, "Tick", 0);

                    // Rows the server reports as deleted are removed by FollowSeq before the
                    // page's new rows are written.
                    JSONArray deletedList = CommonUtils.optJSONArray(data, "Deleted");
                    int size = deletedList.length();
                    for (int i = 0; i < size; i++) {
                        removeMyFollow(deletedList.getInt(i));
                    }

                    JSONArray rows = CommonUtils.optJSONArray(data, "Data");
                    size = rows.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject row = rows.getJSONObject(i);
                        if (null != row) {
                            // Rows go through saveMyFollow, so a FollowSeq already stored is
                            // written again under the same key.
                            saveMyFollow(
                                    CommonUtils.optInt(row, "FollowSeq", 0),
                                    CommonUtils.optString(row, "UserNbr", ""),
                                    CommonUtils.optInt(row, "added", 0)
                            );
                        }
                    }

                    e = sharedPreferences.edit();
                    if (finished) {
                        e.putBoolean("myfollow_finish_" + MemberManager.getInstance().getUserNbr(), true);
                        e.putInt("myfollow_tick_" + MemberManager.getInstance().getUserNbr(), tick).commit();
                        result = true;
                        page = 0;
                    } else {
                        // The page counter is reset after finishing, so later syncs start from
                        // page 0 and pass the saved tick.
                        ++page;
                    }
                    // The page counter is saved after every page, so a run cut short by an error
                    // resumes at the next unread page.
                    e.putInt("myfollow_page_" + MemberManager.getInstance().getUserNbr(), page);
                    e.commit();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    break;
                }
            } catch (URISyntaxException e1) {
                e1.printStackTrace();
                break;
            }
        } while (!finished && MemberManager.getInstance().isLoggedIn());
        return result;
    }

    /**
     * Returns the wall-clock time in milliseconds of the last successful local add or remove, or 0
     * if none has happened yet.
     */
    public static long getLocalTick() {
        Context context = WFApp.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences("myFollow", Context.MODE_PRIVATE);
        long localTick = sharedPreferences.getLong("localTick", 0);
        return localTick;
    }

    /**
     * Saved after each successful addFollow or removeFollow, in a separate "myFollow" preferences
     * file that is not tied to a member.
     */
    private static void saveLocalTick() {
        WFApp.getInstance().getSharedPreferences("myFollow", Context.MODE_PRIVATE)
                .edit().putLong("localTick", System.currentTimeMillis()).commit();

    }
}
