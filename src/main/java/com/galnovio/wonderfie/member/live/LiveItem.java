package com.galnovio.wonderfie.member.live;

/**
 * One of the member's past live broadcasts, as LiveRequests reads it from the backend. Only the
 * setters LiveRequests calls are here; the record list comes with issue 10 (the live broadcast).
 */
public class LiveItem {
    private String name;
    private String image;
    private int duration;
    private String added;
    private int id;
    private String url;
    private int type;

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setAdded(String added) {
        this.added = added;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(int type) {
        this.type = type;
    }
}
