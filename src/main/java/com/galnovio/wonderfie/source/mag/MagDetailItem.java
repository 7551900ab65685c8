package com.galnovio.wonderfie.source.mag;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.object.ImagePosition;

import java.util.ArrayList;
import java.util.List;

public class MagDetailItem implements Parcelable {
    // 1: thumb, imgFront and imgBg are int ids; otherwise they are strings
    int sourceType;
    /**
     * The defaults are boxed Integer 0, which fits sourceType 1. The no-arg constructor sets sourceType 2, so
     * writeToParcel would store the string "0" unless these are replaced.
     */
    Object thumb = 0;
    Object imgFront = 0;
    Object imgBg = 0;
    List<ImagePosition> positions;
    List<MagDetailText> texts;
	List<MagDetailLayer> layers;
    int seq;
    boolean cover;

    public MagDetailItem() {
		texts = new ArrayList<>();
		layers = new ArrayList<>();
		sourceType = 2;
    }

    public static int getDefaultWidth() {
        return 640;
    }
    /** Template coordinates stay in the 640-wide page space; there is no scale to set up. */
    public static void initScale() {}

    public final Bitmap loadImage(ImageHelper helper) {
        Bitmap bitmap = null;
        // For sourceType 1, a null or 0 id means there is no image, so loading is skipped and null is
        // returned. For other types the value is always passed to the helper, even "0" or null.
        if (!(sourceType == 1 && (imgFront == null || imgFront.equals(0)))) {
            bitmap = helper.loadBitmap(imgFront);
        }
        return bitmap;
    }

    public final Object getCover() {
        return thumb;
    }

    public final Bitmap loadBackground(ImageHelper helper) {
        Bitmap bitmap = null;
        if (!(sourceType == 1 && (imgBg == null || imgBg.equals(0)))) {
            bitmap = helper.loadBitmap(imgBg);
        }
        return bitmap;
    }

    public final Object getImage() {
        return imgFront;
    }
    public final Object getForeground() { return getImage(); }

    public final Object getBackground() {
        return imgBg;
    }

    public final List<ImagePosition> getPositions() {
        return positions;
    }
    public final List<ImagePosition> getImagePositions() { return getPositions(); }

    public final int getExtra() {
        return seq;
    }

    public final List<MagDetailText> getTexts() {
        return texts;
    }

	public final List<MagDetailLayer> getLayers() {
		return layers;
	}

    /**
     * Whether thumb, imgFront and imgBg are read as ints or strings depends on the sourceType read
     * first. This must mirror writeToParcel field for field.
     */
    private MagDetailItem(Parcel in) {
		texts = new ArrayList<>();
		layers = new ArrayList<>();
		sourceType = 2;

        sourceType = in.readInt();
        seq = in.readInt();
        if (sourceType == 1) {
            thumb = in.readInt();
            imgFront = in.readInt();
            imgBg = in.readInt();
        } else {
            thumb = in.readString();
            imgFront = in.readString();
            imgBg = in.readString();
        }
        positions = new ArrayList<>();
        in.readList(positions, getClass().getClassLoader());
        cover = (in.readInt() == 1);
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
        dest.writeInt(sourceType);
        dest.writeInt(seq);
        // The casts throw if sourceType is 1 but a field holds a non-Integer; a null field throws on
        // unboxing. Other types store String.valueOf, so a null becomes the text "null".
        if (sourceType == 1) {
            dest.writeInt((Integer) thumb);
            dest.writeInt((Integer) imgFront);
            dest.writeInt((Integer) imgBg);
        } else {
            dest.writeString(String.valueOf(thumb));
            dest.writeString(String.valueOf(imgFront));
            dest.writeString(String.valueOf(imgBg));
        }
        // The order of the lists and the cover flag must match the constructor's reads:
        // positions, cover, texts, layers.
        dest.writeList(positions);
        dest.writeInt(cover ? 1 : 0);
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
