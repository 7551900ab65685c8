package com.galnovio.wonderfie.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.photo.BitmapSaver;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfiegraph.R;

import java.io.File;
import java.io.IOException;

/**
 * Puts a portrait cut-out (extra "filepath", a PNG with transparency) on a new background: a
 * colour from the swatches. The cut-out is a widget of a MultiTouchView, so one finger moves it
 * and two fingers scale and turn it. Save writes the picture, as the screen shows it without the
 * widget's frame, as a JPEG in the photo folder and returns its path as "filepath", with the
 * caller's own extras.
 */
public class ChangeBackgroundActiviy extends BaseActivity implements View.OnClickListener {

	/**
	 * Swatches in screen order. The first one is the starting background. Each has full alpha, so
	 * the saved JPEG background is opaque.
	 */
	private static final int[] BACKGROUNDS = {Color.WHITE, 0xFF2D9DFF, 0xFFFF2D9D, 0xFF3CB371, 0xFFFFC107,
			Color.BLACK};

	private MultiTouchView touchView;
	private PinchWidget portrait;
	private int background = BACKGROUNDS[0];

	@Override
	protected int getLayoutId() {
		return R.layout.activity_change_background;
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_graph_change_background);
	}

	/**
	 * Left empty. This layout has its own title_save and title_cancel buttons, wired below.
	 */
	@Override
	protected void setupTitleBar() {
	}

	@Override
	protected void onAfterContent(Bundle savedInstanceState) {
		touchView = (MultiTouchView) findViewById(R.id.bg_touch_view);
		findViewById(R.id.title_save).setOnClickListener(this);
		findViewById(R.id.title_cancel).setOnClickListener(this);
		LinearLayout swatches = (LinearLayout) findViewById(R.id.bg_swatches);
		// Swatches are 40dp squares with 6dp margins on every side.
		int size = CommonUtils.dpToPx(this, 40);
		int margin = CommonUtils.dpToPx(this, 6);
		for (final int colour : BACKGROUNDS) {
			View swatch = new View(this);
			swatch.setBackgroundColor(colour);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setBackgroundColour(colour);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(margin, margin, margin, margin);
			swatches.addView(swatch, params);
		}
		// The first colour is applied before the cut-out is loaded.
		setBackgroundColour(background);

		String path = getIntent().getStringExtra("filepath");
		// A missing path or file gives null without decoding. decodeFile also gives null for an
		// unreadable file.
		Bitmap cutOut = TextUtils.isEmpty(path) || !new File(path).exists() ? null
				: android.graphics.BitmapFactory.decodeFile(path);
		if (cutOut == null) {
			Toast.makeText(this, R.string.wf_basic_file_not_exist, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Copied as ARGB_8888, so the transparency is kept whatever config decodeFile chose.
		portrait = new PinchWidget(cutOut.copy(Bitmap.Config.ARGB_8888, false));
		portrait.clearUnselectedColor();
		portrait.disableAlphaHitTest();
		touchView.addWidget(portrait);
		// The widget is placed once the view has its size: centred, fitted into the view.
		touchView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// Runs only while the widget has no view width, so later layouts do not undo the
				// user's moves.
				if (right - left > 0 && portrait.getViewWidth() == 0) {
					placePortrait(right - left, bottom - top);
				}
			}
		});
	}

	private void placePortrait(int width, int height) {
		Bitmap bitmap = portrait.getBitmap();
		// Only scales down. A 2000x1500 cut-out in a 1080x1200 view gives min(1, 0.54, 0.8) =
		// 0.54. A 500x400 one stays at 1.
		float fit = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
		portrait.setScale(fit);
		portrait.setViewSize(width, height);
		touchView.invalidate();
	}

	private void setBackgroundColour(int colour) {
		background = colour;
		touchView.setBackgroundColor(colour);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_save) {
			save();
		} else if (v.getId() == R.id.title_cancel) {
			onBackPressed();
		}
	}

	/** The screen's picture: the background and the cut-out where it was put, unframed. */
	final Bitmap render() {
		// Created at the view's size. save() returns early at width 0, because createBitmap throws
		// for a zero size.
		Bitmap out = Bitmap.createBitmap(touchView.getWidth(), touchView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(background);
		// Clearing the selection first keeps the widget's frame out of the picture.
		touchView.clearSelection();
		touchView.draw(canvas);
		return out;
	}

	private void save() {
		// Before the first layout there is nothing to render.
		if (touchView.getWidth() == 0) {
			return;
		}
		String path = FileUtils.getImageDir() + "IMG_" + System.currentTimeMillis() + "_bg.jpg";
		try {
			BitmapUtils.saveAsJpeg(render(), path, 95);
		} catch (IOException e) {
			e.printStackTrace();
			// On a write failure the screen stays open and nothing is returned.
			return;
		}
		// Tells the media store about the file so galleries list it.
		CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[] {path}, true);
		BitmapSaver.notifyChanged();
		trackEvent(R.string.ga_save);
		// The caller's extras are copied first, so this "filepath" replaces the incoming one.
		setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtra("filepath", path));
		finish();
	}
}
