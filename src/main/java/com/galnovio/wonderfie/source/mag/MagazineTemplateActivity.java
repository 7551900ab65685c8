/*
 * Shows magazine templates in one grid that switches among three tabs (0 local, 1 shop, 2
 * downloaded). Each tab is loaded in the background through MagazineRequestHandler with its own
 * request code. Each result replaces the shared magazines list and installs the adapter that
 * matches the tab. Only tab 2 gets a SelectableMagazineAdapter, and the delete button reads its
 * checked items from it. A tap in tab 0 opens the photo-picking screen for that magazine, and a
 * refresh broadcast reloads the tab on show.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The magazine template catalogue, in three tabs: the magazines at hand (bundled and downloaded;
 * a tap picks photos for one), the shop (the server's list, each with its download or use button)
 * and the downloaded ones, which can be checked and deleted.
 */
public final class MagazineTemplateActivity extends BaseActivity implements View.OnClickListener {
    private static final String ACTION_REFRESH = "com.galnovio.wonderfie.action.mag.temp.refresh";

    private GridView gridView;
    private View deleteButton;
    private TextView emptyView;
    private final List<TemplateObject> magazines = new ArrayList<TemplateObject>();
    private ImageHelper imageLoader;
    private SelectableMagazineAdapter selectableAdapter;
    /**
     * Index of the tab on show, 0 to 2; load callbacks compare it with the tab they were started
     * for.
     */
    private int tab;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_template_magazine);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_magazine_template;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_source_magazine);
    }

    @Override
    protected void registerActions(IntentFilter filter) {
        addAction(ACTION_REFRESH, filter);
    }

    @Override
    protected void onBroadcast(Context context, Intent intent) {
        // A refresh reloads the local and downloaded tabs but leaves the shop tab as it is.
        if (ACTION_REFRESH.equals(intent.getAction()) && tab != 1) {
            showTab(tab);
        }
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        imageLoader = new ImageHelper();
        gridView = (GridView) findViewById(R.id.grid_view);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        deleteButton = findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);
        findViewById(R.id.tab_local).setOnClickListener(this);
        findViewById(R.id.tab_shop).setOnClickListener(this);
        findViewById(R.id.tab_downloaded).setOnClickListener(this);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the local tab opens a magazine on a grid tap; taps in the other tabs do
                // nothing here.
                if (tab == 0) {
                    // Starts from the extras this screen was opened with, or an empty bundle, so
                    // what the caller passed goes on to the next screen together with the tapped
                    // magazine under magTemp.
                    Bundle bundle = getIntent().getExtras();
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    bundle.putParcelable("magTemp", magazines.get(position));
                    ActivityRequest request = new ActivityRequest();
                    request.setBundle(bundle);
                    launchActivityByName(request, "com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity");
                }
            }
        });
        showTab(0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tab_local) {
            showTab(0);
        } else if (id == R.id.tab_shop) {
            showTab(1);
        } else if (id == R.id.tab_downloaded) {
            showTab(2);
        } else if (id == R.id.btn_delete && selectableAdapter != null) {
            List<TemplateObject> checked = selectableAdapter.getCheckedItems();
            if (checked == null || checked.isEmpty()) {
                return;
            }
            // The copy keeps the list handed to the request apart from the adapter's checks, which
            // are cleared right after; the result then refills the grid of tab 2.
            load(2015052302, new ArrayList<TemplateObject>(checked));
            selectableAdapter.clearCheckedItems();
        }
    }

    private void showTab(int tab) {
        this.tab = tab;
        findViewById(R.id.tab_local).setSelected(tab == 0);
        findViewById(R.id.tab_shop).setSelected(tab == 1);
        findViewById(R.id.tab_downloaded).setSelected(tab == 2);
        deleteButton.setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
        // One request code per tab; a plain listing passes no data.
        load(tab == 0 ? 2015052101 : tab == 1 ? 2015052102 : 2015052301, null);
    }

    private void load(final int code, Object data) {
        // Remembers which tab asked, so a result that arrives after the user switched tabs is
        // dropped. For example, tapping shop and then local before the shop list returns leaves
        // shownTab 1 against tab 0.
        final int shownTab = tab;
        Request request = new Request(data);
        request.setBackground(true);
        request.setShowProgress(true);
        new MagazineRequestHandler(this).startRequest(code, request, new ResultCallback() {
            @Override
            public void onResult(Result result) {
                if (isFinishing() || shownTab != tab) {
                    return;
                }
                if (result.isSuccess()) {
                    Toast.makeText(MagazineTemplateActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
                magazines.clear();
                if (result.getData() != null) {
                    magazines.addAll((List<TemplateObject>) result.getData());
                }
                // Left null for tabs 0 and 1, so a delete click, which needs a non-null adapter,
                // does nothing outside tab 2.
                selectableAdapter = null;
                if (tab == 0) {
                    gridView.setAdapter(new MagazineAdapter2(MagazineTemplateActivity.this, magazines, imageLoader));
                } else if (tab == 1) {
                    gridView.setAdapter(new MagazineDownloadAdapter(MagazineTemplateActivity.this, magazines, imageLoader));
                } else {
                    selectableAdapter = new SelectableMagazineAdapter(MagazineTemplateActivity.this, magazines);
                    gridView.setAdapter(selectableAdapter);
                }
                // Missing or empty result data shows the empty text.
                emptyView.setVisibility(magazines.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }
}
