package com.obrerix.hicamera.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavex.bean.SDCardStateBean;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.MotionEventTable;
import com.fendavex.listener.IRespondListener;
import com.fendavex.protocol.command.T_NET_TIME;
import com.fendavex.utils.CommonUtils;
import com.obrerix.hicamera.AbnormalVideoPlayBackActivity;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.VideoPlayBackActivity;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.view.ProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Shows one camera's motion events from MotionEventTable in a RecyclerView, reading each row from
 * the table by position at bind time instead of keeping a copy. setCondition must come first: it
 * sets the device id and camera and calls refreshDataSet, which recounts the events and grows
 * listSelect, the per-row check flags used in editable mode. Tapping an event that has a recording
 * asks the camera for its storage state and, when a card is present, opens one of two playback
 * activities. deleteSelect passes the selected rows to DeleteFilesAsyncTask, which deletes them on
 * the camera and in the table behind a progress dialog, then clears the flags and reloads.
 */
public class MotionEventAdapter extends RecyclerView.Adapter<MotionEventAdapter.EventListHolder> {

    /**
     * 设备ID
     */
    private String did = null;

    /**
     * 上下文
     */
    private Activity mContext;

    /**
     * 相机
     */
    private ICamera mCamera;

    /**
     * 移动侦测事件列表总数目
     */
    private int count = 0;

    /**
     * 是否可编辑，可编辑显示选择框，否则不显示选择框
     */
    private boolean isEditable = false;

    /**
     * 记录每个选择框是否被选择
     */
    private List<Boolean> listSelect;

    /**
     * did and count stay null and 0 here, so the list is empty until setCondition is called.
     */
    public MotionEventAdapter(Activity activity) {
        this.mContext = activity;
    }

    @NonNull
    @Override
    public EventListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_event1, parent, false);

        return new EventListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final EventListHolder holder, final int position) {

        // Events deleted since the last refreshDataSet leave rows past the table's end: such a
        // row keeps what it showed until the next refresh.
        final Map result = MotionEventTable.getAt(mContext, did, position);
        if (result == null) {
            return;
        }

        // Formats in the device's default time zone; the start time is in seconds and multiplying
        // by 1000L keeps the product in long, since an int would overflow above about 2,147,483
        // seconds.
        SimpleDateFormat simpleTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 设置事件时间
        try {
            String time = simpleTime.format(new Date(MotionEventTable.getEventStartTime(result) * 1000L));
            holder.eventTime.setText(time);
        } catch (Exception e){
            e.printStackTrace();
            holder.eventTime.setText("");
        }

        // 设置事件类型
        int eventType = 8;
        // Every row gets the same label and the fixed type 8, which is only passed to
        // CommonUtils.getBitmap to load the cover.
        holder.eventType.setText(R.string.bj);

        // 设置事件封面
        String eventPicturePath = MotionEventTable.getEventPicturePath(result);
        Bitmap eventBitmap = CommonUtils.getBitmap(eventType, eventPicturePath);
        if (eventBitmap != null) {
            holder.imageEvent.setImageBitmap(eventBitmap);
        } else {
            holder.imageEvent.setImageResource(R.mipmap.home_background);
        }

        // 有录像
        final boolean hasRecord = MotionEventTable.getEventStopTime(result) != 0;

        // 设置录像标志
        holder.imagePlay.setVisibility(hasRecord ? View.VISIBLE : View.GONE);

        // A new listener is attached on each bind, capturing this row's map and hasRecord, so a
        // reused holder always acts on the row it currently shows.
        holder.imageEvent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DoubleClickUtil.isFastDoubleClick(v, 500L)) {
                    return;
                }
                // Rows without a recording, or a click before setCondition, do nothing.
                if (hasRecord && (mCamera != null)) {
                    if (mCamera.isConnected()) {
                        // The result comes back through the listener, so the toasts are posted
                        // with runOnUiThread to reach the main thread.
                        mCamera.querystorageState(new IRespondListener() {
                            @Override
                            public void OnResult(String deviceId, int command, Object paramObj) {
                                if (paramObj == null) return;
                                if (paramObj instanceof SDCardStateBean) {
                                    SDCardStateBean bean = (SDCardStateBean) paramObj;
                                    // Copies the reply into the camera's own SDCardStateBean so
                                    // other code reading getSDCardState sees the fresh card state.
                                    SDCardStateBean sdStatusBean = mCamera.getSDCardState();
                                    sdStatusBean.setTotalSize(bean.getTotalSize());
                                    sdStatusBean.setFreeszie(bean.getFreeszie());
                                    sdStatusBean.setSD_STATUS_IS_INSERT(bean.getSD_STATUS_IS_INSERT());
                                    sdStatusBean.setSD_STATUS_IS_WRITABLE(bean.getSD_STATUS_IS_WRITABLE());
                                    sdStatusBean.setSD_STATUS_IS_FREE(bean.getSD_STATUS_IS_FREE());
                                    sdStatusBean.setSD_STATUS_IS_REC(bean.getSD_STATUS_IS_REC());
                                    sdStatusBean.setSD_STATUS_IS_SNAP(bean.getSD_STATUS_IS_SNAP());
                                    sdStatusBean.setSD_STATUS_IS_FORMATTING(bean.getSD_STATUS_IS_FORMATTING());
                                    if (sdStatusBean.getSD_STATUS_IS_INSERT() == 0) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        displayVideo();
                                    }
                                }
                            }

                            private void displayVideo() {
                                int start = MotionEventTable.getEventStartTime(result);
                                int stop = MotionEventTable.getEventStopTime(result);
                                // A stop time at or after the current time means the camera is
                                // still writing the file, so playback waits.
                                if (isRecordingFile(stop)) {
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mContext, R.string.waiting_ready, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    Intent it;
                                    // Events whose start and stop fall on the same day of month
                                    // use VideoPlayBackActivity; one starting at 23:59 and
                                    // stopping at 00:01 the next day goes to
                                    // AbnormalVideoPlayBackActivity.
                                    if (isNormalFile(start, stop)) {
                                        it = new Intent(mContext, VideoPlayBackActivity.class);
                                    } else {
                                        it = new Intent(mContext, AbnormalVideoPlayBackActivity.class);
                                    }
                                    it.putExtra("device_did", did);
                                    it.putExtra("path", MotionEventTable.getEventPicturePath(result));
                                    it.putExtra("START_TIME", start);
                                    it.putExtra("STOP_TIME", stop);
                                    // Passed in milliseconds: start 100 and stop 160 give 60000.
                                    it.putExtra("during", caculateVideoDuring(start, stop));
                                    mContext.startActivity(it);
                                }
                            }
                        });
                    } else {
                        // onClick runs on the main thread, so this toast needs no runOnUiThread.
                        Toast.makeText(mContext, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        if (isEditable) {
            // The tag is set before setChecked because a reused checkbox still has the listener
            // from its earlier bind; setChecked may fire it, and it then writes this row's own
            // flag back instead of overwriting the old row's flag.
            holder.checkBox.setTag(position);
            holder.checkBox.setVisibility(View.VISIBLE);
            // Needs listSelect to hold at least position+1 entries, which refreshDataSet keeps
            // true for every row below count.
            holder.checkBox.setChecked(listSelect.get(position));

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int position = (int) buttonView.getTag();
                    Log.i("event", "position "+position+" sel:"+isChecked);
                    listSelect.set(position, isChecked);
                }
            });
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return count;
    }

    /**
     * 设置显示的相机
     * @param camera 相机
     */
    public void setCondition(ICamera camera) {
        // camera must not be null; its ID becomes the key for every MotionEventTable lookup.
        this.did = camera.getID();
        mCamera = camera;
        refreshDataSet();
    }

    /**
     * 刷新数据
     */
    public void refreshDataSet() {
        // notifyDataSetChanged only schedules a rebind, so the flags grown below are in place
        // before any row is bound again.
        count = MotionEventTable.count(mContext, did);
        super.notifyDataSetChanged();
        if (listSelect == null) {
            listSelect = new ArrayList<>();
        }

        // listSelect grows here and is emptied only after a delete, so it may hold more entries
        // than count. New false entries go at the front. Existing flags stay with their rows only
        // if new events appear at the start of the table order.
        int flagCount = listSelect.size();
        // With 3 flags and count 5, two false entries go in at index 0 and the old flags move to
        // indexes 2 to 4.
        if (listSelect.size() < count) {
            for (int i = 0; i < count - flagCount; i++) {
                listSelect.add(0, false);
            }
        }
    }

    /**
     * 设置是否可选择,初始化选择框时初始化未选中状态
     *
     * @param enable true 显示，false否则不显示
     */
    public void setEditable(boolean enable) {
        isEditable = enable;
        // Runs first so listSelect exists and has at least count entries before the loop clears
        // them.
        refreshDataSet();
        for (int i = 0; i < count; i++) {
            listSelect.set(i, false);
        }
    }

    /**
     * 反向选择
     */
    public void reverse() {
        // Flags are flipped before refreshDataSet so the rebind shows the new check states.
        for (int i = 0; i < count; i++) {
            boolean select = listSelect.get(i);
            listSelect.set(i, !select);
        }
        refreshDataSet();
    }

    /**
     * 全部选择
     */
    public void selectAll() {
        for (int i = 0; i < count; i++) {
            listSelect.set(i, true);
        }
        refreshDataSet();
    }

    /**
     * 某一项是否被选择
     *
     * @param position 序号
     * @return true 该项被选择
     */
    public boolean isSelect(int position) {
        // Needs refreshDataSet to have run at least once, since listSelect is null before that.
        return listSelect.get(position);
    }

    /**
     * 删除选中的移动侦测事件及其视频录像
     */
    public void deleteSelect() {
        // Reads each selected event map from the table now, by position, so the task works on a
        // fixed list even if the table changes during deletion.
        List listDeleteFiles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (listSelect.get(i)) {
                listDeleteFiles.add(MotionEventTable.getAt(mContext, did, i));
            }
        }
        new DeleteFilesAsyncTask().execute(new List[]{listDeleteFiles});
    }

    /**
     * 时间戳转换T_NET_TIME
     *
     * @param time 时间戳，单位：ms
     * @return T_NET_TIME
     */
    private T_NET_TIME transferTime(Long time) {
        // Converts in the device's default time zone; Calendar months start at 0, hence the +1 for
        // dwMonth.
        T_NET_TIME tnetTime = new T_NET_TIME();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        tnetTime.dwYear = calendar.get(Calendar.YEAR);
        tnetTime.dwMonth = calendar.get(Calendar.MONTH) + 1;
        tnetTime.dwDay = calendar.get(Calendar.DAY_OF_MONTH);
        tnetTime.dwHour = calendar.get(Calendar.HOUR_OF_DAY);
        tnetTime.dwMinute = calendar.get(Calendar.MINUTE);
        tnetTime.dwSecond = calendar.get(Calendar.SECOND);
        return tnetTime;
    }

    /**
     * 判断是否是正在录像的文件
     *
     * @param stoptime 停止录像的时间戳，单位：秒
     * @return true 正在录像文件，反之不是正在录像文件
     */
    private boolean isRecordingFile(int stoptime) {
        Calendar calendar = Calendar.getInstance();
        // True when the stop time is at or after the current time; stoptime is widened with 1000L
        // before comparing with milliseconds.
        return (calendar.getTimeInMillis() - stoptime * 1000L) <= 0;
    }

    /**
     * 判断是否是正常文件
     *
     * @param starttime 开始录像的时间戳，单位：秒
     * @param stoptime  停止录像的时间戳，单位：秒
     * @return true 正常文件，false 录像异常文件
     */
    private boolean isNormalFile(int starttime, int stoptime) {
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTimeInMillis(starttime * 1000L);
        Calendar calendarStop = Calendar.getInstance();
        calendarStop.setTimeInMillis(stoptime * 1000L);

        // Only the day-of-month field is compared; month and year are not checked.
        return calendarStart.get(Calendar.DAY_OF_MONTH) == calendarStop.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 计算视频时长
     *
     * @param start 开始时间戳
     * @param stop  停止时间戳
     * @return 视频时长，单位 ms
     */
    private long caculateVideoDuring(int start, int stop) {
        long during = 0;
        // A start or stop of 0 yields 0; otherwise the result is negative when stop is before
        // start.
        if (start == 0 || stop == 0) {
            return 0;
        }
        during = (stop - start) * 1000L;
        return during;
    }

    /**
     * Holds the child views of one row, looked up once when the holder is created.
     */
    class EventListHolder extends RecyclerView.ViewHolder {

        TextView eventTime, eventType;
        ImageView imageEvent, imagePlay;
        CheckBox checkBox;

        public EventListHolder(View itemView) {
            super(itemView);
            eventTime = (TextView) itemView.findViewById(R.id.event_time);
            eventType = (TextView) itemView.findViewById(R.id.event_type_text);
            imageEvent = (ImageView) itemView.findViewById(R.id.image_event);
            imagePlay = (ImageView) itemView.findViewById(R.id.image_record_available_play);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox_event);
        }
    }

    /**
     * 删除移动侦测事件及其录像文件
     */
    class DeleteFilesAsyncTask extends AsyncTask<List<Map<String, String>>, String, Void> {

        /**
         * Created in onPreExecute and used by every later step of the task, so it must not be null
         * after the task starts.
         */
        private ProgressDialog deleteProgressDialog;

        private int totalFileNumber;

        private int successFileNumber;

        private int failedFileNumber;

        /**
         * Flattened copy of the lists passed to execute; its size is the denominator for progress.
         */
        private List<Map<String, String>> filePathList;

        @Override
        protected void onPreExecute() {
            filePathList = new ArrayList<>();
            // Closes a dialog that is still showing before replacing it with a new one.
            if (deleteProgressDialog != null && deleteProgressDialog.isVisible()) {
                deleteProgressDialog.dismiss();
                deleteProgressDialog = null;
            }
            deleteProgressDialog = new ProgressDialog();
            // The dialog cannot be dismissed by the user, so it stays until the Handler in
            // onPostExecute closes it.
            deleteProgressDialog.setCancelable(false);
            Bundle bundle = new Bundle();
            bundle.putString("dialog_title", "正在删除");
            bundle.putInt("dialog_progress", 0);
            deleteProgressDialog.setArguments(bundle);
            deleteProgressDialog.show(mContext.getFragmentManager(), "Delete");

        }

        @Override
        protected Void doInBackground(List<Map<String, String>>... lists) {

            // Merges every list passed to execute; deleteSelect passes exactly one.
            int len = lists.length;

            for (int i = 0; i < len; i++) {
                for (Map<String, String> map : lists[i]) {
                    filePathList.add(map);
                }
            }
            totalFileNumber = filePathList.size();
            failedFileNumber = 0;
            successFileNumber = 0;

            for (final Map<String, String> event : filePathList) {
                if (isCancelled()) {
                    break;
                }
                T_NET_TIME timeStart = transferTime(MotionEventTable.getEventStartTime(event) * 1000L);
                T_NET_TIME timeStop = transferTime(MotionEventTable.getEventStopTime(event) * 1000L);
                // An event with stop time 0 has no recording, so only its table row is removed; it
                // counts as a success at once.
                if (MotionEventTable.getEventStopTime(event) == 0) { // 没有录像文件
                    MotionEventTable.delete(mContext, did, MotionEventTable.getEventStartTime(event), MotionEventTable.getEventStopTime(event));
                    successFileNumber++;
                    publishProgress(String.valueOf(0));
                } else { // 有录像文件
                    // The camera reply arrives in the listener: result 0 removes the local cover
                    // picture and the table row and counts a success, any other value counts a
                    // failure; progress is published either way.
                    mCamera.deleteSDEvent(mCamera.getID(), timeStart, timeStop, new IRespondListener() {
                        @Override
                        public void OnResult(String did, int command, Object paramObj) {
                            int result = (int)paramObj;
                            if (result == 0) {
                                successFileNumber++;
                                String path = MotionEventTable.getEventPicturePath(event);
                                if (path != null) {
                                    File file = new File(path);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                                MotionEventTable.delete(mContext, did, MotionEventTable.getEventStartTime(event), MotionEventTable.getEventStopTime(event));
                            } else {
                                failedFileNumber++;
                            }
                            publishProgress(String.valueOf(result));
                        }
                    });
                }
                // Spaces the requests 300 ms apart, so 10 events keep this loop running for at
                // least 3 s.
                SystemClock.sleep(300);
            }

            // The loop does not wait for camera replies, so any that are still pending update the
            // counts whenever their listener runs.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Counts finished events, not elapsed time: 2 of 8 done gives 25. An empty selection
            // never publishes, so totalFileNumber is never zero here.
            int progress = (int) (((successFileNumber + failedFileNumber) * 100.0f) / totalFileNumber);
            deleteProgressDialog.setCurrentProgress(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            StringBuilder stringBuilder = new StringBuilder();
            // The title always starts with the completion text; the failure count and its label
            // are added only when at least one camera delete failed.
            stringBuilder.append(mContext.getResources().getString(R.string.deletion_completed));
            if (failedFileNumber != 0) {
                stringBuilder.append(failedFileNumber).append(" ").append(mContext.getResources().getString(R.string.result_failed));
            }
            deleteProgressDialog.setProgressTitle(stringBuilder.toString());

            // The result stays visible for 3 s before the dialog closes and the list reloads with
            // no row selected (old flags would sit on the rows that moved up).
            // dismissAllowingStateLoss avoids an exception if the activity state was already saved.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleteProgressDialog.dismissAllowingStateLoss();
                    listSelect.clear();
                    refreshDataSet();
                }
            }, 3000);
        }

        @Override
        protected void onCancelled() {
            // Reloads the count after a cancel, but keeps the existing flags, unlike the
            // post-execute path.
            super.onCancelled();
            refreshDataSet();
        }

    }

}
