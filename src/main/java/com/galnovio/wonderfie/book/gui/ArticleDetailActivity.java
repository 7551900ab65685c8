/*
 * Shows an article layer's text full screen and read-only, with its alignment, clickable web links
 * and phone numbers. Link taps open web addresses through DialogUtils and anything else with a
 * system view intent. A quick tap on the container, or a click on the text, closes the screen with
 * an exit animation.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.text.ClickableSpanMovement;
import com.galnovio.wonderfie.util.DialogUtils;
import com.galnovio.wonderfie.util.TextLinkifier;
import com.galnovio.wonderfiebook.R;

public class ArticleDetailActivity extends BaseActivity {
    private LayerExtraArticle article;

    /**
     * The article is stored under the canonical name of LayerExtraArticle, the same key
     * onAfterContent reads from the launching intent's extras.
     */
    public static Bundle createArguments(LayerExtraArticle article) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(LayerExtraArticle.class.getCanonicalName(), article);
        return bundle;
    }

    @Override
    protected int getLayoutId() {
        return R.d.a;
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        super.onAfterContent(savedInstanceState);

        article = getIntent().getParcelableExtra(LayerExtraArticle.class.getCanonicalName());

        TextView textView = (TextView) findViewById(R.c.bK);
        textView.setText(article.getText());
        TextLinkifier.linkifyUrls(textView, new TextLinkifier.LinkClickListener() {
            @Override
            public void onLinkClick(String url) {
                if (!TextUtils.isEmpty(url)) {

                    if (URLUtil.isNetworkUrl(url)) {
                        DialogUtils.openUrl(ArticleDetailActivity.this, url);
                    } else if (url.substring(0, 4).equalsIgnoreCase("www.")) {
                        DialogUtils.openUrl(ArticleDetailActivity.this, "http://"
                                + url);
                    } else {
                        // open other links with the system viewer
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Passing the package name as EXTRA_APPLICATION_ID lets a browser reuse
                        // the window it opened for this app.
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID,
                                getPackageName());
                        startActivity(intent);
                    }
                }
            }
        });
        // auto-link phone numbers
        if (Linkify.addLinks(textView, Linkify.PHONE_NUMBERS)) {
            textView.setLinksClickable(true);
            textView.setMovementMethod(ClickableSpanMovement.sharedInstance());
        }

        String align = article.getAlign();
        // Any align value other than "center" or "right" falls back to left alignment.
        if (align.equalsIgnoreCase("center")) {
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        } else if (align.equalsIgnoreCase("right")) {
            textView.setGravity(Gravity.RIGHT | Gravity.TOP);

        } else {
            textView.setGravity(Gravity.LEFT | Gravity.TOP);
        }

        // A tap counts when the finger lifts within 100 ms of touching down and has moved less
        // than 0.05 px on each axis; such a tap closes the screen.
        findViewById(R.c.bz).setOnTouchListener(new View.OnTouchListener() {
            private long downTime;
            private float downX, downY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        downX = motionEvent.getX();
                        downY = motionEvent.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        long upTime = System.currentTimeMillis();
                        if (upTime - downTime < 100) {
                            float sx = Math.abs(downX - motionEvent.getX());
                            float sy = Math.abs(downY - motionEvent.getY());

                            if (sx < 0.05 && sy < 0.05) {
                                ArticleDetailActivity.this.finish();
                            }
                        }
                        break;

                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArticleDetailActivity.this.finish();
            }
        });
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_book_article_detail);
    }

    @Override
    public void finish() {
        // Sets no enter animation and uses R.a.m as the exit animation for this screen.
        super.finish();
        overridePendingTransition(0, R.a.m);
    }
}
