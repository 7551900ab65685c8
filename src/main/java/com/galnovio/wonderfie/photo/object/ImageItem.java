/*
 * Describes one gallery image or video: its id, file path, a name that AlbumLoader fills with the
 * thumbnail path, the owning album id, the file modification time and, for videos, the duration.
 * Items are built by the loader or restored from a Parcel, and writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.galnovio.wonderfie.photo.object;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageItem extends PhotoBase implements Parcelable {

  public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator() {
    public ImageItem createFromParcel(Parcel parcel) {
      return new ImageItem(parcel);
    }

    public ImageItem[] newArray(int size) {
      return new ImageItem[size];
    }
  };
  private int albumId;
  private long dateModified;
  /**
   * No constructor here sets displayName, tag, thumbnailPath or mimeType, so they stay null unless
   * read from a Parcel.
   */
  private String displayName;
  private boolean video;
  private int imageId;
  private String tag;
  private String thumbnailPath;
  private String mimeType;
  private long duration;

  private ImageItem() {
  }

  /**
   * Any mismatch with writeToParcel's order shifts every later read. The video flag travels as an
   * int, and only 1 reads back as true.
   */
  public ImageItem(Parcel parcel) {
    imageId = parcel.readInt();
    path = parcel.readString();
    name = parcel.readString();
    albumId = parcel.readInt();
    dateModified = parcel.readLong();
    thumbnailPath = parcel.readString();
    displayName = parcel.readString();
    mimeType = parcel.readString();
    tag = parcel.readString();
    video = parcel.readInt() == 1;
    duration = parcel.readLong();
  }

  public ImageItem(int id, String path, String name) {
    imageId = id;
    this.path = path;
    this.name = name;
  }

  /**
   * Marks the item as a video; the three-argument constructor leaves video false and duration 0.
   */
  public ImageItem(int id, String path, String name, long duration) {
    imageId = id;
    this.path = path;
    this.name = name;
    video = true;
    this.duration = duration;
  }

  public final void setAlbumId(int albumId) {
    this.albumId = albumId;
  }

  public final long getDateModified() {
    return dateModified;
  }

  public final void setDateModified(long dateModified) {
    this.dateModified = dateModified;
  }

  public final boolean isVideo() {
    return video;
  }

  public final long getDuration() {
    return duration;
  }

  public int describeContents() {
    return 0;
  }

  /**
   * Equality rests on imageId alone, so items with different paths or albums but the same id are
   * equal.
   */
  public boolean equals(Object other) {
    return other != null && other instanceof ImageItem && ((ImageItem) other).imageId == imageId;
  }

  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(imageId);
    parcel.writeString(path);
    parcel.writeString(name);
    parcel.writeInt(albumId);
    parcel.writeLong(dateModified);
    parcel.writeString(thumbnailPath);
    parcel.writeString(displayName);
    parcel.writeString(mimeType);
    parcel.writeString(tag);
    parcel.writeInt(video ? 1 : 0);
    parcel.writeLong(duration);
  }
}
