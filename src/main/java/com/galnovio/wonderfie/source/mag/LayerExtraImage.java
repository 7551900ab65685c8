/*
 * Wraps the single attachment string of an image layer and carries it through JSON under the key
 * "attach" and through an Android Parcel.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerExtraImage implements Parcelable {
	private String attach;

	public LayerExtraImage() {
	}

	public final String getAttach() {
		return attach;
	}

	public final void setAttach(String attach) {
		this.attach = attach;
	}

	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		// A null attach leaves the object empty, since the Android JSONObject removes a key put
		// with a null value.
		try {
			json.put("attach", attach);
		} catch (JSONException ignored) {
		}
		return json;
	}

	public static LayerExtraImage fromJson(String data) {
		LayerExtraImage extraImage = new LayerExtraImage();
		try {
			// Invalid JSON is caught and logged, and the object is returned with attach still null
			// rather than the empty-string default.
			JSONObject json = new JSONObject(data);
			extraImage.attach = CommonUtils.optString(json, "attach", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return extraImage;
	}

	protected LayerExtraImage(Parcel in) {
		attach = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(attach);
	}

	public static final Creator<LayerExtraImage> CREATOR = new Creator<LayerExtraImage>() {
		@Override
		public LayerExtraImage createFromParcel(Parcel in) {
			return new LayerExtraImage(in);
		}

		@Override
		public LayerExtraImage[] newArray(int size) {
			return new LayerExtraImage[size];
		}
	};
}
