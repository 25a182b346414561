/*
 * Starts MainService with an empty action on any broadcast it receives, but only when the
 * "autostart" preference in the "data" file is 1. That preference is read again on each broadcast.
 */
package grem.asmarttool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class RiseReceiver extends BroadcastReceiver {

    public Intent serviceIntent;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    private Context mContext;

    /**
     * Returns the context from the latest onReceive, not the application context.
     */
    public Context getApplicationContext() {
        return mContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        prefsEditor = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit();
        serviceIntent = new Intent("", null, getApplicationContext(), MainService.class);

        prefs = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
        if (1 == prefs.getInt("autostart", 0)) {
            getApplicationContext().startService(serviceIntent);
        }
    }
}
