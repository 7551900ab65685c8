/*
 * Camera state (camera, cameraId, previewing, focusing, displayRotation) is read and written under
 * the view's own lock. Callbacks that come back from the camera are handed to the main thread
 * through one Handler. initCamera opens and sets up the camera, startCamera binds the surface and
 * starts the preview, and stopCamera releases the camera; switchCamera runs those three steps
 * around a change of cameraId. takePicture arms a one-shot runnable that either the autofocus
 * result or a timeout fires, and capture is meant to follow it. setScreenSize and
 * setDisplayRotation should come before initCamera so the first setup uses them.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

/**
 * The graph camera's preview (camera API 1): the camera picture in a SurfaceView, a focus ring
 * while it focuses, and a badge when pictures are beautified. A picture is taken in two steps:
 * takePicture focuses and then tells the listener it is ready (onReadyToCapture), and capture
 * takes it; the JPEG goes to the listener (onPictureTaken), which saves it. The pictures are the
 * camera's largest; the preview size is the one closest to the screen's 4:3 preview area. The
 * JPEG is turned for the phone's rotation (setDisplayRotation) by the camera.
 */
public class CameraView extends FrameLayout implements SurfaceHolder.Callback {

	/** What the camera screen hears from the view. */
	public interface CameraListener {
		void onPreviewStarted();

		/** The preview size chosen, in the sensor's (landscape) orientation. */
		void onPreviewSizeChanged(Camera.Size size);

		/** The JPEG of a picture taken by capture. */
		void onPictureTaken(byte[] jpeg);

		/** Focusing for takePicture is done: call capture. */
		void onReadyToCapture();

		/** capture is taking the picture. */
		void onCapturing();
	}

	/** Longest wait for the focus before the picture is taken anyway. */
	private static final long FOCUS_TIMEOUT_MS = 1500;

	private final SurfaceView surfaceView;
	private final ImageView focusView;
	private final ImageView beautyView;
	/**
	 * Autofocus results and the focus timeout are posted here, so the ready runnable and its
	 * focusView change always run on the main thread.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	private Camera camera;
	private int cameraId;
	private int displayRotation;
	private int screenHeight;
	private int screenWidth;
	private boolean previewing;
	/**
	 * Blocks a second takePicture until its ready runnable has run, or until stopCamera clears the
	 * flag.
	 */
	private boolean focusing;
	private boolean saveOriginal = true;
	private Camera.Size pictureSize;
	private CameraListener listener;
	private TextView hintView;
	private SoundPool sounds;
	private int shutterSound;
	private int timerSound;

	public CameraView(Context context) {
		this(context, null);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceView = new SurfaceView(context);
		surfaceView.getHolder().addCallback(this);
		addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		focusView = new ImageView(context);
		focusView.setVisibility(View.GONE);
		addView(focusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		beautyView = new ImageView(context);
		beautyView.setVisibility(View.GONE);
		addView(beautyView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT));
	}

	public boolean hasMultipleCameras() {
		return Camera.getNumberOfCameras() > 1;
	}

	public void setShutterSound(int rawId) {
		shutterSound = loadSound(rawId);
	}

	/** The countdown beep; kept for a timer, which no caller sets yet. */
	public void setTimerSound(int rawId) {
		timerSound = loadSound(rawId);
	}

	private int loadSound(int rawId) {
		if (sounds == null) {
			// The pool is made on the first sound that is loaded and plays at most two streams at
			// once.
			sounds = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
		}
		// The returned id is stored. capture treats 0, the field's default, as "no shutter sound".
		return sounds.load(getContext(), rawId, 1);
	}

	public void setFocusDrawable(int drawableId) {
		focusView.setImageResource(drawableId);
	}

	/** Shown over the preview: the pictures are beautified. */
	public void setBeautyDrawable(int drawableId) {
		beautyView.setImageResource(drawableId);
		beautyView.setVisibility(View.VISIBLE);
	}

	/** The screen's size, height first, for the choice of the preview size. */
	public void setScreenSize(int height, int width) {
		screenHeight = height;
		screenWidth = width;
	}

	/** The text view for the countdown of a timer. */
	public void setHintView(TextView hintView) {
		this.hintView = hintView;
	}

	/** The original picture is not kept (the beautified one is): noted, the listener saves. */
	public void disableOriginalSave() {
		saveOriginal = false;
	}

	public void setListener(CameraListener listener) {
		this.listener = listener;
	}

	/** Opens the camera and sets its picture and preview sizes. */
	public synchronized void initCamera() {
		// Returns at once when a camera is already held, so startCamera can call this every time.
		if (camera != null) {
			return;
		}
		camera = Camera.open(cameraId);
		Camera.Parameters params = camera.getParameters();
		pictureSize = largest(params.getSupportedPictureSizes());
		if (pictureSize != null) {
			params.setPictureSize(pictureSize.width, pictureSize.height);
		}
		Camera.Size previewSize = closestToScreen(params.getSupportedPreviewSizes());
		if (previewSize != null) {
			params.setPreviewSize(previewSize.width, previewSize.height);
		}
		params.setRotation(pictureRotation());
		camera.setParameters(params);
		// Front and back turn the preview differently. A front sensor at 270 gives (360-270)%360 =
		// 90; a back sensor at 90 gives 90 as is.
		camera.setDisplayOrientation(isFrontCamera() ? (360 - cameraInfo().orientation) % 360 : cameraInfo().orientation);
		// Reads back the size the camera now holds, so getPictureSize reports the camera's default
		// even when largest found none.
		pictureSize = camera.getParameters().getPictureSize();
		if (listener != null) {
			listener.onPreviewSizeChanged(camera.getParameters().getPreviewSize());
		}
	}

	/** Opens the camera if it is closed and starts the preview. */
	public synchronized void startCamera() {
		initCamera();
		if (previewing) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceView.getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// startPreview is reached even when setPreviewDisplay threw, since the exception is only
		// printed.
		camera.startPreview();
		previewing = true;
		if (listener != null) {
			listener.onPreviewStarted();
		}
	}

	/** Stops the preview and lets the camera go, for other apps. */
	public synchronized void stopCamera() {
		// With focusing cleared, a ready runnable still waiting in the queue returns without
		// calling onReadyToCapture once the camera is gone.
		focusing = false;
		focusView.setVisibility(View.GONE);
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			// A null camera is what lets initCamera open the camera again later.
			camera = null;
		}
		previewing = false;
	}

	/** The other camera (back or front). */
	public void switchCamera() {
		stopCamera();
		// Walks the ids in a cycle: with two cameras 0→1→0. With one camera the same camera is
		// reopened.
		cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
		startCamera();
	}

	/** The phone's rotation (0, 90, 180, 270), to which pictures are turned. */
	public synchronized void setDisplayRotation(int rotation) {
		displayRotation = rotation;
		// While the camera is closed the rotation is only stored, and initCamera applies it when
		// it opens.
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			params.setRotation(pictureRotation());
			camera.setParameters(params);
		}
	}

	public Camera.Size getPictureSize() {
		return pictureSize;
	}

	public boolean isFrontCamera() {
		return cameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/** Focuses and then tells the listener to capture (at once if the camera can't focus). */
	public synchronized void takePicture() {
		// Ignored while the camera is closed or while a focus is still pending.
		if (camera == null || focusing) {
			return;
		}
		focusing = true;
		focusView.setVisibility(View.VISIBLE);
		// Whichever of the autofocus callback and the timeout runs first clears focusing and tells
		// the listener. The later one sees false and returns, so onReadyToCapture comes once per
		// takePicture.
		final Runnable ready = new Runnable() {
			@Override
			public void run() {
				synchronized (CameraView.this) {
					if (!focusing) {
						return;
					}
					focusing = false;
				}
				// If autofocus won, this removes the timeout that is still queued.
				main.removeCallbacks(this);
				focusView.setVisibility(View.GONE);
				if (listener != null) {
					listener.onReadyToCapture();
				}
			}
		};
		main.postDelayed(ready, FOCUS_TIMEOUT_MS);
		try {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera cam) {
					// The focus result is ignored: the picture is ready whether focus succeeded or
					// not.
					main.post(ready);
				}
			});
		} catch (RuntimeException e) {
			// No auto focus: the picture is taken as it is.
			main.post(ready);
		}
	}

	/** Takes the picture; its JPEG goes to the listener, and the preview goes on. */
	public synchronized void capture() {
		if (camera == null) {
			return;
		}
		if (listener != null) {
			listener.onCapturing();
		}
		if (sounds != null && shutterSound != 0) {
			// Plays at full volume on both sides, with no loop and at normal speed.
			sounds.play(shutterSound, 1, 1, 0, 0, 1);
		}
		// Only the JPEG callback is set. The preview stops while the picture is taken.
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] jpeg, Camera cam) {
				synchronized (CameraView.this) {
					// Restarts the preview only if this is still the open camera. After stopCamera
					// or switchCamera the field is null or another camera, and the released one is
					// left alone.
					if (camera == cam) {
						cam.startPreview();
					}
				}
				if (listener != null) {
					listener.onPictureTaken(jpeg);
				}
			}
		});
	}

	private Camera.CameraInfo cameraInfo() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info;
	}

	/** The JPEG rotation for the phone's rotation: the sensor's turn plus (front: less) the phone's. */
	private int pictureRotation() {
		Camera.CameraInfo info = cameraInfo();
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Adding 360 keeps the result from going negative. A front sensor at 270 with the
			// phone at 90 gives (270-90+360)%360 = 180; a back sensor at 90 with 90 gives 180 too.
			return (info.orientation - displayRotation + 360) % 360;
		}
		return (info.orientation + displayRotation) % 360;
	}

	private static Camera.Size largest(List<Camera.Size> sizes) {
		Camera.Size best = null;
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				// Compares by area, and on equal areas the first size listed is kept.
				if (best == null || size.width * size.height > best.width * best.height) {
					best = size;
				}
			}
		}
		return best;
	}

	/**
	 * The preview size of the screen's 4:3 preview area's shape (sensor sizes are landscape), the
	 * smallest that still covers the screen width; else the closest in shape.
	 */
	private Camera.Size closestToScreen(List<Camera.Size> sizes) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		// Sensor sizes are landscape, so width/height of 4:3 means sizes such as 1440x1080.
		float wanted = 4f / 3f;
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size size : sizes) {
			float diff = Math.abs((float) size.width / size.height - wanted);
			// The short side (height) is compared with the screen width, since the screen is
			// portrait.
			boolean covers = size.height >= screenWidth;
			// Shapes within 0.01 of each other count as equal. Among those, a size that covers
			// wins over one that does not, and the smaller of two covering sizes wins; a size that
			// does not cover replaces only a shorter one. With screenWidth 1080, 1440x1080 beats
			// both 1920x1440 and 1280x960.
			boolean better = best == null || diff < bestDiff - 0.01f
					|| (Math.abs(diff - bestDiff) <= 0.01f
							&& (covers ? best.height < screenWidth || size.height < best.height : size.height > best.height));
			if (better) {
				best = size;
				bestDiff = diff;
			}
		}
		return best;
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		// The surface can come after startCamera; then the camera is bound to it here. When the
		// camera is still closed, startCamera binds it later.
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
