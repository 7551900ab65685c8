/*
 * Caches per-user counts (following, followers, likes, albums and a refresh tick) in a local table
 * keyed by user number, with each count held in one of the Counters value fields. refreshUserCount
 * loads memCount data through CacheLoader and writes a row only when the result did not come from
 * cache. getUserCount reads a row back, and the add methods each do a read-modify-write on a
 * single counter. Every write goes through saveUserCount, so the field-to-column mapping must
 * match in saveUserCount, getUserCount and refreshUserCount.
 */
package com.galnovio.wonderfie.member.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.CacheLoader;
import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.object.Counters;
import com.galnovio.wonderfie.memory.MemoryHelper;

import java.util.HashMap;
import java.util.Map;

public final class UserCountCache extends DatabaseHelper {

    private static final String USERCOUNT_TABLE = "usercnt_mstr";

    private static final String USERCOUNT_MEM_SEQ = "usercnt_mem_seq";      // 用户编号
    private static final String USERCOUNT_FOLLOWING = "usercnt_following";  // 用户关注的人数
    private static final String USERCOUNT_FOLLOWER = "usercnt_follower";    // 用户的Follower数
    private static final String USERCOUNT_LIKE = "usercnt_like";            // 用户的喜爱数
    private static final String USERCOUNT_ALBUM = "usercnt_album";          // 用户的Album数
    private static final String USERCOUNT_TICK = "usercnt_tick";            // 用户刷新时间

    @Override
    protected void onInit() {
        // 版本历史:
        // 100 初始创建
        final int V100 = 100;

        // Same upgrade loop as the user table: below 100 the table is created and stamped 100, the
        // next pass sets finish, and the one after records 108. No row is seeded here.
        int version = getVersion(USERCOUNT_TABLE);
        boolean finish = false;
        while (version < 108) {
            Log.verbose(getClass(), "version:" + version);
            // 升级结束,记录最新版本
            if (finish) {
                setVersion(108, USERCOUNT_TABLE);
                break;
            }
            // 初始创建
            if (version < V100) {
                // usercnt_mem_seq is the primary key, so each user has at most one count row;
                // every count defaults to 0.
                final String CREATE_USERCOUNT_TABLE = "create table IF NOT EXISTS "
                        + USERCOUNT_TABLE + "("
                        + USERCOUNT_MEM_SEQ + " varchar PRIMARY KEY,"
                        + USERCOUNT_FOLLOWING + " int NOT NULL default 0,"
                        + USERCOUNT_FOLLOWER + " int NOT NULL default 0,"
                        + USERCOUNT_LIKE + " int NOT NULL default 0,"
                        + USERCOUNT_ALBUM + " int NOT NULL default 0,"
                        + USERCOUNT_TICK + " int NOT NULL default 0"
                        + ")";
                execute(CREATE_USERCOUNT_TABLE);

                setVersion(V100, USERCOUNT_TABLE);
                version = V100;
            } else {
                finish = true;
            }
        }
        MemoryHelper.releaseMemory();
    }

    /**
     * 保存用户数
     * @param usernbr
     * @param count
     */
    private static void saveUserCount(String usernbr, Counters count) {
        // Column mapping shared by every reader and writer: album in endValue, follower in
        // maxValue, following in minValue, like in startValue, and tick in stepValue.
        ContentValues values = new ContentValues();
        values.put(UserCountCache.USERCOUNT_MEM_SEQ, usernbr);
        values.put(UserCountCache.USERCOUNT_ALBUM, count.getEndValue());
        values.put(UserCountCache.USERCOUNT_FOLLOWER, count.getMaxValue());
        values.put(UserCountCache.USERCOUNT_FOLLOWING, count.getMinValue());
        values.put(UserCountCache.USERCOUNT_LIKE, count.getStartValue());
        values.put(UserCountCache.USERCOUNT_TICK, count.getStepValue());
        replace2(USERCOUNT_TABLE, values);
    }

    /**
     * 获取用户数
     * @param usernbr
     * @return
     */
    public Counters getUserCount(String usernbr) {
        // Returns null when no row exists for usernbr, which makes every add method a no-op for
        // that user.
        Counters count = null;
        Cursor cursor = query(USERCOUNT_TABLE, "*", "usercnt_mem_seq=?", new String[]{usernbr});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = new Counters();
                count.setEndValue(cursor.getInt(cursor.getColumnIndex(USERCOUNT_ALBUM)));
                count.setMaxValue(cursor.getInt(cursor.getColumnIndex(USERCOUNT_FOLLOWER)));
                count.setMinValue(cursor.getInt(cursor.getColumnIndex(USERCOUNT_FOLLOWING)));
                count.setStartValue(cursor.getInt(cursor.getColumnIndex(USERCOUNT_LIKE)));
                count.setStepValue(cursor.getInt(cursor.getColumnIndex(USERCOUNT_TICK)));
            }
            cursor.close();
        }
        return count;
    }

    /**
     * 刷新用户数
     * @param userNbr
     */
    public static boolean refreshUserCount(BaseActivity activity, String userNbr) {
        boolean result = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("UserNbr", userNbr);
        CacheResult r = CacheLoader.loadCacheWithParams(activity, true, "memCount", "wfmember", params);
        // A null or unusable result returns false and leaves the table as it is.
        if (r == null || !r.isUsable()) {
            result = false;
        } else if (r.getStatus() != CacheResult.Status.useCache) {
            Counters count = new Counters();
            count.setEndValue(r.getIntValue("AlbumCnt"));
            count.setMaxValue(r.getIntValue("FollowerCnt"));
            count.setMinValue(r.getIntValue("FollowingCnt"));
            count.setStartValue(r.getIntValue("LikeCnt"));
            count.setStepValue(r.getIntValue("UserTick"));

            saveUserCount(userNbr, count);
        }

        return result;
    }

    /**
     * 添加专辑数
     * @param usernbr
     * @param count
     */
    public void addAlbumCount(String usernbr, int count) {
        // Adds count to the cached album total, so a negative count lowers it: 5 albums plus 2
        // stores 7. Without a cached row nothing is written.
        Counters c = getUserCount(usernbr);
        if (c != null) {
            c.setEndValue(c.getEndValue() + count);
            saveUserCount(usernbr, c);
        }
    }
    /**
     * Only delegates to addAlbumCount; no other counter is adjusted.
     */
    public void adjustCount(String usernbr, int count) { addAlbumCount(usernbr, count); }

    /**
     * 添加喜欢数
     * @param usernbr
     * @param count
     */
    public void addLikeCount(String usernbr, int count) {
        // Same read-modify-write on the like count held in startValue: 10 likes with count -1
        // stores 9.
        Counters c = getUserCount(usernbr);
        if (c != null) {
            c.setStartValue(c.getStartValue() + count);
            saveUserCount(usernbr, c);
        }
    }

    /**
     * 添加粉丝数
     * @param usernbr
     * @param count
     */
    public void addFollowerCount(String usernbr, int count) {
        // The follower count lives in maxValue and is unchanged when the user has no cached row.
        Counters c = getUserCount(usernbr);
        if (c != null) {
            c.setMaxValue(c.getMaxValue() + count);
            saveUserCount(usernbr, c);
        }
    }

    /**
     * 添加以关注数
     * @param usernbr
     * @param count
     */
    public void addFollowingCount(String usernbr, int count) {
        // The following count lives in minValue; a row is written back only if one already
        // existed.
        Counters c = getUserCount(usernbr);
        if (c != null) {
            c.setMinValue(c.getMinValue() + count);
            saveUserCount(usernbr, c);
        }
    }
}
