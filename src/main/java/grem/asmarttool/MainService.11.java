package grem.asmarttool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Service holding the call, proximity and setup-wizard state. The int fields ending in
 * TriggerState or ListenerState start at -1, so the first transition always passes their "!=
 * value" guards. After that, each guarded block runs only once per change of state.
 */
public class MainService extends Service {

    public int btConnected;
    public Intent serv_st_intent;
    public int inCallProxiEnabled;
    public int afterCallCleared;
    public int testStep;
    public float proxiValue;
    /**
     * -1 until doStopOpt first unregisters sensorListener. After that it is 1, and later stops
     * skip the unregister.
     */
    public int sensorListenerState = -1;
    public int proxiInCallState = -1;
    private int truePhoneState = 2;
    public boolean proxiListenerStarted;
    public boolean lastServStateCommitted;
    public boolean idleStateSaved;
    public boolean answerFlagCleared;
    public boolean endFlagCleared;
    public int idleChannel;
    public int staticState;
    public int staticCounter;
    public String incomingNumber;
    public String autoAnswerReason;
    public int contactLookup;
    public int hookKeysMode;
    public long delayMs;
    public int delayCount;
    public int pendingDelay;
    public int timerIntervalMs;
    public int hookMode;
    public int brMode;
    public int partialWakeEnabled;
    public int savedBrightness;
    public int masterState;
    public int spStep;
    public int doStopFlag;
    public Intent accessibilityIntent;
    public Intent waitIntent;
    public int ringOptB;
    public int phaseState;
    public int ringOptA;
    public int spFlag;
    public int callerNameEnabled;
    public int phoneReceiverState = -1;
    public int ringMode;
    public int partialWakeHeld;
    public int stopRequested;
    public int idleTriggerState = -1;
    public int afterCallTriggerState = -1;
    public int proxiTriggerState = -1;
    public int masterTriggerState = -1;
    public SensorManager sensorManager;
    public static MainService service;
    public static SettingObserver settingObserver;
    public WakeLocks wakeLocks;
    public MTimer proxiRetryTimer;
    public MTimer proxiTestTimer;
    public MTimer speakerOffTimer2;
    public MTimer speakerOffFailTimer;
    public MTimer wakeCheckTimer;
    public MTimer wakeRetryTimer;
    public MTimer proxiWakeTimer;
    public MTimer proxiOffTimer;
    public MTimer proxiOffPollTimer;
    public MTimer proxiCheckTimer;
    public MTimer proxiLockTimer;
    public MTimer plugWaitTimer3;
    public MTimer plugCycleTimer;
    public MTimer plugPollTimer;
    public MTimer plugCheckTimer;
    public MTimer hsUnplugTimer;
    public MTimer screenOnCheckTimer2;
    public MTimer screenOnFailTimer;
    public MTimer hsPlugTimer;
    public MTimer screenOffFailTimer;
    public MTimer screenOnPollTimer;
    public MTimer masterProxTimer;
    public MTimer spOnPollTimer;
    public MTimer spOnFailTimer;
    public MTimer masterCheckTimer;
    public MTimer masterTimer;
    public MTimer speakerWaitTimer;
    public MTimer answerToastTimer;
    public MTimer endCallPollTimer;
    public MTimer endMasterTimer;
    public MTimer idleTimer2;
    public MTimer nonProgEndTimer2;
    public MTimer ringStartTimer2;
    public MTimer periodicTimer;
    public MTimer accessibilityCheckTimer;
    public MTimer afterCallTimer2;
    public MTimer proxiTestTimeout;
    public MTimer proxiTestTimer2;
    public MTimer proximityTimer;
    public MTimer powerTimer;
    public MTimer killTimer;
    public MTimer answerHookTimer;
    public MTimer answerPollTimer;
    /**
     * Keeps only the most recent reading in sensorEvent. Accuracy changes are ignored.
     */
    public SensorEventListener sensorListener = new SensorEventListener () {
    public void onAccuracyChanged (Sensor sensor, int accuracy){

         }

    public void onSensorChanged (SensorEvent event) {
        sensorEvent = event;
}};
    public SensorEventListener proxiListener;
    public Counter counter;
    public int afterCallFlag;
    public SensorManager common_sensor_manager;
    public float proxiThreshold;
    public Intent dialogIntent;
    public int ringUnanswered;
    public String dialogTitle;
    public String dialogMessage;
    public String dialogPositive;
    public String dialogNegative;
    public int notifyEnabled;
    public Intent endMasterIntent;
    public int lighterShown;
    public int proxiState;
    public AnswerEndCall answerEndCall;
    public SharedPreferences common_shared_prefs;
    public SharedPreferences mainPrefs;
    public SharedPreferences.Editor mainPrefsEditor;
    public ContentResolver common_content_resolver;
    public ShutdownReceiver shutdownReceiver;
    public PhoneReceiver phoneReceiver;
    public DimView dimView;
    public LighterView lighterView;
    public AnswerKeyHookView answerKeyHookView;
    public FocusAnswerEndView focusAnswerEndView;
    public Restarter restarter;
    public SPKeepScrOnView spKeepScrOnView;
    public TouchHook touchHook;
    public int dialogShown;
    public int forceSpeaker;
    public int ringPending;
    private Sh comSuShell;
    public Thread closeThread;
    public AlarmReceiver alarmReceiver;
    private BluetoothAdapter mBluetoothAdapter;
    private volatile boolean rootHelperStarted;

        /**
         * Step 0 ends a running master run, if any, then vibrates for 200 ms. Step 1 clears the
         * toast and starts proxiTestTimer2. Other steps do nothing.
         */
        void handleHeadsetStep(int step) {
        int needScreenOnTime = 20;
        int headsetCheckDelay = 100;
        switch (step) {
            case 0:
                if (masterState != 0) {
                    masterEndIT();
                }
                vibra(200);
                break;
            case 1:
                stopToast();
                proxiTestTimer2.start(needScreenOnTime, headsetCheckDelay, true);
                break;

        }
    }

        /**
         * Called from proxiListener on every open/close transition, with testStep choosing the
         * stage. Stages 1, 3 and 5 act on both states and reset testStep to 0, so a further
         * transition lands in the empty case 0 until a timer sets a new step. Stages 2, 4 and 6
         * act only while the sensor reads closed.
         */
        void handleProxiTestStep(int step) {
         switch (step) {
        case 1:
            if (proxiState == 0) {
             // Only the open branch cancels the 15 s timeout started by handleProxiPrompt.
             proxiTestTimeout.stop();
             int cycleCount = 1;
             int cycleDelay = 1500;
             testStep = 0;
             proxiTestTimer.start(cycleCount, cycleDelay, true);
         } else {
             int cycleCount = 1;
             int cycleDelay = 2000;
             testStep = 0;
             wakeCheckTimer.start(cycleCount, cycleDelay, true);
         }
            stopToast();
            break;
        case 2:
            if (proxiState != 0) {
             int cycleCount = 1;
             int cycleDelay = 2000;
             proxiWakeTimer.start(cycleCount, cycleDelay, false);
         }
            break;
        case 3:
            if (proxiState == 0) {
             int cycleCount = 1;
             int cycleDelay = 1500;
             testStep = 0;
             proxiOffTimer.start(cycleCount, cycleDelay, true);
         } else {
             int cycleCount = 1;
             int cycleDelay = 2000;
             testStep = 0;
             proxiCheckTimer.start(cycleCount, cycleDelay, true);
         }
            stopToast();
            break;
        case 4:
            if (proxiState != 0) {
             int cycleCount = 1;
             int cycleDelay = 2000;
             plugWaitTimer3.start(cycleCount, cycleDelay, false);
         }
            break;
        case 5:
            stopToast();
            if (proxiState == 0) {
             int cycleCount = 1;
             int cycleDelay = 1500;
             testStep = 0;
             plugCycleTimer.start(cycleCount, cycleDelay, true);
         } else {
             int cycleCount = 1;
             int cycleDelay = 2000;
             testStep = 0;
             hsUnplugTimer.start(cycleCount, cycleDelay, true);
         }
            break;
        case 6:
            testStep = 0;
            if (proxiState != 0) {
             int cycleCount = 1;
             int cycleDelay = 2000;
             hsPlugTimer.start(cycleCount, cycleDelay, false);
         }
            break;
    }
}

        /**
         * The listener is built once and reused. Registration is guarded by proxiListenerStarted,
         * so repeated calls never register twice. If registerListener throws, the flag stays false
         * and the next call tries again.
         */
        private void createProxiListener() {

        if (proxiListener == null) {
            proxiListener = new SensorEventListener() {
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                public void onSensorChanged(SensorEvent event) {
                    // Events still queued after cancelProxiListener are dropped here.
                    if (proxiListenerStarted) {
                        // A reading strictly below proxiThreshold counts as open (proxiState 0).
                        // Equal or above counts as closed. The trigger state makes each transition
                        // call handleProxiTestStep once, not on every event.
                        if (proxiThreshold > event.values[0]) {
                            if (proxiTriggerState != 0) {
                                proxiTriggerState = 0;
                                IntLog.add("SP test: proxi opened");
                                proxiState = 0;
                                handleProxiTestStep(testStep);
                            }
                        } else {
                            if (proxiTriggerState != 1) {
                                proxiTriggerState = 1;
                                IntLog.add("SP test: proxi closed");
                                proxiState = 1;
                                handleProxiTestStep(testStep);
                            }
                        }
                    }
                }
            };
        }
        if (!proxiListenerStarted) {

            try {
                common_sensor_manager.registerListener(proxiListener,
                        common_sensor_manager.getDefaultSensor(8),
                        SensorManager.SENSOR_DELAY_UI);
                proxiListenerStarted = true;
            } catch (Exception er) {
            }
        }
    }


    /**
     * Clearing proxiListenerStarted lets createProxiListener register the same listener again.
     */
    private void cancelProxiListener() {
        if (proxiListener != null && proxiListenerStarted) {
            common_sensor_manager.unregisterListener(proxiListener);
            proxiListenerStarted = false;
        }
    }

        /**
         * Case 0 only schedules proxiTestTimer. Case 1 sets testStep to 1, so the next proximity
         * transition enters stage 1 of handleProxiTestStep.
         */
        void handleProxiPrompt(int inStep) {
        switch (inStep) {
            case 0:
                proxiTestTimer.start(1, 1500, true);
                break;
            case 1: // toast, then 15 s timeout for the proximity test
                testStep = 1;
                stopToast();
                stopToast();
                showToast(getResources().getString(R.string.tstDoProxi1));
                vibra(200);
                proxiTestTimeout.start(1, 15000, true);
                break;
        }
    }

        private void chkSP_master() {

        stopToast();

        masterCheckTimer.start(1, 2000, true);

    }

        /**
         * Stops every setup-wizard timer. endMasterTimer and answer-related timers are not stopped
         * here. Through masterTriggerState, the log line and the result dialog happen once per
         * run. The dialog appears only when notifications are on and the stop was not requested.
         */
        private void stopMasterAll() {
        stopMasterProxi();
        masterProxTimer.stop();
        spOnPollTimer.stop();
        spOnFailTimer.stop();
        proxiTestTimeout.stop();
        proxiRetryTimer.stop();
        proxiTestTimer.stop();
        speakerOffTimer2.stop();
        speakerOffFailTimer.stop();
        wakeCheckTimer.stop();
        wakeRetryTimer.stop();
        proxiWakeTimer.stop();
        proxiOffTimer.stop();
        proxiOffPollTimer.stop();
        screenOnPollTimer.stop();
        proxiCheckTimer.stop();
        proxiLockTimer.stop();
        plugWaitTimer3.stop();
        plugCycleTimer.stop();
        plugPollTimer.stop();
        plugCheckTimer.stop();
        hsUnplugTimer.stop();
        screenOnCheckTimer2.stop();
        screenOnFailTimer.stop();
        hsPlugTimer.stop();
        screenOffFailTimer.stop();
        proxiTestTimer2.stop();
        if (masterTriggerState != 1) {
            masterTriggerState = 1;
            masterTimer.stop();
            IntLog.add("Master stopped." + "\n"
                    + "------------------------------");
            if (notifyEnabled == 1 && stopRequested == 0) {
                dialogShown = 1;
                dialogIntent.putExtra("mes", dialogMessage);
                dialogIntent.putExtra("pos", dialogPositive);
                dialogIntent.putExtra("tit", dialogTitle);
                dialogIntent.putExtra("neg", dialogNegative);
                dialogIntent.putExtra("icon", R.drawable.rfile4921);
                getApplicationContext().startActivity(dialogIntent);
            }
        }
        // masterState must be 0 before doStopOpt. onStop calls stopMasterAll again only while
        // masterState > 0, so this order prevents re-entry.
        masterState = 0;
        if (common_shared_prefs.getInt("autostart", 0) == 0) {
            doStopOpt();
        }
        // Reset only after doStopOpt, which reads stopRequested to decide whether to kill the
        // process.
        stopRequested = 0;
    }

    /**
     * Maps 0, 1, 2, 3 to spStep 5, 7, 13, 15. spFlag is 0 for the first two and 1 for the last
     * two. Any other value does nothing.
     */
    void doSpMasterStep(int stepFlag) {
        switch (stepFlag) {
            case 0:
                spStep = 5;
                spFlag = 0;
                wait3000();
                break;
            case 1:
                spStep = 7;
                spFlag = 0;
                wait3000();
                break;
            case 2:
                spStep = 13;
                spFlag = 1;
                wait3000();
                break;
            case 3:
                spStep = 15;
                spFlag = 1;
                wait3000();
                break;
        }
    }

        /**
         * endMasterTimer is started before stopMasterAll, which does not stop it, so it still
         * fires afterwards.
         */
        private void onEndMaster() {
        stopToast();
        showToast(getResources().getString(R.string.tstDone));
        endMasterTimer.start(1, 5000, true);
        stopMasterAll();

    }

        private void endMaster() {
        getApplicationContext().startActivity(endMasterIntent);
        onEndMaster();
    }

        /**
         * Restores the brightness saved while the lighter was shown. Clearing lighterShown stops a
         * second call from restoring it again.
         */
        private void chkCloseLighter() {
        if (1 == lighterShown) {
            lighterView.doRemove();
            hiSystemBrightness_setBr(savedBrightness);
            lighterShown = 0;
        }
    }

    public void chkRemoveOverlays() {
        answerKeyHookView.doRemove();
        stopToast();
        remViewsSet();
        focusAnswerEndView.doRemove();
        dimView.doRemove();
        chkCloseLighter();
        spKeepScrOnView.doRemove();
    }

    /**
     * All steps share one try block. An exception skips the rest of the cleanup without any log.
     * Receivers are released only when their state field shows them still active.
     */
    private void onStop() {
        try {
            stoptProxiWL();
            stopPartWL();
            if (phoneReceiverState != 1) {
                phoneReceiverState = 1;
                phoneReceiver.DestroyReceiver();
            }
            answerEndCall.unregHSReceiver();
            if (proxiInCallState == 0 && proxiInCallState != 1) {
                proxiInCallState = 1;
                if (1 == inCallProxiEnabled) {
                    IntLog.add("In Call Proximity sensor Stopped");
                    cancelInCallProxi();
                    // 100 is written only when in-call proximity was enabled and its listener was
                    // cancelled.
                    proxiValue = 100.0F;
                }
            }
            stopSPTimers();
            powerTimer.stop();
            stopScrDetAndAccel();
            alarmReceiver.DestroyReciver();
            idleChannel = 0;
            handleIdleChannel(idleChannel);
            stopInIdleProxi();
            stopAudioRouting();
            if (settingObserver != null) {
                common_content_resolver.unregisterContentObserver(settingObserver);
                settingObserver = null;
            }
            if (masterState > 0) {
                stopMasterAll();
                answerPollTimer.stop();
                speakerWaitTimer.stop();
                answerToastTimer.stop();
                endCallPollTimer.stop();
                stopToast();
            }
            shutdownReceiver.DestroyReciver();
            chkRemoveOverlays();
            // The API answer/end flags are cleared only when set. Each commit result is kept in a
            // field.
            if (mainPrefs.getInt("APIAnswerInProgress", 0) == 1) {
                mainPrefsEditor.putInt("APIAnswerInProgress", 0);
                answerFlagCleared = mainPrefsEditor.commit();
            }
            if (mainPrefs.getInt("APIEndInProgress", 0) == 1) {
                mainPrefsEditor.putInt("APIEndInProgress", 0);
                endFlagCleared = mainPrefsEditor.commit();
            }
            setState(0);
            // lastServState 0 is written last, after all cleanup has run.
            mainPrefsEditor.putInt("lastServState", 0);
            lastServStateCommitted = mainPrefsEditor.commit();
        } catch (Exception er) {
        }
    }

    /**
     * The request code 2000, action and receiver class must match those used when the alarm was
     * scheduled, or cancel in stopChkUpdate finds nothing.
     */
    private PendingIntent getUpdatePI() {
        Intent intent = new Intent(service, AutoUpdateReceiver.class);
        intent.setAction("CHK_UPDATE_AUTO");
        try {
            intent.addFlags(268435456);
        } catch (Exception e) {
        }
        PendingIntent pi = PendingIntent.getBroadcast(service, 2000, intent, 536870912);
        return pi;
    }

    private void stopChkUpdate() {
        AlarmManager am = (AlarmManager) getSystemService("alarm");
        PendingIntent pi = getUpdatePI();
        // getBroadcast can return null. Both the alarm and the PendingIntent are cancelled only
        // when one was returned.
        if (pi != null) {
            am.cancel(pi);
            pi.cancel();
        }
    }

    private void resVars() {

    }

        /**
         * Broadcasts the result on every call, 1 or 0. The polling timer stops only once the
         * accessibility service reports started.
         */
        private void chkAccessibilityStarted() {
        if (AccessibilitySvc.getStarted() == 1) {
            accessibilityCheckTimer.stop();
            IntLog.add("Accessibility Started");
            accessibilityIntent.putExtra("result", 1);
            getApplicationContext().sendBroadcast(accessibilityIntent, null);
        } else {
            accessibilityIntent.putExtra("result", 0);
            getApplicationContext().sendBroadcast(accessibilityIntent, null);
        }
    }

    /**
     * Pauses the accessibility service before ending the whole process with status 0.
     */
    public void killSelf() {
        AccessibilitySvc.pauseAll();
        try {
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
        }
    }

     private void doKillSelfOpt() {
        accessibilityCheckTimer.stop();
        IntLog.add("[MainServise]: killSelf");
        // The exit is deferred to killTimer instead of being called here.
        killTimer.start(1, 20, true);
    }

        /**
         * Runs onStop, removes the remaining listeners and the update alarm, then stops the
         * service. The process is killed only when the stop was not requested.
         */
        private void doStopOpt() {
        IntLog.add("-------Stop-------");
        restarter.doStop();
        onStop();
        if (sensorListenerState != 1) {
            sensorListenerState = 1;
            cancelDoStopProxi();
            proximityTimer.stop();
            try {
                sensorManager.unregisterListener(sensorListener);
            } catch (Exception er) {
            }
        }

        touchHook.doRemove();
        periodicTimer.stop();
        stopChkUpdate();
        doStopFlag = 0;
        resVars();
        IntLog.add("[MainServise]: stopSelf");
        stopSelf();
        if (stopRequested == 0) {
            doKillSelfOpt();
        }
    }

    /**
     * truePhoneState is recorded even when hkMode is 0. State 0 stops key hooking and any other
     * state starts it, but only when hkMode is non-zero.
     */
    private void chkStartStopAccessibilityHookKeys(int inState, int hkMode) {
        truePhoneState = inState;
        if (hkMode != 0) {
            if (inState == 0) {
                AccessibilitySvc.stopHookKeys();
            } else {
                AccessibilitySvc.startHookKeys();
            }
        }
    }

    private void closeComSuShell() {

        if (comSuShell != null) {
            comSuShell.writeString("exit");
            comSuShell.closeShell();
        }
    }

    private void closeShell() {
        // The shell is closed on its own thread, so afterCallEnd does not wait on shell I/O.
        closeThread = new Thread(new Runnable() {
            public void run() {
                closeComSuShell();
            }

        });
        closeThread.start();
    }

        /**
         * Case 0 runs idle handling. With a pending delay it arms both an alarm and
         * nonProgEndTimer2. The delay is capped at 1800 ms, and the timer fires 100 ms before the
         * alarm, never below 0. For example, pendingDelay 2500 gives alarm 1800 and timer 1700;
         * pendingDelay 60 gives alarm 60 and timer 0.
         */
        void handleIdleStep(int inStep) {
        switch (inStep) {
            case 0:
                onIdle();
                handleCallType(mainPrefs.getInt("callType", 0));
                if (pendingDelay > 0) {
                    int delayMaxMs = 1800;
                    if (pendingDelay > delayMaxMs) {
                        delayMs = delayMaxMs;
                        timerIntervalMs = delayMaxMs - 100;
                        delayCount = 1;
                        doStartAlarmTimer("nonProgEndDelayTimer", delayMs,
                                delayCount);
                        nonProgEndTimer2.start(1, timerIntervalMs,
                                true);
                    } else {
                        delayMs = pendingDelay;
                        timerIntervalMs = pendingDelay - 100;
                        if (pendingDelay - 100 < 0) {
                            timerIntervalMs = 0;
                        }
                        delayCount = 1;
                        doStartAlarmTimer("nonProgEndDelayTimer", delayMs,
                                delayCount);
                        nonProgEndTimer2.start(1, timerIntervalMs, true);
                    }

                } else {
                    // With no pending delay, idle work continues at once and pendingDelay ends at
                    // 0.
                    int delayThresholdMs2 = 2000;
                    if (pendingDelay > delayThresholdMs2) {
                        pendingDelay = pendingDelay - delayThresholdMs2;
                    } else {
                        pendingDelay = 0;
                    }
                    preIdleState1();
                    chkRingForDebug();
                }

                break;
            // Case 1 only clears ringPending. handleRingStep passes ringPending as the step, so a
            // pending ring skips idle handling.
            case 1:
                ringPending = 0;
                break;

        }
    }

    private int isBTHeadsetConnected() {
        return btConnected;
    }

    private void doAutoAnswer() {
        autoAnswerReason = "do Auto Answer";
        answerBySensors();
    }

    /**
     * btConnected is cleared first. The profile proxy is delivered asynchronously to
     * mProfileListener.
     */
    private void chkBTConnected() {
        btConnected = 0;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.getProfileProxy(getApplicationContext(), mProfileListener, 1);
    }

        /**
         * Case 0 also marks and logs the ring as unanswered. Otherwise it is the same as case 1.
         * Case 2 finishes the call-type handling only if a ring is still pending.
         */
        void handleRingStep(int ringOptStep) {
        switch (ringOptStep) {
            case 0:
                ringUnanswered = 1;
                IntLog.add("ring is unanswered");
                handleIdleStep(ringPending);
                answerHookTimer.stop();
                setPriority(1);
                break;
            case 1:
                handleIdleStep(ringPending);
                answerHookTimer.stop();
                setPriority(1);
                break;
            case 2:
                if (ringPending == 1) {
                    ringPending = 0;
                    handleCallType(mainPrefs.getInt("callType", 0));
                }
                break;

        }
    }

    /**
     * Runs once per entry into idle. processRing sets idleTriggerState back to 1. State 2 starts
     * key hooking and is stored as lastStaticState.
     */
    private void processIdle() {
        if (idleTriggerState != 0) {
            idleTriggerState = 0;
            staticState = 2;
            chkStartStopAccessibilityHookKeys(staticState, hookKeysMode);
            staticCounter = 0;
            mainPrefsEditor.putInt("lastStaticState", 2);
            idleStateSaved = mainPrefsEditor.commit();
            afterCallTimer2.start(1, 1000, true);
        }
    }

    /**
     * afterCallFlag is cleared first, so this runs once per call even when reached from
     * processRing.
     */
    private void afterCallEnd() {
        if (afterCallFlag == 1) {
            afterCallFlag = 0;
            afterCallTimer2.stop();
            staticState = 2;
            chkStartStopAccessibilityHookKeys(staticState, hookKeysMode);
            staticCounter = 0;
            afterCallFlag = 0;
            if (afterCallTriggerState != 1) {
                afterCallTriggerState = 1;
            }
            // Any after-call wake lock still held is released before a new one is taken, so only
            // one is held at a time.
            if (1 == partialWakeEnabled) {
                partialWakeHeld = wakeLocks.partAftCallWLsuccess().readInt();
                if (1 == partialWakeHeld) {
                    wakeLocks.stopAftCallPartWakeLock();
                }
                IntLog.add("Set autorelease PARTIAL_WAKE_LOCK for 30 s. After Call ");
                wakeLocks.startAftCallPartWakeLock();
            }
            setAfterCallState(0);
            // Same pattern as handleIdleStep: a 2500 ms alarm, with the timer 100 ms earlier at
            // 2400 ms.
            delayMs = 2500L;
            delayCount = 1;
            doStartAlarmTimer("IdleDelayTimer", delayMs, delayCount);
            idleTimer2.start(1, 2400, true);
            closeShell();
            answerKeyHookView.doRemove();
            handleRingStep(ringMode);
            // Only master states 1 and 2 are stopped here.
            if (masterState > 0 && masterState < 3) {
                stopMasterAll();
                answerPollTimer.stop();
                speakerWaitTimer.stop();
                answerToastTimer.stop();
                endCallPollTimer.stop();
                stopToast();
            }
            afterCallCleared = 0;
            // Forced speaker is undone only when both this service and Funcs report it on.
            if (forceSpeaker == 1 && Funcs.getForceSpeakerInCall() == 1) {
                forceSpeaker = 0;
                onForceSPCommand(0);
            }
        }
    }

    /**
     * Never returns null. A missing or empty extra gives "".
     */
    private String getIncmNumber(Intent i) {
        String number = i.getStringExtra("incoming_number");
        if (number == null || number.length() == 0) {
            number = "";
        }
        return number;
    }

    private void chkNeedTmpService() {
        // volatile, so a value set on another thread is seen here.
        if (!rootHelperStarted) {
            needTmpService();
        }
    }

    private void needTmpService() {
        mainPrefs = getApplicationContext().getSharedPreferences("serv", 4);
        waitIntent.setAction("WAIT");
        getApplicationContext().startService(waitIntent);
    }

           /**
            * Every phase saves phone state 0, sets phaseState 2, resets and removes the focus
            * view. Phase 1 also starts the key hook, using the br variant when brMode is 1. Phase
            * 2 starts ringStartTimer2 before onRing.
            */
           void handlePhaseStep(int phaseStep) {
        switch (phaseStep) {
            case 0:
                savePhoneState(0);
                phaseState = 2;
                reset();
                focusAnswerEndView.doRemove();
                break;
            case 1:
                counter.next(0, 1000, 1);
                savePhoneState(0);
                phaseState = 2;
                reset();
                focusAnswerEndView.doRemove();
                if (hookMode == 1) {
                    if (brMode == 1) {
                        answerKeyHookView.doStartKeyHookBr();
                    } else {
                        answerKeyHookView.doStartKeyHook();
                    }
                }
                finishPhase();
                break;
            case 2:
                savePhoneState(0);
                phaseState = 2;
                reset();
                focusAnswerEndView.doRemove();
                ringStartTimer2.start(1, 1000, true);

                onRing();
                break;
        }
    }

        private void getCallingName(String phoneNum) {

        // An empty number skips the contacts query. The number is URI-encoded into the filter URI.
        if (phoneNum.length() != 0) {
            ContentResolver cResolver = getContentResolver();
            Uri uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNum));
            String[] fields = new String[]{"display_name"};
            // the number is already part of the lookup URI
            Cursor cursor = cResolver.query(uri, fields, null, null, null);
            if (cursor.moveToFirst()) {
                cursor.getString(cursor
                        .getColumnIndex("display_name"));

            }
            cursor.close();
        }
    }

         /**
          * Runs once per ring, guarded by idleTriggerState.
          */
         private void processRing() {
        if (idleTriggerState != 1) {
            idleTriggerState = 1;
            logRingOpt();
            // Must come before staticState = 0. afterCallEnd sets staticState to 2 and starts key
            // hooking, and the ring state must override that.
            afterCallEnd();
            staticState = 0;
            chkStartStopAccessibilityHookKeys(staticState, hookKeysMode);
            staticCounter = 0;
            mainPrefsEditor.putInt("lastStaticState", 0);
            idleStateSaved = mainPrefsEditor.commit();
            chkRingForDebug();

            incomingNumber = getIncmNumber(serv_st_intent);

            if (contactLookup == 1 && ringOptA == 1 && ringOptB == 1) {

                chkNeedTmpService();
            }
            handlePhaseStep(ringMode);
            setRingState(0);
            ringUnanswered = 0;
            ringPending = 0;
            // The caller name is looked up only outside a setup-wizard run.
            if (callerNameEnabled == 1 && masterState == 0) {
                getCallingName(incomingNumber);
            }
        }
    }

}
