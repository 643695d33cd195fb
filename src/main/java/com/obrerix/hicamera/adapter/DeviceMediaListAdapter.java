/*
 * Backs an AdapterView listing devices, each row showing a name, a file count and an icon bitmap.
 * Rows live as maps in one list: add builds them, getView reads them by position into a recycled
 * row through ViewHolder, and getDeviceID reads an entry back. Neither add nor clearAll calls
 * notifyDataSetChanged, so callers must refresh the view themselves after changing the list.
 */
package com.obrerix.hicamera.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrerix.hicamera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceMediaListAdapter extends BaseAdapter {

	private LayoutInflater inflator;
	private List<Map<String , Object>> list;
    private Context mContext;

    public DeviceMediaListAdapter(Context context){
		this.inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = new ArrayList<>();

        mContext = context;
	}

	/**
	 * Both the file count and the ID are stored as strings so getView can pass them straight to
	 * setText; String.valueOf turns a null deviceID into the text "null".
	 */
	public void add(String deviceID, String deviceName, Bitmap bitmap, int fileNum) {

		Map<String , Object>deviceMap = new HashMap<>();

		deviceMap.put("deviceName", deviceName);
		deviceMap.put("bitmap", bitmap);
		deviceMap.put("fileNum", String.valueOf(fileNum));
		deviceMap.put("deviceID", String.valueOf(deviceID));
        list.add(deviceMap);

	}

	public List<Map<String, Object>> getList() {
		return list;
	}

	public String getDeviceID(int position){

		return (String)list.get(position).get("deviceID");
	}

	public void clearAll(){
		list.clear();
	}

	public int getCount() {
		return list.size();
	}

	/**
	 * Returns the position itself, not the row map; callers use getList or getDeviceID to reach
	 * the data.
	 */
	public Object getItem(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			convertView = inflator.inflate(R.layout.listitem_device_media, null);

			holder = new ViewHolder();

			holder.fileNum = (TextView) convertView.findViewById(R.id.fileNum);
			// The device name is written into the view whose id is deviceID, and that id is used
			// only here.
			holder.deviceName = (TextView) convertView.findViewById(R.id.deviceID);
			holder.deviceIcon = (ImageView) convertView.findViewById(R.id.deviceIcon);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> map = list.get(position);

		holder.deviceName.setText((String)map.get("deviceName"));
		holder.fileNum.setText((String)map.get("fileNum"));
		holder.deviceIcon.setImageBitmap((Bitmap)map.get("bitmap"));

		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the three child views on the row's tag so reused rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView deviceIcon;
		TextView deviceName;
		TextView fileNum;
	}

}
