/*
 * Fires repeating or counted timers: each received broadcast, if its action is enabled in
 * MainService.mAlarmsEnableMap, reschedules itself through AlarmManager and then starts
 * MainService with the same action. The "count" extra selects the mode: a negative count repeats
 * forever, a count above 1 is decremented and rescheduled, and 0 or 1 is the last firing. For
 * example, count 3 fires three times, as 3, 2 and 1. A missing count defaults to 0, giving a
 * single firing.
 */
package grem.asmarttool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Repeating timers built on the system AlarmManager.
public class AlarmTimersReceiver extends BroadcastReceiver {
  public int count;
  public int nextCount;
  public long interval;
  public Intent intent;
  public Intent serviceIntent;
  private Context mContext;

  public Context getApplicationContext() {
    return mContext;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    mContext = context;
    serviceIntent = new Intent("", null, getApplicationContext(), MainService.class);
    this.intent = intent;
    
    // A disabled or unknown action neither reschedules nor starts the service, so the chain for
    // that timer ends here.
    if (1 == isAlarmEnabled(this.intent.getAction())) {
    
      IntLog.add("[AlarmTimersReceiver]: Action = "+intent.getAction());
      
      // get the count from the intent
      count = intent.getIntExtra("count", 0);

      if (count < 0) {
        nextCount = count;
        interval = intent.getLongExtra("interval", 0);
        doStartAlarmTimer(intent.getAction(), interval, nextCount);
      } else if (count > 1) {
        nextCount = count - 1;
        interval = intent.getLongExtra("interval", 0);
        doStartAlarmTimer(intent.getAction(), interval, nextCount);
      }
      // MainService receives the timer name as the action of the start intent.
      serviceIntent.setAction(intent.getAction());
      getApplicationContext().startService(serviceIntent);
    }
  }

  private void doStartAlarmTimer(String timerName, long interval, int cnt) {
    Context appCont = getApplicationContext();
    Intent intent = new Intent(timerName, null, appCont, AlarmTimersReceiver.class);
    try {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    } catch (Exception e) {}
    intent.putExtra("count", cnt);
    // set another execution interval
    intent.putExtra("interval", interval);
    // PendingIntents are matched by action and target class, not by extras, so request code 1 with
    // FLAG_UPDATE_CURRENT means each timer name has one entry whose count and interval are
    // replaced, and set() replaces that timer's pending alarm.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(
            appCont, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am = (AlarmManager) appCont.getSystemService(Context.ALARM_SERVICE);
    // One-shot alarm at now plus interval. RTC does not wake a sleeping device, so delivery may be
    // late.
    am.set(AlarmManager.RTC, System.currentTimeMillis() + interval, pendingIntent);
  }

  private int isAlarmEnabled(String alarmName) {
    int res = 1;
    synchronized ( MainService.mAlarmsEnableMap ) {
      try {
        Boolean enable = MainService.mAlarmsEnableMap.get(alarmName);
        // A missing entry or false counts as disabled. If an exception is thrown, res keeps its
        // initial 1 and the timer is treated as enabled.
        res = enable != null && enable ? 1 : 0;
      } catch (Exception e) {
        IntLog.add("!Can`t get alarm state <"+alarmName+">:\n"+IntLog.getFirstExceptionTrace(e));
      }
    }
    return res;
  }
}
