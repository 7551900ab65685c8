/*
 * Callback contract whose single no-argument method, onLoadMore, implementers supply.
 */
package com.galnovio.wonderfie.view;

public interface OnLoadMoreListener {
	public void onLoadMore();
}
