/*
 * Loads a file from the app's assets folder into a String through the application instance's
 * AssetManager.
 */
package com.galnovio.wonderfie.util;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetReader {
	
	/**
	 * Copies the stream one byte at a time, then decodes it with the platform default charset.
	 * Logs and returns null if the asset cannot be opened or read.
	 */
	public static String readAsset(String name) {
		InputStream inputStream = null;
		try {
			inputStream = WFApp.getInstance().getAssets().open(name);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int i = -1;
			while ((i = inputStream.read()) != -1) {
				outputStream.write(i);
			}
			return outputStream.toString();
		} catch (IOException e) {
			Log.info(AssetReader.class, "no file:" + name);
			return null;
		}
	}
}
