/*
 * Lists a fixed set of share targets as icons, dimming each one whose app package is not installed
 * on the device.
 */
package com.galnovio.wonderfie.photo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.photo.object.ShareIcon;
import com.galnovio.wonderfie.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public final class ShareAdapter extends BaseAdapter {

	/**
	 * Filled once in the constructor; the order here is the order the icons appear.
	 */
	List<ShareIcon> shareApps = new ArrayList<ShareIcon>();
	Context context;

	public ShareAdapter(Context context) {
		shareApps.add(new ShareIcon("twitter", "com.twitter.android"));
		shareApps.add(new ShareIcon("google", "com.google.android.apps.plus"));
		shareApps.add(new ShareIcon("pinterest", "com.pinterest"));
		shareApps.add(new ShareIcon("instagram", "com.instagram.android"));
		shareApps.add(new ShareIcon("facebook", "com.facebook.katana"));
		shareApps.add(new ShareIcon("whatapp", "com.whatsapp"));
		this.context = context;
	}

	@Override
	public final int getCount() {
		return shareApps.size();
	}

	@Override
	public final Object getItem(int position) {
		return shareApps.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated for each call; convertView is not reused.
		View item = View.inflate(parent.getContext(), R.layout.share_item, null);
		ImageView shareIcon = (ImageView)item.findViewById(R.id.share_icon);
		// The drawable is looked up by the iconName string in this app's package; getIdentifier
		// returns 0 when no such drawable exists.
		shareIcon.setImageResource(context.getResources().getIdentifier(shareApps.get(position).iconName, "drawable", context.getPackageName()));
		// The title field is what gets checked as the installed package name; targets that are not
		// installed are drawn at 40% opacity.
		if (!SystemUtils.isPackageInstalled(context, shareApps.get(position).title)) {
			shareIcon.setAlpha(0.4f);
		} else {
			shareIcon.setAlpha(1.0f);
		}
		return item;
	}
}
