/*
 * Adds load-more to a SwipeRefreshLayout wrapping a GridViewWithHeaderAndFooter. The load-more
 * listener runs when the last item is visible and the last drag moved up at least the touch slop,
 * checked on finger release and on every scroll. While loading, pull-to-refresh is off and the
 * footer is shown. The caller must call setLoading(false) when the load ends, or no further
 * load-more fires. The grid must first be bound with setGridView or bindGridView, and scroll
 * events are passed on to the listener set with setScrollListener.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.galnovio.wonderfiebasic.R;

public class CustomGridRefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    private int touchSlop;
    /**
     * Raw screen Y of the last press and the latest move; down minus move is positive when the
     * finger moved up.
     */
    private int touchDownY, touchMoveY;

    private View footerView;
    private boolean loading = false;
    private boolean loadMoreEnabled = true;

    private GridViewWithHeaderAndFooter gridView;
    private OnLoadMoreListener loadMoreListener;
    private AbsListView.OnScrollListener scrollListener;

    public CustomGridRefreshLayout(Context context) {
        this(context, null);
    }

    public CustomGridRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorSchemeColors(Color.parseColor("#679c00"));

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();// 拿到用户滑动的最小距离

        footerView = LayoutInflater.from(context).inflate(R.layout.load_more_footer, null, false);
        footerView.setVisibility(View.GONE);
    }

    /**
     * E.g. adapter count 20, last visible position 19, press at y 800 and move to 760 with a slop
     * of 24: 800-760 = 40 >= 24, so it returns true.
     */
    private boolean shouldLoadMore() {
        boolean result = false;

        if (gridView != null && gridView.getAdapter() != null) {// 加载到最后一个item
            result = gridView.getLastVisiblePosition() == gridView.getAdapter().getCount() - 1;
        }
        if (result
                && !loading // 如果已经在loading,就不触发
                && touchDownY - touchMoveY >= touchSlop // 判断当前用户滑动距离是否满足loadmore
                && !isRefreshing()) { // 是否正在下拉刷新,如果正在下拉刷新,就不触发
            return true;
        }
        return false;
    }

    /**
     * loading is set before calling the listener, so scroll callbacks arriving during the load do
     * not trigger it again; without a listener nothing changes.
     */
    private void triggerLoadMore() {
        if (loadMoreListener != null) {
            setLoading(true);
            loadMoreListener.onLoadMore();
        }
    }

    public final void setScrollListener(AbsListView.OnScrollListener listener) {
        this.scrollListener = listener;
    }
    public final void setOnScrollListener(AbsListView.OnScrollListener listener) { setScrollListener(listener); }

    public final void setGridView(GridViewWithHeaderAndFooter gridView) {
        bindGridView(gridView, false);
    }

    /**
     * Takes over the grid's scroll listener, so outside code must use setScrollListener to observe
     * scrolling. With outerFooter true no footer is added, yet setLoading still toggles the
     * unattached footerView.
     */
    public final void bindGridView(GridViewWithHeaderAndFooter gridView, boolean outerFooter) {
        this.gridView = gridView;
        this.gridView.setOnScrollListener(this);
        if (!outerFooter) {
            this.gridView.addFooterView(footerView);
        }
    }
    public final void attachGridView(GridViewWithHeaderAndFooter gridView, boolean outerFooter) { bindGridView(gridView, outerFooter); }

    public final void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }
    public final void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) { setLoadMoreListener(loadMoreListener); }

    public final void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
    }
    public final void setHasMore(boolean enabled) { setLoadMoreEnabled(enabled); }
    /**
     * setLoading(false) later calls setEnabled(true), which turns pull-to-refresh back on even
     * after setPullEnabled(false).
     */
    public final void setPullEnabled(boolean enabled) { setEnabled(enabled); }

    public final void setLoading(boolean enabled) {
        if (enabled) {
            setEnabled(false); // disable pull down refresh functionality.
        } else {
            setEnabled(true); // enable pull down refresh functionality.
        }

        loading = enabled;

        if (loading) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);

            // Clearing the drag positions stops a stale upward drag from firing another load on
            // the next scroll.
            touchDownY = 0;
            touchMoveY = 0;
        }
    }
    public final void setLoadingMore(boolean enabled) { setLoading(enabled); }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With load-more off, touches are not tracked at all.
        if (!loadMoreEnabled) {
            return super.dispatchTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = (int) ev.getRawY();// 记录touchDownY
                touchMoveY = touchDownY;
                break;
            case MotionEvent.ACTION_UP:
                if (shouldLoadMore()) {
                    triggerLoadMore();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchMoveY = (int) ev.getRawY();// 这时候不断更新touchMoveY
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // Touch positions are not cleared on release, so a fling that reaches the end after the
        // finger lifts still counts the last drag.
        if (loadMoreEnabled && shouldLoadMore()) {
            triggerLoadMore();
        }
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scroll state changes are forwarded, as is onScroll.
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }
}
