/*
 * Holds a path and name, package-visible so subclass constructors and parcel readers assign them
 * directly.
 */
package com.galnovio.wonderfie.photo.object;

public class PhotoBase {

  String path;

  String name;

  public final void setPath(String path) {
    this.path = path;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final String getPath() {
    return path;
  }

  public final String getName() {
    return name;
  }
}
