/*
 * Wraps the Universal Image Loader singleton to load or show images from an Integer resource id, a
 * numeric string, a URL or a local path. Each call picks one of three option sets depending on the
 * source. A URL is first looked up in cacheDir under the MD5 hex of the URL. When that copy is
 * absent, some methods let the library fetch the URL; others hand it to a DownloadCache made on
 * first need and redisplay once it reports completion. cacheDir, placeholder and drawableMode are
 * per-instance state fixed by the constructor, except cacheDir, which setCacheDir can change.
 */
package com.galnovio.wonderfie.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.ImageView;

import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

public final class ImageHelper {
	/**
	 * True for the lone-Drawable constructor and for every constructor with a byte parameter. It
	 * enables memory caching in cachedOptions and uncachedOptions.
	 */
	private boolean drawableMode = false;
	/**
	 * cachedOptions caches on disk, uncachedOptions does not, and cachedResourceOptions always
	 * caches in memory and on disk. All three show the placeholder while loading, clear the view
	 * first and decode to the given Bitmap.Config.
	 */
	private DisplayImageOptions uncachedOptions, cachedOptions, cachedResourceOptions;
	/**
	 * Prefix joined directly to an MD5 hex name, so it needs its own trailing separator. It is
	 * null unless passed to a constructor or setCacheDir.
	 */
	private String cacheDir;
	private Drawable placeholder;
	private DownloadCache urlCache;
	
	public ImageHelper() {
		initOptions(null, Bitmap.Config.RGB_565);
	}
	
	public ImageHelper(Drawable placeholder) {
		drawableMode = true;
		initOptions(placeholder, Bitmap.Config.RGB_565);
	}
	
	public ImageHelper(String cacheDir) {
		this.cacheDir = cacheDir;
		initOptions(null, Bitmap.Config.RGB_565);
	}
	
	public ImageHelper(String cacheDir, Drawable placeholder) {
		this.cacheDir = cacheDir;
		initOptions(placeholder, Bitmap.Config.RGB_565);
	}

	public ImageHelper(String cacheDir, Bitmap.Config decodingConfig) {
		this.cacheDir = cacheDir;
		initOptions(null, decodingConfig);
	}
	
	public ImageHelper(Bitmap.Config decodingConfig) {
		initOptions(null, decodingConfig);
	}
	
	public ImageHelper(byte width) {
		drawableMode = true;
		initOptions(null, Bitmap.Config.RGB_565);
	}
	
	public ImageHelper(String s, byte width) {
		drawableMode = true;
		this.cacheDir = s;
		initOptions(null, Bitmap.Config.RGB_565);
	}
	
	public ImageHelper(String s, Drawable placeholder, byte width) {
		drawableMode = true;
		this.cacheDir = s;
		initOptions(placeholder, Bitmap.Config.RGB_565);
	}
	
	/**
	 * Must run after drawableMode is set, because two of the option sets read it when built.
	 */
	private void initOptions(Drawable placeholder, Bitmap.Config decodingConfig) {
		this.placeholder = placeholder;
		this.cachedOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(drawableMode)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(placeholder)
				.resetViewBeforeLoading(true)
				.bitmapConfig(decodingConfig)
				.build();
		this.uncachedOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(drawableMode)
				.cacheOnDisk(false)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(placeholder)
				.resetViewBeforeLoading(true)
				.bitmapConfig(decodingConfig)
				.build();
		this.cachedResourceOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(placeholder)
				.resetViewBeforeLoading(true)
				.bitmapConfig(decodingConfig)
				.build();
	}
	
	public final Bitmap loadBitmap(Object obj) {
		Bitmap thumb = null;
		String uri = null;
		if (obj instanceof Integer) {
			uri = "drawable://" + obj;
		} else {
			String source = obj.toString();
			
			try {
				uri = "drawable://" + Integer.valueOf(source);
			} catch (Exception ex) {
				
				try {
					if (!URLUtil.isValidUrl(source)) {
						uri = "file://" + source;
					}
					else {
						String cachePath = cacheDir + CommonUtils.md5Hex(source.getBytes());
						if (new File(cachePath).exists()) {
							uri = "file://" + cachePath;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}
		}
		
		
		if (uri != null) {
			// Local URIs use the set that also caches in memory; anything else uses
			// uncachedOptions.
			if (UriUtils.isLocalUri(uri)) {
				thumb = ImageLoader.getInstance().loadImageSync(uri, cachedResourceOptions);
			} else {
				thumb = ImageLoader.getInstance().loadImageSync(uri, uncachedOptions);
			}
		}
		
		return thumb;
	}
/**
 * Same source resolution as the one-argument loadBitmap, but the library decodes to the given
 * target size.
 */
public final Bitmap loadBitmap(Object obj, ImageSize option) {
		
		
		Bitmap thumb = null;
		String uri = null;
		if (obj instanceof Integer) {
			uri = "drawable://" + obj;
		} else {
			String source = obj.toString();
			
			try {
				uri = "drawable://" + Integer.valueOf(source);
			} catch (Exception ex) {
				
				try {
					if (!URLUtil.isValidUrl(source)) {
						uri = "file://" + source;
					}
					else {
						String cachePath = cacheDir + CommonUtils.md5Hex(source.getBytes());
						if (new File(cachePath).exists()) {
							uri = "file://" + cachePath;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}
		}
		
		
		if (uri != null) {
			if (UriUtils.isLocalUri(uri)) {
				thumb = ImageLoader.getInstance().loadImageSync(uri, option, cachedResourceOptions);
			} else {
				thumb = ImageLoader.getInstance().loadImageSync(uri, option, uncachedOptions);
			}
		}
		
		return thumb;
	}
	
	/**
	 * A cached copy is decoded and returned at once. Otherwise a download into the cache path is
	 * requested, onStart runs with a null Message, and null is returned. The caller has to load
	 * again after onFinish. Non-URL input goes straight to loadBitmap.
	 */
	public final Bitmap loadBitmapFromUrl(String url, ImageSize option, MessageHandler onStart, MessageHandler onFinish) {
		Bitmap thumb = null;
		boolean valid = URLUtil.isValidUrl(url);
		if (valid) {
			boolean loaded = false;
			// Built from cacheDir on first use. A later setCacheDir does not change an urlCache
			// that already exists.
			if (urlCache == null) {
				urlCache = new DownloadCache(cacheDir);
			}
			String cachePath = urlCache.buildCachePath(url);
			if (new File(cachePath).exists()) {
				thumb = loadBitmap(cachePath, option);
				loaded = true;
			}
			
			if (!loaded) {
				urlCache.download(url, cachePath, onFinish, null);
				if (onStart != null) {
					onStart.handleMessage(null);
				}
			}
		} else {
			thumb = loadBitmap(url, option);
		}
		
		return thumb;
	}

	public final Bitmap loadBitmapFromUrl(String url, ImageSize option) {
		return loadBitmapFromUrl(url, option, null, null);
	}
	
	public final void cancelPending() {
		if (urlCache != null) {
			urlCache.cancelAll();
		}
	}
	
	public final void display(Object obj, ImageView iv) {
		displayWithCallback(obj, iv, null);
	}

	/**
	 * Unlike loadBitmap, a URL missing from cacheDir, or any URL when cacheDir is empty, is handed
	 * to the library as is with cachedOptions, so the library fetches it. When onDisplay is set,
	 * it receives the decoded Bitmap in message.obj once loading completes.
	 */
	public final void displayWithCallback(Object obj, ImageView iv, final MessageHandler onDisplay) {
		String uri = null;
		boolean useCache = false;
		if (obj instanceof Integer) {
			uri = "drawable://" + obj;
		} else {
			String source = obj.toString();
			
			try {
				uri = "drawable://" + Integer.valueOf(source);
			} catch (Exception ex) {
				if (URLUtil.isValidUrl(source)) {
					boolean found = false;
					if (!TextUtils.isEmpty(cacheDir)) {
						String cachePath = cacheDir + CommonUtils.md5Hex(source.getBytes());
						if (new File(cachePath).exists()) {
							uri = "file://" + cachePath;
							found = true;
						}
					}
					
					if (!found) {
						uri = source;
						useCache = true;
					}
				} else {
					uri = "file://" + source;
				}
			}
		}
		
		if (uri != null) {
			SimpleImageLoadingListener imageLoadingListener = null;
			if (onDisplay != null) {
				imageLoadingListener = new SimpleImageLoadingListener() {
					@Override
					public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						Message message = new Message();
						message.obj = loadedImage;
						onDisplay.handleMessage(message);
					}
				};
			}
			if (useCache) {
				ImageLoader.getInstance().displayImage(uri, iv, cachedOptions, imageLoadingListener);
			} else {
				if (UriUtils.isLocalUri(uri)) {
					ImageLoader.getInstance().displayImage(uri, iv, cachedResourceOptions, imageLoadingListener);
				} else {
					ImageLoader.getInstance().displayImage(uri, iv, uncachedOptions, imageLoadingListener);
				}
			}
		}
	}
	
	/**
	 * Auto save inet update file.
	 */
	public final void displayWithCallbacks(Object obj, ImageView iv,
			final MessageHandler onFinish, final MessageHandler onError) {
		displayWithLoadingCallbacks(obj, iv, null, onFinish, onError);
	}
	public final void display(Object obj, ImageView iv, final MessageHandler onFinish, final MessageHandler onError) { displayWithCallbacks(obj, iv, onFinish, onError); }
	
	/**
	 * Auto save inet update file.
	 */
	public final void displayWithLoadingCallbacks(final Object obj, final ImageView iv,
			final MessageHandler onCache, final MessageHandler onFinish, final MessageHandler onError) {
		// The placeholder and the source tag are set before any asynchronous work. A view reused
		// for another source then ignores stale completions.
		iv.setImageDrawable(placeholder);
		
		final String source = obj.toString();
		iv.setTag(source);
		if (URLUtil.isValidUrl(source)) {
			if (urlCache == null) {
				urlCache = new DownloadCache(cacheDir);
			}
			String cachePath = urlCache.buildCachePath(source);
			if (new File(cachePath).exists()) {
				displayWithCallback(cachePath, iv, null);
			} else {
				if (onCache != null) {
					onCache.handleMessage(null);
				}
				
				// only show the result if the view still shows the same source
				MessageHandler handler = new MessageHandler() {
					@Override
					public final void handleMessage(Message message) {
						if (source.equals(iv.getTag())) {
							// Re-enters display resolution, which uses the cacheDir copy if
							// present or lets the library fetch the URL.
							display(source, iv);
							if (onFinish != null) {
								onFinish.handleMessage(null);
							}
						}
					}
				};
				// onError is passed through without the tag check, so it can fire for a view that
				// now shows another source.
				urlCache.loadUrl(source, handler, onError);
			}
		} else {
			displayWithCallback(source, iv, null);
		}
	}
	
	/**
	 * Load image into iv from obj when obj could be an url or local path;
	 * @param obj a url or local uri
	 */
	public final void displayImage(Object obj, ImageView iv) {
		displayWithCallbacks(obj, iv, null, null);
	}
	
	public final void setCacheDir(String p_cacheDir) {
    	this.cacheDir = p_cacheDir;
    }
	
	/**
	 * Preload url;
	 */
	public final void preloadImage(String url, final MessageHandler onFinish, final MessageHandler onError) {
		if (urlCache == null) {
			urlCache = new DownloadCache(cacheDir);
		}
		urlCache.loadUrl(url, onFinish, onError);
	}
	
	/**
	 * Writes to any path the caller gives. Display methods only find it if that path equals the
	 * cache path for the URL.
	 */
	public final void downloadImageToPath(String url, String outFilePath, final MessageHandler onFinish, final MessageHandler onError) {
		if (urlCache == null) {
			urlCache = new DownloadCache(cacheDir);
		}
		urlCache.download(url, outFilePath, onFinish, onError);
	}
	
	/**
	 * Only valid URLs are queued, into the same path buildCachePath gives the display methods, and
	 * no callbacks are set.
	 */
	public final void prefetchUrl(String sourceUrl) {
		if (urlCache == null) {
			urlCache = new DownloadCache(cacheDir);
		}
		DownloadCache cache = urlCache;
		if (URLUtil.isValidUrl(sourceUrl)) {
			cache.download(sourceUrl, cache.buildCachePath(sourceUrl), null, null);
		}
    }
}
