/*
 * Handles a cache invalidation notice. When Plugin equals BookExpCategoryPager.bucket and
 * cacheType equals its albumExpCategoryKey, it clears that pager's cache and records the pair with
 * CacheLoader.setDictEntry. Any other pair is ignored.
 */
package com.galnovio.wonderfie.book;

import com.galnovio.wonderfie.book.data.BookExpCategoryPager;
import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.cache.IInformChecker;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.Map;

public class InformChecker implements IInformChecker {
	@Override
	public void inform(Map<String, Object> data) {
		String Plugin = CommonUtils.getStringValue(data, "Plugin", "");
		String cacheType = CommonUtils.getStringValue(data, "cacheType", "");
		
		boolean flag = false;
		if (BookExpCategoryPager.bucket.equals(Plugin)) {
			if (BookExpCategoryPager.albumExpCategoryKey.equals(cacheType)) {
				BookExpCategoryPager.removeCache();
				flag = true;
			}
		}
		
		if (flag) {
			CacheLoader cloader = new CacheLoader();
			cloader.setDictEntry(Plugin, cacheType);
		}
	}
}
