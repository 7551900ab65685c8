/*
 * Both ListSyncView listeners share one message list, one adapter and one main-looper handler. The
 * loading flag keeps a second fetch from starting while one is running. onAfterContent marks
 * everything read, wires pull-to-refresh to loadNewer and starts the first load with the spinner
 * already showing. loadNewer registers newerView on the shared BookDetail, and whatever that
 * listener receives replaces the list.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galnovio.wonderfie.book.adapter.BookActivityAdapter;
import com.galnovio.wonderfie.book.data.BookMsgStore;
import com.galnovio.wonderfie.book.object.BookDetail;
import com.galnovio.wonderfie.callback.ListSyncView;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The member's album messages (likes and comments on their albums), newest first. Opening it marks
 * them read; pulling down fetches newer ones, scrolling to the end older ones.
 */
public final class BookMsgListActivity extends BaseActivity {
    /**
     * This list is handed to the adapter once, so it is changed in place and each change is
     * followed by notifyDataSetChanged rather than being replaced.
     */
    private final List<BookDetail> messages = new ArrayList<BookDetail>();
    private final BookDetail detail = new BookDetail();
    /**
     * Listeners hand this handler to the store; because it is bound to the main looper, work
     * posted through it may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BookActivityAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    /**
     * True from the start of a fetch until a listener's showLoading clears it. While it is true,
     * the scroll listener starts nothing.
     */
    private boolean loading;

    // Newer messages: the store hands over the whole first page, which replaces the list.
    private final ListSyncView<BookDetail> newerView = new ListSyncView<BookDetail>() {
        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void showLoading() {
            // the store posts this last, once the sync is over
            loading = false;
            refreshLayout.setRefreshing(false);
            // The empty text is decided only here, after the page has been shown. An empty first
            // page therefore shows it, and any content hides it.
            emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void hideLoading() {
            refreshLayout.setRefreshing(false);
        }

        @Override
        public void showItems(List<BookDetail> items) {
            // Clearing first means a refresh shows exactly the store's first page. A null page
            // leaves the list empty.
            messages.clear();
            if (items != null) {
                messages.addAll(items);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void appendItems(List<BookDetail> items) {
            // Newer results always replace the list, even when they arrive through appendItems.
            showItems(items);
        }
    };

    // Older messages: each page is added below the list.
    private final ListSyncView<BookDetail> olderView = new ListSyncView<BookDetail>() {
        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void showLoading() {
            // Only the flag is reset here; the pull-to-refresh spinner belongs to newerView.
            loading = false;
        }

        @Override
        public void hideLoading() {
        }

        @Override
        public void showItems(List<BookDetail> items) {
            appendItems(items);
        }

        @Override
        public void appendItems(List<BookDetail> items) {
            // A null page adds nothing and skips the redraw.
            if (items != null) {
                messages.addAll(items);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected String getPageName() {
        return getString(R.string.wf_apn_center);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.book_msg_list;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_apn_center);
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        // Messages are marked read as soon as the screen opens, before any of them has loaded.
        BookMsgStore.markAllRead();
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_msgs);
        emptyView = findViewById(R.id.tv_msgs_empty);
        ListView listView = (ListView) findViewById(R.id.lv_msgs);
        adapter = new BookActivityAdapter(messages);
        listView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNewer();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The condition holds when the last row is on screen. For example, with 20 items,
                // first visible 12 and 8 visible, 12 + 8 >= 20. totalItemCount > 0 keeps an empty
                // list from triggering it, and detail must also report isReady.
                if (!loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && detail.isReady()) {
                    // The flag is set at once because onScroll fires repeatedly while the end
                    // stays visible.
                    loading = true;
                    detail.removeListener(olderView);
                }
            }
        });
        // setRefreshing(true) does not call onRefresh, so the spinner is shown by hand and the
        // first load is started right after.
        refreshLayout.setRefreshing(true);
        loadNewer();
    }

    private void loadNewer() {
        // The flag is set before registering, so scrolling can't start another fetch while this
        // one runs.
        loading = true;
        detail.addListener(newerView);
    }
}
