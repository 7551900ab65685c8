/*
 * A Book with local-library state: three path strings, hidden and locked flags, a page total,
 * progress, rank, and downloaded, editable and shareable flags. Its parceling extends Book's:
 * writeToParcel writes the Book fields first and then these, and the Parcel constructor reads them
 * back by calling readFromParcel before its own reads. Most members have an alias name that
 * delegates to the same field. A new instance starts with downloaded false and with editable and
 * shareable true.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

public class MyBook extends Book {

    public static final Creator<MyBook> CREATOR = new Creator<MyBook>() {
        @Override
        public MyBook createFromParcel(Parcel in) {
            return new MyBook(in);
        }

        @Override
        public MyBook[] newArray(int size) {
            return new MyBook[size];
        }
    };

    private String localPath;
    private String coverPath;
    private String thumbPath;
    private boolean hidden;
    private boolean locked;
    private int pageTotal;
    private int progress;
    private int rank;

    /**
     * These defaults apply only to new instances; a parceled copy takes the values the sender
     * wrote.
     */
    private boolean downloaded = false;
    private boolean editable = true;
    private boolean shareable = true;

    public MyBook() {
        super();
    }

    /**
     * Must call readFromParcel first, because writeToParcel puts the Book block ahead of these
     * fields. The reads after that follow the write order exactly.
     */
    private MyBook(Parcel in) {
        super();
        readFromParcel(in);

        this.localPath = in.readString();
        this.coverPath = in.readString();
        this.thumbPath = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false, and any nonzero value reads as
        // true.
        this.hidden = in.readInt() != 0;
        this.locked = in.readInt() != 0;
        this.pageTotal = in.readInt();
        this.progress = in.readInt();
        this.rank = in.readInt();
        this.downloaded = in.readInt() != 0;
        this.editable = in.readInt() != 0;
        this.shareable = in.readInt() != 0;
    }

    public final void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
    public final void setMemSeq(String memSeq) { setLocalPath(memSeq); }

    public final void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }
    public final void setCategory(String category) { setCoverPath(category); }

    public final void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }
    public final void setConfig(String config) { setThumbPath(config); }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    /**
     * setDownloaded writes the hidden field and isDownloaded reads it, so setDownloaded(true) also
     * makes isHidden() return true.
     */
    public final void setDownloaded(boolean downloaded) { setHidden(downloaded); }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }
    public final void setSynced(boolean synced) { setLocked(synced); }

    public final void setPageTotal(int pageTotal) {
        this.pageTotal = pageTotal;
    }
    public final void setType(int type) { setPageTotal(type); }

    public final void setProgress(int progress) {
        this.progress = progress;
    }
    public final void setSubType(int subType) { setProgress(subType); }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * setDeleted and isDeleted work on the field named downloaded, not on hidden.
     */
    public final void setDeleted(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public final String getLocalPath() {
        return localPath;
    }
    public final String getMemSeq() { return getLocalPath(); }

    public final String getCoverPath() {
        return coverPath;
    }
    public final String getCategory() { return getCoverPath(); }

    public final String getThumbPath() {
        return thumbPath;
    }
    public final String getConfig() { return getThumbPath(); }

    public final boolean isHidden() {
        return hidden;
    }
    public final boolean isDownloaded() { return isHidden(); }

    public final boolean isLocked() {
        return locked;
    }
    public final boolean isSynced() { return isLocked(); }

    public final int getPageTotal() {
        return pageTotal;
    }
    public final int getType() { return getPageTotal(); }

    public final int getProgress() {
        return progress;
    }
    public final int getSubType() { return getProgress(); }

    public final int getRank() {
        return rank;
    }

    public final boolean isDeleted() {
        return downloaded;
    }

    public final boolean isEditable() {
        return editable;
    }
    public final boolean isSharePublicAllowed() { return isEditable(); }

    public final void setEditable(boolean editable) {
        this.editable = editable;
    }
    public final void setSharePublicAllowed(boolean sharePublicAllowed) { setEditable(sharePublicAllowed); }

    public final boolean isShareable() {
        return shareable;
    }
    public final boolean isFrontSynced() { return isShareable(); }

    public final void setShareable(boolean shareable) {
        this.shareable = shareable;
    }
    public final void setFrontSynced(boolean frontSynced) { setShareable(frontSynced); }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Book's fields go first so that the receiving side can hand the parcel to readFromParcel
        // before reading these.
        super.writeToParcel(dest, flags);

        dest.writeString(localPath);
        dest.writeString(coverPath);
        dest.writeString(thumbPath);
        dest.writeInt(this.hidden ? 1 : 0);
        dest.writeInt(this.locked ? 1 : 0);
        dest.writeInt(pageTotal);
        dest.writeInt(progress);
        dest.writeInt(rank);
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeInt(editable ? 1 : 0);
        dest.writeInt(shareable ? 1 : 0);
    }

}
