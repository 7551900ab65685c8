package com.torrodor.live;

import java.io.Serializable;

/**
 * A row of a live list: a Facebook live target (a page the account manages: its picture, its
 * Graph node as the server and its token as the key) or a past broadcast (thumb, title, subtitle).
 */
public class LiveItem implements Serializable {
    private String title;
    /**
     * For a past broadcast: when it was added and its length in seconds, two spaces apart.
     */
    private String subtitle;
    /**
     * Set for Facebook targets; past broadcasts use thumb instead.
     */
    private String iconUrl;
    private String thumb;
    private String serverUrl;
    /**
     * For a Facebook target, the page's access token, which startStream sends as access_token.
     */
    private String streamKey;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }
}
