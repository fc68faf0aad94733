/*
 * Subclasses supply doInBackground. execute hands a single run to the executor, which calls
 * doInBackground on its thread and posts onPostExecute to the main looper. cancel sets a flag and
 * can interrupt the running thread.
 */
package kr.co.sysavan.sspatcher;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs doInBackground on the given executor and then onPostExecute on the main looper, unless the
 * task was cancelled first.
 */
public abstract class SSAsyncTask<Params, Progress, Result> {
	static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * volatile so that a cancel on the main thread is seen by the worker thread.
	 */
	private volatile boolean mCancelled = false;
	private volatile Thread mThread = null;

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	@SafeVarargs
	public final SSAsyncTask<Params, Progress, Result> execute(Executor exec, final Params... params) {
		exec.execute(new Runnable() {
			@Override
			public void run() {
				mThread = Thread.currentThread();
				final Result result = doInBackground(params);
				mThread = null;
				// The flag is read only once, after doInBackground returns, so a cancel that comes
				// after this check still lets onPostExecute run.
				if (!mCancelled) {
					sMainHandler.post(new Runnable() {
						@Override
						public void run() {
							onPostExecute(result);
						}
					});
				}
			}
		});
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		Thread t = mThread;
		if (mayInterruptIfRunning && t != null) {
			t.interrupt();
		}
		return true;
	}

	public final boolean isCancelled() {
		return mCancelled;
	}
}
