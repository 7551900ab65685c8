/*
 * Binds a list of live items to rows that show a title, a subtitle and a rounded thumbnail.
 * setItems copies the given list into the adapter's own list and notifies the list view. getView
 * inflates a row only when no recycled view is offered and caches its child views in a holder
 * stored as the view's tag. The thumbnail is loaded through the image helper on every bind.
 */
package com.torrodor.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrodor.live.LiveItem;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.view.MyImageView;

import java.util.ArrayList;
import java.util.List;

public final class LiveListAdapter extends BaseAdapter {
	
	private final class ViewHolder {
		TextView subtitleView, titleView;
		MyImageView thumbView;
		
		public ViewHolder(View view) {
			subtitleView = (TextView) view.findViewById(R.id.live_item_subtitle);
			titleView = (TextView) view.findViewById(R.id.live_item_title);
			thumbView = (MyImageView) view.findViewById(R.id.live_item_thumb);
			// Every corner gets a radius of imageSize, which is 100 dp in pixels.
			thumbView.setCornerRadii(imageSize, imageSize, imageSize, imageSize);
		}
	}
	
	private Context context;
	private ImageHelper imageLoader;
	private List<LiveItem> items;
	/**
	 * 100 dp converted to pixels for this device.
	 */
	private int imageSize;

	public LiveListAdapter(Context context) {
		this.items = new ArrayList<LiveItem>();
		this.imageLoader = new ImageHelper();
		this.context = context;
		this.imageSize = CommonUtils.dpToPx(this.context, 100.0F);
	}
	
	public final void setItems(List<LiveItem> items) {
		synchronized (this.items) {
			this.items.clear();
			// A null list clears the adapter instead of failing.
			if (null != items) {
				this.items.addAll(items);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
        return this.items.size();
    }
	
	@Override
	public final Object getItem(int position) {
		return null;
	}
	
    @Override
    public final long getItemId(int position) {
        return 0;
    }
    
    @Override
    public final boolean isEmpty() {
    	return false;
    }
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
    	// position comes from the range reported by getCount, so it indexes the current list.
    	LiveItem item = this.items.get(position);
    	ViewHolder holder;
    	if (null == convertView) {
    		convertView = LayoutInflater.from(this.context).inflate(R.layout.live_list_item, parent, false);
    		holder = new ViewHolder(convertView);
    		convertView.setTag(holder);
    	}
    	else {
    		// Recycled rows carry their holder as the tag, which skips the findViewById lookups on
    		// each bind.
    		holder = (ViewHolder) convertView.getTag();
    	}
    	holder.titleView.setText(item.getTitle());
    	holder.subtitleView.setText(item.getSubtitle());
    	// Runs on every bind, recycled rows included, so a reused view gets the thumbnail of its
    	// new item.
    	this.imageLoader.display(item.getThumb(), holder.thumbView);
    	return convertView;
    }
}
