/*
 * Holds one magazine's metadata and page list, filled from a cached key/value map. It also
 * converts page text and layer lists between JSON strings and objects. The static parse and
 * serialize helpers are shared with MagazineDetailStore for table columns and with MagazineLoader
 * for the asset JSON.
 */
package com.galnovio.wonderfie.source.mag;

import android.text.TextUtils;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MagazineInfo {
	int categorySeq;
	long detailTick;
	float price;
	long fsize;
	String name;
	String detail;
	String defaultTitles;
	String shareMsgs;
	List<MagDetailItem> items;
	boolean fixYn;
	Map<String, Object> rawData;

	/**
	 * Returns null for an empty string, an empty array or any parse error. One malformed element
	 * drops the whole list, because the catch sits outside the loop. Missing keys default to 0 or
	 * an empty string, except align, which defaults to center.
	 */
	public static List<MagDetailText> parseTexts(String texts) {
		if (!TextUtils.isEmpty(texts)) {
			try {
				JSONArray jsons = new JSONArray(texts);
				int size = jsons.length();
				if (size > 0) {
					List<MagDetailText> items = new ArrayList<MagDetailText>();
					for (int i = 0; i < size; i++) {
						JSONObject json = jsons.getJSONObject(i);
						MagDetailText item = new MagDetailText();

						item.width = CommonUtils.optInt(json, "width", 0);
						item.height = CommonUtils.optInt(json, "height", 0);
						item.top = CommonUtils.optInt(json, "top", 0);
						item.left = CommonUtils.optInt(json, "left", 0);
						item.text = CommonUtils.optString(json, "text", "");
						item.font = CommonUtils.optString(json, "font", "");
						item.size = CommonUtils.optInt(json, "size", 0);
						item.align = CommonUtils.optString(json, "align", "center");
						item.color = CommonUtils.optString(json, "color", "");
						item.rotate = CommonUtils.optInt(json, "rotate", 0);

						items.add(item);
					}
					return items;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Always returns an array, which is empty for null or empty input. If a put throws, the
	 * elements added before it are kept.
	 */
	public static JSONArray textsToJson(List<MagDetailText> items) {
		JSONArray array = new JSONArray();
		if (items != null && items.size() != 0) {
			try {
				int size = items.size();
				JSONObject json;
				MagDetailText item;
				for (int i = 0; i < size; i++) {
					item = items.get(i);
					json = new JSONObject();
					json.put("width", item.width);
					json.put("height", item.height);
					json.put("left", item.left);
					json.put("top", item.top);
					json.put("text", item.text);
					json.put("font", item.font);
					json.put("size", item.size);
					json.put("align", item.align);
					json.put("color", item.color);
					json.put("rotate", item.rotate);
					array.put(json);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	/**
	 * Follows the same null rules as parseTexts. Elements for which MagDetailLayer.fromJson
	 * returns null are skipped, so the list can be shorter than the array.
	 */
	public static List<MagDetailLayer> parseLayers(String layers) {
		if (!TextUtils.isEmpty(layers)) {
			try {
				JSONArray jsons = new JSONArray(layers);
				int size = jsons.length();
				if (size > 0) {
					List<MagDetailLayer> items = new ArrayList<MagDetailLayer>();
					MagDetailLayer item;
					for (int i = 0; i < size; i++) {
						item = MagDetailLayer.fromJson(jsons.getJSONObject(i));
						if (item != null)
							items.add(item);
					}
					return items;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static JSONArray layersToJson(List<MagDetailLayer> items) {
		JSONArray array = new JSONArray();
		if (items != null && items.size() != 0) {
			try {
				int size = items.size();
				for (int i = 0; i < size; i++) {
					array.put(items.get(i).toJson());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	/**
	 * rawData must be set first. Rows holds a JSON array string whose elements become pages, with
	 * img_s mapped to the thumbnail. If Rows is absent (read as the empty-string default) or
	 * malformed, the JSONException is caught and items stays null, as it also does for an empty
	 * array.
	 */
	public final void fill() {
		this.categorySeq = CommonUtils.getIntValue(rawData, "CategorySeq", 0);
		this.name = CommonUtils.getStringValue(rawData, "name", "");
		this.price = CommonUtils.getFloatValue(rawData, "price");
		this.detailTick = CommonUtils.getLongValue(rawData, "DetailTick");
		this.detail = CommonUtils.getStringValue(rawData, "detail", "");
		this.defaultTitles = CommonUtils.getStringValue(rawData, "DefaultTitles", "");
		this.shareMsgs = CommonUtils.getStringValue(rawData, "ShareMsgs", "");
		this.fsize = CommonUtils.getLongValue(rawData, "fsize");
		this.fixYn = CommonUtils.getIntValue(rawData, "FixYn", 0) == 1;

		try {
			JSONArray ja = new JSONArray(CommonUtils.getStringValue(rawData, "Rows", ""));
			int size = ja.length();
			if (size > 0) {
				this.items = new ArrayList<MagDetailItem>();
				for (int i = 0; i < size; i++) {
					MagDetailItem item = new MagDetailItem();
					JSONObject json = ja.getJSONObject(i);
					item.cover = CommonUtils.optInt(json, "CoverYn", 0) == 1;
					item.thumb = CommonUtils.optString(json, "img_s", "");
					item.imgBg = CommonUtils.optString(json, "img_bg", "");
					item.imgFront = CommonUtils.optString(json, "img_front", "");
					item.positions = TemplateObject.parseImagePostion(CommonUtils.optString(json, "position", ""));
					// texts and layers are optional, and each is a JSON array string nested inside
					// the row.
					if (json.has("texts"))
						item.texts = parseTexts(json.getString("texts"));
					if (json.has("layers"))
						item.layers = parseLayers(json.getString("layers"));

					this.items.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final String getShareMsgs() {
		return shareMsgs;
	}

	public final String getDefaultTitles() {
		return defaultTitles;
	}

}
