/*
 * Offers to open one of two companion apps, or to visit a website when neither is installed. Each
 * call to show builds a fresh dialog with a locale-specific icon. Its button is labeled open or
 * download, depending on whether either package is installed. onClick closes the dialog for any
 * button. Only the open button then launches an installed package's main activity, trying the
 * locale's package first, or else opens the configured domain URL.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.DialogUtils;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfiebasic.R;

import java.util.Locale;

/**
 * 打开或下载FiE应用的对话框
 *
 */
public final class OpenAppDialog implements View.OnClickListener{
	
	private Dialog dialog;
    private Activity activity;
    private LinearLayout container;

	public OpenAppDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * True only for language zh with country CN: zh_CN is true, while zh_TW and en_CN are false.
	 */
	private boolean isChineseLocale(){
		Configuration config = activity.getResources().getConfiguration();
		Locale locale = config.locale;
		boolean isChinese = locale.getLanguage().endsWith("zh") && locale.getCountry().equals("CN");
		return isChinese;
	}
	
	/**
	 * show
	 */
	public final void show(){
		dialog = new Dialog(activity, R.style.basic_dialog);
        container = new LinearLayout(activity);
		// The dialog width is 70 percent of the screen width; its height wraps the content.
		int width = (int) (SystemUtils.getScreenWidth(activity) * 0.7);
		LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
		dialog.setContentView(container, params);
		container.removeAllViews();
		View view = LayoutInflater.from(activity).inflate(R.layout.basic_open_app_dialog, null);
		container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		view.findViewById(R.id.btn_open_app).setOnClickListener(this);
		view.findViewById(R.id.btn_close).setOnClickListener(this);

		// Checks the first package name and then the second; if either is installed, the button
		// switches to the open label.
		String pkg = null;
		String pkgEn = "com.galnovio.pandoraSelfie";
		if (SystemUtils.isPackageInstalled(activity, pkgEn)) {
			pkg = pkgEn;
		} else {
			pkgEn = "com.galnovio.fiedora_cn";
			if (SystemUtils.isPackageInstalled(activity, pkgEn)) {
				pkg = pkgEn;
			}
		}
		
		if (pkg != null) {
			((Button)view.findViewById(R.id.btn_open_app)).setText(R.string.wf_basic_open_app);
		} else {
			((Button)view.findViewById(R.id.btn_open_app)).setText(R.string.wf_basic_download);
		}
		
		ImageView iv = (ImageView) view.findViewById(R.id.iv_app_icon);
		// The icon follows the locale, not which package is installed.
		if(!isChineseLocale()){
			iv.setImageResource(R.drawable.basic_ic_feidola);
		}else{
			iv.setImageResource(R.drawable.basic_ic_paiduola);
		}
		
		dialog.show();
	}
	public final void showDialog() { show(); }
	
	@Override
	public final void onClick(View v) {

        // Dismissed and cleared for any button, so the close button needs no branch of its own.
        if(dialog!=null){
            dialog.dismiss();
            dialog=null;
        }

        int id = v.getId();
		if(id==R.id.btn_open_app){

			String pkg = null;
            String pkgCn = "com.galnovio.fiedora_cn";
            String pkgEn = "com.galnovio.pandoraSelfie";
			Configuration config = activity.getResources().getConfiguration();
			Locale locale = config.locale;
			boolean isChinese = locale.getLanguage().endsWith("zh") && locale.getCountry().equals("CN");

			// For the Chinese locale the two names are swapped, so pkg holds the locale's package
			// and pkgCn the other one. Otherwise pkg is the non-Chinese package and pkgCn stays
			// the Chinese one. Either way, pkgCn ends up as the fallback tried next.
			if (isChinese) {
				pkg = pkgCn;
                pkgCn = pkgEn;
                pkgEn = pkg;
			} else {
				pkg = pkgEn;
			}

			if (SystemUtils.isPackageInstalled(activity, pkg)) {

			} else {
				if (SystemUtils.isPackageInstalled(activity, pkgCn)) {
					pkg = pkgCn;
				} else {
                    // Not Installed
					pkg = null;
				}
			}
			
			if (pkg != null) {
				try {
					// Opens a context for the chosen package so its main activity can be addressed
					// by class name. A NameNotFoundException, for example if the package was
					// removed in the meantime, is printed and nothing opens.
					Context pkgContext = activity.createPackageContext(pkg, 0);
					Intent intent = new Intent();
					intent.setPackage(pkg);
					intent.setClassName(pkgContext,
							"com.galnovio.wonderfie.gui.MainActivity");
					intent.setAction(Intent.ACTION_MAIN);
					activity.startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				String domain = null;
				// The Chinese domain key is tried first only for zh_CN; an empty result falls back
				// to the general Domain key.
				if (isChineseLocale()) {
					domain = AppConfig.getInstance().getString("DomainCN", "website");
				}
				if (TextUtils.isEmpty(domain)) {
					domain = AppConfig.getInstance().getString("Domain", "website");
				}
				DialogUtils.openUrl(activity, domain);

			}
		}		
	}

}
