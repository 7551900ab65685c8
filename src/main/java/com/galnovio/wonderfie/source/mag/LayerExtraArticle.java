/*
 * Holds the text settings of an article layer (text, size, alignment, text colour and background
 * colour) and moves them between JSON and an Android Parcel. fromJson and its alias parse build a
 * new object from a JSON string, and toJson writes the fields back under the same five keys. The
 * Parcel constructor and writeToParcel carry the same fields in one fixed order.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerExtraArticle implements Parcelable {
    private String text;
    private int size;
    private String align;
    private String color;
    private String bgColor;

    public LayerExtraArticle() {}

    public final String getText() {
        return text;
    }

    public final String getAlign() {
        return align;
    }

    public final void setSize(int size) {
        this.size = size;
    }
    /**
     * setFontSize and getFontSize are aliases that go through setSize and getSize, so both names
     * share the one size field.
     */
    public final void setFontSize(int size) { setSize(size); }

    public final int getSize() {
        return size;
    }
    public final int getFontSize() { return getSize(); }

    public final void setText(String text) {
        this.text = text;
    }

    public final String getColor() {
        return color;
    }

    public final void setColor(String color) {
        this.color = color;
    }

    public final void setAlign(String align) {
        this.align = align;
    }

    public final String getBgColor() {
        return bgColor;
    }

    /**
     * Each put has its own try, so one failure cannot drop the keys after it. A null field is not
     * stored, because the Android JSONObject removes a key put with null, so an unset text gives
     * no "text" key.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("text", text);
        } catch (JSONException ignored) {
        }
        try {
            json.put("size", size);
        } catch (JSONException ignored) {
        }
        try {
            json.put("align", align);
        } catch (JSONException ignored) {
        }
        try {
            json.put("color", color);
        } catch (JSONException ignored) {
        }
        try {
            json.put("bgcolor", bgColor);
        } catch (JSONException ignored) {
        }
        return json;
    }

    public static LayerExtraArticle fromJson(String data) {
        LayerExtraArticle extraArticle = new LayerExtraArticle();
        try {
            // If data is not valid JSON, this constructor throws before any field is set. The
            // returned object then keeps Java defaults (null strings, size 0), not the defaults
            // 11, center, #000000 and #ffffff below.
            JSONObject json = new JSONObject(data);
            extraArticle.text = CommonUtils.optString(json, "text", "");
            extraArticle.size = CommonUtils.optInt(json, "size", 11);
            extraArticle.align = CommonUtils.optString(json, "align", "center");
            extraArticle.color = CommonUtils.optString(json, "color", "#000000");
            extraArticle.bgColor = CommonUtils.optString(json, "bgcolor", "#ffffff");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extraArticle;
    }
    public static LayerExtraArticle parse(String data) { return fromJson(data); }

    /**
     * Reads in the order writeToParcel writes: text, size, align, color, bgColor. Changing one
     * side without the other mixes up the fields.
     */
    protected LayerExtraArticle(Parcel in) {
        text = in.readString();
        size = in.readInt();
        align = in.readString();
        color = in.readString();
        bgColor = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(size);
        dest.writeString(align);
        dest.writeString(color);
        dest.writeString(bgColor);
    }

    public static final Creator<LayerExtraArticle> CREATOR = new Creator<LayerExtraArticle>() {
        @Override
        public LayerExtraArticle createFromParcel(Parcel in) {
            return new LayerExtraArticle(in);
        }

        @Override
        public LayerExtraArticle[] newArray(int size) {
            return new LayerExtraArticle[size];
        }
    };
}
