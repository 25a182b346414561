/*
 * Receives the alarms set by RingIncAlarm. Only when the "autostart" preference is 1, it starts
 * MainService with an action chosen from the RING_INC_TYPE extra.
 */
package grem.asmarttool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class RingIncReceiver extends BroadcastReceiver {

    public Intent serviceIntent;
    public Intent receivedIntent;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    private Context mContext;

    /**
     * Returns the context given to the latest onReceive, not the application context.
     */
    public Context getApplicationContext() {
        return mContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        prefsEditor = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit();
        serviceIntent = new Intent("", null, getApplicationContext(), MainService.class);
        receivedIntent = intent;

        prefs = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
        if (1 == prefs.getInt("autostart", 0)) {
            // A missing extra defaults to 0, which gives RING_VIB_ENDED.
            setActionForType(receivedIntent.getIntExtra("RING_INC_TYPE", 0));
            getApplicationContext().startService(serviceIntent);
        }
    }

    void setActionForType(int type) {
        // A type other than 0, 1 or 2 keeps the empty action set in the constructor, and the
        // service is still started.
        switch (type) {
            case 0:
                serviceIntent.setAction("RING_VIB_ENDED");
                break;
            case 1:
                serviceIntent.setAction("RING_INC_1");
                break;
            case 2:
                serviceIntent.setAction("RING_INC_2");
                break;
        }
    }
}
