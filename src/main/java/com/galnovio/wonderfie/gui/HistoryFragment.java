/*
 * Shows the saved portrait photos in a grid inside a slide panel, with camera, gallery and
 * star-list entry points above it. The grid is refilled from the portrait directory by reloadData
 * at start, on the refresh broadcast and after deletes. A long press puts the adapter into
 * selection mode and attaches a HistoryActionCallback title bar. Back then leaves selection,
 * reopens a closed panel, or lets the activity go back. Panel position and grid behaviour change
 * together: showGridMode and showEmptyState turn long click off, and onSlideClosed turns it on.
 */
package com.galnovio.wonderfie.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.graphlibray.util.DisplayHelper;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.picker.grid.PhotoGridAdapter;
import com.galnovio.wonderfie.helper.PhotoTouchHelper;
import com.galnovio.wonderfie.photo.BitmapSaver;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.source.star.StarListActivity;
import com.galnovio.wonderfie.view.BgImageView;
import com.galnovio.wonderfie.view.GraphGridView;
import com.galnovio.wonderfie.view.SlideView;
import com.galnovio.wonderfiegraph.R;

public final class HistoryFragment extends BaseFragment
      implements View.OnClickListener, AdapterView.OnItemClickListener,
      AdapterView.OnItemLongClickListener, SlideView.SlideListener {

   /**
    * Package-visible so DeleteConfirmListener and HistoryActionCallback can reach the selection;
    * it is assigned in onActivityCreated and is null before that.
    */
   PhotoGridAdapter adapter;
   GraphGridView gridView;
   private LinearLayout bottomPanel;
   private RelativeLayout toolbar;
   private SlideView slideView;

   private void setBackIcon(int iconResId) {
      // Ids of zero or below leave the current back icon unchanged.
      if (iconResId > 0) ((ImageView) getView().findViewById(R.id.title_back)).setImageResource(iconResId);
   }

   final void reloadData() {
      // Replaces the adapter's file list with the bitmaps in the portrait directory;
      // notifyDataSetChanged makes the grid redraw the new list.
      adapter.setFiles(BitmapSaver.listBitmaps(FileUtils.getPortraitDir()));
      adapter.notifyDataSetChanged();
   }

   /**
    * Returns to the open browsing state: sliding allowed, long-press selection off, grid scrolled
    * to the top and the back-arrow icon shown.
    */
   private void showGridMode() {
      slideView.setSlideEnabled(true);
      gridView.setLongClickable(false);
      gridView.setMode(2015041301);
      gridView.smoothScrollToPositionFromTop(0, 0);
      slideView.slideTo(SlideView.SlidePosition.OPEN);
      setBackIcon(R.drawable.basic_ic_title_back);
   }

   /**
    * Same reset as showGridMode, except that the panel slides to HIDDEN; used when the adapter has
    * no items.
    */
   final void showEmptyState() {
      slideView.setSlideEnabled(true);
      gridView.setLongClickable(false);
      gridView.setMode(2015041301);
      gridView.smoothScrollToPositionFromTop(0, 0);
      slideView.slideTo(SlideView.SlidePosition.HIDDEN);
      setBackIcon(R.drawable.basic_ic_title_back);
   }

   final void updateSelectionTitle() {
      TitleBarController controller = getTitleController();
      if (controller != null) {
         // Formats the selected count into wf_basic_selected, so three selected items give that
         // string with 3; skipped when no title controller is attached.
         controller.setTitleText(getString(R.string.wf_basic_selected, adapter.getSelectedCount()));
      }
   }

   @Override
   protected final int getBodyLayoutId() {
      return R.layout.fragment_history;
   }

   @Override
   protected final void onBroadcast(Context context, Intent intent) {
      String action = intent.getAction();
      // Only the refresh action registered in addFilterActions is handled; it chooses the empty or
      // the grid state from the reloaded count.
      if ("com.galnovio.wonderfie.action.history.refresh".equals(action)) {
         reloadData();
         if (adapter.getCount() == 0) showEmptyState();
         else showGridMode();
      }
   }

   @Override
   protected final void addFilterActions(IntentFilter filter) {
      addAction("com.galnovio.wonderfie.action.history.refresh", filter);
   }

   @Override
   protected final boolean hasTitleBar() {
      return true;
   }

   @Override
   public final void onSlideClosed() {
      // Once the panel is closed, the grid takes over: sliding is locked, long press is enabled
      // for selection, and the back icon becomes a close icon, which handleBackPressed undoes
      // through showGridMode.
      slideView.setSlideEnabled(false);
      gridView.setLongClickable(true);
      gridView.setMode(2015041300);
      setBackIcon(R.drawable.basic_ic_title_close);
   }

   @Override
   protected final boolean showBackButton() {
      return true;
   }

   public final boolean handleBackPressed() {
      // Returns true only when neither selection mode nor a closed panel used up the back press,
      // so the caller may go back.
      boolean goBack;
      if (adapter.isSelectionMode()) {
         hideTitleBar();
         goBack = false;
      } else if (slideView.getPosition() == SlideView.SlidePosition.CLOSED) {
         showGridMode();
         goBack = false;
      } else {
         goBack = true;
      }
      return goBack;
   }

   @Override
   public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      LinearLayout layCamera = (LinearLayout) getView().findViewById(R.id.lay_camera);
      layCamera.setOnClickListener(this);
      PhotoTouchHelper.attachHoldListener(layCamera, (ImageView) layCamera.getChildAt(0));

      LinearLayout layGallery = (LinearLayout) getView().findViewById(R.id.lay_gallery);
      layGallery.setOnClickListener(this);
      PhotoTouchHelper.attachHoldListener(layGallery, (ImageView) layGallery.getChildAt(0));

      LinearLayout layStar = (LinearLayout) getView().findViewById(R.id.lay_star);
      layStar.setOnClickListener(this);
      PhotoTouchHelper.attachHoldListener(layStar, (ImageView) layStar.getChildAt(0));

      Bitmap bgBitmap = new ImageHelper().loadBitmap(R.drawable.graph_chgbg_bg);
      ((BgImageView) getView().findViewById(R.id.bg_image)).setBitmap(bgBitmap);

      slideView = (SlideView) getView().findViewById(R.id.slide_view);
      slideView.setOnCloseListener(this);
      toolbar = (RelativeLayout) getView().findViewById(R.id.toolbar);

      bottomPanel = (LinearLayout) getView().findViewById(R.id.bottom_panel);

      adapter = new PhotoGridAdapter(getActivity());
      gridView = (GraphGridView) getView().findViewById(R.id.grid_view);
      gridView.setAdapter(adapter);
      gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
      gridView.setOnItemClickListener(this);
      gridView.setOnItemLongClickListener(this);
      gridView.setLongClickable(false);
      gridView.setMode(2015041301);
      reloadData();

      // A quarter of the screen width: a 1080 px screen gives 270.
      int width = SystemUtils.getScreenWidth(getActivity()) / 4;
      int lrPadding = CommonUtils.dpToPx(getActivity(), 16.0F);
      // Grid height is the content top minus 45 dp, and the bottom panel adds 16 dp to it; at
      // density 3 with a content top of 1500 px that gives a grid of 1365 and a panel of 1413.
      int toolbarHeight = DisplayHelper.getContentTop(getActivity())
            - CommonUtils.dpToPx(getActivity(), 45.0F);
      int bottomPanelHeight = lrPadding + toolbarHeight;
      FrameLayout.LayoutParams bottomPanelParams =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomPanelHeight);
      bottomPanel.setLayoutParams(bottomPanelParams);
      LinearLayout.LayoutParams gridViewParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight);
      gridView.setLayoutParams(gridViewParams);
      gridView.setPadding(0, 0, 0, 0);
      slideView.setBackView(toolbar);
      slideView.setFrontView(bottomPanel);
      // With the numbers above, the top offset is 270 + 48 = 318; the bottom offset equals the
      // panel height.
      slideView.setTopOffset(width + lrPadding + 0);
      slideView.setBottomOffset(bottomPanelHeight);

      // With no saved photos the panel starts hidden, as in showEmptyState.
      if (adapter == null || adapter.getCount() == 0) slideView.slideTo(SlideView.SlidePosition.HIDDEN);

      // Back
      getView().findViewById(R.id.title_back).setOnClickListener(this);

      String portraitTitle = getString(R.string.wf_graph_portriat);
      ((TextView) getView().findViewById(R.id.title_text)).setText(portraitTitle);
   }

   @Override
   public final void onClick(View view) {
      // The tapped view is made unclickable while the click is handled and is clickable again at
      // the end, on every branch, including unmatched ids.
      view.setClickable(false);
      int id = view.getId();
      if (id == R.id.lay_camera) {
         notifyActivity(R.string.ga_graph_portrit_camera);
         Bundle camera = new Bundle();
         camera.putString("UseFor", "ChangeBackground");
         ActivityRequest request = new ActivityRequest();
         request.setBundle(camera);
         launchActivity(request, CameraActivity.class);
      } else if (id == R.id.lay_gallery) {
         notifyActivity(R.string.ga_graph_portrit_gallery);
         Bundle photoSelect = new Bundle();
         // Extras name GrabCutActivity as the target and mark the use as ChangeBackground, with
         // the camera option on and history off.
         photoSelect.putString("TargetActivity", "com.galnovio.wonderfie.gui.GrabCutActivity");
         photoSelect.putString("UseFor", "ChangeBackground");
         photoSelect.putBoolean("camera", true);
         photoSelect.putBoolean("ShowHistory", false);
         ActivityRequest request1 = new ActivityRequest();
         request1.setBundle(photoSelect);
         launchActivityByName(request1, "com.galnovio.wonderfie.photo.gui.PhotoSelectActivity");
      } else if (id == R.id.title_back) getActivity().onBackPressed();
      else if (id == R.id.lay_star) {
         openActivity(null, StarListActivity.class);
      }
      view.setClickable(true);
   }

   @Override
   public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // In selection mode a tap toggles the item and updates the count title; otherwise the photo
      // at that position opens in the preview activity.
      if (adapter.isSelectionMode()) {
         adapter.toggleSelection(position);
         updateSelectionTitle();
      } else {
         notifyActivity(R.string.ga_graph_portrit_history);
         Bundle photoPreview = new Bundle();
         photoPreview.putString("filepath", adapter.getPathAt(position));
         photoPreview.putBoolean("ChooseUse", true);
         photoPreview.putBoolean("history", true);
         photoPreview.putString("Title", getString(R.string.wf_graph_portriat));
         ActivityRequest request = new ActivityRequest();
         request.setBundle(photoPreview);
         launchActivityByName(request, "com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity");
      }
   }

   @Override
   public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      // Already selecting: the long press is left unconsumed. Otherwise the selection is reset to
      // this one item before the adapter enters selection mode and the action title bar is
      // attached.
      if (adapter.isSelectionMode()) return false;
      adapter.clearSelection();
      adapter.selectItem(position);
      adapter.setChoiceMode(2015012201);
      attachTitleBar(new HistoryActionCallback(this));
      updateSelectionTitle();
      return true;
   }
}
