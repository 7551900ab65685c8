/*
 * Shows the member policy page in the single fragment container. On a fresh start it raises a
 * progress dialog and checks for a server token on a background thread. With no token it drops the
 * dialog and shows a network error toast. Otherwise it builds a policy request URL and, back on
 * the UI thread, puts a WebFragment that loads that URL into the container.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.WebFragment;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfiemember.R;

public class MemberPrivacyActivity extends BaseActivity {

	@Override
    protected final int getLayoutId() {
        return R.layout.wf_fragment_container;
    }

    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {
        // A restored instance skips the whole request, because the fragment manager brings back
        // any fragment it added before.
        if(savedInstanceState == null){
        	WFApp.getInstance().showProgressDialog(MemberPrivacyActivity.this, "", true);
        	new Thread(new Runnable() {
				@Override
				public void run() {
					// A null token and an empty token both count as missing.
					if(TextUtils.isEmpty(ApiRequest.getInstance().getServerToken())){
						if(!isFinishing()){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									WFApp.getInstance().dismissProgressDialog();
									Toast.makeText(getApplicationContext(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}else {
						final String url = ApiRequest.getInstance().getApiUrl() + "&Fun=policy&op=getPolicy&AreaCode=" + WFApp.getInstance().getAreaCode()
								+ "&devCode=" + SystemUtils.getDeviceCode() + "&chk=" + ApiRequest.getInstance().getCheckCode();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								WFApp.getInstance().dismissProgressDialog();
								// The dialog is dismissed before the finishing check, so it is
								// taken down even when the page is never shown.
								if(isFinishing()){
									return;
								}
								WebFragment fragment = new WebFragment();
								Bundle b = new Bundle();
								b.putString("url", url);
								fragment.setArguments(b);
								// commitAllowingStateLoss avoids the exception a plain commit
								// throws when this posted step runs after the activity has saved
								// its state.
								getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
										fragment, "memberprivacy").commitAllowingStateLoss();
							}
						});
					}
				}
			}).start();
        }
    }

	@Override
	protected final String getPageName() {
		return getString(R.string.ga_member_agreement);
	}

	@Override
	protected final String getActionBarTitle() {
		return getString(R.string.wf_member_register_agreement);
	}

}
