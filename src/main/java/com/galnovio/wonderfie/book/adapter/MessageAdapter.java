/*
 * Shows message rows. Each row has a title in which EmojiUtils replaces emoji, a formatted
 * creation time, and the creator's name and photo. The row layout defaults to book_msg_item and
 * can be swapped with setLayoutRes; the new layout must contain the same view ids.
 */
package com.galnovio.wonderfie.book.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovio.emoji.EmojiUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.BookLoader;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfiebook.R;

import java.util.Date;
import java.util.List;

public final class MessageAdapter extends BaseAdapter {
	private List<BookLoader> messages;
	private int layoutRes;
	
	public MessageAdapter(List<BookLoader> messages) {
		this.layoutRes = R.layout.book_msg_item;
		this.messages = messages;
	}
	
	/**
	 * Affects only rows inflated afterwards; recycled rows keep the layout they were built with.
	 */
	public final void setLayoutRes(int resId) {
		layoutRes = resId;
	}
	
	@Override
	public final int getCount() {
		return (messages != null) ? messages.size() : 0;
	}

	@Override
	public final Object getItem(int position) {
		return (messages != null) ? messages.get(position) : null;
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		MessageHolder holder = null;		

		if (convertView == null) {
			holder = new MessageHolder();
			convertView = LayoutInflater.from(WFApp.getInstance()).inflate(layoutRes, null);
			
			holder.photo = (UserPhotoView) convertView.findViewById(R.id.msg_photo);
			holder.title = (TextView) convertView.findViewById(R.id.msg_title);
			holder.userName = (TextView) convertView.findViewById(R.id.msg_user_name);
			holder.date = (TextView) convertView.findViewById(R.id.msg_date);
			
			convertView.setTag(holder);
		} else {
			holder = (MessageHolder) convertView.getTag();
		}
		
		BookLoader message = messages.get(position);
		
		// 消息的标题, 需要转换表情符
		{
			holder.title.setText(message.getTitle());

			TextView view = holder.title;
			// The line height limit is 1.2 times the text size, so 40 px text gives 48.
			int maxLineHeight = (int)(holder.title.getTextSize()*1.2);
			CharSequence text = view.getText();
			// Emoji replacement runs on the title just set and is skipped when it is empty.
			if (!TextUtils.isEmpty(text)) {
			    text = EmojiUtils.replaceEmoji(view.getContext(), text, (int)view.getTextSize(), maxLineHeight);
			    view.setText(text);
			}
		}
		// 消息的创建时间
		{
			// getTime is treated as milliseconds since the epoch, as java.util.Date expects.
			String dateText = WFApp.formatTime(new Date(message.getTime()));
			holder.date.setText(dateText);
		}
		// 消息的创建者
		{
			User u = message.getUser();
			// The name is set only when a user exists, while the photo view is given the user even
			// when it is null.
			if (u != null) {
				holder.userName.setText(u.getName());
			}
			
			// 图像显示
			holder.photo.setUser(u);
		}
		
		return convertView;
	}
	
	final class MessageHolder {
		UserPhotoView photo;
		TextView title;
		TextView userName;
		TextView date;
	}
}
