/*
 * Shows a paged grid of books with pull-to-refresh and load-more, fed through a BookListHandler
 * request whose data map carries the page under "list" and a "hasNext" flag. The views and
 * listeners are wired in onActivityCreated: a swipe reloads from the first page, load-more appends
 * the next one, and a posted startup task first shows BookPager's cached books, then asks the
 * server for a fresh first page. Every path writes into the one books list under its lock and
 * creates the BookGridAdapter when needed. onResume re-applies cached counters, and a tap opens
 * the book in one of two activities depending on BookStore.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.galnovio.wonderfie.book.action.BookListHandler;
import com.galnovio.wonderfie.book.adapter.BookGridAdapter;
import com.galnovio.wonderfie.book.data.BookCounterCache;
import com.galnovio.wonderfie.book.data.BookPager;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.OnLoadMoreListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BookListFragment extends BaseFragment {

    CustomGridRefreshLayout refreshLayout;
    GridViewWithHeaderAndFooter gridView;
    BookGridAdapter adapter;
    /**
     * Created lazily by whichever load path runs first, then shared by refresh, load-more and the
     * startup reload.
     */
    BookListHandler loader;

    /**
     * The list the adapter holds by reference. All updates change it in place under its lock, so
     * notifyDataSetChanged is enough to show them.
     */
    List<Book> books = new ArrayList<>();

    @Override
    protected final int getBodyLayoutId() {
        return R.d.l;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.verbose(getClass(), "onActivityCreated");
        // Views are looked up again on each onActivityCreated. After a new view, these fields
        // point at the new grid while adapter may still refer to the old one.
        refreshLayout = (CustomGridRefreshLayout) getView().findViewById(R.c.bj);
        gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.c.F);
        refreshLayout.setGridView(gridView);
        // Image loading continues during touch scrolls and pauses during flings.
        refreshLayout.setScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        // Load-more is off until a response reports hasNext as true.
        refreshLayout.setLoadMoreEnabled(false);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loader == null) {
                    loader = new BookListHandler(getActivity());
                }
                Map<String, Object> data = new HashMap<String, Object>();
                // Reset from the start: the callback replaces the whole list. The same request
                // code serves all three paths; only reset and handRefresh differ.
                data.put("reset", true);
                data.put("handRefresh", true);
                Request request = new Request(data);
                request.setBackground(true);
                loader.startRequest(2014121703, request, new ResultCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResult(Result result) {
                        // The response can come after the fragment was detached or lost its
                        // activity. Views and Toast are used only while both are present.
                        if (!isDetached() && getActivity() != null) {
                            refreshLayout.setRefreshing(false);
                            if (result.isSuccess()) {
                                Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                Map<String, Object> data = (Map<String, Object>) result.getData();
                                // The data map must carry a Boolean under "hasNext", or the
                                // unboxing throws.
                                boolean hasMore = (Boolean) data.get("hasNext");
                                if (!hasMore) {
                                    refreshLayout.setLoadMoreEnabled(false);
                                } else {
                                    refreshLayout.setLoadMoreEnabled(true);
                                }
                                // This local shadows the field, so the shared list is named
                                // through BookListFragment.this.
                                List<Book> books = (List<Book>) data.get("list");
                                synchronized (BookListFragment.this.books) {
                                    BookListFragment.this.books.clear();
                                    if (books != null) {
                                        BookListFragment.this.books.addAll(books);
                                    }
                                    if (adapter == null) {
                                        adapter = new BookGridAdapter(getActivity(), BookListFragment.this.books);
                                        gridView.setAdapter(adapter);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (loader == null) {
                    loader = new BookListHandler(getActivity());
                }
                Map<String, Object> data = new HashMap<String, Object>();
                // Next page: reset is false, and the callback appends rather than clears.
                data.put("reset", false);
                data.put("handRefresh", false);
                Request request = new Request(data);
                request.setBackground(true);
                loader.startRequest(2014121703, request, new ResultCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResult(Result result) {
                        if (!isDetached() && getActivity() != null) {
                            // Ends the load-more indicator only, not the refresh spinner.
                            refreshLayout.setLoadingMore(false);
                            if (result.isSuccess()) {
                                Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                Map<String, Object> data = (Map<String, Object>) result.getData();
                                boolean hasMore = (Boolean) data.get("hasNext");
                                if (!hasMore) {
                                    refreshLayout.setLoadMoreEnabled(false);
                                } else {
                                    refreshLayout.setLoadMoreEnabled(true);
                                }
                                List<Book> books = (List<Book>) data.get("list");
                                synchronized (BookListFragment.this.books) {
                                    // A page of 20 after 40 shown gives 60 items. A null page adds
                                    // nothing, but the grid is still notified.
                                    if (books != null) {
                                        BookListFragment.this.books.addAll(books);
                                    }
                                    if (adapter == null) {
                                        adapter = new BookGridAdapter(getActivity(), BookListFragment.this.books);
                                        gridView.setAdapter(adapter);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
        // show cached books first, then reload from the server
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted, so this runs from the message queue after onActivityCreated returns. The
                // spinner shows while the cache is read and the server reload runs.
                refreshLayout.setRefreshing(true);
                // Books from the static BookPager cache appear at once and are replaced when the
                // server answers.
                List<Book> books = BookPager.loadCachedBooks();
                synchronized (BookListFragment.this.books) {
                    BookListFragment.this.books.clear();
                    if (books != null) {
                        BookListFragment.this.books.addAll(books);
                    }
                    // A new adapter is also made when the grid has none. This happens when a new
                    // view was created while the adapter field still refers to the adapter of the
                    // previous grid.
                    if (adapter == null || gridView.getAdapter() == null) {
                        adapter = new BookGridAdapter(getActivity(), BookListFragment.this.books);
                        gridView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
                if (loader == null) {
                    loader = new BookListHandler(getActivity());
                }
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("reset", true);
                // Startup reload: reset is true as for a swipe, but the request carries
                // handRefresh false.
                data.put("handRefresh", false);
                Request request = new Request(data);
                request.setBackground(true);
                loader.startRequest(2014121703, request, new ResultCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResult(Result result) {
                        if (!isDetached() && getActivity() != null) {
                            refreshLayout.setRefreshing(false);
                            if (result.isSuccess()) {
                                Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                Map<String, Object> data = (Map<String, Object>) result.getData();
                                boolean hasMore = (Boolean) data.get("hasNext");
                                if (!hasMore) {
                                    refreshLayout.setLoadMoreEnabled(false);
                                } else {
                                    refreshLayout.setLoadMoreEnabled(true);
                                }
                                List<Book> books = (List<Book>) data.get("list");
                                synchronized (BookListFragment.this.books) {
                                    BookListFragment.this.books.clear();
                                    if (books != null) {
                                        BookListFragment.this.books.addAll(books);
                                    }
                                    if (adapter == null) {
                                        adapter = new BookGridAdapter(getActivity(), BookListFragment.this.books);
                                        gridView.setAdapter(adapter);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();

                // The click position indexes the shared list directly.
                Book book = books.get(position);

                ActivityRequest activityRequest = new ActivityRequest();
                activityRequest.setBundle(bundle);
                // A book that BookStore already holds opens in BookActivity by album number. Any
                // other book is passed whole as a parcelable to BookExploreDetailActivity.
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
        // Runs only after the first load has made an adapter. Cached counters are fetched for all
        // album numbers in one call and written into the matching books, then the grid is redrawn;
        // books without an entry keep their counter.
        if (adapter != null) {
            synchronized (books) {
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
                adapter.notifyDataSetChanged();
            }
        }
    }
}
