/*
 * Stand-in for the effect part of the app's HvJni native library, which can't be had. It backs
 * com.galnovio.graphlibray.effect.EffectBase: setFilterPath remembers the folder FilterManager copies
 * the filter masks into, and applyEffect writes the input RGBA picture through the filter numbered by
 * EffectList.FilterType's ordinal. Each filter is a plain colour transform fitting its name
 * (saturation, then per-channel tint, then contrast), Inkwell and BlackWhite are grey, Sketch is a
 * pencil dodge, LOMO and GradientLomo darken towards the edges through the LomoMask file, and
 * Lightleaks screens the LightleaksMask file over the picture.
 */
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <mutex>
#include <string>

namespace {

std::mutex pathLock;
std::string filterPath;

// EffectList.FilterType, in ordinal order.
enum FilterType {
    Original, Skin, Whiten, Sepia, BlackWhite, Sofina, Natural, Vintage, Film, Sketch,
    Highlight, LOMO, GradientLomo, F1977, Hudson, Walden, Earlybird, Amaro, Inkwell,
    LordKelvin, Lightleaks, FilterCount
};

// Colour look: saturation s, then red/green/blue gains and offsets, then contrast c around 128.
struct Look {
    float s, r, g, b, ra, ga, ba, c;
};

const Look looks[FilterCount] = {
    /* Original     */ {1.00f, 1.00f, 1.00f, 1.00f, 0, 0, 0, 1.00f},
    /* Skin         */ {0.95f, 1.05f, 1.00f, 0.97f, 8, 6, 4, 0.95f},
    /* Whiten       */ {0.90f, 1.00f, 1.00f, 1.00f, 25, 25, 25, 1.00f},
    /* Sepia        */ {0.00f, 1.07f, 0.86f, 0.62f, 10, 0, -10, 1.00f},
    /* BlackWhite   */ {0.00f, 1.00f, 1.00f, 1.00f, 0, 0, 0, 1.40f},
    /* Sofina       */ {0.90f, 1.00f, 1.00f, 1.00f, 15, 15, 15, 0.85f},
    /* Natural      */ {1.15f, 1.00f, 1.00f, 1.00f, 0, 0, 0, 1.05f},
    /* Vintage      */ {0.60f, 1.05f, 1.00f, 0.85f, 20, 15, 0, 0.85f},
    /* Film         */ {1.10f, 0.95f, 1.00f, 1.05f, 0, 0, 0, 1.25f},
    /* Sketch       */ {1.00f, 1.00f, 1.00f, 1.00f, 0, 0, 0, 1.00f},
    /* Highlight    */ {1.00f, 1.15f, 1.15f, 1.15f, 0, 0, 0, 1.00f},
    /* LOMO         */ {1.30f, 1.00f, 1.00f, 1.00f, 0, 0, 0, 1.20f},
    /* GradientLomo */ {1.20f, 1.08f, 1.00f, 0.90f, 0, 0, 0, 1.15f},
    /* F1977        */ {0.90f, 1.10f, 0.95f, 0.95f, 20, 10, 15, 0.90f},
    /* Hudson       */ {0.95f, 0.95f, 1.00f, 1.12f, 0, 5, 15, 1.10f},
    /* Walden       */ {0.85f, 1.05f, 1.05f, 0.85f, 15, 15, 0, 0.95f},
    /* Earlybird    */ {0.80f, 1.10f, 0.98f, 0.82f, 15, 5, -5, 0.95f},
    /* Amaro        */ {1.10f, 1.02f, 1.02f, 1.00f, 15, 15, 10, 1.10f},
    /* Inkwell      */ {0.00f, 1.00f, 1.00f, 1.00f, 0, 0, 0, 1.10f},
    /* LordKelvin   */ {1.10f, 1.20f, 1.00f, 0.80f, 10, 0, -10, 1.05f},
    /* Lightleaks   */ {1.00f, 1.00f, 1.00f, 1.00f, 0, 0, 0, 1.00f},
};

// One affine RGBA transform (alpha kept) built from the look, run by cv::transform.
void applyLook(const cv::Mat &in, cv::Mat &out, const Look &k) {
    const float w[3] = {0.299f, 0.587f, 0.114f};
    const float gain[3] = {k.r, k.g, k.b};
    const float add[3] = {k.ra, k.ga, k.ba};
    cv::Mat m = cv::Mat::zeros(4, 5, CV_32F);
    for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 3; j++) {
            float sat = (1 - k.s) * w[j] + (i == j ? k.s : 0);
            m.at<float>(i, j) = k.c * gain[i] * sat;
        }
        m.at<float>(i, 4) = k.c * add[i] + 128 * (1 - k.c);
    }
    m.at<float>(3, 3) = 1;
    cv::transform(in, out, m);
}

// A mask file from the filter folder as RGBA, the picture's size; empty if it can't be read.
cv::Mat loadMask(const char *name, cv::Size size) {
    std::string path;
    {
        std::lock_guard<std::mutex> guard(pathLock);
        path = filterPath;
    }
    if (!path.empty() && path.back() != '/') path += '/';
    cv::Mat mask = cv::imread(path + name, cv::IMREAD_UNCHANGED);
    if (mask.empty()) return mask;
    if (mask.channels() == 1) cv::cvtColor(mask, mask, cv::COLOR_GRAY2RGBA);
    else if (mask.channels() == 3) cv::cvtColor(mask, mask, cv::COLOR_BGR2RGBA);
    else cv::cvtColor(mask, mask, cv::COLOR_BGRA2RGBA);
    cv::resize(mask, mask, size, 0, 0, cv::INTER_LINEAR);
    return mask;
}

// Multiplies the colour by the mask's brightness times its alpha, softened so the edge fades.
void vignette(cv::Mat &img) {
    cv::Mat mask = loadMask("LomoMask", img.size());
    if (mask.empty()) return;
    std::vector<cv::Mat> ch;
    cv::split(mask, ch);
    cv::Mat grey, weight;
    cv::cvtColor(mask, grey, cv::COLOR_RGBA2GRAY);
    cv::multiply(grey, ch[3], weight, 1.0 / (255.0 * 255.0), CV_32F);
    double sigma = std::max(1.0, std::min(img.cols, img.rows) / 8.0);
    cv::GaussianBlur(weight, weight, cv::Size(0, 0), sigma);
    weight = weight * 0.7 + 0.3;
    cv::Mat w4, f;
    cv::Mat one = cv::Mat::ones(weight.size(), CV_32F);
    cv::merge(std::vector<cv::Mat>{weight, weight, weight, one}, w4);
    img.convertTo(f, CV_32F);
    cv::multiply(f, w4, f);
    f.convertTo(img, CV_8U);
}

// Screen blend of the mask's colour over the picture, weighted by the mask's alpha.
void lightLeak(cv::Mat &img) {
    cv::Mat mask = loadMask("LightleaksMask", img.size());
    if (mask.empty()) return;
    cv::Mat a, b, alpha;
    img.convertTo(a, CV_32F, 1 / 255.0);
    mask.convertTo(b, CV_32F, 1 / 255.0);
    std::vector<cv::Mat> ach, bch;
    cv::split(a, ach);
    cv::split(b, bch);
    for (int i = 0; i < 3; i++) {
        cv::Mat screen = 1 - (1 - ach[i]).mul(1 - bch[i]);
        ach[i] = ach[i] + (screen - ach[i]).mul(bch[3]);
    }
    cv::merge(ach, a);
    a.convertTo(img, CV_8U, 255.0);
}

// Pencil sketch: grey divided by the blurred inverse (colour dodge), alpha kept.
void sketch(const cv::Mat &in, cv::Mat &out) {
    cv::Mat grey, blurred, dodge;
    cv::cvtColor(in, grey, cv::COLOR_RGBA2GRAY);
    cv::GaussianBlur(255 - grey, blurred, cv::Size(21, 21), 0);
    cv::divide(grey, 255 - blurred, dodge, 256.0);
    std::vector<cv::Mat> ch;
    cv::split(in, ch);
    cv::merge(std::vector<cv::Mat>{dodge, dodge, dodge, ch[3]}, out);
}

} // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_effect_EffectBase_setFilterPath(JNIEnv *env, jclass, jstring path) {
    const char *chars = env->GetStringUTFChars(path, nullptr);
    std::lock_guard<std::mutex> guard(pathLock);
    filterPath = chars;
    env->ReleaseStringUTFChars(path, chars);
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_effect_EffectBase_applyEffect(JNIEnv *, jobject, jlong inAddr, jlong outAddr, jint type) {
    const cv::Mat &in = *reinterpret_cast<cv::Mat *>(inAddr);
    cv::Mat &out = *reinterpret_cast<cv::Mat *>(outAddr);
    if (type <= Original || type >= FilterCount) {
        in.copyTo(out);
        return;
    }
    if (type == Sketch) {
        sketch(in, out);
        return;
    }
    cv::Mat result;
    applyLook(in, result, looks[type]);
    if (type == LOMO || type == GradientLomo) vignette(result);
    if (type == Lightleaks) lightLeak(result);
    result.copyTo(out);
}

} // extern "C"
