/*
 * Pairs a share target's name and title with an icon name made by prefixing "share_icon_".
 */
package com.galnovio.wonderfie.photo.object;

public final class ShareIcon {

  public String iconName;
  public String name;
  public String title;

  public ShareIcon(String name, String title) {
    iconName = "share_icon_" + name;
    this.name = name;
    this.title = title;
  }
}
