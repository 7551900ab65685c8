/*
 * Declares two no-argument hooks, one for a primary action and one for a secondary action.
 */
package com.galnovio.wonderfie.gui;

public interface ActionCallback {
	void onPrimaryAction();
	void onSecondaryAction();
}
