/*
 * Shows the motion-event list of one camera, chosen by the "device_did" intent extra, in a
 * pull-to-refresh list. The refresh and load-more gestures ask MotionEventDownloadUtil to fetch
 * events only when the camera is connected and has shared property 0, and refresh also needs an
 * inserted SD card. Progress and completion come back through eventQueryListener, which filters on
 * deviceDid, closes the spinners and posts messages to handler so the adapter redraws inside the
 * handler's message loop. If the camera is offline at start, handler polls until it connects and
 * then refreshes again. An edit mode lets the user select and delete entries through a sliding
 * bottom bar.
 */
package com.obrerix.hicamera.playback_1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.AnimationUtil;
import com.obrerix.hicamera.utils.MotionEventDownloadUtil;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class MotionEventActivity_1 extends Activity {

	/**
	 * Message codes for handler, each matched by a case in _handleMessage.
	 */
	private static final int MESSAGE_WAIT_ONLINE = 1;
	private static final int MESSAGE_QUERY_EVENT = 2;
	private static final int MESSAGE_QUERY_RECORD_FINISH = 3;
	private static final int MESSAGE_TIMEOUT = 4;
	private static final int MESSAGE_QUERY_EVENT_LIST = 5;
	private static final int MESSAGE_EVENT_LIST_DOWNLOADING =6;
	private static final int MESSAGE_DOWNLOAD_PICTURE = 7;

	private ImageView back;
	private TextView cameraName;
	private TextView tv_edit;
	private RefreshLayout refreshLayout;
	private RecyclerView eventListView;
	private LinearLayout deleteZone;

	private Button btn_selectAll, btn_reverseSelect, btn_delete;

	private MotionEventAdapter_1 adapter;

	private CameraList cameraList;
	private ICamera camera;

	/**
	 * Id of the shown camera; download callbacks carrying any other id are ignored.
	 */
	private String deviceDid;

	private CameraPrefs mCameraPrefs;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_motion_event);
		StatusBarUtil.setRootViewFitsSystemWindows(this,true);
		//设置状态栏透明
		StatusBarUtil.setTranslucentStatus(this);
		//一般的手机的状态栏文字和图标都是白色的, 可如果你的应用也是纯白色的, 或导致状态栏文字看不清
		//所以如果你是这种情况,请使用以下代码, 设置状态使用深色文字图标风格, 否则你可以选择性注释掉这个if内容
		//设置状态栏文字及图标为深色
		if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
			//如果不支持设置深色风格 为了兼容总不能让状态栏白白的看不清, 于是设置一个状态栏颜色为半透明,
			//这样半透明+白==灰, 状态栏的文字能看得清
			StatusBarUtil.setStatusBarColor(this,0x55000000);
		}else {
			// Dark status-bar icons are supported on this branch, so a white bar keeps them
			// readable.
			StatusBarUtil.setStatusBarColor(this,Color.WHITE);
		}

		// initView must run first because the other two use the views it finds; the click handlers
		// also call adapter, which only initData creates.
		initView();
		initListener();
		initData();
	}

	private void initView(){
		back = findViewById(R.id.btn_back);
		cameraName = findViewById(R.id.tv_camera_name);
		tv_edit = findViewById(R.id.tv_edit);

		refreshLayout = findViewById(R.id.refreshLayout);
		eventListView = findViewById(R.id.list_event);
		deleteZone = findViewById(R.id.layout_delete);

		btn_selectAll = findViewById(R.id.button_all);
		btn_reverseSelect = findViewById(R.id.button_reverse);
		btn_delete = findViewById(R.id.button_delete);
	}

	private void initListener(){
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		tv_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The mode is read from the label: showing the edit string means not yet editing,
				// so a tap enters edit mode, and any other label leaves it.
				if (tv_edit.getText().equals(getResources().getString(R.string.edit))){
					// VSTA 设备不进入编辑状态
					if (EVCamera.isVSTA(camera.getID())){

					}else {
						adapter.setEditable(true);
						tv_edit.setText(R.string.cancel);

						displayDeleteZone(true);
					}
				}else{
					adapter.setEditable(false);
					tv_edit.setText(R.string.edit);

					displayDeleteZone(false);
				}
			}
		});

		btn_selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				adapter.selectAll();
			}
		});

		btn_reverseSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				adapter.reverse();
			}
		});

		btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteSelect();
			}
		});
	}

	private void initData(){

		mCameraPrefs = CameraPrefs.getInstance(this);

		cameraList = ((CameraApplication)getApplication()).getCameraList();
		Intent intent = getIntent();
		if (intent != null){
			deviceDid = intent.getStringExtra("device_did");
			// camera is used below without a null check, so the extra must name a camera held in
			// the application's CameraList.
			camera = cameraList.getCamera(deviceDid);

			if (camera.getName().startsWith("JOY") && camera.getName().length() >= 10){
				// Of a "JOY" name characters 4 to 9 are shown, so "JOY_ABC123XYZ" becomes "ABC123";
				// a shorter one shows whole.
				cameraName.setText(camera.getName().substring(4,10));
			}else{
				cameraName.setText(camera.getName());
			}
		}

		adapter = new MotionEventAdapter_1(this);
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
				switch (newState){
					case RecyclerView.SCROLL_STATE_IDLE :
						if (eventListView.getLayoutManager() instanceof LinearLayoutManager) {
							LinearLayoutManager layoutManager = (LinearLayoutManager) eventListView.getLayoutManager();
							// 获取最后一个可见的item position
							int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
							int totalItemCount = layoutManager.getItemCount();
							if (lastVisibleItemPosition == totalItemCount -1){
								return;
							}

							int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
							if (firstVisibleItemPosition == 0){
								return;
							}
						}
						break;
					default:
						break;
				}
			}
		});

		refreshLayout.setEnableAutoLoadMore(true);

		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(@NonNull RefreshLayout refreshLayout) {
				Log.d("EventTest", "onRefresh: ");
				// Fetching starts only for a connected camera with shared property 0 and an
				// inserted card; every other path calls finishRefresh at once so the spinner
				// stops, while a started fetch is closed later by eventQueryListener.
				if (camera.isConnected()){
					int sharedProperty = mCameraPrefs.getDeviceSharedProperty(camera.getID());
					if (sharedProperty == 0){
						if (camera.getSDCardState().getSD_STATUS_IS_INSERT() == 1 && camera.getSDCardState().getSD_STATUS_IS_INSERT() == 1){
							// 设备已插入存储卡，才可下载
							MotionEventDownloadUtil.add(MotionEventActivity_1.this,camera);
						}else{
							refreshLayout.finishRefresh();
						}
					}else{
						refreshLayout.finishRefresh();
					}
				}else{
					refreshLayout.finishRefresh();
				}
			}
		});
		/**
		 * load more
		 */
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(@android.support.annotation.NonNull RefreshLayout refreshLayout) {
				// Same gate as refresh but without the card check; for an offline camera the
				// load-more indicator stays up for 2000 ms before it is closed.
				if (camera.isConnected()){
					int sharedProperty = mCameraPrefs.getDeviceSharedProperty(camera.getID());
					if (sharedProperty == 0){
						MotionEventDownloadUtil.loadMore(MotionEventActivity_1.this,camera);
					}else{
						Log.d("LoadTest", "onLoadMore: ");
						refreshLayout.finishLoadMore();
					}
				}else{
					refreshLayout.getLayout().postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshLayout.finishLoadMore();
						}
					}, 2000);
				}
			}
		});

		// Starts the first refresh on open, which passes through the onRefresh gate above.
		refreshLayout.autoRefresh();

		// Registers the listener that reports fetch progress back to this screen; onDestroy clears
		// it again.
		MotionEventDownloadUtil.setQueryListener(eventQueryListener);

		// Offline at start: after 5000 ms MESSAGE_TIMEOUT hands over to the online wait in
		// _handleMessage.
		if (!camera.isConnected()){
			handler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT,1000 * 5);
		}
	}

	/**
	 * 显示或隐藏底部删除条
	 * @param isShow
     */
	private void displayDeleteZone(boolean isShow){
		// Slides the bar in from the bottom when showing and out when hiding; the animation is
		// attached before the visibility change.
		TranslateAnimation animation = isShow ? AnimationUtil.moveToViewLocation() : AnimationUtil.moveToViewBottom();
		deleteZone.setAnimation(animation);
		deleteZone.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * 确认删除所选项
	 */
	private void deleteSelect(){
		// Deletes first, then leaves edit mode the same way the cancel tap does.
		adapter.deleteSelect();
		adapter.setEditable(false);
		tv_edit.setText(R.string.edit);
		displayDeleteZone(false);
	}

	/**
	 * Built while the activity is constructed on the main thread, so it uses that thread's looper
	 * and every message, including those posted by the download listener, is handled there.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			_handleMessage(msg);
		}
	};

	private void _handleMessage(Message msg){
		switch (msg.what){
			// Polls every 2000 ms until the camera connects, then triggers one refresh and stops
			// rescheduling; the list is redrawn on each poll. Example: a camera connecting 7 s
			// after open gets the timeout at 5 s, a failed poll at 5 s, and the refresh at the 7 s
			// poll.
			case MESSAGE_WAIT_ONLINE :
				if (camera.isConnected()){
					refreshLayout.autoRefresh();
				}else{
					handler.sendEmptyMessageDelayed(MESSAGE_WAIT_ONLINE,1000 * 2);
				}
				adapter.refreshDataSet();
				break;
			case MESSAGE_QUERY_EVENT :
				adapter.refreshDataSet();
				break;
			case MESSAGE_EVENT_LIST_DOWNLOADING :
				adapter.refreshDataSet();
				break;
			// After the full event list arrives, the list is redrawn and all
			// MotionEventDownloadUtil work is stopped.
			case MESSAGE_QUERY_EVENT_LIST :
				adapter.refreshDataSet();
				MotionEventDownloadUtil.stopAll();
				break;
			case MESSAGE_QUERY_RECORD_FINISH :
				break;
			// Still offline 5 s after opening: waits for the camera to connect.
			case MESSAGE_TIMEOUT :
				handler.sendEmptyMessage(MESSAGE_WAIT_ONLINE);
				break;
			case MESSAGE_DOWNLOAD_PICTURE :
				adapter.refreshDataSet();
				break;
			default:
				break;
		}
	}

	MotionEventDownloadUtil.IEventDownloadListener eventQueryListener = new MotionEventDownloadUtil.IEventDownloadListener() {
		@Override
		public void onEventListDownloading(String did) {
			// Each callback only acts when did matches deviceDid.
			if (did.equals(deviceDid)){
				handler.sendEmptyMessage(MESSAGE_EVENT_LIST_DOWNLOADING);
			}
		}

		@Override
		public void onEventListDownload(String did, int errorCode) {
			if (did.equals(deviceDid)){
				handler.sendEmptyMessage(MESSAGE_QUERY_EVENT_LIST);
				refreshLayout.finishRefresh();
				refreshLayout.finishLoadMore();
			}
		}

		@Override
		public void onQueryFinish(String did, int errorCode) {
			if (did.equals(deviceDid)){
				handler.sendEmptyMessage(MESSAGE_QUERY_EVENT);

				refreshLayout.finishRefresh();
				refreshLayout.finishLoadMore();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Unregisters first so no callback reaches this activity once it is gone, then stops
		// downloads.
		MotionEventDownloadUtil.setQueryListener(null);
		MotionEventDownloadUtil.stopAll();
		handler.removeCallbacksAndMessages(null); // ends the wait for the camera
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Redraws the list every time the screen comes back to the foreground.
		adapter.refreshDataSet();
		super.onResume();
	}
}
