/*
 * Forwards the system shutdown broadcast to MainService: CreateReciver registers a receiver for it
 * once on the application context, and DestroyReciver unregisters it from that same context.
 * getContext() must be the MainService for the forwarding cast to work.
 */
package grem.asmarttool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ShutdownReceiver extends ICBase
{
	private final static Memory memArg = new Memory();
	BroadcastReceiver mReceiver;
	
	public void CreateReciver()
	{
		if (mReceiver == null)
		{
			IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
			// One below SYSTEM_HIGH_PRIORITY, which puts this receiver early among the ordered
			// receivers of the broadcast.
			filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY-1);
			mReceiver = new ShutReceiver();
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
	
	public class ShutReceiver extends BroadcastReceiver
	{	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			((MainService)getContext()).onShutdown_5489(memArg);
		}
	}
}
