/*
 * Represents a magazine entry as a TemplateObject of type 4 named "magazine", with downloads under
 * FileUtils.getMagTempDir. parseData fills its fields from the inherited rowData map, getRowData
 * writes them back into a map when none exists yet, and the Parcel methods carry them in a fixed
 * order. getRowData writes the MagSeq key that parseData reads, so a map built by one can be
 * parsed by the other.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.HashMap;
import java.util.Map;

public class Magazine extends TemplateObject implements Parcelable {
	/**
	 * These are public, non-final statics, so any code can reassign these strings for every
	 * instance at once.
	 */
	public static String plugin = "wftpl";
	public static String op = "magList";
	public static String kSeq = "MagSeq";

	int key;
	int categorySeq;
	float price;
	String imgCover;
	int byIndex;
	long detailTick;

	public Magazine() { }

	@Override
	public String dlBasePath() {
		return FileUtils.getMagTempDir();
	}

	@Override
	public int getTempType() {
		return 4;
	}

	@Override
	public String getTempTypeName() {
		return "magazine";
	}

	public int getByIndex() {
		return byIndex;
	}

	public void setByIndex(int byIndex) {
		this.byIndex = byIndex;
	}

	public long getDetailTick() {
		return detailTick;
	}

	public void setDetailTick(long detailTick) {
		this.detailTick = detailTick;
	}

	@Override
	public Map<String, Object> getRowData() {
		// The map is built from the fields only when rowData is null. Once a map exists it is
		// returned as is, so later setter calls are not reflected in it.
		if (rowData == null) {
			rowData = new HashMap<>();
			rowData.put("key", key);
			rowData.put("MagSeq", seq);
			rowData.put("CategorySeq", categorySeq);
			rowData.put("name", name);
			rowData.put("price", price);
			rowData.put("imgCover", imgCover);
			rowData.put("byIndex", byIndex);
			rowData.put("DetailTick", detailTick);
		}
		return super.getRowData();
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public int getCategorySeq() {
		return categorySeq;
	}

	public void setCategorySeq(int categorySeq) {
		this.categorySeq = categorySeq;
	}

	public Object getImg() {
		Object iid;
		// A numeric cover string becomes an Integer, so "42" gives 42, while "cover.jpg" stays a
		// String. A null imgCover also makes parseInt throw, so null is returned.
		try {
			iid = Integer.parseInt(imgCover);
		} catch (NumberFormatException e) {
			iid = imgCover;
		}
		return iid;
	}

	public void setImg(Object obj) {
		// Any object is stored as text, so setImg(42) later reads back as Integer 42 and
		// setImg(null) stores the string "null".
		this.imgCover = String.valueOf(obj);
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	@Override
	public void parseData() {
		key = CommonUtils.getIntValue(rowData, "key", 0);
		seq = CommonUtils.getIntValue(rowData, "MagSeq", 0);
		categorySeq = CommonUtils.getIntValue(rowData, "CategorySeq", 0);
		name = CommonUtils.getStringValue(rowData, "name", "");
		price = CommonUtils.getFloatValue(rowData, "price");
		imgCover = CommonUtils.getStringValue(rowData, "imgCover", "");
		byIndex = CommonUtils.getIntValue(rowData, "byIndex", 0);
		detailTick = CommonUtils.getLongValue(rowData, "DetailTick");
	}

	private Magazine(Parcel in) {
		key = in.readInt();
		type = in.readInt();
		seq = in.readInt();
		categorySeq = in.readInt();
		name = in.readString();
		price = in.readFloat();
		imgCover = in.readString();
		byIndex = in.readInt();
		detailTick = in.readLong();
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
		dest.writeInt(categorySeq);
		dest.writeString(name);
		dest.writeFloat(price);
		dest.writeString(imgCover);
		dest.writeInt(byIndex);
		dest.writeLong(detailTick);
	}

	public static final Creator<Magazine> CREATOR = new Creator<Magazine>() {
		@Override
		public Magazine createFromParcel(Parcel in) {
			return new Magazine(in);
		}

		@Override
		public Magazine[] newArray(int size) {
			return new Magazine[size];
		}
	};
}
