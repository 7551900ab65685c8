/*
 * Base activity that runs a fixed creation sequence for every screen and wraps navigation,
 * broadcasts, request cleanup and app foreground/background tracking. The final onCreate pushes
 * the activity onto ActivityStack, calls the subclass hooks in order, builds the custom action-bar
 * title, and registers one receiver for whatever actions the hooks put in the filter. The start
 * helpers mark each launched intent with the "startActivityDef" extra and can clear ActivityStack
 * before finishing this activity. HTTP requests passed to addCleanable are aborted when the
 * activity really finishes. onStop and onResume share the persisted "app_background" flag, so the
 * IAppTrigger classes run once per move to the background and once per return.
 */
package com.galnovio.wonderfie.gui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.IAppTrigger;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.runtime.ActivityStack;
import com.galnovio.wonderfie.runtime.Analytics;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfiebasic.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class of Activity for sub-classes.
 * 
 * Major Features Provided:
 * <ul>
 * <li>Manage activity stack</li>
 * <li>Close button that triggers back navigation</li>
 * <li>Receiving auth broadcast</li>
 * </ul>
 * 
 */
public abstract class BaseActivity extends FragmentActivity implements
		ActionCallback {

	/**
	 * True when this activity was launched by one of the start helpers, which set
	 * "startActivityDef"; setupTitleBar uses it to pick the close icon.
	 */
	private boolean startedByIntent;
	private TextView titleView;
	private ImageView rightIconView;

	/**
	 * Set by onLowMemory and onSecondaryAction; the next onResume clears it together with
	 * dataCleared, so onPrimaryAction can run its body again.
	 */
	private boolean lowMemory = false;
	private boolean dataCleared = false;
	/**
	 * Pending requests to abort on finish; addCleanable, removeCleanable and the swap in
	 * releaseCleanables all lock on this activity.
	 */
	List<HttpRequest> cleanables;

	/**
	 * A null result skips screen tracking in onResume; the value is also the category for
	 * trackEvent.
	 */
	protected abstract String getPageName();

	private BroadcastReceiver authReceiver;

	/**
	 * -1 makes onCreate use createContentView instead of a layout resource.
	 */
	protected int getLayoutId() {
		return -1;
	}

	/**
	 * Null or empty actions are skipped, so a blank hook result does not add an action or cause a
	 * receiver to be registered.
	 */
	protected static void addAction(String action, IntentFilter filter) {
		if (!TextUtils.isEmpty(action)) {
			filter.addAction(action);
		}
	}

	/**
	 * Any action added here causes onCreate to register the receiver; onDestroy unregisters it.
	 */
	protected void registerActions(IntentFilter filter) {

	}

	protected boolean listensForAuth() {
		return false;
	}

	/**
	 * Gets every registered action except login, including logout.
	 */
	protected void onBroadcast(Context context, Intent intent) {

	}

	protected void onPreCreate(Bundle savedInstanceState) {

	}

	protected View createContentView() {
		return null;
	}

	protected void onCreated(Bundle savedInstanceState) {

	}

	protected void onAfterContent(Bundle savedInstanceState) {

	}

	/**
	 * The title falls through getTitleText, then getActionBarTitle, then getHeaderTitle, then an
	 * empty string, so a subclass may override at any level.
	 */
	protected String getTitleText() {
		return getActionBarTitle();
	}

	protected String getActionBarTitle() {
		return getHeaderTitle();
	}

	protected String getHeaderTitle() {
		return "";
	}

	protected boolean showsCloseButton() {
		return true;
	}

	/**
	 * A positive resource id shows this icon in place of the title text.
	 */
	protected int getRightIconRes() {
		return 0;
	}

	protected void setupTitleBar() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.basic_title_bar, null);
		getActionBar().setCustomView(view);

		// setTitleText always makes the title visible; the branch below hides it again when an
		// icon is used.
		setTitleText(getTitleText());
		int iconRes = getRightIconRes();
		if (iconRes > 0) {
			getTitleView().setVisibility(View.GONE);
			getRightIconView().setImageResource(iconRes);
			getRightIconView().setVisibility(View.VISIBLE);
		} else {
			getTitleView().setVisibility(View.VISIBLE);
			getRightIconView().setVisibility(View.GONE);
		}

		// Subclasses may hide the close button by overriding
		// showsCloseButton() and providing their own
		if (showsCloseButton()) {
			ImageView closeButton = (ImageView) this
					.findViewById(R.id.title_close);
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});

			// Only activities not started through the helpers get this drawable; others keep the
			// image set in the layout.
			if (!startedByIntent) {
				closeButton
						.setImageResource(R.drawable.basic_ic_title_close);
			}
		} else {
			// The divider is hidden with the button so no separator remains.
			findViewById(R.id.title_close).setVisibility(
					View.GONE);
			findViewById(R.id.title_close_divider).setVisibility(
					View.GONE);
		}
	}

	private ImageView getRightIconView() {
		if (rightIconView == null) {
			rightIconView = (ImageView) findViewById(R.id.title_icon);
		}
		return rightIconView;
	}

	protected final TextView getTitleView() {
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.title_text);
		}
		return titleView;
	}

	/**
	 * The custom title bar is built only when the window has an action bar; otherwise no title
	 * views are set up.
	 */
	protected void setupActionBar() {
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setHomeButtonEnabled(true);
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayShowCustomEnabled(true);
			try {
				// Reflection sets ViewConfiguration's sHasPermanentMenuKey to false so the action
				// bar shows its overflow button even on devices with a menu key; any failure is
				// printed and ignored.
				ViewConfiguration config = ViewConfiguration.get((this));
				Field menuKeyField = ViewConfiguration.class
						.getDeclaredField("sHasPermanentMenuKey");

				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			setupTitleBar();
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// Pushed before anything else, so the activity is on the stack even while its hooks run.
		ActivityStack.getInstance().push(this);

		onPreCreate(savedInstanceState);
		super.onCreate(savedInstanceState);

		startedByIntent = getIntent().getBooleanExtra(
				"startActivityDef", false);

		int layoutId = getLayoutId();
		// With the default -1 the view comes from createContentView.
		if (layoutId != -1) {
			setContentView(layoutId);
		} else {
			setContentView(createContentView());
		}

		setupActionBar();

		onAfterContent(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		if (listensForAuth()) {
			addAction("com.galnovio.wonderfie.action.login", filter);
			addAction("com.galnovio.wonderfie.action.logout", filter);
		}

		registerActions(filter);
		Iterator<String> actions = filter.actionsIterator();
		// A receiver is registered only when some action was added; onDestroy unregisters it.
		if (actions != null && actions.hasNext()) {
			// The receiver object is created only once per instance; onDestroy relies on it being
			// non-null only if it was registered.
			if (authReceiver == null) {
				authReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						// Login goes only to onLogin; it is never passed to onBroadcast.
						if ("com.galnovio.wonderfie.action.login".equals(action)) {
							onLogin();
						} else {
							onBroadcast(context, intent);
						}
					}
				};
			}
			registerReceiver(authReceiver, filter);
		}

		onCreated(savedInstanceState);
	}

	public void onLogin() {

	}

	/**
	 * Null options start the intent directly. A cancelable request removes this activity from the
	 * stack and finishes all others; otherwise a non-empty target finishes the stack back to that
	 * activity. Removing this activity first keeps it out of those stack operations; it is
	 * finished below, after the new activity has started.
	 */
	public final void startWithOptions(ActivityRequest options, Intent startIntent) {
		if (options == null) {
			startIntent(startIntent);
		} else {
			boolean finishFlag = false;
			if (options.isCancelable()) {
				ActivityStack.getInstance().remove(this);
				ActivityStack.getInstance().finishAll();
				finishFlag = true;
			} else {
				String target = options.getTarget();
				if (!TextUtils.isEmpty(target)) {
					ActivityStack.getInstance().remove(this);
					ActivityStack.getInstance().finishUntil(target);
					finishFlag = true;
				}
			}

			startIntent.putExtra(
					"startActivityDef", true);
			startActivity(startIntent);

			// Finishes when the stack was cleared or when the request asks for it.
			if (finishFlag || options.isFinished()) {
				finish();
			}

			overridePendingTransition(R.anim.basic_activity_enter,
					R.anim.basic_activity_exit);

		}
	}

	/**
	 * A null intent is ignored.
	 */
	private void startIntent(Intent startIntent) {
		if (startIntent != null) {
			startIntent.putExtra(
					"startActivityDef", true);
			startActivity(startIntent);
			overridePendingTransition(R.anim.basic_activity_enter,
					R.anim.basic_activity_exit);
		}
	}

	public final void launchActivity(ActivityRequest options, Class<?> activityClazz) {
		launchActivityByName(options, activityClazz.getName());
	}
	public final void startRequest(ActivityRequest options, Class<?> activityClazz) { launchActivity(options, activityClazz); }

	public final void launchActivityByName(String pluginActivityName) {
		launchActivityByName(null, pluginActivityName);
	}

	/**
	 * A request code other than -1 goes straight to startActivityForResult, so the
	 * "startActivityDef" extra, stack handling and transition are all skipped; the bundle extras
	 * are still copied.
	 */
	public final void launchActivityByName(ActivityRequest options,
			String pluginActivityName) {
		Intent startIntent = new Intent();
		startIntent.setClassName(this, pluginActivityName);
		if (options != null) {
			Bundle bundle = options.getBundle();
			if (bundle != null) {
				startIntent.putExtras(bundle);
			}

			int requestCode = options.getRequestCode();
			if (requestCode != -1) {
				startActivityForResult(startIntent, requestCode);
			} else {
				startWithOptions(options, startIntent);
			}
		} else {
			startIntent(startIntent);
		}
	}
	public final void startRequestByName(ActivityRequest options, String name) { launchActivityByName(options, name); }

	public final void launchActivity(Class<?> activityClazz) {
		launchActivity(null, activityClazz);
	}

	/**
	 * No "startActivityDef" extra is added here, so the started screen reads startedByIntent as
	 * false.
	 */
	public final void launchActivityForResult(Class<?> activityClazz, int requestCode) {
		String pluginActivityName = activityClazz.getName();
		Intent startIntent = new Intent();
		startIntent.setClassName(this, pluginActivityName);
		startActivityForResult(startIntent, requestCode);
	}
	public final void startForResult(Class<?> activityClazz, int requestCode) { launchActivityForResult(activityClazz, requestCode); }

	@Override
	public void finish() {
		super.finish();
		// Also removes the activity from the stack when it is finished directly instead of through
		// a start helper.
		ActivityStack.getInstance().remove(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Non-null only when onCreate registered it, so this unregister matches that registration.
		if (authReceiver != null) {
			unregisterReceiver(authReceiver);
		}
		// Other cleanup runs only on a real finish, not when the system destroys the activity for a
		// configuration change.
		if (isFinishing()) {
			Log.v(getClass(), "release activity");
			onPrimaryAction();

			if (cleanables != null && cleanables.size() != 0) {
				// On the main thread the aborts run on a new thread, so the main thread does not
				// wait for them.
				if (SystemUtils.isMainThread()) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							releaseCleanables();
							cleanables = null;
						}
					}).start();
				} else {
					releaseCleanables();
					cleanables = null;
				}
			} else {
				cleanables = null;
			}

			// Replacing the content with an empty view drops the old view tree before the GC hint.
			setContentView(new View(this));
			System.gc();
			System.runFinalization();
		}
	}

	/**
	 * The list is taken and nulled under the lock, so later add and remove calls start a new list
	 * or do nothing, and the aborts run without holding the lock. Null entries are skipped.
	 */
	private void releaseCleanables() {
		List<HttpRequest> pending;
		synchronized (this) {
			pending = cleanables;
			cleanables = null;
		}
		int size = pending.size();
		for (int i = 0; i < size; i++) {
			HttpRequest request = pending.get(i);
			if (request != null) {
				request.abort();
			}
		}
		pending.clear();
	}

	/**
	 * The list is created lazily and allows duplicates; removeCleanable removes only one
	 * occurrence.
	 */
	public final synchronized void addCleanable(HttpRequest request) {
		if (cleanables == null) {
			cleanables = new ArrayList<HttpRequest>();
		}
		cleanables.add(request);
	}
	/**
	 * onRequestStart and beforeRequest both register the request; onRequestEnd and afterRequest
	 * both remove it.
	 */
	public final void onRequestStart(HttpRequest request) { addCleanable(request); }

	public final synchronized void removeCleanable(HttpRequest request) {
		List<HttpRequest> list = cleanables;
		if (list != null) {
			list.remove(request);
		}
	}
	public final void onRequestEnd(HttpRequest request) { removeCleanable(request); }

	public final void beforeRequest(HttpRequest request) {
		addCleanable(request);
	}

	public final void afterRequest(HttpRequest request) {
		removeCleanable(request);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		lowMemory = true;
		onPrimaryAction();
	}

	@Override
	public final void onPrimaryAction() {
		Log.v(getClass(), "clearData:" + dataCleared);
		// The body runs at most once until onResume resets dataCleared after a low-memory flag.
		if (!dataCleared) {
			dataCleared = true;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}
			});
		}
	}

	@Override
	public final void onSecondaryAction() {
		// Only sets the flag, so the next onResume resets dataCleared.
		lowMemory = true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
			// Reflection calls setOptionalIconsVisible(true) on the framework MenuBuilder so
			// overflow items show their icons; failures are silently ignored.
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (Exception e) {
				}
			}
		}

		return super.onMenuOpened(featureId, menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(getClass(), "onResume");
		// track screen view
		String pageName = getPageName();
		if (pageName != null) {
			Analytics.getInstance().trackScreen(this, pageName);
		}
		if (lowMemory) {
			lowMemory = false;
			dataCleared = false;
		}

		// onStop sets this persisted flag when the app leaves the foreground. The first onResume
		// after that clears it and calls foreground() on a new instance of each class named in
		// IAppTrigger.triggers. A failing trigger is printed and the loop goes on. commit writes
		// synchronously, so the flag is stored before the triggers run.
		SharedPreferences pref = WFApp.getInstance()
				.getSharedPreferences("data", Context.MODE_PRIVATE);
		if (pref.getBoolean("app_background", false)) {
			pref.edit().putBoolean("app_background", false).commit();
			String[] triggers = IAppTrigger.triggers;
			for (int i = 0; i < triggers.length; i++) {
				try {
					IAppTrigger trigger = (IAppTrigger) Class.forName(
							triggers[i]).newInstance();
					trigger.foreground();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			WorkerThread.notifyAllWorkers();
		}

	}

	@Override
	protected void onStop() {
		Log.v(getClass(), "onStop");
		super.onStop();
		// Only when no screen of the app is in the foreground; moving between the app's own
		// activities does not count.
		if (!SystemUtils.isAppInForeground()) {
			Log.v(getClass(), "background");
			SharedPreferences pref = WFApp.getInstance()
					.getSharedPreferences("data", Context.MODE_PRIVATE);
			pref.edit().putBoolean("app_background", true).commit();
			String[] triggers = IAppTrigger.triggers;
			for (int i = 0; i < triggers.length; i++) {
				try {
					IAppTrigger trigger = (IAppTrigger) Class.forName(
							triggers[i]).newInstance();
					trigger.background();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Always makes the title visible, even when setupTitleBar chose the icon.
	 */
	public final void setTitleText(String text) {
		getTitleView().setText(text);
		getTitleView().setVisibility(View.VISIBLE);
	}

	/**
	 * Track event using the return value of {@link #getPageName()} as category
	 * 
	 * @param action
	 */
	public final void trackEvent(String action) {
		// The label is an empty string.
		Analytics.getInstance().trackEvent(getPageName(), action, "");
	}

	/**
	 * Track event using the return value of {@link #getPageName()} as category
	 * 
	 * @param actionId
	 */
	public final void trackEvent(int actionId) {
		Analytics.getInstance().trackEvent(getPageName(), getString(actionId),
				"");
	}

	/**
	 * @param actionId
	 *            to action
	 * @param label
	 *            to label
	 */
	public final void trackEvent(int actionId, String label) {
		Analytics.getInstance().trackEvent(getPageName(), getString(actionId),
				label);
	}

}
