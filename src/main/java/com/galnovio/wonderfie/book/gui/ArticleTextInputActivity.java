/*
 * The caller builds the launch extras with createArguments. onAfterContent reads the
 * BookTextInputParam back under the same key and shows its TextUrl inside the hint text. The OK
 * button is the only way out with a result: it returns the trimmed code under "result" with
 * RESULT_OK.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovio.wonderfie.book.object.BookTextInputParam;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

/**
 * Pairs the article editor with a computer: the user opens the text input page (TextUrl) there
 * and types the code that page shows. The code goes back as "result"; ArticleEditActivity logs in
 * to the text WebSocket with it.
 */
public final class ArticleTextInputActivity extends BaseActivity implements View.OnClickListener {
    private EditText codeView;

    /**
     * The key is the parcel class's canonical name, the same key onAfterContent looks up in the
     * launching intent's extras.
     */
    public static Bundle createArguments(BookTextInputParam param) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(BookTextInputParam.class.getCanonicalName(), param);
        return bundle;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_article_text_input_start);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_article_text_input_start);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.article_text_input;
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        // The hint string takes the page address as its format argument, so the user sees which
        // page to open on the computer.
        BookTextInputParam param = getIntent().getParcelableExtra(BookTextInputParam.class.getCanonicalName());
        ((TextView) findViewById(R.id.tv_text_input_url)).setText(
                getString(R.string.wf_article_text_input_hint, param.getTextUrl()));
        codeView = (EditText) findViewById(R.id.et_text_input_code);
        findViewById(R.id.btn_text_input_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A blank or whitespace-only code does nothing: the screen stays open and no result is
        // set, so a caller only ever gets RESULT_OK together with a non-empty code.
        String code = codeView.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("result", code);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
