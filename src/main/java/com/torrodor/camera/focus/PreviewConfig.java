/*
 * Holds a preview width and height, a quality value, a ratio and horizontal and vertical step
 * sizes. The sizes are derived from the display metrics in one of two ways. The two-argument
 * constructor fits a 640:480 shape to the display's shorter side. The three-argument constructor
 * takes the full screen with width as the longer side. Both set the steps to a ninth of the width
 * and a fifth of the height.
 */
package com.torrodor.camera.focus;

import android.util.DisplayMetrics;

public final class PreviewConfig {
	private int width;
	private int height;
	private int quality = 0;
	private float ratio = 0.0F;
	private int stepWidth;
	private int stepHeight;
	public int getWidth() {
		return width;
	}
	public PreviewConfig() {
	}
	public void setRatio(float ratio) {
		this.ratio = ratio;
	}
	public PreviewConfig(DisplayMetrics dm, int quality) {
		// Landscape 1920x1080 gives height 1080 and width (int)(640*1080/480f) = 1440; portrait
		// 1080x1920 gives width 1080 and height 1440.
		if (dm.widthPixels > dm.heightPixels) {
			height = dm.heightPixels;
			width = (int) (640 * height / (float) 480);
		} else {
			width = dm.widthPixels;
			height = (int) (640 * width / (float) 480);
		}
		// Integer division, so with width 1440 and height 1080 the steps are 160 and 216.
		stepWidth = width / 9;
		stepHeight = height / 5;
		this.quality = quality;
		this.ratio = 0.15F;
	}
	
	/**
	 * The byte argument only selects this overload; its value is never read.
	 */
	public PreviewConfig(DisplayMetrics dm, int quality, byte i) {
		if (dm.heightPixels > dm.widthPixels) {
			width = dm.heightPixels;
			height = dm.widthPixels;
		} else {
			width = dm.widthPixels;
			height = dm.heightPixels;
		}
		stepWidth = width / 9;
		stepHeight = height / 5;
		this.quality = quality;
		this.ratio = 0.0F;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	
	public int getQuality() {
		return quality;
	}
	public void setQuality(int quality) {
		this.quality = quality;
	}

	public float getRatio() {
		return ratio;
	}
}
