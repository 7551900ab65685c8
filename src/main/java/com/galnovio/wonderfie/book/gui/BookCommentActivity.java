/*
 * Shows the comment thread for one album, taken from the "albumNbr" intent extra, and lets a
 * logged-in member post comments with the help of an emoji panel. commentModel fetches pages and
 * reports back through two ListSyncView callbacks. The first-page callback replaces the shared
 * comments list and the more-page callback appends to it; each creates the MessageAdapter over
 * that list on first use and otherwise notifies it. A header row above the list shows the comment
 * count, first from AlbumCounterService's cache and then from a background BookOperationHandler
 * request. Posting goes through another BookOperationHandler request whose result replaces the
 * list, raises the shown count by one and writes that count into BookCounterCache.
 */
package com.galnovio.wonderfie.book.gui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.emoji.EmojiPanel;
import com.galnovio.emoji.EmojiUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.action.BookOperationHandler;
import com.galnovio.wonderfie.book.adapter.MessageAdapter;
import com.galnovio.wonderfie.book.data.AlbumCounterService;
import com.galnovio.wonderfie.book.data.BookCounterCache;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.object.BookLoader;
import com.galnovio.wonderfie.callback.ListSyncView;
import com.galnovio.wonderfie.dialog.OpenAppDialog;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.view.CustomRefreshLayout;
import com.galnovio.wonderfie.view.OnLoadMoreListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

public class BookCommentActivity extends MemberLoginBaseActivity {

    /**
     * Album key read in onAfterContent; every page load, counter request and comment post is keyed
     * by it.
     */
    String albumId;

    private CustomRefreshLayout refreshLayout;
    ListView commentList;
    TextView commentCountView;
    /**
     * Paging source for comments; after each page its hasMoreBooks() decides whether load-more
     * stays enabled.
     */
    private BookLoader commentModel = new BookLoader();
    /**
     * Handler created on the thread that constructs the activity and handed out by both callbacks'
     * getHandler().
     */
    private Handler handler = new Handler();
    EditText commentInput;
    private Button sendButton;
    MessageAdapter commentAdapter;
    /**
     * One list is shared by the adapter and both callbacks. The callbacks and the post handler
     * change it in place, so the adapter built once over it picks up the changes after
     * notifyDataSetChanged().
     */
    List<BookLoader> comments = new ArrayList<BookLoader>();
    /**
     * Callback for the first page, used by pull-to-refresh and the initial load; its results
     * replace the list rather than extend it.
     */
    private ListSyncView<BookLoader> firstPageCallback = new ListSyncView<BookLoader>() {
        @Override
        public final void showLoading() {
            // Ends the pull-to-refresh spinner and keeps load-more enabled only while commentModel
            // reports another page, so after the last page the footer stops triggering loads.
            if (!isFinishing()) {
                refreshLayout.setRefreshing(false);
                Log.verbose(getClass(), "canloadMore:" + commentModel.hasMoreBooks());
                refreshLayout.setLoadMoreEnabled(commentModel.hasMoreBooks());
            }
        }

        @Override
        public final void showItems(List<BookLoader> bookList) {
            if (!isFinishing()) {
                // Clearing first makes a refresh show exactly the returned page; a null list
                // leaves the comments empty.
                comments.clear();
                if (bookList != null) {
                    comments.addAll(bookList);
                }
                // The adapter is made lazily when the first page arrives and is reused after that.
                if (commentAdapter == null) {
                    commentAdapter = new MessageAdapter(comments);
                    commentList.setAdapter(commentAdapter);
                } else {
                    commentAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public final void hideLoading() {
            if (!isFinishing()) {
                // Both callbacks report this path as a network error toast; the isFinishing()
                // check keeps UI calls away from an activity that is closing.
                Toast.makeText(BookCommentActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public final void appendItems(List<BookLoader> bookList) {
            if (!isFinishing()) {
                // In the first-page callback, appendItems also replaces the list, the same way
                // showItems does.
                comments.clear();
                if (bookList != null) {
                    comments.addAll(bookList);
                }
                if (commentAdapter == null) {
                    commentAdapter = new MessageAdapter(comments);
                    commentList.setAdapter(commentAdapter);
                } else {
                    commentAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public final Handler getHandler() {
            return handler;
        }
    };
    /**
     * Callback for load-more; its results are appended after the comments already shown, so page 2
     * follows page 1.
     */
    private ListSyncView<BookLoader> morePageCallback = new ListSyncView<BookLoader>() {
        @Override
        public final void showLoading() {
            if (!isFinishing()) {
                // Stops the load-more indicator and checks again whether a further page exists.
                refreshLayout.setLoadingMore(false);
                refreshLayout.setLoadMoreEnabled(commentModel.hasMoreBooks());
            }
        }

        @Override
        public final void showItems(List<BookLoader> bookList) {
            if (!isFinishing()) {
                if (bookList != null) {
                    comments.addAll(bookList);
                }
                if (commentAdapter == null) {
                    commentAdapter = new MessageAdapter(comments);
                    commentList.setAdapter(commentAdapter);
                } else {
                    commentAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public final void hideLoading() {
            if (!isFinishing()) {
                Toast.makeText(BookCommentActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public final void appendItems(List<BookLoader> bookList) {
            if (!isFinishing()) {
                if (bookList != null) {
                    comments.addAll(bookList);
                }
                if (commentAdapter == null) {
                    commentAdapter = new MessageAdapter(comments);
                    commentList.setAdapter(commentAdapter);
                } else {
                    commentAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public final Handler getHandler() {
            return handler;
        }
    };
    FrameLayout emojiPanel;
    ImageView emojiToggle;
    /**
     * Set once the emoji panel has been filled, so setupEmojiPanel runs only on the first toggle.
     */
    boolean emojiReady = false;

    @Override
    protected final int getLayoutId() {
        return R.d.k;
    }

    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {
        albumId = getIntent().getStringExtra("albumNbr");
        refreshLayout = (CustomRefreshLayout) findViewById(R.c.bn);
        commentList = (ListView) findViewById(R.c.bc);
        // Header row built in code, padded 10dp on every side, with a 20dp comment icon followed
        // by the count text. It is added as a ListView header so it scrolls with the comments.
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        int padding = CommonUtils.dpToPx(this, 10);
        top.setPadding(padding, padding, padding, padding);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.book_ic_comment);
        commentCountView = new TextView(this);
        commentCountView.setTextColor(Color.BLACK);
        commentCountView.setPadding(CommonUtils.dpToPx(this, 5), 0, 0, 0);
        int wh = CommonUtils.dpToPx(this, 20);
        top.addView(imageView, wh, wh);
        top.addView(commentCountView);
        commentList.addHeaderView(top);
        // The cached counter gives an immediate value. showCommentCount ignores null, so with no
        // cache entry the text stays blank until a later update.
        showCommentCount(AlbumCounterService.getCachedCounter(albumId));
        Request request = new Request(albumId);
        request.setBackground(true);
        // Background request for the album's counter; the counter in the result data is shown only
        // when isSuccess() returns false.
        new BookOperationHandler(this).startRequest(2015092801, request, new ResultCallback() {
            @Override
            public void onResult(Result result) {
                if (!result.isSuccess()) {
                    showCommentCount((BookCounter) result.getData());
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A refresh always restarts from the first page through firstPageCallback.
                commentModel.loadFirstPage(albumId, firstPageCallback);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                commentModel.loadNextPage(albumId, morePageCallback);
            }
        });
        // Posted so that the spinner is switched on and the first load starts after onAfterContent
        // returns and the layout is in the view tree.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                commentModel.loadFirstPage(albumId, firstPageCallback);
            }
        });
        commentInput = (EditText) findViewById(R.c.z);
        // When the emoji panel is open, lifting a finger on the input hides the panel and restores
        // the emoji icon. If MemberUtils.requiresExternalApp() holds, OpenAppDialog is shown
        // instead. Returning false lets the EditText still handle the touch itself.
        commentInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && emojiPanel.getVisibility() == View.VISIBLE) {
                    if (MemberUtils.requiresExternalApp()) {
                        new OpenAppDialog(BookCommentActivity.this).show();
                    } else {
                        emojiPanel.setVisibility(View.GONE);
                        emojiToggle.setImageResource(R.drawable.emoji_switch_emoji);
                    }
                }
                return false;
            }
        });
        sendButton = (Button) findViewById(R.c.s);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests get the login chooser and nothing is sent; empty input is ignored without
                // any message.
                if (!MemberManager.getInstance().isLoggedIn()) {
                    showLoginChooser();
                } else {
                    String content = commentInput.getText().toString();
                    if (TextUtils.isEmpty(content) == false) {
                        Request request = new Request();
                        request.setBackground(true);
                        request.setShowProgress(true);
                        Bundle data = new Bundle();
                        data.putString("albumNbr", albumId);
                        data.putString("comment", content);
                        request.setData(data);
                        // Background request with a progress indicator. When isSuccess() is true
                        // only the result message is toasted; the else branch treats the result as
                        // a posted comment.
                        new BookOperationHandler(BookCommentActivity.this).startRequest(2015092802, request, new ResultCallback() {
                            @Override
                            public void onResult(Result result) {
                                if (result.isSuccess()) {
                                    Toast.makeText(BookCommentActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                                } else {
                                    // The broadcast tells any receiver registered for this action
                                    // that comment data has changed.
                                    WFApp.getInstance().sendBroadcast("com.galnovio.wonderfie.action.book.comment.refresh", (Bundle) null);
                                    // 清空留言输入框
                                    commentInput.setText("");
                                    // 更新留言数量
                                    BookCounter cached = AlbumCounterService.getCachedCounter(albumId);
                                    // The new count is the cached count plus one, or else the
                                    // shown text plus one. Cached 7 gives 8; with no cache, text
                                    // "3" gives 4 and blank text gives 1.
                                    if (cached != null) {
                                        commentCountView.setText(String.valueOf(cached.getCommentCount() + 1));
                                    } else {
                                        String shown = commentCountView.getText().toString();
                                        commentCountView.setText(String.valueOf(TextUtils.isEmpty(shown) ? 1 : Integer.parseInt(shown) + 1));
                                    }
                                    // 放入留言列表
                                    comments.clear();
                                    // The result data is taken as the full refreshed list, so it
                                    // replaces the current comments instead of being appended.
                                    List bookList = (List) result.getData();
                                    if (bookList != null) {
                                        comments.addAll(bookList);
                                    }
                                    if (commentAdapter == null) {
                                        commentAdapter = new MessageAdapter(comments);
                                        commentList.setAdapter(commentAdapter);
                                    } else {
                                        commentAdapter.notifyDataSetChanged();
                                    }
                                    // Scrolls back to position 0, the header row.
                                    commentList.setSelection(0);
                                    // Writes the number just displayed, so the cache and the
                                    // header text hold the same value.
                                    new BookCounterCache().updateComment(albumId, Integer.parseInt(commentCountView.getText().toString()));
                                }
                            }
                        });
                    }
                }
            }
        });
        emojiToggle = (ImageView) findViewById(R.c.Y);
        emojiToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same external-app check as in the input's touch handler.
                if (MemberUtils.requiresExternalApp()) {
                    new OpenAppDialog(BookCommentActivity.this).show();
                } else {
                    if (!emojiReady) {
                        emojiReady = true;
                        EmojiPanel.setupEmojiPanel(emojiPanel, new EmojiPanel.OnEmojiClickListener() {
                            @Override
                            public void onEmojiSelected(CharSequence text) {
                                // Inserts at the caret, or appends when the input reports no
                                // selection (start below zero).
                                int start = commentInput.getSelectionStart();
                                Editable editable = commentInput.getEditableText();
                                if (start < 0) {
                                    editable.append(text);
                                } else {
                                    editable.insert(start, text);
                                }
                                // The caret position after insertion is saved before applyEmoji
                                // and set back afterwards, so the caret stays just past the
                                // inserted text.
                                int c = commentInput.getSelectionStart();
                                EmojiUtils.applyEmoji(commentInput);
                                commentInput.setSelection(c);
                            }

                            @Override
                            public void onDelete() {
                                // Delete sends a synthetic DEL key-down to the input, so removal
                                // follows the EditText's own backspace handling at the caret.
                                int keyCode = KeyEvent.KEYCODE_DEL;
                                KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                                commentInput.onKeyDown(keyCode, keyEventDown);
                            }
                        });
                    }
                    // Closing the panel makes the input focusable and focused again, swaps the
                    // icon back and toggles the soft keyboard. Opening the panel hides the
                    // keyboard and shows the keyboard icon.
                    if (emojiPanel.getVisibility() == View.VISIBLE) {
                        emojiPanel.setVisibility(View.GONE);
                        commentInput.setFocusable(true);
                        commentInput.setFocusableInTouchMode(true);
                        commentInput.requestFocus();
                        emojiToggle.setImageResource(R.drawable.emoji_switch_emoji);
                        SystemUtils.toggleKeyboard();
                    } else {
                        emojiPanel.setVisibility(View.VISIBLE);
                        SystemUtils.hideKeyboard(commentInput);
                        emojiToggle.setImageResource(R.drawable.emoji_switch_kb);
                    }
                }
            }
        });
        // Looked up last. The listeners above read emojiPanel only when a touch or click happens,
        // which comes after this assignment.
        emojiPanel = (FrameLayout) findViewById(R.c.C);
    }

    /**
     * Does nothing on null, so a missing counter keeps whatever text is already shown.
     */
    private void showCommentCount(BookCounter counter) {
        if (counter != null) {
            commentCountView.setText(counter.getCommentCount() + "");
        }
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_comment);
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_book_explore_cmt);
    }

}
