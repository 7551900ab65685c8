/*
 * Parcelable value object with a sort order, a label and four flags: visible, locked, free and
 * purchased. Each boolean crosses a Parcel as a single byte, 1 for true and 0 for false, and any
 * nonzero byte reads back as true.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

public class BookExpCg implements Parcelable {

    public static final Creator<BookExpCg> CREATOR = new Creator<BookExpCg>() {
        @Override
        public BookExpCg createFromParcel(Parcel in) {
            return new BookExpCg(in);
        }

        @Override
        public BookExpCg[] newArray(int size) {
            return new BookExpCg[size];
        }
    };

    /**
     * Only stored and parceled here; nothing in this class sorts by it.
     */
    private int sortOrder;
    /**
     * May be null, since writeString and readString carry null through.
     */
    private String label;
    private boolean visible;
    private boolean locked;
    private boolean free;
    private boolean purchased;

    public BookExpCg() {
        super();
    }

    /**
     * Protected so that a subclass can reuse it. Fields are read in writeToParcel's order:
     * sortOrder, label, then visible, locked, free and purchased.
     */
    protected BookExpCg(Parcel in) {
        this.sortOrder = in.readInt();
        this.label = in.readString();
        this.visible = in.readByte() != 0;
        this.locked = in.readByte() != 0;
        this.free = in.readByte() != 0;
        this.purchased = in.readByte() != 0;
    }

    public final int getSortOrder() {
        return sortOrder;
    }

    public final void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final boolean isFree() {
        return free;
    }

    public final boolean isPurchased() {
        return purchased;
    }

    public final void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public final void setFree(boolean free) {
        this.free = free;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sortOrder);
        dest.writeString(label);
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeByte((byte) (free ? 1 : 0));
        dest.writeByte((byte) (purchased ? 1 : 0));
    }
}
