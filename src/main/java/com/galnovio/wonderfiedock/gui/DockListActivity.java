/*
 * Shows the dock models grouped by category, with an optional "my docks" section of earlier picks
 * above them, and opens a dock when its row is tapped. onAfterContent groups DockManager's docks
 * into the parallel lists categoryNames and categoryDocks and builds the category rows once. It
 * may also start a short Bluetooth LE scan. Each onResume rebuilds the my-docks rows through
 * releaseCleanables. A pick goes through selectDock, which reports it to Analytics and hands the
 * dock to DockManager.openDock. Scanning stops on pause and stop, and onStop also drops the
 * pending delayed scan steps.
 */
package com.galnovio.wonderfiedock.gui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.util.ProductPrefs;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.runtime.Analytics;
import com.galnovio.wonderfie.runtime.SyncManager;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfiedock.R;
import com.galnovio.wonderfiedock.model.DockItem;
import com.galnovio.wonderfiedock.model.DockManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DockListActivity extends BaseActivity {

    /**
     * Set from the "myDocks" config key in onAfterContent. Only the value "disable" turns it off,
     * so a missing key leaves the section on.
     */
    boolean showMyDocks = true;

    /**
     * Parallel to categoryDocks: index i holds a category name, and categoryDocks index i holds
     * the keys of that category's docks.
     */
    private List<String> categoryNames = new ArrayList<String>();
    private List<List<String>> categoryDocks = new ArrayList<List<String>>();

    private LinearLayout headerLayout;
    private LinearLayout myDocksLayout;
    private LinearLayout allDocksLayout;
    private ImageView toggleArrow;

    /**
     * Loads dock icons that have no bundled drawable, with a light grey placeholder. It is created
     * in onAfterContent, so createDockView must not run before then.
     */
    private ImageHelper iconLoader;

    Handler handler;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Dock keys matched during the current scan, without duplicates. It is created only on the BLE
     * path of onAfterContent.
     */
    ArrayList<String> foundDevices;

    @Override
    protected final int getLayoutId() {
        return R.layout.wf_dock_list;
    }

    @Override
    protected final String getHeaderTitle() {
        return getString(R.string.wf_dock_selfie_robot);
    }

    @Override
    protected final int getRightIconRes() {

        // A missing or empty logo name gives 0, meaning no right icon. Otherwise the name is
        // looked up as a drawable resource.
        String id = AppConfig.getInstance().getString("WonderfieDock", "logo");

        if (TextUtils.isEmpty(id)) {
            return 0;
        }

        return WFApp.getInstance().getResourceId("drawable", id);
    }

    @Override
    protected final boolean showsCloseButton() {

        // The close button is hidden only when the "home" value is exactly "true". Any other
        // value, or none, shows it.
        return !"true".equals(AppConfig.getInstance().getString("WonderfieDock", "home"));

    }

    @Override
    protected final String getPageName() {
        return getString(R.string.wf_dock_select_model);
    }

    /**
     * Inflates one dock row without attaching it, so the caller chooses the parent and the
     * listeners. A result of 0 or less from the drawable lookup means no bundled icon exists, and
     * iconLoader fetches the icon instead.
     */
    private View createDockView(LayoutInflater inflater, String uuid, ViewGroup parent) {

        DockItem dock = DockManager.getInstance().getDock(uuid);
        View dockView = inflater.inflate(R.layout.wf_dock_row, parent, false);

        ImageView icon = (ImageView) dockView.findViewById(android.R.id.icon);

        int res = WFApp.getInstance().getResourceId("drawable", dock.getIcon());
        if (res > 0) {
            icon.setImageResource(res);
        } else {

            iconLoader.display(dock.getIcon(), (ImageView) dockView.findViewById(android.R.id.icon));
        }

        TextView title = (TextView) dockView.findViewById(android.R.id.title);
        title.setText(WFApp.getInstance().getLocalizedString(dock.getName()));
        return dockView;
    }

    /**
     * Tags the Analytics event as an automatic scan pick or a tap, then opens the dock. The key
     * must resolve to a dock, because getDock's result is used without a null check.
     */
    private void selectDock(String uuid, boolean autoScanSelect) {

        DockItem dock = DockManager.getInstance().getDock(uuid);
        int eventActionRes = autoScanSelect ? R.string.ga_dock_action_auto_scan_dock : R.string.ga_dock_action_click;
        Analytics.getInstance().trackEventFromResources(R.string.ga_dock_category_select, eventActionRes, dock.getTrackingLabel());
        DockManager.getInstance().openDock(DockListActivity.this, dock);

    }

    /**
     * Appends one category block per entry in categoryNames to allDocksLayout, with one row per
     * dock key. It does not clear the layout first, so it runs once, after the lists are filled.
     */
    private void buildCategoryViews() {

        int categoryNum = categoryNames.size();
        for (int c = 0; c < categoryNum; c++) {
            final String categoryName = categoryNames.get(c);
            List<String> dockUUIDs = categoryDocks.get(c);

            LayoutInflater inflater = LayoutInflater.from(this);
            View categoryView = inflater.inflate(R.layout.wf_dock_category, allDocksLayout, false);

            TextView categoryTitle = (TextView) categoryView.findViewById(R.id.wf_dock_category_title);
            categoryTitle.setText(WFApp.getInstance().getLocalizedString(categoryName));

            LinearLayout categoryDockLayout = (LinearLayout) categoryView.findViewById(R.id.wf_dock_category_layout);

            for (final String dockUUID : dockUUIDs) {

                View dockView = createDockView(inflater, dockUUID, categoryDockLayout);
                dockView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A dock picked from a category is saved to my docks first, so it shows in
                        // that section on the next rebuild.
                        DockManager.getInstance().addMyDock(dockUUID);
                        selectDock(dockUUID, false);
                    }
                });
                categoryDockLayout.addView(dockView);
            }

            allDocksLayout.addView(categoryView);

        }


    }

    /**
     * Rebuilds the my-docks rows and sets which sections are visible. It runs on every resume and
     * after a my-dock is deleted. When the section is disabled or empty, its title is hidden and
     * the full list is shown, so every dock stays reachable.
     */
    private void releaseCleanables() {

        if (showMyDocks) {

            // Cleared first, because this runs on every resume and the rows would otherwise pile
            // up.
            myDocksLayout.removeAllViews();
            List<String> myDocks = DockManager.getInstance().getMyDocks();
            if (myDocks.size() > 0) {

                View myDocksTitle = findViewById(R.id.wf_dock_my_docks_title);
                myDocksTitle.setVisibility(View.VISIBLE);
                View divider = new View(this);
                // A 2dp-wide, 1px-high spacer placed ahead of the rows. It also makes the child
                // count non-zero whenever my docks is non-empty.
                myDocksLayout.addView(divider, new LinearLayout.LayoutParams(CommonUtils.dpToPx(this, 2.0F), 1));

                LayoutInflater inflater = LayoutInflater.from(this);

                for (final String dockUUID : myDocks) {

                    View dockView = createDockView(inflater, dockUUID, myDocksLayout);
                    dockView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            selectDock(dockUUID, false);
                        }
                    });

                    // A long press offers a one-item delete menu. Deleting removes the key and
                    // calls this method again to redraw.
                    dockView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {

                            DockItem dock = DockManager.getInstance().getDock(dockUUID);
                            new AlertDialog.Builder(DockListActivity.this).setTitle(WFApp.getInstance().getLocalizedString(dock.getName())).setItems(new String[]{getString(R.string.wf_basic_delete)}, new DialogInterface.OnClickListener() {

                                public final void onClick(DialogInterface dialog, int which) {

                                    DockManager.getInstance().removeMyDock(dockUUID);
                                    releaseCleanables();
                                }
                            }).create().show();
                            return true;
                        }

                    });
                    myDocksLayout.addView(dockView);
                }
            } else {
                findViewById(R.id.wf_dock_my_docks_title).setVisibility(View.GONE);
                allDocksLayout.setVisibility(View.VISIBLE);
            }
        } else {

            findViewById(R.id.wf_dock_my_docks_title).setVisibility(View.GONE);
            allDocksLayout.setVisibility(View.VISIBLE);

        }

        // On the first pass only, a non-empty my-docks section makes the full list and header
        // start collapsed. Later resumes keep whatever state the toggle left.
        if (firstLoad) {
            firstLoad = false;
            if (myDocksLayout.getChildCount() > 0) {
                allDocksLayout.setVisibility(View.GONE);
                headerLayout.setVisibility(View.GONE);
            }
        }
        updateToggleArrow();
    }

    /**
     * Shows the arrow only while my docks has rows. It points up while the full list is open and
     * down while it is hidden.
     */
    private void updateToggleArrow() {
        if (toggleArrow != null) {
            if (myDocksLayout.getChildCount() > 0) {
                toggleArrow.setVisibility(View.VISIBLE);
            } else {
                toggleArrow.setVisibility(View.GONE);
            }
            if (allDocksLayout.getVisibility() == View.VISIBLE) {
                toggleArrow.setImageResource(R.drawable.wf_dock_arrow_up);
            } else {
                toggleArrow.setImageResource(R.drawable.wf_dock_arrow_down);
            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        setScanning(false);
    }

    @Override
    protected void onResume() {

        super.onResume();
        releaseCleanables();


    }

    /**
     * Created on the first setScanning call and then reused, because stopLeScan must receive the
     * same callback object that was passed to startLeScan.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;
    private boolean firstLoad = true;

    // Returns the key of the dock whose model matches the scanned device, or null.
    private static String findDockKey(BluetoothDevice device) {
        // A lookup needs both an advertised device name and the Connect class; without either,
        // null is returned. The first key in getDockKeys order whose dock model is equal wins.
        if (device != null) {
            String name = device.getName();
            if (name != null) {
                DockManager.getInstance();
                String model;
                if (!CommonUtils.isClassAvailable("com.torrodor.device.Connect")) {
                    model = null;
                } else {
                    model = ProductPrefs.getDeviceModel(name);
                }
                if (model != null) {
                    Iterator<String> iter = DockManager.getInstance().getDockKeys().iterator();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        DockItem dock = DockManager.getInstance().getDock(key);
                        if (dock != null && model.equals(dock.getModel())) {
                            return key;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Starts or stops a BLE scan with the one shared callback. Starting clears foundDevices, so
     * results from an earlier scan are dropped. With no adapter, both branches do nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void setScanning(boolean enable) {

        if (scanCallback == null) {
            scanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                    com.galnovio.wonderfie.log.Log.info(getClass(), "deviceName:" + device.getName());
                    String id = findDockKey(device);
                    if (id != null && !foundDevices.contains(id)) {
                        foundDevices.add(id);
                    }
                }
            };
        }

        if (enable) {
            foundDevices.clear();
            if (bluetoothAdapter != null)
                bluetoothAdapter.startLeScan(scanCallback);
        } else {
            if (bluetoothAdapter != null)
                bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {

        showMyDocks = !"disable".equals(AppConfig.getInstance().getString("WonderfieDock", "myDocks"));
        handler = new Handler();
        headerLayout = (LinearLayout) findViewById(R.id.wf_dock_header);
        allDocksLayout = (LinearLayout) findViewById(R.id.wf_dock_all_layout);
        myDocksLayout = (LinearLayout) findViewById(R.id.wf_dock_my_docks_layout);
        toggleArrow = (ImageView) findViewById(R.id.wf_dock_showhide_arrow);


        // An optional drawable named wf_dock_list_bg replaces the background. A result of 0 or
        // less keeps the layout's own background.
        int res = WFApp.getInstance().getResourceId("drawable", "wf_dock_list_bg");
        if (res > 0) {
            findViewById(R.id.wf_dock_background_view).setBackgroundResource(res);
        }

        iconLoader = new ImageHelper(FileUtils.getDockDir(), new ColorDrawable(Color.parseColor("#e7e7e7")), (byte) 0);
        // A category seen for the first time gets a new name and a new key list at the same index.
        // Later docks of that category join the existing list. For example, docks A(x), B(y), C(x)
        // give the names [x, y] and the lists [[A, C], [B]].
        Iterator<Map.Entry<String, DockItem>> iter = DockManager.getInstance().getDocks().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, DockItem> entry = iter.next();
            final DockItem dock = entry.getValue();
            String categoryName = dock.getCategory();
            int index = categoryNames.indexOf(categoryName);
            List<String> dockUUIDs;
            if (index == -1) {
                categoryNames.add(categoryName);
                dockUUIDs = new ArrayList<String>();
                categoryDocks.add(dockUUIDs);
            } else {
                dockUUIDs = categoryDocks.get(index);
            }
            dockUUIDs.add(entry.getKey());
        }

        // Toggles the full list and its header together, and records the show or hide action in
        // Analytics.
        toggleArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (allDocksLayout.getVisibility() == View.VISIBLE) {
                    Analytics.getInstance().trackEventFromResources(R.string.ga_dock_category_select, R.string.ga_dock_action_hide_all, null);
                    allDocksLayout.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                } else {
                    Analytics.getInstance().trackEventFromResources(R.string.ga_dock_category_select, R.string.ga_dock_action_show_all, null);
                    allDocksLayout.setVisibility(View.VISIBLE);
                    headerLayout.setVisibility(View.VISIBLE);
                }
                updateToggleArrow();
            }
        });
        buildCategoryViews();

        TextView versionLabel = (TextView) findViewById(R.id.wf_dock_version);

        if ("true".equals(AppConfig.getInstance().getString("WonderfieDock", "hideVersion"))) {
            versionLabel.setVisibility(View.GONE);
        } else {
            versionLabel.setVisibility(View.VISIBLE);
            versionLabel.setText(WFApp.getInstance().getVersionName());
        }

        SyncManager.getInstance();
        // Sync starts only when it is enabled and the "home" value is "true".
        if (SyncManager.isEnabled() && "true".equals(AppConfig.getInstance().getString("WonderfieDock", "home"))) {
            SyncManager.getInstance().start(DockListActivity.this);
        }

        // With my docks shown, auto-scan is skipped while that list is empty. With my docks
        // disabled, auto-scan can run anyway.
        if (showMyDocks) {
            if (DockManager.getInstance().getMyDocks().size() <= 0) {
                return;
            }

        }

        // Auto-scan needs the LE API level, the BLE feature, and an enabled adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            foundDevices = new ArrayList<String>();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                // After 100 ms a scan starts, and 500 ms later the results are checked and the
                // scan is stopped. A dock opens by itself only when exactly one match was found
                // and, if my docks is shown, that dock is already in it. Zero or several matches
                // leave the choice to the user.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        setScanning(true);
                        handler.postDelayed(new Runnable() {

                            public void run() {
                                if (foundDevices.size() == 1) {
                                    String uuid = foundDevices.get(0);
                                    if (!showMyDocks || DockManager.getInstance().getMyDocks().contains(uuid)) {
                                        selectDock(uuid, true);
                                    }
                                }
                                setScanning(false);
                            }
                        }, 500);
                    }
                }, 100);

            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // When the "home" value is "true", the activity is finished explicitly after the default
        // back handling.
        if ("true".equals(AppConfig.getInstance().getString("WonderfieDock", "home"))) {
            finish();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        setScanning(false);

        // Drops the pending 100 ms and 500 ms runnables, so no scan or automatic pick happens
        // after stop.
        handler.removeCallbacksAndMessages(null);
    }
}
