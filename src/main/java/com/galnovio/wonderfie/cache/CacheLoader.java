/*
 * Fetches plugin data through an HttpRequest and keeps a local copy in PluginDataCache, deciding
 * on each call whether to answer from that copy or ask the server. The factory methods fix the
 * mode (list or detail). init then adds paging and version params, builds the unique key, and
 * attaches the tick stored for that key, in that order because the tick lookup needs the key.
 * execute and load send the request and pass the JSON reply to handleResponse, which maps RetCode
 * to a CacheResult status and writes lists, details, dictionaries and ticks into the cache.
 * runInform is a separate path: it asks the server which entries changed, stores those notices,
 * and hands them to each checker class named in IInformChecker.
 */
package com.galnovio.wonderfie.cache;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.runtime.DatabaseHelper;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.SystemUtils;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CacheLoader {

    /**
     * CacheMode.MODE_FIRST caches paged list data; MODE_SECOND caches a single detail record. The
     * factory sets it, and loadFlags can overwrite it from the stored dictionary.
     */
    int mode;
    String plugin;
    String param;
    HttpRequest request;
    /**
     * Allows one automatic resend when the server reports a changed dictionary (RetCode 2);
     * handleResponse clears it before that resend.
     */
    boolean retryOnDictExpire = true;

    /**
     * Nothing here sets it; while it is false, execute looks at the local cache before sending.
     */
    private boolean finished = false;
    /**
     * When true, _page and _pageSize are added to the names used to build the key, and
     * saveListCache is told the data is incremental.
     */
    private boolean incremental = false;
    private boolean loginRequired = false;
    private int page = 0;
    /**
     * Sent only in MODE_FIRST; setPageSize changes it after init.
     */
    private int pageSize = 20;

    /**
     * Row key used for the list cache, the detail cache and the stored tick. It is rebuilt
     * whenever the page, the page size or the incremental flag changes.
     */
    String uniqueKey;

    PluginDataCache database;

    /**
     * The mode is set before init because addRequestParams adds paging params only in MODE_FIRST;
     * the dictionary flags are not read on this path.
     */
    public static CacheLoader newListCache(HttpRequest request, String plugin, String param) {
        CacheLoader loader = new CacheLoader();
        loader.mode = CacheMode.MODE_FIRST;
        loader.init(request, plugin, param, false);
        return loader;
    }

    /**
     * Params must be on the request before the key is built, and the key must exist before
     * saveLastTick can look up its tick. With refreshFlag set, loadFlags first replaces mode,
     * incremental and login state from the stored dictionary.
     */
    private void init(HttpRequest request, String plugin, String param, boolean refreshFlag) {
        this.request = request;
        this.plugin = plugin;
        this.param = param;
        this.database = PluginDataCache.getInstance();

        // Reset on every init, so a re-init after a dictionary change takes the incremental flag
        // only from the dictionary and not from an earlier startIncremental.
        this.incremental = false;
        this.retryOnDictExpire = true;

        if (refreshFlag) {
            loadFlags();
        }
        addRequestParams();
        buildUniqueKey();
        saveLastTick();
    }

    public static CacheLoader newDetailCache(HttpRequest request, String plugin,
            String param) {
        CacheLoader loader = new CacheLoader();
        loader.mode = CacheMode.MODE_SECOND;
        loader.init(request, plugin, param, false);
        return loader;
    }

    /**
     * Each flag is on only when the stored dictionary value is exactly "1"; any other value turns
     * it off. A login-required entry also adds the member's login info to the request.
     */
    private void loadFlags() {
        if (database.getDictValue("isDetail", param, plugin).equals("1")) {
            mode = CacheMode.MODE_SECOND;
        } else {
            mode = CacheMode.MODE_FIRST;
        }
        if (database.getDictValue("isIncrement", param, plugin).equals("1")) {
            incremental = true;
        } else {
            incremental = false;
        }
        if (database.getDictValue("loginRequired", param, plugin).equals("1")) {
            loginRequired = true;
            request.addParam("logininfo", MemberManager.getInstance().getLoginInfo());
        } else {
            loginRequired = false;
        }
    }

    /**
     * Rerun after every change to page, page size or the incremental flag so the key keeps step
     * with the request's params.
     */
    private void buildUniqueKey() {
        List<String> params = new Vector<String>();
        params.add("_lastTick");
        params.add("_version");
        params.add("chk");
        params.add("devCode");
        params.add("AreaCode");
        if (incremental) {
            params.add("_page");
            params.add("_pageSize");
        }
        uniqueKey = request.buildUniqueIdentifier(params);
        Log.verbose(getClass(), "generateUniqueKey:" + uniqueKey);
    }

    /**
     * Paging params go only on list requests; a stored dictionary version, when present, is sent
     * as _version.
     */
    private void addRequestParams() {
        if (mode == CacheMode.MODE_FIRST) {
            request.addParam("_page", String.valueOf(page));
            request.addParam("_pageSize", String.valueOf(pageSize));
        }
        String version = database.getDictValue("version", param, plugin);
        if (version != null) {
            request.addParam("_version", version);
        }
    }

    /**
     * Reads the tick stored under the current key and sends it as _lastTick, so it must run after
     * buildUniqueKey.
     */
    private void saveLastTick() {
        request.addParam("_lastTick",
                database.getListRequestValue(PluginDataCache.TICK_COLUMN, uniqueKey));
    }

    /**
     * Parses the reply, updates the cache to match, and returns a status; any exception thrown
     * while parsing or storing ends as serverFailed. RetCode 2 can recurse once through a resend.
     */
    private CacheResult handleResponse() {
        CacheResult result = null;
        try {

            JSONObject resultJson = request.getJsonResponse();

            // A server inform tick newer than the locally stored one triggers an inform refresh,
            // whatever the RetCode is.
            int informTick = CommonUtils.optInt(resultJson, "InformTick", 0);
            if (informTick > getInformTick()) {
                WFApp.getInstance().refreshInform();
            }

            // Expire stays 0 when missing or empty; a non-numeric value throws inside Long.valueOf
            // and ends in the catch as serverFailed.
            long expire = 0;
            String expireStr = CommonUtils.optString(resultJson, "Expire", "");
            if (!TextUtils.isEmpty(expireStr)) {
                expire = Long.valueOf(expireStr);
                // cap the expiry value
                if (expire > 99999999) {
                    expire = 99999999;
                }
            }
            Log.verbose(getClass(), "resultJson:" + resultJson);
            int retCode = CommonUtils.optInt(resultJson, "RetCode", 0);
            Log.verbose(getClass(), "retCode:" + retCode);
            switch (retCode) {
            // Also reached when the reply has no RetCode, since optInt falls back to 0; the
            // server's Msg is passed on in the result.
            case 0: {
                String msg = CommonUtils.optString(resultJson, "Msg", "");
                result = CacheResult.fromStatus(
                        CacheResult.Status.requestFailed, msg);
            }
                break;
            case 1: {
                long tick = CommonUtils.optInt(resultJson, "Tick", 0);
                if (mode == CacheMode.MODE_FIRST) {
                    JSONArray data = CommonUtils.optJSONArray(resultJson, "Data");
                    // The incremental flag is passed with the rows, and orphan rows are pruned
                    // after every list save.
                    database.saveListCache(uniqueKey, plugin, param, data,
                            expire, tick, incremental);
                    database.pruneOrphanCache();
                    if (incremental) {
                        String deleteKeys = CommonUtils.optString(resultJson,
                                "Deleted", "");
                        if (!TextUtils.isEmpty(deleteKeys)) {
                            database.deleteListCacheKeys(deleteKeys, uniqueKey,
                                    param, plugin);
                        }
                        int incIsFinish = CommonUtils.optInt(resultJson,
                                "IncrementFinish", 0);
                        // The increment ends when the server says so, or when a page brings
                        // neither rows nor deletions. For example, Data=[] with Deleted="" ends it
                        // even though IncrementFinish is 0.
                        if (incIsFinish == 1 || (data.length() == 0 && TextUtils.isEmpty(deleteKeys))) {
                            database.expireListRequest(expire,
                                    uniqueKey);
                            // The tick update holds database.lock; a failure is printed and the
                            // result is still incrementFinish.
                            database.lock.lock();
                            try {
                                String sql = "update cp_list_request_mstr set tick=?"
                                        + " where uniqueRequest=?";
                                DatabaseHelper.getInstance().getDatabase().execSQL(sql,
                                        new Object[] { tick, uniqueKey });
                            }catch (Exception e){
                                e.printStackTrace();
                            }finally {
                                database.lock.unlock();
                            }
                            result = CacheResult
                                    .fromStatus(
                                            CacheResult.Status.incrementFinish,
                                            null);
                        } else {
                            result = CacheResult
                                    .fromStatus(
                                            CacheResult.Status.incrementNotFinish,
                                            null);
                        }
                    } else {
                        result = CacheResult.fromDatabaseWithHelper(uniqueKey, param, plugin, database);
                        result.status = CacheResult.Status.requestSuccess;
                    }
                } else {
                    // A detail reply carries one Key and one Data string, stored as a single
                    // record under the unique key.
                    int key = CommonUtils.optInt(resultJson, "Key", 0);
                    String data = CommonUtils.optString(resultJson, "Data", "");
                    database.saveDetailCache(uniqueKey, plugin, param, key,
                            data, expire, tick);
                    result = CacheResult.fromRecord(uniqueKey, param, plugin, database);
                    result.status = CacheResult.Status.requestSuccess;
                }
            }
                break;
            case 2: {
                // the plugin dictionary changed: store it, drop old caches and retry once
                JSONObject dict = CommonUtils.optJSONObject(resultJson, "Dict");
                database.saveDict(dict, plugin, param);
                database.deleteDetailCache(param, plugin);
                database.deleteListCache(param, plugin);
                if (retryOnDictExpire) {
                    // Re-init reloads the flags from the new dictionary and rebuilds the params
                    // and key before resending. Retries are then turned off, so a second 2 from
                    // the server ends as dictExpire.
                    init(request, plugin, param, true);
                    retryOnDictExpire = false;
                    request.send();
                    if (!request.isFailed()) {
                        result = handleResponse();
                    } else {
                        result = CacheResult.fromStatus(
                                CacheResult.Status.connectFailed, null);
                    }
                } else {
                    // With no retry left, the flags are still reloaded so the loader's state
                    // matches the new dictionary before dictExpire is returned.
                    loadFlags();
                    result = CacheResult.fromStatus(
                            CacheResult.Status.dictExpire, null);
                }
            }
                break;
            case 3: {
                result = CacheResult.fromStatus(CacheResult.Status.needLogin,
                        null);
            }
                break;
            case 4: {
                result = CacheResult.fromStatus(
                        CacheResult.Status.permissionDeny, null);
            }
                break;
            case 5: {
                // RetCode 5 keeps the local copy; only its expiry is updated with Expire, in the
                // list or detail table as the mode selects.
                if (mode == CacheMode.MODE_FIRST) {
                    database.expireListRequest(expire, uniqueKey);
                } else if (mode == CacheMode.MODE_SECOND) {
                    database.expireDetailRequest(expire,
                            uniqueKey);
                }
                result = CacheResult.fromStatus(
                        CacheResult.Status.keepLocalCache, null);
            }
                break;
            // Code 999 is also the value Result.isKickedOut tests.
            case 999:
                result = CacheResult.fromStatus(CacheResult.Status.kickOut, null);
                break;
            default: {
                result = CacheResult.fromStatus(
                        CacheResult.Status.serverFailed, null);
            }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = CacheResult.fromStatus(CacheResult.Status.serverFailed,
                    null);
        }
        return result;
    }

    /**
     * Keys the stored inform tick by server domain. On a Chinese locale DomainCN is used when set;
     * otherwise Domain is used. The formatted string is hashed with MD5, so each domain keeps its
     * own tick.
     */
    private static String informTickKey() {
        String domain = null;
        if (SystemUtils.isChineseLocale()) {
            domain = AppConfig.getInstance().getString("DomainCN", "url");
        }
        if (TextUtils.isEmpty(domain)) {
            domain = AppConfig.getInstance().getString("Domain", "url");
        }
        String keyString = String.format("serverInformTick:%1$s", domain);
        return CommonUtils.md5Hex(keyString.getBytes());
    }

    /**
     * Returns 0 when no tick is stored or it cannot be parsed, because every exception is
     * swallowed; with 0, any positive server tick counts as newer.
     */
    private long getInformTick() {
        long informTick = 0;
        try {
            if (database == null) {
                database = PluginDataCache.getInstance();
            }
            informTick = Long.valueOf(database.getDetailValue(PluginDataCache.TICK_COLUMN,
                    informTickKey()));
        } catch (Exception e) {

        }
        return informTick;
    }

    /**
     * Expired temporary rows and orphans are purged first. The stored inform tick is then sent to
     * the server, and its reply updates that tick and saves one inform entry per Data item.
     * Whether or not the request succeeded, the stored inform list is then passed to the checkers.
     */
    public final void runInform() {
        database = PluginDataCache.getInstance();
        database.purgeExpiredTemporary();
        database.pruneOrphanCache();
        try {
            ApiRequest request = new ApiRequest("cache", "inform");
            request.addParam("_lastTick", String.valueOf(getInformTick()));
            request.doPost();
            if (!request.isFailed()) {
                JSONObject result = request.getJsonResponse();
                Log.verbose(getClass(), "inform ressult:" + result);
                String lastTickStr = CommonUtils.optString(result, "InformTick", "");
                long lastTick = 0;
                if (!TextUtils.isEmpty(lastTickStr)) {
                    lastTick = Long.valueOf(lastTickStr);
                }
                // Stored as a detail record under the domain key, which is where getInformTick
                // reads it.
                database.saveDetailCache(informTickKey(), "cache", "inform", 0, "", 0, lastTick);
                JSONArray inform = CommonUtils.optJSONArray(result, "Data");
                if (inform != null && inform.length() != 0) {
                    int length = inform.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject object = inform.getJSONObject(i);
                        String plugin = CommonUtils.optString(object, "Plugin", "");
                        String type = CommonUtils.optString(object, "cacheType", "");
                        String param = CommonUtils.optString(object, "Param", "");
                        database.saveInform(plugin, type, param);
                    }
                }
            }
            // A new checker instance is made by reflection for every entry and trigger pair; a
            // class that fails to load or throws skips only that pair.
            for (Map<String, Object> informList : database.getInformList()) {
                for (String trigger : IInformChecker.triggers) {
                    try {
                        IInformChecker checker = (IInformChecker) Class
                                .forName(trigger).newInstance();
                        checker.inform(informList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Incremental loaders go straight to load. Otherwise a fresh cache hit is returned without a
     * request, and a stale hit is returned only while offline. With no usable copy and no network
     * the result is connectFailed; in every other case the request is sent and its reply parsed.
     */
    public final CacheResult execute() {
        if (incremental) {
            return load();
        }
        CacheResult cacheResult = null;
        while (true) {
            Log.verbose(getClass(), "uniqueIdentifier:" + uniqueKey);
            boolean isConnected = SystemUtils.isNetworkConnected();
            if (!finished) {
                CacheResult wait = getCachedResult();
                // && binds tighter than ||, so this reads: a useCache hit, or a
                // useCacheNeedRefresh hit while offline. For example, an expired list while online
                // falls through and is requested again.
                if (wait != null
                        && wait.status == CacheResult.Status.useCache
                        || (wait != null
                                && wait.status == CacheResult.Status.useCacheNeedRefresh && !isConnected)) {
                    return wait;
                } else {
                    if (!isConnected) {
                        return CacheResult.fromStatus(CacheResult.Status.connectFailed,
                                null);
                    }
                }
            }
            if (!isConnected) {
                cacheResult = CacheResult.fromStatus(CacheResult.Status.connectFailed,
                        null);
                return cacheResult;
            }

            request.send();
            if (request.isFailed()) {
                cacheResult = CacheResult.fromStatus(CacheResult.Status.connectFailed,
                        null);
                return cacheResult;
            } else {
                cacheResult = handleResponse();
                if (retryOnDictExpire && cacheResult.status == CacheResult.Status.dictExpire) {
                    addRequestParams();
                    saveLastTick();
                    continue;
                } else {
                    break;
                }
            }
        }
        return cacheResult;
    }

    /**
     * Switches to incremental mode, which rebuilds the key and tick, and fetches only when the
     * list has expired or finished is set; otherwise it reports incrementFinish at once. Pages are
     * requested in a loop, one page further each time the server answers incrementNotFinish, until
     * any other status or a send failure.
     */
    public final CacheResult load() {
        this.startIncremental();
        boolean isConnected = SystemUtils.isNetworkConnected();
        CacheResult result;
        if (database.isListExpired(uniqueKey) || finished) {
            if(isConnected) {
                // keep requesting following pages until the increment is complete
                while (true) {
                    request.send();
                    if (!request.isFailed()) {
                        result = handleResponse();
                        if (result.status == CacheResult.Status.incrementNotFinish) {
                            // setPage updates _page and rebuilds the key, so the next send asks
                            // for the following page.
                            setPage(page + 1);
                            continue;
                        } else {
                            if(result.status == CacheResult.Status.incrementFinish) {
                                return result;
                            }else {
                                return result;
                            }
                        }
                    } else {
                        result = CacheResult.fromStatus(CacheResult.Status.connectFailed, "");
                        return result;
                    }
                }
            }else {
                result = CacheResult.fromStatus(CacheResult.Status.connectFailed,
                        null);
            }
        } else{
            result = CacheResult.fromStatus(CacheResult.Status.incrementFinish,
                    null);
        }
        return result;
    }

    /**
     * Returns null when nothing is stored under the key. Otherwise it returns a result marked
     * useCache, or useCacheNeedRefresh once the entry has expired; the mode picks the list or the
     * detail table.
     */
    public final CacheResult getCachedResult() {
        CacheResult result = null;
        if (mode == CacheMode.MODE_FIRST) {
            if (database.hasListRequest(uniqueKey)) {
                result = CacheResult.fromDatabaseWithHelper(uniqueKey, param, plugin, database);
                boolean expired = database.isListExpired(uniqueKey);
                if (expired) {
                    result.status = CacheResult.Status.useCacheNeedRefresh;
                } else {
                    result.status = CacheResult.Status.useCache;
                }
            }
        } else {
            if (database.hasDetailCache(uniqueKey)) {
                result = CacheResult.fromRecord(uniqueKey, param, plugin, database);
                boolean expired = database.isDetailExpired(uniqueKey);
                if (expired) {
                    result.status = CacheResult.Status.useCacheNeedRefresh;
                } else {
                    result.status = CacheResult.Status.useCache;
                }
            }
        }
        return result;
    }

    /**
     * The key is rebuilt because incremental keys include the page; _lastTick is left as it was.
     */
    public final void setPage(int page) {
        this.page = page;
        request.addParam("_page", String.valueOf(this.page));
        buildUniqueKey();
    }

    /**
     * Makes the same comparison handleResponse makes on InformTick, for a tick obtained elsewhere.
     */
    public final void checkTick(long serverTick) {
        if (database == null) {
            database = PluginDataCache.getInstance();
        }
        if (serverTick > getInformTick()) {
            WFApp.getInstance().refreshInform();
        }
    }

    public final void setDictEntry(String plugin, String param) {
        if (database == null) {
            database = PluginDataCache.getInstance();
        }
        database.deleteInform(plugin, param);
    }

    public final void setCacheEntry(String plugin, String param) {
        // The database is fetched here because these entry points may be called on a loader that
        // never went through init.
        if (database == null) {
            database = PluginDataCache.getInstance();
        }
        database.expireListByPlugin(plugin, param);
    }

    public final void setSessionEntry(String plugin, String param) {
        if (database == null) {
            database = PluginDataCache.getInstance();
        }
        database.expireDetailByPlugin(plugin, param);
    }

    /**
     * The tick is looked up again under the new key, since turning on incremental adds the paging
     * params to the key.
     */
    public final void startIncremental() {
        this.incremental = true;
        buildUniqueKey();
        saveLastTick();
    }

    public final void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        request.addParam("_pageSize", String.valueOf(this.pageSize));
        buildUniqueKey();
    }

    /**
     * Needs a key, so call it only after init has built one.
     */
    public final void resetTick() {
        if (database == null) {
            database = PluginDataCache.getInstance();
        }
        database.expireListRequest(0,
                uniqueKey);
    }
}
