/*
 * Registers four receivers on the application context, for phone state, new outgoing calls and
 * precise call state, and forwards each event to the owning MainService. The receivers live in
 * static fields. CreateReceiver skips any that is already set, and DestroyReceiver unregisters and
 * clears each one, so the two are called as a pair. getContext() must be a MainService, because
 * every callback casts it.
 */
package grem.asmarttool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

public class PhoneReceiver extends ICBase {
    static BroadcastReceiver m1Receiver;
    static BroadcastReceiver m2Receiver;
    static BroadcastReceiver mOReceiver;
    static BroadcastReceiver mPReceiver;

    /**
     * Shared by all receivers. memNumber carries the ringing number, and memArg is passed as it is
     * to every callback.
     */
    private static final Memory memNumber = new Memory();
    private static final Memory memArg = new Memory();

    public void CreateReceiver(){
        // [m1Receiver]
        if(m1Receiver == null) {
            IntentFilter filter = new IntentFilter("android.intent.action.PHONE_STATE");
            // Highest priority for the first PHONE_STATE receiver; the second uses -999, so the
            // two listen at opposite ends of the priority range.
            filter.setPriority(Integer.MAX_VALUE);
            m1Receiver = new phoneStateReceiver1();
            getContext().getApplicationContext().registerReceiver(m1Receiver, filter);
        }

        // [m2Receiver]
        if(m2Receiver == null) {
            IntentFilter filter = new IntentFilter("android.intent.action.PHONE_STATE");
            filter.setPriority(-999);
            m2Receiver = new phoneStateReceiver2();
            getContext().getApplicationContext().registerReceiver(m2Receiver, filter);
        }

        // [mOReceiver]
        if(mOReceiver == null) {
            // NEW_OUTGOING_CALL is an ordered broadcast, and -999 puts this receiver after
            // higher-priority ones, so it sees the number as they leave it.
            IntentFilter filter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
            filter.setPriority(-999);
            mOReceiver = new phoneOutgoingReceiver();
            getContext().getApplicationContext().registerReceiver(mOReceiver, filter);
        }

        // [mPReceiver]
        if(mPReceiver == null) {
            // A failure to register the precise-state receiver is only logged as a short trace.
            try {
                IntentFilter filter = new IntentFilter("android.intent.action.PRECISE_CALL_STATE");
                filter.setPriority(Integer.MAX_VALUE);
                mPReceiver = new precisePhoneStateReceiver();
                getContext().getApplicationContext().registerReceiver(mPReceiver, filter);
            } catch(Exception e){
                IntLog.add("!cant register precisePhoneStateReceiver: "+IntLog.getFirstExceptionShortTrace(e));
            }
        }
    }

    /**
     * Clearing each field after unregistering lets a later CreateReceiver register fresh
     * instances.
     */
    public void DestroyReceiver(){
        if(m1Receiver != null) {
            getContext().getApplicationContext().unregisterReceiver(m1Receiver);
            m1Receiver = null;
        }
        if(m2Receiver != null) {
            getContext().getApplicationContext().unregisterReceiver(m2Receiver);
            m2Receiver = null;
        }
        if(mOReceiver != null) {
            getContext().getApplicationContext().unregisterReceiver(mOReceiver);
            mOReceiver = null;
        }
        if(mPReceiver != null) {
            getContext().getApplicationContext().unregisterReceiver(mPReceiver);
            mPReceiver = null;
        }
    }

    public class phoneStateReceiver1 extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            /*
                 * getExtra holds information about call incoming/outgoing/called number
            */
            if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // On RINGING, the number goes to MainService before the ring event. OFFHOOK and
                // IDLE map straight to their handlers.
                if(TelephonyManager.EXTRA_STATE_RINGING.compareTo(state) == 0) {
                    String strNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    // A null or empty number becomes "", so the number handler never receives
                    // null.
                    if (strNumber == null || strNumber.length() == 0) strNumber = "";

                    ((MainService)getContext()).onIncmNumber_1593(memNumber.setValue(strNumber));
                    ((MainService)getContext()).onRing_1593(memArg);
                } else if(TelephonyManager.EXTRA_STATE_OFFHOOK.compareTo(state) == 0) {
                    ((MainService) getContext()).onOffHook_1593(memArg);
                } else if(TelephonyManager.EXTRA_STATE_IDLE.compareTo(state) == 0) {
                    ((MainService) getContext()).onIdle_1593(memArg);
                }
            }
        }
    }

    public class phoneStateReceiver2 extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            /*
                 * getExtra holds information about call incoming/outgoing/called number
            */
            if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // Only OFFHOOK reaches MainService here, through onOffHook2; the RINGING and IDLE
                // branches do nothing.
                if(TelephonyManager.EXTRA_STATE_RINGING.compareTo(state) == 0) {
                } else if(TelephonyManager.EXTRA_STATE_OFFHOOK.compareTo(state) == 0) {
                    ((MainService)getContext()).onOffHook2_1593(memArg);
                } else if(TelephonyManager.EXTRA_STATE_IDLE.compareTo(state) == 0) {
                }
            }
        }
    }

    public class phoneOutgoingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
                ((MainService) getContext()).saveCallingNumber(getResultData());
                ((MainService) getContext()).onOutgoing_1593(memArg);
            }
        }
    }

    public class precisePhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // 1 -- the foreground call is active
            int mForegroundCallState = intent.getIntExtra("foreground_state",-2);
            // Without the extra the default is -2. That value, like any other value besides 1, is
            // ignored.
            if(mForegroundCallState == 1) {
                ((MainService) getContext()).onCallStateActive_1593(memArg);
            }
        }
    }

}
