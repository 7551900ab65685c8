/*
 * Shows one photo with tools to edit, cut out, lay out, delete and share it. onAfterContent takes
 * the photo path from an ACTION_SEND image share or from the "filepath" extra, then displays it.
 * It also picks the tool bar from the "ChooseUse" and "history" extras. Under the "PicBot" gallery
 * UI, a custom action bar and a bubble grid of share targets replace the default title bar and
 * share dialog. In that UI the share button builds shareIntent and toggles the bubble, and the
 * grid items send that intent on. The editor launchers start other screens by class name, passing
 * the path from loginWithFacebook in a bundle.
 */
package com.galnovio.wonderfie.photo.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.dialog.OpenAppDialog;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.share.ShareHelper;
import com.galnovio.wonderfie.member.social.share.FacebookSession;
import com.galnovio.wonderfie.member.social.share.ShareTask;
import com.galnovio.wonderfie.photo.adapter.ShareAdapter;
import com.galnovio.wonderfie.runtime.ActivityStack;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.BackgroundLauncher;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.view.BubbleLinearLayout;

import java.io.File;

public class PhotoPreviewActivity extends MemberLoginBaseActivity implements View.OnClickListener{

	/**
	 * Read once when the class is initialized, then compared with "PicBot" throughout to choose
	 * between the bubble share grid with custom action bar and the default title bar with share
	 * dialog.
	 */
	private static final String galleryUi = AppConfig.getInstance().getString("GalleryUi", "ui");

	/**
	 * Set only from the "history" extra when "ChooseUse" is true; it swaps in the history tool bar
	 * and gates the options menu.
	 */
	private boolean fromHistory = false;

	/**
	 * Looked up only in setupShareGrid, so it stays null outside the "PicBot" UI; hideShareMenu
	 * checks for that.
	 */
	protected BubbleLinearLayout bubbleLayout;
	/**
	 * Holds the share button rather than the preview; shareImage anchors the bubble to it.
	 */
	protected ImageView imageView;
	/**
	 * Built by shareImage under "PicBot" and reused by the grid items and the "more" button, so it
	 * exists only after the share button has been tapped once.
	 */
	protected Intent shareIntent;
	/**
	 * filePath is the photo shown and acted on; originalPath is set only when the launching bundle
	 * has "originalpath", and is deleted together with filePath.
	 */
	String filePath, originalPath;
	/**
	 * Created in shareImage when member login is enabled, and kept so onActivityResult can forward
	 * results to it.
	 */
	private ShareHelper shareController;

	@Override
	protected int getLayoutId(){
		return R.layout.activity_photo_preview;
	}

	/**
	 * Keeps the state passed to onAfterContent so shareWithMember can build a FacebookSession from
	 * it.
	 */
	private Bundle savedState2;

	@Override
	protected final boolean shouldInitFacebook(){
		return true;
	}

	@Override
	protected void onAfterContent(Bundle savedInstanceState){
		savedState2 = savedInstanceState;
		// This local view is the preview image; the field of the same name is pointed at the share
		// button below.
		ImageView imageView = (ImageView) findViewById(R.id.iv_preview);

		findViewById(R.id.btn_change_background).setOnClickListener(this);
		findViewById(R.id.btn_portrait).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		this.imageView = (ImageView) findViewById(R.id.btn_share);
		this.imageView.setOnClickListener(this);
		findViewById(R.id.btn_filter).setOnClickListener(this);
		findViewById(R.id.btn_magazine).setOnClickListener(this);

		findViewById(R.id.btn_open_app).setOnClickListener(this);

		final Intent intent = this.getIntent();
		final Bundle bundle = this.getIntent().getExtras();
		final String action = intent.getAction();
		final String type = intent.getType();
		// A photo shared in from another app: the path is resolved from EXTRA_STREAM only for
		// "image/" types.
		if(Intent.ACTION_SEND.equals(action) && type != null){// 分享
			if(type.startsWith("image/")){
				Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if(imageUri != null){
					filePath = BitmapUtils.getPathFromUri(this, imageUri);
				}
			}
			if(!galleryUi.equals("PicBot")){
				setTitleText(getString(R.string.app_name));
			}

			// The open-app button is hidden on the share-in path only.
			findViewById(R.id.btn_open_app).setVisibility(View.GONE);
		}
		else{// 正常流程
			// Launched from inside the app: "filepath" is read directly, and "originalpath" only
			// if present.
			filePath = bundle.getString("filepath");
			if(bundle.containsKey("originalpath")){
				originalPath = bundle.getString("originalpath");
			}
		}
		new ImageHelper().display(filePath, imageView);

		// The history tools replace the default tools only when both "ChooseUse" and "history" are
		// true.
		if(bundle != null && bundle.containsKey("ChooseUse") && bundle.getBoolean("ChooseUse")){
			if(bundle.containsKey("history")){
				fromHistory = bundle.getBoolean("history");
			}
			if(fromHistory){
				findViewById(R.id.layout_history_tools).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_default_tools).setVisibility(View.GONE);
			}
		}

		// An explicit "Title" extra sets the title, except under "PicBot", where the custom action
		// bar is used instead.
		if(bundle != null && bundle.containsKey("Title") && !galleryUi.equals("PicBot")){
			this.setTitleText(bundle.getString("Title"));
		}

		if(galleryUi.equals("PicBot")){
			setupShareGrid();
		}
	}

	@Override
	protected String getPageName(){

		return getString(R.string.ga_photo_preview);
	}

	/**
	 * 设置社交分享切图下方滑动条列表
	 */
	protected final void setupShareGrid(){
		bubbleLayout = (BubbleLinearLayout) findViewById(R.id.share_bubble);
		GridView sharePlatform = (GridView) bubbleLayout.findViewById(R.id.share_grid);
		RelativeLayout drawView = (RelativeLayout) bubbleLayout.findViewById(R.id.share_more);

		sharePlatform.setAdapter(new ShareAdapter(this));
		// Each tap hides the bubble 1000 ms later. The grid position alone picks the target.
		sharePlatform.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id){
				bubbleLayout.postDelayed(new Runnable(){
					@Override
					public void run(){
						bubbleLayout.setVisibility(View.GONE);
					}
				}, 1000);
				// Position 0 authorizes a ShareTask, 4 shares through FacebookSession, and 1, 2, 3
				// and 5 send shareIntent to one app package; any other position does nothing.
				switch(position){
					case 0:
						final PhotoPreviewActivity activity = PhotoPreviewActivity.this;
						final ShareTask shareTask = new ShareTask();
						shareTask.authorize(PhotoPreviewActivity.this, new MessageHandler(){
							@Override
							public void handleMessage(Message message){
								// Progress is shown once authorization reports back. The share
								// then runs on a new thread, and both result handlers return to
								// the UI thread to hide progress and show a toast.
								WFApp.getInstance().showProgress(activity, "", false);
								new Thread(new Runnable(){
									@Override
									public void run(){
										shareTask.share("", loginWithFacebook(), new MessageHandler(){
											@Override
											public void handleMessage(Message message){
												final String text = WFApp.getInstance().getString(com.galnovio.wonderfiemember.R.string.wf_member_share_succeed);
												activity.runOnUiThread(new Runnable(){
													@Override
													public void run(){
														WFApp.getInstance().hideProgress();
														Toast.makeText(activity, text, Toast.LENGTH_LONG)
														.show();
													}
												});

											}
										}, new MessageHandler(){
											@Override
											public void handleMessage(Message message){
												final String text = WFApp.getInstance().getString(com.galnovio.wonderfiemember.R.string.wf_member_share_failed);
												activity.runOnUiThread(new Runnable(){
													@Override
													public void run(){
														WFApp.getInstance().hideProgress();
														Toast.makeText(activity, text, Toast.LENGTH_LONG)
														.show();
													}
												});
											}
										});
									}
								}).start();
							}
						});
						break;
					case 1:// Google Plus
						// Nothing happens when the package is not installed. setPackage changes
						// the shared shareIntent, which keeps that package until the next share
						// tap rebuilds it.
						if(SystemUtils.isPackageInstalled(PhotoPreviewActivity.this, "com.google.android.apps.plus")){
							shareIntent.setPackage("com.google.android.apps.plus");
							startActivity(shareIntent);
						}
						break;
					case 2:// Pinterest
						if(SystemUtils.isPackageInstalled(PhotoPreviewActivity.this, "com.pinterest")){
							shareIntent.setPackage("com.pinterest");
							startActivity(shareIntent);
						}
						break;
					case 3:// Instagram
						if(SystemUtils.isPackageInstalled(PhotoPreviewActivity.this, "com.instagram.android")){
							shareIntent.setPackage("com.instagram.android");
							startActivity(shareIntent);
						}
						break;
					case 4:
						shareWithMember(loginWithFacebook());
						break;
					case 5: // Whatsapp 
						if(SystemUtils.isPackageInstalled(PhotoPreviewActivity.this, "com.whatsapp")){
							shareIntent.setPackage("com.whatsapp");
							startActivity(shareIntent);
						}
						break;
					default:
						break;
				}
			}
		});

		// The "more" button is handled by onClick's share_more branch.
		drawView.setOnClickListener(this);
	}

	@Override
	protected final void setupTitleBar(){
		// Under "PicBot", the custom action bar's portrait and back views, both icon and text, are
		// routed to onClick; otherwise the base title bar is used.
		if(galleryUi.equals("PicBot")){
			LayoutInflater inflator = LayoutInflater.from(this);
			View customActionBarView = inflator.inflate(R.layout.actionbar_photo_preview, null);
			this.getActionBar().setCustomView(customActionBarView);
			// 让左侧向限制的部分，向右又延伸
			customActionBarView.getLayoutParams().width = SystemUtils.getScreenWidth(this);

			customActionBarView.findViewById(R.id.actionbar_portrait).setOnClickListener(this);
			customActionBarView.findViewById(R.id.actionbar_back).setOnClickListener(this);
			customActionBarView.findViewById(R.id.actionbar_portrait_text).setOnClickListener(this);
			customActionBarView.findViewById(R.id.actionbar_back_text).setOnClickListener(this);
		}
		else{
			super.setupTitleBar();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// shareController exists only after a member share dialog was opened; results reach it
		// after the base class has handled them.
		if(shareController != null){
			shareController.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v){
		// Disabled while the branch runs and re-enabled on the last line of this method.
		v.setClickable(false);
		int id = v.getId();

		// Any tap other than share closes the share bubble, leaving the toggling to shareImage.
		if(id != R.id.btn_share){
			hideShareMenu();
		}

		if(id == R.id.btn_portrait){ // 更换底板
			openGrabCut();
		}
		else if(id == R.id.btn_filter){ // 滤镜编辑
			openFilterEdit();
		}
		else if(id == R.id.btn_delete){ // 删除
			// Deletion asks for confirmation first. On OK it removes the file(s), broadcasts photo
			// and history refresh actions, leaves the screen and tracks the event.
			MessageDialog dialog = new MessageDialog(this);
			dialog.setMessageResId(R.string.wf_basic_delete_confirm);
			dialog.setNegativeButton(android.R.string.cancel, null);
			dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonCallback(){
				@Override
				public void onClick(){
					FileUtils.deleteMediaFile(filePath);
					// Only a photo opened with an "originalpath" has an original to remove.
					if(originalPath != null){
						FileUtils.deleteMediaFile(originalPath);
					}
					WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.photo.refresh", null);
					WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.history.refresh", null);
					onBackPressed();
					trackEvent(R.string.ga_delete);
				}
			});
			dialog.show();
		}
		else if(id == R.id.btn_change_background){ // 切图
			BackgroundLauncher.launchChangeBackground(this, filePath);
			trackEvent(R.string.ga_chbg);
		}
		else if(id == R.id.btn_share){ // 分享
			shareImage(loginWithFacebook());
		}
		else if(id == R.id.btn_magazine){ // 作品排版
			openMagazineEditor();
		}
		else if(id == R.id.btn_open_app){
			// When login is disabled a dialog is shown; otherwise the current activity is pushed
			// onto ActivityStack.
			if(MemberUtils.isLoginDisabled()){
				OpenAppDialog dialog = new OpenAppDialog(this);
				dialog.show();
			}
			else{
				ActivityStack.getInstance();
				ActivityStack.push(WFApp.getCurrentActivity());
			}
		}
		else if(id == R.id.actionbar_portrait || id == R.id.actionbar_portrait_text){
			openGrabCut();
		}
		else if(id == R.id.actionbar_back || id == R.id.actionbar_back_text){// 关闭界面
			onBackPressed();
		}
		else if(id == R.id.share_more){
			// The chooser opens only once shareIntent exists, that is, after the share button was
			// tapped under "PicBot".
			if(shareIntent != null){
				startActivity(Intent.createChooser(shareIntent, getString(R.string.wf_member_share)));

				hideShareMenu();
			}
		}

		v.setClickable(true);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		if(galleryUi.equals("PicBot")){
			return super.onCreateOptionsMenu(menu);
		}
		else{
			// Outside "PicBot", the photo_preview menu is added only for history photos that lie
			// outside the portrait directory or have a saved GrabCut session. Example: a history
			// photo under getPortraitDir with no saved session gets no menu.
			if(fromHistory){
				if(!filePath.startsWith(FileUtils.getPortraitDir())
						|| GrabCutSession.hasSavedSession(this, filePath)){
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.photo_preview, menu);
				}
			}
			return super.onCreateOptionsMenu(menu);
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// References are cleared only when the activity is finishing, not when it is destroyed for
		// recreation.
		if(isFinishing()){
			shareController = null;
			filePath = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == R.id.menu_portrait){
			openGrabCut();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 当前预览图片的路径
	 */
	protected String loginWithFacebook(){
		// Every editor launcher and share path in this class reads the photo through here. Because
		// it is protected, a subclass can supply a different path.
		return filePath;
	}

	protected String getShareScreenName(){
		// Passed to ShareHelper as the share source.
		return getString(R.string.ga_photo_preview);
	}

	protected final void shareImage(final String path){

		// Under "PicBot", a file-URI send intent is built and the bubble below the share button
		// toggles. Otherwise a plain chooser opens when login is disabled, or a ShareHelper dialog
		// is kept in shareController.
		if(galleryUi.equals("PicBot")){
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));

			bubbleLayout.setAnchorView(imageView);

			if(bubbleLayout.getVisibility() == View.VISIBLE){
				bubbleLayout.setVisibility(View.GONE);
			}
			else{
				bubbleLayout.setVisibility(View.VISIBLE);
			}
		}
		else{
			if(MemberUtils.isLoginDisabled()){
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
				startActivity(Intent.createChooser(intent, getString(R.string.wf_member_share)));
			}
			else{
				shareController = ShareHelper.createPhotoShare(this, path);
				shareController.setShareSource(getShareScreenName());
				shareController.setImagePath(path);
				shareController.showDialog();
			}
		}
	}

	protected final void shareWithMember(String imagePath){
		// The image is decoded into a Bitmap on the calling thread, the UI thread when reached
		// from the grid, and posted with a session built from the saved state.
		FacebookSession session = new FacebookSession(this, savedState2);
		ImageHelper imageHelper = new ImageHelper();
		Object dataSource = imagePath;
		Bitmap photo = imageHelper.loadBitmap(dataSource);
		session.sharePhoto(photo);
	}

	/**
	 * 显示编辑工具
	 */
	protected final void openMagazineEditor(){
		Bundle bundle = new Bundle();
		// The magazine template screen gets the path under "defPath", not "filepath".
		bundle.putString("defPath", loginWithFacebook());
		ActivityRequest request = new ActivityRequest();
		request.setBundle(bundle);
		launchActivityByName(request, "com.galnovio.wonderfie.source.mag.MagazineTemplateActivity");
		trackEvent(R.string.ga_make);
	}

	/**
	 * 打开抠图界面
	 */
	protected final void openGrabCut(){
		trackEvent(R.string.ga_portrit);
		String path = loginWithFacebook();

		Bundle bundle = new Bundle();
		// Uses the same "filepath" key as the filter editor, plus "UseFor" set to
		// "ChangeBackground".
		bundle.putString("UseFor", "ChangeBackground");
		bundle.putString("filepath", path);
		ActivityRequest request = new ActivityRequest();
		request.setBundle(bundle);
		launchActivityByName(request, "com.galnovio.wonderfie.gui.GrabCutActivity");
	}

	/**
	 * 打开滤镜界面
	 */
	protected final void openFilterEdit(){
		trackEvent(R.string.ga_filter);
		String path = loginWithFacebook();

		Bundle bundle = new Bundle();
		bundle.putString("filepath", path);
		ActivityRequest request = new ActivityRequest();
		request.setBundle(bundle);
		launchActivityByName(request, "com.galnovio.wonderfie.gui.EditActivity");
	}

	/**
	 * 隐藏分享菜单界面
	 */
	protected final void hideShareMenu(){
		// bubbleLayout is null unless setupShareGrid ran under "PicBot".
		if(bubbleLayout != null){
			if(bubbleLayout.getVisibility() == View.VISIBLE){
				bubbleLayout.setVisibility(View.GONE);
			}
		}
	}
}
