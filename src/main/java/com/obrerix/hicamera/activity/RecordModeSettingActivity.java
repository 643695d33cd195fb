/*
 * Lets the user pick a camera's recording mode and turn audio recording on or off. Each time the
 * screen resumes it reads the device's record settings, copies them into the camera's cached
 * RecordBean and redraws the check marks and the audio switch. The click handlers build a new
 * RecordBean from that cache and send it with setRecordTimes. They update the cache only when the
 * device replies 0. The RecordMode ordinals are the integers sent to and read from the device, and
 * every click does nothing until the first read has succeeded.
 */
package com.obrerix.hicamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fendavex.bean.RecordBean;
import com.fendavex.camera.ICamera;
import com.fendavex.listener.IRespondListener;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;

public class RecordModeSettingActivity extends Activity {

    /**
     * Check marks for all-day, no-recording and interval mode (iv1, iv3, iv4); updateRecordModeUI
     * shows at most one of them at a time.
     */
    private ImageView iv1;
    private ImageView iv3;
    private ImageView iv4;
    /**
     * Audio recording switch: its icon is off when the cached enable flag is 0 and on for any
     * other value, and tapping it asks the device to flip that flag.
     */
    private ImageView iv5;
    /**
     * Looked up from the "did" intent extra in onCreate; every handler reads and updates the
     * RecordBean cached on this camera.
     */
    private ICamera camera;
    /**
     * Last settings read in onResume. It stays null until one read succeeds, and each click
     * handler returns early while it is null, so no change is sent before the device state is
     * known.
     */
    private RecordBean newRecordBean;

    /** 录像模式 */
    private enum RecordMode {
        /*
         * 无录像
         */
        RECORD_NO,
        /**
         * 报警录像
         */
        RECORD_ALARM,
        /**
         * 全天录像
         */
        RECORD_ALL_DAY,
        /**
         * 间隔录像
         */
        RECORD_INTERVAL
    }

    /**
     * Request code used when opening AlarmTimeListActivity; on return onResume runs again and
     * re-reads the device settings, so the check marks follow any schedule saved there.
     */
    private static final int REQUEST_SETTING_INTERVAL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_mode_setting);

        // Draws under a translucent status bar; when dark status-bar icons can be set the bar is
        // painted opaque white, otherwise it gets a partly transparent black.
        StatusBarUtil.setRootViewFitsSystemWindows(this,true);
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this,0x55000000);
        }else{
            StatusBarUtil.setStatusBarColor(this,0xffffffff);
        }

        Intent intent = getIntent();
        CameraApplication application = (CameraApplication) getApplication();
        // Direct mode keeps its cameras in a separate list, so the camera is looked up in the list
        // that matches the current mode.
        CameraList cameraList = CameraApplication.isDirectMode ? application.getDirectModeCameraList() : application.getCameraList();
        if (intent != null) {
            camera = cameraList.getCamera(intent.getStringExtra("did"));
        }
        init();

    }

    @Override
    protected void onResume() {
        super.onResume();
        //获取设备当前模式
        camera.getRecordTimes(camera.getID(), new IRespondListener() {
            @Override
            public void OnResult(String did, int cid, Object param) {
                // A successful reply carries a RecordBean. Its fields are copied into the camera's
                // existing cached bean rather than replacing it, because the click handlers read
                // the cache through camera.getRecordBean(). Any other reply only shows an error
                // toast, and newRecordBean keeps its previous value.
                if (param instanceof RecordBean) {
                    newRecordBean = (RecordBean) param;
                    RecordBean recordBean = camera.getRecordBean();
                    recordBean.setRecordAudioEnable(newRecordBean.getRecordAudioEnable());
                    recordBean.setMode(newRecordBean.getMode());
                    recordBean.setRecordTimeBeans(newRecordBean.getRecordTimeBeans());
                    recordBean.setRecordStream(newRecordBean.getRecordStream());
                    recordBean.setRecordPacketLength(newRecordBean.getRecordPacketLength());
                    //更新界面
                    RecordMode mode = getRecordMode(recordBean.getMode());
                    // Both UI helpers post to the UI thread, so this callback can run on whatever
                    // thread delivers the reply.
                    updateRecordModeUI(mode);
                    updateRecordAudioUI(recordBean.getRecordAudioEnable());
                } else {
                    RecordModeSettingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RecordModeSettingActivity.this, R.string.error_get_state, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void init() {
        iv1 = (ImageView) findViewById(R.id.iv1);
        iv3 = (ImageView) findViewById(R.id.iv3);
        iv4 = (ImageView) findViewById(R.id.iv4);
        iv5 = (ImageView) findViewById(R.id.iv5);

        iv5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every handler makes the same guards first: the camera must be connected unless
                // the app is in direct mode, and the first read must have succeeded; this switch
                // also drops taps within 1000 ms of the previous one.
                if (!camera.isConnected() && !CameraApplication.isDirectMode) {
                    Toast.makeText(RecordModeSettingActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }
                if(newRecordBean == null) {
                    return;
                }
                if(DoubleClickUtil.isFastDoubleClick(iv5,1000)) {
                    return;
                }
                // The cached bean is captured here so the reply callback can flip its flag in
                // place; later taps and redraws then see the device's confirmed value.
                final RecordBean recordBean = camera.getRecordBean();
                //更新界面
                updateRecordAudioUI(recordBean.getRecordAudioEnable());
                //设置设备模式
                RecordBean bean = new RecordBean();
                bean.setMode(recordBean.getMode());
                // Sends the inverse of the cached flag without changing the cache: cached 0 sends
                // 1, and cached 1 (or any non-zero) sends 0. The icon redrawn just above still
                // shows the old value until the device confirms.
                bean.setRecordAudioEnable(recordBean.getRecordAudioEnable() == 0 ? 1 : 0);
                bean.setRecordTimeBeans(recordBean.getRecordTimeBeans());
                camera.setRecordTimes(camera.getID(), bean, new IRespondListener() {
                    @Override
                    public void OnResult(String did, int cid, Object param) {
                        if (!(param instanceof Integer)) {
                            return;
                        }

                        // A reply of 0 means the device accepted the change, so the cache is
                        // flipped to match what was sent. For example, cached 0 sends 1, the reply
                        // is 0, the cache becomes 1 and the icon turns on. Any other integer keeps
                        // the cache and shows an error.
                        if ((Integer) param == 0) {//设置成功
                            recordBean.setRecordAudioEnable(recordBean.getRecordAudioEnable() == 0 ? 1 : 0);
                        } else {
                            RecordModeSettingActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(RecordModeSettingActivity.this, R.string.error_set_state, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        // Redraws from the cache in both outcomes, so after a failure the icon
                        // stays at the previous value.
                        updateRecordAudioUI(recordBean.getRecordAudioEnable());
                    }
                });
            }
        });

        ImageView ivBack = (ImageView) findViewById(R.id.btn_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RelativeLayout ll_item1 = (RelativeLayout) findViewById(R.id.ll_item1);
        ll_item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!camera.isConnected() && !CameraApplication.isDirectMode) {
                    Toast.makeText(RecordModeSettingActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }
                if(newRecordBean == null) {
                    return;
                }
                // Modes are compared and sent as RecordMode ordinals (0 no recording, 1 alarm, 2
                // all day, 3 interval), so the enum order must match the device's numbering.
                // Tapping the mode that is already active sends nothing.
                if (camera.getRecordBean().getMode() != RecordMode.RECORD_ALL_DAY.ordinal()) {
                    // The check mark moves to all day before the device answers. The reply either
                    // writes that mode into the cache or, on failure, redraws the cached mode,
                    // which moves the mark back.
                    final RecordBean recordBean = camera.getRecordBean();
                    //更新界面
                    updateRecordModeUI(RecordMode.RECORD_ALL_DAY);
                    //设置设备模式
                    RecordBean bean = new RecordBean();
                    bean.setMode(RecordMode.RECORD_ALL_DAY.ordinal());
                    // Audio flag and schedule are carried over from the cache so that only the
                    // mode changes.
                    bean.setRecordAudioEnable(recordBean.getRecordAudioEnable());
                    bean.setRecordTimeBeans(recordBean.getRecordTimeBeans());
                    camera.setRecordTimes(camera.getID(), bean, new IRespondListener() {
                        @Override
                        public void OnResult(String did, int cid, Object param) {
                            if (!(param instanceof Integer)) {
                                return;
                            }

                            if ((Integer) param == 0) {//设置成功
                                recordBean.setMode(RecordMode.RECORD_ALL_DAY.ordinal());
                            } else {
                                RecordModeSettingActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(RecordModeSettingActivity.this, R.string.error_set_state, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            RecordMode mode = getRecordMode(recordBean.getMode());
                            updateRecordModeUI(mode);
                        }
                    });
                }

            }
        });

        RelativeLayout ll_item3 = (RelativeLayout) findViewById(R.id.ll_item3);
        ll_item3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!camera.isConnected() && !CameraApplication.isDirectMode) {
                    Toast.makeText(RecordModeSettingActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }
                if(newRecordBean == null) {
                    return;
                }
                if (camera.getRecordBean().getMode() != RecordMode.RECORD_NO.ordinal()) {
                    final RecordBean recordBean = camera.getRecordBean();
                    //更新界面
                    updateRecordModeUI(RecordMode.RECORD_NO);
                    //设置设备模式
                    RecordBean bean = new RecordBean();
                    // Turning recording off sends mode 0 with stream 0, packet length 1 and the
                    // current schedule.
                    bean.setMode(RecordMode.RECORD_NO.ordinal());
                    bean.setRecordStream(0);
                    bean.setRecordPacketLength(1);
                    bean.setRecordTimeBeans(recordBean.getRecordTimeBeans());
                    camera.setRecordTimes(camera.getID(), bean, new IRespondListener() {
                        @Override
                        public void OnResult(String did, int cid, Object param) {
                            if (!(param instanceof Integer)) {
                                return;
                            }

                            if ((Integer) param == 0) {//设置成功
                                // On success the cache takes mode 0; on failure the mark returns
                                // to whatever mode is still cached.
                                recordBean.setMode(RecordMode.RECORD_NO.ordinal());
                            } else {
                                RecordModeSettingActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(RecordModeSettingActivity.this, R.string.error_set_state, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            RecordMode mode = getRecordMode(recordBean.getMode());
                            updateRecordModeUI(mode);
                        }
                    });
                }

            }
        });

        RelativeLayout ll_item4 = (RelativeLayout) findViewById(R.id.ll_item4);
        ll_item4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!camera.isConnected() && !CameraApplication.isDirectMode) {
                    Toast.makeText(RecordModeSettingActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (newRecordBean == null) {
                    return;
                }
                // Interval mode is set on a separate schedule screen, so this item opens
                // AlarmTimeListActivity for the same camera instead of sending a mode from here.
                Intent intent = new Intent(RecordModeSettingActivity.this,AlarmTimeListActivity.class);
                intent.putExtra("did",camera.getID());
                startActivityForResult(intent, REQUEST_SETTING_INTERVAL);
            }
        });
    }

    /**
     * Maps a device mode integer to a RecordMode for display. Values 0, 2 and 3 map to their own
     * modes, while 1 and any unknown value fall through to RECORD_NO, so a device reporting alarm
     * mode shows the no-recording check mark.
     */
    private RecordMode getRecordMode(int mode) {
        RecordMode recordMode = RecordMode.RECORD_NO;
        switch (mode) {
            case 0:
                recordMode = RecordMode.RECORD_NO;
                break;
            case 2:
                recordMode = RecordMode.RECORD_ALL_DAY;
                break;
            case 3:
                recordMode = RecordMode.RECORD_INTERVAL;
                break;
        }

        return recordMode;
    }

    /**
     * Shows the mark for the given mode and hides the other two; RECORD_ALARM hides all three.
     * Device callbacks can call it because it goes through runOnUiThread, which runs at once when
     * already on the UI thread.
     */
    private void updateRecordModeUI(final RecordMode mode) {
        RecordModeSettingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iv1.setVisibility(mode == RecordMode.RECORD_ALL_DAY ? View.VISIBLE : View.GONE);
                iv4.setVisibility(mode == RecordMode.RECORD_INTERVAL ? View.VISIBLE : View.GONE);
                iv3.setVisibility(mode == RecordMode.RECORD_NO ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Any non-zero flag shows the on icon; only 0 shows off.
     */
    private void updateRecordAudioUI(final int enable) {
        RecordModeSettingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iv5.setImageResource(enable == 0 ? R.mipmap.off : R.mipmap.on);
            }
        });
    }
}
