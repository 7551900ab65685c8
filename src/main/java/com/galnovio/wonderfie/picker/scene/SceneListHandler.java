/*
 * Request runner that, for request code 2014101301, returns the scene list (provider scenes
 * followed by downloaded templates of type 1) and the index of the previously chosen scene. The
 * index is -1 without a previous scene, the first later position whose seq matches it, or 0 when
 * none matches; position 0 is never compared, since it is the default. For example, seq 7 at
 * position 3 gives 3. Any other code returns null.
 */
package com.galnovio.wonderfie.picker.scene;

import android.app.Activity;

import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.source.scene.SceneProvider;
import com.galnovio.wonderfie.template.data.DownloadedTemplateStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SceneListHandler extends RequestRunner {

	public SceneListHandler(Activity activity) {
		super(activity);
	}

	@Override
	public final Result runRequest(int what, Request request) {

		switch (what) {
		case 2014101301:
			Result result = null;
			{
				List<Object> scenes = SceneProvider.loadScenes();
				// Every element, including the downloaded templates, is cast to Scene when
				// searched.
				scenes.addAll(new DownloadedTemplateStore()
						.queryByType(1));
				// find scene
				int sceneIndex = -1;
				Scene lastScene = (Scene) request.getData();
				if (lastScene != null) {
					sceneIndex = 0;
					for (int i = 1; i < scenes.size(); i++) {
						Scene scene = (Scene) scenes.get(i);
						if (lastScene.getSeq() == scene.getSeq()) {
							sceneIndex = i;
							break;
						}
					}
				}

				Map<String, Object> values = new HashMap<String, Object>();
				values.put("list", scenes);
				values.put("index", sceneIndex);
				result = new Result(values);
			}

			return result;
		}
		return null;
	}
}
