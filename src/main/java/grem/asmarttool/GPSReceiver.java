/*
 * Records in the "serv" preferences when GPS was switched on. On each broadcast it acts only if
 * the "data" preference "autostart" is 1. It then reads the boolean extra "enabled" and writes
 * "GPSStarted": 0 when GPS is off, or SystemClock.elapsedRealtime() when it is on. The write is
 * committed synchronously. The broadcast's context is kept in mContext, which is what
 * getApplicationContext returns.
 */
package grem.asmarttool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class GPSReceiver extends BroadcastReceiver {
    public int gpsState;
    public Intent intent;
    public SharedPreferences dataPrefs;
    public SharedPreferences servPrefs;
    public SharedPreferences.Editor dataEditor;
    public SharedPreferences.Editor servEditor;
    public boolean committed; // результат записи в настройки

    private Context mContext;

    /**
     * Returns the context from the latest onReceive, so it is null before the first broadcast.
     */
    public Context getApplicationContext()
    {
        return mContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        dataEditor = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit();
        servEditor = getApplicationContext().getSharedPreferences("serv", Context.MODE_MULTI_PROCESS).edit();
        this.intent = intent;

        dataPrefs = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
        if (1 == (dataPrefs.getInt("autostart", 0))) {

            // A missing "enabled" extra counts as off, so gpsState becomes 0.
            gpsState = (intent.getBooleanExtra("enabled", false) ? 1 : 0);

            servPrefs = getApplicationContext().getSharedPreferences("serv", Context.MODE_MULTI_PROCESS);
            if (gpsState == 0) {
                IntLog.add("[GPSReceiver]: GPS Off");
                servEditor.putLong("GPSStarted", 0);
            } else {
                IntLog.add("[GPSReceiver]: GPS On");
                // elapsedRealtime counts milliseconds since boot, including deep sleep, so the
                // stamp stays comparable through sleep but not across a reboot.
                servEditor.putLong("GPSStarted", SystemClock.elapsedRealtime());
            }

            // commit blocks until the write finishes and returns whether it succeeded.
            committed = servEditor.commit();
        }
    }
}
