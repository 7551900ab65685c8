/*
 * Hosts the scene shop screen by supplying its layout, title and page name. On a fresh start it
 * places a SceneListFragment, set to the scene list operation and list type 1, in the fragment
 * container. After recreation the fragment manager restores the existing fragment, which restores
 * its own op and type, so no second fragment is added.
 */
package com.galnovio.wonderfie.source.scene;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiesource.R;

public class SceneShopActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scene_shop;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_source_scene);
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_template_scene);
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            SceneListFragment fragment = new SceneListFragment();
            fragment.setOp(Scene.op);
            fragment.setDefaultType();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment).commit();
        }
    }
}
