/*
 * Shows a grid of page previews for a freely composed magazine and lets the user select, add,
 * reorder, delete and finally save the pages. On activity creation, a load request is posted to a
 * lazily created SaveViewshotTask, and its result fills three lists (images, templateList,
 * fillInList) that are kept aligned by index. The result then finds the grid, attaches its
 * listeners and binds a BookPageAdapter over images. The add button appends one entry to each
 * list. The sort/save button either submits a reorder request built from the adapter's current
 * order or opens a save dialog that submits a save request and opens BookActivity. The host
 * receives a state bundle through the result listener and can snapshot or restore lists through
 * saveState and restoreState.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.os.AsyncTaskCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.applog.AppLogger;
import com.galnovio.wonderfie.book.action.SaveViewshotTask;
import com.galnovio.wonderfie.book.adapter.BookPageAdapter;
import com.galnovio.wonderfie.book.data.BookTagStore;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.mag.MagazineDetailStore;
import com.galnovio.wonderfie.source.mag.MagazineInfo;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.askerov.dynamicgrid.DynamicGridView;

/**
 * 自由编排的画境演示界面
 */
public class FreeCombMagListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Null until the load result calls bindAdapter, and replaced by a new instance on every
     * bindAdapter call, which is why most uses check it for null first.
     */
    BookPageAdapter adapter;
    /** 控件-画境预览列表 */
    DynamicGridView gridView;
    /** 画作路径 */
    List<String> images;
    /** 模板集合 */
    ArrayList<MagDetailItem> templateList;
    /** 填充图片 */
    ArrayList<FillInPicture> fillInList;
    /** 画境 */
    Magazine magazine;
    /** [结果]数据加载完成监听器 */
    private MessageHandler resultListener;
    /** [编辑]进入删除模式监听器 */
    MessageHandler editStartListener;
    /** [编辑]退出删除模式监听器 */
    private MessageHandler editEndListener;
    /** [选择画构]当前选择画构监听器 */
    MessageHandler itemSelectListener;
    /** 控件-已选标签名称文本 */
    TextView tagNameView;
    /** 已选标签名称 */
    private String tagName;
    /** 画境默认标题 */
    String magazineTitle;

    /** 后台任务 */
    private SaveViewshotTask loader;
    /** UI线程处理器 */
    private Handler uiHandler;
    /** 画境页面数据集合 */
    private ArrayList<MagDetailItem> magDetailList;
    /** 是否有修改 */
    boolean modified;
    /** 标签seq */
    int tagSeq = -1;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * every delayed runnable posted through uiHandler runs on that thread.
     */
    public FreeCombMagListFragment() {
        uiHandler = new Handler();
        modified = false;
    }

    /**
     * 恢复数据
     */
    public final void restoreState(final Bundle data) {
        // The lists come straight from the bundle; the adapter is updated only if an earlier load
        // has already bound it, otherwise the lists wait for the next bindAdapter.
        fillInList = data.getParcelableArrayList("fillInList");
        templateList = data.getParcelableArrayList("tempList");
        images = data.getStringArrayList("images");
        // getInt yields 0 when the key is absent, so a bundle without an index restores to the
        // first preview.
        final int index = data.getInt("index");
        if (adapter != null) {
            adapter.setSelectedPosition(index);
            adapter.setImages(images);
        }
        // The scroll is posted 100 ms later so that it runs after the current pass on the
        // handler's thread; the null check covers the case where the load callback has not yet
        // assigned gridView.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (null != gridView) {
                    gridView.smoothScrollToPosition(index);
                }
            }
        }, 100);
    }

    /**
     * This listener receives, after a successful load, a Message whose obj is the bundle from
     * buildStateBundle(0).
     */
    public final void setResultListener(MessageHandler resultListener) {
        this.resultListener = resultListener;
    }
    /**
     * Delegates to setResultListener, so it sets the same load-result listener.
     */
    public final void setOnEditHandler(MessageHandler resultListener) { setResultListener(resultListener); }

    /**
     * editStartListener fires from the long-press handler; editEndListener fires from setEditMode,
     * but only when gridView.b() returns true there.
     */
    @Override
    public final void setEditListeners(MessageHandler editStartListener, MessageHandler editEndListener) {
        this.editStartListener = editStartListener;
        this.editEndListener = editEndListener;
    }

    /**
     * Called with a null Message on every grid item click, whether or not the selection changed.
     */
    public final void setItemSelectListener(MessageHandler itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }
    /**
     * Delegates to setItemSelectListener, so it replaces the item-select listener.
     */
    public final void setOnCloseHandler(MessageHandler itemSelectListener) { setItemSelectListener(itemSelectListener); }

    /**
     * Becomes true on a changed selection, on the add button and on the reorder branch; only
     * clearModified resets it.
     */
    public final boolean isModified() {
        return this.modified;
    }

    public final void clearModified() {
        this.modified = false;
    }

    /**
     * 取得数据
     *
     * @return Bundle 相关数据
     */
    public final Bundle saveState() {
        // Reads the selection from adapter, so it must only be called after the load result has
        // bound the adapter, otherwise it throws a NullPointerException.
        return buildStateBundle(adapter.getSelectedPosition());
    }

    @Override
    protected final int getBodyLayoutId() {
        return R.d.P;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires the hosting activity's intent to carry extras, and magazine is read from the
        // "magTemp" entry of that same bundle that is later wrapped into the load request.
        final Bundle extras = getActivity().getIntent().getExtras();
        magazine = extras.getParcelable("magTemp");

        // The load is posted 200 ms later, while the default-title AsyncTask below starts
        // immediately, so the two run independently of each other.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                notifyActivity(R.string.ga_freecombmag_make);
                // 提交任务
                Request data = new Request(extras);
                data.setBackground(true);
                data.setShowProgress(true);
                // Task code 2014101101 selects the load operation in the shared loader; the
                // callback runs with the result.
                getLoader().submit(2014101101, data, new ResultCallback() {
                    @Override
                    public final void onResult(Result result) {
                        if (result.isSuccess()) {
                            // 失败->退出画境编辑界面
                            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        } else {
                            // 取出数据
                            Map<String, Object> resultData = (Map<String, Object>) result.getData();
                            // 取出内容
                            magDetailList = (ArrayList<MagDetailItem>) resultData.get("magDetailList");
                            // These three lists are parallel by index: entry i of images,
                            // templateList and fillInList describe the same page. buildStateBundle
                            // later casts images to ArrayList, so the task must return an
                            // ArrayList here.
                            images = (List<String>) resultData.get("imageFinalPaths");
                            templateList = (ArrayList<MagDetailItem>) resultData.get("tempList");
                            fillInList = (ArrayList<FillInPicture>) resultData.get("fillInPicList");
                            // 通知结果监听器
                            if (resultListener != null) {
                                // Message.obtain takes a pooled message, and handleMessage is
                                // called directly rather than through a queue, so the listener
                                // runs synchronously inside this callback with selection index 0.
                                Message msg = Message.obtain();
                                msg.obj = buildStateBundle(0);
                                resultListener.handleMessage(msg);
                            }
                            // 控件-画境预览列表
                            gridView = (DynamicGridView) getView().findViewById(R.c.H);
                            // 预览列表点击事件
                            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Tapping the already-selected preview only re-notifies the
                                    // listener; a different position marks the fragment modified
                                    // and redraws the grid with the new selection.
                                    if (adapter.getSelectedPosition() != position) {
                                        // 表明有编辑
                                        modified = true;
                                        adapter.setSelectedPosition(position);
                                        adapter.notifyDataSetChanged();
                                    }
                                    // 通知选择监听器
                                    if (itemSelectListener != null) {
                                        // The listener receives null, so it must not read the
                                        // message.
                                        itemSelectListener.handleMessage(null);
                                    }
                                }
                            });
                            gridView.a(new DynamicGridView.e() {
                            });
                            // 预览列表长按事件->长按图片进入图片排序模式
                            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                // Returning true consumes the long press, so the item click
                                // listener does not also fire for the same gesture.
                                @Override
                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                    // 隐藏[增加]按钮
                                    FreeCombMagListFragment.this.getView().findViewById(R.c.aw).setVisibility(View.GONE);
                                    // 设置标题文字
                                    ((TextView) FreeCombMagListFragment.this.getView().findViewById(R.c.bG)).setText(R.string.wf_basic_edit);
                                    // 设置[排序]按钮文字
                                    ((Button) FreeCombMagListFragment.this.getView().findViewById(R.c.r)).setText(android.R.string.ok);
                                    // 设置编辑模式
                                    adapter.setEditMode(1);
                                    // The adapter's edit mode is set to 1 and redrawn before
                                    // gridView.a(position) is called with the pressed position.
                                    adapter.notifyDataSetChanged();
                                    gridView.a(position);
                                    // 通知进入编辑模式
                                    if (editStartListener != null) {
                                        editStartListener.handleMessage(null);
                                    }
                                    return true;
                                }
                            });
                            // 预览列表删除事件
                            gridView.a(new DynamicGridView.b() {
                                        // A delete is refused while the adapter holds two or fewer
                                        // items, so the grid never drops below two. For example,
                                        // with 3 items one delete leaves 2 and the next is refused
                                        // with a toast.
                                        @Override
                                        public final void a(int position) {
                                            if (adapter != null) {
                                                if (adapter.getCount() <= 2) {
                                                    // 画构不多于两幅时给予提示
                                                    Toast.makeText(getActivity(), R.string.wf_book_make_atleast, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    notifyActivity(R.string.ga_delete);
                                                    List<Object> dataList = adapter.getItems();
                                                    int mSize = dataList.size();
                                                    // The position is checked against the adapter's
                                                    // current item count before removal. Only the
                                                    // adapter's items change here; images, templateList
                                                    // and fillInList are left as they are.
                                                    if (position >= 0 && position < mSize) {
                                                        adapter.removeItem(dataList.get(position));
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        }
                                    }
                            );
                            // Must run after images is assigned and gridView is found, because the
                            // new adapter wraps images and is set on gridView.
                            bindAdapter();
                            // 按钮点击事件
                            getView().findViewById(R.c.Q).setOnClickListener(FreeCombMagListFragment.this);  //添加
                            getView().findViewById(R.c.r).setOnClickListener(FreeCombMagListFragment.this); //排序
                            getView().findViewById(R.c.U).setOnClickListener(FreeCombMagListFragment.this);
                            // Shows the page count from images.size() once loading is done.
                            updateCountText();
                        }
                    }
                });
            }
        }, 200);

        // 获取默认名称
        AsyncTaskCompat.executeParallel(new AsyncTask() {
            @Nullable
            @Override
            protected final Object doInBackground(Object[] params) {
                // Looks up this magazine's stored default titles when its seq is positive. If that
                // yields nothing and the seq is not 1, it falls back to the titles of magazine seq
                // 1. For example, seq 0 skips the first lookup and goes straight to seq 1, while
                // seq 1 with no title gets no fallback.
                int mrSeq = magazine.getSeq();
                String magName = null;
                if (mrSeq > 0) {
                    // getActivity can be null once the fragment is detached, and the lookup needs
                    // the activity cast to BaseActivity.
                    if (null != getActivity()) {
                        MagazineInfo mr = MagazineDetailStore.loadMagazine((BaseActivity) getActivity(), mrSeq);
                        if (null != mr) {
                            magName = CommonUtils.pickRandomFromJson(mr.getDefaultTitles());
                        }
                    }
                }
                if (TextUtils.isEmpty(magName) && mrSeq != 1) {
                    if (null != getActivity()) {
                        MagazineInfo magInfo = MagazineDetailStore.loadMagazine((BaseActivity) getActivity(), 1);
                        if (null != magInfo) {
                            magName = CommonUtils.pickRandomFromJson(magInfo.getDefaultTitles());
                        }
                    }
                }
                // Until this runs, magazineTitle is null, and the save dialog then falls back to
                // the default name string.
                magazineTitle = magName;
                return null;
            }

        }, new Void[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.verbose(getClass(), "onActivityResult");
        // Only request code 14110, the code set when opening BookTagSelectActivity from the save
        // dialog, is handled, and only when the result is RESULT_OK with non-null extras.
        switch (requestCode) {
            case 14110:
                if (resultCode == Activity.RESULT_OK) {
                    if (null != data) {
                        Bundle bun = data.getExtras();
                        if (null != bun) {
                            notifyActivity(R.string.ga_freecombmag_select_tag);
                            // getInt yields 0 if the selector omits "tag_seq"; tagSeq otherwise
                            // keeps -1 until a tag is picked.
                            tagSeq = bun.getInt("tag_seq");
                            tagName = bun.getString("name");
                            // tagNameView is null when the save dialog was never shown with its
                            // tag row, or after its OK button cleared it.
                            if (null != tagNameView) {
                                tagNameView.setText(tagName);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.c.Q) {
            // [增加]按钮
            notifyActivity(R.string.ga_add);
            // Set before the add task runs, so the fragment counts as modified even if the add
            // fails.
            modified = true;
            // 获取数据
            Bundle data = getActivity().getIntent().getExtras();
            // 提交任务
            final Request request = new Request(data);
            request.setBackground(true);
            request.setShowProgress(true);
            // Task code 2015020501 requests one new page built from the same intent extras that
            // the initial load used.
            getLoader().submit(2015020501, request, new ResultCallback() {
                @Override
                public final void onResult(Result result) {
                    if (result.isSuccess()) {
                        // 失败->提示
                        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        // 取出数据
                        Map<String, Object> resultData = (Map<String, Object>) result.getData();
                        // The same result entries are appended to each list, so the new page takes
                        // the same last index in images, templateList and fillInList. Each null
                        // list is simply skipped.
                        if (images != null) {
                            images.add((String) resultData.get("finalPath"));
                        }
                        if (templateList != null) {
                            templateList.add((MagDetailItem) resultData.get("template"));
                        }
                        if (fillInList != null) {
                            fillInList.add((FillInPicture) resultData.get("fillInPic"));
                        }
                        if (adapter != null) {
                            adapter.addImage((String) resultData.get("finalPath"));
                            adapter.notifyDataSetChanged();
                        }
                        updateCountText();
                        // 延时定位到最后一项
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (null != gridView) {
                                    // 此处有风险
                                    gridView.setSelection(templateList.size() - 1);
                                }
                            }
                        }, 100);
                    }
                }
            });
        } else if (id == R.c.r) {
            // [排序或保存]按钮
            if (null != gridView && gridView.b()) {
                // 当前是排序模式，可以重排
                notifyActivity(R.string.ga_sequence);
                // The reorder request carries the selected index, the adapter's items in their
                // current grid order ("finalList"), and the three parallel lists so the task can
                // rearrange them together.
                modified = true;
                Map<String, Object> data3 = new HashMap<>();
                data3.put("index", adapter.getSelectedPosition());
                data3.put("finalList", adapter.getItems());
                data3.put("list", images);
                data3.put("tempList", templateList);
                data3.put("fillInPicList", fillInList);
                final Request request2 = new Request(data3);
                request2.setBackground(true);
                request2.setShowProgress(true);
                getLoader().submit(2015020502, request2, new ResultCallback() {
                    @Override
                    public final void onResult(Result result) {
                        // The result replaces all three lists and supplies the selection index,
                        // which is unboxed from the map and so must be present as an Integer.
                        final Map<String, Object> resultData = (Map<String, Object>) result.getData();
                        images = (List<String>) resultData.get("imageFinalPaths");
                        templateList = (ArrayList<MagDetailItem>) resultData.get("tempList");
                        fillInList = (ArrayList<FillInPicture>) resultData.get("fillInPicList");
                        int index = (int) resultData.get("index");
                        if (adapter != null) {
                            adapter.setSelectedPosition(index);
                            // Edit mode 0 and a redraw return the adapter to its normal display.
                            adapter.setEditMode(0);
                            adapter.notifyDataSetChanged();
                        }
                        // Passes false so the existing adapter is kept instead of being recreated
                        // by bindAdapter.
                        setEditMode(false);
                    }
                });
            } else {
                // 弹出对话框供保存画作
                final MessageDialog dialog = new MessageDialog(getActivity());
                // Inflated with a null root because the view is handed to the dialog as its
                // content.
                View alertContentView = LayoutInflater.from(getActivity())
                        .inflate(R.d.C, null);
                dialog.setContent(alertContentView);
                final EditText text = (EditText) alertContentView.findViewById(R.c.A);
                // Prefers the background-loaded default title; when it is still null or empty, the
                // resource default name is used instead.
                String mName = magazineTitle;
                if (TextUtils.isEmpty(mName)) {
                    text.setText(getString(R.string.wf_book_default_name));
                } else {
                    text.setText(mName);
                }
                // 设置光标位置为最后
                text.setSelection(text.getText().toString().length());
                // 修改tag·显示tag·选择tag
                if (new BookTagStore().countTags() > 0) {
                    // The tag row is shown only when BookTagStore has at least one tag.
                    // tagNameView is captured here so onActivityResult can write the chosen name
                    // into it.
                    LinearLayout layoutTags = (LinearLayout) alertContentView.findViewById(R.c.aM);
                    layoutTags.setVisibility(View.VISIBLE);
                    LinearLayout layoutTag = (LinearLayout) alertContentView.findViewById(R.c.aR);
                    tagNameView = (TextView) alertContentView.findViewById(R.c.bP);
                    layoutTag.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v3) {
                            // Passes the current tagSeq (-1 if none chosen yet) to the tag
                            // selector, opened with request code 14110.
                            final Bundle data3 = new Bundle();
                            data3.putInt("tag_seq", tagSeq);
                            ActivityRequest request2 = new ActivityRequest();
                            request2.setBundle(data3);
                            request2.setRequestCode(14110);
                            FreeCombMagListFragment.this.openActivity(request2, BookTagSelectActivity.class);
                        }
                    });
                }
                // 是否公开
                boolean isPublic;
                // Logged-in members get the checkbox preset from their public setting; otherwise
                // its row is hidden and sharing defaults to false.
                if (MemberManager.getInstance().isLoggedIn()) {
                    isPublic = MemberManager.getInstance().isPublic();
                } else {
                    alertContentView.findViewById(R.c.aF).setVisibility(View.GONE);
                    isPublic = false;
                }
                final CheckBox box = (CheckBox) alertContentView.findViewById(R.c.v);
                box.setChecked(isPublic);
                // 保存对话框点击事件
                dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonCallback() {
                    @Override
                    public final void onClick() {
                        // Cleared so that later tag results do not write into the view of a
                        // dismissed dialog.
                        tagNameView = null;
                        // The save payload combines the three parallel lists, the edited name,
                        // tagSeq (-1 when no tag was picked), the checkbox state, type 0 and the
                        // magazine template.
                        Map<String, Object> data3 = new HashMap<String, Object>();
                        data3.put("images", images);
                        data3.put("name", text.getText().toString());
                        data3.put("tag_seq", tagSeq);
                        data3.put("fillInList", fillInList);
                        data3.put("details", templateList);
                        data3.put("type", 0);
                        data3.put("isSharePublic", box.isChecked());
                        data3.put("magTemp", magazine);
                        // 保存请求
                        Request request = new Request(data3);
                        request.setBackground(true);
                        request.setShowProgress(true);
                        // The save uses a fresh SaveViewshotTask with code 20141192 rather than
                        // the shared loader from getLoader.
                        SaveViewshotTask loader = new SaveViewshotTask(getActivity());
                        loader.submit(20141192, request, new ResultCallback() {
                                            @Override
                                            public final void onResult(Result result) {
                                                final Bundle bun = new Bundle();
                                                // The result data is unboxed as the saved album's
                                                // seq, so it must be an Integer, and it is passed to
                                                // BookActivity as "album_seq".
                                                bun.putInt("album_seq", (int) result.getData());
                                                final ActivityRequest request2 = new ActivityRequest();
                                                request2.setBundle(bun);
                                                request2.finish();
                                                FreeCombMagListFragment.this.openActivity(request2, BookActivity.class);
                                                // The event label joins seq and name with a colon,
                                                // for example seq 7 and name "Spring" give
                                                // "7:Spring".
                                                navigateTo(R.string.ga_save, magazine.getSeq() + ":" + magazine.getName());
                                                AppLogger.getInstance().uploadLog("album", "make", magazine.getSeq()+"", "");
                                            }
                                        }
                        );
                    }
                });
                dialog.show();
            }
        } else if (id == R.c.U) {
            // [返回]按钮
            getActivity().onBackPressed();
        }
    }

    /**
     * 退出编辑模式并重新绑定列表
     */
    public final void enableEditMode() {
        // Calls setEditMode(true), which restores the normal controls and, when gridView.b()
        // returns true, calls gridView.a(), rebinds the adapter and fires the end listener.
        setEditMode(true);
    }

    /**
     * 删除所有画作文件
     */
    public final void deleteImages() {
        // Deletes every file named in images that exists, ignoring whether each delete succeeds.
        // The paths stay in the list afterwards, so the previews then point at removed files.
        if (images != null) {
            int size = images.size();
            for (int i = 0; i < size; i++) {
                String path = images.get(i);
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 处于编辑模式时退出编辑模式
     *
     * @return 是否已处理
     */
    public final boolean handleBackPress() {
        // Returns true only when the grid exists and gridView.b() returns true; in that case
        // setEditMode(true) is applied and the back press is consumed.
        boolean handled = false;
        if (null != gridView && gridView.b()) {
            setEditMode(true);
            handled = true;
        }
        return handled;
    }

    /**
     * 数据打包
     *
     * @param index 当前选择预览图索引
     * @return 打包内容
     */
    private Bundle buildStateBundle(int index) {
        // The keys written here are "magDetailList", "index", "details", "images" and
        // "fillInList". images is cast to ArrayList, so any other List type throws
        // ClassCastException.
        Bundle data = new Bundle();
        data.putParcelableArrayList("magDetailList", magDetailList);
        data.putInt("index", index);
        data.putParcelableArrayList("details", templateList);
        data.putStringArrayList("images", (ArrayList<String>) images);
        data.putParcelableArrayList("fillInList", fillInList);
        return data;
    }

    /**
     * 更新画构数量
     */
    private void updateCountText() {
        // A null images list shows a count of 0. The method needs a live view, so it must only run
        // while the fragment's view exists.
        int count = 0;
        if (images != null) {
            count = images.size();
        }
        ((TextView) getView().findViewById(R.c.bG)).setText(
                getString(R.string.wf_book_make_page_all, count)
        );
    }

    /**
     * 退出编辑模式
     *
     * @param doReload 是否重新绑定适配器
     */
    private void setEditMode(boolean doReload) {
        // 显示增加按钮
        getView().findViewById(R.c.aw).setVisibility(View.VISIBLE);
        // 预览画构数量
        updateCountText();
        // 排序按钮文字
        ((Button) getView().findViewById(R.c.r)).setText(R.string.wf_basic_save);
        // The add button, count text and button label are reset unconditionally; gridView.a(), the
        // optional rebind and the end listener only run when gridView.b() returns true.
        if (null != gridView && gridView.b()) {
            gridView.a();
            if (doReload) {
                // Rebinding builds a new adapter over the current images list.
                bindAdapter();
            }
            // 退出编辑模式
            if (editEndListener != null) {
                // The end listener receives null, so it must not read the message.
                editEndListener.handleMessage(null);
            }
        }
    }

    /**
     * 给GridView预览列表加载适配器
     */
    private void bindAdapter() {
        // 重新设置列表
        adapter = new BookPageAdapter(getActivity(), images);
        // gridView must already have been found in the load callback; calling this earlier throws
        // a NullPointerException.
        gridView.setAdapter(adapter);
    }

    /**
     * 获取后台任务（首次使用时创建）
     *
     * @return 后台任务
     */
    private SaveViewshotTask getLoader() {
        // Created on first use with the current activity, then reused by the load, add and reorder
        // requests for the lifetime of the fragment instance.
        if (loader == null) {
            loader = new SaveViewshotTask(getActivity());
        }
        return loader;
    }

}
