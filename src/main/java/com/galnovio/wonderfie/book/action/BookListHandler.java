/*
 * Dispatches book-list requests by action code: a paged explore feed, a single explore book, the
 * explore category list, books within one explore category, and abuse reports. The paged loaders
 * are kept in fields, so later requests continue from the page the previous one reached. Each page
 * load refreshes the owners of the returned books in the user cache. A failure is reported by a
 * Result flagged with setSuccess(true) plus the network-error message, the same convention the
 * other handlers here use.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.data.BookExpCategoryPager;
import com.galnovio.wonderfie.book.data.BookExpPager;
import com.galnovio.wonderfie.book.data.BookExploreStore;
import com.galnovio.wonderfie.book.data.BookPager;
import com.galnovio.wonderfie.book.data.MyBookCache;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.book.upload.AbuseReport;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public final class BookListHandler extends RequestRunner {

    /**
     * Created on first use and reused across requests, so loadNextPage continues from the previous
     * page.
     */
    private BookPager bookExploreLoader;
    /**
     * Holds one pager per explore category number, each created lazily and kept so that each
     * category pages independently.
     */
    private SparseArrayCompat<BookExpPager> expLoaders;

    public BookListHandler(Activity activity) {
        super(activity);
    }

    @Override
    public final Result runRequest(int action, Request request) {
        Result result = null;
        switch (action) {
            case 2014121703: {
                if (bookExploreLoader == null) {
                    bookExploreLoader = new BookPager();
                }
                Map<String, Object> reqMap = (Map<String, Object>) request.getData();
                // Both keys must hold Booleans, because a missing one makes the unboxing throw.
                // handRefresh clears the pager's cache before loading, and reset chooses refresh
                // over loadNextPage.
                boolean isRefresh = (Boolean) reqMap.get("reset");
                boolean isHandRefresh = (Boolean) reqMap.get("handRefresh");
                if (isHandRefresh) {
                    bookExploreLoader.clearCache();
                }

                result = new Result();
                List<Book> bookList;
                if (isRefresh) {
                    bookList = bookExploreLoader
                            .refresh((BaseActivity) getActivity());
                } else {
                    bookList = bookExploreLoader
                            .loadNextPage((BaseActivity) getActivity());
                }
                // A null list means the load failed; the result then carries no data, only the
                // error flag and message.
                if (bookList == null) {
                    result.setSuccess(true);
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                } else {
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("list", bookList);
                    data.put("hasNext", bookExploreLoader.getHasMore());
                    result.setData(data);

                    // The owners of every book on this page are refreshed in the user cache; the
                    // outcome of that refresh is not reported.
                    int len = bookList.size();
                    List<User> users = new ArrayList<User>();
                    for (int i = 0; i < len; i++) {
                        users.add(bookList.get(i).getOwner());
                    }
                    UserCache userCache = new UserCache();
                    userCache.refreshUsers((BaseActivity) getActivity(), users);
                }
                break;
            }
            case 2015082101: {
                result = loadExploreBook(request);
                break;
            }
            case 2016022001: {
                result = loadExpCgs();
                break;
            }
            case 2016022002: {
                result = loadExpBooks(request);
                break;
            }
            case 2015021001: {
                Map<String, Object> reqMap = (Map<String, Object>) request.getData();
                String objNbr = (String) reqMap.get("AlbumNbr");
                String reason = (String) reqMap.get("Reason");
                // The report's own Result is returned as is.
                result = AbuseReport.reportAbuse(objNbr, reason);
                break;
            }
        }
        return result;
    }

    /**
     * Loads one explore book, preferring the local store and fetching from the server when there
     * is no cached copy or the caller's copy is newer. It then records the book in the member's
     * book cache (becache_mstr) and returns it under "explore". "fromServer" is set only after a
     * successful fetch.
     */
    private Result loadExploreBook(Request request) {
        Result result = new Result();
        Bundle reqData = (Bundle) request.getData();
        String actExpire = "";
        if (reqData.containsKey("actExpire")) {
            actExpire = reqData.getString("actExpire");
        }

        String magNbr;
        // With -1, a cached copy with a non-negative timestamp is kept and only a missing one is
        // fetched. For example, a caller book with timestamp 200 against a cached one at 150
        // forces a fetch.
        long updateTime = -1;
        if (reqData.containsKey("bookExplore")) {
            Book exploreBook =  reqData.getParcelable("bookExplore");
            magNbr = exploreBook.getAlbumNbr();
            updateTime = exploreBook.getTimestamp();
        } else {
            magNbr = reqData.getString("magNbr");
        }


        Map<String, Object> data = new HashMap<String, Object>();
        BookExploreStore bookExploreStore = new BookExploreStore();
        Book cachedBook = bookExploreStore.loadBook(magNbr);
        Book exploreBook = cachedBook;
        if (cachedBook == null || updateTime > cachedBook.getTimestamp()) {
            exploreBook = bookExploreStore.fetchBook((BaseActivity) getActivity(), magNbr);

            // On fetch failure the error is flagged, but the cached copy, possibly null, is still
            // returned and written below.
            if (exploreBook == null) {
                result.setSuccess(true);
                result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                // 网络失败时沿用本地缓存
                exploreBook = cachedBook;
            } else {
                try {
                    // The first page image is downloaded into the explore directory under the MD5
                    // hex of its URL, unless that file already exists. A missing first page only
                    // logs the JSONException.
                    String imgUrl = exploreBook.getPages().getString(0);
                    String imgPath = FileUtils.getExploreDir() + CommonUtils.md5Hex(imgUrl.getBytes());
                    File imgFile = new File(imgPath);
                    if (!imgFile.exists()) {
                        FileUtils.downloadFile(imgUrl, imgPath);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                data.put("fromServer", true);
            }

        }

        MyBookCache myBookCache = new MyBookCache();
        if (exploreBook != null) {
            ContentValues cv = new ContentValues();
            // Given an actExpire string, the entry gets an expiry time parsed from it and is
            // marked as home background; otherwise those columns are left unset.
            if (!TextUtils.isEmpty(actExpire)) {
                cv.put("becache_expire", SystemUtils.parseTimestamp(actExpire));
                cv.put("becache_ishomebg", 1);
            }
            try {
                cv.put("becache_front_pic", exploreBook.getPages().getString(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cv.put("becache_images", exploreBook.getPages().toString());
            cv.put("becache_mem_seq", MemberManager.getInstance().getUserNbr());
            cv.put("becache_name", exploreBook.getTitle());
            // The sequence column holds the negated numeric id derived from the album number.
            cv.put("becache_bseq", -(int) CommonUtils.toNumericId(exploreBook.getAlbumNbr()));
            cv.put("becache_nbr", exploreBook.getAlbumNbr());
            cv.put("becache_time", System.currentTimeMillis());

            // Update-or-insert keyed on member and album number, so repeated loads keep one row
            // per member and album.
            int count = myBookCache.count2("becache_mstr", "becache_mem_seq=? and becache_nbr=?", new String[]
                    { MemberManager.getInstance().getUserNbr(), exploreBook.getAlbumNbr() });
            if (count > 0) {
                MyBookCache.update2("becache_mstr", cv, "becache_mem_seq=? and becache_nbr=?", new String[]
                        { MemberManager.getInstance().getUserNbr(), exploreBook.getAlbumNbr() });
            } else {
                MyBookCache.insert2("becache_mstr", cv);
            }
        }
        data.put("explore", exploreBook);
        result.setData(data);
        return result;
    }

    /**
     * Fetches the whole category list in one call: the cache is cleared, the first page comes from
     * reload, then loadNextPage runs while hasMore stays true. Any null page aborts with the error
     * flag and drops the categories gathered so far.
     */
    private Result loadExpCgs() {
        BookExpCategoryPager loader = new BookExpCategoryPager();
        loader.clearCache();

        List<BookExpCg> cgs = new ArrayList<BookExpCg>();
        Result result = new Result();
        boolean hasNext = true;
        boolean isFirstLoad = true;
        while (hasNext) {
            List<BookExpCg> loadData;
            if (isFirstLoad) {
                loadData = loader.reload((BaseActivity) getActivity());
                isFirstLoad = false;
            } else {
                loadData = loader.loadNextPage((BaseActivity) getActivity());
            }
            if (loadData == null) {
                result.setSuccess(true);
                result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                return result;
            }
            cgs.addAll(loadData);
            hasNext = loader.hasMore();
        }
        result.setData(cgs);
        return result;
    }

    /**
     * Follows the same flow as the explore feed, but picks the pager by ExpNbr, which defaults to
     * 0 when absent, and creates it on the first request for that number.
     */
    private Result loadExpBooks(Request request) {
        if (expLoaders == null) {
            expLoaders = new SparseArrayCompat<BookExpPager>();
        }

        Map<String, Object> reqMap = (Map<String, Object>) request.getData();
        int expNbr = CommonUtils.getIntValue(reqMap, "ExpNbr", 0);
        BookExpPager pager = expLoaders.get(expNbr);
        if (pager == null) {
            pager = new BookExpPager(expNbr);
            expLoaders.put(expNbr, pager);
        }

        boolean isRefresh = (Boolean) reqMap.get("reset");
        boolean isHandRefresh = (Boolean) reqMap.get("handRefresh");
        if (isHandRefresh) {
            pager.clearCache();
        }

        Result result = new Result();
        List<Book> bookList;
        if (isRefresh) {
            bookList = pager.reload((BaseActivity) getActivity());
        } else {
            bookList = pager.loadNextPage((BaseActivity) getActivity());
        }
        if (bookList == null) {
            result.setSuccess(true);
            result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
        } else {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("list", bookList);
            data.put("hasNext", pager.hasMore());
            result.setData(data);

            int len = bookList.size();
            List<User> users = new ArrayList<User>();
            for (int i = 0; i < len; i++) {
                users.add(bookList.get(i).getOwner());
            }
            UserCache userCache = new UserCache();
            userCache.refreshUsers((BaseActivity) getActivity(), users);
        }
        return result;
    }

}
