/*
 * Contract for a frame detector: set its frame size, detect rectangles into a MatOfRect, then
 * release it.
 */
package com.torrodor.camare;

import org.opencv.core.Mat;

public interface Detector {

	void release();

	void setFrameSize(int w, int h);

	void detect(Mat mat, org.opencv.core.MatOfRect ret);

}
