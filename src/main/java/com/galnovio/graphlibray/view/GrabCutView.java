/*
 * Lets the user mark an image with brush strokes or a straight line and runs the result through a
 * native GrabCut wrapper. The image comes from a resource id, a file path or a bitmap. The first
 * onSizeChanged fits it into cropRect and allocates resultBitmap, the bitmap that strokes are
 * drawn into and that the native calls read. A one-finger touch records each stroke twice, in
 * screen space and in resultBitmap space; on lift, a worker thread runs the segmentation and the
 * UI thread swaps in the new bitmaps. A two-finger pinch zooms and pans cropRect, an inset panel
 * shows the area under the finger, and an optional GrabCutSession stores steps for undo and redo.
 */
package com.galnovio.graphlibray.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.galnovio.graphlibray.jni.GrabCut;
import com.galnovio.graphlibray.util.FileUtils;
import com.galnovio.graphlibray.view.stroke.api.Pen;
import com.galnovio.graphlibray.view.stroke.api.Renderer;
import com.galnovio.graphlibray.view.stroke.api.Stroke;
import com.galnovio.graphlibray.view.stroke.pen.PlainPen;
import com.galnovio.graphlibray.view.stroke.renderer.CurveRenderer;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.ImageHelper;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class GrabCutView extends View {
	/**
	 * The image drawn under the result and handed to initGrabCut and matting.
	 */
	private Bitmap sourceBitmap;
	/**
	 * Holds the native segmentation state; release() frees it through hvRelease.
	 */
	GrabCut grabCut;
	/**
	 * Dash overlay made by generateDash, drawn above the result and replaced after each step.
	 */
	Bitmap maskBitmap;
	/**
	 * Optional session; while it is null, undo, redo, step saving and mask restoring do nothing.
	 */
	GrabCutSession callback;
	String successMessage;
	String secondaryMessage;
	private ImageHelper imageLoader;
	private String imagePath;
	private int resourceId;
	private int imageWidth;
	private int imageHeight;
	private boolean sizeInitialized = false;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Set from the first brush touch until the stroke is dropped or its background work ends;
	 * onDraw draws the live stroke and the inset panel only while it is set.
	 */
	boolean started = false;
	/**
	 * Set while a worker thread runs; handleBrushTouch ignores every touch until the UI thread
	 * clears it.
	 */
	boolean processing = false;
	boolean accepting = true;
	/**
	 * Set after every completed step, undo or redo, and cleared only by clearDirty.
	 */
	boolean dirty = false;
	/**
	 * Targets resultBitmap, so drawing scaledStroke on it writes straight into that bitmap; it
	 * must be re-pointed whenever resultBitmap is replaced.
	 */
	Canvas bufferCanvas = null;
	/**
	 * Pen in screen coordinates, used for on-screen feedback.
	 */
	private Pen stroke = null;
	/**
	 * Pen in resultBitmap pixel coordinates; this is what is drawn into the bitmap sent to the
	 * native code.
	 */
	Pen scaledStroke = null;
	Bitmap resultBitmap = null;
	private int backgroundColor = Color.TRANSPARENT;
	private Paint bitmapPaint = null;
	private Paint dashPaint;
	private Paint whitePaint;
	private Paint circlePaint;
	private int strokeColor = 0xFF00FF00;
	private int strokeSize = 5;
	private int defaultStrokeSize = 5;
	private Renderer strokeObserver = null;
	private Style strokeStyle = Style.STROKE;
	/**
	 * Converts a touch offset inside cropRect at zoom 1 into a resultBitmap pixel; it is fitScale
	 * times the ratio of the result width to the source width.
	 */
	private float imageScale = 1;
	/**
	 * Divisor that fits the image into the view; for example, 2 means each screen pixel covers two
	 * image pixels.
	 */
	private float fitScale = 1;
	private float zoom = 1.0f;
	/**
	 * 0 and 1 are brush modes, 2 is straight-line mode; the value is also passed to grabCut.
	 */
	int mode = 0;
	/**
	 * Screen rectangle the image is drawn into; pinching moves and resizes it.
	 */
	private Rect cropRect = new Rect();
	/**
	 * 0 idle, 1 one-finger drawing, 2 two-finger pinch.
	 */
	private int touchState = 0;
	private PointF pointer1Start = new PointF();
	private PointF pointer2Start = new PointF();
	private PointF pinchCenter = new PointF();
	private boolean restored = false;
	private PointF lastTouch = new PointF();
	/**
	 * Unclamped finger position, used only to decide which side the inset panel sits on.
	 */
	private PointF rawTouch = new PointF();
	private MattingView.TouchListener listener;
	/**
	 * Size of the inset panel that shows the area under the finger; it is set in onSizeChanged.
	 */
	private int panelWidth;
	private int panelHeight;
	/**
	 * X position of the inset panel, switched between the left edge and the right edge.
	 */
	private int panOffset = 0;
	/**
	 * Line-mode endpoints in screen coordinates, clamped to cropRect.
	 */
	private PointF startPoint = new PointF();
	private PointF endPoint = new PointF();
	
	public GrabCutView(Context context) {
		this(context, null);
	}

	public GrabCutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public GrabCutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	/**
	 * Does nothing until the view has a width, so a path set before layout is loaded later by
	 * onSizeChanged. A resource id takes priority over a path, and the image is requested at the
	 * view's size.
	 */
	private void loadSourceImage() {
		if (viewWidth != 0) {
			if (imageLoader == null) {
				imageLoader = new ImageHelper(Config.ARGB_8888);
			}
			ImageSize targetSize = new ImageSize(viewWidth, viewHeight);
			if (resourceId > 0) {
				sourceBitmap = imageLoader.loadBitmap(resourceId, targetSize);
			} else if (!TextUtils.isEmpty(imagePath)) {
				sourceBitmap = imageLoader.loadBitmap(imagePath, targetSize);
			}
			if (sourceBitmap != null) {
				// A bitmap whose config is null is copied to a mutable ARGB_8888 bitmap, and the
				// original is recycled.
				if (sourceBitmap.getConfig() == null) {
					Bitmap temp = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
					FileUtils.recycleBitmap(sourceBitmap);
					sourceBitmap = temp;
				}
				imageWidth = sourceBitmap.getWidth();
				imageHeight = sourceBitmap.getHeight();
			}
		}
	}
	
	public final Bitmap getSourceBitmap() {
		return sourceBitmap;
	}
	
	/**
	 * Returns null when either bitmap is missing; otherwise the native matting gets the source,
	 * the mask, the view size and the effect name.
	 */
	public final Bitmap cutForeground(Bitmap maskBitmap, String effect) {
		if (maskBitmap != null && sourceBitmap != null) {
			return grabCut.matting(
					sourceBitmap, maskBitmap,
					getWidth(), getHeight(), effect);
		}
		return null;
	}
	
	/**
	 * Every constructor path runs this, so the buffer canvas and the GrabCut instance exist before
	 * any other call.
	 */
	private void initPaints() {
		bufferCanvas = new Canvas();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		grabCut = new GrabCut();
		whitePaint = new Paint();
		whitePaint.setColor(Color.WHITE);
		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.WHITE);
		circlePaint.setStyle(Paint.Style.STROKE);
		dashPaint = new Paint();
		dashPaint.setColor(Color.RED);
		dashPaint.setAntiAlias(true);
		dashPaint.setStrokeWidth(3);
		dashPaint.setStyle(Paint.Style.STROKE);
		// Dashes of 5 px on and 5 px off, with a phase of 1.
		PathEffect effect = new DashPathEffect(new float[] {5, 5, 5, 5}, 1);  
		dashPaint.setPathEffect(effect);
	}
	
	private void recordPointers(MotionEvent event) {
		// Reads pointer index 1, so the event must carry at least two pointers.
		pointer1Start.set(event.getX(0), event.getY(0));
		pointer2Start.set(event.getX(1), event.getY(1));
	}
	
	private static float pointerDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	public final void setZoom(float scale) {
		zoom = scale;
	}
	
	// modes 0 and 1 are brush strokes, mode 2 draws a straight line
	public final void setMode(int modeName) {
		// Mode 0 draws green, 1 blue and 2 red with a fixed width of 3; any other value leaves the
		// current mode, colour and size unchanged.
		if (modeName == 0) {
			mode = 0;
			strokeColor = 0xFF00FF00;
			strokeSize = defaultStrokeSize;
		} else if (modeName == 1) {
			mode = 1;
			strokeColor = 0xFF0000FF;
			strokeSize = defaultStrokeSize;
		} else if (modeName == 2) {
			mode = 2;
			strokeColor = 0xFFFF0000;
			strokeSize = 3;
		}
	}
	
	public final void setSourceBitmap(Bitmap bitmap) {
		// Clearing the resource id and the path stops a later loadSourceImage from replacing this
		// bitmap; the bitmap must not be null, and cropRect is not recomputed.
		sourceBitmap = bitmap;
		resourceId = 0;
		imagePath = "";
		imageWidth = sourceBitmap.getWidth();
		imageHeight = sourceBitmap.getHeight();
		invalidate();
	}
	
	public final void setCropRect(Rect rect) {
		cropRect = rect;
	}
	
	public final void setCallback(GrabCutSession callback) {
		this.callback = callback;
	}
	
	public final void setSourceImagePath(String path) {
		// The old bitmap is recycled before the new one loads; if the view has no size yet, the
		// load is left to onSizeChanged.
		FileUtils.recycleBitmap(sourceBitmap);
		resourceId = 0;
		imagePath = path;
		loadSourceImage();
		invalidate();
	}
	
	public final void setSuccessMessages(String message, String message2) {
		successMessage = message;
		secondaryMessage = message2;
	}
	
	public final Bitmap getResultBitmap() {
		return resultBitmap;
	}
	
	public final void setEditStep(int index) {
		if (callback != null) {
			// Setting restored makes the first onSizeChanged rebuild from the session through
			// applyMattingResult instead of allocating a blank bitmap.
			restored = true;
			callback.setCurrentIndex(index);
		}
	}
	
	public final void setResultBitmap(Bitmap bitmap) {
		// A null argument keeps the current result but still requests a redraw.
		if (bitmap != null) {
			resultBitmap = bitmap;
			bufferCanvas.setBitmap(resultBitmap);
			restoreMask();
		}
		invalidate();
	}
	
	public final void finishLoading() {
		accepting = false;
	}
	
	private void restoreMask() {
		// Acts only when the session has steps to undo. It takes the saved dash overlay; when
		// there is none, it builds the native mask from resultBitmap with value 2, generates a
		// dash and saves both back, otherwise it loads the native mask from the session's mask
		// file.
		if (callback != null && callback.canUndo()) {
			if (callback.canUndo()) {
				maskBitmap = callback.loadDashBitmap();
				if (maskBitmap == null) {
					grabCut.initMask(resultBitmap, 2);
					maskBitmap = grabCut.generateDash(resultBitmap);
					callback.saveResult(grabCut.getMask(), maskBitmap);
				} else {
					grabCut.loadMask(callback.getMaskPath());
				}
			} else {
				maskBitmap = null;
				grabCut.releaseMask();
			}
		}
	}
	
	public final void release() {
		if (grabCut != null) {
			grabCut.hvRelease();
		}
	}
	
	public final void undo() {
		// The session moves its step pointer first, and then the bitmaps are rebuilt from it.
		if (callback != null) {
			callback.undo();
			applyMattingResult();
		}
	}
	
	public final void redo() {
		if (callback != null) {
			callback.redo();
			applyMattingResult();
		}
	}

	/**
	 * Recycles the current result and overlay, then either allocates a blank bitmap of the same
	 * size (the image size if there was none) and drops the native mask when the session has
	 * nothing left to undo, or loads the session's current bitmap and its mask. bufferCanvas is
	 * not re-pointed here; ACTION_DOWN does that.
	 */
	private void applyMattingResult() {
		if (callback != null) {
			FileUtils.recycleBitmap(resultBitmap);
			FileUtils.recycleBitmap(maskBitmap);
			if (!callback.canUndo()) {
				int w = resultBitmap != null ? resultBitmap.getWidth() : imageWidth;
				int h = resultBitmap != null ? resultBitmap.getHeight() : imageHeight;
				try {
					resultBitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
				} catch (OutOfMemoryError e2) {
					e2.printStackTrace();
				}
				maskBitmap = null;
				grabCut.releaseMask();
			} else {
				resultBitmap = callback.loadCurrentBitmap();
				restoreMask();
			}
		}
		dirty = true;
		invalidate();
	}
	
	public final boolean isDirty() {
		return dirty;
	}
	
	public final void clearDirty() {
		dirty = false;
	}
	
	public final Rect getCropRect() {
		return cropRect;
	}

	public final float getZoom() {
		return zoom;
	}

	/**
	 * Shows the image at the crop rect and zoom set from outside.
	 */
	public final void updateMatrix() {
		invalidate();
	}

	/**
	 * Shows the result bitmap as it is now.
	 */
	public final void refreshResult() {
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Layers are drawn in order, source, result and dash overlay, all scaled into cropRect.
		canvas.drawColor(backgroundColor);
		if (sourceBitmap != null) {
			canvas.drawBitmap(sourceBitmap, null, cropRect, bitmapPaint);
		}
		if (resultBitmap != null) {
			canvas.drawBitmap(resultBitmap, null, cropRect, bitmapPaint);
		}
		if (maskBitmap != null) {
			canvas.drawBitmap(maskBitmap, null, cropRect, bitmapPaint);
		}
		if (started) {
			if (mode != 2) {
				// Brush strokes are clipped to the image; the UNION clip that follows widens the
				// clip to the whole view again for the line and the panel.
				canvas.clipRect(cropRect);
			}
			stroke.draw(canvas);
			canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.UNION);
			if (mode == 2) {
				Path path = new Path();
				path.moveTo(startPoint.x, startPoint.y);
				path.lineTo(endPoint.x, endPoint.y);
				canvas.drawPath(path, dashPaint);
			}
			// When the finger is in the panel's band at the top, the panel jumps to the opposite
			// side: under the left third it moves right, and under the right third it moves back
			// to x 0.
			if (rawTouch.y < panelHeight) {
				if (rawTouch.x < panelWidth) {
					panOffset = viewWidth - panelWidth;
				} else if (rawTouch.x > viewWidth - panelWidth) {
					panOffset = 0;
				}
			}
			canvas.drawRect(panOffset, 0, panelWidth + panOffset, panelHeight, whitePaint);
			// Offsets the image so the finger point, lastTouch relative to cropRect, lands at the
			// panel centre; the panel shows the image at the on-screen scale, not enlarged.
			float dx = panelWidth / 2 + panOffset - lastTouch.x;
			float dy = panelHeight / 2 - lastTouch.y;
			Rect dest = new Rect((int) dx, (int) dy, (int) (dx + cropRect.width()), (int) (dy + cropRect.height()));
			// Insets the clip by 10 px, so the white rectangle drawn earlier shows as a frame.
			canvas.clipRect(panOffset + 10, 10, panelWidth - 10 + panOffset, panelHeight - 10);
			canvas.drawColor(Color.BLACK);
			if (sourceBitmap != null) {
				canvas.drawBitmap(sourceBitmap, null, dest, bitmapPaint);
			}
			if (resultBitmap != null) {
				canvas.drawBitmap(resultBitmap, null, dest, bitmapPaint);
			}
			// The circle marks the brush size at the finger; strokeSize / 2 is integer division.
			canvas.drawCircle(panelWidth / 2 + panOffset, panelHeight / 2, strokeSize / 2, circlePaint);
			canvas.clipRect(dest, Region.Op.INTERSECT);
			// The stroke was recorded in screen coordinates, and this shift maps screen point
			// lastTouch + cropRect.left to the panel centre.
			canvas.translate(dx - cropRect.left, dy - cropRect.top);
			stroke.draw(canvas);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Runs once: later size changes keep the first layout.
		if (!sizeInitialized) {
			viewWidth = getWidth();
			viewHeight = getHeight();
			// With a width of 900, the panel is 300 wide and (int)(450 * 0.7) = 315 tall; the
			// default brush is 0.5 % of the width, so 4 px here.
			panelWidth = viewWidth / 3;
			panelHeight = (int) (viewWidth / 2 * 0.7);
			defaultStrokeSize = (int) (viewWidth * 0.005);
			strokeSize = defaultStrokeSize;
			loadSourceImage();
			float wScale = (float) imageWidth / viewWidth;
			float hScale = (float) imageHeight / viewHeight;
			// An image larger than the view in either direction divides by the largest ratio above
			// 1; an image smaller in both directions divides by the larger ratio, enlarging it
			// until one side fits. Example: a 2000x1500 image in a 1000x1000 view gives wScale 2
			// and hScale 1.5, so fitScale is 2, the fitted size is 1000x750, and cropRect is 0,125
			// to 1000,875.
			if (wScale > 1 || hScale > 1) {
				if (wScale > 1 && hScale > 1) {
					fitScale = wScale > hScale ? wScale : hScale;
				} else if (wScale > 1) {
					fitScale = wScale;
				} else if (hScale > 1) {
					fitScale = hScale;
				}
			} else if (wScale < 1 && hScale < 1) {
				fitScale = wScale > hScale ? wScale : hScale;
			}
			int cropWidth = (int) (imageWidth / fitScale);
			int cropHeight = (int) (imageHeight / fitScale);
			cropRect.left = (viewWidth - cropWidth) / 2;
			cropRect.top = (viewHeight - cropHeight) / 2;
			// Right and bottom mirror left and top, so the rectangle stays centred in the view.
			cropRect.right = viewWidth - cropRect.left;
			cropRect.bottom = viewHeight - cropRect.top;
			if (sourceBitmap != null) {
				grabCut.initGrabCut(sourceBitmap);
			}
			if (imageWidth > 0) {
				if (resultBitmap == null) {
					if (!restored) {
						imageScale = fitScale;
						int bitmapWidth = imageWidth;
						int bitmapHeight = imageHeight;
						// On an out-of-memory error, the width, height and imageScale are all halved and the
						// allocation retried. It gives up once imageScale drops below 0.1.
						while (true) {
                            try {
                                resultBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Config.ARGB_8888);
                                break;
                            } catch (OutOfMemoryError e2) {
                                if (imageScale < 0.1) {
                                    break;
                                }
                                imageScale /= 2;
                                bitmapWidth /= 2;
                                bitmapHeight /= 2;
                            }
						}
					} else {
						imageScale = fitScale;
						applyMattingResult();
					}
				}
			}
			if (resultBitmap != null) {
				// Corrects for a result bitmap that had to be halved: after one halving,
				// imageScale becomes fitScale * 0.5. This line needs sourceBitmap to be non-null.
				imageScale = fitScale * ((float) resultBitmap.getWidth() / sourceBitmap.getWidth());
				// Points the buffer canvas at whichever result bitmap onSizeChanged ended up with.
				bufferCanvas.setBitmap(resultBitmap);
			}
			sizeInitialized = true;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				touchState = 1;
				// Re-pointed on every touch-down because undo, redo and applyMattingResult replace
				// resultBitmap without re-pointing it.
				bufferCanvas.setBitmap(resultBitmap);
				handleBrushTouch(event);
				if (listener != null) {
					listener.onTouchStart();
				}
				invalidate();
				break;
			}
			case MotionEvent.ACTION_UP: {
				// A stroke is finished only if no second finger has switched the gesture to
				// pinching.
				if (touchState == 1) {
					handleBrushTouch(event);
				}
				if (listener != null) {
					listener.onTouchEnd();
				}
				invalidate();
				touchState = 0;
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				touchState = 2;
				recordPointers(event);
				pinchCenter.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				previousSpacing = pointerDistance(event);
				// Clearing started drops the stroke in progress; the next one-finger touch creates
				// new pens.
				started = false;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (touchState == 1) {
					handleBrushTouch(event);
				} else if (touchState == 2 && event.getPointerCount() > 1) {
					// 缩放
					float mama = pointerDistance(event);
					// Zoom scales by the change in finger spacing and is clamped to the range 1 to
					// 5.
					zoom *= (mama / previousSpacing);
					if (zoom < 1) {
						zoom = 1;
					}
					if (zoom > 5) {
						zoom = 5;
					}
					// The new on-screen size is the fitted image size times the zoom.
					float imgWidth = imageWidth * zoom / fitScale;
					float imgHeight = imageHeight * zoom / fitScale;
					// These fractions locate the pinch centre within the current rectangle, so the
					// same image point stays under it: a centre at 25 % of the width stays at 25 %
					// after scaling.
					float centX = (pinchCenter.x - cropRect.left) / cropRect.width();
					float centY = (pinchCenter.y - cropRect.top) / cropRect.height();
					int left = (int) (pinchCenter.x - imgWidth * centX);
					int top = (int) (pinchCenter.y - imgHeight * centY);
					int right = (int) (pinchCenter.x + (imgWidth - imgWidth * centX));
					int bottom = (int) (pinchCenter.y + (imgHeight - imgHeight * centY));
					PointF pointer1 = new PointF(event.getX(0), event.getY(0));
					PointF pointer2 = new PointF(event.getX(1), event.getY(1));
					int dx1 = (int) (pointer1.x - pointer1Start.x);
					int dx2 = (int) (pointer2.x - pointer2Start.x);
					// Each axis pans only when both fingers move the same way on it; opposite
					// signs mean a pure pinch, so the pan is zeroed.
					dx1 = (dx1 * dx2 < 0) ? 0 : dx1;
					int dy1 = (int) (pointer1.y - pointer1Start.y);
					int dy2 = (int) (pointer2.y - pointer2Start.y);
					dy1 = (dy1 * dy2 < 0) ? 0 : dy1;
					// The start points are re-recorded on each move, so the pan deltas are
					// incremental.
					recordPointers(event);
					int szWidth = right - left;
					int szHeight = bottom - top;
					int l, t, r, b;
					// A rectangle wider than the view is shifted by the pan and then pushed back
					// so no gap opens at the left or the right; a narrower one is centred. The
					// vertical axis follows the same rule.
					if (szWidth > viewWidth) {
						l = left + dx1;
						r = right + dx1;
						if (l > 0) {
							r += (0 - l);
							l = 0;
						}
						if (r < viewWidth) {
							l += (viewWidth - r);
							r = viewWidth;
						}
					} else {
						l = (viewWidth - szWidth) / 2;
						r = viewWidth - l;
					}
					if (szHeight > viewHeight) {
						t = top + dy1;
						b = bottom + dy1;
						if (t > 0) {
							b += (0 - t);
							t = 0;
						}
						if (b < viewHeight) {
							t += (viewHeight - b);
							b = viewHeight;
						}
					} else {
						t = (viewHeight - szHeight) / 2;
						b = viewHeight - t;
					}
					cropRect.left = l;
					cropRect.top = t;
					cropRect.right = r;
					cropRect.bottom = b;
					previousSpacing = mama;
				}
				invalidate();
				break;
			}
			default:
				break;
		}
		return true;
	}
	
	/**
	 * Finger spacing at the previous pinch event, the divisor for the next zoom step.
	 */
	private float previousSpacing;
	
	/**
	 * Turns one-finger events into strokes and, on lift, starts the background segmentation; every
	 * touch is ignored while a previous step is still processing.
	 */
	private void handleBrushTouch(final MotionEvent event) {
		if (processing) {
			return;
		}
		float tx = event.getX();
		float ty = event.getY();
		rawTouch.x = tx;
		rawTouch.y = ty;
		if (mode == 2) {
			// In line mode, the finger is clamped to cropRect, so both endpoints lie on the image.
			if (tx < cropRect.left) {
				tx = cropRect.left;
			} else if (tx > cropRect.right) {
				tx = cropRect.right;
			}
			if (ty < cropRect.top) {
				ty = cropRect.top;
			} else if (ty > cropRect.bottom) {
				ty = cropRect.bottom;
			}
			PointF actualTouch = new PointF(tx, ty);
			tx = actualTouch.x;
			ty = actualTouch.y;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startPoint.x = tx;
				startPoint.y = ty;
			}
			endPoint.x = tx;
			endPoint.y = ty;
		}
		// Offset of the finger inside cropRect; dividing it by zoom and multiplying by imageScale
		// gives resultBitmap pixels. Example: screen x 400, cropRect.left 100, zoom 2 and
		// imageScale 2 give 300 / 2 * 2 = 300.
		float x = tx - cropRect.left;
		float y = ty - cropRect.top;
		lastTouch.set(x, y);
		if (event.getAction() != MotionEvent.ACTION_UP) {
			if (!started) {
				if (mode != 2) {
					stroke = new PlainPen(strokeSize, strokeColor, strokeStyle);
					// The bitmap pen's width is scaled to result pixels the same way as its
					// coordinates; line mode skips the zoom divisor and keeps at least 1 px.
					scaledStroke = new PlainPen((int) (strokeSize * imageScale / zoom), strokeColor, strokeStyle);
				} else {
					stroke = new PlainPen(strokeSize, strokeColor, strokeStyle);
					int sz = (int) (strokeSize * imageScale);
					if (sz <= 0) {
						sz = 1;
					}
					scaledStroke = new PlainPen(sz, strokeColor, strokeStyle);
				}
				((PlainPen) stroke).getPaint().setDither(false);
				((PlainPen) scaledStroke).getPaint().setDither(false);
				strokeObserver = new CurveRenderer((Stroke) stroke);
				((Stroke) stroke).setRenderer(strokeObserver);
				CurveRenderer scaledRenderer = new CurveRenderer((Stroke) scaledStroke);
				((Stroke) scaledStroke).setRenderer(scaledRenderer);
				stroke.touchDown(tx, ty);
				scaledStroke.touchDown(x / zoom * imageScale, y / zoom * imageScale);
				started = true;
			} else {
				stroke.touchMove(tx, ty);
				scaledStroke.touchMove(x / zoom * imageScale, y / zoom * imageScale);
			}
		} else if (started && event.getAction() == MotionEvent.ACTION_UP) {
			if (mode != 2) {
				stroke.touchUp(tx, ty);
				scaledStroke.touchUp(x / zoom * imageScale, y / zoom * imageScale);
				if (stroke.hasDrawn()) {
					if (resultBitmap != null && sourceBitmap != null) {
						processing = true;
						WFApp.getInstance().showLoading((Activity) getContext(), "", false);
						// The copy lets the UI thread restore the bitmap as it was before the
						// stroke if segmentation returns null.
						final Bitmap copy = resultBitmap.copy(Config.ARGB_8888, true);
						// The stroke is written into resultBitmap through bufferCanvas before the
						// worker thread reads that bitmap.
						scaledStroke.draw(bufferCanvas);
						new Thread(new Runnable() {
							@Override
							public final void run() {
								// The segmentation runs off the UI thread; all view fields and the
								// overlay swap are changed only inside runOnUiThread.
								final Bitmap result = grabCut.grabCut(resultBitmap, mode);
								final Bitmap dash = grabCut.generateDash(result);
								if (result != null) {
									if (callback != null) {
										callback.saveStep(result, grabCut.getMask(), dash);
									}
								}
								accepting = false;
								((Activity) getContext()).runOnUiThread(new Runnable() {
									@Override
									public final void run() {
										started = false;
										processing = false;
										dirty = true;
										// A null result rolls the bitmap back to the pre-stroke
										// copy and shows the message for the current mode, if that
										// message is non-empty.
										if (result == null) {
											String message = "";
											if (mode == 0) {
												message = successMessage;
											} else if (mode == 1) {
												message = secondaryMessage;
											}
											FileUtils.recycleBitmap(resultBitmap);
											resultBitmap = copy;
											bufferCanvas.setBitmap(resultBitmap);
											if (!TextUtils.isEmpty(message)) {
												Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
											}
										} else {
											// On success, the new result and dash replace the old
											// ones, and the superseded bitmaps are recycled.
											resultBitmap = result;
											bufferCanvas.setBitmap(result);
											FileUtils.recycleBitmap(copy);
											FileUtils.recycleBitmap(maskBitmap);
											maskBitmap = dash;
										}
										invalidate();
										WFApp.getInstance().dismissLoading();
									}
								});
							}
						}).start();
					} else {
						started = false;
					}
				} else {
					started = false;
				}
			} else {
				if (stroke.hasDrawn()) {
					// The line goes to its end and is closed back at startPoint, in both the
					// screen pen and the bitmap pen.
					stroke.touchMove(tx, ty);
					stroke.touchUp(startPoint.x, startPoint.y);
					scaledStroke.touchMove(x / zoom * imageScale, y / zoom * imageScale);
					scaledStroke.touchUp((startPoint.x - cropRect.left) / zoom * imageScale, (startPoint.y - cropRect.top) / zoom * imageScale);
					if (resultBitmap != null && sourceBitmap != null) {
						processing = true;
						WFApp.getInstance().showLoading((Activity) getContext(), "", false);
						new Thread(new Runnable() {
							@Override
							public final void run() {
								// The mask is 10 px larger than the result and shifted 5 px, so a
								// line drawn along the image edge stays inside the bitmap.
								Bitmap canvasMask = Bitmap.createBitmap(resultBitmap.getWidth() + 10, resultBitmap.getHeight() + 10, Config.ARGB_8888);
								// A local canvas is used, so the field bufferCanvas stays pointed
								// at resultBitmap.
								Canvas bufferCanvas = new Canvas(canvasMask);
								bufferCanvas.translate(5, 5);
								scaledStroke.draw(bufferCanvas);
								// The line refines the segmentation in place; the native mask is
								// then rebuilt from the refined bitmap with value 2, and a fresh
								// dash overlay is made for the saved step.
								grabCut.refineByCurve(resultBitmap, canvasMask);
								grabCut.initMask(resultBitmap, 2);
								final Bitmap dash = grabCut.generateDash(resultBitmap);
								FileUtils.recycleBitmap(canvasMask);
								accepting = false;
								if (callback != null) {
									callback.saveStep(resultBitmap, grabCut.getMask(), dash);
								}
								((Activity) getContext()).runOnUiThread(new Runnable() {
									@Override
									public final void run() {
										started = false;
										processing = false;
										dirty = true;
										FileUtils.recycleBitmap(maskBitmap);
										maskBitmap = dash;
										invalidate();
										WFApp.getInstance().dismissLoading();
									}
								});
							}
						}).start();
					} else {
						started = false;
					}
				} else {
					started = false;
				}
			}
		}
	}
}
