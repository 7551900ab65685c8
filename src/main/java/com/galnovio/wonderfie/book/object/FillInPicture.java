/*
 * Parcelable set of image placements, one ImagePos per slot, plus lists of PinchWidget,
 * MagDetailText and MagDetailLayer items. positions can be pre-sized with null slots through
 * initPositions and then filled by index with setPosition, or grown with addPosition. The outer
 * class and ImagePos both write and read their data in a fixed order, and the four lists travel
 * through writeList and readList.
 */
package com.galnovio.wonderfie.book.object;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.view.multiview.PinchWidget;

import java.util.ArrayList;
import java.util.List;

public class FillInPicture implements Parcelable {

    public static final Creator<FillInPicture> CREATOR = new Creator<FillInPicture>() {
        @Override
        public FillInPicture createFromParcel(Parcel source) {
            return new FillInPicture(source);
        }

        @Override
        public FillInPicture[] newArray(int size) {
            return new FillInPicture[size];
        }
    };

    /**
     * Starts empty. initPositions replaces it with a fresh list and discards anything already
     * added.
     */
    List<ImagePos> positions = new ArrayList<>();
    /**
     * widgets, texts and layers stay null after the no-argument and count constructors until they
     * are set. Only the Parcel constructor starts them as empty lists.
     */
    List<PinchWidget> widgets;
    List<MagDetailText> texts;
    List<MagDetailLayer> layers;

    public FillInPicture() {
        super();
    }

    public FillInPicture(int count) {
        super();
        initPositions(count);
    }

    /**
     * Reads the lists in writeToParcel's order. readList appends into an existing list, which is
     * why all four lists exist beforehand, positions through its field initializer.
     */
    public FillInPicture(Parcel parcel) {
        widgets = new ArrayList<>();
        texts = new ArrayList<>();
        layers = new ArrayList<>();
        parcel.readList(positions, getClass().getClassLoader());
        parcel.readList(widgets, getClass().getClassLoader());
        parcel.readList(texts, getClass().getClassLoader());
        parcel.readList(layers, getClass().getClassLoader());
    }

    public final int getPositionCount() {
        // Counts the null slots left by initPositions as well: after initPositions(3) with one
        // slot set, this returns 3.
        return positions != null ? positions.size() : 0;
    }
    public final int getImageCount() { return getPositionCount(); }

    public final void initPositions(int size) {
        positions = new ArrayList<>();
        // Filled with nulls so that setPosition can address every index below size straight away.
        for (int i = 0; i < size; i++) {
            positions.add(null);
        }
    }

    public final void setPosition(int index, ImagePos imgPos) {
        // index must be below the current size, or ArrayList.set throws IndexOutOfBoundsException.
        // After initPositions(2), for example, index 2 fails.
        positions.set(index, imgPos);
    }
    public final void setImagePos(int index, ImagePos imgPos) { setPosition(index, imgPos); }

    public final void addPosition(ImagePos imgPos) {
        positions.add(imgPos);
    }
    public final void addImagePos(ImagePos imgPos) { addPosition(imgPos); }

    public final void setWidgets(List<PinchWidget> widgets) {
        this.widgets = widgets;
    }

    public final ImagePos getPosition(int page) {
        // A page past the end returns null instead of throwing: with two slots, page 5 gives null.
        // A negative page still reaches positions.get and throws.
        return positions != null && positions.size() > page ? positions.get(page) : null;
    }
    public final ImagePos getImagePos(int page) { return getPosition(page); }

    public final List<ImagePos> getPositions() {
        return positions;
    }

    public final void setTexts(List<MagDetailText> texts) {
        this.texts = texts;
    }

    public final List<PinchWidget> getWidgets() {
        return widgets;
    }

    public final void setLayers(List<MagDetailLayer> layers) {
        this.layers = layers;
    }

    public final List<MagDetailText> getTexts() {
        return texts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final List<MagDetailLayer> getLayers() {
        return layers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList records each element's type, so ImagePos items go through their own
        // writeToParcel.
        dest.writeList(positions);
        dest.writeList(widgets);
        dest.writeList(texts);
        dest.writeList(layers);
    }

    /**
     * Placement of one image: a matrix, a bounds Rect, an image path, a name and an index.
     * getFaceRect and getImageWidth are aliases for bounds and index.
     */
    public static class ImagePos implements Parcelable {

        public static final Creator<ImagePos> CREATOR = new Creator<ImagePos>() {
            @Override
            public ImagePos createFromParcel(Parcel source) {
                return new ImagePos(source);
            }

            @Override
            public ImagePos[] newArray(int size) {
                return new ImagePos[size];
            }
        };

        /**
         * Must hold exactly nine values when set, because the Parcel constructor allocates nine
         * floats and readFloatArray needs the destination length to match the written one.
         */
        private float[] matrix;
        private Rect bounds;
        private String imagePath;
        private String name;
        private int index;

        public ImagePos() {
            super();
        }

        public ImagePos(Parcel parcel) {
            this.imagePath = parcel.readString();

            // A leading 1 or 0 tells whether matrix values follow, so a null matrix reads back as
            // null.
            int existMatrix = parcel.readInt();
            if (existMatrix == 1) {
                this.matrix = new float[9];
                parcel.readFloatArray(matrix);
            } else {
                this.matrix = null;
            }

            // Uses this class's loader; bounds may be null.
            this.bounds = parcel.readParcelable(getClass().getClassLoader());
            this.index = parcel.readInt();
            this.name = parcel.readString();
        }

        public final float[] getMatrix() {
            return matrix;
        }
        public final float[] getMatrixValues() { return getMatrix(); }

        public final void setMatrix(float[] arg) {
            this.matrix = arg;
        }

        public final Rect getBounds() {
            return bounds;
        }
        public final Rect getFaceRect() { return getBounds(); }

        public final void setBounds(Rect arg) {
            this.bounds = arg;
        }
        public final void setFaceRect(Rect arg) { setBounds(arg); }

        public final String getImagePath() {
            return imagePath;
        }

        public final void setImagePath(String arg) {
            this.imagePath = arg;
        }

        public final int getIndex() {
            return index;
        }
        public final int getImageWidth() { return getIndex(); }

        public final void setIndex(int arg) {
            this.index = arg;
        }
        public final void setImageWidth(int arg) { setIndex(arg); }

        public final String getName() {
            return name;
        }

        public final void setName(String name) {
            this.name = name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order is path, matrix flag and values, bounds, index, then name, which is the
            // order the Parcel constructor reads.
            dest.writeString(imagePath);

            if (null != matrix) {
                dest.writeInt(1);
                dest.writeFloatArray(matrix);
            } else {
                dest.writeInt(0);
            }

            dest.writeParcelable(bounds, flags);
            dest.writeInt(index);
            dest.writeString(name);
        }
    }
}
