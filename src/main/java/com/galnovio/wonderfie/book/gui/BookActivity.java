/*
 * Shows one stored book as a paged BookView, turns taps on a page into article or image detail
 * screens, and runs the book's download, upload and share flows. onAfterContent resolves the book
 * from intent extras, loads a share message on a background thread and, when the book has an album
 * number and is not hidden, waits for DownloadManager to report every page before calling
 * loginWithFacebook to build the view. Uploads and downloads exclude each other: starting one
 * pauses or stops the other, and the uploading and downloading flags make sure the matching resume
 * runs once, from the stop methods or onDestroy. Sharing goes through prepareShare, which may
 * require login or an upload first, before shareBook opens the share dialog.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.appwidget.AppWidgetPrefs;
import com.galnovio.wonderfie.book.action.MagEditHandler;
import com.galnovio.wonderfie.book.data.AttachmentStore;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.data.HomeBgBookTable;
import com.galnovio.wonderfie.book.data.LocalBooks;
import com.galnovio.wonderfie.book.download.BookCleaner;
import com.galnovio.wonderfie.book.download.BookUploadManager;
import com.galnovio.wonderfie.book.download.DownloadManager;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.dialog.ListPopup;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.dialog.OpenAppDialog;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.share.ShareHelper;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.runtime.NetworkMonitor;
import com.galnovio.wonderfie.runtime.Settings;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.LayerExtraImage;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagazineDetailStore;
import com.galnovio.wonderfie.source.mag.MagazineInfo;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.SystemUtils;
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

public class BookActivity extends MemberLoginBaseActivity implements View.OnClickListener {

    private BookStore bookStore;
    /**
     * Replaced by a fresh copy from BookStore or LocalBooks in prepareShare, onClick and
     * onBroadcast, so inner classes must read the field rather than cache it; set to null in
     * onDestroy.
     */
    MyBook book;
    private BookBottomFragment bottomFragment;
    /**
     * Page file paths taken from the book; an index here is a BookView page number and the same
     * index that onActivityResult overwrites after a page edit.
     */
    JSONArray pages;
    String title;
    private BookView bookView;
    private MagEditHandler bookService;
    View menuView;
    private ProgressBar progressBar;
    /**
     * Lazily built cache of tap layers keyed by page index as a string; null means it must be
     * rebuilt from the book description on the next tap.
     */
    private Map<String, List<MagDetailLayer>> layersByPage;
    /**
     * Zero until the first tap, when it is read from the BookView together with pageOffsetY and
     * scale.
     */
    private int pageWidth;
    private int pageOffsetY;

    private float scale;
    /**
     * Both flags come from intent extras, default to false when absent, and are acted on once at
     * the end of loginWithFacebook.
     */
    private boolean toShare;
    private boolean toReupload;
    private ShareHelper shareHelper;
    /**
     * Start page from the "position" extra; also the initial currentPos until the page listener
     * updates it.
     */
    private int defaultPos = 0;
    int currentPos = 0;
    /**
     * Format string that receives the member name and the book title; written from the background
     * task in onAfterContent, and shareBook falls back to a resource string when it is still
     * empty.
     */
    String shareContent;
    /**
     * Lets the first onResume, which follows setup, skip BookView.onResume; later resumes pair
     * with the onPause issued in onStop.
     */
    boolean firstResume = true;

    /**
     * True from startUpload until stopUpload restarts downloads, so the restart happens only once.
     */
    private boolean uploading = false;
    /**
     * True while this screen has paused BookUploadManager for a page download; stopDownload clears
     * it and resumes uploads once.
     */
    private boolean downloading = false;
    /**
     * Request code given to the page editor launch and matched in onActivityResult to tell edit
     * results from share results.
     */
    static int editPageRequestCode = 14913;

    /**
     * The progress bar is only looked up in startUpload, so it may still be null here; the second
     * view is hidden either way.
     */
    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        findViewById(R.c.bb).setVisibility(View.GONE);
    }

    /**
     * Looks up the progress bar on first use and wires the click that hides progress, then stops
     * every download for the length of the upload; stopUpload restarts them.
     */
    private void startUpload() {
    	if (progressBar == null) {
    		progressBar = (ProgressBar) findViewById(R.c.bi);
            findViewById(R.c.U).setOnClickListener(this);
    	}
    	showProgress();
        
        // With a null book the progress is shown but no upload starts and the uploading flag stays
        // false.
        if (book != null) {
        	uploading = true;
        	DownloadManager.getInstance().stopAll();
        	BookCleaner.getInstance().upload(book, uploadProgressListener());
        }
    }

    /**
     * Builds a fresh handler for each upload attempt; arg1 carries the percent done and obj the
     * Result, and all handling is moved to the UI thread because views are touched.
     */
    private MessageHandler uploadProgressListener() {
    	return new MessageHandler() {
            @Override
            public final void handleMessage(final Message msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                    	// Messages that arrive after the screen began finishing are dropped.
                    	if (isFinishing()) {
                    		return;
                    	}
                    	int progress = msg.arg1;
                        Result result = (Result) msg.obj;
                        if (result != null && !result.isError()) {
                        	// Completion binds the book to the bottom panel if needed, restarts
                        	// downloads, then re-enters prepareShare, which now finds the book
                        	// synced and goes on to share.
                        	if (progress == 100) {
                        		if (!bottomFragment.isBookBound()) {
                            		bottomFragment.bindBook(book);
                            	}
    							stopUpload();
                            	hideProgress();
                            	Toast.makeText(getApplicationContext(), R.string.wf_book_upload_success, Toast.LENGTH_SHORT).show();
                            	prepareShare();
                        	} else {
                        		// Clamps overshoot, so a report of 105 is shown as 100.
                        		if (progress > 100) {
                        			progress = 100;
                        		}
                        		if (progressBar != null) {
                                    progressBar.setProgress(progress);
                                }
                        	}
                        } else {
                            MessageDialog dlg = new MessageDialog(BookActivity.this);
                            dlg.setMessageResId(R.string.wf_book_upload_failed);
                            dlg.setPositiveButton(android.R.string.yes, new MessageDialog.ButtonCallback() {
                                @Override
                                public void onClick2() {
                                	// Brings the menu back before a retry so the progress views
                                	// stay reachable.
                                	if (menuView.getVisibility() == View.GONE) {
                                		animateMenu();
                                	}
                                	if (progressBar != null) {
                                		progressBar.setProgress(0);
                                	}
                                	// A retry only re-uploads if the book is still unsynced; if it
                                	// synced in the meantime, the success path runs instead.
                                	if (!bookStore.isBookSynced(book.getId())) {
                                		showProgress();
                                		BookCleaner.getInstance().upload(book, uploadProgressListener());
                                	} else {
                                		if (!bottomFragment.isBookBound()) {
                                    		bottomFragment.bindBook(book);
                                    	}
    									stopUpload();
                                    	hideProgress();
                                    	Toast.makeText(getApplicationContext(), R.string.wf_book_upload_success, Toast.LENGTH_SHORT).show();
                                    	prepareShare();
                                	}
                                }
                            });
                            dlg.setNegativeButton(android.R.string.no, new MessageDialog.ButtonCallback() {
                                @Override
                                public void onClick2() {
                                	// Declining only resets and hides the progress views; no
                                	// further upload is started.
                                	if (progressBar != null) {
                                		progressBar.setProgress(0);
                                	}
                                    hideProgress();
                                }
                            });
                            dlg.show();
                        }
                    }
                });
            }
        };
    }
    
    /**
     * Only acts when an upload started by this screen is active, so calling it from several paths
     * restarts downloads at most once.
     */
    private void stopUpload() {
    	if (uploading) {
			uploading = false;
			DownloadManager.getInstance().startDownload();
		}
    }
    
    /**
     * Mirrors stopUpload for the upload pause made in onAfterContent; also called from onDestroy.
     */
    final void stopDownload() {
    	if (downloading) {
			downloading = false;
			BookUploadManager.getInstance().resumeUpload();
		}
    }

    /**
     * Returns true only when a tap opened an article; any other result lets the caller toggle the
     * menu instead.
     */
    private boolean onLayerTouched(MotionEvent event) {
        boolean interceptTouch = false;
        if (layersByPage == null) {
            layersByPage = new HashMap<String, List<MagDetailLayer>>();
            // The description holds a JSON object whose keys are page indices and whose values are
            // layer arrays; a JSONException leaves the map partly filled but non-null, so parsing
            // is not retried until onActivityResult clears it.
            if (book.getDescription() != null) {
                try {
                    JSONObject layersJsonObj = new JSONObject(book.getDescription());
                    Iterator<String> iterator = layersJsonObj.keys();
                    while (iterator.hasNext()) {
                        String pageRemark = iterator.next();
                        layersByPage.put(pageRemark, MagDetailLayer.listFromJson(layersJsonObj.getJSONArray(pageRemark)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Layers are laid out on a 640 units wide page centred at y = 480
        if (pageWidth == 0) {
            // Measured once; a BookView 1080 wide and 1920 high gives pageWidth 1080, pageOffsetY
            // 960 and scale 1.6875.
            pageWidth = bookView.getViewWidth();
            pageOffsetY = bookView.getViewHeight() / 2;
            scale = pageWidth / 640f;
        }

        // With that scale, a tap at (540, 1128) maps to x = 540 / 1.6875 = 320 and y = 480 + 168 /
        // 1.6875 ≈ 579.6 in layer units.
        float x = event.getX() / scale;
        float y = 480 + (event.getY() - pageOffsetY) / scale;

        // Layers are looked up by the page the listener last reported, not by anything read from
        // the event.
        List<MagDetailLayer> layers = layersByPage.get(String.valueOf(currentPos));
        if (layers != null) {
            for (MagDetailLayer layer : layers) {
                // Bounds are inclusive on all four edges; the break below means only the first
                // matching layer in list order is handled.
                if (layer.getLeft() <= x && layer.getLeft() + layer.getWidth() >= x && layer.getTop() <= y && layer.getTop() + layer.getHeight() >= y) {
                    if ("article".equals(layer.getType())) {
                        LayerExtraArticle article = LayerExtraArticle.fromJson(layer.getExtra());
                        // An article with empty text does not consume the tap, so the menu toggles
                        // as usual.
                        if (!TextUtils.isEmpty(article.getText())) {
                            interceptTouch = true;
                            ActivityRequest req = new ActivityRequest();
                            req.setBundle(ArticleDetailActivity.createArguments(article));
                            launchActivity(req, ArticleDetailActivity.class);
                            overridePendingTransition(R.a.l, R.a.i);
                        }
                    } else if ("image".equals(layer.getType())) {
                        LayerExtraImage imgExtra = LayerExtraImage.fromJson(layer.getExtra());
                        // The attachment path is resolved in up to three steps: as given if it is
                        // a local file or network URL, else through the book's extra JSON using
                        // the attachment as key, else through AttachmentStore.
                        String path = imgExtra.getAttach();
                        if (!new File(path).isFile() && !URLUtil.isNetworkUrl(path)) {
                        	JSONObject extra = book.getExtra();
                        	if (extra != null) {
                        		path = CommonUtils.optString(extra, imgExtra.getAttach(), path);
                        	}
                        }
                        if (!new File(path).isFile() && !URLUtil.isNetworkUrl(path)) {
                            path = AttachmentStore.getInstance().resolveAttachment(imgExtra.getAttach());
                        }
                        // The resolved path is passed to the image viewer under the "path" key.
                        if (new File(path).isFile() || URLUtil.isNetworkUrl(path)) {
                            ActivityRequest req = new ActivityRequest();
                            Bundle data = new Bundle();
                            data.putString("path", path);
                            req.setBundle(data);
                            launchActivity(req, ImageDetailActivity.class);
                            overridePendingTransition(R.a.l, R.a.i);
                        } else {
                            // An image layer whose attachment cannot be resolved ends the search
                            // at once with false.
                            return false;
                        }
                    }
                    // Any other layer type also stops the search here without consuming the tap.
                    break;
                }
            }
        }

        return interceptTouch;
    }

    @SuppressWarnings("deprecation")
	void loginWithFacebook() {
        ScrollView menu = (ScrollView) findViewById(R.c.bA);
        // Keeps the ScrollView from intercepting touch events meant for its children.
        menu.requestDisallowInterceptTouchEvent(true);

        bookView = (BookView) findViewById(R.c.h);
        bookView.setVisibility(View.VISIBLE);

        String home_dir = BookStore.getBookDir(book.getPageTotal());
        bookView.setInitialPage(defaultPos);
        bookView.setData(this, pages, home_dir);
        bookView.setPageChangeListener(new BookView.PageChangeListener() {
            @Override
            public void onPageChanged(int pageNbr) {
            	currentPos = pageNbr;
            	// The menu is shown on the first and last page and hidden elsewhere; with 10
            	// pages, pages 0 and 9 show it.
            	if (pageNbr == 0 || pageNbr == (pages.length() - 1)) {
            		if (menuView.getVisibility() == View.GONE) {
            			toggleMenu();
            		}
            	} else {
            		if (menuView.getVisibility() == View.VISIBLE) {
            			toggleMenu();
            		}
            	}
            }
        });
        bookView.setViewListener(new PageViewListener() {
            @Override
            public void onMotion(MotionEvent event) {
                // Taps that no layer consumes toggle the menu.
                if (!onLayerTouched(event)) {
                    toggleMenu();
                }
            }
        });
        bookView.bindPages();

        if (toShare) {
            prepareShare();
        }
        // An already synced book skips the upload and the login checks of prepareShare and goes
        // straight to shareBook.
        if (toReupload) {
            if (!bookStore.isBookSynced(book.getId())) {
            	confirmUpload();
            } else {
            	if (!bottomFragment.isBookBound()) {
            		bottomFragment.bindBook(book);
            	}
            	Toast.makeText(getApplicationContext(), R.string.wf_book_upload_success, Toast.LENGTH_SHORT).show();
            	shareBook();
            }
        }
    }

    /**
     * Created lazily on first use; onDestroy drops it.
     */
    final MagEditHandler getBookService() {
        if (bookService == null) {
            bookService = new MagEditHandler(this);
        }
        return bookService;
    }

    /**
     * For an unlocked book the menu always animates. For a locked book the bottom panel also
     * toggles, and the menu is left alone only while it is visible and the panel is gone. Tracing
     * a locked book with the menu visible and the panel gone: the first tap only shows the panel,
     * and the next tap hides both.
     */
    final void toggleMenu() {
    	boolean isLocked = book.isLocked();
    	if (!isLocked || menuView.getVisibility() != View.VISIBLE || bottomFragment.getBottomPanel().getVisibility() != View.GONE) {
    		animateMenu();
    	}
    	if (isLocked && bottomFragment != null) {
    		bottomFragment.toggleBottomPanel();
    	}
    }
    
    /**
     * Hiding keeps the view VISIBLE until the animation ends and only then sets GONE; showing sets
     * VISIBLE first so the enter animation can be seen.
     */
    private void animateMenu() {
    	int animId = R.a.j;
        int animResId = R.a.k;
        if (menuView != null) {
            if (menuView.getVisibility() == View.VISIBLE) {
                Animation mAnimation = AnimationUtils.loadAnimation(this, animResId);
                mAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                    	menuView.setVisibility(View.GONE);
                    }
                });
                menuView.startAnimation(mAnimation);
            } else {
            	menuView.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(this, animId);
                menuView.startAnimation(anim);
            }
        }
    }

    /**
     * Login must be enabled and the member logged in; onLogin calls back here after a login. The
     * book is then reloaded by id from BookStore, then LocalBooks. If neither has it, the
     * in-memory copy is shared. A found hidden book must be synced first, and a found book that is
     * not hidden is not shared.
     */
    private void prepareShare() {
        if (MemberUtils.isLoginDisabled()) {
            new OpenAppDialog(this).show();
        } else if (!MemberManager.getInstance().isLoggedIn()) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setMessageResId(R.string.wf_member_unlogin_msg);
            messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonCallback() {
                @Override
                public void onClick2() {
                    showLoginChooser();
                }
            });
            messageDialog.show();
        } else {
        	int seq = book.getId();
        	MyBook current = book;
			book = bookStore.getBookBySeq(book.getId());
        	if (book == null) {
        		LocalBooks localBooks = new LocalBooks();
            	book = localBooks.getBookBySeq(seq);
        	}
        	if (book != null) {
        		if (book.isHidden()) {
        			if (!bookStore.isBookSynced(book.getId())) {
                		// After the upload completes, uploadProgressListener calls prepareShare
                		// again, which then reaches shareBook.
                		confirmUpload();
                		return;
                	}
        		} else {
        			return;
        		}
        	} else {
        		book = current;
        	}
            shareBook();
        }
    }
    
    /**
     * Uses the first page path as the share image; a book without pages throws a JSONException
     * that is logged, and no dialog appears.
     */
    private void shareBook() {
    	hideProgress();
    	
        try {
        	// Used when the background task found no magazine message or has not finished yet.
        	if (TextUtils.isEmpty(shareContent)) {
        		shareContent = getString(R.string.wf_book_share_content);
        	}
        	shareHelper = ShareHelper.createBookShare(this, book.getTitle(),
            		String.format(shareContent, MemberManager.getInstance().getMemberInfoValue("name"), book.getTitle()),
                    book.getLanguage(), book.getPages().getString(0), book.getCreatedAt(), BookStore.getBookDir(book.getPageTotal()));
            shareHelper.setShareSource("album");
            shareHelper.setShareTag(String.valueOf(book.getAlbumNbr()));
            shareHelper.showDialog();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads at once on Wi-Fi or when Wi-Fi-only sync is off; otherwise the user must confirm,
     * and cancel does nothing.
     */
    private void confirmUpload() {
        if (NetworkMonitor.getInstance().isWifiConnected() || !Settings.isWifiSyncEnabled()) {
            startUpload();
        } else {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessageResId(R.string.wf_book_upload_first);
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.setPositiveButton(R.string.wf_book_upload, new MessageDialog.ButtonCallback() {
                @Override
                public void onClick2() {
                    startUpload();
                }
            });
            dialog.show();
        }
    }

    /**
     * Assumes startUpload has already assigned progressBar; every caller in this class runs after
     * it.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        findViewById(R.c.bb).setVisibility(View.VISIBLE);
    }

    @Override
    protected final int getLayoutId() {
        return R.d.e;
    }

    /**
     * Rebinds the bottom panel only when the finished upload is this book, matched by id, using
     * the stored copy that carries the new upload state.
     */
    @Override
    protected final void onBroadcast(Context context, Intent intent) {
        super.onBroadcast(context, intent);
        if ("com.galnovio.wonderfie.action.book.upload.done".equals(intent.getAction())) {
            MyBook done = intent.getParcelableExtra("book");
            if (done.getId() == book.getId()) {
            	book = bookStore.getBookBySeq(book.getId());
                bottomFragment.bindBook(book);
            }
        }
    }

    @Override
    protected final void registerActions(IntentFilter intentFilter) {
        super.registerActions(intentFilter);
        addAction("com.galnovio.wonderfie.action.book.upload.done", intentFilter);
    }

    /**
     * album_seq is preferred over album_nbr; a seq is looked up in BookStore and then LocalBooks,
     * a number only in BookStore. With no book, or a book without pages, nothing is set up.
     */
    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {
        bookStore = new BookStore();

        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            if (arguments.containsKey("album_seq")) {
                int albumSeq = arguments.getInt("album_seq");
                book = bookStore.getBookBySeq(albumSeq);
                if (book == null) {
                	LocalBooks localBooks = new LocalBooks();
                	book = localBooks.getBookBySeq(albumSeq);
                }
            } else if (arguments.containsKey("album_nbr")) {
                final String albumNbr = arguments.getString("album_nbr");
                book = bookStore.getBookByNbr(albumNbr);
            }
            toShare = arguments.getBoolean("toShare");
            toReupload = arguments.getBoolean("toReupload");
            if (arguments.containsKey("position")) {
                defaultPos = arguments.getInt("position", 0);
            }
        }

        Log.verbose(getClass(), "m_myBook:" + book);
        Log.verbose(getClass(), "m_defaultPos:" + defaultPos);
        currentPos = defaultPos;

        if (book != null) {
        	// Picks a random share message from the magazine info for this page count, falling
        	// back to the info for page count 1; a book with 0 pages skips the first lookup, and
        	// one with exactly 1 page skips the fallback.
        	new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					int bookPageCount = book != null ? book.getPageCount() : 0;
					String magShareMsg = null;
					if (bookPageCount > 0) {
						MagazineInfo magazineInfo = MagazineDetailStore.loadMagazine(BookActivity.this, bookPageCount);
						if (magazineInfo != null) {
							magShareMsg = CommonUtils.pickRandomFromJson(magazineInfo.getShareMsgs());
						}
					}
					if (TextUtils.isEmpty(magShareMsg) && bookPageCount != 1) {
						MagazineInfo magazineInfo = MagazineDetailStore.loadMagazine(BookActivity.this, 1);
						if (magazineInfo != null) {
							magShareMsg = CommonUtils.pickRandomFromJson(magazineInfo.getShareMsgs());
						}
					}
					shareContent = magShareMsg;
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        	
            pages = book.getPages();
            if (pages != null) {
                bottomFragment = (BookBottomFragment) getSupportFragmentManager().findFragmentById(R.c.i);
                // The bottom fragment is given the book now but only bound later, once an upload
                // is done or confirmed.
                bottomFragment.markPending();
                bottomFragment.setBook(book);
                title = book.getTitle();
                TextView titleView = (TextView) findViewById(R.c.bE);
                titleView.setText(title);

                findViewById(R.c.g).setOnClickListener(this);
                // A negative id hides the share button; the overflow menu also withholds editing
                // and saving for such books.
                if (book.getId() < 0) {
                	findViewById(R.c.bD).setVisibility(View.GONE);
                } else {
                	findViewById(R.c.bD).setVisibility(View.VISIBLE);
                }
                findViewById(R.c.bD).setOnClickListener(this);
                findViewById(R.c.bC).setOnClickListener(this);
                menuView = findViewById(R.c.aA);

                // Books with an album number that are not hidden must download their pages first,
                // and uploads stay paused until stopDownload.
                if (!TextUtils.isEmpty(book.getAlbumNbr()) && !book.isHidden()) {
                	downloading = true;
                	BookUploadManager.getInstance().pauseUpload();
                	final LinearLayout downloadProgressBar = (LinearLayout) findViewById(R.c.aV);
                    downloadProgressBar.setVisibility(View.VISIBLE);
                    final TextView progressText = (TextView) findViewById(R.c.bW);
                    progressText.setText(getString(R.string.wf_book_shelf_download_progress, 0, pages.length()));
                    
                    DownloadManager.getInstance().downloadBook(book, new MessageHandler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (isFinishing()) {
                                return;
                            }
                            // Losing the network shows an error but keeps the callback, so a later
                            // message can still update progress and finish.
                            if (!SystemUtils.isNetworkConnected()) {
                                progressText.setText(R.string.wf_basic_network_error);
                                return;
                            }
                            int downloaded = msg.arg1;
                            progressText.setText(getString(R.string.wf_book_shelf_download_progress, downloaded, pages.length()));
                            // Only when every page is reported does the BookView get built; until
                            // then the reader stays empty.
                            if (downloaded == pages.length()) {
                            	downloadProgressBar.setVisibility(View.GONE);
                            	loginWithFacebook();
                            	stopDownload();
                            }
                        }
                    });
                } else {
                	loginWithFacebook();
                }
            }
        }
    }

    @Override
    protected final boolean shouldInitFacebook() {
        return true;
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_bookbasic_view);
    }

    @Override
    protected final boolean listensForAuth() {
        return true;
    }

    /**
     * Resumes the share flow that asked the user to log in.
     */
    @Override
    public final void onLogin() {
        prepareShare();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An edit result replaces the edited page path, unlocks the book, stores the returned
        // config and layers, and clears the layer cache so the next tap reparses them; editing
        // page 0 also stores the "front" value through setAuthor. The book is then handed to
        // BookUploadManager.
        if (requestCode == editPageRequestCode) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                int index = bundle.getInt("index");
                String filepath = bundle.getString("filepath");
                String config = bundle.getString("config");
                String layers = bundle.getString("layers");
                try {
                    pages.put(index, filepath);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                book.setPages(pages);
                book.setLocked(false);
                book.setThumbPath(config);
                book.setDescription(layers);
                layersByPage = null;
                if (index == 0) {
                    String cover = bundle.getString("front");
                    book.setAuthor(cover);
                }
                BookUploadManager.getInstance().uploadBook(book);
                trackEvent(R.string.ga_bookbasic_view_edit);
            }
        } else {
            // Any other request code belongs to the share dialog, if one was created.
            if (shareHelper != null) {
                shareHelper.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int clickId = v.getId();
        if (clickId == R.c.g) {
            finish();
        } else if (clickId == R.c.bD) {
            prepareShare();
        } else if (clickId == R.c.bC) {
            // Reloads the book the same way prepareShare does but always keeps the in-memory copy
            // when neither store has it.
            final ListPopup listPopup = new ListPopup(BookActivity.this, v);
            int seq = book.getId();
            MyBook current = book;
			book = bookStore.getBookBySeq(book.getId());
        	if (book == null) {
        		LocalBooks localBooks = new LocalBooks();
            	book = localBooks.getBookBySeq(seq);
        	}
        	if (book == null) {
        		book = current;
        	}
            final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            // Item order depends on the book: title and permissions, then page editing, for
            // non-negative ids; home display, then save to system, for hidden books, with save
            // also needing a non-negative id.
            if (book.getId() >= 0) {
            	Map<String, Object> title = new HashMap<String, Object>();
                title.put("img", R.drawable.book_menu_edit_title);
                title.put("name", getString(R.string.wf_book_shelf_edit_titleAndPms));
                items.add(title);
                
                // Page editing is offered for magazine books or books updated after this timestamp
                if (book.getPageCount() > 0 || book.getUpdatedTime() > 1466150400000L) {
                	Map<String, Object> edit = new HashMap<String, Object>();
                    edit.put("img", R.drawable.book_menu_edit);
                    edit.put("name", getString(R.string.wf_book_shelf_edit_page));
                    items.add(edit);
                }
            }
            if (book.isHidden()) {
            	Map<String, Object> setHomeBg = new HashMap<String, Object>();
                setHomeBg.put("img", R.drawable.book_menu_setbg);
                setHomeBg.put("name", getString(R.string.wf_book_home_display));
                items.add(setHomeBg);
                
                if (book.getId() >= 0) {
                	Map<String, Object> saveToSystem = new HashMap<String, Object>();
                    saveToSystem.put("img", R.drawable.basic_menu_save);
                    saveToSystem.put("name", getString(R.string.wf_book_shelf_save_to_system));
                    items.add(saveToSystem);
                }
            }
            final MenuAdapter menuAdapter = new MenuAdapter(items);
            listPopup.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Items are identified by their display text, compared with the same string
                    // resources used to build them.
                    final String name = (String) items.get(position).get("name");
                    if (name.equals(getString(R.string.wf_book_home_display))) {
                    	HomeBgBookTable homeBgBookTable = new HomeBgBookTable();
                        homeBgBookTable.setHomeBgBook(book.getId());
                        Toast.makeText(getApplicationContext(), R.string.wf_setting_save, Toast.LENGTH_SHORT).show();
                        trackEvent(R.string.ga_bookbasic_home_display);
                    } else if (name.equals(getString(R.string.wf_book_appwidget_display))) {
                        AppWidgetPrefs.setMode(0);
                        AppWidgetPrefs.setAlbumSeq(book.getId());
                        Toast.makeText(getApplicationContext(), R.string.wf_setting_save, Toast.LENGTH_SHORT).show();
                        trackEvent(R.string.ga_bookbasic_appwidget_display);
                    } else if (name.equals(getString(R.string.wf_book_shelf_save_to_system))) {
                        Request request = new Request(book);
                        request.setBackground(true);
                        request.setShowProgress(true);
                        getBookService().runRequest(2015050801, request, new ResultCallback() {
                            @Override
                            public void onResult(Result result) {
                                Toast.makeText(BookActivity.this, getString(R.string.wf_myphoto_save_sys_succeed), Toast.LENGTH_LONG).show();
                            }
                        });
                        trackEvent(R.string.ga_savetosystem);
                    } else if (name.equals(getString(R.string.wf_book_shelf_edit_titleAndPms))) {
                        final MessageDialog pmsMessageDialog = new MessageDialog(BookActivity.this);
                        View pmsView = LayoutInflater.from(BookActivity.this).inflate(R.d.C, null);
                        pmsMessageDialog.setContent(pmsView);
                        final EditText pmsTitle = (EditText) pmsView.findViewById(R.c.A);
                        // The dialog starts from the title field, which only changes after a
                        // successful rename, with the cursor placed at its end.
                        pmsTitle.setText(title);
                        pmsTitle.setSelection(title.length());
                        if (!MemberManager.getInstance().isLoggedIn()) {
                            pmsView.findViewById(R.c.aF).setVisibility(View.GONE);
                        }
                        final CheckBox sharePublicAllowed = (CheckBox) pmsView.findViewById(R.c.v);
                        sharePublicAllowed.setChecked(book.isEditable());
                        if (!MemberManager.getInstance().isLoggedIn()) {
                            sharePublicAllowed.setVisibility(View.GONE);
                        }
                        pmsMessageDialog.setContent(pmsView);
                        pmsMessageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonCallback() {
                            @Override
                            public void onClick2() {
                                final String newTitle = pmsTitle.getText().toString();
                                // A request is sent only when the title or the sharing checkbox
                                // changed; otherwise OK just closes the dialog.
                                if (!newTitle.equals(title) || sharePublicAllowed.isChecked() != book.isEditable()) {
                                    SystemUtils.toggleKeyboard();
                                    Map<String, Object> param = new HashMap<String, Object>();
                                    param.put("book", book);
                                    param.put("name", newTitle);
                                    param.put("sharePublicAllowed", sharePublicAllowed.isChecked());
                                    Request request = new Request(param);
                                    request.setBackground(true);
                                    request.setShowProgress(true);
                                    getBookService().runRequest(2014101101, request, new ResultCallback() {
                                        @Override
                                        public void onResult(Result result) {
                                            if (!result.isError()) {
                                                title = newTitle;
                                                ((TextView) findViewById(R.c.bE)).setText(title);
                                                trackEvent(R.string.ga_bookbasic_view_titleAndPer);
                                            } else {
                                                Toast toast = Toast.makeText(BookActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        pmsMessageDialog.show();
                    } else if (name.equals(getString(R.string.wf_book_shelf_edit_page))) {
                        // Page editing is allowed only while the book's progress is 0; otherwise
                        // an error dialog is shown.
                        if (book.getProgress() == 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("config", book.getThumbPath());
                            bundle.putString("layers", book.getDescription());
                            bundle.putInt("curPos", currentPos);
                            Request request = new Request(bundle);
                            try {
                                getBookService().runRequest(2014101002, request, new ResultCallback() {
                                    @Override
                                    public void onResult(Result result) {
                                        if (result.isError()) {
                                            Toast toast = Toast.makeText(BookActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
                                            toast.show();
                                        } else {
                                            Bundle mBundle = (Bundle) result.getData();
                                            if (mBundle == null) {
                                                mBundle = new Bundle();
                                            }
                                            // The result bundle is extended with the book id and
                                            // current page, and the editor is launched for a
                                            // result that onActivityResult handles.
                                            mBundle.putBoolean("fromReader", true);
                                            mBundle.putInt("album_seq", book.getId());
                                            mBundle.putInt("index", currentPos);
                                            ActivityRequest req = new ActivityRequest();
                                            req.setBundle(mBundle);
                                            req.setRequestCode(editPageRequestCode);
                                            launchActivity(req, FreeCombMagEditActivity.class);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            MessageDialog dlg = new MessageDialog(BookActivity.this);
                            dlg.setMessageResId(R.string.wf_book_shelf_edit_error);
                            dlg.setPositiveButton(android.R.string.ok, null);
                            dlg.show();
                        }
                    }

                    // The popup closes after any item, including ones that only open a dialog.
                    listPopup.dismiss();
                }
            });
            listPopup.setAdapter(menuAdapter);
            listPopup.show();
        } else if (clickId == R.c.U) {
        	hideProgress();
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Cleanup runs only when the activity is really finishing, not when it is recreated:
    	// pending upload and download callbacks are dropped, the paused manager is resumed through
    	// the stop methods, and references are released.
    	if (isFinishing()) {
    		BookCleaner.getInstance().cancelUpload(book);
    		DownloadManager.getInstance().detachCallback(book);
    		stopDownload();
    		stopUpload();
    		
    		bookView = null;
    		book = null;
    		title = null;
    		pages = null;
    		bookService = null;
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;
        } else {
            if (bookView != null) {
                bookView.onResume();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Paired with the BookView.onResume calls in onResume, after the first one.
        if (bookView != null) {
            bookView.onPause();
        }
    }

    /**
     * Inflates a new row for every call without reusing convertView; each item map supplies an
     * "img" drawable id and a "name" string.
     */
    private final class MenuAdapter extends BaseAdapter {
    	
        private List<Map<String, Object>> items;

        public MenuAdapter(List<Map<String, Object>> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = LayoutInflater.from(BookActivity.this).inflate(R.d.d, null);
            ImageView icon = (ImageView) itemView.findViewById(R.c.ab);
            TextView name = (TextView) itemView.findViewById(R.c.bT);

            Map<String, Object> item = items.get(position);
            icon.setImageResource((Integer) item.get("img"));
            name.setText((CharSequence) item.get("name"));

            // Greys whichever item sits at position 1 when the book's progress is non-zero; that
            // is the page-editing entry only when the menu added it.
            if ((position == 1) && (book.getProgress() != 0)) {
                name.setTextColor(Color.GRAY);
            }

            return itemView;
        }
    }
}
