/*
 * Deletes the history photos currently selected in the fragment's adapter when the confirm button
 * is pressed, then, once the album controller reports back, drops the grab-cut session for each
 * path and rebuilds the grid, falling back to the empty state when nothing is left.
 */
package com.galnovio.wonderfie.gui;

import com.galnovio.wonderfie.photo.BitmapSaver;
import com.galnovio.wonderfie.photo.controller.AlbumController;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.graphlibray.view.GrabCutSession;

import java.util.List;

final class DeleteConfirmListener implements MessageDialog.ButtonCallback {

   final HistoryFragment fragment;

   DeleteConfirmListener(HistoryFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick() {
      // Multi-remove on the background
      final List<String> paths = fragment.adapter.getSelectedPaths();
      Request deleteRequest = new Request(paths);
      deleteRequest.setBackground(true);
      deleteRequest.setShowProgress(true);
      new AlbumController(fragment.getActivity()).execute(2014121501, deleteRequest,
            new ResultCallback() {
               @Override
               public final void onResult(Result result) {
                  BitmapSaver.refresh();
                  for (String path : paths) GrabCutSession.deleteSession(path);
                  fragment.adapter.clearSelection();
                  fragment.reloadData();
                  fragment.hideTitleBar();
                  if (fragment.adapter.getCount() == 0) fragment.showEmptyState();
               }
            });
   }
}
