/*
 * Stores, per signed-in member, which books appear as home background books in the bookhomebg_mstr
 * table. Each row holds a book sequence: non-negative ones name books in BookStore, and negative
 * ones name preset or cached books. Every change ends with a broadcast of the home background
 * refresh action. onInit creates the table and moves the older preference-based selection into it.
 * getBook resolves a sequence and prunes rows it cannot resolve.
 */
package com.galnovio.wonderfie.book.data;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.database.DatabaseHelper;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.runtime.Settings;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class HomeBgBookTable extends DatabaseHelper {

    /**
     * Adds one row for the current member and broadcasts the refresh; unlike addBookByNbr, it does
     * not look for an existing row first.
     */
    public static void setHomeBgBook(int bookSeq) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("bookhomebg_mem_seq", MemberManager.getInstance().getUserNbr());
        contentValues.put("bookhomebg_bseq", bookSeq);
        insert("bookhomebg_mstr", contentValues, false, "bookhomebg_seq");
        notifyHomeBgRefresh();
    }

    /**
     * Replaces the member's whole selection: all existing rows are deleted, then one row is
     * inserted per book in list order. With an empty list the rows are still deleted, but no
     * refresh is broadcast.
     */
    public static void saveHomeBgBooks(List<MyBook> books) {
        delete("bookhomebg_mstr",
                "bookhomebg_mem_seq=?",
                new String[] { MemberManager.getInstance().getUserNbr() });
        if (books.size() != 0) {
            for (int i = 0, len = books.size(); i < len; ++i) {
                MyBook book = books.get(i);
                ContentValues contentValues = new ContentValues();
                contentValues.put("bookhomebg_mem_seq", MemberManager.getInstance().getUserNbr());
                contentValues.put("bookhomebg_bseq", book.getId());
                // Only a single-page book also records its album number; other rows keep the
                // column default.
                if (book.getPageTotal() == 1) {
                    contentValues.put("bookhomebg_nbr", book.getAlbumNbr());
                }
                insert("bookhomebg_mstr", contentValues, false, "bookhomebg_seq");
            }
            notifyHomeBgRefresh();
        }
    }

    // moves the home albums kept in the preferences into the table
    private static void migrateHomeAlbums() {
        final List<Integer> bookSeqs = new ArrayList<>();
        SharedPreferences preferences = Settings.getPreferences();
        Set<String> seqs = preferences.getStringSet(homeAlbumsKey(), new HashSet<String>());
        // The set is keyed per member, so member u1 reads u1_home_albums. When that set is empty,
        // the older single home_album_seq int is moved into it and the old key removed, so it is
        // read only once. If neither exists, a single sequence -1 is used.
        if (seqs.size() == 0) {
            if (preferences.contains("home_album_seq")) {
                int seq = preferences.getInt("home_album_seq", -1);
                seqs.add(String.valueOf(seq));

                SharedPreferences.Editor editor = preferences.edit();
                editor.putStringSet(homeAlbumsKey(), seqs);
                editor.remove("home_album_seq");
                editor.commit();

                bookSeqs.add(seq);
            } else {
                bookSeqs.add(-1);
            }
        } else {
            for (String seq : seqs) {
                bookSeqs.add(Integer.valueOf(seq));
            }
        }
        // The member's rows are replaced by one row per collected sequence. For example, {7} gives
        // one row with bookhomebg_bseq 7, followed by a refresh broadcast.
        if (bookSeqs.size() != 0) {
            delete("bookhomebg_mstr",
                    "bookhomebg_mem_seq=?",
                    new String[] { MemberManager.getInstance().getUserNbr() });
            if (bookSeqs.size() != 0) {
                for (int i = 0, len = bookSeqs.size(); i < len; ++i) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("bookhomebg_mem_seq", MemberManager.getInstance().getUserNbr());
                    contentValues.put("bookhomebg_bseq", bookSeqs.get(i));
                    insert("bookhomebg_mstr", contentValues, false, "bookhomebg_seq");
                }
                notifyHomeBgRefresh();
            }
        }
    }

    /**
     * Deletes rows matched on member and each book's id. A null or empty list does nothing and
     * sends no broadcast; otherwise one broadcast follows all the deletes.
     */
    public static void deleteHomeBgBooks(List<MyBook> books) {
        if (books != null && books.size() != 0) {
            for (int i = 0, len = books.size(); i < len; ++i) {
                delete("bookhomebg_mstr",
                        "bookhomebg_mem_seq=? and bookhomebg_bseq=?",
                        new String[] { MemberManager.getInstance().getUserNbr(), String.valueOf(books.get(i).getId()) });
            }
            notifyHomeBgRefresh();
        }
    }

    private static void notifyHomeBgRefresh() {
        WFApp.getInstance().broadcast("com.galnovio.wonderfie.action.home.bg.refresh", (Bundle) null);
    }

    private static String homeAlbumsKey() {
        return MemberManager.getInstance().getUserNbr() + "_home_albums";
    }

    @Override
    protected final void onInit() {
        int version = getVersion("bookhomebg_mstr");
        // cleared once no upgrade step applies; the latest version is then stored
        boolean stepApplied = true;
        // Same upgrade passes as the like table: below 100 the table is created and the old
        // selection migrated, and then a pass with no step stores 108.
        while (version < 108) {
            Log.verbose(getClass(),"version:"+version);
            if (!stepApplied) {
                setVersion(108, "bookhomebg_mstr");
                break;
            }
            if (version < 100) {
                StringBuffer sql = new StringBuffer();
                sql.append("create table IF NOT EXISTS ");
                sql.append("bookhomebg_mstr");
                sql.append("(");
                sql.append("bookhomebg_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
                sql.append("bookhomebg_mem_seq").append(" ").append("varchar").append(" NOT NULL default '',");
                sql.append("bookhomebg_nbr").append(" ").append("varchar").append(" NOT NULL default '',");
                sql.append("bookhomebg_bseq").append(" ").append("int").append(" NOT NULL default 0,");
                sql.append("bookhomebg_type").append(" ").append("int").append(" NOT NULL default 0");
                sql.append(")");
                execute(sql.toString());
                // The version is stored before migrating, so if migrateHomeAlbums throws, the
                // table stays at 100 and the migration is not tried again.
                setVersion(100, "bookhomebg_mstr");
                migrateHomeAlbums();
                stepApplied = true;
                version = 100;
                continue;
            }
            stepApplied = false;
        }
        com.galnovio.wonderfie.runtime.DatabaseHelper.releaseMemory();
    }

    /**
     * Adds an album by number at most once per member; the count on member and album number guards
     * the insert. The row gets type 1 and a sequence derived from the number. For example, if
     * toNumericId yields 42, the stored bseq is -42, which getBook then resolves through the
     * negative branch.
     */
    public final void addBookByNbr(String albumNbr) {
        boolean isExists = (count("bookhomebg_mstr",
                "bookhomebg_mem_seq=? and bookhomebg_nbr=?",
                new String[] { MemberManager.getInstance().getUserNbr(), albumNbr }) > 0);
        if (!isExists) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("bookhomebg_mem_seq", MemberManager.getInstance().getUserNbr());
            // books added by album number are keyed by a negative sequence
            contentValues.put("bookhomebg_bseq", -(int)CommonUtils.toNumericId(albumNbr));
            contentValues.put("bookhomebg_nbr", albumNbr);
            contentValues.put("bookhomebg_type", 1);
            insert("bookhomebg_mstr", contentValues, false, "bookhomebg_seq");
            notifyHomeBgRefresh();
        }
    }

    /**
     * Negative sequences try the bundled presets in LocalBooks, then MyBookCache. Zero and
     * positive ones come from BookStore and are accepted only when the book's local path equals
     * the current member number. When nothing is accepted, the matching row is deleted, a refresh
     * is broadcast and null is returned, so a lookup can shrink the selection.
     */
    public final MyBook getBook(int bookSeq) {
        Log.verbose(getClass(),"book_seq:"+bookSeq);
        MyBook book;
        if (bookSeq < 0) {
            book = LocalBooks.getBookBySeq(bookSeq);
            if (book != null) {
                return book;
            }
            book = new MyBookCache().getBook(bookSeq);
            Log.verbose(getClass(),"book :"+book);
            if (book != null) {
                return book;
            }
        } else {
            book = new BookStore().getBookBySeq(bookSeq);
            if (book != null && book.getLocalPath().equals(MemberManager.getInstance().getUserNbr())) {
                return book;
            }
        }
        delete("bookhomebg_mstr",
                "bookhomebg_mem_seq=? and bookhomebg_bseq=?",
                new String[] { MemberManager.getInstance().getUserNbr(), String.valueOf(bookSeq) });
        notifyHomeBgRefresh();
        return null;
    }

}
