/*
 * Wraps one row of the cached "getStorageItems" query as a key-value map. queryItems reads every
 * row, since "1=1" matches all, and each getter reads one key with a fallback default. values is
 * package-visible so StorageRequests can read DefaultQty directly.
 */
package com.galnovio.wonderfie.payment.storage;

import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.CacheLoader;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StorageItem {

    static String queryName = "getStorageItems";

    Map<String, Object> values;

    /**
     * Returns an empty list when the cache has no rows.
     */
    public static List<StorageItem> queryItems() {
        CacheResult cacheResult = CacheResult.fromDatabase("1=1", queryName, "wonderfie");
        List arrayList = new ArrayList();
        while (cacheResult.moveToNext()) {
            StorageItem storageItem = new StorageItem();
            storageItem.values = cacheResult.toMap();
            arrayList.add(storageItem);
        }
        return arrayList;
    }

    /**
     * True only when CacheLoader returns a non-null result for the same query name and scope that
     * queryItems reads.
     */
    public static boolean isNetworkAvailable(BaseActivity baseActivity) {
        return CacheLoader.loadCache(baseActivity, queryName, "wonderfie") != null;
    }

    public final String getItemCode() {
        return CommonUtils.getStringValue(this.values, "ItemCode", "");
    }

    public final String getCurrency() {
        return CommonUtils.getStringValue(this.values, "Currency", "");
    }

    public final float getPrice() {
        return CommonUtils.getFloatValue(this.values, "Price");
    }

    public final String getStorageSize() {
        return CommonUtils.getStringValue(this.values, "GB", "GB");
    }
    
    public final String getPeriodUnit() {
        // A row without "UM" defaults to "m" and is therefore priced per month.
        return CommonUtils.getStringValue(this.values, "UM", "m");
    }
}
