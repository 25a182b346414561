package grem.asmarttool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;

/**
 * Polls the Bluetooth headset profile every interval on the main thread. It keeps
 * MainService.btConnected current, and a headset that connects while the phone rings is reported
 * through onBTConnected, as mProfileListener does at the start of the ring.
 */
public class BTWatcher
{
	private final MainService mService;
	private final Handler mHandler = new Handler();
	private long mInterval;
	private boolean mConnected;

	public BTWatcher(MainService service)
	{
		mService = service;
	}

	private final Runnable pollRun = new Runnable()
	{
		@Override
		public void run()
		{
			boolean connected = false;
			try {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				connected = adapter != null && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
			} catch (Exception e) {
				IntLog.add("[BTWatcher]: !cant read BT headset state: " + IntLog.getFirstExceptionShortInfo(e));
			}
			if (connected != mConnected)
			{
				mConnected = connected;
				mService.btConnected = connected ? 1 : 0;
				IntLog.add("[BTWatcher]: BT headset " + (connected ? "connected" : "disconnected"));
				if (connected)
				{
					TelephonyManager tm = (TelephonyManager)mService.getSystemService(Context.TELEPHONY_SERVICE);
					if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) mService.onBTConnected();
				}
			}
			mHandler.postDelayed(this, mInterval);
		}
	};

	/**
	 * Polls first after delay ms and then every delay ms. A restart replaces the running poll; the
	 * interval is at least one second.
	 */
	public void start(long delay)
	{
		mHandler.removeCallbacks(pollRun);
		mInterval = Math.max(delay, 1000);
		IntLog.add("[BTWatcher]: start, interval = " + mInterval);
		mHandler.postDelayed(pollRun, mInterval);
	}

	public void stop()
	{
		mHandler.removeCallbacks(pollRun);
		mConnected = false;
	}
}
