/*
 * Stand-in for the app's HvObjDetect native library, which can't be had. It backs
 * com.galnovio.objectdetect.ObjectDetect: for a colour frame (the BGR image the app converts from
 * an NV21 preview frame) of the size the detector was made for, it finds the subjects that stand
 * out from the background by plain image analysis in OpenCV: the dominant (median) colour is taken
 * as the background, pixels far enough from it form a mask, and the bounding boxes of the mask's
 * blobs whose width and height both reach the minimum size (the app's 40, in pixels) are the
 * detections. They are written into the caller's MatOfRect (rows of CV_32SC4 x, y, width, height),
 * largest first.
 */
#include <jni.h>
#include <algorithm>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

namespace {

struct Detector {
    int width, height, minSize;
    cv::Mat blurred, diff, mask;  // working images kept between frames
};

// Median of an 8-bit single-channel image.
int median8u(const cv::Mat &m) {
    int hist[256] = {0};
    for (int y = 0; y < m.rows; y++) {
        const uchar *p = m.ptr<uchar>(y);
        for (int x = 0; x < m.cols; x++) hist[p[x]]++;
    }
    long half = (long) m.total() / 2, seen = 0;
    for (int v = 0; v < 256; v++) {
        seen += hist[v];
        if (seen > half) return v;
    }
    return 255;
}

void detect(Detector &d, const cv::Mat &frame, std::vector<cv::Rect> &found) {
    if (frame.cols != d.width || frame.rows != d.height || frame.depth() != CV_8U || frame.channels() > 4) return;
    cv::GaussianBlur(frame, d.blurred, cv::Size(5, 5), 0);
    // Background colour: the per-channel median, since the background covers most of the frame.
    std::vector<cv::Mat> planes;
    cv::split(d.blurred, planes);
    cv::Scalar background;
    for (size_t c = 0; c < planes.size(); c++) background[c] = median8u(planes[c]);
    // Distance from the background: the largest difference over the channels.
    for (size_t c = 0; c < planes.size(); c++) {
        cv::absdiff(planes[c], background[c], planes[c]);
        if (c == 0) planes[0].copyTo(d.diff); else cv::max(d.diff, planes[c], d.diff);
    }
    // Threshold above the background's own spread (its median distance), at least 32 levels.
    int threshold = 32 + 3 * median8u(d.diff);
    cv::threshold(d.diff, d.mask, threshold, 255, cv::THRESH_BINARY);
    cv::Mat kernel = cv::getStructuringElement(cv::MORPH_ELLIPSE, cv::Size(5, 5));
    cv::morphologyEx(d.mask, d.mask, cv::MORPH_OPEN, kernel);
    cv::morphologyEx(d.mask, d.mask, cv::MORPH_CLOSE, kernel);
    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(d.mask, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_SIMPLE);
    for (const auto &contour : contours) {
        cv::Rect box = cv::boundingRect(contour);
        if (box.width >= d.minSize && box.height >= d.minSize) found.push_back(box);
    }
    std::stable_sort(found.begin(), found.end(),
                     [](const cv::Rect &a, const cv::Rect &b) { return a.area() > b.area(); });
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_com_galnovio_objectdetect_ObjectDetect_nativeCreateObject(JNIEnv *, jclass, jint width,
                                                                                       jint height, jint group) {
    return reinterpret_cast<jlong>(new Detector{width, height, group});
}

JNIEXPORT void JNICALL Java_com_galnovio_objectdetect_ObjectDetect_nativeDestroyObject(JNIEnv *, jclass, jlong handle) {
    delete reinterpret_cast<Detector *>(handle);  // handle 0 after release: nothing to do
}

/* Replaces the contents of the MatOfRect at rst with the boxes found on the frame at ptr. */
JNIEXPORT void JNICALL Java_com_galnovio_objectdetect_ObjectDetect_nativeDetect(JNIEnv *, jclass, jlong handle, jlong ptr,
                                                                                jlong rst) {
    if (rst == 0) return;
    std::vector<cv::Rect> found;
    Detector *d = reinterpret_cast<Detector *>(handle);
    if (d != nullptr && ptr != 0) {
        try {
            detect(*d, *reinterpret_cast<cv::Mat *>(ptr), found);
        } catch (const cv::Exception &) {
            found.clear();
        }
    }
    cv::Mat(found, true).copyTo(*reinterpret_cast<cv::Mat *>(rst));
}

}  // extern "C"
