/*
 * Stand-in for the beauty part of the app's HvJni native library, which can't be had. It backs the
 * native methods of com.galnovio.graphlibray.jni.BeautyJni that the app calls, on CV_8UC4 RGBA Mats:
 * beautySkin smooths skin with a bilateral filter (strength from blur) and whitens with a brightening
 * curve (strength from white); enlarger bulges the picture around a point (eye enlarging); slimming
 * pushes the picture within a radius along a drag (liquify); breast bulges one or two circles; acne
 * fills a small circle from its surroundings with cv::inpaint; detectFace finds the largest face with
 * the frontal-face Haar cascade and keeps its corners as the feature points, which reset/get/set/
 * commitFeatureTmp hold between edits (a working copy and a committed copy).
 */
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>
#include <opencv2/photo.hpp>
#include <cmath>
#include <mutex>
#include <string>
#include <vector>

namespace {

std::mutex featureLock;
std::vector<float> featureTmp, featureCommitted;

cv::Mat &mat(jlong addr) {
    return *reinterpret_cast<cv::Mat *>(addr);
}

// Fills map with, for each pixel of the picture, the source point it takes its colour from. The
// identity everywhere; the callers change it inside their circles.
void identityMap(cv::Size size, cv::Mat &mapX, cv::Mat &mapY) {
    mapX.create(size, CV_32F);
    mapY.create(size, CV_32F);
    for (int y = 0; y < size.height; y++) {
        float *mx = mapX.ptr<float>(y), *my = mapY.ptr<float>(y);
        for (int x = 0; x < size.width; x++) {
            mx[x] = (float) x;
            my[x] = (float) y;
        }
    }
}

// Local scaling: inside radius r around (cx, cy) each pixel takes its colour from nearer the centre,
// by at most the factor 1 - a at the centre and not at all on the rim, so the content grows outward.
void bulge(cv::Mat &mapX, cv::Mat &mapY, float cx, float cy, float r, float a) {
    if (r <= 0 || a <= 0) return;
    int x0 = std::max(0, (int) std::floor(cx - r)), x1 = std::min(mapX.cols - 1, (int) std::ceil(cx + r));
    int y0 = std::max(0, (int) std::floor(cy - r)), y1 = std::min(mapX.rows - 1, (int) std::ceil(cy + r));
    for (int y = y0; y <= y1; y++) {
        for (int x = x0; x <= x1; x++) {
            float dx = mapX.at<float>(y, x) - cx, dy = mapY.at<float>(y, x) - cy;
            float t2 = (dx * dx + dy * dy) / (r * r);
            if (t2 >= 1) continue;
            float scale = 1 - a * (1 - t2) * (1 - t2);
            mapX.at<float>(y, x) = cx + dx * scale;
            mapY.at<float>(y, x) = cy + dy * scale;
        }
    }
}

void warp(const cv::Mat &in, cv::Mat &out, const cv::Mat &mapX, const cv::Mat &mapY) {
    cv::Mat result;
    cv::remap(in, result, mapX, mapY, cv::INTER_LINEAR, cv::BORDER_REPLICATE);
    result.copyTo(out);
}

} // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_beautySkin(JNIEnv *, jobject, jlong inAddr, jlong outAddr, jint blur, jint white, jint) {
    const cv::Mat &in = mat(inAddr);
    std::vector<cv::Mat> ch;
    cv::split(in, ch);
    cv::Mat rgb;
    cv::merge(std::vector<cv::Mat>{ch[0], ch[1], ch[2]}, rgb);
    if (blur > 0) {
        cv::Mat smooth;
        cv::bilateralFilter(rgb, smooth, blur, blur * 5.0, blur);
        rgb = smooth;
    }
    if (white > 0) {
        // v' = 255 log(1 + white v / 255) / log(1 + white): brighter mid-tones, black and white kept.
        cv::Mat lut(1, 256, CV_8U);
        for (int v = 0; v < 256; v++)
            lut.at<uchar>(v) = cv::saturate_cast<uchar>(255 * std::log(1 + white * v / 255.0) / std::log(1.0 + white));
        cv::LUT(rgb, lut, rgb);
    }
    std::vector<cv::Mat> rgbCh;
    cv::split(rgb, rgbCh);
    rgbCh.push_back(ch[3]);
    cv::merge(rgbCh, mat(outAddr));
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_enlarger(JNIEnv *, jobject, jlong inAddr, jlong outAddr, jint x, jint y, jint r) {
    const cv::Mat &in = mat(inAddr);
    cv::Mat mapX, mapY;
    identityMap(in.size(), mapX, mapY);
    bulge(mapX, mapY, (float) x, (float) y, (float) r, 0.5f);
    warp(in, mat(outAddr), mapX, mapY);
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_breast(JNIEnv *, jobject, jlong inAddr, jlong outAddr, jint u1, jint v1, jint w1, jint u2, jint v2, jint w2, jint strength) {
    // strength is a percentage of the largest bulge; a radius w of 0 leaves that circle out.
    const cv::Mat &in = mat(inAddr);
    float a = std::min(std::max(strength, 0), 100) / 100.0f * 0.8f;
    cv::Mat mapX, mapY;
    identityMap(in.size(), mapX, mapY);
    bulge(mapX, mapY, (float) u1, (float) v1, (float) w1, a);
    bulge(mapX, mapY, (float) u2, (float) v2, (float) w2, a);
    warp(in, mat(outAddr), mapX, mapY);
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_slimming(JNIEnv *, jobject, jlong inAddr, jlong outAddr, jint x1, jint y1, jint x2, jint y2, jint r) {
    // Interactive translation warp: inside radius r of the drag start the picture moves along the
    // drag, fully at the start point and fading to nothing at the rim.
    const cv::Mat &in = mat(inAddr);
    cv::Mat mapX, mapY;
    identityMap(in.size(), mapX, mapY);
    float mx = (float) (x2 - x1), my = (float) (y2 - y1), r2 = (float) r * r, m2 = mx * mx + my * my;
    for (int y = std::max(0, y1 - r); y <= std::min(in.rows - 1, y1 + r); y++) {
        for (int x = std::max(0, x1 - r); x <= std::min(in.cols - 1, x1 + r); x++) {
            float d2 = (float) (x - x1) * (x - x1) + (float) (y - y1) * (y - y1);
            if (d2 >= r2) continue;
            float k = (r2 - d2) / (r2 - d2 + m2);
            k *= k;
            mapX.at<float>(y, x) = x - k * mx;
            mapY.at<float>(y, x) = y - k * my;
        }
    }
    warp(in, mat(outAddr), mapX, mapY);
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_acne(JNIEnv *, jobject, jlong addr, jint x, jint y, jint r) {
    // In place: the circle of radius r at (x, y) is filled in from the pixels around it.
    cv::Mat &img = mat(addr);
    if (r <= 0) return;
    int margin = r + 4;
    cv::Rect box = cv::Rect(x - margin, y - margin, 2 * margin + 1, 2 * margin + 1) & cv::Rect(0, 0, img.cols, img.rows);
    if (box.empty()) return;
    cv::Mat roi = img(box), rgb, mask = cv::Mat::zeros(box.size(), CV_8U), fixed;
    cv::cvtColor(roi, rgb, cv::COLOR_RGBA2RGB);
    cv::circle(mask, cv::Point(x - box.x, y - box.y), r, cv::Scalar(255), cv::FILLED);
    cv::inpaint(rgb, mask, fixed, 3, cv::INPAINT_TELEA);
    std::vector<cv::Mat> ch, fixedCh;
    cv::split(roi, ch);
    cv::split(fixed, fixedCh);
    fixedCh.push_back(ch[3]);
    cv::merge(fixedCh, roi);
}

JNIEXPORT jboolean JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_detectFace(JNIEnv *env, jobject, jlong addr, jstring dir) {
    // dir is the folder BeautyJni.copyCascadeFiles fills; the face cascade is read from it.
    const char *chars = env->GetStringUTFChars(dir, nullptr);
    std::string path = chars;
    env->ReleaseStringUTFChars(dir, chars);
    if (!path.empty() && path.back() != '/') path += '/';
    cv::CascadeClassifier cascade;
    if (!cascade.load(path + "haarcascade_frontalface_alt2.xml")) return JNI_FALSE;
    cv::Mat grey;
    cv::cvtColor(mat(addr), grey, cv::COLOR_RGBA2GRAY);
    cv::equalizeHist(grey, grey);
    std::vector<cv::Rect> faces;
    cascade.detectMultiScale(grey, faces, 1.1, 3, 0, cv::Size(std::min(grey.cols, grey.rows) / 10, std::min(grey.cols, grey.rows) / 10));
    if (faces.empty()) return JNI_FALSE;
    cv::Rect face = faces[0];
    for (const cv::Rect &f : faces)
        if (f.area() > face.area()) face = f;
    std::lock_guard<std::mutex> guard(featureLock);
    featureTmp = {(float) face.x, (float) face.y, (float) (face.x + face.width), (float) (face.y + face.height)};
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_resetFeatureTmp(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(featureLock);
    featureTmp = featureCommitted;
}

JNIEXPORT jfloatArray JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_getFeatureTmp(JNIEnv *env, jobject) {
    std::lock_guard<std::mutex> guard(featureLock);
    jfloatArray result = env->NewFloatArray((jsize) featureTmp.size());
    if (result != nullptr && !featureTmp.empty())
        env->SetFloatArrayRegion(result, 0, (jsize) featureTmp.size(), featureTmp.data());
    return result;
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_setFeatureTmp(JNIEnv *env, jobject, jfloatArray points) {
    std::lock_guard<std::mutex> guard(featureLock);
    featureTmp.clear();
    if (points == nullptr) return;
    featureTmp.resize(env->GetArrayLength(points));
    if (!featureTmp.empty())
        env->GetFloatArrayRegion(points, 0, (jsize) featureTmp.size(), featureTmp.data());
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_commitFeatureTmp(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(featureLock);
    featureCommitted = featureTmp;
}

} // extern "C"
