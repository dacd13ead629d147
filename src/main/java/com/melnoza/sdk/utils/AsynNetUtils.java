/*
 * Runs a NetUtils GET or POST on a new background thread and delivers the response string to the
 * Callback on the thread that made the call. The no-argument Handler binds to that calling
 * thread's Looper, so get and post must be called from a Looper thread such as the main thread.
 */
package com.melnoza.sdk.utils;

import android.os.Handler;

public class AsynNetUtils {
	public static void get(String url, Callback callback) {
		// The Handler is created before the thread starts, so the callback is posted back to the
		// caller's thread rather than the worker thread.
		Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = NetUtils.get(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResponse(response);
					}
				});
			}
		}).start();
	}
	public static void post(final String url, final String content, final Callback callback) {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String response = NetUtils.post(url, content);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResponse(response);
					}
				});
			}
		}).start();
	}

	public interface Callback {
		public void onResponse(String response);
	}
}
