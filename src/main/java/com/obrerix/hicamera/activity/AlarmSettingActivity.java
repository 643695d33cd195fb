/*
 * Shows and changes one camera's motion-detection mode (off, or enabled at sensitivity 0, 1 or 2)
 * and three per-camera local alarm switches. onCreate finds the camera by the "did" extra in the
 * direct-mode or normal camera list and asks the device for its current values. The reply is
 * copied into the camera's shared MotionDetectionBean and drawn on screen. A tap on a mode row
 * redraws at once, then changeMotionDetection sends the request and restores the old marks on
 * failure or after a 2-second timeout. The switch rows only write CameraPrefs keyed by camera ID,
 * and onResume redraws them from those stored values.
 */
package com.obrerix.hicamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendavex.bean.MotionDetectionBean;
import com.fendavex.camera.ICamera;
import com.fendavex.listener.IRespondListener;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;

/**
 * description :移动侦测设置页面
 */
public class AlarmSettingActivity extends Activity implements View.OnClickListener {

    /**
     * iv_off, iv_h, iv_m and iv_l are the check marks of the four mode rows;
     * updateMotionDetectionUI shows at most one of them at a time.
     */
    private ImageView btn_back, iv_off, iv_h, iv_m, iv_l, iv_notify_switch, iv_sound_switch, iv_vibrate_switch;
    private RelativeLayout r_off, r_h, r_m, r_l, messageNotify, soundAlarm, vibrateAlarm;

    private ICamera camera;
    /**
     * Set only by a MotionDetectionBean reply to the query. While it is null, onClick ignores mode
     * taps, so no change can be sent before the device state is known.
     */
    private MotionDetectionBean newMotionDetectionBean;

    /**
     * One progress dialog is reused for every set request. Whether it is showing also tells the
     * timeout runnable that the request has not yet been answered.
     */
    private SweetAlertDialog dialog;

    private CameraPrefs cameraPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_alarm_setting);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        // When dark status-bar icons cannot be applied, a semi-transparent black bar is used
        // instead of a white one.
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        } else {
            StatusBarUtil.setStatusBarColor(this, Color.WHITE);
        }

        dialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        dialog.setTitleText("");

        cameraPrefs = CameraPrefs.getInstance(this);

        CameraApplication cameraApplication = (CameraApplication) getApplication();
        CameraList cameraList;
        // The "did" extra must name a camera in the list chosen here; otherwise camera stays null
        // and the screen finishes below.
        if (CameraApplication.isDirectMode) {
            cameraList = cameraApplication.getDirectModeCameraList();
        } else {
            cameraList = cameraApplication.getCameraList();
        }
        Intent intent = getIntent();
        if (intent != null) {
            String did = intent.getStringExtra("did");
            camera = cameraList.getCamera(did);
        }
        initView();

        // Without a camera there is nothing to set (onResume and the switches read its ID), so the
        // screen closes and no query is made.
        if (camera != null) {
            camera.queryAlarmParam(new IRespondListener() {
                @Override
                public void OnResult(String respondString, int cmd, final Object obj) {
                    if (obj instanceof MotionDetectionBean) {
                        // The reply's values are copied into the camera's own bean rather than
                        // replacing it. changeMotionDetection and the timeout compare against that
                        // bean and restore from it.
                        newMotionDetectionBean = (MotionDetectionBean) obj;
                        // 同步相机的侦测状态
                        final MotionDetectionBean motionDetectionBean = camera.getMotionDetectionBean();
                        motionDetectionBean.setEnable(newMotionDetectionBean.getEnable());
                        motionDetectionBean.setSensitivity(newMotionDetectionBean.getSensitivity());
                        // View changes are posted to the UI thread because this callback comes
                        // from the camera layer.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateMotionDetectionUI(motionDetectionBean.getEnable(), motionDetectionBean.getSensitivity());
                            }
                        });
                    } else {
                        Toast.makeText(AlarmSettingActivity.this, R.string.error_get_state, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            finish();
        }
    }

    // 初始化 view
    void initView() {
        btn_back = (ImageView) findViewById(R.id.btn_back_alarm);
        r_off = (RelativeLayout) findViewById(R.id.r_off_alarm);
        r_h = (RelativeLayout) findViewById(R.id.r_h_alarm);
        r_m = (RelativeLayout) findViewById(R.id.r_m_alarm);
        r_l = (RelativeLayout) findViewById(R.id.r_l_alarm);
        messageNotify = (RelativeLayout) findViewById(R.id.message_notify);
        soundAlarm = (RelativeLayout) findViewById(R.id.sound_alarm);
        vibrateAlarm = (RelativeLayout) findViewById(R.id.vibrate_alarm);

        iv_off = (ImageView) findViewById(R.id.iv_off_alarm);
        iv_h = (ImageView) findViewById(R.id.iv_h_alarm);
        iv_m = (ImageView) findViewById(R.id.iv_m_alarm);
        iv_l = (ImageView) findViewById(R.id.iv_l_alarm);
        iv_notify_switch = (ImageView) findViewById(R.id.notify_switch);
        iv_sound_switch = (ImageView) findViewById(R.id.iv_sound_switch);
        iv_vibrate_switch = (ImageView) findViewById(R.id.iv_vibrate_switch);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        r_off.setOnClickListener(this);
        r_h.setOnClickListener(this);
        r_m.setOnClickListener(this);
        r_l.setOnClickListener(this);
        // The four mode rows share this activity's onClick, while the back button and the three
        // switch rows have their own listeners.
        messageNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the system blocks the app's notifications, the stored flag is left
                // unchanged and the user is asked to open system settings instead.
                if (!checkNotifySetting()) {
                    tryToOpenSystemNotifySetting();
                } else {
                    // The stored flag is flipped and the icon is then redrawn from the stored
                    // value, so the icon always matches CameraPrefs.
                    cameraPrefs.setNotifyEnable(camera.getID(),
                            !cameraPrefs.getNotifyEnable(camera.getID()));
                    iv_notify_switch.setImageResource(cameraPrefs.getNotifyEnable(camera.getID()) ?
                            R.mipmap.on : R.mipmap.off);
                }
            }
        });
        soundAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle pattern as the notify row, but with no system check.
                cameraPrefs.setWarningToneEnable(camera.getID(),
                        !cameraPrefs.getWarningToneEnable(camera.getID()));
                iv_sound_switch.setImageResource(cameraPrefs.getWarningToneEnable(camera.getID()) ?
                        R.mipmap.on : R.mipmap.off);
            }
        });
        vibrateAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraPrefs.setVibrateEnable(camera.getID(),
                        !cameraPrefs.getVibrateEnable(camera.getID()));
                iv_vibrate_switch.setImageResource(cameraPrefs.getVibrateEnable(camera.getID()) ?
                        R.mipmap.on : R.mipmap.off);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored flag is forced off while system notifications are off. For example, a stored
        // true with notifications blocked is saved as false. It stays false after the user
        // unblocks them, until the row is tapped again.
        cameraPrefs.setNotifyEnable(camera.getID(), cameraPrefs.getNotifyEnable(camera.getID()) && checkNotifySetting());
        iv_notify_switch.setImageResource((checkNotifySetting() && cameraPrefs.getNotifyEnable(camera.getID())) ?
                R.mipmap.on : R.mipmap.off);
        iv_sound_switch.setImageResource(cameraPrefs.getWarningToneEnable(camera.getID()) ?
                R.mipmap.on : R.mipmap.off);
        iv_vibrate_switch.setImageResource(cameraPrefs.getVibrateEnable(camera.getID()) ?
                R.mipmap.on : R.mipmap.off);
    }

    // 检测系统通知设置
    private boolean checkNotifySetting() {
        // This is an app-wide check through NotificationManagerCompat, not a per-camera one.
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    // tips因为通知未开启
    private void tryToOpenSystemNotifySetting() {
        // The switch shows on while the prompt is open. Cancel turns it back off. Confirm leaves
        // it on until onResume redraws it from the stored flag when the user returns.
        iv_notify_switch.setImageResource(R.mipmap.on);
        final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
        pDialog.setTitleText(getResources().getString(R.string.attention))
                .setContentText(getResources().getString(R.string.open_system_notify))
                .showCancelButton(false)
                .setConfirmText(getResources().getString(R.string.confirm))
                .setCancelText(getResources().getString(R.string.cancel))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        pDialog.dismiss();
                        openSystemNotifySetting();
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        pDialog.dismiss();
                        iv_notify_switch.setImageResource(R.mipmap.off);
                    }
                })
                .show();
    }

    // 打开系统通知设置
    private void openSystemNotifySetting() {
        try {
            Intent intent = new Intent();

            // From Android O the app's notification settings page is targeted by action and
            // package. Below O no action is set here. Any exception from starting the activity
            // falls back to the app's details settings page in the catch block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("android.provider.extra.APP_PACKAGE", this.getPackageName());
                intent.putExtra("android.provider.extra.CHANNEL_ID", this.getApplicationInfo().uid);
            }
            intent.putExtra("app_package", this.getPackageName());
            intent.putExtra("app_uid", this.getApplicationInfo().uid);

            this.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

            intent.setData(Uri.fromParts("package", this.getPackageName(), null));

            this.startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        // Mode taps are ignored until the first query reply has arrived.
        if (newMotionDetectionBean == null) {
            return;
        }
        int id = view.getId();
        // Both values start at 0, which means off, so the r_off case needs no assignments. The
        // rows map as r_h to 1/0, r_m to 1/1 and r_l to 1/2.
        int motionDetectionEnable = 0;
        int motionDetectionSensitivity = 0;

        switch (id) {
            case R.id.r_off_alarm:
                break;
            case R.id.r_h_alarm:
                motionDetectionEnable = 1;
                motionDetectionSensitivity = 0;
                break;
            case R.id.r_m_alarm:
                motionDetectionEnable = 1;
                motionDetectionSensitivity = 1;
                break;
            case R.id.r_l_alarm:
                motionDetectionEnable = 1;
                motionDetectionSensitivity = 2;
                break;
        }
        // The UI is updated before the device answers. changeMotionDetection restores it from the
        // camera's bean if the change fails.
        updateMotionDetectionUI(motionDetectionEnable, motionDetectionSensitivity);
        changeMotionDetection(motionDetectionEnable, motionDetectionSensitivity);
    }

    // 修改侦测状态
    private void changeMotionDetection(final int motionDetectionEnable, final int motionDetectionSensitivity) {
        // 根据原有的状态和新修改的状态，判断是否能够更新侦测状态
        if (motionDetectionEnable == camera.getMotionDetectionBean().getEnable() &&
                motionDetectionSensitivity == camera.getMotionDetectionBean().getSensitivity()) {
            return;
        }

        MotionDetectionBean bean = new MotionDetectionBean();
        bean.setEnable(motionDetectionEnable);
        bean.setSensitivity(motionDetectionSensitivity);

        // The dialog cannot be cancelled, which keeps further taps blocked while a request is
        // pending.
        dialog.setCancelable(false);
        dialog.show();

        camera.setAlarmParam(bean, new IRespondListener() {

            @Override
            public void OnResult(String respondString, int cmd, Object obj) {
                // Dismissing here also stops the timeout runnable from acting, because that
                // runnable checks isShowing.
                dialog.dismiss();

                // Only an Integer 0 counts as success, and only then is the camera's shared bean
                // updated. Any other reply redraws the marks from the bean's unchanged values.
                if (obj instanceof Integer && 0 == (int) obj) {
                    camera.getMotionDetectionBean().setEnable(motionDetectionEnable);
                    camera.getMotionDetectionBean().setSensitivity(motionDetectionSensitivity);
                } else {
                    AlarmSettingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AlarmSettingActivity.this, R.string.error_set_state, Toast.LENGTH_SHORT).show();
                            updateMotionDetectionUI(camera.getMotionDetectionBean().getEnable(), camera.getMotionDetectionBean().getSensitivity());
                        }
                    });
                }
            }
        });

        // The Handler is created on the UI thread inside a click. If no reply has dismissed the
        // dialog within 2000 ms, the change is treated as failed and the marks are restored from
        // the camera's bean.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    Toast.makeText(AlarmSettingActivity.this, R.string.error_set_state, Toast.LENGTH_SHORT).show();
                    updateMotionDetectionUI(camera.getMotionDetectionBean().getEnable(), camera.getMotionDetectionBean().getSensitivity());
                }
            }
        }, 2000);

    }

    // 根据侦测状态更新UI
    private void updateMotionDetectionUI(int motionDetectionEnable, int motionDetectionSensitivity) {
        // When enable is 0, only the off mark shows, whatever the sensitivity. When enable is
        // non-zero and the sensitivity is outside 0 to 2, all four marks are hidden.
        if (motionDetectionEnable == 0) {
            iv_off.setVisibility(View.VISIBLE);

            iv_h.setVisibility(View.INVISIBLE);
            iv_m.setVisibility(View.INVISIBLE);
            iv_l.setVisibility(View.INVISIBLE);
        } else {
            iv_off.setVisibility(View.INVISIBLE);

            if (motionDetectionSensitivity == 0) {
                iv_h.setVisibility(View.VISIBLE);
                iv_m.setVisibility(View.INVISIBLE);
                iv_l.setVisibility(View.INVISIBLE);
            } else if (motionDetectionSensitivity == 1) {
                iv_h.setVisibility(View.INVISIBLE);
                iv_m.setVisibility(View.VISIBLE);
                iv_l.setVisibility(View.INVISIBLE);
            } else if (motionDetectionSensitivity == 2) {
                iv_h.setVisibility(View.INVISIBLE);
                iv_m.setVisibility(View.INVISIBLE);
                iv_l.setVisibility(View.VISIBLE);
            } else {
                iv_h.setVisibility(View.INVISIBLE);
                iv_m.setVisibility(View.INVISIBLE);
                iv_l.setVisibility(View.INVISIBLE);
            }
        }

    }
}
