/*
 * A switch row that shows a title and a SwitchButton. Each toggle is stored in checked and then
 * passed to the listener given at construction, so views rebuilt on a later render show the latest
 * state.
 */
package com.torrodor.overlay;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torrodor.ui.R;
import com.galnovio.wonderfie.view.SwitchButton;

/**
 * 开关型菜单
 */
public final class SwitchItem implements PopupItem{
    private Context context;

    protected String title;
    /**
     * Starts from the constructor value and is updated only from the view's change handler.
     */
    protected boolean checked;

    private CompoundButton.OnCheckedChangeListener checkListener;

    private TextView titleView;
    private SwitchButton switchButton;

    SwitchItem(Context context, @NonNull String title, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        this.context = context;
        this.title = title;
        this.checked = checked;
        this.checkListener = listener;
    }

    @Override
    public final View createView(ViewGroup parent) {
        // Create view
        View view = LayoutInflater.from(context).inflate(R.layout.popup_switch_item, parent, false);

        titleView = (TextView) view.findViewById(android.R.id.text1);
        titleView.setText(title);

        switchButton = (SwitchButton) view.findViewById(android.R.id.checkbox);
        switchButton.setChecked(checked);
        // Without a listener, toggles are not written back to checked, so a rebuilt view returns
        // to the constructor value.
        if (checkListener != null) {
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // checked is updated before the listener runs, so the listener sees the new
                    // state.
                    checked = isChecked;

                    if (checkListener != null) {
                        checkListener.onCheckedChanged(buttonView, isChecked);
                    }
                }
            });
        }

        return view;
    }

    /**
     * The row has nothing to free.
     */
    @Override
    public final void release() {

    }
}
