/*
 * Keeps MainService coming back through AlarmManager with two PendingIntents that target it, using
 * request codes 1 and 11. doStart arms them as exact one-shot RTC alarms 1 s and 3 s ahead through
 * a reflectively found setExact. Without setExact, it instead arms a repeating 1 s alarm on the
 * second PendingIntent only. init must run before any other call. doStop cancels both alarms.
 * doScheduleRestart arms PendingIntents that carry the service's start action, and mAct picks
 * which action getPI, getPI2 and isPIExist build.
 */
package grem.asmarttool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

public class Restarter extends ICBase {
    MainService service;
    private Context appCont;

    private PendingIntent sPi;
    private PendingIntent sPi2;

    /**
     * One second and three seconds, in milliseconds.
     */
    private static final long INTERVAL = 1000L*1;
    private static final long INTERVAL2 = 1000L*3;

    private AlarmManager am;

    @Override
    public void init(){
        Context mCont = getContext();
        // The context must be a MainService, or this cast throws.
        service = (MainService) mCont;
        appCont = mCont.getApplicationContext();

        am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);

        try {
            // setExact is looked up by reflection because older platforms lack it. A null result
            // selects the repeating-alarm path in doStart.
            setExactMethod = AlarmManager.class.getMethod("setExact"
                    , new Class[] { int.class
                            , long.class
                            , PendingIntent.class
                    });
        }catch(Exception e){
            setExactMethod=null;
        }

        sPi = getPI();
        sPi2 = getPI2();
    }

    /**
     * Static, so it is shared by every instance and reassigned by each init.
     */
    static Method setExactMethod;

    private boolean started;
    /**
     * Normally "". It is set to the start action only while PendingIntents are built, and is put
     * back right after.
     */
    private String mAct="";

    public void doStop(){
        // Only the log depends on existing PendingIntents; both cancels run in every case.
        if(isPIExist())
            IntLog.add("[Restarter]: doStop");
        am.cancel(sPi);
        am.cancel(sPi2);
        started=false;
    }

    public void doStart(){
        // One-shot exact alarms fire once, so each repeated doStart re-arms them. On the repeating
        // path a repeated doStart changes nothing.
        if(started){
            chkSetExact();
        }else{
            IntLog.add("[Restarter]: doStart");

            if(setExactMethod == null){
                // cancel alarms created with the service start action
                mAct=service.serv_st_intent_action;
                am.cancel(getPI());
                am.cancel(getPI2());
                mAct="";

                // RTC alarms go off against wall-clock time without waking the device, here every
                // 1000 ms starting one second from now.
                am.setRepeating(AlarmManager.RTC
                        , System.currentTimeMillis()+INTERVAL
                        , INTERVAL
                        , sPi2);
            }else {
                chkSetExact();
            }

            started=true;
        }
    }

    private void chkSetExact(){
        if (setExactMethod != null) {
            try {
                // Both alarms use the same base time T, so sPi fires at T+1000 and sPi2 at T+3000.
                long time=System.currentTimeMillis();
                setExactMethod.invoke(am, AlarmManager.RTC
                        ,time+INTERVAL
                        , sPi);

                setExactMethod.invoke(am, AlarmManager.RTC
                        ,time+INTERVAL2
                        , sPi2);
            } catch (Exception e) {
                IntLog.add("!AlarmManager.setExact(): " + IntLog.getFirstExceptionTrace(e));
            }
        }
    }

    /**
     * doStop clears started, so the doStart below takes its first-start branch. The sPi and sPi2
     * in use at that moment carry the start action. Afterwards they are rebuilt with the empty
     * action, while the alarms just armed keep the start-action intents.
     */
    public void doScheduleRestart(){
        doStop();
        mAct=service.serv_st_intent_action;
        sPi=getPI();
        sPi2=getPI2();
        mAct="";
        IntLog.add("Shedule restart in 1 second");
        doStart();
        sPi=getPI();
        sPi2=getPI2();
    }

    private boolean isPIExist() {
        // Probes without creating anything. FLAG_NO_CREATE returns null when no PendingIntent
        // matches the current mAct with request code 1 or 11.
        Intent intent = new Intent(appCont, MainService.class);
        intent.setAction(mAct);
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }catch(Exception e){
        }

        // we have two PIs
        PendingIntent p = PendingIntent.getService(appCont, 1, intent,
                PendingIntent.FLAG_NO_CREATE);

        PendingIntent p2 = PendingIntent.getService(appCont, 11, intent,
                PendingIntent.FLAG_NO_CREATE);

        return p != null || p2 != null;
    }

    private PendingIntent getPI(){
        Intent intent = new Intent(appCont, MainService.class);
        intent.setAction(mAct);
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }catch(Exception e){
        }

        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras. Request
        // codes 1 and 11 keep this one separate from getPI2's.
        return PendingIntent.getService(appCont, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPI2(){
        Intent intent = new Intent(appCont, MainService.class);
        intent.setAction(mAct);
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }catch(Exception e){
        }

        return PendingIntent.getService(appCont, 11, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
