/*
 * Shows the camera list, keeps live video tied to what is on screen, and offers the add-device
 * screen. onCreateView builds the RecyclerView, adapter and click handlers. onResume loads the
 * cameras from CameraApplication, creates their save folders and shows the empty-state image when
 * there are none. Playback is stopped when the playing row scrolls half out of view, and on pause
 * unless the adapter's bEnterFullScreen flag is set. Between onStart and onStop the fragment
 * receives EventBus device notices and camera status events, and each one redraws the list on the
 * UI thread.
 */
package com.obrerix.hicamera.Fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.utils.CommonUtils;
import com.obrerix.hicamera.AddDeviceActivity;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.adapter.DeviceListViewAdapter;
import com.obrerix.hicamera.adapter.DeviceListViewItemDecoration;
import com.obrerix.hicamera.adapter.ScrollLinearLayoutManager;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.service.CameraStatusEvent;
import com.obrerix.hicamera.service.DeviceNoticeEvent;
import com.obrerix.hicamera.utils.DoubleClickUtil;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DeviceFragment extends Fragment {
  private     RecyclerView lv_shebei;
  private     DeviceListViewAdapter adapter = null;
  private     CameraList cameraList = null;
  /**
   * Passed to EVCamera.IsValidID in initCameraList; only cameras whose IDs pass that check with
   * this value reach the adapter.
   */
  private     int deviceType = 1;
  private ScrollLinearLayoutManager layoutManager;
    private ImageView btn_addDevice;

    private ImageView iv_add_device;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        View view=inflater.inflate(R.layout.fragment_device,null);

        lv_shebei=(RecyclerView)view.findViewById(R.id.lv_shebei);

        layoutManager = new ScrollLinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new DeviceListViewAdapter(getActivity());
        // Stable IDs must be set before setAdapter below, because RecyclerView rejects the change
        // once the adapter has observers registered.
        adapter.setHasStableIds(true);
        lv_shebei.setLayoutManager(layoutManager);
        lv_shebei.setAdapter(adapter);

        lv_shebei.addItemDecoration(new DeviceListViewItemDecoration());
        // With no item animator, the frequent notifyDataSetChanged calls redraw rows in place with
        // no change animation.
        lv_shebei.setItemAnimator(null);

        // When a row starts video, the list scrolls so that row is in view; stopping video needs
        // no scrolling.
        adapter.setOnCameraStartVideoListener(new DeviceListViewAdapter.OnCameraStartVideoListener() {

            @Override
            public void onCameraStartVideo(String cameraId, int position) {
                moveToPosition(position);
            }

            @Override
            public void onCameraStopVideo(String cameraId, int position) {

            }
        });
        // Scrolling only checks the edge row that is moving out of view; stopping stays with
        // adapter.Stop().
        lv_shebei.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstItem = layoutManager.findFirstVisibleItemPosition();//第一个可见View的位置
                int lastItem = layoutManager.findLastVisibleItemPosition();//最后一个可见View的位置

                int mListViewTop = lv_shebei.getTop();//列表的上边界
                int mListViewBottom = lv_shebei.getBottom(); //列表的下边界
                // dy < 0 means the content moves down, so the last visible row is the one leaving.
                // For example, with a list bottom of 1200, a row whose top is 1000 and whose
                // height is 400 has its middle at 1200, so it counts as half out.
                if (dy < 0) {
                    // Child views are indexed from the first visible one, so the adapter position
                    // is converted by subtracting firstItem.
                    View view = lv_shebei.getChildAt(lastItem - firstItem);
                    if (null == view) {
                        return;
                    }
                    int top = view.getTop();//最后一个子view的top
                    if ((top + view.getHeight() / 2) >= mListViewBottom) {//最后一个view已有一半移出下边界
                        ICamera camera = adapter.getCamera(lastItem);
                        if(camera.isStartVideo())
                        {
                            adapter.Stop();
                        }
                    }
                } else {
                    // dy of zero or more lands here: the first visible row is leaving through the
                    // top once its middle is at or above the list's top edge.
                    View view = lv_shebei.getChildAt(0);
                    if (null == view) {
                        return;
                    }
                    int top = view.getTop();
                    if ((top + view.getHeight() / 2) <= mListViewTop) {
                        ICamera camera = adapter.getCamera(firstItem);
                        if(camera.isStartVideo())
                        {
                            adapter.Stop();
                        }
                    }
                }
            }
        });
        btn_addDevice = (ImageView) view.findViewById(R.id.btn_adddevice);
        btn_addDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that DoubleClickUtil reports as a repeat within 500 ms is ignored, so at
                // most one AddDeviceActivity is started.
                if (DoubleClickUtil.isFastDoubleClick(v, 500) ) {
                    return;
                }
                Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
                getActivity().startActivity(intent);
            }
        });

        iv_add_device = view.findViewById(R.id.iv_add_device);
        iv_add_device.setImageResource(getResouceofAddDevice());
        // Hidden until onResume finds the camera list empty; tapping it opens the same add-device
        // screen as the button.
        iv_add_device.setVisibility(View.GONE);
        iv_add_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DoubleClickUtil.isFastDoubleClick(v, 500) ) {
                    return;
                }
                Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
                getActivity().startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Picks the empty-list image that matches the device language. Any language not listed, for
     * example "ko", falls back to the English image.
     */
    private int getResouceofAddDevice(){
        String language = null;
        // From API 24 the configuration holds a locale list, and the first entry is the preferred
        // language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = getResources().getConfiguration().getLocales().get(0).getLanguage(); // API 24
        } else {
            language = getResources().getConfiguration().locale.getLanguage();
        }
        int resouceM =R.mipmap.no_device_en;
        switch (language) {
            case "en":
                resouceM =  R.mipmap.no_device_en ;
                break;
            case "zh":
                resouceM =  R.mipmap.no_device_zh ;
                break;
            case "fr":
                resouceM =  R.mipmap.no_device_fr ;
                break;
            case "de":
                resouceM = R.mipmap.no_device_de ;
                break;
            case "ja":
                resouceM = R.mipmap.no_device_ja ;
                break;
            case "it":
                resouceM = R.mipmap.no_device_it ;
                break;
            case "es":
                resouceM = R.mipmap.no_device_es ;
                break;
            default:
                break;
        }
        return resouceM;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Dropping the support library's saved fragment entry means no child fragments are
            // restored from this state.
            outState.remove("android:support:fragments");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so events are delivered only while
        // the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        File direct =new File(CommonUtils.getSavePath(getActivity()),"Direct/VIDEO");
        if(!direct.exists()) {
            direct.mkdirs();
        }
        direct =new File(CommonUtils.getSavePath(getActivity()),"Direct/PHOTO");
        if(!direct.exists()) {
            direct.mkdirs();
        }
        direct =new File(CommonUtils.getSavePath(getActivity()),"Download");
        if(!direct.exists()) {
            direct.mkdirs();
        }
        // Cleared on every return so that a later onPause stops playback again, unless full screen
        // is entered once more.
        adapter.bEnterFullScreen = false;
        Log.i("sume", "onResume:  Fragment ");
        initCameraList();
        // The count is taken from the full application list, before the IsValidID filter, so the
        // empty-state image shows only when no cameras are stored at all.
        if (cameraList.count() > 0) {
          iv_add_device.setVisibility(View.GONE);
            }
            else
            {
                iv_add_device.setVisibility(View.VISIBLE);
             }
        adapter.notifyDataSetChanged();
        // The video and audio listeners are set again on each resume, after the list has been
        // reloaded.
        adapter.setVideoDataListener();
        adapter.setAudioDataListener();
        // The static flag is consumed here: it is reset first and then the adapter stops, so one
        // request leads to only one stop.
        if(DeviceListViewAdapter.bStopCamera)
        {
            DeviceListViewAdapter.bStopCamera = false;
            adapter.Stop();
        }

    }


    /**
     * Keeps the field pointing at the full application list, but hands the adapter only the
     * cameras whose IDs pass IsValidID for deviceType. Per-camera Snaps, Photos and Records
     * folders are created as a side effect.
     */
    public void initCameraList() {
        ArrayList<ICamera> tempList = new ArrayList<>();
        cameraList = CameraApplication.getInstance().getCameraList();
        for (int i = 0; i < cameraList.count(); i++) {
            ICamera camera = cameraList.getCamera(i);
            if (EVCamera.IsValidID(camera.getID(), deviceType)) {
                tempList.add(camera);
            }
            {
                File direct =new File(CommonUtils.getSavePath(getActivity()),
                        "Snaps/" + camera.getID());
                if(!direct.exists()) direct.mkdirs();
                direct =new File(CommonUtils.getSavePath(getActivity()),
                        "Photos/" + camera.getID());
                if(!direct.exists()) direct.mkdirs();
                direct =new File(CommonUtils.getSavePath(getActivity()),
                        "Records/" + camera.getID());
                if(!direct.exists()) direct.mkdirs();

                direct =new File(CommonUtils.getSavePath(getActivity()),"Direct/VIDEO");
                if(!direct.exists()) direct.mkdirs();
                direct =new File(CommonUtils.getSavePath(getActivity()),"Direct/PHOTO");
                if(!direct.exists()) direct.mkdirs();
            }
        }
        adapter.setCameraList(tempList);
    }

     public void Refresh() {
         // Skipped when called before onCreateView has created the adapter.
         if(adapter!=null) adapter.notifyDataSetChanged();
    }


    @Override
    public void onPause() {
        super.onPause();
        // When the adapter's bEnterFullScreen flag is set, playback keeps running across the
        // pause; onResume clears the flag again.
        if(!adapter.bEnterFullScreen) adapter.Stop();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(DeviceFragment.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Audio resources are released only here, at destroy, not on pause or stop.
        adapter.releaseAudio();
    }

    /**
     * Brings a row to the middle of the list. Rows above the first visible one are reached with
     * smoothScrollToPosition; otherwise the list scrolls by the distance between the row's center
     * and the list's center.
     */
    private void moveToPosition(int position) {
        // 第一个可见位置
        int mFirstItem = layoutManager.findFirstVisibleItemPosition();
        // 最后一个可见位置
        int mLastItem = layoutManager.findLastVisibleItemPosition();
        if (position < mFirstItem) {
            lv_shebei.smoothScrollToPosition(position);
        } else {
            // 获取该项在当前屏幕的位置，并将其滚动到列表中间
            View view = lv_shebei.getChildAt(position - mFirstItem);
            int top = view.getTop();
            int itemHeight = lv_shebei.getChildAt(position - mFirstItem).getHeight();
            double rcheight = lv_shebei.getBottom() - lv_shebei.getTop();
            // Example: with a row top of 900, a row height of 400 and a list height of 1600, the
            // list scrolls by 900 + 200 - 800 = 300, which moves the row center from 1100 to 800.
            lv_shebei.smoothScrollBy(0, top + (int)(itemHeight / 2.0d) - (int)(rcheight / 2) );
        }
    }


    //服务器设备通知事件
    @Subscribe
    public void getDeviceNoticeEvent(DeviceNoticeEvent event)
    {
        Log.d("OnEVCommand","getDeviceNoticeEvent: "+event.cameraID+"   "+event.noticeEventType);
        // Notices for IDs not in the current camera list are ignored.
        ICamera masterCamera = cameraList.getCamera(event.cameraID);
        if(masterCamera==null) return;
        // Every notice type takes the default branch, so each known camera's notice redraws the
        // whole list.
        switch (event.noticeEventType){
            default:
                // EventBus calls this on the thread that posted the event, so the adapter refresh
                // is moved to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
        }
    }

    @Subscribe
    public void getIRespondListenerMessage(CameraStatusEvent event) {
        // Any camera status change redraws the list on the UI thread, whichever camera it came
        // from.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
}
