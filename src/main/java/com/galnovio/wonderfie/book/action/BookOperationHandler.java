/*
 * Handles three single-album operations by action code: refreshing an album's counter, posting a
 * comment, and toggling the member's like. After a change that affects counts, it clears the album
 * counter cache so that later reads fetch fresh numbers. It returns the new state to the caller.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.data.AlbumCounterService;
import com.galnovio.wonderfie.book.data.BookLikeTable;
import com.galnovio.wonderfie.book.data.CommentStore;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfiebook.R;

public final class BookOperationHandler extends RequestRunner {

    public BookOperationHandler(Activity activity) {
        super(activity);
    }

    @Override
    public final Result runRequest(int action, Request request) {
        Result result = null;
        switch (action) {
            // 刷新相薄计数器
            case 2015092801: {
                result = new Result();
                String albumNbr = (String) request.getData();
                // The returned counter is read from the cache after refreshCounter runs, not taken
                // from the refresh call itself.
                AlbumCounterService.refreshCounter((BaseActivity) getActivity(), albumNbr);
                result.setData(AlbumCounterService.getCachedCounter(albumNbr));
                break;
            }
            // 添加一条评论
            case 2015092802: {
                Bundle dataBundle = (Bundle) request.getData();
                String commentTxt = dataBundle.getString("comment");
                String albumNbr = dataBundle.getString("albumNbr");
                CommentStore commentStore = new CommentStore();
                result = CommentStore.addComment(albumNbr, commentTxt);
                // A result not flagged as an error means the comment was added; only then are
                // counters invalidated and the first comment page reloaded as data. On error, the
                // store's Result goes back unchanged.
                if (!result.isSuccess()) {
                    AlbumCounterService.clearCache();
                    result.setData(commentStore.loadFirstPage(albumNbr));
                }
                break;
            }
            // 相簿like/取消like的处理
            case 2015092803: {
                result = new Result();
                Book book = (Book) request.getData();
                String albumNbr = book.getAlbumNbr();
                BookLikeTable likeTable = new BookLikeTable();
                boolean res;
                // The current like state decides the direction: a liked album is unliked by its
                // number, and any other album is liked with the whole Book.
                if (likeTable.isLiked(albumNbr)) {
                    res = likeTable.removeLike(((BaseActivity) getActivity()), albumNbr);
                } else {
                    res = likeTable.addLike(((BaseActivity) getActivity()), book);
                }
                if (!res) {
                    result.setSuccess(true);
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                } else {
                    AlbumCounterService.clearCache();
                    // The data is the like state re-read after the change, so it is true after a
                    // like and false after an unlike.
                    result.setData(likeTable.isLiked(albumNbr));
                }
                break;
            }
        }
        return result;
    }

}
