/*
 * Handles a tap on a row of a checkable dropdown list. It reads the tapped DropdownOption from the
 * list's own adapter and skips disabled options. Otherwise it offers the option id to the optional
 * ModeSelectListener. It moves the check mark in the CheckListAdapter only when that listener is
 * absent or its onModeSelected returns false.
 */
package com.torrodor.stick;

import android.view.View;
import android.widget.AdapterView;

import com.torrodor.adapter.CheckListAdapter;
import com.torrodor.overlay.DropdownOption;

/**
 * Moves the check mark only when the listener accepts the choice.
 */
final class ModeItemClickListener implements AdapterView.OnItemClickListener {
    final SettingDetail settingDetail;
    final SettingDetail.ModeSelectListener modeListener;
    final CheckListAdapter adapter;

    ModeItemClickListener(SettingDetail aThis, SettingDetail.ModeSelectListener modeListener, CheckListAdapter adapter) {
        this.settingDetail = aThis;
        this.modeListener = modeListener;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the AdapterView's adapter by position, so that adapter must hold
        // DropdownOption objects or the cast throws ClassCastException.
        DropdownOption item = (DropdownOption) parent.getAdapter().getItem(position);
        // Disabled items ignore clicks entirely.
        if (item.isEnabled()) {
            boolean done = false;
            // With no listener, every enabled choice is applied.
            if (modeListener != null) {
                done = modeListener.onModeSelected(item.getId());
            }
            // "done" holds the listener's rejection flag; true means the selection is not applied.
            if (!done) {
                adapter.setSelected(item.getId());
                // Redrawing all rows is what clears the old check mark and draws the new one;
                // setSelected alone changes only the adapter's state.
                adapter.notifyDataSetChanged();
            }
        }
    }
}
