/*
 * Lists every camera from CameraApplication with MsgDeviceListAdapter and opens a camera's motion
 * event screen when its row is tapped. Each time the view is created, every device's SD-card event
 * records are cleared from MotionEventTable. The camera firmware build time picks the event
 * screen: getVersionType gives 0 for older or unreadable build times and 100 for newer ones, and
 * newer cameras also get a Message folder.
 */
package com.obrerix.hicamera.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.MotionEventTable;
import com.fendavex.utils.CommonUtils;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.activity.MotionEventActivity;
import com.obrerix.hicamera.adapter.MsgDeviceListAdapter;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.playback_1.MotionEventActivity_1;
import com.obrerix.hicamera.utils.DoubleClickUtil;

import java.io.File;

public class MsgFragment extends Fragment {

    /**
     * Passed to the adapter and to the event screen; showDevice opens a screen only for category
     * 1.
     */
    private int category = 0;
    private ListView listViewDevice = null;
    private CameraList cameraList = null; //设备列表
    private MsgDeviceListAdapter adapter = null;
    private CameraApplication mCameraApplication;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCameraApplication = (CameraApplication) getActivity().getApplication();
        Bundle args = getArguments();
        if(args != null){
            category = args.getInt("category", 1);
        }
        // Whatever the arguments hold, category ends as 1 here.
        category = 1;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState)
    {
        View view=inflater.inflate(R.layout.fragment_msg,null);
        listViewDevice= (ListView) view.findViewById(R.id.list_device);
        cameraList = mCameraApplication.getCameraList();
        adapter =new MsgDeviceListAdapter(getActivity(),cameraList,category);
        listViewDevice.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Runs on every view creation, so SD-card event records are cleared each time the tab's
        // view is rebuilt.
        deleteAllDevicesSDEvent();
        listViewDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (DoubleClickUtil.isFastDoubleClick(view, 500) ) {
                    return;
                }
                showDevice(position);
            }
        });
        return view;

    }


    /**
     * Example: a build time of "20190101..." gives versionType 0 and opens MotionEventActivity,
     * while a newer one gives 100, creates the Message folder and opens MotionEventActivity_1.
     * Both receive the camera ID as "device_did" and the category.
     */
    private void showDevice(int position){
        ICamera camera = (ICamera) adapter.getItem(position);
        int versionType = getVersionType(camera.getSystemInfoBean().getBuildtime());

        Class<?> cls = null;
        checkoutMessageFolder(camera);
        switch (category) {
            case 1:
                if(versionType == 0){
                    cls = MotionEventActivity.class;
                }else {
                    cls = MotionEventActivity_1.class;
                }
                break;
        }
        if(cls != null) {
            Intent intent = new Intent(getActivity(), cls);
            intent.putExtra("device_did", camera.getID());
            intent.putExtra("category", category);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    /**
     * Gets the camera list from the application again and redraws the rows.
     */
    public void refreshCameraList() {

        cameraList = mCameraApplication.getCameraList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Creates Message/<camera ID> under the save path, but only for cameras whose getVersionType
     * result is above 0.
     */
    private void checkoutMessageFolder(ICamera camera){
        if(getVersionType(camera.getSystemInfoBean().getBuildtime()) <= 0){
            return;
        }
        File direct =new File(CommonUtils.getSavePath(getActivity()),
                "Message/" + camera.getID());
        if(!direct.exists()){
            direct.mkdirs();
        }
    }

    /**
     * 清除所有设备之前存在SD卡中的抓拍事件
     */
    private void deleteAllDevicesSDEvent(){
        MotionEventTable.clearAllDevicesSDEvent(getActivity());
    }

    /**
     * Returns 0 for an empty or null value, one that does not start with 8 digits, or when the
     * first 8 characters, read as an integer, are at most 20200420; otherwise 100. Example:
     * "20200421..." gives 100.
     */
    private int getVersionType(String strVersion){

        if(TextUtils.isEmpty(strVersion) || !strVersion.matches("\\d{8}.*")){
            return 0;
        }

        String tempStr = strVersion.substring(0,8);
        int versionValue = Integer.parseInt(tempStr);
        if(versionValue <= 20200420){
            return 0;
        }
        return 100;
    }



}
