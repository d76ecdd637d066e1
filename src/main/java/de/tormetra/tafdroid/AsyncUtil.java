package de.tormetra.tafdroid;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks on the shared thread pool, so tasks run side by side instead of queueing
 * behind each other on the serial executor.
 */
public class AsyncUtil {

	@SafeVarargs
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
