package com.galnovio.wonderfie.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.graphlibray.effect.EffectList;
import com.galnovio.graphlibray.effect.EffectProcessor;
import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.graphlibray.view.beauty.BeautyView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.photo.BitmapSaver;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfiegraph.R;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The photo editor: the colour filters (a strip of the filters EffectList offers, each rendered
 * by the native filters) and the beauty tools (eye enlarging, acne removal and slimming on a
 * BeautyView, with undo and redo). Extras: "filepath", the photo; "fromCamera", true when the
 * photo was just taken, so the saved one is shown in the preview afterwards; else the saved path
 * goes back to the caller as "filepath", with the caller's own extras.
 */
public class EditActivity extends BaseActivity implements View.OnClickListener {

	private ImageView previewImage;
	private FrameLayout beautyContainer;
	private LinearLayout filterList;
	private BeautyView beautyView;
	private EffectProcessor effectProcessor;
	private Bitmap sourceBitmap;
	/** The photo with the chosen filter; the beauty tools start from it. */
	private Bitmap filteredBitmap;
	private GrabCutSession beautyHistory;
	private boolean fromCamera;
	private View currentTool;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_edit;
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_graph_edit);
	}

	@Override
	protected void setupTitleBar() {
	}

	@Override
	protected void onAfterContent(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		String path = extras == null ? null : extras.getString("filepath");
		// This is false when there are no extras at all.
		fromCamera = extras != null && extras.getBoolean("fromCamera", false);

		previewImage = (ImageView) findViewById(R.id.preview_image);
		beautyContainer = (FrameLayout) findViewById(R.id.beauty_container);
		filterList = (LinearLayout) findViewById(R.id.filter_list);
		// Every tool, undo/redo and title button goes to onClick.
		for (int id : new int[] {R.id.tool_filter, R.id.tool_enlarge, R.id.tool_acne, R.id.tool_slim,
				R.id.undo_button, R.id.redo_button, R.id.title_save, R.id.title_cancel}) {
			findViewById(id).setOnClickListener(this);
		}

		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			Toast.makeText(this, R.string.wf_basic_file_not_exist, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Loaded at most at screen size. The result is null when it cannot be decoded.
		sourceBitmap = new ImageHelper(Bitmap.Config.ARGB_8888).loadBitmap(path,
				new ImageSize(SystemUtils.getScreenWidth(this), SystemUtils.getScreenHeight(this)));
		if (sourceBitmap == null) {
			Toast.makeText(this, R.string.wf_basic_file_not_exist, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// This starts as the same object as sourceBitmap. applyFilter relies on that identity so
		// it never recycles the source.
		filteredBitmap = sourceBitmap;
		previewImage.setImageBitmap(filteredBitmap);
		effectProcessor = new EffectProcessor();
		effectProcessor.setSource(sourceBitmap);
		// A per-session folder under the cache, named by the current time. It is removed when the
		// activity finishes.
		beautyHistory = new GrabCutSession(getCacheDir() + "/beauty/" + System.currentTimeMillis() + "/");

		List<EffectList.FilterType> filters = EffectList.getAll();
		int padding = CommonUtils.dpToPx(this, 10);
		for (final EffectList.FilterType filter : filters) {
			TextView item = new TextView(this);
			// The label is the enum constant's name.
			item.setText(filter.name());
			item.setTextColor(0xffffffff);
			item.setTag(filter);
			item.setPadding(padding, padding, padding, padding);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					applyFilter(filter);
				}
			});
			filterList.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// The editor opens on the filter strip.
		showTool(findViewById(R.id.tool_filter));
	}

	/** Renders the photo with the filter (Original: the photo itself). */
	private void applyFilter(EffectList.FilterType filter) {
		trackEvent(R.string.ga_graph_edit, filter.name());
		// Filters are rendered by ordinal, so reordering FilterType changes which native filter
		// each entry draws.
		Bitmap rendered = filter == EffectList.FilterType.Original ? sourceBitmap
				: effectProcessor.render(filter.ordinal());
		// Recycles the previous rendering, but never the source, and never the bitmap that was
		// just handed back.
		if (filteredBitmap != sourceBitmap && filteredBitmap != rendered) {
			filteredBitmap.recycle();
		}
		filteredBitmap = rendered;
		previewImage.setImageBitmap(filteredBitmap);
	}

	/**
	 * The filter strip, or a beauty tool: a new BeautyView in that mode on the current picture
	 * (its tool is made at its first drawing, so the mode is set before it is shown).
	 */
	private void showTool(View tool) {
		currentTool = tool;
		int id = tool.getId();
		if (id == R.id.tool_filter) {
			if (beautyView != null) {
				takeBeautyResult();
			}
			filterList.setVisibility(View.VISIBLE);
			previewImage.setVisibility(View.VISIBLE);
			beautyContainer.setVisibility(View.GONE);
			return;
		}
		if (beautyView != null) {
			takeBeautyResult();
		}
		// Any tool id other than enlarge or acne means slimming.
		int mode = id == R.id.tool_enlarge ? BeautyView.MODE_ENLARGER
				: id == R.id.tool_acne ? BeautyView.MODE_ACNE : BeautyView.MODE_SLIMMING;
		// Only one BeautyView exists at a time. It always starts from the current picture.
		beautyContainer.removeAllViews();
		beautyView = new BeautyView(this);
		beautyView.setMode(mode);
		beautyView.setBrushRadius(CommonUtils.dpToPx(this, 30));
		beautyView.setSourceBitmap(filteredBitmap);
		// All tools share one history, which takeBeautyResult clears, so undo never reaches into a
		// previous tool's steps.
		beautyView.setHistory(beautyHistory);
		beautyContainer.addView(beautyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		filterList.setVisibility(View.GONE);
		previewImage.setVisibility(View.GONE);
		beautyContainer.setVisibility(View.VISIBLE);
	}

	/** The beauty tool's picture becomes the current one, and its steps start again from it. */
	private void takeBeautyResult() {
		Bitmap result = beautyView.getCurrentBitmap();
		// A null or unchanged result keeps the current picture.
		if (result != null && result != filteredBitmap) {
			filteredBitmap = result;
			// The beauty result becomes the filter source and the original. Later filters then
			// draw on top of it, and Original returns to it.
			effectProcessor.setSource(filteredBitmap);
			sourceBitmap = filteredBitmap;
		}
		beautyHistory.clearDirectory();
		beautyHistory.setCurrentIndex(0);
		previewImage.setImageBitmap(filteredBitmap);
		beautyContainer.removeAllViews();
		beautyView = null;
	}

	/** The picture as it is now. */
	final Bitmap getCurrentBitmap() {
		return beautyView != null ? beautyView.getCurrentBitmap() : filteredBitmap;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tool_filter || id == R.id.tool_enlarge || id == R.id.tool_acne || id == R.id.tool_slim) {
			// Tapping the tool already open does nothing, so its work is not folded in and
			// restarted.
			if (v != currentTool) {
				showTool(v);
			}
		} else if (id == R.id.undo_button) {
			// Undo and redo act only while a beauty tool is open.
			if (beautyView != null) {
				beautyView.undo();
			}
		} else if (id == R.id.redo_button) {
			if (beautyView != null) {
				beautyView.redo();
			}
		} else if (id == R.id.title_save) {
			save();
		} else if (id == R.id.title_cancel) {
			onBackPressed();
		}
	}

	/** Saves the picture as a new JPEG in the photo folder. */
	private void save() {
		// Takes the open beauty tool's picture, if there is one.
		Bitmap bitmap = getCurrentBitmap();
		String path = FileUtils.getImageDir() + "IMG_" + System.currentTimeMillis() + "_edit.jpg";
		try {
			BitmapUtils.saveAsJpeg(bitmap, path, 95);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.wf_basic_file_not_exist, Toast.LENGTH_LONG).show();
			return;
		}
		CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[] {path}, true);
		BitmapSaver.notifyChanged();
		trackEvent(R.string.ga_save);
		Bundle bundle = new Bundle();
		bundle.putString("filepath", path);
		if (fromCamera) {
			// The preview gets the saved path together with ChooseUse.
			bundle.putBoolean("ChooseUse", true);
			ActivityRequest request = new ActivityRequest();
			request.setBundle(bundle);
			request.finish();
			launchActivityByName(request, "com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity");
		} else {
			// The caller's extras come first, so the saved "filepath" replaces the incoming one.
			setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtras(bundle));
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only when finishing. A recreation keeps the history folder.
		if (beautyHistory != null && isFinishing()) {
			beautyHistory.clearDirectory();
		}
	}
}
