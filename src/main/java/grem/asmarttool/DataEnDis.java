package grem.asmarttool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

/**
 * Switches mobile data and reports whether it is on: the public TelephonyManager API from API 26,
 * its hidden twin by reflection on API 21-25 and ConnectivityManager's before that.
 */
public class DataEnDis extends ICBase
{
	private static final long WAIT_MS = 3000;
	private final Memory memRes = new Memory();
	private TelephonyManager mTm;
	private ConnectivityManager mCm;

	@Override
	public void init()
	{
		mTm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
		mCm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private boolean isDataOn()
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return mTm.isDataEnabled();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return (Boolean)TelephonyManager.class.getMethod("getDataEnabled").invoke(mTm);
			return (Boolean)ConnectivityManager.class.getMethod("getMobileDataEnabled").invoke(mCm);
		}
		catch (Exception e)
		{
			IntLog.add("[DataEnDis]: !cant read mobile data state: " + IntLog.getFirstExceptionShortInfo(e));
			return false;
		}
	}

	/**
	 * The argument is unused; the result reads true while mobile data is on.
	 */
	public Memory Enabled(Memory arg)
	{
		return memRes.setValue(isDataOn());
	}

	/**
	 * Returns only when the state matches the request or after WAIT_MS, since menuactivity ends
	 * its process right after this call.
	 */
	@SuppressWarnings("deprecation")
	public void doEnabled(Memory on)
	{
		boolean enable = on.readBool();
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mTm.setDataEnabled(enable);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) TelephonyManager.class.getMethod("setDataEnabled", boolean.class).invoke(mTm, enable);
			else ConnectivityManager.class.getMethod("setMobileDataEnabled", boolean.class).invoke(mCm, enable);
		}
		catch (Exception e)
		{
			IntLog.add("[DataEnDis]: !cant switch mobile data: " + IntLog.getFirstExceptionShortInfo(e));
			return;
		}
		long endTime = SystemClock.uptimeMillis() + WAIT_MS;
		while (isDataOn() != enable && SystemClock.uptimeMillis() < endTime) SystemClock.sleep(100);
	}
}
