/*
 * Singleton that prepares the native image pipeline: loadNativeLibs loads the OpenCV and custom
 * JNI libraries, and initFilters copies six filter mask assets into filterPath the first time it
 * runs. NativeBase calls loadNativeLibs from its static block, and EffectBase calls initFilters
 * before handing filterPath to native code. It also holds one bitmap that callers can share.
 */
package com.galnovio.graphlibray;

import android.graphics.Bitmap;

import com.galnovio.graphlibray.util.FileUtils;
import com.galnovio.wonderfie.WFApp;

import java.io.File;

public final class FilterManager {
	
	/**
	 * Computed once when the class loads, so the application instance must already exist by then.
	 */
	public static String filterPath = WFApp.getInstance().getFilesDir() + "/Filter/";

	private static FilterManager instance;
	public static FilterManager getInstance() {
		if(instance == null) {
			instance = new FilterManager();
		}
		return instance;
	}
	
	private Bitmap bitmap;

	private boolean libsLoaded = false;
	private boolean filtersLoaded = false;
	
	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public final Bitmap getBitmap() {
		return bitmap;
	}
	
	/**
	 * Load native libs.
	 * Include initialize OpenCV libs and custom libs.
	 */
	public final void loadNativeLibs() {
		if(!libsLoaded) {
			try {
				System.loadLibrary("opencv_java3");
				System.loadLibrary("HvJni");
			} catch(UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void initFilters() {
		if(!filtersLoaded) {
			// Set before copying, so later calls skip every copy.
			filtersLoaded = true;
			copyAssetIfMissing("filter/", filterPath, "LomoMask");
			copyAssetIfMissing("filter/", filterPath, "phbackground");
			copyAssetIfMissing("filter/", filterPath, "LightleaksMask");
			copyAssetIfMissing("filter/", filterPath, "sharedboard");
			copyAssetIfMissing("filter/", filterPath, "sharedoverlay");
			copyAssetIfMissing("filter/", filterPath, "sharedvignette");
		}
	}
	
	/**
	 * Copy an asset to the target folder if it is not there yet.
	 * @param assetPath folder in assets
	 */
	private static void copyAssetIfMissing(String assetPath, String targetPath, String fileName) {
		File outputFile = new File(targetPath, fileName);
		// A file already present is kept as is and is not refreshed from assets.
		if(!outputFile.exists()) {
			FileUtils.copyAsset(WFApp.getInstance(), assetPath + fileName, targetPath, fileName);
		}
	}
}
