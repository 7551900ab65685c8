/*
 * Parcelable pair of counts for a book: a read count and a comment count, both starting at zero.
 * getLikeCount and setLikeCount are aliases for the read count. The Parcel constructor reads the
 * two ints in the same order that writeToParcel writes them.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

public class BookCounter implements Parcelable {

    public static final Creator<BookCounter> CREATOR = new Creator<BookCounter>() {
        @Override
        public BookCounter createFromParcel(Parcel in) {
            return new BookCounter(in);
        }

        @Override
        public BookCounter[] newArray(int size) {
            return new BookCounter[size];
        }
    };

    private int readCount;
    private int commentCount;

    public BookCounter() {
        super();
        this.readCount = 0;
        this.commentCount = 0;
    }

    /**
     * A parcel with the two ints in the other order would swap the counts silently, since both are
     * plain ints.
     */
    private BookCounter(Parcel in) {
        this.readCount = in.readInt();
        this.commentCount = in.readInt();
    }

    public final int getReadCount() {
        return readCount;
    }
    /**
     * Returns readCount; there is no separate like field.
     */
    public final int getLikeCount() { return getReadCount(); }

    public final void setReadCount(int readCount) {
        this.readCount = readCount;
    }
    public final void setLikeCount(int likeCount) { setReadCount(likeCount); }

    public final int getCommentCount() {
        return commentCount;
    }

    public final void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(readCount);
        dest.writeInt(commentCount);
    }
}
