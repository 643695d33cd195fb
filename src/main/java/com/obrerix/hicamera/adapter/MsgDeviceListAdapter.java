/*
 * Lists the cameras of a CameraList whose shared property in CameraPrefs is 0, one row each with a
 * fixed icon and the camera name. The filtered copy in validCameraList is rebuilt in the
 * constructor and on every notifyDataSetChanged. Callers therefore change the CameraList and then
 * call notifyDataSetChanged to refresh the rows. Rows reuse their child views through a ViewHolder
 * kept in the view tag.
 */
package com.obrerix.hicamera.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavex.camera.ICamera;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.camera.CameraPrefs;

import java.util.ArrayList;

public class MsgDeviceListAdapter extends BaseAdapter{
	
	private Activity _context = null;
    private int category = 1;
    private int count = 0;
    
    private LayoutInflater _inflater = null;
    private CameraList _cameraList = null;
    private ArrayList<ICamera> validCameraList = new ArrayList<>();
    private CameraPrefs cameraPrefs;
    
    public MsgDeviceListAdapter(Activity context, CameraList cameraList, int category){
        _context = context;
        
        cameraPrefs = CameraPrefs.getInstance(context);
        _cameraList = cameraList;
        // This needs _cameraList and cameraPrefs set first, since building the list reads both.
        this.updateValidCameraList();
        this.category = category;
        _inflater = LayoutInflater.from(context);
    }
    
    @Override
    public void notifyDataSetChanged() {
        // The list is rebuilt before the base call so the redraw that follows reads the new count
        // and cameras.
        updateValidCameraList();
        super.notifyDataSetChanged();
    }
    
    // Keeps only cameras that are not shared devices
    private void updateValidCameraList() {
        validCameraList.clear();
        int count = _cameraList.count();
        for(int i=0;i<count;i++) {
            ICamera camera = _cameraList.getCamera(i);
			int share_type = cameraPrefs.getDeviceSharedProperty(camera.getID());
            if(share_type == 0){
                validCameraList.add(camera);
            }
        }
    }

    @Override
	public int getCount() {
		return validCameraList == null?0:validCameraList.size();
	}

	@Override
	public Object getItem(int position) {
		// position indexes the filtered list, not the CameraList, so the two positions differ once
		// a shared camera is skipped.
		return validCameraList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder holder;
        if(view == null) {
            // With a null parent, the layout parameters of the row's root element in XML are not
            // applied.
            view = _inflater.inflate(R.layout.list_item_device_msg, null);
            
            holder = new ViewHolder();
            holder.textViewName = (TextView) view.findViewById(R.id.device_name);
            holder.textViewCount = (TextView) view.findViewById(R.id.text_count);//取得记录数
            holder.imageViewDevice = (ImageView)view.findViewById(R.id.image_device);
            view.setTag(holder);
            
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        ICamera camera = validCameraList.get(position);
        
        // With only a default branch, every category takes the same path.
        switch (category) {
			
		default:
			holder.imageViewDevice.setImageResource(R.mipmap.ic_launcher);
			holder.textViewCount.setVisibility(View.GONE);
			if (camera != null) {
                // Names starting with "JOY" show only characters 4 to 9; a shorter one shows whole.
                if (camera.getName().startsWith("JOY") && camera.getName().length() >= 10) {
                    holder.textViewName.setText(camera.getName().substring(4, 10));
                } else {
                    holder.textViewName.setText(camera.getName());
                }
                if (category == 1) {
                           holder.textViewCount.setVisibility(View.GONE);
                } 
			}
			break;
		}
		
		
		return view;
	}
	
	
	
	/**
	 * Holds the three child views found once when a row is inflated, so a recycled row skips the
	 * lookups.
	 */
	private class ViewHolder {
		TextView textViewName;
		TextView textViewCount;
        ImageView imageViewDevice;
	}

}
