/*
 * Holds a book id, sort type, timestamp and user, and forwards list requests to a CommentStore
 * that it creates on first use. refresh and its aliases loadBooks and loadFirstPage start a
 * first-page fetch that reports to the given callback. loadMore and loadNextPage fetch further
 * pages, queryBooks returns the first page directly, and hasMoreBooks asks the store whether pages
 * remain. Every call goes through the same store instance for a given BookLoader.
 */
package com.galnovio.wonderfie.book.object;

import com.galnovio.wonderfie.book.data.CommentStore;
import com.galnovio.wonderfie.callback.ListSyncView;
import com.galnovio.wonderfie.member.object.User;

import java.util.List;

public final class BookLoader {

    private String bookId;
    private int sortType;
    private long timestamp;
    private User user;

    private CommentStore dataSource;

    public final String getBookId() {
        return bookId;
    }
    /**
     * getTitle is an alias that returns bookId.
     */
    public final String getTitle() { return getBookId(); }

    public final void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public final void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public final long getTimestamp() {
        return timestamp;
    }
    public final long getTime() { return getTimestamp(); }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final User getUser() {
        return user;
    }

    public final void setUser(User user) {
        this.user = user;
    }

    /**
     * Synchronized so that threads calling at the same time share one store instead of each
     * creating its own.
     */
    private synchronized CommentStore getDataSource() {
        if (null == dataSource) {
            dataSource = new CommentStore();
        }

        return dataSource;
    }

    public final void refresh(String parameters, ListSyncView<BookLoader> callback) {
        getDataSource().refreshComments(parameters, callback);
    }
    public final void loadBooks(String parameters, ListSyncView<BookLoader> callback) { refresh(parameters, callback); }
    public final void loadFirstPage(String parameters, ListSyncView<BookLoader> callback) { refresh(parameters, callback); }

    /**
     * Returns the store's first-page list to the caller instead of delivering it through a
     * callback.
     */
    public final List<BookLoader> queryBooks(final String queryClause) {
        CommentStore commentPager = getDataSource();
        return commentPager.loadFirstPage(queryClause);
    }

    public final void loadMore(final String queryClause, ListSyncView<BookLoader> callback) {
        CommentStore commentPager = getDataSource();
        commentPager.loadMoreComments(queryClause, callback);
    }
    public final void loadNextPage(final String queryClause, ListSyncView<BookLoader> callback) { loadMore(queryClause, callback); }

    public final boolean hasMoreBooks() {
        CommentStore commentPager = getDataSource();
        return commentPager.hasMoreComments();
    }

}
