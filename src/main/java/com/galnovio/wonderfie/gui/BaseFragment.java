/*
 * Provides a base fragment that builds its view from a frame layout, an optional body layout and
 * an optional header, and lets subclasses shape all three through overridable hooks. In onCreate
 * it gathers broadcast actions and registers one receiver on the host activity. That receiver
 * sends login and logout to onLogin and onLogout, and every other action to onBroadcast; onDestroy
 * unregisters it. Header items must be added before onCreateView, because that is the only place
 * they are turned into views. A TitleBarController fills a second item row, which attachTitleBar
 * shows in place of the header items and hideTitleBar reverses. Activity launches, notifyActivity
 * and navigateTo cast the host to BaseActivity, so they need a BaseActivity host.
 */
package com.galnovio.wonderfie.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebasic.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Launch activities with {@link ActivityRequest}.
 * Listens for login, logout and subclass broadcasts.
 */
public class BaseFragment extends Fragment {
	/**
	 * Created at most once, on the first registration, and unregistered in onDestroy only if it
	 * was created.
	 */
	private BroadcastReceiver receiver;
	/**
	 * Read once by onCreateView, so items added after the view exists never appear in the header.
	 */
	private List<TitleItem> titleItems;
	private TitleBarController titleBar;
	/**
	 * Called with a null message when a title bar is attached; logoutCallback is called the same
	 * way when it is hidden.
	 */
	private MessageHandler loginCallback;
	private MessageHandler logoutCallback;
	/**
	 * True from attachTitleBar until hideTitleBar.
	 */
	private boolean titleBarActive = false;
	
	/**
	 * Null or empty actions are skipped, so subclasses can pass optional actions without checking
	 * them first.
	 */
	protected static void addAction(String action, IntentFilter filter) {
		if(!TextUtils.isEmpty(action)) {
			filter.addAction(action);
		}
	}
	
	/**
	 * Subclasses add their own actions here; the receiver passes any action other than login or
	 * logout to onBroadcast.
	 */
	protected void addFilterActions(IntentFilter filter) {}
	protected void onBroadcast(Context ctx, Intent intent) {}
	
	/**
	 * Runs first in onCreate, before the filter is built and before onCreateView, which makes it a
	 * place to call addTitleItem.
	 */
	protected void prepare() {}
	/**
	 * When true, onCreate adds the login and logout actions to the filter.
	 */
	protected boolean listensForLogin() {
		return false;
	}
	
	/**
	 * Called when user logs in. Default implementation is empty.
	 */
	public void onLogin() {}
	
	/**
	 * Called when user logs out. Default implementation is empty.
	 */
	public void onLogout() {}
	
	public boolean allowsBack() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the filter is built, so state set up here can steer listensForLogin and
		// addFilterActions.
		prepare();
		
		IntentFilter intentFilter = new IntentFilter();
		if(listensForLogin()) {
			addAction("com.galnovio.wonderfie.action.login", intentFilter);
			addAction("com.galnovio.wonderfie.action.logout", intentFilter);
		}
		addFilterActions(intentFilter);
		// The null check and hasNext together skip registration when no action was added, and a
		// detached fragment registers nothing.
		Iterator<String> actions = intentFilter.actionsIterator();
		if(actions != null && actions.hasNext() && getActivity() != null) {
			registerReceiver(getActivity(), intentFilter);
		}
	}
	
	/**
	 * The same receiver instance is reused if it already exists, and is registered with the given
	 * filter on each call.
	 */
	private void registerReceiver(FragmentActivity context, IntentFilter filter) {
		if(receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Login and logout are checked first, so a subclass that adds those same
					// actions gets them through onLogin and onLogout, not onBroadcast.
					String action = intent.getAction();
					if("com.galnovio.wonderfie.action.login".equals(action)) {
						onLogin();
					} else if("com.galnovio.wonderfie.action.logout".equals(action)) {
						onLogout();
					} else {
						onBroadcast(context, intent);
					}
				}
				
			};
		}
		context.registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters only when a receiver was created and the activity is still reachable here.
		FragmentActivity context = getActivity();
		if(receiver != null && context != null) {
			context.unregisterReceiver(receiver);
		}
	}
	
	protected View.OnClickListener getSideClickListener() {
		return null;
	}
	
	/**
	 * Returning false hides both the back icon and header_info.
	 */
	protected boolean showBackButton() {
		return false;
	}
	
	/**
	 * -1 keeps whatever icon the layout already gives the back button.
	 */
	protected int getBackIconRes() {
		return -1;
	}
	
	/**
	 * Returning null makes the back button finish the host activity.
	 */
	protected View.OnClickListener getBackIconClickListener() {
		return null;
	}
	
	protected boolean hasHeader() {
		return false;
	}
	
	protected boolean hasTitleBar() {
		return false;
	}
	
	protected String getTitle() {
		return "";
	}
	
	/**
	 * Works only after onCreateView has built the view.
	 */
	protected final TextView getTitleView() {
		return (TextView)getView().findViewById(R.id.title_text);
	}
	
	/**
	 * Passes the fully qualified class name on to launchActivityByName.
	 */
	public final void launchActivity(ActivityRequest request, Class targetActivity) {
		launchActivityByName(request, targetActivity.getName());
	}
	public final void openActivity(ActivityRequest request, Class targetActivity) { launchActivity(request, targetActivity); }
	
	/**
	 * Bundle extras are copied only when present; a request with a result code goes to
	 * startActivityForResult on this fragment, while other requests and a null request go to the
	 * host BaseActivity's startWithOptions, with the request passed on even when it is null.
	 */
	public final void launchActivityByName(ActivityRequest request, String targetActivity) {
		Intent intent = new Intent();
		intent.setClassName(getActivity(), targetActivity);
		if(request != null) {
			Bundle bundle = request.getBundle();
			if(bundle != null) {
				intent.putExtras(bundle);
			}
			int requestCode = request.getRequestCode();
			// -1 marks a request that expects no result.
			if(requestCode != -1) {
				startActivityForResult(intent, requestCode);
			} else {
				if(getActivity() != null) {
					((BaseActivity)getActivity()).startWithOptions(request, intent);
				}
			}
		} else {
			if(getActivity() != null) {
				((BaseActivity)getActivity()).startWithOptions(request, intent);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int fragmentLayout = R.layout.basic_fragment;
		if(hasHeader()) {
			fragmentLayout = R.layout.basic_fragment_with_header;
		}
		// The cast requires the root of both frame layouts to be a LinearLayout.
		LinearLayout view = (LinearLayout)(LayoutInflater.from(getActivity()).inflate(fragmentLayout, container, false));
		
		int bodyLayoutId = getBodyLayoutId();
		if(bodyLayoutId != -1) {
			// attachToRoot true appends the body after the frame's existing children.
			LayoutInflater.from(getActivity()).inflate(bodyLayoutId, view, true);
		}
		
		// Either hook makes the header visible, but only hasHeader wires the side layout's click
		// listener.
		if(hasHeader() || hasTitleBar()) {
			RelativeLayout header = (RelativeLayout)view.findViewById(R.id.header_layout);
			if(hasHeader()) {
				LinearLayout ll = (LinearLayout)header.findViewById(R.id.side_layout);
				// The side layout is optional; its listener, which may be null, is set only when
				// the layout is found.
				if(ll != null) {
					ll.setOnClickListener(getSideClickListener());
				}
			}
			header.setVisibility(View.VISIBLE);
			ImageView backIcon = (ImageView)view.findViewById(R.id.back_icon);
			if(!showBackButton()) {
				backIcon.setVisibility(View.GONE);
				View headerInfo = (View)view.findViewById(R.id.header_info);
				headerInfo.setVisibility(View.GONE);
			} else {
				int backIconRes = getBackIconRes();
				if(backIconRes != -1) {
					backIcon.setImageResource(backIconRes);
				}
				View.OnClickListener onClickListener = getBackIconClickListener();
				// Falls back to finishing the host activity when the subclass supplies no
				// listener.
				if(onClickListener == null) {
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getActivity().finish();
						}
					};
				}
				backIcon.setOnClickListener(onClickListener);
			}
			String title = getTitle();
			// An empty title leaves the layout's own text in place.
			if(!TextUtils.isEmpty(title)) {
				TextView tv = (TextView)view.findViewById(R.id.title_text);
				tv.setText(title);
			}
			
			LinearLayout titleItemContainer = (LinearLayout)view.findViewById(R.id.title_items_layout);
			// Each item click arrives as a Message whose arg1 holds the item id, which is passed
			// to onItemClicked.
			addTitleItems(titleItems, titleItemContainer, new MessageHandler() {
				@Override
				public void handleMessage(Message msg) {
					onItemClicked(msg.arg1);
				}
			});
		}
		return view;
	}

	/**
	 * Inflate title bar items in TextView and ImageView.
	 */
	private void addTitleItems(List<TitleItem> items, LinearLayout container, final MessageHandler callback) {
		// A null or empty list adds nothing.
		if(items == null) return;
		int count = items.size();
		if(count == 0) {
			return;
		}
		
		// Each item is as wide as its content and as tall as the container.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		int padding = CommonUtils.dpToPx(getActivity(), 10);
		
		for(int i = 0; i < count; i++) {
			final TitleItem item = items.get(i);
			// A 2dp by 24dp divider goes before every item except the first, so three items get
			// two dividers.
			if(i != 0) {
				View divider = new View(getActivity());
				int dividerWidth = CommonUtils.dpToPx(getActivity(), 2);
				int dividerHeight = CommonUtils.dpToPx(getActivity(), 24);
				divider.setBackgroundResource(R.drawable.basic_ic_title_line);
				container.addView(divider, dividerWidth, dividerHeight);
			}
			View view = null;
			// A positive icon resource wins over text, so an item with both shows only the icon.
			if(item.iconRes > 0) {
				view = new ImageView(getActivity());
				view.setBackgroundResource(R.drawable.basic_title_btn_bg);
				((ImageView)view).setImageResource(item.iconRes);
			} else {
				String text = item.text;
				if(!TextUtils.isEmpty(text)) {
					view = new TextView(getActivity());
					((TextView)view).setTextColor(Color.WHITE);
					((TextView)view).setGravity(Gravity.CENTER);
					((TextView)view).setTextSize(14);
					view.setBackgroundResource(R.drawable.basic_title_btn_bg);
					((TextView)view).setText(text);
				}
			}
			// The same id goes on the view and into msg.arg1, so click handlers receive the id
			// given in the TitleItem.
			view.setId(item.id);
			view.setPadding(padding, 0, padding, 0);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(callback != null) {
						Message msg = new Message();
						msg.arg1 = item.id;
						callback.handleMessage(msg);
					}
				}
			});
			container.addView(view, params);
		}
	}
	
	/**
	 * Fragment body layout resource ID, or -1 for none.
	 */
	protected int getBodyLayoutId() {
		// Returning -1 means onCreateView inflates no body.
		return -1;
	}
	
	/**
	 * Click listener for title bar items.
	 * @param id
	 */
	protected void onItemClicked(int id) {}
	
	/**
	 * Forwards {@code what} to the hosting {@link BaseActivity}.
	 * @param what
	 */
	public final void notifyActivity(int what) {
		((BaseActivity)getActivity()).trackEvent(what);
	}
	
	/**
	 * Forwards {@code resId} and {@code which} to the hosting {@link BaseActivity}.
	 * @param resId
	 * @param which
	 */
	public final void navigateTo(int resId, String which) {
		((BaseActivity)getActivity()).trackEvent(resId, which);
	}
	
	/**
	 * Shows the title bar and attaches its controller.
	 */
	public final void attachTitleBar(TitleBarController titleBarController) {
		// Needs the view to exist; it swaps the header item row for the title bar row, whose items
		// the controller's constructor has already inflated.
		getView().findViewById(R.id.title_bar_layout).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.title_items_layout).setVisibility(View.GONE);
		getView().findViewById(R.id.title_bar_icon).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideTitleBar();
			}
		});
		this.titleBar = titleBarController;
		this.titleBarActive = true;
		if(loginCallback != null) {
			loginCallback.handleMessage(null);
		}
	}
	public final void setTitleController(TitleBarController titleBarController) { attachTitleBar(titleBarController); }
	
	/**
	 * Reverses attachTitleBar, clears the controller's item views and calls release; a second call
	 * finds titleBar null but still calls logoutCallback again.
	 */
	public void hideTitleBar() {
		((LinearLayout)getView().findViewById(R.id.title_bar_layout)).setVisibility(View.GONE);
		((LinearLayout)getView().findViewById(R.id.title_bar_items_layout)).removeAllViews();
		getView().findViewById(R.id.title_items_layout).setVisibility(View.VISIBLE);
		
		if(titleBar != null) {
			titleBar.release();
			titleBar = null;
		}
		this.titleBarActive = false;
		if(logoutCallback != null) {
			logoutCallback.handleMessage(null);
		}
	}
	
	/**
	 * @param titleItem Item shown in the header; an {@link ImageView} if its icon is > 0, otherwise a {@link TextView}.
	 */
	protected final void addTitleItem(TitleItem titleItem) {
		// The list is created on first use, and duplicates are kept.
		if(titleItems == null) {
			titleItems = new ArrayList<TitleItem>();
		}
		titleItems.add(titleItem);
	}
	protected final void addItem(TitleItem titleItem) { addTitleItem(titleItem); }
	
	/**
	 * Either handler may be null, and the null checks then skip that notification.
	 */
	public void setLoginCallbacks(MessageHandler loginCallback, MessageHandler logoutCallback) {
		this.loginCallback = loginCallback;
		this.logoutCallback = logoutCallback;
	}
	
	public final boolean isTitleBarActive() {
		return titleBarActive;
	}
	
	public final TitleBarController getTitleController() {
		return titleBar;
	}
	
	/* ===================== Inner or Abstract Classes ===================== */
	public abstract class TitleBarController {
		private List<TitleItem> titleItems;
		/**
		 * Items must be added inside initTitleBar, because the constructor inflates the list right
		 * after that call and never again.
		 */
		public final void addTitleItem(TitleItem titleItem) {
			if(titleItems == null) {
				titleItems = new ArrayList<TitleItem>();
			}
			titleItems.add(titleItem);
		}
		public final void addItem(TitleItem titleItem) { addTitleItem(titleItem); }
		
		public final void setTitleText(String title) {
			TextView tv = (TextView)BaseFragment.this.getView().findViewById(R.id.title_bar_text);
			tv.setText(title);
		}
		
		public final void setIconRes(int iconRes) {
			ImageView iv = (ImageView)BaseFragment.this.getView().findViewById(R.id.title_bar_icon);
			iv.setImageResource(iconRes);
		}
		public final void setBackIcon(int iconRes) { setIconRes(iconRes); }
		
		/**
		 * initTitleBar runs before the items are inflated into title_bar_items_layout; item clicks
		 * then reach onTitleItemClicked with the item id.
		 */
		public TitleBarController() {
			initTitleBar();
			
			LinearLayout titleItemContainer = (LinearLayout)BaseFragment.this.getView().findViewById(R.id.title_bar_items_layout);
			BaseFragment.this.addTitleItems(titleItems, titleItemContainer, new MessageHandler() {
				@Override
				public void handleMessage(Message msg) {
					onTitleItemClicked(msg.arg1);
				}
			});
		}
		
		public abstract void onTitleItemClicked(int id);
		public abstract void initTitleBar();
		public abstract void release();
	}

	/** Told when the fragment enters and leaves an edit (selection) mode. */
	protected MessageHandler editStartListener;
	protected MessageHandler editEndListener;

	/**
	 * Stores both handlers in the protected fields for subclasses to call.
	 */
	public void setEditListeners(MessageHandler editStartListener, MessageHandler editEndListener) {
		this.editStartListener = editStartListener;
		this.editEndListener = editEndListener;
	}
}
