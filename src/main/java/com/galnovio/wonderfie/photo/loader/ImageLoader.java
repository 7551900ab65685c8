/*
 * Fills ImageViews inside a container with thumbnails at one target size. It checks Universal
 * Image Loader's memory cache first; on a miss it shows a placeholder and queues a task on a
 * three-thread pool. The task waits while paused, drops out if the view's tag no longer equals the
 * photo, and loads from the local cache file, the name or the path. It then either rotates by EXIF
 * and replaces the memory entry, or writes a low-quality JPEG cache. A main-handler post finally
 * finds the view by tag and shows the memory-cached bitmap.
 */
package com.galnovio.wonderfie.photo.loader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.photo.object.PhotoBase;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 每次呼叫{@link #pause()}時: 內部開始等待圖片的讀取緒直到
 * {@link #resume()}才繼續提供讀取服務
 */
public final class ImageLoader  {

	public interface ImagePickListener {
		
	}
	public ImagePickListener pickListener;
	/**
	 * Bound to the looper of the thread that constructs the loader; decoded results are posted
	 * back through it.
	 */
	Handler handler = new Handler();
	private ExecutorService executor;
	/**
	 * Only set here and in pause/resume; workers read it inside pauseLock, and pause itself does
	 * not notify.
	 */
	boolean paused = false;
	final Object pauseLock = new Object();
	/**
	 * Weakly held bitmaps that were already rotated, so a bitmap seen again is not rotated twice,
	 * while entries can still be collected.
	 */
	private final Set<Bitmap> rotatedBitmaps = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());
	ViewGroup container;
	ImageSize targetSize;
	DisplayImageOptions displayOptions;

	Drawable placeholder;
	
	public ImageLoader(ViewGroup container, ImageSize targetSize) {
		
		this.targetSize = targetSize;
		this.container = container;
		
		placeholder = new ColorDrawable(Color.parseColor("#f0f0f0"));
		
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(placeholder)
				.resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	private String toUri(String path) {
		// The key combines the file URL and targetSize, so the same file at another size is a
		// different cache entry.
		return MemoryCacheUtils.generateKey(FileUtils.toFileUrl(path), targetSize);
	}
	
	public final Bitmap getCachedBitmap(PhotoBase photo) {
		// The name takes precedence over the path; displayImage may rewrite the name to the cache
		// file path.
		String key = photo.getName();
		if (TextUtils.isEmpty(key)) {
			key = photo.getPath();
		}
		return !TextUtils.isEmpty(key) ? com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache()
				.get(toUri(key)) : null;
	}
	
	/**
	 * 暫停目前的相片提供
	 */
	public final void pause() {
		paused = true;
	}
	
	/**
	 * 為指定的 ImageView 讀取相片, 先查記憶體快取, 否則於背景從本機緩存或原始路徑讀取
	 * @param view 顯示相片的 ImageView
	 * @param photo 提供圖片的路徑, 若有定義 Name 將優先於 Path 使用
	 */
	public final void displayImage(final ImageView view, final PhotoBase photo) {
		Bitmap bitmap = getCachedBitmap(photo);
		if (bitmap != null) {
			// cached
			view.setImageBitmap(bitmap);
			// A null tag makes any pending task for this view skip its work.
			view.setTag(null);
		} else {
			view.setImageDrawable(placeholder);
			// The tag is compared by equals in the task, so a view reused for another photo makes
			// earlier tasks do nothing.
			view.setTag(photo);
		
			// create the pool on first use
			if (executor == null) {
				executor = Executors.newFixedThreadPool(3);
			}
		
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// While paused, every pool thread that reaches this point blocks, so up to
					// three tasks wait and the rest stay queued.
					synchronized (pauseLock) {
						while (paused) {
							try {
								pauseLock.wait();
							} catch (Throwable e) {
							}
						}
					}
		
					if (view == null) {
					} else {
						Object temp = view.getTag();
		
						if (temp == null) {
						} else if (!(temp instanceof com.galnovio.wonderfie.photo.object.PhotoBase)) {
						} else if (!((com.galnovio.wonderfie.photo.object.PhotoBase) temp)
								.equals(photo)) {
						} else {
							String key = photo.getName();
							String cacheKey = null;
							boolean fromName = true;
							boolean fromCache = false;
		
							// 若 Path 不為空白, 先檢查本機緩存
							if (!TextUtils.isEmpty(photo.getPath())) {
								cacheKey = AlbumLoader.toCacheKey(photo.getPath());
								File file = new File(cacheKey);
								if (file.exists()) {
									// 若快取存在, 就直接從本機讀取
									photo.setName(cacheKey);
									fromCache = true;
									key = cacheKey;
								}
							}
		
							// Falling back to the path marks the load as coming from the original
							// file, which later triggers writing a cache.
							if (TextUtils.isEmpty(key)) {
								key = photo.getPath();
								fromName = false;
							}
		
							if (TextUtils.isEmpty(key)) {
								// could not find anything
							} else {
								Bitmap bitmap = com.nostra13.universalimageloader.core.ImageLoader
										.getInstance()
										.loadImageSync(FileUtils.toFileUrl(key), targetSize,
												displayOptions);
								if (bitmap != null) {
									if (fromName) {
										// 非從緩存讀取時, 依照片的旋轉角度轉正並更新記憶體快取
										if (!fromCache) {
											int rotation = BitmapUtils
													.getExifRotation(photo.getPath());
											if (rotation != 0) {
												synchronized (rotatedBitmaps) {
												// Rotates only a live bitmap not rotated before,
												// stores the result under the same memory key, and
												// recycles the source.
												if (!bitmap.isRecycled() && !rotatedBitmaps.contains(bitmap)) {
												// rotate & save
												Bitmap rotatedBitmap = BitmapUtils
														.rotateBitmap(bitmap,
																rotation);
												com.nostra13.universalimageloader.core.ImageLoader
														.getInstance()
														.getMemoryCache()
														.put(toUri(key),
																rotatedBitmap);
												bitmap.recycle();
												rotatedBitmaps.add(rotatedBitmap);

												bitmap = rotatedBitmap;
												}
												}
											}
										}
									} else {
										// 從原始路徑讀取後, 建立一筆緩存
										if (!fromCache) {
											try {
												// cacheKey is set here because the path was
												// non-empty. Afterwards the name is set to the
												// original path, and a failed write is only logged.
												BitmapUtils
														.saveAsLowQualityJpeg(
																bitmap, cacheKey);
												photo.setName(key);
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
								}
		
								if (bitmap == null) {
		
								} else {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// The posted step acts only on the main thread with a
											// container present, and reads the memory cache
											// instead of the decoded bitmap.
											if (!SystemUtils.isMainThread()) {
											} else if (container == null) {
											} else {
												View target = container.findViewWithTag(photo);
												if (target == null) {
												} else if (!(target instanceof ImageView)) {
												} else {
													Bitmap cached = getCachedBitmap(photo);
													if (cached != null) {
														((ImageView) target)
																.setImageBitmap(cached);
														// Keeps the photo as tag, unlike the immediate cache
														// hit, which clears it.
														target.setTag(photo);
													} else {
														((ImageView) target)
																.setImageDrawable(placeholder);
													}
												}
											}
		
										}
									});
								}
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * 繼續目前的相片提供
	 */
	public final void resume() {
		// The flag is cleared before notifyAll, so woken workers see false and leave the wait
		// loop.
		paused = false;
		synchronized (pauseLock) {
			pauseLock.notifyAll();
		}
	}
	
	/**
	 * 結束目前的讀取執行緒池
	 */
	public final void shutdown() {
		if (executor == null) {
		} else {
			executor.shutdown();
			// Queued tasks still run after shutdown; nulling the field lets the next displayImage
			// start a fresh pool.
			executor = null;
		}
	}
}
