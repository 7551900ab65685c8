/*
 * Title-bar actions while the history grid is in selection mode: one item selects all, the other
 * asks for confirmation before handing deletion to DeleteConfirmListener, and release turns long
 * click back on and switches the adapter's choice mode.
 */
package com.galnovio.wonderfie.gui;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfiegraph.R;

final class HistoryActionCallback extends BaseFragment.TitleBarController {

   final HistoryFragment fragment;

   HistoryActionCallback(HistoryFragment fragment) {
      // Qualified superclass constructor call, needed because TitleBarController is an inner class
      // of BaseFragment and must be bound to the owning fragment instance.
      fragment.super();
      this.fragment = fragment;
   }

   @Override
   public final void initTitleBar() {
      // Runs inside the super constructor, before the fragment field is set, so the labels come
      // from the application.
      addTitleItem(new TitleItem(100, WFApp.getInstance().getString(R.string.wf_basic_select_all), 0));
      addTitleItem(new TitleItem(101, WFApp.getInstance().getString(R.string.wf_basic_delete), 0));
   }

   @Override
   public final void onTitleItemClicked(int titleId) {
      if (titleId == 100) {
         fragment.navigateTo(R.string.ga_select_all, "history");
         fragment.adapter.syncSelection();
         fragment.updateSelectionTitle();
      } else if (titleId == 101) {
         fragment.navigateTo(R.string.ga_delete, "history");
         // With nothing selected, the delete item only makes the navigateTo call and shows no
         // dialog.
         if (fragment.adapter.getSelectedCount() != 0) {
            MessageDialog dialog = new MessageDialog(fragment.getActivity());
            dialog.setMessageResId(R.string.wf_basic_delete_confirm);
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.setPositiveButton(android.R.string.ok, new DeleteConfirmListener(fragment));
            dialog.show();
         }
      }
   }

   @Override
   public final void release() {
      fragment.gridView.setLongClickable(true);
      fragment.adapter.setChoiceMode(2015012200);
   }
}
