/*
 * Keeps a stack of PinchWidget items, draws them in list order and passes raw touches to a
 * GestureDispatcher, which calls back through the TouchTarget methods. findTouchedWidget decides
 * what a touch acts on. A hit on the active widget's mask corner deletes that widget. A hit on its
 * overlay corner prepares the handle drag that onWidgetTransform feeds into PinchWidget.transform.
 * Any other hit makes the topmost widget under the finger active and moves it to the end of the
 * list. getWidgetTransform and onWidgetDrag pass center, scale and rotation between the widget and
 * the dispatcher's TransformState, filtered by the bits in mode.
 */
package com.galnovio.wonderfie.view.multiview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.wonderfie.util.MessageHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget编辑控件
 */
public class MultiTouchView extends View implements GestureDispatcher.TouchTarget {
    private int measuredWidth, measuredHeight;
    Bitmap backgroundBitmap;
    /**
     * Corner code copied into each new widget's maskMode: PinchWidget.drawBitmapPart puts 1 at
     * top-left, 2 at bottom-left, 3 at top-right and 4 at bottom-right; setBackground switches it
     * to 1.
     */
    int backgroundMode = 3;
    /**
     * Handed to widgets through setBoxWidth and setBoxHeight, so these are the size of the corner
     * icon, not a position.
     */
    int backgroundX, backgroundY;
    int overlayMode = 3;
    int overlayX, overlayY;
    private MessageHandler pressListener;
    private MessageHandler dragEndListener;
    private MessageHandler messageListener;
    /**
     * Widget whose mask and overlay corners are tested first on the next touch; clearSelection,
     * deletion and a touch on empty space reset it to null, while selectedWidget keeps the last
     * pick.
     */
    private PinchWidget activeWidget;
    private MessageHandler removeListener;
    private PinchWidget selectedWidget;
    private GestureDispatcher<PinchWidget> gestureDispatcher;
    // Gesture flags: 1 enables rotation, 2 scales X and Y separately
    private int mode = 1;
    /**
     * True only when a touch lands again on the widget that was already active; onWidgetSelected
     * reports to messageListener only in that case, so a first touch just activates a widget.
     */
    private boolean hasNewSelection = false;
    Bitmap overlayBitmap;
    private Context context;
    private List<PinchWidget> widgets = new ArrayList<>();

    public MultiTouchView(Context context) {
        super(context);
        gestureDispatcher = new GestureDispatcher<>(this);
        this.context = context;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public MultiTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDispatcher = new GestureDispatcher<>(this);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.context = context;
    }

    public MultiTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDispatcher = new GestureDispatcher<>(this);
        this.context = context;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public final Object findTouchedWidget(GestureDispatcher.TouchPointer point) {
        PinchWidget widget = null;
        float x = point.getX();
        float y = point.getY();
        // The mask corner works as a delete button: the widget's bitmap is recycled, it leaves the
        // list, and a new PinchWidget that is not in the list is returned in place of the removed
        // one.
        if (activeWidget != null && activeWidget.hitMask(x, y)) {
            if (activeWidget.bitmap != null && !activeWidget.bitmap.isRecycled()) {
                activeWidget.bitmap.recycle();
            }
            activeWidget.bitmap = null;
            System.gc();
            System.runFinalization();
            widgets.remove(activeWidget);
            activeWidget = null;
            invalidate();
            if (removeListener != null) {
                removeListener.handleMessage(null);
            }
            return new PinchWidget();
        } else if (activeWidget != null && activeWidget.hitOverlay(x, y)) {
            // A zero pivot makes PinchWidget.transform take the next down point as its pivot, and
            // scaleStart fixes the scale that the drag ratio is applied to.
            activeWidget.pivotX = 0;
            activeWidget.pivotY = 0;
            activeWidget.scaleStart = activeWidget.scale;
            gestureDispatcher.reset();
            return activeWidget;
        } else {
            // Walks from the end because the last widget is drawn on top; only the first hit is
            // taken, and every other widget is deselected.
            int index = widgets.size() - 1;
            boolean hasSelection = false;
            for (int i = index; i >= 0; i--) {
                PinchWidget one = widgets.get(i);
                if (widget == null && one.hitTest(x, y)) {
                    widget = one;

                    if (activeWidget == widget) {
                        // Same widget touched again, the message listener is notified on selection
                        hasNewSelection = true;
                    } else {
                        activeWidget = widget;
                        hasNewSelection = false;
                    }
                    one.selected = true;

                    selectedWidget = widget;
                    // Move widget to front if it's not
                    if (i != index) {
                        PinchWidget last = widgets.get(index);
                        widgets.set(index, one);
                        widgets.set(i, last);
                    }
                    hasSelection = true;

                    if (pressListener != null) {
                        pressListener.handleMessage(null);
                    }

                } else {
                    one.selected = false;
                }
            }
            if (!hasSelection) {
                activeWidget = null;
                hasNewSelection = false;
                if (dragEndListener != null) {
                    dragEndListener.handleMessage(null);
                }
            }

            invalidate();
        }
        return widget;
    }

    public final void clearWidgets() {
        widgets.clear();
        invalidate();
    }

    public final void setBackground(Bitmap bm, int x, int y) {
        backgroundBitmap = bm;
        backgroundX = x;
        backgroundY = y;
        backgroundMode = 1;
    }
    public final void setDeleteIcon(Bitmap bm, int x, int y) { setBackground(bm, x, y); }

    public final void setRemoveListener(MessageHandler listener) {
        this.removeListener = listener;
    }
    public final void setOnDeleteListener(MessageHandler listener) { setRemoveListener(listener); }

    public final void setListeners(MessageHandler press, MessageHandler up,
                                   MessageHandler move) {
        pressListener = press;
        dragEndListener = up;
        messageListener = move;
    }
    public final void setWidgetListeners(MessageHandler press, MessageHandler up, MessageHandler move) { setListeners(press, up, move); }

    private void applyWidgetDefaults(PinchWidget widget) {
        // Mask
        if (backgroundBitmap != null && widget.getMask() == null) {
            widget.setMask(backgroundBitmap);
            widget.setBoxWidth(backgroundX);
            widget.setBoxHeight(backgroundY);
            widget.maskMode = backgroundMode;
        }
        // Overlay
        if (overlayBitmap != null && widget.overlayBitmap == null) {
            widget.overlayBitmap = overlayBitmap;
            widget.overlayOffsetX = overlayX;
            widget.overlayOffsetY = overlayY;
            widget.overlayDisplayMode = overlayMode;
        }
    }

    /**
     * Unlike addWidget, defaults are applied here even when the widget already has a mask;
     * applyWidgetDefaults still fills only the fields that are empty.
     */
    public final void addTextWidget(PinchTextWidget widget) {
        widgets.add(widget);
        applyWidgetDefaults(widget);
        // Deselects every widget and drops activeWidget, so a newly added widget's corners respond
        // only after a touch hits it.
        clearSelection();
    }

    public final void addWidget(PinchWidget widget) {
        widgets.add(widget);
        if (widget.getMask() == null) {
            // A widget that arrives with its own mask gets no default overlay either, because the
            // whole call is skipped.
            applyWidgetDefaults(widget);
        }
        clearSelection();
    }

    @Override
    public final void onWidgetSelected(Object widget) {
        final PinchWidget pinchWidget = (PinchWidget) widget;
        if (hasNewSelection) {
            if (messageListener != null) {
                Message message = new Message();
                message.obj = pinchWidget;
                messageListener.handleMessage(message);
            }
        }
    }

    @Override
    public final void onWidgetTransform(Object widget, float downX, float downY,
                                        float moveX, float moveY) {
        // Converts a drag from the down point to the move point into rotation and scale about the
        // widget center. With the center at (100,100) and the pivot at (150,100), 50 away, moving
        // to (200,100), 100 away, gives r = (100 − 50) / 50 = 1, so the scale becomes twice
        // scaleStart. Values below 0.3 are held at 0.3.
        final PinchWidget pinchWidget = (PinchWidget) widget;
        if (pinchWidget != null) {
            pinchWidget.transform(downX, downY, moveX, moveY);
            invalidate();
        }
    }

    @Override
    public final void getWidgetTransform(Object widget, GestureDispatcher.TransformState ts) {
        final PinchWidget pinchWidget = (PinchWidget) widget;
        float scale = pinchWidget.getScale();
        // The average of scale and scale is just scale. With bit 2 of mode clear, one uniform
        // scale is offered; with it set, X and Y scale separately, both starting from the same
        // value. Bit 1 enables rotation, so the default mode 1 gives uniform scaling plus
        // rotation.
        float scaleX = (scale + scale) / 2.f;
        ts.set(pinchWidget.getCenterX(), pinchWidget.getCenterY(), (mode & 2) == 0, scaleX,
                (mode & 2) != 0, pinchWidget.getScale(), pinchWidget.getScale(),
                (mode & 1) != 0, pinchWidget.getRotation());
    }

    @Override
    public final boolean onWidgetDrag(Object widget, GestureDispatcher.TransformState ts,
                                      GestureDispatcher.TouchPointer point) {
        final PinchWidget pinchWidget = (PinchWidget) widget;
        // With several pointers the widget keeps its current center and only scale and angle
        // change; with one pointer the center also follows the gesture position.
        pinchWidget.onTransformState(ts, mode, point.isMultiTouch());
        invalidate();
        return true;
    }

    public final int getWidgetCount() {
        return widgets.size();
    }

    public final void setOverlay(Bitmap bitmap, int x, int y) {
        overlayBitmap = bitmap;
        overlayX = x;
        overlayY = y;
        // Overlay corner code 4 places the icon at the widget's bottom-right corner.
        overlayMode = 4;
    }
    public final void setZoomIcon(Bitmap bitmap, int x, int y) { setOverlay(bitmap, x, y); }

    public final void setSelectedWidget(PinchWidget widget) {
        // Only marks this widget and notifies pressListener; other widgets keep their selected
        // flag and activeWidget is unchanged.
        selectedWidget = widget;
        if (widget != null) {
            widget.selected = true;
            if (pressListener != null) {
                pressListener.handleMessage(null);
            }
        }
    }
    public final void selectWidget(PinchWidget widget) { setSelectedWidget(widget); }

    public final void removeLastWidget() {
        int index = widgets.size() - 1;
        // On an empty list this is remove(-1), which throws IndexOutOfBoundsException.
        widgets.remove(index);
        activeWidget = null;
        invalidate();
    }

    public final List<PinchWidget> getWidgets() {
        // Returns the live list, so changes made through it do not call invalidate.
        return widgets;
    }

    public final void clearSelection() {
        int c = widgets.size();
        for (int i = 0; i < c; i++) {
            widgets.get(i).selected = false;
        }
        activeWidget = null;
    }

    public final PinchWidget getSelectedWidget() {
        return selectedWidget;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // List order is paint order: later widgets cover earlier ones, which is why hit testing
        // runs from the end.
        for (PinchWidget widget : widgets) {
            widget.draw2(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize takes the exact size when the spec is EXACTLY, the smaller of the minimum
        // and the spec size for AT_MOST, and the suggested minimum when UNSPECIFIED.
        measuredWidth = resolveSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        measuredHeight = resolveSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDispatcher.onTouchEvent(event);
    }
}
