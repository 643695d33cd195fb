/*
 * Shows a dialog for choosing a start and an end time of day, using one shared pair of hour and
 * minute scroll pickers. Tapping either zone switches isSettingStartTime, which decides whether
 * picker changes go into the start fields or the end fields, and reloads the pickers from that
 * pair. onCreate inflates the layout, fills texts and pickers from the stored fields, and only
 * then attaches listeners, so setStartTime and setEndTime may be called before the dialog is shown
 * and still take effect. The cancel and confirm buttons pass the dialog, and for confirm all four
 * stored values, to the caller's OnClickListener.
 */
package com.obrerix.hicamera.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrerix.hicamera.R;

import java.util.Locale;

/**
 * 时间选择对话框
 */

public class TimePickerDialog extends Dialog {
    private Context mContext;
    private OnClickListener mListener;
    private TimerScrollPickerView mHourPicker;
    private TimerScrollPickerView mMinutePicker;
    private TextView mStartTime;
    private TextView mEndTime;
    private LinearLayout startTimeZone;
    private LinearLayout endTimeZone;
    /**
     * Stored hour and minute of each end of the range. They default to 0, which shows as 00:00,
     * and they are the values that confirm reports.
     */
    private int mStartHour = 0;
    private int mStartMinute = 0;
    private int mEndHour = 0;
    private int mEndMinute = 0;
    /**
     * True while the start zone is active. It routes picker selections in refreshTime and picker
     * updates in setStartTime and setEndTime, and it starts on the start zone to match the
     * backgrounds set in initView.
     */
    private boolean isSettingStartTime = true;

    public TimePickerDialog(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    public TimePickerDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected TimePickerDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    /**
     * Only this constructor sets mListener, which the cancel and confirm buttons call (without
     * one they close the dialog).
     */
    public TimePickerDialog(@NonNull Context context, @NonNull OnClickListener listener) {
        super(context, R.style.dialog);
        mContext = context;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_time_picker);
        // Touches outside the dialog's window do not close it.
        setCanceledOnTouchOutside(false);
        // initView must run first, because initData and initListener use the views it looks up.
        initView();
        initData();
        initListener();
    }

    private void initView() {
        startTimeZone = (LinearLayout) findViewById(R.id.start_time_zone);
        endTimeZone = (LinearLayout) findViewById(R.id.end_time_zone);
        startTimeZone.setBackgroundResource(R.drawable.time_picker_left_pressed);
        endTimeZone.setBackgroundResource(R.drawable.time_picker_right_normal);
        mStartTime = (TextView) findViewById(R.id.start_timer);
        mEndTime = (TextView) findViewById(R.id.end_timer);

        mHourPicker = (TimerScrollPickerView) findViewById(R.id.timer_picker_hour);
        mMinutePicker = (TimerScrollPickerView) findViewById(R.id.timer_picker_minute);

    }

    private void initData() {
        // %1$02d:%2$02d pads each part to two digits, so hour 7 and minute 5 show as 07:05.
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        mStartTime.setText(String.format(Locale.ENGLISH, "%1$02d:%2$02d", mStartHour, mStartMinute));
        mEndTime.setText(String.format(Locale.ENGLISH, "%1$02d:%2$02d", mEndHour, mEndMinute));

        // Picker positions equal the values they show, because each picker's list starts at 0, so
        // hour 7 is selected by position 7.
        if (isSettingStartTime) {
            mHourPicker.setSelectedPosition(mStartHour);
            mMinutePicker.setSelectedPosition(mStartMinute);
        } else {
            mHourPicker.setSelectedPosition(mEndHour);
            mMinutePicker.setSelectedPosition(mEndMinute);
        }
    }

    private void initListener() {
        startTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSettingStartTime = true;
                startTimeZone.setBackgroundResource(R.drawable.time_picker_left_pressed);
                endTimeZone.setBackgroundResource(R.drawable.time_picker_right_normal);
                mHourPicker.setSelectedPosition(mStartHour);
                mMinutePicker.setSelectedPosition(mStartMinute);
            }
        });
        endTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSettingStartTime = false;
                startTimeZone.setBackgroundResource(R.drawable.time_picker_left_normal);
                endTimeZone.setBackgroundResource(R.drawable.time_picker_right_pressed);
                mHourPicker.setSelectedPosition(mEndHour);
                mMinutePicker.setSelectedPosition(mEndMinute);
            }
        });
        // When a scroll settles on a new hour or minute, the active pair is rewritten from both
        // pickers, not only from the one that moved.
        mHourPicker.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView view, int position) {
                refreshTime();
            }
        });
        mMinutePicker.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView view, int position) {
                refreshTime();
            }
        });
        findViewById(R.id.time_setting_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the dialog to dismiss it; one built without a listener closes.
                if (mListener != null) {
                    mListener.onCancelClick(TimePickerDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        findViewById(R.id.time_setting_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the stored values as they were last set by scrolling or by setStartTime
                // and setEndTime; a dialog built without a listener closes.
                if (mListener != null) {
                    mListener.onConfirmClick(TimePickerDialog.this, mStartHour, mStartMinute, mEndHour, mEndMinute);
                } else {
                    dismiss();
                }
            }
        });

    }

    /**
     * Stores the start time and updates its text, and returns this for chaining. The pickers move
     * only while the start zone is active. The null checks cover calls made before onCreate has
     * looked up the views; in that case initData applies the values later.
     */
    public TimePickerDialog setStartTime(int hour, int minute) {
        mStartHour = hour;
        mStartMinute = minute;
        if (isSettingStartTime) {
            if (mHourPicker != null && mMinutePicker != null) {
                mHourPicker.setSelectedPosition(hour);
                mMinutePicker.setSelectedPosition(minute);
            }
        }
        if (mStartTime != null) {
            mStartTime.setText(String.format(Locale.ENGLISH, "%1$02d:%2$02d", mStartHour, mStartMinute));
        }
        return TimePickerDialog.this;
    }

    /**
     * Same as setStartTime but for the end pair, so the pickers move only while the end zone is
     * active.
     */
    public TimePickerDialog setEndTime(int hour, int minute) {
        mEndHour = hour;
        mEndMinute = minute;

        if (!isSettingStartTime) {
            if (mHourPicker != null && mMinutePicker != null) {
                mHourPicker.setSelectedPosition(hour);
                mMinutePicker.setSelectedPosition(minute);
            }
        }
        if (mEndTime != null) {
            mEndTime.setText(String.format(Locale.ENGLISH, "%1$02d:%2$02d", mEndHour, mEndMinute));
        }
        return TimePickerDialog.this;
    }

    /**
     * Copies the selected items of both pickers into the active pair and refreshes that pair's
     * text. The inactive pair is left as it was.
     */
    private void refreshTime() {
        if (isSettingStartTime) {
            mStartHour = mHourPicker.getSelectedItem();
            mStartMinute = mMinutePicker.getSelectedItem();
            mStartTime.setText(String.format(Locale.ENGLISH, "%1$02d:%2$02d", mStartHour, mStartMinute));
        } else {
            mEndHour = mHourPicker.getSelectedItem();
            mEndMinute = mMinutePicker.getSelectedItem();
            mEndTime.setText(String.format(Locale.ENGLISH, "%1$02d:%2$02d", mEndHour, mEndMinute));
        }

    }

    /**
     * Callback for the two buttons, receiving the dialog itself. When a listener is set the dialog
     * does not dismiss itself, so closing it is up to these methods.
     */
    public interface OnClickListener {
        void onCancelClick(Dialog dialog);

        void onConfirmClick(Dialog dialog, int startHour, int startMinute, int endHour, int endMinute);
    }

}
