/*
 * Holds one live broadcast record as plain fields with getters and setters and no logic of its
 * own. BroadcastLiveRecordActivity reads only the name, added and duration. The id, image, url and
 * type fields are carried here but not shown in that list.
 */
package com.galnovio.wonderfie.member.live;

/** One of the member's recorded live broadcasts, as live/myLiveList lists it. */
public final class LiveItem {
    private int id;
    private String name;
    private String image;
    private int duration;
    private String added;
    private String url;
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /** Length in seconds. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** Day of the broadcast, yyyy-MM-dd. */
    public String getAdded() {
        return added;
    }

    public void setAdded(String added) {
        this.added = added;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
