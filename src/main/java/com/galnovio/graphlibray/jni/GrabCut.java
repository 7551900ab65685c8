/*
 * Drives native GrabCut segmentation around one mask Mat kept between calls. initGrabCut hands an
 * image to native code. initMask or loadMask prepares the mask, and grabCut creates one itself if
 * none exists. grabCut refines the mask and writes the cut-out into the caller's bitmap.
 * refineByCurve applies a curve bitmap to an image. releaseMask frees the mask and resets it to
 * null.
 */
package com.galnovio.graphlibray.jni;

import android.graphics.Bitmap;

import com.galnovio.wonderfie.util.BitmapUtils;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

public class GrabCut extends NativeBase {

	private native void hvGrabCutInit(long image);

	private native void hvGenDash(long image, long dash);

	private native boolean hvGenMask(long image, long mask, int type);

	private native void hvGrabCut(long image, long mask);

	private native void hvGrabCutInitMask(long image, long mask, int type);

	private native void hvUpdateByCurve(long image, long curve, int type);
	
	private native void hvMatting(long image, long mask, long dst, int SmoothX, int SmoothY, String find_point_tmp, int rotate);

	public native void hvRelease();

	/**
	 * Null until initMask, loadMask or grabCut creates it; releaseMask frees it and sets it back
	 * to null.
	 */
	private Mat mask;
	
	public final Mat getMask() {
		return mask;
	}

	public final void initGrabCut(Bitmap bitmap) {
		Mat imageMat = new Mat();
		Utils.bitmapToMat(bitmap, imageMat);
		hvGrabCutInit(imageMat.getNativeObjAddr());
		release(imageMat);
	}
	
	public final void initMask(Bitmap bitmap, int type) {
		if(mask == null) {
			mask = new Mat();
		}
		// Stays -1 unless type is 2, the only type for which the bitmap's pixels are sent.
		long bitmapAddr = -1;
		Mat imageMat = null;
		if(type == 2) {
			imageMat = new Mat();
			Utils.bitmapToMat(bitmap, imageMat);
			bitmapAddr = imageMat.getNativeObjAddr();
		}
		hvGrabCutInitMask(bitmapAddr, mask.getNativeObjAddr(), type);
		// release skips null, so for other types there is nothing to free.
		release(imageMat);
	}
	
	public final void loadMask(String path) {
		release(mask);
		// imread yields a single-channel Mat, or an empty Mat when the file cannot be read.
		mask = Imgcodecs.imread(path, Imgcodecs.IMREAD_GRAYSCALE);
	}
	
	public final Bitmap generateDash(Bitmap input) {
		Bitmap bitmap = null;
		if(input != null) {
			Mat imageMat = new Mat();
			Utils.bitmapToMat(input, imageMat);
			// Same size as the input, four 8-bit channels, starting fully transparent.
			Mat dash = new Mat(imageMat.size(), CvType.CV_8UC4, new Scalar(0, 0, 0, 0));
			hvGenDash(imageMat.getNativeObjAddr(), dash.getNativeObjAddr());
			try {
				bitmap = Bitmap.createBitmap(dash.cols(), dash.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(dash, bitmap, true);
			} catch(OutOfMemoryError e) {
				e.printStackTrace();
			}
			release(imageMat);
			release(dash);
		}
		return bitmap;
	}

	public final Bitmap grabCut(Bitmap sourceBitmap, int type) {
		
		Mat imageMat = new Mat();
		Utils.bitmapToMat(sourceBitmap, imageMat);

		// The mask is built lazily with the same type that is passed to hvGenMask.
		if (mask == null) {
			initMask(sourceBitmap, type);
		}
		
		boolean succeed = hvGenMask(imageMat.getNativeObjAddr(), mask.getNativeObjAddr(), type);
		// On failure the converted pixels are written back into sourceBitmap without
		// premultiplying, and null is returned.
		if(!succeed) {
			// No mask was generated.
			Utils.matToBitmap(imageMat, sourceBitmap, false);
			imageMat.release();
			sourceBitmap = null;
		} else {
			try {
				hvGrabCut(imageMat.getNativeObjAddr(), mask.getNativeObjAddr());
				// On success the result overwrites sourceBitmap in place with premultiplied alpha,
				// and the same object is returned; an exception returns null instead.
				Utils.matToBitmap(imageMat, sourceBitmap, true);
				imageMat.release();
			} catch (Exception e) {
				e.printStackTrace();
				sourceBitmap = null;
			}
		}
		
		return sourceBitmap;
	}

	public final Bitmap refineByCurve(Bitmap input, Bitmap curve) {

		Mat imageMat = new Mat();
		// The true flag unpremultiplies alpha on the way in, matching the premultiplied write back
		// below.
		Utils.bitmapToMat(input, imageMat, true);
		Mat curveMat = new Mat();
		Utils.bitmapToMat(curve, curveMat, true);

		try {
			hvUpdateByCurve(imageMat.getNativeObjAddr(), curveMat.getNativeObjAddr(), 1);
			// The refined pixels overwrite input in place; input is returned both on success and
			// on exception.
			Utils.matToBitmap(imageMat, input, true);
		} catch (Exception e) {
			e.printStackTrace();
			return input;
		}
		
		imageMat.release();
		curveMat.release();
		return input;
	}

	public final void releaseMask() {
		release(mask);
		mask = null;
	}
	
	public final Bitmap matting(Bitmap bitmap, Bitmap maskBitmap, int smoothX, int smoothY, String filePath) {
		
		Bitmap outBitmap = null;
		try {
			Mat inputMat = new Mat();
			Utils.bitmapToMat(bitmap, inputMat);
			Mat maskMat = new Mat();
			Utils.bitmapToMat(maskBitmap, maskMat);
			Mat outputMat = new Mat();
			
			// Passes the file path and its EXIF rotation, read through BitmapUtils, together with
			// the three Mats.
			hvMatting(inputMat.getNativeObjAddr(), maskMat.getNativeObjAddr(), outputMat.getNativeObjAddr(), smoothX, smoothY, filePath, BitmapUtils.getExifRotation(filePath));
			
			outBitmap = Bitmap.createBitmap(outputMat.cols(), outputMat.rows(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(outputMat, outBitmap, true);
			release(inputMat);
			release(maskMat);
			release(outputMat);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return outBitmap;
	}
}
