/*
 * Draws a check box as a horizontal switch built from five bitmap resources, with a thumb the user
 * can tap or drag. The thumb's center, thumbPosition, lies between onPosition at the left end
 * (checked) and offPosition at the right end (unchecked). On release, touch handling either posts
 * a click or calls animateTo, which steps the thumb every 16 ms through MessageHandler until it
 * reaches an end and then sets the checked state 10 ms later. It overrides isChecked, setChecked
 * and the listener setter to keep its own flag and listener.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galnovio.wonderfiebasic.R;

/**
 * A check box drawn as a sliding switch from bitmap resources.
 */
public class SwitchButton extends CheckBox  {
    /**
     * Moves animPosition by one 16 ms step at animVelocity, stops at whichever end it reaches, and
     * schedules itself again; once stopped, the extra scheduled run does nothing. For example, 700
     * px/s gives 700 * 16 / 1000 = 11.2 px per step.
     */
    private final class AnimationStepper implements Runnable {
        @Override
        public void run() {
            if (animating) {
                final float dt = 16.0f;
                final float ds = animVelocity * dt / 1000.0f;
                animPosition += ds;
                // Negative velocity moves toward onPosition (checked) and positive velocity toward
                // offPosition; the position is clamped to the end it crosses.
                if (animPosition <= onPosition) {
                    animating = false;
                    animPosition = onPosition;
                    setCheckedDelayed(true);
                } else if (animPosition >= offPosition) {
                    animating = false;
                    animPosition = offPosition;
                    setCheckedDelayed(false);
                }
                thumbPosition = animPosition;
                thumbLeft = toThumbX(thumbPosition);
                invalidate();
                postFrameCallback(this);
            }
        }
    }

    /**
     * Posted on a tap so that performClick runs after the touch event finishes; a single instance
     * is reused.
     */
    private final class ClickRunnable implements Runnable {
        @Override
        public void run() {
            performClick();
        }
    }

    /**
     * Runs the Runnable carried by a CALLBACK message and ignores other message codes. Because it
     * is created in the constructor, it uses that thread's looper.
     */
    private final class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CALLBACK:
                if (msg.obj != null) ((Runnable) msg.obj).run();
                break;
            }
        }
    }

    private boolean animating;
    private float animPosition;
    private float animVelocity;
    /**
     * Animation speed in dp per second, converted to pixels in animDistancePx.
     */
    private final float animDistanceDp;
    private float animDistancePx;
    private float downX;
    private float downY;
    /**
     * Longest touch, in ms, that still counts as a tap: the pressed-state duration plus the tap
     * timeout.
     */
    private int pressedDuration;
    private ViewParent parent;
    private int touchSlop;
    private float touchStartPosition;
    /**
     * Layer alpha used by onDraw: 255 when enabled, 127 when disabled.
     */
    private int currentAlpha;
    private final int maxAlpha;
    private float thumbPosition;
    private boolean checked;
    private CompoundButton.OnCheckedChangeListener checkedListener;
    /**
     * Vertical inset of every bitmap. It is zero, so the view is exactly the mask's size.
     */
    private float top;
    private Bitmap unpressedBitmap;
    private Bitmap thumbBitmap;
    private float offPosition;
    private float onPosition;
    /**
     * Left edge of the thumb bitmaps: thumbPosition minus half the thumb width.
     */
    private float thumbLeft;
    private float viewHeight;
    private float viewWidth;
    private Handler handler;
    private Bitmap pressedBitmap;
    private final float slopDp;
    private Bitmap maskBitmap;
    private Bitmap frameBitmap;
    private PorterDuffXfermode xfermode;
    private RectF maskRect;
    private Paint paint;
    /**
     * Set during moves; true when the thumb's center is past the midpoint toward offPosition,
     * which makes the release animate to unchecked.
     */
    private boolean draggedToChecked;
    private CompoundButton.OnCheckedChangeListener internalListener;
    private boolean notifyingListeners;
    private ClickRunnable clickRunnable;
    private Bitmap currentThumbBitmap;
    private float thumbWidth;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        maxAlpha = 255;
        currentAlpha = maxAlpha;
        checked = false;
        animDistanceDp = 350.0f;
        slopDp = 15.0f;

        handler = new MessageHandler();

        paint = new Paint();
        paint.setColor(Color.WHITE);

        Resources r = context.getResources();
        pressedDuration = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        thumbBitmap = BitmapFactory.decodeResource(r, R.drawable.switchbutton_bottom);
        pressedBitmap = BitmapFactory.decodeResource(r, R.drawable.switchbutton_pressed);
        unpressedBitmap = BitmapFactory.decodeResource(r, R.drawable.switchbutton_unpressed);
        frameBitmap = BitmapFactory.decodeResource(r, R.drawable.switchbutton_frame);
        maskBitmap = BitmapFactory.decodeResource(r, R.drawable.switchbutton_mask);
        currentThumbBitmap = unpressedBitmap;

        // The travel range follows from these sizes: with a 40 px thumb and a 100 px mask,
        // onPosition is 20 and offPosition is 80.
        thumbWidth = pressedBitmap.getWidth();
        viewWidth = maskBitmap.getWidth();
        viewHeight = maskBitmap.getHeight();

        onPosition = thumbWidth/2;
        offPosition = viewWidth - thumbWidth/2;
        thumbPosition = checked ? onPosition : offPosition;

        thumbLeft = toThumbX(thumbPosition);

        /**
         * Scaled density-independent distance.
         */
        animDistancePx = (int) (getResources().getDisplayMetrics().density * animDistanceDp + 0.5f);

        float spacingPx = 0;
        top = spacingPx/2;

        maskRect = new RectF(0, top, maskBitmap.getWidth(), maskBitmap.getHeight() + top);
        // SRC_IN keeps the thumbBitmap track only where the mask has already drawn, clipping it to
        // the mask's shape.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    private float toThumbX(float clientX) {
        return clientX - thumbWidth/2;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Draws into an offscreen layer so the alpha applies to the finished composite: first the
     * mask, then the track clipped to it by SRC_IN, then the frame, and last the pressed or
     * unpressed thumb on top. The xfermode is cleared before the frame so later draws blend
     * normally.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.saveLayerAlpha(maskRect, currentAlpha, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(maskBitmap, 0, top, paint);
        paint.setXfermode(xfermode);
        canvas.drawBitmap(thumbBitmap, thumbLeft, top, paint);
        paint.setXfermode(null);
        canvas.drawBitmap(frameBitmap, 0, top, paint);
        canvas.drawBitmap(currentThumbBitmap, thumbLeft, top, paint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always requests the mask's size.
        setMeasuredDimension((int) viewWidth, (int) (viewHeight + 2*top));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Actions are compared without masking, so events carrying pointer index bits match no
        // case and only cause an invalidate.
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        final float dX = Math.abs(x - downX);
        final float dY = Math.abs(y - downY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                parent = getParent();
                // Stops a scrolling parent from taking over the drag.
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);

                downX = x;
                downY = y;
                currentThumbBitmap = pressedBitmap;
                // A drag starts from the resting end for the current state, not from a thumb that
                // is still mid-animation.
                touchStartPosition = checked ? onPosition : offPosition;
                break;

            case MotionEvent.ACTION_MOVE:
                // The thumb follows the finger's horizontal offset from the down point and is
                // clamped between onPosition and offPosition.
                thumbPosition = touchStartPosition + event.getX() - downX;
                if (thumbPosition >= offPosition) {
                    thumbPosition = offPosition;
                }
                if (thumbPosition <= onPosition){
                    thumbPosition = onPosition;
                }

                // For example, onPosition 20 and offPosition 80 give a midpoint of 50, so a thumb
                // at 60 sets the flag.
                draggedToChecked = thumbPosition > (onPosition + ((offPosition - onPosition)/2));
                thumbLeft = toThumbX(thumbPosition);
                break;

            case MotionEvent.ACTION_UP:
                currentThumbBitmap = unpressedBitmap;

                final long duration = event.getEventTime() - event.getDownTime();
                // A release within the touch slop on both axes and within pressedDuration counts
                // as a tap. post fails when the view is not attached, and performClick then runs
                // at once.
                if (dY < touchSlop && dX < touchSlop && duration < pressedDuration) {
                    if (clickRunnable == null) clickRunnable = new ClickRunnable();
                    if (!post(clickRunnable)) performClick();
                } else {
                    // A drag settles by where the thumb is: past the midpoint toward offPosition
                    // it animates to unchecked, otherwise to checked.
                    final boolean newState = !(draggedToChecked);
                    animateTo(newState);
                }

                break;
        }
        invalidate();

        // When the view is disabled, returning false on ACTION_DOWN means the rest of the gesture
        // is not delivered here.
        return isEnabled();
    }

    @Override
    public boolean performClick() {
        // A click toggles through the animation, so the checked state changes only when the thumb
        // reaches an end.
        animateTo(!checked);
        return true;
    }

    @Override
    public void setChecked(boolean isChecked) {
        // The guard lets a listener that calls setChecked change the state without starting a
        // nested round of notifications.
        if (checked != isChecked) {
            checked = isChecked;
            thumbPosition = checked ? onPosition : offPosition;
            thumbLeft = toThumbX(thumbPosition);
            invalidate();

            if (!notifyingListeners) {
                notifyingListeners = true;
                if (checkedListener != null) checkedListener.onCheckedChanged(this, checked);
                if (internalListener != null) internalListener.onCheckedChanged(this, checked);
                notifyingListeners = false;
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Integer division makes 255 / 2 equal 127.
        currentAlpha = enabled ? maxAlpha : maxAlpha/2;
        super.setEnabled(enabled);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedListener = listener;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    private void animateTo(boolean newState) {
        animating = true;
        // Checked lies at the lower end, so moving toward checked needs negative velocity.
        animVelocity = newState ? -animDistancePx : animDistancePx;
        animPosition = thumbPosition;
        // The first step runs immediately. A thumb already at the target stops there and still
        // schedules setChecked for that state, which does nothing if the state already matches.
        new AnimationStepper().run();
    }

    /**
     * setChecked runs 10 ms later from the message queue rather than inside the animation step.
     */
    private void setCheckedDelayed(final boolean newValue) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setChecked(newValue);
            }
        }, 10);
    }

    private final static int CALLBACK = 1000;
    /**
     * Wraps r in a CALLBACK message and has MessageHandler run it after 16 ms.
     */
    public final void postFrameCallback(Runnable r) {
        Message msg = new Message();
        msg.what = CALLBACK;
        msg.obj = r;
        handler.sendMessageDelayed(msg, 16); // about 60 frames per second
    }
}
