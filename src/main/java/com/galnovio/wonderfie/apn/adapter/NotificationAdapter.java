/*
 * Binds stored push messages to list rows, reusing each row's views through a holder kept in the
 * view tag, and shows read state by hiding a divider. System ("Main") messages show their alert as
 * HTML with a relative time. Every other type gets the book-message icon and title, no time, and
 * the alert as plain text.
 */
package com.galnovio.wonderfie.apn.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.message.ApnMessage;
import com.galnovio.wonderfieapn.R;

import java.util.Date;
import java.util.List;

public final class NotificationAdapter extends BaseAdapter {

	private List<ApnMessage> items;

	private LayoutInflater inflater;

	public NotificationAdapter(Activity context, List<ApnMessage> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is never asked for rows.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows cannot be told apart by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated without a parent; the holder is stored as the tag so recycled rows skip the
			// findViewById lookups.
			convertView = this.inflater.inflate(R.layout.apn_notify_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.apn_notify_icon);
			holder.title = (TextView) convertView.findViewById(R.id.apn_notify_title);
			holder.time = (TextView) convertView.findViewById(R.id.apn_notify_time);
			holder.content = (TextView) convertView.findViewById(R.id.apn_notify_content);
			holder.divider = (View) convertView.findViewById(R.id.apn_notify_divider);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ApnMessage msg = this.items.get(position);
		// 是否已读
		if (msg.isRead()) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}
		if (msg.getType().equals("Main")) {
			holder.icon.setImageResource(R.drawable.apn_ic_notify_system);
			holder.title.setText(R.string.wf_apn_sys_notification);
			// The message time is taken by Date as epoch milliseconds before it is formatted as
			// time-ago text.
			holder.time.setText(WFApp.formatTimeAgo(new Date(msg.getTime())));
			holder.content.setText(Html.fromHtml(msg.getAlert()));
		} else {
			holder.icon
					.setImageResource(R.drawable.apn_ic_notify_bookmsg);
			holder.title.setText(R.string.wf_book_newmsg);
			// Cleared explicitly because a recycled row may still hold a time from a Main message.
			holder.time.setText("");
			holder.content.setText(msg.getAlert());
		}
		return convertView;
	}

	final class ViewHolder {
		ImageView icon;
		TextView title;
		TextView time;
		TextView content;
		View divider;
	}
}
