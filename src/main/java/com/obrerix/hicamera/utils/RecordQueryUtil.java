/*
 * Collects the recorded event file names of one camera. start asks the camera for event info. Its
 * callback clears the name list and the page index, then calls queryEventList. That method
 * requests a list while fewer names are gathered than the reported total, and otherwise reports
 * the count to the listener. Each name from the list callback is appended, and a code of 1
 * triggers the next check. The callbacks and getFileNameList share fileNameList.
 */
package com.obrerix.hicamera.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendavex.bean.EventInfoBean;
import com.fendavex.camera.ICamera;
import com.fendavex.listener.IRespondListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 录像查询列表
 *
 */
public class RecordQueryUtil {

    /**
     * Number of entries asked for in each list query.
     */
    private final int PAGE_SIZE = 100;
    private ICamera _camera = null;
    private Context _context = null;
    private Handler _handler = new Handler();
    private EventInfoBean _eventInfo = null;
    private int pageIndex = 0;
    private int pageSize = 0;
    private List<String> fileNameList = new ArrayList<>();// 用于存放查询到的文件名
    private IRecordQueryListener recordQueryListener = null;

    public RecordQueryUtil(Context context, ICamera camera) {
        _context = context;
        _camera = camera;
    }

    // 开始查询
    public void start(IRecordQueryListener listener) {
        recordQueryListener = listener;
        _camera.queryEventInfo(onEventInfo);
    }

    // 查询事件个数回调
    private IRespondListener onEventInfo = new IRespondListener() {

        @Override
        public void OnResult(String key, int code, Object obj) {
            // When the total is zero or less, queryEventList makes no list query and calls
            // OnFinish with 0 at once.
            _eventInfo = (EventInfoBean) obj;
            Log.i("Event", String.format("onEventInfo result:%s ", _eventInfo.toString()));
            fileNameList.clear();
            pageIndex = 0;
            queryEventList();

        }
    };

    private void queryEventList() {
        // For example, a total of 250 with 100 names gathered leaves 150, so another query is
        // made. At 250 names the rest is 0, and OnFinish gets 250.
        int restToQuery = _eventInfo.getTotal() - fileNameList.size();
        if(restToQuery > 0){
            // 查询文件名
            _camera.queryEventList(pageIndex, PAGE_SIZE, onEventList);
        }
        else{
            Log.i("record", "load finish!");
            if (recordQueryListener != null){
                recordQueryListener.OnFinish(_camera.getID(), fileNameList.size());
            }
        }
    }

    // 查询列表之后的回调
    private IRespondListener onEventList = new IRespondListener() {

        @Override
        public void OnResult(String key, int code, Object obj) {
            // Each callback carries one name, and it is added whatever the code is.
            String fileName = (String) obj;
            // 放到列表里
            fileNameList.add(fileName);
            Log.i("Event", String.format("onEventList result:%d %s", code, fileName));
            // Only code 1 leads to another check. Any other code ends this callback without a
            // further query or OnFinish.
            if(code == 1){
                queryEventList();
            }
        }
    };

    public List<String> getFileNameList(){
        // Returns the list itself, which the event-info callback clears at each new start.
        return fileNameList;
    }

    public interface IRecordQueryListener {
        public void OnFinish(String strID, int size);
    }
}
