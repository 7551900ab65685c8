/*
 * Wraps the outcome of a cached request: a status and, for cache reads, the dictionary key names,
 * the loaded rows and a cursor over them. Factory methods fill it. fromStatus sets only status and
 * name. fromDatabase and fromDatabaseWithHelper load a page list that moveToNext walks, and
 * fromRecord loads one record straight into data. Each read path first calls loadKeys, so keyNames
 * lines up by position with the values in data, and getIntValue and toMap pair them up. When no
 * PluginDataCache helper is passed, getHelper resolves one lazily.
 */
package com.galnovio.wonderfie.cache;

import android.text.TextUtils;

import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Http请求缓存结果，可以通过status获取请求状态，<br>
 * 根据status判断当前缓存是否可用，处理请求失败的特殊情况，
 * 然后通过其它方法从缓存中获取所需的数据。
 */
public final class CacheResult {

    public enum Status {

        /**
         * 使用缓存数据，并且不需要更新。
         */
        useCache,

        /**
         * 使用缓存数据，后台更新中。
         */
        useCacheNeedRefresh,

        /**
         * 因为字典更新不需要使用缓存，需要重新获取最新数据。
         */
        dictExpire,

        /**
         * Http请求正常，未进行缓存操作 或 使用http请求返回的数据，
         * 缓存更新已完成。
         */
        requestSuccess,

        /**
         * Http请求失败，程序从缓存中取数据时正常。
         */
        requestFailed,

        /**
         * Http请求需要登陆。
         */
        needLogin,

        /**
         * Http请求无权限，权限检测未通过。
         */
        permissionDeny,

        /**
         * Http请求无法连接到服务器。
         */
        connectFailed,

        /**
         * Http请求返回被挤下线
         */
        kickOut,

        /**
         * Http请求服务器返回错误：http错误、非法数据等。
         */
        serverFailed,

        /**
         * 请求失败，且不需要再设置缓存。
         */
        keepLocalCache,

        /**
         * 增量队列未处理完成
         */
        incrementNotFinish,

        /**
         * 增量队列处理完成
         */
        incrementFinish,
    }

    /**
     * May be null; getHelper then falls back to the PluginDataCache singleton and keeps it.
     */
    PluginDataCache helper;

    // status
    Status status;
    String name;

    // dict
    JSONArray keyArray;
    /**
     * Key names taken from element 0 of each keyArray pair, in the same order as the values in
     * data.
     */
    List<Object> keyNames;

    // cursor
    List<Map<String, Object>> pageList;
    /**
     * Position in pageList; it starts at -1 so that the first moveToNext lands on row 0.
     */
    int pageIndex;

    // record
    String rawRecord;

    // out
    List<Object> data = new ArrayList<>();
    /**
     * Number of rows available: the pageList size for list reads, and 0 or 1 for fromRecord.
     */
    int count = 0;
    int cacheKey;

    private CacheResult(PluginDataCache helper){
        this.helper=helper;
    }

    /**
     * 获取一个CacheResult，仅包含一个status。
     * 
     * @param status 缓存请求的状态。
     * @param dictName 字典名称。
     * @return
     */
    public static CacheResult fromStatus(Status status, String dictName) {
        // No helper and no data are loaded; keyArray stays null, so getIntValue returns 0 and
        // toMap holds only the key entry.
        CacheResult result = new CacheResult(null);
        result.status = status;
        result.name = dictName;
        return result;
    }

    /**
     * 获取一条缓存记录。
     * 
     * @param primaryKey 缓存记录的主键。
     * @param name 字典名称。
     * @param pIds 缓存记录的父索引。
     * @return
     */
    public static CacheResult fromDatabase(String primaryKey, String name, String pIds) {
        CacheResult result = new CacheResult(null);
        result.loadKeys(name, pIds);

        result.pageIndex = -1;
        // Detail rows come back as maps holding a data list and a key, which moveToNext unpacks
        // one at a time.
        result.pageList = result.getHelper().getDetailCache(primaryKey, name, pIds);
        result.count = result.pageList.size();

        return result;
    }

    public static CacheResult fromDatabaseWithHelper(String primaryKey, String name, String pIds, PluginDataCache helper) {
        CacheResult result = new CacheResult(helper);
        result.loadKeys(name, pIds);

        result.pageIndex = -1;
        // Same as fromDatabase, except that it reads through the given helper and asks it for the
        // list cache instead of the detail cache.
        result.pageList = result.getHelper().getListCache(primaryKey, name, pIds);
        result.count = result.pageList.size();

        return result;
    }

    /**
     * Fills keyArray and keyNames. Any exception is printed and swallowed, so keyNames stays null
     * if the dictionary lookup throws, and is only partly filled if a later pair is malformed.
     */
    private void loadKeys(String name, String pIds){
        try {
            keyArray = getHelper().getDictArray(name, pIds);

            keyNames = new ArrayList<Object>();

            if (keyArray != null) {
                for (int i = 0; i < keyArray.length(); i++) {
                    JSONArray pair = (JSONArray) keyArray.get(i);
                    String key = pair.getString(0);
                    keyNames.add(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取记录集缓存。
     * 
     * @param primaryKey 缓存记录的主键。
     * @param name 字典名称。
     * @param pIds 缓存记录的父索引。
     * @param helper 读取缓存所用的对象。
     * @return
     */
    public static CacheResult fromRecord(String primaryKey, String name, String pIds, PluginDataCache helper) {
        CacheResult result = new CacheResult(helper);
        result.loadKeys(name, pIds);

        // An empty or missing raw record means no row: count is 0 and cacheKey stays 0.
        result.rawRecord = result.getHelper().getDetailValue(PluginDataCache.DATA_COLUMN, primaryKey);
        if (!TextUtils.isEmpty(result.rawRecord)) {
            result.count = 1;
        } else {
            result.count = 0;
        }

        if (result.count == 1) {
            // The key column text is parsed with Integer.valueOf, which throws
            // NumberFormatException for non-numeric text.
            result.cacheKey = Integer.valueOf(result.getHelper().getDetailValue(PluginDataCache.KEY_COLUMN, primaryKey));
        }

        // Without a dictionary the record is not parsed, and data keeps its initial empty list.
        if (result.keyArray != null) {

            result.data = new ArrayList<Object>();

            Log.verbose(result.getClass(), "m_rawRecord:" + result.rawRecord);
            if (!TextUtils.isEmpty(result.rawRecord)) {
                try {
                    // The raw record is a JSON array whose positions match keyNames. A parse error
                    // is printed and leaves data with whatever items were added before it.
                    JSONArray array = new JSONArray(result.rawRecord);

                    for (int i = 0, l = array.length(); i < l; i++) {
                        Object item = array.get(i);
                        result.data.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return result;
    }

    /**
     * Resolves the helper at most once per instance and reuses it afterwards.
     */
    private PluginDataCache getHelper(){
        if (helper==null){
            helper=PluginDataCache.getInstance();
        }
        return helper;
    }

    /**
     * 根据key获取当前的value值。
     */
    public final int getIntValue(String key) {
        int value = 0;
        if (keyArray != null && data != null) {
            // Example: keyNames ["id", "age"] and data [7, "30"] give 30 for "age". An unknown
            // key, a data list too short for the index, or no dictionary gives 0. A non-numeric
            // value throws NumberFormatException from Integer.valueOf.
            int index = keyNames.indexOf(key);
            if (index != -1 && index<data.size() && data.size()!=0) {
                value = Integer.valueOf(data.get(index).toString());
            }
        }
        return value;
    }

    /**
     * 解析缓存数据，每调用一次moveToNext会往前移动一条记录，若缓存中没有数据或已经移动到最后一条记录，返回false，成功则返回true。<br>
     * 1. 记录需要moveToNext后才有数据。<br>
     * 2. 没有缓存获取没有数据。<br>
     * 3. 已经移动到最后一条数据的时候也没有数据。<br>
     * 
     * @return 解析缓存数据是否成功。
     */
    public final boolean moveToNext() {
        boolean moved = true;
        // Example with count 2: -1 to 0 returns true, 0 to 1 returns true, and 1 to 2 returns
        // false with pageIndex left at 1.
        int next = pageIndex + 1;

        if (next < 0 || next >= count) {
            moved = false;
        }

        if (moved) {

            pageIndex = next;
            Map<String, Object> page = pageList.get(pageIndex);
            // Replaces data and cacheKey with the current page, so that getIntValue and toMap read
            // this row. A page without "key" gives 0.
            data = (List<Object>) page.get("data");
            cacheKey = CommonUtils.getIntValue(page, "key", 0);

        }

        return moved;
    }

    /**
     * 是否可用,包含 本地缓存、请求成功、从数据库获取成功。
     * 
     * @return 缓存是否正常。
     */
    public final boolean isUsable() {
        // The database factories never set status, so it is null for them and this returns false.
        return status == Status.requestSuccess || status == Status.useCache || status == Status.useCacheNeedRefresh;
    }

    public final Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        // Always present. A key name equal to "key" overwrites it with that record value as text.
        map.put("key", cacheKey);

        // Keys beyond the end of a shorter data list are left out of the map.
        if (keyNames != null && keyNames.size()!=0 && data != null && data.size()!=0) {
            for (int i = 0; i < keyNames.size() && i < data.size(); i++) {
                String key = String.valueOf(keyNames.get(i));
                Object obj = data.get(i);
                String value = obj.toString();
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * @return the status
     */
    public final Status getStatus() {
        return status;
    }
}
