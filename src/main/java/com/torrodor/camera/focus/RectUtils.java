/*
 * Builds framing rectangles over a camera preview and maps detected rectangles and faces into view
 * space. Every layout getter goes through layoutRect, which sizes a square from the shorter
 * preview side, shifts it by preference offsets chosen by the config's quality value, and can
 * stretch one axis to the full preview. The mapping methods optionally mirror x, about 640 for
 * plain Rects or by negation for Camera.Face rectangles, then apply a Matrix. computeOffsets
 * compares a frame rectangle with a boundary rectangle and turns the gap on each axis into an
 * integer step count.
 */
package com.torrodor.camera.focus;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;

import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.Preferences;

import java.util.ArrayList;

public final class RectUtils {

    /**
     * Returns 0 when appliesLatitude is false, so that axis yields no step at all; otherwise it
     * defers to computeStep.
     */
    private static int pickStep(float pixelError, boolean appliesLatitude, int quality, float scale) {
        return appliesLatitude ? computeStep(quality, pixelError, scale) : 0;
    }

    /**
     * Divides the pixel gap by quality times scale and rounds, with a floor of 1, so any gap that
     * reaches here gives at least one step. Example: gap 300, quality 1080, scale 0.5 gives 300 /
     * 540 ≈ 0.56, rounded to 1; gap 1200 gives 2.22, rounded to 2. A zero or negative scale or
     * product gives 1.
     */
    private static int computeStep(int quality, float pixelError, float scale) {
        if (scale <= 0) return 1;
        float denom = quality * scale;
        int step = denom > 0 ? (int) Math.round(pixelError / denom) : 1;
        return step > 0 ? step : 1;
    }

    public static RectF getOuterRect(Context context, int preview, PreviewConfig config) {
        // preview and the config quality each count as one kind when 0 or 180 and the other kind
        // otherwise. invertY is set when they are the same kind and invertX when they differ, so
        // exactly one axis keeps the square size and layoutRect stretches the other across the
        // preview.
        boolean height = preview == 0 || preview == 180;

        boolean tq = config.getQuality() == 0 || config.getQuality() == 180;

        boolean invertY = height && tq || !height && !tq;
        boolean invertX = height && !tq || !height && tq;

        // The config ratio is divided by 1.5 and 0.10 is added; a ratio of 0.6 gives 0.5 before
        // layoutRect's adjustments. land is true, so the stick midpoint offsets apply.
        return layoutRect(context, true, config.getWidth(), config.getHeight(), config.getQuality(), invertX, invertY, (config.getRatio() / 1.5f + 0.10f));
    }

    public static RectF getInnerRect(Context context, PreviewConfig config) {
        // Both flags true keep the square on both axes; the rate is the config ratio plus 0.15.
        return layoutRect(context, false, config.getWidth(), config.getHeight(), config.getQuality(), true, true, (config.getRatio() + 0.15f));
    }

    /**
     * edge is the shorter side, and both the square's size and the center offsets scale with it,
     * so the preference offsets act as fractions of that side.
     */
    private static RectF layoutRect(Context context, boolean land, int leftRight, int topBottom, int quality, boolean invertX, boolean invertY, float rate) {
        float edge = Math.min(leftRight, topBottom);

        // Some manufacturers get a larger rate, by 0.1 or 0.05, matched without regard to case;
        // the face-tracking preference ratio is then added for every device.
        if (DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo") || DeviceInfo.manufacturer.equalsIgnoreCase("Asus")) {
            rate += 0.1;
        } else if (DeviceInfo.manufacturer.equalsIgnoreCase("samsung")) {
            rate += 0.05;
        }

        rate = rate + Preferences.getFaceTrackingFrameSizeRatio(context);

        float dimension = edge * rate;
        float tx = 0;
        float ty = 0;
        // The branches rotate one preference offset pair with the quality value. At 0 it is used
        // as is and at 180 negated; at 90 the vertical pair is swapped, VX going to y and negated
        // VY to x; every other value takes the negation of the 90 case.
        if (!land) {
            if (quality == 0) {
                tx = Preferences.getFaceTrackingMidpointHX(context);
                ty = Preferences.getFaceTrackingMidpointHY(context);
            } else if (quality == 90) {
                ty = Preferences.getFaceTrackingMidpointVX(context);
                tx = -Preferences.getFaceTrackingMidpointVY(context);
            } else if (quality == 180) {
                tx = -Preferences.getFaceTrackingMidpointHX(context);
                ty = -Preferences.getFaceTrackingMidpointHY(context);
            } else {
                ty = -Preferences.getFaceTrackingMidpointVX(context);
                tx = +Preferences.getFaceTrackingMidpointVY(context);
            }
        } else {
            if (quality == 0) {
                tx = Preferences.getFaceTrackingMidpointStickHX(context);
                ty = Preferences.getFaceTrackingMidpointStickHY(context);
            } else if (quality == 90) {
                ty = Preferences.getFaceTrackingMidpointStickVX(context);
                tx = -Preferences.getFaceTrackingMidpointStickVY(context);
            } else if (quality == 180) {
                tx = -Preferences.getFaceTrackingMidpointStickHX(context);
                ty = -Preferences.getFaceTrackingMidpointStickHY(context);
            } else {
                ty = -Preferences.getFaceTrackingMidpointStickVX(context);
                tx = +Preferences.getFaceTrackingMidpointStickVY(context);
            }
        }


        // leftRight / 2 and topBottom / 2 are integer divisions, so an odd side drops half a
        // pixel. Example: 1920 by 1080, rate 0.6 and zero offsets give edge 1080 and a 648 square
        // centered at (960, 540): left 636, top 216, right 1284, bottom 864.
        float midX = leftRight / 2 + tx * edge;
        float midY = topBottom / 2 + ty * edge;
        float l = midX - (dimension / 2);
        float t = midY - (dimension / 2);
        float r = midX + (dimension / 2);
        float b = midY + (dimension / 2);

        // A false flag replaces the square's extent on one axis with the whole preview. For
        // quality 0 or 180, invertX controls the horizontal axis and invertY the vertical; for
        // other values the two are swapped.
        if (quality == 0 || quality == 180) {
            if (!invertX) {
                l = 0;
                r = leftRight;
            }
            if (!invertY) {
                t = 0;
                b = topBottom;
            }
        } else {
            if (!invertX) {
                t = 0;
                b = topBottom;
            }
            if (!invertY) {
                l = 0;
                r = leftRight;
            }
        }

        return new RectF(l, t, r, b);
    }

    /**
     * Same as getTightRectFlag: ratio plus 0.10, invertX fixed true and invertY taken from invert.
     */
    public static RectF getRectWithFlag(Context context, boolean invert, PreviewConfig config) {
        return layoutRect(context, false, config.getWidth(), config.getHeight(), config.getQuality(), true, invert, (config.getRatio() + 0.10f));
    }

    /**
     * Only a mirror value of 1 flips x about 640; other values pass the rect through. After a
     * flip, left exceeds right (100..200 becomes 540..440), but Matrix.mapRect returns the bounds
     * of the mapped corners, so the result comes back ordered.
     */
    public static RectF mapRectOrientation(Rect rect, int mirror, Matrix transform) {
        RectF out = new RectF();
        float l, r, t, b;
        if (mirror == 1) {
            l = (640 - rect.left);
            r = (640 - rect.right);
            t = rect.top;
            b = rect.bottom;
        } else {
            l = rect.left;
            r = rect.right;
            t = rect.top;
            b = rect.bottom;
        }
        out.set(l, t, r, b);
        transform.mapRect(out);
        return out;
    }

    /**
     * Spans from the left anchor's left edge to the other anchor's right edge, and from the upper
     * anchor's top to the other's bottom. Which anchor counts as left or upper is decided by
     * comparing centers, not edges. Any nonzero mirror flips x about 640.
     */
    public static RectF unionRectMapped(Rect ltAnchor, Rect brAnchor, int mirror, Matrix transform) {
        RectF out = new RectF();
        float l, r, t, b;
        if (ltAnchor.centerX() < brAnchor.centerX()) {
            if (mirror == 0) {
                l = ltAnchor.left;
                r = brAnchor.right;
            } else {
                l = 640 - ltAnchor.left;
                r = 640 - brAnchor.right;
            }
        } else {
            if (mirror == 0) {
                l = brAnchor.left;
                r = ltAnchor.right;
            } else {
                l = 640 - brAnchor.left;
                r = 640 - ltAnchor.right;
            }
        }
        if (ltAnchor.centerY() < brAnchor.centerY()) {
            t = ltAnchor.top;
            b = brAnchor.bottom;
        } else {
            t = brAnchor.top;
            b = ltAnchor.bottom;
        }
        out.set(l, t, r, b);
        transform.mapRect(out);
        return out;
    }

    /**
     * Same as mapRectOrientation, with a boolean in place of the int mirror value.
     */
    public static RectF mapRectMirror(Rect rect, boolean mirror, Matrix transform) {
        RectF out = new RectF();
        float l, r, t, b;
        if (mirror) {
            l = (640 - rect.left);
            r = (640 - rect.right);
            t = rect.top;
            b = rect.bottom;
        } else {
            l = rect.left;
            r = rect.right;
            t = rect.top;
            b = rect.bottom;
        }
        out.set(l, t, r, b);
        transform.mapRect(out);
        return out;
    }

    /**
     * Rebuilds the face rectangle from its center and half sizes in integer math, so an odd width
     * or height loses one unit (left 0, right 101 gives 0..100). Any nonzero mirror negates the x
     * center, reflecting about 0 rather than 640.
     */
    public static RectF mapFaceRect(Camera.Face face, int mirror, Matrix transform) {
        RectF out = new RectF();
        float l, r, t, b;
        if (mirror == 0) {
            l = face.rect.centerX() - face.rect.width() / 2;
            r = face.rect.centerX() + face.rect.width() / 2;
            t = face.rect.centerY() - face.rect.height() / 2;
            b = face.rect.centerY() + face.rect.height() / 2;
        } else {
            l = -face.rect.centerX() - face.rect.width() / 2;
            r = -face.rect.centerX() + face.rect.width() / 2;
            t = face.rect.centerY() - face.rect.height() / 2;
            b = face.rect.centerY() + face.rect.height() / 2;
        }
        out.set(l, t, r, b);
        transform.mapRect(out);
        return out;
    }

    /**
     * Same anchor logic as unionRectMapped, applied to face rectangles rebuilt from center and
     * half size; mirroring negates the x centers.
     */
    public static RectF unionFaceRects(Camera.Face ltAnchor, Camera.Face brAnchor, int mirror, Matrix transform) {
        RectF out = new RectF();
        float l, r, t, b;
        if (ltAnchor.rect.centerX() < brAnchor.rect.centerX()) {
            if (mirror == 0) {
                l = ltAnchor.rect.centerX() - ltAnchor.rect.width() / 2;
                r = brAnchor.rect.centerX() + brAnchor.rect.width() / 2;
            } else {
                l = -ltAnchor.rect.centerX() - ltAnchor.rect.width() / 2;
                r = -brAnchor.rect.centerX() + brAnchor.rect.width() / 2;
            }
        } else {
            if (mirror == 0) {
                l = brAnchor.rect.centerX() - brAnchor.rect.width() / 2;
                r = ltAnchor.rect.centerX() + ltAnchor.rect.width() / 2;
            } else {
                l = -brAnchor.rect.centerX() - brAnchor.rect.width() / 2;
                r = -ltAnchor.rect.centerX() + ltAnchor.rect.width() / 2;
            }
        }
        if (ltAnchor.rect.centerY() < brAnchor.rect.centerY()) {
            t = ltAnchor.rect.centerY() - ltAnchor.rect.height() / 2;
            b = brAnchor.rect.centerY() + brAnchor.rect.height() / 2;
        } else {
            t = brAnchor.rect.centerY() - brAnchor.rect.height() / 2;
            b = ltAnchor.rect.centerY() + ltAnchor.rect.height() / 2;
        }
        out.set(l, t, r, b);
        transform.mapRect(out);
        return out;
    }

    public static RectF unionFacesRect(ArrayList<Camera.Face> faces, int mirror, Matrix transform) {
        RectF out = new RectF();
        float l, r, t, b;
        // Needs at least one face: an empty or null list fails on get(0). 5000 and -5000 start the
        // bounds beyond the face coordinate range.
        if (faces != null && faces.size() >= 2) {
            t = 5000;
            b = -5000;
            l = 5000;
            r = -5000;
            for (int i = 0; i < faces.size(); i++) {
                // When mirrored, each face's span is taken after negating its center, so the
                // running minimum and maximum are already in mirrored coordinates.
                Camera.Face f = faces.get(i);
                if (mirror == 0) {
                    if (l > f.rect.centerX() - f.rect.width() / 2) {
                        l = f.rect.centerX() - f.rect.width() / 2;
                    }
                    if (r < f.rect.centerX() + f.rect.width() / 2) {
                        r = f.rect.centerX() + f.rect.width() / 2;
                    }
                } else {
                    if (l > -f.rect.centerX() - f.rect.width() / 2) {
                        l = -f.rect.centerX() - f.rect.width() / 2;
                    }
                    if (r < -f.rect.centerX() + f.rect.width() / 2) {
                        r = -f.rect.centerX() + f.rect.width() / 2;
                    }
                }
                if (t > f.rect.centerY() - f.rect.height() / 2) {
                    t = f.rect.centerY() - f.rect.height() / 2;
                }
                if (b < f.rect.centerY() + f.rect.height() / 2) {
                    b = f.rect.centerY() + f.rect.height() / 2;
                }
            }
        } else {
            Camera.Face f = faces.get(0);
            if (mirror == 0) {
                l = f.rect.centerX() - f.rect.width() / 2;
                r = f.rect.centerX() + f.rect.width() / 2;
                t = f.rect.centerY() - f.rect.height() / 2;
                b = f.rect.centerY() + f.rect.height() / 2;
            } else {
                l = -f.rect.centerX() - f.rect.width() / 2;
                r = -f.rect.centerX() + f.rect.width() / 2;
                t = f.rect.centerY() - f.rect.height() / 2;
                b = f.rect.centerY() + f.rect.height() / 2;
            }
        }

        out.set(l, t, r, b);
        transform.mapRect(out);
        return out;
    }

    /**
     * Returns unsigned step counts {dx, dy}, because taking the absolute gaps loses which side the
     * frame lies on. For quality 0 or 180, dx uses the x gap over screenW and dy the y gap over
     * screenH. For other values the axes swap: dx comes from the y gap over screenH and dy from
     * the x gap over screenW.
     */
    public static int[] computeOffsets(boolean rotateForm, int screenW, int screenH, float rate, PreviewConfig config, RectF frameRect, RectF boundaryRect) {
        int dx, dy;
        int rotateFlag = config.getQuality();
        if (rotateFlag != 0 && rotateFlag != 180) {
            // An axis gives 0 when the frame center's coordinate on it falls inside boundaryRect,
            // tested with the boundary's own center on the other axis. RectF.contains excludes the
            // right and bottom edges and is false for an empty boundary. dy is also 0 whenever
            // rotateForm is false.
            dx = boundaryRect.contains(boundaryRect.centerX(), frameRect.centerY()) ? 0 : computeStep(screenH, Math.abs(frameRect.centerY() - boundaryRect.centerY()), rate);
            dy = boundaryRect.contains(frameRect.centerX(), boundaryRect.centerY()) ? 0 : pickStep(Math.abs(frameRect.centerX() - boundaryRect.centerX()), rotateForm, screenW, rate);
        } else {
            // Example: quality 0, boundary spanning x 400 to 800, frame centerX 900, screenW 1080,
            // rate 0.5. 900 lies outside, the gap is |900 − 600| = 300, and computeStep gives 1.
            dx = boundaryRect.contains(frameRect.centerX(), boundaryRect.centerY()) ? 0 : computeStep(screenW, Math.abs(frameRect.centerX() - boundaryRect.centerX()), rate);
            dy = boundaryRect.contains(boundaryRect.centerX(), frameRect.centerY()) ? 0 : pickStep(Math.abs(frameRect.centerY() - boundaryRect.centerY()), rotateForm, screenH, rate);
        }
        return new int[]{dx, dy};
    }

    public static RectF getTightRectFlag(Context context, boolean invert, PreviewConfig config) {
        return layoutRect(context, false, config.getWidth(), config.getHeight(), config.getQuality(), true, invert, (config.getRatio() + 0.10f));
    }

    /**
     * The smallest rate of these getters, ratio plus 0.03, with the square kept on both axes.
     */
    public static RectF getTightRect(Context context, PreviewConfig config) {
        return layoutRect(context, false, config.getWidth(), config.getHeight(), config.getQuality(), true, true, (config.getRatio() + 0.03f));
    }

    /**
     * Same flag and rate computation as getOuterRect, so both return the same rectangle for the
     * same inputs.
     */
    public static RectF getSideRect(Context context, int preview, PreviewConfig config) {
        boolean height = preview == 0 || preview == 180;

        boolean tq = config.getQuality() == 0 || config.getQuality() == 180;
        boolean invertY = height && tq || !height && !tq;
        boolean invertX = height && !tq || !height && tq;

        return layoutRect(context, true, config.getWidth(), config.getHeight(), config.getQuality(), invertX, invertY, (config.getRatio() / 1.5f + 0.10f));
    }

    public static RectF unionRectsMapped(ArrayList<Rect> regions, int mirror, Matrix transform) {
        RectF out = new RectF();
        float l, r, t, b;
        // With two or more rects, left and top start at 5000 and right and bottom at 0, and each
        // rect widens the bounds; the mirror flip about 640 is applied once to the result. A null
        // or empty list reaches get(0) and throws.
        if (regions != null && regions.size() >= 2) {
            t = 5000;
            b = 0;
            l = 5000;
            r = 0;
            for (int i = 0; i < regions.size(); i++) {
                Rect f = regions.get(i);
                if (l > f.left) {
                    l = f.left;
                }
                if (r < f.right) {
                    r = f.right;
                }
                if (t > f.top) {
                    t = f.top;
                }
                if (b < f.bottom) {
                    b = f.bottom;
                }
            }
            if (mirror != 0) {
                l = 640 - l;
                r = 640 - r;
            }
        } else {
            Rect f = regions.get(0);
            if (mirror == 0) {
                l = f.left;
                r = f.right;
                t = f.top;
                b = f.bottom;
            } else {
                l = 640 - f.left;
                r = 640 - f.right;
                t = f.top;
                b = f.bottom;
            }
        }

        out.set(l, t, r, b);
        transform.mapRect(out);
        return out;
    }
}
