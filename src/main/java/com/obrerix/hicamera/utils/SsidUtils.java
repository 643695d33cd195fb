/*
 * Static helpers that read the device's network state. They give the active network type, the
 * current Wi-Fi SSID, whether location is on, and whether a host answers a ping. getSSID needs
 * both the Wi-Fi NetworkInfo and the connection info. It then prefers the SSID from the saved
 * configuration with the same network id, and strips the surrounding quotes.
 */
package com.obrerix.hicamera.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class SsidUtils{
    public static int getActiveNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns -1 when there is no active network, otherwise ConnectivityManager's type
        // constant.
        if (activeNetwork == null)
            return -1;
        return activeNetwork.getType();
    }

    public static String getSSID(Context context){
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo == null) {
                Log.i("sss", "getSSID:  null ");
                return null;
            }
        Log.i("sss", "getSSID:  666  "+networkInfo.getExtraInfo());
            networkInfo.getExtraInfo();
            WifiManager wifiMgr = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiMgr.getConnectionInfo();
            if (null == info) {
                return null;
            }
            Log.d("sss", "getSSID: " + info.getSSID());
            String SSID = info.getSSID();
            int networkId = info.getNetworkId();
            List<WifiConfiguration> wifis = wifiMgr.getConfiguredNetworks();
            // A null configuration list gives null, even though the connection info had an SSID.
            if (null == wifis) {
                return null;
            }
            for (WifiConfiguration wifi: wifis) {
                if (networkId == wifi.networkId) {
                    SSID = wifi.SSID;
                    break;
                }
            }
            if(SSID == null){
                Log.i("sss","getSSID:  null 2 ");
                return null;
            }
            // Android reports "<unknown ssid>" when the name cannot be read, and that case is
            // returned as null.
            if(SSID.contains("unknown ssid")){
                Log.i("sss","getSSID:  null 3 "+SSID);
                return null;
            }
            // For example, "\"Home\"" becomes "Home". Names without quotes are returned as they
            // are.
            if(SSID.startsWith("\"") & SSID.endsWith("\"")){
                SSID = SSID.substring(1, SSID.length() - 1);
            }
            Log.i("sss","getSSID:  4  "+SSID);
            return SSID;
    }

    public static boolean isLocationEnabled(Context context){//定位开关
        // KitKat and later read LOCATION_MODE, and a missing setting counts as off. Older versions
        // check whether any provider is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
              String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    //true代表连接上了。
    public static synchronized boolean ping() {
        String result = null;
        try {
            String ip = "www.baidu.com";
            // -c 1 sends one packet, and -w 100 is a deadline of 100 seconds. An exit status of 0
            // means a reply came.
            Process p = Runtime.getRuntime().exec("ping -c 1 -w 100 " + ip);// ping1次
            // PING的状态
            int status = p.waitFor();
            if (status == 0) {
                Log.d("----result---", "result = " + "success");
                return true;
            }
            else {
                result = "failed";
                Log.d("----result---", "result = " + result);
                return false;
            }
        } catch (IOException e) {
            Log.d("----result---", "result = " + "IOException");
        } catch (InterruptedException e) {
            Log.d("----result---", "result = " + "InterruptedException");
        } catch (Throwable e) {
            Log.d("----result---", "result = " + result);
            // Any other throwable is logged and rethrown.
            throw e;
        }
        // IO or interrupt failures give false.
        return false;
    }


}
