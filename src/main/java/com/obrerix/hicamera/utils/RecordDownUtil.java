/*
 * Queues camera recordings for download and fetches them one at a time on a single worker thread.
 * Add appends a task to TaskItemList, and Start creates the worker if none exists. The worker
 * takes tasks from the head of the list, asks the camera for the recording, and polls once a
 * second until the reported progress reaches the total. The camera's progress and result callbacks
 * update the current TaskItem, store the file path in RecordTable and pass both on to the item's
 * listener. Pause and Resume go to the worker, Clear stops it, and the singleton's fields are
 * shared between the caller's thread and the worker.
 */
package com.obrerix.hicamera.utils;

import android.content.Context;

import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.EventIndexTable;
import com.fendavex.dbutils.RecordTable;
import com.fendavex.listener.IDownloadListener;
import com.obrerix.hicamera.camera.CameraApplication;

import java.util.LinkedList;
import java.util.List;

public class RecordDownUtil
{
    /**
     * Worker owned by the outer singleton. Other threads set isPause and isStop through the
     * synchronized methods, and run reads them in both of its loops.
     */
    class TaskThread extends Thread{
        /**
         * Task being downloaded, set from top(). The listener callbacks write into it, so progress
         * lands on whichever item the worker holds at that moment.
         */
        TaskItem item = null;
        private boolean isPause = false;
        private boolean isStop = false;
        /**
         * Offset saved when pausing, so the query made after Resume starts where the download
         * stopped instead of at zero.
         */
        private int down_size = 0;
        private IDownloadListener downListener = new IDownloadListener()
        {
            @Override
            public void OnProgress(String cameraID, int now, int total)
            {
                if(item != null){
                    item.down_size = now;
                    item.total_size = total;
                    // Clearing count marks that progress arrived. The run loop restarts the query
                    // only after more than 5 one-second ticks pass without this reset.
                    item.count=0;
                    if(item.listener != null) item.listener.OnProgress(item);
                }
            }

            @Override
            public void OnResult(String cameraID, int index, String filePath)
            {
                if(item != null){
                    // The downloaded path is stored against this file id for the camera, together
                    // with the task's recordIndex.
                    int file_id = EventIndexTable.getEventFileID(_context,cameraID);
                    RecordTable.Update(_context, cameraID, file_id, item.recordIndex, filePath);
                    if(item.listener != null) item.listener.OnResult(filePath);
                }
            }
        };
        public synchronized void Stop(){
            isStop = true;
            // interrupt wakes the worker out of wait() in onThreadWait or out of Thread.sleep, so
            // a Stop does not wait out a full tick.
            this.interrupt();
        }
        public synchronized void Pause(){
            isPause = true;
        }
        public synchronized void Resume(){
            // Does nothing unless paused. Otherwise notify wakes the worker blocked in
            // onThreadWait.
            if(isPause){
                isPause = false;
                this.notify();
            }
        }
        /**
         * Blocks while paused, until Resume notifies or Stop interrupts; after a Resume that came
         * before the wait there is none. Any exception, including the InterruptedException from
         * Stop, just ends the wait.
         */
        private void onThreadWait(){
            try
            {
                synchronized(this)
                {
                    while(isPause) this.wait();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        @Override
        public void run()
        {
            super.run();
            // The worker clears _thread_run itself when the queue is empty. Clear ends the loop
            // through isStop instead.
            while(_thread_run){
                if(isPause) onThreadWait();
                if(isStop) break;
                // top removes the head, so each task is taken once. taskList._item keeps it
                // reachable through getItem while it downloads.
                item = taskList.top();
                if(item != null){
                    ICamera camera = ((CameraApplication) _context.getApplicationContext()).getCameraList().getCamera(item.strID);
                    // Until the camera reports real sizes, total 100 against down_size 0 keeps the
                    // inner loop's exit test false. It also makes isWaiting false.
                    item.total_size = 100;
                    item.count=0;
                    // The third argument is the start offset, so 0 requests the recording from its
                    // beginning.
                    camera.queryRecord(Pub.getVideoPath(_context), item.recordIndex,0,"000", downListener);
                    while(_thread_run){
                        if(isPause){
                            // Keeps the offset reached so far. For example, if 3,000,000 of
                            // 5,000,000 have arrived, the query after the wait restarts at
                            // 3,000,000.
                            down_size = item.down_size;
                            camera.stopQueryRecord(null);
                            onThreadWait();
                            camera.queryRecord(Pub.getVideoPath(_context), item.recordIndex, down_size, "000", downListener);
                        }
                        if(isStop){
                            camera.stopQueryRecord(null);
                            break;
                        }
                        // Ends when OnProgress has reported now equal to total, for example
                        // 5,000,000 of 5,000,000.
                        if(item.down_size >= item.total_size) break;
                        // Goes up once per one-second tick and is reset only by OnProgress.
                        item.count ++;
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        // 超过5秒没有进度则从已下载位置重新请求
                        if(item.count > 5){
                            item.count = 0;
                            camera.queryRecord(Pub.getVideoPath(_context), item.recordIndex,item.down_size,"000", downListener);
                        }
                    }
                    try
                    {
                        // Waits one second after the task's loop ends, before the final progress
                        // call and the next task.
                        Thread.sleep(1000);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    // Hands the listener the item's last state once its loop ends, whether it
                    // finished, was stopped or _thread_run dropped.
                    if(item.listener != null) item.listener.OnProgress(item);
                }
                else{
                    // An empty queue ends the worker.
                    _thread_run = false;
                    if(_finishListener != null) _finishListener.OnProgress(null);
                    break;
                }
            }
            // Clearing _thread lets a later Start create a new worker and makes isDownloading
            // return false. A worker that Clear let go of leaves a newer one's state alone.
            if(_thread == this){
                taskList._item = null;
                _thread = null;
            }
        }

    }

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static RecordDownUtil _instance;
    /**
     * Set by Start. The worker uses it for the application's camera list, the video path and the
     * database tables.
     */
    private Context _context = null;
    private TaskItemList taskList = new TaskItemList();
    private TaskThread _thread = null;
    /**
     * Start sets this to true. The worker sets it to false when it finds the queue empty.
     */
    private boolean _thread_run = false;
    private IRecordDownListener _finishListener = null;
    public static RecordDownUtil getInstance() {
        if (null == _instance) _instance = new RecordDownUtil();
        return _instance;
    }


    /**
     * New tasks have both sizes 0, so isWaiting is true for them. Add does not start the worker;
     * Start must be called for that.
     */
    public void Add(String strID, int index)
    {
        TaskItem _item = new TaskItem();
        _item.strID = strID;
        _item.recordIndex = index;
        _item.total_size = 0;
        _item.down_size = 0;
        _item.pause = 0;
        taskList.add(_item);
    }

    /**
     * Replaces the context on every call. A new worker is made only when none is running, so tasks
     * added meanwhile are picked up by the running one.
     */
    public void Start(Context context)
    {
        _context = context;
        if(_thread == null){
            _thread = new TaskThread();
            _thread_run = true;
            _thread.start();
        }
    }
    /**
     * Looks first at the task being downloaded, then at the queued ones. A finished task is no
     * longer found once the worker has taken the next one or has ended.
     */
    public TaskItem getItem(String strID, int index)
    {
        return taskList.get(strID,index);
    }
    public void Pause()
    {
        if(_thread != null){
            _thread.Pause();
        }
    }
    public void Resume()
    {
        if(_thread != null){
            _thread.Resume();
        }
    }
    /**
     * Stops the worker and empties the queue. The stopped worker ends by itself; _thread is let go
     * at once, so a Start right after makes a new worker for the tasks added since.
     */
    public void Clear()
    {
        if(_thread != null){
            _thread.Stop();
            _thread = null;
        }
        taskList.Clear();
        // Drops the current item as well, so getItem no longer returns it.
        taskList._item = null;
    }

    public void SetFinishListener(IRecordDownListener listener){
        _finishListener = listener;
    }
    /**
     * True from Start until the worker ends or Clear lets go of it.
     */
    public boolean isDownloading(){
        return (_thread != null);
    }

    /**
     * Task Item实体
     *
     */
    public class TaskItem{
        public String strID;
        public int recordIndex;
        public int down_size,total_size,count,pause;
        public IRecordDownListener listener;
        public Object sender = null;
        /**
         * True only before the worker picks the task up, because the worker sets total_size to
         * 100.
         */
        public boolean isWaiting(){
            return (down_size == 0 && total_size == 0);
        }
        public String getText(){
            if(total_size == 0) return "";
            // There are 1048576 bytes per MB. For example, down 2097152 and total 4194304 give "
            // 2.00M / 4.00M".
            return String.format(" %.2fM / %.2fM", down_size/1048576.0f, total_size/1048576.0f);
        }
        public String getPercentText(){
            if(total_size == 0) return "等待";
            // The MB scaling cancels out, so this is down/total in percent. For example, 1048576
            // of 4194304 gives " 25.0%".
            return String.format(" %.1f%%", (down_size/1048576.0f * 100.0f) / (total_size/1048576.0f));
        }
    }

    /**
     * 下载任务item队列
     *
     */
    public class TaskItemList
    {
        private List<TaskItem> _list = new LinkedList<TaskItem>();
        /**
         * Last task returned by top, kept so that get can still find it after it has left _list.
         */
        private TaskItem _item = null;
        public TaskItemList()
        {

        }
        public boolean add(TaskItem item)
        {
            synchronized (this) {
                _list.add(item);
            }
            return true;
        }
        public TaskItem  top()
        {
            synchronized (this) {
                // An empty list returns null and leaves _item as it was.
                if(_list.isEmpty()) return null;
                _item = _list.remove(0);
                return _item;
            }
        }
        public TaskItem get(String strID, int index){
            synchronized (this) {
                if (_item != null) {
                    if(_item.strID.equals(strID) && _item.recordIndex == index)
                        return _item;
                }
                for (TaskItem item : _list) {
                    if(item.strID.equals(strID) && item.recordIndex == index)
                        return item;
                }
                return null;
            }
        }
        public void Clear(){
            synchronized (this){
                _list.clear();
            }
        }
    }

    /**
     * 下载完成回调(当下载任务全部完成时OnProgress的item等于空)
     *
     */
    public interface IRecordDownListener{
        public void OnProgress(TaskItem item);
        public void OnResult(String filePath);
    }
}
