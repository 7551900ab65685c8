/*
 * Scans MediaStore's image and optionally video tables into one AlbumItem per bucket plus a
 * combined album with id 0, and turns an album's images into day sections for a grid. getAlbumData
 * builds the list by running loadImageAlbums and then, if asked, loadVideoAlbums. Both loaders
 * share one bucket map, so a folder holding both kinds of media becomes a single album. Each album
 * is then sorted newest first, the order buildSections expects. Two static fields cache the
 * results: reload stores them and clearCache empties them, all under one lock.
 */
package com.galnovio.wonderfie.photo.object;

import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.UriUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AlbumLoader {

  /**
   * Guards both cached lists. getAlbumData, reload and clearCache all synchronize on it, and
   * because the lock is reentrant, reload can call getAlbumData while holding it.
   */
  private static final Object lock = new Object();
  private static List<AlbumItem> videoAlbums;
  private static List<AlbumItem> albums;

  /**
   * Shifts a UTC millisecond time by the default zone's offset at that instant, then divides by
   * the 86400000 ms in a day to get a local day number. Example: at UTC+8, 57600000 becomes
   * 86400000 / 86400000 = day 1, not day 0.
   */
  private static long toLocalDay(long time) {
    TimeZone tz = TimeZone.getDefault();
    return (time + tz.getOffset(time)) / 86400000;
  }

  /**
   * Appends one AlbumItem per image bucket to list, records each in musicResolver by bucket id,
   * and returns the combined album that every accepted image also joins. If the query has no rows,
   * it returns a new empty combined album with a null path. If the query returns null, the
   * passed-in album comes back unchanged.
   */
  private static AlbumItem loadImageAlbums(List list, SparseArray musicResolver,
      AlbumItem albums) {
    Cursor thumbCursor = null;
    // Maps image id to thumbnail file path, filled before the main scan so each image finds its
    // thumbnail in one lookup. A missing entry yields null.
    LongSparseArray thumbnails = new LongSparseArray();
    String[] thumbProjection = new String[]{"image_id", "_data"};
    thumbCursor = WFApp.a().getContentResolver().query(
        MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbProjection, null, null, null);
    if (thumbCursor != null) {
      if (thumbCursor.getCount() > 0) {
        while (thumbCursor.moveToNext()) {
          long imgId = thumbCursor.getLong(thumbCursor.getColumnIndex("image_id"));
          String thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex("_data"));
          thumbnails.put(imgId, thumbPath);
        }
      }
      thumbCursor.close();
    }
    String[] projection = new String[4];
    projection[0] = "bucket_display_name";
    projection[1] = "bucket_id";
    projection[2] = "_id";
    projection[3] = "_data";

    // Rows arrive newest first by MediaStore date, so each bucket album's path, taken from its
    // first row, is its newest image.
    Cursor cursor = MediaStore.Images.Media.query(WFApp.a().getContentResolver(),
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, "date_modified desc");
    if (cursor != null) {
      if (cursor.getCount() > 0) {
        while (cursor.moveToNext()) {
          AlbumItem allAlbum;
          String imgName = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
          // A row is used only if its path is non-empty, passes UriUtils.isInImageDir and names an
          // existing regular file. Other rows are skipped without notice.
          if (!TextUtils.isEmpty(imgName)) {
            if (UriUtils.isInImageDir(imgName)) {
              File photoFile = new File(imgName);
              if (photoFile.isFile()) {
                int imagId = cursor.getInt(cursor.getColumnIndex("_id"));
                int albumId = cursor.getInt(cursor.getColumnIndex("bucket_id"));
                String albumName = cursor
                    .getString(cursor.getColumnIndexOrThrow("bucket_display_name"));
                AlbumItem imgAlbum = (AlbumItem) musicResolver.get(albumId);
                if (imgAlbum == null) {
                  imgAlbum = new AlbumItem(albumId, albumName, imgName);
                  musicResolver.put(albumId, imgAlbum);
                  list.add(imgAlbum);
                }
                // The thumbnail path, or null, becomes the item's name. The date is taken from the
                // file itself, not from MediaStore.
                ImageItem imageItem = new ImageItem(imagId, imgName,
                    (String) thumbnails.get(imagId));
                imageItem.setDateModified(photoFile.lastModified());
                imgAlbum.addImage(imageItem);
                if (albums == null) {
                  allAlbum = new AlbumItem(0, WFApp.a().getString(R.string.wf_myphoto_all), imgName);
                } else {
                  allAlbum = albums;
                }

                allAlbum.addImage(imageItem);
                albums = allAlbum;
              }
            }
          }
        }
      } else {
        albums = new AlbumItem(0, WFApp.a().getString(R.string.wf_myphoto_all), null);
      }
      cursor.close();
    }

    return albums;
  }

  /**
   * Joins the external cache directory path with the MD5 hex of the URL's bytes in the default
   * charset, so one URL always maps to one name. A null url throws NullPointerException.
   */
  public static String toCacheKey(String url) {
    String prefixDirPath = FileUtils.getExternalCacheDirPath();
    return prefixDirPath + CommonUtils.md5Hex(url.getBytes());
  }

  /**
   * Returns the cached list for the requested kind when that field is set. Otherwise it builds a
   * fresh list under the lock without storing it, so later calls rescan until reload fills the
   * cache. The combined album comes first, then bucket albums in the order the queries first met
   * them.
   */
  public static List<AlbumItem> getAlbumData(boolean hasVideo) {
    synchronized (lock) {
      List result;
      Log.warn(AlbumLoader.class, "hasVideo:" + hasVideo);
      if (hasVideo) {
        if (videoAlbums != null) {
          return videoAlbums;
        }
      } else {
        if (albums != null) {
          return albums;
        }
      }
      Log.verbose(AlbumLoader.class, "start getAlbumData ");
      List<AlbumItem> list = new ArrayList();
      // This local shadows the static field, so the loaders below build a new combined album
      // rather than reading the cache.
      AlbumItem albums = null;
      SparseArray albumMap = new SparseArray();
      albums = loadImageAlbums(list, albumMap, albums);
      // Video items join the same bucket map and combined album as the images.
      if (hasVideo) {
        albums = loadVideoAlbums(list, albumMap, albums);
      }
      if (albums != null) {
        list.add(0, albums);
      }

      // Sorts every album, the combined one included, newest first by file time.
      for (AlbumItem item : list) {
        result = item.getImages();
        if (result != null) {
          Collections.sort(result, new AlbumLoader.ImageTimeComparator());
        }
      }

      Log.verbose(AlbumLoader.class, "end getAlbumData");
      return list;
    }
  }

  /**
   * Puts under "imagelist" the images of the first album whose id matches, and under "index" the
   * position of imgPath in that list. An albumId of 0 picks the combined album because it heads
   * the list. With no match the list is empty, and index stays 0 when imgPath is not found.
   */
  public static Map<String, Object> getImagesWithIndex(String imgPath, int albumId,
      boolean hasVideo) {
    Map info = new HashMap();
    List<AlbumItem> list = getAlbumData(hasVideo);
    List result = new ArrayList();
    if (list != null) {
      for (AlbumItem item : list) {
        if (item.getId() == albumId) {
          result.addAll(item.getImages());
          break;
        }
      }
    }

    int i = 0;
    int index = 0;

    // The index counts every entry, but only entries whose file still exists can match. If imgPath
    // appears twice, the last match wins.
    for (int c = result.size(); i < c; ++i) {
      String path = ((ImageItem) result.get(i)).getPath();
      if (new File(path).isFile()) {
        if (imgPath.equals(path)) {
          index = i;
        }
      }
    }

    info.put("imagelist", result);
    info.put("index", index);
    return info;
  }

  /**
   * Groups runs of adjacent same-local-day images, assumed newest first, into DateSection entries.
   * It also returns under "times" a year-keyed map, in first-seen order, holding one SectionHeader
   * per section. Each header gives its title and starting slot in a grid of perImgLine columns.
   * Same-day images split by another day form separate sections.
   */
  public static Map<String, Object> buildSections(List<ImageItem> images, int perImgLine) {
    Log.verbose(AlbumLoader.class, "start sequence list");
    List sections = new ArrayList();
    Map times = new LinkedHashMap();
    Map value = new HashMap();
    value.put("times", times);
    value.put("sections", sections);
    long time = 0L;
    AlbumLoader.DateSection section = null;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddEEEE", Locale.getDefault());
    Date date = new Date(0L);
    int row = 0;
    int imgCount = 0;

    for (int cc = images.size(); row < cc; ++row) {
      ImageItem diff = (ImageItem) images.get(row);
      long sectionTimeList = diff.getDateModified();
      boolean fmt = false;
      if (time != 0L) {
        long diff1 = time - sectionTimeList;
        // The one-day window is a quick prefilter; toLocalDay then confirms both times share a
        // local calendar day.
        if (diff1 < 86400000L && diff1 > -86400000L) {
          if (toLocalDay(time) == toLocalDay(sectionTimeList)) {
            fmt = true;
          }
        }

        if (fmt) {
          ++section.count;
          continue;
        }
      }

      // Advance the header position past the previous section, padded to whole lines plus one
      if (section != null) {
        // With perImgLine 4, a 5-image section adds (1 + 2) * 4 = 12 slots and an 8-image section
        // adds (2 + 1) * 4 = 12, so a header at 0 puts the next one at 12. A perImgLine of 0
        // throws ArithmeticException once a second section begins.
        imgCount += (section.count / perImgLine + (section.count % perImgLine == 0 ? 1 : 2))
            * perImgLine;
      }

      time = sectionTimeList;
      section = new AlbumLoader.DateSection();
      date.setTime(time);
      // The pattern gives four year digits, two month digits, two day digits and then the locale's
      // full weekday name, which the substrings split apart.
      String dateText = sdf.format(date);
      section.year = dateText.substring(0, 4);
      section.month = WFApp.a().a("month_" + dateText.substring(4, 6));
      section.day = dateText.substring(6, 8);
      section.weekday = dateText.substring(8);
      sections.add(section);
      String yearKey = section.year;
      List yearHeaders = (List) times.get(yearKey);
      if (yearHeaders == null) {
        yearHeaders = new ArrayList();
        times.put(yearKey, yearHeaders);
      }

      AlbumLoader.SectionHeader sectionTitle = new AlbumLoader.SectionHeader();
      sectionTitle.title = WFApp.a()
          .getString(R.string.wf_myphoto_date_month_day, section.month, section.day);
      sectionTitle.position = imgCount;
      yearHeaders.add(sectionTitle);
      // Counts the image that opened the section; later same-day images increment it before the
      // continue.
      ++section.count;
    }

    Log.verbose(AlbumLoader.class, "end sequence list");
    return value;
  }

  /**
   * Runs reload on a new thread and returns at once. Any getAlbumData call made meanwhile waits on
   * the lock until reload finishes.
   */
  public static void preloadAlbums() {
    (new Thread(new Runnable() {
      public final void run() {
        AlbumLoader.reload();
      }
    })).start();
  }

  /**
   * Mirrors loadImageAlbums for videos: it keeps only rows with duration>0 and skips the
   * image-directory check. When the query has no rows, it returns the passed-in album unchanged.
   * Items are made with the video constructor, which sets the video flag and keeps the duration.
   */
  private static AlbumItem loadVideoAlbums(List list, SparseArray musicResolver,
      AlbumItem albums) {
    Cursor thumbCursor = null;
    LongSparseArray
        thumbnails = new LongSparseArray();
    String[] thumbProjection = new String[]{"video_id", "_data"};
    thumbCursor = WFApp.a().getContentResolver()
        .query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbProjection, null, null,
            (String) null);
    if (thumbCursor != null) {
      if (thumbCursor.getCount() > 0) {
        while (thumbCursor.moveToNext()) {
          long imgId = thumbCursor.getLong(thumbCursor.getColumnIndex("video_id"));
          String thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex("_data"));
          thumbnails.put(imgId, thumbPath);
        }
      }
      thumbCursor.close();
    }
    String[] projection = new String[5];
    projection[0] = "bucket_display_name";
    projection[1] = "bucket_id";
    projection[2] = "_id";
    projection[3] = "_data";
    projection[4] = "duration";

    Cursor cursor = WFApp.a().getContentResolver()
        .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "duration>0", null,
            "date_modified desc");
    if (cursor != null) {
      if (cursor.getCount() > 0) {
        while (cursor.moveToNext()) {
          AlbumItem allAlbum;
          String imgName = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
          if (!TextUtils.isEmpty(imgName)) {
            File photoFile = new File(imgName);
            if (photoFile.isFile()) {
              int imagId = cursor.getInt(cursor.getColumnIndex("_id"));
              int albumId = cursor.getInt(cursor.getColumnIndex("bucket_id"));
              String albumName = cursor
                  .getString(cursor.getColumnIndexOrThrow("bucket_display_name"));
              long duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
              AlbumItem imgAlbum = (AlbumItem) musicResolver.get(albumId);
              if (imgAlbum == null) {
                imgAlbum = new AlbumItem(albumId, albumName, imgName);
                musicResolver.put(albumId, imgAlbum);
                list.add(imgAlbum);
              }
              ImageItem imageItem = new ImageItem(imagId, imgName, (String) thumbnails.get(imagId),
                  duration);
              imageItem.setDateModified(photoFile.lastModified());
              imgAlbum.addImage(imageItem);
              if (albums == null) {
                allAlbum = new AlbumItem(0, WFApp.a().getString(R.string.wf_myphoto_all), imgName);
              } else {
                allAlbum = albums;
              }

              allAlbum.addImage(imageItem);
              albums = allAlbum;
            }
          }
        }
      }

      cursor.close();
    }

    return albums;
  }

  /**
   * Loads and sets both fields under lock, so clearCache cannot run between a load and its store.
   */
  public static void reload() {
    synchronized (lock) {
      videoAlbums = getAlbumData(true);
      // Each getAlbumData call returns its field's existing list if set, so only kinds with an
      // empty cache are rescanned.
      albums = getAlbumData(false);
    }
  }

  /**
   * The next getAlbumData call rescans MediaStore for either kind.
   */
  public static void clearCache() {
    synchronized (lock) {
      videoAlbums = null;
      albums = null;
    }
  }

  /**
   * Marks where a day begins: the title is the formatted month-and-day text, and the position is
   * the grid slot computed in buildSections.
   */
  public static final class SectionHeader {

    String title;
    int position;

    public final String getTitle() {
      return title;
    }

    public final int getPosition() {
      return position;
    }
  }

  /**
   * One run of same-day images, holding its date parts as display strings and the number of images
   * in the run.
   */
  public static final class DateSection {

    String year;
    String month;
    String day;
    String weekday;
    int count;

    public final String getYear() {
      return year;
    }

    public final String getMonth() {
      return month;
    }

    public final String getDay() {
      return day;
    }

    public final String getWeekday() {
      return weekday;
    }

    public final int getCount() {
      return count;
    }
  }

  /**
   * Orders by dateModified descending. Times 200 and 100 give compareTo 1, negated to -1, so 200
   * sorts first; equal times give 0.
   */
  private static final class ImageTimeComparator implements Comparator {

    private ImageTimeComparator() {
    }

    public final int compare(Object obj1, Object obj2) {
      ImageItem left = (ImageItem) obj1;
      ImageItem right = (ImageItem) obj2;
      Long value = Long.valueOf(left.getDateModified());
      Long otherValue = Long.valueOf(right.getDateModified());
      return value.compareTo(otherValue) * -1;
    }
  }
}
