/*
 * Abstract base View that only forwards construction to View; the two-argument constructor passes
 * a default style attribute of 0, so subclasses inherit nothing else from it.
 */
package com.torrodor.camare;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseObjectTrackView extends View {
    public BaseObjectTrackView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseObjectTrackView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
