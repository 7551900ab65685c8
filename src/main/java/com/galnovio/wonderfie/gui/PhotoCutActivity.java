/*
 * Hosts a HistoryFragment under the tag "photocut", creating it only when there is no saved state
 * and finding it again after recreation. Each setup also removes orphaned GrabCut session folders
 * on a background thread. Back is offered to the fragment first, and the activity closes only when
 * the fragment returns true.
 */
package com.galnovio.wonderfie.gui;

import android.os.Bundle;

import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.wonderfiegraph.R;

public class PhotoCutActivity extends BaseActivity{
	private HistoryFragment photoFragment;

	@Override
	protected String getPageName() {
		return getString(R.string.ga_portrit);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_photocut;
	}
	@Override
	protected void onAfterContent(Bundle savedInstanceState) {
		if(savedInstanceState == null){
			photoFragment = new HistoryFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.photocut_container, photoFragment,"photocut").commit();
		
		}else{
			photoFragment = (HistoryFragment) getSupportFragmentManager().findFragmentByTag("photocut");
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				GrabCutSession.removeOrphanSessions(PhotoCutActivity.this);
			}
		}).start();
	}
	
	@Override
	public void onBackPressed(){
		if(photoFragment.handleBackPressed()){
			super.onBackPressed();
		}
		
	}
}
