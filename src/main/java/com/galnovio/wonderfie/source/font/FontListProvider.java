/*
 * Answers two request codes: one builds the font list, the other returns a fixed array of hex
 * color strings; any other code returns null. The font list holds the gallery entry first, then
 * remote fonts from the template query, then the asset fonts from FontUtils. FontListAdapter
 * positions follow this order.
 */
package com.galnovio.wonderfie.source.font;

import android.app.Activity;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.template.data.TemplateQuery;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

public final class FontListProvider extends RequestRunner {

	public FontListProvider(Activity activity) {
		super(activity);
	}

	@Override
	public Result runRequest(int requestCode, Request data) {
		Result result = null;

		switch (requestCode) {

            // 获取字体列表
            case 201504020: {
                result = new Result();
                List<TemplateObject> fontList = new ArrayList<>();

                // A type 1 font with no name or file. FontListAdapter renders it in the default
                // typeface, and it is the default selection at index 0.
                Font galleryFont = new Font();
                galleryFont.setType(1);
                fontList.add(galleryFont);

                // 远程字体列表
                TemplateQuery query = new TemplateQuery(Font.op, Font.plugin, 5);
                // When this returns false, the result is still marked successful but carries the
                // network error message, and the remote lookup below still runs.
                if (!query.removeFromActivity((BaseActivity) getActivity())) {
                    result.setSuccess(true);
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                }
                // A null result adds no remote entries.
                List<TemplateObject> remotes = query.queryTemplates(Font.kSeq);
                if (remotes != null) {
                    fontList.addAll(remotes);
                }

                // 本地字体
                List<TemplateObject> assetsFonts = FontUtils.listFontAssets();
                // listFontAssets returns an empty list, not null, when the asset listing throws
                // IOException, so this addAll needs no check.
                fontList.addAll(assetsFonts);

                result.setData(fontList);
                break;
            }

            case 201504021: {
                final String[] colors = {
                        "#6B8E23", "#808080", "#EE82EE", "#4682B4", "#800080", "#CC0000", "#FF8282", "#8080FF",
                        "#FFA500", "#FFFF00", "#008000", "#FFC0CB", "#FFFF93", "#A52A2A", "#800000", "#000000",
                        "#8080C0", "#FFFFFF", "#4169E1", "#FA8072", "#2E8B57", "#A0522D", "#6A5ACD", "#4682B4",
                        "#C0C0C0", "#D8BFD8", "#40E0D0",
                };
                result = new Result(colors);
                break;
            }

		}

		return result;
	}

}
