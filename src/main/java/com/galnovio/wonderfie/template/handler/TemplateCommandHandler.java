/*
 * Answers two request modules. One returns cached templates of a requested operation and type; the
 * other returns downloaded templates of one type from DownloadedTemplateStore. Any other module
 * gets a null result.
 */
package com.galnovio.wonderfie.template.handler;

import android.app.Activity;
import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.template.data.DownloadedTemplateStore;
import com.galnovio.wonderfie.template.data.TemplateQuery;

public final class TemplateCommandHandler extends RequestRunner {

	public TemplateCommandHandler(Activity activity) {
		super(activity);
	}

	@Override
	public Result runRequest(int module, Request request) {
		Result result = null;
		switch (module) {
			// templates from the cache
			case 20141171: {
				result = new Result();
				// The request data must be a Bundle carrying "op" and "type"; the results are
				// always ordered by Scene.kSeq.
				Bundle bundle = (Bundle) request.getData();
				String operation = bundle.getString("op");
				int type = bundle.getInt("type");
				TemplateQuery tempQuery = new TemplateQuery(operation, Scene.plugin, type);
				boolean bool = tempQuery.removeFromActivity((BaseActivity) getActivity());
				// Success is set to the opposite of the cache check, and the template list is
				// attached whatever that check returns.
				result.setSuccess(!bool);
				result.setData(tempQuery.queryTemplates(Scene.kSeq));
			} break;
			// downloaded templates of one type
			case 20141181: {
				result = new Result();
				// The request data must be a boxed Integer holding the template type; the list can
				// contain nulls for rows that could not be parsed.
				int tempType = (Integer) request.getData();
				DownloadedTemplateStore downStore = new DownloadedTemplateStore();
				result.setData(downStore.queryByType(tempType));
			} break;
		}
		return result;
	}

}
