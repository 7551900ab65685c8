/*
 * Hosts a web view that loads the url from the fragment arguments and can expose a JavaScript
 * bridge whose class name is also passed in. Back presses are absorbed by the web view's own
 * history. Pause and resume stop and restart its timers and dispatch matching events into it.
 */
package com.galnovio.wonderfie.gui;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galnovio.wonderfie.JsInterface;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.view.HvWebView;
import com.galnovio.wonderfiebasic.R;

public final class WebFragment extends BaseFragment {

   private JsInterface jsInterface;

   private HvWebView webView;

   private ProgressBar progressBar;

   private MessageHandler messageHandler;

   @Override
   protected final int getBodyLayoutId() {
      return R.layout.fragment_web;
   }

   @Override
   public final boolean allowsBack() {
      // True when the web view went back to its previous page; false lets the host handle back
      // itself.
      if (webView.canGoBack()) {
         webView.goBack();
         return true;
      } else {
         return false;
      }
   }

   @Override
   public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      webView = (HvWebView) getActivity().findViewById(R.id.webview);
      progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
      // With no network, a no-network view replaces the web view and progress bar; the url is
      // still loaded below.
      if (!SystemUtils.isNetworkConnected()) {
         getView().findViewById(R.id.no_network).setVisibility(View.VISIBLE);
         webView.setVisibility(View.GONE);
         progressBar.setVisibility(View.GONE);
      }
      webView.setTitleListener(messageHandler);

      Bundle args = getArguments();
      if (args != null) {
         String url = args.getString("url");
         Log.verbose(getClass(), "load url:" + url);
         String jsInterfaceClassPath = args.getString("jsInterface");
         // The bridge class is created by name through its public no-argument constructor and is
         // exposed to page scripts as JsInterface; any failure is printed and the page loads
         // without it.
         if (!TextUtils.isEmpty(jsInterfaceClassPath)) {
            try {
               jsInterface = (JsInterface) Class.forName(jsInterfaceClassPath).newInstance();
               jsInterface.setWebview(webView);
               jsInterface.setActivity((BaseActivity) getActivity());
               webView.addJavascriptInterface(jsInterface, "JsInterface");
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
         if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
         }
         webView.setWebViewClient(new WebViewClient() {
            @Override
            public final void onPageFinished(WebView webView, String s) {
               super.onPageFinished(webView, s);
               // The fragment may be detached by the time the page finishes, and getActivity is
               // then null, so the progress bar and title update are skipped.
               if (getActivity() != null) {
                  progressBar.setVisibility(View.GONE);
                  if (messageHandler != null) {
                     Message msg = new Message();
                     msg.obj = WebFragment.this.webView.getTitle();
                     messageHandler.handleMessage(msg);
                  }
               }
            }
         });
      }
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
   }

   @Override
   public final void onPause() {
      super.onPause();
      if (webView != null) {
         // pauseTimers pauses timers for every web view in the process, not only this one.
         webView.pauseTimers();
         webView.dispatchEvent("onPause");
      }
   }

   @Override
   public final void onResume() {
      super.onResume();
      if (webView != null) {
         webView.resumeTimers();
         webView.dispatchEvent("onResume");
      }
   }
}
