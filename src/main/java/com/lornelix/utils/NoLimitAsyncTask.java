/*
 * Runs onPreExecute on the caller's thread, then doInBackground on a new plain thread per execute
 * call. onPostExecute is posted to the main looper unless that thread was interrupted by the time
 * doInBackground returned.
 */
package com.lornelix.utils;

import android.os.Handler;
import android.os.Looper;

public abstract class NoLimitAsyncTask<Params, Progress, Result> {
	private Thread currentThread;

	protected abstract Result doInBackground(Params... params);

	protected abstract void onPostExecute(Result result);

	protected abstract void onPreExecute();

	/**
	 * Only valid after execute, since currentThread is null until then; the argument is ignored.
	 */
	public void cancel(boolean mayInterruptIfRunning) {
		currentThread.interrupt();
	}

	public void execute(final Params... params) {
		onPreExecute();

		currentThread = new Thread() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				if (!isInterrupted()) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							onPostExecute(result);
						}
					});
				}
			}
		};

		currentThread.start();
	}
}
