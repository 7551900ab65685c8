/*
 * Stand-in for the phone's wallpaper: WallpaperManager.getDrawable() gives a plain picture the test
 * set (or a 64 x 64 grey one). The app uses the wallpaper as the avatar of a third-party member
 * without a profile picture. Use: @Config(shadows = StandInWallpaper.class).
 */
package standin;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class StandInWallpaper {
    public static Bitmap wallpaper;

    @Implementation
    protected Drawable getDrawable() {
        if (wallpaper == null) {
            wallpaper = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            wallpaper.eraseColor(Color.GRAY);
        }
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper);
    }
}
