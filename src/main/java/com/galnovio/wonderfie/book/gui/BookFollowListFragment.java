/*
 * Shows a grid of books loaded through BookFollowStore, which reports back through two
 * ListSyncView callbacks: one for full reloads, which replace the shared books list, and one for
 * load-more, which appends to it. Both refresh layouts share a single listener, and the
 * swipeRefresh layout is swapped in when a reload returns no books. Each reload stamps its time in
 * the "BookFollowList" preferences, and isFollowListStale compares that stamp with MyFollowCache's
 * tick so that onResume can reset the store and reload. Counters come from BookCounterCache on
 * every list change, and from AlbumCounterService on a background thread that then stops the
 * spinners on the UI thread.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.adapter.BookGridAdapter;
import com.galnovio.wonderfie.book.data.AlbumCounterService;
import com.galnovio.wonderfie.book.data.BookCounterCache;
import com.galnovio.wonderfie.book.data.BookFollowStore;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.callback.ListSyncView;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.member.cache.MyFollowCache;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.OnLoadMoreListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BookFollowListFragment extends BaseFragment {

    CustomGridRefreshLayout refreshLayout;
    private GridViewWithHeaderAndFooter gridView;
    /**
     * Second pull-to-refresh layout. It is shown in place of the grid when a reload returns no
     * books, so the empty screen can still be pulled, and it shares the grid's refresh listener.
     */
    private SwipeRefreshLayout swipeRefresh;
    BookGridAdapter adapter;
    private View rootView;
    /**
     * Store created in onCreateView; every load, load-more, reset and hasMore query goes through
     * it.
     */
    BookFollowStore bookService;

    List<Book> books = new ArrayList<Book>();
    /**
     * Bound to the looper of the thread that constructs the fragment, and handed to the store
     * through both callbacks' getHandler.
     */
    private Handler handler = new Handler();

    /**
     * Callbacks for a full reload. The item methods replace the shared list, and showLoading fills
     * counters in the background, stops every spinner and clears the loading flag.
     */
    ListSyncView<Book> refreshCallback = new ListSyncView<Book>() {

        // The latest page received, kept so that showLoading can fill its counters.
        private List<Book> items;

        @Override
        public void showLoading() {
            if (getActivity() == null || !getActivity().isFinishing()) {
                // The current page is captured before the thread starts, so a later showItems or
                // appendItems that reassigns items does not change what this thread works on.
                final List<Book> originItems = items;
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Runs off the UI thread and reports whether any counter changed; the grid
                        // is redrawn only in that case. The cast requires a host that is a
                        // BaseActivity.
                        final boolean countersChanged = AlbumCounterService.fillCounters((BaseActivity) getActivity(), originItems);
                        // The activity may be gone by the time the thread ends, so it is looked up
                        // again before posting back to the UI thread.
                        if (getActivity()!=null) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (countersChanged && adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    refreshLayout.setRefreshing(false);
                                    refreshLayout.setLoadingMore(false);
                                    swipeRefresh.setRefreshing(false);
                                    // Load-more follows whatever the store now reports as having
                                    // more.
                                    refreshLayout.setLoadMoreEnabled(bookService.getHasMore());
                                }

                            });
                        }
                    }

                }).start();
            }
            // Cleared right away, before the background thread finishes, so onResume may stop the
            // spinner as soon as this point is passed.
            loading = false;
        }

        @Override
        public void showItems(List<Book> items) {
            if (getActivity() != null && getActivity().isFinishing()) {
                return;
            }
            this.items = items;
            synchronized (books) {
                books.clear();
            }
            synchronized (books) {
                if (items != null) {
                    books.addAll(items);
                }
                // Counters are applied while the lock is still held, before the adapter is made or
                // notified.
                applyBookCounters();
                if (adapter == null) {
                    adapter = new BookGridAdapter(getActivity(), books);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void hideLoading() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // Only reports a network error; the spinners are left as they are.
            Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        public void appendItems(List<Book> items) {
            if (getActivity() != null && getActivity().isFinishing()) {
                return;
            }
            this.items = items;
            synchronized (books) {
                books.clear();
            }
            synchronized (books) {
                if (items != null) {
                    books.addAll(items);
                }
                applyBookCounters();
                if (adapter == null) {
                    adapter = new BookGridAdapter(getActivity(), books);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
            // An empty result swaps the grid for swipeRefresh, which keeps the same refresh
            // listener. Any books swap the grid back.
            if (books.size() == 0) {
                swipeRefresh.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            } else {
                swipeRefresh.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            }
            // Records when the list was last replaced, for isFollowListStale to compare against
            // the follow cache's tick. commit writes the value before returning.
            WFApp.a()
                    .getSharedPreferences("BookFollowList", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("lastTick", System.currentTimeMillis())
                    .commit();
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

    };

    /**
     * Callbacks for load-more. Both item methods append to the shared list instead of replacing
     * it, and showLoading neither touches swipeRefresh nor changes the loading flag.
     */
    ListSyncView<Book> loadMoreCallback = new ListSyncView<Book>() {
        private List<Book> items;

        @Override
        public void showLoading() {
            if (getActivity() != null && getActivity().isFinishing()) {
                return;
            }
            final List<Book> originItems = items;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final boolean countersChanged = AlbumCounterService.fillCounters((BaseActivity) getActivity(), originItems);
                    if (getActivity()!=null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (countersChanged && adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                refreshLayout.setRefreshing(false);
                                refreshLayout.setLoadingMore(false);
                                refreshLayout.setLoadMoreEnabled(bookService.getHasMore());
                            }

                        });
                    }
                }

            }).start();
        }

        @Override
        public void showItems(List<Book> items) {
            if (getActivity() != null && getActivity().isFinishing()) {
                return;
            }
            // Kept so that showLoading fills counters for the page just appended.
            this.items = items;
            synchronized (books) {
                if (items != null) {
                    books.addAll(items);
                }
                applyBookCounters();
                if (adapter == null) {
                    adapter = new BookGridAdapter(getActivity(), books);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        public void hideLoading() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        public void appendItems(List<Book> items) {
            if (getActivity() != null && getActivity().isFinishing()) {
                return;
            }
            this.items = items;
            synchronized (books) {
                if (items != null) {
                    books.addAll(items);
                }
                applyBookCounters();
                if (adapter == null) {
                    adapter = new BookGridAdapter(getActivity(), books);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        public Handler getHandler() {
            return handler;
        }

    };

    /**
     * Drives onResume: the first resume always starts a reload, and later ones do so only when the
     * list is stale.
     */
    private boolean firstLoad = true;
    /**
     * True from the start of a full reload until refreshCallback.showLoading runs. onResume keeps
     * a refresh spinner showing only while it is set.
     */
    boolean loading = false;

    public static BookFollowListFragment newInstance() {
        BookFollowListFragment fragment = new BookFollowListFragment();
        return fragment;
    }

    // the list is stale when follows changed after it was last loaded
    private static boolean isFollowListStale() {
        // A tick of zero or less means no follow change is recorded, so the list is never stale.
        // Example: a local tick of 500 with a lastTick of 400 is stale. A missing lastTick reads
        // as 0, so any positive local tick counts as stale.
        long localTick = MyFollowCache.getLocalTick();
        if (localTick <= 0) {
            return false;
        }
        SharedPreferences sharedPreferences =
                WFApp.a().getSharedPreferences("BookFollowList", Context.MODE_PRIVATE);
        long followListLastUpdateTick = sharedPreferences.getLong("lastTick", 0);
        return followListLastUpdateTick < localTick;
    }

    /**
     * Every caller holds the books lock. Counters from BookCounterCache are looked up in one call
     * for all album numbers, and a book with no entry in the result keeps its counter.
     */
    private void applyBookCounters() {
        if (books != null) {
            final int size = books.size();
            if (size > 0) {
                final List<String> albumNbrs = new ArrayList<String>();
                for (Book book : books) {
                    albumNbrs.add(book.getAlbumNbr());
                }
                BookCounterCache cache = new BookCounterCache();
                Map<String, BookCounter> counters = cache.getCounters(albumNbrs, false);
                for (int i = 0; i < size; i++) {
                    Book book = books.get(i);
                    BookCounter counter = counters.get(book.getAlbumNbr());
                    if (counter != null) {
                        book.setCounter(counter);
                    }
                }
            }
        }
    }

    @Override
    protected int getBodyLayoutId() {
        return R.d.F;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            bookService = new BookFollowStore();

            refreshLayout = (CustomGridRefreshLayout) rootView.findViewById(R.c.bj);
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.c.bk);
            refreshLayout.setScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

            gridView = (GridViewWithHeaderAndFooter) rootView.findViewById(R.c.F);
            refreshLayout.setGridView(gridView);
            // One listener serves both refresh layouts, so a pull on either starts the same full
            // reload.
            SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loading = true;
                    bookService.loadList(refreshCallback);
                }
            };
            refreshLayout.setOnRefreshListener(refreshListener);
            swipeRefresh.setOnRefreshListener(refreshListener);
            refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // Load-more does not set loading, so it has no effect on how onResume treats
                    // the refresh spinner.
                    bookService.loadMore(loadMoreCallback);
                }
            });
            gridView.setSelection(0);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle bundle = new Bundle();

                    // The click position indexes the shared list directly. A book that BookStore
                    // holds opens by album number; any other is passed whole.
                    Book book = books.get(position);

                    ActivityRequest activityRequest = new ActivityRequest();
                    activityRequest.setBundle(bundle);
                    if (new BookStore().hasBookWithNbr(book.getAlbumNbr())) {
                        bundle.putString("album_nbr", book.getAlbumNbr());
                        launchActivity(activityRequest, BookActivity.class);
                    } else {
                        bundle.putParcelable("bookExplore", book);
                        launchActivity(activityRequest, BookExploreDetailActivity.class);
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the running and scheduled tasks of the shared ImageLoader while the fragment is
        // paused.
        ImageLoader.getInstance().stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstLoad) {
            // A stale list is reset in the store before the first reload.
            if (isFollowListStale()) {
                bookService.reset();
            }
            firstLoad = false;
            // The first reload runs 200 ms later from a Handler on the current looper. Both
            // spinners stay on until refreshCallback.showLoading clears them.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    refreshLayout.setLoadingMore(true);
                    loading = true;
                    bookService.loadList(refreshCallback);
                }
            }, 200);
        } else {
            // Later resumes re-apply cached counters to the shown books and redraw the grid.
            if (adapter != null) {
                synchronized (books) {
                    applyBookCounters();
                    adapter.notifyDataSetChanged();
                }
            }
            // With no reload running, a stale list is reset and reloaded. The reload is scheduled
            // only once an adapter exists, that is, once something has been shown.
            if (!refreshLayout.isRefreshing()) {
                if (isFollowListStale()) {
                    bookService.reset();
                    if (adapter != null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(true);
                                refreshLayout.setLoadingMore(true);
                                loading = true;
                                bookService.loadList(refreshCallback);
                            }
                        }, 200);
                    }
                }
            } else {
                // A reload is already showing its spinner. A stale list is still reset, but no
                // second reload starts, and the spinner is stopped when no full reload is in
                // flight.
                if (isFollowListStale()) {
                    bookService.reset();
                }
                if (!loading) {
                    refreshLayout.setRefreshing(false);
                }
            }
        }
    }

}
