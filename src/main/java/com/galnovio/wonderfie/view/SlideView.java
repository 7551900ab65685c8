/*
 * Stacks a back view and a front view in a frame layout and slides them vertically, either under
 * the user's finger or by a timed animation. currentOffset is the shared state: onLayout,
 * dispatchDraw, both touch handlers and SlideAnimation all read or write it, and the front view's
 * top sits at getHeight() minus it. While a drag or animation runs, dragState leaves IDLE and
 * captureViews copies both children into bitmaps, which dispatchDraw paints at the moving offsets.
 * When the motion ends, the state returns to IDLE and a new layout moves the real children.
 * Nothing slides until both children are set and a layout has run with them.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class SlideView extends FrameLayout {
    // Represent the three possible states the SlideView can be in
    public static final class DragState {
        /**
         * dragState holds one of these. Any value other than IDLE makes dispatchDraw paint the
         * cached bitmaps instead of the children, and ANIMATING also makes both touch handlers
         * pass events through untouched.
         */
        public static final int ANIMATING = 1;
        public static final int DRAGGING = 2;
        public static final int IDLE = 3;
        
        protected DragState() {}
    }
    
    /**
     * Drives currentOffset from start to end at constant speed. It changes no Transformation; each
     * frame it only writes the offset and asks for a redraw, so the visible motion comes from
     * dispatchDraw.
     */
    private final class SlideAnimation extends Animation {
        private float startOffset;
        private float endOffset;
        
        public SlideAnimation(float start, float end) {
            startOffset = start;
            endOffset = end;
            // Linear timing keeps the speed constant, so the duration below is the distance
            // divided by 2.4: for example, 480 px takes 200 ms, and equal start and end give a
            // zero duration.
            setInterpolator(new LinearInterpolator());
            
            // Move at 2.4 px/ms
            setDuration((long) (Math.abs(end - start) / 2.4f));
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            
            // interpolatedTime runs from 0 to 1, so going from 600 to 100 at time 0.5 gives (100 -
            // 600) * 0.5 + 600 = 350; the cast drops any fraction.
            float offset = ((endOffset - startOffset) * interpolatedTime) + startOffset;
            currentOffset = (int) offset;
            postInvalidate();
        }
    }
    
    /**
     * Called when the slider comes to rest at CLOSED, either after an animation or when a drag is
     * released exactly at bottomOffset.
     */
    public interface SlideListener {
        public void onSlideClosed();
    }
    
    // Represent the three possible slide positions
    public static final class SlidePosition {
        /**
         * Each position has a resting offset: OPEN rests at topOffset, CLOSED at bottomOffset and
         * HIDDEN at 0, so HIDDEN puts the front view's top at the bottom edge of this view.
         */
        public static final int OPEN = 1;
        public static final int CLOSED = 2;
        public static final int HIDDEN = 3;
        
        protected SlidePosition() {}
    }
    /**
     * Offset for OPEN, and also the highest the back view ever rises: the back view's bottom edge
     * is kept at getHeight() minus the smaller of currentOffset and this value.
     */
    private int topOffset;
    
    /**
     * -1 means unset. The first layout with both children replaces it with the front view's
     * measured height, or with this view's height if the front view has no height yet. Drags clamp
     * currentOffset to at most this value.
     */
    private int bottomOffset;
    
    /**
     * Distance in pixels from this view's bottom edge up to the front view's top edge; for
     * example, height 800 and offset 300 place the front view's top at y = 500.
     */
    private int currentOffset;
    
    /**
     * This stores the ultimate destination of the slider, not where it currently
     * is in the midst of an animation
     */
    private int position;
    private int dragState;
    private SlideListener onCloseListener;
    private View backView;
    private View frontView;
    /**
     * True until a layout runs with both children set. Until then slideTo only records the
     * position, and the first layout places the children there without animating.
     */
    private boolean firstLayout;
    private boolean slideEnabled;
    /**
     * Twice the platform slop, set in init; this is the vertical distance a touch on the front
     * view must travel before it becomes a drag.
     */
    private int touchSlop;
    private VelocityTracker velocityTracker;
    /**
     * Y of the previous event in a drag; each move shifts currentOffset by the difference.
     */
    private float lastY;
    private Paint paint;
    /**
     * Snapshots of the children drawn by captureViews and painted by dispatchDraw while the view
     * is not IDLE; null when none are held.
     */
    private Bitmap frontBitmap;
    
    private Canvas frontCanvas;
    
    private Bitmap backBitmap;
    
    private Canvas backCanvas;
    
    /**
     * All three constructors set the same starting state: target OPEN, IDLE, top and current
     * offsets 0 and bottomOffset unset.
     */
    public SlideView(Context context) {
        super(context);
        position = SlidePosition.OPEN;
        dragState = DragState.IDLE;
        firstLayout = true;
        topOffset = 0;
        bottomOffset = -1;
        currentOffset = 0;
        slideEnabled = true;
        touchSlop = 0;
        init();
    }
    
    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        position = SlidePosition.OPEN;
        dragState = DragState.IDLE;
        firstLayout = true;
        topOffset = 0;
        bottomOffset = -1;
        currentOffset = 0;
        slideEnabled = true;
        touchSlop = 0;
        init();
    }
    
    public SlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        position = SlidePosition.OPEN;
        dragState = DragState.IDLE;
        firstLayout = true;
        topOffset = 0;
        bottomOffset = -1;
        currentOffset = 0;
        slideEnabled = true;
        touchSlop = 0;
        init();
    }
    
    /**
     * The paint filters and dithers the moving bitmaps. Doubling the platform touch slop lets
     * small vertical jitter on the front view stay a tap or a child's gesture.
     */
    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG |
                              Paint.FILTER_BITMAP_FLAG |
                              Paint.DITHER_FLAG);
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop() * 2;
    }
    
    /**
     * Force the incoming foreground and background views to cache Bitmap
     * representations of themselves that can then be drawn onto the canvas
     * directly.
     */
    private void captureViews() {
        // Canvases are created once and reused by pointing them at new bitmaps.
        if (backCanvas == null || frontCanvas == null) {
            backCanvas = new Canvas();
            frontCanvas = new Canvas();
        }
        
        // Bitmaps take each child's current size and are only reallocated after recycleBitmaps has
        // nulled them. Bitmap.createBitmap throws for a zero width or height, so both children
        // must already have been laid out.
        if (backBitmap == null || frontBitmap == null) {
            backBitmap = Bitmap.createBitmap(backView.getWidth(), backView.getHeight(),
                                             Bitmap.Config.ARGB_8888);
            backCanvas.setBitmap(backBitmap);
            
            frontBitmap = Bitmap.createBitmap(frontView.getWidth(), frontView.getHeight(),
                                              Bitmap.Config.ARGB_8888);
            frontCanvas.setBitmap(frontBitmap);
        } else {
            // Clear after every draw if we can to avoid allocating
            // memory every time SlideView is drawn.
            
            backCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            frontCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        }
        
        // save and restoreToCount keep the scroll translation from carrying over into the next
        // capture on the same canvas.
        int backSave = backCanvas.save();
        backCanvas.translate(backView.getScrollX(), backView.getScrollY());
        backView.draw(backCanvas);
        backCanvas.restoreToCount(backSave);
        
        int frontSave = frontCanvas.save();
        frontCanvas.translate(frontView.getScrollX(), frontView.getScrollY());
        frontView.draw(frontCanvas);
        frontCanvas.restoreToCount(frontSave);
    }
    
    /**
     * Frees both snapshots when a drag ends at rest, so no memory is held while idle; nulling them
     * makes the next captureViews allocate fresh ones.
     */
    private void recycleBitmaps() {
        if (backBitmap != null && !backBitmap.isRecycled()) {
            backBitmap.recycle();
            backBitmap = null;
        }
        
        if (frontBitmap != null && !frontBitmap.isRecycled()) {
            frontBitmap.recycle();
            frontBitmap = null;
        }
    }
    
    public int getPosition() {
        return position;
    }
    
    /**
     * Takes effect at the next slide or first layout; currentOffset is not moved here.
     */
    public void setTopOffset(int offset) {
        topOffset = offset;
    }
    
    public void setBackView(View view) {
        backView = view;
    }
    
    public void setOnCloseListener(SlideListener listener) {
        onCloseListener = listener;
    }
    
    public void setSlideEnabled(boolean enabled) {
        slideEnabled = enabled;
    }
    
    /**
     * A value other than -1 set before the first layout stops onLayout from deriving this offset
     * from the front view.
     */
    public void setBottomOffset(int offset) {
        bottomOffset = offset;
    }
    
    /**
     * Installs a click listener on the front view that toggles between OPEN and CLOSED; a HIDDEN
     * slider ignores clicks. This replaces any click listener the view already had.
     */
    public void setFrontView(View view) {
        frontView = view;
        
        if (frontView != null) {
            frontView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSlideEnabled()) {
                        if (getPosition() == SlidePosition.CLOSED) {
                            slideTo(SlidePosition.OPEN);
                        } else if (getPosition() == SlidePosition.OPEN) {
                            slideTo(SlidePosition.CLOSED);
                        }
                    }
                }
            });
        }
    }
    
    public boolean isSlideEnabled() {
        return slideEnabled;
    }
    
    /**
     * Ignored when the target equals the current target or while a drag or animation runs. Before
     * the first layout it only stores the target. Afterwards it captures the children and animates
     * from wherever currentOffset is. An unknown value keeps topOffset as the destination.
     */
    public void slideTo(int position) {
        if (position != this.position && dragState == DragState.IDLE) {
            this.position = position;
            
            if (!firstLayout) {
                int offset = topOffset;
                switch (this.position) {
                case SlidePosition.OPEN:
                    offset = topOffset;
                    break;
                case SlidePosition.CLOSED:
                    offset = bottomOffset;
                    break;
                case SlidePosition.HIDDEN:
                    offset = 0;
                    break;
                }
                
                // The state changes before captureViews and the animation start, so dispatchDraw
                // paints the bitmaps from the first frame and touches are ignored until the
                // animation ends.
                dragState = DragState.ANIMATING;
                captureViews();
                
                SlideAnimation animation = new SlideAnimation(currentOffset, offset);
                animation.setAnimationListener(animationListener);
                startAnimation(animation);
            }
        }
    }
    
    /**
     * Draws the children normally when idle or when any child or snapshot is missing. Otherwise it
     * paints the two snapshots at positions derived from currentOffset, matching where onLayout
     * would place the children.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (backView == null || frontView == null ||
                backCanvas == null || backBitmap == null ||
                frontCanvas == null || frontBitmap == null ||
                dragState == DragState.IDLE) {
            super.dispatchDraw(canvas);
        } else {
            // On API 11 and later, a snapshot is refreshed only when a child reports that it needs
            // redrawing. Older releases lack isDirty, so every fifth draw recaptures instead; the
            // byte counter wraps, and the modulo test also matches negative multiples of five.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (backView.isDirty() || frontView.isDirty()) {
                    captureViews();
                }
            } else {
                frameCounter++;
                if (frameCounter % 5 == 0) {
                    captureViews();
                }
            }
            
            int height = getHeight();
            int bvHeight = backView.getMeasuredHeight();
            
            // The back view follows the front view only below topOffset: with topOffset 100,
            // currentOffset 40 gives 40, while 300 gives 100. With height 800 and back height 500,
            // the back bitmap's top is then 800 - 100 - 500 = 200.
            int backOffset = currentOffset > topOffset ? topOffset : currentOffset;
            
            // First draw the background view
            canvas.drawBitmap(backBitmap, 0, height - backOffset - bvHeight, paint);
            
            // Then the foreground view
            canvas.drawBitmap(frontBitmap, 0, height - currentOffset, paint);
        }
    }
    
    // A touch that starts on the front view and moves vertically past the touch
    // slop turns into a drag; the children then get a cancel event.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A slider that is disabled, hidden, animating or without a front view leaves every event
        // to the normal dispatch.
        if (!slideEnabled || position == SlidePosition.HIDDEN
                || dragState == DragState.ANIMATING || frontView == null) {
            return super.dispatchTouchEvent(ev);
        }
        
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        
        float x = ev.getX();
        float y = ev.getY();
        
        // downPoint holds the latest ACTION_DOWN, so this distance is measured from the start of
        // the current gesture.
        float dY = Math.abs(y - downPoint.y);
        
        boolean result = true;
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            if (dragState == DragState.DRAGGING) {
                onTouchEvent(ev);
                result = true;
            } else if (touchStartedOnFront && dY > touchSlop) {
                // The children get a copy marked ACTION_CANCEL, so any press or scroll they began
                // ends before this view takes over the gesture.
                MotionEvent event = MotionEvent.obtain(ev);
                event.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(event);
                result = true;
                
                dragState = DragState.DRAGGING;
                // Snapshots are taken before the first offset change, so dispatchDraw has
                // something to paint on the next frame.
                captureViews();
                onTouchEvent(ev);
            } else {
                result = super.dispatchTouchEvent(ev);
            }
            break;
        case MotionEvent.ACTION_DOWN:
            downPoint.x = x;
            downPoint.y = y;
            activePointerId =  ev.getPointerId(0);
            
            int pX = (int) x;
            int pY = (int) y;
            // The test runs in screen coordinates: the event's local point is shifted by this
            // view's screen origin and checked against the front view's on-screen rectangle, with
            // the right and bottom edges excluded.
            if (frontView != null) {
                int[] fLoc = new int[2];
                frontView.getLocationOnScreen(fLoc);
                int[] loc = new int[2];
                getLocationOnScreen(loc);
                
                int pointerX = pX + loc[0];
                int pointerY = pY + loc[1];
                boolean itemPressed = (pointerX >= fLoc[0]) && (pointerX < fLoc[0] + frontView.getWidth())
                        && (pointerY >= fLoc[1]) && (pointerY < fLoc[1] + frontView.getHeight());
                
                touchStartedOnFront = itemPressed;
            } else {
                touchStartedOnFront = false;
            }
            
            downTime = System.currentTimeMillis();
            
            // The down event goes both to onTouchEvent, which resets the velocity tracker and
            // lastY for a possible drag, and to the children, which may handle it as a tap.
            onTouchEvent(ev);
            result = super.dispatchTouchEvent(ev);
            break;
        // A second finger lifted during a drag is swallowed, and result stays true.
        case MotionEvent.ACTION_POINTER_UP:
            if (dragState != DragState.DRAGGING) {
                result = super.dispatchTouchEvent(ev);
            }
            break;
        // Up and cancel land here. Once dragging, onTouchEvent settles or animates the slider and
        // the children never see the release.
        default:
            if (dragState != DragState.DRAGGING) {
                result = super.dispatchTouchEvent(ev);
            } else {
                onTouchEvent(ev);
            }
            break;
        }
        
        return result;
    }
    
    /**
     * Lays the children out at currentOffset. Only the first pass with both children resolves
     * bottomOffset and sets currentOffset from the target position; later passes keep whatever
     * offset a drag or animation left.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (backView == null || frontView == null) {
            super.onLayout(changed, l, t, r, b);
        } else {
            if (firstLayout) {
                if (bottomOffset == -1) {
                    // getHeight is zero until the front view has been laid out once; in that case
                    // this view's full height is used.
                    if (frontView.getHeight() > 0) {
                        bottomOffset = frontView.getMeasuredHeight();
                    } else {
                        bottomOffset = getHeight();
                    }
                }
                
                switch (position) {
                case SlidePosition.OPEN:
                    currentOffset = topOffset;
                    break;
                case SlidePosition.CLOSED:
                    currentOffset = bottomOffset;
                    break;
                case SlidePosition.HIDDEN:
                    currentOffset = 0;
                    break;
                default:
                    currentOffset = 0;
                    break;
                }
            }
            
            int width = getWidth();
            int height = getHeight();
            
            int backHeight = backView.getMeasuredHeight();
            
            // Get views ready
            
            // Back view first
            int backOffset = currentOffset > topOffset ? topOffset : currentOffset;
            // For example, height 800, back height 500 and backOffset 100 give the back view the
            // vertical span 200 to 700.
            backView.layout(0, height - backOffset - backHeight, width, height - backOffset);
            
            // Next the foreground view
            int oHeight = frontView.getMeasuredHeight();
            // The front view's top is at height - currentOffset, so with currentOffset 0 it starts
            // at the bottom edge, out of sight.
            frontView.layout(0, 
                             height - currentOffset, 
                             width, 
                             oHeight + height - currentOffset);
            
            firstLayout = false;
            invalidate();
        }
    }
    
    // Touch-down state used by dispatchTouchEvent
    private PointF downPoint = new PointF();
    private int activePointerId = -1;
    private boolean touchStartedOnFront = false;
    private long downTime = 0;
    
    /**
     * Moves currentOffset with the finger and, on release, settles the slider. It returns true
     * whenever sliding applies, so this view keeps receiving the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slideEnabled || position == SlidePosition.HIDDEN
                || dragState == DragState.ANIMATING || frontView == null) {
            return super.onTouchEvent(ev);
        }
        
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        
        // The tracker is created or cleared only on ACTION_DOWN; later events use it without a
        // check.
        if (action == MotionEvent.ACTION_DOWN) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            } else {
                velocityTracker.clear();
            }
        }
        
        velocityTracker.addMovement(ev);
        
        float y = ev.getY();
        
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            lastY = y;
            break;
        case MotionEvent.ACTION_MOVE:
            if (dragState == DragState.DRAGGING) {
                // Moving the finger up raises the front view: y dropping from 500 to 470 adds 30
                // to currentOffset, and the result is then clamped to the range topOffset to
                // bottomOffset.
                float diff = lastY - y;
                currentOffset = (int) (currentOffset + diff);
                
                if (currentOffset < topOffset) {
                    currentOffset = topOffset;
                } else if (currentOffset > bottomOffset) {
                    currentOffset = bottomOffset;
                }
                
                lastY = y;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // A release exactly at either end needs no animation. The state returns to IDLE, the
            // snapshots are freed and a layout moves the real children. Only the bottomOffset end
            // notifies the listener.
            if (currentOffset == topOffset) {
                dragState = DragState.IDLE;
                position = SlidePosition.OPEN;
                recycleBitmaps();
                requestLayout();
                
                if (onCloseListener != null) {
                }
            } else if (currentOffset == bottomOffset) {
                dragState = DragState.IDLE;
                position = SlidePosition.CLOSED;
                recycleBitmaps();
                requestLayout();
                
                if (onCloseListener != null) {
                    onCloseListener.onSlideClosed();
                }
            } else {
                // ANIMATING is set before the animation starts, so further touches pass straight
                // through.
                dragState = DragState.ANIMATING;
                
                // Calculate velocity so we can determine the SlidePosition we
                // should anim to
                float velocityY = 0;
                if (velocityTracker != null) {
                    // Velocity is in pixels per second; a positive value means the finger moved
                    // down.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocityY = velocityTracker.getYVelocity();
                }
                
                int endOffset;
                // A fast downward fling (over 1000 px/s) goes to OPEN, and a fast upward one goes
                // to CLOSED; slower releases pick a position by where the slider is.
                if (velocityY > 1000) {
                    position = SlidePosition.OPEN;
                    endOffset = topOffset;
                } else if (velocityY < -1000) {
                    position = SlidePosition.CLOSED;
                    endOffset = bottomOffset;
                }
                else {
                    // For example, height 800 and topOffset 100 give a threshold of 450, so a
                    // release at 500 goes to CLOSED and one at 450 goes to OPEN.
                    int threshold = (getHeight() + topOffset) / 2;
                    
                    if (currentOffset > threshold) {
                        position = SlidePosition.CLOSED;
                        endOffset = bottomOffset;
                    } else {
                        position = SlidePosition.OPEN;
                        endOffset = topOffset;
                    }
                }
                
                SlideAnimation animation = new SlideAnimation(currentOffset, endOffset);
                animation.setAnimationListener(animationListener);
                startAnimation(animation);
            }
            break;
        }
        
        invalidate();
        
        return true;
    }
    
    /**
     * Shared by slideTo and the release path. When an animation ends, the layout is redone at the
     * final currentOffset. dragState stays ANIMATING until the posted runnable runs, so until then
     * dispatchDraw keeps painting the snapshots and touches are ignored. The snapshots are not
     * recycled here, so the next capture reuses them.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        
        @Override
        public void onAnimationEnd(Animation animation) {
            requestLayout();
            SlideView.this.post(new Runnable() {
                @Override
                public void run() {
                    dragState = DragState.IDLE;
                    
                    requestLayout();
                }
            });
            
            // Only arrival at CLOSED is reported; an animation ending at OPEN or HIDDEN calls
            // nothing.
            if (onCloseListener != null) {
                if (SlideView.this.position == SlidePosition.CLOSED) {
                    onCloseListener.onSlideClosed();
                }
            }
        }
    };
    
    /** 
     * Counts draws on older platforms, where the views are recaptured every
     * fifth frame.
     */
    private byte frameCounter = 0;
}
