/*
 * Shows an album of images and videos as a swipeable full-screen pager with top and bottom bars,
 * plus delete, edit and share actions on the shown item. onAfterContent wires the views and starts
 * an album request, and its callback supplies the item list and start index, installs
 * PhotoPagerAdapter, moves the pager and runs updateUiState. Page selection, the PhotoView
 * callback and deletion change currentIndex or imageList, which the adapter reads directly, then
 * re-run the bar logic. The bar helpers share one lock and return early when a bar is already in
 * the wanted state. Actions on the shown item get its path from loginWithFacebook, which reads the
 * pager's current item.
 */
package com.galnovio.wonderfie.photo.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.ListPopup;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.photo.controller.AlbumController;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DialogUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.view.BubbleLinearLayout;
import com.galnovio.wonderfie.view.MyImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.d;

public class PhotoGalleryActivity extends PhotoPreviewActivity implements View.OnClickListener {

    /**
     * Read once when the class loads, with "ui" as the default; only the value "PicBot" changes
     * anything, in onAfterContent, where it hides the more button and sets up the share grid.
     */
    private static final String uiMode = AppConfig.getInstance().getString("GalleryUi", "ui");

    List<ImageItem> imageList;
    ViewPager       pager;
    PhotoPagerAdapter adapter;
    private View topBar;
    private View bottomBar;
    /**
     * Stays -1 until the album result arrives; the result and delete callbacks set it before
     * moving the pager.
     */
    int  currentIndex = -1;
    /**
     * True only until the first updateUiState call, which it forces to show the bars, and it makes
     * any hide during that call immediate rather than animated.
     */
    private boolean animate = true;

    /**
     * Toggles the bars as a pair: if the top bar is visible, both are hidden with animation;
     * otherwise the top bar is shown and the bottom bar only for a non-video item. It is
     * registered on the PhotoView of every page built in instantiateItem.
     */
    private d.f tapListener = new d.f() {
        @Override
        public final void a() {
            if (topBar.getVisibility() == View.VISIBLE) {
                hideTopBar(false);
                hideBottomBar(false);
            } else {
                showTopBar();
                if (imageList.get(pager.getCurrentItem()).isVideo()) {
                    hideBottomBar(false);
                } else {
                    showBottomBar();
                }
            }
        }
    };

    /**
     * Hides the edit menu first, then shows it only for a path outside the image directory that is
     * either outside the portrait directory or has a saved grab-cut session; a portrait file with
     * no session keeps the menu hidden.
     */
    private void updateMenuVisibility() {
        View v = findViewById(R.id.layout_edit_menu);
        v.setVisibility(View.GONE);
        if (!FileUtils.isInImageDir(loginWithFacebook())
            && (!loginWithFacebook().startsWith(FileUtils.getPortraitDir())
                || GrabCutSession.hasSavedSession(this, loginWithFacebook()))) {
            v.setVisibility(View.VISIBLE);
        }
    }

    private void showTopBar() {
        // All four show/hide helpers lock the topBar monitor, so changes to either bar are
        // serialized against each other.
        synchronized (topBar) {
            // Skipping a bar that is already visible keeps its entrance animation from restarting.
            if (topBar.getVisibility() != View.VISIBLE) {
                topBar.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(PhotoGalleryActivity.this, R.anim.top_bar_in);
                topBar.startAnimation(animation);
            }
        }
    }

    private void showBottomBar() {
        synchronized (topBar) {
            // The edit menu is still refreshed here because the shown item may have changed while
            // the bar stayed up.
            if (bottomBar.getVisibility() == View.VISIBLE) {
                updateMenuVisibility();
                return;
            }
            bottomBar.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(PhotoGalleryActivity.this, R.anim.bottom_bar_in);
            bottomBar.startAnimation(animation);
            updateMenuVisibility();
        }
    }

    private void hideTopBar(boolean immediate) {
        synchronized (topBar) {
            if (topBar.getVisibility() != View.GONE) {
                topBar.setVisibility(View.GONE);
                // An immediate hide clears any running animation instead of playing the exit one.
                if (!immediate) {
                    Animation animation = AnimationUtils.loadAnimation(PhotoGalleryActivity.this, R.anim.top_bar_out);
                    topBar.startAnimation(animation);
                } else {
                    topBar.clearAnimation();
                }
            }
        }
    }

    private void hideBottomBar(boolean immediate) {
        synchronized (topBar) {
            if (bottomBar.getVisibility() == View.GONE) {
                return;
            }
            bottomBar.setVisibility(View.GONE);
            if (!immediate) {
                Animation animation = AnimationUtils.loadAnimation(PhotoGalleryActivity.this, R.anim.bottom_bar_out);
                bottomBar.startAnimation(animation);
            } else {
                bottomBar.clearAnimation();
            }

        }
        // Runs outside the lock and even when the bar was already gone, so every request to hide
        // the bottom bar also closes the share menu.
        hideShareMenu();
    }

    /**
     * Bars are shown on the first call, on the first and last pages, and hidden on other pages and
     * when the list is empty. With five items, opening at index 2 shows them (animate is true),
     * swiping to 3 hides them with animation, and swiping to 4 shows them again.
     */
    final void updateUiState() {
        boolean showUi = animate;
        int size = imageList != null ? imageList.size() : 0;
        if (size == 0) {
            showUi = false;
        } else if (currentIndex == 0 || currentIndex == size - 1) {
            showUi = true;
        }
        if (showUi) {
            showTopBar();
            // Videos get no bottom bar; on the first call this hide is immediate because animate
            // is still true.
            if (imageList.get(currentIndex).isVideo()) {
                hideBottomBar(animate);
            } else {
                showBottomBar();
            }
        } else {
            hideTopBar(animate);
            hideBottomBar(animate);
        }
        // Cleared after the first call, so later page changes fall back to the first/last rule.
        animate = false;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.photo_gallery_activity;
    };

    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {
        topBar = findViewById(R.id.layout_top_bar);
        bottomBar = findViewById(R.id.layout_bottom_bar);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_more).setOnClickListener(this);
        bubbleLayout = (BubbleLinearLayout) findViewById(R.id.layout_share_bubble);
        imageView = (ImageView) findViewById(R.id.iv_share);
        imageView.setOnClickListener(this);
        findViewById(R.id.btn_grab_cut).setOnClickListener(this);
        findViewById(R.id.btn_filter_edit).setOnClickListener(this);
        findViewById(R.id.btn_magazine).setOnClickListener(this);
        findViewById(R.id.iv_share).setOnClickListener(this);
        pager = (ViewPager) findViewById(R.id.view_pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public final void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public final void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public final void onPageSelected(int index) {
                // The album result sets currentIndex before it moves the pager there and then
                // updates the bars itself; reporting that page here as well would spend the
                // first-call flag and hide the bars of the page the gallery opens at.
                if (index == currentIndex) {
                    return;
                }
                currentIndex = index;
                updateUiState();
            }
        });

        Bundle bundle = getIntent().getExtras();
        Request reqAlbum = new Request(bundle);
        reqAlbum.setBackground(true);
        reqAlbum.setShowProgress(true);
        AlbumController controller = new AlbumController(this);
        controller.setShowAll(true);
        // The result map carries the start index under "index" and the items under "imagelist";
        // currentIndex is set before setCurrentItem so onPageSelected ignores that move and
        // updateUiState runs once here.
        controller.startRequest(2014120501, reqAlbum, new ResultCallback() {
            @Override
            public final void onResult(Result result) {
                @SuppressWarnings("unchecked")
                Map<String, Object> resultMap = (Map<String, Object>) result.getData();
                int _currentIndex = (Integer) resultMap.get("index");
                currentIndex = _currentIndex;
                imageList = (List<ImageItem>) resultMap.get("imagelist");
                // The adapter is created on the first result; later results only notify it, and
                // because getItemPosition returns POSITION_NONE every page is rebuilt.
                if (adapter == null) {
                    adapter = new PhotoPagerAdapter();
                    pager.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                pager.setCurrentItem(currentIndex);
                updateUiState();
            }
        });

        if (uiMode.equals("PicBot")) {
            findViewById(R.id.btn_more).setVisibility(View.GONE);
            setupShareGrid();
        }
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_photo_gallery);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any click except the share icon closes the share menu first, so opening it and then
        // pressing another button never leaves it up.
        if (id != R.id.iv_share) {
            hideShareMenu();
        }
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_more) {
            final ListPopup listPopup = (ListPopup) new ListPopup(PhotoGalleryActivity.this, v);
            // The popup holds one delete entry; the click handler matches the entry by its
            // localized name rather than its position.
            final List<Map<String, ?>> itemsList = new ArrayList<>();
            {
                Map<String, Object> itemMap = new HashMap<>();
                itemMap.put("img", R.drawable.photo_ic_delete);
                itemMap.put("name", getString(R.string.wf_basic_delete));
                itemsList.add(itemMap);
            }
            listPopup.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String itemName = (String) itemsList.get(position).get("name");
                    if (getString(R.string.wf_basic_delete).equals(itemName)) {
                        List<String> photos = new ArrayList<>();
                        photos.add(loginWithFacebook());
                        // The delete request carries only the shown item's path, taken before the
                        // request starts.
                        Request _reqAlbum = new Request(photos);
                        _reqAlbum.setBackground(true);
                        AlbumController controller = new AlbumController(PhotoGalleryActivity.this);
                        controller.startRequest(2014121501, _reqAlbum, new ResultCallback() {
                            @Override
                            public final void onResult(Result taskResult) {
                                trackEvent(R.string.ga_delete);
                                // When the last item is removed the index steps back: three items
                                // at index 2 leave two, and currentIndex becomes 1. If none
                                // remain, the activity finishes.
                                imageList.remove(currentIndex);
                                int size = imageList.size();
                                if (size == 0) {
                                    finish();
                                } else if (currentIndex == size) {
                                    currentIndex = size - 1;
                                }
                                if (adapter == null) {
                                    adapter = new PhotoPagerAdapter();
                                    pager.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                pager.setCurrentItem(currentIndex);
                                updateUiState();
                            }
                        });
                    }
                    listPopup.dismiss();
                }
            });

            listPopup.setAdapter(new SimpleAdapter(WFApp.getInstance(), itemsList, R.layout.popup_list_item, new String[] { "img", "name" }, new int[] { R.id.iv_item_icon,
                                                                                                                                     R.id.tv_item_name }));
            listPopup.show();

        } else if (id == R.id.btn_grab_cut) {
            openGrabCut();
        } else if (id == R.id.btn_filter_edit) {
            openFilterEdit();
        } else if (id == R.id.btn_magazine) {
            openMagazineEditor();
        } else if (id == R.id.iv_share) {
            shareImage(loginWithFacebook());
        } else if (id == R.id.btn_share_other) {
            // Nothing happens until a share intent exists; after opening the chooser the share
            // menu is closed.
            if (shareIntent != null) {
                startActivity(Intent.createChooser(shareIntent, getString(R.string.wf_member_share)));
                hideShareMenu();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // References are dropped only when the activity is really finishing, not on a
        // configuration change.
        if (isFinishing()) {
            pager = null;
            imageList = null;
            topBar = null;
        }
    }

    /**
     * Pages read imageList directly, so its size and order must match what the pager was last
     * told.
     */
    final class PhotoPagerAdapter extends PagerAdapter {
        private ImageHelper viewCache;

        public PhotoPagerAdapter() {
            viewCache = new ImageHelper();
        }

        @Override
        public final int getCount() {
            return imageList != null? imageList.size(): 0;
        }

        @Override
        public final boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page's root view as the key, which lets destroyItem
            // remove it directly.
            return (arg0 == arg1);
        }

        @Override
        public final int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, so a deleted
            // item's view never stays under a shifted index.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            final ImageItem imageItem = imageList.get(position);
            int width = SystemUtils.getScreenWidth(PhotoGalleryActivity.this);
            // Before layout the pager height is 0, so the usable screen height stands in for it.
            int height = pager.getHeight();
            if (height <= 0) {
                height = SystemUtils.getUsableHeight(PhotoGalleryActivity.this);
            }
            FrameLayout frameLayout;
            PhotoView photoView;
            View resultView;
            if (imageItem.isVideo()) {
                frameLayout = new FrameLayout(PhotoGalleryActivity.this);
                photoView = new PhotoView(PhotoGalleryActivity.this);
                MyImageView imageView = new MyImageView(PhotoGalleryActivity.this);
                imageView.setImageResource(R.drawable.photo_ic_play);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.openMedia(PhotoGalleryActivity.this, imageItem.getPath(), "video/*");
                    }
                });
                // The play button is a 120 dp square, converted to pixels for this screen.
                int wh = CommonUtils.dpToPx(PhotoGalleryActivity.this, 120.0F);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(wh, wh, Gravity.CENTER);
                frameLayout.addView(photoView, width, height);
                frameLayout.addView(imageView, params);
                container.addView(frameLayout, width, height);
                resultView = frameLayout;
            } else {
                resultView = photoView = new PhotoView(PhotoGalleryActivity.this);
                container.addView(photoView, width, height);
            }
            photoView.a(tapListener);
            photoView.setTag(position);
            // The page's image is loaded from the item's path through the adapter's ImageHelper.
            viewCache.display(imageItem.getPath(), photoView);
            return resultView;
        }
    }

    @Override
    protected final String loginWithFacebook() {
        // Returns the shown item's path once the album has loaded, and the superclass value before
        // that; menu visibility, delete and share all use it.
        return imageList != null? imageList.get(pager.getCurrentItem()).getPath(): super.loginWithFacebook();
    }

    /**
     * Reports the same screen name as getPageName.
     */
    @Override
    protected final String getShareScreenName() {
        return getString(R.string.ga_photo_gallery);
    }

}
