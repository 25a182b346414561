package grem.asmarttool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ScreenReceiver extends ICBase
{
	private final static Memory memArg = new Memory();
	BroadcastReceiver mReceiver;
	
	public void CreateReciver()
	{
		// The null check keeps the receiver from being registered twice. Unregistering uses the
		// same application context.
		if (mReceiver == null)
		{
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			mReceiver = new ScrReceiver();
			getContext().getApplicationContext().registerReceiver(mReceiver, filter);
		}
	}
	
	public void DestroyReciver()
	{  
		if (mReceiver != null)
		{
			getContext().getApplicationContext().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	public class ScrReceiver extends BroadcastReceiver
	{	
		/**
		 * getContext() must be the MainService for this cast.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
				((MainService)getContext()).onScreenOnEvent(memArg);
			else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
				((MainService)getContext()).onScreenOffEvent(memArg);
		}
	}
}
