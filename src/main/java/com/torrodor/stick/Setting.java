/*
 * A full-screen settings screen whose rows are rebuilt on every resume. It shows a face-mode row
 * labelled with the current software or hardware mode, a shutter-sound switch whose image follows
 * the stored preference, a load-face row, a version-check row and the installed version name. The
 * optional rows are hidden when a feature flag turns them off. Clicks go to listener classes that
 * are given this activity. The switchOn field carries the switch state between onResume and the
 * shutter-sound listener, and the two static helpers take the activity or view they act on as
 * arguments.
 */
package com.torrodor.stick;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.analytics.FeatureConfig;
import com.torrodor.camera.CameraView;
import com.torrodor.lib.Preferences;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.runtime.SyncManager;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Setting extends Activity {
    boolean switchOn = false;

    // Shows the loading dialog and runs the version check off the UI thread.
    static void startVersionCheck(Setting setting) {
        // The loading dialog is shown on the calling thread before the worker starts, so it is
        // already up while VersionCheckTask runs; nothing here dismisses it.
        WFApp.getInstance().showLoading(setting, "", false);
        new Thread(new VersionCheckTask(setting)).start();
    }

    /**
     * Only the drawable changes here; the caller keeps track of the on/off state itself, as
     * onResume does with switchOn.
     */
    static void setSwitchImage(boolean on, ImageView switchButton) {
        if (on) {
            switchButton.setImageResource(R.drawable.allproj_switch_on);
        } else {
            switchButton.setImageResource(R.drawable.allproj_switch_off);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws when the feature
        // is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.stick_setting);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Swapping in an empty view on destroy detaches the inflated settings layout from the
        // window.
        setContentView(new View(this));
    }

    @Override
    protected void onResume() {
        // The rows are filled here rather than in onCreate, so labels and the switch pick up
        // values that changed while another activity was in front.
        super.onResume();

        LinearLayout faceMode = findViewById(R.id.face_mode_layout);

        // Each optional row is null-checked because the layout may leave it out; if it is missing,
        // that setting is simply skipped.
        if (faceMode != null) {
            FeatureConfig.getInstance();
            boolean showFaceMode = FeatureConfig.isFaceModeChoice();

            if (showFaceMode) {
                TextView faceModeValue = faceMode.findViewById(R.id.face_mode_value);

                // The label follows CameraView's current setting: software mode shows the software
                // string, and anything else shows the hardware string.
                if (CameraView.isSoftwareFaceMode(this)) {
                    faceModeValue.setText(R.string.gw_face_mode_software);
                } else {
                    faceModeValue.setText(R.string.gw_face_mode_hardware);
                }

                faceMode.setOnClickListener(new FaceModeRowClickListener(this));
            } else {
                faceMode.setVisibility(View.GONE);
            }
        }

        // Unlike the optional rows, the switch and the version text are not null-checked, so the
        // layout must contain them.
        ImageView shutterSound = findViewById(R.id.shutter_sound_switch);

        // The switch state is reloaded from preferences on every resume, and ShutterSoundClickListener toggles
        // this field.
        switchOn = Preferences.getShutterSound(Setting.this);
        setSwitchImage(switchOn, shutterSound);
        shutterSound.setOnClickListener(new ShutterSoundClickListener(this));

        // load face
        View loadFace = findViewById(R.id.load_face_layout);

        if (loadFace != null) {
            FeatureConfig.getInstance();
            boolean showLoadFace = FeatureConfig.isStickFaceTrackingCustom();

            if (showLoadFace) {
                loadFace.setOnClickListener(new LoadFaceClickListener(this));
                // The row is made visible explicitly, so it shows even if the layout starts it
                // hidden.
                loadFace.setVisibility(View.VISIBLE);
            } else {
                loadFace.setVisibility(View.GONE);
            }
        }

        LinearLayout checkVersion = findViewById(R.id.check_version_layout);

        if (checkVersion != null) {
            FeatureConfig.getInstance();
            boolean show = FeatureConfig.isSettingCheckVersion();

            // The row stays visible and clickable only when both the feature flag and
            // SyncManager.isEnabled() are true; otherwise it is hidden with no listener.
            if (show) {
                SyncManager.getInstance();
                if (SyncManager.isEnabled()) {
                    checkVersion.setOnClickListener(new CheckVersionClickListener(this));
                } else {
                    checkVersion.setVisibility(View.GONE);
                }
            } else {
                checkVersion.setVisibility(View.GONE);
            }
        }

        TextView version = findViewById(R.id.version_text);

        try {
            // Flag 0 asks for no extra package details. If the lookup fails, the exception is only
            // printed and the text keeps whatever the layout gave it.
            String strVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText(strVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
