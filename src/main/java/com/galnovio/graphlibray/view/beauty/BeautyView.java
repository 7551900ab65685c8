/*
 * Shows a photo fitted into the view and lets the user edit it with a touch tool chosen by the
 * mode: a loupe for enlarger and acne, an arrow for slimming, and two circles for breast. Touches
 * go to the tool, and in the non-breast modes a second finger switches to pinch-zoom and pan,
 * which changes imageRect. The tool reports a finished gesture through resultCallback. That
 * callback maps view coordinates to bitmap pixels, runs a BeautyJni operation on OpenCV Mats off
 * the UI thread, stores resultBitmap and records the step in history, which undo and redo read
 * back. Mode, source bitmap and history must be set before the first draw, because the tool and
 * layout are built once there.
 */
package com.galnovio.graphlibray.view.beauty;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.graphlibray.util.FileUtils;
import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.wonderfie.WFApp;

import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class BeautyView extends View {

	/**
	 * Distinct mode identifiers, compared only with ==; a mode matching none of them builds no
	 * tool in onDraw.
	 */
	public static final int MODE_ENLARGER = 2014120800;
	public static final int MODE_ACNE = 2014120802;
	public static final int MODE_SLIMMING = 2014120801;
	public static final int MODE_BREAST = 2015010900;
	
	int mode = MODE_ENLARGER;
	float zoom = 1f;
	private int brushRadius = 10;
	private int shadowColor = Color.BLACK;
	private int blushColor = Color.WHITE;
	private int lipColor = Color.parseColor("#ff2d9d"); 
	private int eyeColor = Color.WHITE; 
	private int eyeShadowColor = Color.WHITE;
	private int faceLevel = 2017081600;
	
	Bitmap sourceBitmap;
	Bitmap resultBitmap;
	private Bitmap maskBitmap = null;
	BeautyJni jni;
	GrabCutSession history;
	
	private int viewWidth;
	private int viewHeight;
	private int bitmapWidth;
	private int bitmapHeight;
	/**
	 * imageRect is where the bitmap is drawn in view pixels and moves with pinch and pan;
	 * imageScale is the fit-to-view scale fixed on first draw; zoom is the extra pinch factor,
	 * kept between 1 and 5.
	 */
	Rect imageRect;
	float imageScale;
	BeautyTool effect;
	/**
	 * Set once in onDraw, so later changes to mode or sourceBitmap rebuild neither the tool nor
	 * the layout.
	 */
	private boolean initialized = false;
	private boolean showOriginal = false;
	
	/**
	 * One-finger drawing versus two-finger pinch; the tool overlay is drawn and fed touches only
	 * in the first.
	 */
	private static final int MODE_DRAW_1 = 2015011500;
	private static final int MODE_DRAW_2 = 2015011501;

	private int touchMode = MODE_DRAW_1;
	private float lastPinchDistance;
	private PointF firstTouch = new PointF(); 
	private PointF secondTouch = new PointF();
	private PointF midPoint = new PointF();
	
	public BeautyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public BeautyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public BeautyView(Context context) {
		super(context);
	}
	
	/**
	 * Anchors the two pointers so the next pinch move can measure how far each finger travelled
	 * since the last event.
	 */
	private void saveTouchPoints(MotionEvent ev) {
		firstTouch.set(ev.getX(0), ev.getY(0));
		secondTouch.set(ev.getX(1), ev.getY(1));
	}
	
	/** Determine the space between the first two fingers */
	private static float spacing(MotionEvent event) {
		// Plain Euclidean distance between pointers 0 and 1, for example (0,0) and (3,4) give 5;
		// the event must hold at least two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	
	/**
	 * Drops the shown result, then reloads the current history step's bitmap and landmarks into
	 * the native temp features if a step remains; with no step left it clears the temp features
	 * and resultBitmap stays null, so the source is drawn.
	 */
	private void refreshBitmap() {
		if (history != null) {
			FileUtils.recycleBitmap(resultBitmap);
			resultBitmap = null;
			if (history.canUndo()) {
				resultBitmap = history.loadCurrentBitmap();
				this.jni.setFeatureTmp(history.loadLandmarks());
			} else {
				this.jni.resetFeatureTmp();
			}			
		}
		invalidate();
		
	}	
	
	// 提交临时特征
	public final void commitFeature() {
		// jni is created on first draw, so before that this does nothing.
		if (jni != null) {
			jni.commitFeatureTmp();
		}
	}
	
	public final void setMode(int mode) {
		this.mode = mode;
	}
	
	public final void setSourceBitmap(Bitmap bitmap) {
		this.sourceBitmap = bitmap;
	}
	
	public final void setHistory(GrabCutSession history) {
		this.history = history;
	}
	
	public final void setEffectEnabled(boolean enabled) {
		if (effect != null) {
			// Pauses the tool when the effect is disabled.
			effect.setPaused(!enabled);
		}
		invalidate();
	}
	
	public final Bitmap getCurrentBitmap() {
		if (resultBitmap != null) {
			return resultBitmap;
		} else {
			return sourceBitmap;
		}
	}
	/**
	 * Stored so a tool built later on first draw starts with this radius, and forwarded to an
	 * existing tool.
	 */
	public final void setBrushRadius(int radius) {
		this.brushRadius = radius;
		if (effect != null) {
			effect.setRadius(this.brushRadius);
		}
		invalidate();
	}
	
	public final void setMaskBitmap(Bitmap bitmap) {
		// Null or recycled bitmaps are ignored; outside slimming mode the bitmap is only kept for
		// when onDraw builds the ArrowTool.
		if (bitmap != null && !bitmap.isRecycled()) {
			this.maskBitmap = bitmap;
			if (mode == MODE_SLIMMING && effect != null) {
				((ArrowTool) effect).setIcon(bitmap);
			}
			invalidate();
		}
	}
	
	public final void setShowOriginal(boolean flag) {
		showOriginal = flag;
		invalidate();
	}
	
	public final void undo() {
		// Moves the history position, then refreshBitmap shows that step.
		if (history != null) {
			history.undo();
			refreshBitmap();
		}
	}

	/**
	 * Runs the two-circle warp on a worker thread using the circles the tool holds; r is passed to
	 * the native call unchanged.
	 */
	public final void applyBreast(final int r) {
		if (mode != MODE_BREAST) return;
		WFApp.getInstance().showProgress((Activity) getContext(), "", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Circle centres and radii come from the tool in view pixels, keyed bx1/by1/r1 and
				// bx2/by2/r2.
				Map<String, Object> params = effect.getParams();
				float x1 = (Float) params.get("bx1"), y1 = (Float) params.get("by1"), r1 = (Float) params.get("r1");
				float x2 = (Float) params.get("bx2"), y2 = (Float) params.get("by2"), r2 = (Float) params.get("r2");
				
				float u1 = x1, v1 = y1, w1 = 0, u2 = x2, v2 = y2, w2 = 0;
				// A circle counts only if its radius is non-zero and its centre lies inside the
				// drawn image; its centre and radius are then mapped to bitmap pixels, e.g. left
				// 40, scale 0.5, x1 240 gives u1 400.
				if (r1 != 0 && imageRect.contains((int) x1, (int) y1)) {
					u1 = (x1 - imageRect.left) / imageScale;
					v1 = (y1 - imageRect.top) / imageScale;
					w1 = r1 / imageScale;
				}
				if (r2 != 0 && imageRect.contains((int) x2, (int) y2)) {
					u2 = (x2 - imageRect.left) / imageScale;
					v2 = (y2 - imageRect.top) / imageScale;
					w2 = r2 / imageScale;
				}
				
				// With no usable circle the result is dropped, and the old bitmap is recycled on
				// the UI thread, where onDraw also runs, so it cannot be freed in the middle of a
				// draw.
				if (w1 == 0 && w2 == 0) {
					final Bitmap old = resultBitmap;
					resultBitmap = null;
					((Activity) getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							FileUtils.recycleBitmap(old);
						}
					});
				} else {
					// Always starts from sourceBitmap rather than resultBitmap, so each apply
					// replaces the previous warp instead of stacking on it; unlike the tap and
					// drag edits, this result is not saved to history.
					Mat src = new Mat();
					Utils.bitmapToMat(sourceBitmap, src);
					Mat in = new Mat();
					
					jni.breast(src.getNativeObjAddr(), in.getNativeObjAddr(), (int) u1, (int) v1, (int) w1, (int) u2, (int) v2, (int) w2, r);
					Bitmap result = Bitmap.createBitmap(in.cols(), in.rows(), Bitmap.Config.ARGB_8888);										
					Utils.matToBitmap(in, result);
					// Releasing the Mats frees their native buffers right away instead of waiting
					// for garbage collection.
					in.release();
					src.release();
					resultBitmap = result;
				}
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WFApp.getInstance().hideProgress();
						invalidate();
					}
				});
			}
		}).start();
	}
	
	public final void redo() {
		// Same as undo but moves forward through history.
		if (history != null) {
			history.redo();
			refreshBitmap();
		}
	}
	
	public final void resetEffect() {
		// Only the breast tool is reset; in every mode the edited bitmap is dropped, so the source
		// shows again.
		if (mode == MODE_BREAST) {
			effect.reset();
		} 
		FileUtils.recycleBitmap(resultBitmap);
		resultBitmap = null;
		invalidate();
	}
	
	public final void resetShadowColor() {
		shadowColor = 0xFF666666;
		// The casts match the tool types built in onDraw for these modes; other modes only store
		// the colour for later.
		if (mode == MODE_ACNE || mode == MODE_ENLARGER) {
			if (effect != null) {
				((LoupeTool) effect).setMaskColor(shadowColor);
			}
		}
		invalidate();
	}
	
	public final void resetBlushColor() {
		blushColor = 0xFFFFDE00;
		if (mode == MODE_ACNE || mode == MODE_ENLARGER) {
			if (effect != null) {
				((LoupeTool) effect).setBackgroundColor(blushColor);
			}
		}
		invalidate();
	}
	
	public final void setLipColor() {
		lipColor = 0xFFFFDE00;
		// Goes through the base setColor, so any tool gets it.
		if (effect != null) {
			effect.setColor(lipColor);
		}
		invalidate();
		
	}
	public final void resetEyeColor() {
		eyeColor = Color.WHITE;
		if (mode == MODE_BREAST && effect != null) {
			((DualCircleTool) effect).setHandleColor(eyeColor);
		}
		invalidate();
	}
	
	public final void setEyeShadowColor() {
		eyeShadowColor = 0xFFFFDE00;
		if (mode == MODE_SLIMMING && effect != null) {
			((ArrowTool) effect).setLineColor(eyeShadowColor);
		}
		invalidate();
	}
	
	public final void resetFaceLevel() {
		faceLevel = 2017081600;
		if (mode == MODE_SLIMMING && effect != null) {
			((ArrowTool) effect).setDashed(faceLevel);
		}
		invalidate();
	}	
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Layout waits for the first draw because the view's size is known only then.
		if (!initialized) {
			viewWidth = this.getWidth();
			viewHeight = this.getHeight();
			if (this.sourceBitmap != null) {
				bitmapWidth = sourceBitmap.getWidth();
				bitmapHeight = sourceBitmap.getHeight();
				// Fit-centre scale, for example view 1080x1920 and bitmap 2000x3000 give scaleW
				// 0.54 and scaleH 0.64, so imageScale is 0.54, drawn size 1080x1620, and the rect
				// is (0,150)-(1080,1770); right and bottom mirror left and top to keep it centred.
				float scaleW = (float) viewWidth / bitmapWidth;
				float scaleH = (float) viewHeight / bitmapHeight;
				imageScale = Math.min(scaleW, scaleH);
				imageRect = new Rect();
				int drawWidth = (int) (bitmapWidth * imageScale);
				int drawHeight = (int) (bitmapHeight * imageScale);
				imageRect.left = (viewWidth - drawWidth) / 2;
				imageRect.top = (viewHeight - drawHeight) / 2;
				imageRect.right = viewWidth - imageRect.left;
				imageRect.bottom = viewHeight - imageRect.top;
			}
			
			// Temp features start empty for each new view; refreshBitmap and the callbacks later
			// read and write them.
			jni = new BeautyJni();
			jni.resetFeatureTmp();
			
			if (mode == MODE_ENLARGER || mode == MODE_ACNE) {
				effect = new LoupeTool(viewWidth, viewHeight, brushRadius, imageRect);
				effect.setColor(lipColor);
				((LoupeTool) effect).setMaskColor(shadowColor);
				((LoupeTool) effect).setBackgroundColor(blushColor);
			} else if (mode == MODE_SLIMMING) {
				effect = new ArrowTool(viewWidth, viewHeight, brushRadius, imageRect);
				((ArrowTool) effect).setLineColor(eyeShadowColor);
				((ArrowTool) effect).setDashed(faceLevel);
				((ArrowTool) effect).setIcon(maskBitmap);
			} else if (mode == MODE_BREAST) {
				effect = new DualCircleTool(viewWidth, viewHeight, brushRadius, imageRect);
				effect.setColor(lipColor);
				((DualCircleTool) effect).setHandleColor(eyeColor);
			}
			effect.setListener(resultCallback);
			
			initialized = true;
		}	
		
		super.onDraw(canvas);
		if (sourceBitmap != null) {
			// The before view shows only the source, with no tool overlay.
			if (showOriginal) {
				canvas.drawBitmap(sourceBitmap, null, imageRect, null);
				return;
			}
			Bitmap bitmap = resultBitmap == null ? sourceBitmap : resultBitmap;
			canvas.drawBitmap(bitmap, null, imageRect, null);
			
			// The overlay is hidden while pinching, since touchMode is then two-finger.
			if (effect != null && touchMode == MODE_DRAW_1) {
				effect.drawAll(canvas, bitmap);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Breast mode sends every event to its tool and never zooms or pans.
		if (mode == MODE_BREAST) {
			effect.onTouch(event);
		} else {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchMode = MODE_DRAW_1;
				effect.onTouch(event);
				break;
			
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger starts a pinch: anchors, midpoint and start distance are stored,
				// and the tool is idled so the first finger's stroke does not go on as an edit.
				touchMode = MODE_DRAW_2;
				saveTouchPoints(event);			
				midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				lastPinchDistance = spacing(event);
				effect.setIdle();
				break;
				
			case MotionEvent.ACTION_UP:
				// Lifting after a pinch is not forwarded, so the end of a zoom does not trigger an
				// edit; no pointer-up is handled, so pinch mode lasts until the last finger lifts.
				if (touchMode == MODE_DRAW_1) {
					effect.onTouch(event);	
				}
				touchMode = MODE_DRAW_1;
				break;
			
			case MotionEvent.ACTION_MOVE:
				if (touchMode == MODE_DRAW_1) {
					effect.onTouch(event);
					
				} else if (touchMode == MODE_DRAW_2 && event.getPointerCount() > 1) {
					
					// The scale is incremental against the previous move's distance, e.g. 200 to
					// 250 gives 1.25; zoom 4.5 times 1.25 is 5.625, clamped to 5.
					float curDistance = spacing(event);
					float scale = curDistance / lastPinchDistance;
					
					zoom *= scale;
					if (zoom < 1) {
						zoom = 1f;
					} else if (zoom > 5f) {
						zoom = 5f;
					}
					// Full drawn size at the new zoom; the pinch midpoint fixed at pointer-down
					// stays over the same image point.
					float scaleW = bitmapWidth * zoom * imageScale;
					float scaleH = bitmapHeight * zoom * imageScale;
										
					// 保持中心 两侧缩放
					float pRight = (midPoint.x - imageRect.left) / imageRect.width();
					// The midpoint's fraction across the current rect positions the new rect, e.g.
					// rect 0..1080, midpoint 540, fraction 0.5, width 2160 gives left -540 and
					// right 1620.
					float pBottom = (midPoint.y - imageRect.top) / imageRect.height();				
					float left = midPoint.x - scaleW * pRight;
					float top = midPoint.y - scaleH * pBottom;
					float right = midPoint.x + (scaleW - scaleW * pRight);
					float bottom = midPoint.y + (scaleH - scaleH * pBottom);
					
					PointF pt1 = new PointF(event.getX(0), event.getY(0));
					PointF pt2 = new PointF(event.getX(1), event.getY(1));
					float dx = (int) (pt1.x - firstTouch.x), dy = (int) (pt1.y - firstTouch.y);
					// Panning follows the first finger, but an axis is zeroed when the second
					// finger moves the other way on it, since that is a spread or squeeze rather
					// than a drag.
					if ((int) (pt2.x - secondTouch.x) * dx < 0) {
						dx = 0;
					}
					if ((int) (pt2.y - secondTouch.y) * dy < 0) {
						dy = 0;
					}
					// 平移
					saveTouchPoints(event);
					
					
					// An image larger than the view is shifted, then snapped so no gap shows at an
					// edge; a smaller one is centred on that axis.
					float imgW = right - left, imgH = bottom - top;					
					// 图片恒贴屏幕，左右上下
					if (imgW > viewWidth) {
						left += dx;
						right += dx;
						if (left > 0) {
							right += (0 - left);
							left = 0;
						}
						if (right < viewWidth) {
							left += (viewWidth - right);
							right = viewWidth;
						}
					} else {
						left = (viewWidth - imgW) / 2;
						right = viewWidth - left;
					}
					if (imgH > viewHeight) {
						top += dy;
						bottom += dy;
						if (top > 0) {
							bottom += (0 - top);
							top = 0;
						}
						if (bottom < viewHeight) {
							top += (viewHeight - bottom);
							bottom = viewHeight;
						}
					} else {
						top = (viewHeight - imgH) / 2;
						bottom = viewHeight - top;
					}
					imageRect.left = (int) left;
					imageRect.top = (int) top;
					imageRect.right = (int) right;
					imageRect.bottom = (int) bottom;
					// Updated so the next move scales relative to this one.
					lastPinchDistance = curDistance;
				}
				break;
			}
		}

		invalidate();
		return true;
	}
	
	/**
	 * Maps a finished tool gesture to the native edit for the current mode, off the UI thread with
	 * a progress dialog shown until it ends.
	 */
	private BeautyCallback resultCallback = new BeautyCallback() {
		@Override
		public void onResult(final Map<String, Object> params) {
			// With neither bitmap there is nothing to edit.
			if (sourceBitmap == null && resultBitmap == null) return;
			if (mode == MODE_ENLARGER || mode == MODE_ACNE) {
				
				WFApp.getInstance().showProgress((Activity) getContext(), "", false);
				new Thread(new Runnable() {
					@Override
					public void run() {						
						// A tap outside the drawn image only hides the progress dialog.
						float centerX = (Float) params.get("cx"), centerY = (Float) params.get("cy");						
						if (imageRect.contains((int) centerX, (int) centerY)) {
							// View to bitmap pixels: subtract the rect origin, then undo fit scale
							// and zoom; e.g. zoom 2, scale 0.54, left -540, cx 540 give x 1000,
							// the centre of a 2000-wide bitmap.
							int x = (int)((centerX - imageRect.left) / imageScale / zoom);
							int y = (int)((centerY - imageRect.top) / imageScale / zoom);
							int r = (int) (((Integer) params.get("radius")) / imageScale / zoom);
							// Edits build on the latest result, so successive taps stack.
							Bitmap bitmap = resultBitmap == null ? sourceBitmap : resultBitmap;
							
							if (mode == MODE_ACNE) {
								Mat in = new Mat();
								Utils.bitmapToMat(bitmap, in);
								// Acne edits the Mat in place, while enlarger writes into a
								// separate output Mat.
								jni.acne(in.getNativeObjAddr(), x, y, r);
								Bitmap result = Bitmap.createBitmap(in.cols(), in.rows(), Bitmap.Config.ARGB_8888);										
								Utils.matToBitmap(in, result);
								in.release();
								resultBitmap = result;
							} else if (mode == MODE_ENLARGER) {
								Mat src = new Mat();
								Utils.bitmapToMat(bitmap, src);
								Mat in = new Mat();
								jni.enlarger(src.getNativeObjAddr(), in.getNativeObjAddr(), x, y, r);
								
								Bitmap result = Bitmap.createBitmap(in.cols(), in.rows(), Bitmap.Config.ARGB_8888);										
								Utils.matToBitmap(in, result);
								in.release();
								src.release();
								resultBitmap = result;
							}
							
							// 写入步骤记录
							history.saveStep(resultBitmap, null, null);
							// Each tap edit becomes one history step together with the native
							// landmarks, which refreshBitmap restores on undo and redo.
							history.saveLandmarks(jni.getFeatureTmp());
							
							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									WFApp.getInstance().hideProgress();
									invalidate();
								}
							});
						} else {
							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									WFApp.getInstance().hideProgress();
								}
							});
						}
							
					}
				}).start();
				
			} 
			else if (mode == MODE_SLIMMING) {
				WFApp.getInstance().showProgress((Activity) getContext(), "", false);
				new Thread(new Runnable() {
					@Override
					public void run() {

						float sx = (Float) params.get("sx"), sy = (Float) params.get("sy");
						float ex = (Float) params.get("ex"), ey = (Float) params.get("ey");
						// A zero-length drag or one starting outside the image makes no edit; only
						// the start point is checked against the image.
						if (sx == ex && sy == ey) {
							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									WFApp.getInstance().hideProgress();
								}
							});
						} else if (!imageRect.contains((int) sx, (int) sy)) {
							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									WFApp.getInstance().hideProgress();
								}
							});
						} else {

							// Start and end of the drag are mapped to bitmap pixels the same way
							// as taps, and the radius is scaled with them.
							int x1 = (int)((sx - imageRect.left) / imageScale / zoom);
							int y1 = (int)((sy - imageRect.top) / imageScale / zoom);
							int x2 = (int)((ex - imageRect.left) / imageScale / zoom);
							int y2 = (int)((ey - imageRect.top) / imageScale / zoom);
							int r = (int) (((Integer) params.get("radius")) / imageScale / zoom);
							Bitmap bitmap = resultBitmap == null ? sourceBitmap : resultBitmap;
							Mat src = new Mat();
							Utils.bitmapToMat(bitmap, src);
							Mat in = new Mat();
							jni.slimming(src.getNativeObjAddr(), in.getNativeObjAddr(), x1, y1, x2, y2, r);
							
							Bitmap result = Bitmap.createBitmap(in.cols(), in.rows(), Bitmap.Config.ARGB_8888);										
							Utils.matToBitmap(in, result);
							in.release();
							src.release();
							resultBitmap = result;
							
							// 写入步骤记录
							history.saveStep(resultBitmap, null, null);
							history.saveLandmarks(jni.getFeatureTmp());
							
							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									WFApp.getInstance().hideProgress();
									invalidate();
								}
							});
						}
						
						
					}
				}).start();

			} 
		}
	};
	
	/**
	 * Implemented by the tool's listener; the map keys depend on the mode, as cx, cy and radius,
	 * or sx, sy, ex, ey and radius.
	 */
	public interface BeautyCallback {
		void onResult(Map<String, Object> params);
	}
	
	
	
}
