/*
 * Shows one star entry handed over as a JSON string in the "stardetail" extra, which StarJs puts
 * there when a web page calls gotoDetail. onAfterContent parses it once, sets the title, starts
 * loading the large image and keeps the origin and png URLs in fields for later. A click on the
 * origin view opens originUrl, and the "use" menu action downloads pngUrl into the portrait
 * directory before opening the photo preview. Every image callback checks isFinishing first, and
 * onDestroy cancels the loader's pending work.
 */
package com.galnovio.wonderfie.source.star;

import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.photo.BitmapSaver;
import com.galnovio.wonderfie.runtime.ActivityStack;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DialogUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiesource.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StarDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Both URLs default to an empty string when their JSON key is absent; they are read later by
	 * onClick and onOptionsItemSelected.
	 */
	private String pngUrl, originUrl;
	/**
	 * Created in onAfterContent and reused by the "use" action, so that action does nothing while
	 * this is still null.
	 */
	private ImageHelper imageLoader;

	@Override
	protected final int getLayoutId() {
		return R.layout.activity_star_detail;
	}

	@Override
	protected final String getPageName() {
		return getString(R.string.ga_star_detail);
	}

	@Override
	protected final void onAfterContent(Bundle savedInstanceState) {
		// The string is expected to be a JSON object with the keys star_name, img-origin, img-l
		// and png; a parse failure is only printed, which leaves the screen untitled and
		// imageless.
		final String stardetail = getIntent().getExtras().getString("stardetail");
		try {
			Log.verbose(getClass(), stardetail);
			JSONObject data = new JSONObject(stardetail);
			String name = CommonUtils.optString(data, "star_name", "");
			getTitleView().setText(name);
			originUrl = CommonUtils.optString(data, "img-origin", "");
			findViewById(R.id.view_origin).setOnClickListener(this);
			ImageView imageView = (ImageView) findViewById(R.id.star_image);
			String imgL = CommonUtils.optString(data, "img-l", "");
			imageLoader = new ImageHelper(FileUtils.getStarTempDir());
			// The first handler runs when the image loads and the second when it fails; both hide
			// the spinner, and only the failure path also shows the network error toast.
			imageLoader.displayWithCallbacks(imgL, imageView, new MessageHandler() {
				@Override
				public void handleMessage(Message msg) {
					// Loads can finish after the user has left, and touching views of a finishing
					// activity is skipped.
					if (isFinishing()) {
						return;
					}
					findViewById(R.id.loading).setVisibility(View.GONE);
				}
			}, new MessageHandler() {
				@Override
				public void handleMessage(Message msg) {
					if (isFinishing()) {
						return;
					}
					findViewById(R.id.loading).setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
				}
			});
			pngUrl = CommonUtils.optString(data, "png", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_origin) {
			trackEvent(R.string.ga_star_view_orig, originUrl);
			DialogUtils.openUrl(this, originUrl);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.star_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != imageLoader) {
			// Stops queued loads so their handlers are not delivered for a destroyed screen.
			imageLoader.cancelPending();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_use) {
			WFApp.getInstance().showProgressDialog(this, "", true);
			// Naming the file after the MD5 hex of the URL gives one stable file per URL, so
			// downloading the same star twice writes to the same path.
			final String filePath = FileUtils.getPortraitDir() + CommonUtils.md5Hex(pngUrl.getBytes()) + ".png";
			if (null != imageLoader) {
				// On success the preview is opened with the saved path, the activity stack is
				// unwound by finishUntil with StarListActivity, and the media store, BitmapSaver
				// and history screen are told about the new file. On failure only the dialog is
				// dismissed and a toast is shown.
				imageLoader.downloadImageToPath(pngUrl, filePath, new MessageHandler() {
					@Override
					public void handleMessage(Message msg) {
						if (isFinishing()) {
							return;
						}
						WFApp.getInstance().dismissProgressDialog();
						Bundle bundle = new Bundle();
						bundle.putString("filepath", filePath);
						bundle.putBoolean("ChooseUse", true);
						bundle.putBoolean("history", true);

						ActivityRequest request = new ActivityRequest();
						request.setBundle(bundle);
						launchActivityByName(request, "com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity");
						ActivityStack.getInstance().finishUntil(StarListActivity.class);
						CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[] { filePath }, true);
						BitmapSaver.notifyChanged();
						WFApp.getInstance().broadcast("com.galnovio.wonderfie.action.history.refresh", (Bundle) null);
						trackEvent(R.string.ga_star_portrait, pngUrl);
					}
				}, new MessageHandler() {
					@Override
					public void handleMessage(Message msg) {
						if (isFinishing()) {
							return;
						}
						WFApp.getInstance().dismissProgressDialog();
						Toast.makeText(getApplicationContext(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
