/*
 * Runs a screen that scans for Bluetooth docks and remotes through BleDockManager and lists the
 * compatible ones in two lists. initViews wires the views, creates the scanner, attaches
 * connection listeners and starts the first scan. Each scan callback filters results against the
 * chosen product and refills the lists through the notify methods. Tapping a row asks the scanner
 * to connect, and that list's adapter shows a progress state until the device reports ready or its
 * connection state changes. The remote section is shown only when the chosen product is known.
 */
package com.torrodor.device;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.adapter.DeviceListAdapter;
import com.torrodor.ble.BleController;
import com.torrodor.ble.BleDockManager;
import com.torrodor.ble.UpgradeInfo;
import com.torrodor.lib.BaseDeviceActivity;
import com.torrodor.ui.R;
import com.torrodor.util.ProductPrefs;
import com.torrodor.util.ProductTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * API 18 is the platform level that added Bluetooth LE.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ScanList extends BaseDeviceActivity {
    private TextView scanHeader;
    private ListView dockList;
    private ListView remoteList;
    List<UpgradeInfo> dockDevices;
    List<UpgradeInfo> remoteDevices;
    DeviceListAdapter dockAdapter;
    DeviceListAdapter remoteAdapter;
    /**
     * Product chosen in preferences. It filters scan results and decides whether the remote
     * section is shown.
     */
    private String ownerId;
    private TextView scanButtonText;
    private ProgressBar scanProgress;
    private DisplayMetrics displayMetrics;
    BleDockManager bleScanner;
    /**
     * Time of the last tap on a dock row, whether that tap was acted on or not. It starts at view
     * setup, so taps in the first second are dropped.
     */
    long lastDockClickTime = 0;
    long lastRemoteClickTime = 0;
    /**
     * Mirrors the state reported by onScanStateChanged and decides whether the scan button stops
     * or starts a scan.
     */
    boolean scanning = false;
    @Override
    protected void initViews() {
        setContentView(R.layout.scan_list);
        ownerId = ProductPrefs.getChoiceProduct(this);
        displayMetrics = new DisplayMetrics();
        // Only the density of these metrics is used, to size the list heights.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        ImageView headerBack = (ImageView)findViewById(R.id.header_back);
        TextView headerConfirm = (TextView) findViewById(R.id.header_confirm);
        scanButtonText = (TextView)findViewById(R.id.scan_button_text);
        scanProgress = (ProgressBar)findViewById(R.id.scan_progress);
        headerBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        headerConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Confirm returns RESULT_OK. Back finishes without setting a result, which leaves
                // RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });
        scanButtonText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (scanning) {
                    bleScanner.stopScan();
                } else {
                    // Each start passes a new callback built by createScanCallback.
                    bleScanner.startScan(createScanCallback());
                }
            }
        });
        scanHeader = (TextView) findViewById(R.id.remote_header);
        dockList = (ListView) findViewById(R.id.dock_list);
        remoteList = (ListView) findViewById(R.id.remote_list);
        lastDockClickTime = System.currentTimeMillis();
        lastRemoteClickTime = System.currentTimeMillis();
        dockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignore clicks that follow the previous one within a second
                if (System.currentTimeMillis() - lastDockClickTime > 1000) {
                    // bleScanner is created only after these listeners are attached, so it is
                    // checked here.
                    if (bleScanner != null) {
                        // dockDevices is the list filled for the dock adapter, so position picks
                        // the tapped device.
                        bleScanner.selectDock(dockDevices.get(position), new BleDockManager.ResultCallback() {
                            public void onResult(boolean success) {
                                if (dockAdapter != null) {
                                    if (success) {
                                        // A successful request turns the progress state on; on
                                        // failure the rows are only redrawn.
                                        dockAdapter.setShowProgress(true);
                                    }
                                    dockAdapter.notifyDataSetChanged();
                                    updateListVisibility();
                                }
                            }
                        });
                        bleScanner.setDockReadyListener(new BleController.ReadyListener() {
                            public void onReady() {
                                // Posted to the UI thread because it changes the adapter and
                                // views.
                                ScanList.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (dockAdapter != null) {
                                            dockAdapter.setShowProgress(false);
                                            dockAdapter.notifyDataSetChanged();
                                            updateListVisibility();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
                // Updated on every tap, accepted or not. Taps every 0.5 s keep resetting it, so
                // none of them is accepted until a full second passes with no tap.
                lastDockClickTime = System.currentTimeMillis();
            }
        });
        remoteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignore clicks that follow the previous one within a second
                if (System.currentTimeMillis() - lastRemoteClickTime > 1000) {
                    if (bleScanner != null) {
                        // Unlike the dock path, the remote result does not call
                        // updateListVisibility.
                        bleScanner.selectRemote(remoteDevices.get(position), new BleDockManager.ResultCallback() {
                            public void onResult(boolean success) {
                                if (remoteAdapter != null) {
                                    if (success) {
                                        remoteAdapter.setShowProgress(true);
                                    }
                                    remoteAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        bleScanner.setRemoteReadyListener(new BleController.ReadyListener() {
                            public void onReady() {
                                ScanList.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (remoteAdapter != null) {
                                            remoteAdapter.setShowProgress(false);
                                            remoteAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
                lastRemoteClickTime = System.currentTimeMillis();
            }
        });
        // Created after the click listeners, which is why they check it for null.
        bleScanner = new BleDockManager(this);
        // Without BLE support a message is shown and the screen stays open. If Bluetooth is not
        // ready, a message is shown and the screen closes. Otherwise connection listeners are
        // attached.
        if (!bleScanner.initBluetooth()) {
            Toast.makeText(this, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
        } else if (!bleScanner.isBluetoothReady()) {
            Toast.makeText(this, "error_bluetooth_not_supported", Toast.LENGTH_LONG).show();
            finish();
        } else {
            bleScanner.setDockLinkListener(new BleController.ConnectionStateListener() {
                public void onStateChanged(final int state) {
                    getString(R.string.Dock_connection_failure);
                    // The adapter is read when the state change arrives. If it is null, because no
                    // dock list exists yet or onDestroy has run, there is nothing to redraw.
                    final DeviceListAdapter adapter = dockAdapter;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Every state change clears the progress state; state 0 is also
                            // logged.
                            if (state == 0) {
                                logEvent();
                            }
                            if (adapter != null) {
                                adapter.setShowProgress(false);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });
            bleScanner.setRemoteStateListener(new BleController.ConnectionStateListener() {
                public void onStateChanged(final int state) {
                    getString(R.string.Remote_connection_failure);
                    // Same handling as the dock listener, for the remote adapter.
                    final DeviceListAdapter adapter = remoteAdapter;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (state == 0) {
                                logEvent();
                            }
                            if (adapter != null) {
                                adapter.setShowProgress(false);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });
            updateListVisibility();
        }
        // The first scan starts as soon as the screen is built.
        bleScanner.startScan(createScanCallback());
        logEvent();
    }
    /**
     * Returns a fresh listener on each call. It reads ownerId and the list fields when results
     * arrive, not when it is created.
     */
    final BleDockManager.ScanListener createScanCallback() {
        return new BleDockManager.ScanListener() {
            public void onDevicesFound(List<UpgradeInfo> dockList, List<UpgradeInfo> remoteList) {
                List<UpgradeInfo> validDocks = new ArrayList<>();
                for (UpgradeInfo device : dockList) {
                    // A dock is kept only when ProductTypes accepts its checksum value for the
                    // chosen product.
                    if (ProductTypes.isCompatibleProduct(ownerId, device.getChecksum())) {
                        validDocks.add(device);
                    }
                }
                notifyDockListChanged(validDocks);
                // For an unknown product the remote list is not refilled at all, and
                // updateListVisibility keeps it hidden.
                if (ProductTypes.isKnownProduct(ownerId)) {
                    List<UpgradeInfo> validRemotes = new ArrayList<>();
                    for (UpgradeInfo device : remoteList) {
                        if (ProductTypes.isRemoteCompatible(ownerId, device.getChecksum())) {
                            validRemotes.add(device);
                        }
                    }
                    notifyRemoteListChanged(validRemotes);
                }
            }
            public void onScanStateChanged(boolean state) {
                logEvent();
                if (state) {
                    scanButtonText.setText(getString(R.string.deviceScanStop));
                    scanProgress.setVisibility(View.VISIBLE);
                } else {
                    scanButtonText.setText(getString(R.string.deviceScanStart));
                    scanProgress.setVisibility(View.GONE);
                }
                // Recorded last, so the scan button acts on the state the scanner reported.
                scanning = state;
            }
        };
    }
    private void notifyDockListChanged(final List<UpgradeInfo> deviceList) {
        // These fields become null in onDestroy, so scan results that arrive later are dropped.
        if (dockList != null && displayMetrics != null) {
            if (dockDevices == null) {
                dockDevices = new ArrayList<>();
            } else {
                dockDevices.clear();
            }
            // dockDevices is cleared and refilled rather than replaced, and it is the same list
            // object the adapter was built with.
            dockDevices.addAll(deviceList);
            if (dockAdapter == null) {
                dockAdapter = new DeviceListAdapter(this, dockDevices, bleScanner);
                dockAdapter.setMode(0);
                dockList.setAdapter(dockAdapter);
            } else {
                dockAdapter.notifyDataSetChanged();
            }
            // The list shows at least three rows of 61.5dp each
            int dockCount = dockDevices.size();
            // One row is 61.5 dp. At density 2.0 that is 123 px, so 2 docks give 369 px (three
            // rows minimum) and 5 docks give 615 px. The cast truncates: density 1.5 gives 92.25,
            // which becomes 92 px.
            int movePx = (int) (61.5 * displayMetrics.density);
            if (dockCount <= 3) {
                dockList.getLayoutParams().height = movePx * 3;
            } else {
                dockList.getLayoutParams().height = movePx * dockCount;
            }
        }
    }
    /**
     * Same steps as the dock list: refill in place, create the adapter once, and size at least
     * three rows.
     */
    private void notifyRemoteListChanged(final List<UpgradeInfo> deviceList) {
        if (remoteList != null && displayMetrics != null) {
            if (remoteDevices == null) {
                remoteDevices = new ArrayList<>();
            } else {
                remoteDevices.clear();
            }
            remoteDevices.addAll(deviceList);
            if (remoteAdapter == null) {
                remoteAdapter = new DeviceListAdapter(this, remoteDevices, bleScanner);
                remoteAdapter.setMode(1);
                remoteList.setAdapter(remoteAdapter);
            } else {
                remoteAdapter.notifyDataSetChanged();
            }
            // The list shows at least three rows of 61.5dp each
            int remoteCount = remoteDevices.size();
            int movePx = (int) (61.5 * displayMetrics.density);
            if (remoteCount <= 3) {
                remoteList.getLayoutParams().height = movePx * 3;
            } else {
                remoteList.getLayoutParams().height = movePx * remoteCount;
            }
        }
    }
    void updateListVisibility() {
        StringBuilder builder = new StringBuilder("deviceIsGenie2 :");
        boolean isGenie2;
        // The dock's reported name is compared with a fixed string. The result is only appended to
        // the builder, and nothing reads it afterwards.
        if (bleScanner.getDockConnection() != null && bleScanner.getDockConnection().connected) {
            String deviceName = bleScanner.getDockConnection().getDeviceName();
            logEvent();
            isGenie2 = "GenieIR-Dock".equals(deviceName);
        } else {
            isGenie2 = false;
        }
        builder.append(isGenie2);
        logEvent();
        if (!ProductTypes.isKnownProduct(ownerId)) {
            // For an unknown product, a connected remote is restarted and the remote header and
            // list are hidden.
            if (bleScanner.getRemoteConnection().connected) {
                bleScanner.restartRemote();
            }
            scanHeader.setVisibility(View.GONE);
            remoteList.setVisibility(View.GONE);
        } else {
            scanHeader.setVisibility(View.VISIBLE);
            remoteList.setVisibility(View.VISIBLE);
        }
    }
    protected void onDestroy() {
        super.onDestroy();
        logEvent();
        // With these fields cleared, the notify methods and the adapter null checks skip their
        // work for callbacks that still arrive.
        dockList = null;
        remoteList = null;
        dockDevices = null;
        remoteDevices = null;
        dockAdapter = null;
        remoteAdapter = null;
        scanButtonText = null;
        scanProgress = null;
        displayMetrics = null;
        bleScanner = null;
        // Swaps the layout for an empty view, so the activity no longer holds the old view tree.
        setContentView(new View(this));
        System.gc();
        System.runFinalization();
    }
    protected void onPause() {
        super.onPause();
        logEvent();
        // Scanning stops whenever the screen leaves the foreground; the scan button can start it
        // again.
        bleScanner.stopScan();
    }
    protected void onStop() {
        super.onStop();
        logEvent();
    }
}
