/*
 * onAfterContent reads the member's albums from BookStore once. It keeps the album objects and
 * their titles in two lists built in the same order. The list view shows the titles, and a tap
 * maps the row position back to its album and returns that album's id with RESULT_OK.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Album picker: the member's albums by title. The picked album goes back as "album_seq".
 */
public final class BookSingleSelectActivity extends BaseActivity {
    /**
     * This list runs parallel to the titles on screen: row i is books.get(i).
     */
    private final List<MyBook> books = new ArrayList<MyBook>();

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_booksingle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.book_single_select;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_single_select);
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        List<String> titles = new ArrayList<String>();
        // Each album is added to both lists in the same pass, so the two indexes stay aligned.
        for (MyBook book : new BookStore().getMyBooks()) {
            books.add(book);
            titles.add(book.getTitle());
        }
        ListView listView = (ListView) findViewById(R.id.lv_books);
        // With no albums, the empty text shows in place of the list.
        listView.setEmptyView(findViewById(R.id.tv_books_empty));
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The value sent back under "album_seq" is getId(). Leaving without a tap sets no
                // result, so the caller sees RESULT_CANCELED.
                data.putExtra("album_seq", books.get(position).getId());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }
}
