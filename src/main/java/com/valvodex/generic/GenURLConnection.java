/*
 * Runs each download as a task on a shared cached thread pool. execute opens the URL, reads the
 * whole body of a 200 response into memory, and posts the result to the main looper. Any other
 * status, or any exception, is delivered as success false with null data. cancel sets a flag that
 * is checked at delivery and also cancels the task.
 */
package com.valvodex.generic;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads one document off the UI thread and hands its bytes, under the caller's key, to the
 * listener on the main thread; a cancelled download reports nothing.
 */
public class GenURLConnection {
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Milliseconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 30 * 1000;

	public interface OnDownloadCompleteListener {
		void onDownloadComplete(String key, boolean success, byte[] data);
	}

	private final String key;
	private final OnDownloadCompleteListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled = false;
	private Future<?> future;

	public GenURLConnection(String key, OnDownloadCompleteListener listener) {
		this.key = key;
		this.listener = listener;
	}

	public void execute(String url) {
		future = executor.submit(() -> {
			byte[] data = null;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					try (InputStream stream = connection.getInputStream()) {
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						byte[] chunk = new byte[8192];
						// read returns -1 at end of stream, which ends the loop; a 200 with an
						// empty body gives an empty array and still reports success.
						for (int count; (count = stream.read(chunk)) > 0; ) {
							buffer.write(chunk, 0, count);
						}
						data = buffer.toByteArray();
					}
				}
				connection.disconnect();
			} catch (Exception e) {
				Log.w("Download of %s failed: %s", url, e.getMessage());
			}
			final byte[] result = data;
			handler.post(() -> {
				// Checked on the main thread at delivery, so a cancel made before the posted
				// callback runs suppresses it even after the download has finished.
				if (!cancelled) {
					listener.onDownloadComplete(key, result != null, result);
				}
			});
		});
	}

	public void cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		if (future != null) {
			future.cancel(mayInterruptIfRunning);
		}
	}
}
