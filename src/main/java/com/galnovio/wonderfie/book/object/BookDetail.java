/*
 * Holds one book entry's id, timestamp, book, user, title and author, each set and read through
 * plain accessors. Listener registration and the readiness check go to a BookMsgStore that is
 * created on first use and shared by those three calls.
 */
package com.galnovio.wonderfie.book.object;

import com.galnovio.wonderfie.book.data.BookMsgStore;
import com.galnovio.wonderfie.callback.ListSyncView;
import com.galnovio.wonderfie.member.object.User;

public final class BookDetail {

    private int bookId;
    private long timestamp;
    private MyBook book;
    private User user;
    private String title;
    private String author;

    /**
     * Stays null until addListener, removeListener or isReady first calls getCache.
     */
    private BookMsgStore cache;

    /**
     * Synchronized so two threads arriving together cannot each build their own store and keep
     * different ones.
     */
    private synchronized BookMsgStore getCache() {
        if (cache == null) {
            cache = new BookMsgStore();
        }
        return cache;
    }

    public void setBookId(int bookId){
        this.bookId = bookId;
    }

    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    public void setBook(MyBook book){
        this.book = book;
    }

    public void addListener(ListSyncView<BookDetail> listener){
        getCache().loadNewMessages(listener);
    }

    public void setUser(User user){
        this.user = user;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public User getUser(){
        return user;
    }

    public void removeListener(ListSyncView<BookDetail> listener){
        getCache().loadOldMessages(listener);
    }

    public void setAuthor(String author){
        this.author = author;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public MyBook getBook() {
        return book;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Calling this creates the store if none exists yet, so the first call reads from a fresh
     * store.
     */
    public boolean isReady() {
        return getCache().isHasMore();
    }
}
