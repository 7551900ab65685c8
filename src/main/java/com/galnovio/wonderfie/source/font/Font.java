/*
 * Font template record. parseData fills seq, name, icon, file, size and byIndex from the row map,
 * and writeToParcel and the private Parcel constructor move the same fields in the same order. The
 * type decides how the icon is parceled: as an int for type 1 and as a string otherwise.
 * getFinalPath maps type 2 files into the font directory through a hashed path.
 */
package com.galnovio.wonderfie.source.font;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;

public class Font extends TemplateObject implements Parcelable {

    /**
     * InformChecker matches these identifiers against notification extras, and FontListProvider
     * uses them to build the font TemplateQuery. kSeq is both the row key for seq and the key
     * passed to queryTemplates.
     */
    public static String op = "fontList";
    public static String plugin = "wonderfie";
    public static String kSeq = "seq";

    Object icon;
    String file;
    long fsize;
    int byIndex;

    public Font() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. The type comes first
     * because it decides whether the icon is read as an int or a string.
     */
    private Font(Parcel data) {
        type = data.readInt();
        seq = data.readInt();
        name = data.readString();
        if (type == 1) {
            icon = data.readInt();
        } else {
            icon = data.readString();
        }
        file = data.readString();
        fsize = data.readLong();
        byIndex = data.readInt();
    }

    public int getByIndex() {
        return byIndex;
    }

    public String getFile() {
        return file;
    }

    public String getFinalPath() {
        // Only type 2 goes through hashedPath; other types return the file as stored, such as the
        // bare asset name FontUtils gives type 1 fonts.
        return type == 2 ? FileUtils.hashedPath(FileUtils.getFontDir(), getFile()) : getFile();
    }

    public long getFsize() {
        return fsize;
    }

    public Object getIcon() {
        return icon;
    }

    @Override
    public String dlBasePath() {
        return FileUtils.getFontDir();
    }

    @Override
    public int getTempType() {
        // The same 5 that InformChecker and FontListProvider use for fonts.
        return 5;
    }

    @Override
    public String getTempTypeName() {
        return "font";
    }

    @Override
    public void parseData() {
        // Missing keys fall back to 0 or an empty string, and fsize is read as an int and widened
        // to long.
        seq = CommonUtils.getIntValue(rowData, kSeq, 0);
        name = CommonUtils.getStringValue(rowData, "name", "");
        icon = CommonUtils.getStringValue(rowData, "icon", "");
        file = CommonUtils.getStringValue(rowData, "file", "");
        fsize = CommonUtils.getIntValue(rowData, "fsize", 0);
        byIndex = CommonUtils.getIntValue(rowData, "byIndex", 0);

        Log.v(getClass(), file + ":" + fsize);
    }

    public void setByIndex(int byIndex) {
        this.byIndex = byIndex;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setFsize(long fsize) {
        this.fsize = fsize;
    }

    public void setIcon(Object icon) {
        this.icon = icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(seq);
        dest.writeString(name);
        if (type == 1) {
            dest.writeInt((Integer) icon);
        } else {
            // String.valueOf writes a null icon as the text "null".
            dest.writeString(String.valueOf(icon));
        }
        dest.writeString(file);
        dest.writeLong(fsize);
        dest.writeInt(byIndex);
    }

    public static final Creator<Font> CREATOR = new Creator<Font>() {
        @Override
        public Font createFromParcel(Parcel in) {
            return new Font(in);
        }

        @Override
        public Font[] newArray(int size) {
            return new Font[size];
        }
    };
}
