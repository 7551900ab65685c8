package com.torrodor.camare;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.torrodor.camera.CameraView;
import com.torrodor.camera.CountdownOverlay;
import com.torrodor.capture.ShutterController;
import com.galnovio.loader.NativeLibLoader;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public final class DetectionManager {

	static {
		// The native libraries load once, when the class is first used, before any detector or Mat
		// is created.
		NativeLibLoader.loadLibrary("HvSob");
		NativeLibLoader.loadLibrary("HvTracker");
		NativeLibLoader.loadLibrary("opencv_java3");
	}

	private int previewHeight;
	private int previewWidth;
	private Detector detector;
	private GestureRecognitionView gestureView;
	private CameraView.PreviewFrameListener frameCallback;
	private Mat frame;
	private Object lock;
	private int frameSkip = 2;

	public final class PreviewCallback implements CameraView.PreviewFrameListener {
		@Override
		public final void onPreviewFrame(byte[] bytes, Camera camera) {
			synchronized (lock) {
				if (camera != null && detector != null && !stopped) {
					previewHeight = camera.getParameters().getPreviewSize().height;
					previewWidth = camera.getParameters().getPreviewSize().width;
					detector.setFrameSize(previewWidth, previewHeight);
					// The preview buffer is read as one single-channel plane of height * 1.5 rows,
					// e.g. 640x480 gives a 720x640 Mat holding the full-size plane and then the
					// half-size chroma data.
					Mat mat = new Mat(previewHeight + (previewHeight / 2),
							previewWidth, org.opencv.core.CvType.CV_8UC1);
					frame = new Mat();
					mat.put(0, 0, bytes);
					Imgproc.cvtColor(mat, frame, 93);
					if (cameraView.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						Core.flip(frame, frame, 1);
					}
					// Wakes the frame loop, which waits on the same lock for a non-null frame.
					lock.notify();
				}
			}
		}
	}

	private final class FrameLoop implements Runnable {
		private final Object loopLock = lock;
		private final Detector loopDetector = detector;

		@Override
		public final void run() {
			do {
				Mat image;
				synchronized (loopLock) {
					// Loops rather than waiting once, so a spurious wakeup or an interrupt goes
					// back to waiting while no frame exists and this loop is still current.
					while (frame == null && !stopped && lock == loopLock) {
						try {
							loopLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// After stop, or once start2 has made a new lock, the loop releases its own
					// detector under its lock and exits; the preview callback checks stopped under
					// the same lock, so it stops converting frames.
					if (stopped || lock != loopLock) {
						loopDetector.release();
						return;
					}
					// Takes the frame and clears it, so each preview frame is detected once and the
					// loop then waits for the next one.
					image = frame;
					frame = null;
				}
				// The stopped flag is volatile so the value set by stop() on another thread is
				// seen here.
				if (!stopped) {
					processFrame(image);
				}
			} while (true);
		}
	}

	Context context;
	CameraView cameraView;
	TextView textView;
	CountdownOverlay frameController;
	ShutterController listener;

	private boolean running = false;
	boolean tipShown = false;
	private volatile boolean stopped = false;

	private static final class InstanceHolder {
		public static DetectionManager INSTANCE = new DetectionManager();
	}

	private DetectionManager() {
	}

	public static DetectionManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public final void init(Context context, CameraView cameraView, TextView textView, ShutterController listener) {
		this.context = context;
		this.cameraView = cameraView;
		this.textView = textView;
		this.listener = listener;
	}

	public final void setGestureView(GestureRecognitionView gestureView) {
		this.gestureView = gestureView;
	}

	/**
	 * Runs on the frame-loop thread; UI work is posted to cameraView so it runs on the UI thread.
	 */
	public final void processFrame(Mat image) {
		org.opencv.core.MatOfRect ret = new org.opencv.core.MatOfRect();
		detector.detect(image, ret);
		org.opencv.core.Rect[] arr = ret.toArray();
		if (gestureView != null) {
			gestureView.setOrientation(cameraView.getCameraFacing());
			gestureView.setFrameSize(previewWidth, previewHeight);
			gestureView.setRects(arr);
		}
		// tipShown keeps the countdown overlay from being shown more than once in any 5-second
		// window while rects keep arriving.
		if (arr.length != 0 && textView != null && listener != null && !tipShown) {
			cameraView.post(new Runnable() {
				@Override
				public final void run() {
					frameController = new CountdownOverlay(context, textView, listener, cameraView);
					frameController.show();
				}
			});
			tipShown = true;
			// Clears tipShown 5000 ms later, after which another detection can show the overlay
			// again.
			cameraView.postDelayed(new Runnable() {
				@Override
				public final void run() {
					tipShown = false;
				}
			}, 5000);
		}
	}

	/**
	 * Does nothing unless both cameraView and gestureView are set. Each call makes a new detector,
	 * lock and frame-loop thread.
	 */
	public final void start2() {
		if (cameraView != null && gestureView != null) {
			// The lock is created before the preview listener is set, so the first preview
			// callback has a lock to synchronize on.
			Object oldLock = lock;
			lock = new Object();
			if (oldLock != null) {
				// Wakes a loop still waiting on the old lock, so it releases its detector and exits.
				synchronized (oldLock) {
					oldLock.notifyAll();
				}
			}
			detector = new DetectorImpl();
			if (cameraView != null && detector != null) {
				if (frameCallback == null) {
					frameCallback = new PreviewCallback();
				}
				cameraView.setPreviewFrameListener(frameCallback);
			}
			running = true;
			gestureView.setVisibility(View.VISIBLE);
			stopped = false;
			new Thread(new FrameLoop()).start();
		}
	}

	/**
	 * Sets flags and wakes the frame loop, which then releases its detector and exits.
	 */
	public final void stop() {
		running = false;
		stopped = true;
		if (lock != null) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
		if (gestureView != null) {
			gestureView.setVisibility(View.GONE);
		}
	}

	public final boolean isRunning() {
		return running;
	}

}
