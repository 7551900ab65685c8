/*
 * Drives a page-by-page editor for a set of template pages. It hosts a MagEditFragment child as
 * the designer and keeps parallel lists of templates (details), filled pictures and screenshot
 * paths, all indexed by currentIndex, plus a sliding horizontal template picker at the bottom.
 * Prev, next and title item clicks all go through saveAndThen. That method captures a screenshot
 * on a worker thread, hands it to SaveViewshotTask, and then on the UI thread either returns the
 * page to the caller or writes it back into the lists before running the follow-up step. With
 * fromReader set it edits one page looked up by sequence number and hides the navigation buttons;
 * otherwise its state comes from the arguments Bundle.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.action.SaveViewshotTask;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.TitleItem;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagazineDetailStore;
import com.galnovio.wonderfie.source.mag.MagazineRequestHandler;
import com.galnovio.wonderfie.template.adapter.TemplateAdapter;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfie.view.horizontallist.AdapterView;
import com.galnovio.wonderfie.view.horizontallist.HListView;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FillInEditFragment extends BaseFragment implements
		OnClickListener {
	/**
	 * Child designer: created fresh in onActivityCreated, or found again by its "preview" tag
	 * after recreation. onDestroy sets it back to null.
	 */
	protected MagEditFragment previewFragment;// 设计器
	
	/**
	 * Templates shown in the bottom picker, read from the arguments under "magDetailList"; entries
	 * are cast to MagDetailItem wherever they are read.
	 */
	List<Object> magDetailList;// 精装书模板列表
	/**
	 * Screenshot path per page, parallel to details. It may be null; after a save, the file at
	 * currentIndex is deleted and its slot points at the new screenshot.
	 */
	List<String> imagePaths;// 被填充的图片文件路径
	/**
	 * Shared index into details, fillInPictures and imagePaths; prev and next move it by exactly
	 * one.
	 */
	int currentIndex;// 当前正在设计的页
	/**
	 * Set from the arguments. When true, the fragment edits a single page and hands it back to the
	 * calling activity instead of paging.
	 */
	boolean fromReader;
    /**
     * May be null, in which case pages are loaded into the designer without a picture.
     */
    ArrayList<FillInPicture> fillInPictures;// 供填充的各页
    LinearLayout templateListLayout;
    HListView templateList;
    TemplateAdapter templateAdapter;
    private MyImageView toggleImage;
    /**
     * When set, this replaces the default next-page-or-finish step that runs after a title item
     * click.
     */
    private MessageHandler onFinishCallback;
    /**
     * Denominator in the title, taken from details.size() whenever details is known; it stays 0
     * until then.
     */
    private int pageCount = 0;
    protected MagDetailItem currentItem = null;
    ArrayList<MagDetailItem> details;
    /**
     * Height of the template list, measured on the first hide and reused to slide the bottom bar
     * back in; while it is 0, showing happens without animation.
     */
    private int slideDistance = 0;
    private int iconRes = R.drawable.freemgz_ic_list;
    /**
     * Raised when a page change starts and again in the save result branch; only clearBusy lowers
     * it.
     */
    boolean busy = false;

    @Override
    protected int getBodyLayoutId() {
        return R.layout.fragment_fill_in_edit;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden nav button takes no layout space.
     */
    private static void setViewVisible(boolean visible, View view) {
        if (!visible) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 恢复状态
     * @param bundle Bundle
     * @return 当前页的素材数据
     */
    private FillInPicture restoreState(Bundle bundle) {
        // "details" and "index" must be present and the index in range, since details.get runs
        // unchecked (getInt gives 0 when absent). "fillInList" and "images" may be missing, which
        // gives a null picture and null imagePaths.
        details = bundle.getParcelableArrayList("details");
        currentIndex = bundle.getInt("index");
        currentItem = details.get(currentIndex);
        fillInPictures = bundle.getParcelableArrayList("fillInList");
        final FillInPicture pic;
        if (fillInPictures != null) {
            pic = fillInPictures.get(currentIndex);
        } else {
            pic = null;
        }
        imagePaths = bundle.getStringArrayList("images");
        return pic;
    }

    @Override
    protected void onItemClicked(int pos) {
        // pos is not examined, so any title item click saves first. Afterwards the designer's
        // images are released, then the custom finish callback runs; without one, the editor moves
        // to the next page, or returns the result on the last page.
        saveAndThen(new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                if (previewFragment != null) {
                    previewFragment.releaseImages();
                }
                if (onFinishCallback != null) {
                    /* 如果设置过动作 */
                    onFinishCallback.handleMessage(null);
                } else {
                    if (hasNextPage()) {
                        goNext();
                    } else {
                        finishWithResult();
                    }
                }
            }
        });
    }
    
    /**
     * 更新标题
     * @param index 页码
     */
    final void updateTitle(int index) {
        // Shows a 1-based position; for example, index 2 with 5 pages appends "(3/5)" to the edit
        // label.
        getTitleView().setText(getString(R.string.wf_basic_edit) + "("
                + (index + 1) + "/" + pageCount + ")");
    }

    /**
     * 保存当前页修改，并载入后续页面
     * @param callback 保存成功的回调
     */
    private void saveAndThen(final MessageHandler callback) {
        // Does nothing until the designer is initialized, so an early tap neither saves nor
        // navigates.
        if (!previewFragment.isInitialized()) {
            return;
        }
        // With no changes there is nothing to capture. Reader mode closes the activity without
        // setting a result; otherwise the follow-up step runs at once, on the calling thread.
        if (!previewFragment.hasChanges()) {
            if (fromReader) {
                /*
                 * 直接返回reader
                 */
                getActivity().finish();
            } else {
                callback.handleMessage(null);
            }
            return;
        }
        // The designer is reset, then the loading overlay stays up while the capture thread runs.
        previewFragment.reset();
        WFApp.getInstance().showLoading(getActivity(), "", false);
        /* 保存截图(耗时，显示loading) */
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Captured off the UI thread; an empty returned path means the screenshot could
                // not be saved.
                final String viewshot = previewFragment.captureImage();
                if (TextUtils.isEmpty(viewshot)) {
                    /*
                     * 保存截图错误
                     */
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WFApp.getInstance().hideLoading();
                            MessageDialog dialog = new MessageDialog(getActivity());
                            dialog.setMessageResId(R.string.wf_book_make_save_failed);
                            dialog.setPositiveButton(android.R.string.ok,
                                    new MessageDialog.ButtonCallback() {
                                        @Override
                                        public void onClick() {

                                        }
                                    });
                            dialog.show();
                        }
                    });
                    return;
                }
                // The designer's page data is extended with the screenshot path and the mode flag,
                // and in reader mode with the launching intent's extras, so the task receives them
                // in one map.
                Map<String, Object> data = previewFragment.collectData();
                data.put("viewshot", viewshot);
                data.put("fromReader", fromReader);
                if (fromReader) {// 有上一级
                    Bundle bundle = getActivity().getIntent().getExtras();
                    // 往Map传进去
                    data.put("bundle", bundle);
                }
                Request request = new Request(data);
                request.setBackground(false);
                request.setShowProgress(false);
                SaveViewshotTask task = new SaveViewshotTask(getActivity());
                task.startRequest(20141193, request, new ResultCallback() {

                    @Override
                    public void onResult(final Result result) {
                        if (!result.isSuccess()) {
                            // The outcome is applied on the UI thread because it touches the
                            // overlay, the activity result and the shared page lists.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WFApp.getInstance().hideLoading();
                                    busy = true;
                                    // Keys read from the result map: viewshot in both modes;
                                    // index, config, layers and optional front in reader mode;
                                    // fill_picture otherwise.
                                    Map data = (Map) result.getData();
                                    String viewshot = (String) data.get("viewshot");
                                    // Reader mode hands index, filepath, config, layers and, when
                                    // present, front back to the caller with RESULT_OK, then
                                    // closes; the follow-up callback is not run.
                                    if (fromReader) {// 有上一级，返回给上一级
                                        Intent data2 = new Intent();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("index", (Integer) data.get("index"));
                                        bundle.putString("filepath", viewshot);
                                        bundle.putString("config", (String) data.get("config"));
                                        if (data.containsKey("front")) {
                                            bundle.putString("front", (String) data.get("front"));
                                        }
                                        bundle.putString("layers", (String) data.get("layers"));
                                        data2.putExtras(bundle);
                                        /*
                                         * 将结果传回上一级
                                         */
                                        getActivity().setResult(Activity.RESULT_OK, data2);
                                        getActivity().finish();
                                    } else {
                                        // 保存编辑好的页
                                        final FillInPicture recipe =
                                                (FillInPicture) data.get("fill_picture");
                                        // Stores the edited picture and the designer's current
                                        // template at currentIndex, so revisiting this page shows
                                        // the saved edit. fillInPictures must be non-null to reach
                                        // this line.
                                        fillInPictures.set(currentIndex, recipe);
                                        // 保存模板到details
                                        details.set(currentIndex, previewFragment.getTemplate());
                                        if (imagePaths != null) {
                                            // 删除旧的截图文件，换成新的
                                            final String path = imagePaths.get(currentIndex);
                                            final File file = new File(path);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                            imagePaths.set(currentIndex, viewshot);
                                        }

                                        // Runs only after the lists are updated, so the follow-up
                                        // step (such as moving pages) reads the saved state.
                                        if (callback != null) {
                                            callback.handleMessage(null);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        })).start();
    }// saveAndThen()

    /**
     * 选中模板
     * @param selectedIndex 模板索引
     */
    final void selectTemplateItem(int selectedIndex) {
        // Highlights, redraws and scrolls to the item. It is called with the index computed by the
        // request handler in showEditArea or by syncTemplateSelection.
        templateAdapter.setSelectedIndex(selectedIndex);
        templateAdapter.notifyDataSetChanged();
        templateList.scrollToPosition(selectedIndex);
    }

    /**
     * 进入下一页
     */
    private void goNext() {
        // busy is raised before saving, so callers checking isBusy can tell a page change is in
        // progress.
        busy = true;
        saveAndThen(new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Relies on a next page existing: the next button is shown only when hasNextPage
                // is true, and onItemClicked checks it too; otherwise details.get would throw.
                currentIndex++;
                currentItem = details.get(currentIndex);
                FillInPicture pic = null;
                if (fillInPictures != null) {
                    pic = fillInPictures.get(
                            currentIndex);
                }
                // 2: 向后翻页
                previewFragment.setItemWithPictures(currentItem, pic, 2);
                updateTitle(currentIndex);
                updateNavButtons();
                syncTemplateSelection();
            }
        });
    }


    /**
     * 载入Bundle中的页面数据
     * @param bundle 携带的Bundle
     */
    public final void applyResult(Bundle bundle) {
        // The old index picks the slide direction. For example, going from page 3 to page 1 gives
        // direction 1; staying put or moving forward gives 2.
        int oldIndex = currentIndex;
        final FillInPicture pic = restoreState(bundle);
        if (previewFragment != null) {
            // 1: 向前翻页，2: 向后翻页
            int direction = 2;
            if (oldIndex > currentIndex) {
                direction = 1;
            }
            previewFragment.setItemWithPictures(currentItem, pic, direction);
        }
        if (details != null) {
            pageCount = details.size();
        }
        updateTitle(currentIndex);
        updateNavButtons();
        syncTemplateSelection();
    }
    
    public final void setOnFinishCallback(MessageHandler callback) {
        this.onFinishCallback = callback;
    }
    /**
     * Alias that sets the same finish callback.
     */
    public final void setOnMenuHandler(MessageHandler callback) { setOnFinishCallback(callback); }
    
    public final void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }
    
    /**
     * 保存相关状态
     * @return 保存的数据
     */
    public final Bundle saveState() {
        // Keys written: index, images, fillInList and tempList. imagePaths must be an ArrayList or
        // null for the cast to succeed.
        Bundle bundle = new Bundle();
        bundle.putInt("index", currentIndex);
        bundle.putStringArrayList("images", (ArrayList<String>) imagePaths);
        bundle.putParcelableArrayList("fillInList", fillInPictures);
        bundle.putParcelableArrayList("tempList", details);
        return bundle;
    }

    /**
     * 结束，并返回结果
     */
    public final void finishWithResult() {
        // Returns the saveState bundle to the calling activity with RESULT_OK and closes it.
        Intent data = new Intent();
        Bundle bundle = saveState();
        data.putExtras(bundle);
        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * 重置busy状态
     */
    public final void clearBusy() {
        busy = false;
    }
    
    public final boolean isBusy() {
        return busy;
    }

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments only the template area is set up, leaving magDetailList, currentItem
        // and the designer unset.
        Bundle args = getArguments();
        final FillInPicture pic;
        if (args != null) {
            fromReader = getArguments().getBoolean("fromReader");
            if (fromReader) {
                // Reader mode loads one template from MagazineDetailStore by temp_seq, and the
                // picture from fillInPic. details stays null, so hasNextPage is false.
                int seq = getArguments().getInt("temp_seq");
                pic = getArguments().getParcelable("fillInPic");
                Log.verbose(getClass(), String.valueOf(seq));
                currentItem = MagazineDetailStore.getItem(seq);
            } else {
                pic = restoreState(args);
            }
            magDetailList = (List<Object>) args.get("magDetailList");
            // A fresh start creates the designer with the picture and template as its arguments.
            // After recreation the existing one is found by tag, so a second copy is not added.
            if (savedInstanceState == null) {
                previewFragment = new MagEditFragment();
                Bundle b = new Bundle();
                b.putParcelable("fillInPic", pic);// 把图片设置到设计器
                b.putParcelable("template", currentItem);
                previewFragment.setArguments(b);
                getChildFragmentManager().beginTransaction().replace
                        (R.id.layout_preview, previewFragment, "preview")
                        .commit();
            } else {
                previewFragment = (MagEditFragment) getChildFragmentManager()
                        .findFragmentByTag("preview");
            }
            previewFragment.setCacheDir(FileUtils.getMagTempDir());
            // The first handler hides the bottom bar when the designer opens its edit area. The
            // second shows the bar again with a 300 ms slide-in.
            previewFragment.setCallbacks(new MessageHandler() {
                @Override
                public void handleMessage(Message msg) {
                    Log.verbose(FillInEditFragment.this.getClass(), "doWhenShowEditArea");
                    getView().findViewById(R.id.layout_bottom_bar).setVisibility(View.GONE);
                }
            }, new MessageHandler() {

                @Override
                public void handleMessage(Message msg) {
                    Log.verbose(FillInEditFragment.this.getClass(), "doWhenHideEditArea");
                    final View nav_bar = getView().findViewById(R.id.layout_bottom_bar);
                    nav_bar.setVisibility(View.VISIBLE);
                    Animation animator = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.bottom_bar_in);
                    animator.setDuration(300);
                    nav_bar.startAnimation(animator);
                }
            });
            View prevBtn = getView().findViewById(R.id.btn_prev);
            View nextBtn = getView().findViewById(R.id.btn_next);
            // Reader mode edits one page, so both nav buttons are removed and no title count is
            // shown.
            if (fromReader) {
                prevBtn.setVisibility(View.GONE);
                nextBtn.setVisibility(View.GONE);
            } else {
                prevBtn.setOnClickListener(this);
                nextBtn.setOnClickListener(this);
                if (details != null) {
                    pageCount = details.size();
                }
                updateTitle(currentIndex);
                // 按钮状态
                updateNavButtons();
            }
        }
        // The template picker opens on every start, and the toggle icon gets this fragment as its
        // click listener.
        showEditArea();
        // 点击展开模板
        getView().findViewById(R.id.iv_template_toggle).setOnClickListener(this);
    }// onActivityCreated()

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded to the designer unchanged; this fragment handles none itself.
        if (previewFragment != null) {
            previewFragment.onActivityResult(requestCode, resultCode, data);
        }
    }// onActivityResult()

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        // If the list is GONE it is shown again. Otherwise the bottom bar slides down by the list
        // height over 350 ms, and when the animation ends the list is hidden and its adapter
        // detached.
        if (id == R.id.iv_template_toggle) {// 展开、隐藏模板区域
            if (templateListLayout.getVisibility() == View.GONE) {
                showEditArea();
            } else {
                if (templateListLayout != null) {
                    if (templateListLayout.getVisibility() == View.VISIBLE) {
                        // Measured once; for example, a 200 px list moves the bar 200 px down, and
                        // showEditArea later slides it back from 200 to 0.
                        if (slideDistance == 0) {
                            slideDistance = templateListLayout.getHeight();
                        }
                        final TranslateAnimation animation = new
                                TranslateAnimation(0, 0, 0 , slideDistance);
                        animation.setDuration(350);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) { }

                            /**
                             * 隐藏后清空模板列表
                             */
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                templateListLayout.setVisibility(View.GONE);
                                if (templateList != null) {
                                    // Detached while hidden; showEditArea sets the adapter again
                                    // when the list reopens.
                                    templateList.setAdapter((ListAdapter) null);
                                }
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) { }
                        });
                        getView().findViewById(R.id.layout_bottom_bar).startAnimation(animation);
                    }
                }
            }
        } else if (id == R.id.btn_next) {
            // Reports the action through notifyActivity before saving and moving forward.
            notifyActivity(R.string.ga_freecombmag_next);
            goNext();
        } else if (id == R.id.btn_prev) {
            notifyActivity(R.string.ga_freecombmag_previous);
            // Mirrors goNext in the other direction, with slide direction 1. The prev button is
            // shown only when currentIndex > 0, so the decrement stays in range.
            busy = true;
            saveAndThen(new MessageHandler() {
                @Override
                public void handleMessage(Message msg) {
                    currentIndex--;
                    currentItem = details.get(currentIndex);
                    FillInPicture pic = null;
                    if (fillInPictures != null) {
                        pic = fillInPictures.get(currentIndex);
                    }
                    // 1: 向前翻页
                    previewFragment.setItemWithPictures(currentItem, pic, 1);
                    updateTitle(currentIndex);
                    updateNavButtons();
                    syncTemplateSelection();
                }
            });
        }
    }// onClick()

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cleared so the callbacks that check previewFragment for null skip the designer after
        // destruction.
        previewFragment = null;
    }

    /**
     * 是否有下一页，有的话，可进入下一页
     * @return 有，则返回真；否则则为假
     */
    private boolean hasNextPage() {
        // For example, with 5 pages, index 3 gives 5 > 4, true, and index 4 gives 5 > 5, false.
        // Null details, as in reader mode, gives false.
        return details != null && details.size() > currentIndex + 1;
    }

    /**
     * 更新按钮
     */
    final void updateNavButtons() {
        // Next is shown only when another page exists. Prev is shown only when details is known
        // and the index is above 0.
        View prevBtn = getView().findViewById(R.id.btn_prev);
        View nextBtn = getView().findViewById(R.id.btn_next);
        setViewVisible(hasNextPage(), nextBtn);
        setViewVisible(details != null && currentIndex > 0, prevBtn);
    }

    /**
     * 展开编辑区域
     * 显示下方的面板，加载框的图像列表
     * 单击模板项，更改设计器上的模板项
     */
    private void showEditArea() {
        // Views are looked up once and cached in fields; later calls reuse them.
        if (templateListLayout == null) {
            templateListLayout = (LinearLayout)getView().findViewById(R.id.layout_template_list);
            toggleImage = (MyImageView)getView().findViewById(R.id.iv_template_toggle);
            toggleImage.setOnClickListener(this);
        }
        templateListLayout.setVisibility(View.VISIBLE);
        // Slides in only after a hide has measured slideDistance; the first show appears without
        // animation.
        if (slideDistance != 0) {
            TranslateAnimation animation = new TranslateAnimation(0, 0, slideDistance, 0);
            animation.setDuration(350);
            getView().findViewById(R.id.layout_bottom_bar).startAnimation(animation);
        }
        // Listener is attached once. Tapping an unselected item switches the designer to that
        // template and reports its extra via navigateTo; tapping the selected item does nothing.
        if (templateList == null){
            templateList = (HListView)getView().findViewById(R.id.hlv_template);
            templateList.setSelector(R.color.template_list_selector);
            templateList.setOnItemClickListener(new
                    AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, int position) {
                    if (templateAdapter.getSelectedIndex() != position) {
                        templateAdapter.setSelectedIndex(position);
                        templateAdapter.notifyDataSetChanged();
                        currentItem = (MagDetailItem) templateAdapter.getItem(position);
                        if (previewFragment != null) {
                            previewFragment.setItem(currentItem);
                        }
                        navigateTo(R.string.ga_freecombmag_changetemplate,
                                currentItem.getExtra() + "");
                    }
                }
            });
        }
        // Adapter is built once, from magDetailList, and each item shows the cover of its
        // MagDetailItem.
        if (templateAdapter == null) {
            templateAdapter = new TemplateAdapter(getActivity(), magDetailList,
                    new ImageHelper(FileUtils.getMagTempDir(), (byte) 0),
                    new TemplateAdapter.ItemProvider() {
                        @Override
                        public Object provideItem(int position) {
                            return ((MagDetailItem) magDetailList.get(position)).getCover();
                        }
                    });
        }
        // Set on every show, because hiding detaches the adapter.
        templateList.setAdapter(templateAdapter);
        // 更新选中状态
        Map<String, Object> data = new HashMap<>();
        data.put("magTempList", magDetailList);
        data.put("magDetail", currentItem);
        Request req1 = new Request(data);
        MagazineRequestHandler handler = new MagazineRequestHandler(getActivity());
        handler.runRequest(
                2015031201, req1, new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        int selectedIndex = (Integer) result.getData();
                        selectTemplateItem(selectedIndex);
                    }
                });
    }// showEditArea()

    /**
     * 和设计器同步模板列表中对应的item
     */
    final void syncTemplateSelection() {
        // Acts only while the picker is visible. It matches templates by getExtra() compared with
        // ==, and passes -1 when nothing matches or the list is empty. currentItem must be
        // non-null when the list is non-empty.
        if (templateListLayout != null
                && templateListLayout.getVisibility() == View.VISIBLE) {
            int selectedIndex = -1;
            if (magDetailList != null && magDetailList.size() != 0) {
                for (int i = 0, size = magDetailList.size(); i < size; i++) {
                    MagDetailItem item = (MagDetailItem) magDetailList.get(i);
                    if (currentItem.getExtra() == item.getExtra()) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
            selectTemplateItem(selectedIndex);
        }
    }

    @Override
    protected final boolean hasTitleBar() {
        return true;
    }

    @Override
    protected final String getTitle() {
        return getString(R.string.wf_basic_edit);
    }

    @Override
    protected final int getBackIconRes() {
        return iconRes;
    }

    @Override
    protected final boolean showBackButton() {
        return true;
    }

    @Override
    protected final OnClickListener getBackIconClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is passed to the activity's onBackPressed without saving the current page.
                getActivity().onBackPressed();
            }
        };
    }

    @Override
    protected final void prepare() {
        // Adds a single title item with id 1, empty text and the OK icon.
        addTitleItem(new TitleItem(1, "", R.drawable.basic_ic_tool_ok));
    }

}// FillInEditFragment
