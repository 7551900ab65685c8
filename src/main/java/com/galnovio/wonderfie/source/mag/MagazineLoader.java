/*
 * Serves the built-in magazines and their pages from the magazine asset, which is parsed once into
 * the static magJsonCache. magList maps each magazine sequence to its name, cover image, and cover
 * and inside arrays of detail sequences. magDetailList maps each detail sequence to drawable
 * names, positions, texts and layers. Built-in pages carry drawable resource ids and sourceType 1,
 * and -9999 stands for the free-combination entry and the blank page.
 */
package com.galnovio.wonderfie.source.mag;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MagazineLoader {
	/**
	 * Loaded lazily by loadJson and never reset, so later calls reuse the parsed asset.
	 */
	private static JSONObject magJsonCache;

	/**
	 * The parameter order is height, width, left, top.
	 */
	private static ImagePosition createPosition(int height, int width, int x, int y) {
		ImagePosition ip = new ImagePosition();
		ip.height = height;
		ip.width = width;
		ip.left = x;
		ip.top = y;
		return ip;
	}

	private static MagDetailItem createDetailItem(int seq, Object thumb, Object bg, Object front,
			List<ImagePosition> positions, List<MagDetailText> texts, List<MagDetailLayer> layers) {
		MagDetailItem item = new MagDetailItem();
		item.sourceType = 1;
		item.seq = seq;
		item.thumb = thumb;
		item.imgBg = bg;
		item.imgFront = front;
		item.positions = positions;
		if (texts != null)
			item.texts = texts;
		if (layers != null)
			item.layers = layers;
		return item;
	}

	/**
	 * Throws JSONException when seq has no entry in magDetailList or a required key is missing.
	 * Drawable names are resolved to resource ids. The positions array is read under the key
	 * postions, and an empty array falls back to the single full-page frame.
	 */
	private static MagDetailItem parseDetailItem(int seq, JSONObject magDetailMap) throws JSONException {
		JSONObject detailJsonObj = magDetailMap.getJSONObject(String.valueOf(seq));
		int thum = WFApp.getInstance().getResourceId("drawable", detailJsonObj.getString("thumb"));
		int bg = WFApp.getInstance().getResourceId("drawable", detailJsonObj.getString("img_bg"));
		int front = WFApp.getInstance().getResourceId("drawable", detailJsonObj.getString("img_front"));
		JSONArray pJson = detailJsonObj.getJSONArray("postions");
		List<ImagePosition> ips;
		if (pJson == null || pJson.length() == 0) {
			ips = defaultPositions();
		} else {
			int size = pJson.length();
			ips = new ArrayList<ImagePosition>();
			for (int i = 0; i < size; i++) {
				JSONObject p = pJson.getJSONObject(i);
				ips.add(createPosition(p.getInt("height"), p.getInt("width"), p.getInt("left"), p.getInt("top")));
			}
		}
		List<MagDetailText> texts = null;
		if (detailJsonObj.has("texts"))
			texts = MagazineInfo.parseTexts(detailJsonObj.getString("texts"));
		List<MagDetailLayer> lays = null;
		if (detailJsonObj.has("layers"))
			lays = MagazineInfo.parseLayers(detailJsonObj.getString("layers"));
		return createDetailItem(seq, thum, bg, front, ips, texts, lays);
	}

	private static TemplateObject createMagazine(int seq, String name, int img) {
		Magazine mag = new Magazine();
		mag.setSeq(seq);
		mag.setType(1);
		mag.setName(name);
		mag.setImg(img);
		return mag;
	}

	/**
	 * The free-combination entry comes first. Each magList key is then parsed as an integer
	 * sequence and paired with its name and drawable. A JSON error stops adding entries but still
	 * returns those already collected.
	 */
	public static List<TemplateObject> getMagazines() {
		List<TemplateObject> items = new ArrayList<TemplateObject>();
		items.add(createMagazine(-9999, WFApp.getInstance().getString(R.string.wf_source_magazine_freecomb),
				R.drawable.mgz_freecomb));

		if (items.size() == 1)
			try {
				// fixed mag
				magJsonCache = loadJson();
				String key;
				JSONObject magList = magJsonCache.getJSONObject("magList");
				JSONObject mag;
				Iterator<String> it = magList.keys();
				while (it.hasNext()) {
					key = it.next();
					mag = magList.getJSONObject(key);
					items.add(createMagazine(Integer.valueOf(key), mag.getString("name"),
							WFApp.getInstance().getResourceId("drawable", mag.getString("img"))));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return items;
	}

	public static List<MagDetailItem> getDetailItems(int magTmplSeq) {
		return loadDetailItems(magTmplSeq, 0);
	}

	/**
	 * type 0 returns cover then inside pages, 1 returns only covers, and 2 returns only inside
	 * pages. For -9999, the pages of every built-in magazine are concatenated. A sequence absent
	 * from magList yields null, which MagazineDetailStore treats as a downloaded magazine. A JSON
	 * error returns null or a partial list.
	 */
	private static List<MagDetailItem> loadDetailItems(int seq, int type) {
		List<MagDetailItem> items = null;
		try {
			if (seq == -9999) {
				// all
				items = new ArrayList<MagDetailItem>();
				if (items.size() == 0) {
					JSONObject mag;

					magJsonCache = loadJson();
					JSONObject magList = magJsonCache.getJSONObject("magList");
					JSONObject magDetailList = magJsonCache.getJSONObject("magDetailList");
					Iterator<String> it = magList.keys();
					while (it.hasNext()) {
						mag = magList.getJSONObject(it.next());
						items.addAll(parseItemsByType(mag, magDetailList, type));
					}
				}
			} else {
				magJsonCache = loadJson();
				String key = String.valueOf(seq);
				if (magJsonCache.getJSONObject("magList").has(key)) {
					// fixed mag
					JSONObject magDetailList = magJsonCache.getJSONObject("magDetailList");
					items = new ArrayList<MagDetailItem>();
					JSONObject mag = magJsonCache.getJSONObject("magList").getJSONObject(String.valueOf(seq));
					items.addAll(parseItemsByType(mag, magDetailList, type));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}

	private static List<MagDetailItem> parseItems(JSONArray magIds, JSONObject magDetailList) throws JSONException {
		List<MagDetailItem> list = new ArrayList<MagDetailItem>();
		int size = magIds.length();
		for (int i = 0; i < size; i++) {
			list.add(parseDetailItem(magIds.getInt(i), magDetailList));
		}
		return list;

	}

	private static List<MagDetailItem> parseItemsByType(JSONObject mag, JSONObject detailList, int type)
			throws JSONException {
		List<MagDetailItem> list = new ArrayList<MagDetailItem>();
		if (type == 0 || type == 1)
			list.addAll(parseItems(mag.getJSONArray("cover"), detailList));
		if (type == 0 || type == 2)
			list.addAll(parseItems(mag.getJSONArray("inside"), detailList));
		return list;
	}

	/**
	 * Blank page placed first in free-combination lists. It uses small and full blank drawables,
	 * no front image (0) and one full-page frame.
	 */
	public static MagDetailItem createBlankItem() {
		return createDetailItem(-9999, R.drawable.blank_1_s, R.drawable.blank_1, 0, defaultPositions(), null, null);
	}

	public static List<MagDetailItem> getCoverDetailItems(int magTmplSeq) {
		return loadDetailItems(magTmplSeq, 1);
	}

	public static List<MagDetailItem> getInsideDetailItems(int magTmplSeq) {
		return loadDetailItems(magTmplSeq, 2);
	}

	/**
	 * Reads and parses the asset only while the cache is null. A parse failure leaves the cache
	 * null, so the next call retries.
	 */
	private static JSONObject loadJson() throws JSONException {
		if (magJsonCache == null) {
			String json = AssetReader.readAsset("magazine");
			magJsonCache = new JSONObject(json);
		}
		return magJsonCache;

	}

	/**
	 * -9999 builds a fresh blank item. Any other sequence is looked up in magDetailList, and a
	 * JSON error returns null.
	 */
	public static MagDetailItem getDetailItem(int seq) {
		MagDetailItem item = null;
		if (seq == -9999) {
			item = createBlankItem();
		} else {
			try {
				magJsonCache = loadJson();
				item = parseDetailItem(seq, magJsonCache.getJSONObject("magDetailList"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return item;
	}

	private static List<ImagePosition> defaultPositions() {
		List<ImagePosition> ips = new ArrayList<ImagePosition>();
		// One 640 by 960 frame at the origin, the same 640:960 ratio MagazineAdapter uses for cell
		// height.
		ips.add(createPosition(960, 640, 0, 0));
		return ips;
	}
}
