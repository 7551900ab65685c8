/*
 * Drives the bottom panel of a book page: the owner's name and photo, a follow toggle, like and
 * comment counts, a preview of up to two comments, and a comment input with an emoji panel.
 * onActivityCreated looks up the views, mostly from the host activity's layout. bindBook then
 * fills them for one album, so a caller that sets the book before the views exist calls
 * markPending, and the bind runs at the end of onActivityCreated. Remote operations go through a
 * lazily created BookOperationHandler with callbacks, while follow changes and owner refresh run
 * on plain threads and post back with runOnUiThread. After each change to the counts on screen,
 * updateCounter writes them back to BookCounterCache.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.emoji.EmojiPanel;
import com.galnovio.emoji.EmojiUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.adapter.MessageAdapter;
import com.galnovio.wonderfie.book.action.BookOperationHandler;
import com.galnovio.wonderfie.book.data.AlbumCounterService;
import com.galnovio.wonderfie.book.data.BookCounterCache;
import com.galnovio.wonderfie.book.data.BookLikeTable;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.object.BookLoader;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.callback.ListSyncView;
import com.galnovio.wonderfie.dialog.OpenAppDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.cache.MyFollowCache;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Listens for clicks itself; onClick picks the branch by view id for follow, comment entry, emoji
 * switch, send and like.
 */
public class BookBottomFragment extends BaseFragment implements View.OnClickListener {
    // BottomPanel
    private LinearLayout bottomPanel;
    private View commentsContainer;
    private ListView commentListView;
    private TextView userNameView;
    private UserPhotoView userPhotoView;
    private TextView followButton;
    /**
     * updateCounter and incrementCommentCount parse the text of likeCountView and commentCountView
     * back to int, so only numeric text may be set on these two views.
     */
    TextView likeCountView;
    TextView commentCountView;
    EditText commentInput;
    private Button sendButton;
    private ImageView emojiSwitchButton;
    private FrameLayout emojiPanel;
    ImageView likeButton;

    /**
     * albumId is copied from book.getAlbumNbr() by bindBook and keys the like table, the counter
     * cache, comment loading and sent comments. It stays null until a bind runs with a non-empty
     * album number.
     */
    Book book;
    String albumId;
    /**
     * counter holds the last non-null counter given to showCounter, and applyLikeResult takes its
     * like base from it; liked is read from BookLikeTable at bind time and is not changed by
     * applyLikeResult.
     */
    BookCounter counter;
    boolean liked;
    private MessageAdapter commentAdapter;
    /**
     * This list is the one handed to MessageAdapter on first use; showComments refills it in place
     * so the adapter keeps seeing the same list.
     */
    private List<BookLoader> comments;
    private BookOperationHandler requestManager;
    private ProgressBar loadingBar;
    /**
     * When false, counts come only from book.getCounter(). When true, the cached album counter is
     * shown first and then a background request is made.
     */
    private boolean useCounterCache = true;

    private BookLoader commentService = new BookLoader();
    /**
     * Set by markPending so that onActivityCreated calls bindBook with the book given earlier to
     * setBook.
     */
    private boolean pendingBind = false;

    /**
     * Becomes true on the first bind with a usable album number and is never reset in this class.
     */
    private boolean bookBound = false;
    /**
     * Set by the refresh broadcast and consumed by onResume, so the reload happens once, when the
     * page is next shown.
     */
    private boolean commentRefreshNeeded = false;

    @Override
    protected final int getBodyLayoutId() {
        return R.layout.book_bottom_fragment;
    }

    @Override
    protected final void onBroadcast(Context context, Intent intent) {
        super.onBroadcast(context, intent);
        String action = intent.getAction();
        Log.verbose(getClass(), action);
        // The action string must match the one registered in addFilterActions; other actions only
        // reach super.
        if (action.equals("com.galnovio.wonderfie.action.book.comment.refresh")) {
            commentRefreshNeeded = true;
        }
    }

    @Override
    protected final void addFilterActions(IntentFilter filter) {
        super.addFilterActions(filter);
        addAction("com.galnovio.wonderfie.action.book.comment.refresh", filter);
    }

    public final void setBook(Book book) {
        this.book = book;
    }

    public final void setUseCounterCache(boolean useCounterCache) {
        this.useCounterCache = useCounterCache;
    }

    /**
     * Used when setBook is called before the views exist; bindBook itself needs them.
     */
    public final void markPending() {
        this.pendingBind = true;
    }

    /**
     * Does nothing when the book is null or its album number is empty. Otherwise it needs
     * onActivityCreated to have run, because it writes to the views looked up there and reads
     * tv_book_date from the activity.
     */
    public final void bindBook(Book book) {
        this.book = book;
        if (this.book != null && !TextUtils.isEmpty(this.book.getAlbumNbr())) {
            bookBound = true;
            // albumId
            albumId = this.book.getAlbumNbr();
            final TextView dateView = (TextView) getActivity().findViewById(R.id.tv_book_date);
            dateView.setText(WFApp.formatDate(new Date(this.book.getUpdatedTime())));
            // User
            if (this.book.getOwner() != null) {
                final UserCache userCache = new UserCache();
                final User user = this.book.getOwner();
                // The owner from the book is shown at once; a background refresh then shows it
                // again only if refreshUser returns true and the fragment is still attached.
                showUser(user);
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        if (userCache.refreshUser((BaseActivity) getActivity(), user)) {
                            if (getActivity() != null && !isDetached()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showUser(user);
                                    }
                                });
                            }
                        }
                    }
                }).start();
            }
            // Like
            liked = new BookLikeTable().isLiked(albumId);
            if (liked) {
                likeButton.setImageResource(R.drawable.book_ic_like);
            } else {
                likeButton.setImageResource(R.drawable.book_ic_dislike);
            }

            // Counter
            if (!useCounterCache) {
                showCounter(this.book.getCounter());
            } else {
                // showCounter ignores null, so with no cached counter the earlier counts stay
                // until the request's callback passes a counter.
                showCounter(AlbumCounterService.getCachedCounter(albumId));
                Request request = new Request(albumId);
                request.setBackground(true);
                getRequestManager().runRequest(2015092801, request, new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        if (!result.isSuccess()) {
                            showCounter((BookCounter) result.getData());
                        }
                    }
                });
            }

            // Comment
            final Handler handler = new Handler();
            // The Handler is created on the thread that calls bindBook and is returned by
            // getHandler for the loader's use. Each callback checks that the fragment is still
            // attached, and both showItems and appendItems replace the preview through
            // showComments.
            commentService.loadBooks(albumId, new ListSyncView<BookLoader>() {
                @Override
                public void showLoading() {
                    if (getActivity() == null || isDetached()) {
                        return;
                    }
                }

                @Override
                public void showItems(List<BookLoader> data) {
                    if (getActivity() != null && !isDetached()) {
                        showComments(data);
                    }
                }

                @Override
                public void hideLoading() {
                    if (getActivity() == null || isDetached()) {
                        return;
                    }
                    // While attached, every hideLoading call shows the network error toast.
                    Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void appendItems(List<BookLoader> data) {
                    if (getActivity() != null && !isDetached()) {
                        showComments(data);
                    }
                }

                @Override
                public Handler getHandler() {
                    return handler;
                }
            });

            // Follow
            updateFollowButton();
        }
    }

    public final View getBottomPanel() {
        return bottomPanel;
    }

    /**
     * When hiding, the keyboard is closed first, and the panel is set to GONE only when the out
     * animation ends, so it stays drawn while it slides. When showing, VISIBLE is set before the
     * in animation starts so the animation is visible.
     */
    public final void toggleBottomPanel() {
        if (bottomPanel != null) {
            if (bottomPanel.getVisibility() == View.VISIBLE) {
                SystemUtils.hideKeyboard(bottomPanel);
                Animation outAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_panel_out);
                outAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public final void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public final void onAnimationEnd(Animation animation) {
                        bottomPanel.setVisibility(View.GONE);
                    }

                    @Override
                    public final void onAnimationRepeat(Animation animation) {
                    }
                });
                bottomPanel.startAnimation(outAnimation);
            } else {
                bottomPanel.setVisibility(View.VISIBLE);
                Animation outAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_panel_in);
                bottomPanel.startAnimation(outAnimation);
            }
        }
    }

    public final boolean isBookBound() {
        return bookBound;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadingBar and commentsContainer come from this fragment's own layout; every other view
        // is looked up in the activity, so those ids must exist in the activity layout.
        loadingBar = (ProgressBar) getView().findViewById(R.id.pb_comment_loading);
        // BottomPanel
        bottomPanel = (LinearLayout) getActivity().findViewById(R.id.ll_bottom_panel);
        userNameView = (TextView) getActivity().findViewById(R.id.tv_user_name);
        userPhotoView = (UserPhotoView) getActivity().findViewById(R.id.user_photo);
        followButton = (TextView) getActivity().findViewById(R.id.tv_follow);
        followButton.setOnClickListener(this);
        commentsContainer = getView().findViewById(R.id.ll_comments);
        commentListView = (ListView) getActivity().findViewById(R.id.lv_comments);
        // Tapping any comment in the preview opens the full comment screen, the same as the
        // comment entry does.
        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openComments();
            }
        });
        commentInput = (EditText) getActivity().findViewById(R.id.et_comment);
        commentInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With login enabled the touch is not consumed, so the EditText still takes focus
                // and opens the keyboard. On finger up, an open emoji panel is closed so it and
                // the keyboard don't show together.
                if (MemberUtils.isLoginDisabled()) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        new OpenAppDialog(getActivity()).show();
                    }
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP && emojiPanel.getVisibility() == View.VISIBLE) {
                    emojiPanel.setVisibility(View.GONE);
                    emojiSwitchButton.setImageResource(R.drawable.emoji_switch_emoji);
                }
                return false;
            }
        });
        sendButton = (Button) getActivity().findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        emojiSwitchButton = (ImageView) getActivity().findViewById(R.id.iv_emoji_switch);
        emojiSwitchButton.setOnClickListener(this);
        emojiPanel = (FrameLayout) getActivity().findViewById(R.id.fl_emoji_panel);

        // BottomBar
        likeCountView = (TextView) getActivity().findViewById(R.id.tv_like_count);
        commentCountView = (TextView) getActivity().findViewById(R.id.tv_comment_count);
        likeButton = (ImageView) getActivity().findViewById(R.id.iv_like);
        getActivity().findViewById(R.id.ll_comment_entry).setOnClickListener(this);
        getActivity().findViewById(R.id.iv_like).setOnClickListener(this);

        // Runs the deferred bind now that every view field is set.
        if (pendingBind) {
            bindBook(book);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_follow) {
            if (MemberUtils.isLoginDisabled()) {
                new OpenAppDialog(getActivity()).show();
            } else if (book != null && book.getOwner() != null) {
                // The current follow state is read from MyFollowCache off the UI thread and
                // flipped by removeFollow or addFollow. The button refresh and the progress dialog
                // dismissal are then posted to the UI thread, but only if the activity is still
                // there.
                if (MemberManager.getInstance().isLoggedIn()) {
                    WFApp.getInstance().showProgressDialog(getActivity(), getString(R.string.wf_basic_loading), false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            User user = book.getOwner();
                            if (new MyFollowCache().isFollowing(user.getUserId())) {
                                new MyFollowCache().removeFollow((BaseActivity) getActivity(), user.getUserId());
                            } else {
                                new MyFollowCache();
                                MyFollowCache.addFollow((BaseActivity) getActivity(), user.getUserId());
                            }
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateFollowButton();
                                        WFApp.getInstance().dismissProgressDialog();
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    ((MemberLoginBaseActivity) getActivity()).showLoginChooser();
                }
            }
        } else if (id == R.id.ll_comment_entry) {
            openComments();
        } else if (id == R.id.iv_emoji_switch) {
            if (MemberUtils.isLoginDisabled()) {
                new OpenAppDialog(getActivity()).show();
            } else {
                // The emoji panel is built lazily on the first switch tap, and emojiInitialized
                // stops a second setup.
                if (!emojiInitialized) {
                    emojiInitialized = true;
                    EmojiPanel.setupEmojiPanel(emojiPanel, new EmojiPanel.OnEmojiClickListener() {
                        @Override
                        public void onEmojiSelected(CharSequence text) {
                            // With no selection (-1) the emoji is appended; otherwise it is
                            // inserted at the cursor. The cursor is read again after the insert so
                            // that it ends after the new text, and it is restored after applyEmoji
                            // reworks the field. Example: "ab" with cursor 1, inserting "X", gives
                            // "aXb" with cursor 2.
                            int cursor = commentInput.getSelectionStart();
                            Editable editable = commentInput.getEditableText();
                            if (cursor < 0) {
                                editable.append(text);
                            } else {
                                editable.insert(cursor, text);
                            }
                            cursor = commentInput.getSelectionStart();
                            EmojiUtils.applyEmoji(commentInput);
                            commentInput.setSelection(cursor);
                        }

                        @Override
                        public void onDelete() {
                            // Sends a DEL key-down to the field, so the emoji delete key works
                            // like backspace at the cursor.
                            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                            commentInput.onKeyDown(KeyEvent.KEYCODE_DEL, event);
                        }
                    });
                }
                // A visible panel means a switch to the keyboard: the field is made focusable and
                // focused before the keyboard is toggled. Otherwise the panel is shown and the
                // keyboard hidden. The icon always shows the mode the next tap will switch to.
                if (emojiPanel.getVisibility() == View.VISIBLE) {
                    // ShowKeyboard
                    emojiPanel.setVisibility(View.GONE);
                    commentInput.setFocusable(true);
                    commentInput.setFocusableInTouchMode(true);
                    commentInput.requestFocus();
                    emojiSwitchButton.setImageResource(R.drawable.emoji_switch_emoji);
                    SystemUtils.toggleKeyboard();
                } else {
                    // showEmojiPanel
                    emojiPanel.setVisibility(View.VISIBLE);
                    SystemUtils.hideKeyboard(bottomPanel);
                    emojiSwitchButton.setImageResource(R.drawable.emoji_switch_kb);
                }
            }
        } else if (id == R.id.btn_send) {
            if (!MemberManager.getInstance().isLoggedIn()) {
                ((MemberLoginBaseActivity) getActivity()).showLoginChooser();
            } else {
                String comment = commentInput.getText().toString();
                // Empty text sends nothing. The album and the text travel in the request Bundle
                // under the keys albumNbr and comment.
                if (!TextUtils.isEmpty(comment)) {
                    Request request = new Request();
                    request.setBackground(true);
                    request.setShowProgress(true);
                    Bundle data = new Bundle();
                    data.putString("albumNbr", albumId);
                    data.putString("comment", comment);
                    request.setData(data);
                    getRequestManager().runRequest(2015092802, request, new ResultCallback() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onResult(Result result) {
                            // One branch shows the result message. The other clears the input,
                            // adds one to the comment count and replaces the preview with the
                            // returned list.
                            if (result.isSuccess()) {
                                Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                            } else {
                                commentInput.setText("");
                                incrementCommentCount();
                                showComments((List<BookLoader>) result.getData());
                            }
                        }
                    });
                }
            }
        } else if (id == R.id.iv_like) {
            if (!MemberManager.getInstance().isLoggedIn()) {
                ((MemberLoginBaseActivity) getActivity()).showLoginChooser();
            } else {
                // Animation
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.like_click);
                likeButton.startAnimation(animation);
                // Action
                Request request = new Request(book);
                request.setBackground(true);
                getRequestManager().runRequest(2015092803, request, new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        if (result.isSuccess()) {
                            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            boolean isLike = (Boolean) result.getData();
                            applyLikeResult(isLike);
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the shown like count from the counter's getReadCount(), or from zero when there is no
     * counter, then adjusts it against the liked state read at bind. Example: base 5, liked false,
     * like true gives 6. With no counter, liked true and like false give 0 + 1 - 1 = 0. Because
     * liked is not updated here, repeated taps are always measured against the bind-time state.
     */
    private void applyLikeResult(boolean like) {
        int likeCount = 0;
        if (counter != null) {
            likeCount = counter.getReadCount();
        } else if (like) {
            // without a counter the base count stays zero
        } else {
            if (liked) {
                likeCount += 1;
            }
        }
        if (like) {
            likeButton.setImageResource(R.drawable.book_ic_like);
            if (!liked) {
                likeCount += 1;
            }
        } else {
            likeButton.setImageResource(R.drawable.book_ic_dislike);
            if (liked) {
                likeCount -= 1;
            }
        }
        likeCountView.setText(String.valueOf(likeCount));
        updateCounter();
    }

    /**
     * A null counter is ignored, so the counts already on screen stay and nothing is written to
     * the cache.
     */
    private void showCounter(BookCounter counter) {
        if (counter != null) {
            this.counter = counter;
            likeCountView.setText(String.valueOf(this.counter.getReadCount()));
            commentCountView.setText(String.valueOf(this.counter.getCommentCount()));
            updateCounter();
        }
    }

    private void showUser(User user) {
        if (user != null) {
            userNameView.setText(user.getUserName());
            userPhotoView.setUser(user);
        }
    }

    /**
     * Keeps at most the first two comments; for example, five incoming comments leave items 0 and
     * 1. The adapter is created on the first call and only notified after that. A null or empty
     * list hides both the container and the list. The list height is fitted after the visibility
     * change.
     */
    private void showComments(List<BookLoader> comments) {
        if (this.comments == null) {
            this.comments = new ArrayList<BookLoader>();
        } else {
            this.comments.clear();
        }
        if (comments != null) {
            List<BookLoader> list = comments.size() > 2 ? comments.subList(0, 2) : comments;
            this.comments.addAll(list);
        }
        if (commentAdapter == null) {
            commentAdapter = new MessageAdapter(this.comments);
            commentAdapter.setLayoutRes(R.layout.book_comment_item);
            commentListView.setAdapter(commentAdapter);
        } else {
            commentAdapter.notifyDataSetChanged();
        }
        
        if (loadingBar.getVisibility() == View.VISIBLE) {
            loadingBar.setVisibility(View.GONE);
        }

        if (this.comments.size() == 0) {
            commentsContainer.setVisibility(View.GONE);
            commentListView.setVisibility(View.GONE);
        } else {
            commentsContainer.setVisibility(View.VISIBLE);
            commentListView.setVisibility(View.VISIBLE);
        }
        CommonUtils.fitListViewHeight(commentListView);
    }

    /**
     * Adds one to the cached counter's comment count when there is one; otherwise it parses the
     * current text, so "3" becomes "4". updateCounter then stores the new value.
     */
    private void incrementCommentCount() {
        BookCounter counter = AlbumCounterService.getCachedCounter(albumId);
        if (counter != null) {
            commentCountView.setText(String.valueOf(counter.getCommentCount() + 1));
        } else {
            Integer commentCount = Integer.valueOf(commentCountView.getText().toString());
            commentCountView.setText(commentCount + 1 + "");
        }
        updateCounter();
    }

    /**
     * The comment screen receives the album under the same albumNbr key that the send request
     * uses.
     */
    private void openComments() {
        Bundle bundle = new Bundle();
        bundle.putString("albumNbr", albumId);
        ActivityRequest activityRequest = new ActivityRequest();
        activityRequest.setBundle(bundle);
        launchActivity(activityRequest, BookCommentActivity.class);
    }

    /**
     * Stores whatever the two count views now show. Integer.parseInt throws NumberFormatException
     * if either text is not a whole number.
     */
    final void updateCounter() {
        BookCounterCache bookCounterCache = new BookCounterCache();
        int likeCount = Integer.parseInt(likeCountView.getText().toString());
        int commentCount = Integer.parseInt(commentCountView.getText().toString());
        bookCounterCache.updateCounter(albumId, likeCount, commentCount);
    }

    /**
     * Created on first use with the activity current at that moment and reused for all later
     * requests.
     */
    private BookOperationHandler getRequestManager() {
        if (requestManager == null) {
            requestManager = new BookOperationHandler(getActivity());
        }
        return requestManager;
    }

    /**
     * Hidden when there is no owner. The text, colour and background follow MyFollowCache. When
     * the logged-in user's number equals the owner's id, the button is hidden again after being
     * styled. It runs on bind, after each follow change and on every resume.
     */
    final void updateFollowButton() {
        if (book == null || book.getOwner() == null) {
            followButton.setVisibility(View.GONE);
            return;
        }
        followButton.setVisibility(View.VISIBLE);
        User user = book.getOwner();
        if (new MyFollowCache().isFollowing(user.getUserId())) {
            followButton.setText(R.string.wf_follow_ing);
            followButton.setTextColor(getActivity().getResources().getColor(R.color.follow_ing_text));
            followButton.setBackgroundResource(R.drawable.user_list_btn_follow);
        } else {
            followButton.setText(R.string.wf_follow_add);
            followButton.setTextColor(getActivity().getResources().getColor(R.color.follow_add_text));
            followButton.setBackgroundResource(R.drawable.user_list_btn_not_follow);
        }
        if (MemberManager.getInstance().isLoggedIn() && MemberManager.getInstance().getUserNbr().equals(user.getUserId())) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
        }
    }

    /* Emoji support */
    private boolean emojiInitialized = false;

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so one broadcast causes a single refresh. Counts
        // come from the book or from the album cache, following useCounterCache, and the list
        // returned by queryBooks replaces the preview.
        if (commentRefreshNeeded) {
            commentRefreshNeeded = false;
            if (!useCounterCache) {
                if (book != null) {
                    showCounter(book.getCounter());
                }
            } else {
                showCounter(AlbumCounterService.getCachedCounter(albumId));
            }
            showComments(commentService.queryBooks(albumId));
        }
        updateFollowButton();
    }
}
