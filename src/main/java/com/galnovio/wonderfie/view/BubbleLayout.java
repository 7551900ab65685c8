/*
 * Paints a rounded rectangle in bubbleColor behind its children, with an optional triangular arrow
 * hanging below it, using one paint for both. The arrow takes the bottom arrowHeight pixels of the
 * view. It is placed either by explicit start and end x values or by a center arrowX and
 * arrowWidth; the first is used when arrowStart is less than arrowEnd.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.galnovio.wonderfiebasic.R;

public class BubbleLayout extends RelativeLayout {
    // 箭头的相关参数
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

    private Paint bubblePaint = new Paint();
    private Paint extraPaint = new Paint();
    private int bubbleColor;


    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public BubbleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Only attributes present in the XML are visited, so absent ones keep their field
        // defaults; without bubbleColor the color stays 0, which is fully transparent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BubbleLayout,
                defStyle, 0);
        int numberOfAttributes = typedArray.getIndexCount();
        for (int i = 0; i < numberOfAttributes; i++) {
            int attr = typedArray.getIndex(i);
            if(attr == R.styleable.BubbleLayout_arrowHeight){
                arrowHeight = typedArray.getDimension(attr, 0.0f);
            }else if(attr == R.styleable.BubbleLayout_arrowStart){
                arrowStart = typedArray.getDimension(attr, 0.0f);
            }else if(attr == R.styleable.BubbleLayout_arrowEnd){
                arrowEnd = typedArray.getDimension(attr, 0.0f);
            }else if(attr == R.styleable.BubbleLayout_bubbleColor){
                bubbleColor = typedArray.getColor(attr, Color.BLACK);
            }else if(attr == R.styleable.BubbleLayout_arrowX){
                arrowX = typedArray.getDimension(attr, 0.0f);
            }else if(attr == R.styleable.BubbleLayout_arrowWidth){
                arrowWidth = typedArray.getDimension(attr, 0.0f);
            }
        }
        typedArray.recycle();

        bubblePaint.setAntiAlias(true);
        bubblePaint.setColor(bubbleColor);
        // ViewGroups skip onDraw unless this flag is cleared, so the bubble would not be painted
        // without it.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // E.g. height 100 and arrowHeight 10 give a 90-pixel body with 30-pixel corner radii,
        // leaving the bottom 10 pixels for the arrow.
        int mainHeight = (int) (height - arrowHeight);


        RectF rectF = new RectF(0, 0, width, mainHeight);
        canvas.drawRoundRect(rectF, 30, 30, bubblePaint);

        Path path = new Path();
        // Without an arrow height only the body is drawn.
        if(arrowHeight <= 0){
            return;
        }

        // 指定箭头起点的x坐标
        if(arrowStart < arrowEnd){

            // With arrowStart 20 and arrowEnd 60 the triangle is (20,90), (40,100), (60,90) for
            // the example above.
            path.moveTo(0.0f + arrowStart, 0.0f + mainHeight);
            path.lineTo(0.0f + arrowStart + (arrowEnd-arrowStart)/2, 0.0f + mainHeight + arrowHeight);
            path.lineTo(0.0f + arrowEnd, 0.0f + mainHeight);

            // 指定箭头中点的x坐标加长度
        }else {
            // Both values must be nonzero, and the whole base must lie strictly inside the view.
            // Since edgeMargin stays 0 here, an arrow touching or crossing either side is not
            // drawn at all.
            if( arrowWidth != 0.0f && arrowX != 0.0f){
                // 排除在左右边缘无法显示箭头的情况
                if(arrowX - (arrowWidth / 2) > edgeMargin && arrowX + (arrowWidth / 2) < (width - edgeMargin)){
                    path.moveTo(arrowX - (arrowWidth / 2), mainHeight);
                    path.lineTo(arrowX, mainHeight + arrowHeight);
                    path.lineTo(arrowX + arrowWidth / 2, mainHeight);
                }
            }
        }
        canvas.drawPath(path, bubblePaint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bottom passed on to the superclass is reduced by arrowHeight.
        super.onLayout(changed, l, t, r, (int) (b - arrowHeight));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
