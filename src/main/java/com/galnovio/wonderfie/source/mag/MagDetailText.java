package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Text box on a detail page, with position, size, font, colours and an integer alignment. fontSize
 * has no accessor but is still parcelled, so it survives a round trip.
 */
public class MagDetailText implements Parcelable {
    int left, top, width, height;
    String text;
    String fontName;
    int fontSize;
    String color;
    String bgColor;
    int align;

    public MagDetailText() { }

    public final void setAlign(int align) {
        this.align = align;
    }

    public final void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public final String getBgColor() {
        return bgColor;
    }

    public final int getLeft() {
        return left;
    }

    public final String getFontName() {
        return fontName;
    }

    public final void setColor(String color) {
        this.color = color;
    }

    public final int getAlign() {
        return align;
    }

    public final String getText() {
        return text;
    }

    public final void setLeft(int left) {
        this.left = left;
    }

    public final int getWidth() {
        return width;
    }

    public final void setTop(int top) {
        this.top = top;
    }

    public final String getColor() {
        return color;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getTop() {
        return top;
    }

    public final void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public final int getHeight() {
        return height;
    }

    public final void setText(String text) {
        this.text = text;
    }

    private MagDetailText(Parcel in) {
        left = in.readInt();
        top = in.readInt();
        width = in.readInt();
        height = in.readInt();
        text = in.readString();
        fontName = in.readString();
        fontSize = in.readInt();
        color = in.readString();
        bgColor = in.readString();
        align = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(left);
        dest.writeInt(top);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(text);
        dest.writeString(fontName);
        dest.writeInt(fontSize);
        dest.writeString(color);
        dest.writeString(bgColor);
        dest.writeInt(align);
    }

    public static final Creator<MagDetailText> CREATOR = new Creator<MagDetailText>() {
        @Override
        public MagDetailText createFromParcel(Parcel in) {
            return new MagDetailText(in);
        }

        @Override
        public MagDetailText[] newArray(int size) {
            return new MagDetailText[size];
        }
    };
}
