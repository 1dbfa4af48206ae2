package com.ixrovik.presencepro.helpers;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named thread with a Handler for camera work off the main thread. getHandler is null while the
 * thread is not started.
 */
public class BackgroundHandlerThread {
    private HandlerThread thread;
    private Handler handler;

    public void startThread(String name) {
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Lets queued work finish, then ends the thread.
     */
    public void stopThread() {
        if (thread != null) {
            thread.quitSafely();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
            handler = null;
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public void post(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }
}
