/*
 * Opens Main's menu popup when a clicked view's listener was built with a 270-degree angle.
 */
package com.torrodor.integration;

import android.view.View;

final class MenuButtonClickListener implements View.OnClickListener {
	final Main main;
	final int angle;

	/**
	 * The angle is fixed for the listener's lifetime, so a listener built with any other value
	 * never opens the menu.
	 */
	MenuButtonClickListener(Main paramMain, int paramInt) {
		main = paramMain;
		angle = paramInt;
	}

	@Override
	public final void onClick(View paramView) {
		// Only a 270-degree orientation opens the menu; other angles ignore the click.
		if (angle == 270) {
			Main.showMenuPopup(main, paramView);
		}
	}
}
