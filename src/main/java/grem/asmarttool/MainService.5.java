package grem.asmarttool;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import java.lang.reflect.Method;

public class MainService extends Service {
    public BrightnessView brightnessView;
    public RotBtnView rotBtnView;
    public SPKeepScrOnView spKeepScrOnView;
    public ViewsSet viewsSet;
    public View brightnessOverlay;
    public boolean accessibilityHookSaved;
    public boolean callTypeSaved;
    public boolean endCallSaved;
    public boolean needScrOffSaved;
    public boolean notRestoredBrightnessSaved;
    public boolean canProcessIdleSaved;
    public ContentResolver common_content_resolver;
    public PowerManager common_power_manager;
    public WindowManager common_window_manager;
    private Display hi_isScrOn_defDisplay;
    private Method hi_isScrOn_getState;
    public Intent accessibilityHookIntent;
    public Intent accessibilityHookBroadcast;
    public WindowManager.LayoutParams brightnessLayoutParams;
    public int screenOnFlag;
    public int rotState;
    public float rotValue;
    public int volumeStream;
    public int hookKeysFlag;
    public int rotMode;
    public int idleFlag;
    public int rotLock;
    public int waitOutgoing;
    public int speakerVolLimit;
    public int callVolume;
    public int speakerVolAdjust;
    public int speakerVolTarget;
    public int resClkFlag;
    public float targetX;
    public float targetY;
    public float targetZ;
    public float curX;
    public float smoothFactor;
    public float curY;
    public float curZ;
    public int ringIncDisabled;
    public String answerSource;
    public int idleStateFlag;
    public int callActiveFlag;
    public int initFlag;
    public int ringIncOnShake;
    public int touchFlag2;
    public int vibraEnabled;
    public int vibraDuration;
    public int touchPosCur;
    public int touchPosPrev;
    public int rotRunning;
    public int ringGuardMode;
    public int spKeepA;
    public int spKeepB;
    public int spKeepC;
    public int spKeepD;
    public int answerFlag;
    public int touchGuardEnabled;
    public int alarmType;
    public int screenOnTryState;
    public int screenOnTryCount;
    public int needAnswer;
    public int autoAnswer;
    public int restoreBrightness;
    public int brightnessRestoreFlag;
    public int offHookDeferred;
    public int offHookPending;
    public String incomingNumber;
    public int rotAction;
    public int needIdleAccel;
    public int endCallFlag;
    public int endCallFlag2;
    public int answerMode;
    public int touchFlag;
    public float rotThreshold;
    public int toastShown;
    public SharedPreferences settingsPrefs;
    public SharedPreferences settingsPrefs22;
    public MTimer volumeRepeatTimer;
    public MTimer hookToastTimer;
    public MTimer spKeepScrOnTimer;
    public MTimer speakerVolTimer;
    public MTimer resClkTimerB;
    public MTimer resClkTimerA;
    public MTimer screenOnTimer;
    public MTimer rotationRetryTimer;
    public MTimer screenOffTimer;
    public MTimer shutdownTimer;
    public MTimer idleStopTimer;
    public MTimer vibraTimer;
    public MTimer screenOnWaitTimer;
    public MTimer ringShakeTimer;
    public MTimer toastShortTimer;
    public MTimer toastLongTimer;
    private MyToast myToast;
    private int overrideVolDefStream;
    public SharedPreferences.Editor prefsEditor;
    public SharedPreferences.Editor settingsEditor;
    public Intent unlockIntent;
    public Vibrator vibrator;
    public int speakerTrigger = -1;
    public StringBuilder vibraLog = new StringBuilder("vibra(");
    public int idleTrigger = -1;
    public int ringShakeTrigger = -1;
    public int ringShakeFlagTrigger = -1;
    private int hi_isScrOn_mode = -1;
    private final Object[] hi_isScrOn_paramObjArr = new Object[0];
    public final Handler hiSystemBrightness_brHandler = new Handler();
    // Removes the brightness overlay once the new value has been applied
    private final Runnable hiSystemBrightness_brRun = new Runnable() {
        @Override
        public void run() {
            MainService.this.common_window_manager.removeView(MainService.this.brightnessOverlay);
            MainService.this.brightnessOverlay = null;
            MainService.this.brightnessLayoutParams = null;
        }
    };

    /**
     * Runs the screen-off request on its own thread. With altScrOff 0 the device is locked through
     * the device policy manager and any failure is ignored; otherwise the root helper is asked,
     * and nothing happens unless it was started.
     */
    public class ResetProxiWLThread extends Thread {
        int altScrOff;

        public ResetProxiWLThread(int altScrOff) {
            this.altScrOff = altScrOff;
        }

        @Override
        public void run() {
            if (altScrOff == 0) {
                try {
                    MainService.this.common_device_policy_manager.lockNow();
                } catch (Exception e) {}
            } else if (MainService.this.rootHelperStarted) {
                MainService.this.rootHelperShell.run("su", "scr_off", -1L);
            }
        }
    }
    /**
     * Retries while screenOnFlag is still 0 after each screen-on request; on stop, the toast is
     * brought back in front before the stop action runs.
     */
    public MTimer.IMTimer screenOnCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            MainService.this.doScrOn();
            if (MainService.this.screenOnFlag == 0) {
                MainService.this.screenOnRetryAction(MainService.this.screenOnTryCount);
            }
        }

        @Override
        public void onStop() {
            MainService.this.myToast.doBringToFront();
            MainService.this.screenOnStopAction(MainService.this.screenOnTryState);
        }
    };
    /**
     * Order matters: overlays are removed and needScrOff is cleared before answering, and the
     * retry state is reset to 3 with count 0 before waiting.
     */
    public MTimer.IMTimer answerApiCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            MainService.this.remViewsSet();
            MainService.this.saveNeedScrOff(0);
            IntLog.add("---Try Answer by API---");
            MainService.this.myToast.doProgress(1);
            MainService.this.chkAnswerRootHelper_master();
            MainService.this.screenOnTryState = 3;
            MainService.this.screenOnTryCount = 0;
            MainService.this.wait3000();
        }

        @Override
        public void onStop() {}
    };
    /**
     * Polls the screen, requesting it on again on every tick until it reports on. It then stops
     * itself before the ready action, so the action runs once per wait.
     */
    public MTimer.IMTimer screenOnWaitCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            if (!MainService.this.hi_isScrOn()) {
                MainService.this.doScrOn();
            } else {
                MainService.this.screenOnWaitTimer.stop();
                MainService.this.screenOnReadyAction(MainService.this.answerMode);
            }
        }

        @Override
        public void onStop() {
            // The answer and end-call flags are cleared before the stop action, so that action
            // sees them as 0.
            MainService.this.endCallFlag2 = 0;
            MainService.this.endCallFlag = 0;
            MainService.this.answerFlag = 0;
            MainService.this.screenOnWaitStopAction(MainService.this.answerMode);
        }
    };
    /**
     * speakerTrigger latches the last shown state, so the speaker view is shown or removed only on
     * a change. It starts at -1, so the first tick always acts.
     */
    public MTimer.IMTimer earStateCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            if (MainService.this.getSpeakerStateInCall() == 1) {
                if (MainService.this.speakerTrigger != 0) {
                    MainService.this.speakerTrigger = 0;
                    MainService.this.viewsSet.doShowSPOn();
                }
            } else if (MainService.this.speakerTrigger != 1) {
                MainService.this.speakerTrigger = 1;
                MainService.this.viewsSet.doRemove();
            }
        }

        @Override
        public void onStop() {}
    };
    public MTimer.IMTimer remViewsCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            MainService.this.remViewsSet();
        }

        @Override
        public void onStop() {}
    };
    public MTimer.IMTimer ringShakeCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            // Raises the ring on shake only when raising is not disabled, raising on shake is
            // enabled, the ringer mode is 2 and "_ringMinimized" is 0.
            if (MainService.this.ringIncDisabled == 0 && 1 == MainService.this.ringIncOnShake && 2
                    == ((AudioManager) MainService.this.getApplicationContext().getSystemService("audio"))
                    .getRingerMode() && MainService.this.settingsPrefs.getInt("_ringMinimized", 0) == 0) {
                MainService.this.doCalcRingIncOnShake();
            }
            // Setting the latch back to 1 lets ringShakeStartCallback start the shake timer again.
            if (MainService.this.ringShakeTrigger != 1) {
                MainService.this.ringShakeTrigger = 1;
            }
        }

        @Override
        public void onStop() {}
    };
    /**
     * Starts ringShakeTimer only when the latch is not already 0, so overlapping ticks cannot
     * start it twice.
     */
    public MTimer.IMTimer ringShakeStartCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            if (MainService.this.ringShakeTrigger != 0) {
                MainService.this.ringShakeTrigger = 0;
                MainService.this.ringShakeTimer.start(1, 1500, true);
            }
        }

        @Override
        public void onStop() {}
    };
    public MTimer.IMTimer ringShakeFlagCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            if (MainService.this.ringShakeFlagTrigger != 1) {
                MainService.this.ringShakeFlagTrigger = 1;
            }
        }

        @Override
        public void onStop() {}
    };
    public MTimer.IMTimer touchFlagResetCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            MainService.this.touchFlag = 0;
        }

        @Override
        public void onStop() {}
    };
    public MTimer.IMTimer touchFlagResetCallback2 = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            MainService.this.touchFlag2 = 0;
        }

        @Override
        public void onStop() {}
    };
    public MTimer.IMTimer rotResetCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            if (MainService.this.rotState == 0) {
                MainService.this.onRotInactive();
            }
        }

        @Override
        public void onStop() {}
    };
    /**
     * Acts only while rotState is 1. The threshold action comes first, then the lock is updated,
     * then the mode action runs with the new lock.
     */
    public MTimer.IMTimer rotCheckCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            if (1 == MainService.this.rotState) {
                if (MainService.this.rotValue > MainService.this.rotThreshold) {
                    MainService.this.onRotAboveThreshold(MainService.this.rotAction);
                } else {
                    MainService.this.onRotBelowThreshold(MainService.this.rotAction);
                }
                MainService.this.updateRotState();
                MainService.this.rotModeAction(MainService.this.rotMode);
            } else {
                MainService.this.onRotInactive();
            }
        }

        @Override
        public void onStop() {}
    };
    public MTimer.IMTimer brightnessRemoveCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            MainService.this.brightnessView.doRemove();
        }

        @Override
        public void onStop() {}
    };
    public MTimer.IMTimer noopCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {}

        @Override
        public void onStop() {}
    };
    public MTimer.IMTimer volumeRepeatCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            MainService.this.adjustSuggestedStreamVolume(MainService.this.volumeStream);
        }

        @Override
        public void onStop() {}
    };
    /**
     * Adjusts the volume once at once, then hands repeated adjusting to volumeRepeatTimer.
     */
    public MTimer.IMTimer volumeStartCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            MainService.this.adjustSuggestedStreamVolume(MainService.this.volumeStream);
            MainService.this.volumeRepeatTimer.start(0, 50, true);
        }

        @Override
        public void onStop() {}
    };
    public MTimer.IMTimer hookToastCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            MainService.this.stopToast();
        }

        @Override
        public void onStop() {}
    };
    /**
     * Prefs are read anew on each tick. Only when "dontAccessibilityHookKeys" is not yet 1 is it
     * written and the hook service and broadcast sent, so later ticks send nothing again.
     */
    public MTimer.IMTimer hookEnableCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            MainService.this.settingsPrefs22 = MainService.this.getApplicationContext().getSharedPreferences("data", 4);
            if (MainService.this.settingsPrefs22.getInt("dontAccessibilityHookKeys", 0) != 1) {
                MainService.this.settingsEditor.putInt("dontAccessibilityHookKeys", 1);
                MainService.this.accessibilityHookSaved = MainService.this.settingsEditor.commit();
                MainService.this.getApplicationContext().startService(MainService.this.accessibilityHookIntent);
                MainService.this.getApplicationContext().sendBroadcast(MainService.this.accessibilityHookBroadcast, null);
                MainService.this.showToast(MainService.this.getResources()
                        .getString(R.string.strAccessibilityHookKeysOff));
                MainService.this.hookToastTimer.start(1, 6000, true);
            }
        }

        @Override
        public void onStop() {}
    };
    public MTimer.IMTimer hookKeysFlagResetCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            MainService.this.hookKeysFlag = 0;
        }

        @Override
        public void onStop() {}
    };
    public MTimer.IMTimer brightnessOffCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            MainService.this.setBToff();
        }

        @Override
        public void onStop() {}
    };

    public void onViewsSetUp(Memory memory) {
        onRingGuardMove();
    }

    public void onViewsSetDown(Memory memory) {
        onRingGuardMove();
    }

    public void onFocusAnswerEndViewRemove(Memory memory) {
        unplugAPI();
    }

    /**
     * The previous touch position is saved before tryRotate runs.
     */
    public void onRotTouchDown(Memory memory) {
        touchPosPrev = touchPosCur;
        tryRotate();
    }

    public void onRotTransEnd(Memory memory) {
        rotationRetryTimer.stop();
        rotBtnView.doRemove();
        rotRunning = 0;
    }

    public void onScreenOnEvent(Memory memory) {
        screenOnTimer.start(1, 0, true);
    }

    public void onScreenOffEvent(Memory memory) {
        screenOffTimer.start(1, 0, true);
    }

    /**
     * The two ints are read in a fixed order: alarm type first, then the value for the alarm
     * volume check.
     */
    public void onAlarmEvent(Memory memory) {
        alarmType = memory.readInt();
        alarmTypeAction(alarmType);
        chkAdjustAlarmVolume(memory.readInt());
    }

    public void onShutdownEvent(Memory memory) {
        IntLog.add("[SysShutdownReceiver]: ACTION_SHUTDOWN");
        shutdownTimer.start(1, 0, true);
    }

    public void onVolumeKeyEvent(Memory memory) {
        answerSource = "Answer By Volume Key";
        answerBySensors();
    }

    public void onExitEvent(Memory memory) {
        // Puts back the brightness in restoreBrightness and clears the restore flag.
        hiSystemBrightness_setBr(restoreBrightness);
        brightnessRestoreFlag = 0;
    }

    public void onFocusTimeoutEvent(Memory memory) {
        onTestFocusResult(0);
    }

    public void onFocusEvent(Memory memory) {
        onTestFocusResult(1);
    }

    public void onPhoneIdle(Memory memory) {
        IntLog.add("[Dinamic phoneStateReceiver]: IDLE");
        chkRingForDebug();
        waitOutgoing = 0;
        setWaitOutgoingAnswer(waitOutgoing);
        // idleTrigger latches at 1, so the keep-screen-on cleanup runs only on the first idle
        // event after the latch held another value.
        if (idleTrigger != 1) {
            idleTrigger = 1;
            spKeepScrOnTimer.stop();
            spKeepA = 0;
            spKeepB = 0;
            spKeepC = 0;
            spKeepD = 0;
            spKeepScrOnView.doRemove();
        }
        callVolume = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(0);
        if (getSpeakerStateInCall() == 1) {
            // The speaker volume limit is the stream's max divided by 1.2, cut to an int: max 5
            // gives 4, max 7 gives 5.
            speakerVolLimit = (int) (((AudioManager) getApplicationContext().getSystemService("audio")).getStreamMaxVolume(0)
                    / 1.2);
            // The volume is lowered to the limit only when it is above it and the audio mode is 2.
            if (((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(0) > speakerVolLimit
                    && ((AudioManager) getApplicationContext().getSystemService("audio")).getMode() == 2) {
                speakerVolAdjust = 1;
                speakerVolTarget = speakerVolLimit;
                setSPVol();
                speakerVolTimer.start(90, 100, true);
            }
        }
        // idleFlag is 1 only when rotation is not locked and the screen is off.
        if (rotLock == 0) {
            if (!hi_isScrOn()) {
                idleFlag = 1;
            } else {
                idleFlag = 0;
            }
        } else {
            idleFlag = 0;
        }
        idleStopTimer.stop();
        callActiveFlag = 0;
        idleStateFlag = 1;
        processIdle();
    }

    public void onPhoneRing(Memory memory) {
        IntLog.add("[Dinamic phoneStateReceiver]: RING");
        processRing();
    }

    public void onPhoneOffHook(Memory memory) {
        IntLog.add("[Dinamic phoneStateReceiver]: OFFHOOK");
        chkRingForDebug();
        // While off-hook handling is deferred, the event is only marked pending and not processed.
        if (offHookDeferred == 0) {
            processOffHook();
        } else {
            offHookPending = 1;
        }
    }

    public void onPhoneOutgoing(Memory memory) {
        IntLog.add("[Dinamic phoneStateReceiver]: OUTGOING");
    }

    public void onPhoneIncmNumber(Memory memory) {
        incomingNumber = memory.readString();
    }

    public void onPhoneCallingNumber(Memory memory) {}

    public void onPhoneCallStateActive(Memory memory) {
        // An active call state matters only while an outgoing call is awaited.
        if (waitOutgoing == 1) {
            onOutgoingAnswered();
        }
    }

    public void onPhoneOffHook2(Memory memory) {}

    public void onRingGuardUpDown(Memory memory) {
        onSwipe();
    }

    public void onRingGuardTouchDown(Memory memory) {
        IntLog.add("Ring guard TouchDown");
        if (2 == ringGuardMode) {
            ringGuardAction();
        }
    }

    public void onRingGuardUp(Memory memory) {
        IntLog.add("Ring guard TouchUp");
        ringGuardAction();
    }

    public void onRingGuardAniEnd(Memory memory) {}

    /**
     * Like the ring guard handlers, but ignored unless touchGuardEnabled is 1. Touch down acts
     * only in ring guard mode 2; touch up always acts.
     */
    public void onTouchGuardDown(Memory memory) {
        if (touchGuardEnabled == 1) {
            IntLog.add("Ring guard TouchDown");
            if (2 == ringGuardMode) {
                ringGuardAction();
            }
        }
    }

    public void onTouchGuardUp(Memory memory) {
        if (touchGuardEnabled == 1) {
            IntLog.add("Ring guard TouchUp");
            ringGuardAction();
        }
    }

    /**
     * Locking rotation always clears idleFlag; unlocking leaves it as it is.
     */
    private void setRotLock(int param) {
        rotLock = param;
        if (rotLock == 1) {
            idleFlag = 0;
        }
    }

    // Display.getState is only available on newer platforms, so it is looked up by reflection
    private void hi_isScrOn_chkMode() {
        try {
            hi_isScrOn_getState = Display.class.getMethod("getState");
            hi_isScrOn_mode = 1;
        } catch (Exception e) {
            hi_isScrOn_mode = 0;
        }
    }

    /**
     * The reflection check runs once, on the first call. With getState present, a screen the power
     * manager reports as on stays on only for states 0, 2 and 5. If the reflective call fails,
     * state stays 0 and the power manager's answer stands.
     */
    public boolean hi_isScrOn() {
        if (hi_isScrOn_mode == -1) {
            hi_isScrOn_chkMode();
        }
        boolean isOn;
        if (hi_isScrOn_mode == 0) {
            isOn = common_power_manager.isScreenOn();
        } else {
            isOn = common_power_manager.isScreenOn();
            if (isOn) {
                Integer state = 0;
                try {
                    state = (Integer) hi_isScrOn_getState.invoke(hi_isScrOn_defDisplay, hi_isScrOn_paramObjArr);
                } catch (Exception e) {}
                switch (state) {
                    case 0:
                    case 2:
                    case 5:
                        break;
                    default:
                        isOn = false;
                        break;
                }
            }
        }
        return isOn;
    }

    private void tryResetProxiWL(int altScrOff) {
        new ResetProxiWLThread(altScrOff).start();
    }

    private void updateRotState() {
        // A value equal to the threshold counts as below it and locks rotation.
        if (rotValue > rotThreshold) {
            setRotLock(0);
        } else {
            setRotLock(1);
        }
    }

    private void stopResClkGrdClked() {
        resClkTimerA.stop();
        resClkTimerB.stop();
        resClkFlag = 0;
    }

    /**
     * Indices 0 and 1 both give 0.2 and index 2 gives 0.8; any other index keeps the previous
     * factor.
     */
    void setSmoothFactor(int index) {
        switch (index) {
            case 0:
                smoothFactor = 0.2F;
                break;
            case 1:
                smoothFactor = 0.2F;
                break;
            case 2:
                smoothFactor = 0.8F;
                break;
            default:
                break;
        }
    }

    /**
     * Index 0 snaps the current values to the targets and marks them set. Index 1 moves each value
     * part of the way, by smoothFactor: cur 0, target 10 and factor 0.2 give 2, then 3.6. Other
     * indices change nothing.
     */
    void smoothAccel(int index) {
        switch (index) {
            case 0:
                curX = targetX;
                curY = targetY;
                curZ = targetZ;
                initFlag = 1;
                break;
            case 1:
                curX = (targetX - curX) * smoothFactor + curX;
                curY = (targetY - curY) * smoothFactor + curY;
                curZ = (targetZ - curZ) * smoothFactor + curZ;
                break;
            default:
                break;
        }
    }

    /**
     * These setters only ever set their flag to 1; a param other than 1 leaves the flag as it is.
     */
    private void chkSetNeedAnswer(int param) {
        if (param == 1) {
            needAnswer = 1;
        }
    }

    private void chkAutoAnswer(int param) {
        if (param == 1) {
            autoAnswer = 1;
        }
    }

    private void chkSetNeedIdleAccel(int param) {
        if (param == 1) {
            needIdleAccel = 1;
        }
    }

    private void saveOverrideVolDefStream(int override) {
        overrideVolDefStream = override;
    }

    private void saveCallType(int param) {
        prefsEditor.putInt("callType", param);
        callTypeSaved = prefsEditor.commit();
    }

    private void saveEndCallInProcess(int param) {
        prefsEditor.putInt("endCallInProcess", param);
        endCallSaved = prefsEditor.commit();
    }

    private void vibra_no_log(int param) {
        try {
            vibrator.vibrate(param);
        } catch (Exception ex) {
            IntLog.add(ex.getMessage());
        }
    }

    /**
     * vibraLog starts as "vibra(", 6 chars, and is cut back to that before each use, so vibra(40)
     * logs "vibra(40)".
     */
    private void vibra(int param) {
        try {
            vibraLog.setLength(6);
        } catch (Exception e) {}
        vibraLog.append(String.valueOf(param));
        vibraLog.append(")");
        IntLog.add(vibraLog.toString());
        vibra_no_log(param);
    }

    private void onRingGuardMove() {
        if (1 == settingsPrefs.getInt("endCallInProcess", 0)) {
            endCallFlag = 1;
            endCallFlag2 = 1;
        }
        // vibraTimer starts even when vibration is off.
        if (1 == vibraEnabled) {
            vibra(vibraDuration);
        }
        vibraTimer.start(1, 500, true);
    }

    private void saveNeedScrOff(int param) {
        prefsEditor.putInt("needScrOff", param);
        needScrOffSaved = prefsEditor.commit();
    }

    private void scrOn() {
        // A new intent is built for every request, and the activity is started from the
        // application context.
        unlockIntent = new Intent(getApplicationContext(), UnlockActivity.class);
        unlockIntent.addFlags(268435456);
        unlockIntent.addFlags(262144);
        getApplicationContext().startActivity(unlockIntent);
    }

    private void doScrOn() {
        // The activity is launched only when the screen is not already on.
        if (!hi_isScrOn()) {
            IntLog.add("Do Screen On");
            scrOn();
        } else {
            IntLog.add("Screen is allready On");
        }
    }

    // Writes the system brightness and applies it at once through a tiny overlay window
    private void hiSystemBrightness_setBr(int newBr) {
        // newBr is a percent scaled to 0..255: 40 gives 0.4 and 102, 100 gives 1.0 and 255.
        float viewBrightness = newBr / 100.0F;
        int sysBrightness = Math.round(255.0F * viewBrightness);
        Settings.System.putInt(common_content_resolver, "screen_brightness", sysBrightness);
        // Only one overlay exists at a time. A repeated call cancels the pending removal and
        // updates the existing overlay instead of adding another.
        if (brightnessOverlay == null) {
            brightnessOverlay = new View(getApplicationContext());
            brightnessLayoutParams = new WindowManager.LayoutParams(1, 1, 2010, 524312, -2);
            brightnessLayoutParams.gravity = 119;
            brightnessOverlay.setBackgroundColor(0);
            brightnessLayoutParams.screenBrightness = viewBrightness;
            common_window_manager.addView(brightnessOverlay, brightnessLayoutParams);
        } else {
            hiSystemBrightness_brHandler.removeCallbacks(hiSystemBrightness_brRun);
            brightnessLayoutParams.screenBrightness = viewBrightness;
            common_window_manager.updateViewLayout(brightnessOverlay, brightnessLayoutParams);
        }
        // The overlay is removed 500 ms after the last call; removal nulls both fields, so the
        // next call builds a fresh overlay.
        hiSystemBrightness_brHandler.postDelayed(hiSystemBrightness_brRun, 500L);
    }

    private void saveNotRestoredBrightness(int param) {
        prefsEditor.putInt("_notRestoredBrightness", param);
        notRestoredBrightnessSaved = prefsEditor.commit();
    }

    private void saveCanProcessInIdle(int param) {
        prefsEditor.putInt("canProcess_inIdle", param);
        canProcessIdleSaved = prefsEditor.commit();
    }

    private void setTakeFocusStopFlag(int flg) {
        TakeFocus.stopFlag = flg != 0;
    }

    /**
     * Resets toastShown as well, so a later touch on the toast does nothing.
     */
    private void stopToast() {
        toastShortTimer.stop();
        toastLongTimer.stop();
        toastShown = 0;
        myToast.doRemove();
    }

    private void showToast(String param) {
        // Both timeouts are stopped first, so an earlier auto-cancel cannot remove the new toast.
        toastShortTimer.stop();
        toastLongTimer.stop();
        myToast.doShow(param);
    }

    private void startToastShortTimeout() {
        // Stopping the other timeout keeps at most one auto-cancel pending.
        toastLongTimer.stop();
        toastShortTimer.start(1, 1500, true);
    }

    public void showToastAutoCancel(String param) {
        showToast(param);
        startToastShortTimeout();
    }

    public void onToastTouch() {
        if (toastShown == 1) {
            stopToast();
        }
    }

    private void startToastLongTimeout() {
        toastShortTimer.stop();
        toastLongTimer.start(1, 5000, true);
    }

    public void showToastLongAutoCancel(String param) {
        showToast(param);
        startToastLongTimeout();
    }

    private void showWaitIncoming() {
        // stopToast runs first, so toastShown is 0 while this toast shows.
        stopToast();
        showToast(getResources().getString(R.string.tstWaitIncoming));
    }
}
