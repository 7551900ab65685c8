/*
 * Wraps a native object detector that is built for the current frame size; detect and release do
 * nothing until a size has created it.
 */
package com.torrodor.camare;

import com.galnovio.objectdetect.ObjectDetect;

import org.opencv.core.Mat;

public final class DetectorImpl implements Detector {

	int width;
	int height;
	ObjectDetect detector = null;

	@Override
	public final void release() {
		if (detector != null) {
			detector.release();
		}
	}

	@Override
	public final void setFrameSize(int w, int h) {
		// Width and height start at zero, so the first call with a nonzero dimension builds the
		// detector, and a repeated size keeps the same one.
		if (height != h || width != w) {
			width = w;
			height = h;
			detector = new ObjectDetect(w, h);
		}
	}

	@Override
	public final void detect(Mat mat, org.opencv.core.MatOfRect ret) {
		if (detector != null) {
			detector.detect(mat, ret);
		}
	}

}
