/*
 * Lets the user edit one piece of text and returns it: button1 sends the text back, and button2
 * closes without a result.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

/**
 * Text entry for a free text widget of the page designer: starts with the text given to
 * createExtras and returns what was typed as "result".
 */
public final class BookTextEditActivity extends BaseActivity implements View.OnClickListener {
    private EditText inputView;

    public static Bundle createExtras(String text) {
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        return bundle;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_book_make_text_add);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.book_text_edit;
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        inputView = (EditText) findViewById(android.R.id.input);
        String text = getIntent().getStringExtra("text");
        // A missing "text" extra starts the field empty.
        inputView.setText(text != null ? text : "");
        // Puts the cursor at the end of the text already there.
        inputView.setSelection(inputView.getText().length());
        findViewById(android.R.id.button1).setOnClickListener(this);
        findViewById(android.R.id.button2).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other button, including button2, only finishes, so the caller gets RESULT_CANCELED
        // and no data.
        if (v.getId() == android.R.id.button1) {
            Intent data = new Intent();
            data.putExtra("result", inputView.getText().toString());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
