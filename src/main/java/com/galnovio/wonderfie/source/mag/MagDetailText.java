/*
 * Text boxes are built with setters, read by getters and copied through a Parcel. getFont and
 * setFont are aliases that route to getFontName and setFontName, and getRotation exposes the
 * rotate field.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Text box on a detail page, with position, size, font, colour, alignment name and rotation. size
 * has no accessor but is still parcelled, so it survives a round trip.
 */
public class MagDetailText implements Parcelable {
    /**
     * Position and size of the box are plain ints; nothing here checks that width and height are
     * positive or scales them.
     */
    int left, top, width, height;
    String text;
    String font;
    int size;
    String color;
    /**
     * Alignment is kept as a free-form name, and no value set here is checked.
     */
    String align;
    /**
     * Rotation is stored as an int with no unit conversion or wrapping here, so values past 360
     * stay as given.
     */
    int rotate;

    public MagDetailText() { }

    public final void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public final void setAlign(String align) {
        this.align = align;
    }

    public final String getAlign() {
        return align;
    }

    public final int getLeft() {
        return left;
    }

    public final String getFontName() {
        return font;
    }
    public final String getFont() { return getFontName(); }

    public final void setColor(String color) {
        this.color = color;
    }

    public final int getRotation() {
        return rotate;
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

    public final void setFontName(String font) {
        this.font = font;
    }
    public final void setFont(String font) { setFontName(font); }

    public final int getHeight() {
        return height;
    }

    public final void setText(String text) {
        this.text = text;
    }

    /**
     * Private, so parcelled copies are made only through CREATOR. Reads follow the writeToParcel
     * order exactly: left, top, width, height, text, font, size, color, align, rotate.
     */
    private MagDetailText(Parcel in) {
        left = in.readInt();
        top = in.readInt();
        width = in.readInt();
        height = in.readInt();
        text = in.readString();
        font = in.readString();
        size = in.readInt();
        color = in.readString();
        align = in.readString();
        rotate = in.readInt();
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
        dest.writeString(font);
        // size is written between font and color even though no setter fills it, so an object
        // built with the no-arg constructor parcels 0 here.
        dest.writeInt(size);
        dest.writeString(color);
        dest.writeString(align);
        dest.writeInt(rotate);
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
