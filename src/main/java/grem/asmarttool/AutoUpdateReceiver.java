package grem.asmarttool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Schedules the automatic update check. "SET_UPDATE_PAR" (long extra "interval", 0 = off) from
 * hidden_settings sets or cancels the alarm, "RESTART_UPDATE" from MainService sets it again when
 * it is missing, and the alarm itself ("CHK_UPDATE_AUTO") starts UpdateService and sets the next
 * one. The alarm, interval and next time are kept in the "autoupdate" prefs.
 */
public class AutoUpdateReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Context appCont = context.getApplicationContext();
    SharedPreferences prefs = appCont.getSharedPreferences("autoupdate", Context.MODE_MULTI_PROCESS);
    String action = intent.getAction();
    long interval = prefs.getLong("interval", 0);
    IntLog.add("[AutoUpdateReceiver]: Action = " + action);
    if ("SET_UPDATE_PAR".equals(action)) {
      interval = intent.getLongExtra("interval", 0);
      setAlarm(appCont, prefs, interval, interval > 0 ? System.currentTimeMillis() + interval : 0);
    } else if ("RESTART_UPDATE".equals(action)) {
      // The stored time is kept; one already past fires at once.
      long next = prefs.getLong("next", 0);
      if (interval > 0) setAlarm(appCont, prefs, interval, next > 0 ? next : System.currentTimeMillis() + interval);
    } else if ("CHK_UPDATE_AUTO".equals(action)) {
      appCont.startService(new Intent("CHK_UPDATE_AUTO", null, appCont, UpdateService.class));
      setAlarm(appCont, prefs, interval, interval > 0 ? System.currentTimeMillis() + interval : 0);
    }
  }

  /**
   * next 0 cancels the alarm and its PendingIntent, so the FLAG_NO_CREATE look-ups in MainService
   * and hidden_settings find none. Request code 2000 and action CHK_UPDATE_AUTO must stay as those
   * look-ups use them.
   */
  private void setAlarm(Context appCont, SharedPreferences prefs, long interval, long next) {
    Intent intent = new Intent(appCont, AutoUpdateReceiver.class);
    intent.setAction("CHK_UPDATE_AUTO");
    AlarmManager am = (AlarmManager) appCont.getSystemService(Context.ALARM_SERVICE);
    if (next == 0) {
      PendingIntent pi = PendingIntent.getBroadcast(appCont, 2000, intent, PendingIntent.FLAG_NO_CREATE);
      if (pi != null) {
        am.cancel(pi);
        pi.cancel();
      }
    } else {
      PendingIntent pi = PendingIntent.getBroadcast(appCont, 2000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      am.set(AlarmManager.RTC_WAKEUP, next, pi);
    }
    prefs.edit().putLong("interval", interval).putLong("next", next).commit();
  }
}
