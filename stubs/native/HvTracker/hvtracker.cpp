/*
 * Stand-in for the app's HvTracker native library, which can't be had. It backs
 * com.galnovio.tracker.KCFTracker with OpenCV's KCF tracker (cv::TrackerKCF, contrib tracking
 * module) and com.galnovio.tracker.RectF with a cv::Rect2f held behind a long handle. The tracker
 * reads the frame through its cv::Mat* and reads and writes the box through the RectF's handle.
 */
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/tracking.hpp>

namespace {

struct Tracker {
    cv::Ptr<cv::TrackerKCF> kcf;  // empty until init succeeds
};

cv::Rect2f *rectOf(jlong handle) { return reinterpret_cast<cv::Rect2f *>(handle); }

}  // namespace

extern "C" {

// ---- KCFTracker ----

JNIEXPORT jlong JNICALL Java_com_galnovio_tracker_KCFTracker_nativeCreateObject(JNIEnv *, jclass) {
    return reinterpret_cast<jlong>(new Tracker());
}

JNIEXPORT void JNICALL Java_com_galnovio_tracker_KCFTracker_nativeDestroyObject(JNIEnv *, jclass, jlong handle) {
    delete reinterpret_cast<Tracker *>(handle);  // handle 0 after release: nothing to do
}

/*
 * Learns the target in box on frame. fresh (always true from the app) starts a new model rather
 * than re-initialising the previous one. A box OpenCV rejects (empty, or outside the frame) leaves
 * no model, so later updates report the target lost.
 */
JNIEXPORT void JNICALL Java_com_galnovio_tracker_KCFTracker_nativeInit(JNIEnv *, jclass, jlong handle, jlong matPtr,
                                                                       jlong rectPtr, jboolean fresh) {
    Tracker *t = reinterpret_cast<Tracker *>(handle);
    if (t == nullptr || matPtr == 0 || rectPtr == 0) return;
    try {
        if (fresh || t->kcf.empty()) t->kcf = cv::TrackerKCF::create();
        t->kcf->init(*reinterpret_cast<cv::Mat *>(matPtr), cv::Rect(*rectOf(rectPtr)));
    } catch (const cv::Exception &) {
        t->kcf.release();
    }
}

/* Finds the target on frame; on success the box is moved there. Returns whether it was found. */
JNIEXPORT jboolean JNICALL Java_com_galnovio_tracker_KCFTracker_nativeUpdate(JNIEnv *, jclass, jlong handle, jlong matPtr,
                                                                             jlong rectPtr) {
    Tracker *t = reinterpret_cast<Tracker *>(handle);
    if (t == nullptr || t->kcf.empty() || matPtr == 0 || rectPtr == 0) return JNI_FALSE;
    try {
        cv::Rect box;
        if (!t->kcf->update(*reinterpret_cast<cv::Mat *>(matPtr), box)) return JNI_FALSE;
        *rectOf(rectPtr) = cv::Rect2f(box);
        return JNI_TRUE;
    } catch (const cv::Exception &) {
        return JNI_FALSE;
    }
}

// ---- RectF ----

JNIEXPORT jlong JNICALL Java_com_galnovio_tracker_RectF_nativeCreateObject(JNIEnv *, jclass) {
    return reinterpret_cast<jlong>(new cv::Rect2f());
}

JNIEXPORT jfloat JNICALL Java_com_galnovio_tracker_RectF_nativeGetX(JNIEnv *, jclass, jlong h) { return rectOf(h)->x; }
JNIEXPORT jfloat JNICALL Java_com_galnovio_tracker_RectF_nativeGetY(JNIEnv *, jclass, jlong h) { return rectOf(h)->y; }
JNIEXPORT jfloat JNICALL Java_com_galnovio_tracker_RectF_nativeGetWidth(JNIEnv *, jclass, jlong h) { return rectOf(h)->width; }
JNIEXPORT jfloat JNICALL Java_com_galnovio_tracker_RectF_nativeGetHeight(JNIEnv *, jclass, jlong h) { return rectOf(h)->height; }

// The setters return the value now stored.
JNIEXPORT jfloat JNICALL Java_com_galnovio_tracker_RectF_nativeSetX(JNIEnv *, jclass, jlong h, jfloat v) { return rectOf(h)->x = v; }
JNIEXPORT jfloat JNICALL Java_com_galnovio_tracker_RectF_nativeSetY(JNIEnv *, jclass, jlong h, jfloat v) { return rectOf(h)->y = v; }
JNIEXPORT jfloat JNICALL Java_com_galnovio_tracker_RectF_nativeSetWidth(JNIEnv *, jclass, jlong h, jfloat v) { return rectOf(h)->width = v; }
JNIEXPORT jfloat JNICALL Java_com_galnovio_tracker_RectF_nativeSetHeight(JNIEnv *, jclass, jlong h, jfloat v) { return rectOf(h)->height = v; }

}  // extern "C"
