/*
 * Holds one header item: its view id, label text and icon resource.
 */
package com.galnovio.wonderfie.gui;

public final class TitleItem {
	int id, iconRes;
	String text;
	public TitleItem(int id, String text, int iconRes) {
		this.id = id;
		this.text = text;
		this.iconRes = iconRes;
	}
}
