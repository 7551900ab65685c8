/*
 * Stand-in for the GrabCut part of the app's HvJni native library, which can't be had: the natives
 * of com.galnovio.graphlibray.jni.GrabCut. Images are RGBA (CV_8UC4) Mats, masks CV_8UC1 with
 * OpenCV's GrabCut labels. It keeps the source image given at init, reads the user's strokes
 * (green 0xFF00FF00 = foreground, blue 0xFF0000FF = background) or closed red line (any reddish
 * pixel, its one-pixel gaps bridged) from the bitmaps the app paints them into, and hands the cut
 * to cv::grabCut. A cut-out is the source's pixels where foreground and transparent (alpha 0)
 * elsewhere.
 */
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

#include <vector>

namespace {

cv::Mat source;  // RGBA source image, from hvGrabCutInit

const cv::Vec4b kForeground(0, 255, 0, 255);
const cv::Vec4b kBackground(0, 0, 255, 255);

// A stroke pixel has the pen's colour; anti-aliased edges with alpha under half are left out.
cv::Mat colourMask(const cv::Mat &rgba, const cv::Vec4b &colour) {
    cv::Mat found;
    cv::inRange(rgba, cv::Scalar(colour[0], colour[1], colour[2], 128),
                cv::Scalar(colour[0], colour[1], colour[2], 255), found);
    return found;
}

// The source at the given size (the result bitmap may have been made smaller than the source).
cv::Mat sourceAt(const cv::Size &size) {
    if (source.size() == size) {
        return source;
    }
    cv::Mat scaled;
    cv::resize(source, scaled, size, 0, 0, cv::INTER_AREA);
    return scaled;
}

void newMask(cv::Mat &mask, const cv::Size &size, int type) {
    // Before any cut, pixels no stroke names are probably of the kind the first stroke is not.
    mask.create(size, CV_8UC1);
    mask.setTo(type == 1 ? cv::GC_PR_FGD : cv::GC_PR_BGD);
}

void throwJava(JNIEnv *env, const char *what) {
    jclass cls = env->FindClass("java/lang/RuntimeException");
    if (cls != nullptr) {
        env->ThrowNew(cls, what);
    }
}

cv::Mat &mat(jlong addr) {
    return *reinterpret_cast<cv::Mat *>(addr);
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvGrabCutInit(
        JNIEnv *, jobject, jlong image) {
    source = mat(image).clone();
}

/* Type 2 derives the mask from image's alpha (opaque: probably foreground); other types pass -1
 * for image and get a mask of the source's size. */
JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvGrabCutInitMask(
        JNIEnv *env, jobject, jlong image, jlong maskAddr, jint type) {
    try {
        cv::Mat &mask = mat(maskAddr);
        if (type == 2 && image != -1) {
            cv::Mat alpha;
            cv::extractChannel(mat(image), alpha, 3);
            mask.create(alpha.size(), CV_8UC1);
            mask.setTo(cv::GC_PR_BGD);
            mask.setTo(cv::GC_PR_FGD, alpha > 0);
        } else if (!source.empty()) {
            newMask(mask, source.size(), type);
        }
    } catch (const cv::Exception &e) {
        throwJava(env, e.what());
    }
}

/* Labels the strokes of this mode found in image: green as sure foreground (mode 0), blue as sure
 * background (mode 1). False when there is no stroke, or the mask lacks either kind. */
JNIEXPORT jboolean JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvGenMask(
        JNIEnv *env, jobject, jlong imageAddr, jlong maskAddr, jint type) {
    try {
        cv::Mat &image = mat(imageAddr);
        cv::Mat &mask = mat(maskAddr);
        if (mask.empty()) {
            newMask(mask, image.size(), type);
        } else if (mask.size() != image.size()) {
            cv::resize(mask.clone(), mask, image.size(), 0, 0, cv::INTER_NEAREST);
        }
        cv::Mat strokes = colourMask(image, type == 1 ? kBackground : kForeground);
        if (cv::countNonZero(strokes) == 0) {
            return JNI_FALSE;
        }
        mask.setTo(type == 1 ? cv::GC_BGD : cv::GC_FGD, strokes);
        // GC_FGD and GC_PR_FGD are odd, GC_BGD and GC_PR_BGD even.
        int foreground = cv::countNonZero(mask & 1);
        return foreground > 0 && foreground < (int) mask.total() ? JNI_TRUE : JNI_FALSE;
    } catch (const cv::Exception &e) {
        throwJava(env, e.what());
        return JNI_FALSE;
    }
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvGrabCut(
        JNIEnv *env, jobject, jlong imageAddr, jlong maskAddr) {
    try {
        cv::Mat &image = mat(imageAddr);
        cv::Mat &mask = mat(maskAddr);
        cv::Mat rgba = source.empty() ? image.clone() : sourceAt(image.size());
        cv::Mat rgb, bgdModel, fgdModel;
        cv::cvtColor(rgba, rgb, cv::COLOR_RGBA2RGB);
        cv::grabCut(rgb, mask, cv::Rect(), bgdModel, fgdModel, 3, cv::GC_INIT_WITH_MASK);
        image.setTo(cv::Scalar::all(0));
        rgba.copyTo(image, mask & 1);
    } catch (const cv::Exception &e) {
        throwJava(env, e.what());
    }
}

/* Draws into dash a black-and-white dashed line along the edges of image's opaque part. */
JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvGenDash(
        JNIEnv *env, jobject, jlong imageAddr, jlong dashAddr) {
    try {
        cv::Mat &image = mat(imageAddr);
        cv::Mat &dash = mat(dashAddr);
        dash.create(image.size(), CV_8UC4);
        dash.setTo(cv::Scalar::all(0));
        cv::Mat alpha;
        cv::extractChannel(image, alpha, 3);
        std::vector<std::vector<cv::Point>> contours;
        cv::findContours(alpha > 0, contours, cv::RETR_LIST, cv::CHAIN_APPROX_NONE);
        const int dashLength = 6;
        for (const auto &contour : contours) {
            for (size_t i = 0; i < contour.size(); i++) {
                cv::Scalar colour = (i / dashLength) % 2 == 0 ? cv::Scalar(255, 255, 255, 255)
                                                              : cv::Scalar(0, 0, 0, 255);
                cv::line(dash, contour[i], contour[(i + 1) % contour.size()], colour, 2);
            }
        }
    } catch (const cv::Exception &e) {
        throwJava(env, e.what());
    }
}

/* curve is image's size plus a 5 px margin on each side, with a closed red line drawn on it.
 * Type 1 (the one the app uses) makes the source inside the line the cut-out, the rest
 * transparent; other types leave image as it is. No line leaves it as it is too. */
JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvUpdateByCurve(
        JNIEnv *env, jobject, jlong imageAddr, jlong curveAddr, jint type) {
    try {
        cv::Mat &image = mat(imageAddr);
        cv::Mat &curve = mat(curveAddr);
        if (type != 1 || source.empty()) {
            return;
        }
        // A thin line (1 px on a picture smaller than the view) is mostly anti-aliased edge: any
        // red pixel counts, and gaps of a pixel are closed.
        cv::Mat line;
        cv::inRange(curve, cv::Scalar(128, 0, 0, 1), cv::Scalar(255, 127, 127, 255), line);
        cv::morphologyEx(line, line, cv::MORPH_CLOSE, cv::Mat::ones(3, 3, CV_8U));
        std::vector<std::vector<cv::Point>> contours;
        cv::findContours(line, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_SIMPLE);
        if (contours.empty()) {
            return;
        }
        cv::Mat region = cv::Mat::zeros(curve.size(), CV_8UC1);
        cv::drawContours(region, contours, -1, cv::Scalar(255), cv::FILLED);
        cv::Mat inside;
        cv::Rect inner((curve.cols - image.cols) / 2, (curve.rows - image.rows) / 2, image.cols,
                       image.rows);
        if ((inner & cv::Rect(0, 0, curve.cols, curve.rows)) == inner) {
            inside = region(inner);
        } else {
            cv::resize(region, inside, image.size(), 0, 0, cv::INTER_NEAREST);
        }
        cv::Mat rgba = sourceAt(image.size());
        image.setTo(cv::Scalar::all(0));
        rgba.copyTo(image, inside);
    } catch (const cv::Exception &e) {
        throwJava(env, e.what());
    }
}

/* dst = img with the alpha of mask (scaled to img's size), its edge feathered by a Gaussian of
 * 5 x 5 image px (smoothX x smoothY, the size of the view the cut was made in, is not needed for
 * that), then turned clockwise by rotate degrees (the EXIF rotation of the photo at filePath,
 * which is only read by the caller). */
JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvMatting(
        JNIEnv *env, jobject, jlong imgAddr, jlong maskAddr, jlong dstAddr, jint, jint, jstring,
        jint rotate) {
    try {
        cv::Mat &img = mat(imgAddr);
        cv::Mat &mask = mat(maskAddr);
        cv::Mat alpha;
        if (mask.channels() == 4) {
            cv::extractChannel(mask, alpha, 3);
        } else {
            alpha = mask.clone();
        }
        if (alpha.size() != img.size()) {
            cv::resize(alpha.clone(), alpha, img.size(), 0, 0, cv::INTER_LINEAR);
        }
        cv::GaussianBlur(alpha, alpha, cv::Size(5, 5), 0, 0);
        cv::Mat out = img.clone();
        cv::insertChannel(alpha, out, 3);
        cv::Mat &dst = mat(dstAddr);
        switch (rotate) {
            case 90: cv::rotate(out, dst, cv::ROTATE_90_CLOCKWISE); break;
            case 180: cv::rotate(out, dst, cv::ROTATE_180); break;
            case 270: cv::rotate(out, dst, cv::ROTATE_90_COUNTERCLOCKWISE); break;
            default: out.copyTo(dst); break;
        }
    } catch (const cv::Exception &e) {
        throwJava(env, e.what());
    }
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvRelease(JNIEnv *, jobject) {
    source.release();
}

}  // extern "C"
