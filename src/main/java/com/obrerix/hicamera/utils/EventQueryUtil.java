/*
 * Keeps at most one running event query per camera ID in a static map, and drives each query as a
 * chain of asynchronous camera requests scheduled on a Handler. A list query reads the device's
 * event info, compares it with the index and count stored in EventIndexTable, works out which
 * device indexes are new (allowing for the ring at MAX_INDEX), then fetches them in blocks and
 * saves each block to EventTable. A picture query instead collects stored events that lack a
 * picture, re-reads the event info, and downloads pictures one at a time from the head of that
 * list. Each request is paired with a five-second timeout that stops the instance, and a reply
 * cancels its timeout before going on; while the camera streams video outside direct mode, a step
 * is re-posted every two seconds. stop(true) ends a run, removes it from the map and reports
 * onQueryFinish to the listener.
 */
package com.obrerix.hicamera.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.fendavex.bean.EventBean;
import com.fendavex.bean.EventInfoBean;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.dbutils.EventIndexTable;
import com.fendavex.dbutils.EventTable;
import com.fendavex.listener.IRespondListener;
import com.obrerix.hicamera.bean.DownloadListIndexRange;
import com.obrerix.hicamera.camera.CameraApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventQueryUtil {

    /**
     * In every call shown here the message argument is 0; onQueryFinish comes from stop(), and
     * onOnePictureDownload carries the reply's index and path text.
     */
    public interface IEventQueryListener {
        void onEventListDownloading(String id);
        void onEventListDownload(String id,int message);
        void onOnePictureDownload(String id,int index,String path);
        void onQueryFinish(String id,int message);
    }

    /**
     * Besides bounding indexes, it splits totals into laps: total/MAX_INDEX counts how often the
     * index has wrapped, so a total of 250000 is lap 2.
     */
    private static final int MAX_INDEX = 100000;


    /**
     * Registry of live runs keyed by camera ID; add and downloadEventPicture replace an entry, and
     * stop(true) removes it.
     */
    private static Map<String,EventQueryUtil> utils = new HashMap<String, EventQueryUtil>();

    public static void add(Context context, ICamera camera) {
        String id = camera.getID();

        if(utils.containsKey(id) )
        {
            EventQueryUtil u = utils.get(id);
            u.setListener(queryListener);
            // _lastActive is refreshed whenever a request is sent, so a request sent 3 s ago gives
            // 3 and the running query is left alone.
            if(u.getIdleSecond() < 5){
                android.util.Log.i("EventTest","is query event! ");
                return;
            }
            // Without a global listener the stale run is kept and no new run starts.
            if(queryListener == null)return;
            android.util.Log.i("EventTest","query event timeout,restart! ");

            // The old run is stopped and removed before a fresh instance takes its key.
            u.stop(true);
        }

        android.util.Log.i("EventTest",String.format("start query event %s! ",camera.getID()));

        EventQueryUtil u = new EventQueryUtil(context, camera);
        utils.put(id,u);

        u.setListener(queryListener);
        u.start();

    }

    /**
     * Same reuse rule as add, but the new instance downloads pictures for stored events at table
     * positions StartIndex..EndIndex instead of fetching the event list.
     */
    public static void downloadEventPicture(Context context, ICamera camera, List<Integer> scheduleEventIds,int StartIndex,int EndIndex){
        String id = camera.getID();
        if(utils.containsKey(id) )
        {
            EventQueryUtil u = utils.get(id);
            u.setListener(queryListener);
            if(u.getIdleSecond() < 5){
                android.util.Log.i("EventTest","is query event! ");
                return;
            }
            if(queryListener == null)return;
            android.util.Log.i("EventTest","query event timeout,restart! ");

            u.stop(true);
        }

        android.util.Log.i("EventTest",String.format("start query picture %s! ",camera.getID()));

        EventQueryUtil u = new EventQueryUtil(context, camera);
        utils.put(id,u);

        u.setListener(queryListener);

        // The list must be filled first, because queryEventPicture stops the run at once when it
        // is empty.
        u.getNoPictureEventIndexList(scheduleEventIds,StartIndex,EndIndex);
        u.startQueryEventPicture();

    }

    /**
     * Stops whichever run the camera has, list or picture.
     */
    public static void stopDownloadEventPicture(ICamera camera){
        String id = camera.getID();
        if(utils.containsKey(id) )
        {
            EventQueryUtil u = utils.get(id);
            u.stop(true);
        }
    }

    /**
     * Each instance is stopped, so each listener gets onQueryFinish, and the registry is then
     * emptied in one step.
     */
    public static void stopAll() {
        for (Iterator<EventQueryUtil> iterator = utils.values().iterator(); iterator.hasNext(); ) {
            EventQueryUtil next = iterator.next();
            next.stop(false);
        }
        utils.clear();
    }

    /**
     * One listener shared by all instances; setQueryListener pushes it into each live run, and add
     * re-applies it on every call.
     */
    private static IEventQueryListener queryListener;

    public static void setQueryListener(IEventQueryListener l) {
        queryListener = l;
        for (Iterator<EventQueryUtil> iterator = utils.values().iterator(); iterator.hasNext(); ) {
            EventQueryUtil next = iterator.next();
            next.setListener(queryListener);
        }
    }

    /**
     * Device event indexes still lacking a picture, consumed from the head one reply at a time.
     */
    private List<Integer> _missPictureList = new ArrayList<Integer>();

    private void startQueryEventPicture() {
        // Replies check this flag before asking for more; stop() clears it.
        continueDownloadEventList = true;
        queryEventFileInfo();
    }

    private void getNoPictureEventIndexList(List<Integer> scheduleEventIds,int StartIndex,int EndIndex) {

        _missPictureList.clear();

        // Positions are read inclusively; a null row ends the scan early and keeps what was
        // gathered so far.
        for (int i = StartIndex; i <= EndIndex; i++) {

            Map<String, String> eventInfo = EventTable.getAt(_context, _camera.getID(), scheduleEventIds, i);
            if(eventInfo == null)
            {
                return;
            }

            if (EventTable.getHavePicture(eventInfo) == 0) {
                _missPictureList.add(EventTable.getEventIndex(eventInfo));
            }
        }

    }

    private void queryEventFileInfo() {
        _handler.postDelayed(runnable_getEventFileInfo, 200);
    }


    private IEventQueryListener _listener = null;

    /**
     * A Handler built with no arguments posts to the constructing thread's looper, so every step
     * and timeout of a run is queued there and stop's removeCallbacksAndMessages(null) clears them
     * all.
     */
    private Handler _handler = new Handler();
    /**
     * Stays 0 until the first request, so a run that never sent one reports a huge idle time and
     * add replaces it.
     */
    private long _lastActive = 0;
    /**
     * Last event-info reply; its file ID keys every table write and its total and index decide
     * completion.
     */
    private EventInfoBean _eventInfo = null;

    private Context _context = null;
    private ICamera _camera;

    private EventQueryUtil(Context context, ICamera camera) {
        _context = context;
        _camera = camera;
    }

    private void start() {
        _handler.postDelayed(runnable_queryEventInfo, 200);
    }

    private void setListener(IEventQueryListener l) {
        _listener = l;
    }

    /**
     * Pending steps, retries and timeouts are cancelled (none of them may stop a newer query for
     * the camera later) and the listener gets message 0. A reply that arrives later asks for
     * nothing more. remove=false lets stopAll clear the map itself while iterating.
     */
    public void stop(boolean remove) {
        _handler.removeCallbacksAndMessages(null);
        if (remove) {
            utils.remove(_camera.getID());
        }
        if(_listener != null) {
            _listener.onQueryFinish(_camera.getID(), 0);
        }

        continueDownloadEventList=false;

        DBHelper.getInstance(_context).close();
    }

    private int getIdleSecond()
    {
        // Whole seconds since the last request, e.g. 7,500 ms ago gives 7.
        return (int)((System.currentTimeMillis() - _lastActive) / 1000);
    }


    private Runnable runnable_getEventFileInfo = new Runnable() {
        @Override
        public void run() {
            getEventFileInfo();
        }
    };

    private void getEventFileInfo()
    {
        // Disconnected outside direct mode: returns without a retry or timeout, so the run sits
        // idle until add or downloadEventPicture replaces it.
        if(!_camera.isConnected()  && !CameraApplication.isDirectMode) {
            return;
        }

        if (_camera.isStartVideo() && !CameraApplication.isDirectMode) {
            _handler.postDelayed(runnable_getEventFileInfo, 2000);
        }else {
            android.util.Log.i("EventTest", "queryEventFileInfo... ");
            _lastActive = System.currentTimeMillis();
            _camera.queryEventInfo(onGetEventFileInfo);
            // Shares runnable_queryEvent_timeout with the list flow; if no reply comes within 5 s
            // the run is stopped.
            _handler.postDelayed(runnable_queryEvent_timeout, 5000);
        }

    }

    private IRespondListener onGetEventFileInfo = new IRespondListener() {
        @Override
        public void OnResult(String id, int result, Object obj) {
            if (!continueDownloadEventList) return; // stopped while the request was out
            // Cancels any pending retry and the timeout before acting on the reply.
            _handler.removeCallbacks(runnable_getEventFileInfo);
            _handler.removeCallbacks(runnable_queryEvent_timeout);

            if (result < 0) {
                android.util.Log.i("EventTest", "queryPicture: no data");
                stop(true);
                return;
            }

            _eventInfo = (EventInfoBean)obj;
            android.util.Log.i("EventTest", String.format("onEventInfo result:%s ", _eventInfo.toString()));
            if (_eventInfo.getFileID() == 0) {
                android.util.Log.i("EventTest", "no tf,query event finish");
                stop(true);
                return;
            }

            EventIndexTable.saveEventFileID(_context, id, _eventInfo.getFileID());

            _lastActive = System.currentTimeMillis();
            // The file ID is known and stored, so pictures can be fetched and filed under it.
            queryEventPicture();

        }
    };


    private Runnable runnable_queryEventInfo = new Runnable() {
        @Override
        public void run() {
            queryEventInfo();
        }
    };

    /**
     * Used for the video-busy retry; it resumes after the last index recorded by
     * downloadedEventListIndex.
     */
    private Runnable runnable_queryEventList = new Runnable() {
        @Override
        public void run() {
            queryEventList(downloadedEventListIndex + 1);
        }
    };

    private Runnable runnable_queryEventList_timeout = new Runnable() {
        @Override
        public void run() {
            android.util.Log.i("EventTest", "queryEventList... timeout");
            EventQueryUtil.this.stop(true);
        }
    };

    private Runnable runnable_queryEvent_timeout = new Runnable() {
        @Override
        public void run() {
            android.util.Log.i("EventTest", "queryEventInfo... timeout");
            EventQueryUtil.this.stop(true);
        }
    };


    private void queryEventInfo() {
        if (!_camera.isConnected() && !CameraApplication.isDirectMode) {
            return;
        }

        if (_camera.isStartVideo() && !CameraApplication.isDirectMode) {
            android.util.Log.i("EventTest", "camera is start video... ");
            _handler.postDelayed(runnable_queryEventInfo, 2000);
        } else {
            android.util.Log.i("EventTest", "queryEventInfo... ");
            _lastActive = System.currentTimeMillis();
            _camera.queryEventInfo(onEventInfo);
            _handler.postDelayed(runnable_queryEvent_timeout, 5000);
        }
    }

    private IRespondListener onEventInfo = new IRespondListener() {
        @Override
        public void OnResult(String id, int result, Object obj) {
            if (!continueDownloadEventList) return; // stopped while the request was out
            // Drops a pending retry so only this reply drives the next step.
            _handler.removeCallbacks(runnable_queryEventInfo);

            _handler.removeCallbacks(runnable_queryEvent_timeout);

            if (result < 0) {
                android.util.Log.i("EventTest", "queryList: no data");
                stop(true);
                return;
            }

            _eventInfo = (EventInfoBean)obj;
            android.util.Log.i("EventTest", String.format("onEventInfo result:%s ", _eventInfo.toString()));
            if (_eventInfo.getFileID() == 0) {
                android.util.Log.i("EventTest", "no tf,query event finish");
                stop(true);
                return;
            }

            EventIndexTable.saveEventFileID(_context, id, _eventInfo.getFileID());

            // Pair of the stored last index (first) and stored event count (second) for this file
            // ID.
            mEventListCount = EventIndexTable.getEventCount(_context, _camera.getID(), _eventInfo.getFileID());
            android.util.Log.i("EventTest", String.format("ready queryEventList index -> %d  total -> %d  deviceIndex -> %d   deviceTotal ->%d", mEventListCount.first,mEventListCount.second,_eventInfo.getIndex(),_eventInfo.getTotal()));

            // Nothing new when the device total is below the stored count, or equal with the
            // device index not past the stored one; e.g. stored (120, 120) against device index
            // 120, total 120 stops, while index 130, total 130 goes on.
            if(
                    ((_eventInfo.getTotal() <= mEventListCount.second)&&((_eventInfo.getTotal() != mEventListCount.second) || (_eventInfo.getIndex() <= mEventListCount.first)))
                    )
            {
                android.util.Log.i("EventTest", "OnResult: EventQueryUtil  666666  ");

                stop(true);
                return;
            }else{

                // device event indexes wrap around at MAX_INDEX
                if(_eventInfo.getTotal()/MAX_INDEX - mEventListCount.second/MAX_INDEX == 0){
                    // Same lap: new events run from stored index + 1 to the device index, with no
                    // second segment (-1).
                    if(_eventInfo.getIndex() - mEventListCount.first > 0) {
                        mDownloadListIndexRange.setIndex(mEventListCount.first+1,_eventInfo.getIndex(),-1);
                    }
                }else if(_eventInfo.getTotal()/MAX_INDEX - mEventListCount.second/MAX_INDEX == 1 && _eventInfo.getIndex() - mEventListCount.first < 0){
                    // One wrap with the device index behind: fetch stored + 1 to MAX_INDEX - 1,
                    // then 0 to the device index; e.g. stored index 99990, count 199990 and device
                    // index 5, total 200010 give (99991, 99999, 5), and a stored index of 99999
                    // leaves only 0..5.
                    if((mEventListCount.first+1) == MAX_INDEX){
                        mDownloadListIndexRange.setIndex(0,_eventInfo.getIndex(),-1);
                    }else {
                        mDownloadListIndexRange.setIndex(mEventListCount.first+1,(MAX_INDEX-1),_eventInfo.getIndex());
                    }
                }else {
                    // More than one wrap, or one wrap with the device index not behind: the whole
                    // ring is fetched, starting just after the device index and coming round to it
                    // again.
                    if((_eventInfo.getIndex()+1) == MAX_INDEX){
                        mDownloadListIndexRange.setIndex(0,_eventInfo.getIndex(),-1);
                    }else {
                        mDownloadListIndexRange.setIndex(_eventInfo.getIndex()+1,(MAX_INDEX-1),_eventInfo.getIndex());
                    }
                }

                // The count starts from the stored total so onEventList can add block sizes to it,
                // and endPointIndex marks the end of the first segment, where onEventList switches
                // to the second.
                downloadedEventListIndex = mDownloadListIndexRange.getStartIndex();
                downloadedEventListCount = mEventListCount.second;
                endPointIndex = mDownloadListIndexRange.getMiddleIndex();
                queryEventList(downloadedEventListIndex);

            }

        }
    };

    private int downloadedEventListIndex;
    private int downloadedEventListCount;
    private int endPointIndex;
    private DownloadListIndexRange mDownloadListIndexRange = new DownloadListIndexRange();
    private Pair<Integer, Integer> mEventListCount;
    private boolean continueDownloadEventList = true;

    private void queryEventList(int _index) {
        if(!_camera.isConnected()  && !CameraApplication.isDirectMode) {
            return;
        }

        if (_camera.isStartVideo() && !CameraApplication.isDirectMode) {
            _handler.postDelayed(runnable_queryEventList, 2000);
        } else {

            android.util.Log.i("EventTest", String.format("queryEventList %d... ",_index));

            _lastActive = System.currentTimeMillis();
            // Asks the camera for indexes _index through _index + 20 in one request.
            _camera.queryEventList(_index, _index + 20, onEventList);
            _handler.postDelayed(runnable_queryEventList_timeout, 5000);
        }
    }

    private IRespondListener onEventList = new IRespondListener() {
        @Override
        public void OnResult(String id, int index, Object obj) {
            // Cancelling the timeout first keeps a reply arriving just under 5 s from being
            // followed by a stop.
            _handler.removeCallbacks(runnable_queryEventList_timeout);


            android.util.Log.i("EventTest", String.format("onEventList result:%d ",index));

            // A failed block reports the list as done but does not call stop(), so the instance
            // stays in the map until replaced.
            if (index < 0) {
                if(_listener != null){
                    _listener.onEventListDownload(id,0);
                }
                return;
            }


            List<EventBean> eventBeanList = (List<EventBean>) obj;
            for(int i=0;i<eventBeanList.size();i++){
                android.util.Log.i("EventTest", "getEventList: size ->  " +eventBeanList.size() + "  i -> "+eventBeanList.get(i).getIndex()+"  EventType -> "+eventBeanList.get(i).getEventType()+"  EventTime -> "+eventBeanList.get(i).getEventTime()+"  RecordIndex -> "+eventBeanList.get(i).getRecordIndex()+"  EventValue -> "+eventBeanList.get(i).getEventValue());
            }

            if(_eventInfo != null) {
                // The reply's index becomes the resume point and the block size is added to the
                // count; both are saved so a later run starts after them.
                downloadedEventListIndex =  index;
                downloadedEventListCount += eventBeanList.size();
                EventTable.Save(_context, id, _eventInfo.getFileID(), eventBeanList);
                EventIndexTable.updateEventCount(_context, id, _eventInfo.getFileID(), index, downloadedEventListCount);

                if(_listener != null){
                    _listener.onEventListDownloading(id);
                }
                // After a stop the block just received is still saved, but no further block is
                // requested.
                if(!continueDownloadEventList){
                    if(_listener != null){
                        _listener.onEventListDownload(id,0);
                    }
                    return;
                }

                // Same test as the up-to-date check, but against endPointIndex; on completion the
                // listener is told and nothing further is requested, without calling stop().
                if(_eventInfo.getTotal() <= downloadedEventListCount && (_eventInfo.getTotal() != downloadedEventListCount || endPointIndex <= downloadedEventListIndex)){

                    // the whole event list has been downloaded
                    if(_listener != null){
                        _listener.onEventListDownload(id,0);
                    }

                }else {
                    // Reaching MAX_INDEX - 1 with a second segment pending wraps the position to 0
                    // and makes that segment's end the new end point.
                    if(downloadedEventListIndex == endPointIndex && endPointIndex == 99999 && mDownloadListIndexRange.getEndIndex() != -1){
                        downloadedEventListIndex = 0;
                        endPointIndex = mDownloadListIndexRange.getEndIndex();
                    }
                    queryEventList(downloadedEventListIndex+1);
                }
            }
        }
    };

    private void queryEventPicture() {
        if(!_camera.isConnected()  && !CameraApplication.isDirectMode) {
            // Unlike the other steps, losing the connection here ends the run.
            stop(true);
            return;
        }

        if(_missPictureList.size() == 0){
            android.util.Log.i("EventTest", "query event finish ");
            stop(true);
            return;
        }

        if (_camera.isStartVideo() && !CameraApplication.isDirectMode) {
            // This retry is an anonymous Runnable, so only stop's removeCallbacksAndMessages(null)
            // can cancel it.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryEventPicture();
                }
            }, 2000);
        } else {
            // The head stays in the list until its reply arrives, so retries ask for the same
            // event.
            int index = _missPictureList.get(0);
            android.util.Log.i("EventTest", String.format("queryEvent %d... ", index));

            _lastActive = System.currentTimeMillis();
            // Pictures are written under the photo path, in a folder per camera ID named event.
            _camera.queryEvent(Pub.getPhotoPath(_context) + "/" + _camera.getID() + "/event", index, onEvent);

            _handler.postDelayed(runnable_queryEvent_timeout, 5000);
        }
    }

    private IRespondListener onEvent = new IRespondListener() {
        @Override
        public void OnResult(String id, int index, Object obj) {

            android.util.Log.i("EventTest", String.format("onEvent index: %d file: %s ",index, obj.toString()));

            _handler.removeCallbacks(runnable_queryEvent_timeout);

            // The table is updated only for a non-negative index, but the listener hears about
            // every reply.
            if(index >= 0)EventTable.Update(_context, id, _eventInfo.getFileID(), index, obj.toString());
            if(_listener != null)_listener.onOnePictureDownload(id,index,obj.toString());
            // The head is dropped whatever the result, so each missing picture is tried once per
            // run.
            if(_missPictureList.size() > 0)_missPictureList.remove(0);
            android.util.Log.i("EventTest", "OnResult:  gotPicture index -> "+index+"  path -> "+obj.toString());
            if (continueDownloadEventList) queryEventPicture(); // a stopped query asks for no more
        }
    };
}
