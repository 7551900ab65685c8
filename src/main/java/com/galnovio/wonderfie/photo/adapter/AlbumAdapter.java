/*
 * Supplies rows for a list of albums. Each row shows the album name followed by its image count in
 * parentheses and a thumbnail handed to the shared ImageLoader. Only the row whose position equals
 * selectedIndex gets a visible check mark and a blue title. Rows are recycled by keeping the
 * looked-up child views in an AlbumViewHolder stored as the view's tag.
 */
package com.galnovio.wonderfie.photo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.photo.loader.ImageLoader;
import com.galnovio.wonderfie.photo.object.AlbumItem;

import java.util.List;

public final class AlbumAdapter extends BaseAdapter {
	private List<AlbumItem> albums;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	/**
	 * Position of the highlighted row; starts at the first album.
	 */
	private int selectedIndex = 0; // indicate selected item

	public AlbumAdapter(Context context, List<AlbumItem> albums, ImageLoader imageLoader) {
		this.albums = albums;
		inflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
	}

	/**
	 * Only stores the index; the caller must call notifyDataSetChanged for the highlight to move.
	 */
	public final void setSelectedIndex(int i) {
		selectedIndex = i;
	}

	@Override
	public final int getCount() {
		return albums != null ? albums.size() : 0;
	}

	@Override
	public final Object getItem(int position) {
		return albums != null ? albums.get(position) : null;
	}

	@Override
	public final long getItemId(int arg0) {
		// Every row reports id 0, so ids cannot tell albums apart.
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		AlbumViewHolder holder;
		// A fresh row is inflated only when there is no recycled view; otherwise the holder saved
		// in its tag avoids repeated findViewById calls.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.album_item, null);
			holder = new AlbumViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.album_thumbnail);
			holder.titleView = (TextView) convertView.findViewById(R.id.album_title);
			holder.checkMark = (ImageView) convertView.findViewById(R.id.album_check_mark);
			convertView.setTag(holder);
		} else {
			holder = (AlbumViewHolder) convertView.getTag();
		}

		// set check mark and text color
		if (position == selectedIndex) {
			holder.checkMark.setVisibility(View.VISIBLE);
			holder.titleView.setTextColor(Color.parseColor("#0170e1"));
		} else {
			// Both branches set visibility and color because a recycled row may still carry the
			// look of the previously selected album.
			holder.checkMark.setVisibility(View.GONE);
			holder.titleView.setTextColor(WFApp.getInstance().getResources().getColor(R.color.album_title_normal));
		}

		AlbumItem album = albums.get(position);
		if (album != null) {
			// album title and count
			String title2 = album.getName2() + "(" + album.getImages().size() + ")";
			// For an album named Camera holding 12 images the text becomes Camera(12).
			holder.titleView.setText(title2);

			// load image
			if (imageLoader != null) {
				imageLoader.displayImage(holder.thumbnail, album);
			}
		}
		return convertView;

	}

	final class AlbumViewHolder {
		ImageView thumbnail;
		TextView titleView;
		ImageView checkMark;
	}
}
