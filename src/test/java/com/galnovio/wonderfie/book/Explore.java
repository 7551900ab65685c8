package com.galnovio.wonderfie.book;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.galnovio.wonderfie.book.object.Book;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the explore and profile tests share: finding views and albums, and the user's gestures. */
final class Explore {
    private Explore() {
    }

    /** The first view showing this text, under root. */
    static View withText(View root, String text) {
        // Searches depth-first in child order and needs an exact match of the whole text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The album numbers a grid shows, in order. */
    static List<String> albums(GridView grid) {
        List<String> nbrs = new ArrayList<String>();
        // A grid with no adapter yet gives an empty list.
        if (grid.getAdapter() != null) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                Object item = grid.getAdapter().getItem(i);
                // Cells that are not Book are left out, so the list can be shorter than the
                // adapter.
                if (item instanceof Book) {
                    nbrs.add(((Book) item).getAlbumNbr());
                }
            }
        }
        return nbrs;
    }

    /** Scrolled to the end of the grid, the user drags up for more. */
    static void dragForMore(View refreshLayout, GridView grid) throws InterruptedException {
        // Assumes the adapter is not empty; with none, this would select position -1.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        com.galnovio.wonderfie.TestSupport.run(100);
        long t = SystemClock.uptimeMillis();
        // Drags from y 400 to y 300, 100 px upward over 100 ms, in the layout's own coordinates at
        // its horizontal centre.
        float x = refreshLayout.getWidth() / 2f;
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 400, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 300, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 300, 0));
    }

    /** The user pulls the list down: the spinner shows and the layout's refresh listener runs. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // setRefreshing(true) alone does not call the refresh listener, so the private mListener
        // field is read by reflection. This breaks if the support library renames the field.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }
}
