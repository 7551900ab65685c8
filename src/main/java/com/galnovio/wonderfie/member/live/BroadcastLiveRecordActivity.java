/*
 * Shows the member's live broadcast records in a plain text list. Items come from
 * LiveRequests.fetchLives, and each one is turned into a display line and appended to lines, which
 * the adapter wraps.
 */
package com.galnovio.wonderfie.member.live;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.cache.LiveRequests;
import com.galnovio.wonderfiemember.R;

import java.util.ArrayList;
import java.util.List;

/** The member's recorded live broadcasts (live/myLiveList), newest first, one line each. */
public class BroadcastLiveRecordActivity extends BaseActivity {
    private final List<String> lines = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.member_live_records;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_member_live_records);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_member_live_records);
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        // The adapter is backed by the lines list itself, so the callback adds to that list and
        // then only has to notify.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines);
        ((ListView) findViewById(R.id.member_live_list)).setAdapter(adapter);
        LiveRequests.fetchLives(0, 0, new LiveRequests.LiveListListener() {
            @Override
            public void onLoaded(List<LiveItem> items, boolean isFinished) {
                // Lines are appended, never cleared, so every onLoaded call adds to what is
                // already shown.
                for (LiveItem item : items) {
                    // A line is the name, two spaces, the added day, two spaces, then the duration
                    // with "s". A 90-second broadcast ends in "90s".
                    lines.add(item.getName() + "  " + item.getAdded() + "  " + item.getDuration() + "s");
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure() {
                // On failure only a toast is shown, and any rows already loaded stay in the list.
                Toast.makeText(BroadcastLiveRecordActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
