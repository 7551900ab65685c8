/*
 * Turns the relative position of two rectangle centers into one of the key codes 37 to 40. The
 * code depends on which diagonal quadrant the target lies in and on the device and screen
 * orientation values. All three methods compare centers with strict inequalities, so a target
 * sharing the current center's x or y yields 0, as does any orientation a method has no branch
 * for. directionKeyCode and invertedDirectionKeyCode take the first code of each pair when
 * screenOrientation is 0 and the second for any other value; directionKeyCodeForRotation picks its
 * code first and then swaps it when screenOrientation is 0.
 */
package com.torrodor.camera.focus;

import android.graphics.RectF;

/**
 * 鍵位對應的定義
 */
public final class FocusKeyMapper {

    /**
     * Handles deviceOrientation 0 and 270 only; 90 and 180 fall through to 0. Example: a current
     * center right of and above (smaller y than) the target, with deviceOrientation 0, gives 40
     * for screenOrientation 0 and 38 otherwise.
     */
    public static byte directionKeyCode(RectF currentPoint, RectF targetPoint, int deviceOrientation, int screenOrientation) {
        if (currentPoint.centerX() > targetPoint.centerX() && currentPoint.centerY() < targetPoint.centerY()) {
            if (deviceOrientation == 0) {
                return (byte) (screenOrientation == 0 ? 40 : 38);
            }
            if (deviceOrientation == 270) {
                return (byte) (screenOrientation == 0 ? 37 : 39);
            }
        } else if (currentPoint.centerX() > targetPoint.centerX() && currentPoint.centerY() > targetPoint.centerY()) {
            if (deviceOrientation == 0) {
                return (byte) (screenOrientation == 0 ? 37 : 39);
            }
            if (deviceOrientation == 270) {
                return (byte) (screenOrientation == 0 ? 38 : 40);
            }
        } else if (currentPoint.centerX() < targetPoint.centerX() && currentPoint.centerY() < targetPoint.centerY()) {
            if (deviceOrientation == 0) {
                return (byte) (screenOrientation == 0 ? 39 : 37);
            }
            if (deviceOrientation == 270) {
                return (byte) (screenOrientation == 0 ? 40 : 38);
            }
        } else if (currentPoint.centerX() < targetPoint.centerX() && currentPoint.centerY() > targetPoint.centerY()) {
            if (deviceOrientation == 0) {
                return (byte) (screenOrientation == 0 ? 38 : 40);
            }
            if (deviceOrientation == 270) {
                return (byte) (screenOrientation == 0 ? 39 : 37);
            }
        }
        return 0;
    }

    /**
     * Covers 0, 90, 180 and 270; within each quadrant the four orientations give the four codes 37
     * to 40, each exactly once.
     */
    public static byte directionKeyCodeForRotation(RectF currentPoint, RectF targetPoint, int deviceOrientation, int screenOrientation) {
        int i = 0;
        if (currentPoint.centerX() > targetPoint.centerX() && currentPoint.centerY() < targetPoint.centerY()) {
            if (deviceOrientation == 0) {
                i = 37;
            } else if (deviceOrientation == 270) {
                i = 40;
            } else if (deviceOrientation == 180) {
                i = 39;
            } else if (deviceOrientation == 90) {
                i = 38;
            }
        } else if (currentPoint.centerX() > targetPoint.centerX() && currentPoint.centerY() > targetPoint.centerY()) {
            if (deviceOrientation == 0) {
                i = 40;
            } else if (deviceOrientation == 270) {
                i = 39;
            } else if (deviceOrientation == 180) {
                i = 38;
            } else if (deviceOrientation == 90) {
                i = 37;
            }
        } else if (currentPoint.centerX() < targetPoint.centerX() && currentPoint.centerY() < targetPoint.centerY()) {
            if (deviceOrientation == 0) {
                i = 38;
            } else if (deviceOrientation == 270) {
                i = 37;
            } else if (deviceOrientation == 180) {
                i = 40;
            } else if (deviceOrientation == 90) {
                i = 39;
            }
        } else if (currentPoint.centerX() < targetPoint.centerX() && currentPoint.centerY() > targetPoint.centerY()) {
            if (deviceOrientation == 0) {
                i = 39;
            } else if (deviceOrientation == 270) {
                i = 38;
            } else if (deviceOrientation == 180) {
                i = 37;
            } else if (deviceOrientation == 90) {
                i = 40;
            }
        }
        // True only when a code was found and screenOrientation is 0; the swap pairs 37 with 39
        // and 38 with 40. Example: current right of and above the target at deviceOrientation 0
        // gives 37, which becomes 39 for screenOrientation 0.
        if (!(i == 0 || screenOrientation != 0)) {
            if (i == 37) {
                i = 39;
            } else if (i == 38) {
                i = 40;
            } else if (i == 39) {
                i = 37;
            } else if (i == 40) {
                i = 38;
            }
        }
        return (byte) i;
    }

    /**
     * Treats deviceOrientation 180 like 0. In the 0 branches each pair is the reverse of
     * directionKeyCode's, while the 270 branches match it. Example: current right of and above the
     * target at 0 gives 38 for screenOrientation 0, where directionKeyCode gives 40.
     */
    public static byte invertedDirectionKeyCode(RectF currentPoint, RectF targetPoint, int deviceOrientation, int screenOrientation) {
        if (currentPoint.centerX() > targetPoint.centerX() && currentPoint.centerY() < targetPoint.centerY()) {
            if (deviceOrientation == 0 || deviceOrientation == 180) {
                return (byte) (screenOrientation == 0 ? 38 : 40);
            }
            if (deviceOrientation == 270) {
                return (byte) (screenOrientation == 0 ? 37 : 39);
            }
        } else if (currentPoint.centerX() > targetPoint.centerX() && currentPoint.centerY() > targetPoint.centerY()) {
            if (deviceOrientation == 0 || deviceOrientation == 180) {
                return (byte) (screenOrientation == 0 ? 39 : 37);
            }
            if (deviceOrientation == 270) {
                return (byte) (screenOrientation == 0 ? 38 : 40);
            }
        } else if (currentPoint.centerX() < targetPoint.centerX() && currentPoint.centerY() < targetPoint.centerY()) {
            if (deviceOrientation == 0 || deviceOrientation == 180) {
                return (byte) (screenOrientation == 0 ? 37 : 39);
            }
            if (deviceOrientation == 270) {
                return (byte) (screenOrientation == 0 ? 40 : 38);
            }
        } else if (currentPoint.centerX() < targetPoint.centerX() && currentPoint.centerY() > targetPoint.centerY()) {
            if (deviceOrientation == 0 || deviceOrientation == 180) {
                return (byte) (screenOrientation == 0 ? 40 : 38);
            }
            if (deviceOrientation == 270) {
                return (byte) (screenOrientation == 0 ? 39 : 37);
            }
        }
        return 0;
    }

}
