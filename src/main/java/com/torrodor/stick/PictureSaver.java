/*
 * Writes captured JPEG bytes to a new timestamped file in the camera photo directory. It then
 * loads a square thumbnail of that file, sized by the preview height, and shows it on the gallery
 * button from the UI thread. Last, it queues the file for ImageProcessor at screen size. Any
 * exception after the save is only printed, so a failed thumbnail load also skips the processing
 * queue.
 */
package com.torrodor.stick;

import android.graphics.Bitmap;
import android.view.View;

import com.galnovio.wonderfie.image.ImageProcessor;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.SystemUtils;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;

class PictureSaver implements Runnable {
	final Main main;
	final byte[] data;
	final boolean showImage;

	PictureSaver(Main mainActivity, byte[] data, boolean showImage) {
		this.main = mainActivity;
		this.data = data;
		this.showImage = showImage;
	}

	@Override
	public void run() {
		// The millisecond timestamp gives each capture its own name unless two saves fall in the
		// same millisecond, in which case both would use one path.
		String picPath = FileUtils.getCameraPhotoDir() + File.separator
				+ "fiebot_" + System.currentTimeMillis() + ".jpg";
		main.cameraView.savePicture(this.data, picPath);
		try {
			// Both sides of the ImageSize are previewHeight, so the thumbnail is requested as a
			// square of that height.
			final Bitmap bitmap = main.imageLoader.loadBitmap(picPath,
					new ImageSize(main.previewHeight, main.previewHeight));
			// The thumbnail is set on the UI thread; the button is shown only when showImage is
			// true, so frame captures update it silently.
			main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					main.galleryButton.setImageBitmap(bitmap);
					if (showImage) {
						main.galleryButton.setVisibility(View.VISIBLE);
					}
				}
			});
			ImageProcessor.getInstance().enqueue(picPath,
					SystemUtils.getScreenWidth(main),
					SystemUtils.getScreenHeight(main));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
