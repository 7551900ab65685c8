/*
 * A ListView variant of the same load-more layout: on the first layout whose first child is a
 * ListView, it takes that list and becomes its scroll listener. Loading adds the footer to the
 * list and finishing removes it, rather than toggling visibility, and pull-to-refresh is off
 * meanwhile. Scroll events are not passed on to anyone else.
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
import android.widget.ListView;

import com.galnovio.wonderfiebasic.R;

public class CustomRefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    private int touchSlop;
    private int touchDownY, touchMoveY;

    private View footerView;
    private boolean loading = false;
    private boolean loadMoreEnabled = true;

    private ListView listView;
    private OnLoadMoreListener loadMoreListener;

    public CustomRefreshLayout(Context context) {
        this(context, null);
    }

    public CustomRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorSchemeColors(Color.parseColor("#679c00"));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();// 拿到用户滑动的最小距离

        // Kept detached until setLoading(true) adds it to the list.
        footerView = LayoutInflater.from(context).inflate(R.layout.load_more_footer, null, false);
    }

    private boolean shouldLoadMore() {
        boolean result = false;

        // Before a ListView child is found, listView is null, so this stays false and load-more
        // never fires.
        if (listView != null && listView.getAdapter() != null) {// 加载到最后一个item
            result = listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1;
        }
        if (result
                && !loading // 如果已经在loading,就不触发
                && touchDownY - touchMoveY >= touchSlop // 判断当前用户滑动距离是否满足loadmore
                && !isRefreshing()) { // 是否正在下拉刷新,如果正在下拉刷新,就不触发
            return true;
        }
        return false;
    }

    private void triggerLoadMore() {
        if (loadMoreListener != null) {
            setLoading(true);
            loadMoreListener.onLoadMore();
        }
    }

    public final void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }
    public final void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) { setLoadMoreListener(loadMoreListener); }

    public final void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
    }
    public final void setHasMore(boolean enabled) { setLoadMoreEnabled(enabled); }

    /**
     * If no list has been found yet, the flag and refresh lock still change but no footer is
     * added.
     */
    public final void setLoading(boolean enabled) {
        if (enabled) {
            setEnabled(false); // disable pull down refresh functionality.
        } else {
            setEnabled(true); // enable pull down refresh functionality.
        }

        loading = enabled;

        if (loading) {
            if (listView != null) {
                listView.addFooterView(footerView);
            }
        } else {
            // Any exception from removing the footer is ignored, so finishing a load always
            // reaches the reset below.
            try {
                if (listView != null) {
                    listView.removeFooterView(footerView);
                }
            } catch (Exception e) {
            }
            // Clearing the drag positions keeps a stale upward drag from starting another load on
            // the next scroll.
            touchDownY = 0;
            touchMoveY = 0;
        }
    }
    public final void setLoadingMore(boolean enabled) { setLoading(enabled); }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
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

    /**
     * The search runs after every layout until a list is found; a first child of another type
     * leaves listView null. Setting this as the list's scroll listener replaces any listener the
     * caller set on it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (listView == null && getChildCount() > 0) {
            View firstChild = getChildAt(0);
            if (firstChild instanceof ListView) {
                listView = (ListView) firstChild;
                listView.setOnScrollListener(this);
            }
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // As in the grid version, positions survive the finger lifting, so a fling reaching the
        // end can trigger the load.
        if (loadMoreEnabled && shouldLoadMore()) {
            triggerLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
