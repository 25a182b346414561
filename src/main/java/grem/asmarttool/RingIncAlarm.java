/*
 * Schedules wall-clock alarms that broadcast to RingIncReceiver, each tagged with a type: 0 for a
 * one-shot after the vibration duration, 1 or 2 for repeats at the slow or fast interval from
 * global variables.
 */
package grem.asmarttool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class RingIncAlarm extends ICBase {
	
	private Context appCont;
	private AlarmManager am;

	@Override
	public void init() {
		Context mCont = getContext();
		MainService service = (MainService) mCont;
        appCont = mCont.getApplicationContext();
        am = (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
	}
	
	public void doStop() {
		// Every PendingIntent here has the same receiver and request code 1, and extras do not
		// affect matching, so this cancels the alarm whatever its type.
		am.cancel(getPI(0));
	}
	
    public void doStartSlow() {
    	long mInterval = GlobalVarManager.getVar("ringIncSlowInterval").readLong();
    	Start(mInterval, 1);
    }
    
    public void doStartFast() {
    	long mInterval = GlobalVarManager.getVar("ringIncFastInterval").readLong();
    	Start(mInterval, 2);
    }
    
    public void doStartOnce(){
    	long vibratingDuration = GlobalVarManager.getVar("vib_dur").readLong();
    	am.set(AlarmManager.RTC,
    		   System.currentTimeMillis() + vibratingDuration,
    		   getPI(0));
    }
    
    private void Start(long mInterval, int type) {
    	// First fire is one interval from now. A new alarm replaces any with a matching
    	// PendingIntent, so only one schedule is active.
    	am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + mInterval, mInterval, getPI(type));

    }
    
    private PendingIntent getPI(int Type) {
        final Intent intent = new Intent(appCont, RingIncReceiver.class);
        try {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        } catch (Exception ignore) {
        }
        intent.putExtra("RING_INC_TYPE", Type);
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent and overwrites its RING_INC_TYPE
        // extra.
        return PendingIntent.getBroadcast(appCont, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
