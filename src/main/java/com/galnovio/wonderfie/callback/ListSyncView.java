/*
 * A view that shows or appends typed item lists, toggles a loading indicator and exposes a
 * Handler.
 */
package com.galnovio.wonderfie.callback;

import android.os.Handler;

import java.util.List;

public interface ListSyncView<T> {
	Handler getHandler();
	void showLoading();
	void hideLoading();
	void showItems(List<T> items);
	void appendItems(List<T> items);
}
