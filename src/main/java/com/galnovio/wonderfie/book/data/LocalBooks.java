/*
 * Supplies the preset books bundled with the app, built once from the home_localbook asset and
 * kept in a static list. Each asset entry's resource names are turned into resource ids.
 * getVisibleBooks hides the books the user removed, whose sequences addDeletedBook appends to a
 * comma-separated string in the book_preset preferences. getBookBySeq and getVisibleBooks both go
 * through loadLocalBooks, so the asset is parsed only on first use.
 */
package com.galnovio.wonderfie.book.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalBooks {

    /**
     * Sequence of the first asset entry; it stays -1 until loadLocalBooks has parsed at least one
     * entry.
     */
    public static int firstBookSeq = -1;
    private static ArrayList<MyBook> books;

    /**
     * Scans the preset list in order and returns the book whose id equals seq, or null when none
     * matches.
     */
    public static MyBook getBookBySeq(int seq) {
        books = loadLocalBooks();
        MyBook book = null;
        for (int i = 0, len = books.size(); i < len; ++i) {
            book = books.get(i);
            if (book.getId() == seq) {
                break;
            }
            book = null;
        }
        return book;
    }

    /**
     * Once books is non-null, the asset is not read again, even if parsing stopped on a
     * JSONException. The list then keeps only the entries parsed before the error.
     */
    public static ArrayList<MyBook> loadLocalBooks() {
        if (books == null) {
            books = new ArrayList<>();
            if (books.size() == 0) {
                String assetBooksJson = AssetReader.readAsset("home_localbook");
                try {
                    JSONArray array = new JSONArray(assetBooksJson);
                    int indexBook = 0;
                    for (int i = 0, len = array.length(); i < len; ++i) {
                        JSONObject o = array.getJSONObject(i);
                        int bookSeq = o.getInt("seq");
                        if (indexBook++ == 0) {
                            firstBookSeq = bookSeq;
                        }
                        MyBook book = new MyBook();
                        book.setId(bookSeq);
                        book.setTitle(WFApp.getInstance().getResString(o.getString("name")));

                        // The author field carries the cover drawable's resource id as text, and
                        // the pages array holds drawable resource ids.
                        book.setAuthor(String.valueOf(WFApp.getInstance().getResId("drawable", o.getString("front_pic"))));

                        JSONArray images = new JSONArray();
                        JSONArray assetImages = o.getJSONArray("images");
                        for (int j = 0, jLen = assetImages.length(); j < jLen; ++j) {
                            images.put(WFApp.getInstance().getResId("drawable", assetImages.getString(j)));
                        }
                        book.setPages(images);
                        book.setEditable(false);
                        book.setHidden(true);

                        books.add(book);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return books;
    }

    public static ArrayList<MyBook> getVisibleBooks() {
        ArrayList<MyBook> visibleBooks = null;
        books = loadLocalBooks();
        if (books != null) {
            visibleBooks = new ArrayList<>();
            List<Integer> deletedSeqs = getDeletedSeqs();
            if (deletedSeqs == null) {
                visibleBooks = new ArrayList<>(books);
            } else {
                for (MyBook book : books) {
                    if (!deletedSeqs.contains(book.getId())) {
                        visibleBooks.add(book);
                    }
                }
            }
        }
        return visibleBooks;
    }

    /**
     * Appends seq to the stored list, so "" becomes "5" and then "5,9". A repeated seq is appended
     * again, and apply() writes asynchronously.
     */
    public static void addDeletedBook(int seq) {
        SharedPreferences sp = WFApp.getInstance().getSharedPreferences("book_preset", Context.MODE_PRIVATE);
        String deleted = sp.getString("deleted", "");
        if (TextUtils.isEmpty(deleted)) {
            deleted += seq;
        } else {
            deleted += "," + seq;
        }
        sp.edit().putString("deleted", deleted).apply();
    }

    /**
     * Uses 0 for any entry that is not an integer, so "5,9" gives [5, 9]. An empty preference
     * yields the single entry 0, because split returns one empty string.
     */
    private static ArrayList<Integer> getDeletedSeqs() {
        ArrayList<Integer> seqs = null;
        SharedPreferences sp = WFApp.getInstance().getSharedPreferences("book_preset", Context.MODE_PRIVATE);
        String deleted = sp.getString("deleted", "");
        String[] seqStrs = deleted.split(",");
        if (seqStrs.length > 0) {
            seqs = new ArrayList<>();
            for (String seqStr : seqStrs) {
                seqs.add(CommonUtils.parseInteger(seqStr, 0));
            }
        }
        return seqs;
    }

}
