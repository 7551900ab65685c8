/*
 * Backs a grid of magazine page thumbnails. Each cell is a LinearLayout that wraps a fixed-size
 * gray ImageView, and recycled cells are reused through the view tag. An ImageHelper caching into
 * the magazine temp directory fills the images. Item 0 loads through a callback-guarded path, and
 * every other position uses a plain display call.
 */
package com.galnovio.wonderfie.source.mag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.SystemUtils;

import java.util.List;

public final class MagazineAdapter extends BaseAdapter {

	private Context context;
	private List<MagDetailItem> items;
	private int itemWidth;
	private int itemHeight;
	private int padding;
	private Drawable placeholder;
	private ImageHelper imageLoader;
	private boolean loading = false;

	/**
	 * The context must be an Activity, because the constructor casts it to read the screen width.
	 */
	public MagazineAdapter(Context context, List<MagDetailItem> items) {
		this.context = context;
		this.items = items;
		// The margin is 35dp on each side. The remaining width is split into three columns, and
		// the height follows a 640:960 ratio. For example, with a 1080px screen where 35dp is
		// 105px, the width is (1080 - 210) / 3 = 290 and the height is 290 * 960 / 640 = 435.
		int pad = CommonUtils.dpToPx(this.context, 35.0F) * 2;
		itemWidth = SystemUtils.getScreenWidth((Activity) context) - pad;
		itemWidth /= 3;
		itemHeight = (int) (itemWidth * 960 / 640f);
		padding = CommonUtils.dpToPx(this.context, 2.0F);
		placeholder = new ColorDrawable(Color.GRAY);
		imageLoader = new ImageHelper(FileUtils.getMagTempDir(), placeholder, (byte) 0);
	}

	@Override
	public final int getCount() {
		return (items != null) ? items.size() : 0;
	}

	@Override
	public final Object getItem(int position) {
		return (items != null) ? items.get(position) : null;
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		ImageView imgView;
		if (view == null) {
			LinearLayout lay = new LinearLayout(context);
			lay.setGravity(Gravity.CENTER);
			imgView = new ImageView(context);
			imgView.setBackgroundColor(Color.GRAY);
			imgView.setPadding(padding, padding, padding, padding);
			imgView.setAdjustViewBounds(true);
			lay.addView(imgView, itemWidth, itemHeight);
			// The ImageView is stored as the layout's tag, so a recycled view can be refilled
			// without searching its children.
			lay.setTag(imgView);
			view = lay;
		} else {
			imgView = (ImageView) view.getTag();
		}

		// Resetting to the placeholder first keeps a recycled cell from showing the previous
		// position's thumbnail while the new one loads.
		imgView.setImageDrawable(placeholder);
		String path = items.get(position).thumb.toString();
		// Position 0 starts a load only when no earlier position-0 load is pending. The flag
		// clears when the handler receives a message, and until then a rebind of position 0 keeps
		// the placeholder.
		if (position == 0 && !loading) {
			loading = true;
			MessageHandler handler = new MessageHandler() {
				@Override
				public final void handleMessage(Message msg) {
					loading = false;
				}

			};
			imageLoader.displayWithCallbacks(path, imgView, handler, handler);
		}
		if (position != 0)
			imageLoader.displayImage(path, imgView);
		return view;
	}
}
