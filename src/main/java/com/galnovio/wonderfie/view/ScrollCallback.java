/*
 * Callback contract whose single no-argument method, onReset, implementers supply.
 */
package com.galnovio.wonderfie.view;

public interface ScrollCallback {
	public void onReset();
}
