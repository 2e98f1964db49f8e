package com.sensetime.senseid.sdk.ocr.quality.common.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Runs numbered tasks one at a time, in order, on one worker thread.
 */
public class SyncTaskService {
    private HandlerThread mThread;
    private Handler mHandler;

    public void start() {
        mThread = new HandlerThread(getClass().getSimpleName());
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ((Runnable) msg.obj).run();
                onPostExecute(msg.what);
            }
        };
    }

    public void execute(int what, Runnable task) {
        mHandler.obtainMessage(what, task).sendToTarget();
    }

    /**
     * True while a task of this number waits to run.
     */
    public boolean hasTasks(int what) {
        return mHandler.hasMessages(what);
    }

    /**
     * Runs on the worker thread after each task.
     */
    public void onPostExecute(int what) {
    }

    /**
     * Tasks still waiting are dropped.
     */
    public void shutdown() {
        mThread.quit();
    }
}
