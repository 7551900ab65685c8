package com.galnovio.wonderfie.recycle;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;

/**
 * Keeps views that were removed from a pager so they can be reused later.
 * Views are added with addScrapView and obtained again with getScrapView.
 */
public final class ViewRecycler {
	/**
	 * Both arrays start empty, so pruneScrapViews uses a limit of zero and scrapActiveViews
	 * empties every scrap pile while they stay empty.
	 */
	private View[] activeViews = new View[0];
	private int[] activeViewTypes = new int[0];

	/**
	 * Scrap views of the only view type, keyed by position
	 */
	private SparseArray<View> currentScrapViews;

	/**
	 * Scrap views per view type, keyed by position
	 */
	private SparseArray<View>[] scrapViews;
	private int viewTypeCount;

	/**
	 * Must run before addScrapView or getScrapView. Sets up a single view type, and
	 * currentScrapViews and scrapViews[0] are then the same pile.
	 */
	public final void initialize() {
		SparseArray<View>[] scrapViews = new SparseArray[1];
		for (int i = 0; i <= 0; i++) {
			scrapViews[i] = new SparseArray<View>();
		}
		viewTypeCount = 1;
		currentScrapViews = scrapViews[0];
		this.scrapViews = scrapViews;
	}

	/**
	 * Add a view as a scrap to the list. This view can be reused through
	 * getScrapView().
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	final void addScrapView(View scrap, int position) {
		// With one view type both branches write to the same pile. A later view for the same
		// position replaces the earlier one.
		if (viewTypeCount == 1) {
			currentScrapViews.put(position, scrap);
		} else {
			scrapViews[0].put(position, scrap);
		}

		// setAccessibilityDelegate exists from API 14 on. Clearing it drops any delegate left from
		// the view's previous use.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			scrap.setAccessibilityDelegate(null);
		}
	}

	/**
	 * Moves all active views into the scrap lists and then trims the scrap
	 * lists.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	final void scrapActiveViews() {
		final View[] activeViews = this.activeViews;
		final int[] activeViewTypes = this.activeViewTypes;
		final boolean multipleScraps = viewTypeCount > 1;

		SparseArray<View> scrapView = currentScrapViews;
		// Only slots with a type id of 0 or more are scrapped. Each slot is reset to null and -1
		// so a second call moves nothing.
		for (int i = activeViews.length - 1; i >= 0; i--) {
			View child = activeViews[i];
			if (child != null) {
				int position = i;
				int typeId = activeViewTypes[i];

				activeViews[i] = null;
				// Make sure that we reset viewTypes

				activeViewTypes[i] = -1;

				final boolean scrapHasTransientState = typeId >= 0;
				if (scrapHasTransientState) {
					if (multipleScraps) { // MORE THAN ONE
						scrapView = scrapViews[typeId];
					}

					scrapView.put(position, child);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						child.setAccessibilityDelegate(null);
					}
				}
			}
		}

		pruneScrapViews();
	}

	/**
	 * Makes sure that the size of scrapViews does not exceed the size of
	 * activeViews.
	 */

	private void pruneScrapViews() {

		final int maxItems = activeViews.length;

		final int typeCount = viewTypeCount;

		final SparseArray<View>[] scrapViews = this.scrapViews;

		for (int i = 0; i < typeCount; ++i) {

			final SparseArray<View> scrapPile = scrapViews[i];

			int size = scrapPile.size();

			// SparseArray keys are sorted in ascending order, so the highest positions are dropped
			// first. For example, 5 views with a limit of 3 removes the keys at indices 4 and 3.
			final int extras = size - maxItems;

			size--;

			for (int j = 0; j < extras; j++) {

				scrapPile.remove(scrapPile.keyAt(size--));

			}

		}

	}

	/**
	 * Returns the scrap view stored for the position. If there is none, the
	 * scrap view with the highest position is returned instead; null is
	 * returned only when no scrap view is available.
	 * 
	 * Views are returned "dirty"; callers must rebind them.
	 */
	final View getScrapView(int position) {
		// Returns null when the pile is empty.
		return viewTypeCount == 1 ? retrieveFromScrap(currentScrapViews, position)
				: (scrapViews.length > 0 ? retrieveFromScrap(scrapViews[0], position) : null);
	}

	private static View retrieveFromScrap(SparseArray<View> scrapViews, int position) {
		final int size = scrapViews.size();
		if (size > 0) {
			// See if we still have a view for this position
			View result;
			for (int i = 0; i < size; i++) {
				final int tedpos = scrapViews.keyAt(i);
				result = scrapViews.get(tedpos);
				if (tedpos == position) {
					scrapViews.remove(tedpos);
					return result;
				}
			}
			// No exact match, so the view with the highest position is returned instead. For
			// example, with keys 2, 5 and 7, a request for 4 returns the view at 7.
			result = scrapViews.valueAt(size - 1);
			scrapViews.remove(scrapViews.keyAt(size - 1));
			return result;
		} else {
			return null;
		}
	}
}
