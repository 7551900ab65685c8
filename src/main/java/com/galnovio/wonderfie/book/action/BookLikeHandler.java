/*
 * Serves the like-list request. It first syncs likes from the server, then reads the current
 * member's liked albums from the local like table joined with user rows, and builds Book objects
 * with their owner User and cached counter. Afterwards it refreshes those owners in the user cache
 * and fills album counters for the same list. If the sync, the user refresh or the counter fill
 * fails, the network-error message is added, but the locally read list is still returned.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;
import android.database.Cursor;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.data.AlbumCounterService;
import com.galnovio.wonderfie.book.data.BookLikeTable;
import com.galnovio.wonderfie.book.download.LikeListSync;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

public final class BookLikeHandler extends RequestRunner {

    public BookLikeHandler(Activity activity) {
        super(activity);
    }

    @Override
    public final Result runRequest(int action, Request request) {
        // Stays null for any action other than the one case, so an unknown action returns null.
        Result result = null;
        switch (action) {
            // 读取like列表
            case 2015100901: {
                result = new Result();
                // The sync runs before the query so the local table reflects the server where
                // possible. Its outcome is only recorded here and checked at the end, so a failed
                // sync still yields the cached rows.
                boolean syncSuccess = LikeListSync.getInstance().sync();

                BookLikeTable table = new BookLikeTable();
                // Rows are limited to the logged-in member and ordered newest like first, by
                // descending booklike_seq.
                String selection = "booklike_mem_seq='" + MemberManager.getInstance().getUserNbr()
                        + "' order by booklike_seq desc";
                // The left join keeps likes whose author has no user_mstr row; for those,
                // user_name, user_photo and user_vip come back null.
                Cursor c = table.query("booklike_mstr as a left join user_mstr as b on a.booklike_usernbr" +
                        "=b.user_nbr", "a.*,b.*", selection, null);
                List<Book> bookList = null;
                if (c != null) {
                    // An empty cursor leaves bookList null rather than an empty list, so callers
                    // get null data when nothing is liked.
                    if (c.moveToFirst()) {
                        bookList = new ArrayList<Book>();
                        do {
                            Book book = new Book();
                            String albumNbr = c.getString(c
                                    .getColumnIndex("booklike_albumnbr"));
                            book.setAlbumNbr(albumNbr);
                            String shareImageUrl = c.getString(c
                                    .getColumnIndex("booklike_shareimageurl"));
                            book.setLanguage(shareImageUrl);
                            long timestamp = c.getLong(c
                                    .getColumnIndex("booklike_albumtick"));
                            book.setTimestamp(timestamp);
                            long updatedTime = c
                                    .getLong(c.getColumnIndex("booklike_added"));
                            book.setUpdatedTime(updatedTime);

                            User user = new User();
                            long userTimestamp = c.getLong(c
                                    .getColumnIndex("booklike_usertick"));
                            user.setTimestamp(userTimestamp);
                            String userId = c.getString(c
                                    .getColumnIndex("booklike_usernbr"));
                            user.setUserId(userId);
                            String userName = c.getString(c
                                    .getColumnIndex("user_name"));
                            user.setUserName(userName);
                            String userPhoto = c.getString(c
                                    .getColumnIndex("user_photo"));
                            user.setPhoto(userPhoto);
                            String token = c.getString(c
                                    .getColumnIndex("user_vip"));
                            user.setToken(token);

                            // The counter is taken from the cache as it stands now; fillCounters
                            // below runs on the same list afterwards.
                            BookCounter counter = AlbumCounterService.getCachedCounter(albumNbr);
                            book.setCounter(counter);

                            book.setOwner(user);
                            bookList.add(book);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
                result.setData(bookList);

                // Both flags start true so that an empty or null list, where no refresh runs, does
                // not by itself produce the error message.
                boolean updateUserSuccess = true;
                boolean updateCountsSuccess = true;
                if (bookList != null && bookList.size() > 0) {
                    // 更新相簿作者信息
                    int len = bookList.size();
                    List<User> likeList = new ArrayList<User>();
                    for (int i = 0; i < len; i++) {
                        likeList.add(bookList.get(i).getOwner());
                    }
                    UserCache userCache = new UserCache();
                    updateUserSuccess = userCache.refreshUsers((BaseActivity) getActivity(), likeList);

                    // 更新相薄计数器
                    updateCountsSuccess = AlbumCounterService.fillCounters((BaseActivity) getActivity(), bookList);
                }

                // The message is set only if at least one of the three steps reported failure;
                // data is set either way.
                if (!(syncSuccess && updateUserSuccess && updateCountsSuccess)) {
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                }
                break;
            }
        }
        return result;
    }

}
