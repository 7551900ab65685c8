/*
 * Lists the member's liked books in a grid. Loading goes through BookLikeHandler, first from a
 * refresh started 200 ms after onAfterContent and then from pull-to-refresh on either the grid
 * layout or the empty layout. Each result replaces the contents of books, creates the adapter on
 * first use, and switches between the two layouts depending on whether the list is empty. Tapping
 * a book opens BookActivity when it is stored locally and BookExploreDetailActivity otherwise.
 * onResume drops books that BookLikeTable no longer marks as liked.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.galnovio.wonderfie.book.adapter.BookGridAdapter;
import com.galnovio.wonderfie.book.action.BookLikeHandler;
import com.galnovio.wonderfie.book.data.BookLikeTable;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

public class BookLikeListActivity extends BaseActivity {

    /**
     * Shared with the adapter and used as the lock for every replacement of its contents; the
     * adapter shows this same list instance.
     */
    List<Book> books = new ArrayList<Book>();
    /**
     * Created on the first result rather than in onAfterContent, so it stays null until data
     * arrives and onResume does nothing before then.
     */
    BookGridAdapter bookAdapter;
    /**
     * Shown instead of gridRefresh when the list is empty, so pull-to-refresh still works with no
     * items.
     */
    SwipeRefreshLayout emptyRefresh;
    CustomGridRefreshLayout gridRefresh;
    GridViewWithHeaderAndFooter gridView;

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_bookbasic_mylikes);
    }

    @Override
    protected final int getLayoutId() {
        return R.d.v;
    }

    @Override
    protected final String getActionBarTitle() {
        return getString(R.string.wf_book_my_likes);
    }

    @Override
    protected final void onAfterContent(Bundle arguments) {

        gridRefresh = (CustomGridRefreshLayout) findViewById(R.c.bj);
        emptyRefresh = (SwipeRefreshLayout) findViewById(R.c.bk);

        gridRefresh.setScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.c.I);
        // Only pull-to-refresh is used; the grid does not page.
        gridRefresh.setLoadMoreEnabled(false);

        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Request request = new Request();
                request.setBackground(true);
                BookLikeHandler handler = new BookLikeHandler(BookLikeListActivity.this);
                handler.runRequest(2015100901, request,
                        new ResultCallback() {
                            @Override
                            public void onResult(Result result) {
                                // Results arriving after the activity started finishing are
                                // dropped, so no view is touched.
                                if (isFinishing()) return;
                                gridRefresh.setRefreshing(false);
                                emptyRefresh.setRefreshing(false);

                                // A success result shows its message as a toast, and the data is
                                // applied in either case; null data empties the list and brings up
                                // the empty layout.
                                if (result.isSuccess()) {
                                    Toast.makeText(BookLikeListActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                                @SuppressWarnings("unchecked") List<Book> localBooks = (List<Book>) result
                                        .getData();

                                // The list is cleared and refilled in place, so the adapter built
                                // on it sees the new items after notifyDataSetChanged.
                                synchronized (books) {
                                    books.clear();
                                    if (localBooks != null) {
                                        books.addAll(localBooks);
                                    }
                                    if (bookAdapter == null) {
                                        bookAdapter = new BookGridAdapter(BookLikeListActivity.this,
                                                books);
                                        gridView.setAdapter(bookAdapter);
                                    } else {
                                        bookAdapter.notifyDataSetChanged();
                                    }
                                    // Visibility follows the final list size; for example zero
                                    // books shows emptyRefresh and hides the grid layout.
                                    if (books.size() == 0) {
                                        emptyRefresh.setVisibility(View.VISIBLE);
                                        gridRefresh.setVisibility(View.GONE);

                                    } else {
                                        emptyRefresh.setVisibility(View.GONE);
                                        gridRefresh.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
            }
        };

        gridRefresh.setOnRefreshListener(refreshListener);
        // Both layouts share one listener, and both are told to stop refreshing on
        // result.
        emptyRefresh.setOnRefreshListener(refreshListener);

        gridView.setSelection(0);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();

                Book book = books.get(position);

                ActivityRequest request = new ActivityRequest();
                request.setBundle(bundle);
                // Locally stored books open BookActivity with album_nbr; others are passed whole
                // under bookExplore, the key BookExploreDetailActivity reads.
                if (new BookStore().hasBookWithNbr(book.getAlbumNbr())) {
                    bundle.putString("album_nbr", book.getAlbumNbr());
                    launchActivity(request, BookActivity.class);
                } else {
                    bundle.putParcelable("bookExplore", book);
                    launchActivity(request, BookExploreDetailActivity.class);
                }

            }
        });

        // start refresh after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the grid layout's spinner is started and stopped by this first load.
                gridRefresh.setRefreshing(true);
                Request request = new Request();
                request.setBackground(true);
                BookLikeHandler handler = new BookLikeHandler(BookLikeListActivity.this);
                handler.runRequest(2015100901, request,
                        new ResultCallback() {
                            @Override
                            public void onResult(Result result) {
                                if (isFinishing()) return;
                                gridRefresh.setRefreshing(false);

                                if (result.isSuccess()) {
                                    Toast.makeText(BookLikeListActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                                @SuppressWarnings("unchecked") List<Book> localBooks = (List<Book>) result
                                        .getData();

                                synchronized (books) {
                                    books.clear();
                                    if (localBooks != null) {
                                        books.addAll(localBooks);
                                    }
                                    if (bookAdapter == null) {
                                        bookAdapter = new BookGridAdapter(BookLikeListActivity.this,
                                                books);
                                        gridView.setAdapter(bookAdapter);
                                    } else {
                                        bookAdapter.notifyDataSetChanged();
                                    }
                                    if (books.size() == 0) {
                                        emptyRefresh.setVisibility(View.VISIBLE);
                                        gridRefresh.setVisibility(View.GONE);

                                    } else {
                                        emptyRefresh.setVisibility(View.GONE);
                                        gridRefresh.setVisibility(View.VISIBLE);

                                    }
                                }
                            }
                        });
            }
        }, 200);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops ImageLoader's work while the screen is not in front.
        ImageLoader.getInstance().stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bookAdapter != null) {
            // Logged-in members get the list filtered against BookLikeTable, so a book unliked on
            // another screen disappears on return; three books with one unliked leave two. When
            // logged out the adapter is only redrawn.
            if (MemberManager.getInstance().isLoggedIn()) {
                // refresh like status
                List<Book> stillLiked = new ArrayList<Book>();
                BookLikeTable likeTable = new BookLikeTable();
                for (Book b : books) {
                    if (likeTable.isLiked(b.getAlbumNbr())) {
                        stillLiked.add(b);
                    }
                }
                // The filter reads books before taking the lock; only the replacement is
                // synchronized.
                synchronized (books) {
                    books.clear();
                    books.addAll(stillLiked);
                    bookAdapter.notifyDataSetChanged();
                }
            } else {
                bookAdapter.notifyDataSetChanged();
            }
        }
    }
}
