/*
 * Caches plugin list and detail data in the app's SQLite database, scoped by an entity id and
 * tagged with the current member id. A list request is a row in cp_list_request_mstr, and
 * cp_list_requestd_det links it to its items with a list order. Items sit either in the shared
 * cp_list_cache table as JSON text or, when saveDict has stored a column dictionary for the plugin
 * and cache type, in a per-type table that ensureCacheTable creates on demand. Detail entries live
 * in cp_detail_cache and refresh notices in cp_inform. Expiry is stored as epoch seconds, with
 * short lifetimes flagged temporary so purgeExpiredTemporary can delete them later, while
 * pruneOrphanCache removes items that no request links. Every statement runs under one reentrant
 * lock per instance, and getInstance hands out one instance per entity id.
 */
package com.galnovio.wonderfie.cache;

import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.runtime.DatabaseHelper;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PluginDataCache {
    /**
     * EXPIRE_COLUMN names the column from which isDetailExpired and isListExpired read the
     * epoch-second deadline.
     */
    public static String KEY_COLUMN = "key";
    public static String DATA_COLUMN = "data";
    public static String TICK_COLUMN = "tick";
    public static String EXPIRE_COLUMN = "expire";
    private static PluginDataCache instance = null;
    /**
     * Holds one cache per entity id, created lazily by getInstance and returned again on later
     * calls with the same id.
     */
    private static Map<Integer, PluginDataCache> instances = null;
    /**
     * Static, so every instance reads the same value in all of its entity-scoped SQL; the
     * constructor assigns it the value that getInstance has just read from it.
     */
    private static int entityId = 0;
    /**
     * Every database statement in this class runs while this per-instance lock is held. The
     * private helpers that take no lock are only called from methods that already hold it, and
     * reentrancy lets getDictValue lock again inside them.
     */
    final Lock lock = new ReentrantLock();

    /**
     * Writes the shared static entity id rather than a per-instance field, so the value applies to
     * every instance.
     */
    private PluginDataCache(int entityId) {
        super();
        PluginDataCache.entityId = entityId;
    }

    /**
     * Maps a lifetime in seconds to the temporaryYn flag: under 600 seconds gives 1, so 300 yields
     * 1 while 600 yields 0. purgeExpiredTemporary only removes list requests flagged 1.
     */
    private static int checkTick(long tick) {
        return (tick < 10 * 60) ? 1 : 0;// 不足10min，临时缓存
    }

    /**
     * Writes one list item into a dictionary-defined table and returns the item's key, which
     * saveListCache stores as cache_seq. The param's "data" is a JSON array string whose values
     * are bound in the same order as the dictionary entries, and element 0 of each entry is the
     * column name. For dictionary [["title",..],["count",..]] and key 5 the statement reads
     * replace into <table> (entityId,memberId,key,title,count,tick) values
     * (<entity>,'<member>',5,?,?,<tick>), with the two array values bound.
     */
    private int saveRows(JSONObject param, JSONArray dicts, long tick, String cacheTable) {
        int key = CommonUtils.optInt(param, "key", 0);
        try {
            String data = CommonUtils.optString(param, "data", "");
            StringBuffer sqlColumn = new StringBuffer();
            sqlColumn.append(String.format("replace into %1$s (entityId,memberId,key,", cacheTable));
            StringBuffer sqlValue = new StringBuffer();
            // Entity id, member id and key go into the SQL text directly; only the dictionary
            // columns use placeholders.
            sqlValue.append(String.format(" values (%1$d,'%2$s',%3$d,", entityId, currentMemberId(), key));
            JSONArray values = new JSONArray(data);// 数组数据
            Object[] bindArgs = new Object[dicts.length()];
            for (int j = 0; j < bindArgs.length; j++) {
                // 列
                JSONArray jsonColumn = dicts.getJSONArray(j);
                String column = (String) jsonColumn.get(0) + ",";
                sqlColumn.append(column);

                sqlValue.append("?,");
                // values.get throws when the data array is shorter than the dictionary. The catch
                // below then skips the write, but the key is still returned.
                bindArgs[j] = values.get(j);
            }
            sqlColumn.append("tick)");
            sqlValue.append(tick + ")");
            sqlColumn.append(sqlValue);
            Log.verbose(getClass(), sqlColumn.toString());
            // The table's primary key is (entityId,key), so replace overwrites an item already
            // stored under the same key.
            DatabaseHelper.getInstance().getDatabase().execSQL(sqlColumn.toString(), bindArgs);// 插入一条数据
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Looks up the cache for the current static entity id and creates and registers one when it is
     * missing. Repeated calls with an unchanged id therefore return the same object and share its
     * lock.
     */
    public static PluginDataCache getInstance() {
        int entityId = PluginDataCache.entityId;
        if (instance == null) {
            instance = new PluginDataCache(entityId);
        }
        if (PluginDataCache.instances == null) {
            PluginDataCache.instances = new HashMap<Integer, PluginDataCache>();
        }
        PluginDataCache cache = PluginDataCache.instances.get(entityId);
        if (cache == null) {
            cache = new PluginDataCache(entityId);
            if (PluginDataCache.instances == null) {
                PluginDataCache.instances = new HashMap<Integer, PluginDataCache>();
            }
            PluginDataCache.instances.put(entityId, cache);
        }
        return cache;
    }

    /**
     * Sets the deadline of every row in tableName that has the given request id to now plus
     * expireSeconds, and recomputes temporaryYn. tableName is spliced into the SQL, and callers
     * pass fixed table names.
     */
    private void updateExpireByRequest(String tableName, long expireSeconds, String uniqueRequest) {
        lock.lock();
        int tick = 0;
        tick = checkTick(expireSeconds);
        long expire = expireTime(expireSeconds);
        try {
            String sql = "update " + tableName + " set expire=" + expire + ",temporaryYn=" + tick
                    + " where uniqueRequest=?";
            DatabaseHelper.getInstance().getDatabase().execSQL(sql, new Object[] {
                    String.valueOf(uniqueRequest)
            });// 更新
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs sql over a dictionary-defined table and appends one map per row to rows. "data" holds
     * the row's dictionary columns as strings in dictionary order, and "key" holds the integer
     * key.
     */
    private void queryCacheRows(String sql, String plugin, String cacheType,
                                List<Map<String, Object>> rows) throws JSONException {
        JSONArray dicts = getDictArray(plugin, cacheType);
        List<String> columns = new ArrayList<String>();// 列
        // No bindings are passed, so sql must already be complete text.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    List<Object> linData = new ArrayList<Object>();// 记录对应列表
                    for (int i = 0; i < dicts.length(); i++) {
                        String string = cursor.getString(cursor.getColumnIndex(dicts
                                .getJSONArray(i).get(0).toString()));
                        linData.add(string);
                    }
                    // The key column comes from the fixed layout created by ensureCacheTable, not
                    // from the dictionary.
                    int key = cursor.getInt(cursor.getColumnIndex("key"));
                    Map<String, Object> listRows = new HashMap<String, Object>();
                    listRows.put("data", linData);
                    listRows.put("key", key);
                    rows.add(listRows);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Converts a lifetime into an absolute deadline in epoch seconds: with now at 1,000,000 and
     * 300 seconds it returns 1,000,300. A lifetime of 0 gives now, which isExpired already treats
     * as expired.
     */
    private static long expireTime(long expireSeconds) {
        long now = (System.currentTimeMillis() / 1000);
        long expireTime = now + expireSeconds;// 失效时间
        return expireTime;
    }

    /**
     * A deadline equal to the current second counts as expired.
     */
    private static boolean isExpired(long timeout) {
        long now = (System.currentTimeMillis() / 1000);
        return timeout <= now;
    }

    /**
     * Supplies the member id written with each cached row. An empty user number becomes "0", so
     * rows saved without a member share that id.
     */
    private static String currentMemberId() {
        String memberId = MemberManager.getInstance().getUserNbr();
        if (!memberId.equals("")) {
            return memberId;
        }
        return "0";
    }

    /**
     * Marks all rows of tableName for this entity, plugin and cache type as expired now.
     * checkTick(0) yields 1 and expireTime(0) yields the current second, so isExpired is true at
     * once, and list requests flagged this way become candidates for purgeExpiredTemporary.
     */
    private void updateExpireByEntity(String tableName, String plugin, String cacheType) {
        lock.lock();
        int tick = 0;
        tick = checkTick(tick);
        long expire = expireTime(0);
        try {
            String sql = "update " + tableName + " set expire=" + expire + ",temporaryYn=" + tick
                    + " where entityId=" + entityId + " and plugin=? and cacheType=?";
            DatabaseHelper.getInstance().getDatabase().execSQL(sql, new Object[] {
                    String.valueOf(plugin), String.valueOf(cacheType)
            });// 更新
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads one column of the first matching cp_detail_cache row as a string. It returns "" when
     * nothing matches or the query fails, for example on an unknown column, since column is
     * spliced into the SQL.
     */
    private String selectDetailValue(String column, String uniqueRequest) {
        lock.lock();
        String value = "";
        try {
            String whereClause = null;
            String[] selectionArgs = null;
            // Without a request id, the lookup falls back to this entity's row with key 0, where
            // concatenating null writes the text 'null' into the plugin and cacheType comparisons.
            if (null != uniqueRequest) {
                // 获取一个取消息的缓存
                whereClause = "select " + column + " from cp_detail_cache where uniqueRequest=?";
                selectionArgs = new String[] {
                        uniqueRequest
                };
            } else {
                // 获取一个详情的缓存
                whereClause = "select " + column + " from cp_detail_cache where entityId="
                        + entityId
                        + " and plugin="
                        + "'" + null + "'" + " and cacheType=" + "'" + null + "'"
                        + " and key=" + 0;
            }
            Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(whereClause, selectionArgs);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(cursor.getColumnIndex(column));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return value;
    }

    /**
     * Builds a comma-separated list of count question marks for an IN clause: 3 gives "?,?,?" and
     * 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Concatenates bind values in the order before, ids, after, which must match the order of
     * their placeholders in the SQL. deleteListCacheKeys relies on this when the request id
     * precedes the IN list and plugin and cache type follow it.
     */
    private static Object[] joinArgs(Object[] before, String[] ids, Object[] after) {
        List<Object> args = new ArrayList<Object>();
        for (Object arg : before) {
            args.add(arg);
        }
        for (String id : ids) {
            args.add(id);
        }
        for (Object arg : after) {
            args.add(arg);
        }
        return args.toArray();
    }

    /**
     * Names a dictionary-defined table as cache_ plus the second argument, an underscore and the
     * first: ("top", "news") gives cache_news_top. The parts are spliced into SQL unquoted.
     */
    private static String buildTableName(String cacheType, String plugin) {
        return "cache_" + plugin + "_" + cacheType;
    }

    /**
     * Returns the dictionary-defined table for this plugin and cache type, creating it first if
     * absent. It returns null when no dictionary is stored, which tells callers to use the shared
     * cp_list_cache table. A new table gets fixed columns entityId, key, memberId, last_update and
     * tick. It then gets one column per dictionary entry, named by element 0 and typed int when
     * element 2 equals "int" ignoring case, else vachar. An existing table is reused as it is.
     */
    private String ensureCacheTable(String cacheType, String plugin) {
        String cacheTable = buildTableName(cacheType, plugin);
        JSONArray dicts = getDictArray(cacheType, plugin);
        if (dicts == null) {
            cacheTable = null;
        } else {
            if (!DatabaseHelper.hasTable(DatabaseHelper.getInstance().getDatabase(), cacheTable)) {
                StringBuffer sqlString = new StringBuffer();
                sqlString
                        .append(String
                                .format("create table %1$s (entityId int not null default 0,key int not null default 0,memberId vachar default null,last_update timestamp not null default (datetime('now', 'localtime')),tick int not null default 0,",
                                        cacheTable));
                String name = "";
                String value = "";
                for (int j = 0; j < dicts.length(); j++) {
                    try {
                        JSONArray json = dicts.getJSONArray(j);
                        name = json.get(0).toString();
                        value = json.get(2).toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    sqlString
                            .append(String
                                    .format(" %1$s %2$s default null, ", name,
                                            "int".equalsIgnoreCase(value) ? "int" : "vachar"));
                }
                // This primary key lets saveRows use replace to overwrite an item by key.
                sqlString.append(" primary key(entityId,key))");
                Log.verbose(getClass(), sqlString.toString());
                DatabaseHelper.getInstance().getDatabase().execSQL(sqlString.toString());
            }
        }
        return cacheTable;
    }

    /**
     * Reads one column of the cp_dict row for this entity, plugin and cache type, returning ""
     * when there is none. A null plugin or cache type is bound as the text "null" through
     * String.valueOf. column is spliced into the SQL, so it must be a real column name such as
     * data.
     */
    public final String getDictValue(String column, String cacheType, String plugin) {
        lock.lock();
        String value = "";
        try {
            String whereClause = "select " + column + " from cp_dict where entityId=" + entityId
                    + " and plugin=? and cacheType=?";
            Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(whereClause, new String[] {
                    String.valueOf(plugin), String.valueOf(cacheType)
            });
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(cursor.getColumnIndex(column));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return value;
    }

    /**
     * 更新 缓存有效期
     * 
     * @param timeout
     * @param uniqueRequest
     */
    public final void expireListRequest(long timeout, String uniqueRequest) {
        updateExpireByRequest("cp_list_request_mstr", timeout, uniqueRequest);
    }

    /**
     * 列表请求缓存立即失效
     * 
     * @param plugin 插件名称
     * @param cacheType 缓存类型
     */
    public final void expireListByPlugin(String plugin, String cacheType) {
        updateExpireByEntity("cp_list_request_mstr", plugin, cacheType);// 当前插件的request缓存全部失效
    }

    /**
     * Stores one detail entry with its deadline and temporary flag computed from expireSeconds.
     * Whether replace overwrites an earlier entry depends on the unique constraints of
     * cp_detail_cache.
     */
    public final void saveDetailCache(String uniqueRequest, String plugin, String cacheType,
                        int key, String data, long expireSeconds, long tick) {
        lock.lock();
        int temporaryYn = checkTick(expireSeconds);
        long expire = expireTime(expireSeconds);
        try {
            Object[] bindArgs = new Object[] {
                    uniqueRequest, entityId, currentMemberId(), plugin, cacheType, key, data,
                    expire, tick, temporaryYn
            };
            DatabaseHelper
                    .getInstance()
                    .getDatabase()
                    .execSQL(
                            "replace into cp_detail_cache (uniqueRequest,entityId,memberId,plugin,cacheType,key,data,expire,tick,temporaryYn) values(?,?,?,?,?,?,?,?,?,?)",
                            bindArgs);// 插入一条数据
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 删除数据
     * 
     * @param dataIds 要删除的数据，格式：ids = (7,8,9)
     * @param uniqueRequest 同步删除指定请求里面的关联数据
     * @param cacheType
     * @param plugin 用于查询数据
     */
    public final void deleteListCacheKeys(String dataIds, String uniqueRequest, String cacheType, String plugin) {
        lock.lock();
        try {
            // This call may create the table, and its result decides which of the two delete paths
            // below runs.
            String cacheTable = ensureCacheTable(cacheType, plugin);
            // Strips the surrounding characters: "(7,8,9)" becomes "(7,8,9" and then "7,8,9",
            // which splits and trims into the ids 7, 8 and 9. An empty string throws here, and the
            // catch ends the call without deleting.
            dataIds = dataIds.substring(0, dataIds.length() - 1);
            String cacheIds = dataIds.substring(1);
            String[] idArgs = cacheIds.split(",");
            for (int i = 0; i < idArgs.length; i++) {
                idArgs[i] = idArgs[i].trim();
            }
            String inList = placeholders(idArgs.length);
            if (!TextUtils.isEmpty(cacheTable)) {
                // 删除detail表关联
                String sql = String
                        .format("delete from cp_list_requestd_det where request_seq="
                                + "(select req from cp_list_request_mstr where uniqueRequest=?) and cache_seq in (%1$s)",
                                inList);
                // Links are removed before the item rows, and both statements bind the same id
                // strings through the placeholders built above.
                DatabaseHelper.getInstance().getDatabase().execSQL(sql, joinArgs(new Object[] {
                        String.valueOf(uniqueRequest)
                }, idArgs, new Object[0]));
                sql = String.format("delete from %1$s where entityId=%2$d and key in (%3$s) ",
                        cacheTable, entityId, inList);
                DatabaseHelper.getInstance().getDatabase().execSQL(sql, joinArgs(new Object[0], idArgs, new Object[0]));
            } else {
                String sql = String
                        .format("delete from cp_list_requestd_det where request_seq="
                                + "(select req from cp_list_request_mstr where uniqueRequest=?) and cache_seq in (select seq from cp_list_cache where entityId=%1$d and plugin=?"
                                + " and cacheType=? and key in (%2$s))",
                                entityId, inList);
                // In the shared-table path the link delete maps keys to seq through cp_list_cache.
                // It must therefore run before the cp_list_cache rows are deleted below.
                DatabaseHelper.getInstance().getDatabase().execSQL(sql, joinArgs(new Object[] {
                        String.valueOf(uniqueRequest), String.valueOf(plugin), String.valueOf(cacheType)
                }, idArgs, new Object[0]));

                sql = String
                        .format("delete from cp_list_cache where entityId=%1$d and key in (%2$s) and plugin=? and cacheType=? ",
                                entityId, inList);
                DatabaseHelper.getInstance().getDatabase().execSQL(sql, joinArgs(new Object[0], idArgs, new Object[] {
                        String.valueOf(plugin), String.valueOf(cacheType)
                }));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 缓存列表请求
     * 
     * @param uniqueRequest 列表请求唯一值
     * @param plugin 请求插件名称
     * @param cacheType 请求类型
     * @param data 缓存列表数据
     * @param expireSeconds 缓存有效期
     * @param tick 缓存游标
     * @param clear 为true时不覆盖已有请求，新请求的有效期固定为999
     */
    public final void saveListCache(String uniqueRequest, String plugin, String cacheType, JSONArray data,
                        long expireSeconds, long tick, boolean clear) {
        lock.lock();
        int temporaryYn = checkTick(expireSeconds);
        long expire = expireTime(expireSeconds);
        // request stays 0 if no master row can be read back, and the links below are then written
        // with request_seq 0.
        int request = 0;

        try {
            // 更新mstr表
            String sql = "select req from cp_list_request_mstr where uniqueRequest=?";
            Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] {
                    String.valueOf(uniqueRequest)
            });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    request = cursor.getInt(cursor.getColumnIndex("req"));
                    // Without clear, an existing request is overwritten: its fields are updated
                    // and all its links are dropped, so the list is rebuilt from data with fresh
                    // orders. With clear, the master row and its links stay, and items from data
                    // are only added.
                    if (!clear) {
                        sql = "update cp_list_request_mstr set plugin=?,cacheType=?,expire=?,tick=?,temporaryYn=? where uniqueRequest=?";// 更新
                        Object[] bindArgs = new Object[] {
                                plugin, cacheType, expire, tick, temporaryYn, uniqueRequest
                        };
                        DatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
                        // 清空detail表
                        sql = "delete from cp_list_requestd_det where request_seq=" + request;
                        DatabaseHelper.getInstance().getDatabase().execSQL(sql);
                    }
                } else {
                    // With clear, the new request's deadline is the fixed epoch second 999, long
                    // past, so isListExpired reports it expired at once. tick is reset to 0 for
                    // the master row and for every item saved below.
                    if (clear) {
                        expire = 999;
                        tick = 0;
                    }
                    Object[] bindArgs = new Object[] {
                            uniqueRequest, entityId, plugin, cacheType, expire, tick, temporaryYn
                    };
                    DatabaseHelper
                            .getInstance()
                            .getDatabase()
                            .execSQL(
                                    "insert into cp_list_request_mstr (uniqueRequest,entityId,plugin,cacheType,expire,tick,temporaryYn) values(?,?,?,?,?,?,?)",
                                    bindArgs);// 插入一条数据
                    // The new req value is read back by uniqueRequest because execSQL returns no
                    // generated id.
                    sql = "select req from cp_list_request_mstr where uniqueRequest=?";
                    Cursor reqCursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] {
                            String.valueOf(uniqueRequest)
                    });
                    if (reqCursor != null) {
                        if (reqCursor.moveToFirst()) {
                            request = reqCursor.getInt(reqCursor.getColumnIndex("req"));
                        }
                        reqCursor.close();
                    }
                }
                // The cursor is closed here because the same variable is reused for the item
                // lookups below.
                cursor.close();
            }

            Log.verbose(getClass(), "data:" + data);
            if (data == null || data.length() == 0) {// data为空 或者无内容
            } else {
                int idx = 0;
                JSONObject param;
                int cacheKey = 0;
                for (int i = 0; i < data.length(); i++) {
                    param = data.getJSONObject(i); // 修改 如果有，更新，没有则插入
                    cacheKey = 0;// 缓存键值初始化;
                    // The table is resolved for each item; once the first item has created it,
                    // later calls only repeat the dictionary lookup.
                    String cacheTable = ensureCacheTable(cacheType, plugin);
                    if (!TextUtils.isEmpty(cacheTable)) {
                        JSONArray dicts = getDictArray(cacheType, plugin);
                        // In this path cacheKey is the item's own key, which getListCache joins
                        // against the table's key column.
                        cacheKey = saveRows(param, dicts, tick, cacheTable);
                    } else {
                        int key = CommonUtils.optInt(param, "key", 0);
                        String info = CommonUtils.optString(param, "data", "");
                        Object[] bindArgs = new Object[] {
                                entityId, currentMemberId(), plugin, cacheType, key, info, tick
                        };
                        // In the shared table the link uses the row's seq, read back by entity,
                        // plugin, cache type and key right after the replace.
                        DatabaseHelper
                                .getInstance()
                                .getDatabase()
                                .execSQL(
                                        "replace into cp_list_cache (entityId,memberId,plugin,cacheType,key,data,tick) values(?,?,?,?,?,?,?)",
                                        bindArgs);
                        // 获取缓存键值
                        sql = "select seq from cp_list_cache where entityId=" + entityId
                                + " and plugin=? and cacheType=? and key=" + key;
                        cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] {
                                String.valueOf(plugin), String.valueOf(cacheType)
                        });
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                cacheKey = cursor.getInt(cursor.getColumnIndex("seq"));
                            }
                            cursor.close();
                        }
                    }
                    // 获取缓存记录关系
                    sql = String.format("select * from cp_list_requestd_det where "
                            + "request_seq=%1$d and cache_seq=%2$d", request, cacheKey);
                    // A link is inserted only when this request does not already link the item, so
                    // an existing link keeps its earlier list_order.
                    cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, null);
                    if (cursor != null) {
                        if (!cursor.moveToFirst()) {
                            Object[] bindArgs = new Object[] {
                                    request, cacheKey, idx
                            };
                            DatabaseHelper
                                    .getInstance()
                                    .getDatabase()
                                    .execSQL(
                                            "insert into cp_list_requestd_det (request_seq,cache_seq,list_order) values(?,?,?)",
                                            bindArgs);
                        }
                        cursor.close();
                    }
                    // idx counts every item, including ones already linked, so a new link's
                    // list_order equals the item's position in data: three items get 0, 1 and 2.
                    idx++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 缓存数据结构
     * 
     * @param dict 数据结构定义
     * @param plugin 插件名称
     * @param cacheType 缓存类型
     */
    public final void saveDict(JSONObject dict, String plugin, String cacheType) {
        lock.lock();
        try {
            // The "columns" string becomes cp_dict.data. getDictArray later parses it into the
            // column list that ensureCacheTable, saveRows and queryCacheRows read, with the name
            // at element 0 and the type at element 2 of each entry.
            String version = CommonUtils.optString(dict, "version", "");
            String columns = CommonUtils.optString(dict, "columns", "");
            String isDetail = CommonUtils.optString(dict, "isDetail", "");
            String loginRequired = CommonUtils.optString(dict, "loginRequired", "");
            String isIncrement = CommonUtils.optString(dict, "isIncrement", "");
            // 表申明
            Object[] bindArgs = new Object[] {
                    entityId, plugin, cacheType, columns, version, isDetail, loginRequired,
                    isIncrement
            };
            DatabaseHelper
                    .getInstance()
                    .getDatabase()
                    .execSQL(
                            "replace into cp_dict(entityId,plugin,cacheType,data,version,isDetail,loginRequired,isIncrement) values(?,?,?,?,?,?,?,?)",
                            bindArgs);// 插入一条数据
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * True when at least one cp_detail_cache row has this request id, whatever its deadline; false
     * also when the query fails.
     */
    public final boolean hasDetailCache(String uniqueRequest) {
        boolean ret = false;
        lock.lock();
        try {
            String sql = "select count(*) from cp_detail_cache where uniqueRequest=?";
            Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] {
                    String.valueOf(uniqueRequest)
            });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(0) > 0;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return ret;
    }

    /**
     * Returns the items linked to a request in list_order, each as a map with "data" and "key".
     * From cp_list_cache, data is parsed from JSON text and key is read as a string. From a
     * dictionary-defined table, queryCacheRows supplies key as an integer.
     */
    public final List<Map<String, Object>> getListCache(String uniqueRequest, String plugin, String cacheType) {
        lock.lock();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        try {
            int refId = 0;
            String sql = "select req from cp_list_request_mstr where uniqueRequest=?";
            Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] {
                    String.valueOf(uniqueRequest)
            });
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    refId = cursor.getInt(cursor.getColumnIndex("req"));
                } else {
                    // -1 marks an unknown request, so the join below finds no links and an empty
                    // list comes back.
                    refId = -1;
                }
                cursor.close();
            }

            String cacheTable = ensureCacheTable(plugin, cacheType);
            if (TextUtils.isEmpty(cacheTable)) {
                sql = String
                        .format("select cp_list_cache.* from "
                                + "cp_list_cache ,cp_list_requestd_det where "
                                + "cp_list_cache.entityId="
                                + entityId
                                + " and cache_seq=cp_list_cache.seq and "
                                + "request_seq=%1$d order by list_order ", refId);

                cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            Map<String, Object> data = new HashMap<String, Object>();
                            List<Object> linData = new ArrayList<Object>();
                            String string = cursor
                                    .getString(cursor.getColumnIndex("data"));
                            // A stored value that is not a JSON array throws here, and the catch
                            // returns the rows added before it.
                            JSONArray json = new JSONArray(string);
                            for (int i = 0; i < json.length(); i++) {
                                linData.add(json.get(i));
                            }
                            data.put("data", linData);
                            data.put("key", cursor.getString(cursor.getColumnIndex("key")));// 记录关联
                            rows.add(data);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } else {
                sql = String.format(
                        "select %1$s.* from %2$s,cp_list_requestd_det where "
                                + "%3$s.entityId=%4$d and cache_seq=%5$s.key and request_seq=%6$d order by list_order ",
                        cacheTable, cacheTable, cacheTable, entityId, cacheTable, refId);
                Log.verbose(getClass(), sql);
                queryCacheRows(sql, plugin, cacheType, rows);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return rows;
    }

    /**
     * Deletes cached items that no request of their plugin and cache type links, once for each
     * distinct entity, plugin and cache type in cp_list_request_mstr. Combinations without any
     * request row are not visited, so their items stay. The local entityId from each row is used
     * in the deletes, while ensureCacheTable reads the dictionary for this instance's entity.
     */
    public final void pruneOrphanCache() {
        lock.lock();
        try {
            String sql;
            Object[] args;
            Cursor cursor;
            String sql1 = "select distinct entityId,plugin,cacheType from cp_list_request_mstr";
            cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql1, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int entityId = cursor.getInt(cursor.getColumnIndex("entityId"));
                    String plugin = cursor.getString(cursor.getColumnIndex("plugin"));
                    String cacheType = cursor.getString(cursor.getColumnIndex("cacheType"));
                    String cacheTable = ensureCacheTable(cacheType, plugin);
                    if (cacheTable == null) {
                        sql = String
                                .format("delete from cp_list_cache where entityId=%1$d and plugin=? and cacheType=? and seq not in (select cache_seq from cp_list_requestd_det,cp_list_request_mstr where entityId=%2$d and request_seq=cp_list_request_mstr.req and plugin=? and cacheType=?)",
                                        entityId, entityId);
                        // The shared-table statement binds plugin and cache type twice, for the
                        // outer delete and for the subquery. The table branch binds them only for
                        // the subquery.
                        args = new Object[] {
                                String.valueOf(plugin), String.valueOf(cacheType),
                                String.valueOf(plugin), String.valueOf(cacheType)
                        };
                    } else {
                        sql = String
                                .format("delete from %1$s where entityId=%2$d and key not in (select cache_seq from cp_list_requestd_det,cp_list_request_mstr where entityId=%3$d and request_seq=cp_list_request_mstr.req and plugin=? and cacheType=?)",
                                        cacheTable, entityId, entityId);
                        args = new Object[] {
                                String.valueOf(plugin), String.valueOf(cacheType)
                        };
                    }
                    DatabaseHelper.getInstance().getDatabase().execSQL(sql, args);
                }
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 更新详情缓存有效期
     * 
     * @param expireSeconds
     * @param uniqueRequest
     */
    public final void expireDetailRequest(long expireSeconds, String uniqueRequest) {
        updateExpireByRequest("cp_detail_cache", expireSeconds, uniqueRequest);
    }

    /**
     * 详情缓存立即失效
     * 
     * @param plugin 插件名称
     * @param cacheType 缓存类型
     */
    public final void expireDetailByPlugin(String plugin, String cacheType) {
        updateExpireByEntity("cp_detail_cache", plugin, cacheType);// 当前插件的详情缓存全部失效
    }

    /**
     * 取消息是否超时
     * 
     * @param uniqueRequest
     */
    public final boolean isDetailExpired(String uniqueRequest) {
        // Starts as expired and turns false only when a parseable deadline lies in the future.
        // selectDetailValue returns "" for a missing row, which Long.valueOf rejects, so an
        // unknown request counts as expired.
        boolean bExpire = true;
        String strExpireTime = selectDetailValue(EXPIRE_COLUMN, uniqueRequest);
        if (strExpireTime != null) {
            try {
                long expireTime = Long.valueOf(strExpireTime);
                bExpire = isExpired(expireTime);
            } catch (Exception e) {
            }
        }

        return bExpire;
    }

    /**
     * 根据条件检索列表数据
     * 
     * @param whereClause 检索条件
     * @param plugin 插件名称
     * @param cacheType 缓存类型
     */
    public final List<Map<String, Object>> getDetailCache(String whereClause, String plugin, String cacheType) {
        lock.lock();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        try {
            // An empty condition becomes 1=1, which selects every row of this entity.
            if (TextUtils.isEmpty(whereClause)) {
                whereClause = " 1=1 ";
            }
            // The table is not created here. If it is missing, the query throws and an empty list
            // is returned.
            String cacheTable = buildTableName(plugin, cacheType);
            String sql = String
                    .format("select * from %1$s where entityId=%2$d and %3$s %4$s limit %5$d offset %6$d ",
                            cacheTable, entityId, whereClause, "",
                            0, 0);

            // limit限制查询数量
            // offset起始查询记录
            sql = String.format("select * from %1$s where entityId=%2$d and %3$s %4$s",
                    cacheTable, entityId, whereClause, "");

            // whereClause is spliced into the SQL verbatim, so it must be valid SQL over the
            // table's columns. No limit or offset is applied.
            Log.verbose(getClass(), "sql:" + sql);
            queryCacheRows(sql, plugin, cacheType, rows);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return rows;
    }

    /**
     * 获取缓存数据结构
     * 
     * @param cacheType
     * @param plugin 插件名称 @return 缓存数据结构
     */
    public final JSONArray getDictArray(String cacheType, String plugin) {
        // Returns null when no dictionary is stored, which callers take as the signal to use
        // cp_list_cache. Stored text that fails to parse yields an empty array instead, so the
        // table path is used with only the fixed columns.
        String dict = getDictValue("data", cacheType, plugin);
        JSONArray dicts = null;
        if (TextUtils.isEmpty(dict)) {
            return null;
        } else {
            Log.verbose(getClass(), "dict:" + dict);
            try {
                dicts = new JSONArray(dict);
            } catch (JSONException e) {
                e.printStackTrace();
                dicts = new JSONArray();// 数据结构存储
            }
        }
        return dicts;
    }

    /**
     * 删除失效数据
     */
    public final void purgeExpiredTemporary() {
        // Removes temporary list requests whose deadline passed more than 20 minutes ago, along
        // with their links and items. With now at 10,000 the cutoff is 8,800, so a temporary
        // request that expired at 8,700 goes and one that expired at 8,900 stays.
        lock.lock();
        long now = System.currentTimeMillis() / 1000;
        long expire = now - 20 * 60;
        try {
            String sql = "select req,entityId, plugin, cacheType from cp_list_request_mstr where temporaryYn=1 and expire<"
                    + expire;
            Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int reqID = cursor.getInt(cursor.getColumnIndex("req"));
                    int id = cursor.getInt(cursor.getColumnIndex("entityId"));
                    String plugin = cursor.getString(cursor.getColumnIndex("plugin"));
                    String cacheType = cursor.getString(cursor.getColumnIndex("cacheType"));
                    String cacheTable = ensureCacheTable(cacheType, plugin);
                    if (cacheTable == null) {
                        // In the shared table, every item this request links is deleted. The table
                        // branch below keeps items that another request of the same plugin and
                        // cache type still links.
                        sql = String
                                .format("delete from cp_list_cache where entityId=%1$d and plugin=? and cacheType=? and seq in (select cache_seq from cp_list_requestd_det where request_seq=%2$d )",
                                        id, reqID);
                    } else {
                        sql = String
                                .format("delete from %1$s where entityid=%2$d and key in (select cache_seq from cp_list_requestd_det where request_seq=%3$d and cache_seq not in (select cache_seq from cp_list_requestd_det,cp_list_request_mstr where request_seq=cp_list_request_mstr.req and request_seq!=%3$d and plugin=? and cacheType=?))",
                                        cacheTable,
                                        id,
                                        reqID);
                    }
                    // Both branches have exactly two placeholders, plugin and cache type, so one
                    // argument array fits either.
                    DatabaseHelper.getInstance().getDatabase().execSQL(sql, new Object[] {
                            String.valueOf(plugin), String.valueOf(cacheType)
                    });

                    // Items go first because both item deletes find their rows through these
                    // links; the links go next and the master row last.
                    sql = String.format("delete from cp_list_requestd_det where request_seq=%1$d",
                            reqID);
                    DatabaseHelper.getInstance().getDatabase().execSQL(sql);

                    sql = String.format("delete from cp_list_request_mstr where req=%1$d", reqID);
                    DatabaseHelper.getInstance().getDatabase().execSQL(sql);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 列表请求是否存在
     * 
     * @param uniqueRequest
     */
    public final boolean hasListRequest(String uniqueRequest) {
        // Counts master rows with this request id; any match gives true, whether expired or not.
        boolean ret = false;
        lock.lock();
        try {
            String sql = "select count(*) from cp_list_request_mstr where uniqueRequest=?";
            Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] {
                    String.valueOf(uniqueRequest)
            });
            Log.verbose(getClass(), "sql:" + sql);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(0) > 0;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return ret;
    }

    /**
     * 从缓存中取消息
     * 
     * @param uniqueRequest
     */
    public final String getDetailValue(String field, String uniqueRequest) {
        // field is spliced into the SQL as a column name; a missing row or unknown column yields
        // "".
        String data = selectDetailValue(field, uniqueRequest);
        return data;
    }

    /**
     * 获取所有需要通知的数据
     */
    public final List<Map<String, Object>> getInformList() {
        // Returns one map per cp_inform row of this entity under the keys "Plugin", "cacheType"
        // and "Param", with exactly that capitalization.
        lock.lock();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        try {
            String sql = "select * from cp_inform where entityId=" + entityId;
            Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // 记录对应列表
                        Map<String, Object> linData = new HashMap<String, Object>();
                        String value = cursor.getString(cursor.getColumnIndex("plugin"));
                        linData.put("Plugin", value);
                        value = cursor.getString(cursor.getColumnIndex("cacheType"));
                        linData.put("cacheType", value);
                        value = cursor.getString(cursor.getColumnIndex("param"));
                        linData.put("Param", value);
                        rows.add(linData);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return rows;
    }

    /**
     * Upserts the refresh notice for this entity and type pair: an existing row gets its param
     * replaced, otherwise a row is inserted. type and subType fill the plugin and cacheType
     * columns, and nothing is written if the count query returns no cursor.
     */
    public final void saveInform(String type, String subType, String newData) {
        lock.lock();
        try {
            boolean isExist = false;
            String sql = "select count(*) from cp_inform where entityId=" + entityId
                    + " and plugin=? and cacheType=?";
            Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] {
                    String.valueOf(type), String.valueOf(subType)
            });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    isExist = cursor.getInt(0) > 0;
                }
                if (isExist) {
                    // update
                    sql = "update cp_inform set param=? where entityId=? and plugin=? and cacheType=?";
                    Object[] args = new Object[] {
                            newData, entityId, type, subType
                    };
                    Log.verbose(getClass(), "update:" + sql);
                    DatabaseHelper.getInstance().getDatabase().execSQL(sql, args);
                } else {
                    // insert
                    sql = "insert into cp_inform(entityId,plugin,cacheType,param) values(?,?,?,?)";
                    Object[] args = new Object[] {
                            entityId, type, subType, newData
                    };
                    Log.verbose(getClass(), "insert:" + sql);
                    DatabaseHelper.getInstance().getDatabase().execSQL(sql, args);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 列表数据是否超时
     * 
     * @param uniqueRequest
     */
    public final boolean isListExpired(String uniqueRequest) {
        // Follows the same rule as isDetailExpired: an empty or unparseable deadline, including a
        // missing request, counts as expired.
        boolean bExpire = true;
        String strExpireTime = getListRequestValue(EXPIRE_COLUMN, uniqueRequest);
        if (!TextUtils.isEmpty(strExpireTime)) {
            try {
                long expireTime = Long.valueOf(strExpireTime);
                bExpire = isExpired(expireTime);
            } catch (Exception e) {
            }
        }

        return bExpire;
    }

    /**
     * 获取列表请求的字段信息
     * 
     * @param columns 字段名
     * @param uniqueRequest 列表请求唯一值
     */
    public final String getListRequestValue(String columns, String uniqueRequest) {
        // columns is spliced into the SQL and also used to read the result, so it must be a single
        // column name such as expire. A missing request yields "".
        lock.lock();
        String value = "";
        try {
            String sql = String
                    .format("select %1$s from cp_list_request_mstr where uniqueRequest=? ",
                            columns);
            Log.verbose(getClass(), sql);
            Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] {
                    String.valueOf(uniqueRequest)
            });
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(cursor.getColumnIndex(columns));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return value;
    }

    /**
     * 删除缓存内容和缓存结构
     * 
     * @param cacheType 缓存类型
     * @param plugin 插件名称
     */
    public final void deleteListCache(String cacheType, String plugin) {

        lock.lock();
        try {
            Object[] args = new Object[] {
                    plugin, cacheType
            };
            // Links go first because their subquery finds requests through the master rows deleted
            // next.
            String sql = String
                    .format("delete from cp_list_requestd_det where request_seq in (select req from cp_list_request_mstr where "
                            + "entityId=%1$d and plugin=? and cacheType=?)",
                            entityId);
            DatabaseHelper.getInstance().getDatabase().execSQL(sql, args);
            sql = String
                    .format("delete from cp_list_request_mstr where entityId=%1$d and plugin=? and cacheType=?",
                            entityId);
            DatabaseHelper.getInstance().getDatabase().execSQL(sql, args);
            sql = String.format("delete from cp_list_cache where entityId=%1$d and plugin=? and cacheType=?", entityId);
            DatabaseHelper.getInstance().getDatabase().execSQL(sql, args);
            // The dictionary-defined table is emptied for this entity and dropped only when no
            // entity has rows left in it. The dictionary in cp_dict remains, so a later
            // saveListCache recreates the table through ensureCacheTable.
            String cacheTable = buildTableName(cacheType, plugin);
            DatabaseHelper.getInstance();
            if (DatabaseHelper.hasTable(DatabaseHelper.getInstance().getDatabase(), cacheTable)) {
                sql = String.format("delete from %1$s where entityId=%2$d", cacheTable, entityId);
                DatabaseHelper.getInstance().getDatabase().execSQL(sql);
                sql = String.format("select count(*) from %1$s", cacheTable);
                Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int counter = cursor.getInt(0);
                        if (counter == 0) {
                            sql = String.format("drop table if exists %1$s ", cacheTable);
                            DatabaseHelper.getInstance().getDatabase().execSQL(sql);
                        }
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

    }

    /**
     * 删除缓存信息内容
     * 
     * @param cacheType 缓存类型
     * @param plugin 插件名称
     */
    public final void deleteDetailCache(String cacheType, String plugin) {
        // Deletes every detail entry of this entity for the plugin and cache type, expired or not.
        lock.lock();
        try {
            String sql = String
                    .format("delete from cp_detail_cache where entityId=%1$d and plugin=? and cacheType=?",
                            entityId);
            DatabaseHelper.getInstance().getDatabase().execSQL(sql, new Object[] {
                    plugin, cacheType
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 删除一条刷新记录
     * 
     * @param type
     * @param subType
     */
    public final void deleteInform(String type, String subType) {
        // Removes the notice that saveInform wrote for the same type and subType pair of this
        // entity.
        lock.lock();
        Object[] bindArgs = null;
        try {
            String sql = "delete from cp_inform where entityId=? and plugin=? and cacheType=?";
            Log.verbose(getClass(), "delete:" + sql);
            bindArgs = new Object[] {
                    entityId, type, subType
            };
            DatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }
}
