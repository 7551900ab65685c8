/*
 * Shows one category of books in a paged grid with pull-to-refresh and load-more, fed through a
 * BookListHandler request whose data map carries the page under "list" and a "hasNext" flag. The
 * view is built once: the first onCreateView wires a swipe reload, a load-more that appends the
 * next page, and a posted startup task that shows BookExpPager's cached books before asking the
 * server for a fresh first page. Each path writes into the one books list under its lock and
 * creates the BookGridAdapter on first use, hiding cell parts according to the category's flags.
 * onResume re-applies cached counters, and a tap opens the book in one of two activities depending
 * on BookStore.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.galnovio.wonderfie.book.action.BookListHandler;
import com.galnovio.wonderfie.book.adapter.BookGridAdapter;
import com.galnovio.wonderfie.book.data.BookCounterCache;
import com.galnovio.wonderfie.book.data.BookExpPager;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.OnLoadMoreListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BookExpListFragment extends BaseFragment {
    /**
     * Kept across calls so that when onCreateView runs again the same hierarchy, with its
     * listeners, adapter and loaded books, is returned instead of being inflated anew.
     */
    private View rootView;
    /**
     * Category read from the "cg" argument. Its sort order selects the list for every request and
     * for the cache pager. Its visible, locked and free flags decide which parts of each grid cell
     * the adapter hides.
     */
    BookExpCg expCg;
    CustomGridRefreshLayout refreshLayout;
    GridViewWithHeaderAndFooter gridView;
    BookGridAdapter adapter;
    BookListHandler loader;

    /**
     * The single list the adapter holds by reference. Every update changes it in place under its
     * own lock rather than replacing the field, so notifyDataSetChanged is enough for the grid to
     * pick up the change.
     */
    List<Book> books = new ArrayList<>();

    /**
     * True while a reset load started by a swipe or at startup is in flight. Each such callback
     * clears it, and onResume hides a still-showing refresh spinner only when it is false.
     */
    boolean handRefresh = false;

    /**
     * Stores the category in the fragment arguments under "cg", the key onCreateView reads back. A
     * fragment created any other way has no arguments, and onCreateView cannot read its category.
     */
    public static BookExpListFragment newInstance(BookExpCg expCg) {
        BookExpListFragment fragment = new BookExpListFragment();
        Bundle args = new Bundle();
        args.putParcelable("cg", expCg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected final int getBodyLayoutId() {
        return R.d.l;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Only the first call builds and wires the views; later calls fall through and return the
        // cached rootView.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            expCg = getArguments().getParcelable("cg");
            refreshLayout = (CustomGridRefreshLayout) rootView.findViewById(R.c.bj);
            gridView = (GridViewWithHeaderAndFooter) rootView.findViewById(R.c.F);
            refreshLayout.setGridView(gridView);
            // Through the ImageLoader singleton, image loading keeps running during a touch scroll
            // but pauses while the grid flings.
            refreshLayout.setScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

            // Load-more stays off until a server response reports hasNext as true, so no next page
            // is requested before a first page exists.
            refreshLayout.setLoadMoreEnabled(false);

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Set before the request so that onResume leaves the spinner alone while this
                    // reload runs.
                    handRefresh = true;
                    if (loader == null) {
                        // The handler is created lazily by whichever of the three load paths runs
                        // first, and all of them then share it.
                        loader = new BookListHandler(getActivity());
                    }
                    Map<String, Object> args = new HashMap<>();
                    // All three paths use the same request code; only the reset and handRefresh
                    // entries differ. Here both are true, and the callback below replaces the
                    // whole list.
                    args.put("ExpNbr", expCg.getSortOrder());
                    args.put("reset", true);
                    args.put("handRefresh", true);
                    Request request = new Request(args);
                    request.setBackground(true);
                    loader.startRequest(2016022002, request, new ResultCallback() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onResult(Result result) {
                            // Cleared before the detach check, so the flag cannot stay true when
                            // the fragment has gone away during the request.
                            handRefresh = false;
                            // The callback can arrive after the fragment was detached or lost its
                            // activity. Views and Toast are touched only while both are still
                            // present.
                            if (!isDetached() && getActivity() != null) {
                                refreshLayout.setRefreshing(false);
                                if (result.isSuccess()) {
                                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    Map<String, Object> data = (Map<String, Object>) result.getData();
                                    // Unboxing: the data map must carry a Boolean under "hasNext",
                                    // otherwise this line throws a NullPointerException or a
                                    // ClassCastException.
                                    boolean hasMore = (Boolean) data.get("hasNext");
                                    if (!hasMore) {
                                        refreshLayout.setLoadMoreEnabled(false);
                                    } else {
                                        refreshLayout.setLoadMoreEnabled(true);
                                    }
                                    // This local shadows the field, which is why the shared list
                                    // is always named through BookExpListFragment.this.
                                    List<Book> books = (List<Book>) data.get("list");
                                    synchronized (BookExpListFragment.this.books) {
                                        // Clear, then add. A null page leaves the grid empty
                                        // rather than showing the previous contents.
                                        BookExpListFragment.this.books.clear();
                                        if (books != null) {
                                            BookExpListFragment.this.books.addAll(books);
                                        }
                                        // The adapter is made once over the shared list, and each
                                        // false flag hides one part. For example, a category that
                                        // is visible and free but not locked hides only the top
                                        // counter.
                                        if (adapter == null) {
                                            adapter = new BookGridAdapter(getActivity(), BookExpListFragment.this.books);
                                            if (!expCg.isVisible()) {
                                                adapter.hideUserPhoto();
                                            }
                                            if (!expCg.isLocked()) {
                                                adapter.hideTopCounter();
                                            }
                                            if (!expCg.isFree()) {
                                                adapter.hideBottomCounter();
                                            }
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
            // Fetches the next page with reset false and appends it. It neither sets nor clears
            // handRefresh, so a load-more in flight does not stop onResume from hiding the refresh
            // spinner.
            refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    if (loader == null) {
                        loader = new BookListHandler(getActivity());
                    }
                    Map<String, Object> args = new HashMap<>();
                    args.put("ExpNbr", expCg.getSortOrder());
                    args.put("reset", false);
                    args.put("handRefresh", false);
                    Request request = new Request(args);
                    request.setBackground(true);
                    loader.startRequest(2016022002, request, new ResultCallback() {

                        @SuppressWarnings("unchecked")
                        @Override
                        public void onResult(Result result) {
                            if (!isDetached() && getActivity() != null) {
                                // Ends the load-more indicator, not the refresh spinner.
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
                                    synchronized (BookExpListFragment.this.books) {
                                        // Appends without clearing, so a page of 20 after 40 shown
                                        // gives 60 items. A null page adds nothing, but the
                                        // adapter is still notified.
                                        if (books != null) {
                                            BookExpListFragment.this.books.addAll(books);
                                        }
                                        if (adapter == null) {
                                            adapter = new BookGridAdapter(getActivity(), BookExpListFragment.this.books);
                                            if (!expCg.isVisible()) {
                                                adapter.hideUserPhoto();
                                            }
                                            if (!expCg.isLocked()) {
                                                adapter.hideTopCounter();
                                            }
                                            if (!expCg.isFree()) {
                                                adapter.hideBottomCounter();
                                            }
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
                    // Posted to the layout, so this runs from the message queue after the current
                    // onCreateView pass. The spinner is shown before the cache is read.
                    refreshLayout.setRefreshing(true);
                    // Set as for a swipe, so onResume does not hide the spinner while the startup
                    // request runs.
                    handRefresh = true;
                    BookExpPager pager = new BookExpPager(expCg.getSortOrder());
                    // Cached books for this sort order are shown at once; the server reload below
                    // then replaces them.
                    List<Book> books = pager.loadCachedBooks();
                    synchronized (BookExpListFragment.this.books) {
                        BookExpListFragment.this.books.clear();
                        if (books != null) {
                            BookExpListFragment.this.books.addAll(books);
                        }
                        if (adapter == null) {
                            adapter = new BookGridAdapter(getActivity(), BookExpListFragment.this.books);
                            if (!expCg.isVisible()) {
                                adapter.hideUserPhoto();
                            }
                            if (!expCg.isLocked()) {
                                adapter.hideTopCounter();
                            }
                            if (!expCg.isFree()) {
                                adapter.hideBottomCounter();
                            }
                            gridView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    if (loader == null) {
                        loader = new BookListHandler(getActivity());
                    }
                    Map<String, Object> args = new HashMap<>();
                    args.put("ExpNbr", expCg.getSortOrder());
                    args.put("reset", true);
                    // Unlike a swipe, the request itself carries handRefresh false, while the
                    // field above is still set to true.
                    args.put("handRefresh", false);
                    Request request = new Request(args);
                    request.setBackground(true);
                    loader.startRequest(2016022002, request, new ResultCallback() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onResult(Result result) {
                            handRefresh = false;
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
                                    synchronized (BookExpListFragment.this.books) {
                                        BookExpListFragment.this.books.clear();
                                        if (books != null) {
                                            BookExpListFragment.this.books.addAll(books);
                                        }
                                        if (adapter == null) {
                                            adapter = new BookGridAdapter(getActivity(), BookExpListFragment.this.books);
                                            if (!expCg.isVisible()) {
                                                adapter.hideUserPhoto();
                                            }
                                            if (!expCg.isLocked()) {
                                                adapter.hideTopCounter();
                                            }
                                            if (!expCg.isFree()) {
                                                adapter.hideBottomCounter();
                                            }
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

                    // The click position is used directly as an index into the shared list.
                    Book book = books.get(position);

                    ActivityRequest activityRequest = new ActivityRequest();
                    activityRequest.setBundle(bundle);
                    // A book that BookStore already holds by album number opens in BookActivity
                    // with just that number. Any other book is passed whole as a parcelable to
                    // BookExploreDetailActivity.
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
        // Nothing to update until the first load has created the adapter.
        if (adapter != null) {
            synchronized (books) {
                if (books != null) {
                    final int size = books.size();
                    if (size > 0) {
                        // Counters from BookCounterCache are looked up for all loaded album
                        // numbers in one call, and a book whose number has no entry keeps its
                        // current counter. With books A and B and a map holding only A, only A
                        // changes.
                        final List<String> albumNbrs = new ArrayList<>();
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
        // Turns off a refresh spinner that is still showing while handRefresh is false, meaning no
        // swipe or startup reload is awaiting its callback.
        if (refreshLayout.isRefreshing() && !handRefresh) {
            refreshLayout.setRefreshing(false);
        }
    }

}
