/*
 * Lets the user pick a photo from a PhotoListFragment. It then either opens the screen named by
 * the "TargetActivity" extra or returns the path to the caller as a result, forwarding the
 * incoming extras with "filepath" added in both cases. The fragment's login callbacks hide or show
 * the toolbar, and Back first closes the fragment's title bar if it is active.
 */
package com.galnovio.wonderfie.photo.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.util.MessageHandler;

/**
 * 选择照片后启动目标界面，或将照片路径作为结果返回。
 */
public class PhotoSelectActivity extends BaseActivity{
	private String targetActivity;
	private PhotoListFragment photoFragment;


	@Override
	protected final int getLayoutId(){
		return R.layout.activity_photo_select;
	}


	@Override
	protected final void onAfterContent(Bundle savedInstanceState){

		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null && bundle.containsKey("TargetActivity")){
			targetActivity = bundle.getString("TargetActivity");
		}

		// On first creation the fragment is added. After recreation the fragment manager restores
		// it under the "photoselect" tag, so it is looked up and its listeners are set again.
		if(savedInstanceState == null){
			this.photoFragment = new PhotoListFragment();
			this.photoFragment.setHasVideo(false);
			this.getSupportFragmentManager().beginTransaction().replace(R.id.photo_select_container, this.photoFragment, "photoselect").commit();
		}
		else{
			this.photoFragment = (PhotoListFragment) this.getSupportFragmentManager().findFragmentByTag("photoselect");
		}

		// With no target screen, the fragment runs in close mode.
		if(TextUtils.isEmpty(targetActivity)){
			this.photoFragment.enableCloseMode();
		}
		this.photoFragment.setPickListener(new PhotoListFragment.OnImagePickListener(){

			@Override
			public void onImagePicked(Bitmap bitmap, String filePath){
				// Starts from the caller's extras so they all pass on along with "filepath".
				Bundle bundle = PhotoSelectActivity.this.getIntent().getExtras();
				if(bundle == null){
					bundle = new Bundle();
				}
				bundle.putString("filepath", filePath);
				if(!TextUtils.isEmpty(targetActivity)){
					ActivityRequest request = new ActivityRequest();
					request.setBundle(bundle);
					PhotoSelectActivity.this.launchActivityByName(request, targetActivity);
				}
				else{
					// Result mode returns RESULT_OK with the extras, including "filepath", then
					// finishes.
					Intent intent = new Intent();
					intent.putExtras(bundle);
					PhotoSelectActivity.this.setResult(RESULT_OK, intent);
					PhotoSelectActivity.this.finish();
				}
			}
		});

		// The first handler hides the toolbar and the second shows it.
		this.photoFragment.setLoginCallbacks(new MessageHandler(){

			@Override
			public void handleMessage(Message message){
				PhotoSelectActivity.this.findViewById(R.id.photo_select_toolbar).setVisibility(View.GONE);
			}
		}, new MessageHandler(){

			@Override
			public void handleMessage(Message message){
				PhotoSelectActivity.this.findViewById(R.id.photo_select_toolbar).setVisibility(View.VISIBLE);
			}
		});
	}


	@Override
	protected final String getPageName(){

		return getString(R.string.ga_photo_select);
	}


	@Override
	public void onBackPressed(){
		// Back first closes an active fragment title bar; only a second press leaves the screen.
		if(this.photoFragment != null && this.photoFragment.isTitleBarActive()){
			this.photoFragment.hideTitleBar();
		}
		else{
			super.onBackPressed();
		}
	}


	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(this.isFinishing()){
			this.photoFragment = null;
			this.targetActivity = null;
		}
	}
}
