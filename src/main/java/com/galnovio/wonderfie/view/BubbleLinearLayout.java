/*
 * A LinearLayout version of the bubble, with an 8dp corner radius and a 4dp edge margin, whose
 * arrow center can follow another view. setAnchorView stores the anchor's horizontal center in
 * screen coordinates. onDraw converts it to this view's own coordinates before deciding whether
 * the arrow fits. applyBubblePadding reserves the arrow strip as bottom padding so children stay
 * inside the body.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebasic.R;

public class BubbleLinearLayout extends LinearLayout {

    // 箭头的高度
    private float arrowHeight = 0;
    // 箭头的起点x坐标
    private float arrowStart = 0;
    // 箭头的终点x坐标
    private float arrowEnd = 0;
    // 箭头中点的x坐标
    private float arrowX = 0;
    // 箭头的宽度，和arrowX一起使用
    private float arrowWidth = 0;
    // 箭头为移动到边缘的最小保留间距
    private int edgeMargin = 0;
    // 圆角半径
    private float cornerRadius = 0;

    private Paint bubblePaint = new Paint();
    private int bubbleColor;

    public BubbleLinearLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BubbleLinearLayout,
                defStyleAttr, 0);
        int numberOfAttributes = typedArray.getIndexCount();
        for (int i = 0; i < numberOfAttributes; i++) {
            int attr = typedArray.getIndex(i);
            if(attr == R.styleable.BubbleLinearLayout_arrowHeight){
                arrowHeight = typedArray.getDimension(attr, 0.0f);
            }else if(attr == R.styleable.BubbleLinearLayout_arrowStart){
                arrowStart = typedArray.getDimension(attr, 0.0f);
            }else if(attr == R.styleable.BubbleLinearLayout_arrowEnd){
                arrowEnd = typedArray.getDimension(attr, 0.0f);
            }else if(attr == R.styleable.BubbleLinearLayout_bubbleColor){
                bubbleColor = typedArray.getColor(attr, Color.BLACK);
            }else if(attr == R.styleable.BubbleLinearLayout_arrowX){
                arrowX = typedArray.getDimension(attr, 0.0f);
            }else if(attr == R.styleable.BubbleLinearLayout_arrowWidth){
                arrowWidth = typedArray.getDimension(attr, 0.0f);
            }
        }
        typedArray.recycle();

        bubblePaint.setAntiAlias(true);
        bubblePaint.setColor(bubbleColor);
        setWillNotDraw(false);

        // dp values are converted to pixels once, here; the edge margin is what keeps the
        // center-placed arrow off the corners.
        edgeMargin = CommonUtils.dpToPx(context, 4.0f);
        cornerRadius = CommonUtils.dpToPx(context, 8.0f);
    }

    /**
     * Replaces any bottom padding from XML with arrowHeight and centers the children; it must be
     * called explicitly.
     */
    public final void applyBubblePadding() {
        setGravity(Gravity.CENTER);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), (int) (0.0f + arrowHeight));
    }

    /**
     * E.g. an anchor visible from x 100 to 180 on screen gives arrowX 140. A fully hidden anchor
     * gives 0, and the arrow is then not drawn.
     */
    public final void setAnchorView(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        if (!rect.isEmpty()){
            int w = rect.right-rect.left;
            int half = w / 2;
            arrowX = rect.left + half;
        }else{
            arrowX = 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int mainHeight = (int) (height - arrowHeight);


        RectF rectF = new RectF(0, 0, width, mainHeight);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, bubblePaint);

        Path path = new Path();
        if(arrowHeight <= 0){
            return;
        }

        // 把全局坐标转换为自身坐标
        Rect selfRect = new Rect();
        getGlobalVisibleRect(selfRect);
        // With the bubble's left edge at 40 on screen, arrowX 140 becomes 100 locally; a negative
        // result fails the edge check below.
        float calArrowX = arrowX - selfRect.left;

        // 指定箭头起点的x坐标
        if(arrowStart < arrowEnd){
            // The empty branches leave the path empty, so an arrow whose ends come within 5 pixels
            // of either side is not drawn.
            if(arrowEnd > width - 5){
            }else if(arrowStart < 5){
            }else if(arrowEnd < arrowStart){
            }else{
                path.moveTo(0.0f + arrowStart, 0.0f + mainHeight);
                path.lineTo(0.0f + arrowStart + (arrowEnd-arrowStart)/2, 0.0f + mainHeight + arrowHeight);
                path.lineTo(0.0f + arrowEnd, 0.0f + mainHeight);
            }
            // 指定箭头中点的x坐标加长度
        }else {
            // E.g. width 300, arrowWidth 30 and a 12-pixel margin (4dp at density 3) allow a
            // center only strictly between 27 and 273.
            if( arrowWidth != 0.0f && calArrowX != 0.0f){
                // 排除在左右边缘无法显示箭头的情况
                if(calArrowX - (arrowWidth / 2) > edgeMargin && calArrowX + (arrowWidth / 2) < (width - edgeMargin)){
                    path.moveTo(calArrowX - (arrowWidth / 2), mainHeight);
                    path.lineTo(calArrowX, mainHeight + arrowHeight);
                    path.lineTo(calArrowX + arrowWidth / 2, mainHeight);
                }
            }
        }

        canvas.drawPath(path, bubblePaint);
    }
}
