package grem.asmarttool;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service {

    public static MainService service;

    public Timer timer2 = new Timer();
    public Timer timer6 = new Timer();
    public indexTimerTask timerTask1 = new indexTimerTask();
    public channelTimerTask timerTask2 = new channelTimerTask();
    public checkTimerTask timerTask3 = new checkTimerTask();
    public resetTimerTask timerTask4 = new resetTimerTask();
    public vibraTimerTask timerTask6 = new vibraTimerTask();

    public Intent serv_st_intent;
    public boolean channelTaskPending;
    public boolean checkTaskPending;
    public boolean resetTaskPending;
    public boolean indexTaskPending;
    public AnswerEndCall answerEndCall;
    public boolean outgoingTimerPending;
    public String serv_st_intent_action;
    public String intentAction;
    public int prevState;
    public MTimer killTimer;
    public int indexCounter;
    public boolean indexTaskRepeating;
    public SharedPreferences settingsPrefs;
    public SharedPreferences.Editor prefsEditor;
    public int restoreCount;
    public int savedRingVol;
    public int vibraDelay;
    public int currentVersion;
    public int startIndex;
    public int sessionFlag;
    public SharedPreferences settingsPrefs2;
    public SharedPreferences.Editor settingsEditor;
    public boolean lastServStateCommitted;
    public boolean versionCommitted;
    public int ringRestoreEnabled;
    public int zenMode;
    public int dndMode;
    public boolean zenModeCommitted;
    public boolean dndModeCommitted;
    public boolean volumeCommitted;
    public int syncVolumes;
    public int volumeChanged;
    public SharedPreferences logPrefs;
    public String oldLog;
    public SharedPreferences logAllPrefs;
    public SharedPreferences.Editor intLogAllEditor;
    public String formattedLog;
    /**
     * %1, %2 and %3 are replaced through logPlaceholder when the logs are merged.
     */
    public String logFormat = "%1\n------BEFORE STOP------\n%2------STOP POINT------\n%3------END RESTART FRAGMENT------\n";
    public String logPlaceholder = "%";
    public int channelCounter;
    public boolean channelTaskRepeating;
    public MTimer heartbeatTimer;
    public boolean logSaved;
    public boolean answerFlagCleared;
    public boolean endFlagCleared;
    public boolean answerProgressCleared;
    public boolean answerProblemSaved;
    public boolean endProgressCleared;
    public boolean endProblemSaved;
    public DevicePolicyManager common_device_policy_manager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The static reference is refreshed on every start command and is null before the first
        // one.
        service = this;
        // The system can deliver a null intent, so an empty one stands in and every later read of
        // the intent and its action needs no null check.
        serv_st_intent = intent != null ? intent : new Intent();

        serv_st_intent_action = serv_st_intent.getAction();
        // A missing action becomes "" and is written back into the intent, because the
        // String.compareTo calls below throw on a null argument.
        if (serv_st_intent_action == null) {
            serv_st_intent_action = "";
            serv_st_intent.setAction(serv_st_intent_action);
        }
        intentAction = serv_st_intent_action;
        prevState = chkPrevState();
        if (prevState != 1) {
            openPrefs();
            if (settingsPrefs2.contains("logToFile") && settingsPrefs2.getInt("logToFile", 0) == 1) {
                logPrefs = getApplicationContext().getSharedPreferences("IntLog", 4);
                if (logPrefs.contains("log"))
                    oldLog = logPrefs.getString("log", "");
            }
            chkLogToFile();
            if (prevState == 0) {
                if (settingsPrefs2.contains("logSize"))
                    IntLog.setSize(settingsPrefs2.getInt("logSize", 0));
                IntLog.add("-------Start-------");
                if ("BOOT".compareTo(intentAction) == 0)
                    resVars();
                heartbeatTimer.start(1, 5000, true);
                // An "in progress" flag still set at first start is cleared and turned into a
                // matching problem flag. The two are committed separately, so each result is kept
                // apart.
                if (settingsPrefs.getInt("APIAnswerInProgress", 0) == 1) {
                    prefsEditor.putInt("APIAnswerInProgress", 0);
                    answerProgressCleared = prefsEditor.commit();
                    prefsEditor.putInt("APIAnswerThisProcProblem", 1);
                    answerProblemSaved = prefsEditor.commit();
                }
                if (settingsPrefs.getInt("APIEndInProgress", 0) == 1) {
                    prefsEditor.putInt("APIEndInProgress", 0);
                    endProgressCleared = prefsEditor.commit();
                    prefsEditor.putInt("APIEndThisProcProblem", 1);
                    endProblemSaved = prefsEditor.commit();
                }
            }
            logStartCommand();
            prepareStartChannel();
            startIndexToChannel(startIndex);
            loadSettings();
            logIsSysApp();
            // This runs only when the service was last left running; the version and phone-state
            // handling depend on that.
            if (settingsPrefs.getInt("lastServState", 0) == 1) {
                currentVersion = getVersion();
                // A version of 0 counts as unknown. The stored version is raised only when the
                // current one is higher, never lowered.
                if (currentVersion != 0) {
                    if (currentVersion > settingsPrefs2.getInt("version", 0)) {
                        IntLog.add("Update detected while service running");
                        settingsEditor.putInt("version", currentVersion);
                        versionCommitted = settingsEditor.commit();
                    } else
                        onVersionUnchanged();
                } else
                    onVersionUnchanged();
                // All three phone-state actions record the same last static state.
                if ("IDLE".compareTo(intentAction) == 0) {
                    savePhoneState(settingsPrefs.getInt("lastStaticState", 0));
                } else if ("RINGING".compareTo(intentAction) == 0) {
                    savePhoneState(settingsPrefs.getInt("lastStaticState", 0));
                } else if ("OFFHOOK".compareTo(intentAction) == 0) {
                    savePhoneState(settingsPrefs.getInt("lastStaticState", 0));
                }
                if (prevState == 2)
                    restartWithLastCommand();
            }
            if (settingsPrefs2.contains("logToFile")) {
                logAllPrefs = getApplicationContext().getSharedPreferences("IntLogAll", 4);
                if (oldLog.compareToIgnoreCase("") != 0) {
                    // The stored full log, the log read at start and the current log fill slots
                    // %1, %2 and %3 of logFormat, in that order.
                    formattedLog = Methods.formatStr(logFormat, logPlaceholder, logAllPrefs.getString("log", ""), oldLog, IntLog.getStr());
                    intLogAllEditor.putString("log", formattedLog);
                    logSaved = intLogAllEditor.commit();
                }
            }
        } else if ("".compareTo(intentAction) != 0) {
            if ("start".compareTo(intentAction) == 0) {
                openPrefs();
                logStartCommand();
                prepareStartChannel();
                startIndexToChannel(startIndex);
                loadSettings();
                chkLogToFile();
            } else if ("reload".compareTo(intentAction) == 0) {
                openPrefs();
                logStartCommand();
                prepareStartChannel();
                startIndexToChannel(startIndex);
                loadSettings();
                chkLogToFile();
            } else if ("stop".compareTo(intentAction) == 0) {
                openPrefs();
                logStartCommand();
                prepareStartChannel();
                startIndexToChannel(startIndex);
                loadSettings();
                chkLogToFile();
                // On stop the in-progress flags are only cleared; no problem flag is recorded.
                if (settingsPrefs.getInt("APIAnswerInProgress", 0) == 1) {
                    prefsEditor.putInt("APIAnswerInProgress", 0);
                    answerFlagCleared = prefsEditor.commit();
                }
                if (settingsPrefs.getInt("APIEndInProgress", 0) == 1) {
                    prefsEditor.putInt("APIEndInProgress", 0);
                    endFlagCleared = prefsEditor.commit();
                }
            } else
                logStartCommand();
        }
        // prevState 2 skips the start/stop dispatch, and prevState 1 only runs chkCommand.
        if (prevState != 2) {
            if (prevState != 1) {
                AccessibilitySvc.resumeAll();
                if ("start".compareTo(intentAction) == 0) {
                    setAutostart(1);
                    doStartOpt();
                } else if (1 == settingsPrefs2.getInt("autostart", 0)) {
                    if ("stop".compareTo(intentAction) == 0) {
                        setAutostart(0);
                        doStopOpt();
                    } else if ("".compareTo(intentAction) == 0) {
                        // When the action is empty, a failing doStartOpt falls back to replaying
                        // the last command rather than ending the call.
                        try {
                            doStartOpt();
                        } catch (Exception e) {
                            restartWithLastCommand();
                        }
                    } else
                        doStartOpt();
                } else {
                    // With autostart off, any action other than "start" ends here. The service is
                    // stopped unless the action is a test or settings-master one, or sessionFlag
                    // is nonzero.
                    killTimer.stop();
                    chkCommand();
                    if ("test_focus".compareTo(intentAction) != 0 && "CRASH".compareTo(intentAction) != 0) {
                        if ("CHECK_SETTINGS_MASTER".compareTo(intentAction) != 0) {
                            if ("START_SETTINGS_MASTER".compareTo(intentAction) != 0) {
                                if (sessionFlag == 0 && "stop".compareTo(intentAction) != 0) {
                                    setAutostart(0);
                                    doStopOpt();
                                }
                            } else {
                                // Storing lastServState as 1 makes a later start take the restore
                                // path at the lastServState check.
                                setState(1);
                                prefsEditor.putInt("lastServState", 1);
                                lastServStateCommitted = prefsEditor.commit();
                                answerEndCall.regHSReceiver();
                            }
                        } else {
                            setState(1);
                            prefsEditor.putInt("lastServState", 1);
                            lastServStateCommitted = prefsEditor.commit();
                            answerEndCall.regHSReceiver();
                        }
                    }
                }
            } else
                chkCommand();
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    protected class SettingObserver extends ContentObserver {

        /**
         * new Handler() binds to the constructing thread's Looper, so this must be created on a
         * thread that has one.
         */
        public SettingObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // When _dntSaveRing is 0, user changes to ringer and volumes are recorded. Otherwise a
            // drifted ring volume is put back to savedRingVol.
            if (settingsPrefs.getInt("_dntSaveRing", 0) == 0) {
                try {
                    // Each try block swallows its own failure. A failing ringer-mode check does
                    // not stop the volume checks, but a throw inside the volume block skips the
                    // rest of it.
                    if (settingsPrefs.getInt("_lastRingerMode", 0) != ((AudioManager) getApplicationContext().getSystemService("audio")).getRingerMode()) {
                        IntLog.add("ringer mode change detected");
                        saveRingMode();
                    }
                } catch (Exception e) {
                }
                try {
                    // Stream 2 is STREAM_RING; 3, 4, 5, 1 and 8 below are the music, alarm,
                    // notification, system and DTMF streams, matching the keys they are stored
                    // under.
                    if (settingsPrefs.getInt("_lastRingerVolume", 0) != ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(2)) {
                        IntLog.add("ringer volume change detected");
                        saveRingVol();
                    }
                    if (1 == syncVolumes) {
                        // The flag is reset each pass, so the batched puts are committed once and
                        // only when at least one stream differs.
                        volumeChanged = 0;
                        if (settingsPrefs.getInt("_lastMusicVolume", 0) != ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(3)) {
                            prefsEditor.putInt("_lastMusicVolume", ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(3));
                            volumeChanged = 1;
                        }
                        if (settingsPrefs.getInt("_lastAlarmVolume", 0) != ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(4)) {
                            prefsEditor.putInt("_lastAlarmVolume", ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(4));
                            volumeChanged = 1;
                        }
                        if (settingsPrefs.getInt("_lastNotifiVolume", 0) != ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(5)) {
                            prefsEditor.putInt("_lastNotifiVolume", ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(5));
                            volumeChanged = 1;
                        }
                        if (settingsPrefs.getInt("_lastSysVolume", 0) != ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(1)) {
                            prefsEditor.putInt("_lastSysVolume", ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(1));
                            volumeChanged = 1;
                        }
                        if (settingsPrefs.getInt("_lastDtmfVolume", 0) != ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(8)) {
                            prefsEditor.putInt("_lastDtmfVolume", ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(8));
                            volumeChanged = 1;
                        }
                        if (volumeChanged == 1) {
                            volumeCommitted = prefsEditor.commit();
                        }
                    }
                } catch (Exception e) {
                }
                zenMode = getZenMode();
                // Negative results are never stored, and an unchanged mode is not rewritten.
                if (zenMode > -1 && settingsPrefs.getInt("_zenMode", 0) != zenMode) {
                    IntLog.add("SAVE zen mode: " + String.valueOf(zenMode));
                    prefsEditor.putInt("_zenMode", zenMode);
                    zenModeCommitted = prefsEditor.commit();
                }
                dndMode = getDnDMode();
                if (dndMode > -1 && settingsPrefs.getInt("_DnDMode", 0) != dndMode) {
                    IntLog.add("SAVE DnD mode: " + String.valueOf(dndMode));
                    prefsEditor.putInt("_DnDMode", dndMode);
                    dndModeCommitted = prefsEditor.commit();
                }
            } else {
                // Restoring happens only when enabled, when restoreCount is 0 and when the ring
                // volume actually differs. Ringer mode 2 is RINGER_MODE_NORMAL.
                if (1 == ringRestoreEnabled && restoreCount == 0 && savedRingVol != ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(2)) {
                    if (settingsPrefs.getInt("_needChkRingRestore", 0) == 1) {
                        if (((AudioManager) getApplicationContext().getSystemService("audio")).getRingerMode() == 2) {
                            IntLog.add("ring volume changed, need to restore");
                            setRingVol(savedRingVol);
                        } else if (3 == getZenMode()) {
                            IntLog.add("ring volume changed, need to restore");
                            setRingVol(savedRingVol);
                        }
                    }
                }
            }
            // These checks run after either branch.
            chkRingForDebug();
            chkAutoRotation();
        }
    }

    public void onData(Memory data) {

    }

    private volatile boolean rootHelperStarted;
    private Sh rootHelperShell = null;

    public class StartHelperThread extends Thread {
        Sh shell;
        Context ctx;

        public StartHelperThread(Context ctx, Sh shell) {
            this.ctx = ctx;
            this.shell = shell;
        }
        @Override
        public void run() {
            PackageManager pm = ctx.getPackageManager();
            String sd = null;
            IntLog.add("Try start RootHelper");
            try {
                PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
                sd = info.applicationInfo.sourceDir;
            } catch (Exception e) {
                IntLog.add("!cant get sourceDir: " + IntLog.getFirstExceptionShortInfo(e));
            }
            // With no source path there is nothing to launch, so message 0 is sent instead; ctx
            // must be the MainService itself or the cast throws.
            if (sd == null) {
                ((MainService)ctx).rootHelperHeandler.sendEmptyMessage(0);
            } else {
                // The APK path from sourceDir becomes the CLASSPATH, so app_process loads
                // grem.roothelper.RootHelper from this app's own package under su.
                shell.run( "su", new String[]{"export CLASSPATH=" + sd, "exec app_process system/bin grem.roothelper.RootHelper"}, -1 );
            }
        }
    }

    public class ResetProxiWLThread extends Thread {

        int altScrOff;

        public ResetProxiWLThread(int altScrOff) {
            this.altScrOff = altScrOff;
        }

        @Override
        public void run() {
            // lockNow needs an active device admin; otherwise it throws, which is ignored here.
            if (altScrOff == 0) {
                try {
                    common_device_policy_manager.lockNow();
                } catch (Exception e) {}
            } else {
                // Without a started root helper, a nonzero altScrOff does nothing.
                if (rootHelperStarted)
                    rootHelperShell.run("su", "scr_off", -1);
            }
        }
    }

    // Each task below, when its "pending" flag marks it as a one-shot run, replaces itself
    // with a fresh instance so that it can be scheduled again.
    public class indexTimerTask extends TimerTask {
        @Override
        public void run() {
            vibraIndexToChannel(indexCounter);
            if (indexTaskPending) {
                indexTaskPending = false;
                timerTask1.cancel();
                timerTask1 = new indexTimerTask();
            }
        }
    }
    /**
     * This resets channelCounter, then runs the channel task once at once on timer6 unless that
     * task is already repeating.
     */
    public class checkTimerTask extends TimerTask {
        @Override
        public void run() {
            channelCounter = 0;
            if (!channelTaskRepeating) {
                channelTaskPending = true;
                timer6.schedule(timerTask2, 0);
            }
            if (checkTaskPending) {
                checkTaskPending = false;
                timerTask3.cancel();
                timerTask3 = new checkTimerTask();
            }
        }
    }
    public class channelTimerTask extends TimerTask {
        @Override
        public void run() {
            delayedIndexToChannel(channelCounter);
            if (channelTaskPending) {
                channelTaskPending = false;
                timerTask2.cancel();
                timerTask2 = new channelTimerTask();
            }
        }
    }
    public class resetTimerTask extends TimerTask {
        @Override
        public void run() {
            if (resetTaskPending) {
                resetTaskPending = false;
                timerTask4.cancel();
                timerTask4 = new resetTimerTask();
            }
        }
    }
    /**
     * The index task is scheduled only while it is not already repeating. A vibraDelay below 1
     * gives a single run, and 0 means run at once. A larger value repeats it: with 300, the first
     * run is at 300 ms and then every 300 ms. A repeating instance never sets indexTaskPending, so
     * it is never replaced.
     */
    public class vibraTimerTask extends TimerTask {
        @Override
        public void run() {
            indexCounter = 0;
            vibra(vibraDelay);
            if (!indexTaskRepeating) {
                if (vibraDelay < 1) {
                    indexTaskPending = true;
                    timer2.schedule(timerTask1, vibraDelay);
                } else {
                    indexTaskRepeating = true;
                    timer2.schedule(timerTask1, vibraDelay, vibraDelay);
                }
            }
            if (outgoingTimerPending) {
                outgoingTimerPending = false;
                timerTask6.cancel();
                timerTask6 = new vibraTimerTask();
            }
        }
    }
}
