/*
 * Describes one layer of a detail page: a type string, width, height, top and left values, and an
 * extra string. It converts to and from JSON, and listFromJson builds a list by calling fromJson
 * on each array element. It is parcelled field by field, and MagDetailItem writes and reads its
 * layers list through these methods.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagDetailLayer implements Parcelable {

    private String type;
    private int w;
    private int h;
    private int t;
    private int l;
    private String extra;

    public MagDetailLayer() {
	}

	public final String getType() {
		return type;
	}

	public final void setWidth(int width) {
		w = width;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final int getWidth() {
		return w;
	}

	public final void setExtra(String extra) {
		this.extra = extra;
	}

	public final void setHeight(int height) {
		h = height;
	}

	public final int getHeight() {
		return h;
	}

	public final void setTop(int top) {
		t = top;
	}

	public final int getTop() {
		return t;
	}

	public final void setLeft(int left) {
		l = left;
	}

	public final int getLeft() {
		return l;
	}

	public final String getExtra() {
		return extra;
	}

	/**
	 * Keys are type, w, h, t, l and the capitalised "Extra", the same ones fromJson reads. A null
	 * type or extra is left out, because the Android JSONObject drops keys put with null.
	 */
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
		} catch (JSONException ignored) {
		}
		try {
			json.put("w", w);
		} catch (JSONException ignored) {
		}
		try {
			json.put("h", h);
		} catch (JSONException ignored) {
		}
		try {
			json.put("t", t);
		} catch (JSONException ignored) {
		}
		try {
			json.put("l", l);
		} catch (JSONException ignored) {
		}
		try {
			json.put("Extra", extra);
		} catch (JSONException ignored) {
		}
		return json;
	}

	public static MagDetailLayer fromJson(JSONObject data) {
		MagDetailLayer posItem = null;
		if (data != null) {
			posItem = new MagDetailLayer();
			// The getters throw on a missing key, so fields read before the failure keep their
			// values and the rest stay at defaults. For example, an object without "h" gives type
			// and w set, h, t and l as 0, and extra null.
			try {
				posItem.type = data.getString("type");
				posItem.w = data.getInt("w");
				posItem.h = data.getInt("h");
				posItem.t = data.getInt("t");
				posItem.l = data.getInt("l");
				posItem.extra = data.getString("Extra");
			} catch (JSONException ignored) {
			}
		}
		return posItem;
	}

	public static List<MagDetailLayer> listFromJson(JSONArray array) {
		List<MagDetailLayer> ret = new ArrayList<>();
		int len = array.length();
		for (int i=0; i<len; i++) {
			try {
				// An element that is not a JSON object makes getJSONObject throw. It is logged and
				// skipped, so the list can be shorter than the array and gets no null from this
				// path.
				ret.add(fromJson(array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	protected MagDetailLayer(Parcel in) {
		type = in.readString();
		w = in.readInt();
		h = in.readInt();
		t = in.readInt();
		l = in.readInt();
		extra = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeInt(w);
		dest.writeInt(h);
		dest.writeInt(t);
		dest.writeInt(l);
		dest.writeString(extra);
	}

	public static final Creator<MagDetailLayer> CREATOR = new Creator<MagDetailLayer>() {
		@Override
		public MagDetailLayer createFromParcel(Parcel in) {
			return new MagDetailLayer(in);
		}

		@Override
		public MagDetailLayer[] newArray(int size) {
			return new MagDetailLayer[size];
		}
	};
}
