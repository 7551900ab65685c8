/*
 * Pages through the explore album list held by a CacheLoader and turns each cached row into a
 * Book. loadNextPage advances pageIndex and asks the cache for that page, stepping the index back
 * when the result is unusable. refresh and clearCache both move the index back to before page 0.
 * Like and comment counts come from BookCounterCache when it has them, and otherwise from the row,
 * which is then written into that cache. loadCachedBooks is a static read of page 0 through
 * getCachedResult that leaves the pager's fields untouched.
 */
package com.galnovio.wonderfie.book.data;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.CommonUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BookPager {
    /**
     * Both keys are shared by loadCachedBooks and loadNextPage, so the two read the same cached
     * list.
     */
    static String memberCacheKey = "wfmember";
    static String albumCacheKey = "albumExp";

    /**
     * -1 means no page has loaded yet; the first load raises it to 0.
     */
    private int pageIndex = -1;
    private int pageSize = 24;
    private CacheLoader pageCache;
    private boolean hasMore = true;

    /**
     * Held by loadNextPage so that two concurrent loads cannot both step pageIndex forward for the
     * same page.
     */
    private Object lock = new Object();

    public static List<Book> loadCachedBooks() {
        List<Book> ret = null;
        try {
            // Builds the same request as loadNextPage, with page size 24 and page 0, so its rows
            // match the pager's first page.
            CacheLoader cache = CacheLoader.newListCache(com.galnovio.wonderfie.callback.CacheLoader.buildRequest(albumCacheKey, memberCacheKey, true),
                    memberCacheKey, albumCacheKey);
            cache.setPageSize(24);
            cache.setPage(0);
            ret = toBooks(cache.getCachedResult());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Works in two passes: the first collects every row and its AlbumNbr so that all counters are
     * fetched in one getCounters call, and the second builds the Books. Never returns null; a null
     * result gives an empty list.
     */
    private static List<Book> toBooks(CacheResult result) {
        List<Book> ret = new ArrayList<Book>();
        if(result != null) {
            List<Map<String, Object>> userResultList = new ArrayList<Map<String, Object>>();
            List<String> albumNbrList = new ArrayList<String>();
            while(result.moveToNext()) {
                Map<String,Object> maps = result.toMap();
                String albumNbr = CommonUtils.getStringValue(maps, "AlbumNbr", "");
                albumNbrList.add(albumNbr);
                userResultList.add(maps);
            }
            Map<String, BookCounter> counterMap = null;
            if(albumNbrList.size() > 0) {
                BookCounterCache counterCache = new BookCounterCache();
                counterMap = counterCache.getCounters(albumNbrList, true);
            }
            for (Map<String, Object> maps : userResultList) {
                Book book = null;
                if(maps != null) {
                    book = new Book();
                    book.setNbr(CommonUtils.getStringValue(maps, "AlbumNbr", ""));
                    book.setShareImageUrl(CommonUtils.getStringValue(maps, "ShareImageUrl", ""));

                    User user = new User();
                    user.setNbr(CommonUtils.getStringValue(maps, "UserNbr", ""));
                    user.setTick(CommonUtils.getLongValue(maps, "UserTick"));
                    User cacheUser = new UserCache().getUser(user.getNbr());
                    user = cacheUser == null ? user : cacheUser;
                    book.setUser(user);

                    // added值为秒，需要转成毫秒
                    long added = CommonUtils.getLongValue(maps, "added")*1000;
                    book.setAdded(added);
                    book.setTick(CommonUtils.getLongValue(maps, "AlbumTick"));

                    BookCounter counter = null;
                    // A counter already cached wins over the counts in the row, because the row
                    // may be older than the counts cached by fetchBook.
                    if(counterMap != null && counterMap.containsKey(book.getNbr())) {
                        counter = counterMap.get(book.getNbr());
                    }
                    else {
                        counter = new BookCounter();
                        counter.setCommentCount(CommonUtils.getIntValue(maps, "CommentCnt", 0));
                        counter.setLikeCount(CommonUtils.getIntValue(maps, "LikeCnt", 0));

                        // Seeds BookCounterCache with the row's counts, so a later call finds this
                        // album in counterMap.
                        new BookCounterCache().updateCounter(book.getNbr(), counter.getLikeCount(), counter.getCommentCount());
                    }
                    book.setCounter(counter);
                }
                if(book != null) {
                    ret.add(book);
                }
            }
        }
        return ret;
    }

    /**
     * Resets to before page 0, so the next load fetches page 0 again. hasMore is reset too.
     */
    public final List<Book> refresh(BaseActivity activity) {
        this.pageIndex = -1;
        this.hasMore = true;
        return this.loadNextPage(activity);
    }

    public final boolean getHasMore() {
        return this.hasMore;
    }

    public final List<Book> loadNextPage(BaseActivity activity) {
        synchronized (lock) {
            List<Book> ret = null;
            try {
                // The loader is built once and reused for every page; only the first call passes
                // the request to the activity.
                if (this.pageCache == null) {
                    HttpRequest request = com.galnovio.wonderfie.callback.CacheLoader.buildRequest(albumCacheKey, BookPager.memberCacheKey, true);
                    if (activity != null) {
                        activity.addCleanable(request);
                    }
                    this.pageCache = CacheLoader.newListCache(request, BookPager.memberCacheKey, BookPager.albumCacheKey);
                    this.pageCache.setPageSize(this.pageSize);
                }
                this.pageIndex += 1;
                this.pageCache.setPage(this.pageIndex);
                CacheResult result = pageCache.execute();
                if(result != null && result.isUsable() == true) {
                    ret = toBooks(result);
                    // A page shorter than 24 ends the list, and only refresh or clearCache set
                    // hasMore back to true.
                    if (ret.size() < this.pageSize)
                        this.hasMore = false;
                }
                else {
                    // Undoing the increment makes the next call retry the same page, so a failed
                    // load of page 2 leaves pageIndex at 1 and returns null.
                    this.pageIndex -= 1;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

    public final void clearCache() {
        // Resets the tick of each page loaded so far, so with pageIndex 2 pages 0, 1 and 2 are
        // reset. Before any load pageCount is 0, so the loop never reaches the pageCache that is
        // still null.
        int pageCount = this.pageIndex + 1;
        for(int i=0;i<pageCount;i++) {
            this.pageCache.setPage(i);
            this.pageCache.resetTick();
        }
        this.pageIndex = -1;
        this.hasMore = true;
    }
}
