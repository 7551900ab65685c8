/*
 * Shows a pull-to-refresh grid of scenes, fetched through a TemplateCommandHandler for the
 * operation name and list type set before the fragment is attached. When the activity is created
 * it posts a first load that shows the spinner. A pull clears the TemplateQuery cache for the same
 * op and type, then loads again. Both paths deliver results to SceneListLoadCallback, which reads
 * and writes this fragment's package-private refreshLayout, gridView, scenes and adapter fields.
 * op and type are saved in the instance state so that a recreated fragment queries the same list.
 */
package com.galnovio.wonderfie.source.scene;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;

import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.template.data.TemplateQuery;
import com.galnovio.wonderfie.template.download.TemplateCacheManager;
import com.galnovio.wonderfie.template.handler.TemplateCommandHandler;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfiesource.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

public final class SceneListFragment extends BaseFragment {
    /**
     * Set to null in onDestroy. The load callback checks this field and gridView to drop results
     * that arrive after destruction.
     */
    CustomGridRefreshLayout refreshLayout;
    GridViewWithHeaderAndFooter gridView;
    int listType;
    private String opName;
    SceneGridAdapter adapter;
    private RequestRunner dataLoader;
    List<TemplateObject> scenes;

    @Override
    protected int getBodyLayoutId() {
        return R.layout.fragment_scene_list;
    }

    public void setOp(String opName) {
        this.opName = opName;
    }

    /**
     * SceneShopActivity calls this to pick list type 1; otherwise listType keeps its default of 0.
     */
    public void setDefaultType() {
        this.listType = 1;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation the setters are not called again, so op and type come back from the saved
        // state.
        if (savedInstanceState != null) {
            opName = savedInstanceState.getString("op");
            listType = savedInstanceState.getInt("type");
        }
        refreshLayout = (CustomGridRefreshLayout) getView().findViewById(R.id.refresh_layout);
        gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.grid_view);
        refreshLayout.setLoadMoreEnabled(false);
        refreshLayout.setGridView(gridView);
        refreshLayout.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                notifyActivity(R.string.ga_pulltorefresh);
                // The cache is cleared first so the request fetches fresh data rather than the
                // cached list.
                new TemplateQuery(opName, Scene.plugin, listType).clearCache();

                Bundle bundle = new Bundle();
                bundle.putString("op", opName);
                bundle.putInt("type", listType);
                Request request = new Request(bundle);
                request.setBackground(true);
                // The handler is created lazily and then reused by both the pull refresh and the
                // first load.
                if (dataLoader == null) {
                    dataLoader = new TemplateCommandHandler(getActivity());
                }

                // Uses the same request code and callback type as the first load, so both refill
                // the grid the same way.
                dataLoader.startRequest(20141171, request, new SceneListLoadCallback(SceneListFragment.this));
            }
        });

        // Posted so it runs once the layout is attached, letting setRefreshing show the spinner
        // during the first load.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);

                Bundle bundle = new Bundle();
                bundle.putString("op", opName);
                bundle.putInt("type", listType);
                Request request = new Request(bundle);
                request.setBackground(true);
                if (dataLoader == null) {
                    dataLoader = new TemplateCommandHandler(getActivity());
                }
                dataLoader.startRequest(20141171, request, new SceneListLoadCallback(SceneListFragment.this));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        refreshLayout = null;
        gridView = null;
        scenes = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses template downloads while the fragment is not in the foreground.
        TemplateCacheManager.getInstance().pause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("op", opName);
        outState.putInt("type", listType);
    }
}
