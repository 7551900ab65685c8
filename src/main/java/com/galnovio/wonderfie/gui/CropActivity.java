/*
 * Lets the user crop, rotate or flip one image and saves the result as a PNG in the cache
 * directory. The image comes either from a file path in the launching intent, decoded on a
 * background thread at about screen size, or from the bitmap FilterManager currently holds. Two
 * bitmaps are kept: originalBitmap stays untouched for reset, while editBitmap is the working copy
 * both views show, and leaving the rotate tab carries the rotated result over to the crop tab.
 * Saving runs on a worker thread, writes the open view's output, then either returns the path
 * through setResult or forwards it to GrabCutActivity.
 */
package com.galnovio.wonderfie.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.edmodo.cropper.RotateImageView;
import com.galnovio.graphlibray.FilterManager;
import com.galnovio.graphlibray.util.GraphBitmapUtils;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.preview.ImagePreviewPopup;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfiegraph.R;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.IOException;

public class CropActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Read once when the class loads; one particular value switches to a custom title bar with its
     * own save and cancel views, a different tool-item layout and no options menu.
     */
    private static final String galleryUiStyle = AppConfig.getInstance().getString("GalleryUi", "ui");

    CropImageView cropImageView;
    private RotateImageView rotateImageView;

    private TextView resetView;

    private ImageView arrowImage;
    private LinearLayout subToolLayout;
    private LinearLayout cropToolLayout;
    private LinearLayout freeRatioLayout;
    private LinearLayout squareRatioLayout;
    private LinearLayout landscapeRatioLayout;
    private LinearLayout portraitRatioLayout;
    private LinearLayout rotateToolLayout;
    private MyImageView rotateLeftButton;
    private MyImageView rotateRightButton;
    private MyImageView flipHorizontalButton;
    private MyImageView flipVerticalButton;

    private LinearLayout cropTab;
    private LinearLayout rotateTab;

    private View currentTab;

    String sourcePath;
    /**
     * originalBitmap is never edited here and only serves as the source for reset; editBitmap is
     * the working copy that rotate results replace.
     */
    Bitmap originalBitmap;
    Bitmap editBitmap;

    /**
     * Label sent with the save analytics event; selectCropRatio keeps it in step with the chosen
     * ratio.
     */
    private String cropMode = "cut(x:x)";
    /**
     * Set by any rotate or flip click and cleared only by reset; it changes only the analytics
     * action string, not which bitmap is saved.
     */
    private boolean rotated = false;

    /**
     * Passed in as "flag"; 2014102401 means the crop result goes on to GrabCutActivity
     * instead of being returned to the caller.
     */
    int sourceFlag = 2014102400;

    @Override
    protected final int getLayoutId(){
        return R.layout.activity_crop;
    }

    /**
     * Reads the source path and flag from the extras, binds every tool view to this listener,
     * shows the one-time tip in forwarding mode, then starts loading the image and opens the crop
     * tab.
     */
    @Override
    protected final void onAfterContent(Bundle inst){

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            sourcePath = bundle.getString("filepath");
            if (bundle.containsKey("flag")) {
                sourceFlag = bundle.getInt("flag");
            }

            // An empty path is not an error here, since it selects the FilterManager bitmap below;
            // only a non-empty path to a missing file closes the screen.
            if (!TextUtils.isEmpty(sourcePath) && !new File(sourcePath).exists()) {
                Toast.makeText(this, R.string.wf_basic_file_not_exist, Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }

        cropImageView = (CropImageView) findViewById(R.id.crop_image_view);
        cropImageView.setHandleDrawable(R.drawable.basic_clip_point);
        cropImageView.showGuidelinesOnTouch();
        rotateImageView = (RotateImageView) findViewById(R.id.rotate_image_view);

        resetView = (TextView)findViewById(R.id.reset);
        resetView.setOnClickListener(this);
        resetView.setVisibility(View.GONE);
        arrowImage = (ImageView)findViewById(R.id.subtool_arrow);
        arrowImage.setOnClickListener(this);
        subToolLayout = (LinearLayout)findViewById(R.id.subtool_layout);

        cropToolLayout = (LinearLayout)findViewById(R.id.crop_tool_layout);
        freeRatioLayout = (LinearLayout)findViewById(R.id.crop_free);
        freeRatioLayout.setOnClickListener(this);
        squareRatioLayout = (LinearLayout)findViewById(R.id.crop_1_1);
        squareRatioLayout.setOnClickListener(this);
        landscapeRatioLayout = (LinearLayout)findViewById(R.id.crop_4_3);
        landscapeRatioLayout.setOnClickListener(this);
        portraitRatioLayout = (LinearLayout)findViewById(R.id.crop_3_4);
        portraitRatioLayout.setOnClickListener(this);

        rotateToolLayout = (LinearLayout)findViewById(R.id.rotate_tool_layout);
        rotateLeftButton = (MyImageView)findViewById(R.id.rotate_left);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton = (MyImageView)findViewById(R.id.rotate_right);
        rotateRightButton.setOnClickListener(this);
        flipHorizontalButton = (MyImageView)findViewById(R.id.flip_horizontal);
        flipHorizontalButton.setOnClickListener(this);
        flipVerticalButton = (MyImageView)findViewById(R.id.flip_vertical);
        flipVerticalButton.setOnClickListener(this);

        cropTab = (LinearLayout) findViewById(R.id.tab_crop);
        cropTab.setOnClickListener(this);
        rotateTab = (LinearLayout) findViewById(R.id.tab_rotate);
        rotateTab.setOnClickListener(this);

        // The tip shows at most once: the TIPS preference is set to false before the popup
        // appears, so any later visit reads false and skips it.
        if (sourceFlag == 2014102401) {
            SharedPreferences sp = getSharedPreferences("TIPS", MODE_PRIVATE);
            boolean showTip = sp.getBoolean("MattingCropTip", true);
            if (showTip) {
                sp.edit().putBoolean("MattingCropTip", false).commit();
            }
            if (showTip) {
                ImagePreviewPopup pop = new ImagePreviewPopup(CropActivity.this);
                pop.show(R.drawable.graph_crop_tip, R.drawable.graph_tip_known);
            }
        }

        // The decode runs off the UI thread behind a non-cancelable loading dialog, and the view
        // is filled through runOnUiThread once the bitmaps are set.
        if (!TextUtils.isEmpty(sourcePath)) {
            WFApp.getInstance().showLoading(this, "", false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int width = SystemUtils.getScreenWidth(CropActivity.this);
                    int height = SystemUtils.getScreenHeight(CropActivity.this);

                    // Forwarded images are decoded at twice the screen size, so a 1080x1920 screen
                    // requests 2160x3840, giving the next step more pixels than the display needs.
                    if (sourceFlag == 2014102401) {
                        width *= 2;
                        height *= 2;
                    }

                    // A decode failure, OutOfMemoryError included, is only logged; editBitmap then
                    // stays null and the view is handed null.
                    try {
                        originalBitmap = new ImageHelper(Bitmap.Config.ARGB_8888).loadBitmap(sourcePath, new ImageSize(width, height));
                        if (originalBitmap != null) {
                            // The mutable copy is what gets edited, so reset can later copy
                            // originalBitmap again.
                            editBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WFApp.getInstance().dismissLoading();
                            // switchTab below may run before the decode finishes, so the crop view
                            // is given the bitmap again here once it is ready.
                            cropImageView.setImageBitmap(editBitmap);
                        }
                    });

                }
            }).start();
        } else {
            // With no path, the bitmap is taken from FilterManager and copied synchronously on the
            // UI thread.
            originalBitmap = FilterManager.getInstance().getBitmap();
            if (originalBitmap != null) {
                editBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
        }

        switchTab(cropTab);
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_graph_cut);
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_graph_edit_cut);
    }

    @Override
    protected final void setupTitleBar(){
        // The custom bar is stretched to the full screen width and its save and cancel views route
        // through onClick.
        if (galleryUiStyle.equals("PicBot")) {
            View view = LayoutInflater.from(this).inflate(R.layout.crop_action_bar, null);
            getActionBar().setCustomView(view);
            view.getLayoutParams().width = SystemUtils.getScreenWidth(this);

            View globalSaveView = view.findViewById(R.id.title_save);
            globalSaveView.setOnClickListener(this);

            View globalCancelView = view.findViewById(R.id.title_cancel);
            globalCancelView.setOnClickListener(this);
        }
    }

    /**
     * Finds the icon by name: the ImageView's tag is a drawable name, and "_active" is appended
     * when selected, so a tag X becomes X_active. A lookup result of 0 or less leaves the icon
     * unchanged, while the text color still switches.
     */
    private void setTabActive(View view, boolean isActive){
        LinearLayout layout = (LinearLayout)view;
        ImageView imageView = (ImageView) layout.getChildAt(0);
        TextView textView = (TextView)layout.getChildAt(1);

        String resName = imageView.getTag().toString();
        if (isActive) {
            resName += "_active";
            textView.setTextColor(getResources().getColor(R.color.tool_text_active));
        } else {
            textView.setTextColor(getResources().getColor(R.color.tool_text_normal));
        }

        int resId = WFApp.getInstance().getResourceId("drawable", resName);
        if (resId > 0) {
            imageView.setImageResource(resId);
        }
    }
    /**
     * Tool items hold an indicator at child 0, icon at 1 and label at 2; in the alternate UI style
     * the icon is child 0 and only the icon changes, with no indicator or text color.
     */
    private void setToolActive(LinearLayout layout, boolean isActive){
        ImageView imageView = (ImageView) layout.getChildAt(1);
        TextView textView = (TextView)layout.getChildAt(2);

        if (galleryUiStyle.equals("PicBot")) {
            imageView = (ImageView) layout.getChildAt(0);
        }
        String resName = imageView.getTag().toString();
        if (isActive) {
            resName += "_active";
            if (!galleryUiStyle.equals("PicBot")) {
                layout.getChildAt(0).setVisibility(View.VISIBLE);
                textView.setTextColor(getResources().getColor(R.color.tool_text_active));
            }
        } else {
            if (!galleryUiStyle.equals("PicBot")) {
                layout.getChildAt(0).setVisibility(View.INVISIBLE);
                textView.setTextColor(getResources().getColor(R.color.tool_text_normal));
            }
        }

        int resId = WFApp.getInstance().getResourceId("drawable", resName);
        if (resId > 0) {
            imageView.setImageResource(resId);
        }
    }

    /**
     * Select Tab item
     * @param view
     */
    private void switchTab(View view){

        // Leaving a tab hides its view and tool row first; the new tab is then marked active and
        // shown with editBitmap.
        if (currentTab != null) {
            setTabActive(currentTab, false);
            if (currentTab == cropTab) {
                cropImageView.setVisibility(View.GONE);
                cropToolLayout.setVisibility(View.GONE);
                // The arrow is shown again because entering the crop tab in forwarding mode hides
                // it.
                arrowImage.setVisibility(View.VISIBLE);
            } else if (currentTab == rotateTab) {
                rotateImageView.setVisibility(View.GONE);
                rotateToolLayout.setVisibility(View.GONE);

                // When leaving the rotate tab, editBitmap is compared with the rotate view's getRotatedBitmap()
                // result. If they differ, the old editBitmap is recycled before it is replaced, so
                // only one edit bitmap is held and the crop tab shows the rotated image.
                if (editBitmap != rotateImageView.getRotatedBitmap()) {

                    GraphBitmapUtils.recycleBitmap(editBitmap);

                    editBitmap = rotateImageView.getRotatedBitmap();
                }
            }
        }
        currentTab = view;
        setTabActive(currentTab, true);

        if (currentTab == cropTab) {
            cropImageView.setVisibility(View.VISIBLE);
            cropImageView.setImageBitmap(editBitmap);
            // In forwarding mode no ratio row is offered and the subtool area is closed.
            if (sourceFlag == 2014102401) {
                arrowImage.setVisibility(View.GONE);
                subToolLayout.setVisibility(View.GONE);
            } else {
                cropToolLayout.setVisibility(View.VISIBLE);
                // Every entry to the crop tab resets the ratio to free, so a fixed ratio chosen
                // earlier is not kept.
                selectCropRatio(freeRatioLayout);

                // The subtool area is opened through toggleSubTool so the arrow icon changes with
                // it.
                if (subToolLayout.getVisibility() == View.GONE) {
                    toggleSubTool();
                }
            }
        } else if (currentTab == rotateTab) {
            rotateImageView.setVisibility(View.VISIBLE);
            // The rotate view starts from editBitmap, so rotations made on an earlier visit are
            // the new base.
            rotateImageView.setImageBitmap(editBitmap);
            rotateToolLayout.setVisibility(View.VISIBLE);

            if (subToolLayout.getVisibility() == View.GONE) {
                toggleSubTool();
            }
        }
    }

    /**
     * Runs four independent checks so each ratio item is marked active or inactive on every call.
     * Clicking 4:3, for example, turns on the fixed aspect, applies 4 by 3, sets cropMode to
     * "cut(4:3)" and marks only that item active.
     */
    private void selectCropRatio(View view){
        if (view == freeRatioLayout) {
            cropMode = "cut(x:x)";
            cropImageView.setFixedAspectRatio(false);
            setToolActive(freeRatioLayout, true);
        } else {
            cropImageView.setFixedAspectRatio(true);
            setToolActive(freeRatioLayout, false);
        }

        if (view == squareRatioLayout) {
            cropMode = "cut(1:1)";
            cropImageView.setAspectRatio(1, 1);
            setToolActive(squareRatioLayout, true);
        } else {
            setToolActive(squareRatioLayout, false);
        }

        if (view == landscapeRatioLayout) {
            cropMode = "cut(4:3)";
            cropImageView.setAspectRatio(4, 3);
            setToolActive(landscapeRatioLayout, true);
        } else {
            setToolActive(landscapeRatioLayout, false);
        }

        if (view == portraitRatioLayout) {
            cropMode = "cut(3:4)";
            cropImageView.setAspectRatio(3, 4);
            setToolActive(portraitRatioLayout, true);
        } else {
            setToolActive(portraitRatioLayout, false);
        }
    }

    /**
     * Opening needs a current tab, so the area cannot be shown before switchTab has run; closing
     * always works. The arrow points down while open and up while closed.
     */
    private void toggleSubTool() {
        if (subToolLayout.getVisibility() == View.GONE) {
            if (currentTab != null) {
                subToolLayout.setVisibility(View.VISIBLE);
                arrowImage.setImageResource(R.drawable.graph_subtool_arrow_down);
            }
        } else {
            subToolLayout.setVisibility(View.GONE);
            arrowImage.setImageResource(R.drawable.graph_subtool_arrow_up);
        }
    }

    @Override
    public void onClick(View view) {

        // The clicked view is disabled while its click is handled and re-enabled at the end, or
        // before the early return for a repeated tab click.
        view.setClickable(false);

        int id = view.getId();
        if (id == R.id.rotate_left
                || id == R.id.rotate_right
                || id == R.id.flip_horizontal
                || id == R.id.flip_vertical) {

            // Reset becomes visible once any rotate or flip is made.
            resetView.setVisibility(View.VISIBLE);
        }

        if (id == R.id.subtool_arrow) {
            toggleSubTool();
        } else if (id == R.id.crop_free
                || id == R.id.crop_1_1
                || id == R.id.crop_4_3
                || id == R.id.crop_3_4) {
            selectCropRatio(view);
        } else if (id == R.id.rotate_left) {
            rotated = true;
            rotateImageView.rotateLeft();
        } else if (id == R.id.rotate_right) {
            rotated = true;
            rotateImageView.rotateRight();
        } else if (id == R.id.flip_horizontal) {
            rotated = true;
            rotateImageView.flipHorizontal();
        } else if (id == R.id.flip_vertical) {
            rotated = true;
            rotateImageView.flipVertical();
        } else if (id == R.id.reset) {
            rotated = false;
            resetView.setVisibility(View.GONE);

            // Reset drops the edited bitmap and takes a fresh mutable copy of originalBitmap into
            // whichever view is open, undoing all rotations and flips.
            GraphBitmapUtils.recycleBitmap(editBitmap);

            if (originalBitmap != null) {
                editBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (currentTab == cropTab) {
                    cropImageView.setImageBitmap(editBitmap);
                } else if (currentTab == rotateTab) {
                    rotateImageView.setImageBitmap(editBitmap);
                }
            }
        } else if (id == R.id.tab_crop
                || id == R.id.tab_rotate) {

            // Clicking the already active tab only folds or unfolds the subtool area, except the
            // crop tab in forwarding mode, which has no subtools.
            if (currentTab == view) {
                if (sourceFlag != 2014102401 || id == R.id.tab_rotate) {
                    toggleSubTool();
                }
                view.setClickable(true);
                return;
            }
            switchTab(view);
        } else if (id == R.id.title_cancel) {
            onBackPressed();
        } else if (id == R.id.title_save) {
            saveCrop();
        }
        view.setClickable(true);
    }

    /**
     * Saves the crop region from the crop tab or the whole rotated image from the rotate tab to
     * cache_crop.png under getCacheDir2, overwriting any earlier save. The result is -1
     * (Activity.RESULT_OK) on success and -2 when there is no bitmap or the write throws
     * IOException.
     */
    private void saveCrop() {
        WFApp.getInstance().showLoading(this, "", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (currentTab == cropTab) {
                    bitmap = cropImageView.getCroppedImage();
                } else if (currentTab == rotateTab) {
                    bitmap = rotateImageView.getRotatedBitmap();
                }

                int result = -1;

                String action = "";
                if (currentTab == cropTab) {
                    action = cropMode;
                } else {
                    action = "";
                }
                // For example, a 1:1 crop after a rotation reports "cut(1:1) rotate", and saving
                // from the rotate tab reports " rotate".
                if (rotated) {
                    action = action + " rotate";
                }
                trackEvent(R.string.ga_save, action);

                String cachePath = FileUtils.getCacheDir2() + "cache_crop.png";
                if (bitmap != null) {
                    try {
                        BitmapUtils.saveAsPng(bitmap, cachePath);
                        result = -1;
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = -2;
                    }
                } else {
                    result = -2;
                }

                final String finalPath = cachePath;
                final int finalResult = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WFApp.getInstance().dismissLoading();

                        Intent intent = new Intent();
                        // The incoming extras are reused, so the caller's keys travel on with the
                        // result.
                        Bundle bundle = getIntent().getExtras();
                        if (bundle == null) {
                            bundle = new Bundle();
                        }

                        // Forwarding stores the path under "filepath", the key this screen reads
                        // on entry; the return path uses "filePath" and passes finalResult to
                        // setResult.
                        if (sourceFlag == 2014102401) {
                            bundle.putString("filepath", finalPath);
                            ActivityRequest request = new ActivityRequest();
                            request.setBundle(bundle);
                            request.finish();

                            launchActivity(request, GrabCutActivity.class);
                        } else {
                            bundle.putString("filePath", finalPath);
                            intent.putExtras(bundle);
                            setResult(finalResult, intent);
                            finish();
                        }

                    }
                });

            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In the alternate UI style, saving is done from the custom title bar, so no menu is
        // inflated.
        if (galleryUiStyle.equals("PicBot")) {
            return super.onCreateOptionsMenu(menu);
        } else {
            getMenuInflater().inflate(R.menu.crop, menu);
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The menu save follows the same path as the title bar save, and the event is still passed
        // to the superclass.
        if (item.getItemId() == R.id.menu_save) {
            saveCrop();
        }

        return super.onOptionsItemSelected(item);
    }

}
