/*
 * Shows a full-screen list of choices for one camera or device setting, picked by the integer
 * "Type" intent extra. onCreate, or a load method it calls, builds DropdownOption values and
 * labels for that setting and reads the current value from Preferences, CameraView or the intent.
 * It passes both, with a listener, to populateList. populateList fills a CheckListAdapter and
 * checks the current value. On each tap of an enabled row it calls the listener, which stores the
 * value, reports it to analytics or sends a device command. The check mark moves only when the
 * listener returns false, and the list view is then resized to fit all its rows.
 */
package com.torrodor.integration;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.adapter.CheckListAdapter;
import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.analytics.FeatureConfig;
import com.torrodor.application.DeviceManager;
import com.torrodor.ble.BleController;
import com.torrodor.ble.IspCommands;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.lib.Preferences;
import com.torrodor.overlay.DropdownOption;
import com.torrodor.ui.R;
import com.iflytek.facedemo.util.FaceUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SettingDetail extends Activity {
    /**
     * Read from the launching intent; types 0 and 1 need it. isEnabled() chooses the front-camera
     * preference keys over the rear ones, and it also supplies the picture and video sizes.
     */
    CameraParams cameraParams;
    /**
     * Set only for type 10, where it carries the joystick speed command to the attached dock.
     */
    BleController deviceLink;

    @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to run before setContentView, since Android rejects window features
    // once content has been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_setting_detail);

    // Defaults to -1 when the extra is missing; -1, 4, 5 and any other unlisted type match no
    // branch, so the screen shows only the layout with its back button.
    final int type = getIntent().getIntExtra("Type", -1);

    findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    cameraParams = getIntent().getParcelableExtra(CameraParams.class.getCanonicalName());
    TextView titleTextView = (TextView) findViewById(R.id.title_text);
    if (type == 0) {
      // Photo quality
      titleTextView.setText(getString(R.string.Photo_Quality));
      ListView listView = (ListView) findViewById(R.id.setting_detail_list);
      final List<DropdownOption> options = new ArrayList<>();
      // Front-camera and rear-camera picture quality are kept under separate preferences, chosen
      // by cameraParams.isEnabled().
      int photoQuality = cameraParams.isEnabled() ? Preferences.getPictureQualityFront(this) : Preferences.getPictureQuality(this);
      List<com.android.camera.a.a> pictureSizes = cameraParams.getPictureSizes();
      // Maps each position to a value: position 1 gives 1, position 2 gives 2, and position 0 or
      // any position past 2 gives 0.
      for (int i = 0, size = pictureSizes.size(); i < size; i++) {
        int index = 0;
        if (i == 1) {
          index = 1;
        } else if (i == 2) {
          index = 2;
        } else {
          index = 0;
        }
        FeatureConfig.getInstance();
        if (FeatureConfig.isShowResolution()) {
          // Labels the row with the size text from formatResolution instead of High, Medium or
          // Low.
          options.add(new DropdownOption(index, formatResolution(pictureSizes.get(i))));
        } else {
          if (index == 0) {
            options.add(new DropdownOption(index, getString(R.string.High)));
          } else if (index == 1) {
            options.add(new DropdownOption(index, getString(R.string.Medium)));
          } else {
            options.add(new DropdownOption(index, getString(R.string.Low)));
          }
        }
      }
      // Replaces the stored quality with the first enabled option's value when it is not among the
      // options.
      photoQuality = findSelectedIndex(options, photoQuality);

      populateList(options, listView, photoQuality, new OnOptionSelectListener() {
        @Override
        public boolean select(int index) {
          if (cameraParams.isEnabled()) {
            Preferences.setPictureQualityFront(SettingDetail.this, index);
          } else {
            Preferences.setPictureQuality(SettingDetail.this, index);
          }

          AnalyticsTracker.getInstance().trackPicQuality(
              DeviceManager.getInstance().attachDock(SettingDetail.this), index);
          // Returning false accepts the choice, so populateList moves the check mark to this row.
          return false;
        }
      });
    } else if (type == 1) {
      // Video quality
      titleTextView.setText(getString(R.string.Video_Quality));
      loadVideoQuality();
    } else if (type == 2) {
      // Face countdown speed
      titleTextView.setText(getString(R.string.Camera_Countdown_Speed));
      ListView listView = (ListView) findViewById(R.id.setting_detail_list);
      int faceCountDown = Preferences.getCountDownSecFace(this);
      final List<DropdownOption> options = new ArrayList<>();
      // The values 2, 3 and 5 are stored as-is. The stored value skips findSelectedIndex, so it is
      // kept even when it matches none of them.
      options.add(new DropdownOption(2, getString(R.string.Fast)));
      options.add(new DropdownOption(3, getString(R.string.Normal)));
      options.add(new DropdownOption(5, getString(R.string.Slow)));
      populateList(options, listView, faceCountDown, new OnOptionSelectListener() {
        @Override
        public boolean select(int index) {
          Preferences.setCountDownSecFace(SettingDetail.this, index);

          AnalyticsTracker.getInstance().trackFaceCountdown(
              DeviceManager.getInstance().attachDock(SettingDetail.this), index);
          return false;
        }
      });
    } else if (type == 3) {
      // Remote countdown speed
      titleTextView.setText(getString(R.string.Camera_Countdown_Speed_Remote));
      ListView listView = (ListView) findViewById(R.id.setting_detail_list);
      final int remoteCountDown = Preferences.getCountDownSecRemote(this);
      List<DropdownOption> options = new ArrayList<>();
      options.add(new DropdownOption(0, getString(R.string.Immediately)));
      // Each value equals the number shown in its label, and 0 is labelled Immediately.
      options.add(new DropdownOption(1, 1 + " " + getString(R.string.Second)));
      options.add(new DropdownOption(2, 2 + " " + getString(R.string.Second)));
      options.add(new DropdownOption(3, 3 + " " + getString(R.string.Second)));
      options.add(new DropdownOption(4, 4 + " " + getString(R.string.Second)));
      options.add(new DropdownOption(5, 5 + " " + getString(R.string.Second)));
      populateList(options, listView, remoteCountDown, new OnOptionSelectListener() {
        @Override
        public boolean select(int index) {
          Preferences.setCountDownSecRemote(SettingDetail.this, index);

          AnalyticsTracker.getInstance().trackRemoteCountdown(
              DeviceManager.getInstance().attachDock(SettingDetail.this), index);
          return false;
        }
      });
    } else if (type == 6) {
      // Exposure value
      titleTextView.setText(getString(R.string.ExposureValue));
      ListView listView = (ListView) findViewById(R.id.setting_detail_list);
      int exposureValue = Preferences.getExposureValue(this);
      List<DropdownOption> options = new ArrayList<>();
      // Exposure values -2 to +2 are stored directly, with the same number shown in the label.
      options.add(new DropdownOption(-2, "EV -2"));
      options.add(new DropdownOption(-1, "EV -1"));
      options.add(new DropdownOption(0, "EV 0"));
      options.add(new DropdownOption(1, "EV +1"));
      options.add(new DropdownOption(2, "EV +2"));
      populateList(options, listView, exposureValue, new OnOptionSelectListener() {
        @Override
        public boolean select(int index) {
          Preferences.setExposureValue(SettingDetail.this, index);

          AnalyticsTracker.getInstance().trackExposure(
              DeviceManager.getInstance().attachDock(SettingDetail.this), index);
          return false;
        }
      });
    } else if (type == 7) {
      // Face mode
      titleTextView.setText(R.string.gw_face_mode);
      ListView listView = (ListView) findViewById(R.id.setting_detail_list);
      // Software face mode maps to value 1, hardware to 0.
      int faceMode = CameraView.isSoftwareFaceMode(this) ? 1 : 0;
      final List<DropdownOption> options = new ArrayList<>();
      options.add(new DropdownOption(0, getString(R.string.gw_face_mode_hardware)));
      options.add(new DropdownOption(1, getString(R.string.gw_face_mode_software)));
      populateList(options, listView, faceMode, new OnOptionSelectListener() {
        @Override
        public boolean select(int index) {
          // Returning true rejects the tap. Software mode stays unselected, nothing is saved and
          // the check mark stays where it was.
          if (!FaceUtil.isEnable && index == 1) {
            Toast.makeText(SettingDetail.this, R.string.FR_notSupport_sw,
                Toast.LENGTH_SHORT).show();
            return true;
          } else {
            // One choice sets both software face mode and software face tracking, so the two
            // preferences always change together here.
            CameraView.setSoftwareFaceMode(SettingDetail.this, index == 1);
            CameraView.setSoftwareFaceTracking(SettingDetail.this, index == 1);
            return false;
          }
        }
      });
    } else if (type == 8) {
      // Tracking speed
      titleTextView.setText(R.string.gw_tracking_speed);
      loadTrackingSpeed();
    } else if (type == 9) {
      // Custom frame size
      titleTextView.setText(R.string.gw_facetracking_frame_size_custom_setting);
      loadCustomFrameSize();
    } else if (type == 10) {// Joystick speed setting
      titleTextView.setText(R.string.swiftcam_set_joy_stick_speed);
      ListView listView = (ListView) findViewById(R.id.setting_detail_list);
      // The current joystick speed comes from the "speed" intent extra, default 1, and this screen
      // does not save it to Preferences.
      int joyStickSpeed = getIntent().getIntExtra("speed",1);
      final List<DropdownOption> options = new ArrayList<>();
      options.add(new DropdownOption(3, getString(R.string.fast)));
      options.add(new DropdownOption(2, getString(R.string.Medium)));
      options.add(new DropdownOption(1, getString(R.string.slow)));
      deviceLink = DeviceManager.getInstance().attachDock(this);
      populateList(options, listView, joyStickSpeed, new OnOptionSelectListener() {
        @Override
        public boolean select(int index) {
          // The command array is taken by reference from IspCommands, so writing byte 4 changes
          // that shared array for every later user.
          byte[] joyStickSpeedCmd = IspCommands.cmd50_2;
          // byte 4 of the command carries the speed
          joyStickSpeedCmd[4] = (byte)index;
          deviceLink.writeCommand(joyStickSpeedCmd);
          return false;
        }
      });
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Swaps the inflated layout for an empty view, so the window no longer holds the list and its
    // adapter.
    View dummy = new View(this);
    setContentView(dummy);
  }

  private void loadVideoQuality() {
    ListView listView = (ListView) findViewById(R.id.setting_detail_list);
    int videoQuality = cameraParams.isEnabled() ? Preferences.getVideoQualityFront(this) : Preferences.getVideoQuality(this);
    final List<DropdownOption> options = new ArrayList<>();
    FeatureConfig.getInstance();
    if (FeatureConfig.isShowResolution()) {
      // Photo sizes are used only to label disabled rows whose video size is null.
      List<com.android.camera.a.a> photoSizes = cameraParams.getSizes(false, false);
      FeatureConfig.getInstance();
      // Asks for sizes with face tracking unless the face-tracking choice feature is on and the
      // user has not chosen it. The second argument passes the current software face mode.
      List<com.android.camera.a.a> videoSizes = cameraParams.getSizes(FeatureConfig.isVideoFaceTrackingChoice()
              && !Preferences.getIsChoiceVideoFaceTracking(SettingDetail.this) ? false : true, CameraView.isSoftwareFaceMode(SettingDetail.this));
      for (int i = 0, size = videoSizes.size(); i < size; i++) {
        int index;
        // With exactly four sizes the values are -1, 0, 1, 2, adding a highest tier. Otherwise
        // they are 0, 1, 2, and any position past 2 also gives 2.
        if (size == 4) {
          if (i == 0) {
            index = -1;
          } else if (i == 1) {
            index = 0;
          } else if (i == 2) {
            index = 1;
          } else {
            index = 2;
          }
        } else {
          if (i == 0) {
            index = 0;
          } else if (i == 1) {
            index = 1;
          } else {
            index = 2;
          }
        }
        com.android.camera.a.a size2 = videoSizes.get(i);
        boolean isDisabled = false;
        // A null size is shown as a disabled row, labelled with the photo size at the same
        // position, or the last photo size when there are fewer photos.
        if (size2 == null) {
          // No video size here: show the matching photo size as a disabled option
          isDisabled = true;
          if (i < photoSizes.size()) {
            size2 = photoSizes.get(i);
          } else {
            size2 = photoSizes.get(photoSizes.size() - 1);
          }
        }
        options.add(new DropdownOption(index, formatResolution(size2), !isDisabled));
      }
    } else {
      FeatureConfig.getInstance();
      // When video face tracking is chosen, the higher tiers are listed but disabled. In software
      // face mode only Low stays enabled; in hardware mode Medium and Low stay enabled.
      if (FeatureConfig.isVideoFaceTrackingChoice() && Preferences.getIsChoiceVideoFaceTracking(SettingDetail.this)) {
        if (CameraView.isSoftwareFaceMode(SettingDetail.this)) {
          options.add(new DropdownOption(0, getString(R.string.High), false));
          options.add(new DropdownOption(1, getString(R.string.Medium), false));
          options.add(new DropdownOption(2, getString(R.string.Low)));
        } else {
          options.add(new DropdownOption(-1, getString(R.string.Highest), false));
          options.add(new DropdownOption(0, getString(R.string.High), false));
          options.add(new DropdownOption(1, getString(R.string.Medium)));
          options.add(new DropdownOption(2, getString(R.string.Low)));
        }
      } else {
        options.add(new DropdownOption(0, getString(R.string.High)));
        options.add(new DropdownOption(1, getString(R.string.Medium)));
        options.add(new DropdownOption(2, getString(R.string.Low)));
      }
    }

    // Example: the stored value is 0 in software tracking mode, where High (0) and Medium (1) are
    // disabled. If the probe in findSelectedIndex matches none of them, the loop picks Low and the
    // result is 2.
    videoQuality = findSelectedIndex(options, videoQuality);

    populateList(options, listView, videoQuality, new OnOptionSelectListener() {
      @Override
      public boolean select(int index) {
        if (cameraParams.isEnabled()) {
          Preferences.setVideoQualityFront(SettingDetail.this, index);
        } else {
          Preferences.setVideoQuality(SettingDetail.this, index);
        }

        AnalyticsTracker.getInstance().trackVideoQuality(
                DeviceManager.getInstance().attachDock(SettingDetail.this), index);
        return false;
      }
    });
  }

  // Falls back to the first enabled option when the stored value is not an enabled option
  private static int findSelectedIndex(List<DropdownOption> options, int selectedIndex) {
    // The probe is marked enabled, and what counts as a match depends on DropdownOption.equals.
    // When no option is enabled, the stored value is returned unchanged.
    if (!options.contains(new DropdownOption(selectedIndex, "", true))) {
      for (DropdownOption option : options) {
        if (option.isEnabled()) {
          selectedIndex = option.getValue();
          break;
        }
      }
    }
    return selectedIndex;
  }

  private static String formatResolution(com.android.camera.a.a size) {
    // Joins a() and b() with a multiplication sign, so results 640 and 480 give "640×480".
    return size.a() + "×" + size.b();
  }

  /**
   * Contract for callers: return true to refuse a tap and keep the old check mark, false to accept
   * it.
   */
  interface OnOptionSelectListener {
    boolean select(int index);
  }

  private void populateList(final List<DropdownOption> options, ListView listView, int selectedIndex,
      final OnOptionSelectListener selectListener) {
    final CheckListAdapter checkAdapter = new CheckListAdapter(this, options);
    // setSelected receives an option value, not a row position, and every listener is called with
    // values too.
    checkAdapter.setSelected(selectedIndex);
    listView.setAdapter(checkAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DropdownOption item = (DropdownOption) parent.getAdapter().getItem(position);
        if (item.isEnabled()) {
          // With no listener every tap on an enabled row is accepted. Taps on disabled rows do
          // nothing.
          boolean selected = selectListener != null ? !selectListener.select(item.getValue()) : true;
          if (selected) {
            checkAdapter.setSelected(item.getValue());
            checkAdapter.notifyDataSetChanged();
          }
        }
      }
    });

    ListAdapter adapter = listView.getAdapter();

    if (adapter != null) {
      int totalHeight = 0;
      // Measures each row with unspecified size limits and adds the heights. The total plus one
      // divider between each pair of rows becomes the list height. Example: three 100 px rows with
      // 2 px dividers give 304.
      for (int i = 0; i < adapter.getCount(); i++) {
        View listItem = adapter.getView(i, null, listView);
        listItem.measure(0, 0);
        totalHeight += listItem.getMeasuredHeight();
      }

      ViewGroup.LayoutParams params = listView.getLayoutParams();
      params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
      listView.setLayoutParams(params);
    }
  }

  private void loadTrackingSpeed() {
    ListView listView = (ListView) findViewById(R.id.setting_detail_list);
    int trackingSpeed = Preferences.getTrackingSpeed(this);
    final List<DropdownOption> options = new ArrayList<>();
    FeatureConfig.getInstance();
    // Labels depend on the speed value. 0 is high and 1 is medium, except in a two-entry list,
    // where 1 is high if 0 is absent and low otherwise; any other value is low. So [1, 2] gives
    // high and low, and [0, 1] gives high and low.
    ArrayList<Integer> speedList = FeatureConfig.getTrackingSpeedList();
    for (int i = 0, size = speedList.size(); i < size; i++) {
      String text;
      switch (speedList.get(i)) {
        case 0:
          text = getString(R.string.gw_tracking_speed_high);
          break;
        case 1:
          if (size != 2) {
            text = getString(R.string.gw_tracking_speed_medium);
          } else if (!speedList.contains(0)) {
            text = getString(R.string.gw_tracking_speed_high);
          } else {
            text = getString(R.string.gw_tracking_speed_low);
          }
          break;
        default:
          text = getString(R.string.gw_tracking_speed_low);
      }
      options.add(new DropdownOption(speedList.get(i), text));
    }

    populateList(options, listView, trackingSpeed, new OnOptionSelectListener() {
      @Override
      public boolean select(int index) {
        // Only the preference is written; this setting sends no analytics event.
        Preferences.setTrackingSpeed(SettingDetail.this, index);
        return false;
      }
    });
  }

  private void loadCustomFrameSize() {
    ListView listView = (ListView) findViewById(R.id.setting_detail_list);
    // The stored ratio is scaled by 100 and truncated by the int cast, so 0.157 becomes 15 and
    // checks the "0.15" row.
    int frameSizeRatio = (int) (Preferences.getFaceTrackingFrameSizeRatio(this) * 100);
    final List<DropdownOption> options = new ArrayList<>();
    // Builds 20 options, values 20 down to 1, labelled "0.20" down to "0.01" with two decimals.
    for (int i = 20; i > 0; i--) {
      DecimalFormat formatter = new DecimalFormat("0.00");
      options.add(new DropdownOption(i, formatter.format(i * 0.01f)));
    }
    populateList(options, listView, frameSizeRatio, new OnOptionSelectListener() {
      @Override
      public boolean select(int index) {
        // Converts the value back to a ratio, so value 7 is stored as 0.07.
        Preferences.setFaceTrackingFrameSizeRatio(SettingDetail.this, index * 0.01f);
        return false;
      }
    });
  }
}
