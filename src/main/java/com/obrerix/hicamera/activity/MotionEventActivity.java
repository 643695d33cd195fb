/*
 * Shows the motion events of one camera, chosen by the "device_did" extra, in a RecyclerView
 * inside a pull-to-refresh layout. Refresh and load-more start a MotionEventDownloadUtil query
 * only when the camera is connected and its shared property is 0. Otherwise the spinner stops at
 * once, or after 2 s when the camera is offline. The util reports back through eventQueryListener,
 * which passes messages to handler so that the adapter re-reads its data. The listener is
 * registered in initData and removed, together with all downloads and pending messages, in
 * onDestroy. An edit mode lets the user select events and delete them through the adapter.
 */
package com.obrerix.hicamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.adapter.MotionEventAdapter;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.AnimationUtil;
import com.obrerix.hicamera.utils.MotionEventDownloadUtil;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class MotionEventActivity extends Activity {
    private ImageView back;
    private TextView cameraName;
    private RecyclerView eventListView;
    private MotionEventAdapter adapter;
    private RefreshLayout refreshLayout;
    private Button btn_selectAll,btn_reverseSelect,btn_delete;
    private LinearLayout deleteZone;

    private CameraPrefs mCameraPrefs;
    private CameraList cameraList;
    private String deviceDid;
    private ICamera camera;

    private TextView tv_edit;

    private static final int MESSAGE_QUERY_EVENT = 2;
    private static final int MESSAGE_QUERY_RECORD_FINISH = 3;
    private static final int MESSAGE_TIMEOUT = 4;
    private static final int MESSAGE_QUERY_EVENT_LIST = 5;
    private static final int MESSAGE_EVENT_LIST_DOWNLOADING = 6;
    /**
     * While the camera is offline this message repeats every 2 s; once the camera connects it
     * triggers a refresh.
     */
    private static final int MESSAGE_WAIT_ONLINE = 1;
    private static final int MESSAGE_DOWNLOAD_PICTURE = 7;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_event);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        } else {
            StatusBarUtil.setStatusBarColor(this, 0xFFFFFFFF);
        }

        // The click listeners read adapter and camera only when clicked, which is after initData
        // has set them.
        initView();
        initListener();
        initData();
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.btn_back);
        cameraName = (TextView) findViewById(R.id.tv_camera_name);
        tv_edit = (TextView)findViewById(R.id.tv_edit);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        eventListView = (RecyclerView) findViewById(R.id.list_event);
        deleteZone = (LinearLayout)findViewById(R.id.layout_delete);
        btn_selectAll = (Button)findViewById(R.id.button_all);
        btn_reverseSelect = (Button)findViewById(R.id.button_reverse);
        btn_delete = (Button)findViewById(R.id.button_delete);
    }

    private void initListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label decides the mode: showing the "edit" text means edit mode is off, so
                // this tap turns it on.
                if(tv_edit.getText().equals(getResources().getString(R.string.edit))) {
                    // For a camera that EVCamera.isVSTA reports true, edit mode never opens.
                    if(EVCamera.isVSTA(camera.getID()))
                        return;
                    adapter.setEditable(true);
                    tv_edit.setText(R.string.cancel);
                    displayDeleteZone(true);
                }else{
                    adapter.setEditable(false);
                    tv_edit.setText(R.string.edit);
                    displayDeleteZone(false);
                }
            }
        });
        btn_selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.selectAll();
            }
        });
        btn_reverseSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.reverse();
            }
        });
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelect();
            }
        });
    }

    private void initData() {
        mCameraPrefs = CameraPrefs.getInstance(this);
        cameraList = ((CameraApplication) getApplication()).getCameraList();
        Intent intent = getIntent();
        if (intent != null) {
            deviceDid = intent.getStringExtra("device_did");
            camera = cameraList.getCamera(deviceDid);

            // Names starting with "JOY" show only characters 4 to 9, e.g. "JOY-ABC123XYZ" shows
            // "ABC123". A shorter name shows whole.
            if (camera.getName().startsWith("JOY") && camera.getName().length() >= 10) {
                cameraName.setText(camera.getName().substring(4, 10));
            } else {
                cameraName.setText(camera.getName());
            }
        }

        adapter = new MotionEventAdapter(this);
        adapter.setCondition(camera);

        eventListView.setLayoutManager(new LinearLayoutManager(this));
        eventListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        eventListView.setAdapter(adapter);

        eventListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // 判断是否滚动到底部
                        if (eventListView.getLayoutManager() instanceof LinearLayoutManager) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) eventListView.getLayoutManager();
                            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                            int totalItemCount = layoutManager.getItemCount();
                            if (lastVisibleItem != totalItemCount && lastVisibleItem == (--totalItemCount)) {
                                return;
                            }
                            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                            if (firstVisibleItemPosition == 0) {
                                return;
                            }
                        }
                        break;
                }
            }
        });

        // Scrolling to the end fires onLoadMore without a pull.
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                Log.d("EventTest", "onRefresh: ");
                if (camera.isConnected()) {
                    // Only a shared property of 0 queries the device; any other value ends the
                    // refresh at once without a query.
                    if (mCameraPrefs.getDeviceSharedProperty(camera.getID()) == 0) {
                        // 访问设备
                        MotionEventDownloadUtil.add(MotionEventActivity.this, camera);
                    } else {
                        refreshLayout.finishRefresh();
                    }
                } else {
                    // When offline, the spinner stays for 2 s and then stops; no query is made.
                    refreshLayout.getLayout().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishRefresh();
                        }
                    }, 2000);
                }
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                if (camera.isConnected()) {
                    if (mCameraPrefs.getDeviceSharedProperty(camera.getID()) == 0) {
                        // 访问设备
                        MotionEventDownloadUtil.loadMore(MotionEventActivity.this, camera);
                    } else {
                        Log.d("LoadTest", "onLoadMore: ");
                        refreshLayout.finishLoadMore();
                    }
                } else {
                    refreshLayout.getLayout().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishLoadMore();
                        }
                    }, 2000);
                }
            }
        });

        // Triggers onRefresh above, so the first query runs when the screen opens, provided the
        // camera is connected.
        refreshLayout.autoRefresh();

        // This registration is undone in onDestroy with setQueryListener(null).
        MotionEventDownloadUtil.setQueryListener(eventQueryListener);

        // If the camera is offline at open, polling starts after 5 s through MESSAGE_TIMEOUT and
        // MESSAGE_WAIT_ONLINE.
        if (!camera.isConnected()) {
            handler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, 5000);
        }
    }



    /**
     * Slides the delete bar up into place when shown and down to the bottom when hidden. The
     * animation is set before the visibility changes.
     */
    private void displayDeleteZone(boolean visibility){
        TranslateAnimation animation;
        if(visibility){
            animation  = AnimationUtil.moveToViewLocation();
        } else {
            animation = AnimationUtil.moveToViewBottom();
        }
        deleteZone.setAnimation(animation);
        deleteZone.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * After the adapter removes the selected events, the screen leaves edit mode just as Cancel
     * would.
     */
    private void deleteSelect(){
        adapter.deleteSelect();
        adapter.setEditable(false);
        tv_edit.setText(R.string.edit);
        displayDeleteZone(false);
    }

    /**
     * Each callback ignores reports for any device id other than deviceDid. Adapter updates go
     * through handler, while the spinners are stopped directly.
     */
    MotionEventDownloadUtil.IEventDownloadListener eventQueryListener = new MotionEventDownloadUtil.IEventDownloadListener() {
        @Override
        public void onEventListDownloading(String deviceId) {
            if (deviceId.equals(deviceDid)) {
                handler.sendEmptyMessage(MESSAGE_EVENT_LIST_DOWNLOADING);
            }
        }

        @Override
        public void onEventListDownload(String deviceId, int count) {
            if (deviceId.equals(deviceDid)) {
                // Handled as MESSAGE_QUERY_EVENT_LIST, which refreshes the adapter and then stops
                // all downloads.
                handler.sendEmptyMessage(MESSAGE_QUERY_EVENT_LIST);
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                }
            }

        @Override
        public void onQueryFinish(String deviceId, int count) {
            if (deviceId.equals(deviceDid)) {
                handler.sendEmptyMessage(MESSAGE_QUERY_EVENT);
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }
        }

    };

    /**
     * Created as a field of the activity, so it posts to the thread that builds the activity and
     * adapter refreshes run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            _handleMessage(msg);
        }
    };

    private void _handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_QUERY_EVENT:
                adapter.refreshDataSet();
                break;
            case MESSAGE_QUERY_EVENT_LIST:
                adapter.refreshDataSet();
                // Once the event list has arrived, every running download of the util is stopped.
                MotionEventDownloadUtil.stopAll();
                break;
            case MESSAGE_WAIT_ONLINE:
                if (camera.isConnected()) {
                    refreshLayout.autoRefresh();
                } else {
                    handler.sendEmptyMessageDelayed(MESSAGE_WAIT_ONLINE, 2000);
                }
                // The adapter is re-read on every poll, including when the camera is still
                // offline.
                adapter.refreshDataSet();
                break;
            // Still offline 5 s after opening: waits for the camera to connect.
            case MESSAGE_TIMEOUT:
                handler.sendEmptyMessage(MESSAGE_WAIT_ONLINE);
                break;
            case MESSAGE_EVENT_LIST_DOWNLOADING:
                adapter.refreshDataSet();
                break;
            case MESSAGE_DOWNLOAD_PICTURE:
                // Falls through to default, which does nothing.
                adapter.refreshDataSet();
            default:
        }
    }


    @Override
    protected void onDestroy() {
        // The listener is cleared before the downloads stop, so later reports no longer reach this
        // screen's views.
        MotionEventDownloadUtil.setQueryListener(null);
        MotionEventDownloadUtil.stopAll();
        handler.removeCallbacksAndMessages(null); // ends the wait for the camera
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Re-reads the data each time the screen comes back, so changes made elsewhere show up.
        adapter.refreshDataSet();
        super.onResume();
    }
}
