package grem.asmarttool;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Display;
import android.view.WindowManager;

/**
 * Long-running service that owns the app's helper components, receivers, timers and shared state.
 * Everything is constructed in onCreate and exposed as public fields for the helpers to use.
 */
public class MainService extends Service {

    /**
     * Static handle to the running service. It is assigned inside onCreate, so it is null until
     * the first instance gets that far, and it stays pointed at the last instance created.
     */
    public static MainService activity;

    public AlarmReceiver alarmReceiver;
    public AnswerEndCall answerEndCall;
    public AnswerKeyHookView answerKeyHookView;
    public BrightnessView brightnessView;
    public DevicePolicyManager common_device_policy_manager;
    public DimView dimView;
    public FocusAnswerEndView focusAnswerEndView;
    public LighterView lighterView;
    public Memory memory;
    public PhoneReceiver phoneReceiver;
    public PowerManager common_power_manager;
    public Restarter restarter;
    public RotBtnView rotBtnView;
    public SPKeepScrOnView spKeepScrOnView;
    public ScreenReceiver screenReceiver;
    public SensorManager common_sensor_manager;
    public ShutdownReceiver shutdownReceiver;
    public TestFocusView testFocusView;
    public TouchHook touchHook;
    public ViewsSet viewsSet;
    public WakeLocks wakeLocks;
    public WindowManager common_window_manager;

    /**
     * Allocated in onCreate with four slots each.
     */
    public long[] timestampsA;
    public long[] timestampsB;

    // Counters, resolver, intents
    public Counter clickCounter;
    public Counter counter;
    public ContentResolver common_content_resolver;
    public Intent accessibilityIntent;
    public Intent accessibilityOffIntent;
    public Intent accessibilityResultIntent;
    public Intent ancillaryIntent;
    public Intent autoUpdateIntent;
    public Intent dialogIntent;
    public Intent dialogIntent2;
    public Intent focusResultIntent;
    public Intent logIntent;
    public Intent menuIntent;
    public Intent settingsIntent;
    public Intent tempIntent;
    public Intent tempIntent2;
    /**
     * Default display, cached once in onCreate from the window manager.
     */
    private Display hi_isScrOn_defDisplay;

    // Integers
    public int toggleCount;
    public int rootFlag;
    public int lastRingMode;
    public int ringCount;
    public int vibrateCount;
    public int ringFlag;
    public int proxiFlag;
    public int speakerFlag;
    public int flagA;
    public int flagB;
    public int su3Count;
    public int notifyFlag;
    public int sampleCount;
    public int touchFlag;
    public int swipeCount;
    public int swipeFlag;
    public int brFlag;
    public int brCount;
    public int brState;
    public int answerFlag;
    public int endFlag;
    public int memState;
    public int modeCount;
    public int idleFlag;
    public int idleCount;
    public int faceFlag;
    public int faceCount;
    public int pocketFlag;
    public int pocketCount;
    public int pocketLimit;
    public int upFlag;
    public int upCount;
    public int spFlag;
    public int spCount;
    public int ringerFlag;
    public int rotFlag;
    public int rotCount;
    public int delayFlag;
    public int gpsFlag;
    public int keepFlagA;
    public int keepFlagB;
    public int keepFlagC;
    public int keepFlagD;
    public int scrFlag;
    public int accelFlag;
    public int homeFlag;
    public int alarmFlag;
    public int dialogFlag;
    public int speakerFlag2;
    public int lighterFlag;
    public int lighterCount;
    public int cycleFlag;
    public int micFlag;
    public int callFlag;
    public int callCount;
    public int lastCallState;
    public int logLevel;
    public int clickStage;
    public int clickCount;
    public int vibFlag;
    public int vibCount;
    public int pendingFlag;
    public int waitFlag;
    public int waitMs;
    public int rotFlag2;
    public int hookState;
    public int lastOrientation;
    public int orientFlag;
    public int lastBrightness;

    // Longs
    public long swipeWindowMs;
    public long swipeStepMs;
    public long delayMs;

    // Floats
    public float accelX;
    public float accelY;
    public float accelZ;
    public float threshold;
    public float shakeThreshold;
    public float gravityX;
    public float tiltX;
    public float lightMax;
    public float swipeHigh;
    public float swipeLow;
    public float maxBrightness;
    public float maxValue;
    public float rampFactor;

    // Strings
    public String lastState;
    public String pendingNumber;
    public String sendLogMessage;
    public String sendLogPositive;
    public String sendLogNegative;
    public String sendLogTitle;
    public String spTestMessage;
    public String spTestPositive;
    public String spTestNegative;
    public String lastCaller;
    public String notifyTitle;
    public String brToastText;
    public String logName;
    public String suCommand;
    public String suBinary;

    // Timers
    public MTimer ringStartTimer;
    public MTimer answerPollTimer;
    public MTimer afterCallTimer2;
    public MTimer noopTimer;
    public MTimer noWakeLockPackageTimer;
    public MTimer wakeLockTopComponentTimer;
    public MTimer wakeLockValueTimer;
    public MTimer noWakeLockValueTimer;
    public MTimer hookKeysOffTimer;
    public MTimer hookToastTimer;
    public MTimer scrOffTimer2;
    public MTimer noWakeLockSearchTimer;
    public MTimer alarmStopTimer;
    public MTimer alarmTimerA;
    public MTimer ringIncFastTimer;
    public MTimer proxiRingTimer;
    public MTimer ringRampTimerFast;
    public MTimer earphoneRampTimer;
    public MTimer proxiTimer;
    public MTimer faceDownTimer;
    public MTimer alarmTimerOne;
    public MTimer ringTimer;
    public MTimer alarmTimerTwo;
    public MTimer idleStopTimer;
    public MTimer earStateTimer;

    // --- Lifecycle ---

    @Override
    public void onCreate() {
        super.onCreate();

        // Get system services
        common_sensor_manager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        // maxValue, maxBrightness and lightMax all start at 100. rampFactor starts at 2.
        maxValue = 100f;
        toggleCount = 0;
        rampFactor = 2f;
        common_window_manager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        common_power_manager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Must come after the window manager is fetched. The default display is taken from it and
        // cached for the life of the service.
        hi_isScrOn_defDisplay = common_window_manager.getDefaultDisplay();
        ringTimer = new MTimer(ringIncListener);
        flagA = 0;
        flagB = 0;
        // Only the editor is kept, not the SharedPreferences object. Writes reach the "serv" file
        // only when commit() or apply() is called on it. MODE_MULTI_PROCESS is used so reads in
        // other processes pick up this file again.
        mainPrefsEditor = getApplicationContext().getSharedPreferences("serv", Context.MODE_MULTI_PROCESS).edit();
        idleTimer = new MTimer(proxiCheckListener);
        resClkTimerB = new MTimer(proxiTimeoutListener);
        accelX = 0f;
        accelY = 0f;
        accelZ = 0f;
        threshold = 0f;
        // Starts at 0.2, while the plain threshold next to it starts at 0.
        shakeThreshold = 0.2f;
        gravityX = 0f;
        tiltX = 0f;
        memory = new Memory();
        memState = 0;
        clickCounter = new Counter(0, 1, pendingTimerListener);
        // Editor for a separate "data" preferences file, opened in the same multi-process mode as
        // "serv".
        tuningPrefsEditor = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit();
        // Two fixed arrays of four entries each. Their length does not change after this point.
        timestampsA = new long[4];
        timestampsB = new long[4];
        // Both start at 1, not 0. sampleCount, upCount and rotCount also start at 1.
        clickStage = 1;
        clickCount = 1;
        clickGuardTimer2 = new MTimer(volumeGuardCallback);
        vibFlag = 0;
        vibCount = 0;
        vibrator2 = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibraTimer2 = new MTimer(channelResumeListener);
        pendingFlag = 0;
        waitFlag = 0;
        // Value is in milliseconds: 3000 is three seconds.
        waitMs = 3000;
        common_device_policy_manager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        common_content_resolver = getApplicationContext().getContentResolver();

        // Every helper built in this method follows the same order: setContext, then setId, then
        // init(). init() therefore runs with the context and id already set. The ids passed to
        // setId are all different across the helpers built here.
        brightnessView = new BrightnessView();
        brightnessView.setContext(this);
        brightnessView.setId(846);
        brightnessView.init();

        brStepTimer = new MTimer(brExecRunnable);
        aftCallTimer = new MTimer(brInitCallback);

        wakeLocks = new WakeLocks();
        wakeLocks.setContext(this);
        wakeLocks.setId(907);
        wakeLocks.init();

        rotFlag2 = 0;
        toastLongTimer = new MTimer(brHookRunnable);
        toastShortTimer = new MTimer(idleSpeakerCallback);

        noopTimer = new MTimer(noopRunnable);
        // Starts at -1, unlike the counters next to it, which start at 0. lastOrientation,
        // lastCallState and lastBrightness start the same way.
        lastRingMode = -1;
        ringCount = 0;
        vibrateCount = 0;
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        ringIncFastTimer = new MTimer(microphoneRampFastRunnable);
        alarmTimerA = new MTimer(microphoneRampListener);
        proxiRingTimer = new MTimer(alarmRestoreRunnable);

        // One of the few flags that start at 1; alarmFlag does too. Most others start at 0.
        ringFlag = 1;
        earphoneRampTimer = new MTimer(earphoneRampCallback);
        proxiFlag = 0;
        alarmTimerOne = new MTimer(accelDiagTimer);
        alarmTimerTwo = new MTimer(accelOffTimer);
        speakerFlag = 0;

        earStateTimer = new MTimer(earStateListener);
        // Starts as the non-null string "none", not null.
        lastState = "none";
        su3Count = 0;

        su3Timer = new MTimer(su3LoopRunnable);

        restarter = new Restarter();
        restarter.setContext(this);
        restarter.setId(1936);
        restarter.init();

        notifyFlag = 0;
        // Resource strings are read once, at creation, in the locale active then. A later language
        // change does not update this field or the other strings loaded the same way below.
        notifyTitle = getResources().getString(R.string.strNotifi);
        // Explicit intent: the target class selects the component, and the action string plays no
        // part in routing.
        ancillaryIntent = new Intent("", null, getApplicationContext(), AncillaryService.class);
        maxBrightness = 100f;
        delayMs = 100;
        lastBrightness = -1;
        proximityTimer = new MTimer(spOffStepRunnable);

        touchHook = new TouchHook();
        touchHook.setContext(this);
        touchHook.setId(2257);
        touchHook.init();

        lightMax = 100f;
        sampleCount = 1;
        touchFlag = 0;
        // The swipe window is 250 ms and the step is 30 ms, so one window holds 8 whole steps (250
        // / 30 = 8.33). swipeHigh and swipeLow are symmetric at +2 and -2.
        swipeCount = 4;
        swipeFlag = 0;
        swipeHigh = 2f;
        swipeLow = -2f;
        swipeWindowMs = 250;
        swipeStepMs = 30;
        brFlag = 0;
        shakeEndTimer = new MTimer(detectingShakeEndCallback);
        brCount = 0;
        brState = 0;
        brToastText = getResources().getString(R.string.strBrToast);
        brightnessRestoreTimer = new MTimer(brDelayRunnable);
        answerFlag = 0;
        shakeStartTimer = new MTimer(detectingShakeCallback);
        // Starts as a non-null string, so string methods can be called on it before any number is
        // stored.
        pendingNumber = "";
        endFlag = 0;
        answerOptTimer = new MTimer(screenOffRunnable);
        answerEndCall = new AnswerEndCall();
        answerEndCall.setContext(this);
        answerEndCall.setId(2527);
        answerEndCall.init();
        hsButtonTimer12 = new MTimer(sqlInitRunnable);
        answerButtonTimer = new MTimer(sqlReconnectRunnable);
        hsButtonTimer22 = new MTimer(dataGuardCleanupRunnable);
        endLongDownTimer = new MTimer(dataErrorRecoveryRunnable);
        simUpTimer = new MTimer(dataDelayedSetupRunnable);
        endDownTimer = new MTimer(dataDatabaseErrorRunnable);
        endCallPlugTimer = new MTimer(lightSensorDisableCallback);
        apiEndTimer = new MTimer(endSpeedListener);
        tempIntent = new Intent("", null, getApplicationContext(), TempService.class);

        focusAnswerEndView = new FocusAnswerEndView();
        focusAnswerEndView.setContext(this);
        focusAnswerEndView.setId(2713);
        focusAnswerEndView.init();

        apiAnswerTimer = new MTimer(endBtnRotBtnRunnable);
        answerPlugTimer = new MTimer(apiRotBtnRunnable);
        endCallTimer = new MTimer(attachClickListenerRunnable);
        answerInjectTimer = new MTimer(blackAreaTouchListener);
        counter = new Counter(0, 1, screenOnRunnable);
        patternVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        modeCount = 2;
        offHookTimer = new MTimer(autoSuRunnable);
        speakerCheckTimer = new MTimer(restartAutoStartRunnable);
        lastOrientation = -1;
        orientFlag = 0;
        spStopTimer = new MTimer(dataErrorDisableCallback);
        speakerOffTimer = new MTimer(dbMissingDelayedRunnable);
        idleFlag = 0;
        idleCount = 0;
        dimStopTimer = new MTimer(fullPermVerifyRunnable);
        faceFlag = 0;
        faceCount = 0;
        pocketFlag = 0;
        pocketCount = 0;
        pocketLimit = 100;
        upFlag = 0;
        faceTimer = new MTimer(rotCycleRunnable);
        faceUpTimer = new MTimer(volumeCycleRunnable);
        pocketTimer = new MTimer(rotDisableRunnable);
        upCount = 1;
        spFlag = 0;
        spCount = 0;
        scrOffTimer3 = new MTimer(spInitCallback);
        scrOnProbeTimer = new MTimer(idleStopListener);
        ringerFlag = 0;
        volumeWatchTimer = new MTimer(statsFlushRunnable);
        shakeWatchTimer = new MTimer(p2RecoveryRunnable);
        vertDelayTimer = new MTimer(p2RebuildRunnable);
        rotFlag = 0;
        rotRemoveTimer = new MTimer(p3RebuildRunnable);
        accelStopTimer = new MTimer(p4RebuildRunnable);
        rotCount = 1;
        rotSettleTimer = new MTimer(p5RebuildRunnable);

        rotBtnView = new RotBtnView();
        rotBtnView.setContext(this);
        rotBtnView.setId(3689);
        rotBtnView.init();

        rotationTimer = new MTimer(p6RebuildRunnable);
        delayFlag = 0;
        delayElapsedTimer = new MTimer(p7RebuildRunnable);
        pendingTimer = new MTimer(logDebugUnwireRunnable);
        // This is the four-letter string "null", not a null reference. lastCaller.equals(...)
        // works on it, and a check for lastCaller == null is false.
        lastCaller = "null";

        autoRotateTimer = new MTimer(p3RemoveRunnable);
        scrOffRetryTimer = new MTimer(p4RemoveRunnable);
        gpsFlag = 0;
        scrOffTimer4 = new MTimer(p5RemoveRunnable);
        keepFlagA = 0;
        keepFlagB = 0;
        keepFlagC = 0;
        keepFlagD = 0;
        spKeepScrOnView = new SPKeepScrOnView();
        spKeepScrOnView.setContext(this);
        spKeepScrOnView.setId(4197);
        spKeepScrOnView.init();

        scrOffDelayTimer = new MTimer(p6RemoveRunnable);
        scrFlag = 0;
        brTimer = new MTimer(fullSettingsEnableCallback);
        // The activity is started from a Service context, not an Activity, and the platform
        // requires FLAG_ACTIVITY_NEW_TASK for that. NO_USER_ACTION stops the paused activity from
        // getting onUserLeaveHint. NO_HISTORY keeps the menu off the back stack once the user
        // leaves it. EXCLUDE_FROM_RECENTS hides it from the recents list.
        menuIntent = new Intent("", null, getApplicationContext(), menuactivity.class);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        shakeCheckTimer = new MTimer(p7RemoveRunnable);
        rateChangeTimer = new MTimer(screenTimerEnableCallback);
        accelPollTimer = new MTimer(pipelineHealthRunnable);
        accelCheckTimer = new MTimer(proxyWatchdogRunnable);
        accelRestartTimer = new MTimer(adaptiveMemoryRunnable);
        shakeSampleTimer = new MTimer(memoryStressRunnable);
        screenOnTimer2 = new MTimer(idleProbeRunnable);
        accelFlag = 0;
        screenOnTimer = new MTimer(deepIdleProgRunnable);
        aodTimer = new MTimer(p8RebuildRunnable);
        homeFlag = 0;
        homeHoldTimer = new MTimer(brStateRunnable);
        homeDoubleTimer = new MTimer(brRebuildRunnable);
        dimStopTimer2 = new MTimer(brUnwireRunnable);
        screenOffTimer = new MTimer(p9RebuildRunnable);
        screenReceiver = new ScreenReceiver();
        screenReceiver.setContext(this);
        screenReceiver.setId(4703);
        screenReceiver.init();
        screenReceiverTimer = new MTimer(nativesDeathRunnable);
        powerTimer = new MTimer(ropeTapToggleRunnable);
        alarmRampTimer = new MTimer(ropeExpireRunnable);
        alarmRestoreTimer = new MTimer(modeFileJsonExportRunnable);
        alarmReceiver = new AlarmReceiver();
        alarmReceiver.setContext(this);
        alarmReceiver.setId(4746);
        alarmReceiver.init();
        alarmFlag = 1;
        endItTimer = new MTimer(accelLogShutdownCallback);
        masterEndTimer = new MTimer(accelLogRestartRestoreCallback);
        proxiRetryTimer = new MTimer(accelLogStateSaveCallback);
        proxiTestTimeout = new MTimer(accelLogCleanupCallback);
        dialogFlag = 0;
        // Same four flags as the menu intent, so the dialog is not kept in history or recents.
        dialogIntent = new Intent("", null, getApplicationContext(), serv_dialog.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        sendLogMessage = getResources().getString(R.string.strMasterSendLog_mes);
        sendLogPositive = getResources().getString(R.string.strMasterSendLog_pos);
        sendLogNegative = getResources().getString(R.string.strMasterSendLog_neg);
        sendLogTitle = getResources().getString(R.string.strMasterSendLog_tit);
        masterTimer = new MTimer(rampTimeSetCallback);
        speakerOffFailTimer = new MTimer(answerPipelineTriggerCallback);
        screenOffFailTimer = new MTimer(hsButtonProxVerifyCallback);
        hsPlugTimer = new MTimer(mainTouchAreaProxVisibleCallback);
        screenOnFailTimer = new MTimer(endCallProxVerifyCallback);
        screenOnCheckTimer2 = new MTimer(mainTouchAreaProxFlagSetCallback);
        hsUnplugTimer = new MTimer(endBtnProxExistCallback);
        plugCheckTimer = new MTimer(endButtonProxReadAllScreensCallback);
        plugPollTimer = new MTimer(btnProxRecoveryCallback);
        plugCycleTimer = new MTimer(btnProxRecoveryVerifyCallback);
        plugWaitTimer3 = new MTimer(hsCycleProxyRecoveryCallback);
        proxiLockTimer = new MTimer(endCallProxyRecoveryCallback);
        proxiCheckTimer = new MTimer(earStartupCallback);
        screenOnPollTimer = new MTimer(proxiWakeupVerifyCallback);
        proxiOffPollTimer = new MTimer(earStartupVerifyCallback);
        proxiOffTimer = new MTimer(postCallNotifyCallback);
        proxiWakeTimer = new MTimer(proxiRecoveryCallback);
        wakeRetryTimer = new MTimer(ropeTimerBackgroundTaskCallback);
        wakeCheckTimer = new MTimer(ropeActiveModeGateCallback);
        proxiTestTimer2 = new MTimer(ropeApiDetachProxCheckCallback);
        speakerOffTimer2 = new MTimer(ropeProxSafetyNetCallback);
        proxiTestTimer = new MTimer(ropeSecurityCallback);
        spOnFailTimer = new MTimer(volumeAndBattStateCallback);
        spOnPollTimer = new MTimer(dataparserProxyRecoveryCallback);
        masterProxTimer = new MTimer(ropeOpenNotifyCallback);
        // A second Intent object for the same dialog class with the same flags. Extras put on one
        // do not appear on the other.
        dialogIntent2 = new Intent("", null, getApplicationContext(), serv_dialog.class);
        dialogIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent2.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        dialogIntent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        dialogIntent2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        spTestMessage = getResources().getString(R.string.strMasterSPTest_mes);
        spTestPositive = getResources().getString(R.string.strMasterSPTest_pos);
        spTestNegative = getResources().getString(R.string.strMasterSPTest_neg);
        masterCheckTimer = new MTimer(ropeSuppressedNotifyCallback);
        speakerFlag2 = 0;
        speakerWaitTimer = new MTimer(ropeCrashRecoveryCallback);
        answerToastTimer = new MTimer(ropeTemperatureCallback);
        // Only NEW_TASK and NO_USER_ACTION are set. Unlike the menu and dialogs, the settings
        // screen stays in history and in recents.
        settingsIntent = new Intent("", null, getApplicationContext(), Settings.class);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        endMasterTimer = new MTimer(snoozeRetriggerCallback);
        endCallPollTimer = new MTimer(snoozeTaskCheckCallback);
        shutdownTimer = new MTimer(snoozeOffCallback);
        shutdownReceiver = new ShutdownReceiver();
        shutdownReceiver.setContext(this);
        shutdownReceiver.setId(5489);
        shutdownReceiver.init();
        answerKeyHookView = new AnswerKeyHookView();
        answerKeyHookView.setContext(this);
        answerKeyHookView.setId(5498);
        answerKeyHookView.init();
        lighterFlag = 0;
        lighterCount = 0;
        lighterView = new LighterView();
        lighterView.setContext(this);
        lighterView.setId(5507);
        lighterView.init();
        periodicTimer = new MTimer(serviceLogDebugInitRunnable);
        // Action-only intent with no component, so any receiver that matches this action can
        // receive it.
        accessibilityResultIntent = new Intent("grem.asmarttool.chk_accessibility_result");
        accessibilityCheckTimer = new MTimer(accelMonitorRunnable);
        killTimer = new MTimer(screenOnDebounceRunnable);
        nonProgEndTimer2 = new MTimer(speedRunnable);
        answerHookTimer = new MTimer(mvRegionContRunnable);
        idleTimer2 = new MTimer(mvPushTouchRegionRunnable);
        tempIntent2 = new Intent("", null, getApplicationContext(), TempService.class);
        ringStartTimer2 = new MTimer(unwireCompleteRunnable);
        cycleFlag = 0;
        micFlag = 0;
        callFlag = 0;
        callCount = 0;
        lastCallState = -1;
        micCheckTimer = new MTimer(screenOffDebounceRunnable);
        callTypeTimer = new MTimer(screenOffInitRunnable);
        scrOffCheckTimerA = new MTimer(proxCalibInitRunnable);
        scrOffDelayBrTimer = new MTimer(debugHookSetupCallback);
        scrOffCheckTimerB = new MTimer(debugHookVerifySetupCallback);
        logLevel = 3;
        // No NO_HISTORY flag here, so the log screen stays on the back stack. It is still excluded
        // from recents.
        logIntent = new Intent("", null, getApplicationContext(), log_activity.class);
        logIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        logIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        logIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        crashTimer2 = new MTimer(debugLogToPrivCallback);
        killSelfTimer2 = new MTimer(chkProxySensorFallbackCallback);
        focusResultIntent = new Intent("grem.asmarttool.problem_test_focus_result");
        testFocusView = new TestFocusView();
        testFocusView.setContext(this);
        testFocusView.setId(6090);
        testFocusView.init();
        guardViewTimer = new MTimer(debugHookSpeedBridge);
        dimViewTimer = new MTimer(debugHookVerifySpeedBridge);
        killPidTimer2 = new MTimer(logIntegrityVerifySpeedBridge);
        // Carries the action "RESTART_UPDATE" but also names AutoUpdateReceiver, so it is
        // delivered to that class; the receiver can check the action.
        autoUpdateIntent = new Intent("RESTART_UPDATE", null, getApplicationContext(), AutoUpdateReceiver.class);
        heartbeatTimer = new MTimer(debugLogVerifySpeedBridge);
        // Two further multi-process editors, for "IntLog" and "IntLogAll". Each file is written
        // only through its own editor.
        logPrefsEditor = getApplicationContext().getSharedPreferences("IntLog", Context.MODE_MULTI_PROCESS).edit();
        intLogAllEditor = getApplicationContext().getSharedPreferences("IntLogAll", Context.MODE_MULTI_PROCESS).edit();
        logName = "";
        idleStopTimer = new MTimer(su3StartRunnable);
        phoneReceiver = new PhoneReceiver();
        phoneReceiver.setContext(this);
        phoneReceiver.setId(1593);
        phoneReceiver.init();
        delayedStartTimer = new MTimer(debugZeroSensorSpeedBridge);
        alarmTimer = new MTimer(modeTimeoutMsgChangeCallback);
        faceDownTimer = new MTimer(debugZeroSensorVerifySpeedBridge);
        proxiTimer = new MTimer(chkDebugModeSpeedBridge);
        flipTimerA = new MTimer(su2RestartRunnable);
        flipTimerB = new MTimer(su2InitRunnable);
        rotationTimer2 = new MTimer(lagFixRunnable);
        ringRampTimerFast = new MTimer(modeNoftChangeCallback);
        alarmStopTimer = new MTimer(modeGetPrefixSuffixRunnable);
        afterCallTimer2 = new MTimer(modeGetTempValuesRunnable);
        hsButtonTimer = new MTimer(restWakeLockRunnable);
        answerHsTimer = new MTimer(plusFuncLockRunnable);
        answerPlugTimer2 = new MTimer(wakeLockRunnable);
        endHsTimer = new MTimer(extWakeLockWaitRunnable);
        endHsTimer2 = new MTimer(dataparserRunnable);
        endPlugTimer = new MTimer(delayIdleTimeRunnable);
        answerPollTimer = new MTimer(extTouchSlideLockRunnable);
        ringStartTimer = new MTimer(compareWakeObjectRunnable);
        answerPollTimer2 = new MTimer(plusQuietTimeVolumeRunnable);
        viewsSet = new ViewsSet();
        viewsSet.setContext(this);
        viewsSet.setId(769);
        viewsSet.init();
        spViewTimer = new MTimer(dataparserExtProxyRecoveryCallback);
        swipeTimer = new MTimer(tubageStartPageCallback);
        dimView = new DimView();
        dimView.setContext(this);
        dimView.setId(749);
        dimView.init();
        ringShakeTimer = new MTimer(debugTrrigSpeedBridge);
        shakeOnTimer = new MTimer(volumeTrrigSpeedBridge);
        shakeOffTimer = new MTimer(flashTrrigSpeedBridge);
        channelTimer = new MTimer(pageTrrigSpeedBridge);
        rotateTimer = new MTimer(serverTrrigSpeedBridge);
        proxiStartDelayTimer = new MTimer(pushdataSpeedBridge);
        proxiDebounceTimer = new MTimer(ledOnRunnable);
        // Publishes this instance as MainService.activity only here, after every helper above has
        // already run init(). Anything those init() calls reach that reads the static field still
        // sees its earlier value, which is null in a fresh process.
        activity = this;
        rootFlag = 0;
        suCommand = "su -c 'sh'";
        // VIBRATOR_SERVICE here is the Context constant inherited through Service, the same name
        // used with Context.VIBRATOR_SERVICE above.
        vibrator3 = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
        activity = this;
        suBinary = "su";
        noWakeLockPackageTimer = new MTimer(noWakeLockPackageRunnable);
        wakeLockTopComponentTimer = new MTimer(wakeLockTopCompoentRunnable);
        noWakeLockValueTimer = new MTimer(noWakeLockValueRunnable);
        wakeLockValueTimer = new MTimer(wakeLockValueRunnable);
        // Explicit intent to AccessibilitySvc with the action "reload". The hook-keys-off intent
        // below it is action-only and has no component.
        accessibilityIntent = new Intent("reload", null, getApplicationContext(), AccessibilitySvc.class);
        accessibilityOffIntent = new Intent("grem.asmarttool.accessibilityhookkeysoff");
        hookToastTimer = new MTimer(wakeLockLookRunnable);
        hookKeysOffTimer = new MTimer(wakeLockAllGetRunnable);
        hookState = 0;
        scrOffTimer2 = new MTimer(instantGetAppNameRunnable);
        noWakeLockSearchTimer = new MTimer(noWakeLockSearchRunnable);

        // These three calls run after every field above has been assigned. Whatever they read from
        // this service is already built, so keep new setup above them.
        setOnExceptionMethod();
        chkComSuShell();
        createMyToast();
    }

}
