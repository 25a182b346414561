package grem.asmarttool;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import java.util.List;

public class MainService extends Service {
	/**
	 * Static, so its value is shared by every instance of the service in the process.
	 */
	private static int aodStarted;
	public BrightnessView brightnessView;
	public DimView dimView;
	public RotBtnView rotBtnView;
	public ScreenReceiver screenReceiver;
	public ViewsSet viewsSet;
	public boolean accelListenerStarted;
	public boolean clickGuardCommitted;
	public boolean screenOffTimeCommitted;
	public boolean autostartSaved;
	public boolean spScreenControlSaved;
	public Counter counter;
	public String accelStateText;
	public Intent launchIntent;
	public double shakeDifference;
	public int screenOnMode;
	public int screenOnFlag;
	public int accelStateValue;
	public int idleFlag;
	public float accelValue;
	public int needStop;
	public int shakeScreenMode;
	public int accelDelayedStop;
	public int accelPollState;
	public int shakeDirection;
	public float shakeHighThreshold;
	public float shakeLowThreshold;
	public long shakeTimeout;
	public long shakeMinDuration;
	public int shakeTimerStopped;
	public int shakeDetected;
	public int savedBrightness;
	public int brightnessRestoreState;
	public int brightnessToRestore;
	public int shakeCount;
	public int shakeMode;
	public long lastShakeTime;
	public String answerReason;
	public int inCallState;
	public int accelEventState;
	public Memory rateChanged;
	public int endCallOnlyMode;
	public int callEndState;
	public int answerByAccel;
	public int accelActionEnabled;
	public int skipIdle;
	public int idleRequested;
	public int brVibEnabled;
	public int launchEnabled;
	public int ringMaxBrEnabled;
	public int clickGuardEnabled;
	public int vibrateEnabled;
	public int restoreOnTimeAlt;
	public int scrOffModeEnabled;
	public long screenOnTime;
	public int screenOnElapsed;
	public int acPowerElapsed;
	public int vibrDuration;
	public int rotBtnShown;
	public int scrOffModeActive;
	public int brightnessMode;
	public int homeActionAlt;
	public int clickGuardMode;
	public int restoreOnTime;
	public int endCallMethod;
	public int accelRate;
	public int homeAction;
	public String homeActivityName;
	public int screenOffEvents;
	public int clickGuardShown;
	public int homePending;
	public int savedAlarmVolume;
	public int alarmAdjusted;
	public int alarmMaxVolume;
	public int waitRepeats;
	public int accelAlwaysOn;
	public int pollDisabled;
	public int shakeLogEnabled;
	public int keepIdleProxi;
	public int autoScrOff;
	public int brRestoreMode;
	public int brightnessViewShown;
	public int brRestoreDelay;
	public int viewsSetShown;
	public int callBusy;
	public SharedPreferences settingsPrefs;
	public SharedPreferences settingsPrefs2;
	public MTimer answerPollTimer;
	public MTimer alarmTimerOne;
	public MTimer alarmTimerTwo;
	public MTimer idleTimer;
	public MTimer screenOnTimer2;
	public MTimer accelCheckTimer;
	public MTimer shakeEndTimer;
	public MTimer shakeStartTimer;
	public MTimer brightnessRestoreTimer;
	public MTimer accelStopTimer;
	public MTimer brTimer;
	public MTimer shakeCheckTimer;
	public MTimer rateChangeTimer;
	public MTimer accelPollTimer;
	public MTimer shakeSampleTimer;
	public MTimer accelRestartTimer;
	public MTimer aodTimer;
	public MTimer homeHoldTimer;
	public MTimer homeDoubleTimer;
	public MTimer dimStopTimer2;
	public MTimer screenReceiverTimer;
	public MTimer alarmRampTimer;
	public MTimer alarmVolumeResetTimer;
	public MTimer endItTimer;
	public MTimer alarmRestoreTimer;
	private volatile boolean rootHelperStarted;
	public SharedPreferences.Editor prefsEditor;
	public SharedPreferences.Editor settingsEditor;
	public String accelStateFormat = "Accel state %1>%2";
	public String accelPercentSign = "%";
	public int screenOnState = -1;
	public int accelOffState = 1;
	public int pollState = -1;
	public int shakeSideState = -1;
	public int shakeEndState = -1;
	public int shakeCountState = -1;
	public int accelPhaseState = -1;
	public int rateState = -1;
	public int slowState = -1;
	public int stopState = -1;
	private Sh rootHelperShell = null;

	void handleBrightness(int index) {
		switch (index) {
			case 0:
				tryScrOn();
				break;
			case 1:
				brightnessView.doRestoreBr();
				// Immediate restore happens only in mode 1 with a delay under 1000 ms. Every other
				// case goes through brTimer.
				if (brRestoreMode != 1) {
					brTimer.start(100, 10, true);
				} else if (brRestoreDelay < 1000) {
					applyBrRestoreMode(brRestoreMode);
				} else {
					brTimer.start(100, 10, true);
				}
				break;
		}
	}

	private void preIdleState1() {
		preIdleState2();
		if (1 == settingsPrefs.getInt("_notRestoredBrightness", 0)) {
			brightnessView.doRemove();
			brightnessViewShown = 0;
			// Screen off tries to turn it on. Screen on restores brightness.
			handleBrightness(!hi_isScrOn() ? 0 : 1);
		}
		completePreIdle();
	}

	private void endCall() {
		if (callBusy == 0) {
			IntLog.add("Try END CALL");
			logIsSysApp();
			// The in-call flag is re-read from preferences on each attempt. Only 1 leads to ending
			// the call.
			inCallState = settingsPrefs.getInt("isInCall", 0);
			IntLog.add("read isInCall=".concat(String.valueOf(inCallState)));
			if (1 == inCallState) {
				applyCallMode(endCallMethod);
			}
		}
	}

	private void onCallEnd() {
		if (callBusy == 0) {
			if (endCallOnlyMode == 0) {
				vibrEnd();
				setTakeFocusStopFlag(1);
				setCallMode(1);
				applyEndMode(1);
				callEndState = 2;
				stopSPTimers();
				spOff();
				guard();
				if (skipIdle == 0) {
					idleRequested = 1;
					onIdle();
					preIdleState1();
				}
				endCall();
			} else {
				vibrEnd();
				endCall();
				counter.prev(0, 1000, 1);
				if (counter.getValue() == 1.0) {
				}
			}
		}
	}

	private void setBr_vib(int param) {
		if (1 == brVibEnabled) {
			// A pending restore is applied first, so the brightness saved below is the restored
			// value rather than a temporary one.
			if (2 == brightnessRestoreState) {
				brightnessRestoreTimer.stop();
				hiSystemBrightness_setBr(brightnessToRestore);
				brightnessRestoreState = 0;
			}
			// While the flag is set, the current brightness is temporary and 100 is saved instead.
			if (settingsPrefs.getInt("_notRestoredBrightness", 0) == 1) {
				savedBrightness = 100;
			} else {
				savedBrightness = hiSystemBrightness_getBr();
			}
			applyBrightnessMode(brightnessMode);
		}
	}

	void handleRestore(int index) {
		switch (index) {
			case 0:
				if (1 == launchEnabled) {
					if (1 == vibrateEnabled) {
						vibra(vibrDuration);
					}
					getApplicationContext().startActivity(launchIntent);
				} else {
					setBr_vib(0);
				}
				break;
			case 1:
				setBr_vib(0);
				break;
		}
	}

	void handleShakeAction(int index) {
		switch (index) {
			case 0:
				if (1 == answerByAccel) {
					answerReason = "Answer By Accel";
					answerBySensors();
				}
				break;
			case 1:
				if (1 == accelActionEnabled) {
					onAccelSignal();
				}
				break;
			case 2:
				handleRestore(shakeScreenMode);
				break;
		}
	}

	private void doChkShakeCounter() {
		shakeCount++;
		// The action fires once, at exactly 5 swings. Later swings only re-arm the 150 ms check
		// timer.
		if (shakeCount == 5) {
			shakeDetected = 1;
			IntLog.add("Shake detected.");
			handleShakeAction(shakeMode);
			shakeCheckTimer.start(1, 150, true);
			// shakeCountState is a latch, 0 after two swings and 1 after detection, so each
			// transition runs once per shake.
			if (shakeCountState != 1) {
				shakeCountState = 1;
				if (2 == shakeMode && keepIdleProxi == 0) {
					stopInIdleProxi();
				}
			}
		} else if (shakeCount == 2) {
			if (launchEnabled == 1 && shakeCountState != 0) {
				shakeCountState = 0;
				if (2 == shakeMode && 1 == (hi_isScrOn() ? 1 : 0)) {
					startInIdleProxi();
				}
			}
		} else if (shakeCount > 5) {
			shakeCheckTimer.start(1, 150, true);
		}
	}

	/**
	 * Shake state machine driven by shakeDirection. 0 waits for the first peak beyond either
	 * threshold, 1 follows a high peak and waits for a low one, 2 the reverse. Each counted swing
	 * re-arms shakeStartTimer for shakeTimeout, cast to int.
	 */
	void handleShakeEvent(int index) {
		switch (index) {
			case 0:
				if (accelValue > shakeHighThreshold) {
					if (shakeSideState != 0) {
						shakeSideState = 0;
						if (shakeEndState != 0) {
							shakeEndState = 0;
							shakeEndTimer.stop();
							shakeTimerStopped = 1;
						}
						shakeStartTimer.start(1, (int) shakeTimeout, true);
					}
					lastShakeTime = SystemClock.elapsedRealtime();
					shakeDirection = 1;
					break;
				}
				if (accelValue < shakeLowThreshold) {
					if (shakeSideState != 1) {
						shakeSideState = 1;
						if (shakeEndState != 0) {
							shakeEndState = 0;
							shakeEndTimer.stop();
							shakeTimerStopped = 1;
						}
						shakeStartTimer.start(1, (int) shakeTimeout, true);
					}
					lastShakeTime = SystemClock.elapsedRealtime();
					shakeDirection = 2;
				}
				break;
			case 1:
				// While the value stays between the thresholds and the swing is long enough,
				// nothing happens until the opposite threshold is crossed.
				if (accelValue <= shakeHighThreshold) {
					doCalcShakeDif();
					if (shakeDifference < shakeMinDuration) {
						// Short swings reset the count only before detection. After 5 swings they
						// are ignored, so a detected shake is not undone.
						if (shakeCount < 5) {
							if (shakeLogEnabled == 1) {
								IntLog.add("Shake Right ended too fast. Reset.");
							}
							resetShake();
						}
						break;
					}
					if (accelValue < shakeLowThreshold) {
						if (shakeLogEnabled == 1) {
							IntLog.add("Shake RIGHT detected");
						}
						if (shakeEndState != 0) {
							shakeEndState = 0;
							shakeEndTimer.stop();
							shakeTimerStopped = 1;
						}
						shakeStartTimer.start(1, (int) shakeTimeout, true);
						lastShakeTime = SystemClock.elapsedRealtime();
						shakeDirection = 2;
						doChkShakeCounter();
					}
				}
				break;
			case 2:
				if (accelValue >= shakeLowThreshold) {
					doCalcShakeDif();
					if (shakeDifference < shakeMinDuration) {
						if (shakeCount < 5) {
							if (shakeLogEnabled == 1) {
								IntLog.add("Shake Left ended too fast. Reset.");
							}
							resetShake();
						}
						break;
					}
					if (accelValue > shakeHighThreshold) {
						if (shakeLogEnabled == 1) {
							IntLog.add("Shake LEFT detected");
						}
						if (shakeEndState != 0) {
							shakeEndState = 0;
							shakeEndTimer.stop();
							shakeTimerStopped = 1;
						}
						shakeStartTimer.start(1, (int) shakeTimeout, true);
						lastShakeTime = SystemClock.elapsedRealtime();
						shakeDirection = 1;
						doChkShakeCounter();
					}
				}
				break;
		}
	}

	void logAccelRate(int index) {
		switch (index) {
			case 0:
				IntLog.add("Restart Accelerometer with rate 0 (FASTEST)");
				break;
			case 1:
				IntLog.add("Restart Accelerometer with rate 1 (GAME)");
				break;
			case 2:
				IntLog.add("Restart Accelerometer with rate 2 (UI)");
				break;
			case 3:
				IntLog.add("Restart Accelerometer with rate 3 (NORMAL)");
				break;
		}
	}

	private void setRate(int param) {
		accelRate = param;
		logAccelRate(accelRate);
		// The listener is re-registered only if it is already running. Otherwise only accelRate
		// and the log change.
		if (accelListenerStarted) {
			cancelAccelListener();
			createAccelListener(param);
		}
		rateChanged.setValue(1);
		rateChangeTimer.start(1, 300, true);
	}

	private void slow_fast(int param) {
		applyRateChange(param);
	}

	private void pollAccel() {
		needStop = isNeedStop();
		if (needStop == 0) {
			// No rate step after a shake timer was stopped, or while accelPollState is 4, the
			// stopped marker set by stopAccel.
			if (shakeTimerStopped == 0 && 4 != accelPollState) {
				if (slowState != 1) {
					slowState = 1;
					slow_fast(2);
				}
				applyPollState(accelRate);
			}
			accelPollState = 0;
			// Polling re-arms itself every 300 ms until isNeedStop returns non-zero.
			accelPollTimer.start(1, 300, true);
		}
	}

	/**
	 * Steps one rate faster: 3 to 2, 2 to 1, 1 to 0, where 0 is FASTEST per logAccelRate. At 0 it
	 * instead starts the 1 s check timer once.
	 */
	void applyPollState(int index) {
		switch (index) {
			case 0:
				if (pollState != 0) {
					pollState = 0;
					accelCheckTimer.start(1, 1000, true);
				}
				break;
			case 1:
				if (rateState != 0) {
					rateState = 0;
					setRate(0);
				}
				break;
			case 2:
				if (rateState != 1) {
					rateState = 1;
					setRate(1);
				}
				break;
			case 3:
				if (rateState != 2) {
					rateState = 2;
					setRate(2);
				}
				break;
		}
	}

	/**
	 * Steps one rate slower: 0 to 1, 1 to 2, 2 to 3. At 3 NORMAL it does nothing.
	 */
	void applyRateUp(int index) {
		switch (index) {
			case 0:
				if (rateState != 1) {
					rateState = 1;
					setRate(1);
				}
				break;
			case 1:
				if (rateState != 2) {
					rateState = 2;
					setRate(2);
				}
				break;
			case 2:
				if (rateState != 3) {
					rateState = 3;
					setRate(3);
				}
				break;
		}
	}

	void applyShakeTrigger(int index) {
		switch (index) {
			case 0:
				accelPollTimer.stop();
				if (pollState != 1) {
					pollState = 1;
					accelCheckTimer.stop();
				}
				accelPollState = 1;
				shakeSampleTimer.start(1, 30, true);
				break;
			case 1:
				shakeSampleTimer.start(1, 30, true);
				if (slowState != 0) {
					slowState = 0;
					slow_fast(1);
				}
				break;
			case 2:
				accelRestartTimer.stop();
				accelPollState = 3;
				shakeSampleTimer.start(1, 30, true);
				break;
			case 3:
				accelPollState = 1;
				shakeSampleTimer.start(1, 30, true);
				break;
		}
	}

	private void stopAccel() {
		// accelOffState latch: repeated stops are no-ops, and startAccel only proceeds after a
		// stop has set it to 1.
		if (accelOffState != 1) {
			accelOffState = 1;
			accelPollState = 4;
			shakeSampleTimer.stop();
			accelRestartTimer.stop();
			accelPollTimer.stop();
			if (pollState != 1) {
				pollState = 1;
				accelCheckTimer.stop();
			}
			accelPollState = 4;
			cancelAccelListener();
			resetShakeMain();
			IntLog.add("Accelerometer sensor Stopped");
			accelStopTimer.stop();
			rotBtnView.doRemove();
			if (2 == shakeMode) {
				alarmTimerOne.stop();
				alarmTimerTwo.stop();
				// The state is logged before accelStateValue is zeroed.
				accelStateText = Methods.formatStr(accelStateFormat, accelPercentSign, String.valueOf(accelStateValue), "0");
				IntLog.add(accelStateText);
				accelStateValue = 0;
			}
			if (stopState != 0) {
				stopState = 0;
			}
		}
	}

	private void startHomeActivityByName(String name) {
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.HOME");
		List<ResolveInfo> lst = getPackageManager().queryIntentActivities(intent, 0);
		int num = -1;
		if (lst != null && lst.size() > 0) {
			int size = lst.size();
			for (int i = 0; i < size; i++) {
				if (name.compareTo(lst.get(i).activityInfo.name) == 0) {
					num = i;
					break;
				}
			}
		}
		// When no HOME activity has a matching class name, the intent keeps no explicit component
		// and the system resolves HOME itself.
		if (num > -1) {
			ResolveInfo resolveInfo = lst.get(num);
			intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
		}
		// 268435456 is FLAG_ACTIVITY_NEW_TASK, which a Service context needs in order to start an
		// activity. setFlags replaces any flags already on the intent.
		intent.setFlags(268435456);
		try {
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	private void goHome() {
		IntLog.add("Go Home Screen");
		startHomeActivityByName(homeActivityName);
	}

	public static int isAODStarted() {
		return aodStarted;
	}

	private void startAccel() {
		if (accelOffState != 0) {
			accelOffState = 0;
			reset();
			IntLog.add("Accelerometer sensor Started");
			accelEventState = 0;
			if (accelPhaseState != 5) {
				accelPhaseState = 5;
			}
			rotBtnView.doRemove();
			rotBtnShown = 0;
			// 4 matches none of the rate cases, so the next applyPollState or applyRateUp call
			// always calls setRate.
			if (rateState != 4) {
				rateState = 4;
			}
			// Kept equal to the rate passed to createAccelListener below, 1 (GAME).
			accelRate = 1;
			if (pollDisabled == 0) {
				accelPollState = 0;
				accelPollTimer.start(1, 300, true);
			}
			createAccelListener(1);
		}
	}

	/**
	 * Modes 1 and 2 behave the same, and other modes show nothing. The clicked flag is cleared
	 * before the guard is shown so a new click can be recorded.
	 */
	void applyClickGuard(int index) {
		switch (index) {
			case 1: {
				prefsEditor.putInt("clickGuard_clicked", 0);
				clickGuardCommitted = prefsEditor.commit();
				if (callBusy == 0) {
					clickGuardShown = 1;
					viewsSet.doShowClickGuard();
				}
				break;
			}
			case 2: {
				prefsEditor.putInt("clickGuard_clicked", 0);
				clickGuardCommitted = prefsEditor.commit();
				if (callBusy == 0) {
					clickGuardShown = 1;
					viewsSet.doShowClickGuard();
				}
				break;
			}
		}
	}

	private void chkNeedClickGuard() {
		if (settingsPrefs.getInt("clickGuard_clicked", 0) == 0 && 1 == clickGuardEnabled) {
			applyClickGuard(clickGuardMode);
		}
	}

	private void ringMaxBr() {
		if (1 == ringMaxBrEnabled) {
			doHoldMaxBr();
		}
	}

	private void restoreScreenOnTime() {
		screenOnElapsed = 0;
		screenOnTime = settingsPrefs.getLong("screenOnTime", 0L);
		applyPowerTime(settingsPrefs.contains("ACPowerTime") ? 1 : 0);
		acPowerElapsed = 0;
	}

	private void restoreBrightnessState() {
		if (1 == restoreOnTime) {
			restoreScreenOnTime();
		} else if (1 == restoreOnTimeAlt) {
			restoreScreenOnTime();
		}
		if (1 == settingsPrefs.getInt("_notRestoredBrightness", 0)) {
			brightnessView.doRestoreBr();
			alarmRestoreTimer.start(1, 1000, true);
		}
	}

	void handleScreenOnAction(int index) {
		switch (index) {
			case 0:
				stopResClkGrdClked();
				chkNeedClickGuard();
				ringMaxBr();
				break;
			case 1:
				ringMaxBr();
				break;
			case 2:
				if (autoScrOff == 1) {
					if (shakeScreenMode == 0) {
						doScrOff();
					} else {
						restoreBrightnessState();
					}
				} else {
					restoreBrightnessState();
				}
				break;
		}
	}

	private void onScreenOn() {
		setLastScrState(1);
		releaseScreenOnResources();
		onIdleCheck();
		// A pending delayed stop is finished first so that startAccel below starts the sensor
		// afresh.
		if (1 == accelDelayedStop) {
			screenOnTimer2.stop();
			accelDelayedStop = 0;
			stopAccel();
		}
		if (accelAlwaysOn == 1 && isAODStarted() == 0) {
			startAccel();
		}
		screenOffEvents = 0;
		screenOnFlag = 0;
		handleScreenOnAction(screenOnMode);
		chkRingForDebug();
	}

	private void onScrOnDet() {
		// screenOnState starts at -1, so the first event of either kind is handled. Repeated ON or
		// OFF events are ignored.
		if (screenOnState != 0) {
			screenOnState = 0;
			IntLog.add("Screen ON detected");
			onScreenOn();
		}
	}

	void handleScreenOffAccel(int index) {
		switch (index) {
			// Only shakeMode 2 stops the sensor on screen off, and not while a delayed stop is
			// pending.
			case 2:
				if (accelDelayedStop == 0) {
					stopAccel();
				}
				break;
		}
	}

	void handleHomeHold(int index) {
		switch (index) {
			case 1:
				homeHoldTimer.stop();
				homePending = 0;
				goHome();
				break;
		}
	}

	/**
	 * Mode 1 arms a 20 s window. A screen-off inside it, with canProcess_inIdle set, goes home
	 * through handleHomeHold(1).
	 */
	void handleHomeHoldStart(int index) {
		switch (index) {
			case 1:
				homePending = 1;
				homeHoldTimer.start(1, 20000, true);
				break;
			case 2:
				homeDoubleTimer.start(1, 1000, true);
				break;
		}
	}

	void handleHomeDouble(int index) {
		switch (index) {
			case 1:
				homePending = 1;
				homeHoldTimer.start(1, 20000, true);
				break;
			case 2:
				homeDoubleTimer.start(1, 1000, true);
				break;
		}
	}

	void handleHomeKey(int index) {
		switch (index) {
			case 0:
				handleHomeHoldStart(homeAction);
				break;
			case 1:
				handleHomeDouble(homeActionAlt);
				break;
		}
	}

	private void onScreenOff() {
		setLastScrState(0);
		prefsEditor.putLong("screenOffTime", System.currentTimeMillis());
		// commit writes synchronously, so the off time is stored before the later steps run.
		screenOffTimeCommitted = prefsEditor.commit();
		aodTimer.stop();
		handleScreenOffAccel(shakeMode);
		if (1 == scrOffModeEnabled && 1 == scrOffModeActive) {
			applyScreenOffMode(0);
		}
		// idleFlag keeps the idle timer from being restarted while it is already set.
		if (screenOnMode == 0 && idleFlag == 0) {
			idleFlag = 1;
			idleTimer.start(1, 400, true);
		}
		if (1 == settingsPrefs.getInt("canProcess_inIdle", 0)) {
			calcScreenIdle();
			handleHomeHold(homePending);
		}
		if (viewsSetShown == 1) {
			viewsSetShown = 0;
			remViewsSet();
		}
		dimView.doRemove();
		chkRingForDebug();
		dimStopTimer2.stop();
	}

	private void onScrOffDet() {
		if (screenOnState != 1) {
			screenOnState = 1;
			IntLog.add("Screen OFF detected");
			onScreenOff();
			System.gc();
		}
	}

	private void setAutostart(int param) {
		settingsEditor.putInt("autostart", param);
		autostartSaved = settingsEditor.commit();
	}

	private void stopScrDetAndAccel() {
		screenReceiver.DestroyReciver();
		screenReceiverTimer.stop();
		stopAccel();
	}

	void handleAccelToggle(int index) {
		switch (index) {
			case 0:
				if (shakeMode == 2 && accelAlwaysOn == 0) {
					stopAccel();
				}
				break;
			case 1:
				if (shakeMode == 2 && accelAlwaysOn == 0 && isAODStarted() == 0) {
					startAccel();
				}
				break;
		}
	}

	private void chkAdjustAlarmVolume(int param) {
		if (settingsPrefs2.getInt("adjustAlarm", 0) == 1) {
			// Ramp period example: adjustAlarmTime 30 and max volume 7 give 30000 / 7 = 4285 ms
			// per step, with integer division.
			if (param == 1) {
				// A reset still pending from the last ramp-down means the stream is already
				// lowered. Cancelling it keeps the volume saved earlier instead of saving the
				// lowered one.
				if (alarmVolumeResetTimer.isStarted()) {
					alarmVolumeResetTimer.stop();
				} else {
					savedAlarmVolume = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(4);
				}
				// Ramp step: total ramp time spread over the alarm stream's volume range
				alarmRampTimer.start(0,
						settingsPrefs2.getInt("adjustAlarmTime", 0) * 1000 / ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamMaxVolume(4),
						true);
				IntLog.add("set Alarm Volume ".concat("1"));
				((AudioManager) getApplicationContext().getSystemService("audio")).setStreamVolume(4, 1, 0);
				alarmAdjusted = 1;
				alarmMaxVolume = settingsPrefs2.getInt("adjustAlarmMaxVolume", 0);
			} else {
				alarmRampTimer.stop();
				// The 500 ms delay lets a quick re-trigger cancel the reset and keep the saved
				// volume.
				alarmVolumeResetTimer.start(1, 500, true);
			}
		}
	}

	private void stopMasterProxi() {
		cancelProximityListener();
	}

	private void WaitHangUp() {
		stopToast();
		showToast(getResources().getString(R.string.tstWaitHangUp));
	}

	private void chkEndCallRootHelper_master() {
		if (rootHelperStarted) {
			rootHelperShell.run("su", "end_call", -1L);
		} else {
			endCallSelf_master();
		}
	}

	private void wait3000() {
		// Polling runs only while a call is busy.
		if (callBusy != 0) {
			// 15 ticks of 200 ms
			waitRepeats = 15;
			answerPollTimer.start(waitRepeats, 200, true);
		}
	}

	private void masterEndIT() {
		stopToast();
		endItTimer.start(1, 300, true);
	}

	private void setSpScreenControl(int param) {
		settingsEditor.putInt("SPscreenControl", param);
		spScreenControlSaved = settingsEditor.commit();
	}
}
