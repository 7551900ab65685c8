/*
 * Offers the user a way into a companion app through a singleton. showLauncher looks up activities
 * for the "com.torrodor.MAIN" action. With none, it shows the dock dialog if the connect class is
 * present, or else opens the brand web page; with only the selfie app, it launches that app
 * directly. Otherwise it lists the entries with the most clicked first and counts clicks per
 * package in the "data" preferences. Brand URLs are fetched once on a background thread and kept
 * in brandUrls.
 */
package com.galnovio.wonderfie.gwbrand;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DialogUtils;
import com.galnovio.wonderfiedock.dock.DockManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a chooser of apps that handle the com.torrodor.MAIN action, with the dock dialog or
 * brand web page as the fallback.
 */
public final class GwBrandLauncher {
	/**
	 * Null until loaded; written on a background thread in openGwApp and read on the UI thread.
	 */
	private BrandUrls brandUrls;

	public static GwBrandLauncher getInstance() {
		return SingletonHolder.instance;
	}

	public final void showLauncher(final BaseActivity activity) {
		PackageManager pm = activity.getPackageManager();
		final Intent intent = new Intent();
		intent.setAction("com.torrodor.MAIN");
		final List<ResolveInfo> appList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if (appList == null || appList.size() == 0) {
			// 未找到相關 App
			DockManager.getInstance();
			// The dock dialog wires all four of its buttons to one DockClickListener.
			if (CommonUtils.isClassAvailable("com.torrodor.device.Connect")) {
				final Dialog dialogDock = new Dialog(activity, R.style.gwbrand_dialog);
				dialogDock.setContentView(R.layout.gwbrand_dialog_dock);
				ImageView ivGenie = (ImageView) dialogDock.findViewById(R.id.iv_genie);
				ImageView ivAfu = (ImageView) dialogDock.findViewById(R.id.iv_afu);
				ImageView ivFiebot = (ImageView) dialogDock.findViewById(R.id.iv_fiebot);
				ImageView ivLeave = (ImageView) dialogDock.findViewById(R.id.iv_leave);
				DockClickListener clickListener = new DockClickListener(this, activity, dialogDock);
				ivGenie.setOnClickListener(clickListener);
				ivAfu.setOnClickListener(clickListener);
				ivFiebot.setOnClickListener(clickListener);
				ivLeave.setOnClickListener(clickListener);
				dialogDock.show();
			} else {
				openGwApp(activity);
			}
			return;
		}

		// The selfie app is taken out of the list so it can be put back at the head.
		int selfieIndex = -1;
		for (int i = 0, length = appList.size(); i < length; i++) {
			if ("com.torrodor.selfie".equals(appList.get(i).activityInfo.packageName)) {
				selfieIndex = i;
				break;
			}
		}
		ResolveInfo selfieInfo = null;
		if (selfieIndex >= 0) {
			selfieInfo = appList.remove(selfieIndex);
		}

		// When the selfie app is the only match, it is started directly with no chooser.
		if (appList.size() == 0 && selfieInfo != null) {
			intent.setPackage(selfieInfo.activityInfo.packageName);
			activity.startActivity(intent);
			return;
		}

		// If the selfie app was not found, this inserts null; the adapter shows null with the
		// selfie icon and name, and clicking it opens the brand page.
		appList.add(0, selfieInfo);

		// 最常用的 App 排序在前
		final SharedPreferences shrPref = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
		List<Integer> clickCountList = new ArrayList<>();
		for (ResolveInfo info : appList) {
			if (info != null && info.activityInfo != null) {
				// Counts are keyed by package name. An entry without activityInfo gets
				// Integer.MAX_VALUE so it sorts first, and the null entry gets 0.
				clickCountList.add(shrPref.getInt(info.activityInfo.packageName, 0));
			} else if (info != null && info.activityInfo == null) {
				clickCountList.add(Integer.MAX_VALUE);
			} else {
				clickCountList.add(0);
			}
		}
		// Swaps both lists together so counts and apps stay paired, ending in descending count
		// order. For example, counts [0, 3, 5]: at i=0 they become [3, 0, 5], then [5, 0, 3]; at
		// i=1 they become [5, 3, 0].
		for (int i = 0; i < clickCountList.size(); i++) {
			for (int j = i; j < clickCountList.size(); j++) {
				if (clickCountList.get(j) > clickCountList.get(i)) {
					Integer iClick = clickCountList.get(j);
					clickCountList.set(j, clickCountList.get(i));
					clickCountList.set(i, iClick);

					ResolveInfo app = appList.get(j);
					appList.set(j, appList.get(i));
					appList.set(i, app);
				}
			}
		}

		final Dialog dialogApp = new Dialog(activity, R.style.gwbrand_dialog);
		dialogApp.setContentView(R.layout.gwbrand_dialog_app);
		dialogApp.setCancelable(true);
		dialogApp.findViewById(R.id.iv_leave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogApp.cancel();
			}
		});
		ListView listLauncherApp = (ListView) dialogApp.findViewById(android.R.id.list);
		listLauncherApp.setAdapter(new AppListAdapter(activity, appList));
		listLauncherApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				ResolveInfo app = (ResolveInfo) parent.getAdapter().getItem(position);
				if (app != null && app.activityInfo != null) {
					// Reuses the MAIN intent limited to the chosen package, then increments that
					// package's count; commit() writes it before the dialog closes.
					intent.setPackage(app.activityInfo.packageName);
					activity.startActivity(intent);
					int clickCount = shrPref.getInt(app.activityInfo.packageName, 0) + 1;
					shrPref.edit().putInt(app.activityInfo.packageName, clickCount).commit();
				} else if (app != null && app.activityInfo == null) {
					// An entry without activityInfo opens the dock if the connect class is
					// present, or else the brand page.
					DockManager.getInstance();
					if (CommonUtils.isClassAvailable("com.torrodor.device.Connect")) {
						DockManager.getInstance().showDock(activity);
					} else {
						openGwApp((Activity) activity);
					}
				} else {
					// The null placeholder for a missing selfie app leads to the brand page.
					openGwApp((Activity) activity);
				}
				dialogApp.dismiss();
			}
		});
		dialogApp.show();
	}

	private void openGwApp(final Activity activity) {
		// The first call loads the URLs off the UI thread and shows the page on the UI thread only
		// if the activity is still running; later calls open the stored URL at once.
		if (brandUrls == null) {
			new Thread(
					new Runnable() {
						public void run() {
							brandUrls = BrandUrlLoader.loadUrls();
							if (activity != null && !activity.isFinishing()) {
								activity.runOnUiThread(
										new Runnable() {
											@Override
											public void run() {
												if (brandUrls != null) {
													DialogUtils.openUrl(activity, brandUrls.getLocalizedUrl());
												} else {
													// A null from loadUrls means no URLs were ever
													// stored, so a network error toast is shown.
													Toast.makeText(activity, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
												}
											}
										});
							}
						}
					})
					.start();
		} else {
			DialogUtils.openUrl(activity, brandUrls.getLocalizedUrl());
		}
	}

	/**
	 * Runs loadUrls on the calling thread and replaces the stored URLs, with null when none were
	 * ever stored.
	 */
	public final void reloadUrls() {
		brandUrls = BrandUrlLoader.loadUrls();
	}

	private GwBrandLauncher() {}

	private static final class ViewHolder {
		ImageView icon;
		TextView label;
	}

	/**
	 * The JVM creates the instance when this holder class is initialized on the first getInstance
	 * call.
	 */
	private static final class SingletonHolder {
		static final GwBrandLauncher instance = new GwBrandLauncher();
	}

	private final class AppListAdapter extends BaseAdapter {

		Context context;
		List<ResolveInfo> apps;

		private AppListAdapter(Context context, List<ResolveInfo> apps) {
			this.context = context;
			this.apps = apps;
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row once and keeps its icon and label in a ViewHolder tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.gwbrand_item_app, parent, false);
				holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
				holder.label = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ResolveInfo appInfo = apps.get(position);
			// Three row kinds match the click handler: a real app shows its own icon and label, an
			// entry without activityInfo shows this app's icon and name, and the null placeholder
			// shows the selfie icon and name.
			if (appInfo != null && appInfo.activityInfo != null) {
				holder.icon.setImageDrawable(appInfo.loadIcon(context.getPackageManager()));
				holder.label.setText(appInfo.loadLabel(context.getPackageManager()));
			} else if (appInfo != null && appInfo.activityInfo == null) {
				holder.icon.setImageResource(R.drawable.gwbrand_app_icon);
				holder.label.setText(R.string.app_name);
			} else {
				holder.icon.setImageResource(R.drawable.gwbrand_selfie_icon);
				holder.label.setText(R.string.gwbrand_selfie_app_name);
			}

			return convertView;
		}
	}
}
