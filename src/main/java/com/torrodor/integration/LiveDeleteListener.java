/*
 * Answers a delete request made from the live bar. Each outcome closes the progress dialog shown
 * before the request, then either shows a failure tip or hides the bar and polls the list again.
 */
package com.torrodor.integration;

import com.torrodor.live.LiveStream2;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;

final class LiveDeleteListener implements LiveStream2.DeleteListener
{
    final LiveBarClickListener clickListener;
    
    LiveDeleteListener(final LiveBarClickListener clickListener) {
        this.clickListener = clickListener;
    }
    
    @Override
    public final void onFailure() {
        // The dialog is dismissed on both outcomes, pairing with the one shown before the delete.
        WFApp.getInstance().dismissProgressDialog();
        // An icon of -1 means the tip shows no icon, and the tip closes itself after 2.5 s.
        Main.showToastDialog(this.clickListener.main, null, this.clickListener.main.getString(R.string.wf_live_delete_failed), -1);
    }
    
    @Override
    public final void onSuccess() {
        WFApp.getInstance().dismissProgressDialog();
        // State 0 hides the live bar.
        this.clickListener.main.setLiveState(0);
        // Success resets the live state to 0 and passes 0, where the publish callback passes 1.
        Main.reloadLiveList(this.clickListener.main, 0);
    }
}
