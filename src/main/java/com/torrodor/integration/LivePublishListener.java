/*
 * Answers a publish request made from the live bar. Each outcome closes the progress dialog shown
 * beforehand, then either shows a failure tip or hides the bar and polls the live list again.
 */
package com.torrodor.integration;

import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.cache.LiveRequests;

final class LivePublishListener implements LiveRequests.AddListener
{
    final LiveBarClickListener clickListener;
    
    LivePublishListener(final LiveBarClickListener clickListener) {
        this.clickListener = clickListener;
    }
    
    @Override
    public final void onFailure() {
        // The progress dialog is dismissed on both outcomes, pairing with the one shown before
        // publishing.
        WFApp.getInstance().dismissProgressDialog();
        // The tip has no icon (-1) and closes itself after 2.5 s, because of the delayed close in
        // Main.showToastDialog.
        Main.showToastDialog(this.clickListener.main, null, this.clickListener.main.getString(R.string.wf_live_publish_failed), -1);
    }
    
    @Override
    public final void onSuccess() {
        WFApp.getInstance().dismissProgressDialog();
        // State 0 hides the live bar.
        this.clickListener.main.setLiveState(0);
        // Success resets the live state to 0 and passes 1, where the delete callback passes 0.
        Main.reloadLiveList(this.clickListener.main, 1);
    }
}
