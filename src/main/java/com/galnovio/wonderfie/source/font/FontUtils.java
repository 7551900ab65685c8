/*
 * Typeface and font-list helpers backed by the app's assets "fonts" folder. loadTypefaceFromPath
 * tries a real file before falling back to an asset name. The loaders return Typeface.DEFAULT for
 * an empty name or path and whenever loading throws.
 */
package com.galnovio.wonderfie.source.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class FontUtils {

	public static Typeface loadTypeface(String name) {// from assets "fonts" 
		if (!TextUtils.isEmpty(name)) {
			AssetManager manager = WFApp.getInstance().getAssets();
			try {
				// ".ttf" is appended only when missing, so "abc" and "abc.ttf" both load
				// "fonts/abc.ttf".
				if (!name.endsWith(".ttf")) {
						name = name + ".ttf";
				}
				return Typeface.createFromAsset(manager, "fonts/" + name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return Typeface.DEFAULT;
	}

	public static List<TemplateObject> listFontAssets() {
		List<TemplateObject> fonts = new ArrayList<>();
		AssetManager manager = WFApp.getInstance().getAssets();
		try {
			String[] files = manager.list("fonts");
			for (String file : files) {
				// Every ".ttf" occurrence is removed, so "serif.ttf" becomes "serif". Name and
				// file both get this bare name, which loadTypeface extends back to the asset file.
				// Files without ".ttf" are listed unchanged.
				String name = file.replace(".ttf", "");
				Font font = new Font();
				font.setType(1);
				font.setName(name);
				font.setFile(name);
				fonts.add(font);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fonts;
	}

	public static Typeface loadTypefaceFromPath(String path) {
		if (!TextUtils.isEmpty(path)) {
			try {
				File file = new File(path);
				// A path not on disk is treated as an asset font name, so the bare names stored by
				// listFontAssets also resolve here.
				if (file.exists()) {
					return Typeface.createFromFile(path);
				} else {
					return loadTypeface(path);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return Typeface.DEFAULT;
	}
	public static Typeface getTypeface(String path) { return loadTypefaceFromPath(path); }

}
