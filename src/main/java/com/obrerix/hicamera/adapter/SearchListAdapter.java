/*
 * Collects cameras found by a search and shows each as a row with its name and ID. AddCamera
 * stores each camera as a map under "device_mac", "device_name" and "device_did" and skips a MAC
 * already listed. getView reads the name and ID, and getItemContent returns the whole map. No
 * method here redraws the list, so callers call notifyDataSetChanged after AddCamera or ClearAll.
 */
package com.obrerix.hicamera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrerix.hicamera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchListAdapter extends BaseAdapter {
	
	private LayoutInflater listContainer;
	private Context context;
	private List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
	
	private class SearchListItem {
		TextView devName;
		TextView devID;
	}
	
	public SearchListAdapter(Context context){
		this.context = context;
		listContainer = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are read through getItemContent instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchListItem itemContainer = null;
		View convertViewFinal = convertView;
		
		if(convertViewFinal == null) {
			itemContainer = new SearchListItem();
			convertViewFinal = listContainer.inflate(R.layout.search_list_item, null);
			itemContainer.devName = (TextView)convertViewFinal.findViewById(R.id.searchDevName);
			itemContainer.devID = (TextView)convertViewFinal.findViewById(R.id.searchDevID);
			
			convertViewFinal.setTag(itemContainer);
		} else {
			itemContainer = (SearchListItem)convertViewFinal.getTag();
		}
		
		if(listItems != null) {
			itemContainer.devName.setText((String)listItems.get(position).get("device_name"));
			itemContainer.devID.setText((String)listItems.get(position).get("device_did"));
		}
		
		return convertViewFinal;
	}
	
	
	/**
	 * Returns false without adding when the MAC is already listed, and true after appending in
	 * arrival order.
	 */
	public boolean AddCamera(String mac, String name, String did) {
		boolean bChecked = CheckCameraInfo(mac);
		if(bChecked) return false;
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("device_mac", mac);
		map.put("device_name", name);
		map.put("device_did", did);
		
		listItems.add(map);
		
		return true;
	}
	
	// Returns true if a camera with this MAC is already listed
	private boolean CheckCameraInfo(String mac) {
		for(int i = 0, length = listItems.size(); i < length; i++) {
			String temp = (String)listItems.get(i).get("device_mac");
			// equals is called on the argument, so a null mac throws once the list has entries.
			// With no entries the method returns false.
			if(mac.equals(temp)) return true;
		}
		return false;
	}
	
	public Map<String, Object> getItemContent(int position) {
		// Only positions past the end give null; a negative one throws from get.
		if(position >= listItems.size()){
			return null;
		} else {
			return listItems.get(position);
		}
	}
	
	public void ClearAll() {
		listItems.clear();
	}

}
