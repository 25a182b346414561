package grem.asmarttool;
import android.app.Service;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

public class MainService extends Service {
    public AnswerEndCall answerEndCall;
    public AnswerKeyHookView answerKeyHookView;
    public BrightnessView brightnessView;
    public DimView dimView;
    public FocusAnswerEndView focusAnswerEndView;
    public ScreenReceiver screenReceiver;
    public ViewsSet viewsSet;
    public WakeLocks wakeLocks;
    public SensorEventListener accelListener;
    public boolean accelListenerStarted;
    public boolean clickGuardCommitted;
    public boolean scrOnTimeCommitted;
    public boolean scrOffTimeCommitted;
    public boolean dntSaveRingCommitted;
    public Counter flatCounter;
    private Sh comSuShell;
    public ContentResolver common_content_resolver;
    public SensorManager common_sensor_manager;
    public double rotationAbsX;
    public double rotationAbsY;
    public double accelXSquared;
    public double accelYSquared;
    public double shakeMagnitude;
    public int lastMethodAvailable;
    public long scrOffDelayMillis;
    public int scrOffAlarmFlag;
    public int ringStepCounter;
    public int shakeGuardState;
    public int answerBySensorsEnabled;
    public float accelX;
    public float accelY;
    public float accelZ;
    public float gravityX;
    public float gravityY;
    public int accelIdleMode;
    public int shakeActionState;
    public int orientationLocked;
    public int accelMode;
    public String answerBySensorsLabel;
    public int needPlugBroadcast;
    public int accelFilterMode;
    public long shellOpenTimeout;
    public int flatCheckMode;
    public float lastAccelZ;
    public int suPreopenOnEnd;
    public int ringCounter;
    public int shakeInCallEnabled;
    public int idleDelayMode;
    public int idleDelayDone;
    public int keyHookBrMode;
    public int shakeGuardEnabled;
    public int suPreopenOnAnswer;
    public int autoRotateEnabled;
    public int shakeEnabled;
    public int scrOffDone;
    public int rotationTimerRunning;
    public int ringVolumeLimit;
    public int rotationActive;
    public int sensorAnswerMode;
    public int suMethodLevel;
    public int offHookMode;
    public int scrOffAborted;
    public int suPreopenAllowed;
    public int faceUpRequired;
    public int viewsSetShown;
    public int scrOffState;
    public int nextCallMethod;
    public int callMethodDirection;
    public int cantActToastShown;
    public int delayScreenReceiver;
    public int ringAdjustInSilent;
    public int keyHookEnabled;
    public int dimOnRingEnabled;
    public int proxiWLInCall;
    public int ringDelayedActionEnabled;
    public int ringDelayedActionDelay;
    public int suResultMode;
    public int idleAccelPaused;
    public int ringDelayedActionDone;
    public int scrOffTimerDelay;
    public int fullWLHeld;
    public int accelIdleSuspended;
    public int keepInIdleProxi;
    public float ringStepVolume;
    public float ringCurrentStep;
    public int ringAdjustStep;
    public int ringAdjustCount;
    public int ringMaxVolume;
    public int scrOffPending;
    public int scrOffRequested;
    public int endCallTransaction;
    public int serviceEndCallCode;
    public int suEndCallCode;
    public int scrOffAfterRestore;
    public int scrOnMode;
    public int scrOnDelay;
    public int dimmed;
    public int proxiWLHeld;
    public int waitIncomingState;
    public SharedPreferences prefs;
    public Thread shellOpenThread;
    public MTimer waitIncomingTimer;
    public MTimer ringStartTimer;
    public MTimer endInputPlugTimer;
    public MTimer ringDimTimer;
    public MTimer rotationTimer;
    public MTimer restoreBrTimer;
    public MTimer aodTimer;
    public MTimer screenReceiverTimer;
    public MTimer suResultTimer;
    public MTimer cantAnswerTimer;
    public MTimer cantEndTimer;
    public MTimer nonProgEndDelayTimer;
    public MTimer ringDelayedActionTimer;
    public MTimer scrOffDelayTimer;
    public MTimer swipeTimer;
    public MTimer viewsSetTimer;
    public MTimer viewsSetHideTimer;
    public MTimer answerHsPlugTimer;
    public MTimer answerHsReleaseTimer;
    public MTimer endHsPlugTimer;
    public MTimer endHsLongDownTimer;
    public MTimer endHsReleaseTimer;
    public MTimer scrOnTimer;
    public MTimer shakeTimer;
    public MTimer shakeReleaseTimer;
    public MTimer idleTimer;
    private MyToast myToast;
    public SharedPreferences.Editor prefsEditor;
    /**
     * These start at -1 so that the first real value always counts as a change.
     */
    public int dimRemovedState = -1;
    public int rotationState = -1;
    public int shakeState = -1;

    private void simulateHsButtonForEnd() {
        IntLog.add("Simulate HS button long_down");
        answerEndCall.send_button_long_down();
        endHsLongDownTimer.start(1, 50, true);
    }

    private void masterEndInput() {
        IntLog.add("---Try End Call by inject keyevent---");
        myToast.doProgress(6);
        plugAPI();
        needPlugBroadcast = answerEndCall.isNeedPlugBroadcast().readInt();
        if (1 == needPlugBroadcast) {
            endInputPlugTimer.start(9, 100, true);
        } else {
            focusAnswerEndView.endCall();
        }
        // The next fallback index and the end direction (1) are set before the wait starts. The
        // next method after the input event is the su keyevent in case 14.
        nextCallMethod = 14;
        callMethodDirection = 1;
        wait5000();
    }

    private void masterEndHS() {
        IntLog.add("---Try End Call by simulate HS button---");
        myToast.doProgress(4);
        simulateHsButtonForEnd();
        // The fallback after the simulated button is case 8, the button combined with a simulated
        // plug.
        nextCallMethod = 8;
        callMethodDirection = 1;
        wait3000();
    }

    private void masterEndSuService() {
        IntLog.add("---Try End Call by su service call---");
        myToast.doProgress(3);
        // This reuses the transaction code stored by masterEndService rather than querying it
        // again. The value -1 means no code was found, and the next fallback is the headset
        // button.
        suEndCallCode = endCallTransaction;
        if (-1 != suEndCallCode) {
            execSU("service call phone ".concat(String.valueOf(suEndCallCode)));
            suResultMode = 2;
            suResultTimer.start(10, 300, true);
        } else {
            masterEndHS();
        }
    }

    private void masterEndService() {
        IntLog.add("---Try End Call by service call---");
        myToast.doProgress(2);
        // The code is cached in endCallTransaction for the su attempt. The value -1 skips straight
        // to the su fallback.
        endCallTransaction = answerEndCall.getITelephonyEndCallTransaction().readInt();
        serviceEndCallCode = endCallTransaction;
        if (-1 != serviceEndCallCode) {
            exec("service call phone ".concat(String.valueOf(serviceEndCallCode)));
            nextCallMethod = 12;
            callMethodDirection = 1;
            wait3000();
        } else {
            masterEndSuService();
        }
    }

    private void stopFullWL() {
        fullWLHeld = wakeLocks.fullWLsuccess().readInt();
        // The full wake lock is stopped only when it is reported as held.
        if (1 == fullWLHeld) {
            IntLog.add("Cancel FULL_WAKE_LOCK");
            wakeLocks.stopFullWakeLock();
        }
    }

    // 0..7: answer methods, 8..15: end call methods
    void runCallMethod(int index) {
        // Indexes 1 and 9 have no case and do nothing.
        switch (index) {
            case 0:
                IntLog.add("---Try Answer by simulate HS button with simulate HS plug---");
                myToast.doProgress(5);
                plugAPI();
                needPlugBroadcast = answerEndCall.isNeedPlugBroadcast().readInt();
                // When a plug broadcast is needed, the button press is left to answerHsPlugTimer.
                // The method returns without setting the next fallback.
                if (1 == needPlugBroadcast) {
                    answerHsPlugTimer.start(9, 100, true);
                    break;
                }
                simulateHsButtonForAnswer();
                answerHsReleaseTimer.start(1, 100, true);
                nextCallMethod = 2;
                callMethodDirection = 0;
                wait3000();
                break;
            case 2:
                masterAnsInput();
                break;
            case 3:
                masterAnsService();
                break;
            case 4:
                masterAnsSuService();
                break;
            case 5:
                masterAnsHS();
                break;
            case 6:
                focusAnswerEndView.doRemove();
                myToast.doProgress(7);
                IntLog.add("---Try Answer by su input keyevent---");
                // Android keycode 79 is KEYCODE_HEADSETHOOK, sent through a root shell.
                // suResultTimer later checks the result according to suResultMode 1.
                execSU("input keyevent 79");
                suResultMode = 1;
                suResultTimer.start(10, 300, true);
                break;
            case 7:
                // This is the last answer method. With nothing left to try, the "can't answer"
                // toast is shown and the fallback chain stops here.
                if (lastMethodAvailable == 0) {
                    stopToast();
                    showToast(getResources().getString(R.string.tstCntAnswer));
                    cantActToastShown = 1;
                    cantAnswerTimer.start(120, 1000, true);
                    break;
                }
                masterEndIT();
                break;
            case 8:
                IntLog.add("---Try End Call by simulate HS button with simulate HS plug---");
                myToast.doProgress(5);
                plugAPI();
                needPlugBroadcast = answerEndCall.isNeedPlugBroadcast().readInt();
                if (1 == needPlugBroadcast) {
                    endHsPlugTimer.start(9, 100, true);
                    break;
                }
                simulateHsButtonForEnd();
                endHsReleaseTimer.start(1, 100, true);
                nextCallMethod = 10;
                callMethodDirection = 1;
                wait3000();
                break;
            case 10:
                masterEndInput();
                break;
            case 11:
                masterEndService();
                break;
            case 12:
                masterEndSuService();
                break;
            case 13:
                masterEndHS();
                break;
            case 14:
                focusAnswerEndView.doRemove();
                IntLog.add("---Try End Call by su input keyevent---");
                myToast.doProgress(7);
                // Android keycode 6 is KEYCODE_ENDCALL. suResultMode 3 marks this as the end-call
                // su attempt.
                execSU("input keyevent 6");
                suResultMode = 3;
                suResultTimer.start(10, 300, true);
                break;
            case 15:
                // This is the last end method. Otherwise the attempts are closed, the screen is
                // turned on, and the full wake lock is released.
                if (lastMethodAvailable == 0) {
                    stopToast();
                    showToast(getResources().getString(R.string.tstCntEnd));
                    cantActToastShown = 1;
                    cantEndTimer.start(0, 1000, true);
                    break;
                }
                stopToast();
                finishEndAttempts();
                doScrOn();
                stopFullWL();
                break;
            default:
                break;
        }
    }

    void dispatchWaitIncoming(int index) {
        switch (index) {
            case 1:
                waitIncomingState = 2;
                showWaitIncoming();
                myToast.createProgress(7);
                setAnswerProgress(0);
                setEndProgress(0);
                setRetryProgress(0);
                logIsSysApp();
                waitIncomingTimer.start(1, 1000, true);
                break;
            default:
                break;
        }
    }

    private void startProxiWL() {
        proxiWLHeld = wakeLocks.proxiWLsuccess().readInt();
        // The lock is taken only when it is not already held and waitIncomingState is 0.
        if (proxiWLHeld == 0 && waitIncomingState == 0) {
            IntLog.add("Set PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            wakeLocks.startProxiWakeLock();
        }
    }

    private void idleState() {
        setIdleFlag(1);
        setRingState(0);
        setTakeFocusStopFlag(0);
        idleTimer.start(20, 100, true);
        stopPartWL();
    }

    void dispatchAfterScrOn(int index) {
        switch (index) {
            case 0:
                idleState();
                break;
            case 1:
                scrOffAfterRestore = 0;
                dispatchScrOffRequest(scrOffRequested);
                break;
            default:
                break;
        }
    }

    void dispatchScrOffDelay(int index) {
        switch (index) {
            case 0:
                brightnessView.doRestoreBr();
                if (scrOffAfterRestore == 1) {
                    // A screen-off queued behind the brightness restore runs immediately for
                    // delays under 1000 ms. Otherwise it goes through restoreBrTimer.
                    if (scrOnDelay < 1000) {
                        dispatchAfterScrOn(scrOffAfterRestore);
                        break;
                    }
                    restoreBrTimer.start(100, 10, true);
                    break;
                }
                restoreBrTimer.start(100, 10, true);
                break;
            case 1:
                // The in-process timer fires 100 ms before the alarm and never goes below 0. For
                // example, scrOnDelay 1500 gives 1400, and scrOnDelay 50 gives 0. The alarm gets
                // the full 1500.
                scrOffTimerDelay = scrOnDelay - 100;
                if (scrOffTimerDelay < 0) {
                    scrOffTimerDelay = 0;
                }
                scrOffDelayMillis = scrOnDelay;
                scrOffAlarmFlag = 1;
                doStartAlarmTimer("scrOffDelayTimer", scrOffDelayMillis, scrOffAlarmFlag);
                scrOffDelayTimer.start(1, scrOffTimerDelay, true);
                break;
            default:
                break;
        }
    }

    void dispatchScrOffNow(int index) {
        switch (index) {
            case 0:
                dispatchAfterScrOn(scrOffAfterRestore);
                break;
            case 1:
                {
                    dispatchScrOffState(scrOffState);
                    // The screen-on time is committed synchronously before the screen is turned
                    // off, and the pending request flags are cleared first.
                    prefsEditor.putLong("checkScrOnTime", System.currentTimeMillis());
                    scrOnTimeCommitted = prefsEditor.commit();
                    scrOffDone = 1;
                    scrOffRequested = 0;
                    scrOffPending = 0;
                    doScrOff();
                    idleState();
                    break;
                }
            default:
                break;
        }
    }

    private void tryScrOn() {
        // With no delay, the request flags are cleared and the screen-off step runs directly in
        // scrOnMode.
        if (scrOnDelay > 0) {
            doScrOn();
            scrOnTimer.start(90, 50, true);
        } else {
            scrOffRequested = 0;
            scrOffPending = 0;
            scrOffAborted = 0;
            dispatchScrOffNow(scrOnMode);
        }
    }

    void dispatchNotRestoredBr(int index) {
        switch (index) {
            case 0:
                // Mode 1 selects the immediate screen-off branch of dispatchScrOffNow.
                scrOnMode = 1;
                tryScrOn();
                break;
            case 1:
                // This only marks the screen-off to run after the brightness restore.
                // dispatchScrOffDelay and dispatchScrOffNow pick it up later.
                scrOffAfterRestore = 1;
                break;
            default:
                break;
        }
    }

    private void restoreAfterCall() {
        if (1 == prefs.getInt("needScrOff", 0)) {
            // needScrOff is cleared before dispatching, so a repeated restore does not turn the
            // screen off twice.
            saveNeedScrOff(0);
            dispatchNotRestoredBr(prefs.getInt("_notRestoredBrightness", 0));
        } else {
            idleState();
            if (1 == (hi_isScrOn() ? 1 : 0)) {
                resumeScrOnState();
            } else {
                dispatchScrOffState(scrOffState);
            }
        }
    }

    void dispatchIdleDelay(int index) {
        switch (index) {
            case 0:
                idleDelayDone = 1;
                onIdle();
                preIdleState2();
                break;
            case 1:
                nonProgEndDelayTimer.stop();
                doStopAlarmTimer("nonProgEndDelayTimer");
                preIdleState2();
                break;
            default:
                break;
        }
    }

    private void onSwipe() {
        swipeTimer.start(1, 100, true);
        if (1 == prefs.getInt("endCallInProcess", 0)) {
            IntLog.add("Abort Screen Off");
            scrOffAfterRestore = 0;
            saveNeedScrOff(0);
            // If brightness has not been restored yet, the screen-off is only marked as aborted
            // here. The brightness restore path handles the rest.
            if (prefs.getInt("_notRestoredBrightness", 0) == 0) {
                if (1 == prefs.getInt("idleAndDelayAfterCall", 0)) {
                    stopRestoreBr();
                    idleState();
                    resumeScrOnState();
                } else {
                    dispatchIdleDelay(idleDelayMode);
                    idleState();
                    resumeScrOnState();
                }
            } else {
                scrOffAfterRestore = 0;
                scrOffAborted = 1;
            }
        } else if (1 == dimmed) {
            IntLog.add("Abort Screen Off");
            if (dimmed == 1) {
                dimmed = 0;
                dimView.doRemove();
            }
        }
    }

    private void onClickGuardClicked() {
        ringerMin();
        remViewsSet();
        prefsEditor.putInt("clickGuard_clicked", 1);
        clickGuardCommitted = prefsEditor.commit();
        // The label and the sensor answer are set up only in sensor answer mode 2.
        if (1 == answerBySensorsEnabled && 2 == sensorAnswerMode) {
            if (sensorAnswerMode == 1) {
                answerBySensorsLabel = "Answer By Touch, Release and Proxi";
            } else {
                answerBySensorsLabel = "Answer By Touch and Proxi";
            }
            answerBySensors();
        }
    }

    private void remViewsSet() {
        viewsSetTimer.stop();
        viewsSetHideTimer.stop();
        viewsSetShown = 0;
        viewsSet.doRemove();
    }

    private void openComSuShell(long timeout) {
        // The shell object is created on first use and then reused.
        if (comSuShell == null) {
            createComSuShell();
        }
        comSuShell.openShell("su", timeout);
    }

    // opens the su shell in the background so it is ready when the call is answered
    private void openShellForAnswer() {
        shellOpenTimeout = 30000L;
        // A new thread is made on each call, so onRing continues without waiting for the shell to
        // open.
        shellOpenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MainService.this.openComSuShell(MainService.this.shellOpenTimeout);
            }
        });
        shellOpenThread.start();
    }

    private void onRing() {
        setDimRequested(0);
        dimView.doRemove();
        remViewsSet();
        prefsEditor.putInt("_dntSaveRing", 1);
        dntSaveRingCommitted = prefsEditor.commit();
        ringMaxVolume = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamMaxVolume(2);
        // One adjustment step is 15% of the ring stream maximum. For example, a maximum of 7 gives
        // 1.05.
        ringStepVolume = (float) (ringMaxVolume * 0.15);
        ringCurrentStep = 0.0F;
        ringAdjustStep = 0;
        ringAdjustCount = 0;
        // The adjusted-start flag is saved on the first ring, so a later ring resumes the saved
        // adjust state instead of starting over.
        if (prefs.getInt("_ringAdjustedStarted", 0) == 0) {
            saveRingAdjusted(1);
            // The saved volume is the lower of the limit and the last ringer volume. For example,
            // limit 5 and last 7 gives 5.
            if (ringVolumeLimit < prefs.getInt("_lastRingerVolume", 0)) {
                saveRingLastAdjustedVolume(ringVolumeLimit);
            } else {
                saveRingLastAdjustedVolume(prefs.getInt("_lastRingerVolume", 0));
            }
            // Ringer mode 2 is RINGER_MODE_NORMAL. Silent and vibrate modes adjust only when
            // ringAdjustInSilent is 1.
            if (2 == ((AudioManager) getApplicationContext().getSystemService("audio")).getRingerMode()) {
                canRingAdjust();
            } else if (1 == ringAdjustInSilent) {
                canRingAdjust();
            }
        } else {
            dispatchRingAdjustState(prefs.getInt("_ringAdjustedState", 0));
        }
        if (keepInIdleProxi == 0) {
            stopInIdleProxi();
        }
        startAccel();
        onInOutConnection();
        chkNeedClickGuard();
        dispatchWaitIncoming(waitIncomingState);
        ringStepCounter = 0;
        ringStartTimer.start(1, 400, true);
        ringCounter = 0;
        if (keyHookEnabled == 1) {
            if (keyHookBrMode == 1) {
                answerKeyHookView.doStartKeyHookBr();
            } else {
                answerKeyHookView.doStartKeyHook();
            }
        }
        if (dimOnRingEnabled == 1 && waitIncomingState == 0) {
            ringDimTimer.start(0, 100, true);
        }
        ringDelayedActionDone = 0;
        // Delayed actions, the Bluetooth check and su preopening run only when waitIncomingState
        // is 0.
        if (waitIncomingState == 0) {
            if (ringDelayedActionEnabled == 1) {
                ringDelayedActionTimer.start(1, ringDelayedActionDelay, true);
            }
            chkBTConnected();
        }
        // The su shell is preopened only when suMethodLevel is above 1. Either the answer or the
        // end preference is enough.
        if (suMethodLevel > 1 && waitIncomingState == 0 && 1 == suPreopenAllowed) {
            if (1 == suPreopenOnAnswer) {
                openShellForAnswer();
            } else if (1 == suPreopenOnEnd) {
                openShellForAnswer();
            }
        }
        afterRingStarted();
    }

    // 0: ringing, 1: off hook
    void dispatchCallState(int index) {
        switch (index) {
            case 0:
                onRing();
                break;
            case 1:
                setPriority(2);
                ringDimTimer.stop();
                // The dim view is removed only once while dimRemovedState stays 1.
                if (dimRemovedState != 1) {
                    dimRemovedState = 1;
                    dimView.doRemove();
                }
                // Any proximity wake lock is released first and then taken again only when
                // proxiWLInCall is 1.
                stoptProxiWL();
                if (proxiWLInCall == 1) {
                    startProxiWL();
                }
                chkStartWLs();
                dispatchOffHookState(offHookMode);
                onInOutConnection();
                onOffHook();
                startAccel();
                afterOffHookStarted();
                break;
            default:
                break;
        }
    }

    void dispatchFlatCheck(int index) {
        switch (index) {
            case 0:
                // The counter resets only when Y is inside (-4, 4), Z is inside (-6, 6), and Z
                // changed since the last reading. Any reading outside those bands advances the
                // counter, and so does an exactly repeated Z.
                if (-4.0F < accelY) {
                    if (4.0F > accelY) {
                        if (-6.0F < accelZ) {
                            if (6.0F > accelZ) {
                                if (lastAccelZ == accelZ) {
                                    flatCounter.next(0, 100, 1);
                                    break;
                                }
                                lastAccelZ = accelZ;
                                flatCounter.reset();
                                break;
                            }
                            flatCounter.next(0, 100, 1);
                            break;
                        }
                        flatCounter.next(0, 100, 1);
                        break;
                    }
                    flatCounter.next(0, 100, 1);
                    break;
                }
                flatCounter.next(0, 100, 1);
                break;
            case 1:
                // With faceUpRequired set, the shake action fires only when Z exceeds 5, so it
                // never fires when the phone is face down or on edge.
                if (1 == faceUpRequired) {
                    if (accelZ > 5.0F) {
                        if (accelMode == 0) {
                            if (shakeGuardEnabled == 0) {
                                dispatchShakeAction(shakeActionState);
                                break;
                            }
                            if (shakeGuardState == 0) {
                                dispatchShakeAction(shakeActionState);
                            }
                            break;
                        }
                        dispatchShakeAction(shakeActionState);
                    }
                    break;
                }
                // In accelMode 0 with the shake guard on, the action waits until shakeGuardState
                // is 0. Other modes ignore the guard.
                if (accelMode == 0) {
                    if (shakeGuardEnabled == 0) {
                        dispatchShakeAction(shakeActionState);
                        break;
                    }
                    if (shakeGuardState == 0) {
                        dispatchShakeAction(shakeActionState);
                    }
                    break;
                }
                dispatchShakeAction(shakeActionState);
                break;
            default:
                break;
        }
    }

    private void chkShake() {
        dispatchFlatCheck(flatCheckMode);
        if (accelMode == 0 && 1 == shakeEnabled) {
            accelXSquared = Math.pow(accelX, 2.0);
            accelYSquared = Math.pow(accelY, 2.0);
            shakeMagnitude = Math.sqrt(accelXSquared + accelYSquared);
            // This is the horizontal magnitude sqrt(x² + y²) in m/s². For example, x = 10 and y =
            // 11 gives about 14.87, which counts as a shake. A phone at rest reads at most about
            // 9.8 here.
            if (shakeMagnitude > 14.8) {
                // shakeState is set to 0 at the first crossing, so shakeTimer starts once per
                // shake rather than on every event.
                if (shakeState != 0) {
                    shakeState = 0;
                    shakeTimer.start(1, 70, true);
                }
            } else {
                shakeTimer.stop();
                shakeReleaseTimer.start(1, 70, true);
            }
        }
    }

    void dispatchAccelChecks(int index) {
        switch (index) {
            case 0:
                // Mode 0 always checks for a shake, mode 1 checks only when shakeInCallEnabled is
                // 1, and mode 2 checks only when idle accel is not paused.
                chkShake();
                dispatchAccelResult(accelMode);
                break;
            case 1:
                if (1 == shakeInCallEnabled) {
                    chkShake();
                }
                dispatchAccelResult(accelMode);
                break;
            case 2:
                if (idleAccelPaused == 0) {
                    chkShake();
                    dispatchAccelResult(accelMode);
                    // own rotation handling only while system auto-rotation is off
                    if (1 == rotationActive && 1 == autoRotateEnabled && 1 == prefs.getInt("canProcess_inIdle", 0) && orientationLocked == 0
                            && android.provider.Settings.System.getInt(common_content_resolver,
                            "accelerometer_rotation", 0) == 0) {
                        // The axis carrying more gravity picks the orientation, and it must exceed
                        // 6.5 in magnitude. For example, gravityX 8 and gravityY 3 gives state 1,
                        // while gravityX -5 and gravityY 4 gives state 4, the undecided state.
                        rotationAbsX = Math.abs(gravityX);
                        rotationAbsY = Math.abs(gravityY);
                        if (rotationAbsX > rotationAbsY) {
                            if (6.5 < gravityX) {
                                // onNewRotation fires only when the state changes, not on every
                                // sensor event.
                                if (rotationState != 1) {
                                    rotationState = 1;
                                    onNewRotation(1);
                                }
                                break;
                            }
                            if (-6.5 > gravityX) {
                                if (rotationState != 3) {
                                    rotationState = 3;
                                    onNewRotation(3);
                                }
                                break;
                            }
                            // In the undecided state no rotation is reported, and a running
                            // rotation timer is cancelled.
                            if (rotationState != 4) {
                                rotationState = 4;
                                if (1 == rotationTimerRunning) {
                                    rotationTimer.stop();
                                    rotationTimerRunning = 0;
                                }
                            }
                            break;
                        }
                        if (6.5 < gravityY) {
                            if (rotationState != 0) {
                                rotationState = 0;
                                onNewRotation(0);
                            }
                            break;
                        }
                        if (-6.5 > gravityY) {
                            if (rotationState != 2) {
                                rotationState = 2;
                                onNewRotation(2);
                            }
                            break;
                        }
                        if (rotationState != 4) {
                            rotationState = 4;
                            if (1 == rotationTimerRunning) {
                                rotationTimer.stop();
                                rotationTimerRunning = 0;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void createAccelListener(int rate) {
        if (accelListener == null) {
            accelListener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Events are dropped while unregistered and whenever any axis reads exactly
                    // 0.0.
                    if (MainService.this.accelListenerStarted && event.values[0] != 0.0 && event.values[1] != 0.0
                            && event.values[2] != 0.0) {
                        MainService.this.accelX = event.values[0];
                        MainService.this.accelY = event.values[1];
                        MainService.this.accelZ = event.values[2];
                        // The filter runs before the checks on every event. Idle handling is
                        // skipped while suspended or while orientation is locked.
                        MainService.this.dispatchAccelFilter(MainService.this.accelFilterMode);
                        MainService.this.dispatchAccelChecks(MainService.this.accelMode);
                        if (MainService.this.accelIdleSuspended == 0 && MainService.this.orientationLocked == 0) {
                            MainService.this.dispatchAccelIdle(MainService.this.accelIdleMode);
                        }
                    }
                }
            };
        }
        // Registering only when not started keeps repeated calls from adding the same listener
        // twice. The listener object is built once and reused.
        if (!accelListenerStarted) {
            if (rate < 0) {
                rate = 0;
            }
            try {
                // The rate is clamped to the SensorManager delay constants 0 (fastest) through 3
                // (normal). For example, 7 becomes 3 and -2 becomes 0 after the check above.
                int delay = rate > 3 ? 3 : rate;
                common_sensor_manager.registerListener(accelListener, common_sensor_manager.getDefaultSensor(1), delay);
                // This flag is set only after registerListener returns. If it throws, the flag
                // stays false, so the next call tries to register again.
                accelListenerStarted = true;
            } catch (Exception e) {}
        }
    }

    private void cancelAccelListener() {
        if (accelListener != null && accelListenerStarted) {
            // Clearing the flag lets the next createAccelListener register again.
            common_sensor_manager.unregisterListener(accelListener);
            accelListenerStarted = false;
        }
    }

    private void startScrDet() {
        // Missing timestamps are seeded with the current time so later reads find a value.
        if ((prefs.contains("screenOnTime") ? 1 : 0) == 0) {
            saveScreenOnTime();
        }
        if ((prefs.contains("screenOffTime") ? 1 : 0) == 0) {
            prefsEditor.putLong("screenOffTime", System.currentTimeMillis());
            scrOffTimeCommitted = prefsEditor.commit();
        }
        if (1 == (hi_isScrOn() ? 1 : 0)) {
            onScrOnDetected();
        } else {
            onScrOffDetected();
        }
        // The old receiver is destroyed before a new one is created, so it is never registered
        // twice. A non-zero delayScreenReceiver defers creation to screenReceiverTimer.
        screenReceiver.DestroyReciver();
        screenReceiverTimer.stop();
        if (delayScreenReceiver == 0) {
            screenReceiver.CreateReciver();
        } else {
            screenReceiverTimer.start(0, 20, true);
        }
    }

    private void onAODChanged(int param) {
        // Value 1 cancels the pending timer and stops the accelerometer. Any other value restarts
        // aodTimer.
        if (param == 1) {
            aodTimer.stop();
            stopAccel();
        } else {
            aodTimer.start(1, 500, false);
        }
    }
}
