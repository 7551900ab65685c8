/*
 * Represents a magazine category as a TemplateObject. parseData fills key, seq, name and byIndex
 * from the inherited rowData map, and the Parcel constructor and writeToParcel carry those fields
 * plus the inherited type. It returns null for both its download path and its type name, and 0 as
 * its template type.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.template.object.TemplateObject;

public class MagCategory extends TemplateObject implements Parcelable{
	int key;
	String categoryName;
	int byIndex;

	public MagCategory() { }

	@Override
	public String dlBasePath() {
		return null;
	}

	@Override
	public int getTempType() {
		return 0;
	}

	@Override
	public String getTempTypeName() {
		return null;
	}

	@Override
	public String getName() {
		return categoryName;
	}

	public int getByIndex() {
		return byIndex;
	}

	public void setByIndex(int byIndex) {
		this.byIndex = byIndex;
	}

	@Override
	public void parseData() {
		key = CommonUtils.getIntValue(rowData, "key", 0);
		// The category's sequence number comes from the "CategorySeq" entry and is kept in the
		// inherited seq field.
		seq = CommonUtils.getIntValue(rowData, "CategorySeq", 0);
		categoryName = CommonUtils.getStringValue(rowData, "name", "");
		byIndex = CommonUtils.getIntValue(rowData, "byIndex", 0);
	}

	@Override
	public void setName(String name) {
		this.categoryName = name;
	}

	/**
	 * Field order here must match writeToParcel: key, type, seq, categoryName, byIndex.
	 */
	private MagCategory(Parcel in) {
		key = in.readInt();
		type = in.readInt();
		seq = in.readInt();
		categoryName = in.readString();
		byIndex = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(key);
		dest.writeInt(type);
		dest.writeInt(seq);
		dest.writeString(categoryName);
		dest.writeInt(byIndex);
	}

	public static final Creator<MagCategory> CREATOR = new Creator<MagCategory>() {
		@Override
		public MagCategory createFromParcel(Parcel in) {
			return new MagCategory(in);
		}

		@Override
		public MagCategory[] newArray(int size) {
			return new MagCategory[size];
		}
	};
}
