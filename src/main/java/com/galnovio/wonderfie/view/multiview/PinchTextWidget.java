/*
 * Shows a string as a widget that can be moved, scaled and rotated, reusing the base class's
 * corner mask, overlay and quad hit testing. setText, setTextSize and setFontName re-measure the
 * text, and the overridden applyTransform rebuilds the bounds from those measurements, wrapping at
 * the view width when the scaled text is wider. draw2 paints the selection frame and corner icons,
 * then lays out the text again at textSize times scale inside the bounds. Text, color, font and
 * size are written to the parcel after the base fields.
 */
package com.galnovio.wonderfie.view.multiview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.CommonUtils;

import java.io.File;

/**
 * Widget文字编辑控件
 */
public class PinchTextWidget extends PinchWidget {
    private TextPaint textPaint;
    private float textSize;
    private int textColor;
    private String text;
    private String fontName;
    private Typeface typeface;
    private float textWidth, textHeight;
    public static final Parcelable.Creator<PinchTextWidget> CREATOR = new Parcelable.Creator<PinchTextWidget>() {
        @Override
        public PinchTextWidget createFromParcel(Parcel source) {
            return new PinchTextWidget(source);
        }

        @Override
        public PinchTextWidget[] newArray(int size) {
            return new PinchTextWidget[size];
        }
    };

    public PinchTextWidget(Parcel in) {
        readFromParcel(in);
        // setText must run first: it creates textPaint through updateLayout, and setFontName
        // dereferences that paint.
        setText(text);
        setFontName(fontName);
    }

    /**
     * 初始化文字控件
     *
     * @param text 显示的文字
     */
    public PinchTextWidget(String text) {
        selectedColor = 0xffffffff;
        textColor = 0xffffffff;
        textSize = 20;
        setText(text);
    }

    /**
     * 测量文字并更新Widget范围
     */
    private void updateLayout() {
        // The paint is built only once. Its color is overwritten on every draw, and the 2 dp
        // stroke is the width of the selection frame.
        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(textColor);

            int thick = CommonUtils.dpToPx(WFApp.getContext(), 2.0F);
            textPaint.setStrokeWidth(thick);
        }
        textPaint.setTextSize(textSize);

        // Measure text height and width with padding
        textHeight = CommonUtils.getFontHeight(textPaint)
                + CommonUtils.dpToPx(WFApp.getContext(), 10.0F);
        textWidth = CommonUtils.getTextWidth(textPaint, text)
                + CommonUtils.dpToPx(WFApp.getContext(), 10.0F);
        applyTransform(centerX, centerY, scale, scale, rotation);
    }

    @Override
    public final void draw2(Canvas canvas) {
        beginDraw(canvas);

        // draw boundary
        if (selected) {
            Rect rect = new Rect((int) left, (int) top, (int) right, (int) bottom);
            // Selection drawing switches the paint to stroke style and selectedColor, so the steps
            // below reset color, style and size before drawing the text.
            textPaint.setColor(selectedColor);
            textPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rect, textPaint);
            // draw mask
            drawMask(canvas);
            // draw overlay
            drawOverlay(canvas);
        }

        // draw text
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize * scale);
        // Wrapping at viewWidth matches the width that applyTransform uses when it counts lines.
        StaticLayout textLayout = new StaticLayout(text, textPaint, viewWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

        int padding = CommonUtils.dpToPx(WFApp.getContext(), 5.0F);
        // Offsets by 5 dp, half of the padding. canvas.restore pairs with the save in beginDraw
        // and undoes this translate too.
        canvas.translate((int) left + padding, (int) top + padding);
        textLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public final void readFromParcel(Parcel in) {
        // Reads must follow the order of writeToParcel: the base fields, then text, color, font
        // name and size.
        super.readFromParcel(in);
        text = in.readString();
        textColor = in.readInt();
        fontName = in.readString();
        textSize = in.readFloat();
    }

    @Override
    protected final boolean applyTransform(float cx, float cy, float sx,
                                           float sy, float pr) {
        // Wrap the text into lines of the view width
        float w = (textWidth * sx), h;

        // Example: textWidth 300 at sx 1.5 gives w = 450; with viewWidth 400, 450 % 400 = 50, so
        // lines = (int) (1.125 + 1) = 2. If viewWidth is still 0, any text enters this branch, w /
        // 0 is infinite and the cast yields Integer.MAX_VALUE lines.
        if (w > viewWidth) {
            int lines = (int) ((w % viewWidth == 0f) ? w / viewWidth : w / viewWidth + 1);
            h = lines * textHeight;
            // Wrapped text spans the whole view width; viewWidth / 2 uses integer division.
            w = viewWidth / 2;
        } else {
            h = textHeight;
            w = (textWidth / 2) * sx;
        }
        // The height is halved and then scaled by sy, so in the example above the half-height is 2
        // × textHeight / 2 × 1.5.
        h = (h / 2) * sy;
        float left = cx - w, top = cy - h, right = cx + w, bottom = cy + h;

        centerX = cx;
        centerY = cy;
        scale = sx;
        rotation = pr;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;

        return true;
    }

    /**
     * 设置该Widget包含的文字
     *
     * @param text 文字
     */
    public final void setText(String text) {
        this.text = text;
        updateLayout();
    }

    public final void setFontName(String fontName) {
        this.fontName = fontName;
        if (!TextUtils.isEmpty(fontName)) {
            try {
                File fontFile = new File(fontName);
                if (fontFile.exists()) {
                    typeface = Typeface.createFromFile(fontName);
                } else {
                    // The ".ttf" suffix is added only to the local name used for the asset path
                    // under fonts/; the field keeps the name as it was given.
                    if (!fontName.endsWith(".ttf")) {
                        fontName += ".ttf";
                    }
                    typeface = Typeface.createFromAsset(WFApp.getContext().getAssets(), "fonts/" + fontName);
                }
            } catch (Exception e) {
                // Any load failure leaves typeface null, and the default typeface is applied
                // below.
                typeface = null;
                e.printStackTrace();
            }
        } else {
            typeface = null;
        }

        if (typeface != null) {
            textPaint.setTypeface(typeface);
        } else {
            textPaint.setTypeface(Typeface.DEFAULT);
        }
        // Glyph widths change with the typeface, so the bounds are measured again.
        updateLayout();
    }
    public final void setFontPath(String fontName) { setFontName(fontName); }

    /**
     * 设置文字大小
     *
     * @param fontSize 大小
     */
    public final void setTextSize(float fontSize) {
        textSize = fontSize;
        updateLayout();
    }

    /**
     * 设置文字颜色
     *
     * @param color 颜色
     */
    public final void setTextColor(int color) {
        // The text is not re-measured here; draw2 applies textColor to the paint on each draw.
        textColor = color;
    }

    /**
     * 获取文字大小
     *
     * @return 文字大小
     */
    public final float getTextSize() {
        return textSize;
    }

    /**
     * 获取文字Widget包含的文字
     *
     * @return 文字Widget包含的文字
     */
    public final String getText() {
        return text;
    }

    /**
     * 获取文字颜色
     *
     * @return 文字颜色
     */
    public final int getTextColor() {
        return textColor;
    }

    /**
     * 获取字体
     *
     * @return 字体文件名
     */
    public final String getFontName() {
        return fontName;
    }
    public final String getFontPath() { return getFontName(); }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(text);
        dest.writeInt(textColor);
        dest.writeString(fontName);
        dest.writeFloat(textSize);
    }
}
