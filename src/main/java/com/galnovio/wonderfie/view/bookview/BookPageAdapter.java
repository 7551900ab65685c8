/*
 * Adapter for the flip view. Each row is an inflated book_flip_item whose image view the
 * ImageHelper fills from the page source at that position, and row views are reused through a
 * ViewHolder stored in the view tag. A callback given to the loader triggers at most one extra
 * notifyDataSetChanged per selected index. That index is the one BookView sets through
 * setSelectedIndex, not the row's own position.
 */
package com.galnovio.wonderfie.view.bookview;

import android.app.Activity;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebasic.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 书本FlipView的adapter
 *
 */
public final class BookPageAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private JSONArray pages;
	private ImageHelper imageLoader;
	private MessageHandler listener;
	
	private int selectedIndex;
	/**
	 * Selected indices that have already caused a refresh. Only keys are checked and entries are
	 * never removed, so each index refreshes at most once for the adapter's lifetime.
	 */
	private Map<Integer, Boolean> loadedFlags = new HashMap<Integer, Boolean>();
	
	public BookPageAdapter(Activity activity, JSONArray pages, ImageHelper imageLoader) {
		inflater = LayoutInflater.from(activity);
		this.pages = pages;
		this.imageLoader = imageLoader;
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}
	
	public void setListener(MessageHandler handler) {
		this.listener = handler;
	}
	
	@Override
	public int getCount() {
		return pages != null ? pages.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		if(pages != null) {
			try {
				return pages.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		// Inflates and tags a new row only when no recycled view is offered; recycled rows already
		// carry their ViewHolder in the tag.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.book_flip_item, null);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.book_flip_image);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(imageLoader != null) {
			try {
				final ImageView imageView = holder.thumbnail;
				String url = pages.get(position).toString();
				final String src = url;
				imageLoader.displayWithLoadingCallbacks(url, imageView, listener, new MessageHandler() {
					
					@Override
					public void handleMessage(Message msg) {
						// Only URL sources trigger the refresh, and only the first time for the
						// current selectedIndex; this stops every later callback from causing
						// another full notifyDataSetChanged.
						if(URLUtil.isValidUrl(src)) {
							if(!loadedFlags.containsKey(selectedIndex)) {
								loadedFlags.put(selectedIndex, true);
								BookPageAdapter.this.notifyDataSetChanged();
							}
						}
					}
				}, null);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return convertView;
	}
	
	
	final class ViewHolder {
		ImageView thumbnail;
	}

}
