/*
 * Turns each connectivity broadcast into at most one NetWorkStatusListener call based on the
 * active network. Wi-Fi reports the SSID, mobile reports an empty name, and a missing or
 * unavailable network reports noNetWork. Other network types produce no call.
 */
package com.obrerix.hicamera.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    private NetWorkStatusListener listener;
    private Context mContext;
    public NetworkChangeReceiver(NetWorkStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in a field because getWifiInfo reads it, so that helper only works after onReceive
        // has set it.
        mContext = context;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI: {
                    getWifiInfo();
                    break;
                }
                case ConnectivityManager.TYPE_MOBILE: {
                    if (listener != null) {
                        listener.connectByMobile("");
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            if (listener != null) {
                listener.noNetWork();
            }
        }
    }

    private void getWifiInfo() {
        WifiManager wm = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        // A null BSSID means the device is not associated with an access point, and then no
        // callback fires at all.
        if (wi.getBSSID() != null) {
            // The SSID is passed on as WifiInfo returns it, which for UTF-8 names is wrapped in
            // double quotes.
            String ssid = wi.getSSID();
            if (listener != null) {
                listener.connectByWifi(ssid);
            }
        }
    }

}
