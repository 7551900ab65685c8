/*
 * Finds faces with OpenCV's LBP frontal-face cascade and returns the largest one as an Android
 * Rect, or null when there is none. detectFaces first copies the cascade XML from assets into the
 * files folder if it is absent. It then converts the bitmap to grayscale and runs multi-scale
 * detection. Any exception is printed and yields an empty list.
 */
package com.galnovio.graphlibray.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.galnovio.graphlibray.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public final class FaceDetector extends NativeBase {
	
	public static Rect detectLargestFace(Context context, Bitmap bitmap) {
		Rect rect = null;
		// Find the largest face as front face.
		List<Rect> faces = detectFaces(context, bitmap, (int)(Math.min(bitmap.getWidth(), bitmap.getHeight()) * 0.1));
		if(faces.size() != 0) {
			rect = faces.get(0);
			int max = rect.width() * rect.height();
			// Only a strictly larger area replaces the current pick, so the first of equal largest
			// faces wins.
			for (int i = 1, n = faces.size(); i < n; ++i) {
				Rect r = faces.get(i);
				int area = r.width() * r.height();
				if(area > max) {
					max = area;
					rect = r;
				}
			}
		}
		
		return rect;
	}
	public static Rect detectFace(Context context, Bitmap bitmap) { return detectLargestFace(context, bitmap); }

	private static List<Rect> detectFaces(Context context, Bitmap bitmap, int minSize) {
		List<Rect> faces = new ArrayList<>();
		
		// Copy cascade file from assets to the files folder
		String targetPath = context.getFilesDir() + "/FaceDetect/";
		File outputFile = new File(targetPath, "lbpcascade_frontalface.xml");
		// Copied only once; later calls reuse the stored file.
		if(!outputFile.exists()) {
			FileUtils.copyAsset(context, "lbpcascade_frontalface.xml", targetPath, "lbpcascade_frontalface.xml");
		}
		
		// Detect and convert result
		try {
			CascadeClassifier cascade = new CascadeClassifier(outputFile.getAbsolutePath());
			// empty() is true when the cascade could not be loaded, and the list then stays empty.
			if(!cascade.empty()) {
				Mat inputMat = new Mat();
				Mat grayMat = new Mat();
				MatOfRect facesMat = new MatOfRect();
				try {
					Utils.bitmapToMat(bitmap, inputMat);
					Imgproc.cvtColor(inputMat, grayMat, Imgproc.COLOR_RGBA2GRAY);
					
					// Scale step 1.1, at least 3 neighbouring hits per face, and an empty max
					// Size, which means no upper size limit.
					cascade.detectMultiScale(grayMat, facesMat, 1.1, 3, 0, new Size(minSize, minSize), new Size());
					org.opencv.core.Rect[] arrays = facesMat.toArray();
					
					for (org.opencv.core.Rect faceRect : arrays) {
						// OpenCV Rect is x, y, width, height, while Android Rect is left, top,
						// right, bottom; for example, (10,20,30,40) becomes (10,20,40,60).
						faces.add(new Rect(faceRect.x, faceRect.y, faceRect.x + faceRect.width, faceRect.y + faceRect.height));
					}
				} finally {
					// The finally block frees native memory even when conversion or detection
					// throws.
					inputMat.release();
					grayMat.release();
					facesMat.release();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return faces;
	}
}
