/*
 * Abstract View that adds only two constructors, each passing its arguments straight to View.
 */
package com.torrodor.camare;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public abstract class TrackView extends View {
    public TrackView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
