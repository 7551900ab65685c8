/*
 * Shows a user's books in a grid that can be refreshed and paged. The user comes from the host
 * activity's intent extra "user", and UserBookStore delivers pages through two ListSyncView
 * callbacks: refreshCallback replaces the shared books list and loadMoreCallback appends to it.
 * Both callbacks feed one BookGridAdapter, which is created on the first delivery and reused after
 * that. When a callback's showLoading runs, counters are filled on a background thread, and then
 * the UI thread stops the refresh indicators and updates the has-more state. Each resume refreshes
 * counters from BookCounterCache, and tapping a book opens BookActivity or
 * BookExploreDetailActivity.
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
import com.galnovio.wonderfie.book.data.AlbumCounterService;
import com.galnovio.wonderfie.book.data.BookCounterCache;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.data.UserBookStore;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.callback.ListSyncView;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.OnLoadMoreListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BookListFragment3 extends BaseFragment {

    /**
     * Created in the constructor. It serves first pages through refresh and later pages through
     * loadMore, and its hasMorePages result decides whether the grid keeps offering more.
     */
    UserBookStore bookRepository;

    /**
     * Null until the first callback delivers items. It is then built over the books list itself,
     * so later changes to books only need notifyDataSetChanged.
     */
    BookGridAdapter adapter;
    /**
     * Shown while books is non-empty. swipeRefreshLayout takes its place when a refresh returns
     * nothing.
     */
    CustomGridRefreshLayout gridRefreshLayout;

    @Override
    protected int getBodyLayoutId() {
        return R.d.F;
    }

    private GridViewWithHeaderAndFooter gridView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Read once in onActivityCreated. While it is null, every refresh and load-more request is
     * skipped.
     */
    private User user;
    /**
     * Shared by both callbacks, the click handler and onResume. It is also the lock object for
     * every synchronized block in the class.
     */
    private List<Book> books = new ArrayList<>();
    /**
     * Returned by both callbacks' getHandler.
     */
    private Handler handler = new Handler();

    public BookListFragment3() {
        super();
        bookRepository = new UserBookStore();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Null when the intent carries no "user" extra; each later fetch checks for that.
        this.user = getActivity().getIntent().getParcelableExtra("user");

        gridRefreshLayout = (CustomGridRefreshLayout) getView().findViewById(R.c.bj);
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.c.bk);

        // Scroll events from the grid go to the listener built around the image loader; onPause stops
        // that same loader.
        gridRefreshLayout.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.c.F);
        gridRefreshLayout.setGridView(gridView);

        // One listener serves both refresh layouts, so a pull on either the grid or the
        // empty-state layout reloads the first page through refreshCallback.
        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (null != user) {
                    bookRepository.refresh(user.getUserId(), refreshCallback);
                }
            }
        };
        gridRefreshLayout.setOnRefreshListener(refreshListener);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        // Paging goes through loadMoreCallback, which appends to books instead of replacing it.
        gridRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (null != user) {
                    bookRepository.loadMore(user.getUserId(), loadMoreCallback);
                }
            }
        });

        gridView.setSelection(0);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View v, int pos, long id) {
                Bundle bundle = new Bundle();
                // pos is used as an index into books as it is, so the grid's positions must line
                // up with the list order.
                Book book = books.get(pos);
                final ActivityRequest ar = new ActivityRequest();
                ar.setBundle(bundle);
                // If the local BookStore already holds this album number, only the number is
                // passed and BookActivity opens it. Otherwise the whole Book is passed as a
                // Parcelable to the explore screen.
                if (new BookStore().hasBookWithNbr(book.getAlbumNbr())) {
                    bundle.putString("album_nbr", book.getAlbumNbr());
                    launchActivity(ar, BookActivity.class);

                } else {
                    bundle.putParcelable("bookExplore", book);
                    launchActivity(ar, BookExploreDetailActivity.class);
                }
            }
        });

        // The first load runs 200 ms after the activity is created. Both indicators are turned on
        // first, and a callback's showLoading turns them off again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gridRefreshLayout.setRefreshing(true);
                gridRefreshLayout.setLoadingMore(true);
                if (null != user) {
                    bookRepository.refresh(user.getUserId(), refreshCallback);
                }
            }
        }, 200);
    }

    /**
     * Handles first-page results. Each delivery replaces the contents of books, and appendItems
     * also chooses which layout is visible.
     */
    private ListSyncView<Book> refreshCallback = new ListSyncView<Book>() {

        // Kept so that showLoading can fill counters for the latest batch. It stays null until
        // appendItems or showItems has run.
        private List<Book> lastItems;

        @Override
        public void appendItems(List<Book> items) {
            // This guard lets the update run when the activity is live and also when getActivity()
            // returns null. It only stops the update once the activity is finishing.
            if (getActivity() == null || !getActivity().isFinishing()) {
                lastItems = items;

                // Clearing before addAll makes a refresh a replacement: 20 old books and 12 new
                // ones leave 12, not 32.
                synchronized (books) {
                    books.clear();
                }
                synchronized (books) {
                    // A null batch leaves books empty, and the empty-state swipe layout is then
                    // shown.
                    if (items != null) {
                        books.addAll(items);
                    }

                    // The first delivery binds the adapter to the grid. Later deliveries only
                    // notify, because the adapter reads this same list.
                    if (null == adapter) {
                        adapter = new BookGridAdapter(getActivity(), books);
                        adapter.hideUserPhoto();
                        gridView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }

                // An empty result swaps in the swipe layout so that pull-to-refresh still works
                // with no grid content. Any books bring the grid back.
                if (books.size() == 0) {
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    gridRefreshLayout.setVisibility(View.GONE);
                } else {
                    swipeRefreshLayout.setVisibility(View.GONE);
                    gridRefreshLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void showItems(List<Book> items) {
            if (getActivity() == null || !getActivity().isFinishing()) {
                lastItems = items;

                synchronized (books) {
                    books.clear();
                }
                synchronized (books) {
                    if (items != null) {
                        books.addAll(items);
                    }

                    if (null == adapter) {
                        adapter = new BookGridAdapter(getActivity(), books);
                        adapter.hideUserPhoto();
                        gridView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }

            }

        }

        @Override
        public void showLoading() {
            if (getActivity() == null || !getActivity().isFinishing()) {
                final List<Book> items = lastItems;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The cast requires the host to be a BaseActivity. items is null if no
                        // batch has arrived yet.
                        boolean countersChanged = AlbumCounterService.fillCounters((BaseActivity) getActivity(), items);

                        // If the fragment is detached by the time counters are filled, the UI
                        // update is dropped and the indicators stay on.
                        if (getActivity() != null) {
                            final boolean bChanged = countersChanged;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bChanged) {
                                        if (null != adapter) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                    gridRefreshLayout.setRefreshing(false);
                                    gridRefreshLayout.setLoadingMore(false);
                                    swipeRefreshLayout.setRefreshing(false);
                                    // hasMorePages is read after the fetch so that the load-more
                                    // state matches the latest page.
                                    gridRefreshLayout.setHasMore(bookRepository.hasMorePages());
                                }
                            });
                        }

                    }
                }).start();
            }

        }

        @Override
        public void hideLoading() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };

    /**
     * Handles later pages. Each batch is appended to books, so 20 existing plus 10 new gives 30,
     * and layout visibility is not changed.
     */
    private ListSyncView<Book> loadMoreCallback = new ListSyncView<Book>() {

        private List<Book> lastItems;

        @Override
        public void appendItems(List<Book> items) {
            if (getActivity() == null || !getActivity().isFinishing()) {
                lastItems = items;

                synchronized (books) {
                    if (items != null) {
                        books.addAll(items);
                    }

                    if (null == adapter) {
                        adapter = new BookGridAdapter(getActivity(), books);
                        adapter.hideUserPhoto();
                        gridView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        }

        @Override
        public void showItems(List<Book> items) {
            if (getActivity() == null || !getActivity().isFinishing()) {
                lastItems = items;

                synchronized (books) {
                    if (items != null) {
                        books.addAll(items);
                    }

                    if (null == adapter) {
                        adapter = new BookGridAdapter(getActivity(), books);
                        adapter.hideUserPhoto();
                        gridView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        public void showLoading() {
            if (getActivity() == null || !getActivity().isFinishing()) {
                final List<Book> items = lastItems;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean countersChanged = AlbumCounterService.fillCounters((BaseActivity) getActivity(), items);

                        if (getActivity() != null) {
                            final boolean bChanged = countersChanged;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bChanged) {
                                        if (null != adapter) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                    gridRefreshLayout.setRefreshing(false);
                                    gridRefreshLayout.setLoadingMore(false);
                                    gridRefreshLayout.setHasMore(bookRepository.hasMorePages());
                                }
                            });
                        }

                    }
                }).start();
            }

        }

        @Override
        public void hideLoading() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Stops the shared image loader while the fragment is paused.
        ImageLoader.getInstance().stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped until the first delivery has created the adapter.
        if (null != adapter) {
            // Holding the books lock keeps the callbacks' synchronized blocks from changing the
            // list while this code walks its indices.
            synchronized (books) {
                //update book counters
                if (null != books) {
                    int nSize = books.size();
                    if (nSize > 0) {
                        List<String> idList = new ArrayList<>();
                        for (Book book : books) {
                            idList.add(book.getAlbumNbr());
                        }

                        // Keys are album numbers, so one lookup map covers every book in the list.
                        Map<String, BookCounter> bookCounters = new BookCounterCache().getCounters(idList, false);

                        for (int i = 0; i < nSize; i++) {
                            Book book = books.get(i);
                            BookCounter counter = bookCounters.get(book.getAlbumNbr());
                            // A book with no cached counter keeps the counter it already had.
                            if (null != counter) {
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
