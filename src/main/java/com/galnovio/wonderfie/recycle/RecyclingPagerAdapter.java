package com.galnovio.wonderfie.recycle;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link PagerAdapter} that uses a {@code ViewRecycler} to facilitate View
 * reuse.
 * 
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

	/**
	 * A {@code ViewRecycler} that the {@code instantiateItem} method can use to
	 * place View objects for later reuse.
	 */
	private final ViewRecycler recycleBin;

	/**
	 * Creates a new adapter with a new {@code ViewRecycler} for recycling.
	 */
	public RecyclingPagerAdapter() {
		// Each adapter gets its own recycler, so scrap views are never shared between adapters.
		this(new ViewRecycler());
	}

	/**
	 * Creates a new adapter that will use the specified {@code ViewRecycler}
	 * for recycling.
	 * 
	 * @param _recycleBin
	 *            The {@code ViewRecycler} to use for recycling.
	 */
	private RecyclingPagerAdapter(ViewRecycler _recycleBin) {
		recycleBin = _recycleBin;
		// Runs here so the recycler is ready before the first destroyItem or instantiateItem.
		recycleBin.initialize();
	}

	/**
	 * Return the view to represent the data in the specified position of the
	 * adapter.
	 * 
	 * @param position
	 *            The position of the data in the adapter.
	 * @param convertView
	 *            A View that can be reused, or null.
	 * @param container
	 *            The parent ViewGroup that this View will be added to.
	 * @return A View that displays the data for the specified position in the
	 *         adapter.
	 */
	public abstract View getView(int position, View convertView, ViewGroup container);

	/**
	 * Removes "view" from "container" at "position".
	 * 
	 * <p>
	 * The removed view is added to the {@code ViewRecycler} so that the
	 * {@code instantiateItem} method can reuse the View later.
	 * </p>
	 * 
	 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup,
	 *      int, java.lang.Object)
	 */
	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		// The view must leave the container before it is reused. Otherwise container.addView in
		// instantiateItem would throw because the child still has a parent.
		container.removeView(view);
		recycleBin.addScrapView(view, position);
	}

	/**
	 * Gets the dependent view for the data in the specified position and adds
	 * the view to the specified container.
	 * 
	 * <p>
	 * This implementation retrieves a View from the {@code ViewRecycler},
	 * passes it to the {@code getView()} abstract method and then adds the
	 * resulting View to the specified container.
	 * </p>
	 * 
	 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup,
	 *      int)
	 */
	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		// convertView may be null or a view last used for a different position, so getView must
		// fully rebind it.
		View view = getView(position, recycleBin.getScrapView(position), container);
		container.addView(view);
		return view;
	}

	/**
	 * Returns true when the specified view is the same object as the object
	 * passed in.
	 * 
	 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View,
	 *      java.lang.Object)
	 */
	@Override
	public final boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so identity comparison is
		// enough.
		return view == object;
	}

	/**
	 * Notifies the {@code ViewRecycler} that the data in it has changed.
	 * 
	 * @see android.support.v4.view.PagerAdapter#notifyDataSetChanged()
	 */
	@Override
	public void notifyDataSetChanged() {
		// Scraps before the pager queries items again. While there are no active views, this
		// clears all scrap, so old views are not reused after the change.
		recycleBin.scrapActiveViews();
		super.notifyDataSetChanged();
	}
}
