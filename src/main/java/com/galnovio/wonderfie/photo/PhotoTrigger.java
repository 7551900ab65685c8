/*
 * Reacts to app visibility switches: coming to the foreground calls BitmapSaver.restore, and going
 * to the background clears the AlbumLoader cache.
 */
package com.galnovio.wonderfie.photo;

import com.galnovio.wonderfie.IAppTrigger;
import com.galnovio.wonderfie.photo.object.AlbumLoader;

public class PhotoTrigger implements IAppTrigger {

	@Override
	public void foreground() {
		BitmapSaver.restore();
	}

	@Override
	public void background() {
		AlbumLoader.clearCache();
	}

}
