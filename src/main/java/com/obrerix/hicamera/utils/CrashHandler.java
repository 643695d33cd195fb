/*
 * Crash logger set up once through the singleton's init, which keeps whatever default handler was
 * installed and puts itself in its place. When a thread dies, uncaughtException writes the report
 * first and then passes the same thread and exception on. The report is therefore on disk before
 * the previous handler acts.
 */
package com.obrerix.hicamera.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a report of an uncaught exception to crash/crash_yyyyMMddHHmmss.txt in the app's
 * files folder, then hands the exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final CrashHandler sInstance = new CrashHandler();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getsInstance() {
        return sInstance;
    }

    public void init(Context context) {
        // The application context is kept, so the handler does not hold on to an activity.
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must not make this handler its own successor.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A failure while writing is only logged, so the exception still reaches the previous
        // handler.
        try {
            saveReport(thread, ex);
        } catch (Exception e) {
            Log.e(TAG, "crash report not saved", e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            ex.printStackTrace();
        }
    }

    private void saveReport(Thread thread, Throwable ex) throws Exception {
        File dir = new File(mContext.getFilesDir(), "crash");
        // If the folder cannot be made, no report is written and no error is raised.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        Date now = new Date();
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now);
        // The name has one-second precision, so a second crash in the same second replaces the
        // earlier file.
        PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "crash_" + time + ".txt")));
        try {
            pw.println("time: " + now);
            pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                    + " (" + Build.VERSION.SDK_INT + ")");
            pw.println("thread: " + thread.getName());
            ex.printStackTrace(pw);
        } finally {
            pw.close();
        }
    }
}
