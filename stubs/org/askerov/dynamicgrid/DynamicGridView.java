package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * Stand-in for the grid of a fork of DynamicGrid (org.askerov.dynamicgrid), which is not served on
 * Maven Central. In edit mode (a(position) starts it, a() stops it, b() tells it) a cell dragged
 * onto another moves there, and a cell tapped in place is deleted: its delete listener hears the
 * position.
 */
public class DynamicGridView extends GridView {
    /** Told of a cell to delete. */
    public interface b {
        void a(int position);
    }

    /** Told when a drag ends. */
    public interface e {
    }

    private boolean editMode;
    private b deleteListener;
    private e dropListener;
    private int downPosition = INVALID_POSITION;
    /** The touch that started edit mode is still down: lifting it in place deletes nothing. */
    private boolean fromLongPress;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(b listener) {
        this.deleteListener = listener;
    }

    public void a(e listener) {
        // Kept but never told in this stub, while the library's grid tells its drop listener when
        // a drag ends.
        this.dropListener = listener;
    }

    /** Starts edit mode on the cell pressed. */
    public void a(int position) {
        editMode = true;
        downPosition = position;
        fromLongPress = true;
    }

    /** Stops edit mode. */
    public void a() {
        editMode = false;
        downPosition = INVALID_POSITION;
    }

    public boolean b() {
        return editMode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!editMode) {
            return super.onTouchEvent(ev);
        }
        // No cell follows the finger while it moves here; the library drags the cell's image and
        // shifts the others under it.
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPosition = position;
                fromLongPress = false;
                return true;
            case MotionEvent.ACTION_UP:
                int from = downPosition;
                boolean held = fromLongPress;
                downPosition = INVALID_POSITION;
                fromLongPress = false;
                if (from == INVALID_POSITION || position == INVALID_POSITION) {
                    return true;
                }
                if (from == position) {
                    if (held) return true;
                    if (deleteListener != null) deleteListener.a(position);
                } else if (getAdapter() instanceof org.askerov.dynamicgrid.b) {
                    ((org.askerov.dynamicgrid.b) getAdapter()).reorder(from, position);
                }
                return true;
            default:
                return true;
        }
    }
}
