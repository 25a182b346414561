/*
 * Starting this thread also launches a watchdog that waits up to mTimeout milliseconds for it to
 * finish and prints HANGED_THREAD if it is still alive; the worker is never interrupted or
 * stopped.
 */
package grem.roothelper;

public class TimeOutedThread extends Thread {

	long mTimeout;

	TimeOutedThread(long timeout) {
		mTimeout = timeout;
	}

	@Override
	public void start() {
		super.start();
		new Watchdog(this).start();
	}

	public class Watchdog extends Thread {
		Thread workerThread;

		public Watchdog(Thread workerThread) {
			this.workerThread = workerThread;
		}

		@Override
		public void run() {
			try {
				workerThread.join(mTimeout);
			} catch (Exception e) {
			}

			if (workerThread.isAlive())
				System.out.println(RootHelper.HANGED_THREAD);
		}
	}
}
