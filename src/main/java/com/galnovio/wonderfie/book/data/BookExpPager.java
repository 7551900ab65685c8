/*
 * Pages through the albums listed under one ExpNbr from the albumExpByNbr list cache, 24 per page,
 * and turns each row into a Book with its owner and counters. loadNextPage builds the cached
 * request on first use, advances pageIndex, and passes the rows to parseBooks. parseBooks joins
 * those rows with the local user cache and BookCounterCache. loadCachedBooks reads page 0 through
 * getCachedResult without touching the pager's fields.
 */
package com.galnovio.wonderfie.book.data;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.CacheLoader;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.CommonUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BookExpPager {

	private com.galnovio.wonderfie.cache.CacheLoader cache;
	private int pageIndex = -1;
	private int pageSize = 24;
	private boolean hasMore = true;
	private int expNbr;

	private Object lock = new Object();

	static String bucket = "wfmember";
	static String albumExpKey = "albumExpByNbr";

	public BookExpPager(int expirationNbr) {
		expNbr = expirationNbr;
	}

	/**
	 * Works in two passes: it first collects all rows and their album numbers so the counters can
	 * be looked up in one query, then builds the books in row order.
	 */
	private static List<Book> parseBooks(CacheResult result) {
		List<Book> books = new ArrayList<Book>();
		if (result != null) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<String> albumNbrs = new ArrayList<String>();
			while (result.moveToNext()) {
				Map<String, Object> data = result.toMap();
				String nbr = CommonUtils.getStringValue(data, "AlbumNbr", "");
				albumNbrs.add(nbr);
				list.add(data);
			}
			Map<String, BookCounter> cache = null;
			if (albumNbrs.size() > 0) {
				cache = new BookCounterCache().getCounters(albumNbrs, true);
			}
			for (Map<String, Object> data : list) {
				Book book = null;
				if (data != null) {
					book = new Book();
					book.setAlbumNbr(CommonUtils.getStringValue(data, "AlbumNbr", ""));
					book.setLanguage(CommonUtils.getStringValue(data, "ShareImageUrl", ""));
					User user = new User();
					user.setUserId(CommonUtils.getStringValue(data, "UserNbr", ""));
					user.setTimestamp(CommonUtils.getLongValue(data, "UserTick"));
					// A user already held by UserCache takes precedence over the one built from
					// this row.
					User saved = new UserCache().getUser(user.getUserId());
					if (saved == null) {
						saved = user;
					}
					book.setOwner(saved);
					// The added value is multiplied by 1000, treating it as seconds; 1,500 becomes
					// 1,500,000.
					book.setUpdatedTime(CommonUtils.getLongValue(data, "added") * 1000);
					book.setTimestamp(CommonUtils.getLongValue(data, "AlbumTick"));
					BookCounter counter = null;
					// A fresh cached counter wins over the row's counts. Otherwise the row's
					// LikeCnt and CommentCnt are used and saved, which starts a new ten-minute
					// window for that album.
					if (cache != null && cache.containsKey(book.getAlbumNbr())) {
						counter = cache.get(book.getAlbumNbr());
					} else {
						counter = new BookCounter();
						counter.setCommentCount(CommonUtils.getIntValue(data, "CommentCnt", 0));
						counter.setReadCount(CommonUtils.getIntValue(data, "LikeCnt", 0));
						new BookCounterCache().saveCounter(book.getAlbumNbr(), counter.getReadCount(), counter.getCommentCount());
					}
					book.setCounter(counter);
				}
				if (book != null) {
					books.add(book);
				}
			}
		}
		return books;
	}

	public final List<Book> reload(BaseActivity ui) {
		pageIndex = -1;
		return loadNextPage(ui);
	}

	public final boolean hasMore() {
		return hasMore;
	}

	public final List<Book> loadNextPage(BaseActivity ui) {
		synchronized (lock) {
			try {
				if (cache == null) {
					HttpRequest request = CacheLoader.buildRequest(albumExpKey, bucket, true);
					request.addParam("ExpNbr", String.valueOf(expNbr));
					if (ui != null) {
						ui.addCleanable(request);
					}
					cache = com.galnovio.wonderfie.cache.CacheLoader.newListCache(request, bucket, albumExpKey);
					cache.setPageSize(pageSize);
				}
				// The index is rolled back below when the result is unusable, so the same page is
				// requested again on the next call.
				pageIndex++;
				cache.setPage(pageIndex);
				CacheResult result = cache.execute();
				if (result != null && result.isUsable()) {
					List<Book> books = parseBooks(result);
					if (books.size() < pageSize) {
						hasMore = false;
					}
					return books;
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
		int len = pageIndex + 1;
		for (int i = 0; i < len; i++) {
			cache.setPage(i);
			cache.resetTick();
		}
		pageIndex = -1;
		hasMore = true;
	}

	/**
	 * Returns null after a URISyntaxException, and an empty list when getCachedResult returns
	 * null. A separate list cache is built on each call, so pageIndex, hasMore and the cache field
	 * stay unchanged.
	 */
	public final List<Book> loadCachedBooks() {
		List<Book> books = null;
		try {
			HttpRequest request = CacheLoader.buildRequest(albumExpKey, bucket, true);
			request.addParam("ExpNbr", String.valueOf(expNbr));
			com.galnovio.wonderfie.cache.CacheLoader cache = com.galnovio.wonderfie.cache.CacheLoader.newListCache(request, bucket, albumExpKey);
			cache.setPageSize(24);
			cache.setPage(0);
			CacheResult result = cache.getCachedResult();
			books = parseBooks(result);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return books;
	}
}
