/*
 * Tags are BookFile rows held in one shared list. loadTags requests them with the current tag_seq
 * and fills that list and the adapter's selected row from the reply. Deleting, adding and editing
 * each change the stored tags and then call loadTags again, so the screen is redrawn from a fresh
 * load rather than patched. The footer row opens addTag, and the adapter's delete message opens
 * confirmDelete.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.book.action.BookTagCommandHandler;
import com.galnovio.wonderfie.book.adapter.BookTagAdapter;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.data.BookTagStore;
import com.galnovio.wonderfie.book.object.BookFile;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shelf's tag manager: every tag with its book count, "all books" first. Tapping a tag hands
 * its name and tag_seq back to the shelf; a tag's edit button renames it and picks its books, its
 * delete button removes it (optionally with its books); the last row makes a new tag.
 */
public final class BookTagActivity extends BaseActivity {
    private ListView listView;
    private BookTagAdapter adapter;
    private final List<BookFile> tags = new ArrayList<BookFile>();
    /**
     * The value is -1 when the caller passes no tag_seq; it is sent with every load.
     */
    private int tagSeq;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_booktag);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.book_tag_list;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_tags);
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        tagSeq = getIntent().getIntExtra("tag_seq", -1);
        listView = (ListView) findViewById(R.id.lv_tags);
        // The row is inflated with the list as parent but not attached, so it gets list layout
        // params; addFooterView attaches it.
        TextView newTag = (TextView) LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_1, listView, false);
        newTag.setText(R.string.wf_book_tag_new);
        // The footer is added before setAdapter, which older platform versions require for footer
        // views.
        listView.addFooterView(newTag);
        adapter = new BookTagAdapter(this, tags);
        adapter.setFilterType(1);
        // The adapter reports a delete tap as a message whose obj is the tag.
        adapter.setListener(new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                confirmDelete((BookFile) msg.obj);
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the last tag can only be the single footer. For example, with 4
                // tags, rows 0–3 are tags and row 4 opens addTag.
                if (position >= tags.size()) {
                    addTag();
                    return;
                }
                BookFile tag = tags.get(position);
                Intent data = new Intent();
                // The caller gets the tag's getUrl() as "name" and its getPosition() as "tag_seq".
                data.putExtra("name", tag.getUrl());
                data.putExtra("tag_seq", tag.getPosition());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        loadTags();
    }

    private void loadTags() {
        new BookTagCommandHandler(this).startRequest(2014101301, new Request(Integer.valueOf(tagSeq)), new ResultCallback() {
            @Override
            public void onResult(Result result) {
                // The reply's data is expected to be a map holding "list", a list of BookFile
                // items, and "index", the row the adapter marks as selected.
                Map<?, ?> data = (Map<?, ?>) result.getData();
                // The list is cleared before refilling, so repeated loads don't stack duplicate
                // rows.
                tags.clear();
                for (Object tag : (List<?>) data.get("list")) {
                    tags.add((BookFile) tag);
                }
                adapter.setSelectedIndex((Integer) data.get("index"));
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void confirmDelete(final BookFile tag) {
        // The checkbox sits inside the dialog, and its state is read only when OK is pressed.
        final CheckBox withBooks = new CheckBox(this);
        withBooks.setText(R.string.wf_book_tag_delete_books);
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessageResId(R.string.wf_book_tag_delete_confirm);
        dialog.setContent(withBooks);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonCallback() {
            @Override
            public void onClick() {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("tag", tag);
                // The store receives the tag together with whether its books go too.
                params.put("deleteBooks", withBooks.isChecked());
                Request request = new Request(params);
                request.setBackground(true);
                request.setShowProgress(true);
                new BookTagCommandHandler(BookTagActivity.this).startRequest(2014101302, request, new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        // The list is reloaded whatever the result, so it shows what the store now
                        // holds.
                        loadTags();
                    }
                });
            }
        });
        dialog.show();
    }

    private void addTag() {
        final EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setHint(R.string.wf_book_tag_name);
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(getString(R.string.wf_book_tag_new));
        dialog.setContent(name);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonCallback() {
            @Override
            public void onClick() {
                String text = name.getText().toString().trim();
                // A blank name adds nothing.
                if (text.length() > 0) {
                    new BookTagStore().addTag(text, System.currentTimeMillis());
                    // Reloading brings the new tag in with its count, in the order the store
                    // returns.
                    loadTags();
                }
            }
        });
        dialog.show();
    }

    /** Renames the tag and chooses which of the member's books it holds. */
    public void openBookSelectForTag(final BookFile tag) {
        View view = LayoutInflater.from(this).inflate(R.layout.book_tag_books_dialog, null);
        final EditText name = (EditText) view.findViewById(R.id.et_tag_name);
        name.setText(tag.getUrl());
        final ListView bookList = (ListView) view.findViewById(R.id.lv_tag_books);
        // The books and the multiple-choice rows are built in the same order, so row i is
        // books.get(i) both when pre-checking and when reading the choices.
        final List<MyBook> books = new BookStore().getMyBooks();
        List<String> titles = new ArrayList<String>();
        for (MyBook book : books) {
            titles.add(book.getTitle());
        }
        bookList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        // A book starts checked when its id is among the seqs the store lists for this tag's
        // getPosition() value.
        List<Integer> inTag = new BookTagStore().getTagBookSeqs(tag.getPosition());
        for (int i = 0; i < books.size(); i++) {
            bookList.setItemChecked(i, inTag.contains(books.get(i).getId()));
        }
        MessageDialog dialog = new MessageDialog(this);
        dialog.setContent(view);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonCallback() {
            @Override
            public void onClick() {
                BookTagStore store = new BookTagStore();
                String text = name.getText().toString().trim();
                // The tag is renamed only when the new name is non-empty and different, so a
                // cleared or untouched field keeps the old name.
                if (text.length() > 0 && !text.equals(tag.getUrl())) {
                    store.renameTag(tag, text);
                }
                List<MyBook> chosen = new ArrayList<MyBook>();
                for (int i = 0; i < books.size(); i++) {
                    if (bookList.isItemChecked(i)) {
                        chosen.add(books.get(i));
                    }
                }
                // Every checked book is passed, including ones already in the tag; unchecked ones
                // are left out of the list.
                store.setTagBooks(tag.getPosition(), chosen);
                // The list is reloaded so the counts reflect the new choice.
                loadTags();
            }
        });
        dialog.show();
    }
}
