/*
 * Works out a preview size from an aspect ratio string and the display's pixel size, plus the
 * horizontal and vertical margins that centre it.
 */
package com.torrodor.camare;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

public final class PreviewSizer {

	private int previewWidth;
	private int previewHeight;
	private int offsetX;
	private int offsetY;
	private Context context;
	private DisplayMetrics metrics;
	private String ratio = "";

	public PreviewSizer(Context context, String ratio) {
		this.context = context;
		metrics = this.context.getResources().getDisplayMetrics();
		this.ratio = ratio;
		this.computeSize();
	}

	private void computeSize() {
		// Null or empty ratio becomes default, which uses the full display size.
		if (TextUtils.isEmpty(ratio)) {
			ratio = "default";
		}
		// Most ratios keep the display height and divide before multiplying, so the width is
		// rounded down; for example, 4:3 at height 1080 gives 1080 / 3 * 4 = 1440.
		switch (ratio) {
			case "1:1":
				previewHeight = metrics.heightPixels;
				previewWidth = previewHeight;
				break;
			case "16:9":
				previewHeight = metrics.heightPixels;
				previewWidth = metrics.widthPixels;
				// Integer division makes this true whenever width is at least height; for example,
				// height 1080 gives width 1080 / 9 * 16 = 1920.
				if (previewWidth / previewHeight > 0) {
					previewWidth = (previewHeight / 9) * 16;
				} else {
					previewHeight = (previewWidth / 16) * 9;
				}
				break;
			case "4:3":
				previewHeight = metrics.heightPixels;
				previewWidth = (previewHeight / 3) * 4;
				break;
			case "3:2":
				previewHeight = metrics.heightPixels;
				previewWidth = (previewHeight / 2) * 3;
				break;
			default:
				previewHeight = metrics.heightPixels;
				previewWidth = metrics.widthPixels;
				break;
		}
		// Each margin is half of the space left over, and is negative when the preview is larger
		// than the display; for example, a width of 1440 on 2340 gives 450.
		offsetX = (metrics.widthPixels - previewWidth) / 2;
		offsetY = (metrics.heightPixels - previewHeight) / 2;
	}

	public final int getOffsetY() {
		return offsetY;
	}

	/**
	 * An empty ratio is stored, but the size and offsets are not recomputed.
	 */
	public final void setRatio(String ratio) {
		this.ratio = ratio;
		if (!TextUtils.isEmpty(this.ratio)) {
			this.computeSize();
		}
	}

	public final int getOffsetX() {
		return offsetX;
	}

}
