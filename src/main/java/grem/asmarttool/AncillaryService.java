/*
 * Short-lived started service. For the action "foreground" it enters the foreground with an
 * ongoing notification and leaves it again at once; for any action it then stops itself. It
 * records the normalized start intent and action in its fields and keeps the latest started
 * instance in the static service field. START_NOT_STICKY keeps the system from recreating it after
 * it is killed.
 */
package grem.asmarttool;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AncillaryService extends Service {
  public static AncillaryService service;
  public Intent serv_st_intent;
  public String serv_st_intent_action;
  public String lastAction;
  public Memory memory;
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  @Override
  public void onCreate() {
    super.onCreate();
    lastAction = "";
  }
  @SuppressWarnings("deprecation")
  public void _startForeground() {
    Service ctx = this;
    Intent i = new Intent();
    // The content intent wraps an empty Intent, and the notification uses id 1 in startForeground.
    PendingIntent pIntent = PendingIntent.getService(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder mBilder = new Notification.Builder(this);
        mBilder.setContentTitle("ASmartTool");
        mBilder.setContentText(" ");
        mBilder.setSmallIcon(R.drawable.notify);
        mBilder.setAutoCancel(false);
        mBilder.setOngoing(true);
        mBilder.setContentIntent(pIntent);
    // getNotification is the deprecated builder call covered by the SuppressWarnings annotation.
    Notification nf = mBilder.getNotification();
    IntLog.add("[AncillaryService]: startForeground");
    ctx.startForeground(1, nf);
  }
  public void _stopForeground() {
    IntLog.add("[AncillaryService]: stopForeground");
    stopForeground(true);
  }
  public void onData(Memory memory) {
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    service = this;
    // A null intent, as on some restarts, and a null action are both replaced, so lastAction is
    // never null and the comparison below cannot throw.
    serv_st_intent = intent == null ? new Intent() : intent;
    serv_st_intent_action = serv_st_intent.getAction();
    serv_st_intent_action = serv_st_intent_action == null ? "" : serv_st_intent_action;
    serv_st_intent.setAction(serv_st_intent_action);
    lastAction = serv_st_intent_action;
    if ("foreground".compareTo(lastAction) == 0) {
      _startForeground();
      _stopForeground();
    }
    IntLog.add("[AncillaryService]: stopSelf");
    // The service stops after every start command, including right after the foreground toggle.
    stopSelf();
    return START_NOT_STICKY;
  }
}
