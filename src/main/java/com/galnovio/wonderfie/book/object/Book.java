/*
 * Parcelable record for a book, made of plain fields with getters and setters. Each extra getter
 * or setter name is a one-line alias that delegates to one of those fields. Several aliases share
 * a field: setShareUrl and setShareLink, for example, both overwrite createdAt. writeToParcel and
 * readFromParcel move the fields in one fixed order, with pages and extra carried as JSON text,
 * and MyBook appends its own fields after this block.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galnovio.wonderfie.member.object.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class Book implements Parcelable {

    /**
     * Rebuilds a Book through the private Parcel constructor, which delegates to readFromParcel.
     */
    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };

    private int id;
    private String title;
    private String author;
    private String description;
    private String albumNbr;
    private String createdAt;
    private String language;
    /**
     * Held as parsed JSON and carried across a Parcel as its string form.
     */
    private JSONArray pages;
    private JSONObject extra;
    private int pageCount;
    private long updatedTime;
    private User owner;

    /**
     * Set from BookCounterCache results in the list fragment. It is parceled as a nested
     * Parcelable and may be null.
     */
    private BookCounter counter;

    private long timestamp;

    public Book() {
        super();
    }

    /**
     * Private, so unparceling a Book goes through CREATOR. MyBook calls readFromParcel directly
     * instead of using this constructor.
     */
    private Book(Parcel in) {
        readFromParcel(in);
    }

    public final int getId() {
        return id;
    }
    public final int getSeq() { return getId(); }

    public final void setId(int id) {
        this.id = id;
    }
    public final void setSeq(int seq) { setId(seq); }

    public final String getTitle() {
        return title;
    }
    public final String getName() { return getTitle(); }

    public final void setTitle(String title) {
        this.title = title;
    }
    public final void setName(String name) { setTitle(name); }

    public final String getAuthor() {
        return author;
    }
    /**
     * getFrontPic returns the author field. Each alias in this class returns the field of the
     * method it calls.
     */
    public final String getFrontPic() { return getAuthor(); }

    public final void setAuthor(String author) {
        this.author = author;
    }
    public final void setFrontPic(String frontPic) { setAuthor(frontPic); }

    public final String getDescription() {
        return description;
    }
    public final String getLayers() { return getDescription(); }

    public final void setDescription(String description) {
        this.description = description;
    }
    public final void setLayers(String layers) { setDescription(layers); }

    public final String getAlbumNbr() {
        return albumNbr;
    }
    public final String getNbr() { return getAlbumNbr(); }

    public final void setAlbumNbr(String albumNbr) {
        this.albumNbr = albumNbr;
    }
    public final void setNbr(String nbr) { setAlbumNbr(nbr); }

    public final String getCreatedAt() {
        return createdAt;
    }
    /**
     * getShareUrl and getShareLink both read createdAt, so a value set through setCreatedAt,
     * setShareUrl or setShareLink comes back from all three getters.
     */
    public final String getShareUrl() { return getCreatedAt(); }
    public final String getShareLink() { return getCreatedAt(); }

    public final void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
    public final void setShareUrl(String shareUrl) { setCreatedAt(shareUrl); }
    public final void setShareLink(String shareLink) { setCreatedAt(shareLink); }

    public final String getLanguage() {
        return language;
    }
    public final String getShareImageUrl() { return getLanguage(); }
    /**
     * getCoverUrl also returns language. There is no setCoverUrl, so the value is set through
     * setLanguage or setShareImageUrl.
     */
    public final String getCoverUrl() { return getLanguage(); }

    public final void setLanguage(String language) {
        this.language = language;
    }
    public final void setShareImageUrl(String shareImageUrl) { setLanguage(shareImageUrl); }

    public final int getPageCount() {
        return pageCount;
    }
    public final int getTplSeq() { return getPageCount(); }

    public final void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
    public final void setTplSeq(int tplSeq) { setPageCount(tplSeq); }

    public final long getUpdatedTime() {
        return updatedTime;
    }
    /**
     * getTime and getAdded both return updatedTime.
     */
    public final long getTime() { return getUpdatedTime(); }
    public final long getAdded() { return getUpdatedTime(); }

    public final void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
    public final void setTime(long time) { setUpdatedTime(time); }
    public final void setAdded(long added) { setUpdatedTime(added); }

    public final JSONArray getPages() {
        return pages;
    }
    public final JSONArray getImages() { return getPages(); }
    public final JSONArray getPageUrls() { return getPages(); }

    public final void setPages(JSONArray pages) {
        this.pages = pages;
    }
    public final void setImages(JSONArray images) { setPages(images); }
    public final void setPageUrls(JSONArray pageUrls) { setPages(pageUrls); }

    public final JSONObject getExtra() {
        return extra;
    }
    public final JSONObject getAttaches() { return getExtra(); }

    public final void setExtra(JSONObject extra) {
        this.extra = extra;
    }
    public final void setAttaches(JSONObject attaches) { setExtra(attaches); }

    public final User getOwner() {
        return owner;
    }
    public final User getUser() { return getOwner(); }

    public final void setOwner(User owner) {
        this.owner = owner;
    }
    public final void setUser(User user) { setOwner(user); }

    public final BookCounter getCounter() {
        return counter;
    }

    public final void setCounter(BookCounter counter) {
        this.counter = counter;
    }

    public final long getTimestamp() {
        return timestamp;
    }
    public final long getTick() { return getTimestamp(); }
    public final long getAlbumTick() { return getTimestamp(); }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    public final void setTick(long tick) { setTimestamp(tick); }
    public final void setAlbumTick(long albumTick) { setTimestamp(albumTick); }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format, and description comes after extra rather than after author.
     * readFromParcel must read in exactly this order, or every later field shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(albumNbr);
        dest.writeString(createdAt);
        dest.writeString(language);
        // A null pages array or extra object is written as "", and reading it back leaves it null.
        dest.writeString(null != pages ? pages.toString() : "");
        dest.writeString(null != extra ? extra.toString() : "");
        dest.writeString(description);
        dest.writeInt(pageCount);
        dest.writeLong(updatedTime);
        // owner and counter are written as nested Parcelables, so a null is carried as null.
        dest.writeParcelable(owner, flags);
        dest.writeParcelable(counter, flags);
        dest.writeLong(timestamp);
    }

    /**
     * Protected and final so that MyBook can call it to read the Book block before its own fields.
     */
    protected final void readFromParcel(Parcel in) {
        id = in.readInt();
        title = in.readString();
        author = in.readString();
        albumNbr = in.readString();
        createdAt = in.readString();
        language = in.readString();
        String strPages = in.readString();
        // A string that fails to parse leaves pages null instead of failing the whole read; only
        // the stack trace is printed.
        if (!TextUtils.isEmpty(strPages)) {
            try {
                pages = new JSONArray(strPages);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String strExtra = in.readString();
        if (!TextUtils.isEmpty(strExtra)) {
            try {
                extra = new JSONObject(strExtra);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        description = in.readString();
        pageCount = in.readInt();
        updatedTime = in.readLong();
        // Uses this class's loader to resolve the nested User and BookCounter classes.
        owner = in.readParcelable(getClass().getClassLoader());
        counter = in.readParcelable(getClass().getClassLoader());
        this.timestamp = in.readLong();
    }
}
