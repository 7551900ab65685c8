package com.galnovio.wonderfie.view.curl;

import android.graphics.Bitmap;
import android.graphics.Color;

/** One page side as CurlView draws it: the picture and the tint of its back while it is turned. */
public class CurlPage {
    private Bitmap texture;
    /**
     * White until set: the strip of a turned page's back is drawn in this colour.
     */
    private int color = Color.WHITE;

    public void setTexture(Bitmap texture) {
        this.texture = texture;
    }

    public Bitmap getTexture() {
        return texture;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
