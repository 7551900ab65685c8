/*
 * Keeps the signed-in member's album likes in the local booklike_mstr table and mirrors like and
 * unlike actions sent to the server's album API. onInit creates the table on first run and records
 * its schema version. addLike and removeLike each send one request, then update the local row
 * through insertLike or deleteLikeByAlbum and change the member's like count in UserCountCache by
 * one. Every query and write is scoped to the member number MemberManager returns at call time.
 */
package com.galnovio.wonderfie.book.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.cache.UserCountCache;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public final class BookLikeTable extends DatabaseHelper {

    /**
     * Serializes insertLike calls made on this instance; the static delete and the queries do not
     * take it.
     */
    final Lock lock = new ReentrantLock();

    /**
     * Removes the current member's like rows for one album without contacting the server;
     * removeLike calls it after its delLike request.
     */
    public static void deleteLikeByAlbum(String albumNbr) {
        delete("booklike_mstr", "booklike_albumnbr=? and booklike_mem_seq=?",
                new String[] { String.valueOf(albumNbr), String.valueOf(MemberManager.getInstance().getUserNbr()) });
    }

    @Override
    protected final void onInit() {
        // The liked-album list joins the member table, which UserCache creates.
        new UserCache();
        int version = getVersion("booklike_mstr");
        // cleared once no upgrade step applies; the latest version is then stored
        boolean stepApplied = true;
        // From a version below 100, the first pass creates the table and moves to 100, the second
        // finds no step and clears stepApplied, and the third stores 108 and leaves. From 100 to
        // 107 only the last two passes run, and at 108 or above the loop is skipped.
        while (version < 108) {
            Log.verbose(getClass(),"version:"+version);
            if (!stepApplied) {
                setVersion(108, "booklike_mstr");
                break;
            }
            if (version < 100) {
                StringBuffer sql = new StringBuffer();
                sql.append("create table IF NOT EXISTS ");
                sql.append("booklike_mstr");
                sql.append("(");
                sql.append("booklike_seq").append(" int PRIMARY KEY,");
                sql.append("booklike_albumnbr").append(" ").append("varchar").append(" NOT NULL default '',");
                sql.append("booklike_mem_seq").append(" ").append("varchar").append(" NOT NULL default '',");
                sql.append("booklike_shareimageurl").append(" ").append("varchar").append(" NOT NULL default '',");
                sql.append("booklike_albumtick").append(" long NOT NULL default 0,");
                sql.append("booklike_usernbr").append(" ").append("varchar").append(" NOT NULL default '',");
                sql.append("booklike_usertick").append(" long NOT NULL default 0,");
                sql.append("booklike_added").append(" long NOT NULL default 0");
                sql.append(")");
                execute(sql.toString());
                setVersion(100, "booklike_mstr");
                stepApplied = true;
                version = 100;
                continue;
            }
            stepApplied = false;
        }
        com.galnovio.wonderfie.runtime.DatabaseHelper.releaseMemory();
    }

    /**
     * Writes one like row keyed by likeSeq. The member column is always the signed-in member,
     * while userNbr and userTick hold the album owner that addLike passes, and the language
     * argument goes into booklike_shareimageurl. Exceptions are printed and swallowed, so callers
     * cannot tell whether the write happened.
     */
    public final void insertLike(int likeSeq, String albumNbr, String language, long bookTimestamp, long likeTimestamp, String userNbr, long userTick) {
        lock.lock();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("booklike_seq", likeSeq);
            contentValues.put("booklike_mem_seq", MemberManager.getInstance().getUserNbr());
            contentValues.put("booklike_albumnbr", albumNbr);
            contentValues.put("booklike_shareimageurl", language);
            contentValues.put("booklike_albumtick", bookTimestamp);
            // A zero or negative timestamp means now: addLike passes 0, so its rows get
            // System.currentTimeMillis().
            if (likeTimestamp > 0) {
                contentValues.put("booklike_added", likeTimestamp);
            } else {
                contentValues.put("booklike_added", System.currentTimeMillis());
            }
            contentValues.put("booklike_usernbr", userNbr);
            contentValues.put("booklike_usertick", userTick);
            replace("booklike_mstr", contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends addLike for the book's album number, then stores the like locally and adds one to the
     * member's like count. A null activity skips the start and end callbacks. Any exception, such
     * as a missing LikeSeq or a null owner, is printed and yields false.
     */
    public final boolean addLike(BaseActivity activity, Book book) {
        try {
            ApiRequest apiRequest = new ApiRequest("album", "addLike");
            apiRequest.addParam("AlbumNbr", book.getAlbumNbr());
            if (activity != null) activity.onRequestStart(apiRequest);
            Result result = ApiClient.request(apiRequest);
            if (activity != null) activity.onRequestEnd(apiRequest);
            if (!result.isSuccess()) {
                JSONObject json = (JSONObject) result.getData();
                // LikeSeq from the response becomes the local primary key, which removeLike later
                // reads back to name the like to delete.
                insertLike(json.getInt("LikeSeq"), book.getAlbumNbr(), book.getLanguage(), book.getTimestamp(), 0, book.getOwner().getUserNbr(), book.getOwner().getTick());
                new UserCountCache().addLikeCount(MemberManager.getInstance().getUserNbr(), 1);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The server identifies a like by its LikeSeq, so the sequence is first read from the local
     * row for this album and member and sent with delLike. After that the local row is removed and
     * the like count lowered by one. Returns false on any exception.
     */
    public final boolean removeLike(BaseActivity activity, String albumNbr) {
        try {
            // Stays 0 when no local row exists, and the request then carries LikeSeq "0".
            int likeSeq = 0;
            Cursor cursor = query("booklike_mstr", "booklike_seq",
                    "booklike_albumnbr=? and booklike_mem_seq=?",
                    new String[] { albumNbr, MemberManager.getInstance().getUserNbr() });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    likeSeq = cursor.getInt(cursor.getColumnIndex("booklike_seq"));
                }
                cursor.close();
            }
            ApiRequest apiRequest = new ApiRequest("album", "delLike");
            apiRequest.addParam("LikeSeq", String.valueOf(likeSeq));
            if (activity != null) activity.onRequestStart(apiRequest);
            Result result = ApiClient.request(apiRequest);
            if (activity != null) activity.onRequestEnd(apiRequest);
            if (!result.isSuccess()) {
                deleteLikeByAlbum(albumNbr);
                new UserCountCache().addLikeCount(MemberManager.getInstance().getUserNbr(), -1);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when at least one row links this album to the signed-in member; the server is not
     * consulted.
     */
    public final boolean isLiked(String albumNbr) {
        int count = count("booklike_mstr",
                "booklike_albumnbr=? and booklike_mem_seq=?",
                new String[] { String.valueOf(albumNbr), String.valueOf(MemberManager.getInstance().getUserNbr()) });
        return (count > 0);
    }

}
