/*
 * Shows the device's photos as a grid with sticky date headers, plus a slide-in album list and an
 * overlay of date groups for jumping within the grid. In onCreate it picks a column count from the
 * configured options and a saved preference. Once the activity exists, onActivityCreated wires the
 * views and asks an AlbumController for albums, date sections and time groups. loadGroupsFrom
 * copies these into lists shared with the grid and group adapters, and choosing another album or
 * deleting a selection sends more controller requests whose results take the same path. A tapped
 * photo goes to the pick listener, unless selection mode has put up a title bar with select-all
 * and delete actions.
 */
package com.galnovio.wonderfie.photo.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.TitleItem;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.photo.adapter.AlbumAdapter;
import com.galnovio.wonderfie.photo.adapter.FolderExpandableAdapter;
import com.galnovio.wonderfie.photo.adapter.PhotoGridAdapter;
import com.galnovio.wonderfie.photo.controller.AlbumController;
import com.galnovio.wonderfie.photo.loader.ImageLoader;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.SystemUtils;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The grid's ImageLoader gets this fragment as its pickListener in loadGroupsFrom, which is why
 * the fragment implements ImageLoader.ImagePickListener.
 */
public final class PhotoListFragment extends BaseFragment implements View.OnClickListener, ImageLoader.ImagePickListener {
    /**
     * Read once, when the class loads, from the "GalleryUi" config section. When it equals
     * "PicBot", prepare adds no title items and two plain buttons switch between 4 and 6 columns
     * instead.
     */
    private static final String uiName = AppConfig.getInstance().getString("GalleryUi", "ui");
    OnImagePickListener pickListener;
    StickyGridHeadersGridView gridView;
    PhotoGridAdapter photoAdapter;
    private ExpandableListView groupListView;
    private LinearLayout groupContainer;

    MessageHandler callback;

    ImageLoader imageLoader;

    /**
     * Swaps the back icon for a close icon and hides the bookshelf title item. prepare reads it
     * when it runs, so enableCloseMode only affects title items added after it is called.
     */
    private boolean closeMode = false;
    /**
     * Nothing in this class assigns it, so it stays true: the first visible position is always
     * saved in onDestroy and restored after the first load.
     */
    private boolean restorePosition = true;

    /**
     * albums is replaced by each album-list result. photos, sections and timeMap are created once,
     * then cleared and refilled in place, so the same objects handed to PhotoGridAdapter and
     * FolderExpandableAdapter at creation keep getting the new data.
     */
    List<AlbumItem> albums;
    List<ImageItem> photos;
    List<AlbumLoader.DateSection> sections;
    Map<String, List<AlbumLoader.SectionHeader>> timeMap;
    private FolderExpandableAdapter groupAdapter;
    LinearLayout albumPanel;
    ListView albumListView;
    AlbumAdapter albumAdapter;
    private TextView dateText;
    private ImageView gotopButton;
    private AlbumController mediaLoader;

    /**
     * Only the starting value; onCreate replaces it with a saved or configured count before the
     * grid is built.
     */
    int columns = 4;
    private boolean hasVideo;

    private Button cols4Button;
    private Button cols6Button;

    /**
     * Filled in onCreate from the "cols" config value. For example "4,6" gives {4, 6}, and an
     * empty value gives {4, 6, 8}.
     */
    private int[] colOptions;
    /**
     * Makes onScroll check the go-to-top button only on its first call after the listener is set;
     * after that, only onScrollStateChanged updates the button.
     */
    private boolean scrollHandled = false;
    /**
     * Index into albums of the album whose photos the grid shows; showAlbumTitle, loadGroupsFrom
     * and getAlbumId all read through it.
     */
    int selectedAlbum = 0;

    @Override
    protected int getBodyLayoutId() {
        return R.d.i;
    }

    @Override
    protected void prepare() {
        if (!uiName.equals("PicBot")) {
            // The column switcher appears only when there is more than one option to cycle
            // through. Its icon matches the current count: 6 and 8 get their own icons, and any
            // other count shows the 4-column icon.
            if (colOptions.length > 1) {
                int res = columns == 6 ? R.drawable.photos_ic_display6
                        : columns == 8 ? R.drawable.photos_ic_display8
                        : R.drawable.photos_ic_display4;
                addTitleItem(new TitleItem(0, "", res));
            }
            // The date-group item is shown unless the config explicitly sets disableDate to
            // "true"; a missing value keeps it.
            if (!"true".equals(AppConfig.getInstance().getString("WonderfiePhoto", "disableDate"))) {
                addTitleItem(new TitleItem(1, "", R.drawable.photos_ic_time));
            }
            if ("enable".equals(AppConfig.getInstance().getString("WonderfiePhoto", "toMyBook")) && !closeMode) {
                addTitleItem(new TitleItem(2, getString(R.string.wf_book_my), 0));
            }
        }
    }

    @Override
    protected void onItemClicked(int id) {
        // Moves to the next configured count and wraps at the end. With {4, 6, 8} and columns 8,
        // the match is at i = 2, so index becomes 3 and wraps to 0, giving 4; from 6 the result is
        // 8.
        if (id == 0) {
            // an unknown column count moves on to the second option
            int index = 1;
            for (int i = 0, len = colOptions.length; i < len; i++) {
                if (columns == colOptions[i]) {
                    index = i + 1;
                    break;
                }
            }
            index = index >= colOptions.length ? 0 : index;
            columns = colOptions[index];
            int res = R.drawable.photos_ic_display4;
            if (columns == 6) {
                res = R.drawable.photos_ic_display6;
            } else if (columns == 8) {
                res = R.drawable.photos_ic_display8;
            }
            ((ImageView) getView().findViewById(id)).setImageResource(res);
            // Saving the count lets onCreate start from it the next time the fragment is built.
            WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("photolist_display_cols", columns).commit();
            navigateTo(R.string.ga_photo_switch_cols, "" + columns);
            updateColumns();
        } else if (id == 1) {
            // Works as a toggle: if the group overlay is showing, setGroupsVisible(true) hides it
            // with an animation; otherwise showGroups opens it.
            if (groupContainer.getVisibility() == View.VISIBLE) {
                setGroupsVisible(true);
            } else {
                showGroups();
            }
        } else if (id == 2) {
            launchActivityByName(null, "com.galnovio.wonderfie.book.gui.BookListMainActivity");
            notifyActivity(R.string.ga_bookbasic_bookshelf);
        } else if (id == 9) {
            columns = 4;
            updateColumns();
        } else if (id == 10) {
            columns = 6;
            updateColumns();
        }
    }

    @Override
    protected void onBroadcast(Context context, Intent intent) {
        // A refresh broadcast reruns the full load, which rebuilds the album list and resets the
        // grid data.
        if ("com.galnovio.wonderfie.action.photo.refresh".equals(intent.getAction())) {
            loadPhotos();
        }
    }

    @Override
    protected void addFilterActions(IntentFilter filter) {
        addAction("com.galnovio.wonderfie.action.photo.refresh", filter);
    }

    @Override
    protected boolean hasHeader() {
        return true;
    }

    @Override
    protected int getBackIconRes() {
        return closeMode ? R.drawable.basic_ic_title_close : R.drawable.basic_ic_title_back;
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    public void setCallback(MessageHandler callback) {
        this.callback = callback;
    }

    public void setPickListener(OnImagePickListener pickListener) {
        this.pickListener = pickListener;
    }

    public void setVisibilityCallbacks(MessageHandler onHide, MessageHandler onShow) { setEditListeners(onHide, onShow); }

    /** True while the album panel is shown. */
    public boolean hasOpenPanel() {
        // False before onActivityCreated has found the panel and after onDestroy has cleared it.
        return albumPanel != null && albumPanel.getVisibility() == View.VISIBLE;
    }

    public void closePanel() {
        hideAlbumPanel();
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
        Log.debug(getClass(), "hasVideo:" + hasVideo);
    }

    public void enableCloseMode() {
        closeMode = true;
    }

    /**
     * Valid only after a load result has set albums; selectedAlbum must index into that list.
     */
    public int getAlbumId() {
        return albums.get(selectedAlbum).getId();
    }

    @Override
    protected View.OnClickListener getSideClickListener() {
        // Toggles the album panel. Opening it makes the panel visible at once and animates only
        // the list inside; closing is left to hideAlbumPanel.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (albumPanel.getVisibility() == View.VISIBLE) {
                    hideAlbumPanel();
                } else {
                    albumPanel.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.a.e);
                    albumListView.startAnimation(anim);
                }
            }
        };
    }

    /**
     * Every view reference is looked up here. updateColumns and scrollToItem null-check gridView
     * so they still work if called before this runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.verbose(getClass(), "onActivityCreated");
        gridView = (StickyGridHeadersGridView) getView().findViewById(R.c.i);
        gridView.setNumColumns(columns);
        gridView.a();
        gridView.setFastScrollEnabled(false);
        gridView.setFastScrollAlwaysVisible(false);
        groupListView = (ExpandableListView) getView().findViewById(R.c.h);
        // Tapping a date entry scrolls the grid to that header's adapter position and then closes
        // the overlay with its animation.
        groupListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                AlbumLoader.SectionHeader header = (AlbumLoader.SectionHeader) groupAdapter.getChild(groupPosition, childPosition);
                scrollToItem(header.getPosition());
                setGroupsVisible(true);
                return false;
            }
        });
        groupContainer = (LinearLayout) getView().findViewById(R.c.x);
        groupContainer.setOnClickListener(this);
        albumListView = (ListView) getView().findViewById(R.c.z);
        albumPanel = (LinearLayout) getView().findViewById(R.c.t);
        albumPanel.setOnClickListener(this);
        dateText = getTitleView();
        gotopButton = (ImageView) getView().findViewById(R.c.p);
        gotopButton.setOnClickListener(this);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops, the go-to-top button fades in once the first visible
                // position is past 1 (that is, 2 or more) and fades out otherwise. The GONE check
                // keeps an already shown button from restarting its animation.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (gridView.getFirstVisiblePosition() > 1) {
                        if (gotopButton.getVisibility() == View.GONE) {
                            gotopButton.setVisibility(View.VISIBLE);
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.a.a);
                            anim.setDuration(800);
                            gotopButton.startAnimation(anim);
                        }
                    } else {
                        hideGotoTop();
                    }
                }
                // Thumbnail loading pauses during a fling and resumes when the user drags or the
                // list settles, so fast scrolling does not queue decodes for rows that fly past.
                if (imageLoader != null) {
                    ImageLoader loader = imageLoader;
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            loader.resume();
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            loader.resume();
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            loader.pause();
                            break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (!scrollHandled) {
                    scrollHandled = true;
                    if (gridView.getFirstVisiblePosition() > 1) {
                        if (gotopButton.getVisibility() == View.GONE) {
                            gotopButton.setVisibility(View.VISIBLE);
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.a.a);
                            anim.setDuration(800);
                            gotopButton.startAnimation(anim);
                        }
                    } else {
                        hideGotoTop();
                    }
                }
            }
        });
        // Started only after every listener and view is in place, because the result callback
        // fills the adapters behind gridView and groupListView.
        loadPhotos();
        // The 4- and 6-column buttons exist only in the "PicBot" layout, so they are looked up
        // only for that UI.
        if (uiName.equals("PicBot")) {
            cols4Button = (Button) getView().findViewById(R.c.C);
            cols6Button = (Button) getView().findViewById(R.c.D);
            cols4Button.setOnClickListener(this);
            cols6Button.setOnClickListener(this);
        }
    }

    private void loadPhotos() {
        // The request carries the current column count; the same method serves the first load and
        // refresh broadcasts.
        Request req = new Request(columns);
        req.setBackground(true);
        req.setShowProgress(true);
        req.dismissProgress();
        // loads the album list together with the photos of the current album
        getMediaLoader().startRequest(2014101502, req, new ResultCallback() {
            @Override
            public void onResult(Result result) {
                // A result can arrive after the user has left; once the fragment has no activity
                // or is detached, its views must not be touched, so the result is dropped.
                if (result.isSuccess() || getActivity() == null || isDetached()) {
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> resultItems = (Map<String, Object>) result.getData();
                // The result map holds "index" for the album to select, "list" for the albums, and
                // "times" and "sections", which loadGroupsFrom reads.
                int index = (Integer) resultItems.get("index");
                albums = (List<AlbumItem>) resultItems.get("list");
                setupAlbumList(index);
                loadGroupsFrom(resultItems);
                // Returns to the first visible position that onDestroy saved last time, or to 0
                // when none was saved.
                if (restorePosition) {
                    SharedPreferences sp = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
                    int lastVisibleIndex = sp.getInt("photoList_last_selection", 0);
                    scrollToItem(lastVisibleIndex);
                }
            }
        });
    }

    /**
     * Every call builds a new album adapter with its own ImageLoader for 50dp square thumbnails,
     * and replaces the item listener, so it is safe to call again after a reload or a delete.
     */
    private void setupAlbumList(int index) {
        selectedAlbum = index;
        showAlbumTitle(index);

        int thumbSize = CommonUtils.dpToPx(getActivity(), 50.0f);
        ImageLoader albumLoader = new ImageLoader(albumListView, new ImageSize(
                thumbSize, thumbSize));
        albumAdapter = new AlbumAdapter(getActivity(), albums, albumLoader);
        albumAdapter.setSelectedIndex(selectedAlbum);
        albumListView.setAdapter(albumAdapter);
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                albumPanel.setVisibility(View.GONE);
                // Tapping the album already shown only closes the panel. Any other album hides the
                // group overlay at once, moves the highlight and the title, and requests that
                // album's photos at the current column count.
                if (selectedAlbum != position) {
                    setGroupsVisible(false);
                    selectedAlbum = position;
                    albumAdapter.setSelectedIndex(position);
                    albumAdapter.notifyDataSetChanged();
                    showAlbumTitle(position);
                    Map<String, Object> requestItems = new HashMap<String, Object>();
                    AlbumItem item = albums.get(position);
                    requestItems.put("albums", item);
                    requestItems.put("cols", columns);
                    Request req = new Request(requestItems);
                    req.setBackground(true);
                    req.setShowProgress(true);
                    // loads the photos of the chosen album
                    getMediaLoader().startRequest(2014101503, req, new ResultCallback() {
                        @Override
                        public void onResult(Result result) {
                            if (result.isSuccess() || getActivity() == null || isDetached()) {
                                return;
                            }
                            @SuppressWarnings("unchecked")
                            Map<String, Object> resultItems = (Map<String, Object>) result.getData();
                            loadGroupsFrom(resultItems);
                            // A different album starts at its top, so the grid jumps to 0 and the
                            // go-to-top button fades out.
                            scrollToItem(0);
                            hideGotoTop();
                        }
                    });
                }
            }
        });
    }

    /**
     * Needs albums to be set and selectedAlbum to be in range: the grid's photos come from the
     * selected album item, not from the result map.
     */
    private void loadGroupsFrom(Map<String, Object> resultItems) {
        @SuppressWarnings("unchecked")
        Map<String, List<AlbumLoader.SectionHeader>> times = (Map<String, List<AlbumLoader.SectionHeader>>) resultItems
                .get("times");
        // A LinkedHashMap keeps groups in the order the controller's map returns them, and the
        // group indices expanded in refreshGroups and showGroups follow that order.
        if (timeMap == null) {
            timeMap = new LinkedHashMap<String, List<AlbumLoader.SectionHeader>>();
        }
        timeMap.clear();
        if (times != null) {
            timeMap.putAll(times);
        }
        refreshGroups();

        @SuppressWarnings("unchecked")
        List<AlbumLoader.DateSection> esections = (List<AlbumLoader.DateSection>) resultItems
                .get("sections");
        if (sections == null) {
            sections = new ArrayList<AlbumLoader.DateSection>();
        } else {
            sections.clear();
        }
        if (esections != null) {
            sections.addAll(esections);
        }

        if (photos == null) {
            photos = new ArrayList<ImageItem>();
        } else {
            photos.clear();
        }
        photos.addAll(albums.get(selectedAlbum).getImages());
        // The grid adapter and its loader are built only on the first result; later results just
        // refill the shared lists and notify. Thumbnails are a tenth of the screen width, for
        // example 108px squares on a 1080px-wide screen.
        if (photoAdapter == null) {
            int thumbSize = SystemUtils
                    .getScreenWidth(getActivity()) / 10;

            ImageSize size = new ImageSize(
                    thumbSize, thumbSize);
            imageLoader = new ImageLoader(gridView, size);
            imageLoader.pickListener = PhotoListFragment.this;
            photoAdapter = new PhotoGridAdapter(getActivity(),
                    sections, photos, columns, imageLoader);

            gridView.setAdapter(photoAdapter);
            photoAdapter.setListener(new PhotoGridAdapter.SelectionListener() {
                @Override
                public void onSelectionModeStarted() {
                    if (editStartListener != null) {
                        editStartListener.handleMessage(null);
                    }
                    TitleBarController tbc = new TitleBarController() {
                        @Override
                        public void initTitleBar() {
                            addTitleItem(new TitleItem(
                                    100,
                                    getString(R.string.wf_basic_select_all),
                                    0));
                            addTitleItem(new TitleItem(
                                    101,
                                    getString(R.string.wf_basic_delete),
                                    0));
                        }

                        @Override
                        public void onTitleItemClicked(
                                int id) {
                            if (id == 100) {
                                PhotoListFragment.this.notifyActivity(R.string.ga_select_all);
                                // After selecting everything, the title is refreshed so the count
                                // shown matches the adapter.
                                photoAdapter.selectAll();
                                TitleBarController controller = getTitleController();
                                if (controller != null) {
                                    controller
                                            .setTitleText(getString(
                                                    R.string.wf_basic_selected,
                                                    photoAdapter
                                                            .getSelectedCount()));
                                }
                            } else if (id == 101) {
                                PhotoListFragment.this.notifyActivity(R.string.ga_delete);
                                // With nothing selected, delete does nothing and shows no
                                // confirmation dialog.
                                if (photoAdapter == null || photoAdapter.getSelectedCount() == 0) {
                                    return;
                                }
                                MessageDialog dialog = new MessageDialog(
                                        getActivity());
                                dialog.setMessageResId(R.string.wf_myphoto_photo_delete_msg);
                                dialog.setNegativeButton(
                                        android.R.string.cancel,
                                        null);
                                dialog.setPositiveButton(
                                        android.R.string.ok,
                                        new MessageDialog.ButtonCallback() {
                                            @Override
                                            public void onClick() {
                                                // The paths are captured before the request starts.
                                                // The callback sends the message handler a separate
                                                // copy, so the receiver does not share this list.
                                                final List<String> selected = photoAdapter
                                                        .getSelectedPaths();
                                                Request req = new Request();
                                                req.setBackground(true);
                                                req.setShowProgress(true);
                                                Map<String, Object> args = new HashMap<String, Object>();
                                                args.put("selected", selected);
                                                args.put("cols", columns);
                                                req.setData(args);
                                                // deletes the selected photos and reloads the albums
                                                getMediaLoader().startRequest(2015031001, req, new ResultCallback() {
                                                    @Override
                                                    public void onResult(Result result) {
                                                        if (callback != null) {
                                                            Message m = new Message();
                                                            List<String> newList = new ArrayList<String>();
                                                            newList.addAll(selected);
                                                            m.obj = newList;
                                                            callback.handleMessage(m);
                                                        }
                                                        // The selection is cleared, selection mode ends and
                                                        // the title bar hides whatever the result is; this
                                                        // runs before the detached check so the UI resets
                                                        // even if the reload is skipped.
                                                        photoAdapter.clearSelectedPaths();
                                                        photoAdapter.exitSelectionMode();
                                                        PhotoListFragment.this.hideTitleBar();
                                                        if (result.isSuccess() || getActivity() == null || isDetached()) {
                                                            return;
                                                        }
                                                        @SuppressWarnings("unchecked")
                                                        Map<String, Object> resultItems = (Map<String, Object>) result.getData();
                                                        int index = (Integer) resultItems.get("index");
                                                        // A delete returns the same shape of result as the
                                                        // first load, so the album list and grid are rebuilt
                                                        // the same way.
                                                        albums = (List<AlbumItem>) resultItems.get("list");
                                                        setupAlbumList(index);
                                                        loadGroupsFrom(resultItems);
                                                    }
                                                });
                                            }
                                        });
                                dialog.show();
                            }
                        }

                        @Override
                        public void release() {
                            if (editEndListener != null) {
                                editEndListener.handleMessage(null);
                            }
                            photoAdapter
                                    .exitSelectionMode();
                        }
                    };
                    // The title bar must be attached before callTitleSelected, which reads it to
                    // show the starting selected count.
                    attachTitleBar(tbc);
                    callTitleSelected();
                }

                @Override
                public void onPhotoClicked(
                        Bitmap image,
                        String filePath) {
                    // While the selection title bar is active, a tap only changes the selection,
                    // so the count is refreshed. Otherwise the tapped photo goes to the pick
                    // listener, if one is set.
                    if (isTitleBarActive()) {
                        TitleBarController controller = getTitleController();
                        if (controller != null) {
                            controller
                                    .setTitleText(getString(
                                            R.string.wf_basic_selected,
                                            photoAdapter
                                                    .getSelectedCount()));
                        }
                    } else {
                        if (pickListener != null) {
                            pickListener.onImagePicked(image, filePath);
                        }
                    }
                }
            });
        } else {
            photoAdapter.notifyDataSetChanged();
        }
    }

    private void callTitleSelected() {
        TitleBarController controller = getTitleController();
        if (controller != null) {
            controller.setTitleText(getString(R.string.wf_basic_selected, photoAdapter.getSelectedCount()));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.c.x) {
            setGroupsVisible(true);
        } else if (id == R.c.t) {
            hideAlbumPanel();
        } else if (id == R.c.p) {
            scrollToItem(0);
            gotopButton.setVisibility(View.GONE);
            notifyActivity(R.string.ga_photo_gotop);
        } else if (id == R.c.C) {
            columns = 4;
            updateColumns();
        } else if (id == R.c.D) {
            columns = 6;
            updateColumns();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String str = AppConfig.getInstance().getString("WonderfiePhoto", "cols");
        // An empty setting splits into one empty string, so the isEmpty check sends it to the {4,
        // 6, 8} default rather than to a one-element array.
        String[] data = str.split(",");
        int size = data.length;
        if (size > 0 && (size != 1 || !TextUtils.isEmpty(data[0]))) {
            colOptions = new int[size];
            for (int i = 0; i < size; i++) {
                colOptions[i] = CommonUtils.parseInteger(data[i], 0);
            }
        } else {
            colOptions = new int[] { 4, 6, 8 };
        }
        // 0 when the preference has never been written; onItemClicked is the only writer in this
        // class.
        int lastCols = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).getInt("photolist_display_cols", 0);
        int result = Arrays.binarySearch(colOptions, lastCols);
        if (result != -1) {
            columns = lastCols;
        } else {
            columns = colOptions[0];
        }
        // colOptions and columns are settled before super.onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Saves the first visible grid position that loadPhotos restores on the next load; this
        // reads gridView, so it runs before the references are cleared below.
        if (restorePosition) {
            SharedPreferences sp = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
            sp.edit().putInt("photoList_last_selection", gridView.getFirstVisiblePosition()).commit();
        }
        // The loader is shut down and the view, adapter and data references are dropped only when
        // the activity itself is finishing.
        if (getActivity() != null && getActivity().isFinishing()) {
            if (photos != null) {
                imageLoader.shutdown();
            }
            imageLoader = null;
            gridView = null;
            groupListView = null;
            groupContainer = null;
            photoAdapter = null;
            albums = null;
            timeMap = null;
            groupAdapter = null;
            albumPanel = null;
            albumListView = null;
            albumAdapter = null;
            dateText = null;
            mediaLoader = null;
        }
    }

    /**
     * The grid and the adapter each hold their own column count, so both are updated and the
     * adapter is redrawn; the null checks let this run before the views exist.
     */
    private void updateColumns() {
        if (gridView != null) {
            gridView.setNumColumns(columns);
        }
        if (photoAdapter != null) {
            photoAdapter.setColumnCount(columns);
            photoAdapter.notifyDataSetChanged();
        }
    }

    final void showAlbumTitle(int index) {
        // The title view shows the album's getName2 value; index must be valid for albums.
        AlbumItem item = albums.get(index);
        String albumName = item.getName2();
        dateText.setText(albumName);
    }

    private void showGroups() {
        // The container fades in over 350ms while the list plays its own animation. Every group is
        // expanded so all dates show; timeMap must already be filled by a load.
        groupContainer.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.a.c);
        Animation canim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        canim.setDuration(350);
        groupContainer.startAnimation(canim);
        groupListView.startAnimation(anim);
        int groupCount = timeMap.size();
        for (int i = 0; i < groupCount; i++) {
            groupListView.expandGroup(i);
        }
    }

    final void refreshGroups() {
        // The adapter is created once over the shared timeMap; later refreshes notify it, scroll
        // the list to the top and expand each group again.
        if (groupAdapter == null) {
            groupAdapter = new FolderExpandableAdapter(getActivity(), timeMap);
            groupListView.setAdapter(groupAdapter);
        } else {
            groupAdapter.notifyDataSetChanged();
        }
        groupListView.setSelection(0);
        int groupCount = timeMap.size();
        for (int i = 0; i < groupCount; i++) {
            groupListView.expandGroup(i);
        }
    }

    private void scrollToItem(int position) {
        // Does nothing once onDestroy has cleared gridView, or if it is called before the views
        // are found.
        if (gridView != null) {
            gridView.setSelection(position);
        }
    }

    final void hideGotoTop() {
        // Only a visible button is animated. It is set to GONE when the 800ms fade ends, so it
        // stays VISIBLE until then, and a second call before that point starts the fade again.
        if (gotopButton.getVisibility() == View.VISIBLE) {
            Animation danim = AnimationUtils.loadAnimation(getActivity(), R.a.b);
            danim.setDuration(800);
            danim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    gotopButton.setVisibility(View.GONE);
                }
            });
            gotopButton.startAnimation(danim);
        }
    }

    public interface OnImagePickListener {
        public void onImagePicked(Bitmap image, String filePath);
    }

    /**
     * Created lazily over the current activity. setShowAll is applied again on every call, so a
     * setHasVideo made after creation still affects the next request.
     */
    final AlbumController getMediaLoader() {
        if (mediaLoader == null) {
            mediaLoader = new AlbumController(getActivity());
        }
        mediaLoader.setShowAll(hasVideo);
        return mediaLoader;
    }

    private void setGroupsVisible(boolean animation) {
        // Despite its name, both branches hide the overlay. true fades the container and animates
        // the list, then sets GONE when the list's animation ends; false hides it at once.
        if (animation) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.a.d);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    groupContainer.setVisibility(View.GONE);
                }
            });
            Animation canim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            canim.setDuration(350);
            groupContainer.startAnimation(canim);
            groupListView.startAnimation(anim);
        } else {
            groupContainer.setVisibility(View.GONE);
        }
    }

    private void hideAlbumPanel() {
        // The panel stays VISIBLE until the list's closing animation ends, so hasOpenPanel keeps
        // returning true during the animation.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.a.f);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                albumPanel.setVisibility(View.GONE);
            }
        });
        albumListView.startAnimation(anim);
    }
}
