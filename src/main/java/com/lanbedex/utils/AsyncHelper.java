package com.lanbedex.utils;

import android.util.Log;

/**
 * Runs blocking work off the UI thread.
 */
public class AsyncHelper {

	/**
	 * Starts task on a new thread named from tag. An exception that the task throws is logged
	 * under tag.
	 */
	public static void runInBackground(final String tag, final Runnable task) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Exception e) {
					Log.e(tag, "background task failed", e);
				}
			}
		}, tag + " background");
		thread.start();
	}
}
