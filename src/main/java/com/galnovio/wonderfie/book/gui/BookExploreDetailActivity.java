/*
 * Shows one explore book as a pageable BookView with tappable hot spots, a share action and a
 * report menu. onAfterContent sends the launch extras through BookListHandler. The callback stores
 * the returned book, starts a background lookup of a share message, and wires the BookView, whose
 * page and tap listeners drive togglePanels and handleLayerTap. handleLayerTap parses the book
 * description into per-page layers on first use and maps each touch into page coordinates before
 * hit testing. Share and report both need a logged-in member and fall back to loginWithFacebook
 * otherwise.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.applog.AppLogger;
import com.galnovio.wonderfie.book.action.BookListHandler;
import com.galnovio.wonderfie.book.data.AttachmentStore;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.dialog.ListPopup;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.dialog.OpenAppDialog;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.share.ShareHelper;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.LayerExtraImage;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagazineDetailStore;
import com.galnovio.wonderfie.source.mag.MagazineInfo;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.PageViewListener;
import com.galnovio.wonderfie.view.bookview.BookView;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 杂志推荐详情
 */
public class BookExploreDetailActivity extends MemberLoginBaseActivity
        implements View.OnClickListener {

    /**
     * Set only inside the book-list callback and cleared in a finishing onDestroy, so the
     * lifecycle methods check it for null first.
     */
    private BookView bookView;
    /**
     * Shown and hidden by togglePanels together with the fragment's own bottom panel; page changes
     * compare both visibilities before toggling.
     */
    View bottomPanel;

    /**
     * The book returned by the list handler; null before the result arrives and after a finishing
     * onDestroy.
     */
    Book book;
    /**
     * Format pattern for the share text, filled by the background task; when still empty at share
     * time a string resource is used instead.
     */
    String shareContent;
    BookBottomFragment bottomFragment;
    /**
     * Index last reported by the page listener, used as the string key into layersByPage.
     */
    int currentPage = 0;

    /**
     * Filled on the first tap from the view size; zero means not yet measured, so it is read again
     * on each tap while it stays zero.
     */
    private int screenWidth;
    private int halfScreenHeight;
    /**
     * View pixels per unit of the 640-wide page coordinate space used by the layers.
     */
    private float pageScale;
    // cache page layers for hot spot detection
    private Map<String, List<MagDetailLayer>> layersByPage;

    /**
     * Returns true only when the tap hits an article hot spot with text, which opens
     * ArticleDetailActivity. Image hot spots may open ImageDetailActivity but still return false,
     * so the caller toggles the panels as well. Only the first layer in list order that contains
     * the point is acted on.
     */
    private boolean handleLayerTap(MotionEvent motionEvent) {
        // Layers are parsed once: the description is a JSON object whose keys are page indexes as
        // strings and whose values are arrays of layers. A null description leaves the map empty,
        // so no tap ever hits a layer.
        if (layersByPage == null) {
            layersByPage = new HashMap<String, List<MagDetailLayer>>();
            if (book.getDescription() != null) {
                try {
                    JSONObject jo = new JSONObject(book.getDescription());
                    Iterator<String> k = jo.keys();
                    while (k.hasNext()) {
                        String key = k.next();
                        JSONArray layerArray = jo.getJSONArray(key);
                        layersByPage
                                .put(key, MagDetailLayer.listFromJson(layerArray));
                    }
                } catch (JSONException e) {
                    // A malformed entry stops parsing of the remaining keys, but the map is kept,
                    // so pages parsed so far stay active and parsing is not retried.
                    e.printStackTrace();
                }
            }
        }

        if (screenWidth == 0) {
            screenWidth = bookView.getViewWidth();
            halfScreenHeight = bookView.getViewHeight() / 2;
            pageScale = screenWidth / 640f;
        }

        // Maps the touch into page coordinates: x is scaled so the view width spans 640 units, and
        // y is measured from the view's vertical centre, which lands on 480. For a 1080 by 1920
        // view, pageScale is 1.6875 and halfScreenHeight is 960, so a touch at (540, 960) becomes
        // (320, 480).
        float x = motionEvent.getX() / pageScale;
        float y = (motionEvent.getY() - halfScreenHeight) / pageScale + 480;

        List<MagDetailLayer> layers = layersByPage.get(String.valueOf(currentPage));
        if (layers != null) {
            for (MagDetailLayer layer : layers) {
                // Bounds are inclusive on all four edges, so a point on a layer's border counts as
                // a hit.
                if (layer.getLeft() <= x && layer.getLeft() + layer.getWidth() >= x
                        && layer.getTop() <= y && layer.getTop() + layer.getHeight() >= y) {
                    // a hot-spot
                    if ("article".equals(layer.getType())) {
                        LayerExtraArticle a = LayerExtraArticle.fromJson(layer.getExtra());
                        // An article without text returns false at once, without checking any
                        // later layers.
                        if (!TextUtils.isEmpty(a.getText())) {
                            ActivityRequest request = new ActivityRequest();
                            request.setBundle(ArticleDetailActivity.createArguments(a));
                            launchActivity(request, ArticleDetailActivity.class);
                            overridePendingTransition(R.a.l, R.a.i);
                            return true;
                        } else {
                            return false;
                        }
                    } else if ("image".equals(layer.getType())) {
                        LayerExtraImage i = LayerExtraImage.fromJson(layer.getExtra());
                        // first try the value as a file path, then as a key in the book's extra data
                        String path = i.getAttach();
                        // A value that is neither an existing file nor an http or https URL is
                        // looked up as a key in the book's extra JSON, keeping the current value
                        // when the key is absent.
                        if (!new File(path).isFile() && !URLUtil.isNetworkUrl(path)) {
                            JSONObject extra = book.getExtra();
                            if (extra != null) {
                                path = CommonUtils.optString(extra, i.getAttach(), path);
                            }
                        }

                        // otherwise resolve it as an attachment ID
                        if (!new File(path).isFile() && !URLUtil.isNetworkUrl(path)) {
                            // The lookup uses the original attach value, not the result of the
                            // extra lookup.
                            path = AttachmentStore.getInstance().resolveAttachment(i.getAttach());
                        }

                        // If no step yields an existing file or a network URL, nothing is opened.
                        if (new File(path).isFile() || URLUtil.isNetworkUrl(path)) {
                            ActivityRequest request = new ActivityRequest();
                            Bundle bundle = new Bundle();
                            bundle.putString("path", path);
                            request.setBundle(bundle);
                            launchActivity(request, ImageDetailActivity.class);
                            overridePendingTransition(R.a.l, R.a.i);
                        }
                        // False even after opening the image, so the panels are toggled too.
                        return false;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    // animates the top panel in or out and toggles the bottom panel
    private void togglePanels() {
        // The panel stays VISIBLE until the fade-out ends, so a second call during that animation
        // takes the hide branch again. The fragment's panel is toggled on every call, even when
        // bottomPanel is null.
        final View panel = bottomPanel;
        if (panel != null) {
            if (panel.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(this, R.a.k);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        panel.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                panel.startAnimation(animation);
            } else {
                panel.setVisibility(View.VISIBLE);
                panel.startAnimation(AnimationUtils.loadAnimation(this, R.a.j));
            }
        }
        bottomFragment.toggleBottomPanel();
    }

    @Override
    protected final boolean shouldInitFacebook() {
        return true;
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_bookbasic_bookexplore_detail);
    }

    @Override
    protected final int getLayoutId() {
        return R.d.q;
    }

    protected final boolean hasActionBar() {
        return true;
    }

    @Override
    protected final void onAfterContent(Bundle arguments) {
        // Extras from the launching intent are used rather than the arguments parameter; without
        // extras no request is made.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A parcelled book under bookExplore, as sent by BookLikeListActivity, lets an image
            // be shown before the result arrives; its getLanguage value is what ImageHelper
            // displays.
            if (bundle.containsKey("bookExplore")) {
                Book b = bundle.getParcelable("bookExplore");
                if (b != null) {
                    ImageView poster = (ImageView) findViewById(R.c.W);
                    ImageHelper imageHelper = new ImageHelper();
                    imageHelper.display(b.getLanguage(), poster);
                }
            }
            bottomFragment = (BookBottomFragment) getSupportFragmentManager().findFragmentById(
                    R.c.i);
            // The whole extras bundle is forwarded as the request; the callback reads a map with
            // the book under explore and an optional fromServer flag.
            Request request = new Request(bundle);
            request.setBackground(true);
            new BookListHandler(this).runRequest(2015082101,
                    request, new ResultCallback() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onResult(Result result) {
                            // A success result only shows its message as a toast; the page is
                            // built in the other branch.
                            if (result.isSuccess()) {
                                Toast.makeText(BookExploreDetailActivity.this,
                                        result.getMessage(), Toast.LENGTH_SHORT).show();
                            } else {
                                findViewById(R.c.aP).setVisibility(View.GONE);

                                Map<String, Object> bookMap = (Map<String, Object>) result
                                        .getData();
                                book = (Book) bookMap.get("explore");
                                if (bookMap.containsKey("fromServer")) {
                                    boolean fromServer = (Boolean) bookMap.get("fromServer");
                                    if (bottomFragment != null) {
                                        // The counter cache is used only when the data did not
                                        // come from the server.
                                        bottomFragment.setUseCounterCache(!fromServer);
                                    }
                                }

                                // The share message lookup runs off the UI thread, and
                                // shareContent is written in onPostExecute, so a share pressed
                                // before it finishes uses the default string.
                                new AsyncTask<Void, Void, String>() {

                                    @Override
                                    protected String doInBackground(Void... voids) {
                                        // The page count is used as the magazine issue to load. If
                                        // that gives no message and the count is not 1, issue 1 is
                                        // tried: a count of 0 goes straight to issue 1, while a
                                        // count of 1 with no message yields null.
                                        int exploreIssue = book.getPageCount();
                                        String shareMsg = null;
                                        if (exploreIssue > 0) {
                                            MagazineInfo magazineInfo = MagazineDetailStore
                                                    .loadMagazine(BookExploreDetailActivity.this,
                                                            exploreIssue);
                                            if (magazineInfo != null) {
                                                shareMsg = CommonUtils.pickRandomFromJson(magazineInfo
                                                        .getShareMsgs());
                                            }
                                        }
                                        if (TextUtils.isEmpty(shareMsg) && exploreIssue != 1) {
                                            MagazineInfo magazineInfo = MagazineDetailStore
                                                    .loadMagazine(BookExploreDetailActivity.this, 1);
                                            if (magazineInfo != null) {
                                                shareMsg = CommonUtils.pickRandomFromJson(magazineInfo
                                                        .getShareMsgs());
                                            }
                                        }
                                        return shareMsg;
                                    }

                                    @Override
                                    protected void onPostExecute(String s) {
                                        shareContent = s;
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                bookView = (BookView) findViewById(R.c.h);
                                bottomPanel = findViewById(R.c.ba);

                                findViewById(R.c.bB).setOnClickListener(BookExploreDetailActivity.this);
                                findViewById(R.c.bC).setOnClickListener(BookExploreDetailActivity.this);
                                findViewById(R.c.bD).setOnClickListener(BookExploreDetailActivity.this);
                                TextView tvTitle = (TextView) findViewById(R.c.bE);
                                tvTitle.setText(book.getTitle());
                                // Each message from the BookView is reported as a view event to
                                // analytics and to AppLogger, both with the book's album number.
                                bookView.setMessageHandler(new MessageHandler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        // report as view on server
                                        trackEvent(R.string.ga_bookbasic_bookexplore_view,
                                                book.getAlbumNbr());
                                        AppLogger.getInstance().uploadLog("album", "view",
                                                book.getAlbumNbr(), "");
                                    }
                                });
                                // to prevent scroll view from intercepting
                                // touch event
                                ((ScrollView) findViewById(R.c.bA))
                                        .requestDisallowInterceptTouchEvent(true);
                                if (book != null) {
                                    final JSONArray array = book.getPages();
                                    bookView.setData(BookExploreDetailActivity.this, array,
                                            FileUtils.getExploreDir());
                                    bookView.setPageListener(new BookView.PageChangeListener() {
                                        @Override
                                        public void onPageChanged(int index) {
                                            currentPage = index;
                                            // Panels are hidden on inner pages and shown on the
                                            // first and last page, and only when both panels
                                            // agree. With five pages, indexes 0 and 4 show them
                                            // and 1 to 3 hide them. If the two panels differ in
                                            // visibility, nothing toggles.
                                            if (index != 0 && index != array.length() - 1) {
                                                if (bottomPanel.getVisibility() == View.VISIBLE
                                                        && bottomFragment.getBottomPanel()
                                                        .getVisibility() == View.VISIBLE) {
                                                    togglePanels();
                                                }
                                            } else {
                                                if (bottomPanel.getVisibility() == View.GONE
                                                        && bottomFragment.getBottomPanel()
                                                        .getVisibility() == View.GONE) {
                                                    togglePanels();
                                                }
                                            }
                                        }

                                    });
                                    bookView.setViewListener(new PageViewListener() {
                                        @Override
                                        public void onMotion(MotionEvent event) {
                                            // Any tap not consumed by an article hot spot toggles
                                            // the panels.
                                            if (!handleLayerTap(event)) {
                                                togglePanels();
                                            }
                                        }
                                    });
                                    bookView.bindPages();
                                    bottomFragment.bindBook(book);
                                }

                                // Runs only once the book is known, since fetchLikeStatus reads
                                // book.getOwner().
                                fetchLikeStatus();

                            }
                        }
                    });
        }
    }

    /**
     * Written from the worker thread in fetchLikeStatus; once true, later calls start no further
     * refresh.
     */
    private boolean isLiked = false;

    /**
     * Members signed in through an external login get OpenAppDialog; everyone else sees a
     * not-logged-in message whose OK button opens the login chooser.
     */
    final void loginWithFacebook() {
        if (MemberUtils.isExternalLogin()) {
            new OpenAppDialog(this).showDialog();
        } else {
            final MessageDialog unlogin = new MessageDialog(BookExploreDetailActivity.this);
            unlogin.setMessageResId(R.string.wf_member_unlogin_msg);
            unlogin.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonCallback() {
                @Override
                public void onClick() {
                    showLoginChooser();
                }
            });

            unlogin.show();
        }
    }

    /**
     * Runs UserCache.refreshUser for the book owner on a new thread and stores its boolean result
     * in isLiked; book must already be set.
     */
    private void fetchLikeStatus() {
        if (!isLiked) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isLiked = new UserCache().refreshUser(BookExploreDetailActivity.this, book
                            .getOwner());
                }
            }).start();
        }
    }

    public final void onLoginRefreshed() {

    }

    @Override
    public void onClick(View view) {
        // Handles the back, report and share buttons registered in the book-list callback.
        int id = view.getId();
        if (id == R.c.bB) {
            finish();

        } else if (id == R.c.bC) {
            // report
            final ListPopup popup = new ListPopup(this, view);
            // Position 0 is the only item added below. The popup is dismissed after any item
            // click, including when the login prompt is shown instead.
            popup.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                        long id) {
                    if (position == 0) {
                        if (!MemberManager.getInstance().isLoggedIn()) {
                            loginWithFacebook();
                        } else {
                            Bundle bundle = new Bundle();
                            // The abuse screen receives the album number under AlbumNbr.
                            bundle.putString("AlbumNbr", book.getAlbumNbr());
                            ActivityRequest request = new ActivityRequest();
                            request.setBundle(bundle);
                            launchActivity(request, BookAbuseActivity.class);
                        }
                    }
                    popup.dismissPopup();
                }
            });

            // The adapter binds each map's img and name values to the two views listed in to, in
            // the same order.
            WFApp context = WFApp.getInstance();
            List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("img", R.drawable.book_menu_abuse);
            m.put("name", getString(R.string.wf_book_explore_abuse));
            values.add(m);
            int resource = R.d.d;
            String[] from = {"img", "name"};
            int[] to = {R.c.ab, R.c.bT};
            SimpleAdapter adapter = new SimpleAdapter(context, values, resource, from, to);
            popup.setAdapter(adapter);
            popup.showPopup();
        } else if (id == R.c.bD) {
            if (!MemberManager.getInstance().isLoggedIn()) {
                loginWithFacebook();
            } else {
                // Starts another owner refresh each time share is pressed while isLiked is still
                // false.
                fetchLikeStatus();
                try {
                    if (TextUtils.isEmpty(shareContent)) {
                        shareContent = getString(R.string.wf_book_explore_share_content);
                    }
                    // shareContent is a format pattern taking the owner name and then the title.
                    // The first page entry is read with getString(0), which throws JSONException
                    // for an empty pages array; that is caught and no share dialog appears.
                    ShareHelper share = ShareHelper.createBookShare(this,
                            book.getTitle(),
                            String.format(shareContent, book.getOwner().getName(), book.getTitle()),
                            book.getLanguage(),
                            book.getPages().getString(0),
                            book.getCreatedAt(),
                            FileUtils.getExploreDir());
                    share.setShareSource("album");
                    share.setShareTag(String.valueOf(book.getAlbumNbr()));
                    share.showDialog();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup happens only when the activity is finishing; a destroy for any other reason does
        // not release the loader here.
        if (isFinishing()) {
            if (bookView != null) {
                bookView.releaseLoader();
            }
            // release objects for GC
            book = null;
            bookView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bookView != null) {
            // Skipped until the book result has created bookView.
            bookView.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bookView != null) {
            // BookView.onPause is called from onStop, not from onPause, so a partly hidden
            // activity does not pause it.
            bookView.onPause();
        }
    }
}
