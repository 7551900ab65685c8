/*
 * Holds one scene template. A built-in scene has type 1, and its thumb, background and front
 * images are drawable resource ids. A scene filled from a parsed row has image names as strings.
 * parseData fills the fields from the inherited rowData, and getDownloadImages lists the
 * background and front names to fetch. The bitmap and options helpers pick how to load an image
 * from the inherited type. The object is passed around as a Parcelable, so writeToParcel and the
 * private Parcel constructor must handle the same fields in the same order, and both switch the
 * image fields between int and string on type.
 */
package com.galnovio.wonderfie.source.scene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class Scene extends TemplateObject implements Parcelable {

    int key;
    long fsize;
    String desc, added;
    float price;
    List<ImagePosition> position;
    boolean coverYn;
    /**
     * These are declared as Object because they hold an Integer resource id when type is 1 and a
     * String name otherwise; code that reads them casts by type.
     */
    Object thumb, imgBg, imgFront;
    int categorySeq;

    public Scene() {
        // Images start as Integer 0, which the bitmap getters treat as "no image" for type 1
        // scenes.
        thumb = 0;
        imgBg = 0;
        imgFront = 0;
    }

    public static String op = "sceneList";
    public static String plugin = "wftpl";
    public static String kSeq = "SceneSeq";

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public Object getThumb() {
        return thumb;
    }

    public void setThumb(Object thumb) {
        this.thumb = thumb;
    }

    public Object getImg_front() {
        return imgFront;
    }

    public void setImg_front(Object imgFront) {
        this.imgFront = imgFront;
    }

    public Object getImg_bg() {
        return imgBg;
    }

    public void setImg_bg(Object imgBg) {
        this.imgBg = imgBg;
    }

    public String getAdded() {
        return added;
    }

    public void setAdded(String added) {
        this.added = added;
    }

    public long getFsize() {
        return fsize;
    }

    public void setFsize(long fsize) {
        this.fsize = fsize;
    }

    public List<ImagePosition> getPosition() {
        return position;
    }

    public void setPosition(List<ImagePosition> position) {
        this.position = position;
    }

    public boolean isCoverYn() {
        return coverYn;
    }

    public void setCoverYn(boolean coverYn) {
        this.coverYn = coverYn;
    }

    @Override
    public int getTempType() {
        return 1;
    }

    @Override
    public String getTempTypeName() {
        return "scene";
    }

    /**
     * Decodes only the bounds of the front image. For type 1 it reads a resource; otherwise it
     * reads the hashed file under the portrait temp directory. It returns null when that file is
     * missing, because the exception is printed and swallowed.
     */
    public BitmapFactory.Options getOptions() {
        BitmapFactory.Options options = null;
        if (type == 1) {
            options = BitmapUtils.decodeResourceBounds((Integer) imgFront);
        } else {
            String path = FileUtils.hashedPath(FileUtils.getPortraitTempDir(), (String) imgFront);
            try {
                options = BitmapUtils.decodeFileBounds(new File(path));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return options;
    }

    public Bitmap getBgBitmap(ImageHelper threadThumbImageLoader, int width, int height) {
        if (type == 1 && (imgBg == null || imgBg.equals(0))) {
            return null;
        }
        return threadThumbImageLoader.loadBitmap(imgBg, new ImageSize(width, height));
    }

    public Bitmap getFrontBitmap(ImageHelper threadThumbImageLoader, int width, int height) {
        // A built-in scene created without a front image keeps imgFront at Integer 0. Since 0
        // equals 0, this returns null instead of asking the loader.
        if (type == 1 && (imgFront == null || imgFront.equals(0))) {
            return null;
        }
        return threadThumbImageLoader.loadBitmap(imgFront, new ImageSize(width, height));
    }

    @Override
    public void parseData() {
        // Every value falls back to a default when its key is absent: 0 for ints and an empty
        // string for strings. The images are stored as strings here, while writeToParcel casts
        // them to Integer when type is 1.
        key = CommonUtils.getIntValue(rowData, "key", 0);
        seq = CommonUtils.getIntValue(rowData, kSeq, 0);
        categorySeq = CommonUtils.getIntValue(rowData, "CategorySeq", 0);
        name = CommonUtils.getStringValue(rowData, "name", "");
        desc = CommonUtils.getStringValue(rowData, "desc", "");
        price = CommonUtils.getFloatValue(rowData, "price");
        thumb = CommonUtils.getStringValue(rowData, "img", "");
        imgFront = CommonUtils.getStringValue(rowData, "img_front", "");
        imgBg = CommonUtils.getStringValue(rowData, "img_bg", "");
        added = CommonUtils.getStringValue(rowData, "added", "");
        fsize = CommonUtils.getLongValue(rowData, "fsize");
        // CoverYn arrives as an int flag. Only 1 counts as true; any other value or a missing key
        // gives false.
        coverYn = CommonUtils.getIntValue(rowData, "CoverYn", 0) == 1;
        String s = CommonUtils.getStringValue(rowData, "position", "");
        position = TemplateObject.parseImagePostion(s);
    }

    @Override
    public String dlBasePath() {
        return FileUtils.getPortraitTempDir();
    }

    /**
     * Always returns two entries, background first and then front, each converted with toString.
     */
    public List<String> getDownloadImages() {
        List<String> list = new ArrayList<>();
        list.add(imgBg.toString());
        list.add(imgFront.toString());
        return list;
    }

    public int getCategorySeq() {
        return categorySeq;
    }

    public void setCategorySeq(int categorySeq) {
        this.categorySeq = categorySeq;
    }

    // Parcelable implementation
    // ===================================================
    private Scene(Parcel in) {
        thumb = 0;
        imgBg = 0;
        imgFront = 0;
        // Reads in exactly the order writeToParcel writes. type is read second because it decides
        // whether the three images come back as ints or strings.
        key = in.readInt();
        type = in.readInt();
        seq = in.readInt();
        categorySeq = in.readInt();
        name = in.readString();
        if (type == 1) {
            thumb = in.readInt();
            imgBg = in.readInt();
            imgFront = in.readInt();
        } else {
            thumb = in.readString();
            imgBg = in.readString();
            imgFront = in.readString();
        }
        fsize = in.readLong();
        position = new ArrayList<>();
        // The list is read with this class's loader so that its ImagePosition elements can be
        // rebuilt.
        in.readList(position, getClass().getClassLoader());
        desc = in.readString();
        price = in.readFloat();
        added = in.readString();
        coverYn = in.readInt() == 1 ? true : false;
    }

    public static final Parcelable.Creator<Scene> CREATOR = new Parcelable.Creator<Scene>() {
        public Scene createFromParcel(Parcel in) {
            return new Scene(in);
        }

        public Scene[] newArray(int size) {
            return new Scene[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Any change to the order or types here must be mirrored in the Parcel constructor;
        // otherwise reads shift and every later field comes back wrong.
        out.writeInt(key);
        out.writeInt(type);
        out.writeInt(seq);
        out.writeInt(categorySeq);
        out.writeString(name);
        // For type 1 the images must be Integers, as SceneProvider.createScene sets them; a String
        // here would fail the cast.
        if (type == 1) {
            out.writeInt((Integer) thumb);
            out.writeInt((Integer) imgBg);
            out.writeInt((Integer) imgFront);
        } else {
            out.writeString(String.valueOf(thumb));
            out.writeString(String.valueOf(imgBg));
            out.writeString(String.valueOf(imgFront));
        }
        out.writeLong(fsize);
        out.writeList(position);
        out.writeString(desc);
        out.writeFloat(price);
        out.writeString(added);
        out.writeInt(coverYn ? 1 : 0);
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }
}
