package com.galnovio.graphlibray.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.WindowManager;

import com.galnovio.wonderfie.util.SystemUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
	
	/**
	 * Get the height available to the content view.
	 * @return screen height in full screen mode or on a large screen, else screen height - status bar height
	 */
	public static int getContentTop(Activity activity) {
		// Large screens do not show the status bar,
		// so check both full screen mode and large screen.
		if((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN || SystemUtils.isLargeScreen()) {
			// Full screen mode
			return SystemUtils.getScreenHeight(activity);
		} else {
			// Not full screen mode
			return SystemUtils.getScreenHeight(activity) - SystemUtils.getStatusBarHeight();
		}
	}
	
	/**
	 * Overwrites outputFile. Errors are only logged, and the caller is not told about them.
	 */
	public static void copyRawResource(Context context, int resourceId, File outputFile) {
		try {
			InputStream is = context.getResources().openRawResource(resourceId);
			FileOutputStream os = new FileOutputStream(outputFile);  
			
			byte[] buffer = new byte[4096];  
			int count = -1;
			// Writes only the count bytes read each time, so a short final read adds no stale
			// buffer data.
			while((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);  
			}
			is.close();  
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copy asset to the target folder.
	 * @param assetPath path in assets folder
	 * @param targetPath target folder
	 * @param outputName output file name
	 */
	public static void copyAsset(Context context, String assetPath, String targetPath, String outputName) {
		
		// Create directory
		File targetDir = new File(targetPath);
		// Creates missing parent folders too, so the FileOutputStream below can open.
		if(!targetDir.exists()) {
			targetDir.mkdirs();
		}
		
		// Copy asset to target path
		try {
			File outputFile = new File(targetDir, outputName);
			// Removes any existing file so the asset always replaces it.
			if(outputFile.exists()) {
				outputFile.delete();
			}
			InputStream myInput = context.getAssets().open(assetPath);
			OutputStream myOutput = new FileOutputStream(outputFile);
			byte[] buffer = new byte[1024];
			int length;
			// Stops at the first read that returns zero or -1.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myInput.close();
			myOutput.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Safe to call with null or an already recycled bitmap.
	 */
	public static void recycleBitmap(Bitmap bitmap) {
		if(bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
	
	public static void deleteRecursive(File file) {
		deleteRecursive(file, true);
	}
	
	/**
	 * Acts only on an existing directory. A plain file or null is left untouched. With deleteSelf
	 * false the directory is emptied but kept.
	 */
	public static void deleteRecursive(File file, boolean deleteSelf) {
		if(file != null && file.exists() && file.isDirectory()) {
			for(File child : file.listFiles()) {
				if(child.isFile()) {
					child.delete();
				} else if(child.isDirectory()) {
					deleteRecursive(child, true);
				}
			}
			
			if(deleteSelf) {
				file.delete();
			}
		}
	}
}
