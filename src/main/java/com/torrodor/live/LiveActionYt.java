/*
 * Carries a YouTube broadcast that the setup screen has already created through the LiveStream2
 * life cycle, with platform 1. The setters fill in the ids, the account and the push and watch
 * addresses before start(). Every platform hook goes through one lazily built YouTube client. Each
 * hook catches IOException, logs it and reports false or nothing, so the base class decides what a
 * failed call means.
 */
package com.torrodor.live;

import com.galnovio.wonderfie.WFApp;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A YouTube live broadcast, which CreateYtLiveActivity creates and binds to its stream (the push
 * URL). Through the YouTube Data API as the signed-in account: going on the air transitions the
 * broadcast to live, ending it to complete; the comments are its live chat; a snapshot becomes its
 * thumbnail.
 */
public class LiveActionYt extends LiveStream2 {
    /**
     * Indexed by the privacy value: 0 "public", 1 "unlisted", 2 "private". An index outside 0..2
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] PRIVACY = {"public", "unlisted", "private"};

    private int privacy;
    private String liveChatId;
    private String broadcastId;
    private String streamId;
    private String accountName;
    private String chatPageToken;
    /**
     * Every chat message read so far, in arrival order. LiveStream2.fetchMessages indexes this
     * list by its messagesSeen count, so entries are only ever appended, never removed or
     * reordered.
     */
    private final List<String> comments = new ArrayList<String>();
    /**
     * Not serialized with the session; youTube() builds it again on first use after the session is
     * handed over.
     */
    private transient YouTube youTube;

    public LiveActionYt() {
        super(1);
    }

    /** 0 public, 1 unlisted, 2 private. */
    public static String privacyStatusOf(int privacy) {
        return PRIVACY[privacy];
    }

    public int getPrivacy() {
        return privacy;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    public void setLiveChatId(String liveChatId) {
        this.liveChatId = liveChatId;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public void setWatchUrl(String watchUrl) {
        this.watchUrl = watchUrl;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    private YouTube youTube() {
        // The client is built once, and the account name is read only here. setAccountName must
        // therefore come before the first platform call, and later changes to it are ignored.
        if (youTube == null) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(WFApp.getInstance(),
                    Arrays.asList("https://www.googleapis.com/auth/youtube", "https://www.googleapis.com/auth/youtube.force-ssl"))
                    .setSelectedAccountName(accountName);
            youTube = new YouTube.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                    .setApplicationName(WFApp.getInstance().getApplicationInfo().name).build();
        }
        return youTube;
    }

    /**
     * Shared by goLive ("live") and endLive ("complete"). A false result leaves LiveStream2.end()
     * with streaming still true, so a later stop can try again.
     */
    private boolean transition(String status) {
        try {
            youTube().liveBroadcasts().transition(status, broadcastId, "status").execute();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    boolean goLive() {
        return transition("live");
    }

    @Override
    boolean isLive() {
        try {
            List<LiveBroadcast> found = youTube().liveBroadcasts().list("status").setId(broadcastId).execute().getItems();
            // A broadcast the list no longer returns counts as not live, the same as a failed
            // request.
            return found != null && !found.isEmpty() && "live".equals(found.get(0).getStatus().getLifeCycleStatus());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    boolean endLive() {
        return transition("complete");
    }

    @Override
    boolean deleteOnPlatform() {
        try {
            youTube().liveBroadcasts().delete(broadcastId).execute();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The chat's messages so far: the new pages are read and kept. */
    @Override
    synchronized List<String> readComments() {
        try {
            YouTube.LiveChatMessages.List list = youTube().liveChatMessages().list(liveChatId, "snippet");
            // The first call has no token and reads from the start of the chat. Later calls resume
            // at the saved page, so only new messages are appended.
            if (chatPageToken != null) {
                list.setPageToken(chatPageToken);
            }
            LiveChatMessageListResponse page = list.execute();
            for (LiveChatMessage message : page.getItems()) {
                comments.add(message.getSnippet().getDisplayMessage());
            }
            // This is stored only after a successful page; after an IOException the old token
            // stays and the same page is read again.
            chatPageToken = page.getNextPageToken();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns a copy, so the caller can iterate while a later call appends. The synchronized
        // method keeps the token and list updates of two overlapping fetches from interleaving.
        return new ArrayList<String>(comments);
    }

    @Override
    void uploadThumbnail(String path) {
        try {
            YouTube.Thumbnails.Set set = youTube().thumbnails().set(broadcastId, new FileContent("image/jpeg", new File(path)));
            // The image is sent in one request rather than as a resumable upload.
            set.getMediaHttpUploader().setDirectUploadEnabled(true);
            set.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
