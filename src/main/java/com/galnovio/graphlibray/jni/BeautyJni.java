/*
 * Java side of native face and body retouching. Each bitmap helper copies a Bitmap into an OpenCV
 * Mat and passes the native Mat addresses to a native method that fills an output Mat. It then
 * builds an ARGB_8888 bitmap sized to that output and frees both Mats. Static helpers copy the
 * Haar cascade XML files from raw resources into a folder, skipping files already present.
 * Extending NativeBase makes sure the native libraries are loaded before any native method here
 * runs.
 */
package com.galnovio.graphlibray.jni;

import android.content.Context;
import android.graphics.Bitmap;

import com.galnovio.graphlibray.effect.EffectList.FilterType;
import com.galnovio.graphlibray.util.FileUtils;

import java.io.File;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class BeautyJni extends NativeBase {
	
	private Mat cachedMat;

	public native void setDealType(int type);

	public native void enlarger(long addrRgba, long outAddrRgba, int magnification, int enlargedX, int enlargedY);

	public native void slimming(long addrRgba, long outAddrRgba, int magnification, int imgWith, int imgHeight, int strong, int plus);

	public native void heighten(long addrRgba, long outAddrRgba, int magnification, int width, int heigth, boolean isFlip);

	public native void breast(long addrRgba, long outAddrRgba, int SecondarySamples, int LeftX, int LeftY, int RightY, int chestWith, int chestHight, int strong);

	public native void dealAuto(long addrRgbaA, long addrRgbaB, int leftEyeX, int leftEyeY, int rightEyeX, int rightEyeY, int BinoucularDistance);

	public native void beautySkin(long addrRgba, long outAddrRgba, int MAX_BILATERAL_FILER_X, int MAX_BILATERAL_FILER_Y, int range);

	public native boolean detectFace(long addrRgba, String fileUri);

	public native void resetFeatureTmp();

	public native float[] getFeatureTmp();

	public native void setFeatureTmp(float[] result);

	public native void commitFeatureTmp();

	public native void acne(long addrRgba, int keyx, int keyy, int value);

	public native void dealFilter(long addrRgbaA, long addrRgbaB, int dealType, int mX, int mY, int gsize, int filterType);

	public native void releaseHeighten();

	/**
	 * Copy file if file does not exist.
	 * @param targetPath target folder
	 * @param rawResId raw resource to copy from
	 */
	private static void copyCascadeFile(Context context, String targetPath, String outputFileName, int rawResId) {
		// Only a missing file triggers a copy; an existing file is kept even if its resource has
		// changed.
		File outputFile = new File(targetPath, outputFileName);
		if(!outputFile.exists()) {
			FileUtils.copyRawResource(context, rawResId, outputFile);
		}
	}
	
	/**
	 * Copies three cascade files under fixed names, pairing the face, left eye and right eye
	 * resource ids with the file names in that order.
	 */
	public static void copyCascadeFiles(Context context, String targetPath, int faceResId, int leftEyeResId, int rightEyeResId) {
		// Copy cascade files from raw resources to the target folder
		copyCascadeFile(context, targetPath, "haarcascade_frontalface_alt2.xml", faceResId);
		copyCascadeFile(context, targetPath, "haarcascade_mcs_lefteye.xml", leftEyeResId);
		copyCascadeFile(context, targetPath, "haarcascade_mcs_righteye.xml", rightEyeResId);
	}
	
	/**
	 * Auto beautify bitmap. Correct and enhance.
	 */
	public final Bitmap autoBeautify(Bitmap bitmap, int leftX, int leftY, int rightX, int rightY, int eyeDistance) {
		Mat inputMat = new Mat();
		Utils.bitmapToMat(bitmap, inputMat);
		Mat outputMat = new Mat();
		// outputMat starts empty, so the result size is whatever the native call writes into it.
		dealAuto(inputMat.getNativeObjAddr(), outputMat.getNativeObjAddr(), leftX, leftY, rightX, rightY, eyeDistance);

		// Width is cols and height is rows; for example, a 720x1280 result gives a 720-wide,
		// 1280-tall bitmap.
		Bitmap output = Bitmap.createBitmap(outputMat.cols(), outputMat.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(outputMat, output);

		outputMat.release();
		inputMat.release();

		return output;
	}

	/**
	 * Apply a filter to the source bitmap.
	 * @param filterType Original is used when null
	 */
	public final Bitmap applyFilter(Bitmap sourcebitmap, int dealType, int argumentX, int argumentY, int gsize, FilterType filterType) {
		Mat inputMat = new Mat();
		Utils.bitmapToMat(sourcebitmap, inputMat);
		Mat outputMat = new Mat();
		if(filterType == null) {
			filterType = FilterType.values()[0];
		}
		// The ordinal is the filter id sent to native code; for example, Lightleaks is 20, so the
		// enum order is part of this call.
		int ordinal = filterType.ordinal();
		dealFilter(inputMat.getNativeObjAddr(), outputMat.getNativeObjAddr(), dealType, argumentX, argumentY, gsize,ordinal);

		Bitmap ouputBitmap = Bitmap.createBitmap(outputMat.cols(), outputMat.rows(), Bitmap.Config.ARGB_8888);
		// The true flag premultiplies alpha when writing into the bitmap, while autoBeautify uses
		// the default without it.
		Utils.matToBitmap(outputMat, ouputBitmap, true);

		outputMat.release();
		inputMat.release();
		
		return ouputBitmap;
	}
	
	public final void setSourceImage(Bitmap bitmap) {
		// Replaces cachedMat on each call with a fresh copy of the bitmap's pixels.
		cachedMat = new Mat();
		Utils.bitmapToMat(bitmap, cachedMat);
	}
}
