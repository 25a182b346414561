/*
 * When the "data" preference "autostart" is 1, starts MainService with an action built from this
 * process's id. The mask "killPID#%1", the symbol "%" and the PID are passed to Methods.formatStr,
 * and its result becomes the intent's action.
 */
package grem.asmarttool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class GetPIDReceiver extends BroadcastReceiver {
    public Intent serviceIntent;
    public SharedPreferences dataPrefs;
    public SharedPreferences.Editor dataEditor;
    public String formatResult;
    public String formatMask = "killPID#%1";
    public String formatSymbol = "%";

    private Context mContext;

    public Context getApplicationContext()
    {
        return mContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        dataEditor = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit();
        // The intent names MainService explicitly, so it reaches that service whatever action is
        // set; the empty action is replaced before sending.
        serviceIntent = new Intent("", null, getApplicationContext(), MainService.class);

        dataPrefs = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
        if (1 == (dataPrefs.getInt("autostart", 0))) {
            formatResult = Methods.formatStr(formatMask, formatSymbol, String.valueOf(getMyPID()));
            serviceIntent.setAction(formatResult);
            getApplicationContext().startService(serviceIntent);
        }
    }

    /**
     * The id of the process running this receiver.
     */
    public int getMyPID() {
        return android.os.Process.myPid();
    }
}
