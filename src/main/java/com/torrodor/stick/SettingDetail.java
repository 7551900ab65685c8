/*
 * A full-screen detail screen whose content is picked by the integer "Type" extra. Only type 7,
 * face mode, is filled in: a checklist offers hardware (id 0) and software (id 1), with the
 * current mode preselected. Item clicks are handled by ModeItemClickListener, which gets the
 * adapter and a FaceModeSelectListener, whose contract lets a selection be rejected. The list is
 * then sized to fit every row. The hardware back key is ignored, so only the on-screen back button
 * closes the screen.
 */
package com.torrodor.stick;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrodor.adapter.CheckListAdapter;
import com.torrodor.camera.CameraView;
import com.torrodor.overlay.DropdownOption;
import com.torrodor.ui.R;

import java.util.ArrayList;

public class SettingDetail extends Activity {

    /**
     * Implemented here by FaceModeSelectListener and passed to ModeItemClickListener along with
     * the adapter.
     */
    interface ModeSelectListener {
        // Returns true when the selection is rejected and must not be applied.
        boolean onModeSelected(int mode);
    }

    /**
     * The height is the sum of each row's measured height plus one divider between each pair, so
     * all rows fit without scrolling; for example, two 48px rows with a 1px divider give 48 + 48 +
     * 1 × (2 − 1) = 97.
     */
    private static void adjustListHeight(ListView listView) {
        ListAdapter mAdapter = listView.getAdapter();

        if (mAdapter != null) {
            int totalHeight = 0;

            for (int i = 0; i < mAdapter.getCount(); i++) {
                // Passing a null convertView makes the adapter build a fresh row for measuring.
                // measure(0, 0) is UNSPECIFIED in both directions, so each row reports its natural
                // height.
                View listItem = mAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.setting_detail);

        Intent thisIntent = getIntent();
        // A missing extra gives -1, which matches no branch, so the screen shows only the back
        // button with no title or list.
        final int type = thisIntent.getIntExtra("Type", -1);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = findViewById(R.id.title_text);

        if (type == 7) {
            title.setText(R.string.gw_face_mode);

            ListView list = findViewById(R.id.option_list);
            boolean software = CameraView.isSoftwareFaceMode(this);

            final ArrayList<DropdownOption> items = new ArrayList<DropdownOption>();
            items.add(new DropdownOption(0, getString(R.string.gw_face_mode_hardware)));
            items.add(new DropdownOption(1, getString(R.string.gw_face_mode_software)));

            ModeSelectListener modeListener = new FaceModeSelectListener(this);
            CheckListAdapter adapter = new CheckListAdapter(SettingDetail.this, items);
            // Index 1 is software and 0 is hardware, matching the order in which the items were
            // added above.
            adapter.setSelected(software ? 1 : 0);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new ModeItemClickListener(this, modeListener, adapter));
            // modify height
            adjustListHeight(list);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setContentView(new View(this));
    }

    @Override
    public void onBackPressed() {

    }
}
