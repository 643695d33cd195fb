/*
 * Edits up to three daily recording periods for one camera and writes them back when the screen is
 * left. The camera is found from the "did" intent extra, and its current RecordBean seeds twelve
 * int fields: three slots of start and end hour and minute, where -1 marks an empty slot. Adding
 * through the time picker and removing by swipe change both these fields and the list adapter, so
 * slot n is meant to match list row n-1. Leaving through the back button or system back builds a
 * new RecordBean that repeats the same three periods on all seven days and sends it to the camera
 * before finishing.
 */
package com.obrerix.hicamera.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.fendavex.bean.RecordBean;
import com.fendavex.bean.RecordTimeBean;
import com.fendavex.bean.RecordTimePeriodBean;
import com.fendavex.camera.ICamera;
import com.fendavex.listener.IRespondListener;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.adapter.MyListViewAdapter;
import com.obrerix.hicamera.camera.CameraApplication;
import com.obrerix.hicamera.camera.CameraList;
import com.obrerix.hicamera.utils.statusbar.StatusBarUtil;
import com.obrerix.hicamera.view.TimePickerDialog;

import java.util.Calendar;
import java.util.Locale;

public class AlarmTimeListActivity extends Activity {


    private SwipeMenuListView listView;
    private Button btn_add;
    private ImageView btn_back;
    /**
     * Holds the displayed period strings; its row count is also used as the number of filled slots
     * when adding and deleting.
     */
    MyListViewAdapter adapter;
    /**
     * Progress dialog shown while the save request is pending; the add-button lambda declares its
     * own local named dialog that hides this field there.
     */
    private SweetAlertDialog dialog;

    /**
     * Resolved from the "did" extra; bean is the camera's record settings as read at start, used
     * for the current mode, packet length and stream.
     */
    private ICamera camera;
    private RecordBean bean;

    /**
     * Slot fields, three rows of four; an empty slot has -1 in all four, and isInvalidSetting and
     * the list fill at the end of onCreate test only the start hour. Adding and deleting keep
     * filled slots packed from slot 1 so slot n lines up with adapter row n-1.
     */
    int start_hour1, start_min1, end_hour1, end_minute1;
    int start_hour2, start_min2, end_hour2, end_minute2;
    int start_hour3, start_min3, end_hour3, end_minute3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_time_list);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏透明
        StatusBarUtil.setTranslucentStatus(this);
        //一般的手机的状态栏文字和图标都是白色的, 可如果你的应用也是纯白色的, 或导致状态栏文字看不清
        //所以如果你是这种情况,请使用以下代码, 设置状态使用深色文字图标风格, 否则你可以选择性注释掉这个if内容
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            //如果不支持设置深色风格 为了兼容总不能让状态栏白白的看不清, 于是设置一个状态栏颜色为半透明,
            //这样半透明+白=灰, 状态栏的文字能看得清
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        } else
            StatusBarUtil.setStatusBarColor(this, Color.WHITE);
        // Created once and reused: shown before the save request and dismissed in its callback.
        dialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        dialog.setTitleText("");
        CameraApplication app = (CameraApplication) this.getApplication();
        CameraList cameraList;
        // The static direct-mode flag picks which camera list the "did" lookup uses.
        if (CameraApplication.isDirectMode) {
            cameraList = app.getDirectModeCameraList();
        } else {
            cameraList = app.getCameraList();
        }
        Intent i = getIntent();
        if (i != null) {
            // dataInit below reads bean, so both camera and bean must be set here before it runs.
            camera = cameraList.getCamera(i.getStringExtra("did"));
            bean = camera.getRecordBean();
        }

        // Must run before the list fill at the end of onCreate, which reads the slot fields set
        // here.
        dataInit();

        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a connection and outside direct mode the screen closes without sending,
                // so any edits made here are dropped.
                if (camera.isConnected() || CameraApplication.isDirectMode) {
                    // Nothing is sent when the camera is not in mode 3 and every slot is empty; if
                    // it was in mode 3 and the user emptied all slots, the else branch still sends
                    // mode 0.
                    if (bean.getMode() != 3 && isInvalidSetting()) {
                        Log.d("TimePeriodTest", "onClick: 2");
                        finish();
                    } else {
                        dialog.show();
                        Log.d("TimePeriodTest", "onClick: 3");
                        RecordBean newRecordBean;

                        // A fresh bean is built instead of editing bean, copying only packet
                        // length and stream; mode is 0 when all slots are empty and 3 otherwise,
                        // the same value dataInit checks.
                        newRecordBean = new RecordBean();
                        if (isInvalidSetting()) {
                            newRecordBean.setMode(0);
                        } else {
                            newRecordBean.setMode(3);
                        }
                        Log.d("TimePeriodTest", "mode: " + newRecordBean.getMode());
                        newRecordBean.setRecordPacketLength(bean.getRecordPacketLength());
                        newRecordBean.setRecordStream(bean.getRecordStream());
                        // Each of the seven days gets its own RecordTimeBean and new period
                        // objects holding the same three slots, so one schedule is repeated for
                        // every day; empty slots go out as -1 values.
                        RecordTimeBean[] timeBeans = new RecordTimeBean[7];

                        for (int i = 0; i < 7; i++) {
                            RecordTimeBean timeBean = new RecordTimeBean();
                            RecordTimePeriodBean[] periodBeans = new RecordTimePeriodBean[3];
                            RecordTimePeriodBean periodBean = new RecordTimePeriodBean();
                            periodBean.setStartHour(start_hour1);
                            periodBean.setStartMinute(start_min1);
                            periodBean.setEndHour(end_hour1);
                            periodBean.setEndMinute(end_minute1);
                            periodBeans[0] = periodBean;
                            Log.d("TimePeriodTest", "onClick: " + i + "  " + periodBean.toString());
                            periodBean = new RecordTimePeriodBean();
                            periodBean.setStartHour(start_hour2);
                            periodBean.setStartMinute(start_min2);
                            periodBean.setEndHour(end_hour2);
                            periodBean.setEndMinute(end_minute2);
                            periodBeans[1] = periodBean;
                            Log.d("TimePeriodTest", "onClick: " + i + "  " + periodBean.toString());
                            periodBean = new RecordTimePeriodBean();
                            periodBean.setStartHour(start_hour3);
                            periodBean.setStartMinute(start_min3);
                            periodBean.setEndHour(end_hour3);
                            periodBean.setEndMinute(end_minute3);
                            periodBeans[2] = periodBean;
                            Log.d("TimePeriodTest", "onClick: " + i + "  " + periodBean.toString());

                            timeBean.setRecordTimePeriodBeans(periodBeans);

                            timeBeans[i] = timeBean;
                        }
                        newRecordBean.setRecordTimeBeans(timeBeans);
                        // The toast is posted with runOnUiThread so it runs on the main thread
                        // whatever thread delivers the result.
                        camera.setRecordTimes(camera.getID(), newRecordBean, new IRespondListener() {
                            @Override
                            public void OnResult(String cmd, int subCmd, Object obj) {
                                // Only an Integer result is checked, and a nonzero value shows the
                                // error toast; any other result skips it. In every case the dialog
                                // is dismissed and the activity finishes, so a failed save still
                                // closes the screen.
                                if(obj instanceof Integer) {
                                    int ret = (int)obj;
                                    if(ret!=0) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(AlarmTimeListActivity.this,R.string.error_set_state,Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                                dialog.dismiss();
                                finish();
                            }
                        });
                    }
                }else {
                    Log.d("TimePeriodTest", "onClick: 1");
                    finish();

                }
            }
        });
        btn_add = (Button) findViewById(R.id.btn_add);

        // Each tap opens a picker preset to the current time for both start and end.
        btn_add.setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnClickListener() {
                @Override
                public void onConfirmClick(Dialog dialog, int sh, int sm, int eh, int em) {
                    // Three slots hold at most three periods; the limit is checked on confirm, and
                    // returning leaves the picker open.
                    if (adapter.getStringList().size() >= 3) {
                        Toast.makeText(AlarmTimeListActivity.this, R.string.time_interval_number_constraint, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Times are packed as hour*100+minute for checktime, e.g. 9:05 becomes 905;
                    // minutes stay below 100, so the order of clock times is kept.
                    int new_start = sh * 100 + sm;
                    int new_end = eh * 100 + em;

                    // A period lasts at least 5 minutes. An end earlier than the start, such as a
                    // period past midnight, is always refused.
                    if((eh * 60 + em) - (sh * 60 + sm) < 5){
                        Toast.makeText(AlarmTimeListActivity.this, R.string.min_time_interval, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The row count picks the next free slot, relying on slots being packed from
                    // slot 1. The new period is checked only against the filled slots before it,
                    // e.g. a third period 10:00-11:00 against 09:00-10:00 in slot 1 is refused,
                    // because checktime counts a shared end point as overlap.
                    int index = adapter.getItemSize();

                    if (index == 0) {
                        start_hour1 = sh;
                        start_min1 = sm;
                        end_hour1 = eh;
                        end_minute1 = em;
                    } else if (index == 1) {
                        boolean overlaps = checktime(start_hour1 * 100 + start_min1,
                                end_hour1 * 100 + end_minute1,
                                new_start, new_end);
                        if (overlaps) {
                            Toast.makeText(AlarmTimeListActivity.this, R.string.time_interval_conflict, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        start_hour2 = sh;
                        start_min2 = sm;
                        end_hour2 = eh;
                        end_minute2 = em;
                    } else if (index == 2) {
                        boolean overlaps = checktime(start_hour1 * 100 + start_min1,
                                end_hour1 * 100 + end_minute1,
                                new_start, new_end);
                        if (overlaps) {
                            Toast.makeText(AlarmTimeListActivity.this, R.string.time_interval_conflict, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        overlaps = checktime(start_hour2 * 100 + start_min2,
                                end_hour2 * 100 + end_minute2,
                                new_start, new_end);
                        if (overlaps) {
                            Toast.makeText(AlarmTimeListActivity.this, R.string.time_interval_conflict, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        start_hour3 = sh;
                        start_min3 = sm;
                        end_hour3 = eh;
                        end_minute3 = em;
                    }
                    // Here dialog is the picker passed to this callback, not the progress dialog;
                    // it closes only once the period passed every check.
                    dialog.dismiss();
                    // Locale.ENGLISH keeps the digits ASCII whatever the device locale, giving
                    // rows such as 09:05 - 10:30.
                    if (adapter != null)
                        adapter.addString(String.format(Locale.ENGLISH, "%1$02d:%2$02d - %3$02d:%4$02d", sh, sm, eh, em));
                }

                @Override
                public void onCancelClick(Dialog dialog) {
                    dialog.dismiss();
                }
            })
                    .setStartTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
                    .setEndTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            dialog.show();
        });

        listView = (SwipeMenuListView) findViewById(R.id.listView);
        // Only the delete item is added to the menu, so each row's swipe offers one action, which
        // arrives as menu index 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getApplicationContext());

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());

                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));

                deleteItem.setBackground(new ColorDrawable(Color.LTGRAY));
                // set item width
                deleteItem.setWidth(dp2px(AlarmTimeListActivity.this, 80));
                // set a icon
                deleteItem.setIcon(R.mipmap.dele_mini);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);
        adapter = new MyListViewAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index is the action within the swipe menu; position is the row, which also names
                // the slot, row 0 being slot 1.
                switch (index) {
                    case 0:
                        // shift the remaining periods up to fill the removed slot
                        int length = adapter.getItemSize();
                        // length is read before adapter.remove, so it still counts the row being
                        // removed. Example: three rows and row 0 deleted: slot 2 moves to slot 1,
                        // slot 3 to slot 2, and slot 3 is set to -1, matching the two rows the
                        // adapter keeps.
                        if (position == 2) {
                            start_hour3 = -1;
                            start_min3 = -1;
                            end_hour3 = -1;
                            end_minute3 = -1;
                        } else if (position == 1) {
                            if (length == 3) {
                                start_hour2 = start_hour3;
                                start_min2 = start_min3;
                                end_hour2 = end_hour3;
                                end_minute2 = end_minute3;

                                start_hour3 = -1;
                                start_min3 = -1;
                                end_hour3 = -1;
                                end_minute3 = -1;
                            } else if (length == 2) {
                                start_hour2 = -1;
                                start_min2 = -1;
                                end_hour2 = -1;
                                end_minute2 = -1;
                            }
                        } else if (position == 0) {
                            if (length == 3) {
                                start_hour1 = start_hour2;
                                start_min1 = start_min2;
                                end_hour1 = end_hour2;
                                end_minute1 = end_minute2;

                                start_hour2 = start_hour3;
                                start_min2 = start_min3;
                                end_hour2 = end_hour3;
                                end_minute2 = end_minute3;

                                start_hour3 = -1;
                                start_min3 = -1;
                                end_hour3 = -1;
                                end_minute3 = -1;
                            } else if (length == 2) {
                                start_hour1 = start_hour2;
                                start_min1 = start_min2;
                                end_hour1 = end_hour2;
                                end_minute1 = end_minute2;

                                start_hour2 = -1;
                                start_min2 = -1;
                                end_hour2 = -1;
                                end_minute2 = -1;
                            } else if (length == 1) {
                                start_hour1 = -1;
                                start_min1 = -1;
                                end_hour1 = -1;
                                end_minute1 = -1;
                            }
                        }
                        // The row is removed after the fields shift, so adapter rows and slots
                        // stay in the same order.
                        adapter.remove(position);
                        break;
                    case 1:
                        adapter.remove(position);
                        break;
                }
                return false;
            }
        });
        // Filled slots are listed in slot order, and the >= 0 test skips the -1 markers.
        if (start_hour1 >= 0)
            adapter.addString(String.format(Locale.ENGLISH, "%1$02d:%2$02d - %3$02d:%4$02d", start_hour1, start_min1, end_hour1, end_minute1));
        if (start_hour2 >= 0)
            adapter.addString(String.format(Locale.ENGLISH, "%1$02d:%2$02d - %3$02d:%4$02d", start_hour2, start_min2, end_hour2, end_minute2));
        if (start_hour3 >= 0)
            adapter.addString(String.format(Locale.ENGLISH, "%1$02d:%2$02d - %3$02d:%4$02d", start_hour3, start_min3, end_hour3, end_minute3));
    }

    /**
     * True when all three slots are empty; only the start hours are tested, since deletion and
     * dataInit's empty case set all four fields of a slot to -1 together.
     */
    private boolean isInvalidSetting() {
        return start_hour1 == -1 && start_hour2 == -1 && start_hour3 == -1;
    }

    /**
     * Needs bean from onCreate. Outside mode 3 any stored periods are ignored and every slot
     * starts empty; in mode 3 the slots are copied from the first day entry only, so the array
     * must hold at least one day with three periods.
     */
    void dataInit() {
        if (bean.getMode() != 3) {
            start_hour1 = -1;
            start_min1 = -1;
            end_hour1 = -1;
            end_minute1 = -1;
            start_hour2 = -1;
            start_min2 = -1;
            end_hour2 = -1;
            end_minute2 = -1;
            start_hour3 = -1;
            start_min3 = -1;
            end_hour3 = -1;
            end_minute3 = -1;
        } else {
            RecordTimePeriodBean[] periodBeans = bean.getRecordTimeBeans()[0].getRecordTimePeriodBeans();
            start_hour1 = periodBeans[0].getStartHour();
            start_min1 = periodBeans[0].getStartMinute();
            end_hour1 = periodBeans[0].getEndHour();
            end_minute1 = periodBeans[0].getEndMinute();

            start_hour2 = periodBeans[1].getStartHour();
            start_min2 = periodBeans[1].getStartMinute();
            end_hour2 = periodBeans[1].getEndHour();
            end_minute2 = periodBeans[1].getEndMinute();

            start_hour3 = periodBeans[2].getStartHour();
            start_min3 = periodBeans[2].getStartMinute();
            end_hour3 = periodBeans[2].getEndHour();
            end_minute3 = periodBeans[2].getEndMinute();
        }
    }

    @Override
    public void onBackPressed() {
        btn_back.performClick();
    }

    /**
     * Converts dp to pixels, rounding to nearest with +0.5 before the int cast, e.g. 80 dp at
     * density 1.33 gives 106.4 + 0.5 = 106.9, cast to 106.
     */
    private int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Inverse of dp2px with the same rounding, e.g. 120 px at density 1.5 gives 80 + 0.5 = 80.5,
     * cast to 80.
     */
    private int px2dp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Both periods are hhmm numbers. Returns true when the new start or end lies inside the old
     * period, ends included, or the new period encloses it. Example: old 900-1000, new 1000-1130
     * gives true, since new_start 1000 <= old_end 1000; new 800-1200 fails the first two tests and
     * passes the third.
     */
    public boolean checktime(int old_start, int old_end, int new_start, int new_end) {

        if (new_start >= old_start && new_start <= old_end) {
            return true;
        } else if (new_end >= old_start && new_end <= old_end) {
            return true;
        } else if (new_start < old_start && new_end > old_end) {
            return true;
        }
        return false;
    }
}
