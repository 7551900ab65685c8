/*
 * Pages through the albumExpCategory list from the wfmember bucket, 24 rows per page, turning each
 * row into a BookExpCg. The list cache and its request are built on the first loadNextPage call
 * and then reused. pageIndex holds the last page loaded, and hasMore turns false once a page comes
 * back short. clearCache resets the tick of every loaded page and rewinds the pager, so the next
 * load starts at page 0.
 */
package com.galnovio.wonderfie.book.data;

import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.CacheLoader;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.util.CommonUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BookExpCategoryPager {

	private com.galnovio.wonderfie.cache.CacheLoader cache;
	private int pageIndex = -1;
	private int pageSize = 24;
	private boolean hasMore = true;


	private Object lock = new Object();

	public static String bucket = "wfmember";
	public static String albumExpCategoryKey = "albumExpCategory";

	public static void removeCache() {
		CacheLoader.removeCache(bucket, albumExpCategoryKey);
	}

	public final List<BookExpCg> reload(BaseActivity ui) {
		pageIndex = -1;
		return loadNextPage(ui);
	}

	public final boolean hasMore() {
		return hasMore;
	}

	public final List<BookExpCg> loadNextPage(BaseActivity ui) {
		synchronized (lock) {
			try {
				if (cache == null) {
					HttpRequest request = CacheLoader.buildRequest(albumExpCategoryKey, bucket, true);
					if (ui != null) {
						ui.addCleanable(request);
					}
					cache = com.galnovio.wonderfie.cache.CacheLoader.newListCache(request, bucket, albumExpCategoryKey);
					cache.setPageSize(pageSize);
				}
				// The index advances before the fetch and is moved back below when the result is
				// unusable, so a failed call retries the same page next time.
				pageIndex++;
				cache.setPage(pageIndex);
				CacheResult result = cache.execute();
				if (result != null && result.isUsable()) {
					List<BookExpCg> list = new ArrayList<BookExpCg>();
					if (result != null) {
						List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
						while (result.moveToNext()) {
							Map<String, Object> data = result.toMap();
							BookExpCg bexpcg = new BookExpCg();
							bexpcg.setSortOrder(CommonUtils.getIntValue(data, "ExpNbr", 0));
							bexpcg.setLabel(CommonUtils.getStringValue(data, "ExpName", ""));
							// Flag columns count as true only when equal to 1; a missing column
							// reads as 0 and so as false.
							bexpcg.setVisible(CommonUtils.getIntValue(data, "ListUserYn", 0) == 1);
							bexpcg.setLocked(CommonUtils.getIntValue(data, "ListLikeYn", 0) == 1);
							bexpcg.setFree(CommonUtils.getIntValue(data, "ListCmmtYn", 0) == 1);
							bexpcg.setPurchased(CommonUtils.getIntValue(data, "MarkYn", 0) == 1);
							list.add(bexpcg);
						}
					}
					// A short page ends paging: with a page size of 24, a page of 10 rows sets
					// hasMore to false, while a full page of 24 leaves it true.
					if (list.size() < pageSize) {
						hasMore = false;
					}
					return list;
				} else {
					pageIndex--;
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	public final void clearCache() {
		// With pageIndex at -1 the loop runs zero times, so cache is not used before the first
		// successful load.
		int len = pageIndex + 1;
		for (int i = 0; i < len; i++) {
			cache.setPage(i);
			cache.resetTick();
		}
		pageIndex = -1;
		hasMore = true;
	}
}
