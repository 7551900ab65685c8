package com.torrodor.live;

import com.galnovio.wonderfie.member.cache.LiveRequests;

import java.util.List;

/**
 * A live broadcast session (Facebook or YouTube, RTMP). Only its shape is here, for the dock
 * screen to compile against: the live broadcast comes with issue 10, which fills these methods
 * in. Until then nothing streams: a session is on platform 0 (Facebook) until switched, is never
 * streaming, and its requests do nothing.
 */
public class LiveStream2 {

    public interface LiveStreamListener {
        void onReady();

        /** Step of the preparation (of 23) and its text. */
        void onProgress(int step, String text);

        void onFailure();
    }

    public interface LiveStreamStateListener {
        void onCancelled();

        void onFinished(boolean reconnected);
    }

    /** A stop request that wants no answer. */
    public interface LiveStreamEmptyListener {
    }

    /** A stop request that wants to hear how it went. */
    public interface LiveStreamStopListener extends LiveStreamEmptyListener {
        void onStopped();

        void onStopFailed();
    }

    public interface Listener {
        void onLiveListEmpty();

        void onLiveListLoaded(List<LiveItem> items);
    }

    public interface DeleteListener {
        void onSuccess();

        void onFailure();
    }

    private int platform;

    public void start(LiveStreamListener listener) {
    }

    public void reconnect(LiveStreamStateListener listener) {
    }

    public void stop(LiveStreamEmptyListener listener) {
    }

    public void setStreamListener(LiveStreamEmptyListener listener) {
    }

    /** 0 Facebook, 1 YouTube. */
    public void switchPlatform(int platform) {
        this.platform = platform;
    }

    public int getPlatform() {
        return platform;
    }

    public void uploadSnapshot(String path) {
    }

    public void loadLiveList(Listener listener) {
    }

    /** Adds the comments that came in since the last call to messages. */
    public void fetchMessages(List<LiveMessage> messages) {
    }

    public void publishLive(LiveRequests.AddListener listener) {
    }

    public void deleteLive(DeleteListener listener) {
    }

    public boolean isStreaming() {
        return false;
    }

    /** What CameraView.startLive streams to (the RTMP address); null while nothing is prepared. */
    public String getStreamConfig() {
        return null;
    }
}
