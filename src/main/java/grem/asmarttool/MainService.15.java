package grem.asmarttool;

import android.app.Service;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.media.AudioManager;

public class MainService extends Service {

	public AnswerEndCall answerEndCall;
	public FocusAnswerEndView focusAnswerEndView;
	public boolean answerMethodCommitted, endCallMethodCommitted;
	public ContentResolver common_content_resolver;
	public String ringDebugResult;
	public String ringAdjustResult;
	public int prefWriteLock;
	public int streamRingVol, settingRingVol, lastStreamRingVol, lastSettingRingVol;
	public int ringIncVol;
	public int tiltMode, tiltModeSub, tiltStage, tiltPosition, horizIndex;
	public int upSideDownBlock, upSideDownFlag, upSideDownCheck, upSideDownMode;
	// accelerometer readings (accelXAlt is a second X source used by the tilt stages)
	public float accelXAlt;
	public float accelX;
	public float accelY;
	public float accelZ;
	public int plugBroadcastFlag;
	public int inCallFlag;
	public int upDownEnabled, upEnabled;
	public int ringAdjustEnabled, ringMinVol, ringMaxVol, ringSavedVol, alwaysRing;
	public int rotateDone;
	public int answerMethodIdx, answerWaitFlag, waitTicks, waitEnabled;
	public int tiltEnabled1, tiltEnabled2;
	public int suWaitCount;
	public int proxiRingFlag, ringRampFastFlag;
	public float lastTiltZ1;
	public float lastTiltZ2;
	public float shakeAccum, shakeLevel;
	public int lastShakeStep, shakeStep, streamVolNow, shakeDelta, shakeAdded, shakeNewVol, shakeMaxVol;
	public int serviceTxnResult, serviceTxnCode, suServiceCode;
	public SharedPreferences settingsPrefs;
	public MTimer answerPollTimer, alarmStopTimer, alarmTimerA, ringIncFastTimer, proxiRingTimer, ringRampTimerFast,
			answerInjectTimer, volumeWatchTimer, shakeWatchTimer, speakerWaitTimer, rotationTimer2, hsButtonTimer;
	private MyToast myToast;
	public SharedPreferences.Editor settingsEditor;
	public String ringDebugFormat = "chkRingForDebug: getStreamVolume()=%1, Settings.System.VOLUME_RING=%2, " +
				"inIdleSavedVol=%3, getRingerMode()=%4%5%6";
	public String ringDebugSymbol = "%";
	public String ringAdjustFormat = "ringMinVol=%1 ringMaxVol=%2 savedVol=%3 ringerMode=%4";
	public String ringAdjustSymbol = "%";
	/**
	 * The trigger fields are edge latches: -1 at start, 0 once armed, 1 once released. Timers are
	 * started or stopped only when the latch changes, so repeated samples in the same pose never
	 * restart them.
	 */
	public int upSideDownTrigger = -1;
	public int volumeWatchTrigger = -1;
	public int shakeWatchTrigger = -1;
	public int rotationTrigger = -1;
	
	void tiltDispatch(int index) {
		switch (index) {
		case (0):
			if (tiltMode==1) {
				horizCheckB();
				if ( -4.0f < accelX){
					if ( 4.0f > accelX){
						if ( -2.0f < accelY){
							if ( 6.0f > accelY){
								if ( 7.0f < accelZ){
									horizDispatch(horizIndex);
								}else{
									tiltHoldA();
								}
							}else{
								tiltHoldA();
							}
						}else{
							tiltHoldA();
						}
					}else{
						tiltHoldA();
					}
				}else{
					tiltHoldA();
				}
				
				if (1 == upDownEnabled) {
					if ( -9.0f < accelX){
						if ( 9.0f > accelX){
							if ( 2.0f < accelY){
								if ( 11.0f > accelY){
									if ( -5.0f < accelZ){
										if ( 5.0f > accelZ){
											tiltHoldB();
										}else if (lastTiltZ1 == accelZ) {
											tiltHoldB();
										}else {
											lastTiltZ1 = accelZ;
											rotationCheck();
										}
									}else if (lastTiltZ1 == accelZ) {
											tiltHoldB();
									}else {
										lastTiltZ1 = accelZ;
										rotationCheck();
									}
								}else{
									rotationCheck();
								}
							}else{
								rotationCheck();
							}
						}else{
							rotationCheck();
						}
					}else{
						rotationCheck();
					}
				}
				
				if (1 == upSideDownCheck) {
					if (1 == upDownEnabled) {
						if ( -9.0f < accelX){
							if ( 9.0f > accelX){
								if ( -2.0f > accelY){
									if ( -16.0f < accelY){
										if ( -4.0f < accelZ){
											if ( 4.0f > accelZ){
												if (upSideDownMode == 0) {
													if (upSideDownTrigger != 0) {
														// Latching to 0 reports the upside-down pose once.
														// This method never sets the trigger back, so later
														// matching samples do nothing.
														upSideDownTrigger = 0;
														IntLog.add("UpSideDown Detected");
														upSideDownFlag = 1;
													}
												}else if((upSideDownBlock == 0) && (upSideDownTrigger != 0)) {
													upSideDownTrigger = 0;
													IntLog.add("UpSideDown Detected");
													upSideDownFlag = 1;
												}
											}else if (lastTiltZ2 == accelZ) {
												if (upSideDownMode == 0) {
													if (upSideDownTrigger != 0) {
														upSideDownTrigger = 0;
														IntLog.add("UpSideDown Detected");
														upSideDownFlag = 1;
													}
												}else if((upSideDownBlock == 0) && (upSideDownTrigger != 0)) {
													upSideDownTrigger = 0;
													IntLog.add("UpSideDown Detected");
													upSideDownFlag = 1;
												}
											}else {
												lastTiltZ2 = accelZ;
											}
										}else if (lastTiltZ2 == accelZ) {
											if (upSideDownMode == 0) {
												if (upSideDownTrigger != 0) {
													upSideDownTrigger = 0;
													IntLog.add("UpSideDown Detected");
													upSideDownFlag = 1;
												}
											}else if((upSideDownBlock == 0) && (upSideDownTrigger != 0)) {
												upSideDownTrigger = 0;
												IntLog.add("UpSideDown Detected");
												upSideDownFlag = 1;
											}
										}else {
											lastTiltZ2 = accelZ;
										}
									}
								}
							}
						}
					}
				}
				
				chkRingHoriz();
			}else {
				if (upEnabled == 1) {
					horizCheckA();
				}
			}
			break;
		case (1):
			// Only positions 2 to 4 are checked. Position 2 needs Z below -7 and position 3 needs
			// Z above 7. Position 4 accepts any Z once X and Y are within ±4.
			if (tiltPosition > 1 && tiltPosition<5) {
				if ( -4.0f < accelX){
					if ( 4.0f > accelX){
						if ( -4.0f < accelY){
							if ( 4.0f > accelY){
									if (2 == tiltPosition) {
										if (-7.0f > accelZ) {
											tiltTurnA();
										}else{
											tiltTurnB();
										}
									}else if (3 == tiltPosition) {
										if (7.0f < accelZ) {
											tiltTurnA();
										}else{
											tiltTurnB();
										}
									}else if (4 == tiltPosition) {
											tiltTurnA();
									}
							}else{
								tiltTurnB();
							}
						}else{
							tiltTurnB();
						}
					}else{
						tiltTurnB();
					}
				}else{
					tiltTurnB();
				}
			}
			horizCheckB();
			if (1 == tiltEnabled1) {
			if ( -6.0f < accelX){
				if ( 6.0f > accelX){
					if ( -7.0f > accelY){
						if ( -16.0f < accelY){
							if (volumeWatchTrigger != 0) {
								volumeWatchTrigger = 0;
								volumeWatchTimer.start(1, 200, true);
							}
						}else{
							if (volumeWatchTrigger != 1) {
								volumeWatchTrigger = 1;
								volumeWatchTimer.stop();
							}
						}
					}else{
						if (volumeWatchTrigger != 1) {
							volumeWatchTrigger = 1;
							volumeWatchTimer.stop();
						}
					}
				}else{
					if (volumeWatchTrigger != 1) {
						volumeWatchTrigger = 1;
						volumeWatchTimer.stop();
					}
				}
			}else{
				if (volumeWatchTrigger != 1) {
					volumeWatchTrigger = 1;
					volumeWatchTimer.stop();
				}
			}
			}
			break;
		case (2):
			// Stages below 4 advance only after rotateDone becomes 1. Stage 5 advances at once.
			// Stage 4 and stages above 5 take no action in this block.
			if (4 > tiltStage) {
				if (2 == tiltStage) {
					if ( -5.0f < accelX){
						if ( 5.0f > accelX){
							if ( -5.0f < accelY){
								if ( 5.0f > accelY){
									if (0.0f > accelZ) {
										if (rotationTrigger != 0) {
											rotationTrigger = 0;
										}
										tiltReset(tiltStage);
									}else{
										if (rotationTrigger != 1) {
											rotationTrigger = 1;
											// rotateDone is cleared before rotationTimer2 starts.
											// Any advance in stage 2 then has to wait for it to be
											// set to 1 again.
											rotateDone = 0;
											rotationTimer2.start(1, 50, true);
										}
										if (1 == rotateDone) {
											tiltAdvance(tiltStage);
										}
									}
								}else{
									if (1 == rotateDone) {
										tiltAdvance(tiltStage);
									}
								}
							}else{
								if (1 == rotateDone) {
									tiltAdvance(tiltStage);
								}
							}
						}else{
							if (1 == rotateDone) {
								tiltAdvance(tiltStage);
							}
						}
					}else{
						if (1 == rotateDone) {
							tiltAdvance(tiltStage);
						}
					}
				}else{
					if ( -3.0f < accelX){
						if ( 3.0f > accelX){
							if ( -7.0f < accelY){
								if ( 1.0f > accelY){
									// If Z is below -6 but accelXAlt is not below -6, neither
									// reset nor advance happens on this sample.
									if ( -6.0f > accelZ){
										if ( -6.0f > accelXAlt){
											if (rotationTrigger != 0) {
												rotationTrigger = 0;
											}
											tiltReset(tiltStage);
										}
									}else{
										if (1 == rotateDone) {
											tiltAdvance(tiltStage);
										}
									}
								}else{
									if (1 == rotateDone) {
										tiltAdvance(tiltStage);
									}
								}
							}else{
								if (1 == rotateDone) {
									tiltAdvance(tiltStage);
								}
							}
						}else{
							if (1 == rotateDone) {
								tiltAdvance(tiltStage);
							}
						}
					}else{
						if (1 == rotateDone) {
							tiltAdvance(tiltStage);
						}
					}
				}
			}else if( 5 == tiltStage){
				if ( -5.0f < accelX){
					if ( 5.0f > accelX){
						if ( -15.0f < accelY){
							if ( 6.0f > accelY){
								if (3.0f > accelZ) {
									if (rotationTrigger != 0) {
										rotationTrigger = 0;
									}
									tiltReset(tiltStage);
								}else{
									tiltAdvance(tiltStage);
								}
							}else{
								tiltAdvance(tiltStage);
							}
						}else{
							tiltAdvance(tiltStage);
						}
					}else{
						tiltAdvance(tiltStage);
					}
				}else{
					tiltAdvance(tiltStage);
				}
			}
			if (1 == tiltEnabled2) {
				if (tiltModeSub == 0) {
					if ( -6.0f < accelX){
						if ( 6.0f > accelX){
							if ( -7.0f > accelY){
								if ( -16.0f < accelY){
									if (volumeWatchTrigger != 0) {
										volumeWatchTrigger = 0;
										volumeWatchTimer.start(1, 200, true);
									}
								}else{
									if (volumeWatchTrigger != 1) {
										volumeWatchTrigger = 1;
										volumeWatchTimer.stop();
									}
								}
							}else{
								if (volumeWatchTrigger != 1) {
									volumeWatchTrigger = 1;
									volumeWatchTimer.stop();
								}
							}
						}else{
							if (volumeWatchTrigger != 1) {
								volumeWatchTrigger = 1;
								volumeWatchTimer.stop();
							}
						}
					}else{
						if (volumeWatchTrigger != 1) {
							volumeWatchTrigger = 1;
							volumeWatchTimer.stop();
						}
					}
				}else {
					// The shake watch uses a narrower X band (±3) than the volume watch (±6). Both
					// use the same Y band.
					if ( -3.0f < accelX){
						if ( 3.0f > accelX){
							if ( -7.0f > accelY){
								if ( -16.0f < accelY){
									if (shakeWatchTrigger != 0) {
										shakeWatchTrigger = 0;
										shakeWatchTimer.start(1, 700, true);
									}
								}else{
									if (shakeWatchTrigger != 1) {
										shakeWatchTrigger = 1;
										shakeWatchTimer.stop();
									}
								}
							}else{
								if (shakeWatchTrigger != 1) {
									shakeWatchTrigger = 1;
									shakeWatchTimer.stop();
								}
							}
						}else{
							if (shakeWatchTrigger != 1) {
								shakeWatchTrigger = 1;
								shakeWatchTimer.stop();
							}
						}
					}else{
						if (shakeWatchTrigger != 1) {
							shakeWatchTrigger = 1;
							shakeWatchTimer.stop();
						}
					}
				}
			}
			break;
		}
	}
	
	private void chkUpSideDown() {
		
	}

	private void ringCheck() {
		// Forces normal ringer mode before any volume adjustment below.
		if (1 == alwaysRing) {
			IntLog.add("alwaysRing = true");
			if (AudioManager.RINGER_MODE_NORMAL != ((AudioManager) getApplicationContext()
					.getSystemService(AUDIO_SERVICE)).getRingerMode()) {
				setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}
		}
		
		if (1 == ringAdjustEnabled) {
			if (ringMaxVol == 0) {
				
			}
			ringAdjustResult = Methods.formatStr(ringAdjustFormat,
					ringAdjustSymbol, String.valueOf(ringMinVol),
					String.valueOf(ringMaxVol),String.valueOf(
					settingsPrefs.getInt("_lastRingerVolume", 0)),
					String.valueOf(((AudioManager) getApplicationContext()
					.getSystemService(AUDIO_SERVICE)).getRingerMode()));
					IntLog.add(ringAdjustResult);
				
				// With ringAdjust on, the ramp starts from ringMinVol in three cases: alwaysRing
				// is set; the ringer is normal; or zen mode is 3. For the last two, ringMinVol
				// must also be below the saved volume or ringMaxVol above 0. Otherwise the saved
				// volume is restored, but only when _needChkRingRestore is 1.
				if (1 == alwaysRing) {
					startRingAdjust(ringMinVol);
				}else if (AudioManager.RINGER_MODE_NORMAL == ((AudioManager) getApplicationContext()
						.getSystemService(AUDIO_SERVICE)).getRingerMode()) {
					// A missing _lastRingerVolume reads as 0, so this test fails for any
					// non-negative ringMinVol.
					if (ringMinVol < settingsPrefs.getInt("_lastRingerVolume", 0)) {
						startRingAdjust(ringMinVol);
					}else if (ringMaxVol > 0) {
						startRingAdjust(ringMinVol);
					}else {
						if (settingsPrefs.getInt("_needChkRingRestore", 0) == 1) {
							saveRingLastAdjustedVolume(settingsPrefs.getInt("_lastRingerVolume", 0));
							chkSetRingVol(settingsPrefs.getInt("_lastRingerVolume", 0));
						}
					}
				}else {
					if (3 == getZenMode()) {
						if (ringMinVol < settingsPrefs.getInt("_lastRingerVolume", 0)) {
							startRingAdjust(ringMinVol);
						}else if (ringMaxVol > 0) {
							startRingAdjust(ringMinVol);
						}else {
							if (settingsPrefs.getInt("_needChkRingRestore", 0) == 1) {
								saveRingLastAdjustedVolume(settingsPrefs.getInt("_lastRingerVolume", 0));
								chkSetRingVol(settingsPrefs.getInt("_lastRingerVolume", 0));
							}
						}
					}
				}
		}else {
			if (1 == alwaysRing) {
				saveRingLastAdjustedVolume(ringSavedVol);
				chkSetRingVol(ringSavedVol);
			}
		}

		// The fast ramp takes precedence over the proximity ramp. With neither one, and both
		// adjust and alwaysRing off, a muted ring stream is restored to the saved volume.
		if (1 == ringRampFastFlag) {
			ringRampTimerFast.start(13, 100, true);
		} else if (1 == proxiRingFlag) {
			proxiRingTimer.start(10, 100, true);
		} else {
			if (ringAdjustEnabled == 0) {
				if (alwaysRing == 0) {
					if (0 == ((AudioManager) getApplicationContext()
							.getSystemService(AUDIO_SERVICE))
							.getStreamVolume(AudioManager.STREAM_RING)) {
						saveRingLastAdjustedVolume(settingsPrefs.getInt("_lastRingerVolume", 0));
						chkSetRingVol(settingsPrefs.getInt("_lastRingerVolume", 0));
					}
				}
			}
		}
	}
	
	/**
	 * Stops every ring-ramp timer and clears alarm mode, ramp and level. incVol calls it once the
	 * ceiling is reached.
	 */
	private void stopAlarm(){
    	setAlarmMode(0);
    	alarmStopTimer.stop();
        alarmTimerA.stop();
        ringIncFastTimer.stop();
        setAlarmRamp(0);
        setAlarmLevel(0);
        ringRampTimerFast.stop();
		proxiRingTimer.stop();
    }
	
	private void incVol() {
		// Each step is the last internal volume plus one. The ramp can stop only once the step
		// reaches _lastRingerVolume. After that the ceiling is ringSavedVol with alwaysRing set,
		// the saved volume itself when ringMaxVol is 0, and otherwise ringMaxVol or the stream
		// maximum, whichever is reached first. Example: internal 5, saved 4, ringMaxVol 6, stream
		// max 7: the step is 6, so stopAlarm runs.
		ringIncVol = settingsPrefs.getInt("_ringLastInternalVolume", 0) + 1;
		if (ringIncVol >= settingsPrefs.getInt("_lastRingerVolume", 0)) {
			if (1 == alwaysRing) {
				if (ringIncVol >= ringSavedVol) {
					stopAlarm();
				}
			}else if (ringMaxVol == 0) {
				stopAlarm();
			}else if (ringIncVol >= ringMaxVol) {
				stopAlarm();
			}else if (ringIncVol >= ((AudioManager) getApplicationContext()
					.getSystemService(AUDIO_SERVICE))
					.getStreamMaxVolume(AudioManager.STREAM_RING)) {
				stopAlarm();
			}
		}
		// The step is written even when stopAlarm just ran, so the last step still takes effect.
		saveRingLastAdjustedVolume(ringIncVol);
		chkSetRingVol(ringIncVol);
	}

	private void doCalcRingIncOnShake() {
		// The rounded running level sets how many volume steps to add. Example: level 1.4 plus
		// accum 0.7 gives 2.1, which rounds to step 2. With lastShakeStep 1 the delta is 1, so a
		// stream volume of 3 becomes 4.
		shakeLevel = shakeAccum + shakeLevel;
		shakeStep = Math.round(shakeLevel);
		if (shakeStep > lastShakeStep) {
			streamVolNow = ((AudioManager) getApplicationContext()
					.getSystemService(AUDIO_SERVICE))
					.getStreamVolume(AudioManager.STREAM_RING);
			shakeDelta = shakeStep - lastShakeStep;
			// The first raise builds on the current stream volume. Later raises build on the
			// volume this method last computed, and only if that result is above the current
			// stream volume.
			if (shakeAdded == 0) {
				shakeNewVol = shakeDelta + streamVolNow;
				if (shakeNewVol <= shakeMaxVol) {
					IntLog.add("Ring Inc on shake");
					saveRingLastAdjustedVolume(shakeNewVol);
					chkSetRingVol(shakeNewVol);
				}else if (shakeMaxVol > streamVolNow) {
					IntLog.add("Ring Inc on shake");
					saveRingLastAdjustedVolume(shakeMaxVol);
					chkSetRingVol(shakeMaxVol);
				}
			} else {
				shakeNewVol = shakeDelta + shakeAdded;
				if (shakeNewVol > streamVolNow) {
					if (shakeNewVol <= shakeMaxVol) {
						IntLog.add("Ring Inc on shake");
						saveRingLastAdjustedVolume(shakeNewVol);
						chkSetRingVol(shakeNewVol);
					}else if (shakeMaxVol > streamVolNow) {
						IntLog.add("Ring Inc on shake");
						saveRingLastAdjustedVolume(shakeMaxVol);
						chkSetRingVol(shakeMaxVol);
					}
				}
			}
			
			shakeAdded = shakeNewVol;
			lastShakeStep = shakeStep;
		}
	}

	public String getZenModeStr() {
		int modeCode = getZenMode();
		String modeStr = "";
		// Negative modes yield an empty string, so that part drops out of the debug line.
		if (modeCode > -1) {
			modeStr = ", Zen Mode=" + String.valueOf(modeCode);
		}
		return modeStr;
	}
	
	public String getDnDModeStr() {
		int modeCode = getDnDMode();
		String modeStr = "";
		if (modeCode > -1) {
			modeStr = ", DnD Mode=" + String.valueOf(modeCode);
		}
		return modeStr;
	}
	
	private void logRingOpt() {
		lastStreamRingVol = streamRingVol;
		lastSettingRingVol = settingRingVol;
		ringDebugResult = Methods .formatStr(ringDebugFormat,
				ringDebugSymbol, String.valueOf(streamRingVol),
				String.valueOf(settingRingVol), String.valueOf(settingsPrefs
				.getInt("_lastRingerVolume", 0)),
				String.valueOf(((AudioManager) getApplicationContext()
				.getSystemService(AUDIO_SERVICE)).getRingerMode()),
				getZenModeStr(), getDnDModeStr());
		IntLog.add(ringDebugResult);
	}
	
	private int getRingVolSeting() {
		// Returns -1 when the setting is absent.
		int vol = android.provider.Settings.System.getInt(common_content_resolver, android.provider.Settings.System.VOLUME_RING, -1);
		return vol;
	}

	private void chkRingForDebug() {
		try {
			settingRingVol = getRingVolSeting();
			streamRingVol = ((AudioManager) getApplicationContext()
					.getSystemService(AUDIO_SERVICE))
					.getStreamVolume(AudioManager.STREAM_RING);
			// Logs only when the stream or setting volume changed since the last log. logRingOpt
			// records the new pair.
			if (streamRingVol != lastStreamRingVol) {
				logRingOpt();
			} else if (settingRingVol != lastSettingRingVol) {
				logRingOpt();
			}
		} catch (Exception e) {
			IntLog.add("!cnt chk ring for debug: " + e.getMessage());
		}
	}
	
	private void setAnswerMethod(int method){
		// While prefWriteLock is nonzero nothing is stored and the committed flag keeps its
		// previous value.
		if (0 == prefWriteLock) {
			settingsEditor.putInt("answerMethod", method);
		    answerMethodCommitted = settingsEditor.commit();
		}
	}
	
	private void setEndCallMethod(int method){
		if (0 == prefWriteLock) {
			settingsEditor.putInt("endCallMethod", method);
		    endCallMethodCommitted = settingsEditor.commit();
		}
	}
	
	/**
	 * Indexes 0 to 7 store an answer method and run chkSP_master. Indexes 8 to 15 mirror them for
	 * ending a call. Other indexes do nothing.
	 */
	void answerDispatch(int index) {
		switch (index) {
		case (0):
    		setAnswerMethod(0);
			chkSP_master();
			break;
		case (1):
    		setAnswerMethod(0);
			setRingBypass(2);
			chkSP_master();
			break;
		case (2):
    		setAnswerMethod(0);
    		setRingBypass(1);
    		chkSP_master();
			break;
		case (3):
    		setAnswerMethod(1);
    		chkSP_master();
			break;
		case (4):
    		setAnswerMethod(2);
    		chkSP_master();
			break;
		case (5):
    		setRingHold(1);
    		setAnswerMethod(2);
    		chkSP_master();
			break;
		case (6):
    		setAnswerMethod(3);
    		chkSP_master();
			break;
		case (7):
    		setRingHold(1);
    		setAnswerMethod(3);
    		chkSP_master();
			break;
			
		case (8):
    		setEndCallMethod(0);
    		endMaster();
			break;
		case (9):
    		setEndCallMethod(0);
			setRingBypass(2);
			endMaster();
			break;
		case (10):
    		setEndCallMethod(0);
    		setRingBypass(1);
    		endMaster();
			break;
		case (11):
    		setEndCallMethod(1);
    		endMaster();
			break;
		case (12):
    		setEndCallMethod(2);
    		endMaster();
			break;
		case (13):
    		setRingHoldEnd(1);
    		setEndCallMethod(2);
    		endMaster();
			break;
		case (14):
    		setEndCallMethod(3);
    		endMaster();
			break;
		case (15):
    		setRingHoldEnd(1);
    		setEndCallMethod(3);
    		endMaster();
			break;
		}
	}
	
	void inCallDispatch(int index){
	    switch (index) {
		case (0):
			inCallFlag = settingsPrefs.getInt("isInCall", 0);
			IntLog.add("read isInCall="+String.valueOf(inCallFlag));
    		// Case 0 acts once a call is active and case 1 once it is not. The poll timer is
    		// stopped before dispatch so the next method is not run twice.
    		if (1 == inCallFlag) {
    			answerPollTimer.stop();
    			answerDispatch(answerMethodIdx);
    		}
			break;
		case (1):
			inCallFlag = settingsPrefs.getInt("isInCall", 0);
			IntLog.add("read isInCall="+String.valueOf(inCallFlag));
    		if (1 != inCallFlag) {
    			answerPollTimer.stop();
    			answerDispatch(answerMethodIdx);
    		}
			break;
	    }
	}
	
	private void simulateHsButton(){
		IntLog.add("Simulate HS button down");
		answerEndCall.send_button_down();
		hsButtonTimer.start(1, 50, true);
	}
	
	private void wait5000(){
		if (waitEnabled != 0) {
			// 25 ticks at 200 each is 5000, matching the method name. Nothing is scheduled when
			// waitEnabled is 0.
			waitTicks = 25;
			answerPollTimer.start(waitTicks, 200, true);
		}
	}
	
	private void masterAnsInput() {
		IntLog.add("---Try Answer by inject key event---");
		myToast.doProgress(6);
		plugAPI();
		plugBroadcastFlag = answerEndCall.isNeedPlugBroadcast().readInt();
		if (1 == plugBroadcastFlag) {
			answerInjectTimer.start(9, 100, true);
		}else {
			focusAnswerEndView.answer();
		}
		answerMethodIdx = 6;
		answerWaitFlag = 0;
		wait5000();
	}

	private void masterAnsHS() {
		IntLog.add("---Try Answer by simulate HS button---");
		myToast.doProgress(4);
		simulateHsButton();
		answerMethodIdx = 0;
		answerWaitFlag = 0;
		wait3000();
	}

	private void masterAnsSuService() {
		IntLog.add("---Try Answer by su service call---");
		myToast.doProgress(3);
		// Reuses the transaction code that masterAnsService fetched. -1 means none is available,
		// and answering falls through to the headset button.
		suServiceCode = serviceTxnResult;
		if (-1 != suServiceCode) {
			execSU("service call phone " + String.valueOf(suServiceCode));
			suWaitCount = 0;
			speakerWaitTimer.start(10, 300, true);
		} else {
			masterAnsHS();
		}
	}

	/**
	 * Answer attempts chain service call, then su service call, then headset button. Each sets
	 * answerMethodIdx to choose what answerDispatch runs next: 4 after the service call, 0 after
	 * the button, 6 after key injection.
	 */
	private void masterAnsService() {
		IntLog.add("---Try Answer by service call---");
		myToast.doProgress(2);
		serviceTxnResult = answerEndCall.getITelephonyAnswerTransaction()
				.readInt();
		if (-1 != (serviceTxnCode = serviceTxnResult)) {
			exec("service call phone " + String.valueOf(serviceTxnCode));
			answerMethodIdx = 4;
			answerWaitFlag = 0;
			wait3000();
		} else {
			masterAnsSuService();
		}
	}
}
