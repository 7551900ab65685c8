/*
 * Draws a row or column of clickable dot images and tracks which one is current. setDotCount
 * builds the dots from dotResId and the layout orientation, and the current dot is the only
 * disabled one. selectDot moves that mark. A tap on a dot selects it through selectDot and then
 * calls handleMessage(null) on listener, so a caller must read getCurrentIndex to learn which dot
 * was chosen.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebasic.R;

public class DotView extends LinearLayout implements View.OnClickListener {
    private ImageView[] dots;
    private int dotCount = 0;
    private int currentIndex;
    /**
     * Read only inside setDotCount, so setDotResId must be called before it; zero or a negative id
     * falls back to the bundled dot drawable.
     */
    private int dotResId;
    private Context context;
    public MessageHandler listener;

    public DotView(Context context) {
        super(context);
        this.context = context;
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }
    
    public final void setDotResId(int dotResId) {
    	this.dotResId = dotResId;
    }

    /**
     * A count of 0 or 1 adds no dots and leaves dotCount unchanged, so selectDot then ignores
     * every index.
     */
    public final void setDotCount(int count) {
        if (count > 1) {
            dotCount = count;
            for (int i = 0; i < dotCount; i++) {
                ImageView dot = new ImageView(context);
                if(dotResId > 0) {
                	dot.setImageResource(dotResId);
                } else {
                	dot.setImageResource(R.drawable.basic_dot_guide);
                }
                dot.setClickable(true);
                LayoutParams lp = new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                // Padding is in pixels: each dot gets 25 before it along the layout axis and the
                // last one also gets 25 after it, so the dots are evenly spaced with a margin at
                // both ends.
                if (getOrientation() == LinearLayout.VERTICAL) {
                    dot.setPadding(8, 25, 8, 0);
                    if (i == dotCount - 1) {
                        dot.setPadding(8, 25, 8, 25);
                    }
                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                } else {
                    dot.setPadding(25, 8, 0, 8);
                    if (i == dotCount - 1) {
                        dot.setPadding(25, 8, 25, 8);
                    }
                    lp.gravity = Gravity.CENTER_VERTICAL;
                }
                addView(dot, lp);
            }
            dots = new ImageView[dotCount];
            // Children are read back from index 0, so they match the new dots only while the
            // layout had no children before; the tag stores each dot's position for onClick.
            for (int i = 0; i < dotCount; i++) {
                dots[i] = (ImageView) getChildAt(i);
                dots[i].setEnabled(true);
                dots[i].setOnClickListener(this);
                dots[i].setTag(i);
            }

            // The first dot starts as current, which is shown by disabling it.
            currentIndex = 0;
            dots[currentIndex].setEnabled(false);
        }
    }

    public final void selectDot(int index) {
        // Out-of-range indexes and the current index are ignored; with 4 dots only 0 to 3 pass.
        if (index < 0 || index > dotCount - 1 || currentIndex == index) {
            return;
        }

        dots[currentIndex].setEnabled(true);
        dots[index].setEnabled(false);
        currentIndex = index;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer position stored in setDotCount.
        int index = (Integer) v.getTag();
        if (currentIndex == index) {
            return;
        }
        selectDot(index);
        if (null != listener) {
            listener.handleMessage(null);
        }
    }
}
