/*
 * Lets a user drag marked children around inside a RelativeLayout using the support library's
 * ViewDragHelper. The layout hands every touch to the helper. The helper asks DragCallback whether
 * a child may be captured, how far it may move on each axis and where to clamp it. A child takes
 * part only when its tag is a DragTag, and that tag can turn off either axis. On release the child
 * stays where it was dropped, and the optional OnDragReleaseListener is told which view it was.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class DragRelativeLayout extends RelativeLayout {
    private ViewDragHelper.Callback dragCallback;
    private ViewDragHelper dragHelper;
    private OnDragReleaseListener releaseListener;

    public DragRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDragHelper();
    }

    public DragRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDragHelper();
    }

    public DragRelativeLayout(Context context) {
        super(context);
        initDragHelper();
    }

    private void initDragHelper() {
        dragCallback = new DragCallback();
        // A sensitivity of 1.0 keeps the helper's normal touch-slop scale.
        dragHelper = ViewDragHelper.create(this, 1.0F, dragCallback);
    }

    public final void setReleaseListener(OnDragReleaseListener releaseListener) {
        this.releaseListener = releaseListener;
    }

    /**
     * Returns true once the helper detects a drag on a capturable child, which takes the rest of
     * that gesture away from the child.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    /**
     * Always returns true so this layout keeps receiving the move and up events the helper needs
     * to track a drag.
     */
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    private final class DragCallback extends ViewDragHelper.Callback {
        public final int clampViewPositionHorizontal(View view, int left, int dx) {
            final Object tag = view.getTag();
            if (null != tag && tag instanceof DragTag) {
                DragTag dragTag = (DragTag) tag;
                if (!dragTag.horizontalDrag) {
                    // keep the current position when horizontal dragging is disabled
                    return left - dx;
                }
            }

            // The right bound reuses the left padding. For a 500-wide layout, a 100-wide view and
            // paddingLeft 10, the result stays between 10 and 390. Math.min runs last, so if the
            // view is wider than the space, the right bound wins.
            final int leftBound = getPaddingLeft();
            final int rightBound = getWidth() - view.getWidth() - leftBound;
            return Math.min(Math.max(left, leftBound), rightBound);
        }

        public final int clampViewPositionVertical(View view, int top, int dy) {
            final Object tag = view.getTag();
            if (null != tag && tag instanceof DragTag) {
                DragTag dragTag = (DragTag) tag;
                if (!dragTag.verticalDrag) {
                    // keep the current position when vertical dragging is disabled
                    return top - dy;
                }
            }

            // Same clamp as the horizontal case, with paddingTop used at both ends.
            final int topBound = getPaddingTop();
            final int bottomBound = getHeight() - view.getHeight() - topBound;
            return Math.min(Math.max(top, topBound), bottomBound);
        }

        /**
         * A nonzero range tells the helper this axis counts when checking touch slop; children
         * without a DragTag, or with this axis off, report 0.
         */
        public final int getViewHorizontalDragRange(View view) {
            final Object tag = view.getTag();
            if (null != tag && tag instanceof DragTag) {
                DragTag dragTag = (DragTag) tag;
                return dragTag.horizontalDrag ? DragRelativeLayout.this
                        .getMeasuredWidth() - view.getMeasuredWidth() : 0;
            }
            return 0;
        }

        public final int getViewVerticalDragRange(View view) {
            final Object tag = view.getTag();
            if (null != tag && tag instanceof DragTag) {
                DragTag dragTag = (DragTag) tag;
                return dragTag.verticalDrag ? DragRelativeLayout.this
                        .getMeasuredHeight() - view.getMeasuredHeight() : 0;
            }
            return 0;
        }

        /**
         * No settle animation is started here, so the child stays exactly where it was released.
         */
        public final void onViewReleased(View releasedChild, float xvel,
                float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);

            if (null != releaseListener) {
                releaseListener.onReleased(releasedChild);
            }
        }

        /**
         * Only children whose tag is a DragTag allowing at least one axis can be picked up; all
         * others keep their own touch handling.
         */
        public final boolean tryCaptureView(View view, int pointerId) {
            final Object tag = view.getTag();
            if (null != tag && tag instanceof DragTag) {
                DragTag dragTag = (DragTag) tag;
                return dragTag.horizontalDrag || dragTag.verticalDrag;
            }
            return false;
        }

        private DragCallback() {
        }
    }

    /**
     * Set as a child's tag to make the child draggable. The fields are package-private and start
     * true, so a tag created outside this package allows both axes.
     */
    public static final class DragTag {
        boolean horizontalDrag = true;
        boolean verticalDrag = true;
    }

    public interface OnDragReleaseListener {
        void onReleased(View view);
    }
}
