/*
 * Stand-in for the app's HVVideo native library (its recorder), which can't be had. It encodes the
 * NV21 preview frames MediaEncoder is given into the file at outPath with OpenCV's cv::VideoWriter
 * (Debian's FFmpeg backend): MJPG when the path ends in ".avi", mp4v (MPEG-4 Part 2) otherwise.
 * Each frame is converted with cv::cvtColor(COLOR_YUV2BGR_NV21), turned by the rotation, given
 * the watermark if one is set, and written as one frame of the file at the profile's constant
 * frame rate; the timestamps are not kept, as the writer has no per-frame time. The preset is an
 * x264 setting the writer has no match for, so it is ignored. A queue and one worker thread do
 * the encoding, and getLeaveSize/getMaxLeaveSize report the frames waiting in it.
 * An outPath starting with "rtmp://" is a live stream: the frames go as FLV to that RTMP server.
 * Audio: OpenCV's writer holds no audio, so with audio enabled the 16-bit PCM is written as it
 * comes into a WAV file beside the video (outPath with its extension replaced by ".wav").
 * One recording at a time, as the app makes them. Callbacks reach Java on the thread that called
 * in: error() from init and encodeVideo, abnormal() when the queue is full and a frame is dropped,
 * complete() from stop() once the files are closed, onCancel() from cancel() once they are deleted.
 */
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/videoio.hpp>

#include <algorithm>
#include <condition_variable>
#include <cstdarg>
#include <cstdio>
#include <deque>
#include <mutex>
#include <string>
#include <thread>
#include <vector>

namespace {

// MediaEncoder.ErrorCode and AbnormalCode ordinals
const int ERROR_UNKONWN = 0, ERROR_FAILED_CREATE_FILE = 4, ERROR_FAILED_ENCODED = 6;
const int ABNORMAL_UNKONWN = 0;
const size_t kMaxQueue = 100;  // frames waiting before new ones are dropped

struct Encoder {
    std::mutex lock;
    std::condition_variable wake;
    std::deque<std::vector<unsigned char>> queue;
    std::thread worker;
    bool open = false, quit = false, paused = false;
    int width = 0, height = 0, rotation = 0, maxLeave = 0;
    cv::VideoWriter writer;
    cv::Size size;
    std::string videoPath, wavPath;
    FILE* wav = nullptr;
    unsigned long wavBytes = 0;
    int sampleRate = 0, channels = 0;
    cv::Mat mark;
    int markPos = 0, markX = 0, markY = 0;
} enc;

void callJava(JNIEnv* env, jobject self, const char* name, const char* sig, ...) {
    jmethodID id = env->GetMethodID(env->GetObjectClass(self), name, sig);
    va_list args;
    va_start(args, sig);
    env->CallVoidMethodV(self, id, args);
    va_end(args);
}

void error(JNIEnv* env, jobject self, int code, const std::string& msg) {
    callJava(env, self, "error", "(ILjava/lang/String;)V", code, env->NewStringUTF(msg.c_str()));
}

std::string str(JNIEnv* env, jstring s) {
    if (!s) return "";
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

// 44-byte PCM WAV header, little-endian whatever the processor
void wavHeader(FILE* f, int rate, int channels, unsigned long bytes) {
    auto put = [f](unsigned long v, int n) { for (int i = 0; i < n; i++) fputc((v >> (8 * i)) & 0xff, f); };
    fseek(f, 0, SEEK_SET);
    fputs("RIFF", f); put(36 + bytes, 4); fputs("WAVEfmt ", f); put(16, 4); put(1, 2); put(channels, 2);
    put(rate, 4); put(rate * channels * 2, 4); put(channels * 2, 2); put(16, 2); fputs("data", f); put(bytes, 4);
    fseek(f, 0, SEEK_END);
}

// WaterMarkPosition ordinals: left top, right top, right bottom, left bottom, center; x and y are
// the distances from the named edges (offsets from the middle for center).
void stamp(cv::Mat& frame, const cv::Mat& mark, int pos, int x, int y) {
    int left = (pos == 1 || pos == 2) ? frame.cols - mark.cols - x : pos == 4 ? (frame.cols - mark.cols) / 2 + x : x;
    int top = (pos == 2 || pos == 3) ? frame.rows - mark.rows - y : pos == 4 ? (frame.rows - mark.rows) / 2 + y : y;
    cv::Rect r = cv::Rect(left, top, mark.cols, mark.rows) & cv::Rect(0, 0, frame.cols, frame.rows);
    for (int i = 0; i < r.height; i++) {
        for (int j = 0; j < r.width; j++) {
            const unsigned char* m = mark.ptr(r.y - top + i) + (r.x - left + j) * mark.channels();
            cv::Vec3b& p = frame.at<cv::Vec3b>(r.y + i, r.x + j);
            int a = mark.channels() == 4 ? m[3] : 255;
            for (int c = 0; c < 3; c++) p[c] = (m[c] * a + p[c] * (255 - a)) / 255;
        }
    }
}

void work() {
    std::unique_lock<std::mutex> l(enc.lock);
    for (;;) {
        enc.wake.wait(l, [] { return !enc.queue.empty() || enc.quit; });
        if (enc.queue.empty()) return;  // stopped and drained
        std::vector<unsigned char> nv21 = std::move(enc.queue.front());
        enc.queue.pop_front();
        int w = enc.width, h = enc.height, rotation = enc.rotation, pos = enc.markPos, x = enc.markX, y = enc.markY;
        cv::Mat mark = enc.mark;
        l.unlock();
        cv::Mat bgr;
        cv::cvtColor(cv::Mat(h * 3 / 2, w, CV_8UC1, nv21.data()), bgr, cv::COLOR_YUV2BGR_NV21);
        if (rotation == 90) cv::rotate(bgr, bgr, cv::ROTATE_90_CLOCKWISE);
        else if (rotation == 180) cv::rotate(bgr, bgr, cv::ROTATE_180);
        else if (rotation == 270) cv::rotate(bgr, bgr, cv::ROTATE_90_COUNTERCLOCKWISE);
        if (bgr.size() != enc.size) cv::resize(bgr, bgr, enc.size);  // rotation changed the shape mid-file
        if (!mark.empty()) stamp(bgr, mark, pos, x, y);
        enc.writer.write(bgr);
        l.lock();
    }
}

// Ends the recording: the worker finishes (after the queue, or at once when it is dropped), the
// writer and the WAV are closed. Returns false if none was open.
bool finish(bool dropQueue) {
    {
        std::lock_guard<std::mutex> l(enc.lock);
        if (!enc.open) return false;
        enc.open = false;
        enc.quit = true;
        if (dropQueue) enc.queue.clear();
    }
    enc.wake.notify_all();
    enc.worker.join();
    enc.writer.release();
    if (enc.wav) {
        wavHeader(enc.wav, enc.sampleRate, enc.channels, enc.wavBytes);
        fclose(enc.wav);
        enc.wav = nullptr;
    }
    enc.mark.release();
    return true;
}

// A recording still running when the process exits is ended first (its thread can't outlive it).
struct EndAtExit {
    ~EndAtExit() { finish(true); }
} endAtExit;

}  // namespace

extern "C" {

JNIEXPORT jint JNICALL Java_com_galnovio_media_record_MediaEncoder_init(JNIEnv* env, jobject self, jint rate,
        jint w, jint h, jstring preset, jint rotation, jint sampleRate, jint channels, jstring outPath, jint audio) {
    std::string path = str(env, outPath);
    if (enc.open || enc.worker.joinable() || w <= 0 || h <= 0 || w % 2 || h % 2 || rate <= 0) {
        error(env, self, ERROR_UNKONWN, enc.open ? "A recording is already running." : "Bad size or frame rate.");
        return 0;
    }
    bool avi = path.size() > 4 && path.compare(path.size() - 4, 4, ".avi") == 0;
    // A live stream: FLV (Sorenson H.263) pushed to the RTMP server. The ".flv" only tells FFmpeg
    // the container; its RTMP client drops it from the stream name again.
    bool rtmp = path.rfind("rtmp://", 0) == 0;
    int fourcc = avi ? cv::VideoWriter::fourcc('M', 'J', 'P', 'G')
            : rtmp ? cv::VideoWriter::fourcc('F', 'L', 'V', '1') : cv::VideoWriter::fourcc('m', 'p', '4', 'v');
    cv::Size size = (rotation == 90 || rotation == 270) ? cv::Size(h, w) : cv::Size(w, h);
    if (!enc.writer.open(rtmp ? path + ".flv" : path, cv::CAP_FFMPEG, fourcc, rate, size)) {
        error(env, self, ERROR_FAILED_CREATE_FILE, "Can't create " + path);
        return 0;
    }
    if (audio == 1) {
        size_t dot = path.find_last_of('.'), slash = path.find_last_of('/');
        enc.wavPath = (dot != std::string::npos && (slash == std::string::npos || dot > slash) ? path.substr(0, dot) : path) + ".wav";
        enc.wav = fopen(enc.wavPath.c_str(), "wb");
        if (!enc.wav) {
            enc.writer.release();
            remove(path.c_str());
            error(env, self, ERROR_FAILED_CREATE_FILE, "Can't create " + enc.wavPath);
            return 0;
        }
        wavHeader(enc.wav, sampleRate, channels, 0);
    }
    std::lock_guard<std::mutex> l(enc.lock);
    enc.videoPath = path;
    enc.size = size;
    enc.width = w;
    enc.height = h;
    enc.rotation = rotation;
    enc.sampleRate = sampleRate;
    enc.channels = channels;
    enc.wavBytes = 0;
    enc.maxLeave = 0;
    enc.paused = enc.quit = false;
    enc.open = true;
    enc.worker = std::thread(work);
    return 1;
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_encodeVideo(JNIEnv* env, jobject self,
        jbyteArray data, jlong ts) {
    jsize len = env->GetArrayLength(data);
    int problem = -1;
    {
        std::lock_guard<std::mutex> l(enc.lock);
        if (!enc.open || enc.paused) return;
        if (len < enc.width * enc.height * 3 / 2) {
            problem = ERROR_FAILED_ENCODED;
        } else if (enc.queue.size() >= kMaxQueue) {
            problem = ABNORMAL_UNKONWN;
        } else {
            std::vector<unsigned char> frame(enc.width * enc.height * 3 / 2);
            env->GetByteArrayRegion(data, 0, frame.size(), reinterpret_cast<jbyte*>(frame.data()));
            enc.queue.push_back(std::move(frame));
            enc.maxLeave = std::max(enc.maxLeave, (int) enc.queue.size());
        }
    }
    enc.wake.notify_all();
    if (problem == ERROR_FAILED_ENCODED) error(env, self, problem, "Frame smaller than NV21 of the set size.");
    else if (problem == ABNORMAL_UNKONWN) callJava(env, self, "abnormal", "(I)V", problem);
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_encodeAudio(JNIEnv* env, jobject, jbyteArray data,
        jint len) {
    std::lock_guard<std::mutex> l(enc.lock);
    len = std::min(len, env->GetArrayLength(data));
    if (!enc.open || enc.paused || !enc.wav || len <= 0) return;  // a failed read comes as a negative len
    jbyte* pcm = env->GetByteArrayElements(data, nullptr);
    enc.wavBytes += fwrite(pcm, 1, len, enc.wav);
    env->ReleaseByteArrayElements(data, pcm, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_pause(JNIEnv*, jobject, jlong) {
    std::lock_guard<std::mutex> l(enc.lock);
    enc.paused = true;
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_resume(JNIEnv*, jobject, jlong) {
    std::lock_guard<std::mutex> l(enc.lock);
    enc.paused = false;
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_stop(JNIEnv* env, jobject self) {
    if (finish(false)) callJava(env, self, "complete", "()V");
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_cancel(JNIEnv* env, jobject self) {
    if (!finish(true)) return;
    remove(enc.videoPath.c_str());
    if (!enc.wavPath.empty()) remove(enc.wavPath.c_str());
    callJava(env, self, "onCancel", "()V");
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_setVideoRotate(JNIEnv*, jobject, jint rotation) {
    std::lock_guard<std::mutex> l(enc.lock);
    enc.rotation = rotation;
}

JNIEXPORT jint JNICALL Java_com_galnovio_media_record_MediaEncoder_initWaterMark(JNIEnv* env, jobject, jstring path,
        jint pos, jint x, jint y) {
    std::string p = str(env, path);
    cv::Mat mark = cv::imread(p, cv::IMREAD_UNCHANGED);
    if (mark.channels() != 4 || mark.depth() != CV_8U) mark = cv::imread(p, cv::IMREAD_COLOR);
    if (mark.empty()) return 0;
    std::lock_guard<std::mutex> l(enc.lock);
    enc.mark = mark;
    enc.markPos = pos;
    enc.markX = x;
    enc.markY = y;
    return 1;
}

JNIEXPORT jstring JNICALL Java_com_galnovio_media_record_MediaEncoder_getABI(JNIEnv* env, jobject) {
#if defined(__aarch64__)
    return env->NewStringUTF("arm64-v8a");
#elif defined(__arm__)
    return env->NewStringUTF("armeabi-v7a");
#elif defined(__x86_64__)
    return env->NewStringUTF("x86_64");
#else
    return env->NewStringUTF("x86");
#endif
}

JNIEXPORT jint JNICALL Java_com_galnovio_media_record_MediaEncoder_getLeaveSize(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> l(enc.lock);
    return enc.queue.size();
}

JNIEXPORT jint JNICALL Java_com_galnovio_media_record_MediaEncoder_getMaxLeaveSize(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> l(enc.lock);
    return enc.maxLeave;
}

}  // extern "C"
