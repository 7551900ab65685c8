package com.galnovio.wonderfie.source.mag;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.object.ImagePosition;

import java.util.ArrayList;
import java.util.List;

public class MagDetailItem implements Parcelable {
    // 1: cover, image and background are int ids; otherwise they are strings
    int type;
    /**
     * The defaults are boxed Integer 0, which fits type 1. The no-arg constructor sets type 2, so
     * writeToParcel would store the string "0" unless these are replaced.
     */
    Object cover = 0;
    Object image = 0;
    Object background = 0;
    List<ImagePosition> positions;
    List<MagDetailText> texts;
	List<MagDetailLayer> layers;
    int extra;
    boolean visible;

    public MagDetailItem() {
		texts = new ArrayList<>();
		layers = new ArrayList<>();
		type = 2;
    }

    public static int getDefaultWidth() {
        return 640;
    }

    public final Bitmap loadImage(ImageHelper helper) {
        Bitmap bitmap = null;
        // For type 1, a null or 0 id means there is no image, so loading is skipped and null is
        // returned. For other types the value is always passed to the helper, even "0" or null.
        if (!(type == 1 && (image == null || image.equals(0)))) {
            bitmap = helper.loadBitmap(image);
        }
        return bitmap;
    }

    public final Object getCover() {
        return cover;
    }

    public final Bitmap loadBackground(ImageHelper helper) {
        Bitmap bitmap = null;
        if (!(type == 1 && (background == null || background.equals(0)))) {
            bitmap = helper.loadBitmap(background);
        }
        return bitmap;
    }

    public final Object getImage() {
        return image;
    }

    public final Object getBackground() {
        return background;
    }

    public final List<ImagePosition> getPositions() {
        return positions;
    }

    public final int getExtra() {
        return extra;
    }

    public final List<MagDetailText> getTexts() {
        return texts;
    }

	public final List<MagDetailLayer> getLayers() {
		return layers;
	}

    /**
     * Whether cover, image and background are read as ints or strings depends on the type read
     * first. This must mirror writeToParcel field for field.
     */
    private MagDetailItem(Parcel in) {
		texts = new ArrayList<>();
		layers = new ArrayList<>();
		type = 2;

        type = in.readInt();
        extra = in.readInt();
        if (type == 1) {
            cover = in.readInt();
            image = in.readInt();
            background = in.readInt();
        } else {
            cover = in.readString();
            image = in.readString();
            background = in.readString();
        }
        positions = new ArrayList<>();
        in.readList(positions, getClass().getClassLoader());
        visible = (in.readInt() == 1);
        texts = new ArrayList<>();
        in.readList(texts, getClass().getClassLoader());
		in.readList(layers, MagDetailLayer.class.getClassLoader());
   }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(extra);
        // The casts throw if type is 1 but a field holds a non-Integer; a null field throws on
        // unboxing. Other types store String.valueOf, so a null becomes the text "null".
        if (type == 1) {
            dest.writeInt((Integer) cover);
            dest.writeInt((Integer) image);
            dest.writeInt((Integer) background);
        } else {
            dest.writeString(String.valueOf(cover));
            dest.writeString(String.valueOf(image));
            dest.writeString(String.valueOf(background));
        }
        // The order of the lists and the visible flag must match the constructor's reads:
        // positions, visible, texts, layers.
        dest.writeList(positions);
        dest.writeInt(visible ? 1 : 0);
        dest.writeList(texts);
		dest.writeList(layers);
    }

    public static final Creator<MagDetailItem> CREATOR = new Creator<MagDetailItem>() {
        @Override
        public MagDetailItem createFromParcel(Parcel in) {
            return new MagDetailItem(in);
        }

        @Override
        public MagDetailItem[] newArray(int size) {
            return new MagDetailItem[size];
        }
    };
}
