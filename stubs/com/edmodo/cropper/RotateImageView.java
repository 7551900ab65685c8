/*
 * Stand-in for the app's RotateImageView beside its copy of the Edmodo cropper (the copy can't be
 * had): an ImageView that turns its bitmap a quarter left or right and flips it, and gives the
 * bitmap so turned; the bitmap itself while it is not turned.
 */
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateImageView extends ImageView {
    private Bitmap source;
    private Bitmap result;
    /** Quarter turns to the right (0-3), then whether flipped left to right. */
    private int quarters;
    private boolean mirrored;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A new bitmap, not turned. */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        source = bitmap;
        result = bitmap;
        quarters = 0;
        mirrored = false;
        super.setImageBitmap(bitmap);
    }

    public void rotateLeft() {
        apply(-90, 1, 1);
    }

    public void rotateRight() {
        apply(90, 1, 1);
    }

    /** Upside down. */
    public void flipVertical() {
        apply(0, 1, -1);
    }

    /** Left to right. */
    public void flipHorizontal() {
        apply(0, -1, 1);
    }

    /** The bitmap as turned, the same object until it is turned again. */
    public Bitmap getRotatedBitmap() {
        return result;
    }

    /**
     * Adds the turn and flips to those done, then makes the bitmap so turned from the source,
     * pixel by pixel. A flip upside down is a flip left to right and a half turn.
     */
    private void apply(int degrees, int sx, int sy) {
        if (source == null) {
            return;
        }
        if (sy < 0) {
            sx = -sx;
            degrees += 180;
        }
        int turn = ((degrees / 90) % 4 + 4) % 4;
        if (sx < 0) {
            // Flipping after turning by q is turning by -q after flipping.
            mirrored = !mirrored;
            quarters = (4 - quarters) % 4;
        }
        quarters = (quarters + turn) % 4;
        if (result != source && result != null) {
            result.recycle();
        }
        result = quarters == 0 && !mirrored ? source : turned();
        super.setImageBitmap(result);
    }

    /** The source flipped (if mirrored), then turned right by the quarter turns. */
    private Bitmap turned() {
        int w = source.getWidth(), h = source.getHeight();
        int[] in = new int[w * h];
        source.getPixels(in, 0, w, 0, 0, w, h);
        int ow = quarters % 2 == 0 ? w : h, oh = quarters % 2 == 0 ? h : w;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sxp = mirrored ? w - 1 - x : x;
                int nx, ny;
                switch (quarters) {
                    case 1: nx = h - 1 - y; ny = sxp; break;
                    case 2: nx = w - 1 - sxp; ny = h - 1 - y; break;
                    case 3: nx = y; ny = w - 1 - sxp; break;
                    default: nx = sxp; ny = y; break;
                }
                out[ny * ow + nx] = in[y * w + x];
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(out, 0, ow, 0, 0, ow, oh);
        return bitmap;
    }
}
