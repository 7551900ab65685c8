/*
 * Drives a popup list inside a caller-supplied container that lets the user pick a dock or remote
 * Bluetooth device. The owner feeds scan results through updateDevices, which turns two
 * address-to-device maps into one flat list of UpgradeInfo rows, with null entries as section
 * headers. setDevices copies that list into the devices field, and DeviceAdapter reads that field
 * to draw rows. show() must run before the empty-view and refresh methods, since it is what looks
 * up and wires the views. User actions reach the owner only through the Listener: a row selected,
 * a rescan requested, or the picker hidden.
 */
package com.torrodor.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrodor.ble.BleDockManager;
import com.torrodor.ble.UpgradeInfo;
import com.torrodor.lib.DeviceAddresses;
import com.torrodor.ui.R;
import com.torrodor.util.ProductPrefs;
import com.torrodor.util.ProductTypes;
import com.galnovio.wonderfie.WFApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class DevicePicker {
    private Context context;
    private int popupWidth;
    private Listener listener;
    private View emptyView;
    private View refreshView;
    private BleDockManager scanner;
    private ViewGroup container;
    private ListView listView;
    private DeviceAdapter adapter;
    /**
     * Address given to setDockAddress; a dock row with this address shows a progress bar unless it
     * is already shown as the connected stored dock.
     */
    private String dockAddress;
    private String remoteAddress;
    /**
     * Backing list for DeviceAdapter. It is only cleared and refilled, never replaced, so the
     * adapter always sees the current contents.
     */
    private List<UpgradeInfo> devices = new ArrayList<>();
    public DevicePicker(Context context, ViewGroup container, BleDockManager scanner) {
        this.context = context;
        this.container = container;
        this.scanner = scanner;
        // Uses the shorter screen side so the width does not depend on orientation. For example,
        // 1080x1920 gives 1080*7/10 = 756 px; multiplying before dividing keeps the integer result
        // from losing the fraction early.
        this.popupWidth = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels)*7/10;
    }
    public final void show() {
        // Views are looked up and listeners attached only on the first call. Later calls just
        // clear the old rows, so stale results are not shown before the next updateDevices.
        if (listView == null) {
            listView = (ListView)container.findViewById(android.R.id.list);
            emptyView = container.findViewById(R.id.empty_view);
            adapter = new DeviceAdapter();
            listView.setAdapter(adapter);
            container.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hide();
                }
            });
            refreshView = container.findViewById(R.id.refresh_button);
            refreshView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Empties the list before asking for a new scan, so only rows from the next
                    // updateDevices appear. The spin started here is stopped by updateEmptyView.
                    setDevices(null);
                    startRefreshAnimation();
                    if (listener != null) {
                        listener.onRescan();
                    }
                }
            });
            View popup = container.findViewById(R.id.popup);
            popup.getLayoutParams().width = popupWidth;
            // Swallows clicks so they do not reach the container, which hides the picker
            popup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                }
            });
            // A tap on the backdrop around the popup closes the picker.
            container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hide();
                }
            });
        } else {
            setDevices(null);
        }
        container.setVisibility(View.VISIBLE);
    }
    private void startRefreshAnimation() {
        // The animation is loaded again on each call. Nothing spins if show() has not yet set
        // refreshView.
        Animation rotate = AnimationUtils.loadAnimation(context, R.anim.rotate);
        if (refreshView != null && rotate != null) {
            refreshView.startAnimation(rotate);
        }
    }
    public final void hide() {
        // The listener is told on every call, even if the picker was already hidden.
        container.setVisibility(View.GONE);
        if (listener != null) {
            listener.onHidden();
        }
    }
    /**
     * Needs show() to have run first, because emptyView is only assigned there.
     */
    public final void hideEmptyView() {
        startRefreshAnimation();
        emptyView.setVisibility(View.GONE);
    }
    public final void updateEmptyView() {
        if (refreshView != null) {
            refreshView.clearAnimation();
        }
        // The empty view also shows when show() has not yet created the adapter.
        if (adapter == null || adapter.getCount() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
    public final boolean isShowing() {
        return container != null && container.getVisibility() == View.VISIBLE;
    }
    public final void refresh() {
        // Before the first show() there is no adapter, so rows are only stored in devices; the
        // adapter reads them once show() sets it.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    public final void setDockAddress(String address) {
        dockAddress = address;
    }
    /** The name the selfie-stick screen uses for setDockAddress. */
    public final void setConnectedDevice(String address) { setDockAddress(address); }
    public final void setRemoteAddress(String address) {
        remoteAddress = address;
    }
    public final void setDevices(List<UpgradeInfo> devices) {
        // Copies the caller's entries, so later changes to that list do not reach the adapter. A
        // null argument just empties the picker.
        this.devices.clear();
        if (devices != null) {
            this.devices.addAll(devices);
        }
        refresh();
    }
    public final void updateDevices(Map<String, BluetoothDevice> dockMap, Map<String, BluetoothDevice> remoteMap) {
        // Builds the flat row list. For example, two docks and one remote give [null, dock, dock,
        // null, remote]: five rows, two of them headers.
        List<UpgradeInfo> allList = new ArrayList<>();
        // Compares the version field, which here holds the device address, so each section is
        // ordered by address string.
        Comparator<UpgradeInfo> byVersion = new Comparator<UpgradeInfo>() {
            public int compare(UpgradeInfo o1, UpgradeInfo o2) {
                return o1.getVersion().compareTo(o2.getVersion());
            }
        };
        List<UpgradeInfo> dockList = null;
        if (dockMap != null && dockMap.size() > 0) {
            dockList = new ArrayList<>();
            for (Map.Entry<String, BluetoothDevice> entry : dockMap.entrySet()) {
                com.torrodor.ble.UpgradeInfo info = new com.torrodor.ble.UpgradeInfo();
                BluetoothDevice d = entry.getValue();
                // UpgradeInfo fields carry picker data: version holds the address, checksum the
                // device name, fileName the section tag "1" for docks, and forced whether the
                // address matches the stored dock address.
                info.setVersion(d.getAddress());
                info.setChecksum(BleDockManager.getDeviceName(context, d));
                info.setFileName("1");
                info.setForced(DeviceAddresses.isDockAddress(context, d.getAddress()));
                dockList.add(info);
            }
            Collections.sort(dockList, byVersion);
        }
        List<UpgradeInfo> remoteList = null;
        // Remotes are listed only when the chosen product is known. Otherwise the remote header
        // and rows are left out entirely.
        if (ProductTypes.isKnownProduct(ProductPrefs.getChoiceProduct(context)) && remoteMap != null && remoteMap.size() > 0) {
            remoteList = new ArrayList<>();
            for (Map.Entry<String, BluetoothDevice> entry : remoteMap.entrySet()) {
                com.torrodor.ble.UpgradeInfo info = new com.torrodor.ble.UpgradeInfo();
                BluetoothDevice d = entry.getValue();
                info.setVersion(d.getAddress());
                info.setChecksum(BleDockManager.getDeviceName(context, d));
                // Tag "2" marks remote rows; getView picks the remote title, connection check and
                // listener call from it.
                info.setFileName("2");
                info.setForced(DeviceAddresses.isRemoteAddress(context, d.getAddress()));
                remoteList.add(info);
            }
            Collections.sort(remoteList, byVersion);
        }
        // A null entry marks a section header
        if (dockList != null) {
            allList.add(null);
            allList.addAll(dockList);
        }
        if (remoteList != null) {
            allList.add(null);
            allList.addAll(remoteList);
        }
        setDevices(allList);
    }
    public final void rotateArrow(int angle) {
        if (container != null) {
            // The arrow view is looked up on every call; the angle is applied as a rotation in
            // degrees.
            View arrow = container.findViewById(R.id.arrow);
            arrow.setRotation(angle);
        }
    }
    public final void setListener(Listener listener) {
        this.listener = listener;
    }
    /**
     * Cached child views of a header row, stored in the row's tag so recycled rows skip the
     * lookup.
     */
    private static final class HeaderHolder {
        TextView titleText;
    }
    /**
     * Cached child views of a device row, stored in the row's tag the same way.
     */
    private static final class DeviceHolder {
        ProgressBar progressBar;
        View connectedIcon;
        TextView nameText;
    }
    /**
     * Reads the outer devices list directly, so every change to it must be followed by
     * notifyDataSetChanged, which refresh() does.
     */
    private final class DeviceAdapter extends BaseAdapter {
        private DeviceAdapter() {}
        @Override
        public final int getCount() {
            return devices.size();
        }

        @Override
        public final Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Ids are positions, so they change whenever the list is refilled.
            return position;
        }
        @Override
        public final int getViewTypeCount() {
            // Two types let ListView recycle header rows and device rows in separate pools. A
            // recycled view passed to getView therefore matches the row's type, and the tag cast
            // holds.
            return 2;
        }
        @Override
        public final int getItemViewType(int position) {
            // A null entry is type 0, a header; every other entry is type 1, a device.
            return devices.get(position) == null ? 0 : 1;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                HeaderHolder header;
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.device_picker_header, parent, false);
                    header = new HeaderHolder();
                    header.titleText = (TextView)view.findViewById(android.R.id.title);
                    view.setTag(header);
                } else {
                    header = (HeaderHolder)view.getTag();
                }
                // A header is titled by the section of the device row that follows it, since each
                // header is added only with at least one device after it.
                if ("1".equals(((UpgradeInfo)getItem(position + 1)).getFileName())) {
                    header.titleText.setText(R.string.gw_dock);
                } else {
                    header.titleText.setText(R.string.gw_remote);
                }
            } else {
                final UpgradeInfo info = (UpgradeInfo)getItem(position);
                DeviceHolder holder;
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.device_picker_item, parent, false);
                    holder = new DeviceHolder();
                    holder.nameText = (TextView)view.findViewById(android.R.id.text1);
                    holder.progressBar = (ProgressBar)view.findViewById(android.R.id.progress);
                    holder.connectedIcon = view.findViewById(R.id.connected_icon);
                    view.setTag(holder);
                } else {
                    holder = (DeviceHolder)view.getTag();
                }
                // A name saved in a setting keyed by the scanned name takes priority. When none is
                // stored, the scanned name is shown.
                String deviceName = WFApp.getInstance().getSetting("gw_device_name_" + info.getChecksum());
                if (TextUtils.isEmpty(deviceName)) {
                    deviceName = info.getChecksum();
                }
                holder.nameText.setText(deviceName);
                // Both indicators are reset first, because a recycled row may still show them from
                // another device.
                holder.connectedIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                if ("1".equals(info.getFileName())) {
                    // The connected icon takes priority over the progress bar. A row shows
                    // progress only when its address equals dockAddress and it is not the
                    // connected stored dock.
                    if (scanner.isDockConnected() && DeviceAddresses.isDockAddress(context, info.getVersion())) {
                        holder.connectedIcon.setVisibility(View.VISIBLE);
                    } else if (info.getVersion().equals(dockAddress)) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                    // The click handler captures this row's info, so a tap reports the device the
                    // row was bound to. The inner null check covers a listener cleared after
                    // binding.
                    if (listener != null) {
                        view.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onDockSelected(info);
                                }
                            }
                        });
                    }
                } else if ("2".equals(info.getFileName())) {
                    // Same rule as for docks: the connected stored remote shows the icon, and
                    // otherwise an address equal to remoteAddress shows progress.
                    if (scanner.isRemoteConnected() && DeviceAddresses.isRemoteAddress(context, info.getVersion())) {
                        holder.connectedIcon.setVisibility(View.VISIBLE);
                    } else if (info.getVersion().equals(remoteAddress)) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                    if (listener != null) {
                        view.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onRemoteSelected(info);
                                }
                            }
                        });
                    }
                }
            }
            return view;
        }
    }
    /**
     * Callbacks to the owner. The selection methods pass the row's UpgradeInfo, with the address
     * in its version field; onRescan follows the refresh button once the list is cleared; onHidden
     * follows every hide().
     */
    public interface Listener {
        void onDockSelected(UpgradeInfo device);
        void onRemoteSelected(UpgradeInfo device);
        void onRescan();
        void onHidden();
    }
}
