/*
 * Computes the largest rectangle of a chosen aspect ratio that fits the view, plus the offsets
 * that center it. Call setAspectRatio before the getters; until then the crop size and offsets are
 * all 0.
 */
package com.torrodor.camera;

import android.text.TextUtils;

public final class PreviewCropper {
    private int viewWidth;
    private int viewHeight;
    private int offsetX;
    private int offsetY;
    private int cropWidth;
    private int cropHeight;

    public PreviewCropper(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Halves the leftover space on each axis; an odd leftover loses its extra pixel to integer
     * division.
     */
    private void computeOffsets() {
        offsetX = (viewWidth - cropWidth) / 2;
        offsetY = (viewHeight - cropHeight) / 2;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    /**
     * Null or empty input means 4:3, and any unrecognised string also lands in the 4:3 case.
     */
    public final void setAspectRatio(String ratio) {
        if (TextUtils.isEmpty(ratio)) {
            ratio = "4:3";
        }

        switch (ratio) {
            case "3:2": {
                cropWidth = viewWidth;
                cropHeight = viewWidth / 3 * 2;
                if (cropHeight > viewHeight) {
                    cropWidth = viewHeight / 2 * 3;
                    cropHeight = viewHeight;
                }
                computeOffsets();
                break;
            }

            case "16:9": {
                cropWidth = viewWidth;
                // Dividing before multiplying truncates: a width of 1080 gives 1080 / 16 = 67, so
                // a height of 603 rather than 607.
                cropHeight = viewWidth / 16 * 9;
                if (cropHeight > viewHeight) {
                    cropWidth = viewHeight / 9 * 16;
                    cropHeight = viewHeight;
                }
                computeOffsets();
                break;
            }

            case "1:1": {
                cropHeight = Math.min(viewWidth, viewHeight);
                cropWidth = cropHeight;
                // Width equals height here; the square is centered in the view.
                computeOffsets();
                break;
            }

            case "4:3":
            default: {
                cropWidth = viewWidth;
                // Example: a 1920 by 1080 view gives 1920 / 4 * 3 = 1440, taller than 1080, so the
                // crop becomes 1440 by 1080 with offsets 240 and 0.
                cropHeight = viewWidth / 4 * 3;
                if (cropHeight > viewHeight) {
                    cropWidth = viewHeight / 3 * 4;
                    cropHeight = viewHeight;
                }
                computeOffsets();
                break;
            }

        }
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final int getCropWidth() {
        return cropWidth;
    }

    public final int getCropHeight() {
        return cropHeight;
    }

}
