package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovio.wonderfie.book.object.BookTextInputParam;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

/**
 * Pairs the article editor with remote text input: shows the page (TextUrl) to open on another
 * device, and takes the code that page shows; the code goes back as "result".
 */
public final class ArticleTextInputActivity extends BaseActivity implements View.OnClickListener {
    private EditText codeView;

    public static Bundle createArguments(BookTextInputParam param) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(BookTextInputParam.class.getCanonicalName(), param);
        return bundle;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_article_text);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.article_text_input;
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        BookTextInputParam param = getIntent().getParcelableExtra(BookTextInputParam.class.getCanonicalName());
        ((TextView) findViewById(android.R.id.text1)).setText(param != null ? param.getTextUrl() : "");
        codeView = (EditText) findViewById(android.R.id.input);
        findViewById(android.R.id.button1).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        data.putExtra("result", codeView.getText().toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
