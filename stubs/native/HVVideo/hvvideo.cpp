/*
 * Stand-in for the app's HVVideo native library (its recorder), which can't be had. It encodes the
 * NV21 preview frames MediaEncoder is given into the file at outPath with OpenCV's cv::VideoWriter
 * (Debian's FFmpeg backend): MJPG when the path ends in ".avi", mp4v (MPEG-4 Part 2) otherwise.
 * Each frame is converted with cv::cvtColor(COLOR_YUV2BGR_NV21), turned by the rotation, given
 * the watermark if one is set, and written as one frame of the file at the profile's constant
 * frame rate; the timestamps are not kept, as the writer has no per-frame time. The preset is an
 * x264 setting the writer has no match for, so it is ignored. A queue and one worker thread do
 * the encoding, and getLeaveSize/getMaxLeaveSize report the frames waiting in it.
 * An outPath starting with "rtmp://" is a live stream: the frames go as FLV (Sorenson H.263, with
 * AAC sound when audio is enabled) to that RTMP server through FFmpeg's libavformat, whose writes
 * tell when the server no longer takes the stream (error() ERROR_FAILED_WRITE_FRAME, once, from
 * the next encodeVideo; the stream is then dead until stop() or cancel()).
 * Audio: OpenCV's writer holds no audio, so for files, with audio enabled, the 16-bit PCM is
 * written as it comes into a WAV file beside the video (outPath with its extension replaced by
 * ".wav").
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
#include <functional>
#include <mutex>
#include <string>
#include <thread>
#include <vector>

extern "C" {
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/audio_fifo.h>
#include <libswscale/swscale.h>
}

namespace {

// MediaEncoder.ErrorCode and AbnormalCode ordinals
const int ERROR_UNKONWN = 0, ERROR_FAILED_CREATE_FILE = 4, ERROR_FAILED_ENCODED = 6, ERROR_FAILED_WRITE_FRAME = 7;
const int ABNORMAL_UNKONWN = 0;
const size_t kMaxQueue = 100;  // frames waiting before new ones are dropped

struct Encoder {
    std::mutex lock;
    std::condition_variable wake;
    std::deque<std::vector<unsigned char>> queue;
    std::thread worker;
    bool open = false, quit = false, paused = false, rtmp = false, failed = false, failReported = false;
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

// A live stream's FFmpeg side. Video (the worker) and sound (the audio thread) share the muxer
// under its lock.
struct Live {
    std::mutex lock;
    AVFormatContext* out = nullptr;
    AVCodecContext *video = nullptr, *audio = nullptr;
    AVStream *videoStream = nullptr, *audioStream = nullptr;
    SwsContext* sws = nullptr;
    AVAudioFifo* fifo = nullptr;
    AVFrame *picture = nullptr, *sound = nullptr;
    AVPacket* packet = nullptr;
    int64_t frames = 0, samples = 0;
    bool started = false, failed = false;
} live;

// Encodes frame (null drains the encoder) and writes the packets out; false when a write failed.
bool liveSend(AVCodecContext* codec, AVStream* stream, AVFrame* frame) {
    if (avcodec_send_frame(codec, frame) < 0) return frame == nullptr;
    while (avcodec_receive_packet(codec, live.packet) == 0) {
        av_packet_rescale_ts(live.packet, codec->time_base, stream->time_base);
        live.packet->stream_index = stream->index;
        int written = av_write_frame(live.out, live.packet);
        av_packet_unref(live.packet);
        if (written < 0) return false;
    }
    return true;
}

AVCodecContext* liveCodec(AVCodecID id, AVStream** stream, const std::function<void(AVCodecContext*)>& set) {
    const AVCodec* found = avcodec_find_encoder(id);
    AVCodecContext* codec = found ? avcodec_alloc_context3(found) : nullptr;
    if (!codec) return nullptr;
    set(codec);
    codec->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;  // FLV keeps the codec headers in its own
    if (avcodec_open2(codec, found, nullptr) < 0) return codec;
    *stream = avformat_new_stream(live.out, nullptr);
    avcodec_parameters_from_context((*stream)->codecpar, codec);
    (*stream)->time_base = codec->time_base;
    return codec;
}

void liveClose() {
    std::lock_guard<std::mutex> l(live.lock);
    if (live.started && !live.failed) {
        if (liveSend(live.video, live.videoStream, nullptr) && (!live.audio || liveSend(live.audio, live.audioStream, nullptr))) {
            av_write_trailer(live.out);
        }
    }
    avcodec_free_context(&live.video);
    avcodec_free_context(&live.audio);
    if (live.out) {
        avio_closep(&live.out->pb);
        avformat_free_context(live.out);
    }
    sws_freeContext(live.sws);
    if (live.fifo) av_audio_fifo_free(live.fifo);
    av_frame_free(&live.picture);
    av_frame_free(&live.sound);
    av_packet_free(&live.packet);
    live.out = nullptr;
    live.sws = nullptr;
    live.fifo = nullptr;
    live.videoStream = live.audioStream = nullptr;
    live.started = live.failed = false;
}

// Connects to the RTMP server and starts the FLV stream: video at rate, sound with audio.
bool liveOpen(const std::string& url, cv::Size size, int rate, int sampleRate, int channels, bool audio) {
    std::lock_guard<std::mutex> l(live.lock);
    live.frames = live.samples = 0;
    if (avformat_alloc_output_context2(&live.out, nullptr, "flv", url.c_str()) < 0) return false;
    live.video = liveCodec(AV_CODEC_ID_FLV1, &live.videoStream, [&](AVCodecContext* c) {
        c->width = size.width;
        c->height = size.height;
        c->time_base = AVRational{1, rate};
        c->pix_fmt = AV_PIX_FMT_YUV420P;
        c->bit_rate = 1000000;
        c->gop_size = rate;
    });
    if (!live.videoStream) return false;
    if (audio) {
        live.audio = liveCodec(AV_CODEC_ID_AAC, &live.audioStream, [&](AVCodecContext* c) {
            c->sample_fmt = AV_SAMPLE_FMT_FLTP;
            c->sample_rate = sampleRate;
            av_channel_layout_default(&c->ch_layout, channels);
            c->time_base = AVRational{1, sampleRate};
            c->bit_rate = 128000;
        });
        if (!live.audioStream) return false;
        live.fifo = av_audio_fifo_alloc(AV_SAMPLE_FMT_FLTP, channels, live.audio->frame_size);
        live.sound = av_frame_alloc();
        live.sound->format = AV_SAMPLE_FMT_FLTP;
        live.sound->nb_samples = live.audio->frame_size;
        live.sound->sample_rate = sampleRate;
        av_channel_layout_copy(&live.sound->ch_layout, &live.audio->ch_layout);
        av_frame_get_buffer(live.sound, 0);
    }
    live.picture = av_frame_alloc();
    live.picture->format = AV_PIX_FMT_YUV420P;
    live.picture->width = size.width;
    live.picture->height = size.height;
    av_frame_get_buffer(live.picture, 0);
    live.packet = av_packet_alloc();
    live.sws = sws_getContext(size.width, size.height, AV_PIX_FMT_BGR24, size.width, size.height, AV_PIX_FMT_YUV420P,
            SWS_BILINEAR, nullptr, nullptr, nullptr);
    live.out->flush_packets = 1;  // each packet goes out at once, so a dead server is seen at once
    if (avio_open(&live.out->pb, url.c_str(), AVIO_FLAG_WRITE) < 0 || avformat_write_header(live.out, nullptr) < 0) {
        return false;
    }
    live.started = true;
    return true;
}

// One frame of the stream; false once the server no longer takes it.
bool liveVideo(const cv::Mat& bgr) {
    std::lock_guard<std::mutex> l(live.lock);
    if (live.failed) return false;
    av_frame_make_writable(live.picture);
    const uint8_t* src[1] = {bgr.data};
    int stride[1] = {(int) bgr.step};
    sws_scale(live.sws, src, stride, 0, bgr.rows, live.picture->data, live.picture->linesize);
    live.picture->pts = live.frames++;
    live.failed = !liveSend(live.video, live.videoStream, live.picture);
    return !live.failed;
}

// 16-bit interleaved PCM into the stream's sound, one AAC frame at a time.
void liveAudio(const int16_t* pcm, int count) {
    std::lock_guard<std::mutex> l(live.lock);
    if (!live.audio || live.failed) return;
    int channels = live.audio->ch_layout.nb_channels, n = count / channels;
    std::vector<float> planar(n * channels);
    std::vector<void*> planes(channels);
    for (int c = 0; c < channels; c++) {
        planes[c] = planar.data() + c * n;
        for (int i = 0; i < n; i++) planar[c * n + i] = pcm[i * channels + c] / 32768.0f;
    }
    av_audio_fifo_write(live.fifo, planes.data(), n);
    while (!live.failed && av_audio_fifo_size(live.fifo) >= live.audio->frame_size) {
        av_frame_make_writable(live.sound);
        av_audio_fifo_read(live.fifo, (void**) live.sound->data, live.audio->frame_size);
        live.sound->pts = live.samples;
        live.samples += live.audio->frame_size;
        live.failed = !liveSend(live.audio, live.audioStream, live.sound);
    }
}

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
        bool written = true;
        if (enc.rtmp) written = liveVideo(bgr);
        else enc.writer.write(bgr);
        l.lock();
        if (!written) {
            enc.failed = true;
            enc.queue.clear();
        }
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
    if (enc.rtmp) liveClose();
    else enc.writer.release();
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
    bool rtmp = path.rfind("rtmp://", 0) == 0;
    int fourcc = avi ? cv::VideoWriter::fourcc('M', 'J', 'P', 'G') : cv::VideoWriter::fourcc('m', 'p', '4', 'v');
    cv::Size size = (rotation == 90 || rotation == 270) ? cv::Size(h, w) : cv::Size(w, h);
    if (rtmp ? !liveOpen(path, size, rate, sampleRate, channels, audio == 1)
            : !enc.writer.open(path, cv::CAP_FFMPEG, fourcc, rate, size)) {
        if (rtmp) liveClose();
        error(env, self, ERROR_FAILED_CREATE_FILE, (rtmp ? "Can't stream to " : "Can't create ") + path);
        return 0;
    }
    enc.wavPath.clear();
    if (audio == 1 && !rtmp) {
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
    enc.paused = enc.quit = enc.failed = enc.failReported = false;
    enc.rtmp = rtmp;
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
        if (!enc.open || enc.paused || enc.failReported) return;
        if (enc.failed) {
            problem = ERROR_FAILED_WRITE_FRAME;
            enc.failReported = true;
        } else if (len < enc.width * enc.height * 3 / 2) {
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
    if (problem == ERROR_FAILED_WRITE_FRAME) error(env, self, problem, "The server no longer takes the stream.");
    else if (problem == ERROR_FAILED_ENCODED) error(env, self, problem, "Frame smaller than NV21 of the set size.");
    else if (problem == ABNORMAL_UNKONWN) callJava(env, self, "abnormal", "(I)V", problem);
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_encodeAudio(JNIEnv* env, jobject, jbyteArray data,
        jint len) {
    std::lock_guard<std::mutex> l(enc.lock);
    len = std::min(len, env->GetArrayLength(data));
    if (!enc.open || enc.paused || !(enc.wav || enc.rtmp) || len <= 0) return;  // a failed read comes as a negative len
    jbyte* pcm = env->GetByteArrayElements(data, nullptr);
    if (enc.rtmp) liveAudio(reinterpret_cast<int16_t*>(pcm), len / 2);
    else enc.wavBytes += fwrite(pcm, 1, len, enc.wav);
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
