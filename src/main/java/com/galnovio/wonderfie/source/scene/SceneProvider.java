/*
 * Builds the list of built-in scenes from bundled data: a blank default scene first, then one
 * scene per entry of the JSON array in the "scene" asset. Each entry names drawables for its
 * thumbnail, background and optional front image. These names are looked up as resource ids and
 * stored in type 1 scenes. A JSON error stops the loop and keeps the scenes built so far.
 */
package com.galnovio.wonderfie.source.scene;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SceneProvider {

    public static List<Object> loadScenes() {
        List<Object> scenes = new ArrayList<>();
        // default blank scene
        scenes.add(defaultScene());

        String stylesString = AssetReader.readAsset("scene");
        try {
            JSONArray stylesArray = new JSONArray(stylesString);
            for(int i = 0; i < stylesArray.length(); i++) {
                JSONObject styleObject = stylesArray.getJSONObject(i);
                int thumbResId =WFApp.getInstance().getResId("drawable", styleObject.getString("thumb"));
                int normalResId =WFApp.getInstance().getResId("drawable", styleObject.getString("img_bg"));
                String frontName = styleObject.getString("img_front");
                // -1 marks a missing front image. createScene then leaves imgFront at its Integer
                // 0 default, which Scene.getFrontBitmap reads as no image.
                int frontResId = -1;
                if (!TextUtils.isEmpty(frontName)) {
                    frontResId =WFApp.getInstance().getResId("drawable", frontName);
                }

                Scene scene = createScene(thumbResId, normalResId, frontResId);
                scenes.add(scene);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return scenes;
    }

    private static Scene createScene(int imgThumb, int imgBg, int imgFront) {
        Scene scene = new Scene();
        // The id is negated, so a background id of 5 gives seq -5. Two scenes with the same
        // background share a seq.
        scene.setSeq(-imgBg); // seq derived from the background drawable id
        scene.setThumb(imgThumb);
        scene.setImg_bg(imgBg);
        if (imgFront > 0) {
            scene.setImg_front(imgFront);
        }
        // Type 1 tells Scene that the three images are resource ids, both for loading and for
        // parceling.
        scene.setType(1);
        return scene;
    }

    public static Scene defaultScene() {
        // The blank scene has no front image, so its front bitmap is null.
        return createScene(R.drawable.blank_1_s, R.drawable.blank_1, -1);
    }
}
