/*
 * Feeds a three-column book grid. Each cell shows a cover sized from the screen width, a read
 * count and a comment count capped at "99+", and the owner's photo. Three hide methods switch off
 * the photo and the two counters. Cells are recycled through a holder kept in the view tag.
 */
package com.galnovio.wonderfie.book.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfiebook.R;

import java.util.List;

public final class BookGridAdapter extends BaseAdapter {
	private Context context;
	private List<Book> books;
	
	private ImageHelper imageLoader;
	private Drawable placeholder;
	private int itemWidth;
	private int itemHeight;
	private boolean showUserPhoto;
	private boolean showTopCounter;
	private boolean showBottomCounter;
	
	/**
	 * context must be an Activity, since it is cast for the screen width.
	 */
	public BookGridAdapter(Context context, List<Book> books) {
		this.showUserPhoto = true;
		this.showTopCounter = true;
		this.showBottomCounter = true;
		
		Log.verbose(getClass(), "context:"+context);
		this.context = context;
		
		// Example: a 1080 px screen at 3x density gives twenty = 45, 1080 - 45*6 = 810, minus 3*3
		// = 801, divided by 3 = 267 wide. The height is 267*960/640 = 400.5, truncated to 400,
		// keeping a 640:960 ratio.
		int twenty = CommonUtils.dpToPx(context, 15);
		itemWidth = SystemUtils.getScreenWidth((Activity)context);
		itemWidth -= twenty*6;
		int oneDp = CommonUtils.dpToPx(context, 1);
		itemWidth = itemWidth-3 * oneDp;
		itemWidth = itemWidth/3;
		itemHeight = (int)(itemWidth*960/640f);
		
		placeholder = new ColorDrawable(Color.parseColor("#e7e7e7"));
		this.books = books;
		
		// The loader gets the same grey placeholder that cells without a cover show.
		imageLoader = new ImageHelper(placeholder);
	}
	
	/**
	 * The photo is hidden only when a cell is first inflated, so call this before the grid creates
	 * views. The counter flags are applied on every getView.
	 */
	public final void hideUserPhoto() {
		showUserPhoto = false;
	}
	
	public final void hideTopCounter() {
		showTopCounter = false;
	}
	
	public final void hideBottomCounter() {
		showBottomCounter = false;
	}
	
	@Override
	public final int getCount() {
		return (books != null) ? books.size() : 0;
	}

	@Override
	public final Object getItem(int position) {
		// An out-of-range position makes books.get throw.
		return (books != null) ? books.get(position) : null;
	}

	@Override
	public final long getItemId(int position) {
		// Always 0, so items cannot be told apart by id.
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// When convertView is reused, the holder comes from its tag, and the cover size set at
		// inflation is kept.
		BookGridHolder holder = null;		

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.book_grid_item, null);
			
			holder = new BookGridHolder();
			holder.cover = (ImageView)convertView.findViewById(R.id.book_cover);
			holder.cover.getLayoutParams().width = itemWidth;
			holder.cover.getLayoutParams().height = itemHeight;
			
			holder.topBadge = (ImageView)convertView.findViewById(R.id.book_top_badge);
			holder.bottomBadge = (ImageView)convertView.findViewById(R.id.book_bottom_badge);
			
			holder.userPhoto = (UserPhotoView)convertView.findViewById(R.id.book_user_photo);
			if (!showUserPhoto) {
				holder.userPhoto.setVisibility(View.GONE);
			}
			
			holder.topCount = (TextView)convertView.findViewById(R.id.book_top_count);
			holder.bottomCount = (TextView)convertView.findViewById(R.id.book_bottom_count);
			
			convertView.setTag(holder);
		} else {
			holder = (BookGridHolder) convertView.getTag();
		}
		
		// Unlike getCount, this assumes books is non-null, which holds whenever getCount returned
		// a positive count.
		Book book = books.get(position);
		
		// 获得点评数和阅读数
		{
			BookCounter count = book.getCounter();
			if (count != null) {
				String commentCountText = "";
				// Counts above 99 show as "99+", so 150 gives "99+" while 99 gives "99".
				if (count.getCommentCount() > 99) {
					commentCountText = "99+";
				} else {
					commentCountText += count.getCommentCount();
				}
				holder.bottomCount.setText(commentCountText);

				String readCountText = "";
				if (count.getReadCount() > 99) {
					readCountText = "99+";
				} else {
					readCountText += count.getReadCount();
				}
				// Top shows the read count and bottom the comment count. A missing counter shows
				// "0" in both.
				holder.topCount.setText(readCountText);
			} else {
				holder.bottomCount.setText("0");				
				holder.topCount.setText("0");
			}
		}
		
		// 加载并显示封面
		{
			String coverUrl = book.getCoverUrl();
			// With an empty or null URL, or no loader, the placeholder is set directly, which also
			// replaces a recycled cell's old cover.
			if (imageLoader != null && !TextUtils.isEmpty(coverUrl)) {
				imageLoader.display(coverUrl, holder.cover);
			} else {
				holder.cover.setImageDrawable(placeholder);
			}
		}
		
		// 加载并显示用户头像
		{
			if (showUserPhoto) {
				holder.userPhoto.setUser(book.getUser());
			}
		}
		
		// Visibility is set in both branches on every call, so recycled cells always match the
		// flags.
		if (showTopCounter) {
			holder.topBadge.setVisibility(View.VISIBLE);
			holder.topCount.setVisibility(View.VISIBLE);
		} else {
			holder.topBadge.setVisibility(View.GONE);
			holder.topCount.setVisibility(View.GONE);
		}
		
		if (showBottomCounter) {
			holder.bottomBadge.setVisibility(View.VISIBLE);
			holder.bottomCount.setVisibility(View.VISIBLE);
		} else {
			holder.bottomBadge.setVisibility(View.GONE);
			holder.bottomCount.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	final class BookGridHolder {
		ImageView cover;
		ImageView topBadge;
		ImageView bottomBadge;		
		UserPhotoView userPhoto;
		TextView topCount;
		TextView bottomCount;
	}
}
