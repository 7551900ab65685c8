/*
 * Shows the signed-in member's push messages in a list and marks the member's unread 'Main'
 * messages as read once the list is shown. Loading runs when the page is built for a member who is
 * already logged in, or after a later login, since listensForAuth returns true; otherwise the
 * login chooser is shown. Tapping a 'wfAlbum' row opens the book message list and remembers that
 * row. When that screen's broadcast arrives, the row is flagged read and the list is redrawn.
 */
package com.galnovio.wonderfie.apn.gui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.adapter.NotificationAdapter;
import com.galnovio.wonderfie.apn.message.ApnMessage;
import com.galnovio.wonderfie.apn.message.ApnStore;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.memory.MemoryHelper;
import com.galnovio.wonderfieapn.R;

import java.util.List;

public class ApnListActivity extends MemberLoginBaseActivity {

	private ListView listView;
	/**
	 * This is the row last tapped with type 'wfAlbum'. onBroadcast marks it read in memory only.
	 */
	private ApnMessage selectedMessage;

	@Override
	protected final String getPageName() {
		return getString(R.string.ga_apn_list);
	}

	@Override
	protected final String getHeaderTitle() {
		return getString(R.string.wf_apn_center);
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.apn_list;
	}

	@Override
	protected final boolean listensForAuth() {
		return true;
	}

	@Override
	public final void onLogin() {
		loadMessages();
	}

	private void loadMessages() {
		List<ApnMessage> messages = new ApnStore().loadAll();
		// ApnStore.loadAll returns null when the member has no rows. In that case no adapter is
		// set, the empty view stays, and nothing is marked read or broadcast.
		if (messages == null || messages.size() == 0) {
			return;
		}

		NotificationAdapter adapter = new NotificationAdapter(this, messages);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight into messages because the adapter is built from this
				// same list.
				ApnMessage message = messages.get(position);
				if (message.getType().equals("wfAlbum")) { // 调转到相应列表
					selectedMessage = message;
					launchActivityByName("com.galnovio.wonderfie.book.gui.BookMsgListActivity");
				}
			}
		});

		// 更为全部已读
		ContentValues values = new ContentValues();
		// Only the member's 'Main' rows that are still unread are flagged read in the database;
		// all other rows keep their flags.
		values.put("apn_isread", 1);
		ApnStore.update2("apn_mstr",
				values,
				"apn_mem_seq='" + MemberManager.getInstance().getUserNbr() + "' and apn_isread=0 and apn_type='Main'",
				null);
		MemoryHelper.releaseMemory();

		// Other listeners are told about the changed unread state only after the database update
		// above has run.
		WFApp.getInstance().broadcast("com.galnovio.wonderfie.action.apn.notifymsg.refresh", (Bundle) null);
	}

	@Override
	protected final void onAfterContent(Bundle savedInstanceState) {
		listView = (ListView) findViewById(R.id.list_view);
		// The empty view shows whenever the list has no adapter or an empty one.
		listView.setEmptyView(findViewById(R.id.empty_view));

		if (!MemberManager.getInstance().isLoggedIn()) {
			showLoginChooser();
		} else {
			loadMessages();
		}
	}

	@Override
	protected final void registerActions(IntentFilter filter) {
		addAction("com.galnovio.wonderfie.action.book.msg", filter);
	}

	@Override
	protected final void onBroadcast(Context context, Intent intent) {
		// selectedMessage stays null until a 'wfAlbum' row is tapped, and that tap can only happen
		// after loadMessages has set an adapter, so the cast below always finds one.
		if ("com.galnovio.wonderfie.action.book.msg".equals(intent.getAction()) && selectedMessage != null) {
			selectedMessage.markRead();
			((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
	}
}
