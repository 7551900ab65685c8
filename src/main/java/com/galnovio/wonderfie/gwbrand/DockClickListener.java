/*
 * Handles taps in the dock dialog built by GwBrandLauncher. Each product button stores in
 * ProductPrefs which product names count as supported and which as remote, then opens the dock for
 * that product. The leave button cancels the dialog; any other tap ends by dismissing it.
 */
package com.galnovio.wonderfie.gwbrand;

import android.app.Dialog;
import android.view.View;

import com.torrodor.util.ProductPrefs;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfiedock.dock.DockManager;

import java.util.Arrays;
import java.util.Collections;

final class DockClickListener implements View.OnClickListener {
	final GwBrandLauncher launcher;
	final BaseActivity activity;
	final Dialog dialog;

	DockClickListener(GwBrandLauncher launcher, BaseActivity activity, Dialog dialog) {
		this.launcher = launcher;
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_genie) {
			ProductPrefs.setSupportedProducts(
					Arrays.asList(
							"Genie-Dock",
							"GenieIR-Dock",
							"Genie-Dock3"
					)
			);
			ProductPrefs.setRemoteProducts(Collections.singletonList("Genie-Rmt"));

			// The activity class name is read from the "GwBrand" section of AppConfig. If no class
			// with that name is found, the dock for "Genie_Hv" is shown instead.
			String adingConnectClass = AppConfig.getInstance().getString("GwBrand", "AdingConnectCustomClassName");
			try {
				Class adingConnectActivity = Class.forName(adingConnectClass);
				activity.launchActivity(adingConnectActivity);
			} catch (ClassNotFoundException e) {
				DockManager.getInstance().showDock(activity, "Genie_Hv");
			}
		} else if (id == R.id.iv_afu) {
			ProductPrefs.setSupportedProducts(
					Arrays.asList(
							"Genie-AFu2",
							"A-Fu"
					)
			);
			// A-Fu has no remote products, so a single "NOTHING" entry is stored.
			ProductPrefs.setRemoteProducts(Collections.singletonList("NOTHING"));

			DockManager.getInstance().showDock(activity, "A-Fu");
		} else if (id == R.id.iv_fiebot) {
			ProductPrefs.setSupportedProducts(
					Arrays.asList(
							"FieBot-Dock",
							"FieBot-Dock2L",
							"FieBot-Dock2"
					)
			);
			ProductPrefs.setRemoteProducts(
					Arrays.asList(
							"FieBot-Rmt",
							"FieBot-Rmt2"
					)
			);

			DockManager.getInstance().showDock(activity, "Fiebot");
		} else if (id == R.id.iv_leave) {
			// Uses cancel() rather than dismiss() and returns before the dismiss below.
			dialog.cancel();
			return;
		}

		dialog.dismiss();
	}
}
