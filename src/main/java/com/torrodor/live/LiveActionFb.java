package com.torrodor.live;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.Session;
import com.galnovio.wonderfie.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Facebook live broadcast, set up on BroadcastLiveActivity through the Graph API the app's
 * config names ([Live] facebookGraph) with the signed-in account's token: the targets are the
 * pages the account manages; startStream creates the live video on the account's timeline (with
 * the chosen privacy) or on the picked page, which gives its RTMP address. Going on the air sets
 * it LIVE_NOW; the comments are the live video's.
 */
public class LiveActionFb extends LiveStream2 {

    public interface ReadyListener {
        void onReady();

        void onError();
    }

    public interface ListListener {
        void onLoaded(List<LiveItem> items);
    }

    public interface StreamListener {
        void onStarted();

        void onFailed();
    }

    /** Privacy of the live video by live type: 0 public, 1 friends (protected), 2 only me. */
    private static final String[] PRIVACY = {"EVERYONE", "ALL_FRIENDS", "SELF"};

    private int liveType;
    private String serverUrl;
    private String streamKey;
    private String rtmpUrl;
    private String selectedTitle;
    private String token;
    private String videoId;

    public LiveActionFb() {
        super(0);
    }

    /**
     * Every Graph URL is this base with the path appended directly, as in base + "me/accounts".
     */
    static String graph() {
        return AppConfig.getInstance().getString("Live", "facebookGraph");
    }

    /** Ready once the Facebook session is open. */
    public void prepare(final ReadyListener listener) {
        Session session = Session.getActiveSession();
        // Without an open session the token keeps its previous value.
        final boolean open = session != null && session.isOpened();
        if (open) {
            token = session.getAccessToken();
        }
        // The answer always goes through post, so even this immediate one arrives on the handler's
        // thread.
        post(open ? listener::onReady : listener::onError);
    }

    /** The pages the account manages, each a target; an empty list when there are none or on failure. */
    public void loadTargets(final ListListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<LiveItem> items = new ArrayList<LiveItem>();
                JSONObject pages = request("GET", graph() + "me/accounts?fields=id,name,picture,access_token&access_token="
                        + Uri.encode(token), null, null);
                // A failed request gives an empty list; an answer without "data" leaves data null
                // and the loop adds nothing.
                JSONArray data = pages == null ? new JSONArray() : pages.optJSONArray("data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject page = data.optJSONObject(i);
                    LiveItem item = new LiveItem();
                    item.setTitle(page.optString("name"));
                    JSONObject picture = page.optJSONObject("picture");
                    item.setIconUrl(picture == null ? "" : picture.optJSONObject("data").optString("url"));
                    // The page's Graph node becomes the server, so startStream posts to its
                    // live_videos.
                    item.setServerUrl(graph() + page.optString("id"));
                    // The page's access token, not an RTMP key: startStream creates the page's
                    // video with it.
                    item.setStreamKey(page.optString("access_token"));
                    items.add(item);
                }
                post(() -> listener.onLoaded(items));
            }
        }).start();
    }

    /** -1 a listed target, else the privacy on the account's own timeline (0..2). */
    public void setLiveType(int liveType) {
        this.liveType = liveType;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    public void setSelectedTitle(String selectedTitle) {
        this.selectedTitle = selectedTitle;
    }

    public void clearTarget() {
        serverUrl = null;
        streamKey = null;
        rtmpUrl = null;
        selectedTitle = null;
    }

    /** Creates the live video; it gives the RTMP address the stream goes to. */
    public void startStream(final StreamListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A page only for live type -1 with a target set; after clearTarget a -1 session
                // goes to the account's timeline, where Math.max turns -1 into privacy 0, public.
                boolean page = liveType == -1 && !TextUtils.isEmpty(serverUrl);
                String url = (page ? serverUrl : graph() + "me") + "/live_videos";
                String form = "access_token=" + Uri.encode(page ? streamKey : token) + "&title=" + Uri.encode(getTitle())
                        + (page ? "" : "&privacy=" + Uri.encode("{\"value\":\"" + PRIVACY[Math.max(0, liveType)] + "\"}"));
                JSONObject video = request("POST", url, "application/x-www-form-urlencoded", form.getBytes());
                // A 2xx answer without stream_url still counts as a failure.
                if (video != null && video.has("stream_url")) {
                    videoId = video.optString("id");
                    if (page) {
                        // From here every call on the video (going live, status, end, delete,
                        // comments) uses the page's token instead of the user's.
                        token = streamKey;
                    }
                    pushUrl = video.optString("stream_url");
                    watchUrl = video.optString("permalink_url");
                    post(listener::onStarted);
                } else {
                    post(listener::onFailed);
                }
            }
        }).start();
    }

    private JSONObject graphPost(String path, String form) {
        return request("POST", graph() + path, "application/x-www-form-urlencoded",
                ("access_token=" + Uri.encode(token) + form).getBytes());
    }

    @Override
    boolean goLive() {
        // Any 2xx JSON answer counts as success; its content is not read.
        return graphPost(videoId, "&status=LIVE_NOW") != null;
    }

    @Override
    boolean isLive() {
        JSONObject video = request("GET", graph() + videoId + "?fields=status&access_token=" + Uri.encode(token), null, null);
        // Only "LIVE" counts; any other status or a failed request reads as off the air.
        return video != null && "LIVE".equals(video.optString("status"));
    }

    @Override
    boolean endLive() {
        return graphPost(videoId, "&end_live_video=true") != null;
    }

    @Override
    boolean deleteOnPlatform() {
        return request("DELETE", graph() + videoId + "?access_token=" + Uri.encode(token), null, null) != null;
    }

    @Override
    List<String> readComments() {
        List<String> texts = new ArrayList<String>();
        // The whole list every time, oldest first; fetchMessages skips the ones it already handed
        // out by position.
        JSONObject comments = request("GET", graph() + videoId + "/comments?order=chronological&access_token="
                + Uri.encode(token), null, null);
        JSONArray data = comments == null ? null : comments.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            texts.add(data.optJSONObject(i).optString("message"));
        }
        return texts;
    }
}
