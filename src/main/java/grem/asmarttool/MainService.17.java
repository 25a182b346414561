package grem.asmarttool;

import android.app.Service;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class MainService extends Service {

	public long[] vibrEndPattern;
	public long[] vibrAnswerPattern;
	public SensorManager common_sensor_manager;
	public int vibrEndPatternIndex;
	public int vibrAnswerPatternIndex;
	public int initialized;
	public int hasProxiSensor;
	public float proxiMaxRange;
	public float proxiNearThreshold;
	public int initialProxiClosed;
	public int proxiStartChannel;
	public int answerEnabled;
	public int proxiCovered;
	public int answerRotateMode;
	public int resClkActive;
	public int resClkState;
	public String answerReason;
	public int answerBlocked;
	public int answerAccel;
	public int endCallFaceDown;
	public int offFaceDown;
	public int answerProxiHorizontalFlag;
	public int endCallByShake;
	public int homeScreenOff;
	public int brightnessAccel;
	public int menuAccel;
	public int ringAdjast;
	public int ringMute;
	public int ringMinMode;
	public int autoSpeaker;
	public int screenOffAfterCall;
	public int inCallMaxBrightness;
	public int shakeNoAnsProxiClose;
	public int answerProxy;
	public int vibrAnswer;
	public int vibrEnd;
	public int vibrOff;
	public int vibrMute;
	public int vibrBrightness;
	public int rotateRunFlag;
	public int vibrMenu;
	public int powerScrOff;
	public int answerProxiVertFlag;
	public int foreground;
	public int proxiAnswerEnabled;
	public int altScrRotation;
	public int ringIncOnMove;
	public int vibrStopScrOff;
	public int vibrAnswerTime;
	public int vibrEndTime;
	public int vibrOffTime;
	public int vibrMuteTime;
	public int vibrBrightnessTime;
	public int vibrMenuTime;
	public int vibrStopScrOffTime;
	public int inCallVolumeControl;
	public int ringMinVol;
	public int offRestoreOrientation;
	public int brightnessMode;
	public int brightnessMid;
	public int scrOffDelay;
	public int speakerOnDelayMs;
	public int homeScreenAfterCall;
	public int proxiyFalseFilter;
	public int scrOffOnMute;
	public int vibrUnansEnd;
	public int vibrUnansEndTime;
	public int hsPlugAnsEnd;
	public int spScreenControl;
	public int forceScrOff;
	public int answerVertRotate;
	public int initFaceDownRingSilence;
	public int answerMethod;
	public int endCallMethod;
	public int proxiWl;
	public int partWl;
	public int restarter;
	public int sensorAnswerDelay;
	public int vibrRotation;
	public int vibrRotationTime;
	public int firstVibrate;
	public String vibPattern;
	public int offHookHsScrOff;
	public int dntEndCallHsConnected;
	public int firstVibrateMode;
	public int firstVibrateDuration;
	public int muteIs0Vol;
	public int answerSu;
	public int endCallSu;
	public int homeScreenAfterCallIncoming;
	public String homeScrName;
	public int chkGpsScrOff;
	public int offHookHsScrOffChkGps;
	public int restrictShake;
	public int getIncmRingName;
	public int faceDownFlag;
	public int logSize;
	public int sleepDelayAfterCall;
	public int iTelephonySeparateProc;
	public int answerProxiHorizontal;
	public int answerVertRotateProxiChk;
	public int scrTimer;
	public int scrOffInput;
	public int ringAdjastFlag;
	public int overrideRingVol;
	public int alwaysRing;
	public int stopAccessibilityHookKeysInRing;
	public int showInCallScreen;
	public int alwaysRingVol;
	public int ringScrOn;
	public int endCallUpSideDown;
	public int scrOffUpSideDown;
	public int answerVolume;
	public int scrOffInRing;
	public int scrOffInCall;
	public int resetProxiWlOnIdleDelay;
	public int proxiFilterEnabledFlag;
	public int autoAnswerDelay;
	public int autoAnswerAlways;
	public int autoAnswerBt;
	public int autoAnswerHs;
	public int vibrOutgoingStart;
	public int vibrOutgoingStartTime;
	public int ringAdjastProxi;
	public int ringAdjastProxiVol;
	public int vibrOutgoingAnswered;
	public int vibrOutgoingAnsweredTime;
	public int restoreAllStreamVol;
	public int rootHelper;
	public int preAnswerVib;
	public int answerTone;
	public int spKeepScrOn;
	public int filterMode;
	public int filterActive;
	public int filterResult;
	public int spIcon;
	public int accelFixedRate;
	public int ringMuteOnHsConnected;
	public int hsRingVol;
	public int cancelAlarm;
	public int facedownNoEndCalProxiClose;
	public int answerProxiHorizontal3;
	public int offUnneededBt;
	public long offUnneededBtTimeoutMs;
	public int shakeLog;
	public int ringAdjastHoriz;
	public int horizRingVol;
	public int holdRingVol;
	public int vibrCharge;
	public int vibrChargeTime;
	public int spAlways;
	public int spOnOneTime;
	public int googleSearchRedirect;
	public int canAbortScrOff;
	public int scrOffUpSideDownFalseFix;
	public int lightSensorAlwaysOn;
	public int setConstantPartWl;
	public int vibrTouch;
	public int vibrTouchTime;
	public int hsButtonEndCallPressMode;
	public int screenOffAfterCallMode;
	public int chkAdPinCall;
	public int proxiAlwaysOn;
	public int pocketProxiScrOff;
	public int answerRouteBtUnset;
	public int forceSpInCall;
	public int dblHomeScrOff;
	public int channelIndex;
	public float proxiValue;
	public SharedPreferences settingsPrefs;
	public SharedPreferences settingsPrefs2;
	public MTimer idleTimer;
	public MTimer resClkTimerB;
	public MTimer channelTimer;
	public MTimer rotateTimer;
	public MTimer proxiDebounceTimer;
	public SensorEventListener proxiListener;
	public boolean proxiListenerStarted;
	/**
	 * Starts at -1 so that the first reading, near or far, differs from the stored state and is
	 * handled by step 0 of onProxiStep. Afterwards 0 means covered and 1 means uncovered.
	 */
	public int proxiTriggerState = -1;
	/**
	 * Starts at -1, and step 4 of onAnswerStep treats any value other than 0 as allowing the
	 * answer. The initial state therefore does not block answering.
	 */
	public int rotateTriggerState = -1;

	/**
	 * Steps 0 and 1 only advance channelIndex and start channelTimer. Step 2 answers and sets the
	 * same horizontal flag as the direct path in onProxiStep. Other values do nothing.
	 */
	void onChannelStep(int step) {
		switch (step) {
		case 0:
			channelIndex = 1;
			channelTimer.start(1, 1000, true);
			break;
		case 1:
			channelIndex = 2;
			channelTimer.start(1, 1000, true);
			break;
		case 2:
			answerProxiHorizontalFlag = 1;
			answerReason = "Answer by Proxi in Horizontal";
			answerBySensors();
			break;
		}
	}

	/**
	 * Steps 0 and 1 are identical. Step 2 answers at once. When called with answerRotateMode from
	 * onProxiStep, mode 3 never gets here, and values above 2 do nothing.
	 */
	void onRotateStep(int step) {
		switch (step) {
		case 0:
			rotateRunFlag = 1;
			rotateTimer.start(1, 400, true);
			break;
		case 1:
			rotateRunFlag = 1;
			rotateTimer.start(1, 400, true);
			break;
		case 2:
			answerReason = "Answer By Rotate and Proxi";
			answerBySensors();
			break;
		}
	}

	void onAnswerStep(int step) {
		switch (step) {
		case 0:
			onRotateStep(answerRotateMode);
			break;
		case 1:
			// This key is read from settingsPrefs, not settingsPrefs2 like the other settings.
			// Answering waits until it is nonzero.
			if (0 != settingsPrefs.getInt("clickGuard_clicked", 0)) {
				if (1 == proxiyFalseFilter) {
					answerReason = "Answer By Touch, Release and Proxi";
				} else {
					answerReason = "Answer By Touch and Proxi";
				}
				answerBySensors();
			}
			break;
		case 2:
			if (0 != settingsPrefs.getInt("clickGuard_clicked", 0)) {
				if (1 == proxiyFalseFilter) {
					answerReason = "Answer By Touch, Release and Proxi";
				} else {
					answerReason = "Answer By Touch and Proxi";
				}
				answerBySensors();
			}
			break;
		case 3:
			if (1 == answerProxiVertFlag) {
				answerReason = "Answer By Proxi in Vertical";
				answerBySensors();
			}
			break;
		case 4:
			if (0 == faceDownFlag) {
				// -1 (the initial value) and 1 both pass; only 0 blocks this answer path.
				if (0 != rotateTriggerState) {
					answerReason = "Answer By Proxi";
					answerBySensors();
				}
			}
			break;
		}
	}

	void onProxiStep(int step) {
		switch (step) {
		case 0:
			// A reading below the near threshold means the sensor is covered
			if (proxiNearThreshold > proxiValue) {
				// Acts only on a change from uncovered to covered. Repeated near readings are
				// ignored until a far reading sets the state back to 1.
				if (0 != proxiTriggerState) {
					proxiTriggerState = 0;

					proxiCovered = 1;
					if (1 == answerEnabled) {
						// Mode 3 skips all answer handling on covering and also the resets on
						// uncovering.
						if (3 != answerRotateMode) {
							resClkActive = 1;
							// resClkState flips on each covering. The first covering starts
							// resClkTimerB; the next one stops idleTimer and clears the state.
							if (1 == resClkState) {
								idleTimer.stop();
								resClkState = 0;
							} else {
								resClkState = 1;
								resClkTimerB.start(1, 400, true);
							}

							// This branch and the answerProxy branch below can both run for the
							// same covering event, each calling answerBySensors.
							if (1 == proxiAnswerEnabled) {
								// With this flag set, each covering moves through onChannelStep,
								// and only the step at channelIndex 2 answers. Without it, the
								// first covering answers.
								if (1 == answerProxiHorizontal3) {
									onChannelStep(channelIndex);
								} else {
									answerProxiHorizontalFlag = 1;
									answerReason = "Answer by Proxi in Horizontal";
									answerBySensors();
								}
							}

							if (1 == answerProxy) {
								if (0 == answerBlocked) {
									// When reached from here, the step equals proxiyFalseFilter.
									// Value 1 always gives the "Touch, Release" text and value 2
									// the "Touch and Proxi" text. Values outside 0..4 do nothing.
									onAnswerStep(proxiyFalseFilter);
								}
							}
						}
					}
				}
			} else {
				if (1 != proxiTriggerState) {
					proxiTriggerState = 1;

					proxiCovered = 0;

					// Unlike the covered branch, this runs whether or not answerEnabled is 1.
					if (3 != answerRotateMode) {
						resClkActive = 0;
						stopResClkGrdClked();

						if (1 == answerProxy) {
							// Uncovering cancels any rotate sequence in progress when proximity
							// answering is enabled.
							rotateTimer.stop();
							rotateRunFlag = 0;
						}
					}
				}
			}
			break;
		case 1:
			inCallProxi(proxiValue);
			break;
		case 2:
			onProxiValue(proxiValue);
			break;
		}
	}

	/**
	 * The first reading becomes the baseline. initialized and initialProxiClosed are set before
	 * applyProxiState and the first step run. A proxiStartChannel outside 0..2 runs no step.
	 */
	private void initProxiState() {
		initialized = 1;
		// Uses the same strict comparison as onProxiStep, so a reading equal to the threshold
		// counts as open.
		if (proxiNearThreshold > proxiValue) {
			IntLog.add("Initial Proximity sensor state: CLOSED");
			initialProxiClosed = 1;
		} else {
			IntLog.add("Initial Proximity sensor state: OPENED");
			initialProxiClosed = 0;
		}
		applyProxiState();
		onProxiStep(proxiStartChannel);
	}

	private void createProxiListener() {
		if (proxiListener == null) {
			proxiListener = new SensorEventListener() {
				@Override
				public void onSensorChanged(SensorEvent event) {
					// Events delivered after cancelProxiListener clears the flag are dropped.
					if (proxiListenerStarted) {
						proxiValue = event.values[0];
						// Each event overwrites proxiValue, so code that reads it later sees only
						// the most recent reading.
						proxiDebounceTimer.start(1, 40, true);
					}
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
			};
		}
		// The flag prevents registering the same listener twice. If registration throws, the flag
		// stays false and a later call tries again.
		if (!proxiListenerStarted) {
			try {
				common_sensor_manager.registerListener(proxiListener,
						common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
				proxiListenerStarted = true;
			} catch (Exception e) {
			}
		}
	}

	private void cancelProxiListener() {
		if (proxiListener != null) {
			// Clearing the flag lets createProxiListener register the same listener object again.
			if (proxiListenerStarted) {
				common_sensor_manager.unregisterListener(proxiListener);
				proxiListenerStarted = false;
			}
		}
	}

	public void onAncillaryServiceData(Memory m) {

	}

	/**
	 * Reads every option from settingsPrefs2. Ints default to 0 when the key is absent, except
	 * where contains() selects a different default. Each answer or idle-accel option is passed to
	 * its check right after it is read.
	 */
	private void loadSettings() {
		IntLog.add("[MainService]: Load Settings");

		hasProxiSensor = (common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) ? 0 : 1;
		if (1 == hasProxiSensor) {
			proxiMaxRange = common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY).getMaximumRange();

			// The threshold is replaced only when the maximum range is below 2; otherwise it keeps
			// its current value. For example, with a maximum of 1.0, a reading of 0 counts as
			// covered and a reading of 1.0 as open.
			if (proxiMaxRange < 2f) {
				proxiNearThreshold = proxiMaxRange;
			}
		}

		ringAdjastFlag = 0;
		proxiFilterEnabledFlag = 0;

		filterMode = 0;

		answerAccel = settingsPrefs2.getInt("answerAccel", 0);
		chkSetNeedAnswer(answerAccel);
		endCallFaceDown = settingsPrefs2.getInt("endCallFaceDown", 0);
		offFaceDown = settingsPrefs2.getInt("offFaceDown", 0);
		chkSetNeedIdleAccel(offFaceDown);
		endCallByShake = settingsPrefs2.getInt("endCallByShake", 0);
		homeScreenOff = settingsPrefs2.getInt("homeScreenOff", 0);
		brightnessAccel = settingsPrefs2.getInt("brightnessAccel", 0);
		chkSetNeedIdleAccel(brightnessAccel);
		menuAccel = settingsPrefs2.getInt("menuAccel", 0);
		chkSetNeedIdleAccel(menuAccel);
		ringAdjast = settingsPrefs2.getInt("ringAdjast", 0);
		ringMute = settingsPrefs2.getInt("ringMute", 0);
		// 0 means off; otherwise the stored mode is shifted up by one. For example, stored mode 0
		// becomes 1 and stored mode 2 becomes 3.
		if (1 == settingsPrefs2.getInt("ringMin", 0))
			ringMinMode = 1 + settingsPrefs2.getInt("ringMinMode", 0);
		else
			ringMinMode = 0;
		autoSpeaker = settingsPrefs2.getInt("autoSpeaker", 0);
		screenOffAfterCall = settingsPrefs2.getInt("screenOffAfterCall", 0);
		inCallMaxBrightness = settingsPrefs2.getInt("inCallMaxBrightness", 0);
		GlobalVarManager.addVar("inCallMaxBrightness", new Memory().setValue(inCallMaxBrightness));

		sleepDelayAfterCall = settingsPrefs2.getInt("sleepDelayAfterCall", 0);
		shakeNoAnsProxiClose = settingsPrefs2.getInt("shakeNoAnsProxiClose", 0);

		answerProxy = settingsPrefs2.getInt("answerProxy", 0);
		chkSetNeedAnswer(answerProxy);
		vibrAnswer = settingsPrefs2.getInt("vibrAnswer", 0);
		vibrEnd = settingsPrefs2.getInt("vibrEnd", 0);
		vibrOff = settingsPrefs2.getInt("vibrOff", 0);
		vibrMute = settingsPrefs2.getInt("vibrMute", 0);
		vibrBrightness = settingsPrefs2.getInt("vibrBrightness", 0);
		vibrMenu = settingsPrefs2.getInt("vibrMenu", 0);
		powerScrOff = settingsPrefs2.getInt("powerScrOff", 0);
		foreground = settingsPrefs2.getInt("foreground", 0);
		altScrRotation = settingsPrefs2.getInt("altScrRotation", 0);
		chkSetNeedIdleAccel(altScrRotation);
		ringIncOnMove = settingsPrefs2.getInt("ringIncOnMove", 0);
		vibrStopScrOff = settingsPrefs2.getInt("vibrStopScrOff", 0);

		// Vibration patterns: no initial delay, then the configured time repeated
		vibrAnswerTime = settingsPrefs2.getInt("vibrAnswer_time", 0);
		vibrAnswerPattern = null;
		// Example: a time of 150 gives {0, 150, 150, 150}. The index field is left at 4 after the
		// loop.
		vibrAnswerPattern = new long[4];
		vibrAnswerPattern[0] = 0;
		for (vibrAnswerPatternIndex = 1; vibrAnswerPatternIndex < 4; vibrAnswerPatternIndex++) {
			vibrAnswerPattern[vibrAnswerPatternIndex] = vibrAnswerTime;
		}
		vibrEndTime = settingsPrefs2.getInt("vibrEnd_time", 0);
		vibrEndPattern = null;
		vibrEndPattern = new long[4];
		vibrEndPattern[0] = 0;
		for (vibrEndPatternIndex = 1; vibrEndPatternIndex < 4; vibrEndPatternIndex++) {
			vibrEndPattern[vibrEndPatternIndex] = vibrEndTime;
		}
		vibrOffTime = settingsPrefs2.getInt("vibrOff_time", 0);
		vibrMuteTime = settingsPrefs2.getInt("vibrMute_time", 0);
		vibrBrightnessTime = settingsPrefs2.getInt("vibrBrightness_time", 0);
		vibrMenuTime = settingsPrefs2.getInt("vibrMenu_time", 0);
		vibrStopScrOffTime = settingsPrefs2.getInt("vibrStopScrOff_time", 0);
		inCallVolumeControl = settingsPrefs2.getInt("inCallVolumeControl", 0);
		ringMinVol = settingsPrefs2.getInt("ringMinVol", 0);
		spKeepScrOn = settingsPrefs2.getInt("SPKeepScrOn", 0);
		offRestoreOrientation = settingsPrefs2.getInt("offRestoreOrientation", 0);
		brightnessMode = settingsPrefs2.getInt("brightnessMode", 0);
		brightnessMid = settingsPrefs2.getInt("brightnessMid", 0);
		scrOffDelay = settingsPrefs2.getInt("scrOffDelay", 0);
		// Seconds to milliseconds, for example 3 becomes 3000.
		speakerOnDelayMs = settingsPrefs2.getInt("speakerOnDelay", 0) * 1000;
		homeScreenAfterCall = settingsPrefs2.getInt("homeScreenAfterCall", 0);
		// 2 marks the immediate variant; otherwise the value stays 1.
		if (1 == homeScreenAfterCall) {
			if (1 == settingsPrefs2.getInt("homeScreenAfterCall_immediate", 0))
				homeScreenAfterCall = 2;
		}
		proxiyFalseFilter = settingsPrefs2.getInt("proxiyFalseFilter", 0);
		scrOffOnMute = settingsPrefs2.getInt("scrOffOnMute", 0);
		vibrUnansEnd = settingsPrefs2.getInt("vibrUnansEnd", 0);
		vibrUnansEndTime = settingsPrefs2.getInt("vibrUnansEnd_time", 0);
		hsPlugAnsEnd = settingsPrefs2.getInt("HSplug_ans_end", 0);
		spScreenControl = settingsPrefs2.getInt("SPscreenControl", 0);
		// A missing key means 1, but a stored 0 is kept. restarter,
		// stopAccessibilityHookKeysInRing, showInCallScreen, resetProxiWLOnIdleDelay and
		// rootHelper follow the same rule.
		if (settingsPrefs2.contains("ITelephonySeparateProc") == true) {
			iTelephonySeparateProc = settingsPrefs2.getInt("ITelephonySeparateProc", 0);
		} else {
			iTelephonySeparateProc = 1;
		}
		answerProxiHorizontal = settingsPrefs2.getInt("answerProxiHorizontal", 0);
		chkSetNeedAnswer(answerProxiHorizontal);
		forceScrOff = settingsPrefs2.getInt("ForceScrOff", 0);
		answerVertRotate = settingsPrefs2.getInt("answerVertRotate", 0);
		chkSetNeedAnswer(answerVertRotate);
		initFaceDownRingSilence = settingsPrefs2.getInt("initFaceDownRingSilence", 0);
		scrOffInput = settingsPrefs2.getInt("scrOff_input", 0);
		answerMethod = settingsPrefs2.getInt("answerMethod", 0);
		endCallMethod = settingsPrefs2.getInt("endCallMethod", 0);
		proxiWl = settingsPrefs2.getInt("proxiWl", 0);
		partWl = settingsPrefs2.getInt("partWL", 0);
		restoreAllStreamVol = settingsPrefs2.getInt("restoreAllStreamVol", 0);
		if (settingsPrefs2.contains("restarter") == true) {
			restarter = settingsPrefs2.getInt("restarter", 0);
		} else {
			restarter = 1;
		}
		sensorAnswerDelay = settingsPrefs2.getInt("sensorAnswerDelay", 0);
		vibrRotation = settingsPrefs2.getInt("vibrRotation", 0);
		vibrRotationTime = settingsPrefs2.getInt("vibrRotation_time", 0);
		firstVibrate = settingsPrefs2.getInt("firstVibrate", 0);
		vibPattern = settingsPrefs2.getString("vibPattern", "");

		GlobalVarManager.addVar("ringIncSlowInterval",
				new Memory().setValue(settingsPrefs2.getInt("ringIncSlowInterval", 0)));
		GlobalVarManager.addVar("ringIncFastInterval",
				new Memory().setValue(settingsPrefs2.getInt("ringIncFastInterval", 0)));

		offHookHsScrOff = settingsPrefs2.getInt("offHookHSScrOff", 0);
		dntEndCallHsConnected = settingsPrefs2.getInt("dntEndCallHSConnested", 0);
		firstVibrateMode = settingsPrefs2.getInt("firstVibrateMode", 0);
		firstVibrateDuration = settingsPrefs2.getInt("firstVibrateDuration", 0);
		muteIs0Vol = settingsPrefs2.getInt("muteIs0Vol", 0);
		answerSu = settingsPrefs2.getInt("answerSU", 0);
		endCallSu = settingsPrefs2.getInt("endCallSU", 0);
		homeScreenAfterCallIncoming = settingsPrefs2.getInt("homeScreenAfterCall_incoming", 0);
		if (1 == homeScreenAfterCallIncoming) {
			if (1 == settingsPrefs2.getInt("homeScreenAfterCall_incoming_immediate", 0))
				homeScreenAfterCallIncoming = 2;
		}
		homeScrName = settingsPrefs2.getString("homeScrName", "");
		chkGpsScrOff = settingsPrefs2.getInt("chkGPSscrOff", 0);
		offHookHsScrOffChkGps = settingsPrefs2.getInt("offHookHSScrOffchkGPS", 0);
		restrictShake = settingsPrefs2.getInt("restrictShake", 0);
		getIncmRingName = settingsPrefs2.getInt("getIncmRingName", 0);
		// 200 when the key is absent; a stored value, including 0, is used as is.
		if (settingsPrefs2.contains("logSize") == true) {
			logSize = settingsPrefs2.getInt("logSize", 0);
		} else {
			logSize = 200;
		}

		answerVertRotateProxiChk = settingsPrefs2.getInt("answerVertRotateProxiChk", 0);
		scrTimer = settingsPrefs2.getInt("scrTimer", 0);
		overrideRingVol = settingsPrefs2.getInt("overrideRingVol", 0);
		alwaysRing = settingsPrefs2.getInt("alwaysRing", 0);
		if (settingsPrefs2.contains("stopAccessibilityHookKeysInRing") == true) {
			stopAccessibilityHookKeysInRing = settingsPrefs2.getInt("stopAccessibilityHookKeysInRing", 0);
		} else {
			stopAccessibilityHookKeysInRing = 1;
		}
		if (settingsPrefs2.contains("showInCallScreen") == true) {
			showInCallScreen = settingsPrefs2.getInt("showInCallScreen", 0);
		} else {
			showInCallScreen = 1;
		}
		alwaysRingVol = settingsPrefs2.getInt("alwaysRingVol", 0);
		ringScrOn = settingsPrefs2.getInt("ringScrOn", 0);
		endCallUpSideDown = settingsPrefs2.getInt("endCallUpSideDown", 0);
		scrOffUpSideDown = settingsPrefs2.getInt("scrOffUpSideDown", 0);
		chkSetNeedIdleAccel(scrOffUpSideDown);
		answerVolume = settingsPrefs2.getInt("answerVolume", 0);
		chkSetNeedAnswer(answerVolume);
		scrOffInRing = settingsPrefs2.getInt("scrOffInRing", 0);
		scrOffInCall = settingsPrefs2.getInt("scrOffInCall", 0);
		if (settingsPrefs2.contains("resetProxiWLOnIdleDelay") == true) {
			resetProxiWlOnIdleDelay = settingsPrefs2.getInt("resetProxiWLOnIdleDelay", 0);
		} else {
			resetProxiWlOnIdleDelay = 1;
		}
		autoAnswerDelay = settingsPrefs2.getInt("autoAnswerDelay", 0);
		autoAnswerAlways = settingsPrefs2.getInt("autoAnswerAlways", 0);
		chkAutoAnswer(autoAnswerAlways);
		autoAnswerBt = settingsPrefs2.getInt("autoAnswerBt", 0);
		chkAutoAnswer(autoAnswerBt);
		autoAnswerHs = settingsPrefs2.getInt("autoAnswerHS", 0);
		chkAutoAnswer(autoAnswerHs);
		vibrOutgoingStart = settingsPrefs2.getInt("vibrOutgoingStart", 0);
		vibrOutgoingStartTime = settingsPrefs2.getInt("vibrOutgoingStart_time", 0);
		ringAdjastProxi = settingsPrefs2.getInt("ringAdjastProxi", 0);
		ringAdjastProxiVol = settingsPrefs2.getInt("ringAdjastProxiVol", 0);
		vibrOutgoingAnswered = settingsPrefs2.getInt("vibrOutgoingAnswered", 0);
		vibrOutgoingAnsweredTime = settingsPrefs2.getInt("vibrOutgoingAnswered_time", 0);
		// 100 when the key is absent.
		if (settingsPrefs2.contains("inCallMaxBrightnessValue") == true) {
			GlobalVarManager.addVar("inCallMaxBrightnessValue",
					new Memory().setValue(settingsPrefs2.getInt("inCallMaxBrightnessValue", 0)));
		} else {
			GlobalVarManager.addVar("inCallMaxBrightnessValue", new Memory().setValue(100));
		}

		if (settingsPrefs2.contains("rootHelper") == true) {
			rootHelper = settingsPrefs2.getInt("rootHelper", 0);
		} else {
			rootHelper = 1;
		}

		preAnswerVib = settingsPrefs2.getInt("preAnswerVib", 0);
		answerTone = settingsPrefs2.getInt("answerTone", 0);
		if (filterMode == 1) {
			if (filterActive == 1) {
				filterResult = 1;
			} else {
				filterResult = 0;
			}
		}
		spIcon = settingsPrefs2.getInt("SPIcon", 0);
		accelFixedRate = settingsPrefs2.getInt("accelFixedRate", 0);
		ringMuteOnHsConnected = settingsPrefs2.getInt("ringMuteOnHSConnected", 0);
		if (1 == settingsPrefs2.getInt("HSAlwaysRing", 0))
			hsRingVol = settingsPrefs2.getInt("HSRingVol", 0);
		else
			hsRingVol = 0;
		cancelAlarm = settingsPrefs2.getInt("cancelAlarm", 0);

		facedownNoEndCalProxiClose = settingsPrefs2.getInt("facedownNoEndCalProxiClose", 0);
		answerProxiHorizontal3 = settingsPrefs2.getInt("answerProxiHorizontal3", 0);
		offUnneededBt = settingsPrefs2.getInt("offUnneededBT", 0);
		// The multiplication is done in int before widening to long, for example 5 becomes 5000.
		offUnneededBtTimeoutMs = settingsPrefs2.getInt("offUnneededBTTimeout", 0) * 1000;
		shakeLog = settingsPrefs2.getInt("shakeLog", 0);
		AccessibilitySvc.setLogForegroundApp(settingsPrefs2.getInt("logForegroundApp", 0));
		AccessibilitySvc.setShowForegroundApp(settingsPrefs2.getInt("showForegroundApp", 0));
		ringAdjastHoriz = settingsPrefs2.getInt("ringAdjastHoriz", 0);
		horizRingVol = settingsPrefs2.getInt("horizRingVol", 0);
		holdRingVol = settingsPrefs2.getInt("holdRingVol", 0);
		AccessibilitySvc.setShowKeys(settingsPrefs2.getInt("showKeys", 0));
		vibrCharge = settingsPrefs2.getInt("vibrCharge", 0);
		vibrChargeTime = settingsPrefs2.getInt("vibrCharge_time", 0);
		spAlways = settingsPrefs2.getInt("SPAlways", 0);

		spOnOneTime = settingsPrefs2.getInt("SPOnOneTime", 0);
		googleSearchRedirect = settingsPrefs2.getInt("GoogleSeachRedirect", 0);
		AccessibilitySvc.setStartAssist(googleSearchRedirect);
		setConstantPartWl = settingsPrefs2.getInt("setConstantPartWL", 0);

		canAbortScrOff = settingsPrefs2.getInt("canAbortScrOff", 0);
		lightSensorAlwaysOn = settingsPrefs2.getInt("lightSensorAlwaysOn", 0);

		scrOffUpSideDownFalseFix = settingsPrefs2.getInt("scrOffUpSideDownFalseFix", 0);
		vibrTouch = settingsPrefs2.getInt("vibrTouch", 0);
		vibrTouchTime = settingsPrefs2.getInt("vibrTouch_time", 0);
		hsButtonEndCallPressMode = settingsPrefs2.getInt("HSButtonEndCallPressMode", 0);
		screenOffAfterCallMode = settingsPrefs2.getInt("screenOffAfterCallMode", 0);
		chkAdPinCall = settingsPrefs2.getInt("chkADPinCall", 0);
		proxiAlwaysOn = settingsPrefs2.getInt("proxiAlwaysOn", 0);
		pocketProxiScrOff = settingsPrefs2.getInt("pocketProxiScrOff", 0);
		// Must come after proxiAlwaysOn is read, because pocket screen-off overrides the stored
		// value to 1.
		if (1 == pocketProxiScrOff)
			proxiAlwaysOn = 1;

		saveOverrideVolDefStream(settingsPrefs2.getInt("overrideVolDefStream", 0));
		// Set only when the key is absent; this method never sets it back to 0.
		if (settingsPrefs2.contains("answerRouteBT") != true) {
			answerRouteBtUnset = 1;
		}
		forceSpInCall = settingsPrefs2.getInt("forceSPInCall", 0);
		dblHomeScrOff = settingsPrefs2.getInt("dblHomeScrOff", 0);

		// Published after proxiyFalseFilter was loaded above, so the shared value matches the
		// field.
		GlobalVarManager.addVar("proxiyFalseFilter", new Memory().setValue(proxiyFalseFilter));
	}

}
