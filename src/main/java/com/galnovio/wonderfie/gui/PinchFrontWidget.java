/*
 * Draws one bitmap as a layer that can be moved, scaled and rotated, with color adjustments, plus
 * an overlay bitmap at its top-right corner while selected. Gestures reach onTransformState, which
 * feeds applyTransform to recompute the center, scale, rotation and the unrotated bounds left2,
 * top2, right2 and bottom2. draw2 rotates the canvas about the middle of those bounds, keeps that
 * canvas matrix in matrix2, then draws the border, image and overlay. hitTest and hitMask map
 * their rectangle corners through matrix2 and test them by area, so they match the last drawn
 * frame. Each color setter rebuilds a single ColorMatrix filter on the paint used for the image.
 */
package com.galnovio.wonderfie.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.view.multiview.GestureDispatcher;
import com.galnovio.wonderfie.view.multiview.PinchWidget;

public class PinchFrontWidget extends PinchWidget {
	
	/**
	 * Must be set before applyTransform runs, because that method reads its width and height.
	 */
	private Bitmap image;
	/**
	 * Drawn centered on the image's top-right corner, and only while selected and visible.
	 */
	Bitmap overlayBitmap2;
	/**
	 * Sizes of the overlay in pixels; drawMask replaces 0 with the overlay bitmap's own size.
	 */
	int overlayWidth;
	int overlayHeight;
	private Paint borderPaint2;

	private float centerX2 = 0F;
	private float centerY2 = 0F;
	/**
	 * Bounds of the unrotated image in canvas coordinates; rotation is applied only when drawing.
	 */
	private float left2, top2, right2, bottom2;
	private float scale2 = 1F;
	/**
	 * Held in radians; draw2 converts it to degrees.
	 */
	private float rotation2 = 0F;
	/**
	 * At 127, initPaints gives a brightness offset of 0, a saturation factor of 1 and a hue
	 * rotation of 0 degrees.
	 */
	private int brightness2 = 127;
	private int hue2 = 127;
	private int saturation2 = 127;
	private int contrast = 127;
	
	private boolean overlayVisible = true;
	private boolean borderVisible = true;
	
	private String label2 = "";
	
	/**
	 * Set by draw2, so the hit tests need at least one draw before they run.
	 */
	Matrix matrix2;
	
	// Paint
	private Paint paint3 = new Paint();
	
	// Constructor
	public PinchFrontWidget() {
		
		// Paint init
		this.paint3.setAntiAlias(true);
	}

	@Override
	public final float getCenterX() {
		return centerX2;
	}

	@Override
	public final void setCenterX(float centerX2) {
		this.centerX2 = centerX2;
	}

	@Override
	public final void setBoxHeight(int overlayWidth) {
		this.overlayWidth = overlayWidth;
	}

	@Override
	public final float getCenterY() {
		return centerY2;
	}

	@Override
	public final void setCenterY(float centerY2) {
		this.centerY2 = centerY2;
	}

	@Override
	public final void setBoxWidth(int overlayHeight) {
		this.overlayHeight = overlayHeight;
	}

	@Override
	public final void setBitmap(Bitmap bitmap) {
		this.image = bitmap;
		
		// Recomputes the bounds for the new image size while keeping the current center, scale and
		// rotation.
		this.applyTransform(this.centerX2, this.centerY2, this.scale2, this.scale2, this.rotation2);
	}

	@Override
	public final float getScale() {
		return scale2;
	}

	@Override
	public final void setScale(float scale) {
		// Only stores the value; the bounds change at the next applyTransform.
		this.scale2 = scale;
	}

	@Override
	public final float getLeft() {
		return left2;
	}

	@Override
	public final float getRight() {
		return right2;
	}

	@Override
	public final float getTop() {
		return top2;
	}

	@Override
	public final float getBottom() {
		return bottom2;
	}

	@Override
	public final void setRotation(float rotation2) {
		this.rotation2 = rotation2;
	}
	
	@Override
	public final float getRotation() {
		return rotation2;
	}

	@Override
	public final boolean hitTest(float localX, float localY) {
		
		float[] points = {
				localX, localY
		};

		float[] topLeft = {
				this.left2, this.top2
		};
		
		float[] topRight = {
				this.right2, this.top2
		};
		
		float[] bottomRight = {
				this.right2, this.bottom2
		};
		
		float[] bottomLeft = {
				this.left2, this.bottom2
		};
		
		// Mapping through the drawn matrix turns the unrotated corners into the rotated positions
		// actually drawn.
		matrix2.mapPoints(topLeft);
		matrix2.mapPoints(topRight);
		matrix2.mapPoints(bottomRight);
		matrix2.mapPoints(bottomLeft);
		
		return this.isInsideQuad(topLeft, topRight, bottomRight, bottomLeft, points);
	}

	private static double triangleArea(float[] A, float[] B, float[] C) {
		
		// Shoelace formula for the area of triangle ABC, made non-negative by the abs.
		double data = (A[0] * B[1] + B[0] * C[1] + C[0] * A[1] - B[0] * A[1] - C[0] * B[1] - A[0] * C[1]) / 2.0;
		return Math.abs(data);
	}

	/**
	 * The point is inside when the four triangles it forms with each edge add up to the quad's
	 * area; for the square (0,0)-(10,10) the point (5,5) gives 25 four times, which equals 100,
	 * while (15,5) gives 25+25+25+75=150.
	 */
	private boolean isInsideQuad(float[] topLeft, float[] topRight, float[] bottomRight, float[] bottomLeft, float[] points) {
		
		double topTriangleArea = PinchFrontWidget.triangleArea(topLeft, topRight, points);
		double leftTriangleArea = PinchFrontWidget.triangleArea(topRight, bottomRight, points);
		double bottomTriangleArea = PinchFrontWidget.triangleArea(bottomRight, bottomLeft, points);
		double rightTriangleArea = PinchFrontWidget.triangleArea(bottomLeft, topLeft, points);

		double quadArea1 = PinchFrontWidget.triangleArea(topLeft, topRight, bottomRight);
		double quadArea2 = PinchFrontWidget.triangleArea(bottomRight, bottomLeft, topLeft);

		double triangleAreaSum = topTriangleArea + leftTriangleArea + bottomTriangleArea + rightTriangleArea;
		double quadArea = quadArea1 + quadArea2;

		Log.verbose(this.getClass(), triangleAreaSum + "," + quadArea);

		// A tolerance of 2 square pixels absorbs float rounding on points near an edge.
		return (Math.abs(triangleAreaSum - quadArea) < 2);
	}
	
	@Override
	protected final boolean applyTransform(float centerX2, float centerY2, float newScaleX, float newScaleY, float newRotation) {
		
		// The integer halving comes before scaling, so a 101px wide image at scale 2 gets a half
		// width of 50*2=100; with center 200 and scale 1.5, a 100px width gives left 125 and right
		// 275.
		float boxWidthHalf = this.image.getWidth() / 2 * newScaleX;
		float boxHeightHalf = this.image.getHeight() / 2 * newScaleY;

		this.centerX2 = centerX2;
		this.centerY2 = centerY2;
		this.scale2 = newScaleX;
		this.rotation2 = newRotation;
		this.left2 = centerX2 - boxWidthHalf; this.top2 = centerY2 - boxHeightHalf;this.right2 = centerX2 + boxWidthHalf; this.bottom2 = centerY2 + boxHeightHalf;
		
		return true;
	}
	
	@Override
	public final boolean onTransformState(GestureDispatcher.TransformState info, int flags, boolean cornerDrag) {
		float newCenterX = info.getX();
		float newCenterY = info.getY();
		// During a two-finger gesture (cornerDrag is the pointer's multi-touch flag) the center
		// stays fixed, so the widget scales and rotates in place.
		if (cornerDrag) {
			newCenterX = centerX2;
			newCenterY = centerY2;
		}
		float newScaleX = (flags & 2) != 0 ? info.getScaleX() : info.getScale();
		float newScaleY = (flags & 2) != 0 ? info.getScaleY() : info.getScale(); // flag 2: separate x/y scales
																  // otherwise one scale for both
		float newRotation = info.getAngle();

		this.applyTransform(newCenterX, newCenterY, newScaleX, newScaleY, newRotation);

		return true;
	}

	@Override
	public final void setBrightness(int brightness) {
		// Each color setter rebuilds the whole filter from all four stored values.
		this.brightness2 = brightness;
		this.initPaints();
	}

	@Override
	public final void setHue(int hue) {
		this.hue2 = hue;
		this.initPaints();
	}

	/**
	 * Stored as contrast, which initPaints uses as the RGB scale factor.
	 */
	@Override
	public final void setTint(int contrast) {
		this.contrast = contrast;
		this.initPaints();
	}

	@Override
	public final void setSaturation(int saturation) {
		this.saturation2 = saturation;
		this.initPaints();
	}

	@Override
	public final void setLabel(String name) {
		this.label2 = name;
	}

	@Override
	public final void setMask(Bitmap bitmap) {
		overlayBitmap2 = bitmap;
	}

	@Override
	public final void setVisible(boolean visible) {
		this.overlayVisible = visible;
	}
	
	@Override
	public final void draw2(Canvas canvas) {

		// Nothing is drawn until an image is set.
		if(this.image != null) {
			
			// Temp vars
			float centerX = (this.right2 + this.left2) / 2;
			float centerY = (this.bottom2 + this.top2) / 2;
			
			// Transform canvas with center rotation
			canvas.save();
			// Rotating about the middle of the bounds turns the image in place; the restore at the
			// end undoes this for later drawing.
			canvas.translate(centerX, centerY);
			// Converts radians to degrees, so 1.5708 turns the canvas by about 90 degrees.
			canvas.rotate(this.rotation2 * 180 / 3.1415927F);
			canvas.translate(-centerX, -centerY);
			
			// Current matrix
			this.matrix2 = canvas.getMatrix();
			
			// Border width
			int edgeWidth = CommonUtils.dpToPx(WFApp.getContext(), 2);
			
			// Border Paint init
			if(this.borderPaint2 == null) {
				
				// Created on the first draw only, so the stroke width stays the 2dp worked out at
				// that time.
				this.borderPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
				this.borderPaint2.setAntiAlias(true);
				this.borderPaint2.setDither(true);
				this.borderPaint2.setFilterBitmap(true);
				
				this.borderPaint2.setStyle(Paint.Style.STROKE);
				this.borderPaint2.setStrokeWidth(edgeWidth);
			}
			
			// Border when selected
			if(this.isSelected() && this.borderVisible) {
				
				// The border sits edgeWidth outside the image bounds on every side, so it does not
				// cover the image.
				Rect borderSrcRect = new Rect(
					 (int) this.left2 - edgeWidth,
					 (int) this.top2 - edgeWidth,
					 (int) this.right2 + edgeWidth,
					 (int) this.bottom2 + edgeWidth
				);
				this.borderPaint2.setColor(Color.parseColor("#ff9000"));
				canvas.drawRect(borderSrcRect, this.borderPaint2);
			}
			
			// Src Rect
			Rect srcRect = new Rect(
					0,
					0, 
					this.image.getWidth(),
					this.image.getHeight()
			);
			
			// Dst Rect
			Rect dstRect = new Rect(
					(int) this.left2,
					(int) this.top2,
					(int) this.right2,
					(int) this.bottom2
			);

			// Draw to Canvas
			canvas.drawBitmap(this.image, srcRect, dstRect, this.paint3);
			
			// draw mask
			this.drawMask(canvas);
			
			// restore
			canvas.restore();
		}
	}

	@Override
	protected final void drawMask(Canvas canvas) {
		// Draws nothing unless the widget is selected, the overlay is visible and a bitmap is set.
		if(this.isSelected() && this.overlayVisible) {
			if(this.overlayBitmap2 != null) {
				
				// Fills unset sizes from the bitmap, which hitMask later relies on.
				if(this.overlayWidth == 0) this.overlayWidth = this.overlayBitmap2.getWidth();
				if(this.overlayHeight == 0) this.overlayHeight = this.overlayBitmap2.getHeight();
				
				// Centers the overlay on (right2, top2); a 40x40 overlay with right2 300 and top2
				// 100 spans 280,80 to 320,120.
				float left3 = this.right2 - this.overlayWidth / 2;
				float top3 = this.top2 - this.overlayHeight / 2;
				float right3 = this.right2 + this.overlayWidth / 2;
				float bottom3 = this.top2 + this.overlayHeight / 2;
				
				Rect dstRect = new Rect(
						(int) left3,
						(int) top3,
						(int) right3,
						(int) bottom3
				);

				// Src Rect
				Rect srcRect = new Rect(
						0,
						0, 
						this.overlayBitmap2.getWidth(),
						this.overlayBitmap2.getHeight()
				);
				
				// A null paint keeps the image's color filter off the overlay.
				canvas.drawBitmap(this.overlayBitmap2, srcRect, dstRect, null);
			}
		}
	}

	@Override
	public final boolean hitMask(float localX, float localY) {
		boolean res = false;
		// Uses the same rectangle as drawMask and the rotated matrix from draw2, so a touch hits
		// the overlay where it was drawn.
		if(this.isSelected() && this.overlayVisible && this.overlayBitmap2 != null) {
			float left3 = this.right2 - this.overlayWidth / 2;
			float top3 = this.top2 - this.overlayHeight / 2;
			float right3 = this.right2 + this.overlayWidth / 2;
			float bottom3 = this.top2 + this.overlayHeight / 2;
			
			float[] points = {
					localX, localY
			};

			float[] topLeft = {
					left3, top3
			};
			
			float[] topRight = {
					right3, top3
			};
			
			float[] bottomRight = {
					right3, bottom3
			};
			
			float[] bottomLeft = {
					left3, bottom3
			};
			
			matrix2.mapPoints(topLeft);
			matrix2.mapPoints(topRight);
			matrix2.mapPoints(bottomRight);
			matrix2.mapPoints(bottomLeft);
			
			res = this.isInsideQuad(topLeft, topRight, bottomRight, bottomLeft, points);
		}
		return res;
	}

	@Override
	public final String getLabel() {
		return this.label2;
	}
	
	@Override
	public final Bitmap getBitmap() {
		return this.image;
	}

	@Override
	public final Bitmap getMask() {
		return this.overlayBitmap2;
	}
	
	@Override
	public final int getBrightness() {
		return this.brightness2;
	}

	@Override
	public final int getHue() {
		return this.hue2;
	}

	@Override
	public final int getSaturation() {
		return this.saturation2;
	}

	@Override
	public final int getTint() {
		return this.contrast;
	}
	
	// Init Paint contains Brightness, Hue, Saturation, Tint
	private void initPaints() {
		
		// Brightness
		int _brightness = this.brightness2 - 127;
		// Adds brightness2 - 127 to red, green and blue, so 127 leaves colors unchanged and 200
		// adds 73.
		ColorMatrix brightnessM = new ColorMatrix();
		brightnessM.set(new float[] {1, 0, 0, 0, _brightness, 0, 1, 0, 0, _brightness, 0, 0, 1, 0, _brightness, 0, 0, 0, 1, 0});
		
		// Hue
		float _hue = ((float) this.hue2 - 127) / 15.875F;
		ColorMatrix hueM = new ColorMatrix();
		// hue2 254 gives 127/15.875 = 8, then 8/127*180 ≈ 11.3 degrees; 127 gives 0.
		_hue = _hue / 127 * 180;
		// The same angle is applied about all three color axes and chained together.
		hueM.setRotate(0, _hue);
		ColorMatrix hueAxisM = new ColorMatrix();
		hueAxisM.setRotate(1, _hue);
		hueM.postConcat(hueAxisM);
		hueAxisM.setRotate(2, _hue);
		hueM.postConcat(hueAxisM);
		
		// Saturation
		float _saturation = (float) this.saturation2 / 127;
		// 127 gives factor 1, which leaves colors as they are, and 0 gives grayscale.
		ColorMatrix saturationM = new ColorMatrix();
		saturationM.setSaturation(_saturation);
		
		// Contrast
		float _contrast = (float) (this.contrast + 128) / (256); 
		// Scales RGB by (contrast+128)/256 with no offset, so 128 gives exactly 1 and 127 gives
		// 255/256.
		ColorMatrix contrastM = new ColorMatrix();
		contrastM.set(new float[] {_contrast, 0, 0, 0, 0, 0, _contrast, 0, 0, 0, 0, 0, _contrast, 0, 0, 0, 0, 0, 1, 0});
	
		// Each postConcat applies after the previous matrix, so colors are brightened first, then
		// saturated, hue-rotated and scaled.
		ColorMatrix result = new ColorMatrix();
		result.postConcat(brightnessM);
		result.postConcat(saturationM);
		result.postConcat(hueM);
		result.postConcat(contrastM);
		
		// Only the image paint gets the filter; the border and overlay draw without it.
		this.paint3.setColorFilter(new ColorMatrixColorFilter(result));
	}
}
