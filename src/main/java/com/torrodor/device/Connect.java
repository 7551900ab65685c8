/*
 * Runs the connect screen for a BLE dock and, when the product supports a remote and the remote
 * feature is on, a BLE remote, then moves on to the product's main screen. Each resume asks for
 * coarse location unless a request is already pending; once it is granted and a location provider
 * is on, data and state listeners are set on both links and scanning may start. A scan result
 * picks a device (its saved address first, else the first entry found), stops the scanner and
 * posts a runnable that connects it. A six-byte packet matching a configured command prefix starts
 * a session, and when the session is ready and every required link is connected the next screen
 * opens, otherwise scanning resumes. The state field (0 wait, 1 scanning) and the two links'
 * connected flags drive all icon, status text and button updates.
 */
package com.torrodor.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.analytics.BleScanner;
import com.torrodor.analytics.FeatureConfig;
import com.torrodor.application.DeviceManager;
import com.torrodor.ble.BleController;
import com.torrodor.ble.BleDockManager;
import com.torrodor.ble.IspCommands;
import com.torrodor.integration.Main;
import com.torrodor.lib.BaseDeviceActivity;
import com.torrodor.lib.DeviceAddresses;
import com.torrodor.session.SessionManager;
import com.torrodor.ui.R;
import com.torrodor.util.ProductPrefs;
import com.torrodor.util.ProductTypes;
import com.galnovio.loader.PermissionUtils;
import com.galnovio.wonderfie.runtime.Analytics;
import com.galnovio.wonderfie.runtime.SyncManager;
import com.galnovio.wonderfie.util.AppConfig;

import java.util.Arrays;
import java.util.Map;

/**
 * Targets API 18, the level that brought BluetoothManager and BLE, which this screen uses through
 * the adapter and the scanner.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Connect extends BaseDeviceActivity {

    /**
     * Tapping either icon posts the connect runnable for that kind of device. Each icon's drawable
     * is swapped between plain, wait, connected and animated versions, chosen by product family.
     */
    ImageView deviceIcon, remoteIcon;
    /**
     * Hidden at start. It is shown only when the screen was opened with a "From" extra and a scan
     * finds more than one dock or remote, and it opens ScanList with request code 100.
     */
    TextView scanButton;
    private TextView tipView, disconnectButton;

    private TextView deviceNameView, statusView;
    private View nextButton;

    /**
     * Carries the delayed connects, screen changes and Bluetooth follow-ups.
     * cancelPendingCallbacks drops everything pending on it in onStop and onNewIntent, and
     * onDestroy sets it to null.
     */
    Handler handler = new Handler();

    BleScanner deviceScanner;

    /**
     * Taken from DeviceManager in initViews. disconnectAll can set either link to null, so every
     * use checks for null before reading the public connected flag.
     */
    BleController dockLink, remoteLink;

    /**
     * Chosen in onDevicesFound and cleared by a link's state listener once that link is down, so
     * the next scan makes a fresh choice.
     */
    BluetoothDevice selectedDockDevice, selectedRemoteDevice;
    SharedPreferences prefs;

    /**
     * from holds the "From" intent extra. When it is non-null the scan button can appear and the
     * back button leaves the links connected.
     */
    String from = null, deviceType = null;

    View waitView;
    private View connectedView;
    private View bottomView;

    /**
     * Set to 1 by a tap on the wait view, by updateState, and by onResume when either link is
     * connected. Set back to 0 only by a tap on the connected view.
     */
    int state = 0; // 0 - Wait, 1 - Scanning

    Runnable selectDockRunnable;
    Runnable selectRemoteRunnable;

    /**
     * Created at the end of initViews and started with scanCallback from startSessionIfReady.
     * onDestroy sets it to null.
     */
    SessionManager sessionManager;
    {
        // Runs 100 ms after a dock is chosen or the dock icon is tapped. It does nothing unless
        // the dock link exists, is not yet connected, and the chosen device passes the product
        // compatibility check. An incompatible device is neither connected nor saved, and it stays
        // selected.
        selectDockRunnable = new Runnable() {
            public final void run() {
                if (dockLink != null && !dockLink.connected) {
                    if (selectedDockDevice != null) {
                        BluetoothDevice device = selectedDockDevice;
                        if (ProductTypes.isCompatibleDevice(Connect.this, deviceType, device)) {
                            dockLink.connect(device, "1");
                            dockLink.setDeviceName(BleDockManager.getDeviceName(Connect.this, device));
                            if (deviceIcon != null) {
                                if (ProductPrefs.isSelfieStickFamily(deviceType)) {
                                    deviceIcon.setImageResource(R.drawable.allproj_magicwand_anim_device);
                                } else if (ProductPrefs.isFiebotFamily(deviceType)) {
                                    deviceIcon.setImageResource(R.drawable.allproj_anim_dock);
                                } else if (ProductPrefs.isGimbalD1(deviceType)) {
                                    deviceIcon.setImageResource(R.drawable.allproj_anim_gimbal_biaxial);
                                } else if (ProductPrefs.isGimbalFamily(deviceType)) {
                                    deviceIcon.setImageResource(R.drawable.allproj_anim_gimbal);
                                } else {
                                    deviceIcon.setImageResource(R.drawable.allproj_anim_genie);
                                }
                                // The drawable set just above must be an AnimationDrawable, or
                                // this cast throws. An animation that is already running is
                                // stopped, so a second post while it is still animating turns it
                                // off.
                                AnimationDrawable anim = (AnimationDrawable) deviceIcon.getDrawable();
                                if (anim.isRunning()) {
                                    anim.stop();
                                } else {
                                    anim.start();
                                }
                            }
                            // The address and display name are stored so that a later scan can
                            // prefer this same dock.
                            DeviceAddresses.saveAddress(Connect.this,
                                    "TorroDor", "Select_Dock_Address",
                                    device.getAddress());
                            BleDockManager.saveDeviceName(Connect.this,
                                    dockLink.getDeviceName(), device.getAddress());
                        }
                    }
                }
            }
        };
        // Follows the same steps as the dock runnable, but uses the remote compatibility check,
        // the "2" connect argument and the "Select_Remote_Address" key.
        selectRemoteRunnable = new Runnable() {
            public final void run() {
                if (remoteLink != null && !remoteLink.connected) {
                    if (selectedRemoteDevice != null) {
                        BluetoothDevice device = selectedRemoteDevice;

                        if (ProductTypes.isRemoteCompatibleDevice(Connect.this, deviceType, device)) {
                            remoteLink.connect(device, "2");
                            remoteLink.setDeviceName(BleDockManager.getDeviceName(Connect.this, device));

                            new StringBuilder("connnect remote :").append(device.getAddress());
                            logEvent();

                            if (remoteIcon != null) {
                                remoteIcon.setImageResource(R.drawable.allproj_anim_remote);
                                AnimationDrawable anim = (AnimationDrawable) remoteIcon.getDrawable();
                                if (anim.isRunning()) {
                                    anim.stop();
                                } else {
                                    anim.start();
                                }
                            }

                            DeviceAddresses.saveAddress(Connect.this,
                                    "TorroDor", "Select_Remote_Address",
                                    device.getAddress());

                            BleDockManager.saveDeviceName(Connect.this,
                                    remoteLink.getDeviceName(), device.getAddress());
                        }

                    }
                }
            }
        };
    }

    /**
     * Set by startSessionIfReady and cleared in onSessionReady, so packets arriving from both
     * links while a session is running do not start a second session.
     */
    boolean busy = false;

    /**
     * This listener is passed to SessionManager.start. When the session is ready it clears busy,
     * redraws, and then decides whether every required link is connected.
     */
    SessionManager.SessionListener scanCallback = new SessionManager.SessionListener() {

        @Override
        public final void onSessionReady() {
            busy = false;
            Connect.this.refreshViews();
            // For example, type "Fiebot2L" only needs the dock to be connected, while a type
            // missing from these tests, such as "Fiebot", needs both the dock and the remote
            // connected.
            boolean allOk = false;
            FeatureConfig.getInstance();
            if (FeatureConfig.isConnectRemote()) {
                final String deviceType = Connect.this.deviceType;
                BleController dockLink = Connect.this.dockLink;
                BleController remoteLink = Connect.this.remoteLink;
                // products without a remote only need the dock to be connected
                allOk = deviceType.equals("Selfie-Stick") ||
                        deviceType.equals("Stick-Agan") ?
                        dockLink != null && dockLink.connected :
                        deviceType.equals("A-Fu") ||
                                deviceType.equals("A-Fu") ?
                                dockLink != null && dockLink.connected :
                                (deviceType.equals("GenieIR")
                                        || deviceType.equals("GenieRF")
                                        || deviceType.equals("Gimbal_NoRemote")) ?
                                        dockLink != null && dockLink.connected :
                                        deviceType.equals("Fiebot2L") ?
                                                dockLink != null && dockLink.connected
                                                : dockLink != null && dockLink.connected && remoteLink != null && remoteLink.connected;
            } else {
                // With the remote feature off, a connected dock is enough for every product type.
                allOk = dockLink != null && dockLink.connected;
            }

            if (allOk) {
                // Opens the next screen after 100 ms. openNextScreen waits another 50 ms on its
                // own and does nothing while the screen is paused.
                handler.postDelayed(
                        new Runnable() {
                            public final void run() {
                                openNextScreen();
                            }
                        },
                        100L);
            } else {
                // Some required link is still down, so scanning resumes. onDevicesFound then picks
                // a device for whichever link is not connected.
                deviceScanner.startScan();
            }
        }
    };

    /**
     * True while a location permission request is in flight. onResume skips a new request while it
     * is set. It is cleared when permission is granted or when app settings are opened.
     */
    boolean permissionRequested = false;

    @Override
    protected final void initViews() {
        // Must come before setContentView, because Android rejects window features that are
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.gw_connect);
        // Private "TorroDor" preferences. onDevicesFound reads the saved remote address from here.
        prefs = getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        from = getIntent().getStringExtra("From");
        // The chosen product type drives the icon set, the compatibility checks, the allOk rule
        // and which main screen opens next.
        deviceType = ProductPrefs.getChoiceProduct(this);
        deviceIcon = (ImageView) findViewById(R.id.gw_connect_device);
        remoteIcon = (ImageView) findViewById(R.id.gw_connect_remote);
        scanButton = (TextView) findViewById(R.id.gw_connect_scan);
        tipView = (TextView) findViewById(R.id.gw_connect_tip);
        disconnectButton = (TextView) findViewById(R.id.gw_connect_disconnect);
        waitView = (View) findViewById(R.id.gw_connect_wait);
        connectedView = (View) findViewById(R.id.gw_connect_connected);
        bottomView = (View) findViewById(R.id.gw_connect_bottom);
        // The remote icon stays visible only if the product supports a remote and the remote
        // feature flag is on.
        boolean remoteShown = false;
        if (ProductTypes.isRemoteSupported(deviceType)) {
            FeatureConfig.getInstance();
            remoteShown = FeatureConfig.isConnectRemote();
        }
        if (!remoteShown) {
            if (remoteIcon != null) {
                remoteIcon.setVisibility(View.GONE);
            }
        }
        if (scanButton != null) {
            scanButton.setVisibility(View.GONE);
        }
        if (tipView != null) {
            tipView.setVisibility(View.VISIBLE);
        }
        deviceNameView = (TextView) findViewById(R.id.gw_connect_device_name);
        statusView = (TextView) findViewById(R.id.gw_connect_status);
        nextButton = (View) findViewById(R.id.gw_connect_next);
        // Starts with the plain drawable for the product family. isGimbalD1 is tested before the
        // wider gimbal check, so a type that matches both gets the biaxial image.
        if (deviceIcon != null) {
            if (ProductPrefs.isSelfieStickFamily(deviceType)) {
                deviceIcon.setImageResource(R.drawable.allproj_magicwand_device);
            } else if (ProductPrefs.isFiebotFamily(deviceType)) {
                deviceIcon.setImageResource(R.drawable.allproj_device_dock);
            } else if (ProductPrefs.isGimbalD1(deviceType)) {
                deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_biaxial);
            } else if (ProductPrefs.isGimbalFamily(deviceType)) {
                deviceIcon.setImageResource(R.drawable.allproj_device_gimbal);
            } else {
                deviceIcon.setImageResource(R.drawable.allproj_device_genie);
            }
        }
        refreshStatusText();

        // One listener serves every tappable view and dispatches on the view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            public final void onClick(View v) {
                int id = v.getId();
                // A connected dock opens the next screen. The connect runnable is posted in every
                // case, but it does nothing once the link is connected.
                if (id == R.id.gw_connect_device) {
                    if (dockLink != null && dockLink.connected) {
                        openNextScreen();
                    }
                    handler.postDelayed(selectDockRunnable, 100L);
                } else if (id == R.id.gw_connect_remote) {
                    if (remoteLink != null && remoteLink.connected) {
                        openNextScreen();
                    }
                    handler.postDelayed(selectRemoteRunnable, 100L);
                } else if (id == R.id.gw_connect_scan) {
                    startActivityForResult(new Intent(Connect.this,
                            ScanList.class), 100);
                } else if (id == R.id.gw_connect_tip) {
                    openNextScreen();
                } else if (id == R.id.gw_connect_disconnect) {
                    disconnectAll();
                } else if (id == R.id.gw_connect_wait) {
                    // Switches from wait to scanning. updateState(true) clears the found devices
                    // and starts a fresh scan whatever the current state is.
                    state = 1;
                    updateState(true);
                } else if (id == R.id.gw_connect_connected) {
                    // Unlike disconnectAll, this only disconnects: the links are not closed or set
                    // to null, so they can be connected again.
                    if (dockLink != null && dockLink.connected) {
                        dockLink.disconnect();
                    }
                    if (remoteLink != null && remoteLink.connected) {
                        remoteLink.disconnect();
                    }
                    // The return to wait state and the scan stop happen only when the layout has a
                    // wait view to return to.
                    if (waitView != null) {
                        state = 0;
                        deviceScanner.stop();
                    }
                    refreshViews();
                }
                else if (id == R.id.gw_connect_bottom) {
                    openNextScreen();
                }

            }
        };


        deviceIcon.setOnClickListener(clickListener);


        if (remoteIcon != null) {
            remoteIcon.setOnClickListener(clickListener);
        }
        if (scanButton != null) {
            scanButton.setOnClickListener(clickListener);
        }
        if (tipView != null) {
            tipView.setOnClickListener(clickListener);
        }
        if (disconnectButton != null) {
            disconnectButton.setOnClickListener(clickListener);
        }
        if (waitView != null) {
            waitView.setOnClickListener(clickListener);
        }
        if (connectedView != null) {
            connectedView.setOnClickListener(clickListener);
        }
        if (bottomView != null)
            bottomView.setOnClickListener(clickListener);
        // Both links come from the DeviceManager singleton and are given this activity.
        DeviceManager deviceManager = DeviceManager.getInstance();
        dockLink = deviceManager.attachDock(this);
        remoteLink = deviceManager.attachRemote(this);
        AppConfig appConfig = AppConfig.getInstance();
        // IspCommands gets the "Blecommand" config section before any link data can arrive,
        // because the data listeners compare packets against IspCommands values.
        IspCommands.setCommands(appConfig.getSection("Blecommand"));
        // Stops any earlier scanner so that only the new one keeps reporting results.
        if (deviceScanner != null) {
            deviceScanner.stop();
        }
        deviceScanner = new BleScanner(this, deviceType);
        deviceScanner
                .setListener(new BleScanner.BleScanListener() {
                    public final void onReady() {
                        refreshViews();
                    }

                    // The dock comes first. When a dock is chosen, the method returns before
                    // looking at remotes. For example, if one dock and one remote are found with
                    // nothing connected, the dock is chosen and the scan stops; the remote is
                    // picked from a later scan, such as the one onSessionReady starts.
                    public final void onDevicesFound(Map<String, BluetoothDevice> dockDevices, Map<String, BluetoothDevice> remoteDevices) {
                        if (scanButton != null) {
                            // The button appears only for a screen opened with "From" when there
                            // is a real choice to make, for example two docks found in one scan.
                            if (from != null
                                    && (dockDevices.size() > 1 || remoteDevices
                                    .size() > 1)) {
                                scanButton.setVisibility(View.VISIBLE);
                            } else {
                                scanButton.setVisibility(View.GONE);
                            }
                        }
                        if (dockDevices.size() > 0 && dockLink != null
                                && !dockLink.connected) {
                            if (selectedDockDevice == null) {
                                // Only asked when no dock is selected yet. A device chosen earlier
                                // keeps priority over the saved address.
                                String address = DeviceAddresses.getDockAddress(Connect.this);

                                // The saved address wins only if it was found in this scan.
                                // Otherwise the first non-null entry in the map's iteration order
                                // is taken.
                                if (!TextUtils.isEmpty(address)
                                        && dockDevices.containsKey(address)) {
                                    selectedDockDevice = (BluetoothDevice) dockDevices
                                            .get(address);
                                } else {
                                    for (Map.Entry<String, BluetoothDevice> entry : dockDevices
                                            .entrySet()) {
                                        selectedDockDevice = (BluetoothDevice) entry
                                                .getValue();

                                        if (selectedDockDevice != null)
                                            break;
                                    }
                                }
                            }

                            // stopPulse re-enables the icon that startPulse disabled. The scanner
                            // stops so it reports no more results while the connect runnable,
                            // posted 100 ms later, runs.
                            if (selectedDockDevice != null) {
                                stopPulse(deviceIcon);
                                deviceScanner.stop();
                                handler.postDelayed(selectDockRunnable,
                                        100L);
                                return;
                            }

                        }
                        FeatureConfig.getInstance();
                        // Remotes are looked at only when the remote feature flag is on and no
                        // dock was chosen in this pass.
                        if (FeatureConfig
                                .isConnectRemote() && remoteDevices.size() > 0
                                && remoteLink != null && !remoteLink.connected) {
                            if (selectedRemoteDevice == null) {

                                // This reads the same "TorroDor" key that selectRemoteRunnable
                                // saves to.
                                String address = prefs.getString(
                                        "Select_Remote_Address", null);

                                // Same choice rule as for the dock: the saved address if it was
                                // found in this scan, otherwise the first non-null entry.
                                if (!TextUtils.isEmpty(address)
                                        && remoteDevices.containsKey(address)) {
                                    selectedRemoteDevice = (BluetoothDevice) remoteDevices
                                            .get(address);
                                } else {
                                    for (Map.Entry<String, BluetoothDevice> entry : remoteDevices
                                            .entrySet()) {
                                        selectedRemoteDevice = (BluetoothDevice) entry
                                                .getValue();

                                        if (selectedRemoteDevice != null)
                                            break;
                                    }
                                }
                            }

                            if (selectedRemoteDevice != null) {
                                stopPulse(remoteIcon);
                                deviceScanner.stop();
                                handler.postDelayed(selectRemoteRunnable,
                                        100L);
                                return;
                            }
                        }
                    }

                    // Three cases. A device without BLE gets a toast and the screen stays open; a
                    // missing Bluetooth adapter gets a toast and the screen closes; any other
                    // error shows a dialog offering to turn Bluetooth on.
                    public final void onError(boolean deviceSupported,
                                               boolean bluetoothSupported) {
                        if (!deviceSupported) {
                            Toast.makeText(
                                    Connect.this,
                                    "Device doesn't have BLE support!",
                                    Toast.LENGTH_LONG).show();
                        } else if (!bluetoothSupported) {
                            Toast.makeText(Connect.this,
                                    "error_bluetooth_not_supported",
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            final Connect connect = Connect.this;
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    connect);
                            builder.setTitle(connect.getString(R.string.BlueTooth));
                            builder.setMessage(connect
                                    .getString(R.string.BlueToothOPEN));
                            builder.setPositiveButton(
                                    connect.getString(R.string.OK),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(
                                                DialogInterface param1,
                                                int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                BluetoothManager bluetoothManager = (BluetoothManager) connect
                                                        .getSystemService(Context.BLUETOOTH_SERVICE);
                                                BluetoothAdapter bluetoothAddapter = bluetoothManager
                                                        .getAdapter();
                                                // enable() returns before the adapter is actually
                                                // on. The toast at 1.5 s and updateState(false) at
                                                // 3.5 s give it time to come up.
                                                bluetoothAddapter.enable();
                                                handler.postDelayed(
                                                        new Runnable() {
                                                            public final void run() {
                                                                Toast.makeText(
                                                                        connect,
                                                                        connect.getString(R.string.bluetoothStart),
                                                                        Toast.LENGTH_LONG)
                                                                        .show();
                                                            }
                                                        },
                                                        1500L);

                                                // updateState(false) restarts scanning only when
                                                // there is no wait view or the state is already 1;
                                                // otherwise it only redraws.
                                                handler.postDelayed(
                                                        new Runnable() {
                                                            public final void run() {
                                                                connect.updateState(false);
                                                            }
                                                        },
                                                        3500L);
                                            }
                                        }
                                    }
                            );
                            // The dialog can only be closed through OK. It is not shown for a
                            // finishing activity, whose window is going away.
                            builder.setCancelable(false);
                            if (!connect.isFinishing()) {
                                builder.show();
                            }
                        }
                    }
                });
        SyncManager.getInstance();
        // The version check runs only when SyncManager is available and the "Gw" setting
        // "connectCheckVersion" is exactly "true".
        if (SyncManager.isAvailable() && "true".equals(AppConfig.getInstance().getString("Gw", "connectCheckVersion"))) {
            SyncManager.getInstance().checkVersion(this);
        }
        sessionManager = new SessionManager();
    }

    /**
     * A fresh scan starts when wait is forced, when the layout has no wait step, or when already
     * scanning. clearDevices drops earlier results so none are reused. The views are redrawn in
     * every case.
     */
    final void updateState(boolean wait) {
        if (wait || (waitView == null) || (state == 1)) {
            state = 1;
            deviceScanner.clearDevices();
            deviceScanner.startScan();
        }
        refreshViews();
    }

    /**
     * Fades the view from invisible to opaque over 2 s after a 100 ms offset, repeating forever.
     * The view is also disabled so taps are ignored while it pulses; stopPulse undoes both.
     */
    private static void startPulse(View view) {
        if (view != null) {
            AnimationSet animationSet = new AnimationSet(true);
            AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
            alphaAnim.setDuration(1000 * 2);
            alphaAnim.setStartOffset(100);
            alphaAnim.setRepeatCount(Animation.INFINITE);
            animationSet.addAnimation(alphaAnim);
            animationSet.setFillBefore(false);
            animationSet.setFillAfter(true);
            view.startAnimation(animationSet);
            view.setEnabled(false);
        }
    }

    static void stopPulse(View view) {
        if (view != null) {
            view.clearAnimation();
            view.setEnabled(true);
        }
    }

    /**
     * With the dock connected it shows the connected image, the connected view and no pulse.
     * Otherwise state 0 shows the wait image and the wait view, and state 1 shows the plain image
     * pulsing. The remote icon pulses only while it is unconnected and the state is 1.
     */
    final void refreshViews() {
        if (dockLink != null && dockLink.connected) {
            if (deviceIcon != null) {
                if (ProductPrefs.isSelfieStickFamily(deviceType)) {
                    deviceIcon.setImageResource(R.drawable.allproj_magicwand_device_connect);
                } else if (ProductPrefs.isFiebotFamily(deviceType)) {
                    deviceIcon.setImageResource(R.drawable.allproj_device_dock_connect);
                } else if (ProductPrefs.isGimbalD1(deviceType)) {
                    deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_biaxial_connect);
                } else if (ProductPrefs.isGimbalFamily(deviceType)) {
                    deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_connect);
                } else {
                    deviceIcon.setImageResource(R.drawable.allproj_device_genie_connect);
                }
            }
            stopPulse(deviceIcon);
            if (waitView != null) {
                waitView.setVisibility(View.GONE);
            }
            if (bottomView != null) {
                bottomView.setVisibility(View.GONE);
            }
            if (connectedView != null) {
                connectedView.setVisibility(View.VISIBLE);
            }
        } else {
            if (deviceIcon != null) {
                // The wait view's visibility is set only inside this icon null check, so without a
                // device icon only the connected and bottom views change.
                if (state == 0) {
                    if (ProductPrefs.isSelfieStickFamily(deviceType)) {
                        deviceIcon.setImageResource(R.drawable.allproj_magicwand_device_wait);
                    } else if (ProductPrefs.isFiebotFamily(deviceType)) {
                        deviceIcon.setImageResource(R.drawable.allproj_device_dock_wait);
                    } else if (ProductPrefs.isGimbalD1(deviceType)) {
                        deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_biaxial_wait);
                    } else if (ProductPrefs.isGimbalFamily(deviceType)) {
                        deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_wait);
                    } else {
                        deviceIcon.setImageResource(R.drawable.allproj_device_genie_wait);
                    }
                    stopPulse(deviceIcon);
                    if (waitView != null) {
                        waitView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ProductPrefs.isSelfieStickFamily(deviceType)) {
                        deviceIcon.setImageResource(R.drawable.allproj_magicwand_device);
                    } else if (ProductPrefs.isFiebotFamily(deviceType)) {
                        deviceIcon.setImageResource(R.drawable.allproj_device_dock);
                    } else if (ProductPrefs.isGimbalD1(deviceType)) {
                        deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_biaxial);
                    } else if (ProductPrefs.isGimbalFamily(deviceType)) {
                        deviceIcon.setImageResource(R.drawable.allproj_device_gimbal);
                    } else {
                        deviceIcon.setImageResource(R.drawable.allproj_device_genie);
                    }
                    startPulse(deviceIcon);
                    if (waitView != null) {
                        waitView.setVisibility(View.GONE);
                    }
                }
            }
            if (connectedView != null) {
                // When the dock is not connected, the connected view appears only while scanning
                // and the bottom view only while waiting.
                connectedView.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
            }
            if (bottomView != null) {
                bottomView.setVisibility(state == 0 ? View.VISIBLE
                        : View.GONE);
            }
        }
        if (remoteLink != null && remoteLink.connected) {
            if (remoteIcon != null) {
                remoteIcon.setImageResource(R.drawable.allproj_device_remote_connect);
            }
            stopPulse(remoteIcon);
        } else {
            if (remoteIcon != null) {
                remoteIcon.setImageResource(R.drawable.allproj_device_remote);
            }
            if (state == 1) {
                startPulse(remoteIcon);
            } else {
                stopPulse(remoteIcon);
            }
        }
        refreshStatusText();
    }

    /**
     * The name is shown only when the dock is connected and reports one; otherwise it is cleared.
     * The status text takes the first match of connected, then waiting (wait view present and
     * state 0), then connecting. The next button is disabled only while scanning without a
     * connected dock.
     */
    final void refreshStatusText() {
        if (deviceNameView != null) {
            if (dockLink != null && dockLink.connected && dockLink.getDeviceName() != null) {
                deviceNameView.setText(dockLink.getDeviceName());
            } else {
                deviceNameView.setText("");
            }
        }
        if (statusView != null) {
            if (dockLink != null && dockLink.connected) {
                statusView.setText(R.string.gw_connect_stat_connected);
                statusView.setTextColor(getResources().getColor(
                        R.color.gw_connect_stat_connected));
            } else if (waitView != null && state == 0) {
                statusView.setText(R.string.gw_connect_stat_wait);
                statusView.setTextColor(getResources().getColor(
                        R.color.gw_connect_stat_wait));
            } else {
                statusView.setText(R.string.gw_connect_stat_connecting);
                statusView.setTextColor(getResources().getColor(
                        R.color.gw_connect_stat_connecting));
            }
        }
        if (nextButton != null) {
            if ((dockLink != null && dockLink.connected) || state == 0) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
        }
    }

    /**
     * Each link that is connected is disconnected, closed and set to null, so this screen links
     * nothing more until it is opened again. A link that is not connected is left as it is.
     */
    final void disconnectAll() {
        if (dockLink != null && dockLink.connected) {
            dockLink.disconnect();
            dockLink.close();
            dockLink = null;
        }
        if (remoteLink != null && remoteLink.connected) {
            remoteLink.disconnect();
            remoteLink.close();
            remoteLink = null;
        }
    }

    /**
     * Set in onPause and cleared in onResume and onActivityResult. openNextScreen does nothing
     * while it is set, so a session result that arrives in the background does not launch a
     * screen.
     */
    private boolean paused = false;

    /**
     * Stops both pulses and then launches after 50 ms. The isFinishing check means that when both
     * a tap and the session call this, only the first post starts an activity, because finish()
     * has run by the time of the second.
     */
    final void openNextScreen() {
        if (!paused) {
            stopPulse(deviceIcon);
            stopPulse(remoteIcon);
            handler.postDelayed(new Runnable() {
                public final void run() {
                    if (!Connect.this.isFinishing()) {
                        // selfie sticks open the stick screen, all other products the integrated one
                        final boolean stick = deviceType.equals("Fiebot") ||
                                deviceType.equals("Fiebot2L") ||
                                deviceType.equals("Gimbal") ||
                                deviceType.equals("Gimbal_NoRemote") ||
                                deviceType.equals("Gimbal-D1") ||
                                deviceType.equals("Genie_Ading") ||
                                deviceType.equals("Genie_QinAiPai") ||
                                deviceType.equals("Genie_FollowMe") ||
                                deviceType.equals("GenieIR") ||
                                deviceType.equals("GenieRF") ||
                                deviceType.equals("SR04") ||
                                deviceType.equals("Genie_Hv") ||
                                deviceType.equals("A-Fu") ||
                                deviceType.equals("A-Fu") ||
                                (!deviceType.equals("Selfie-Stick") &&
                                        !deviceType.equals("Stick-Agan")) ? false : true;
                        Intent intent;
                        if (stick) {
                            // REORDER_TO_FRONT brings an instance of that activity that is already
                            // running forward instead of creating another. The zero transitions
                            // remove the switch animation, and this screen then finishes.
                            intent = new Intent(Connect.this, com.torrodor.stick.Main.class);
                        } else {
                            intent = new Intent(Connect.this, Main.class);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            }, 50L);
        }
    }

    /**
     * The flag is set before the request so that the onResume calls caused by the permission
     * prompt do not ask again. Code 1000 is the one onRequestPermissionsResult handles.
     */
    final void requestLocationPermission() {
        permissionRequested = true;

        PermissionUtils.checkAndRequestPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, 1000,
                new PermissionUtils.GrantedCallback() {
                    @Override
                    public final void onGranted() {
                        permissionRequested = false;
                        checkLocationAndConnect();
                    }
                });
    }

    private void checkLocationAndConnect() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Either GPS or network location is enough. The non-short-circuit | queries both
        // providers.
        boolean isLocationEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                | lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With location off, the dialog offers the location settings or, on cancel, closes the
        // screen. The listeners are not set and scanning does not start until a later resume finds
        // location on.
        if (!isLocationEnabled) {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.wf_service_location_title)
                    .setMessage(R.string.wf_service_location_message)
                    .setPositiveButton(R.string.wf_setting,
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Some devices have no location-settings screen, so an
                                    // ActivityNotFoundException falls back to the general settings
                                    // screen.
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        intent.setAction(Settings.ACTION_SETTINGS);
                                        try {
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            })
                    .setNegativeButton(R.string.wf_basic_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            }).show();
        } else {
            // ready to connect
            if (dockLink != null) {
                dockLink.setDockDataListener(new BleController.DockDataListener() {

                    @Override
                    public final void onData(final byte[] data) {
                        if (!Connect.this.isFinishing()) {
                            Connect.this.runOnUiThread(new Runnable() {

                                @Override
                                public final void run() {
                                    // Only packets of exactly six bytes are checked. cmd3 is
                                    // matched through matchesPrefix, while cmd5 is compared
                                    // against the first three bytes copied into cmdBuff.
                                    if (data != null && data.length > 0 && data.length == 6) {
                                        byte[] cmdBuff = Arrays.copyOf(data, 3);
                                        if (IspCommands.matchesPrefix(data, IspCommands.cmd3)) {
                                            Connect.this.logEvent();

                                            if (Connect.this.dockLink != null) {
                                                Analytics.getInstance().trackEventFromResources(R.string.ga_gw_category_connect,
                                                        R.string.ga_gw_action_connect_dock,
                                                        Connect.this.dockLink.getDeviceName());
                                            }
                                            if (Connect.this.deviceIcon != null) {
                                                refreshStatusText();
                                                if (ProductPrefs.isSelfieStickFamily(deviceType)) {
                                                    Connect.this.deviceIcon.setImageResource(R.drawable.allproj_magicwand_device_connect);
                                                } else if (ProductPrefs.isFiebotFamily(deviceType)) {
                                                    Connect.this.deviceIcon.setImageResource(R.drawable.allproj_device_dock_connect);
                                                } else if (ProductPrefs.isGimbalD1(deviceType)) {
                                                    Connect.this.deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_biaxial_connect);
                                                } else if (ProductPrefs.isGimbalFamily(deviceType)) {
                                                    Connect.this.deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_connect);
                                                } else {
                                                    Connect.this.deviceIcon.setImageResource(R.drawable.allproj_device_genie_connect);
                                                }
                                            }

                                            // This starts a session only if the dock is connected
                                            // and no session is running.
                                            Connect.this.startSessionIfReady();
                                        } else if (Arrays.equals(cmdBuff, IspCommands.cmd5)) {
                                            Connect.this.logEvent();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
                // Every state change restarts scanning, connected or not; startSessionIfReady
                // stops it again when the dock's packet arrives. When the link is down, the
                // selected dock is removed from the scanner's list and cleared, so the next result
                // can choose again.
                dockLink.setStateListener(new BleController.ConnectionStateListener() {
                    @Override
                    public final void onStateChanged(final int arg1) {
                        if (!Connect.this.isFinishing()) {
                            Connect.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Connect.this.deviceScanner.startScan();
                                    if (Connect.this.dockLink != null && !Connect.this.dockLink.connected) {
                                        if (Connect.this.selectedDockDevice != null) {
                                            Connect.this.deviceScanner.removeDevice(Connect.this.selectedDockDevice);
                                            Connect.this.selectedDockDevice = null;
                                        }

                                        Connect.this.refreshViews();
                                    }
                                }
                            });
                        }
                    }
                });

            }
            if (remoteLink != null) {
                remoteLink.setRemoteDataListener(new BleController.RemoteDataListener() {

                    @Override
                    public final void onData(final byte[] data) {
                        if (!Connect.this.isFinishing()) {
                            Connect.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    if (data != null && data.length > 0 && data.length == 6) {
                                        // A matching remote packet refreshes the remote icon.
                                        // startSessionIfReady still requires the dock to be
                                        // connected, so a remote packet alone starts no session.
                                        if (IspCommands.matchesPrefix(data, IspCommands.cmd52)) {
                                            Connect.this.logEvent();
                                            if (Connect.this.remoteLink != null) {
                                                Analytics.getInstance().trackEventFromResources(R.string.ga_gw_category_connect,
                                                        R.string.ga_gw_action_connect_dock,
                                                        Connect.this.remoteLink.getDeviceName());
                                            }

                                            if (Connect.this.remoteIcon != null) {
                                                Connect.this.remoteIcon.setImageResource(R.drawable.allproj_device_remote_connect);
                                            }
                                            Connect.this.startSessionIfReady();
                                        }
                                    }
                                }
                            });
                        }

                    }
                });
                // Same handling as the dock's state listener, applied to the remote link and the
                // selected remote.
                remoteLink.setStateListener(new BleController.ConnectionStateListener() {
                    @Override
                    public final void onStateChanged(final int arg1) {
                        if (!Connect.this.isFinishing()) {
                            Connect.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Connect.this.deviceScanner.startScan();
                                    if (Connect.this.remoteLink != null && !Connect.this.remoteLink.connected) {
                                        if (Connect.this.selectedRemoteDevice != null) {
                                            Connect.this.deviceScanner.removeDevice(Connect.this.selectedRemoteDevice);
                                            Connect.this.selectedRemoteDevice = null;
                                        }
                                        Connect.this.refreshViews();
                                    }
                                }
                            });
                        }
                    }
                });

            }

            // Scanning starts here only without a wait view or when the state is already 1, for
            // example after onResume found a connected link. Otherwise the screen waits in state 0
            // for a tap on the wait view.
            updateState(false);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // paused is cleared here because results are delivered before onResume runs; without this,
        // openNextScreen would do nothing for a RESULT_OK from ScanList.
        paused = false;
        if (requestCode == 100 && resultCode == RESULT_OK) {
            openNextScreen();
        }
    }


    @Override
    public void onBackPressed() {
        // A screen opened without "From" tears the links down when the user goes back; one opened
        // with "From" leaves them connected.
        if (from == null) {
            disconnectAll();
        }
        stopPulse(deviceIcon);
        stopPulse(remoteIcon);
        // Finishes after 50 ms, and only if the screen is not already finishing, for example
        // through openNextScreen.
        handler.postDelayed(new Runnable() {
            public final void run() {
                if (!Connect.this.isFinishing()) {
                    finish();
                }

            }
        }, 50L);
    }

    private void cancelPendingCallbacks() {
        // A null token removes every pending runnable and message on the handler, including queued
        // connects and screen changes.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The scanner stops before the session starts, so no scan result can choose a new device
     * during it. busy stays set until scanCallback's onSessionReady clears it.
     */
    private void startSessionIfReady() {
        if (dockLink != null && dockLink.connected && !busy) {
            busy = true;
            deviceScanner.stop();
            sessionManager.start(scanCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view references and handler are dropped, and an empty View replaces the layout so
        // the old view tree is no longer attached before the collection request.
        logEvent();
        deviceIcon = null;
        remoteIcon = null;
        tipView = null;
        scanButton = null;
        disconnectButton = null;
        handler = null;
        sessionManager = null;
        View v = new View(this);
        setContentView(v);
        System.gc();
        System.runFinalization();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logEvent();
        cancelPendingCallbacks();
    }

    @Override
    protected void onPause() {
        // paused is set before anything else so that openNextScreen skips work from then on.
        // onResume does not restart scanning directly; that happens through the permission flow,
        // checkLocationAndConnect and updateState.
        paused = true;
        super.onPause();
        logEvent();
        deviceScanner.stop();
    }


    private void showLocationPermissionDialog() {
        // The dialog cannot be dismissed by a back press or an outside tap; cancel closes the
        // screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wf_perm_location_title);
        builder.setMessage(R.string.wf_perm_location_message);
        builder.setPositiveButton(R.string.wf_setting, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // When PermissionUtils reports no rationale, the flag is cleared and app settings
                // open, so coming back triggers a fresh check in onResume. Otherwise the
                // permission is requested again at once.
                if (!PermissionUtils.shouldShowRationale(Connect.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    permissionRequested = false;
                    PermissionUtils.openAppSettings(Connect.this);
                } else {
                    requestLocationPermission();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.wf_basic_cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only code 1000, sent by requestLocationPermission, is handled.
            case 1000:
                PermissionUtils.PermissionCallback permissionCallback =
                        new PermissionUtils.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                // Cleared so the next onResume checks again and restarts scanning.
                                permissionRequested = false;
                                checkLocationAndConnect();
                            }

                            @Override
                            public void onDenied() {
                                showLocationPermissionDialog();
                            }

                            @Override
                            public void onRationale() {
                                showLocationPermissionDialog();
                            }
                        };
                // An empty result array, as for an interrupted request, counts as not granted.
                // Both denial paths end in the same settings dialog.
                boolean granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    permissionCallback.onGranted();
                } else if (PermissionUtils.shouldShowRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    permissionCallback.onDenied();
                } else {
                    permissionCallback.onRationale();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
        // A connected link puts the screen into scanning state, so refreshViews shows the
        // connected layout and updateState(false) in checkLocationAndConnect rescans.
        if ((dockLink != null && dockLink.connected) || (remoteLink != null && remoteLink.connected)) {
            state = 1;
        }
        // Runs on every resume unless a request is pending, so permission and location are checked
        // again each time the screen returns.
        if (!permissionRequested) {
            requestLocationPermission();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        logEvent();
        // Queued posts such as a delayed connect or screen change never run after the screen
        // stops.
        cancelPendingCallbacks();
    }

}
