/*
 * Adapter for the networks a camera reports while scanning. Beans arrive through addWifiScan from
 * any thread, are moved to the main thread, filtered and appended. Each row shows just the SSID.
 */
package com.obrerix.hicamera.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendavex.bean.WifiScanBean;
import com.obrerix.hicamera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi networks a camera found, one row per SSID.
 */
public class WifiScanListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * A handler on the main looper moves calls from other threads onto the thread that owns the
     * list.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<WifiScanBean> wifiScans = new ArrayList<>();

    public WifiScanListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * May be called from any thread: the row is added on the main thread, in call order. A
     * network whose SSID is listed already or empty is left out.
     */
    public void addWifiScan(final WifiScanBean bean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Calls the method again on the main thread, so the checks below and the list
                    // change always run there.
                    addWifiScan(bean);
                }
            });
            return;
        }
        if (TextUtils.isEmpty(bean.getSsid())) {
            return;
        }
        // A linear search by SSID: a second bean with the same SSID, even from a later scan, is
        // dropped, so the first one seen stays.
        for (WifiScanBean listed : wifiScans) {
            if (bean.getSsid().equals(listed.getSsid())) {
                return;
            }
        }
        wifiScans.add(bean);
        notifyDataSetChanged();
    }

    public WifiScanBean getWifiScan(int position) {
        return wifiScans.get(position);
    }

    @Override
    public int getCount() {
        return wifiScans.size();
    }

    @Override
    public Object getItem(int position) {
        return wifiScans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, since rows are only ever appended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with the parent for its layout params but not attached; a view the list
            // hands back is reused instead.
            convertView = inflater.inflate(R.layout.item_wifi_scan, parent, false);
        }
        TextView ssid = (TextView) convertView.findViewById(R.id.wifi_ssid);
        ssid.setText(wifiScans.get(position).getSsid());
        return convertView;
    }
}
