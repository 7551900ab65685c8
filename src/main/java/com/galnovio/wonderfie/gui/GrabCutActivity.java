/*
 * Hosts a cutout editor with two editing surfaces: a GrabCutView for foreground, background and
 * curve selection, and a MattingView for brush and eraser touch-ups. Both share one GrabCutSession
 * that keeps step bitmaps in a per-image folder under the app files directory. On start the source
 * image comes from the intent path, from a previously saved portrait (which also restores the
 * session's step count), or from the FilterManager bitmap. Switching between the two kinds of tab
 * hands the current result bitmap, crop rectangle and zoom from one view to the other. Saving runs
 * on a worker thread and writes the cut foreground to the portrait directory, then either returns
 * a result or opens the next screen, depending on "UseFor".
 */
package com.galnovio.wonderfie.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.graphlibray.FilterManager;
import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.graphlibray.view.GrabCutView;
import com.galnovio.graphlibray.view.MattingView;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.graphlibray.view.PenView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.GuideDialog;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.helper.PhotoTouchHelper;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.photo.BitmapSaver;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.BackgroundLauncher;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.view.BubbleLinearLayout;
import com.galnovio.wonderfiegraph.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GrabCutActivity extends BaseActivity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, MattingView.BubbleListener, PenView.SizeListener {

	/**
	 * Read once when the class loads and compared with "PicBot" to choose the bubble size panel,
	 * the pen style, whether tips are suppressed and whether saving goes straight to background
	 * changing.
	 */
	private static final String uiStyle = AppConfig.getInstance().getString(
			"GalleryUi", "ui");
	private GrabCutView grabCutView;
	private RelativeLayout foregroundTab;
	private RelativeLayout backgroundTab;
	private RelativeLayout circleTab;
	private RelativeLayout eraserTab;
	private RelativeLayout daubTab;

	/**
	 * Set to foregroundTab at the end of setup; getToolMode on it decides which view undo, redo
	 * and save work on.
	 */
	private View currentTab;

	private String filePath;
	/**
	 * fromSaved is true when the opened path lies under the portrait directory; restoreStep is the
	 * session's bitmap count at that moment, used to resume editing and, on back, to delete only
	 * the files added since.
	 */
	private boolean fromSaved = false;
	private int restoreStep = 0;

	GrabCutSession cutSession;
	private String folderName;

	private SeekBar brushSeekBar;
	private MattingView mattingView;
	private PenView penView;

	private TextView nextLabel;
	private TextView sizeText;
	private MyImageView nextButton;
	private MyImageView undoButton;
	private MyImageView redoButton;
	private MyImageView tipButton;

	/**
	 * "Return" finishes with a result, "ChangeBackground" swaps the next icon for a text label,
	 * and any other value opens a preview screen after saving.
	 */
	private String useFor = "Return";

	private Bundle resultExtras;

	/**
	 * Per-tool step counts, incremented by the session step listener according to currentTab and
	 * sent as one tracking string on save.
	 */
	private int foregroundCount = 0;
	private int backgroundCount = 0;
	private int circleCount = 0;
	private int daubCount = 0;
	private int eraserCount = 0;

	private LinearLayout sizeLayout;

	// 0：抠图模式（GrabCutView），1：涂抹/橡皮擦模式（MattingView）
	private int getToolMode(View v) {
		// Eraser and daub map to 1 and every other view, including null, maps to 0; for example,
		// going from circleTab to eraserTab gives 0 then 1, so onClick hands the bitmap across.
		int mode = 0;
		if (v == eraserTab || v == daubTab) {

			mode = 1;
		}
		return mode;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_grabcut;
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_portrit);
	}

	@Override
	protected void setupTitleBar() {

		LayoutInflater inflater = LayoutInflater.from(this);
		View customView = inflater.inflate(R.layout.grabcut_title_bar, null);

		getActionBar().setCustomView(customView);

		// Set after setCustomView because a view inflated with no parent has no layout params
		// until the action bar assigns them.
		customView.getLayoutParams().width = SystemUtils.getScreenWidth(this);
	}

	@Override
	protected void onAfterContent(Bundle savedInstanceState) {

		resultExtras = getIntent().getExtras();
		if (resultExtras != null) {
			if (resultExtras.containsKey("UseFor")) {
				useFor = resultExtras.getString("UseFor");
			}

			filePath = resultExtras.getString("filepath");
		}

		grabCutView = (GrabCutView) findViewById(R.id.grabcut_view);

		findViewById(R.id.back_button).setOnClickListener(this);
		nextButton = (MyImageView) findViewById(R.id.next_button);
		nextButton.setOnClickListener(this);
		undoButton = (MyImageView) findViewById(R.id.undo_button);
		undoButton.setOnClickListener(this);
		// Undo and redo start disabled; updateUndoRedo turns them on once the session reports
		// steps.
		undoButton.setClickable(false);
		redoButton = (MyImageView) findViewById(R.id.redo_button);
		redoButton.setOnClickListener(this);
		redoButton.setClickable(false);
		nextLabel = (TextView) findViewById(R.id.next_text);
		nextLabel.setOnClickListener(this);
		foregroundTab = (RelativeLayout) findViewById(R.id.fore_layout);
		foregroundTab.setOnClickListener(this);
		backgroundTab = (RelativeLayout) findViewById(R.id.back_layout);
		backgroundTab.setOnClickListener(this);
		circleTab = (RelativeLayout) findViewById(R.id.circle_layout);
		circleTab.setOnClickListener(this);

		mattingView = (MattingView) findViewById(R.id.matting_view);
		mattingView.setBubbleListener(this);

		String strUiType = AppConfig.getInstance().getString(
				"GalleryUi", "ui");
		brushSeekBar = (SeekBar) findViewById(R.id.size_seekbar);
		// The PicBot layout supplies its own back and save buttons; other styles only restyle the
		// seek bar.
		if (strUiType.equals("PicBot")) {

			findViewById(R.id.picbot_back_button)
					.setOnClickListener(this);
			findViewById(R.id.picbot_save_button)
					.setOnClickListener(this);
		} else {
			// 设置seekbar样式
			Drawable dra = this.getResources().getDrawable(
					R.drawable.graph_seekbar_progress_style);
			Drawable dra2 = this.getResources().getDrawable(
					R.drawable.graph_seekbar_thumb);
			brushSeekBar.setProgressDrawable(dra);
			brushSeekBar.setThumb(dra2);
		}

		penView = (PenView) findViewById(R.id.pen_view);

		if (GrabCutActivity.uiStyle.equals("PicBot")) {
			penView.usePicBotStyle();
		}

		sizeLayout = (LinearLayout) findViewById(R.id.size_layout);

		brushSeekBar.setOnSeekBarChangeListener(this);
		penView.setSizeListener(this);

		eraserTab = (RelativeLayout) findViewById(R.id.eraser_layout);
		eraserTab.setOnClickListener(this);
		daubTab = (RelativeLayout) findViewById(R.id.daub_layout);
		daubTab.setOnClickListener(this);

		sizeText = (TextView) findViewById(R.id.size_text);
		// The size label is null-checked because the layout may not contain it.
		if (sizeText != null) {
			sizeText.setOnClickListener(this);
		}

		tipButton = (MyImageView) findViewById(R.id.tip_button);
		tipButton.setOnClickListener(this);

		// shouldShowTip is evaluated first, so it clears the flag even in PicBot style, where the
		// dialog is then not shown.
		if (shouldShowTip("GrabCutTip")
				&& !GrabCutActivity.uiStyle.equals("PicBot")) {
			showColorTip(R.drawable.graph_grabcut_tip, R.string.wf_graph_grabcut_tip);
		}

		// A given path that does not exist aborts with a toast; onBackPressed finds cutSession
		// still null, so no files are touched.
		if (!TextUtils.isEmpty(filePath) && !new File(filePath).exists()) {
			Toast.makeText(this, R.string.wf_basic_file_not_exist, Toast.LENGTH_LONG).show();
			onBackPressed();
		} else {
			// A path under the portrait directory is an earlier output: the session folder is
			// derived from it and filePath is replaced by the original source recorded in that
			// session. If the original is gone, a non-cancelable dialog appears whose OK finishes
			// the activity, and setup stops before the views get a session.
			if (!TextUtils.isEmpty(filePath)
					&& filePath.startsWith(FileUtils.getPortraitDir())) {

				fromSaved = true;
				folderName = GrabCutSession.getSessionName(filePath);
				cutSession = new GrabCutSession(getFilesDir() + "/grubcut/"
						+ folderName + "/");

				filePath = cutSession.getSavedName();
				if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
					MessageDialog messageDialog = new MessageDialog(this);
					messageDialog.setCancelable(false);
					messageDialog
							.setMessageResId(R.string.wf_graph_matting_nofind_original);
					messageDialog.setRightButton(android.R.string.ok,
							new MessageDialog.ButtonCallback() {
								@Override
								public void onClick2() {
									finish();
								}
							});
					messageDialog.setLeftButton(android.R.string.cancel, null);
					messageDialog.show();
					return;
				}

				// Number of stored step bitmaps; setEditStep later resumes at this step.
				restoreStep = cutSession.getBitmapCount();
			} else {
				// 新文件
				folderName = "IMG_" + (new Date()).getTime();
				cutSession = new GrabCutSession(getFilesDir() + "/grubcut/"
						+ folderName + "/");
				if (!TextUtils.isEmpty(filePath)) {
					cutSession.saveName(filePath);
				}
			}
			// The counting and button refresh are posted with runOnUiThread because they read tab
			// views and change button images.
			cutSession.setListener(new GrabCutSession.StepListener() {
				@Override
				public void onStep() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (currentTab == foregroundTab) {
								foregroundCount++;
							} else if (currentTab == backgroundTab) {
								backgroundCount++;
							} else if (currentTab == daubTab) {
								daubCount++;
							} else if (currentTab == eraserTab) {
								eraserCount++;
							} else if (currentTab == circleTab) {
								circleCount++;
							}
							updateUndoRedo();
						}
					});
				}
			});

			grabCutView.setCallback(cutSession);
			grabCutView.setSuccessMessages(
					getString(R.string.wf_graph_matting_already_selected),
					getString(R.string.wf_graph_matting_already_remove));

			mattingView.setSession(cutSession);

			// Source precedence: an explicit path first, otherwise the FilterManager bitmap, which
			// is also written in the background as org.png and recorded as the session's original
			// so the session can be reopened later.
			if (!TextUtils.isEmpty(filePath)) {
				grabCutView.setSourceImagePath(filePath);

			} else if (FilterManager.getInstance().getBitmap() != null) {
				grabCutView.setSourceBitmap(FilterManager.getInstance().getBitmap());
				new Thread(new Runnable() {
					@Override
					public void run() {
						final String orgName = cutSession.getDirectory()
								+ "org.png";
						try {
							BitmapUtils.saveAsLowQualityJpeg(FilterManager.getInstance().getBitmap(), orgName);
							cutSession.saveName(orgName);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			// A restored session resumes at its last stored step, and the buttons are synced to
			// what the session can undo or redo.
			if (fromSaved) {
				grabCutView.setEditStep(restoreStep);
				updateUndoRedo();
			}
			currentTab = foregroundTab;

			// 判断该从什么地模式进入
			if (useFor.equals("ChangeBackground")) {
				nextButton.setVisibility(View.GONE);
				nextLabel.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds a single-page guide from one image and one text resource, with centred text in the
	 * guide colour.
	 */
	private void showColorTip(int id, int strId) {
		List<Map<String, Integer>> contents = new ArrayList<Map<String, Integer>>();

		Map<String, Integer> content = new HashMap<String, Integer>();
		content.put(GuideDialog.KEY_IMAGE, id);
		content.put(GuideDialog.KEY_DESC, strId);
		content.put(GuideDialog.KEY_DESC_COLOR, getResources().getColor(R.color.guide_desc_text));
		content.put(GuideDialog.KEY_DESC_GRAVITY, Gravity.CENTER);
		contents.add(content);

		new GuideDialog(this, contents).show();
	}

	/**
	 * Each tab is a RelativeLayout whose child 0 is the label and child 1 the icon; the icon's tag
	 * holds a drawable name, and the "_active" suffix picks the highlighted variant. A name with
	 * no matching drawable (id 0) leaves the icon unchanged.
	 */
	private void setTabActive(View tab, boolean active) {
		RelativeLayout btn = (RelativeLayout) tab;
		ImageView img = (ImageView) btn.getChildAt(1);
		TextView text = (TextView) btn.getChildAt(0);

		String name = img.getTag().toString();
		if (active) {
			name += "_active";
			text.setTextColor(this.getResources().getColor(
					R.color.tab_text_active));
		} else {
			text.setTextColor(this.getResources().getColor(
					R.color.tab_text_normal));
		}
		int id = WFApp.getInstance().getResourceId("drawable", name);
		if (id > 0) {
			img.setImageResource(id);
		}
	}

	/**
	 * Returns true only on the first call for a key and stores false right away, so every later
	 * call for that key returns false.
	 */
	private boolean shouldShowTip(String key) {
		SharedPreferences pref = getSharedPreferences("TIPS", MODE_PRIVATE);
		boolean value = pref.getBoolean(key, true);
		if (value) {
			pref.edit().putBoolean(key, false).commit();
		}
		return value;
	}

	@Override
	public void onClick(View v) {

		// The clicked view is disabled while handling and re-enabled at the end; saving runs on
		// its own thread, so the save button is clickable again before the save finishes.
		v.setClickable(false);
		int id = v.getId();
		if (id == R.id.back_button) {
			onBackPressed();
		} else if (id == R.id.next_button
				|| id == R.id.next_text) {
			// 点击了下一步按钮

			releaseCleanables();
		} else if (id == R.id.fore_layout
				|| id == R.id.back_layout
				|| id == R.id.circle_layout
				|| id == R.id.eraser_layout
				|| id == R.id.daub_layout) {

			// 更改ui-PicBot 选中时，出现bubble选项
			if (GrabCutActivity.uiStyle.equals("PicBot")) {

				// In PicBot style the size bubble is anchored under the chosen brush tab and
				// titled for that tool.
				if (v.getId() == R.id.daub_layout) {

					((BubbleLinearLayout) sizeLayout).setAnchorView(daubTab);

					if (GrabCutActivity.uiStyle.equals("PicBot")) {
						sizeText.setText("BRUSH SIZE");
					}
				} else if (v.getId() == R.id.eraser_layout) {
					((BubbleLinearLayout) sizeLayout).setAnchorView(eraserTab);

					if (GrabCutActivity.uiStyle.equals("PicBot")) {
						sizeText.setText("ERASER SIZE");
					}
				}
			}
			
			// Clicking the tab that is already active does nothing beyond the PicBot bubble setup
			// above.
			if (currentTab != v) {

				int currentMode = getToolMode(currentTab);
				int newMode = getToolMode(v);
				// State is handed over only when crossing modes. The outgoing view's bitmap, crop
				// rectangle and zoom are read before it is hidden, and the bitmap is pushed only
				// if that view reports changes. For example, going from foregroundTab (0) to
				// daubTab (1) after a stroke: isDirty is true, so mattingView.updateBitmap
				// receives the GrabCut result.
				if (currentMode != newMode) {
					Bitmap bitmap = null;
					Rect renderRect = null;
					float scale = 1;
					boolean needSave = false;
					if (currentMode == 0) {

						bitmap = grabCutView.getResultBitmap();
						renderRect = grabCutView.getCropRect();
						scale = grabCutView.getZoom();
						needSave = grabCutView.isDirty();

						grabCutView.setVisibility(View.GONE);
					} else if (currentMode == 1) {

						bitmap = mattingView.getCurrentBitmap();
						renderRect = mattingView.getRenderRect();
						scale = mattingView.getScale();
						needSave = mattingView.hasChanged();

						mattingView.setVisibility(View.GONE);

						sizeLayout.setVisibility(View.GONE);
					}
					if (newMode == 0) {
						if (needSave) {
							grabCutView.setResultBitmap(bitmap);
						}
						grabCutView.setCropRect(renderRect);
						grabCutView.setZoom(scale);
						grabCutView.updateMatrix();
						grabCutView.refreshResult();

						grabCutView.setVisibility(View.VISIBLE);
					} else if (newMode == 1) {
						// The matting view takes the GrabCut source on first use, and it also
						// loads the bitmap when it has none yet, even if nothing changed.
						if (mattingView.getSourceBitmap() == null) {
							mattingView.setSourceBitmap(grabCutView.getSourceBitmap());
						}
						if (needSave || mattingView.getCurrentBitmap() == null) {
							mattingView.updateBitmap(bitmap);
						}
						mattingView.setRenderRect(renderRect);
						mattingView.setScale(scale);
						mattingView.updateMatrix();

						mattingView.setVisibility(View.VISIBLE);

						sizeLayout.setVisibility(View.VISIBLE);
					}
				}

				if (currentTab != null) {
					setTabActive(currentTab, false);
				}
				currentTab = v;
				setTabActive(currentTab, true);

				// Mode numbers sent to the views: GrabCut uses 0 for foreground, 1 for background
				// and 2 for curve; matting uses 2 for eraser and 5 for daub.
				if (currentTab == foregroundTab) {
					grabCutView.setMode(0);
				} else if (currentTab == backgroundTab) {
					grabCutView.setMode(1);
				} else if (currentTab == circleTab) {
					grabCutView.setMode(2);

					// 选中三个画画中的控件，发现是否需要出现tips提示
					if (shouldShowTip("GrabCutCurveTip")
							&& !GrabCutActivity.uiStyle.equals("PicBot")) {
						showColorTip(R.drawable.graph_curve_tip, R.string.wf_graph_curve_tip);
					}

				} else if (currentTab == eraserTab) {
					mattingView.setMode(2);
				} else if (currentTab == daubTab) {
					mattingView.setMode(5);
				}
			}
			

		} else if (id == R.id.undo_button) {

			// Undo and redo go to the view of the current mode; the buttons then refresh from the
			// shared session.
			int mode = getToolMode(currentTab);
			if (mode == 0) {
				grabCutView.undo();
			} else if (mode == 1) {
				mattingView.undo();
			}
			updateUndoRedo();
		} else if (id == R.id.redo_button) {
			int mode = getToolMode(currentTab);
			if (mode == 0) {
				grabCutView.redo();
			} else if (mode == 1) {
				mattingView.redo();
			}
			updateUndoRedo();
		} else if (id == R.id.tip_button) {
			trackEvent(R.string.ga_graph_showtip);
			if (currentTab != circleTab) {
				showColorTip(R.drawable.graph_grabcut_tip, R.string.wf_graph_grabcut_tip);
			} else {
				showColorTip(R.drawable.graph_curve_tip, R.string.wf_graph_curve_tip);
			}

		} else if (id == R.id.picbot_save_button) {

			releaseCleanables();

		} else if (id == R.id.picbot_back_button) {

			this.onBackPressed();

		}

		v.setClickable(true);
	}

	/**
	 * Shows a non-cancelable progress, builds the output on a worker thread, then posts the
	 * outcome to the UI thread to hide the progress and route the result.
	 */
	private void releaseCleanables() {

		WFApp.getInstance().showProgress(this, "", false);

		new Thread(new Runnable() {
			@Override
			public void run() {
				String savePath = null;
				// -1 即 RESULT_OK，-2 表示没有可保存的图片
				int result = -1;

				String eventResult = "Fore:"+ foregroundCount + " Back:"+ backgroundCount +" Eraser:"
							+ eraserCount +  " Daub:" + daubCount + " Circle:"+ circleCount;
				trackEvent(R.string.ga_save, eventResult);

				// True only when a session exists and has nothing to undo; in that case no new
				// image is made, and the existing path or the session's original is returned. If
				// neither is set, the result is -2.
				if ((cutSession == null || cutSession.canUndo()) == false) {
					savePath = filePath;
					if (TextUtils.isEmpty(savePath) && cutSession != null) {
						savePath = cutSession.getSavedName();
					}
					if (TextUtils.isEmpty(savePath)) {
						result = -2;
					}

				} else {
					// Otherwise the active view's bitmap is cut against the source, session files
					// after the current index are deleted, and the png in the portrait directory
					// is replaced.
					savePath = FileUtils.getPortraitDir() + folderName + ".png";
					File currentFile = new File(savePath);
					Bitmap bitmap = null;
					int mode = getToolMode(currentTab);
					if (mode == 0) {
						bitmap = grabCutView.getResultBitmap();
					} else if (mode == 1) {
						bitmap = mattingView.getCurrentBitmap();
					}

					bitmap = grabCutView.cutForeground(bitmap, filePath);
					cutSession.deleteExtraFiles(cutSession.getCurrentIndex());
					if (bitmap != null) {
						if (currentFile.exists()) {
							currentFile.delete();
						}
						BitmapSaver.save(bitmap, savePath);
					} else {
						result = -2;
					}

				}

				final String path = savePath;
				final int ret = result;
				runOnUiThread(new Runnable() {
					public void run() {
						WFApp.getInstance().hideProgress();
						// "Return" reuses the incoming extras, adds the path and finishes with the
						// result code. Any other use with a path opens background changing in
						// PicBot style, or else the preview screen, which shows a home button when
						// launched from outside the photo activity.
						if (useFor.equalsIgnoreCase("Return")) {
							if (null == resultExtras) {
								resultExtras = new Bundle();
							}
							resultExtras.putString("filepath", path);
							Intent resultIntent = new Intent();
							resultIntent.putExtras(resultExtras); // 添加要返回的数据
							setResult(ret, resultIntent);
							finish();
						} else if (!TextUtils.isEmpty(path)) {

							Bundle bundle = new Bundle();
							bundle.putString("filepath", path);
							bundle.putBoolean("ChooseUse", true);
							bundle.putBoolean("history", true);
							bundle.putString("Title",
									getString(R.string.wf_graph_portriat));
							ActivityRequest ar = new ActivityRequest();
							if (PhotoTouchHelper.isOutsidePhotoActivity()) {
								bundle.putBoolean("ShowHome", true);
								ar.setDefaultTarget();
							} else {
								ar.setTargetName("com.galnovio.wonderfie.photo.gui.PhotoActivity");
							}
							ar.setBundle(bundle);
							// PicBot 样式下直接进入更换背景
							if(uiStyle.equals("PicBot")){
								BackgroundLauncher.launchChangeBackground(GrabCutActivity.this, path);
							}else{
							launchActivityByName(ar, "com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity");
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Both buttons follow the shared session, whichever view is active.
	 */
	private void updateUndoRedo() {

		if (cutSession.canUndo()) {
			undoButton.setImageResource(R.drawable.graph_matting_able_undo);
			undoButton.setClickable(true);
		} else {
			undoButton.setImageResource(R.drawable.graph_matting_unable_undo);
			undoButton.setClickable(false);
		}

		if (cutSession.canRedo()) {
			redoButton.setImageResource(R.drawable.graph_matting_able_redo);
			redoButton.setClickable(true);
		} else {
			redoButton.setImageResource(R.drawable.graph_matting_unable_redo);
			redoButton.setClickable(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (grabCutView != null) {
			grabCutView.release();
		}
	}

	/**
	 * Discarding trims a reopened session back to the step count it had when opened, while a new
	 * session's folder is removed entirely.
	 */
	@Override
	public void onBackPressed() {
		if (cutSession != null) {
			if (fromSaved) {
				cutSession.deleteExtraFiles(restoreStep);
			} else {
				cutSession.clearDirectory();
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The seek bar sets the pen preview size; PenView reports it back through
		// onBrushSizeChanged, which passes it to the matting view.
		penView.setPenSize(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onBrushSizeChanged(int size) {

		if (mattingView != null) {

			mattingView.setBrushSize(size);
		}

	}

	/**
	 * MattingView calls these two methods to show and hide the size panel.
	 */
	@Override
	public void showBubble() {
		sizeLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideBubble() {
		sizeLayout.setVisibility(View.GONE);
	}
}
