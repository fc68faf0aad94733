package kr.co.sysavan.sspatcher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.Executor;

/**
 * The executor that network work runs on: a thread each for as many jobs as run at once.
 */
public class SSNetworkThreadExecutor implements Executor {
	private static SSNetworkThreadExecutor sInst = null;

	private final ExecutorService mPool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "SSNetworkThread");
			t.setDaemon(true);
			return t;
		}
	});

	public static synchronized SSNetworkThreadExecutor inst() {
		if (sInst == null) {
			sInst = new SSNetworkThreadExecutor();
		}
		return sInst;
	}

	@Override
	public void execute(Runnable command) {
		mPool.execute(command);
	}
}
