/*
 * Wraps EffectBase: setSource caches a bitmap as an OpenCV Mat, and render runs a native effect on
 * it into a new ARGB_8888 bitmap. setSource must come first because inputMat starts null.
 */
package com.galnovio.graphlibray.effect;

import android.graphics.Bitmap;

import com.galnovio.graphlibray.jni.NativeBase;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public final class EffectProcessor extends NativeBase {
	
	private Mat inputMat;
	private EffectBase effectBase = new EffectBase();
	
	public final Bitmap render(int type) {
		Mat outputMat = new Mat();
		effectBase.applyEffect(inputMat.getNativeObjAddr(), outputMat.getNativeObjAddr(), type);
		
		Bitmap bitmap = Bitmap.createBitmap(outputMat.cols(), outputMat.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(outputMat, bitmap);
		release(outputMat);
		return bitmap;
	}
	public final Bitmap applyFilter(int type) { return render(type); }
	
	public final void setSource(Bitmap bitmap) {
		// Frees the previous Mat before replacing it.
		release(inputMat);
		
		inputMat = new Mat();
		Utils.bitmapToMat(bitmap, inputMat);
	}
}
