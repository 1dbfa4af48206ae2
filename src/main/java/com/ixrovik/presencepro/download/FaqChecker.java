package com.ixrovik.presencepro.download;

import android.os.Handler;

import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.interfaces.ServiceListener;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks on a worker thread whether a FAQ page exists and tells the handler: what = 1 when the
 * server has it, 0 when it has not, -1 when the check failed.
 */
public class FaqChecker implements ServiceListener {

    private static final String TAG = FaqChecker.class.getSimpleName();

    @Override
    public void onRequest(final Handler listener, final String arg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int what;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(arg).openConnection();
                    conn.setRequestMethod("HEAD");
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    what = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? 1 : 0;
                    conn.disconnect();
                } catch (Exception e) {
                    AppLogger.logError(TAG, "FAQ check failed: " + e);
                    what = -1;
                }
                listener.sendEmptyMessage(what);
            }
        }, "faq-check").start();
    }
}
