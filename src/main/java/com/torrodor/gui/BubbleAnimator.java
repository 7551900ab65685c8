/*
 * Launches a short-lived image in a RelativeLayout that flies from the bottom centre to a random
 * point on the top edge along a cubic Bézier curve while fading out, and then removes it. Callers
 * register drawables by key and set an icon size first. Each showBubble call builds a fresh
 * ImageView, a path animator driven by the inner evaluator and an alpha animator, and runs them
 * together for 3000 ms. The container, drawable map, icon size and Random are shared by every
 * bubble.
 */
package com.torrodor.gui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Random;

public final class BubbleAnimator {
	
	Context context;
    HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
    RelativeLayout container;

    int viewWidth;
    int viewHeight;
    int iconWidth;
    int iconHeight;
    private final Random random;

    public BubbleAnimator(Context context, RelativeLayout container) {
    	this.context = context;
        this.container = container;
        // The fixed seed makes every instance draw the same sequence of offsets and end points.
        this.random = new Random(5);
    }

    public final void setIconSize(int width, int height) {
    	iconHeight = height;
    	iconWidth = width;
    }
    
    public final void showBubble(String key) {
        // Container size is read again on each call, since it may change between bubbles.
        viewWidth = container.getWidth();
        viewHeight = container.getHeight();

        if (drawables == null || container == null) {
            return;
        }
        final ImageView bubble = new ImageView(context);
        // A key that is not in the map gives a null drawable, so the bubble shows nothing but
        // still animates and is removed.
        bubble.setImageDrawable(drawables.get(key));
        container.addView(bubble);
        // The cast relies on addView having attached RelativeLayout params. The rules park the
        // bubble at bottom centre until the first animation frame moves it.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubble.getLayoutParams();
        params.width = iconWidth;
        params.height = iconHeight;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);


        // The control points straddle the middle: point1 is two icon widths left of centre and up
        // to one icon height below the vertical midpoint, and point2 is two widths right and up to
        // one height above. For example, a 600x1000 container with 50x50 icons gives point1 (200,
        // 500..549) and point2 (400, 451..500). nextInt needs iconHeight > 0, so setIconSize must
        // be called first.
        final PointF point1 = new PointF(container.getWidth() / 2 - iconWidth * 2, container.getHeight() / 2
                + random.nextInt(iconHeight));
        final PointF point2 = new PointF(container.getWidth() / 2 + iconWidth * 2, container.getHeight() / 2
                - random.nextInt(iconHeight));
        // The start is bottom centre. The end has y 0 and an x in [iconWidth, width - iconWidth),
        // which is 50..549 with the numbers above, so width - 2 * iconWidth must be positive.
        ValueAnimator animator = ValueAnimator.ofObject(new BezierEvaluator(point1, point2), new PointF(
                container.getWidth() / 2, container.getHeight()), new PointF(random.nextInt(container.getWidth()
                - iconWidth * 2) + iconWidth, 0));

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                // The values are top-left coordinates, so the bubble's left and top edges follow
                // the curve.
                PointF pointF = (PointF) animation.getAnimatedValue();
                bubble.setX(pointF.x);
                bubble.setY(pointF.y);
            }
        });

        animator.setDuration(3000);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 2.0f, 0.0f);
        alphaAnimator.setDuration(3000);
        alphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animation) {
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                // The fade and the path share the 3000 ms duration, so the path is finished when
                // the view is removed here.
                container.removeView(bubble);
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
            }

            @Override
            public final void onAnimationRepeat(Animator animation) {
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator, alphaAnimator);
        set.start();

    }
    
    public final void setDrawables(HashMap<String, Drawable> drawables) {
    	this.drawables = drawables;
    }
    
    /**
     * Evaluates a cubic Bézier between the animator's start and end values, using the two control
     * points fixed at construction.
     */
    private final class BezierEvaluator implements TypeEvaluator {

        private PointF pointF1;
        private PointF pointF2;

        public BezierEvaluator(PointF pointF1, PointF pointF2) {
            this.pointF1 = pointF1;
            this.pointF2 = pointF2;
        }

        @Override
        public final Object evaluate(float time, Object startValue, Object endValue) {
            PointF point0 = (PointF) startValue;
            PointF point3 = (PointF) endValue;
            // t is the complementary weight, so time 0 returns point0 and time 1 returns point3.
            // For example, time 0.5 gives the four points weights 0.125, 0.375, 0.375 and 0.125.
            float t = 1.0f - time;
            PointF bezierPoint = new PointF();
            bezierPoint.x = t * t * t * point0.x + 3 * t * t * time * pointF1.x + 3 * t * time * time * pointF2.x + time
                    * time * time * point3.x;
            bezierPoint.y = t * t * t * point0.y + 3 * t * t * time * pointF1.y + 3 * t * time * time * pointF2.y + time
                    * time * time * point3.y;
            return bezierPoint;
        }
    }
}
