/*
 * The send button is the only trigger. onClick checks the trimmed reason, disables the button and
 * sends AlbumNbr and Reason as a background request. The callback takes one of two branches: it
 * either turns the button back on and toasts the server's message, or it toasts a confirmation and
 * closes the screen.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galnovio.wonderfie.book.action.BookListHandler;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfiebook.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports an explore album (extra "AlbumNbr") with the reason the member types; the report goes
 * out through BookListHandler 2015021001 (album/abuse) and the screen closes once it is sent.
 */
public final class BookAbuseActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Free text typed by the member; only its trimmed form is sent.
     */
    private EditText reasonView;
    private View sendButton;

    @Override
    protected String getPageName() {
        return getString(R.string.wf_book_explore_abuse);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_explore_abuse);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.book_abuse;
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        reasonView = (EditText) findViewById(R.id.et_abuse_reason);
        sendButton = findViewById(R.id.btn_abuse_send);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String reason = reasonView.getText().toString().trim();
        // An empty reason sends nothing and leaves the button enabled.
        if (TextUtils.isEmpty(reason)) {
            return;
        }
        // The button is disabled before the request, so repeated taps can't send the same report
        // twice while one is pending.
        sendButton.setEnabled(false);
        Map<String, Object> args = new HashMap<String, Object>();
        // The album number is read from the launching intent on every send; without that extra the
        // value in the map is null.
        args.put("AlbumNbr", getIntent().getStringExtra("AlbumNbr"));
        args.put("Reason", reason);
        Request request = new Request(args);
        request.setBackground(true);
        new BookListHandler(this).startRequest(2015021001, request, new ResultCallback() {
            @Override
            public void onResult(Result result) {
                // The reply can arrive after the user has left the screen. Returning early then
                // avoids toasting over a closed screen or touching its button.
                if (isFinishing()) {
                    return;
                }
                // isSuccess() is true on failure (see ApiClient)
                if (result.isSuccess()) {
                    // Turning the button back on lets the member retry, with the same or an edited
                    // reason.
                    sendButton.setEnabled(true);
                    Toast.makeText(BookAbuseActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BookAbuseActivity.this, R.string.wf_book_abuse_sent, Toast.LENGTH_SHORT).show();
                    // The screen closes only in this branch, after the confirmation toast.
                    finish();
                }
            }
        });
    }
}
