/*
 * Records video by feeding camera preview frames, and optionally microphone PCM, into the
 * inherited encoder. startRecording checks the profile, view and output path and calls init. It
 * then starts audio, registers for preview frames and creates the encoder thread whose
 * FrameHandler encodes each posted frame. onPreviewFrame posts frames to that thread and saves the
 * first frame of each recording as a JPEG. The recording flag keeps audio out until the first
 * video frame arrives. startTime and dataCollect are package-visible for FrameHandler.
 * stopRecording tears everything down and then tunes the stored frame rate and preset from the
 * measured performance.
 */
package com.torrodor.recording;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.torrodor.camera.CameraView;
import com.torrodor.util.DcimLocation;
import com.galnovio.loader.PermissionUtils;
import com.galnovio.media.record.HvAudioRecord;
import com.galnovio.media.record.MediaEncoder;
import com.galnovio.media.record.MediaProfile;
import com.galnovio.media.tools.DataCollect;
import com.galnovio.media.tools.ReportUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class VideoRecorder extends MediaEncoder implements CameraView.PreviewFrameListener, HvAudioRecord.OnAudioRecordListener {
	private MediaProfile profile;
	private CameraView cameraView;
	private Context context;
	private String outputPath;
	private HandlerThread encodeThread;
	/**
	 * Static and reset by startRecording; once it is non-null, later frames skip the JPEG save.
	 */
	public static  String firstFramePath = null;
	private int rotation = 0;
	private int pendingFrames = 0;
	private HvAudioRecord audioRecord;
	private boolean recording = false;
	DataCollect dataCollect;
	long startTime;

	private Handler encodeHandler;

	public VideoRecorder(Context context) {
		this.context = context;
	}
	/**
	 * Swaps 90 and 270 and pushes the result to the encoder, so 90 becomes 270; 0 and 180 are left
	 * unchanged.
	 */
	public final void adjustRotation() {
		if (rotation == 90 || rotation == 270) {
			rotation = 360 - rotation;
			setVideoRotate(rotation);
		}
	}
	public final void setRotation(int rotation) {
		this.rotation = rotation;
	}
	public final void setCameraView(CameraView cameraView) {
		this.cameraView = cameraView;
	}
	public final void setProfile(MediaProfile profile) {
		this.profile = profile;
	}
	public final void setOutputPath(String path) {
		this.outputPath = path;
	}
	
	@Override
	public final void onPreviewFrame(final byte[] yuv_frame, final Camera camera) {
		// The first video frame enables audio encoding in onRecord; audio delivered before it is
		// dropped.
		recording = true;
		if (encodeHandler != null) {
			// Frames that arrive before the handler exists are discarded.
			encodeHandler.obtainMessage(2, yuv_frame).sendToTarget();
		}
		// Save the first preview frame of a recording as a JPEG
		if (VideoRecorder.firstFramePath == null) {
			VideoRecorder.firstFramePath = DcimLocation.dcimPath + "/firstFrame" + ".jpeg";
			// The JPEG is written on its own thread using the camera's current preview size,
			// reading the data as NV21 at quality 100.
			new Thread(new Runnable() {
				@Override
				public void run() {
					File file = new File(VideoRecorder.firstFramePath);
					// Any earlier first-frame file is replaced.
					if (file.exists()) {
						file.delete();
					}
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						OutputStream outputStream = new FileOutputStream(file);
						Camera.Parameters parameters = camera.getParameters();
						int height = parameters.getPreviewSize().height;
						int width = parameters.getPreviewSize().width;
						YuvImage yuvimage = new YuvImage(
								yuv_frame,
								ImageFormat.NV21,
								width,
								height,
								null);
						yuvimage.compressToJpeg(new Rect(0, 0, yuvimage.getWidth(), yuvimage.getHeight()), 100,  outputStream);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	

	@Override
	public final void onRecord(byte[] pcminput, int i) {
		if (recording) {
			encodeAudio(pcminput, i);
		}
	}
	public final void stopRecording() {
		if (cameraView != null) {
			cameraView.setPreviewFrameListener(null);
		}
		if (audioRecord != null) {
			audioRecord.stop();
		}
		
		if (encodeThread != null) {
			encodeThread.quit();
			encodeThread = null;
		}
		if (dataCollect != null) {
			dataCollect.stopCalculate();
			// Whole seconds, so rate is getFps() over that count; 600 over 30 s gives 20.
			long duration = System.currentTimeMillis() - startTime;
			duration = duration / 1000;
			float rate = (float) dataCollect.getFps() / (float) duration;
			int leavenum = getMaxLeaveSize();
			// Report poor encoding performance, then lower the stored frame rate / preset
			if (rate < 25 || dataCollect.getMin() < profile.getRate() || leavenum > 20) {
				ReportUtil.sendReport(
						context, 
						duration, 
						profile.getWidth() + "*" + profile.getHeight(), 
						rate, 
						dataCollect.getMax(), 
						dataCollect.getMin(), 
						leavenum, 
						(cameraView != null && cameraView.getCameraFacing() == 1 && cameraView.getCameraFacing() != -1 ? true : false), 
						getABI(), 
						rotation, 
						profile.getPreset());
			}
			// With setrate 30 and rate 20, the stored fps becomes 19. A rate of 10 is first raised
			// to 16, giving 15. The profile then re-reads the stored value.
			int setrate = profile.getRate();
			if (rate < setrate) {
				if (rate < 16) {
					rate = 16;
				}
				MediaProfile.setFpsByPro(context, profile.getHeight(), ((int)rate) - 1);
				profile.setRate( MediaProfile.getRateByPro(context, profile.getHeight()));
			}
			// The stored preset advances when more than 20 frames were left, or the minimum fell
			// more than 4 below the original rate; for example, rate 30 and minimum 25 gives a gap
			// of 5.
			if (leavenum > 20) {
				MediaProfile.setPresetByProNext(context, profile.getHeight(), profile.getPreset());
				profile.setPreset(MediaProfile.getPresetByPro(context, profile.getHeight()));
			} else if (setrate - dataCollect.getMin() > 4) {
				MediaProfile.setPresetByProNext(context, profile.getHeight(), profile.getPreset());
				profile.setPreset(MediaProfile.getPresetByPro(context, profile.getHeight()));
			}
		}
		// Cleared after the thread has quit so a later frame is not posted to a dead looper.
		encodeHandler = null;
		audioRecord = null;
		stop();
	}
	public final void startRecording(int audio_enabled) {
		// Reset so this recording saves its own first frame and holds back audio until video
		// starts.
		firstFramePath = null;
		recording = false;
		if (profile == null || cameraView == null || TextUtils.isEmpty(outputPath)){
			error(ErrorCode.ERROR_UNKONWN.ordinal(), "Missing MediaProfile or CameraView or OutputPath.");
			return;
		}
		if (profile != null) {
			profile.getChannels();
			profile.getWidth();
			profile.getHeight();
			profile.getPreset();
			profile.getSampleRate();
		}
		// If init returns 0, startup ends here, before the timer, audio or encoder thread start.
		if (init(
				profile.getRate(), 
				profile.getWidth(), 
				profile.getHeight(), 
				profile.getPreset(), 
				rotation, 
				profile.getSampleRate(), 
				profile.getChannels(), 
				outputPath, 
				audio_enabled) == 0) return;
		startTime = System.currentTimeMillis();
		dataCollect = new DataCollect();
		dataCollect.startCalculate();
		// Audio capture starts only when audio_enabled is 1 and RECORD_AUDIO is granted.
		if (audio_enabled == 1) {
			if (PermissionUtils.hasPermission(context,
					Manifest.permission.RECORD_AUDIO)) {
				audioRecord = new HvAudioRecord(profile.getSampleRate());
				audioRecord.setOnRecordListener(this);
				audioRecord.start();
			}
		}
		// Registered before the handler exists; frames arriving in that gap are dropped by the
		// null check in onPreviewFrame.
		cameraView.setPreviewFrameListener(this);
		encodeThread = new HandlerThread("video encoder");
		encodeThread.start();
		encodeHandler = new FrameHandler(this,encodeThread.getLooper());
		
		
	}

	
}
