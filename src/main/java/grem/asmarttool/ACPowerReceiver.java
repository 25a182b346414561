/*
 * Handles a power-connected broadcast. Only when the "autostart" int in the "data" preferences is
 * 1 does it store the current time as "ACPowerTime" in the "serv" preferences, log the event and
 * start MainService with action "power_connected". Any other value, including a missing key (read
 * as 0), does nothing.
 */
package grem.asmarttool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ACPowerReceiver extends BroadcastReceiver {
	/**
	 * Returns the context saved by onReceive, so it is null until the first broadcast arrives.
	 */
	public Context getApplicationContext() {
		return mContext;
	}
	
	private Context mContext;
	public SharedPreferences.Editor dataEditor;
	public SharedPreferences.Editor servEditor;
	public SharedPreferences dataPrefs;
	public SharedPreferences servPrefs;
	public Intent powerIntent;
	public boolean committed;
	
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		dataEditor = getApplicationContext().getSharedPreferences("data",Context.MODE_MULTI_PROCESS).edit();
		servEditor = getApplicationContext().getSharedPreferences("serv",Context.MODE_MULTI_PROCESS).edit();
		powerIntent = new Intent("power_connected", null, this.getApplicationContext(), MainService.class);
		dataPrefs = getApplicationContext().getSharedPreferences("data",Context.MODE_MULTI_PROCESS);
		servPrefs = getApplicationContext().getSharedPreferences("serv",Context.MODE_MULTI_PROCESS);
		
		if(1 == dataPrefs.getInt("autostart", 0)) {
			servEditor.putLong("ACPowerTime", System.currentTimeMillis());
			// commit writes synchronously, so the timestamp is stored before the service is
			// started; committed keeps the success flag.
			committed = servEditor.commit();
			IntLog.add("[ACPowerReceiver]: POWER_CONNECTED");
			getApplicationContext().startService(powerIntent);
		}
	}
}
