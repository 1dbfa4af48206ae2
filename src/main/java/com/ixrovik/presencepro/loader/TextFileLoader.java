package com.ixrovik.presencepro.loader;

import android.os.Handler;

import com.ixrovik.presencepro.interfaces.ServiceListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a text file on a worker thread and answers on the handler: what = -1 when the server
 * could not be reached, 0 when it has no such file, 1 when the file is blank, 2 with the text in
 * obj.
 */
public class TextFileLoader implements ServiceListener {

	@Override
	public void onRequest(final Handler listener, final String arg) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(arg).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						conn.disconnect();
						listener.obtainMessage(0).sendToTarget();
						return;
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
					in.close();
					conn.disconnect();
					String body = text.toString("UTF-8");
					if (body.trim().isEmpty()) {
						listener.obtainMessage(1).sendToTarget();
					} else {
						listener.obtainMessage(2, body).sendToTarget();
					}
				} catch (Exception e) {
					listener.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
	}
}
