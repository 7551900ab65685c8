/*
 * Stand-in for OpenCV's Android helper org.opencv.android.Utils, which only OpenCV's Android build
 * ships. It copies pixels between an ARGB_8888 Bitmap and a CV_8UC4 RGBA Mat, as the real one does.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class Utils {

    private Utils() {
    }

    /** Fills mat (made CV_8UC4, the bitmap's size) with the bitmap's pixels as RGBA. */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            rgba[i * 4] = (byte) (p >> 16);
            rgba[i * 4 + 1] = (byte) (p >> 8);
            rgba[i * 4 + 2] = (byte) p;
            rgba[i * 4 + 3] = (byte) (p >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * As bitmapToMat(bitmap, mat). The real one un-premultiplies the bitmap's stored pixels when
     * unPremultiplyAlpha is set; this stand-in reads them through getPixels, which already gives
     * straight (un-premultiplied) colours, so the mat is the same either way.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat, boolean unPremultiplyAlpha) {
        bitmapToMat(bitmap, mat);
    }

    /**
     * As matToBitmap(mat, bitmap): the mat is taken as straight RGBA, which the real one does when
     * premultiplyAlpha is set. The two differ only on half-transparent pixels.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap, boolean premultiplyAlpha) {
        matToBitmap(mat, bitmap);
    }

    /** Writes an RGBA (CV_8UC4), RGB (CV_8UC3) or grey (CV_8UC1) mat into a bitmap of its size. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int r = data[i * channels] & 0xff;
            int g = channels >= 3 ? data[i * channels + 1] & 0xff : r;
            int b = channels >= 3 ? data[i * channels + 2] & 0xff : r;
            int a = channels == 4 ? data[i * channels + 3] & 0xff : 0xff;
            argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
    }

}
