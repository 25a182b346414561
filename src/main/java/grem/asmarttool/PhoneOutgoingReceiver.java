/*
 * Starts MainService with action OUTGOING_CALL, and the dialed number in the "phone_number" extra,
 * for the broadcasts it receives. It does this only when the "autostart" int in the "data"
 * preferences is 1.
 */
package grem.asmarttool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PhoneOutgoingReceiver extends BroadcastReceiver {
    public Intent receivedIntent;
    public Intent outgoingIntent;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    private Context mContext;

    /**
     * Returns the context of the latest onReceive, not the application context, and null before
     * the first broadcast.
     */
    public Context getApplicationContext(){
        return mContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        final int mode = Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE;
        prefsEditor = getApplicationContext().getSharedPreferences("data", mode).edit();

        // for talking with MainService
        outgoingIntent = new Intent("OUTGOING_CALL",null, getApplicationContext(), MainService.class);

        // for info sent with broadcast
        receivedIntent = intent;

        // get app prefs
        prefs = getApplicationContext().getSharedPreferences("data", mode);
        // A missing "autostart" key reads as 0, so nothing is started.
        if(1 == prefs.getInt("autostart", 0)) {
            IntLog.add("[Static phoneStateReceiver]: OUTGOING");
            outgoingIntent.putExtra("phone_number", getCallingNumber(receivedIntent)); // get phone number (if any)
            getApplicationContext().startService(outgoingIntent);
        }
    }

    private String getCallingNumber(Intent intent){
        // The intent argument is not read. getResultData gives the ordered broadcast's current
        // result, which for a new outgoing call holds the number as left by the receivers that ran
        // before this one.
        return getResultData();
    }
}
