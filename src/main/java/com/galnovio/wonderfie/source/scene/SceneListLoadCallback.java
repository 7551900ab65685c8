/*
 * Receives a scene list result for a SceneListFragment and refills its grid. It returns early when
 * the fragment's views were cleared in onDestroy. The fragment's scenes list is cleared and
 * refilled in place rather than replaced, because the adapter created on the first result keeps
 * that same list. Later results only call notifyDataSetChanged. When the result data is null, the
 * grid ends up empty.
 */
package com.galnovio.wonderfie.source.scene;

import android.widget.Toast;

import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

final class SceneListLoadCallback
        implements ResultCallback {
    final SceneListFragment fragment;
    SceneListLoadCallback(SceneListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Result result) {
        if (fragment.refreshLayout == null || fragment.gridView == null) {
            return;
        }
        if (result.isSuccess()) {
            Toast.makeText(fragment.getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }
        fragment.refreshLayout.setRefreshing(false);
        if(fragment.scenes == null) {
            fragment.scenes = new ArrayList<>();
        } else {
            fragment.scenes.clear();
        }
        // This is an unchecked cast; the elements must be Scene objects because the adapter casts
        // each one.
        List<TemplateObject> temp = (List<TemplateObject>) result.getData();
        if (temp != null) {
            fragment.scenes.addAll(temp);
        }
        if (fragment.adapter == null) {
            fragment.adapter = new SceneGridAdapter(fragment.getActivity(), fragment.scenes, fragment.listType);
            fragment.gridView.setAdapter(fragment.adapter);
        } else {
            fragment.adapter.notifyDataSetChanged();
        }
    }
}
