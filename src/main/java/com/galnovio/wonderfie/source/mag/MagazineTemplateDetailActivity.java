/*
 * Shows one magazine, read from the magTemp extra, as a title, a bottom bar and a grid of its
 * pages. The bar is the single row view of a MagazineDownloadAdapter built over a one-item list,
 * so it acts like that magazine's row in the shop list. The pages come from a background
 * MagazineRequestHandler request that carries the magazine as its data.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Bundle;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One magazine's preview: its pages in a grid, with the same download or use button as in the
 * shop's list.
 */
public final class MagazineTemplateDetailActivity extends BaseActivity {
    private Magazine magazine;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_template_magazine);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_magazine_detail;
    }

    @Override
    protected String getTitleText() {
        // Reads the extra here as well, so the title does not rely on onAfterContent having set
        // the field; without the extra the title is empty.
        magazine = getIntent().getParcelableExtra("magTemp");
        return magazine != null ? magazine.getName() : "";
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        magazine = getIntent().getParcelableExtra("magTemp");
        ((TextView) findViewById(R.id.tv_title)).setText(magazine.getName());
        final GridView gridView = (GridView) findViewById(R.id.grid_view);
        // the bottom bar is one row of the download adapter, bound to this magazine
        List<TemplateObject> one = new ArrayList<TemplateObject>();
        one.add(magazine);
        // getView(0, null, null) below builds this row with no recycled view and no parent, and
        // addView then places it in layout_download.
        MagazineDownloadAdapter buttonAdapter = new MagazineDownloadAdapter(this, one, null);
        ((android.view.ViewGroup) findViewById(R.id.layout_download)).addView(
                buttonAdapter.getView(0, null, null));
        Request request = new Request(magazine);
        request.setBackground(true);
        request.setShowProgress(true);
        new MagazineRequestHandler(this).startRequest(2015052201, request, new ResultCallback() {
            @Override
            public void onResult(Result result) {
                // A result that arrives after the screen started finishing is ignored.
                if (isFinishing()) {
                    return;
                }
                if (result.isSuccess()) {
                    Toast.makeText(MagazineTemplateDetailActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The data map holds either a MagazineInfo under detail, whose items fill the
                // grid, or the page list itself under detailList; a missing detail falls back to
                // detailList.
                Map<String, Object> data = (Map<String, Object>) result.getData();
                MagazineInfo info = (MagazineInfo) data.get("detail");
                List<MagDetailItem> items = info != null ? info.items : (List<MagDetailItem>) data.get("detailList");
                gridView.setAdapter(new MagazineAdapter(MagazineTemplateDetailActivity.this, items));
            }
        });
    }
}
