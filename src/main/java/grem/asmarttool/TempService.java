package grem.asmarttool;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Answers ("ANSWER") or ends ("END_CALL") a call through the telephony API in its own process, so
 * a failure there leaves MainService running. Short-lived: every start command ends with
 * stopSelf(). The log lines and the error flag go back to MainService as its "LOG" (extra logStr)
 * and "ANS_END_ERR_FLG" (extra flag "0"/"1") commands.
 */
public class TempService extends Service {
  public static TempService service;
  public Intent serv_st_intent;
  public String serv_st_intent_action;
  public String lastAction;
  public AnswerEndCall answerEndCall;
  public String errFlg;
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  @Override
  public void onCreate() {
    super.onCreate();
    lastAction = "";
    answerEndCall = new AnswerEndCall() {
      @Override
      public void sendLog(String logStr) {
        // answer_API and end_call_API end with these lines when neither ITelephony nor
        // ITelecomService took the call.
        if ("!cant Answer by API".equals(logStr) || "!cant End Call by API".equals(logStr)) errFlg = "1";
        sendCommand("LOG", "logStr", logStr);
      }
    };
    answerEndCall.setContext(this);
    answerEndCall.setId(2527);
    answerEndCall.init();
  }
  public void sendCommand(String command, String extraName, String extraValue) {
    Intent intent = new Intent(command, null, getApplicationContext(), MainService.class);
    intent.putExtra(extraName, extraValue);
    getApplicationContext().startService(intent);
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    service = this;
    // A null intent or null action becomes an empty one, so the comparisons below can't throw.
    serv_st_intent = intent == null ? new Intent() : intent;
    serv_st_intent_action = serv_st_intent.getAction();
    serv_st_intent_action = serv_st_intent_action == null ? "" : serv_st_intent_action;
    lastAction = serv_st_intent_action;
    errFlg = "0";
    if ("ANSWER".compareTo(lastAction) == 0) {
      answerEndCall.answer_API();
      sendCommand("ANS_END_ERR_FLG", "flag", errFlg);
    } else if ("END_CALL".compareTo(lastAction) == 0) {
      answerEndCall.end_call_API();
      sendCommand("ANS_END_ERR_FLG", "flag", errFlg);
    }
    stopSelf();
    // Not recreated by the system after being killed.
    return START_NOT_STICKY;
  }
}
