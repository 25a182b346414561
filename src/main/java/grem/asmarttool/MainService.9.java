package grem.asmarttool;

import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.Toast;

public class MainService extends Service {
    private static int aodStarted;
    public static MainService service;
    public DimView dimView;
    public FocusAnswerEndView focusAnswerEndView;
    public RotBtnView rotBtnView;
    public SPKeepScrOnView spKeepScrOnView;
    public ViewsSet viewsSet;
    private int _lastScrState;
    public boolean idleDelaySaved;
    public boolean acPowerTimeSaved;
    public boolean checkScrOnTimeSaved;
    public boolean acPowerDisTimeSaved;
    public boolean scrOnTimeCommitted;
    public boolean appOrientationSaved;
    public boolean gpsStateSaved;
    public Counter counter;
    public ContentResolver common_content_resolver;
    public DevicePolicyManager common_device_policy_manager;
    public String accelStateMsg;
    public int appIndex;
    public double disconnectDelta;
    public double disconnectDeltaReverse;
    public double connectDelta;
    public double connectDeltaReverse;
    public long alarmInterval;
    public int alarmCount;
    public int channelIdx;
    public int accelTicks;
    public int accelStateValue;
    public int scrCount;
    public int tiltA;
    public int tiltB;
    public int endCallFlag;
    public int vibrFlag;
    public float shakeXThreshold;
    public float shakeXThresholdNeg;
    public long shakeMaxTime;
    public long shakeMinTime;
    public int accelLogOff;
    public int cntState;
    public int shakeSample;
    public int spState;
    public int spStage;
    public int faceDownFlag;
    public int proxiCount;
    public int guardVibrOn;
    public int idleVibrOn;
    public int callActive;
    public int faceDownCount;
    public int liftCount;
    public int liftState;
    public int gestureState;
    public int accelActive;
    public int upSideDownCount;
    public int upSideDownState;
    public int faceUpCount;
    public int autoRotEnabled;
    public long refTime;
    public long acConnTime;
    public long checkScrOnTime;
    public int keyguardShowing;
    public int scrOnProbeSet;
    public int phoneAppScrOn;
    public long acDisTime;
    public int guardVibrStrength;
    public int vibrPatternA;
    public int rotSampleCount;
    public int rotParam;
    public int userRotation;
    public int rotState;
    public int dispRot;
    public int rotOld;
    public int rotNew;
    public int autoRotCheck;
    public int scrOffDelaySecs;
    public int spStopDelay;
    public int gestureCount;
    public int callVibrOn;
    public int callVibrStrength;
    public String appPkg;
    public int spMode;
    public int checkFlag;
    public int appFound;
    public int proxiFlag;
    public int gpsPhase;
    public int rotVibrOn;
    public long spStartMs;
    public int rotVibrStrength;
    public int keepA;
    public int keepB;
    public int keepC;
    public int keepD;
    public int counterResult;
    public int brAlarmDelay;
    public int brTimerDelay;
    public int brPhase;
    public int proxiMode;
    public int idleMode;
    public int scrOffMode;
    public int endCallVibr;
    public int offHookOff;
    public int accelInIdle;
    public int endCallMode;
    public int spDelay;
    public int btDevice;
    public int preIdleMode;
    public int scrOffDelayMs;
    public int guardFlag;
    public SharedPreferences settingsPrefs;
    public SharedPreferences settingsPrefs2;
    public MTimer accelTimer;
    public MTimer keepScrOnTimer;
    public MTimer vibrFlagTimer;
    public MTimer spStopTimer;
    public MTimer spStageTimer;
    public MTimer spCheckTimer;
    public MTimer dimTimer;
    public MTimer upSideDownTimer;
    public MTimer scrOnProbeTimer;
    public MTimer scrOffRetryTimer;
    public MTimer holdTimer;
    public MTimer rotSampleTimer;
    public MTimer rotationTimer;
    public MTimer accelStopTimer;
    public MTimer rotRemoveTimer;
    public MTimer rotSettleTimer;
    public MTimer gestureTimer;
    public MTimer gpsTimer;
    public MTimer gpsStopTimer;
    public MTimer scrOffDelayBrTimer;
    private volatile boolean rootHelperStarted;
    public String[] appList;
    public String[] appParts;
    public SharedPreferences.Editor prefsEditor;
    public SharedPreferences.Editor settingsEditor;
    public volatile Sh suShScrOff;
    public int accelState = -1;
    public String accelStateFmt = "Accel state %1>%2";
    public String fmtSym = "%";
    public int accelTrigger = -1;
    public int shakeXTrigger = -1;
    public int shakeWaitTrigger = -1;
    public int spTrigger = -1;
    public int dimTrigger = -1;
    public int faceDownTrigger = -1;
    public int faceUpTrigger = -1;
    public int upTrigger = -1;
    public int upTrigger2 = -1;
    public int upSideDownTimerTrigger = -1;
    public int holdTrigger = -1;
    public int rotSampleTrigger = -1;
    public int rotTrigger = -1;
    public StringBuilder appRotBuilder = new StringBuilder("");
    public int autoRotTrigger = -1;
    public int gpsTrigger = -1;
    public int keepScrOnTrigger = -1;
    private Sh rootHelperShell = null;

    private void idleCheck() {
        // idleMode 0 idles unconditionally; any other mode idles only when no Bluetooth device is
        // in use and no wired headset is plugged in.
        if (idleMode == 0) {
            goIdle();
        } else if (isBTinUse(btDevice) == 0
                && (((AudioManager) getApplicationContext().getSystemService("audio")).isWiredHeadsetOn() ? 1 : 0) == 0) {
            goIdle();
        }
    }

    private void saveIdleDelay(int param) {
        prefsEditor.putInt("idleAndDelayAfterCall", param);
        // commit writes synchronously; its result is kept in idleDelaySaved.
        idleDelaySaved = prefsEditor.commit();
    }

    public static int getAODStarted() {
        return aodStarted;
    }

    public boolean _isKeyguardShowing() {
        KeyguardManager km = (KeyguardManager) getSystemService("keyguard");
        return km.inKeyguardRestrictedInputMode();
    }

    private void doScrOff_root() {

        new Thread(new Runnable(){

            @Override
            public void run()
            {
                // The running root helper is used in preference; otherwise one shell is created on
                // first use and reused for later calls.
                if (rootHelperStarted) {
                    rootHelperShell.run("su", "scr_off", -1L);
                } else {
                    if (suShScrOff == null) {
                        suShScrOff = new Sh(service);
                    }
                    suShScrOff.run("su", "input keyevent 26", -1L);
                }
            }
        }).start();
    }

    private void scrOff() {

        if (scrOffMode==1)
        {
            // In root mode the guard, black background and off views are shown first, then the
            // power key event (key code 26) or the helper command runs on a new thread so the
            // caller is not held up by su.
            viewsSet.doShowGuard();
            viewsSet.doBlackBackground();
            guardFlag=1;
            dimView.doShowOff();
            doScrOff_root();
        }
        else
        try{common_device_policy_manager.lockNow();}catch (Exception e){}
    }

    private void doScrOff() {
        // Does nothing when the screen is already off.
        if (hi_isScrOn()) {
            IntLog.add("Do Screen Off");
            scrOff();
            if (scrOffMode == 0) {
                scrOffRetryTimer.start(10,300,true);
            }

        }
    }

    void scrOffByAction(int index) {
        switch (index) {
            case 2:
                // scrOnProbeSet is raised before the screen goes off.
                scrOnProbeSet = 1;
                doScrOff();
                break;
            default:
                break;
        }

    }

    private void checkScrOnCause() {
        if (1 == checkFlag) {
            if (1 == (settingsPrefs.contains("checkScrOnTime") ? 1 : 0)) {
                checkScrOnTime = settingsPrefs.getLong("checkScrOnTime", 0L);
                // Matches only a checkScrOnTime stored less than 3000 ms ago, and never while an
                // end call is being processed.
                if ((3000L > (System.currentTimeMillis() - checkScrOnTime)) && (0 == settingsPrefs.getInt("endCallInProcess", 0))) {
                    keyguardShowing = _isKeyguardShowing() ? 1 : 0;
                    if (1 == keyguardShowing) {
                        // Zeroing the stored time keeps this screen-on from being matched a second
                        // time.
                        prefsEditor.putLong("checkScrOnTime", 0L);
                        checkScrOnTimeSaved = prefsEditor.commit();
                        IntLog.add("Probably Screen On By Keyguard");
                        scrOnProbeTimer.start(1,100,true);
                    } else {
                        if (1 == phoneAppScrOn) {
                            IntLog.add("Probably Screen On By Phone App");
                            scrOnProbeTimer.start(1,100,true);
                        }
                    }
                }
            }
        }
    }

    private void resetPowerTimes() {
        // Both stored times are zeroed so that the next screen-on is not attributed to the same
        // power event again.
        prefsEditor.putLong("ACPowerTime", 0L);
        acPowerTimeSaved = prefsEditor.commit();
        prefsEditor.putLong("ACPowerDisTime", 0L);
        acPowerDisTimeSaved = prefsEditor.commit();

        // Only channel 2 turns the screen back off; any other channel just records the cause.
        scrOffByAction(channelIdx);
    }

    // Screen came on within a short window around a power disconnect
    void checkPowerDisconnect(int index) {
        switch (index) {
            case 0:
                checkScrOnCause();
                break;
            case 1:
                acDisTime = settingsPrefs.getLong("ACPowerDisTime", 0L);
                if (acDisTime > refTime) {
                    disconnectDelta = acDisTime - refTime;
                    // Same asymmetric window as for connect: under 2000 ms after refTime, or under
                    // 3000 ms before it.
                    if (2000.0 > disconnectDelta) {
                        IntLog.add("Probably Screen On By Power Disconnected");
                        resetPowerTimes();
                    } else {
                        checkScrOnCause();
                    }
                } else {
                    disconnectDeltaReverse = refTime - acDisTime;
                    if (3000.0 > disconnectDeltaReverse) {
                        IntLog.add("Probably Screen On By Power Disconnected");
                        resetPowerTimes();
                    } else {
                        checkScrOnCause();
                    }
                }
                break;
            default:
                break;
        }

    }

    // Screen came on within a short window around a power connect
    void checkPowerTimes(int index) {
        switch (index) {
            case 0:
                // With no stored ACPowerDisTime, index 0 skips the disconnect window and goes
                // straight to checkScrOnCause.
                checkPowerDisconnect(!settingsPrefs.contains("ACPowerDisTime") ? 0 : 1);
                break;
            case 1:
                acConnTime = settingsPrefs.getLong("ACPowerTime", 0L);
                if (acConnTime > refTime) {
                    connectDelta = acConnTime - refTime;
                    // A screen-on counts as caused by power connect when the stored connect time
                    // is less than 2000 ms after refTime or less than 3000 ms before it. Example:
                    // refTime 10000 and ACPowerTime 11500 give 1500, a match; ACPowerTime 7500
                    // gives 2500 before, also a match; 6500 gives 3500 and falls through to the
                    // disconnect check.
                    if (2000.0 > connectDelta) {
                        IntLog.add("Probably Screen On By Power Connected");
                        resetPowerTimes();
                    } else {
                        checkPowerDisconnect(!settingsPrefs.contains("ACPowerDisTime") ? 0 : 1);
                    }
                } else {
                    connectDeltaReverse = refTime - acConnTime;
                    if (3000.0 > connectDeltaReverse) {
                        IntLog.add("Probably Screen On By Power Connected");
                        resetPowerTimes();
                    } else {
                        checkPowerDisconnect(!settingsPrefs.contains("ACPowerDisTime") ? 0 : 1);
                    }
                }
                break;
            default:
                break;
        }

    }

    private void chkKeyGuard() {
        keyguardShowing=_isKeyguardShowing ()? 1 : 0;
        if (keyguardShowing==0) {
            // The time is recorded only when no keyguard is showing, so checkScrOnCause can later
            // tell a keyguard-caused screen-on.
            prefsEditor.putLong("checkScrOnTime", System.currentTimeMillis());
            scrOnTimeCommitted = prefsEditor.commit();
        }
    }

    private void offFaceDown_UpSideDown() {
        // An active AOD aborts the screen-off; otherwise it runs only when canProcess_inIdle is 1.
        if (1 == getAODStarted()) {
            IntLog.add("abort screen off: AOD started");
        } else if (1 == settingsPrefs.getInt("canProcess_inIdle", 0)) {
            if (1 == idleVibrOn) {
                vibra(vibrPatternA);
            }
            reloadShakeTime();
            if (1 == faceDownFlag) {
                vibrFlag = 1;
                // vibrFlag stays raised for the timer's run after a face-down screen-off.
                vibrFlagTimer.start(1,700,true);
            }
            // The check time is stored before the screen is turned off, so the 3000 ms window in
            // checkScrOnCause starts from this moment.
            chkKeyGuard();
            doScrOff();
        }
    }

    private void endCallDelayed() {
        // Vibrates only when the program did not end the call and no call is active; endCallMode 1
        // further requires endCallFlag.
        if (settingsPrefs.getInt("progCallEnded", 0) == 0 && callActive == 0) {
            if (1 == endCallMode) {
                if (1 == endCallFlag)
                    vibrEnd();
            } else {
                vibrEnd();
            }
        }
    }

    void onUpSideDown(int index) {

        switch (index) {
            case 1:
                // Each trigger is a one-shot latch: set to 0 on detection and re-armed to 1 in
                // reset(), so repeated up-side-down samples act once.
                if (upTrigger != 0) {
                    upTrigger = 0;
                    IntLog.add("UpSideDown Detected");
                    idleCheck();
                }
                break;
            case 2:
                if (upTrigger2 != 0) {
                    upTrigger2 = 0;
                    IntLog.add("UpSideDown Detected");
                    // After a call with idleAndDelayAfterCall set, the end-call vibration is
                    // skipped and the screen goes off only when offHookOff is 1.
                    if (1 == settingsPrefs.getInt("idleAndDelayAfterCall", 0)) {
                        if (1 == offHookOff) {
                            offFaceDown_UpSideDown();
                        }
                        break;
                    }
                    if (1 == endCallVibr) {
                        endCallDelayed();
                    }
                }
                break;
            default:
                break;
        }

    }

    private void resetShakeMain() {
        shakeSample = 0;
        resetShake();
        if (shakeXTrigger != 2) {
            shakeXTrigger = 2;
            if (shakeWaitTrigger != 2) {
                shakeWaitTrigger = 2;
            }
        }

        // Each value is replaced only when its key exists; otherwise the previous threshold or
        // time stays in effect.
        if (1 == (settingsPrefs2.contains("shakeXThreshold") ? 1 : 0)) {
            shakeXThreshold = settingsPrefs2.getInt("shakeXThreshold", 0);
            // The negative threshold mirrors the positive one for the opposite direction.
            shakeXThresholdNeg = 0.0F - shakeXThreshold;
        }

        if (1 == (settingsPrefs2.contains("shakeOneDirMaxTime") ? 1 : 0)) {
            shakeMaxTime = settingsPrefs2.getLong("shakeOneDirMaxTime", 0L);
        }
        if (1 == (settingsPrefs2.contains("shakeOneDirMinTime") ? 1 : 0)) {
            shakeMinTime = settingsPrefs2.getLong("shakeOneDirMinTime", 0L);
        }
    }

    void startRotationUi(int index) {
        switch (index) {
            case 0:
                rotState = 1;
                rotationTimer.start(1,300,true);
                break;
            case 1:
                rotationTimer.start(1,300,true);
                break;
            case 2:
                rotRemoveTimer.start(40,100,true);
                break;
            default:
                break;
        }
    }

    private void onNewRotation(int gPhoneRotation) {
        // A pending rotation prompt (rotState 1) or a shown button (rotState 2) is cancelled
        // before the new rotation is compared, so at most one prompt is active.
        if (1 == rotState) {
            rotationTimer.stop();
            rotState = 0;
        }
        dispRot = rotBtnView.getDispRot().readInt();
        rotParam = gPhoneRotation;
        if (rotState == 2) {
            rotationTimer.stop();
            rotRemoveTimer.stop();
            rotBtnView.doRemove();
            rotState = 0;
        }

        // With rotState 3 (rotation in progress) startRotationUi does nothing, so no new prompt
        // appears mid-rotation.
        if (rotParam != dispRot) {
            startRotationUi(rotState);
        }
        // Restarted on every new rotation, so it runs from the latest change.
        accelStopTimer.start(0,1000,true);
    }

    void onRotationChanged(int index) {

        switch (index) {
            case 0:
                // rotTrigger holds the last handled rotation, so repeated samples of the same
                // orientation are ignored.
                if (rotTrigger != 0) {
                    rotTrigger = 0;
                    onNewRotation(0);
                }
                break;
            case 1:
                if (rotTrigger != 1) {
                    rotTrigger = 1;
                    onNewRotation(1);
                }
                break;
            case 2:
                if (rotTrigger != 2) {
                    rotTrigger = 2;
                    onNewRotation(2);
                }
                break;
            case 3:
                if (rotTrigger != 3) {
                    rotTrigger = 3;
                    onNewRotation(3);
                }
                break;
            default:
                break;
        }

    }

    private void hiSystemScreenRotation_rotate(int rotation) {
        Settings.System.putInt(common_content_resolver, "user_rotation", rotation);
    }

    void rotateTo(int index) {

        // Only values 0 to 3 are written to user_rotation, matching the four Android display
        // rotations; other indexes are ignored.
        switch (index) {
            case 0:
                hiSystemScreenRotation_rotate(0);

                break;
            case 1:
                hiSystemScreenRotation_rotate(1);

                break;
            case 2:
                hiSystemScreenRotation_rotate(2);

                break;
            case 3:
                hiSystemScreenRotation_rotate(3);

                break;
            default:
                break;
        }
    }

    private void tryRotate() {
        if (1 == settingsPrefs.getInt("canProcess_inIdle", 0)) {
            accelStopTimer.stop();
            // rotState 3 marks a rotation in progress until rotSettleTimer finishes.
            rotState = 3;
            if (Settings.System.getInt(common_content_resolver, "user_rotation", 0) != userRotation) {
                rotRemoveTimer.stop();
                rotBtnView.doRemove();
                // The current rotation is read before writing so rotOld and rotNew describe the
                // change.
                rotOld = Settings.System.getInt(common_content_resolver, "user_rotation", 0);
                rotNew = userRotation;
                if (1 == rotVibrOn) {
                    vibra(rotVibrStrength);
                }
                rotateTo(userRotation);
                rotSettleTimer.start(20, 100, true);
            } else {
                rotRemoveTimer.stop();
                rotBtnView.doRemove();
                rotState = 0;
            }
        } else {
            rotRemoveTimer.stop();
            rotBtnView.doRemove();
            rotState = 0;
        }
    }

    public void onNewActivityInForeground(String param) {}

    // Stores the "package:rotation" list, replacing or adding the entry of the current app
    private void saveAppRotation() {
        // Nothing is saved unless the accessibility service is running.
        if (AccessibilitySvc.getStarted() == 1) {
            try {
                appRotBuilder.setLength(0);
            } catch (Exception e) {}
            appFound = 0;
            appIndex = 0;
            while (appIndex < appList.length) {
                appParts = Methods.splitStr(appList[appIndex], ":", 0);
                if (appParts.length == 2) {
                    // Package names compare case-insensitively.
                    if (appPkg.compareToIgnoreCase(appParts[0]) == 0) {
                        if (Settings.System.getInt(common_content_resolver, "accelerometer_rotation", 0) == 0) {
                            appRotBuilder.append(appParts[0]);
                            appRotBuilder.append(":");
                            appRotBuilder.append(String.valueOf(rotNew));
                        }
                        appFound = 1;
                    } else {
                        appRotBuilder.append(appParts[0]);
                        appRotBuilder.append(":");
                        appRotBuilder.append(appParts[1]);
                    }
                    appRotBuilder.append("|");
                }
                appIndex++;
            }
            if (appFound == 0 && Settings.System.getInt(common_content_resolver, "accelerometer_rotation", 0) == 0) {
                appRotBuilder.append(appPkg);
                appRotBuilder.append(":");
                appRotBuilder.append(String.valueOf(rotNew));
            }
            settingsEditor.putString("appOrientation", appRotBuilder.toString());
            appOrientationSaved = settingsEditor.commit();
            Toast.makeText(getApplicationContext(), appRotBuilder.toString(), 1).show();
        }
    }

    private void chkAutoRotation() {
        if (autoRotEnabled == 1 && autoRotCheck == 1) {
            if (Settings.System.getInt(common_content_resolver, "accelerometer_rotation", 0) == 0) {
                // autoRotTrigger mirrors the system auto-rotate setting, checked only when both
                // autoRotEnabled and autoRotCheck are 1.
                if (autoRotTrigger != 0) {
                    autoRotTrigger = 0;
                }
            } else if (autoRotTrigger != 1) {
                autoRotTrigger = 1;
            }
        }
    }

    /**
     * Logs the old accel state, then clears all gesture counters and re-arms every one-shot
     * trigger so each detection can fire once again.
     */
    private void reset() {
        if (accelLogOff == 0) {
            accelStateMsg = Methods.formatStr(accelStateFmt, fmtSym, String.valueOf(accelStateValue), "0");
            IntLog.add(accelStateMsg);
            accelStateValue = 0;
        }
        faceDownCount = 0;
        if (faceDownTrigger != 2) {
            faceDownTrigger = 2;
        }
        liftCount = 0;
        liftState = 0;
        resetAccelSamples();
        if (accelTrigger != 2) {
            accelTrigger = 2;
        }
        accelActive = 1;
        accelTicks = 0;
        accelTimer.start(1, 1000, true);
        upSideDownCount = 0;
        upSideDownState = 0;
        if (faceUpTrigger != 1) {
            faceUpTrigger = 1;
        }
        faceUpCount = 0;
        if (upTrigger != 1) {
            upTrigger = 1;
        }
        if (upTrigger2 != 1) {
            upTrigger2 = 1;
        }
        if (upSideDownTimerTrigger != 1) {
            upSideDownTimerTrigger = 1;
            upSideDownTimer.stop();
        }
        if (holdTrigger != 1) {
            holdTrigger = 1;
            holdTimer.stop();
        }
        rotSampleCount = 0;
        rotSampleTimer.start(1, 400, true);
        if (rotSampleTrigger != 0) {
            rotSampleTrigger = 0;
        }
        gestureState = 0;
        resetShakeMain();
        gestureCount = 0;
        gestureTimer.start(1, 500, true);
    }

    private void gpsScrOn() {
        if (gpsTrigger != 0) {
            gpsTrigger = 0;
            // Screen-on happens only from gpsPhase 2, which then moves to phase 1.
            if (2 == gpsPhase) {
                gpsPhase = 1;
                stoptProxiWL();
                doScrOn();
                gpsTimer.start(5,500,true);
            }
        }
    }

    private void saveGpsState(int param) {
        prefsEditor.putInt("GPSstate",param);
        gpsStateSaved = prefsEditor.commit();
    }

    private void proxiStart() {
        if (1 == proxiFlag) {
            startProxiWL();
        } else {
            // proxiFlag 1 always starts the proximity wake lock; otherwise it needs proxiCount
            // above 0 and spMode 1, and with a nonzero proxiMode also no Bluetooth device and no
            // wired headset.
            if ((proxiCount > 0) && (1 == spMode)) {
                if (proxiMode == 0) {
                    startProxiWL();
                } else {
                    if (0 == isBTinUse(btDevice)) {
                        if (0 == (((AudioManager) getApplicationContext().getSystemService("audio")).isWiredHeadsetOn() ? 1 : 0)) {
                            startProxiWL();
                        }
                    }
                }
            }
        }
    }

    private void spOnMain() {
        if (spDelay==0){
            if (spState!=1) {
                spState=1;
                spStopTimer.start(1,spStopDelay,true);
            }
        }
        else {
            // With spDelay set, a stop is scheduled only within 2000 ms of spStartMs and is
            // rescheduled on every call; without it, only the first call schedules.
            if ((System.currentTimeMillis()-spStartMs)<2000L){
                spState=1;
                spStopTimer.start(1,spStopDelay,true);
            }
        }
    }

    private void resetTilt() {
        tiltA = 0;
        tiltB = 0;
        if (accelState != 2) {
            accelState = 2;
        }
        scrCount = 0;
    }

    void counterStep(int index) {
        switch (index) {
            case 0:
                // Channels 0 and 1 set counterResult to 1 and 2; channel 2 advances the counter.
                counterResult = 1;
                break;
            case 1:
                counterResult = 2;
                break;
            case 2:
                counter.next(0, 1000, 1);
                break;
            default:
                break;
        }
    }

    void setCounterResult(int index) {
        switch (index) {
            case 0:
                counterResult = 1;
                break;
            case 1:
                counterResult = 2;
                break;
            default:
                break;
        }
    }

    private void onIdle() {
        // The partial wake lock is taken before the overlays are removed and state is reset.
        startPartWL();
        dimTimer.stop();
        if (dimTrigger != 1) {
            dimTrigger = 1;
            dimView.doRemove();
        }
        stoptProxiWL();
        idleByAction(channelIdx);
        if (1 != settingsPrefs.getInt("progCallEnded", 0)) {
            guard();
            if (1 == callActive) {
                // A ringer mode of 0 is silent, so call vibration is skipped then.
                if (1 == callVibrOn && settingsPrefs.getInt("_lastRingerMode", 0) != 0) {
                    vibra(callVibrStrength);
                }
            } else if (1 == guardVibrOn) {
                vibra(guardVibrStrength);
            }
        }
        savePhoneState(2);
        spState = 2;
        reset();
        focusAnswerEndView.doRemove();
        // gpsPhase 1 means gpsScrOn turned the screen on; it is turned on again before the phase
        // is cleared.
        if (1 == gpsPhase) {
            doScrOn();
        }
        gpsPhase = 0;
        gpsStopTimer.stop();
        gpsTimer.stop();
        if (gpsTrigger != 2) {
            gpsTrigger = 2;
        }
        scrOffRetryTimer.stop();
        setTakeFocusStopFlag(1);
        resetShakeWait(1);
        resetTilt();
        spStage = 0;
        spStageTimer.stop();
        spCheckTimer.stop();
        if (spTrigger != 1) {
            spTrigger = 1;
        }
        stopSPTimers();
        if (keepScrOnTrigger != 1) {
            keepScrOnTrigger = 1;
            keepScrOnTimer.stop();
            keepA = 0;
            keepB = 0;
            keepC = 0;
            keepD = 0;
            spKeepScrOnView.doRemove();
        }
        // Example: scrOffDelaySecs 5 gives 5000 ms for scrOffDelayStep.
        scrOffDelayMs = scrOffDelaySecs * 1000;
        spState = 2;
        counter.reset();
        cntState = 0;
        counterResult = 0;
        stoptProxiWL();
    }

    public int getLastScrState() {
        return _lastScrState;
    }

    private void preIdleState2() {
        saveIdleDelay(1);
        if (getLastScrState() == 0) {
            // Accel keeps running in idle only when the last screen state was nonzero and
            // accelInIdle is enabled.
            stopAccel();
        } else if (accelInIdle == 0) {
            stopAccel();
        }
    }

    void scrOffDelayStep(int index) {
        switch (index) {
            case 0:
                // Both delays end before the configured screen-off delay, the timer 100 ms before
                // the alarm. Example: 5000 ms gives an alarm at 4000 and a timer at 3900; 1050
                // gives 50 and 0; anything under 1000 gives 0 and 0.
                brAlarmDelay = scrOffDelayMs - 1000;
                if (brAlarmDelay < 0) {
                    brAlarmDelay = 0;
                }
                brTimerDelay = brAlarmDelay - 100;
                // Clamped separately because brTimerDelay is derived from the already clamped
                // brAlarmDelay and can still go negative.
                if (brAlarmDelay - 100 < 0) {
                    brTimerDelay = 0;
                }
                alarmInterval = brAlarmDelay;
                alarmCount = 1;
                doStartAlarmTimer("scrOffDelayBrTimer", alarmInterval, alarmCount);
                scrOffDelayBrTimer.start(1, brTimerDelay, true);
                break;
            case 1:
                // brPhase goes back to 0 before idling so the next preIdleStep(1) starts with the
                // delay setup again.
                brPhase = 0;
                idleState();
                finishIdle();
                break;
            default:
                break;
        }
    }

    void preIdleStep(int index) {
        switch (index) {
            case 0:
                runPreIdleAction(preIdleMode);
                break;
            case 1:
                // The idle flag is cleared before the delay step runs with the current brPhase.
                setIdleFlag(0);
                scrOffDelayStep(brPhase);
                break;
            default:
                break;
        }
    }
}
