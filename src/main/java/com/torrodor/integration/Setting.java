/*
 * Shows a camera settings screen and keeps each row in step with stored preferences. onCreate
 * makes the window full screen, loads the layout and takes the CameraParams passed in the starting
 * intent. onResume then finds each row, reads its current value from Preferences and writes a
 * label. A row is hidden when FeatureConfig or AppConfig turns its feature off; otherwise it gets
 * a click handler. Most rows open SettingDetail with an integer "Type" extra and the same
 * CameraParams, while switch rows flip a value, redraw the icon and save it at once. Since
 * onResume rebuilds every row, labels changed in SettingDetail are current after returning.
 */
package com.torrodor.integration;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.analytics.FeatureConfig;
import com.torrodor.application.DeviceManager;
import com.torrodor.camera.BluetoothAudioManager;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.device.Guide;
import com.torrodor.lib.Preferences;
import com.torrodor.overlay.ManualModeHelper;
import com.torrodor.ui.R;
import com.torrodor.util.ProductPrefs;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.runtime.SyncManager;
import com.galnovio.wonderfie.util.AppConfig;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Setting extends Activity {

    /**
     * Camera capabilities taken from the starting intent under the CameraParams canonical class
     * name. onResume and updateQualityText dereference it, so the intent must carry it. Every
     * SettingDetail launch forwards this same object.
     */
    protected CameraParams cameraParams;
    /**
     * Read once when the class loads, in the static block below. When it equals one specific
     * string, the picture quality row gets no click handler.
     */
    private static final String galleryUi;

    static {
        galleryUi = AppConfig.getInstance().getString("GalleryUi", "ui");
    }
    /**
     * Mirror of the grid preference. It is reloaded on each resume and flipped by the grid switch.
     */
    boolean gridEnabled = false;
    /**
     * Holds the Bluetooth headset switch state despite its name. It is reloaded from Preferences
     * on each resume and flipped by the headset switch.
     */
    boolean stabilizationOn;

    /**
     * These views are assigned in onResume and shown or hidden by ModeClickListener, so they are
     * null until the first resume.
     */
    private LinearLayout modeLayout;
    private TextView modeText;
    private View modePanelOn;
    private View modePanelOff;
    private View modePanelAlt;
    private ModeClickListener modeClickListener;

    private List<TextView> textViews = new ArrayList<>();

    // Starts at the slot for the quality level and walks on until a size is present
    private static com.android.camera.a.a pickNextSize(List<com.android.camera.a.a> sizes, int quality, boolean choiceVideoSize) {
        // support bounds the walk, but the first get runs before any bounds check, so the start
        // slot must exist in sizes.
        int support = sizes.size();
        int i = 0;
        // Quality 2 starts at slot 2 and quality 1 at slot 1. Any other value, such as 0, starts
        // at slot 0.
        if (quality == 2) {
            i = 2;
        } else if (quality == 1) {
            i = 1;
        }
        com.android.camera.a.a mSize = null;
        do {
            mSize = sizes.get(i);
            // Video lookups move toward higher indices and picture lookups toward lower ones.
            // Example: a picture lookup with quality 2 and sizes [A, null, null] reads slot 2
            // (null) and then slot 1 (null), then slot 0 gives A, i becomes -1 and the loop stops.
            if (choiceVideoSize) {
                i++;
            } else {
                i--;
            }
        } while (mSize == null && i >= 0 && i < support);
        // Returns null if every slot visited was null.
        return mSize;
    }

    /**
     * Joins the two values read from the size with a multiplication sign, so values 1920 and 1080
     * print as 1920×1080. size must not be null.
     */
    private static String formatResolution(com.android.camera.a.a size) {
        int width = size.a();
        int height = size.b();
        return width + "×" + height;
    }

    /**
     * Shared by every on/off row. It only swaps the drawable and writes no preference, so each
     * caller saves the value itself.
     */
    protected static void setSwitchIcon(boolean on, ImageView imageView) {
        if (on) {
            imageView.setImageResource(R.drawable.allproj_switch_on);
        } else {
            imageView.setImageResource(R.drawable.allproj_switch_off);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //  隐藏Activity标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Orientation follows the sensor, so the screen rotates with the device.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // 隐藏状态栏
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.setting);
        // The back control closes the screen without setting a result.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent intent = getIntent();
        // Read once here and forwarded unchanged to SettingDetail from every row that opens it.
        cameraParams = intent.getParcelableExtra(CameraParams.class.getCanonicalName());

        // The listener touches the mode views, which are assigned only in onResume.
        modeClickListener = new ModeClickListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Replacing the content with an empty View detaches the inflated hierarchy, and the
        // listeners hung on it, from the window.
        setContentView(new View(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views are looked up on every resume, so every label below is recomputed from the current
        // preferences, including values just changed in SettingDetail.
        modeLayout = (LinearLayout) findViewById(R.id.mode_layout);
        modeText = (TextView) findViewById(R.id.mode_text);
        modePanelOn = findViewById(R.id.mode_panel_on);
        modePanelOff = findViewById(R.id.mode_panel_off);
        modePanelAlt = findViewById(R.id.mode_panel_alt);
        int quality;
        // When the camera params report enabled, a separate stored quality is used, and the video
        // row follows the same split.
        if (cameraParams.isEnabled()) {
            quality = Preferences.getPictureQualityWhenEnabled(this);
        } else {
            quality = Preferences.getPictureQuality(this);
        }
        FeatureConfig.getInstance();
        // With resolution display on, the label is an actual picture size. For quality 1 the
        // lookup starts at slot 1 and, on a null, steps down to slot 0.
        if (FeatureConfig.isShowResolution()) {
            com.android.camera.a.a size = pickNextSize(cameraParams.getPictureSizes(),
                    quality, false);
            String mode = formatResolution(size);
            modeText.setText(mode);
        } else {
            // Otherwise quality 0, 1 and 2 read High, Medium and Low. Any other value leaves the
            // layout's own text in place.
            if (quality == 0) {
                modeText.setText(getString(R.string.High));
            } else if (quality == 1) {
                modeText.setText(getString(R.string.Medium));
            } else if (quality == 2) {
                modeText.setText(getString(R.string.Low));
            }
        }

        // Under one GalleryUi value the row stays inert; otherwise it opens SettingDetail with
        // Type 0.
        if (!galleryUi.equals("PicBo313t")) {
            modeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Setting.this, SettingDetail.class);
                    // REORDER_TO_FRONT brings an existing SettingDetail forward instead of
                    // stacking a new one. The zero transitions remove the enter and exit
                    // animations, and every row launch below does the same.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("Type", 0);
                    intent.putExtra(CameraParams.class.getCanonicalName(), cameraParams);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            });
        }

        // The video quality row lives in its own method because the face tracking switch calls it
        // again to refresh the label.
        updateQualityText();

        View manualSettingItem = findViewById(R.id.manual_setting_item);
        if (manualSettingItem != null) {
            FeatureConfig.getInstance();
            // The row is shown only when both manual flags are on. In every other case it is
            // hidden.
            if (FeatureConfig.isManualEnable()) {
                FeatureConfig.getInstance();
                if (FeatureConfig.isManualSetting()) {
                    manualSettingItem.setVisibility(LinearLayout.VISIBLE);
                    final ImageView manualView = (ImageView) manualSettingItem.findViewById(R.id.manual_switch);
                    setSwitchIcon(ManualModeHelper.isManualMode(this), manualView);
                    manualView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The current mode is read at click time rather than cached, so the
                            // switch stays correct if the mode was changed elsewhere.
                            boolean enable = !ManualModeHelper.isManualMode(Setting.this);
                            setSwitchIcon(enable, manualView);
                            ManualModeHelper.setManualMode(Setting.this, enable);
                        }
                    });
                } else {
                    manualSettingItem.setVisibility(LinearLayout.GONE);
                }
            } else {
                manualSettingItem.setVisibility(LinearLayout.GONE);
            }
        }
        LinearLayout speedItem = (LinearLayout) findViewById(R.id.tracking_speed_item);
        if (speedItem != null) {
            FeatureConfig.getInstance();
            // The row needs both the FeatureConfig flag and the AppConfig value to equal the
            // string "true"; either check failing hides it.
            if (FeatureConfig.isTrackingSpeedCustom()) {
                FeatureConfig.getInstance();
                if ("true".equals(AppConfig.getInstance().getString("Gw", "isSettingTrackingSpeedCustom"))) {
                    TextView speedText = (TextView) findViewById(R.id.tracking_speed_text);
                    int speed = Preferences.getTrackingSpeed(this);
                    FeatureConfig.getInstance();
                    List<Integer> speedArray = FeatureConfig.getTrackingSpeedList();
                    int support = speedArray.size();
                    // A stored speed outside the configured list falls back to the default before
                    // it is labelled.
                    if (!speedArray.contains(speed)) {
                        FeatureConfig.getInstance();
                        speed = FeatureConfig.getDefTrackingSpeed();
                    }
                    String mode = "";
                    // Speed 0 is high and any speed above 1 is low. Speed 1 depends on the list:
                    // with two entries it reads low if 0 is also present, e.g. [0, 1], and high
                    // otherwise, e.g. [1, 2]. With any other count it reads medium.
                    if (speed == 0) {
                        mode = getString(R.string.gw_tracking_speed_high);
                    } else if (speed == 1) {
                        if (support == 2) {
                            if (speedArray.contains(0)) {
                                mode = getString(R.string.gw_tracking_speed_low);
                            } else {
                                mode = getString(R.string.gw_tracking_speed_high);
                            }
                        } else {
                            mode = getString(R.string.gw_tracking_speed_medium);
                        }
                    } else {
                        mode = getString(R.string.gw_tracking_speed_low);
                    }
                    speedText.setText(mode);
                    // Type 8 opens the tracking speed detail. The listener is attached before the
                    // row becomes visible.
                    speedItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Setting.this, SettingDetail.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("Type", 8);
                            intent.putExtra(CameraParams.class.getCanonicalName(), cameraParams);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        }
                    });
                    speedItem.setVisibility(LinearLayout.VISIBLE);
                } else {
                    speedItem.setVisibility(LinearLayout.GONE);
                }
            } else {
                speedItem.setVisibility(LinearLayout.GONE);
            }
        }

        LinearLayout eyeOpenDelayItem = (LinearLayout) findViewById(R.id.eye_open_delay_item);
        TextView eyeOpenDelayText = (TextView) findViewById(R.id.eye_open_delay_text);
        // Stored values 2, 3 and 5 map to Fast, Normal and Slow. Others keep the layout text.
        // Unlike several rows above, this row is used without a null check, so the layout must
        // contain it.
        int type = Preferences.getEyeOpenDelay(this);
        if (type == 2) {
            eyeOpenDelayText.setText(getString(R.string.Fast));
        } else if (type == 3) {
            eyeOpenDelayText.setText(getString(R.string.Normal));
        } else if (type == 5) {
            eyeOpenDelayText.setText(getString(R.string.Slow));
        }

        eyeOpenDelayItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Setting.this, SettingDetail.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("Type", 2);
                intent.putExtra(CameraParams.class.getCanonicalName(), cameraParams);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        LinearLayout remoteDelayItem = (LinearLayout) findViewById(R.id.remote_delay_item);
        TextView remoteDelayText = (TextView) findViewById(R.id.remote_delay_text);
        // type is reused for the remote delay, a count of seconds from 0 to 5. 0 reads
        // Immediately, and 3, for example, reads "3 " followed by the Second string. Other values
        // keep the layout text.
        type = Preferences.getRemoteDelay(this);
        if (type == 0) {
            remoteDelayText.setText(getString(R.string.Immediately));
        } else if (type == 1) {
            remoteDelayText.setText("1 " + getString(R.string.Second));
        } else if (type == 2) {
            remoteDelayText.setText("2 " + getString(R.string.Second));
        } else if (type == 3) {
            remoteDelayText.setText("3 " + getString(R.string.Second));
        } else if (type == 4) {
            remoteDelayText.setText("4 " + getString(R.string.Second));
        } else if (type == 5) {
            remoteDelayText.setText("5 " + getString(R.string.Second));
        }
        remoteDelayItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Setting.this, SettingDetail.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("Type", 3);
                intent.putExtra(CameraParams.class.getCanonicalName(), cameraParams);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        final LinearLayout exposureCompensationItem = (LinearLayout) findViewById(R.id.exposure_compensation_item);
        FeatureConfig.getInstance();
        // Exposure compensation is offered only when the manual feature is off. Values -2 to 2
        // become EV labels, with an explicit plus sign on positive steps and none on 0.
        if (!FeatureConfig.isManualEnable()) {
            TextView exposureCompensationText = (TextView) findViewById(R.id.exposure_compensation_text);
            int exposureCompensation = Preferences.getExposureCompensation(this);
            if (exposureCompensation == -2) {
                exposureCompensationText.setText("EV -2");
            } else if (exposureCompensation == -1) {
                exposureCompensationText.setText("EV -1");
            } else if (exposureCompensation == 0) {
                exposureCompensationText.setText("EV 0");
            } else if (exposureCompensation == 1) {
                exposureCompensationText.setText("EV +1");
            } else if (exposureCompensation == 2) {
                exposureCompensationText.setText("EV +2");
            }
            exposureCompensationItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Setting.this, SettingDetail.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("Type", 6);
                    intent.putExtra(CameraParams.class.getCanonicalName(), cameraParams);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            });
            exposureCompensationItem.setVisibility(LinearLayout.VISIBLE);
        } else {
            exposureCompensationItem.setVisibility(LinearLayout.GONE);
        }


        // Builds the video face tracking row. Its switch later refreshes both itself and the video
        // quality label.
        updateFaceTrackingItem();

        LinearLayout faceModeItem = (LinearLayout) findViewById(R.id.face_mode_item);
        if (faceModeItem != null) {
            FeatureConfig.getInstance();
            if (FeatureConfig.isFaceModeChoice()) {
                TextView faceModeText = (TextView) faceModeItem.findViewById(R.id.face_mode_text);
                // The label follows CameraView's software or hardware face detection setting, and
                // Type 7 lets the user change it.
                if (CameraView.isSoftwareFaceDetection(this)) {
                    faceModeText.setText(R.string.gw_face_mode_software);
                } else {
                    faceModeText.setText(R.string.gw_face_mode_hardware);
                }
                faceModeItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Setting.this, SettingDetail.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("Type", 7);
                        intent.putExtra(CameraParams.class.getCanonicalName(), cameraParams);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                });
            } else {
                faceModeItem.setVisibility(LinearLayout.GONE);
            }
        }

        final ImageView gridButton = (ImageView) findViewById(R.id.grid_switch);
        // Loaded fresh on each resume so the icon matches the saved value.
        gridEnabled = Preferences.isGridEnabled(this);
        setSwitchIcon(gridEnabled, gridButton);
        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id check passes for every tap, since this listener is set only on the grid
                // switch.
                int id = v.getId();

                if (id == R.id.grid_switch) {
                    // Each tap flips the cached flag, redraws the icon, saves it, and reports the
                    // new value to analytics together with the dock attach result.
                    gridEnabled = !gridEnabled;
                    setSwitchIcon(gridEnabled, (ImageView) v);
                    Preferences.setGridEnabled(Setting.this, gridEnabled);
                    AnalyticsTracker.getInstance().trackShutter(DeviceManager.getInstance().attachDock(Setting.this), gridEnabled);
                }
            }
        });

        View frameSizeItem = findViewById(R.id.frame_size_item);
        if (frameSizeItem != null) {
            FeatureConfig.getInstance();
            // The row depends only on this AppConfig value equalling "true".
            if ("true".equals(AppConfig.getInstance().getString("Gw", "isFaceTrackingFrameSizeRatioCustom"))) {
                frameSizeItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Setting.this, SettingDetail.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("Type", 9);
                        intent.putExtra(CameraParams.class.getCanonicalName(), cameraParams);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                });
                TextView frameSizeView = (TextView) frameSizeItem.findViewById(R.id.frame_size_text);
                if (frameSizeView != null) {
                    // The ratio is shown with two decimals, so 0.5 shows as 0.50 and 1.256 as
                    // 1.26.
                    frameSizeView.setText(new DecimalFormat("0.00").format(Preferences.getFrameSizeRatio(this)));
                }
                frameSizeItem.setVisibility(LinearLayout.VISIBLE);
            } else {
                frameSizeItem.setVisibility(LinearLayout.GONE);
            }
        }

        View faceTrackingCustomItem = findViewById(R.id.face_tracking_custom_item);
        if (faceTrackingCustomItem != null) {
            FeatureConfig.getInstance();
            if (FeatureConfig.isFiebotFaceTrackingCustom()) {
                faceTrackingCustomItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Finishes with result code 100, the only result this screen sets, so a
                        // starting activity that asked for a result can act on it.
                        Setting.this.setResult(100);
                        Setting.this.finish();
                    }
                });
                faceTrackingCustomItem.setVisibility(LinearLayout.VISIBLE);
            } else {
                faceTrackingCustomItem.setVisibility(LinearLayout.GONE);
            }
        }

        View navigationItem = findViewById(R.id.navigation_item);
        if (navigationItem != null) {
            FeatureConfig.getInstance();
            if ("true".equals(AppConfig.getInstance().getString("Gw", "isSettingNavigation"))) {
                navigationItem.setVisibility(LinearLayout.VISIBLE);
                // The product choice is read when the row is built, not at click time, so a later
                // change applies only after the next resume.
                final String product = ProductPrefs.getChoiceProduct(this);
                navigationItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        Uri uri = null;
                        // Certain product strings map to a guide page opened through ACTION_VIEW.
                        // Any other product falls back to the in-app Guide screen, which is told
                        // the name of this screen.
                        if (product.equals("Fiebot")) {
                            uri = Uri.parse("http://www.docksite.example/m/dockAppGuide/guide_main.html");
                        } else if (product.equals("Genie_Ading") || product.equals("Genie_QinAiPai")) {
                            uri = Uri.parse("http://www.docksite.example/m/dockAppGuide/guide_ading.html");
                        } else {
                            if (product.equals("A-Fu") || product.equals("A-Fu")) {
                                uri = Uri.parse("http://www.docksite.example/m/dockAppGuide/guide_afu.html");
                            }
                        }
                        if (uri != null) {
                            intent = new Intent("android.intent.action.VIEW", uri);
                            startActivity(intent);
                        } else {
                            intent = new Intent(Setting.this, Guide.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("From", getLocalClassName());
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        }
                    }
                });
            } else {
                navigationItem.setVisibility(LinearLayout.GONE);
            }
        }


        LinearLayout checkSyncVersionItem = (LinearLayout) findViewById(R.id.check_version_item);
        if (checkSyncVersionItem != null) {
            FeatureConfig.getInstance();
            // The row needs both the config flag and SyncManager reporting itself available;
            // otherwise it is hidden.
            if (FeatureConfig.isSettingCheckVersion() && SyncManager.getInstance().isAvailable()) {
                checkSyncVersionItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Activity activity = Setting.this;
                        // The progress dialog is shown before the worker starts and dismissed on
                        // the UI thread whatever the outcome.
                        WFApp.getInstance().showProgressDialog(activity, "", false);
                        // The version check (fetchVersionInfo) runs on a worker thread so the main
                        // thread is not blocked. The dialog is dismissed and the result shown back
                        // on the UI thread via runOnUiThread.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                final boolean flag = SyncManager.getInstance().fetchVersionInfo(activity);

                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        WFApp.getInstance().dismissProgressDialog();
                                        // A true result shows the update prompt. Otherwise any
                                        // message SyncManager holds is shown as a toast, and an
                                        // empty or null message shows nothing.
                                        if (flag) {
                                            SyncManager.getInstance().showUpdate();
                                        } else {
                                            String msg = SyncManager.getInstance().getMessage();
                                            if (!TextUtils.isEmpty(msg)) {
                                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
            } else {
                checkSyncVersionItem.setVisibility(LinearLayout.GONE);
            }
        }

        TextView versionName = (TextView) findViewById(R.id.version_name);
        if (versionName != null) {
            try {
                // If the package lookup fails, only the stack trace is printed and the label keeps
                // its layout text.
                versionName.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        LinearLayout bluetoothHeadSetLayout = (LinearLayout) this.findViewById(R.id.bluetooth_headset_item);
        FeatureConfig.getInstance();
        // When the headset is unsupported the whole row is hidden and its switch is never wired.
        if (!FeatureConfig.isSupportBlueHeadset()) {
            bluetoothHeadSetLayout.setVisibility(View.GONE);
        } else {
            final ImageView view = (ImageView) this.findViewById(R.id.bluetooth_headset_switch);
            // Loaded fresh on each resume so the switch icon matches the saved value.
            stabilizationOn = Preferences.isBluetoothHeadsetEnabled(this);
            setSwitchIcon(stabilizationOn, view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped and the new value both drawn and persisted, so icon and
                    // preference stay in step; headset audio then follows the new value.
                    stabilizationOn = !stabilizationOn;
                    setSwitchIcon(stabilizationOn, view);
                    Preferences.setBluetoothHeadsetEnabled(Setting.this, stabilizationOn);
                    if (stabilizationOn) {
                        BluetoothAudioManager.getInstance().startSco();
                    } else {
                        BluetoothAudioManager.getInstance().stopSco();
                    }
                    AnalyticsTracker.getInstance().trackBluetoothHeadset(DeviceManager.getInstance().attachDock(Setting.this), stabilizationOn);
                }
            });
        }
    }

    protected final void updateQualityText() {
        // Views are looked up on each call, so this can be rerun after the face tracking switch
        // changes which size list applies.
        LinearLayout item = (LinearLayout) (findViewById(R.id.video_quality_item));
        TextView qualityText = (TextView) (findViewById(R.id.video_quality_text));

        int type;
        if (cameraParams.isEnabled()) {
            type = Preferences.getVideoQualityWhenEnabled(this);
        } else {
            type = Preferences.getVideoQuality(this);
        }
        FeatureConfig.getInstance();
        if (FeatureConfig.isShowResolution()) {
            // The first argument to getSizes is false only when the face tracking choice is
            // offered and tracking is off. In every other case it is true.
            boolean choiceVideoSize = true;
            FeatureConfig.getInstance();
            if (FeatureConfig.isVideoFaceTrackingChoice()) {
                if (!Preferences.isVideoFaceTracking(this)) {
                    choiceVideoSize = false;
                }
            }
            List<com.android.camera.a.a> videoSizes = cameraParams.getSizes(choiceVideoSize, CameraView.isSoftwareFaceDetection(this));
            int support = videoSizes.size();
            int index;
            // Types 2, 1 and 0 start at index 3, 2 and 1. Any other value, such as -1 for Highest,
            // starts at index 0.
            if (type == 2) {
                index = 3;
            } else if (type == 1) {
                index = 2;
            } else if (type == 0) {
                index = 1;
            } else {
                index = 0;
            }
            // With exactly three sizes the slot moves down by one, never below the first
            int i = 0;
            // The decrement runs only when there are exactly three sizes, because of
            // short-circuiting. Example: three sizes and type 0 give index 1, then 0. Four sizes
            // and type 0 keep index 1. Three sizes and type -1 drop index to -1, the test fails
            // and i stays 0.
            if (support != 3 || --index >= 0) {
                i = index;
            }
            com.android.camera.a.a size;
            // Unlike picture lookups, this walk always moves upward, skipping null entries until
            // one is found or the list ends.
            do {
                size = videoSizes.get(i);
                i++;
            } while (size == null && i >= 0 && i < support);
            String mode = formatResolution(size);
            qualityText.setText(mode);
        } else {
            FeatureConfig.getInstance();
            // Without resolution display, active tracking gives Low under software detection, and
            // Low for type 2 or Medium otherwise under hardware detection. Tracking off, or no
            // tracking choice, uses the plain Highest to Low mapping.
            if (FeatureConfig.isVideoFaceTrackingChoice()) {
                if (Preferences.isVideoFaceTracking(this)) {
                    if (CameraView.isSoftwareFaceDetection(this)) {
                        qualityText.setText(getString(R.string.Low));
                    } else {
                        if (type == 2) {
                            qualityText.setText(getString(R.string.Low));
                        } else {
                            qualityText.setText(getString(R.string.Medium));
                        }
                    }
                } else {
                    if (type == -1) {
                        qualityText.setText(getString(R.string.Highest));
                    } else if (type == 0) {
                        qualityText.setText(getString(R.string.High));
                    } else if (type == 1) {
                        qualityText.setText(getString(R.string.Medium));
                    } else if (type == 2) {
                        qualityText.setText(getString(R.string.Low));
                    }
                }
            } else {
                if (type == -1) {
                    qualityText.setText(getString(R.string.Highest));
                } else if (type == 0) {
                    qualityText.setText(getString(R.string.High));
                } else if (type == 1) {
                    qualityText.setText(getString(R.string.Medium));
                } else if (type == 2) {
                    qualityText.setText(getString(R.string.Low));
                }
            }
        }

        // Each call replaces the previous listener. Type 1 opens the video quality detail.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Setting.this, SettingDetail.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("Type", 1);
                intent.putExtra(CameraParams.class.getCanonicalName(), cameraParams);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
    }

    protected final void updateFaceTrackingItem() {
        View faceTrackingItem = findViewById(R.id.video_face_tracking_item);
        if (faceTrackingItem != null) {
            FeatureConfig.getInstance();
            // The row is shown only when the face tracking choice is offered.
            if (FeatureConfig.isVideoFaceTrackingChoice()) {
                faceTrackingItem.setVisibility(LinearLayout.VISIBLE);

                TextView faceTrackingText = (TextView) faceTrackingItem.findViewById(R.id.video_face_tracking_text);
                // Quality 0 in the video direction starts at slot 0 and walks upward to the first
                // present size. The label appends that size's second value and "P", so a value of
                // 1080 gives "(1080P)".
                com.android.camera.a.a videoSize = pickNextSize(cameraParams.getSizes(Preferences.isVideoFaceTracking(this), CameraView.isSoftwareFaceDetection(this)), 0, true);
                faceTrackingText.setText(getString(R.string.gw_video_face_tracking) + "("
                        + videoSize.b() + "P)");
                final ImageView faceTrackingView = (ImageView) faceTrackingItem.findViewById(R.id.video_face_tracking_switch);
                setSwitchIcon(Preferences.isVideoFaceTracking(this), faceTrackingView);
                faceTrackingView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The opposite of the stored value is saved before the two refresh calls,
                        // because both read the preference to pick the size list. The rerun also
                        // reattaches this listener and redraws the icon.
                        boolean enable = !Preferences.isVideoFaceTracking(Setting.this);
                        setSwitchIcon(enable, faceTrackingView);
                        Preferences.setVideoFaceTracking(Setting.this, enable);
                        updateQualityText();
                        updateFaceTrackingItem();
                    }
                });
            } else {
                faceTrackingItem.setVisibility(LinearLayout.GONE);
            }
        }
    }

    /**
     * Toggles between the mode text and the expanded mode panel. A tap on the mode row opens the
     * panel and hides the text. A tap on any of the three mode choices closes it again. Any other
     * id leaves the views as they are.
     */
    private final class ModeClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            int id = v.getId();

            if (id == R.id.mode_layout) {
                modePanelOn.setVisibility(View.VISIBLE);
                modeText.setVisibility(View.GONE);
                modePanelAlt.setVisibility(View.VISIBLE);
                modePanelOff.setVisibility(View.GONE);
            } else if (id == R.id.mode_high || id == R.id.mode_medium || id == R.id.mode_low) {
                modePanelOn.setVisibility(View.GONE);
                modeText.setVisibility(View.VISIBLE);
                modePanelAlt.setVisibility(View.INVISIBLE);
                modePanelOff.setVisibility(View.VISIBLE);
            }
        }
    }

}
