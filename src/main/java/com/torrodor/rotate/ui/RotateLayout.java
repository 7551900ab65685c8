package com.torrodor.rotate.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one child and turns it by a multiple of 90 degrees, against the device rotation, so the
 * child stays upright for the user. At 90 and 270 the child gets this layout's height as its width
 * and its width as its height. Touches follow the turned child (View rotation).
 */
public class RotateLayout extends ViewGroup {
    private int angle;

    public RotateLayout(Context context) {
        super(context);
    }

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns the child for a device rotation of the given degrees (rounded to 0, 90, 180, 270). */
    public void setAngle(int degrees) {
        // For example, -90 becomes -90 % 360 + 360 = 270, 135 rounds to 180, 45 rounds half up to
        // 90, and -45 rounds to 0.
        int normalized = ((Math.round(degrees / 90f) * 90) % 360 + 360) % 360;
        // An unchanged quarter turn skips the relayout.
        if (normalized != angle) {
            angle = normalized;
            requestLayout();
        }
    }

    public int getAngle() {
        return angle;
    }

    private boolean sideways() {
        return angle == 90 || angle == 270;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the first child is measured and laid out; any others are ignored.
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (sideways()) {
            // Sideways, the specs are swapped, so the child is measured against this layout's
            // height as its width.
            measureChild(child, heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(resolveSize(child.getMeasuredHeight(), widthMeasureSpec),
                    resolveSize(child.getMeasuredWidth(), heightMeasureSpec));
        } else {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(resolveSize(child.getMeasuredWidth(), widthMeasureSpec),
                    resolveSize(child.getMeasuredHeight(), heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }
        View child = getChildAt(0);
        int width = r - l;
        int height = b - t;
        // The child is laid out centred with its own (possibly swapped) size and turned about its
        // centre, which then covers this layout exactly.
        int childWidth = sideways() ? height : width;
        int childHeight = sideways() ? width : height;
        // For example, a 1920x1080 layout at 90 gives a 1080x1920 child at left 420 and top -420,
        // so its centre is (960, 540), the layout's centre.
        int left = (width - childWidth) / 2;
        int top = (height - childHeight) / 2;
        child.layout(left, top, left + childWidth, top + childHeight);
        child.setPivotX(childWidth / 2f);
        child.setPivotY(childHeight / 2f);
        // Negative, to undo the device rotation.
        child.setRotation(-angle);
    }
}
