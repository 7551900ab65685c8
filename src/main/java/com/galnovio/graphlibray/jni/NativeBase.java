/*
 * Loads the native libraries when any subclass first loads; release frees a Mat and ignores null.
 */
package com.galnovio.graphlibray.jni;

import com.galnovio.graphlibray.FilterManager;

import org.opencv.core.Mat;

public class NativeBase {

	static {
		FilterManager.getInstance().loadNativeLibs();
	}
	
	public static void release(Mat mat) {
		if(mat != null) {
			mat.release();
		}
	}
}
