package com.galnovio.wonderfie.gui;

import android.graphics.Bitmap;

import com.galnovio.wonderfie.photo.BitmapSaver;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The saved portraits (cut-outs): PNG files in the portrait folder, the newest first.
 */
final class PortraitFiles {

	private PortraitFiles() {
	}

	/** Writes the cut-out as a PNG and tells the gallery. */
	static void save(Bitmap bitmap, String path) {
		try {
			BitmapUtils.saveAsPng(bitmap, path);
			BitmapSaver.notifyChanged();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The PNG files in the folder, the last changed first. */
	static List<File> listBitmaps(String dir) {
		File[] found = new File(dir).listFiles();
		List<File> files = new ArrayList<File>();
		if (found != null) {
			for (File file : found) {
				if (file.isFile() && file.getName().toLowerCase().endsWith(".png")) {
					files.add(file);
				}
			}
		}
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				int byTime = Long.compare(b.lastModified(), a.lastModified());
				return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
			}
		});
		return files;
	}

	/** Deletes the files and their media entries. */
	static void delete(List<String> paths) {
		for (String path : paths) {
			FileUtils.deleteMediaFile(path);
		}
		BitmapSaver.notifyChanged();
	}
}
