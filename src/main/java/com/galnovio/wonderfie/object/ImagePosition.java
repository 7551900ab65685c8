/*
 * Holds one photo slot's size and top-left corner as four public ints, and carries it between
 * screens as a Parcelable that is rebuilt through CREATOR.
 */
package com.galnovio.wonderfie.object;

import android.os.Parcel;
import android.os.Parcelable;

/** A photo slot of a template page, in the 640x960 page space: its size and its top-left corner. */
public class ImagePosition implements Parcelable {
    public int width;
    public int height;
    public int left;
    public int top;

    public ImagePosition() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: width, height, left, top.
     * Changing one order without the other swaps the values.
     */
    private ImagePosition(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        left = in.readInt();
        top = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(left);
        dest.writeInt(top);
    }

    /**
     * Android looks this static field up by name to rebuild instances and arrays from a parcel.
     */
    public static final Creator<ImagePosition> CREATOR = new Creator<ImagePosition>() {
        @Override
        public ImagePosition createFromParcel(Parcel in) {
            return new ImagePosition(in);
        }

        @Override
        public ImagePosition[] newArray(int size) {
            return new ImagePosition[size];
        }
    };
}
