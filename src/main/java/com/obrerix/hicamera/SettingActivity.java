/*
 * Shows and changes one camera's settings: SD card sizes, image flip and mirror, LED, record mode,
 * alarm, time, reboot, card format and device removal. onCreate sends asynchronous queries whose
 * listeners copy each reply into the camera's cached beans and redraw through runOnUiThread or a
 * message handler; toggles later build their requests from those caches. Device notices arrive
 * over EventBus while the screen is in front. Formatting resets recording settings and disables
 * motion detection, polls progress every 500 ms and clears local data at 100. Removal may ask the
 * account server, then stops the camera on a worker thread and wipes its local data.
 */
package com.obrerix.hicamera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendavex.bean.DateBean;
import com.fendavex.bean.LEDInfoBean;
import com.fendavex.bean.MotionDetectionBean;
import com.fendavex.bean.ParamsBean;
import com.fendavex.bean.RecordBean;
import com.fendavex.bean.RecordTimeBean;
import com.fendavex.bean.RecordTimePeriodBean;
import com.fendavex.bean.SDCardStateBean;
import com.fendavex.bean.SystemInfoBean;
import com.fendavex.bean.UserBean;
import com.fendavex.bean.UserInfoBean;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.dbutils.EventDeleteTable;
import com.fendavex.dbutils.EventDownloadedIndexTable;
import com.fendavex.dbutils.EventIndexTable;
import com.fendavex.dbutils.EventTable;
import com.fendavex.dbutils.FileDownloadInfoTable;
import com.fendavex.dbutils.MotionEventTable;
import com.fendavex.dbutils.RecordTable;
import com.fendavex.listener.IRespondListener;
import com.fendavex.protocol.CommandDefs;
import com.fendavex.utils.CommonUtils;
import com.obrerix.hicamera.activity.AlarmSettingActivity;
import com.obrerix.hicamera.activity.RecordModeSettingActivity;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.service.DeviceNoticeEvent;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.utils.MD5Utils;
import com.obrerix.hicamera.utils.Pub;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;
import com.obrerix.hicamera.view.ProgressDialog;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The activity is its own click listener; every row, the back arrow and the delete icon share
 * onClick, which dispatches on the view ID.
 */
public class SettingActivity extends Activity implements View.OnClickListener {
    /**
     * Handler codes 1 to 3 are raised by updateSDCardInfo after a storage query; the codes in the
     * 100 to 300 range further down come from device notices, and _handleMessage maps both groups
     * onto the same UI actions.
     */
    private final static int MSG_SD_NO_EXIST = 1;
    private final static int MSG_SD_NEED_FORMAT = 2;
    private final static int MSG_SD_STORRAGE_CHANGED = 3;
    private ImageView iv_h_rotate, iv_v_rotate, btn_back, tv_delete, iv_led;
    /**
     * l1 to l10 and label_alarm are row captions that get greyed out in direct or shared mode; no
     * l4 exists.
     */
    private TextView tv_sd, tv_deviceName, tv_firm_ver, tv_firm_time, l1, l2, l3, l5, l6, l7, l8, l9, l10, label_alarm;
    /**
     * Clickable setting rows; each one's view ID is a case in onClick.
     */
    private RelativeLayout item_device_name, item_sd_status, item_format_sd, item_video_flip_v, item_video_flip_h, item_led_switch, item_reboot_device, item_time_calibrate, item_record_mode, ll_item_alarm;

    private CameraApplication cameraApplication;
    private ICamera camera;
    private CameraList cameraList;

    /**
     * Progress spinner built once in onCreate, shown while a removal runs and dismissed by
     * whichever delete path finishes or fails.
     */
    private SweetAlertDialog deleteDialog;
    /**
     * Shared flag read from CameraPrefs for this device; a value of 1 outside direct mode greys
     * out and locks every setting row, so it must be read before initView runs.
     */
    private int bShare;
    private CameraPrefs mCameraPrefs;
    private FileDownloadInfoTable mFileDownloadInfoTable;
    /**
     * Created anew for each format request, shown only after the device accepts the format, then
     * updated by formatTFRunnable and dismissed in afterSDCardSuccess.
     */
    private ProgressDialog mFormatSDDialog;
    /**
     * Built on the main thread when the activity is constructed, so the progress polls posted to
     * it run on the UI thread even when posted from a device callback.
     */
    private Handler formatTFHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);


        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);


        // If dark status-bar icons can't be set, a translucent black background keeps the default
        // light icons visible; otherwise the bar is white behind dark icons.
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        } else {
            StatusBarUtil.setStatusBarColor(this, Color.WHITE);
        }

        mCameraPrefs = CameraPrefs.getInstance(this);

        cameraApplication = (CameraApplication) getApplication();
        // Direct mode and account mode keep separate camera lists, so the device ID must be looked
        // up in the list matching the current mode.
        if (CameraApplication.isDirectMode) {
            cameraList = cameraApplication.getDirectModeCameraList();
        } else {
            cameraList = cameraApplication.getCameraList();
        }

        mFileDownloadInfoTable = DBHelper.getInstance(this).getFileDownloadInfoTable();

        deleteDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        deleteDialog.setTitleText("");


        // The camera and its shared flag come from the "device_did" extra; every later method
        // dereferences camera, so the extra must name a camera in the chosen list.
        Intent intentrcv = getIntent();
        if (intentrcv != null) {
            String deviceDID = intentrcv.getStringExtra("device_did");
            camera = cameraList.getCamera(deviceDID);
            bShare = mCameraPrefs.getDeviceSharedProperty(deviceDID);
        }

        // initView runs after bShare is known; the five calls after it only send queries, and
        // their replies redraw the views initView has bound.
        initView();
        updateSDCardInfo();
        initIRandRotateState();
        initLEDState();
        initRecordMode();
        updateCameraInfo();
    }

    /**
     * Binds the views and applies the mode rules: direct mode hides delete and disables rename and
     * alarm, while a shared device outside direct mode greys every caption and value and makes
     * every setting row non-clickable.
     */
    private void initView() {
        tv_sd = (TextView) findViewById(R.id.tv_sd);
        iv_h_rotate = (ImageView) findViewById(R.id.iv_h_rotate);
        iv_v_rotate = (ImageView) findViewById(R.id.iv_v_rotate);
        iv_led = (ImageView) findViewById(R.id.iv_led);

        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        item_device_name = (RelativeLayout) findViewById(R.id.ll_item1);
        item_device_name.setOnClickListener(this);

        item_sd_status = (RelativeLayout) findViewById(R.id.ll_item2);
        item_sd_status.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so the SD row is made non-clickable after it;
        // the status row only displays sizes.
        item_sd_status.setClickable(false);

        item_video_flip_v = (RelativeLayout) findViewById(R.id.ll_item3);
        item_video_flip_v.setOnClickListener(this);

        item_video_flip_h = (RelativeLayout) findViewById(R.id.ll_item33);
        item_video_flip_h.setOnClickListener(this);

        item_reboot_device = (RelativeLayout) findViewById(R.id.ll_item11);
        item_reboot_device.setOnClickListener(this);
        item_time_calibrate = (RelativeLayout) findViewById(R.id.ll_item111);
        item_time_calibrate.setOnClickListener(this);
        item_record_mode = (RelativeLayout) findViewById(R.id.ll_item44);
        item_record_mode.setOnClickListener(this);
        item_led_switch = (RelativeLayout) findViewById(R.id.ll_item55);
        item_led_switch.setOnClickListener(this);
        item_format_sd = (RelativeLayout) findViewById(R.id.ll_item112);
        item_format_sd.setOnClickListener(this);

        ll_item_alarm = (RelativeLayout) findViewById(R.id.ll_item_alarm);
        ll_item_alarm.setOnClickListener(this);
        label_alarm = (TextView) findViewById(R.id.lable_alarm);

        tv_delete = (ImageView) findViewById(R.id.tv_delete);
        tv_delete.setOnClickListener(this);

        tv_deviceName = (TextView) findViewById(R.id.tv_deviceName);
        tv_firm_ver = (TextView) findViewById(R.id.tv_firm_ver);
        tv_firm_time = (TextView) findViewById(R.id.tv_firm_time);
        l1 = (TextView) findViewById(R.id.lable1);
        l2 = (TextView) findViewById(R.id.lable2);
        l3 = (TextView) findViewById(R.id.lable3);
        l5 = (TextView) findViewById(R.id.lable5);
        l6 = (TextView) findViewById(R.id.lable6);
        l7 = (TextView) findViewById(R.id.lable7);
        l8 = (TextView) findViewById(R.id.lable8);
        l9 = (TextView) findViewById(R.id.lable9);
        l10 = (TextView) findViewById(R.id.lable10);

        // In direct mode the other rows stay active; only renaming, the alarm screen and deletion
        // are withdrawn.
        if (CameraApplication.isDirectMode == true) {
            tv_delete.setVisibility(View.GONE);
            l1.setTextColor(Color.GRAY);
            item_device_name.setClickable(false);
            item_device_name.setFocusable(false);
            ll_item_alarm.setClickable(false);
            label_alarm.setTextColor(Color.GRAY);

        }
        // The shared lockout applies only in account mode; in direct mode bShare has no effect
        // here.
        if (CameraApplication.isDirectMode == false) {
            if (bShare == 1) {
                l1.setTextColor(Color.GRAY);
                l2.setTextColor(Color.GRAY);
                l3.setTextColor(Color.GRAY);
                l5.setTextColor(Color.GRAY);
                l6.setTextColor(Color.GRAY);
                l7.setTextColor(Color.GRAY);
                l8.setTextColor(Color.GRAY);
                l9.setTextColor(Color.GRAY);
                l10.setTextColor(Color.GRAY);

                label_alarm.setTextColor(Color.GRAY);
                tv_sd.setTextColor(Color.GRAY);
                tv_deviceName.setTextColor(Color.GRAY);
                tv_firm_ver.setTextColor(Color.GRAY);
                tv_firm_time.setTextColor(Color.GRAY);
                ((TextView) findViewById(R.id.firm_ver0)).setTextColor(Color.GRAY);
                ((TextView) findViewById(R.id.firm_ver1)).setTextColor(Color.GRAY);

                item_device_name.setClickable(false);
                item_sd_status.setClickable(false);
                item_led_switch.setClickable(false);
                item_record_mode.setClickable(false);
                item_video_flip_v.setClickable(false);
                item_video_flip_h.setClickable(false);
                item_reboot_device.setClickable(false);

                item_time_calibrate.setClickable(false);
                item_format_sd.setClickable(false);

                ll_item_alarm.setClickable(false);
            }
        }
    }

    /**
     * Codes posted from getDeviceNoticeEvent, in a range apart from codes 1 to 3; the paired cases
     * in _handleMessage give both SD groups one action each.
     */
    private static final int MESSAGE_POWER_LEVEL_CHANGED = 101;
    private static final int MESSAGE_SD_NOT_EXIT = 201;
    private static final int MESSAGE_SD_FORMAT_ERROR = 202;
    private static final int MESSAGE_SD_IS_FULL = 203;
    private static final int MESSAGE_BUTTON_STATUE_CHANGED = 300;

    /**
     * Runs on the main thread through handler and is where handler messages touch views: a missing
     * card clears the size text, an unwritable one shows a format hint, a full one triggers a
     * fresh size query, storage changes print the sizes, and a button change redraws the LED and
     * rotate icons.
     */
    private void _handleMessage(Message msg) {
        int msgid = msg.what;
        switch (msgid) {
            case MSG_SD_NO_EXIST:
            case MESSAGE_SD_NOT_EXIT:
                if (tv_sd != null) tv_sd.setText("");
                break;

            case MSG_SD_NEED_FORMAT:
            case MESSAGE_SD_FORMAT_ERROR:
                Toast.makeText(SettingActivity.this, R.string.sd_need_format, Toast.LENGTH_SHORT).show();
                break;

            case MESSAGE_SD_IS_FULL:
                // The card's sizes are asked again, so the free size shows the full card.
                updateSDCardInfo();
                break;

            case MSG_SD_STORRAGE_CHANGED:
                // arg1 is the total size, arg2 the free size, both in MB
                if (tv_sd != null) tv_sd.setText(msg.arg1 + "M/" + msg.arg2 + "M");
                break;

            case MESSAGE_BUTTON_STATUE_CHANGED:
                updateLEDState();
                updateRotateState();
                break;


            // No view on this screen shows a power level, so the message ends without action.
            case MESSAGE_POWER_LEVEL_CHANGED:
                break;

        }
    }

    /**
     * Bound to the main looper because the activity is built on the main thread; background
     * listeners post here instead of touching views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            _handleMessage(msg);
        }
    };

    @Override
    public void onClick(View v) {


        // A tap on the same view within 500 ms of the previous one is dropped, so a double tap
        // can't send a toggle twice or open two dialogs.
        if (DoubleClickUtil.isFastDoubleClick(v, 500))
            return;


        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.ll_item1:
                // The offline check is skipped in direct mode, so there the rename screen opens
                // even when isConnected is false; the same guard opens most of the cases below.
                if (!(camera.isConnected()) && CameraApplication.isDirectMode == false) {
                    Toast.makeText(SettingActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(this, ReNameActivity.class);
                intent.putExtra("device_did", camera.getID());
                startActivity(intent);
                break;
            case R.id.ll_item3:
                if (!(camera.isConnected()) && CameraApplication.isDirectMode == false) {
                    Toast.makeText(SettingActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Toggles vertical flip: a cached flip of 0 becomes 1 and any other value becomes
                // 0. Contrast and mirror are copied from the cache so the request changes flip
                // alone.
                ParamsBean paramsBean = camera.getDeviceParams();
                int rotateFlip = paramsBean.getRotateFlip() == 0 ? 1 : 0;
                final ParamsBean bean = new ParamsBean();
                bean.setContrast(paramsBean.getContrast());
                bean.setRotateFlip(rotateFlip);
                bean.setRotateMirror(paramsBean.getRotateMirror());
                // The reply is ignored and the cached params are not written here, so the icons
                // change only when updateRotateState next runs, for instance on a button-status
                // notice.
                camera.setRotate(bean, new IRespondListener() {
                    @Override
                    public void OnResult(String did, int state, Object data) {

                    }
                });


                break;

            case R.id.ll_item33:
                if (!(camera.isConnected()) && CameraApplication.isDirectMode == false) {
                    Toast.makeText(SettingActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }
                ParamsBean paramsBean2 = camera.getDeviceParams();
                // Same toggle as the flip row but on mirror, which drives the horizontal icon;
                // flip and contrast are copied unchanged.
                int rotateMirror = paramsBean2.getRotateMirror() == 0 ? 1 : 0;
                final ParamsBean bean2 = new ParamsBean();
                bean2.setContrast(paramsBean2.getContrast());
                bean2.setRotateFlip(paramsBean2.getRotateFlip());
                bean2.setRotateMirror(rotateMirror);
                camera.setRotate(bean2, new IRespondListener() {
                    @Override
                    public void OnResult(String did, int state, Object data) {

                    }
                });
                break;

            case R.id.ll_item11:
                if (!(camera.isConnected()) && CameraApplication.isDirectMode == false) {
                    Toast.makeText(SettingActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The neutral button carries OK and the positive one Cancel, the same layout as
                // the time and format dialogs; tapping outside can't dismiss it.
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder.setTitle(R.string.tips);
                builder.setMessage(R.string.msg_1);
                builder.setCancelable(false);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only an Integer reply equal to 0 gives the success toast; other values
                        // and non-Integer data show nothing. The toast goes through runOnUiThread
                        // because the listener may run off the UI thread.
                        camera.reboot(new IRespondListener() {
                            @Override
                            public void OnResult(String did, int state, Object data) {
                                if (!(data instanceof Integer)) {
                                    return;
                                }
                                int status = (Integer) data;
                                if (status == 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(SettingActivity.this, R.string.reboot_success, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            case R.id.ll_item111:
                if (!(camera.isConnected()) && CameraApplication.isDirectMode == false) {
                    Toast.makeText(SettingActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder builder1 = new AlertDialog.Builder(SettingActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder1.setTitle(R.string.tips);
                builder1.setMessage(R.string.msg_2);
                builder1.setCancelable(false);
                builder1.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkDeviceAsPhoneTime();
                    }
                });

                builder1.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder1.show();
                break;
            case R.id.ll_item112:
                if (!(camera.isConnected()) && CameraApplication.isDirectMode == false) {
                    Toast.makeText(SettingActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reads the cached card state that updateSDCardInfo fills; an insert flag of 0
                // blocks formatting with a no-card toast.
                SDCardStateBean sdCardStateBean = camera.getSDCardState();
                if (sdCardStateBean.getSD_STATUS_IS_INSERT() == 0) {
                    Toast.makeText(SettingActivity.this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
                    return;
                }

                processSDCardFormat();
                break;
            case R.id.ll_item44:
                if (!(camera.isConnected()) && CameraApplication.isDirectMode == false) {
                    Toast.makeText(SettingActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Record mode needs a card as well, checked against the same cached state; the
                // camera ID goes to the next screen under the "did" key, not "device_did".
                SDCardStateBean sdCardStateBean1 = camera.getSDCardState();
                if (sdCardStateBean1.getSD_STATUS_IS_INSERT() == 0) {
                    Toast.makeText(SettingActivity.this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent3 = new Intent(this, RecordModeSettingActivity.class);
                intent3.putExtra("did", camera.getID());
                startActivity(intent3);
                break;
            case R.id.ll_item55:
                if (!(camera.isConnected()) && CameraApplication.isDirectMode == false) {
                    Toast.makeText(SettingActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }
                switchLEDState();
                break;
            case R.id.ll_item_alarm:
                if (!(camera.isConnected()) && CameraApplication.isDirectMode == false) {
                    Toast.makeText(SettingActivity.this, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent1 = new Intent(this, AlarmSettingActivity.class);
                intent1.putExtra("did", camera.getID());
                startActivity(intent1);
                break;
            case R.id.tv_delete:
                // Confirmation comes first; only its confirm button shows the non-cancelable
                // spinner and starts deleteCamera.
                final SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
                dialog.setTitleText(getResources().getString(R.string.msg_4));
                dialog.setContentText(getResources().getString(R.string.remove));
                dialog.showCancelButton(true);
                dialog.setConfirmText(getResources().getString(R.string.ok));
                dialog.setCancelText(getResources().getString(R.string.cancel));

                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        dialog.dismiss();
                        deleteDialog.show();
                        deleteDialog.setCancelable(false);
                        deleteCamera();
                    }
                });
                dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * Login type 0 removes the device without the server: user entry, a 500 ms pause, then local
     * cleanup. Any other type asks the server first and runs the same two steps only when it
     * approves.
     */
    private void deleteCamera() {
        if (mCameraPrefs.getLoginType() == 0) {
            deleteFromDevice();
            // deleteFromDevice only sends an asynchronous request; the pause separates it from
            // deleteDeviceFromLocal, whose worker stops the camera.
            SystemClock.sleep(500);
            deleteDeviceFromLocal();
        } else {
            deleteFromService();
        }
    }

    /**
     * Reads the device's user table, disables the first enabled entry whose name equals
     * camera.getUser(), and writes the whole table back through delUser. If no entry matches, the
     * table goes back unchanged; an offline camera gets no request at all.
     */
    private void deleteFromDevice() {
        if (!camera.isConnected()) {
            return;
        }
        camera.getUserList(new IRespondListener() {
            @Override
            public void OnResult(String did, int state, Object data) {
                if (!(data instanceof UserBean)) {
                    return;
                }
                UserBean userBean = (UserBean) data;
                UserInfoBean[] userInfoBeans = userBean.getUserInfoBeans();
                for (UserInfoBean bean : userInfoBeans) {
                    if (1 == bean.getEnable() && bean.getUserName().equals(camera.getUser())) {
                        bean.setEnable(0);
                        break;
                    }
                }

                // Runs inside the list reply, so the write never starts before the table has been
                // read; its own reply is ignored.
                camera.delUser(camera.getID(), userBean, new IRespondListener() {
                    @Override
                    public void OnResult(String did, int state, Object data) {

                    }
                });
            }
        });
    }

    /**
     * Asks for confirmation; on OK it resets the recording settings and disables motion detection,
     * waits 300 ms, then issues the format command.
     */
    private void processSDCardFormat() {


        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.msg_3);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                priorFormatSDCard();
                // priorFormatSDCard fires two requests without waiting for replies; the pause
                // spaces them from the format command.
                SystemClock.sleep(300);
                formatSDCard();
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Sends a record configuration with mode, stream and packet length set to 0, 0 and 1 while
     * keeping the current weekly schedule, then sends motion detection with enable 0. Each reply
     * updates the cached bean only on status 0.
     */
    private void priorFormatSDCard() {
        RecordBean recordBean = camera.getRecordBean();
        final MotionDetectionBean motionDetectionBean = camera.getMotionDetectionBean();
        final RecordBean tempRecordBean = new RecordBean();

        tempRecordBean.setMode(0);
        tempRecordBean.setRecordStream(0);
        tempRecordBean.setRecordPacketLength(1);
        // Deep-copies the schedule as 7 days of 3 periods each, so the cached RecordBean filled by
        // initRecordMode must hold at least that many days and periods.
        RecordTimeBean timeBeans[] = new RecordTimeBean[7];
        for (int i = 0; i < 7; i++) {
            timeBeans[i] = new RecordTimeBean();
            RecordTimePeriodBean recordTimePeriodBeans[] = new RecordTimePeriodBean[3];
            for (int j = 0; j < 3; j++) {
                recordTimePeriodBeans[j] = new RecordTimePeriodBean();
                recordTimePeriodBeans[j].setStartHour(recordBean.getRecordTimeBeans()[i].getRecordTimePeriodBeans()[j].getStartHour());
                recordTimePeriodBeans[j].setStartMinute(recordBean.getRecordTimeBeans()[i].getRecordTimePeriodBeans()[j].getStartMinute());
                recordTimePeriodBeans[j].setEndHour(recordBean.getRecordTimeBeans()[i].getRecordTimePeriodBeans()[j].getEndHour());
                recordTimePeriodBeans[j].setEndMinute(recordBean.getRecordTimeBeans()[i].getRecordTimePeriodBeans()[j].getEndMinute());

            }
            timeBeans[i].setRecordTimePeriodBeans(recordTimePeriodBeans);
        }
        tempRecordBean.setRecordTimeBeans(timeBeans);
        camera.setRecordTimes(camera.getID(), tempRecordBean, new IRespondListener() {
            @Override
            public void OnResult(String did, int state, Object data) {
                if (!(data instanceof Integer)) {
                    return;
                }
                int status = (Integer) data;
                if (status == 0) {

                    // Only the mode is written back to the cache; the schedule sent was a copy of
                    // the cached one.
                    camera.getRecordBean().setMode(tempRecordBean.getMode());

                }
            }
        });

        final MotionDetectionBean tempMotionDetectionBean = new MotionDetectionBean();
        // Enable 0 is the only field set; every other field keeps the new bean's initial value.
        tempMotionDetectionBean.setEnable(0);

        camera.setAlarmParam(tempMotionDetectionBean, new IRespondListener() {
            @Override
            public void OnResult(String did, int state, Object data) {
                if (!(data instanceof Integer)) {
                    return;
                }
                int status = (Integer) data;
                if (status == 0) {

                    // On success the cached motion bean mirrors what was sent.
                    motionDetectionBean.setEnable(tempMotionDetectionBean.getEnable());
                    motionDetectionBean.setSensitivity(tempMotionDetectionBean.getSensitivity());
                }
            }
        });
    }

    /**
     * Prepares the non-cancelable progress dialog with its title and a starting value of 0, then
     * sends the format command; the dialog shows and polling starts only when the device answers
     * with the Integer 0.
     */
    private void formatSDCard() {

        mFormatSDDialog = new ProgressDialog();
        mFormatSDDialog.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", getResources().getString(R.string.tf_formating));
        bundle.putInt("dialog_progress", 0);
        mFormatSDDialog.setArguments(bundle);

        camera.formatTF(new IRespondListener() {
            @Override
            public void OnResult(String did, int state, Object data) {
                if (!(data instanceof Integer)) {
                    return;
                }
                int status = (Integer) data;

                if (status == 0) {
                    // formatTFHandler.post moves the first poll onto the main looper whatever
                    // thread this reply arrives on.
                    mFormatSDDialog.show(getFragmentManager(), "FormatSDDialog");
                    formatTFHandler.post(formatTFRunnable);
                }
            }
        });
    }

    /**
     * One poll of the format progress. Below 100 it re-posts itself 500 ms later; at 100 or more
     * it runs afterSDCardSuccess on the UI thread. For example replies of 20, 60 and 100 show
     * those values about half a second apart and then clean up. A non-Integer reply makes no
     * re-post.
     */
    private Runnable formatTFRunnable = new Runnable() {
        @Override
        public void run() {
            camera.getTFFormatProgress(new IRespondListener() {
                @Override
                public void OnResult(String did, int state, Object data) {
                    if (!(data instanceof Integer)) {
                        return;
                    }
                    final int progress = (Integer) data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dialog updates go through runOnUiThread since the progress listener
                            // may run on another thread.
                            mFormatSDDialog.setCurrentProgress(progress);
                        }
                    });
                    if (progress < 100) {
                        formatTFHandler.postDelayed(formatTFRunnable, 500);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                afterSDCardSuccess();
                            }
                        });

                    }
                }
            });
        }
    };

    /**
     * After a completed format, removes this device's local temp videos, message downloads and all
     * per-device table rows, then closes the database and the dialog; unlike deleteAllEvent, the
     * camera's own DB entry stays.
     */
    private void afterSDCardSuccess() {

        String did = camera.getID();
        deleteTempDownloadFiles();
        deleteDownloadedMsgFiles();
        EventTable.Delete(this, did);
        RecordTable.Delete(this, did);
        EventIndexTable.deleteDevice(this, did);
        EventDeleteTable.delete(this, did);
        EventDownloadedIndexTable.delete(this, did);
        FileDownloadInfoTable.getInstance(this).deleteDevice(did);
        MotionEventTable.clearAllEvent(this, did);
        DBHelper.getInstance(this).close();
        mFormatSDDialog.dismiss();
    }

    /**
     * Checked by deleteAllEvent between events; true stops the loop and reports state 1, which
     * makes deleteDeviceFromLocal skip the removal. deleteEvent resets it to false.
     */
    protected boolean progressCancel = false;
    /**
     * Guards against overlapping time requests; set before setTimeParam and cleared by its reply
     * of any kind.
     */
    private boolean bSettingTime = false;

    /**
     * Set by deleteEvent and called by deleteAllEvent on the worker thread once cleanup ends.
     */
    private IRespondListener deleteEventListener = null;

    /**
     * Stops streaming video and audio when the camera is connected and streaming, then calls Stop
     * in every case; it runs on the delete worker thread.
     */
    private void stopCamera() {
        if (camera.isConnected()) {
            if (camera.isStartVideo()) {
                camera.StopVideo();
                camera.StopAudio();
            }
        }
        camera.Stop();
    }

    /**
     * Runs on the worker thread. Walks this device's events of the types from
     * Pub.getEventTypeList(0), deleting each picture file and, when recordIndex is 0 or more, the
     * video file found by fileID and that index. Afterwards all per-device tables and the camera's
     * DB entry are cleared, and the listener gets state 1 if cancelled, else 0.
     */
    private void deleteAllEvent() {
        String did = camera.getID();
        List<Integer> typeList = Pub.getEventTypeList(0);
        // count is read once and rows are fetched by position i, so the table must keep its size
        // during the loop.
        int count = EventTable.count(this, did, typeList);
        for (int i = 0; i < count && !progressCancel; ++i) {
            Map<String, String> map = EventTable.getAt(this, did, typeList, i);
            String picturePath = EventTable.getPicturePath(map);
            if (picturePath != null) {
                File file = new File(picturePath);
                if (file.exists()) {
                    file.delete();
                }
            }

            int recordIndex = EventTable.getRecordIndex(map);
            // A negative index means the event has no linked recording, so only its picture is
            // removed.
            if (recordIndex < 0) {
                continue;
            }

            int fileID = EventTable.getFileID(map);

            Map<String, String> recordMap = RecordTable.get(this, did, fileID, recordIndex);
            String videoPath = RecordTable.getVideoPath(recordMap);
            if (videoPath != null) {
                File file = new File(videoPath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        EventTable.Delete(this, did);
        RecordTable.Delete(this, did);
        EventIndexTable.deleteDevice(this, did);
        EventDeleteTable.delete(this, did);
        EventDownloadedIndexTable.delete(this, did);
        FileDownloadInfoTable.getInstance(this).deleteDevice(did);
        MotionEventTable.clearAllEvent(this, did);

        DBHelper.deleteCamera(this, did);
        DBHelper.getInstance(this).close();

        // State 0 lets deleteDeviceFromLocal finish the removal; 1 makes it stop.
        int state = progressCancel ? 1 : 0;
        if (deleteEventListener != null) {
            deleteEventListener.OnResult(did, state, null);
        }
    }


    /**
     * Starts the worker cleanup and, on a state 0 reply, removes the camera from the list, deletes
     * its photo, temp videos and messages, drops its preferences, then shows success and closes
     * the screen on the UI thread. A nonzero state removes nothing further.
     */
    protected void deleteDeviceFromLocal() {
        final String did = camera.getID();
        deleteEvent(did, new IRespondListener() {
            @Override
            public void OnResult(String id, int state, Object data) {
                if (state != 0) {
                    return;
                }

                cameraList.Remove(did);
                cameraApplication.updateCameraList();

                String fileName = CommonUtils.getDevicePhotoFileName(SettingActivity.this, did);
                File file = new File(fileName);
                if (file.exists()) {
                    file.delete();
                }

                deleteTempDownloadFiles();
                deleteDownloadedMsgFiles();
                // deleteCameraName takes the camera's name while the other two take did; camera
                // still refers to the removed camera, so getName works here.
                mCameraPrefs.deleteCameraName(camera.getName());
                mCameraPrefs.deleteDeviceSharedProperty(did);
                mCameraPrefs.deleteDeviceSpeakerStatus(did);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deleteDialog.setConfirmText(getResources().getString(R.string.delete_success)).setTitleText("").changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                        deleteDialog.dismiss();
                        finish();

                    }
                });
            }
        });
    }

    /**
     * Deletes .avi files in the video folder whose names start with characters 4 through 9 of the
     * device ID. For an ID "ABCD123456EFGH", substring(4, 10) gives "123456", so "123456_x.avi"
     * goes and "123456_x.jpg" stays.
     */
    private void deleteTempDownloadFiles() {
        String deviceID = camera.getID();
        String start = deviceID.substring(4, 10);

        String path = Pub.getVideoPath(this);
        File file = new File(path);

        File[] fileNames = file.listFiles();
        // listFiles returns null when the folder is missing or unreadable, and nothing is deleted
        // then.
        if (fileNames != null) {
            for (File aim : fileNames) {
                String fileName = aim.getName();
                if (!fileName.startsWith(start)) {
                    continue;
                }
                if (!fileName.endsWith(".avi")) {
                    continue;
                }
                aim.delete();
            }
        }
    }

    /**
     * Removes the save path's Message folder for this device ID: each direct child first, then the
     * folder, since File.delete only removes an empty directory.
     */
    private void deleteDownloadedMsgFiles() {
        String prefix = CommonUtils.getSavePath(this) + "/Message/";
        String msgFolder = prefix + camera.getID();
        File folder = new File(msgFolder);
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            for (File childFile : files) {
                childFile.delete();
            }
            folder.delete();
        }
    }

    /**
     * Stores the listener, clears the cancel flag and runs stopCamera plus deleteAllEvent on a new
     * thread, so the listener is called from that thread.
     */
    protected void deleteEvent(final String did, IRespondListener listener) {
        deleteEventListener = listener;
        progressCancel = false;

        Thread thread = new Thread(runnableDeleteAllEvent);
        thread.start();
    }

    /**
     * The camera is stopped before its event files and rows are removed.
     */
    private Runnable runnableDeleteAllEvent = new Runnable() {
        @Override
        public void run() {
            stopCamera();
            deleteAllEvent();
        }
    };

    /**
     * Sends the phone's current time to the device as epoch seconds plus the zone offset in
     * seconds. Under UTC+8 getOffset returns 28,800,000 ms, so tz is 28800; daylight saving is
     * included because the offset is taken for the current instant. A second request while one is
     * pending is ignored.
     */
    private void checkDeviceAsPhoneTime() {
        if (bSettingTime) {
            return;
        }
        bSettingTime = true;
        TimeZone timeZone = TimeZone.getDefault();
        int tz = timeZone.getOffset(System.currentTimeMillis()) / 1000;
        Calendar calendar = Calendar.getInstance();
        int deviceTime = (int) (calendar.getTimeInMillis() / 1000);
        DateBean timeParams = new DateBean();
        timeParams.setNow(deviceTime);
        timeParams.setTz(tz);
        camera.setTimeParam(timeParams, new IRespondListener() {
            @Override
            public void OnResult(String did, int state, Object data) {
                // Cleared before the type check, so even a non-Integer reply allows another
                // attempt.
                bSettingTime = false;
                if (!(data instanceof Integer)) {
                    return;
                }
                final int status = (Integer) data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 0) {
                            Toast.makeText(SettingActivity.this, R.string.calibration_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SettingActivity.this, R.string.calibration_failure, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the account server to delete the device, sending function, account email, the MD5 of
     * the stored password and the device ID as form fields. A reply of 1 or -3 continues with the
     * same device and local removal as the local login; any other number or unparsable text
     * dismisses the spinner with delete_failed; a network error or timeout shows the timeout
     * toast.
     */
    private void deleteFromService() {
        final String did = camera.getID();
        // Volley delivers both listeners on the main thread, so the dialog and toast calls here
        // need no runOnUiThread.
        StringRequest request = new StringRequest(Request.Method.POST, CameraApplication.host, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    // trim drops whitespace around the number, so a reply like "1\n" still parses
                    // as 1.
                    int state = Integer.valueOf(s.trim());
                    if (state == 1 || state == -3) {
                        deleteFromDevice();
                        SystemClock.sleep(500);
                        deleteDeviceFromLocal();
                    } else {
                        deleteDialog.dismiss();
                        Toast.makeText(SettingActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    deleteDialog.dismiss();
                    Toast.makeText(SettingActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                deleteDialog.dismiss();
                Toast.makeText(SettingActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();

                Log.i("hisi", "onErrorResponse1: " + volleyError.getMessage());
            }

        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                String password = MD5Utils.md5Password(mCameraPrefs.getPassword());
                Map<String, String> map = new HashMap<String, String>();
                map.put("function", "deletedevice");
                map.put("email", mCameraPrefs.getUserName());
                map.put("password", password);
                map.put("uuid", did);
                return map;
            }
        };

        // A 2500 ms timeout, 5 retries and multiplier 1: each retry doubles the timeout, giving up
        // to 6 attempts of 2500, 5000, 10000, 20000, 40000 and 80000 ms, 157.5 s in all before the
        // error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 5, 1f));
        CameraApplication.getHttpQueues().add(request);
    }


    /**
     * Re-reads the name each time the screen comes to the front, so a name changed while another
     * screen was on top shows on return.
     */
    @Override
    protected void onResume() {

        tv_deviceName.setText(camera.getName());
        super.onResume();
        // Notices are received only between onResume and onPause; register and unregister must
        // stay paired, since EventBus rejects registering the same subscriber twice.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes the shared DBHelper instance as the screen is destroyed.
        DBHelper.getInstance(this).close();
        super.onDestroy();
    }

    /**
     * EventBus may call this on the posting thread, so view changes go through handler messages.
     * Notices for other cameras, or arriving while this camera is offline, are dropped.
     */
    @Subscribe
    public void getDeviceNoticeEvent(DeviceNoticeEvent event) {
        Log.d("OnEVCommand", "SettingActivity getDeviceNoticeEvent: " + event.cameraID + "   " + event.noticeEventType);
        if (!TextUtils.equals(camera.getID(), event.cameraID)) {
            return;
        }
        if (!camera.isConnected()) {
            return;
        }
        switch (event.noticeEventType) {
            // SD card plugged or removed
            case CommandDefs.Notice_SDStatus.notice_type:
                // Reads the cached card state, which this method does not refresh; the checks go
                // in the order inserted, writable, free, and at most one message is sent. A
                // writable card with free space sends nothing.
                SDCardStateBean sdCardStateBean = camera.getSDCardState();
                if (sdCardStateBean.getSD_STATUS_IS_INSERT() == 0x00) {
                    handler.sendEmptyMessage(MESSAGE_SD_NOT_EXIT);
                } else {
                    if (sdCardStateBean.getSD_STATUS_IS_WRITABLE() == 0x00) {
                        handler.sendEmptyMessage(MESSAGE_SD_FORMAT_ERROR);
                    } else {
                        if (sdCardStateBean.getSD_STATUS_IS_FREE() == 0x00) {
                            handler.sendEmptyMessage(MESSAGE_SD_IS_FULL);
                        }
                    }
                }

                break;
            case CommandDefs.Notice_VoltaStatus.notice_type:
                handler.sendEmptyMessage(MESSAGE_POWER_LEVEL_CHANGED);
                break;
            case CommandDefs.Notice_ButtonStatus.notice_type:
                handler.sendEmptyMessage(MESSAGE_BUTTON_STATUE_CHANGED);
                break;
        }
    }

    /**
     * Copies mode, audio flag and weekly schedule from the device into the cached RecordBean;
     * priorFormatSDCard later copies its schedule from there.
     */
    private void initRecordMode() {
        camera.getRecordTimes(camera.getID(), new IRespondListener() {
            @Override
            public void OnResult(String did, int state, Object data) {
                if (!(data instanceof RecordBean)) {
                    return;
                }
                RecordBean recordBean = (RecordBean) data;
                camera.getRecordBean().setMode(recordBean.getMode());
                camera.getRecordBean().setRecordAudioEnable(recordBean.getRecordAudioEnable());
                camera.getRecordBean().setRecordTimeBeans(recordBean.getRecordTimeBeans());
            }
        });
    }

    /**
     * Caches the LED enable flag from the device and redraws the icon.
     */
    private void initLEDState() {
        camera.queryLedStatus(new IRespondListener() {
            @Override
            public void OnResult(String did, int state, Object data) {
                if (!(data instanceof LEDInfoBean)) {
                    return;
                }
                LEDInfoBean ledInfoBean = (LEDInfoBean) data;
                camera.getLEDInfoBean().setEnable(ledInfoBean.getEnable());
                updateLEDState();
            }
        });
    }

    /**
     * A cached enable of 0 requests on, any other value requests off. The cache and icon change
     * only on a status 0 reply, so a failed request leaves the old state shown.
     */
    private void switchLEDState() {

        boolean ledOn = false;
        if (camera.getLEDInfoBean().getEnable() == 0) {
            ledOn = true;
        }
        final boolean finalLedOn = ledOn;
        camera.setLedStatus(ledOn, new IRespondListener() {
            @Override
            public void OnResult(String did, int state, Object data) {
                if (!(data instanceof Integer)) {
                    return;
                }
                int status = (Integer) data;
                if (status == 0) {
                    camera.getLEDInfoBean().setEnable(finalLedOn ? 1 : 0);
                    updateLEDState();
                }
            }
        });

    }

    /**
     * Reads the cache on the calling thread and sets the icon on the UI thread: 0 shows off, any
     * other value shows on.
     */
    private void updateLEDState() {

        final int enable = camera.getLEDInfoBean().getEnable();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iv_led.setImageResource(enable == 0 ? R.mipmap.off : R.mipmap.on);
            }
        });

    }

    /**
     * Fills the cached contrast, flip and mirror that the flip and mirror rows build their
     * requests from, then redraws the rotate icons.
     */
    private void initIRandRotateState() {
        camera.queryParams(new IRespondListener() {
            @Override
            public void OnResult(String did, int state, Object data) {
                if (!(data instanceof ParamsBean)) {
                    return;
                }
                ParamsBean paramsBean = (ParamsBean) data;
                int contrast = paramsBean.getContrast();
                int rotateFlip = paramsBean.getRotateFlip();
                int rotateMirror = paramsBean.getRotateMirror();

                ParamsBean deviceParams = camera.getDeviceParams();
                deviceParams.setContrast(contrast);
                deviceParams.setRotateFlip(rotateFlip);
                deviceParams.setRotateMirror(rotateMirror);
                updateRotateState();
            }
        });
    }

    /**
     * Reads the cached flip and mirror and sets both switch icons on the UI thread; only a value
     * of exactly 1 shows on, unlike the LED icon, where any nonzero value does.
     */
    private void updateRotateState() {
        final ParamsBean deviceParams = camera.getDeviceParams();
        final int rotateFlip = deviceParams.getRotateFlip();
        final int rotateMirror = deviceParams.getRotateMirror();
        Log.d("NoticeTest", "updateRotateState: " + rotateFlip + "  " + rotateMirror);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // flip drives the vertical switch, mirror the horizontal one
                int rotateV = rotateFlip == 1 ? R.mipmap.on : R.mipmap.off;
                int rotateH = rotateMirror == 1 ? R.mipmap.on : R.mipmap.off;
                iv_h_rotate.setImageResource(rotateH);
                iv_v_rotate.setImageResource(rotateV);
            }
        });
    }

    /**
     * Copies every field of the storage reply into the cached card state used by the format and
     * record-mode checks, then posts one message by priority: no card, unwritable card, otherwise
     * the sizes.
     */
    private void updateSDCardInfo() {
        camera.querystorageState(new IRespondListener() {
            @Override
            public void OnResult(String did, int state, Object data) {
                if (!(data instanceof SDCardStateBean)) {
                    return;
                }
                SDCardStateBean sdCardStateBean = (SDCardStateBean) data;
                SDCardStateBean deviceSDCardInfo = camera.getSDCardState();
                deviceSDCardInfo.setTotalSize(sdCardStateBean.getTotalSize());
                deviceSDCardInfo.setFreeszie(sdCardStateBean.getFreeszie());
                deviceSDCardInfo.setSD_STATUS_IS_INSERT(sdCardStateBean.getSD_STATUS_IS_INSERT());
                deviceSDCardInfo.setSD_STATUS_IS_WRITABLE(sdCardStateBean.getSD_STATUS_IS_WRITABLE());
                deviceSDCardInfo.setSD_STATUS_IS_FREE(sdCardStateBean.getSD_STATUS_IS_FREE());
                deviceSDCardInfo.setSD_STATUS_IS_REC(sdCardStateBean.getSD_STATUS_IS_REC());
                deviceSDCardInfo.setSD_STATUS_IS_SNAP(sdCardStateBean.getSD_STATUS_IS_SNAP());
                deviceSDCardInfo.setSD_STATUS_IS_FORMATTING(sdCardStateBean.getSD_STATUS_IS_FORMATTING());
                if (deviceSDCardInfo.getSD_STATUS_IS_INSERT() == 0) {
                    handler.sendEmptyMessage(MSG_SD_NO_EXIST);
                } else if (deviceSDCardInfo.getSD_STATUS_IS_WRITABLE() == 0) {
                    handler.sendEmptyMessage(MSG_SD_NEED_FORMAT);
                } else {
                    Message message = Message.obtain();
                    message.what = MSG_SD_STORRAGE_CHANGED;
                    message.arg1 = deviceSDCardInfo.getTotalSize();
                    message.arg2 = deviceSDCardInfo.getFreeszie();
                    handler.sendMessage(message);
                }

            }
        });

    }

    /**
     * Caches firmware, app_jhver and build time from the device and shows firmware and build time;
     * app_jhver is only stored.
     */
    private void updateCameraInfo() {
        camera.getFirmwareInfo(camera.getID(), new IRespondListener() {
            @Override
            public void OnResult(String did, int state, Object data) {
                if (!(data instanceof SystemInfoBean)) {
                    return;
                }
                final SystemInfoBean systemInfoBean = (SystemInfoBean) data;
                SystemInfoBean deviceSystemInfo = camera.getSystemInfoBean();
                deviceSystemInfo.setFirmware(systemInfoBean.getFirmware());
                deviceSystemInfo.setApp_jhver(systemInfoBean.getApp_jhver());
                deviceSystemInfo.setBuildtime(systemInfoBean.getBuildtime());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_firm_ver.setText(systemInfoBean.getFirmware());
                        tv_firm_time.setText(systemInfoBean.getBuildtime());
                    }
                });
            }
        });
    }
}
