/*
 * Static helpers for loading, resizing, rotating, capturing and saving Android bitmaps.
 * decodeSampledBitmap first reads only the image bounds to pick a sample size, then calls
 * decodeScaledBitmap repeatedly until a decode succeeds. Views are captured through their drawing
 * cache, with the cache flag and background color swapped out during the read and restored
 * afterwards. saveViewAsImage writes that capture through the shared saveBitmap. Several methods
 * respond to OutOfMemoryError by requesting garbage collection and finalization, then retrying or
 * returning a fallback.
 */
package com.galnovio.wonderfie.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings({ "deprecation", "resource" })
public class BitmapUtils {

	// Maps the EXIF orientation tag to degrees. Only the three pure rotation values are matched,
	// so a missing tag, any other orientation value, or a failure to read the file all yield 0.
	public static int getExifRotation(String fileName){
		int rslt = 0;
		try {
			ExifInterface exif = new ExifInterface(fileName);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
			case ExifInterface.ORIENTATION_ROTATE_90 :
				rslt = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180 :
				rslt = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270 :
				rslt = 270;
				break;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return rslt;
	}
	
    // Allocates a 4-byte-per-pixel ARGB bitmap, so 1080x1920 needs 8,294,400 bytes. On
    // OutOfMemoryError it requests collection and finalization, then calls itself again until an
    // allocation returns.
    public static Bitmap createBlankBitmap(int width, int height) {
        Bitmap output = null;
        try {
        	output = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
        	while (output == null) {
        		System.gc();
        		System.runFinalization();
            	output = createBlankBitmap(width, height);
        	}
        }
        return output;
    }
    
    // Builds a filtered copy of source rotated by degree through a Matrix; at 90 or 270 the
    // result's width and height are swapped. The source is not recycled, and it is returned
    // unchanged on OutOfMemoryError.
    public static Bitmap rotateBitmap(Bitmap source, int degree) {
    	Bitmap rslt = source;
    	try {
    		Matrix matrix = new Matrix();
    		matrix.setRotate(degree);
    		rslt = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    	} catch (OutOfMemoryError e) {
    		System.gc();
    		System.runFinalization();
    	}
    	return rslt;
    }
    
    // Clears focus and pressed state so they don't show in the capture, renders the drawing cache,
    // and returns a bitmap made from it. The caching flag and background color are restored on
    // both branches. The result is null when the view yields no cache, such as when it has zero
    // size.
    public static Bitmap captureViewBitmap(View view) {
		view.clearFocus();
		view.setPressed(false);
		boolean willNotCache = view.willNotCacheDrawing();
		view.setWillNotCacheDrawing(false);
		
		// Reset the drawing cache background color to fully transparent for the duration of this operation
		int color = view.getDrawingCacheBackgroundColor();
		view.setDrawingCacheBackgroundColor(0);
		
		// A cache built earlier was drawn over the old nonzero background, so it is discarded to
		// force a rebuild on the transparent one.
		if (color != 0) {
			view.destroyDrawingCache();
		}
		view.buildDrawingCache(true);
		Bitmap cacheBitmap = view.getDrawingCache(true);
		Bitmap bitmap = null;
		if (cacheBitmap != null) {
			// The bitmap is taken before destroyDrawingCache, because the cache bitmap belongs to
			// the view.
			bitmap = Bitmap.createBitmap(cacheBitmap);
			view.destroyDrawingCache();
			view.setWillNotCacheDrawing(willNotCache);
			view.setDrawingCacheBackgroundColor(color);
		} else {
			view.destroyDrawingCache();
			view.setWillNotCacheDrawing(willNotCache);
			view.setDrawingCacheBackgroundColor(color);
		}
        return bitmap;
    }
    public static Bitmap captureView(View view) { return captureViewBitmap(view); }
    
    
    
    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) throws FileNotFoundException {
    	Bitmap bitmap = null;
    	
    	// decode bounds only
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        FileInputStream stream = new FileInputStream(file);
        BitmapFactory.decodeStream(stream, null, option);
        
        // calculate sample size
        BitmapFactory.Options scaleOption = new BitmapFactory.Options();
        // A non-positive dimension is derived from the other to keep the aspect ratio. For
        // example, a 4000x3000 file with reqWidth 0 and reqHeight 600 gets reqWidth 4000*600/3000
        // = 800.
        if (reqWidth <= 0 && reqHeight > 0) {
        	reqWidth = option.outWidth * reqHeight / option.outHeight;
        } else if (reqWidth > 0 && reqHeight <= 0) {
        	reqHeight = option.outHeight * reqWidth / option.outWidth;
        }
        scaleOption.outHeight = reqHeight;
        scaleOption.outWidth = reqWidth;
        final int newWidth = scaleOption.outWidth;
        final int newHeight = scaleOption.outHeight;
        final int oldWidth = option.outWidth;
        final int oldHeight = option.outHeight;
        
        int sampleSize = 1;
		// The sample size is the larger rounded ratio. For example, 4000x3000 into 1000x500 gives
		// round(3000/500)=6 against round(4000/1000)=4, so 6. An image already within bounds keeps
		// 1.
		if (oldHeight > newHeight || oldWidth > newWidth) {
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) oldHeight / (float) newHeight);
			final int widthRatio = Math.round((float) oldWidth / (float) newWidth);

			// Choose the largest ratio as inSampleSize value
			sampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
		}
		
		option.inSampleSize = sampleSize;
        option.inJustDecodeBounds = false;
        
        // get bitmap, retrying with the same sample size first
        for (int i = 0; i < 5; i++) {
	    	bitmap = decodeScaledBitmap(file, newWidth, newHeight, option);
	    	if (bitmap != null) {
	    		break;
	    	}
        }
        // Five more tries follow, each raising inSampleSize by one on the shared options so the
        // decoded image, and the memory it needs, shrinks.
        if (bitmap == null) {
        	// retry with a growing sample size
        	for (int i = 0; i < 5; i++) {
		    	bitmap = decodeScaledBitmap(file, newWidth, newHeight, option);
		    	if (bitmap != null) {
		    		break;
		    	}
		    	option.inSampleSize++;
        	}
        }
        
       	// The bounds stream stays open until here; each decode attempt opens and closes its own
       	// stream.
       	try {
        	stream.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        
        return bitmap;
    }
    
    // Decodes with the caller's options, which keep the inScaled=false set here, so BitmapFactory
    // applies no density scaling of its own. It then fits the result to reqWidth by reqHeight.
    private static Bitmap decodeScaledBitmap(File file, int reqWidth, int reqHeight, BitmapFactory.Options option) throws FileNotFoundException {
    	Bitmap bitmap = null;
    	FileInputStream stream = new FileInputStream(file);
    	try {
    		option.inScaled = false;
        	bitmap = BitmapFactory.decodeStream(stream, null, option);
        	if (bitmap != null) {
            	// scale down if too large, otherwise adjust density
                float widthRatio = (float)reqWidth / bitmap.getWidth();
                float heightRatio = (float)reqHeight / bitmap.getHeight();
                // When the bitmap is too large, it is scaled by the tighter ratio, keeping its
                // aspect. For example, 1000x500 into 800x600 has ratios 0.8 and 1.2, so width wins
                // and the result is 800 by 500*800/1000 = 400.
                if (bitmap.getWidth() > reqWidth || bitmap.getHeight() > reqHeight) {
                	if (widthRatio <= heightRatio) {
                		bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, bitmap.getHeight()*reqWidth/bitmap.getWidth(), true);
                	} else {
                		bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*reqHeight/bitmap.getHeight(), reqHeight, true);
                	}
                } else {
                	// When the bitmap is small enough, its pixels are kept and its density is
                	// divided by the smaller ratio so density-aware drawing enlarges it. For
                	// example, 400x300 for 800x600 at the default 160 gets a density of 160/2 =
                	// 80.
                	int density = bitmap.getDensity();
                	if (density == Bitmap.DENSITY_NONE) {
                		density = DisplayMetrics.DENSITY_DEFAULT;
                	}
                	if (widthRatio >= heightRatio) {
                		bitmap.setDensity((int)(density / heightRatio));
                	} else {
                		bitmap.setDensity((int)(density / widthRatio));
                	}
                }
        	}
        } catch (OutOfMemoryError e) {
        	// Returns whatever bitmap was assigned before the error, which is null if the decode
        	// itself failed.
        	Log.debug(BitmapUtils.class, "OutOfMemoryError");
        	System.gc();
    		System.runFinalization();
        } finally {
        	try {
    			stream.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        }
        return bitmap;
    }
    
    // Reads only a resource's dimensions into the options, without allocating pixels, using the
    // WFApp context's resources.
    public static Options decodeResourceBounds(int resId) {
    	// decode bounds only
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(WFApp.getContext().getResources(), resId, option);
        return option;
    }
    
    // Runs the same bounds-only read for a file. It throws FileNotFoundException if the file can't
    // be opened and closes the stream afterwards.
    public static Options decodeFileBounds(File file) throws FileNotFoundException {
    	// decode bounds only
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        FileInputStream stream = new FileInputStream(file);
        BitmapFactory.decodeStream(stream, null, option);
        try {
        	stream.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return option;
    }
    		
    // The tint is set on the DrawableCompat wrapper, so callers must use the returned drawable
    // rather than source.
    public static Drawable tintDrawable(Drawable source, ColorStateList colorStates) {
    	Drawable rslt = DrawableCompat.wrap(source);
    	DrawableCompat.setTintList(rslt, colorStates);
    	return rslt;
    }
    
    // Scheme-less and file URIs return their path directly. Content URIs are queried for the first
    // row's MediaStore DATA column. A null uri, any other scheme, a null or empty cursor, or a
    // missing column leaves the result null.
    public static String getPathFromUri(Context context, Uri uri) {
    	String path = null;
    	if (uri != null) {
    		String scheme = uri.getScheme();
    		if (scheme == null) {
    			path = uri.getPath();
    		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
    			path = uri.getPath();
    		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
    			Cursor cursor = context.getContentResolver().query(uri, new String[] {
    	                MediaStore.Images.ImageColumns.DATA
    	        }, null, null, null);
    	        if (cursor != null) {
    	            if (cursor.moveToFirst()) {
    	                int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
    	                if (columnIndex >= 0) {
    	                    path = cursor.getString(columnIndex);
    	                }
    	            }
    	            cursor.close();
    	        }
    		}
    	}
        return path;
    }
    
    // Skips null and already-recycled bitmaps, so repeated calls are harmless.
    public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
    
    // PNG is lossless, so the quality value of 100 has no effect on the output.
    public static void saveAsPng(Bitmap bitmap, String path) throws IOException {
        saveBitmap("png", bitmap, path, 100);
    }
    
    public static void saveAsJpeg(Bitmap bitmap, String path, int quality) throws IOException {
        saveBitmap("jpeg", bitmap, path, quality);
    }
    
    // Any format other than "png", ignoring case, is written as JPEG. A null bitmap creates no
    // file, and an existing file is overwritten.
    private static void saveBitmap(String format, Bitmap bitmap, String path, int quality) throws IOException {
        if (bitmap != null) {
            File file = new File(path);
            file.createNewFile();
            FileOutputStream stream = new FileOutputStream(file);
            if (format.equalsIgnoreCase("png")) {
            	 bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
            } else {
            	bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            }
            stream.flush();
            stream.close();
        }
    }
	
	// Captures the view as captureViewBitmap does, but compresses the cache bitmap straight to
	// path as a quality-70 JPEG. Returns true only when the write completes; a null cache, an
	// IOException or an OutOfMemoryError give false.
	public static boolean saveViewAsImage(View view, String path) {
		boolean success = false;
		System.gc();
		System.runFinalization();
		try {
		    view.clearFocus();
		    view.setPressed(false);
		    boolean willNotCache = view.willNotCacheDrawing();
		    view.setWillNotCacheDrawing(false);
		    // Reset the drawing cache background color to fully transparent for the duration of this operation
		    int color = view.getDrawingCacheBackgroundColor();
		    view.setDrawingCacheBackgroundColor(0);
		    if (color != 0) {
		        view.destroyDrawingCache();
		    }
		    view.buildDrawingCache(true);
		    Bitmap bitmap = view.getDrawingCache(true);
		    if (bitmap != null) {
		    	Log.verbose(BitmapUtils.class, bitmap.getWidth()+","+bitmap.getHeight());
		    	try {
		    		saveAsLowQualityJpeg(bitmap, path);
		    		success = true;
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	} finally {
		    		// Restores the cache flag and background color whether or not the write
		    		// succeeded.
		    		view.destroyDrawingCache();
			        view.setWillNotCacheDrawing(willNotCache);
			        view.setDrawingCacheBackgroundColor(color);
		    	}
		    }
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return success;
	}
	public static boolean saveViewShot(View view, String path) { return saveViewAsImage(view, path); }
	
	// Measures the view with unconstrained specs, lays it out at its natural size from the origin,
	// and returns the view's own cache bitmap, which a later destroyDrawingCache or rebuild
	// affects.
	public static Bitmap measureViewBitmap(View view) {
		view.measure(
	            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
	            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
	    );
	    view.layout(
	        0, 
			0, 
			view.getMeasuredWidth(), 
			view.getMeasuredHeight()
		);
		view.buildDrawingCache();
		return view.getDrawingCache();
	}
	
	// Fixed quality of 70; saveViewAsImage writes its captures through this.
	public static void saveAsLowQualityJpeg(Bitmap bitmap, String path) throws IOException {
        saveBitmap("jpeg", bitmap, path, 70);
	}
}
