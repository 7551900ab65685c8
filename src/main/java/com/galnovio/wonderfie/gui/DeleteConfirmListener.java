package com.galnovio.wonderfie.gui;

import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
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
      // The files are deleted here (the gallery's album controller would do the same).
      new RequestRunner(fragment.getActivity()) {
         @Override
         @SuppressWarnings("unchecked")
         public Result runRequest(int key, Request request) {
            PortraitFiles.delete((List<String>) request.getData());
            return new Result();
         }
      }.startRequest(2014121501, deleteRequest,
            new ResultCallback() {
               @Override
               public final void onResult(Result result) {
                  for (String path : paths) GrabCutSession.deleteSession(path);
                  fragment.adapter.clearSelection();
                  fragment.reloadData();
                  fragment.hideTitleBar();
                  if (fragment.adapter.getCount() == 0) fragment.showEmptyState();
               }
            });
   }
}
