/*
 * Shows UpgradeInfo entries as rows: an icon picked from the string getChecksum returns, that same
 * string as the label, and a check mark and progress bar set from the mode. The mode decides
 * whether each row's getVersion value is tested against the dock or the remote address in
 * DeviceAddresses. Only a matching row can show the check mark, when BleDockManager reports that
 * link connected, or the progress bar, after setShowProgress(true). The list is kept by reference,
 * so the caller's changes appear on the next redraw.
 */
package com.torrodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrodor.ble.BleDockManager;
import com.torrodor.ble.UpgradeInfo;
import com.torrodor.lib.DeviceAddresses;
import com.torrodor.ui.R;
import com.torrodor.util.ProductTypes;

import java.util.List;

/**
 * Adapter for the list of BLE devices.
 */
public final class DeviceListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<UpgradeInfo> devices;
    private BleDockManager callback;

    /**
     * 0 for dock, 1 for remote.
     */
    private int mode = 0;

    /**
     * Applies only to rows whose address matches the mode; other rows always hide the bar.
     */
    private boolean showProgress = false;

    private Context context;

    /**
     * Constructor.
     *
     * @param context context
     * @param devices listed devices
     * @param callback callback
     */
    public DeviceListAdapter(Context context, List<UpgradeInfo> devices, BleDockManager callback) {
        this.context = context;
        this.devices = devices;
        this.inflater = LayoutInflater.from(context);
        this.callback = callback;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setShowProgress(boolean show) {
        this.showProgress = show;
    }

    @Override
    public final int getCount() {
        // A null list gives zero rows, so the list view never asks getView for one.
        return devices != null ? devices.size() : 0;
    }

    @Override
    public final Object getItem(int index) {
        return devices != null ? devices.get(index) : null;
    }

    @Override
    public final long getItemId(int index) {
        return index;
    }

    @Override
    public final View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.device_list_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.device_icon);
            holder.label = (TextView) convertView.findViewById(R.id.device_name);
            holder.progress = (ProgressBar) convertView.findViewById(R.id.device_progress);
            holder.checkMark = (ImageView) convertView.findViewById(R.id.device_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Update the icon
        UpgradeInfo item = devices.get(index);
        String deviceType = item.getChecksum();
        // Case-insensitive match of the type string against a fixed set of names; these rows get
        // the wand icon unless a ProductTypes test earlier in the chain already matched.
        boolean isMagicWand = "Stick-Robot".equalsIgnoreCase(deviceType)
                || "".equalsIgnoreCase(deviceType)
                || "".equalsIgnoreCase(deviceType)
                || "Smart SelfieStick".equalsIgnoreCase(deviceType)
                || "Selfie_Stick_BLE".equalsIgnoreCase(deviceType)
                || "Stick-RobotS".equalsIgnoreCase(deviceType)
                || "i-Smile_BLE".equalsIgnoreCase(deviceType);
        // First match wins: the branches are tried in order, and a name that no test matches gets
        // the default device icon.
        if (ProductTypes.isGimbalDockName(deviceType)) {
            holder.icon.setImageResource(R.drawable.allproj_device_gimbal_small);
        } else if (ProductTypes.isGimbalModelName(deviceType)) {
            holder.icon.setImageResource(R.drawable.allproj_device_gimbal_biaxial_small);
        } else if (isMagicWand) {
            holder.icon.setImageResource(R.drawable.allproj_magicwand_device_small);
        } else if (ProductTypes.isFieBotDockName(deviceType)) {
            holder.icon.setImageResource(R.drawable.allproj_device_dock_small);
        } else {
            holder.icon.setImageResource(R.drawable.allproj_device_genie_small);
        }

        // Update the device name
        final String checksum = item.getChecksum();
        holder.label.setText(checksum);

        // Any mode other than 0 or 1 leaves this false, so every row then shows neither the check
        // mark nor the progress bar.
        boolean matchType = false;
        if (mode == 0) {
            matchType = DeviceAddresses.isDockAddress(context, item.getVersion());
        } else if (mode == 1) {
            matchType = DeviceAddresses.isRemoteAddress(context, item.getVersion());
        }

        // Reset on every bind because rows are recycled and must not keep state from a previous
        // item.
        holder.label.setTextColor(context.getResources().getColor(R.color.device_name_text));
        // Three outcomes: matched and connected shows the mark; matched but not connected, or with
        // no callback, removes it from layout with GONE; unmatched rows use INVISIBLE, which keeps
        // the mark's space.
        if (matchType) {
            if (callback != null
                    && (mode == 0 && callback.isDockConnected()
                    || mode == 1 && callback.isRemoteConnected())) {
                holder.checkMark.setVisibility(View.VISIBLE);
            } else {
                holder.checkMark.setVisibility(View.GONE);
            }
        } else {
            holder.checkMark.setVisibility(View.INVISIBLE);
        }

        if (showProgress && matchType) {
            holder.progress.setVisibility(View.VISIBLE);
        } else {
            holder.progress.setVisibility(View.GONE);
        }
        return convertView;
    }

    final class ViewHolder {
        ImageView icon;
        TextView label;
        ProgressBar progress;
        ImageView checkMark;
    }
}
