/*
 * Relays phone-state broadcasts to MainService when the "autostart" int in the "data" preferences
 * is 1. It reads EXTRA_STATE, logs it and starts MainService with the state string as the intent
 * action, adding the incoming number when the phone is ringing. Other states, or an autostart
 * value other than 1, start nothing.
 */
package grem.asmarttool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {
    public Intent receivedIntent;
    public Intent serviceIntent;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    public String state;
    private Context mContext;

    /**
     * Returns the context of the latest onReceive, not the application context.
     */
    public Context getApplicationContext(){
        return mContext;
    }

    /**
     * CALL_STATE_IDLE, CALL_STATE_RINGING and CALL_STATE_OFFHOOK log IDLE, RING and OFFHOOK; any
     * other value logs nothing.
     */
    void logCallState(int callState) {
        switch (callState) {
            case TelephonyManager.CALL_STATE_IDLE:
                IntLog.add("[Static phoneStateReceiver]: IDLE");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                IntLog.add("[Static phoneStateReceiver]: RING");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                IntLog.add("[Static phoneStateReceiver]: OFFHOOK");
                break;
            default:
        }
    }

    private void logger(int callState) {
        logCallState(callState);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        final int mode = Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE;
        prefsEditor = getApplicationContext().getSharedPreferences("data", mode).edit();

        // for talking with MainService
        serviceIntent = new Intent("",null, getApplicationContext(), MainService.class);
        // Reset on every broadcast, so a disabled autostart leaves no state from an earlier call
        // on this instance.
        state = "";

        // for info sent with broadcast
        receivedIntent = intent;

        // get app prefs
        prefs = getApplicationContext().getSharedPreferences("data", mode);
        if(1 == prefs.getInt("autostart", 0)) {
            // Get call state
            state = receivedIntent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Perform according to state
            if(TelephonyManager.EXTRA_STATE_IDLE.compareTo(state) == 0) {
                logger(TelephonyManager.CALL_STATE_IDLE);
                serviceIntent.setAction(TelephonyManager.EXTRA_STATE_IDLE);
                getApplicationContext().startService(serviceIntent);
            } else if(TelephonyManager.EXTRA_STATE_RINGING.compareTo(state) == 0) {
                logger(TelephonyManager.CALL_STATE_RINGING);
                // The number is forwarded under the same EXTRA_INCOMING_NUMBER key that the
                // broadcast used.
                serviceIntent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, getIncmNumber(receivedIntent)); // get number when incoming
                serviceIntent.setAction(TelephonyManager.EXTRA_STATE_RINGING);
                getApplicationContext().startService(serviceIntent);
            } else if(TelephonyManager.EXTRA_STATE_OFFHOOK.compareTo(state) == 0) {
                logger(TelephonyManager.CALL_STATE_OFFHOOK);
                serviceIntent.setAction(TelephonyManager.EXTRA_STATE_OFFHOOK);
                getApplicationContext().startService(serviceIntent);
            }
        }
    }

    private String getIncmNumber(Intent intent){
        // A null or empty number becomes "", so the extra is always a non-null string.
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if(number == null || number.length() == 0) number = "";
        return number;
    }
}
