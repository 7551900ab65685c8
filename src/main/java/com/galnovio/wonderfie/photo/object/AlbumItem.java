/*
 * Models one media album: a bucket id, a display name, a cover path inherited from PhotoBase and
 * the ImageItem entries it holds. Items join through addImage, and the whole album, its images
 * included, travels as a Parcel.
 */
package com.galnovio.wonderfie.photo.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AlbumItem extends PhotoBase implements Parcelable {

  public static final Parcelable.Creator<AlbumItem> CREATOR = new Parcelable.Creator() {
    public AlbumItem createFromParcel(Parcel parcel) {
      return new AlbumItem(parcel);
    }

    public AlbumItem[] newArray(int size) {
      return new AlbumItem[size];
    }
  };
  private int albumId;
  private String albumName;
  private List<ImageItem> images;

  /**
   * Reads in exactly the order writeToParcel writes: id, album name, path, name, then the image
   * list. readList uses this class's loader so the ImageItem elements can be restored.
   */
  public AlbumItem(Parcel parcel) {
    albumId = parcel.readInt();
    albumName = parcel.readString();
    path = parcel.readString();
    name = parcel.readString();
    images = new ArrayList();
    parcel.readList(images, getClass().getClassLoader());
  }

  public AlbumItem(int albumId, String albumName, String path) {
    this.albumId = albumId;
    this.albumName = albumName;
    this.path = path;
    images = new ArrayList();
  }

  public final int getId() {
    return albumId;
  }

  public final void addImage(ImageItem imageItem) {
    if (images == null) {
      images = new ArrayList();
    }

    // Overwrites any earlier album id. AlbumLoader adds each item to its bucket album and then to
    // the combined album, so loaded items end up with id 0.
    imageItem.setAlbumId(albumId);
    images.add(imageItem);
  }

  public final String getAlbumName() {
    return albumName;
  }

  public final String getName2() {
    return getAlbumName();
  }

  public final List<ImageItem> getImages() {
    return images;
  }

  public int describeContents() {
    return 0;
  }

  /**
   * Equality rests on albumId alone, so albums with different names or contents but the same
   * bucket id are equal.
   */
  public boolean equals(Object other) {
    return other != null && other instanceof AlbumItem && ((AlbumItem) other).albumId == albumId;
  }

  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(albumId);
    parcel.writeString(albumName);
    parcel.writeString(path);
    parcel.writeString(name);
    parcel.writeList(images);
  }
}
