package com.galnovio.wonderfie.view.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galnovio.wonderfie.view.PageViewListener;

/**
 * Page view that turns pages by curling them: a finger dragged across the page folds it from the
 * right edge (next page) or the left edge (previous page); letting go past the middle turns the
 * page. A tap is handed to the view listener. Pages come from a CurlPageProvider, which renders
 * each one into a CurlPage at the view's size.
 */
public class CurlView extends View {

    public interface CurlPageProvider {
        int getPageCount();

        void renderPage(CurlPage page, int width, int height, int index);
    }

    public interface CurlReadyListener {
        void onReady();
    }

    public interface CurlEventListener {
        void onPageChanged(int position);

        void onCurlStart();
    }

    public interface CurlEdgeListener {
        void onEdgeReached(boolean isFirst);
    }

    private CurlPageProvider pageProvider;
    private CurlReadyListener readyListener;
    private CurlEventListener eventListener;
    private CurlEdgeListener edgeListener;
    private PageViewListener viewListener;

    private int currentIndex;
    // Pages rendered for the current size: the current one and the one being turned to.
    private final CurlPage currentPage = new CurlPage();
    private final CurlPage targetPage = new CurlPage();
    /**
     * -1 means nothing is rendered. render asks the provider again only when the cached index
     * differs from the one wanted.
     */
    private int currentPageIndex = -1;
    private int targetPageIndex = -1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX;
    private float foldX = -1;
    // 1: turning to the next page, -1: to the previous one, 0: no curl.
    private int direction;
    private boolean resumed = true;

    public CurlView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Readies the view for drawing; pages are rendered once it has a size. */
    public void prepare() {
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
    }

    public void setPageProvider(CurlPageProvider pageProvider) {
        this.pageProvider = pageProvider;
        refreshPages();
    }

    public void setReadyListener(CurlReadyListener readyListener) {
        this.readyListener = readyListener;
        // A view that already has a size reports ready at once; otherwise onSizeChanged does it
        // once a size arrives.
        if (readyListener != null && getWidth() > 0 && getHeight() > 0) {
            readyListener.onReady();
        }
    }

    public void setEventListener(CurlEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setEdgeListener(CurlEdgeListener edgeListener) {
        this.edgeListener = edgeListener;
    }

    public void setViewListener(PageViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        int count = pageProvider != null ? pageProvider.getPageCount() : 0;
        // With a count of 5, index 9 gives 4 and -2 gives 0. Without pages, only negatives are
        // raised to 0. No page-change event is sent.
        currentIndex = Math.max(0, count > 0 ? Math.min(index, count - 1) : index);
        updatePages();
    }

    /** Stops a curl in progress; the current page stays. */
    public void abortCurl() {
        direction = 0;
        foldX = -1;
        targetPageIndex = -1;
        invalidate();
    }

    /** Renders the current page again (and the page being turned to). */
    public void updatePages() {
        currentPageIndex = -1;
        targetPageIndex = -1;
        invalidate();
    }

    /** Drops the rendered pages so they are drawn anew from the provider. */
    public void refreshPages() {
        updatePages();
    }

    public void redraw() {
        invalidate();
    }

    public void onResume() {
        resumed = true;
        invalidate();
    }

    public void onPause() {
        resumed = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Pages were rendered at the old size, so they are dropped before listeners hear of the
        // new one.
        updatePages();
        if (w > 0 && h > 0 && readyListener != null) {
            readyListener.onReady();
        }
    }

    private Bitmap render(CurlPage page, int index, boolean current) {
        // Null for a missing provider, an index outside the pages, or no size yet; onDraw then
        // leaves that area unpainted.
        if (pageProvider == null || index < 0 || index >= pageProvider.getPageCount()
                || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        if ((current ? currentPageIndex : targetPageIndex) != index) {
            pageProvider.renderPage(page, getWidth(), getHeight(), index);
            if (current) {
                currentPageIndex = index;
            } else {
                targetPageIndex = index;
            }
        }
        return page.getTexture();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While paused, nothing but the background is drawn.
        if (!resumed) {
            return;
        }
        Bitmap current = render(currentPage, currentIndex, true);
        if (direction == 0 || foldX < 0) {
            if (current != null) {
                canvas.drawBitmap(current, 0, 0, paint);
            }
            return;
        }
        int w = getWidth();
        int h = getHeight();
        Bitmap target = render(targetPage, currentIndex + direction, false);
        // Turning forward: the current page shows left of the fold, the next page right of it,
        // and the folded part of the current page lies over the next one as a tinted strip.
        Bitmap left = direction > 0 ? current : target;
        Bitmap right = direction > 0 ? target : current;
        int fold = (int) foldX;
        canvas.save();
        canvas.clipRect(0, 0, fold, h);
        if (left != null) {
            canvas.drawBitmap(left, 0, 0, paint);
        }
        canvas.restore();
        canvas.save();
        canvas.clipRect(fold, 0, w, h);
        if (right != null) {
            canvas.drawBitmap(right, 0, 0, paint);
        }
        canvas.restore();
        // The back strip is half the distance to the nearer edge: width 1000 and fold 400 give
        // 200, drawn from 200 to 400.
        int back = Math.min(w - fold, fold) / 2;
        Paint backPaint = new Paint(paint);
        // The tint is the folded page's own: the current page going forward, the previous page
        // going back.
        backPaint.setColor((direction > 0 ? currentPage : targetPage).getColor());
        if (direction > 0) {
            canvas.drawRect(fold - back, 0, fold, h, backPaint);
        } else {
            canvas.drawRect(fold, 0, fold + back, h, backPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = pageProvider != null ? pageProvider.getPageCount() : 0;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            direction = 0;
            foldX = -1;
            return true;
        case MotionEvent.ACTION_MOVE:
            if (direction == 0 && Math.abs(event.getX() - downX) > touchSlop) {
                // A finger moving left asks for the next page, and one moving right for the
                // previous one.
                int wanted = event.getX() < downX ? 1 : -1;
                int target = currentIndex + wanted;
                if (target < 0 || target >= count) {
                    if (edgeListener != null) {
                        edgeListener.onEdgeReached(target < 0);
                    }
                    direction = 2; // at an edge: the rest of the gesture turns nothing
                    return true;
                }
                direction = wanted;
                if (eventListener != null) {
                    eventListener.onCurlStart();
                }
            }
            // Direction 2 draws no fold and is ignored at up. The next down resets it, so the edge
            // is reported once per gesture.
            if (direction == 1 || direction == -1) {
                // Forward, the fold starts at the right edge: width 1000, down 900 and finger 300
                // give 400. Back, it starts at the left: down 100 and finger 700 give 600.
                foldX = direction > 0 ? getWidth() - (downX - event.getX()) : event.getX() - downX;
                foldX = Math.max(0, Math.min(getWidth(), foldX));
                invalidate();
            }
            return true;
        case MotionEvent.ACTION_UP:
            // Movement within the touch slop never set a direction, so the gesture is a tap for
            // the view listener.
            if (direction == 0) {
                if (viewListener != null) {
                    viewListener.onMotion(event);
                }
            } else if (direction == 1 || direction == -1) {
                // Letting go with the fold past the middle turns the page: forward needs foldX
                // below half the width, back needs it above.
                boolean turned = direction > 0 ? foldX < getWidth() / 2f : foldX > getWidth() / 2f;
                if (turned) {
                    currentIndex += direction;
                    // Forces the new current page to be rendered. abortCurl drops the target page,
                    // and the listener is told only after.
                    currentPageIndex = -1;
                }
                abortCurl();
                if (turned && eventListener != null) {
                    eventListener.onPageChanged(currentIndex);
                }
            }
            direction = 0;
            return true;
        case MotionEvent.ACTION_CANCEL:
            abortCurl();
            return true;
        default:
            return true;
        }
    }
}
