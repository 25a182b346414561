package grem.asmarttool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Off unneeded Bluetooth: checks every second on the main thread, and turns Bluetooth off once it
 * has been on with no headset or audio device connected for the given time.
 */
public class BTWatcher
{
	private final MainService mService;
	private final Handler mHandler = new Handler();
	private long mTimeout;
	private long mUnusedSince;

	public BTWatcher(MainService service)
	{
		mService = service;
	}

	private final Runnable pollRun = new Runnable()
	{
		@Override
		public void run()
		{
			long now = SystemClock.elapsedRealtime();
			try {
				BluetoothAdapter adapter = ((BluetoothManager)mService.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
				if (adapter == null || !adapter.isEnabled()
					|| adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
					|| adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED)
					mUnusedSince = now;
				else if (now - mUnusedSince >= mTimeout)
				{
					IntLog.add("[BTWatcher]: no device connected for " + mTimeout + " ms, turn Bluetooth off");
					adapter.disable();
					mUnusedSince = now;
				}
			} catch (Exception e) {
				IntLog.add("[BTWatcher]: !cant check Bluetooth: " + IntLog.getFirstExceptionShortInfo(e));
			}
			mHandler.postDelayed(this, 1000);
		}
	};

	/** Bluetooth on with nothing connected for timeout ms, counted from now, is turned off. A restart replaces the running check. */
	public void start(long timeout)
	{
		mHandler.removeCallbacks(pollRun);
		mTimeout = timeout;
		mUnusedSince = SystemClock.elapsedRealtime();
		IntLog.add("[BTWatcher]: start, timeout = " + mTimeout);
		mHandler.postDelayed(pollRun, 1000);
	}

	public void stop()
	{
		mHandler.removeCallbacks(pollRun);
	}
}
