/*
 * Lists one camera's stored motion events in a RecyclerView, reading each row from
 * MotionEventTable by position when it is bound rather than keeping a copy of the data.
 * setCondition supplies the device ID and camera that binding, playback and deletion all use, then
 * calls refreshDataSet, which caches the row count and resizes the per-row selection flags to
 * match it. In edit mode each row shows a check box backed by listSelect, and deleteSelect hands
 * the checked rows to DeleteFilesAsyncTask. Tapping a row that has a recording checks the SD card,
 * then opens a local player for a downloaded file or a remote playback screen.
 */
package com.obrerix.hicamera.playback_1;

import android.app.Activity;
import android.content.Intent;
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

import com.bumptech.glide.Glide;
import com.fendavex.bean.SDCardStateBean;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.MotionEventTable;
import com.fendavex.listener.IRespondListener;
import com.fendavex.protocol.command.T_NET_TIME;
import com.fendavex.utils.CommonUtils;
import com.obrerix.hicamera.R;
import com.obrerix.hicamera.activity.VideoPlayActivity;
import com.obrerix.hicamera.utils.DoubleClickUtil;
import com.obrerix.hicamera.view.ProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MotionEventAdapter_1 extends RecyclerView.Adapter<MotionEventAdapter_1.EventListHolder> {
    /**
     * Stays null until setCondition runs.
     */
    private String did = null;
    private Activity mContext;
    /**
     * Row count cached by refreshDataSet and returned by getItemCount, so the list only changes
     * size after a refresh.
     */
    private int count = 0;
    /**
     * One flag per adapter position, created on the first refreshDataSet and kept at count entries
     * by it.
     */
    private List<Boolean> listSelect;
    private boolean isEditable=false;
    private ICamera mCamera;

    public MotionEventAdapter_1(Activity context) {
        mContext = context;
    }

    @NonNull
    @Override
    public EventListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event1, parent, false);
        EventListHolder holder = new EventListHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull EventListHolder holder, int position) {
        // The row is read from the table again on every bind, so the text and image follow the
        // table's current contents at this position.
        final Map<String, String> result = MotionEventTable.getAt(mContext, did, position);
        // a row past the table's end (events deleted since the last refreshDataSet) waits for the next refresh
        if (result == null) {
            return;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            String sta = simpleDateFormat.format(new Date(MotionEventTable.getEventStartTime(result) * 1000l));//数据库存的是秒
            holder.eventTime.setText(sta);
        } catch (Exception e) {
            e.printStackTrace();
            holder.eventTime.setText("");
        }
        // 设备固定是移动侦测的事件
        holder.eventType.setText(R.string.bj);

        // 设置图片
        final int event_start_time = MotionEventTable.getEventStartTime(result);
        // The thumbnail comes from the downloaded mp4 when it exists; otherwise the placeholder is
        // set explicitly so a recycled view does not show another row's image.
        if (isDownloadedVideo(event_start_time)) {
            Glide.with(mContext).load(new File(getDownloadedMessageFileName(event_start_time))).placeholder(R.mipmap.home_background).into(holder.imageEvent);
        } else {
            holder.imageEvent.setImageResource(R.mipmap.home_background);
        }

        // 设置播放按键是否显示
        final boolean hasRecord = MotionEventTable.getEventStopTime(result) != 0;

        // A stop time of zero means there is no recording: the play icon is hidden, taps do
        // nothing, and deletion only removes the table row.
        holder.imagePlay.setVisibility(hasRecord ? View.VISIBLE : View.GONE);
        holder.imageEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap within 500 ms is ignored, which avoids running the card query and
                // opening the player twice.
                if (DoubleClickUtil.isFastDoubleClick(v,500)) //点太快不处理
                    return;
                if (hasRecord) {
                    if (mCamera != null) {
                        if (mCamera.isConnected()) {
                            // The reply's fields are copied into the camera's own SDCardStateBean,
                            // so later reads of getSDCardState see the refreshed state; replies of
                            // any other type are ignored.
                            mCamera.querystorageState(new IRespondListener() {
                                @Override
                                public void OnResult(String did, int nType, Object object) {
                                    // 获取SD卡状态
                                    if(!(object instanceof SDCardStateBean)){
                                        return;
                                    }
                                    SDCardStateBean stateBean = (SDCardStateBean) object;
                                    SDCardStateBean mSdState = mCamera.getSDCardState();
                                    mSdState.setTotalSize(stateBean.getTotalSize());
                                    mSdState.setFreeszie(stateBean.getFreeszie());
                                    mSdState.setSD_STATUS_IS_INSERT(stateBean.getSD_STATUS_IS_INSERT());
                                    mSdState.setSD_STATUS_IS_WRITABLE(stateBean.getSD_STATUS_IS_WRITABLE());
                                    mSdState.setSD_STATUS_IS_FREE(stateBean.getSD_STATUS_IS_FREE());
                                    mSdState.setSD_STATUS_IS_REC(stateBean.getSD_STATUS_IS_REC());
                                    mSdState.setSD_STATUS_IS_SNAP(stateBean.getSD_STATUS_IS_SNAP());
                                    mSdState.setSD_STATUS_IS_FORMATTING(stateBean.getSD_STATUS_IS_FORMATTING());

                                    // An insert flag of 0 means there is no card, so nothing is
                                    // played. The toast goes through runOnUiThread, so it is shown
                                    // on the UI thread whichever thread delivers the reply.
                                    if (mSdState.getSD_STATUS_IS_INSERT() == 0) {
                                        // 没有SD卡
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
                            });
                        } else {
                            // When the camera is disconnected only this toast appears; with no
                            // camera set, the tap does nothing.
                            Toast.makeText(mContext, R.string.device_off_line, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }


            // Both targets receive the device ID, the picture path and the times; only the local
            // player also gets the path of the downloaded file.
            private void displayVideo() {
                int event_start_time = MotionEventTable.getEventStartTime(result);

                Intent intent;
                if (isDownloadedVideo(event_start_time)) {
                    intent = new Intent(mContext, VideoPlayActivity.class);
                    intent.putExtra("filePath", getDownloadedMessageFileName(event_start_time));
                } else {
                    intent = new Intent(mContext, VideoPlayBackActivity_1.class);
                }
                intent.putExtra("device_did",did);
                intent.putExtra("path", MotionEventTable.getEventPicturePath(result));
                intent.putExtra("START_TIME", event_start_time);
                // The stop time is always start plus 6 seconds, whatever the table holds: a start
                // of 1000 sends 1006 here, and the duration becomes (1006 - 1000) * 1000 = 6000
                // ms.
                intent.putExtra("STOP_TIME", event_start_time + 6);
                intent.putExtra("during", caculateVideoDuring(event_start_time, event_start_time + 6));
                Log.d("VideoPlayTest", "start activity");
                mContext.startActivity(intent);
            }
        });

        if (isEditable){
            // The tag is set before setChecked. If the listener from an earlier binding fires
            // during setChecked, it reads this new position and writes back the value just loaded.
            holder.checkBox.setTag(position);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(listSelect.get(position));
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    int sposition = (Integer)compoundButton.getTag();
                    Log.i("event","position "+sposition+" sel:"+b);
                    listSelect.set(sposition, b);
                }
            });
        }else {
            // Outside edit mode the box is only hidden; its old listener stays attached.
            holder.checkBox.setVisibility(View.GONE);
        }

    }


    @Override
    public int getItemCount() {
        return count;
    }

    /**
     * Looks up the row's views once so that binding does not search the layout again.
     */
    class EventListHolder extends RecyclerView.ViewHolder {
        TextView eventTime;
        TextView eventType;
        ImageView imagePlay;
        ImageView imageEvent;
        CheckBox checkBox;

        public EventListHolder(View v) {
            super(v);
            eventTime = (TextView) v.findViewById(R.id.event_time);
            eventType = (TextView) v.findViewById(R.id.event_type_text);
            imageEvent = (ImageView) v.findViewById(R.id.image_event);
            imagePlay = (ImageView) v.findViewById(R.id.image_record_available_play);
            checkBox = (CheckBox) v.findViewById(R.id.checkbox_event);
        }
    }

    /**
     * Must be called before deletion or playback, since those use mCamera without a null check.
     */
    public void setCondition(ICamera camera){
        did = camera.getID();
        mCamera = camera;
        refreshDataSet();
    }

    public void refreshDataSet(){
        count = MotionEventTable.count(mContext, did);
        // notifyDataSetChanged only asks for a new layout, so the resize below finishes before
        // rows are bound again on the UI thread.
        super.notifyDataSetChanged();

        if (listSelect == null){
            listSelect = new ArrayList<>();
        }

        int size = listSelect.size();
        // The selection list follows the count: missing entries are inserted as false at the
        // front, which moves existing flags down by that many. With 3 flags and a count of 5, two
        // falses go in and the old flags end up at 2 to 4. Flags past a smaller count (rows
        // deleted) are dropped. Afterwards the list has count entries.
        if (listSelect.size() < count){
            for (int i=0; i<count - size; i++){
                listSelect.add(0, false);
            }
        } else {
            // When the count equals the size this clears an empty range and nothing changes.
            listSelect.subList(count, size).clear();
        }


    }

    public void setEditable(boolean b){
        // The refresh runs first so the list has count entries before they are cleared.
        isEditable = b;
        refreshDataSet();
        for (int i=0; i<count;i++){
            // Entering or leaving edit mode both start with no rows selected.
            listSelect.set(i, false);
        }

    }
    /**
     * Flips each of the count flags, then refreshes so the bound check boxes redraw with the new
     * states.
     */
    public void reverse(){
        for (int i=0; i<count;i++){
            boolean sel = listSelect.get(i);
            listSelect.set(i, !sel);
        }
        refreshDataSet();
    }
    public void selectAll(){
        for (int i=0; i<count;i++){
            // Refreshing afterwards redraws every visible check box as checked.
            listSelect.set(i, true);
        }
        refreshDataSet();
    }
    public boolean isSelect(int position){
        // The position must be below the count from the last refresh.
        return listSelect.get(position);
    }

    /**
     * A flag's index is the table position at the last refresh, so each checked row is read back
     * by that same position before the background deletion starts.
     */
    public void deleteSelect(){
        List<Map<String,String>> list = new ArrayList<>();
        for (int i=0; i<count; i++){
            if (listSelect.get(i)){
                Map<String, String> map = MotionEventTable.getAt(mContext, did, i);
                list.add(map);
            }
        }
        new DeleteFilesAsyncTask().execute(list);

    }
    /**
     * Turns a millisecond time into the device time structure in the phone's default time zone.
     * Calendar months start at 0, so March comes back as 2 and dwMonth gets 3.
     */
    private T_NET_TIME transferTime(Long timeMillis) {
        T_NET_TIME time = new T_NET_TIME();
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(timeMillis);
        time.dwYear = startCalendar.get(Calendar.YEAR);
        time.dwMonth = startCalendar.get(Calendar.MONTH) + 1;
        time.dwDay = startCalendar.get(Calendar.DAY_OF_MONTH);
        time.dwHour = startCalendar.get(Calendar.HOUR_OF_DAY);
        time.dwMinute = startCalendar.get(Calendar.MINUTE);
        time.dwSecond = startCalendar.get(Calendar.SECOND);
        return time;
    }

    /**
     * Deletes the given events one after another off the UI thread and reports the share completed
     * in a progress dialog. The counters are updated as replies arrive and read by the progress
     * and result steps.
     */
    class DeleteFilesAsyncTask extends AsyncTask<List<Map<String, String>>, String, Void>{

        private ProgressDialog deleteProgressDialog;
        private int totalFileNumber;
        private int failedFileNumber;
        private int successFileNumber;
        private List<Map<String, String>> filePathList;

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            // Created on the UI thread before doInBackground fills it.
            filePathList = new ArrayList<>();
            if (null != deleteProgressDialog && deleteProgressDialog.isVisible()) {
                deleteProgressDialog.dismiss();
                deleteProgressDialog = null;
            }
            deleteProgressDialog = new ProgressDialog();
            // Not cancelable, so the user cannot close the dialog while deletions are running.
            deleteProgressDialog.setCancelable(false);
            Bundle args = new Bundle();
            args.putString("dialog_title", "正在删除");
            args.putInt("dialog_progress", 0);
            deleteProgressDialog.setArguments(args);
            deleteProgressDialog.show(mContext.getFragmentManager(), "Delete");
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(List<Map<String, String>> ... lists) {
            // Loop through the list
            for(List<Map<String, String>> mapList : lists){
                // The varargs lists are flattened into one list; deleteSelect always passes a
                // single list.
                for(Map<String, String> map : mapList){
                    filePathList.add(map);
                }
            }

            // Used as the divisor for progress. publishProgress is only called from inside the
            // loop, so the total is at least 1 whenever it is used.
            totalFileNumber =  filePathList.size();
            failedFileNumber = 0;
            successFileNumber = 0;
            // Do actual file deletion
            for (final Map<String, String> event : filePathList) {
                // Cancellation is checked once per event, so a request already sent is not
                // stopped.
                if (this.isCancelled()) {
                    break;
                }
                T_NET_TIME startTime, stopTime;
                // Table times are in seconds and are multiplied by 1000 to get the milliseconds
                // that transferTime expects.
                startTime = transferTime(MotionEventTable.getEventStartTime(event) * 1000L);
                stopTime = transferTime(MotionEventTable.getEventStopTime(event) * 1000L);
                // 直接删除
                if (MotionEventTable.getEventStopTime(event) == 0) {
                    // The event was never recorded to the card, so only the table row is removed
                    // and it counts as a success straight away.
                    MotionEventTable.delete(mContext, did, MotionEventTable.getEventStartTime(event), MotionEventTable.getEventStopTime(event));
                    successFileNumber ++;
                    publishProgress(String.valueOf(0));
                } else {
                    // The card deletion's result comes through the listener; success and failure
                    // are counted there, not in this loop.
                    mCamera.deleteSDEvent(mCamera.getID(), startTime, stopTime, new IRespondListener() {
                        @Override
                        public void OnResult(String did, int nType, Object object) {
                            int resultCode = (Integer) object;
                            // A result code of 0 means the card deleted the event. The stored
                            // picture file is removed first, then the table row; any other code
                            // counts as a failure and keeps the row.
                            if (resultCode == 0) {
                                successFileNumber ++;
                                String delFilePath = MotionEventTable.getEventPicturePath(event);
                                if (delFilePath != null) {
                                    File toDelFile = new File(delFilePath);
                                    if (toDelFile.exists()) {
                                        toDelFile.delete();
                                    }
                                }
                                MotionEventTable.delete(mContext, did, MotionEventTable.getEventStartTime(event), MotionEventTable.getEventStopTime(event));
                            }
                            else {
                                failedFileNumber ++;
                            }
                            // Progress is published on success and on failure, so the bar advances
                            // for every reply.
                            publishProgress(String.valueOf(resultCode));
                        }
                    });
                }
                // Each event takes at least 300 ms here, so ten events take at least 3 seconds.
                SystemClock.sleep(300);
            }
            return null;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onProgressUpdate(Progress[])
         */
        @Override
        protected void onProgressUpdate(String... results) {
            // Completed share as a whole percentage: 3 events done out of 8 gives 300 / 8 = 37.5,
            // which is cut to 37.
            int progress = (int) ((successFileNumber + failedFileNumber) * 100F / totalFileNumber);
            deleteProgressDialog.setCurrentProgress(progress);
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            // Display total result info.
            StringBuilder dialogTitle = new StringBuilder();
            dialogTitle.append(mContext.getResources().getString(R.string.deletion_completed));
            if (failedFileNumber != 0) {
                // With 2 failures, the title is the completion text followed by "2 " and the
                // failure text.
                dialogTitle.append(failedFileNumber).append(" ").append(mContext.getResources().getString(R.string.result_failed));
            }
            deleteProgressDialog.setProgressTitle(dialogTitle.toString());
            // Dismiss dialog after delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleteProgressDialog.dismissAllowingStateLoss();
                    refreshDataSet();
                }
            }, 3000L);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Rows deleted before the cancel disappear from the list.
            refreshDataSet();
        }


    }

    /****************************************
     *                                      *
     * 文件路径获取和处理
     *                                      *
    *****************************************/

    /**
     * 用来判断本地是否已有该视频文件，如果有直接从本地播放
     *
     * @param startTime 视频开始的时间
     * @return true 表示存在
     */
    private boolean isDownloadedVideo(int startTime) {
        File video = new File(getDownloadedMessageFileName(startTime));
        // A directory with the same name does not count as a download.
        return video.exists() && video.isFile();
    }

    /**
     * 用来获取目前文件的存储路径
     *
     * @param startTime 视频开始时间
     * @return the name of the saved message file
     */
    private String getDownloadedMessageFileName(int startTime) {
        // Names the file from the start time in the phone's local time as 14 digits, giving
        // savePath/Message/<camera ID>/<digits>.mp4; it uses mCamera's ID, which setCondition also
        // copies into did.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        date.setTime(startTime * 1000L);
        String timeString = simpleDateFormat.format(date);
        return CommonUtils.getSavePath(mContext) + "/Message/" + mCamera.getID() + "/" + timeString + ".mp4";
    }


    /**
     * @param start video start time
     * @param stop  video stop time
     * @return video during (ms)
     */
    private long caculateVideoDuring(int start, int stop) {
        // Returns 0 when either time is 0; otherwise it returns the difference in milliseconds, so
        // 1000 and 1006 give 6000.
        return start == 0 || stop == 0 ? 0 : (stop - start) * 1000L;
    }


}
