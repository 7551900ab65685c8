/*
 * Lists every filter from EffectList as a thumbnail rendered from one source bitmap, and marks the
 * one at the selected index. An EffectProcessor renders each thumbnail on first display, and the
 * result is then kept in the Universal Image Loader memory cache for reuse. The selection is an
 * index into the list, set directly or by filter name, and it is drawn on the next getView.
 */
package com.galnovio.wonderfie.book.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galnovio.graphlibray.effect.EffectList;
import com.galnovio.graphlibray.effect.EffectProcessor;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebook.R;

import java.util.List;

public final class EffectAdapter extends BaseAdapter {
	private List<EffectList.FilterType> effects;
	private int selected;
	private EffectProcessor effectFilter;
	private Bitmap source;
	
	public EffectAdapter(Bitmap source) {
		effects = EffectList.getAll();
		selected = 0;
		effectFilter = new EffectProcessor();
		effectFilter.setSource(source);
		this.source = source;
	}
	
	public final int getSelected() {
		return selected;
	}
	public final int getSelectedPosition() { return getSelected(); }
	
	public final void setSelected(int index) {
		selected = index;
	}
	public final void setSelectedPosition(int index) { setSelected(index); }
	
	/**
	 * An empty or null name selects index 0. Otherwise the first filter whose enum name matches is
	 * selected, and a name with no match leaves the selection unchanged.
	 */
	public final void selectByName(String name) {
		if (effects != null) {
			if (TextUtils.isEmpty(name)) {
				selected = 0;
			}
			
			int size = effects.size();			
			for (int i=0; i<size; ++i) {
				EffectList.FilterType t = effects.get(i);
				if (t.name().equals(name)) {
					selected = i;
					break;
				}
			}
		}
	}
	public final void setSelectedFilter(String name) { selectByName(name); }
	
	@Override
	public final int getCount() {
		return (effects != null) ? effects.size() : 0;
	}

	@Override
	public final Object getItem(int position) {
		return (effects != null) ? effects.get(position) : null;
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		EffectHolder holder = null;		

		if (convertView == null) {
			holder = new EffectHolder();
			convertView = LayoutInflater.from(WFApp.getInstance()).inflate(R.layout.effect_item, null);
			
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.effect_thumbnail);
			holder.selectedMark = (ImageView) convertView.findViewById(R.id.effect_selected_mark);
			
			convertView.setTag(holder);
		} else {
			holder = (EffectHolder) convertView.getTag();
		}
		
	    // 缓存生成的效果缩略图
		EffectList.FilterType type = effects.get(position);
		// The key joins the source bitmap's string form with the filter name, so thumbnails are
		// cached per source bitmap and per filter.
		String cacheKey = source + "_" + type.name();
		Bitmap thumbnail = ImageLoader.getInstance().getMemoryCache().get(cacheKey);
		if (thumbnail == null) {
			// render receives the enum ordinal of the filter, not the type itself.
			thumbnail = effectFilter.render(type.ordinal());
			ImageLoader.getInstance().getMemoryCache().put(cacheKey, thumbnail);
		}
		
		holder.thumbnail.setImageBitmap(thumbnail);
		// The selected cell gets the gray filter and a visible mark; every other cell gets the
		// white filter and a hidden mark. Both are reset on each call, so recycled cells are
		// correct.
		if (selected == position) {
			CommonUtils.setGrayFilter(holder.thumbnail);
			holder.selectedMark.setVisibility(View.VISIBLE);
		} else {
			CommonUtils.setWhiteFilter(holder.thumbnail);
			holder.selectedMark.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	final class EffectHolder {
		ImageView thumbnail;
		ImageView selectedMark;
	}
}
