/*
 * Pages a camera's motion-event list into the local database, keeping at most one downloader per
 * camera ID in a static map. add and loadMore reuse a downloader that sent a request within the
 * last five seconds; otherwise they replace it and schedule a first query on the Handler, from
 * index 0 or from the count of rows already stored. Each query asks the camera for 30 entries and
 * arms a 7-second timeout. The onEventList callback cancels that timeout, saves the page on a
 * background thread, waits one second and asks for the next page while pages come back full. stop
 * clears the Handler, resets paging state and reports onQueryFinish to the shared listener.
 */
package com.obrerix.hicamera.utils;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.dbutils.MotionEventTable;
import com.fendavex.listener.IRespondListener;
import com.obrerix.hicamera.camera.CameraApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MotionEventDownloadUtil
{

    /**
     * Page size passed to the camera; a reply of exactly this many entries is read as a sign that
     * more may follow.
     */
    private static final int NUMBER_PER_REQUEST = 30;
    /**
     * Cap checked before each follow-up query: with 30-entry pages the counts after each full page
     * are 30, 60, 90 and 120, and since 90 still passes the <= test, one run makes at most four
     * requests and stores up to 120 events.
     */
    private static final int NUMBER_PER_ITERATOR = 90;
    private Context mContext;
    private ICamera mCamera;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the instance; every scheduled query and timeout of this instance runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Wall-clock time of the last request sent; getIdleSecond measures from it, and add and
     * loadMore compare that against five seconds to decide whether to reuse an instance.
     */
    private long mLastActive = 0;
    private int timeoutCount = 0;
    private int downloadedEventCount = 0;
    /**
     * Start index for the next request; set by runnable_queryEventList and advanced by the size of
     * each page received.
     */
    private int endEventListIndex = 0;
    private IEventDownloadListener mListener;
    /**
     * Cleared by stop and checked after each page, so a stopped run still saves what arrived but
     * asks for nothing further.
     */
    private boolean continueDownloadEventList = true;
    /**
     * True reads from index 0, false resumes after the rows already in the table; stop sets it
     * back to true.
     */
    private boolean getEventListFromTop = true;
    private Runnable runnable_checkTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            // Each check that finds four seconds without a request stops the instance; only once
            // timeoutCount had already reached 3 does that stop also drop it from the map.
            // Otherwise it checks again after two seconds.
            if (getIdleSecond() >= 4)
            {
                if (timeoutCount++ >= 3)
                {
                    stop(true);
                }
                else
                {
                    stop(false);
                }
            }
            else
            {
                mHandler.postDelayed(runnable_checkTimeout, 2000);
            }
        }
    };
    private Runnable runnable_queryEventList = new Runnable()
    {
        @Override
        public void run()
        {
            // The index is recomputed on every run of this runnable, including the two-second
            // retries that queryEventList posts while video is playing.
            if (getEventListFromTop)
            {
                endEventListIndex = 0;
            }
            else
            {
                // Resumes after the events already saved for this camera, e.g. 45 stored rows give
                // a request starting at 45.
                endEventListIndex = MotionEventTable.count(mContext, mCamera.getID());
            }
            queryEventList(endEventListIndex);
        }
    };
    /**
     * Armed after each request; if no reply cancels it within seven seconds the instance is
     * stopped and removed, so the next add or loadMore starts afresh.
     */
    private Runnable runnable_queryEventList_timeout = new Runnable()
    {
        @Override
        public void run()
        {
            stop(true);
        }
    };
    private IRespondListener onEventList = new IRespondListener()
    {
        @Override
        public void OnResult(final String did, int cmd, Object param)
        {
            // Cancels the reply timeout first so it cannot stop the run while this page is being
            // handled.
            mHandler.removeCallbacks(runnable_queryEventList_timeout);
            if (cmd < 0)
            {
                Log.d("EventDownloadTest", "OnResult:   result " + cmd + "     data " + (int) param);
            }
            else
            {
                Log.d("EventDownloadTest", "OnResult:   result " + cmd);
            }
            // A negative cmd is an error reply whose param is logged as an int; it ends the run
            // through onEventListDownload without calling stop.
            if (cmd < 0)
            {
                if (mListener != null)  // 列表返回错误
                {
                    mListener.onEventListDownload(did, 0);
                }
                return;
            }
            final List list = (List) param;
            Log.d("EventDownloadTest", "OnResult: list  " + list.size());
            // Both counters advance before the stop check, so the page is counted and saved even
            // if paging has been switched off.
            endEventListIndex += list.size();
            downloadedEventCount += list.size();

            // The save runs on its own thread so database writes do not hold up this callback.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    MotionEventTable.save(mContext, did, list);  // 下载数据写DB
                }
            }).start();
            if (!continueDownloadEventList)     // 上层不想在下载
            {
                if (mListener != null)
                {
                    mListener.onEventListDownload(did, 0);
                }
                return;
            }
            // Blocks the thread that delivered this callback for one second before the next
            // request.
            SystemClock.sleep(1 * 1000); // 间隔一秒抛下一次请求

            // A short page, for example 12 entries, means the list is exhausted and ends the run.
            if (NUMBER_PER_REQUEST == list.size() && downloadedEventCount <= NUMBER_PER_ITERATOR)  // 可能还有数据
            {
                if (mListener != null)  // tongzhi状态
                {
                    mListener.onEventListDownloading(did);
                }
                Log.d("EventDownloadTest", "OnResult:  query again " + endEventListIndex);
                // Follow-up pages go straight to queryEventList with the advanced index, bypassing
                // runnable_queryEventList and its index recomputation.
                queryEventList(endEventListIndex);
            }
            else  // 下载完毕
            {
                if (mListener != null)
                {
                    mListener.onEventListDownload(did, 0);
                }
            }

        }
    };
    /**
     * Keyed by ICamera.getID(); stop(true) and stopAll are the only places entries are removed.
     */
    private static Map<String, MotionEventDownloadUtil> utils = new HashMap<>();
    /**
     * Listener shared by every downloader; add and loadMore copy it onto existing and new
     * instances, and setQueryListener pushes it onto all current ones.
     */
    private static IEventDownloadListener queryListener;

    private MotionEventDownloadUtil(Context context, ICamera camera)
    {
        mContext = context;
        mCamera = camera;
    }

    /**
     * The five-second window keeps a recently active download running instead of starting a
     * duplicate; an older one is replaced only when a listener is set, and with no listener the
     * method returns and leaves that instance in place.
     */
    public static void add(Context context, ICamera camera)
    {
        String did = camera.getID();
        if (utils.containsKey(did))
        {
            MotionEventDownloadUtil existing = utils.get(did);
            existing.setListener(queryListener);
            if (existing.getIdleSecond() < 5)
            {
                return;
            }
            else
            {
                if (queryListener == null)
                {
                    return;
                }
                existing.stop(true);
            }
        }
        MotionEventDownloadUtil util = new MotionEventDownloadUtil(context, camera);
        utils.put(did, util);
        util.setListener(queryListener);
        util.start();
    }

    /**
     * Same reuse rules as add, but the new instance resumes after the rows already stored instead
     * of starting from index 0.
     */
    public static void loadMore(Context context, ICamera camera)
    {
        String did = camera.getID();
        if (utils.containsKey(did))
        {
            MotionEventDownloadUtil existing = utils.get(did);
            existing.setListener(queryListener);
            if (existing.getIdleSecond() < 5)
            {
                return;
            }
            else
            {
                if (queryListener == null)
                {
                    return;
                }
                existing.stop(true);
            }
        }
        MotionEventDownloadUtil util = new MotionEventDownloadUtil(context, camera);
        utils.put(did, util);
        util.setListener(queryListener);
        util.startQureryEventList();
    }

    private void start()
    {
        // The 200 ms delay runs the first query on the Handler's thread instead of the caller's.
        mHandler.postDelayed(runnable_queryEventList, 200);
    }

    private void startQureryEventList()
    {
        continueDownloadEventList = true;
        getEventListFromTop = false;
        start();
    }

    /**
     * Each instance is stopped without map removal, since removing inside the loop would break the
     * iteration; the map is then emptied in one step.
     */
    public static void stopAll()
    {
        for (MotionEventDownloadUtil util : utils.values())
        {
            util.stop(false);
        }
        utils.clear();
    }

    public static void setQueryListener(IEventDownloadListener listener)
    {
        queryListener = listener;
        for (MotionEventDownloadUtil util : utils.values())
        {
            util.setListener(queryListener);
        }
    }

    private void setListener(IEventDownloadListener listener)
    {
        mListener = listener;
    }

    /**
     * With true, it also leaves the map, so the next add or loadMore builds a fresh instance.
     * Either way onQueryFinish fires and paging is switched off, and every pending query and
     * timeout of this instance is dropped (an old timeout would stop the newer instance).
     */
    private void stop(boolean removeFromUtils)
    {
        Log.d("EventDownloadTest", "stop: ");
        mHandler.removeCallbacksAndMessages(null);
        if (removeFromUtils)
        {
            utils.remove(mCamera.getID());
        }
        if (mListener != null)
        {
            mListener.onQueryFinish(mCamera.getID(), 0);
        }
        continueDownloadEventList = false;
        downloadedEventCount = 0;
        getEventListFromTop = true;
        DBHelper.getInstance(mContext).close();
    }

    /**
     * Whole seconds since the last request, truncated; an instance that has never sent one has
     * mLastActive 0 and so reports the seconds since the epoch, which counts as idle.
     */
    private int getIdleSecond()
    {
        long duration = (System.currentTimeMillis() - mLastActive) / DateUtils.SECOND_IN_MILLIS;
        return (int) duration;
    }

    private void queryEventList(int startIndex)
    {
        // With no connection outside direct mode the query is dropped with no timeout armed and no
        // listener call.
        if (!mCamera.isConnected() && !CameraApplication.isDirectMode)
        {
            return;
        }
        // While video is streaming outside direct mode the query is retried every two seconds
        // through runnable_queryEventList, which recomputes the start index.
        if (mCamera.isStartVideo() && !CameraApplication.isDirectMode)
        {
            mHandler.postDelayed(runnable_queryEventList, 2 * DateUtils.SECOND_IN_MILLIS);
        }
        else
        {
            // Marking activity here is what makes add and loadMore treat this instance as busy for
            // the next five seconds.
            mLastActive = System.currentTimeMillis();
            if (startIndex < 0)
            {
                startIndex = 0;
            }
            Log.d("EventDownloadTest", "queryEventList: " + startIndex);
            mCamera.queryEventList(startIndex, NUMBER_PER_REQUEST, onEventList);
            mHandler.postDelayed(runnable_queryEventList_timeout, 7000);  // 最大回复时间
        }
    }

    private void setOnMotionEventDownloadListener(IEventDownloadListener listener)
    {
        mListener = listener;
    }

    /**
     * onEventListDownloading fires before each follow-up page, onEventListDownload when paging
     * ends by short page, cap, error or switch-off, and onQueryFinish from stop; every call shown
     * passes 0 as cmd.
     */
    public interface IEventDownloadListener
    {
        void onEventListDownloading(String did);

        void onEventListDownload(String did, int cmd);

        void onQueryFinish(String did, int cmd);
    }
}
