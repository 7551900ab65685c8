/*
 * Follows connectivity changes through a broadcast receiver, resuming or waking WorkerThread work
 * and recording a mobile generation and the Wi-Fi SSID. registerReceiver2 must be called before
 * networkType and the SSID reset follow changes; until then networkType is 1. isWifiConnected asks
 * the system directly and does not use this recorded state.
 */
package com.galnovio.wonderfie.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.util.WorkerThread;

public final class NetworkMonitor {
    private static NetworkMonitor instance;

    /**
     * 1 until a mobile connection is seen; mobile subtypes then set 2 for the 2G group, 3 for the
     * 3G group and 4 for LTE.
     */
    private int networkType = 1;
    /**
     * Cached SSID; null forces a fresh lookup on the next getWifiSsid call.
     */
    private String ssid;
    /**
     * Time of the last handled connect event, used to ignore bursts.
     */
    private long lastChangeTime = 0;
	
	/**
	 * True only when there is an active network, it is connected and its type is Wi-Fi; a mobile,
	 * missing or still-connecting network gives false.
	 */
	public static boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)WFApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = connectivityManager.getActiveNetworkInfo();
        return !(net == null || !net.isConnected() || net.getType() != ConnectivityManager.TYPE_WIFI);
	}
    
    public static NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    /**
     * Inner class, so it updates the fields of the NetworkMonitor that registered it.
     */
    class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.verbose(getClass(), "ConnectivityReceiver.onReceive()...");
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = connectivityManager.getActiveNetworkInfo();
            if (net != null) {
                if (net.isConnected()) {
                    // check frequency
                    if (System.currentTimeMillis() - lastChangeTime < 2000) {
                        return;
                    }

                    // start resume
                    WorkerThread.getInstance().resumeAll();
                    // Set after resumeAll, so the 2-second window counts from each handled event.
                    lastChangeTime = System.currentTimeMillis();

                    Log.verbose(getClass(), "Network connected");
                    int nType = net.getType();
                    Log.verbose(getClass(), "type:" + nType);
                    switch (nType) {
                        case ConnectivityManager.TYPE_MOBILE:
                        case ConnectivityManager.TYPE_MOBILE_DUN:
                        case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        case ConnectivityManager.TYPE_MOBILE_MMS:
                        case ConnectivityManager.TYPE_MOBILE_SUPL:
                            // 因为 2G 网络类型分别为：
                            // GPRS , EDGE
                            // 3G 网络类型分别为：
                            // UMTS , EVDO_0 , EVDO_A
                            // 4G 网络类型为：
                            // LTE
                            switch (net.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                    networkType = 2;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                    networkType = 3;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    networkType = 4;
                                    break;
                            }
                            break;
                        // These non-mobile types leave networkType as it was.
                        case ConnectivityManager.TYPE_DUMMY:
                        case ConnectivityManager.TYPE_ETHERNET:
                        case ConnectivityManager.TYPE_WIFI:
                        case ConnectivityManager.TYPE_WIMAX:
                            break;
                    }
                    // Returns before the unavailable log, which is reached only for a disconnected
                    // or null network.
                    return;
                } else {
                    // Clearing the SSID makes getWifiSsid look it up again after the next
                    // connection.
                    ssid = null;
                    WorkerThread.getInstance().wakeAll();
                }
            }
            Log.debug(getClass(), "Network unavailable");
        }
    }

    public final int getNetworkType() {
        return networkType;
    }

    /**
     * Queries WifiManager only when no SSID is cached, and falls back to mobileNetwork when the
     * result is empty. The fallback is cached too, so later calls return it until a disconnect
     * clears it.
     */
    public final String getWifiSsid() {
        if (TextUtils.isEmpty(ssid)) {
            WifiManager wm = (WifiManager)WFApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            if (info != null) {
                ssid = info.getSSID();
            }
        }
        if (TextUtils.isEmpty(ssid)) {
            ssid = "mobileNetwork";
        }
        return ssid;
    }

    /**
     * Registers a new ConnectivityReceiver on the application context each time it is called.
     */
    public final void registerReceiver2() {
        // connectivity change
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        WFApp.getInstance().registerReceiver(new ConnectivityReceiver(), intentFilter);
    }

}
