package com.torrodor.live;

import android.os.Handler;
import android.os.Looper;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.cache.LiveRequests;
import com.torrodor.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A live broadcast session on a platform (0 Facebook, 1 YouTube; LiveActionFb and LiveActionYt,
 * which the setup screens prepare and hand over). start() puts the prepared broadcast on the air,
 * after which getStreamConfig() is the RTMP address CameraView pushes the preview to; stop() ends
 * it. Its comments come in with fetchMessages; publishLive records it with the app's backend
 * (live/addLive, with the last snapshot as its picture), deleteLive throws it away. The member's
 * recorded broadcasts are the live list. A session that nothing prepared (a plain LiveStream2) has
 * no broadcast: it fails to start. Listeners are called on the handler's (main) thread.
 */
public class LiveStream2 implements Serializable {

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

    /**
     * 0 Facebook, 1 YouTube; the subclasses' constructors set it.
     */
    private int platform;
    private String title;
    /** The RTMP address the platform gave for the broadcast. */
    protected String pushUrl;
    protected String watchUrl;
    private boolean streaming;
    private long startTime;
    private long duration;
    private String snapshotPath;
    /**
     * How many comments fetchMessages already handed out; start resets it.
     */
    private int messagesSeen;
    /**
     * A Handler is not serializable; post makes a main-thread one when none is set.
     */
    private transient Handler handler;

    public LiveStream2() {
    }

    LiveStream2(int platform) {
        this.platform = platform;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    final void post(Runnable r) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(r);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Puts the prepared broadcast on the air; then the stream can be pushed. */
    public void start(final LiveStreamListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = WFApp.getInstance().getString(R.string.gw_live_preparing);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(1, text);
                    }
                });
                // No pushUrl means nothing prepared the broadcast, so goLive is not called and
                // start fails.
                final boolean live = pushUrl != null && goLive();
                if (live) {
                    streaming = true;
                    startTime = System.currentTimeMillis();
                    messagesSeen = 0;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (live) {
                            // Goes straight from step 1 to the last of the 23.
                            listener.onProgress(23, text);
                            listener.onReady();
                        } else {
                            listener.onFailure();
                        }
                    }
                });
            }
        }).start();
    }

    /** The stream (re)connects: finished (true) while the broadcast is still on the air. */
    public void reconnect(final LiveStreamStateListener listener) {
        // Nothing on the air: cancelled at once, without asking the platform.
        if (!streaming) {
            post(listener::onCancelled);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean live = isLive();
                post(() -> listener.onFinished(live));
            }
        }).start();
    }

    /** Ends the broadcast on the platform; a LiveStreamStopListener hears how it went. */
    public void stop(final LiveStreamEmptyListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // end is synchronized, so stop, publishLive and deleteLive cannot end the
                // broadcast twice; only the first records its length.
                final boolean stopped = end();
                // A plain LiveStreamEmptyListener hears nothing.
                if (listener instanceof LiveStreamStopListener) {
                    post(stopped ? ((LiveStreamStopListener) listener)::onStopped
                            : ((LiveStreamStopListener) listener)::onStopFailed);
                }
            }
        }).start();
    }

    /** 0 Facebook, 1 YouTube. */
    public void switchPlatform(int platform) {
        this.platform = platform;
    }

    public int getPlatform() {
        return platform;
    }

    /** A snapshot of the broadcast: it becomes its picture, on the platform and in its record. */
    public void uploadSnapshot(final String path) {
        // Kept for publishLive even if the upload fails; LiveActionFb has no thumbnail call, so
        // there it is only the record's picture.
        snapshotPath = path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadThumbnail(path);
            }
        }).start();
    }

    /** The member's recorded broadcasts (live/myLiveList), newest first. */
    public void loadLiveList(final Listener listener) {
        LiveRequests.fetchLives(0, 0, new LiveRequests.LiveListListener() {
            @Override
            public void onLoaded(List<com.galnovio.wonderfie.member.live.LiveItem> lives, boolean isFinished) {
                List<LiveItem> items = new ArrayList<LiveItem>();
                for (com.galnovio.wonderfie.member.live.LiveItem live : lives) {
                    LiveItem item = new LiveItem();
                    item.setTitle(live.getName());
                    // For example "<added>  95s" for a 95-second broadcast.
                    item.setSubtitle(live.getAdded() + "  " + live.getDuration() + "s");
                    item.setThumb(live.getImage());
                    items.add(item);
                }
                if (items.isEmpty()) {
                    listener.onLiveListEmpty();
                } else {
                    listener.onLiveListLoaded(items);
                }
            }

            @Override
            public void onFailure() {
                // A failed load looks the same as an empty list to the listener.
                listener.onLiveListEmpty();
            }
        });
    }

    /** Adds the comments that came in since the last call to messages. */
    public void fetchMessages(final List<LiveMessage> messages) {
        if (!streaming) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> all = readComments();
                // Locked on the list itself, so a reader on another thread must lock it too.
                synchronized (messages) {
                    // Relies on readComments giving all comments in the same order each time: with
                    // 3 seen and 5 now, items 3 and 4 are added.
                    for (int i = messagesSeen; i < all.size(); i++) {
                        messages.add(new LiveMessage(all.get(i)));
                    }
                }
                // Math.max so a shorter answer, such as the empty list of a failed Facebook read,
                // does not rewind and hand out comments again.
                messagesSeen = Math.max(messagesSeen, all.size());
            }
        }).start();
    }

    /** Records the broadcast with the app's backend: its title, platform, length, address and picture. */
    public void publishLive(final LiveRequests.AddListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ended first so duration holds the length; if ending fails the record still goes
                // in, with the length from an earlier end or 0.
                end();
                // Milliseconds to whole seconds: 95400 ms is sent as 95.
                post(() -> LiveRequests.addLive(title, platform, duration / 1000, watchUrl, snapshotPath, listener));
            }
        }).start();
    }

    /** Throws the broadcast away on the platform; nothing is recorded. */
    public void deleteLive(final DeleteListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                end();
                // Deleting is tried even when ending failed.
                final boolean deleted = deleteOnPlatform();
                post(deleted ? listener::onSuccess : listener::onFailure);
            }
        }).start();
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** What CameraView.startLive streams to (the RTMP address); null while nothing is on the air. */
    public String getStreamConfig() {
        // Null while not streaming, even when the platform already gave a pushUrl.
        return streaming ? pushUrl : null;
    }

    /** Ends a running broadcast (its length is kept); true when none runs any more. */
    private synchronized boolean end() {
        // Nothing running counts as ended, so repeated calls are harmless.
        if (!streaming) {
            return true;
        }
        // The platform refused: still streaming, so a later call tries again.
        if (!endLive()) {
            return false;
        }
        streaming = false;
        duration = System.currentTimeMillis() - startTime;
        return true;
    }

    // The platform's side: a session nothing prepared has none.

    boolean goLive() {
        return false;
    }

    boolean isLive() {
        return false;
    }

    /**
     * True so stop and deleteLive succeed for a session with no broadcast.
     */
    boolean endLive() {
        return true;
    }

    boolean deleteOnPlatform() {
        return true;
    }

    List<String> readComments() {
        return new ArrayList<String>();
    }

    void uploadThumbnail(String path) {
    }

    /** A platform call: the JSON answer, or null when it failed. */
    static JSONObject request(String method, String url, String contentType, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            // 10 s to connect, 15 s per read; a stalled platform ends as null.
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            // Any non-2xx status gives null; the error body is not read.
            if (c.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
            String text = bytes.toString("UTF-8");
            // An empty 2xx body counts as success, as an empty object.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
