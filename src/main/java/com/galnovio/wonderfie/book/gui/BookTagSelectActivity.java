/*
 * Lets the member pick one of their book tags, or create a new one, and returns the choice to the
 * caller. onAfterContent reads the current tag_seq, adds the "new tag" footer row and wires up the
 * clicks, then calls loadTags. loadTags asks BookTagCommandHandler for the tag list and refills
 * the tags list, which the adapter also holds. Tapping a tag row sets the result and finishes.
 * Tapping the footer opens a name dialog, which stores the tag through BookTagStore and then calls
 * loadTags again.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.book.action.BookTagCommandHandler;
import com.galnovio.wonderfie.book.adapter.BookTagAdapter;
import com.galnovio.wonderfie.book.data.BookTagStore;
import com.galnovio.wonderfie.book.object.BookFile;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tag picker: the member's tags (not "all books"), the one given as tag_seq marked; the last row
 * makes a new tag. The picked tag goes back as "name" and "tag_seq".
 */
public final class BookTagSelectActivity extends BaseActivity {
    private BookTagAdapter adapter;
    private final List<BookFile> tags = new ArrayList<BookFile>();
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
        return getString(R.string.wf_book_tag_select);
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        // With no extra this is -1. loadTags keeps only positions of 0 or more, so in that case no
        // row is marked.
        tagSeq = getIntent().getIntExtra("tag_seq", -1);
        ListView listView = (ListView) findViewById(R.id.lv_tags);
        TextView newTag = (TextView) LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_1, listView, false);
        newTag.setText(R.string.wf_book_tag_new);
        // The footer is added before setAdapter, because older Android versions only accept
        // footers added before the adapter is set.
        listView.addFooterView(newTag);
        // The adapter holds this same list instance, so loadTags can refill it in place and then
        // notify the adapter.
        adapter = new BookTagAdapter(this, tags);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // There are no header views and the footer comes after the data rows, so the
                // footer's position equals tags.size(). With 3 tags, positions 0 to 2 are tags and
                // position 3 opens the new-tag dialog.
                if (position >= tags.size()) {
                    addTag();
                    return;
                }
                BookFile tag = tags.get(position);
                Intent data = new Intent();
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
                Map<?, ?> data = (Map<?, ?>) result.getData();
                // The list is cleared first, so a reload after addTag does not repeat rows.
                tags.clear();
                int selected = -1;
                for (Object item : (List<?>) data.get("list")) {
                    BookFile tag = (BookFile) item;
                    // The selected value is an index into the filtered list. For positions [-1, 5,
                    // 7] and tagSeq 7, tags becomes [5, 7] and selected is 1.
                    if (tag.getPosition() >= 0) {
                        if (tag.getPosition() == tagSeq) {
                            selected = tags.size();
                        }
                        tags.add(tag);
                    }
                }
                adapter.setSelectedIndex(selected);
                adapter.notifyDataSetChanged();
            }
        });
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
                if (text.length() > 0) {
                    // Reloading shows the new tag, but the mark still follows tagSeq, so the new
                    // tag is not selected.
                    new BookTagStore().addTag(text, System.currentTimeMillis());
                    loadTags();
                }
            }
        });
        dialog.show();
    }
}
