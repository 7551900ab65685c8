/*
 * Shows one adapter item at a time as a full-size child and moves between items with horizontal
 * swipes. A data observer means every change to the adapter, page or data rebuilds the child
 * through showPage. showPage reuses the shown view as convertView and swaps children only when the
 * adapter returns a different view. Every touch is intercepted, so children never receive touches:
 * movement beyond the touch slop counts as a swipe, and any other gesture's up event is passed on
 * as a tap. A swipe past either end calls the edge listener instead of turning the page.
 */
package com.galnovio.wonderfie.view.filpview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.galnovio.wonderfie.view.PageViewListener;

/**
 * Page view that flips whole pages: a horizontal swipe shows the next or previous page of its
 * adapter, a tap is handed to the view listener. Swiping past the first or last page reports the
 * edge instead.
 */
public class FlipView extends FrameLayout {

    public interface FlipEdgeListener {
        void onEdgeReached(boolean isFirst);
    }

    public interface FlipPageChangeListener {
        void onPageChanged(int position);
    }

    /**
     * May be null; then showPage shows nothing and any swipe reports an edge.
     */
    private ListAdapter pageAdapter;
    private FlipEdgeListener edgeListener;
    private FlipPageChangeListener pageChangeListener;
    private PageViewListener viewListener;
    /**
     * Index of the shown item, kept within the adapter's count by setCurrentPage and showPage.
     */
    private int currentPage;
    /**
     * The child currently shown, given back to getView as convertView so the adapter can reuse it.
     */
    private View pageView;
    /**
     * Minimum horizontal travel, in pixels, before a gesture counts as a swipe.
     */
    private final int touchSlop;
    private float downX;
    /**
     * Set once a gesture passes the slop; on ACTION_UP it decides between a tap and a page turn.
     */
    private boolean swiping;

    /**
     * Any data change redraws the current page, clamping the page if the data shrank.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showPage();
        }
    };

    public FlipView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ListAdapter getPageAdapter() {
        return pageAdapter;
    }

    public void setPageAdapter(ListAdapter adapter) {
        if (pageAdapter != null) {
            // The old adapter must not keep calling this view's observer.
            pageAdapter.unregisterDataSetObserver(observer);
        }
        pageAdapter = adapter;
        // Dropped so a view made by the old adapter is never offered to the new one as
        // convertView.
        pageView = null;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        showPage();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int page) {
        int count = pageAdapter != null ? pageAdapter.getCount() : 0;
        // With 5 pages, 7 becomes 4 and -2 becomes 0; with no adapter or no items the page is only
        // raised to 0, so 3 stays 3 until data arrives.
        int target = Math.max(0, count > 0 ? Math.min(page, count - 1) : page);
        // The listener hears only real changes, and only after the new page is shown.
        boolean changed = target != currentPage;
        currentPage = target;
        showPage();
        if (changed && pageChangeListener != null) {
            pageChangeListener.onPageChanged(currentPage);
        }
    }

    public void setEdgeListener(FlipEdgeListener edgeListener) {
        this.edgeListener = edgeListener;
    }

    public void setPageChangeListener(FlipPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    public void setViewListener(PageViewListener viewListener) {
        this.viewListener = viewListener;
    }

    private void showPage() {
        if (pageAdapter == null || pageAdapter.getCount() == 0) {
            removeAllViews();
            pageView = null;
            return;
        }
        // If the data shrank, e.g. from 6 items to 3 while on page 5, the page becomes 2; this
        // path does not tell the page change listener.
        currentPage = Math.min(currentPage, pageAdapter.getCount() - 1);
        View view = pageAdapter.getView(currentPage, pageView, this);
        // An adapter that refilled the old view returns it unchanged, so the child stays and only
        // its content changes.
        if (view != pageView) {
            removeAllViews();
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            pageView = view;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every touch, including the first ACTION_DOWN, is taken from the children and handled in
        // onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            swiping = false;
            // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view.
            return true;
        case MotionEvent.ACTION_MOVE:
            // Only horizontal distance counts; once set, swiping stays set even if the finger
            // comes back.
            if (Math.abs(event.getX() - downX) > touchSlop) {
                swiping = true;
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (!swiping) {
                if (viewListener != null) {
                    // A gesture that never passed the slop is a tap; its up event goes to the view
                    // listener.
                    viewListener.onMotion(event);
                }
            } else {
                // A finger that ended left of where it went down shows the next page; one that
                // ended right shows the previous page.
                int target = currentPage + (event.getX() < downX ? 1 : -1);
                int count = pageAdapter != null ? pageAdapter.getCount() : 0;
                if (target < 0 || target >= count) {
                    if (edgeListener != null) {
                        // true before the first page (target -1), false past the last.
                        edgeListener.onEdgeReached(target < 0);
                    }
                } else {
                    setCurrentPage(target);
                }
            }
            swiping = false;
            return true;
        default:
            return true;
        }
    }
}
