/*
 * Keeps at most one downloader per camera ID in a static map and drives it through the camera's
 * asynchronous query calls, writing the results into the local event tables. add and loadMore
 * fetch the event list in windows of up to 30 entries, working downward from an end index: add
 * starts from the camera's total, and loadMore starts from the position saved for the current
 * file. downloadEventPicture collects the events that lack a picture and fetches them one at a
 * time. Requests go out only when the camera is connected or in direct mode, and while video is
 * streaming they are retried on the Handler after 2 seconds. Replies arrive through the
 * IRespondListener fields, which cancel their 5-second timeout and post the next step.
 */
package com.obrerix.hicamera.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendavex.bean.EventBean;
import com.fendavex.bean.EventInfoBean;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.dbutils.EventDownloadedIndexTable;
import com.fendavex.dbutils.EventIndexTable;
import com.fendavex.dbutils.EventTable;
import com.fendavex.listener.IRespondListener;
import com.obrerix.hicamera.camera.CameraApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventDownloadUtil {

    private static final int NUMBER_PER_REQUEST = 30;    // 每次请求SDK的数据量
    private static final int NUMBER_PER_ITERATOR = 90;   // 每轮最多下载的事件数量


    public interface IEventDownloadListener {
        void onQueryFinish(String cameraId, int result);
        void onOnePictureDownload(String cameraId, int index, String path);
        void onEventListDownloading(String cameraId);
        void onEventListDownload(String cameraId, int count);
    }

    /**
     * One instance per camera ID. The entry points replace an entry only after its instance has
     * gone at least 5 seconds without sending a request.
     */
    private static Map<String, EventDownloadUtil> utils = new HashMap<String, EventDownloadUtil>();
    /**
     * Shared listener copied into every instance by setQueryListener and by each entry point.
     * While it is null, an existing idle instance is left in place instead of being replaced.
     */
    private static IEventDownloadListener queryListener = null;
    /**
     * Bound to the Looper of the thread that builds the instance, so every retry, timeout and
     * follow-up step runs on that thread, and removeCallbacksAndMessages can cancel all of them at
     * once.
     */
    private Handler mHandler = new Handler();
    private Context mContext;
    /**
     * Reply of the latest info query. Its file ID tags the rows that onEventList and onEvent
     * write.
     */
    private EventInfoBean eventInfoBean;
    private int fileID;
    private IEventDownloadListener mListener;
    private ICamera mCamera;
    /**
     * Time the last request was sent. It is 0 until the first request, so a new instance reads as
     * long idle.
     */
    private long mLastActive = 0;
    private int timeoutCount = 0;
    /**
     * Event indexes still needing a picture. The head is the one currently requested.
     */
    private List<Integer> missPictureList = new ArrayList<Integer>();
    private boolean continueDownloadEventList = true;
    /**
     * True starts the list from the camera's total. False resumes from the index saved per file
     * ID.
     */
    private boolean getEventListFromTop = true;
    /**
     * Upper end of the list window most recently requested.
     */
    private int endEventListIndex;
    /**
     * Type-1 events counted in the current round, compared against NUMBER_PER_ITERATOR.
     */
    private int downloadedEventCount;

    /**
     * Starts a list download from the newest events. If this camera already has a downloader that
     * sent a request less than 5 seconds ago, or no query listener is set, the call only refreshes
     * that downloader's listener. Otherwise the old one is stopped and replaced. Example: a
     * request 3 s ago means the call is ignored; one 6 s ago means the downloader is replaced.
     */
    public static void add(Context context,ICamera camera){
        String id = camera.getID();
        if(utils.containsKey(id)) {
            EventDownloadUtil util = utils.get(id);
            util.setListener(queryListener);

            if(util.getIdleSecond() < 5) return;
            if(queryListener == null) return;

            util.stop(true);
        }

        EventDownloadUtil util = new EventDownloadUtil(context,camera);
        utils.put(id, util);
        util.setListener(queryListener);
        util.start();
    }

    /**
     * Uses the same replacement rule as add. It builds the missing-picture list from rows start
     * through end of indexList, then asks for the event file info before fetching any picture.
     */
    public static void downloadEventPicture(Context context,ICamera camera,List<Integer> indexList,int start,int end) {
        String id = camera.getID();
        if (utils.containsKey(id)) {
            EventDownloadUtil util = utils.get(id);
            util.setListener(queryListener);

            if (util.getIdleSecond() < 5) return;
            if (queryListener == null) return;

            util.stop(true);
        }

        EventDownloadUtil util = new EventDownloadUtil(context, camera);
        utils.put(id, util);
        util.setListener(queryListener);
        util.getNoPictureEventIndexList(indexList, start, end);
        util.startQueryEventPicture();
    }

    /**
     * Uses the same replacement rule as add, and fetches older windows starting from the index
     * that the last list reply saved for the current file.
     */
    public static void loadMore(Activity context, ICamera camera) {
        String id = camera.getID();
        if(utils.containsKey(id)) {
            EventDownloadUtil util = utils.get(id);
            util.setListener(queryListener);

            if(util.getIdleSecond() < 5) return;
            if(queryListener == null) return;

            util.stop(true);
        }

        EventDownloadUtil util = new EventDownloadUtil(context,camera);
        utils.put(id, util);
        util.setListener(queryListener);
        util.startQureryEventList();
    }

    private EventDownloadUtil(Context context,final ICamera camera){
        this.mContext = context;
        this.mCamera = camera;
    }

    /**
     * Waits 200 ms before the first info query.
     */
    private void start(){
        mHandler.postDelayed(runnable_queryEventInfo,200);
    }

    private void startQueryEventPicture() {
        continueDownloadEventList = true;
        queryEventFileInfo();
    }

    private void queryEventFileInfo() {
        mHandler.postDelayed(runnable_getEventFileInfo, 200);
    }

    /**
     * Resets the round counter and switches to the saved position, so onEventInfo resumes instead
     * of starting from the total.
     */
    private void startQureryEventList() {
        continueDownloadEventList = true;
        downloadedEventCount = 0;
        getEventListFromTop = false;
        start();
    }

    /**
     * Scans rows start..end inclusive. The first missing row ends the scan, so later rows are
     * never examined.
     */
    private void getNoPictureEventIndexList(List<Integer> indexList, int start, int end) {
        missPictureList.clear();
        for (int i=start;i <= end;i++) {
            Map<String, String> e = EventTable.getAt(mContext, mCamera.getID(), indexList, i);
            if (e == null)
                return;
            if (EventTable.getHavePicture(e) == 0)
                missPictureList.add(EventTable.getEventIndex(e));
        }
    }

    public static void stopDownloadEventPicture(ICamera camera) {
        String id = camera.getID();
        if(utils.containsKey(id)) {
            utils.get(id).stop(true);
        }
    }

    /**
     * Each instance is stopped without removing itself, because removing would change the map
     * while it is being iterated. The map is cleared afterwards.
     */
    public static void stopAll() {
        for(EventDownloadUtil util : utils.values()){
            util.stop(false);
        }
        utils.clear();
    }

    /**
     * Also updates every live instance, so running downloads report to the new listener.
     */
    public static void setQueryListener(IEventDownloadListener l){
        queryListener = l;
        for(EventDownloadUtil util : utils.values()){
            util.setListener(queryListener);
        }
    }

    private void setListener(IEventDownloadListener l){
        mListener = l;
    }

    /**
     * Rechecks every 2 seconds. After 4 idle seconds it stops, and it frees the map entry only
     * when timeoutCount had already reached 3.
     */
    private Runnable runnable_checkTimeout = new Runnable() {
        @Override
        public void run() {
            if(getIdleSecond() >= 4){
                if(timeoutCount++ >= 3) {
                    stop(true);
                } else {
                    stop(false);
                }
            } else {
                mHandler.postDelayed(runnable_checkTimeout, 2000);
            }
        }
    };

    /**
     * Every pending step, retry and timeout of this instance is removed here, so none of them
     * stops a newer instance for the camera later. Resetting continueDownloadEventList makes a
     * list reply that arrives later report finish without requesting another window, and a
     * picture or info reply that arrives later does nothing more.
     */
    private void stop(boolean removeFromUtils){
        Log.d("EventTest", "stop: ");
        mHandler.removeCallbacksAndMessages(null);

        if(removeFromUtils){
            utils.remove(mCamera.getID());
        }

        // Finish is reported with result 0 no matter what ended the run.
        if (mListener != null) {
            mListener.onQueryFinish(mCamera.getID(), 0);
        }

        continueDownloadEventList = false;
        downloadedEventCount = 0;
        getEventListFromTop= true;

        DBHelper.getInstance(mContext).close();
    }

    /**
     * Whole seconds since the last request, truncated; for example, 4,900 ms gives 4.
     */
    private int getIdleSecond(){
        return (int)((System.currentTimeMillis() - mLastActive )/1000);
    }

    private Runnable runnable_getEventFileInfo = new Runnable() {
        @Override
        public void run() {
            getEventFileInfo();
        }
    };

    private Runnable runnable_queryEventInfo = new Runnable() {
        @Override
        public void run() {
            queryEventInfo();
        }
    };

    /**
     * Retries a list request that was deferred while video was streaming.
     */
    private Runnable runnable_queryEventList = new Runnable() {
        @Override
        public void run() {
            queryEventList(endEventListIndex);
        }
    };

    /**
     * No reply within 5 seconds to an info or picture request ends the run and frees the map slot.
     */
    private Runnable runnable_queryEvent_timeout = new Runnable() {
        @Override
        public void run() {
            stop(true);
        }
    };

    /**
     * No reply within 5 seconds to a list request ends the run the same way.
     */
    private Runnable runnable_queryEventList_timeout = new Runnable() {
        @Override
        public void run() {
            stop(true);
        }
    };

    private IRespondListener onEventInfo = new IRespondListener() {
        @Override
        public void OnResult(String cameraId, int result, Object eventInfo) {
            if (!continueDownloadEventList) return; // stopped while the request was out
            mHandler.removeCallbacks(runnable_queryEventInfo);
            mHandler.removeCallbacks(runnable_queryEvent_timeout);

            // A reply shows the camera is answering, so the count used by runnable_checkTimeout
            // starts over.
            timeoutCount = 0;

            if (result < 0){
                stop(true);
                return;
            }

            eventInfoBean = (EventInfoBean) eventInfo;

            fileID = eventInfoBean.getFileID();
            // A file ID of 0 is treated as having no event file, and the run ends.
            if(fileID == 0){
                stop(true);
                return;
            }

            EventIndexTable.saveEventFileID(mContext, cameraId, fileID);

            // From the top, the first window ends at the total; for example, 250 gives 220..250.
            // When resuming, the saved index is used, or 0 when none exists, which requests only
            // 0..0.
            if (getEventListFromTop) {
                endEventListIndex = eventInfoBean.getTotal();
            } else {
                int savedIndex = EventDownloadedIndexTable.getEventIndex(mContext,cameraId,fileID);
                if(savedIndex != -1){
                    endEventListIndex = savedIndex;
                } else {
                    endEventListIndex = 0;
                }
            }
            queryEventList(endEventListIndex);
        }
    };

    private IRespondListener onEventList = new IRespondListener() {
        @Override
        public void OnResult(String cameraId, int result, Object files) {
            // This reply has no stop check first, so a reply arriving late still saves its rows
            // below before reporting.
            mHandler.removeCallbacks(runnable_queryEventList_timeout);
            // A failed list request reports a count of 0 but neither stops the instance nor
            // removes it from the map.
            if (result < 0) {
                if (mListener != null) {
                    mListener.onEventListDownload(cameraId, 0);
                }
                return;
            }

            List<EventBean> eventList = (List<EventBean>) files;
            // The first entry's index and time become the resume point that loadMore reads for
            // this file ID.
            if ((eventList != null) && (eventList.size() > 0)) {
                EventBean eventBean = eventList.get(0);
                Log.d("EventTest", "queryEventList:  " + eventBean.getIndex() );
                EventDownloadedIndexTable.save(mContext,cameraId,fileID,eventBean.getIndex(),eventBean.getEventTime());
            }
            for (int i=0;i < eventList.size();i++) {
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                Date date = new Date(eventList.get(i).getEventTime() * 1000L);
                String str = formatter.format(date);

                Log.i("EventTest", "getEventList: size ->  " + eventList.size() + "  i -> " + eventList.get(i).getIndex() + "  EventType -> " + eventList.get(i).getEventType()
                        + "  EventTime -> " + eventList.get(i).getEventTime() + "  RecordIndex -> " + eventList.get(i).getRecordIndex() + "  EventValue -> " + eventList.get(i).getEventValue()
                        + "  EventTime -> " + str);

                // Only entries of type 1 count toward the per-round limit.
                if (eventList.get(i).getEventType() == 1) {
                    downloadedEventCount++;
                }
            }

            // Saving needs the file ID from the info reply. Without one, nothing is saved and no
            // further window is requested.
            if(eventInfoBean != null){
                EventTable.Save(mContext,cameraId,eventInfoBean.getFileID(),eventList);

                if (!continueDownloadEventList) {
                    if (mListener != null) {
                        mListener.onEventListDownload(cameraId, 0);
                    }
                    return;
                }
                // The next window ends at endEventListIndex minus the batch size (for example, 100
                // - 30 = 70). The round ends once that would go below zero, the camera sent nothing
                // (the same window again would never end), or more than 90 type-1 events were
                // counted this round.
                if ((downloadedEventCount > NUMBER_PER_ITERATOR) || eventList.isEmpty() || ((endEventListIndex - eventList.size()) < 0)) {
                    if (mListener != null) {
                        mListener.onEventListDownload(cameraId, 0);
                    }
                } else{
                    if(mListener != null){
                        mListener.onEventListDownloading(cameraId);
                    }
                    queryEventList(endEventListIndex - eventList.size());
                }
            }
        }
    };

    private IRespondListener onGetEventFileInfo = new IRespondListener() {
        @Override
        public void OnResult(String cameraId, int result, Object eventInfo) {
            if (!continueDownloadEventList) return; // stopped while the request was out
            mHandler.removeCallbacks(runnable_getEventFileInfo);
            mHandler.removeCallbacks(runnable_queryEvent_timeout);

            if (result < 0) {
                stop(true);
                return;
            }

            eventInfoBean = (EventInfoBean) eventInfo;
            if(eventInfoBean.getFileID() == 0) {
                stop(true);
                return;
            }

            // Records the camera's current index and total for this file before the pictures are
            // fetched.
            EventIndexTable.updateEventCount(mContext, cameraId, eventInfoBean.getFileID(), eventInfoBean.getIndex(), eventInfoBean.getTotal());
            mLastActive = System.currentTimeMillis();
            queryEventPicture();
        }
    };

    private IRespondListener onEvent = new IRespondListener() {
        @SuppressLint("DefaultLocale")
        @Override
        public void OnResult(String cameraId, int eventIndex, Object file) {
            Log.i("EventTest", String.format("onEvent index: %d file: %s ", eventIndex, file.toString()));
            mHandler.removeCallbacks(runnable_queryEvent_timeout);

            // A negative index marks a failed picture. Nothing is written, but the listener still
            // hears of it and the head entry is dropped below, so that event is not requested
            // again in this run.
            if(eventIndex >= 0) {
                EventTable.Update(mContext, cameraId, eventInfoBean.getFileID(), eventIndex, file.toString());
            }

            if(mListener != null){
                mListener.onOnePictureDownload(cameraId,eventIndex,file.toString());
            }

            if (missPictureList.size() > 0) {
                missPictureList.remove(0);
            }

            Log.i("EventTest", "OnResult:  gotPicture index -> " + eventIndex + "  path -> " + file.toString());

            // A stopped download asks for no more pictures.
            if (continueDownloadEventList) queryEventPicture();
        }
    };

    /**
     * Unlike the list and file-info steps, a disconnected camera here is polled every 2 seconds
     * instead of being abandoned. Direct mode skips both the connection check and the video check.
     */
    private void queryEventInfo(){
        if(!mCamera.isConnected() && !CameraApplication.isDirectMode) {
            mHandler.postDelayed(runnable_queryEventInfo,2000);
            return;
        }
        if(!mCamera.isStartVideo() || CameraApplication.isDirectMode) {
            mLastActive = System.currentTimeMillis();
            mCamera.queryEventInfo(onEventInfo);
            mHandler.postDelayed(runnable_queryEvent_timeout,5000);
        } else {
            mHandler.postDelayed(runnable_queryEventInfo,2000);
        }

    }

    /**
     * Requests entries from max(0, startIndex - 30) to startIndex; for example, 100 gives 70..100
     * and 20 gives 0..20. A disconnected camera makes it return without setting a timeout.
     */
    private void queryEventList(int startIndex){
        if(!mCamera.isConnected() && !CameraApplication.isDirectMode) return;

        if(!mCamera.isStartVideo() || CameraApplication.isDirectMode) {
            mLastActive = System.currentTimeMillis();
            int index;
            if (startIndex-NUMBER_PER_REQUEST < 0) {
                index = 0;
            } else {
                index = startIndex-NUMBER_PER_REQUEST;
            }
            endEventListIndex = startIndex;
            Log.d("EventTest",  "queryEventList: " + index + "  " + startIndex);
            mCamera.queryEventList(index, startIndex, onEventList);
            mHandler.postDelayed(runnable_queryEventList_timeout,5000);
        } else {
            mHandler.postDelayed(runnable_queryEventList,2000);
        }
    }

    /**
     * Gated the same way as queryEventList. The reply goes to onGetEventFileInfo, which starts the
     * picture loop.
     */
    private void getEventFileInfo() {
        if(!mCamera.isConnected() && !CameraApplication.isDirectMode) return;
        if(!mCamera.isStartVideo() || CameraApplication.isDirectMode) {
            Log.i("EventTest", "queryEventFileInfo... ");
            mLastActive = System.currentTimeMillis();
            mCamera.queryEventInfo(onGetEventFileInfo);
            mHandler.postDelayed(runnable_queryEvent_timeout,5000);
        } else {
            mHandler.postDelayed(runnable_getEventFileInfo,2000);
        }
    }

    /**
     * Sends one picture request at a time, for the head of missPictureList. onEvent drops the head
     * and calls back here, so the list drains in order. An empty list or a lost connection ends
     * the run through stop.
     */
    private void queryEventPicture(){
        if(!mCamera.isConnected() && !CameraApplication.isDirectMode) {
            stop(true);
            return;
        }

        if (missPictureList.size() == 0) {
            Log.d("EventTest", "----0---- ");
            Log.i("EventTest", "query event finish ");
            stop(true);
            return;
        }

        if (!mCamera.isStartVideo() || CameraApplication.isDirectMode) {
            int eventIndex = missPictureList.get(0);
            Log.i("EventTest", String.format("queryEvent %d... ",eventIndex ));
            mLastActive = System.currentTimeMillis();

            // Pictures are saved under the photo path, in an event folder inside a folder named
            // after the camera ID.
            mCamera.queryEvent(Pub.getPhotoPath(mContext) + "/" + mCamera.getID() + "/event", eventIndex, onEvent);
            mHandler.postDelayed(runnable_queryEvent_timeout, 5000);
        } else {
            // Deferred while video streams. The removeCallbacksAndMessages call in stop also
            // cancels this anonymous retry.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryEventPicture();
                }
            },2000);
        }
    }

    /**
     * Sets the same field as setListener.
     */
    private void setOnEventDownloadListener(IEventDownloadListener listener) {
        mListener = listener;
    }
}
