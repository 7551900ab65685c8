/*
 * Wraps a ListView child, adding a hidden text header above it and a footer row at its end, and
 * turns two gestures into listener calls. A downward drag that starts while the list shows its top
 * and ends more than 80 dp lower calls onRefresh. A footer tap, or the list coming to rest at its
 * last position, calls onLoadMore. Touches are only watched, never consumed. The refreshing and
 * loadingMore flags allow one request at a time, and a refresh blocks load-more until the caller
 * clears the flags.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Pull-to-refresh and load-more around the ListView with id android.R.id.list inside it. Pulling
 * the list down from its top by more than 80 dp, or startRefresh(), asks the listener to refresh;
 * when more rows may follow, a footer row is shown, and tapping it or scrolling to the end asks for
 * more. The caller ends each request with onRefreshComplete() or by showing the footer again.
 */
public class PullToRefreshView extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private ListView listView;
    private TextView header;
    private TextView footer;
    private OnRefreshListener listener;
    private AbsListView.OnScrollListener scrollListener;
    /**
     * True from startRefresh until onRefreshComplete; while set, neither another refresh nor a
     * load-more starts.
     */
    private boolean refreshing;
    /**
     * True from loadMore until showLoadMore, setLoadMoreEnabled or onRefreshComplete, so only one
     * page is asked for at a time.
     */
    private boolean loadingMore;
    private boolean loadMoreEnabled;
    /**
     * Y of an ACTION_DOWN that began with the list at its top, or -1 when the current gesture
     * cannot start a refresh.
     */
    private float downY = -1;

    public PullToRefreshView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Passed on the list's scroll events (e.g. to pause image loading while flinging). */
    public void setScrollListener(AbsListView.OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Finds the list and adds the refresh header and load-more footer; call once after inflating. */
    public void setup() {
        listView = (ListView) findViewById(android.R.id.list);
        header = new TextView(getContext());
        header.setGravity(Gravity.CENTER);
        header.setText("...");
        header.setVisibility(GONE);
        // Index 0 puts the header above the list in this vertical layout; GONE keeps it from
        // taking space until a refresh starts.
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footer = new TextView(getContext());
        footer.setGravity(Gravity.CENTER);
        // 48 dp in pixels: at density 2.0 the footer is at least 96 px tall.
        footer.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        footer.setText("\u2026");
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        // A list footer that is not selectable, so it scrolls with the rows; it stays GONE until
        // load-more is enabled.
        listView.addFooterView(footer, null, false);
        footer.setVisibility(GONE);
        // Takes over the list's single scroll listener, so callers pass theirs through
        // setScrollListener to still get the events.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, state);
                }
                // getCount includes the footer, so this fires when scrolling stops with the last
                // position (the footer row) in sight; loadMore's own checks decide whether
                // anything is asked for.
                if (state == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= view.getCount() - 1) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (scrollListener != null) {
                    scrollListener.onScroll(view, first, visible, total);
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The list is at its top when it has no rows, or when its first row is the adapter's first
        // and sits no higher than the top padding.
        boolean atTop = listView != null
                && (listView.getChildCount() == 0 || (listView.getFirstVisiblePosition() == 0
                        && listView.getChildAt(0).getTop() >= listView.getPaddingTop()));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press that starts at the top can become a pull; -1 rules out a refresh
                // for the rest of this gesture.
                downY = atTop ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                // The drag must exceed 80 dp: at density 3.0 the finger has to end more than 240
                // px below where it went down.
                if (downY >= 0 && ev.getY() - downY > 80 * getResources().getDisplayMetrics().density) {
                    startRefresh();
                }
                downY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                break;
            default:
                break;
        }
        // The event always goes on to the children, so the list still scrolls and taps still land
        // while a pull is tracked.
        return super.dispatchTouchEvent(ev);
    }

    public void startRefresh() {
        // A second pull during a refresh is ignored; without a listener nothing could end the
        // refresh, so none starts.
        if (refreshing || listener == null) {
            return;
        }
        refreshing = true;
        header.setVisibility(VISIBLE);
        listener.onRefresh();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    private void loadMore() {
        // A pending refresh blocks load-more until onRefreshComplete, so the two never run
        // together.
        if (!loadMoreEnabled || loadingMore || refreshing || listener == null) {
            return;
        }
        loadingMore = true;
        // The disabled footer ignores clicks until one of the completion methods enables it again.
        footer.setEnabled(false);
        listener.onLoadMore();
    }

    /** Whether more rows may follow; without it the footer is hidden. */
    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        // Clears a pending load-more. Before setup only the flags change, and setup starts the
        // footer hidden either way.
        loadingMore = false;
        if (footer != null) {
            footer.setEnabled(true);
            footer.setVisibility(enabled ? VISIBLE : GONE);
        }
    }

    /** Shows the footer row that loads the next page. */
    public void showLoadMore() {
        loadingMore = false;
        // Leaves the footer alone while load-more is disabled, so a list on its last page stays
        // without it.
        if (footer != null && loadMoreEnabled) {
            footer.setEnabled(true);
            footer.setVisibility(VISIBLE);
        }
    }

    /** The footer row, for the list's owner. */
    public View getLoadMoreView() {
        return footer;
    }

    public void onRefreshComplete() {
        // Ends either kind of request; the footer is enabled again, but its visibility stays as it
        // is.
        refreshing = false;
        loadingMore = false;
        if (header != null) {
            header.setVisibility(GONE);
        }
        if (footer != null) {
            footer.setEnabled(true);
        }
    }
}
