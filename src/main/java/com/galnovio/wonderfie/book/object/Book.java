package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galnovio.wonderfie.member.object.User;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parcelable book record. Its field order on the parcel is a format that MyBook builds on, so
 * writeToParcel and readFromParcel must change together.
 */
public class Book implements Parcelable {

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
    private JSONArray pages;
    private JSONObject extra;
    private int pageCount;
    private long updatedTime;
    private User owner;

    private BookCounter counter;

    private long timestamp;

    public Book() {
        super();
    }

    private Book(Parcel in) {
        readFromParcel(in);
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getAuthor() {
        return author;
    }

    public final void setAuthor(String author) {
        this.author = author;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getAlbumNbr() {
        return albumNbr;
    }

    public final void setAlbumNbr(String albumNbr) {
        this.albumNbr = albumNbr;
    }

    public final String getCreatedAt() {
        return createdAt;
    }

    public final void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public final String getLanguage() {
        return language;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final int getPageCount() {
        return pageCount;
    }

    public final void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public final long getUpdatedTime() {
        return updatedTime;
    }

    public final void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public final JSONArray getPages() {
        return pages;
    }

    public final void setPages(JSONArray pages) {
        this.pages = pages;
    }

    public final JSONObject getExtra() {
        return extra;
    }

    public final void setExtra(JSONObject extra) {
        this.extra = extra;
    }

    public final User getOwner() {
        return owner;
    }

    public final void setOwner(User owner) {
        this.owner = owner;
    }

    public final BookCounter getCounter() {
        return counter;
    }

    public final void setCounter(BookCounter counter) {
        this.counter = counter;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(albumNbr);
        dest.writeString(createdAt);
        dest.writeString(language);
        // A null pages array is written as "", and reading it back leaves pages null. extra is
        // never written, so it is lost on any parcel round trip.
        dest.writeString(null != pages ? pages.toString() : "");
        dest.writeString(description);
        dest.writeInt(pageCount);
        dest.writeLong(updatedTime);
        dest.writeParcelable(owner, flags);
        dest.writeParcelable(counter, flags);
        dest.writeLong(timestamp);
    }

    /**
     * Reads in exactly the order writeToParcel writes. It is protected so that MyBook can read
     * this prefix before reading its own fields.
     */
    protected final void readFromParcel(Parcel in) {
        id = in.readInt();
        title = in.readString();
        author = in.readString();
        albumNbr = in.readString();
        createdAt = in.readString();
        language = in.readString();
        String strPages = in.readString();
        // Unparsable JSON only prints a stack trace and leaves pages null; the rest of the fields
        // are still read, so the stream stays aligned.
        if (!TextUtils.isEmpty(strPages)) {
            try {
                pages = new JSONArray(strPages);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        description = in.readString();
        pageCount = in.readInt();
        updatedTime = in.readLong();
        owner = in.readParcelable(getClass().getClassLoader());
        counter = in.readParcelable(getClass().getClassLoader());
        this.timestamp = in.readLong();
    }
}
