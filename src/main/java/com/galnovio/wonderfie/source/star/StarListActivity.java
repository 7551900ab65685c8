/*
 * Hosts a WebFragment that loads the star list URL from AppConfig and registers StarJs by class
 * name. Through that bridge, the page's gotoDetail calls reach StarDetailActivity.
 */
package com.galnovio.wonderfie.source.star;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.gui.WebFragment;
import com.galnovio.wonderfiesource.R;

public class StarListActivity extends BaseActivity {
	@Override
	protected final int getLayoutId() {
		return R.layout.activity_star_list;
	}

	@Override
	protected final void onAfterContent(Bundle savedInstanceState) {
		// The fragment is added only on a fresh start, because after recreation the
		// FragmentManager restores the "starlist" fragment itself and a second replace would
		// reload the page.
		if (null == savedInstanceState) {
			WebFragment webFragment = new WebFragment();
			Bundle bundle = new Bundle();
			bundle.putString("url", AppConfig.getInstance().getString("WonderfieSource", "starListUrl"));
			bundle.putString("jsInterface", "com.galnovio.wonderfie.source.star.StarJs");
			webFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, webFragment, "starlist").commit();
		}
	}

	@Override
	protected final String getPageName() {
		return getString(R.string.ga_star_list);
	}

	@Override
	protected final String getHeaderTitle() {
		return getString(R.string.wf_source_web_img);
	}
}
