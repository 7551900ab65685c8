/*
 * Runs a full-screen camera screen: it sets up the camera view and its controls, keeps the
 * on-screen controls turned to match the device orientation, and on each shot processes the
 * picture off the UI thread before opening a follow-up screen chosen by the "UseFor" extra.
 * onAfterContent wires everything once, and onResume and onPause start and stop the camera and the
 * orientation listener. The orientation listener writes cameraRotation, which the capture thread
 * later reads to decide how to rotate the saved image. A shutter tap shows a loading dialog and
 * disables the shutter, and the capture callback dismisses the dialog and re-enables the shutter
 * once processing ends.
 */
package com.galnovio.wonderfie.gui;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.graphlibray.util.FileUtils;
import com.galnovio.graphlibray.view.CameraView;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.ImageProcessor;
import com.galnovio.wonderfie.image.ImageTask;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.gwbrand.GwBrandLauncher;
import com.galnovio.wonderfie.picker.grid.PhotoGridAdapter;
import com.galnovio.wonderfie.runtime.Settings;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.view.horizontallist.AdapterView;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfie.view.rotateimageview.RotateImageView;
import com.galnovio.wonderfiedock.dock.DockManager;
import com.galnovio.wonderfiegraph.R;

/**
 * Acts as the click listener for its own buttons and as the item-click listener that drops a
 * chosen grid photo onto the pinch view.
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private MultiTouchView pinchView;

    private MyImageView shutterButton;
    private RotateImageView backButton, flipCameraButton, dockButton;
    private LinearLayout previewMask;
    private TextView hintText;

    private CameraView cameraView;
    private PhotoGridAdapter photoPathList;
    /**
     * Last orientation bucket in degrees, one of 0, 90, 180 or 270. The orientation listener
     * writes it on the UI thread, and the capture thread reads it when rotating the shot.
     */
    private int cameraRotation=0;

    /**
     * Set from SystemUtils.isLargeScreen(). When true, the stored rotation starts at 90 and every
     * displayed rotation is shifted back by 90.
     */
    private boolean landscapeDevice;

    private OrientationEventListener orientationListener;

    private int screenWidth;
    /**
     * Height of the 4:3 preview area, derived from screenWidth in onAfterContent.
     */
    private int previewHeight;
    /**
     * Filled from FileUtils.getContentTop. It serves as the full height from which the preview
     * area and a 45dp strip are subtracted.
     */
    private int screenHeight;

    private boolean hasMultipleCameras;

    /**
     * Chooses the screen opened after a shot. It stays "Edit" unless the intent supplies a
     * non-empty "UseFor" value.
     */
    private String useFor = "Edit";

    private ImageHelper bitmapLoader;

    @Override
    protected final int getLayoutId(){
        return R.layout.graph_camera;
    }

    @Override
    protected final void registerActions(IntentFilter filter) {
        addAction("com.galnovio.wonderfie.action.history.refresh", filter);
    }    
    
    @Override
    public final void onItemClick(AdapterView<?> parent, int position) {
        if (photoPathList != null) {
            if(pinchView.getWidgetCount()>0){
                pinchView.removeLastWidget();
            }
            final String path=photoPathList.getPathAt(position);
            final Bitmap bitmap = bitmapLoader.loadBitmap(path);
            PinchWidget widget = new PinchWidget(bitmap);
            widget.setViewSize(pinchView.getWidth(), pinchView.getHeight());
            widget.clearUnselectedColor();
            widget.dimOverlay();
            widget.setLabel(path);
            pinchView.addWidget(widget);
            widget.select();
            pinchView.invalidate();
        }
    }

    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {
        //避免屏幕变黑
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Full brightness is written straight into the window's attributes object before any view
        // setup.
        getWindow().getAttributes().screenBrightness = 1f;
        bitmapLoader = new ImageHelper();

        Bundle bunlde = getIntent().getExtras();
        if (bunlde != null) {
            // getString returns null when the key is absent, and the empty check below turns that
            // back into "Edit".
            useFor = bunlde.getString("UseFor");
        }

        if (TextUtils.isEmpty(useFor)) {
            useFor = "Edit";
        }

        landscapeDevice = SystemUtils.isLargeScreen();
        if (landscapeDevice) {
            // Large-screen devices start as if turned 90 degrees, so a first listener reading in
            // the 0 bucket counts as a change and repaints the controls.
            cameraRotation = 90;
        }

        cameraView = (CameraView)findViewById(R.id.camera_view);
        previewMask = (LinearLayout)findViewById(R.id.preview_mask);
        shutterButton = (MyImageView)findViewById(R.id.shutter);
        shutterButton.setOnClickListener(this);
        backButton = (RotateImageView)findViewById(R.id.back);
        backButton.setOnClickListener(this);
        dockButton = (RotateImageView)findViewById(R.id.dock);
        dockButton.setOnClickListener(this);
        flipCameraButton = (RotateImageView)findViewById(R.id.switch_camera);
        flipCameraButton.setOnClickListener(this);

        hintText = (TextView)findViewById(R.id.hint_text);
        // This local alias shadows the field, so the anonymous listener below reaches the field
        // through CameraActivity.this instead.
        TextView hintText = this.hintText;
        // Hint alpha and size depend on the device manufacturer, and one branch also forces a
        // software layer for the view.
        if (Build.MANUFACTURER.equalsIgnoreCase("Lenovo")) {
            hintText.setAlpha(0.9f);
            hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 250);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Oppo")) {
            hintText.setAlpha(0.7f);
            hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 150);
            hintText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            hintText.setAlpha(0.7f);
            hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 200);
        }
        hintText.getPaint().setFakeBoldText(true);

        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                boolean doRotate = false;
                // Readings are bucketed to the nearest quarter turn, with 30-degree dead zones
                // between buckets, so 45 or 135 keep the previous rotation. For example, 100 falls
                // in 60..120 and sets 90 if it was not 90 already. An unknown reading of -1
                // matches no bucket.
                if(((orientation >= 0) && (orientation <= 30)) || (orientation >= 330 && orientation <= 360) ) {
                    if(cameraRotation!=0){
                        doRotate = true;
                        cameraRotation = 0;
                    }
                } else if (orientation >= 60 && orientation <= 120) {
                    if(cameraRotation!=90){
                        doRotate = true;
                        cameraRotation = 90;
                    }
                } else if (orientation >= 150 && orientation <= 210) {
                    if(cameraRotation!=180){
                        doRotate = true;
                        cameraRotation = 180;
                    }
                } else if (orientation >= 240 && orientation <= 300) {
                    if(cameraRotation!=270){
                        doRotate = true;
                        cameraRotation = 270;
                    }
                }
                // Only a bucket change repaints the controls and updates the camera view.
                if (doRotate) {
                    if (landscapeDevice) {
                        // Large-screen devices subtract 90 here, so bucket 0 becomes -90 and
                        // bucket 90 becomes 0.
                        int rotation = cameraRotation - 90;
                        backButton.setDegree(rotation);
                        flipCameraButton.setDegree(rotation);
                        dockButton.setDegree(rotation);
                        CameraActivity.this.hintText.setRotation(rotation);
                        cameraView.setDisplayRotation(rotation);
                    } else {
                        backButton.setDegree(cameraRotation);
                        flipCameraButton.setDegree(cameraRotation);
                        dockButton.setDegree(cameraRotation);
                        // The hint turns the opposite way from the buttons: bucket 90 gives 270.
                        CameraActivity.this.hintText.setRotation(360 - cameraRotation);
                        cameraView.setDisplayRotation(cameraRotation);
                    }
                }
            }
        };
        orientationListener.enable();

        screenWidth = SystemUtils.getScreenWidth(this);
        screenHeight = FileUtils.getContentTop(this);
        // For example, a 1080-pixel-wide screen gives a 1440-pixel preview height.
        previewHeight = (int)(screenWidth * 4.0f / 3.0f);  //设置屏幕高宽比
        // The bottom controls take what is left below the preview, minus 45dp. With a content
        // height of 2000, a preview of 1440 and 45dp at 3x density (135px), that leaves 425
        // pixels.
        int bottomHeight = screenHeight - previewHeight- CommonUtils.dpToPx(this, 45);
        View idPhlayout = (View)findViewById(R.id.bottom_layout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)idPhlayout.getLayoutParams();
        layoutParams.height = bottomHeight;
        idPhlayout.setLayoutParams(layoutParams);

        hasMultipleCameras = cameraView.hasMultipleCameras();
        if (Settings.isSystemBeepEnabled()) {
            cameraView.setShutterSound(R.raw.camera_beep);
        }
        cameraView.setFocusDrawable(R.drawable.graph_camera_focus);
        if (Settings.isLateBeautyEnabled()) {
            cameraView.setBeautyDrawable(R.drawable.basic_bg_face_beauty);
        }
        // Passes the screen height first and the width second.
        cameraView.setScreenSize(SystemUtils.getScreenHeight(this), SystemUtils.getScreenWidth(this));
        // Sound, drawables and screen size are set before initCamera. Display rotation, the hint
        // view, the timer sound and the listener are set after it.
        cameraView.initCamera();
        cameraView.setDisplayRotation(cameraRotation);
        cameraView.setHintView(CameraActivity.this.hintText);
        cameraView.setTimerSound(R.raw.timer_beep);
        // A fresh ImageTask is created here only to read the save-original setting.
        if (!new ImageTask().isSaveOriginal()) {
            cameraView.disableOriginalSave();
        }
        cameraView.setListener(new CameraView.CameraListener() {
            @Override
            public void onPreviewStarted() {
                // Views may only be touched on the UI thread, so the change is posted through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The mask that covers the preview is hidden once preview starts.
                        previewMask.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onPreviewSizeChanged(final Camera.Size size) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Camera sizes are landscape, so size.width is matched against the preview
                        // height and size.height against the screen width. Taking the smaller
                        // ratio makes the scaled view at least as large as the preview area in
                        // both directions. For a 1920x1080 size and a 1080x1440 area, ratio =
                        // min(1.333, 1.0) = 1, giving a 1080x1920 view.
                        float currRatio = Math.min((float) size.width / previewHeight, (float) size.height / screenWidth);
                        int width = (int) (size.height / currRatio);
                        int height = (int) (size.width / currRatio);
                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)cameraView.getLayoutParams();
                        lp.width = width;
                        lp.height = height;
                        // Negative offsets centre the oversized view so it is cropped equally on
                        // both sides. The example above gives x = 0 and y = -(1920-1440)/2 = -240.
                        lp.x = -(width- screenWidth)/2;
                        lp.y = -(height- previewHeight)/2;
                        cameraView.setLayoutParams(lp);
                    }
                });
            }

            @Override
            public void onPictureTaken(final byte[] bytes) {
                // Decoding, transforming and saving run on a new thread, leaving the UI thread
                // free while the loading dialog shows.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final ImageTask imageTask = new ImageTask();
                        Camera.Size size = cameraView.getPictureSize();
                        // The short side of the picture size goes to setSize and the long side to
                        // setMaxSize.
                        imageTask.setSize(size.height);
                        imageTask.setMaxSize(size.width);
                        if (!cameraView.isFrontCamera()) {
                            imageTask.resetJpegQuality();
                        } else {
                            imageTask.resetJpegQuality();
                        }
                        try {
                            //部分厂商需按当前方向手动旋转照片
                            if (Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.MANUFACTURER.equalsIgnoreCase("Sony")|| Build.MANUFACTURER.equalsIgnoreCase("Asus") ) {
                                if (cameraRotation != 270) {
                                    if (!cameraView.isFrontCamera()) {
                                        // For the back camera, the task gets cameraRotation + 90
                                        // (0 gives 90, 180 gives 270), and the raw bytes go to
                                        // saveAndProcess.
                                        imageTask.setRotation(cameraRotation + 90);
                                        ImageProcessor.getInstance().saveAndProcess(imageTask, bytes);
                                    } else {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                        Matrix matrix = new Matrix();
                                        // For the front camera, the decoded bitmap is flipped
                                        // vertically (preScale applies before the rotation) and
                                        // then turned by cameraRotation + 270, so 90 gives 360.
                                        // The result goes through process rather than
                                        // saveAndProcess.
                                        matrix.postRotate(cameraRotation + 270);
                                        matrix.preScale(1, -1);
                                        imageTask.setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                                bitmap.getHeight(), matrix, true));
                                        // The decoded source is recycled once createBitmap has
                                        // produced the transformed copy.
                                        bitmap.recycle();
                                        ImageProcessor.getInstance().process(imageTask);
                                    }
                                } else {
                                    // In bucket 270 no rotation is applied: back-camera bytes are
                                    // saved as they are, and front-camera bitmaps are only
                                    // mirrored left to right.
                                    if (!cameraView.isFrontCamera()) {
                                        ImageProcessor.getInstance().saveAndProcess(imageTask, bytes);
                                    } else {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                        Matrix matrix = new Matrix();
                                        matrix.preScale(-1, 1);
                                        imageTask.setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                                bitmap.getHeight(), matrix, true));
                                        bitmap.recycle();
                                        ImageProcessor.getInstance().process(imageTask);
                                    }
                                }
                            } else {
                                // Other devices leave rotation alone, and front-camera shots are
                                // mirrored left to right before processing.
                                if (cameraView.isFrontCamera()) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    Matrix matrix = new Matrix();
                                    matrix.preScale(-1, 1);

                                    imageTask.setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                            bitmap.getHeight(), matrix, true));
                                    bitmap.recycle();
                                    ImageProcessor.getInstance().process(imageTask);
                                } else {
                                    ImageProcessor.getInstance().saveAndProcess(imageTask, bytes);
                                }
                            }
                        } catch (OutOfMemoryError error) {
                            // An OutOfMemoryError while decoding or transforming is only logged.
                            // The steps below still run, so the loading dialog is dismissed and
                            // the shutter is re-enabled.
                            error.printStackTrace();
                        }

                        // The task's bitmap is released before the next screen opens, and only
                        // file paths are passed on.
                        imageTask.recycleBitmap();
                        System.gc();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WFApp.getInstance().dismissLoading();
                                shutterButton.setClickable(true);

                                Bundle bundle = new Bundle();
                                // When the shot was beautified, the processed file is the main
                                // result, and the original path is added only if originals are
                                // kept. Otherwise the original file is the result.
                                if (imageTask.isBeautify()) {
                                    bundle.putString("filepath", imageTask.getProcessedPath());
                                    //是否保存原图
                                    if(imageTask.isSaveOriginal()){
                                        bundle.putString("originalpath", imageTask.getOriginalPath());
                                    }
                                } else {
                                    bundle.putString("filepath", imageTask.getOriginalPath());
                                }

                                ActivityRequest request = new ActivityRequest();
                                request.setBundle(bundle);
                                // Each UseFor value opens a different screen with its own extras.
                                // Any other value opens nothing, although the loading dialog and
                                // the shutter have already been restored.
                                if (useFor.equals("Normal")) {
                                    bundle.putBoolean("ChooseUse", true);
                                    bundle.putBoolean("ShowHome", true);
                                    bundle.putString("Title", getString(R.string.wf_basic_camera));
                                    launchActivity(request, PhotoPreviewActivity.class);
                                } else if (useFor.equals("Edit")) {
                                    bundle.putBoolean("fromCamera",true);
                                    launchActivity(request, EditActivity.class);
                                } else if (useFor.equals("ChangeBackground")) {
                                    bundle.putString("UseFor", "ChangeBackground");
                                    launchActivity(request, GrabCutActivity.class);
                                }
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onReadyToCapture() {
                // Capture starts as soon as the camera view reports that it is ready.
                cameraView.capture();
            }

            @Override
            public void onCapturing() {
                WFApp.getInstance().showLoading(CameraActivity.this, "", true);
            }
        });
        // The flip button is hidden when only one camera exists.
        if(!hasMultipleCameras) flipCameraButton.setVisibility(View.GONE);

        //初始化DockManager，检测com.torrodor.device.Connect是否存在，如果没有，在后台线程中调用GwBrandLauncher
        DockManager.getInstance();
        // The brand launcher reloads its URLs on a background thread only when the connect class
        // is missing. onClick uses the same check to choose between the dock and the brand
        // launcher.
        if (!CommonUtils.isClassAvailable("com.torrodor.device.Connect")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GwBrandLauncher.getInstance().reloadUrls();
                }
            }).start();
        }

    }

    @Override
    protected final String getPageName(){
        return getString(R.string.ga_graph_camera);
    }
    @Override
    public void onClick(View v) {

        // The tapped view is disabled while its action runs and re-enabled afterwards.
        v.setClickable(false);
        int viewId = v.getId();

        if (viewId == R.id.back) {
            finish();
        } else if (viewId == R.id.switch_camera) {
            cameraView.switchCamera();
            // After a switch, the current rotation is re-applied with the same large-screen shift
            // of -90 that the listener uses.
            cameraView.setDisplayRotation(landscapeDevice ? cameraRotation - 90 : cameraRotation);
        } else if (viewId == R.id.dock) {
            trackEvent(R.string.ga_graph_camera_dock);
            DockManager.getInstance();
            if (CommonUtils.isClassAvailable("com.torrodor.device.Connect")) {
                DockManager.getInstance().launch(this);
            } else {
                GwBrandLauncher.getInstance().showLauncher(this);
            }
        }

        v.setClickable(true);

        // The shutter is handled after the re-enable above, so it stays disabled until the capture
        // callback turns it back on after processing.
        if (viewId == R.id.shutter) {
            trackEvent(R.string.ga_graph_camera_ok, cameraView.isFrontCamera() ? "frontCamera" : "backCamera");
			WFApp.getInstance().showLoading(this, "", true);
            shutterButton.setClickable(false);
            cameraView.takePicture();
        }
    }

    @Override
    protected void onPause() {
		super.onPause();

        if (cameraView != null) {
            // The camera is stopped here and started again in onResume, so it is held only while
            // the screen is in the foreground.
            cameraView.stopCamera();
        }
        if (orientationListener != null) {
            // Orientation updates stop with the camera and resume in onResume.
            orientationListener.disable();
        }
	}

    @Override
    protected void onResume() {
        super.onResume();

        if (cameraView != null) {
            cameraView.startCamera();
        }
        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

}
