package grem.asmarttool;
import android.app.Service;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;

public class MainService extends Service 
{
	public BrightnessView brightnessView;
	public ViewsSet viewsSet;
	public WakeLocks wakeLocks;
	public boolean cntAdjustRingVolSaved;
	public boolean clickGuardSaved;
	public boolean ringAdjustedSaved;
	public boolean phoneStateSaved;
	public String ringModeRestoreMsg;
	public String ringModeSkipMsg;
	public String ringVolRestoreMsg;
	public String ringVolSkipMsg;
	public String musicVolMsg;
	public String alarmVolMsg;
	public String notifiVolMsg;
	public String sysVolMsg;
	public String dtmfVolMsg;
	public int phoneState;
	public int pendingRotateAction;
	public int zenModeCurrent;
	public int zenModeSaved;
	public int zenRestoreResult;
	public int dndModeCurrent;
	public int dndModeSaved;
	public int dndRestoreResult;
	public int effectivePhoneState;
	public String answerReason;
	public int phoneStateLocked;
	public int speakerTarget;
	public int speakerState;
	public int speakerRestartFlag;
	public int forceSpeakerState;
	public int forceSpeakerFlag;
	public int speakerWithHeadsetAllowed;
	public int lowerRingOnVibrate;
	public int ringModeValue;
	public int ringMinLevel;
	public int lastRingerVol;
	public int curRingerVol;
	public int guardEnabled;
	public int lastVol;
	public int curVol;
	public int rotateEnabled;
	public int faceState;
	public int faceNotUpFlag;
	public int faceUpFlag;
	public int faceDelay;
	public int initNotFaceUp;
	public int answerMethod;
	public int pocketCounter;
	public int answerBlocked;
	public int hsPlugMode;
	public int faceUpDelay;
	public int firstVibFlag;
	public String vibPatternStr;
	public int vibPatternFlag;
	public int vibDuration;
	public int dndOnVibrate;
	public int restoreAllFlag;
	public int headsetRingVolume;
	public int speakerWithHeadset;
	public int screenOffFlag;
	public int guardAction;
	public int btCheckMode;
	public int useRootForSpeaker;
	public int proxiWLResult;
	public int skipCallActions;
	public SharedPreferences settingsPrefs;
	public MTimer vibTimer;
	public MTimer vibAlarmTimer;
	public MTimer vibAlarmStopTimer;
	public MTimer speakerCheckTimer;
	public MTimer speakerRetryTimer;
	public MTimer speakerErrorTimer;
	public MTimer speakerOffTimer;
	public MTimer faceTimer;
	public MTimer faceUpTimer;
	public MTimer pocketTimer;
	public SharedPreferences.Editor prefsEditor;
	public Vibrator vibrator;
	public long[] vibPattern;
	public long vibPatternDuration;
	/**
	 * The trigger fields start at -1, so the first start or stop always runs. After that they only
	 * let a timer be started when it is stopped, or stopped when it is running.
	 */
	public int speakerTrigger = -1;
	public String ringModeRestoreMask = "need to restore ring mode (saved=%1, current=%2)";
	public String ringModeRestoreSym = "%";
	public String ringModeSkipMask = "don't need to restore ring mode (saved=%1, current=%2)";
	public String ringModeSkipSym = "%";
	public String ringVolRestoreMask = "need to restore ring volume (saved=%1, current=%2)";
	public String ringVolRestoreSym = "%";
	public String ringVolSkipMask = "don't need to restore ring volume (saved=%1, current=%2)";
	public String ringVolSkipSym = "%";
	public String musicVolMask = "restore STREAM_MUSIC volume: %1 -> %2";
	public String musicVolSym = "%";
	public String alarmVolMask = "restore STREAM_ALARM volume: %1 -> %2";
	public String alarmVolSym = "%";
	public String notifiVolMask = "restore STREAM_NOTIFICATION volume: %1 -> %2";
	public String notifiVolSym = "%";
	public String sysVolMask = "restore STREAM_SYSTEM volume: %1 -> %2";
	public String sysVolSym = "%";
	public String dtmfVolMask = "restore STREAM_DTMF volume: %1 -> %2";
	public String dtmfVolSym = "%";
	public int faceUpTrigger = -1;
	public int faceTrigger = -1;
	public int pocketTrigger = -1;

	// Simulates a headset plug/unplug cycle
	void simulateHeadsetPlug(int index)
	{
		switch (index)
		{
			// Only index 2 performs the plug/unplug cycle. Any other index returns without action.
			case 2:
				plugAPI();
				unplugAPI();
				break;
			default:
				break;
		}
	}

	private void onSPSuccess()
	{
		if (speakerState == 1)
		{
			IntLog.add("Speaker On success");
		}
		else
		{
			IntLog.add("Speaker Off success");
		}
		// This is checked before speakerRestartFlag is cleared below, so a success that came from
		// a restart does not refresh the visual.
		if (speakerRestartFlag == 0)
		{
			doSPVisual();
		}
		if (speakerState == 0)
		{
			speakerRestartFlag = 0;
			speakerRetryTimer.stop();
			speakerErrorTimer.stop();
			if (speakerTrigger != 1)
			{
				speakerTrigger = 1;
			}
			// This matches hsPlugMode 2 and 3 only, and simulateHeadsetPlug acts on 2 alone.
			if (1 < hsPlugMode && 4 > hsPlugMode)
			{
				IntLog.add("Simulate HS plug/unplag for possibility Screen Off");
				simulateHeadsetPlug(hsPlugMode);
			}
		}
		else if (speakerRestartFlag == 1)
		{
			speakerRestartFlag = 0;
			speakerRetryTimer.stop();
			speakerErrorTimer.stop();
			if (speakerTrigger != 1)
			{
				speakerTrigger = 1;
			}
			// The error timer is restarted only after a restart succeeds. Both timers are stopped
			// first so that at most one run is pending.
			speakerErrorTimer.start(6, 500, true);
		}
		chkSoundOpt();
	}

	// Retries the speaker switch with different audio modes, then falls back to the root helper
	private void chkSPChanged()
	{
		if (speakerState != getSpeakerStateInCall())
		{
			IntLog.add("Speaker mode not changed, retry");
			setAudioModeForSP(2);
			applySpeakerState(speakerState);
			((AudioManager) getApplicationContext().getSystemService("audio")).setSpeakerphoneOn(speakerState != 0);
			if (speakerState != getSpeakerStateInCall())
			{
				IntLog.add("Speaker mode not changed, retry");
				setAudioModeForSP(-1);
				applySpeakerState(speakerState);
				((AudioManager) getApplicationContext().getSystemService("audio")).setSpeakerphoneOn(speakerState != 0);
				if (speakerState != getSpeakerStateInCall())
				{
					IntLog.add("Speaker mode not changed, retry");
					setAudioModeForSP(0);
					applySpeakerState(speakerState);
					((AudioManager) getApplicationContext().getSystemService("audio")).setSpeakerphoneOn(speakerState != 0);
					if (speakerState != getSpeakerStateInCall())
					{
						IntLog.add("Speaker mode not changed, retry");
						chkSPRootHelper(speakerState);
					}
					else
					{
						onSPSuccess();
					}
				}
				else
				{
					setAudioModeForSP(0);
					onSPSuccess();
				}
			}
			else
			{
				setAudioModeForSP(0);
				onSPSuccess();
			}
		}
		else
		{
			onSPSuccess();
		}
	}

	private void onForceSPSuccess()
	{
		// A value of -1 means no forced command is pending, so this success goes through the
		// normal speaker path. The state is always returned to -1 afterwards.
		if (forceSpeakerState == -1)
		{
			forceSpeakerFlag = 1;
			onSPSuccess();
		}
		else if (forceSpeakerState == 1)
		{
			IntLog.add("Speaker On success");
		}
		else
		{
			IntLog.add("Speaker Off success");
		}
		forceSpeakerState = -1;
	}

	private void onForceSPUnsuccess()
	{
		IntLog.add("Speaker mode not changed");
		forceSpeakerState = -1;
	}

	private void spSelf(int param)
	{
		if (Funcs.setForceSpeakerInCall(param) == 1)
		{
			onForceSPSuccess();
		}
		else
		{
			onForceSPUnsuccess();
		}
	}

	private void onForceSPCommand(int param)
	{
		// This is recorded before the helper runs so that onForceSPSuccess can tell a forced
		// command from a normal one.
		forceSpeakerState = param;
		chkSPRootHelper(param);
	}

	private void setSPState(int param)
	{
		// Set first because chkSPChanged and onSPSuccess compare against speakerState. A missing
		// permission is only logged, and the switch is still attempted.
		speakerState = param;
		if (chkPerm("android.permission.MODIFY_AUDIO_SETTINGS") == 0)
		{
			IntLog.add("MODIFY_AUDIO_SETTINGS permission not granted!");
		}
		applySpeakerState(speakerState);
		if (useRootForSpeaker == 1)
		{
			chkSPRootHelper(speakerState);
		}
		else
		{
			((AudioManager) getApplicationContext().getSystemService("audio")).setSpeakerphoneOn(speakerState != 0);
			chkSPChanged();
		}
	}

	private void spOnOff(int param)
	{
		// A nonzero skipCallActions blocks every speaker change. With Bluetooth in use or a wired
		// headset plugged in, switching needs both speakerWithHeadset and
		// speakerWithHeadsetAllowed to be 1.
		if (skipCallActions == 0)
		{
			if (isBTinUse(btCheckMode) == 0)
			{
				if (!((AudioManager) getApplicationContext().getSystemService("audio")).isWiredHeadsetOn())
				{
					setSPState(param);
				}
				else if (speakerWithHeadset == 1 && speakerWithHeadsetAllowed == 1)
				{
					setSPState(param);
				}
			}
			else if (speakerWithHeadset == 1 && speakerWithHeadsetAllowed == 1)
			{
				setSPState(param);
			}
		}
	}

	private void spOn()
	{
		// The target is recorded even when no switch is made. If the speaker is already on, the
		// pending check and off timers are cancelled instead.
		speakerTarget = 1;
		if (getSpeakerStateInCall() == 0)
		{
			spOnOff(1);
		}
		else
		{
			stopSPTimers();
		}
	}

	private void stopSPTimers()
	{
		speakerCheckTimer.stop();
		speakerOffTimer.stop();
	}

	private void spOff()
	{
		speakerTarget = 0;
		if (1 == getSpeakerStateInCall())
		{
			spOnOff(0);
		}
	}

	// Shows the guard and dims the screen depending on the guard action and call type
	void applyGuardAction(int index)
	{
		// Index 0 always applies the guard, 1 only for callType 0, and 2 only for callType 1.
		// Dimming needs both needScrOff and screenOffFlag to be 1, while the brightness update
		// runs either way.
		switch (index)
		{
			case 0:
				remViewsSet();
				if (settingsPrefs.getInt("needScrOff", 0) == 1 && screenOffFlag == 1)
				{
					viewsSet.doShowGuard();
					viewsSet.doSlowDim();
				}
				brightnessView.doChkUpdMaxBrImmediately();
				break;
			case 1:
				if (settingsPrefs.getInt("callType", 0) == 0)
				{
					remViewsSet();
					if (settingsPrefs.getInt("needScrOff", 0) == 1 && screenOffFlag == 1)
					{
						viewsSet.doShowGuard();
						viewsSet.doSlowDim();
					}
					brightnessView.doChkUpdMaxBrImmediately();
				}
				break;
			case 2:
				if (settingsPrefs.getInt("callType", 0) == 1)
				{
					remViewsSet();
					if (settingsPrefs.getInt("needScrOff", 0) == 1 && screenOffFlag == 1)
					{
						viewsSet.doShowGuard();
						viewsSet.doSlowDim();
					}
					brightnessView.doChkUpdMaxBrImmediately();
				}
				break;
			default:
				break;
		}
	}

	private void guard()
	{
		if (1 == guardEnabled)
		{
			applyGuardAction(guardAction);
		}
	}

	private void stoptProxiWL()
	{
		// The success flag is read before the release, and the release runs whether or not the
		// lock was reported held.
		proxiWLResult = wakeLocks.proxiWLsuccess().readInt();
		if (1 == proxiWLResult)
		{
			IntLog.add("Cancel PROXIMITY_SCREEN_OFF_WAKE_LOCK");
		}
		wakeLocks.stopProxiWakeLock();
	}

	private void saveRingAdjusted(int param)
	{
		prefsEditor.putInt("_ringAdjustedStarted", param);
		ringAdjustedSaved = prefsEditor.commit();
	}

	void applyRingMode(int index)
	{
		// Ring modes 0 to 2 follow AudioManager's silent, vibrate and normal ringer modes. Any
		// other value is ignored.
		switch (index)
		{
			case 0:
				setRingMode(ringModeValue);
				break;
			case 1:
				setRingMode(ringModeValue);
				break;
			case 2:
				setRingMode(ringModeValue);
				break;
			default:
				break;
		}
	}

	private void changeRingMode(int param)
	{
		ringModeValue = param;
		applyRingMode(ringModeValue);
	}

	private void startFirstVibrate()
	{
		if (1 == firstVibFlag)
		{
			IntLog.add("firstVibrate=true");
			saveVibAdjusted(1);
			// A custom pattern switches the ringer to silent so that only this pattern vibrates.
			// Without a pattern, the system vibrate mode is used for vibDuration.
			if (1 == vibPatternFlag)
			{
				if (1 == lowerRingOnVibrate)
				{
					chkSetRingVol(1);
				}
				else if (1 == dndOnVibrate)
				{
					chkSetRingVol(1);
				}
				changeRingMode(0);
				vibPattern = convertStrToLongArray(vibPatternStr);
				// The duration passes through the "vib_dur" global, and the timer reads it back
				// from there.
				GlobalVarManager.addVar("vib_dur", new Memory().setValue(vibPatternDuration));
				markVibStarted(1);
				vibTimer.start(1, GlobalVarManager.getVar("vib_dur").readInt(), true);
				setVibrating(1);
				IntLog.add("Start Vibrate Pattern");
				try
				{
					// A repeat index of -1 plays the pattern once. A failure is swallowed, so the
					// timer and vibrating flag stay set.
					vibrator.vibrate(vibPattern, -1);
				}
				catch (Exception e)
				{
					// a failed vibration is ignored
				}
			}
			else
			{
				if (1 == lowerRingOnVibrate)
				{
					chkSetRingVol(1);
				}
				else if (1 == dndOnVibrate)
				{
					chkSetRingVol(1);
				}
				IntLog.add("Start Vibrate");
				changeRingMode(1);
				GlobalVarManager.addVar("vib_dur", new Memory().setValue(vibDuration));
				markVibStarted(1);
				vibTimer.start(1, GlobalVarManager.getVar("vib_dur").readInt(), true);
				setVibrating(1);
			}
			prefsEditor.putInt("_cntAdjustringVol", 0);
			cntAdjustRingVolSaved = prefsEditor.commit();
		}
		else
		{
			startRingHandling();
		}
	}

	private void canRingAdjust()
	{
		// _vibAdjusted is set by startFirstVibrate, so this adjustment runs once until
		// ringRestoreVolume clears it. With a wired headset and a nonzero headsetRingVolume, the
		// ringer is forced to normal at that volume instead of vibrating.
		if (settingsPrefs.getInt("_vibAdjusted", 0) == 0)
		{
			if (dndOnVibrate == 1)
			{
				trySetDnDMode(1);
			}
			if (((AudioManager) getApplicationContext().getSystemService("audio")).isWiredHeadsetOn())
			{
				if (headsetRingVolume == 0)
				{
					startFirstVibrate();
				}
				else
				{
					if (((AudioManager) getApplicationContext().getSystemService("audio")).getRingerMode() != 2)
					{
						changeRingMode(2);
					}
					chkSetRingVol(headsetRingVolume);
				}
			}
			else
			{
				startFirstVibrate();
			}
		}
	}

	private void restoreRingVolume()
	{
		// Stream 2 is the ring stream. A missing saved value reads as 0, so the restore would set
		// the ring volume to 0.
		lastRingerVol = settingsPrefs.getInt("_lastRingerVolume", 0);
		curRingerVol = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(2);
		if (lastRingerVol != curRingerVol)
		{
			ringVolRestoreMsg = Methods.formatStr(ringVolRestoreMask, ringVolRestoreSym, String.valueOf(lastRingerVol), String.valueOf(curRingerVol));
			IntLog.add(ringVolRestoreMsg);
			setRingVol(lastRingerVol);
		}
		else
		{
			ringVolSkipMsg = Methods.formatStr(ringVolSkipMask, ringVolSkipSym, String.valueOf(lastRingerVol), String.valueOf(curRingerVol));
			IntLog.add(ringVolSkipMsg);
		}
	}

	private void ringRestoreVolume()
	{
		saveRingAdjusted(0);
		stopAlarm();
		if (1 == settingsPrefs.getInt("_vibAdjusted", 0))
		{
			vibrator.cancel();
			saveVibAdjusted(0);
		}
		saveRingMinimized(0);
		if (1 == settingsPrefs.getInt("_needChkRingRestore", 0))
		{
			restoreRingVolume();
		}
	}

	private void chkRestoreAllVol()
	{
		if (1 == restoreAllFlag)
		{
			// Streams 3, 4, 5, 1 and 8 are music, alarm, notification, system and DTMF. Each
			// restore uses flags 0, so no UI or sound is shown. A missing key reads as 0 and sets
			// that stream to 0. These messages log current before saved, while the ring messages
			// log saved before current.
			lastVol = settingsPrefs.getInt("_lastMusicVolume", 0);
			curVol = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(3);
			if (lastVol != curVol)
			{
				musicVolMsg = Methods.formatStr(musicVolMask, musicVolSym, String.valueOf(curVol), String.valueOf(lastVol));
				IntLog.add(musicVolMsg);
				((AudioManager) getApplicationContext().getSystemService("audio")).setStreamVolume(3, lastVol, 0);
			}
			lastVol = settingsPrefs.getInt("_lastAlarmVolume", 0);
			curVol = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(4);
			if (lastVol != curVol)
			{
				alarmVolMsg = Methods.formatStr(alarmVolMask, alarmVolSym, String.valueOf(curVol), String.valueOf(lastVol));
				IntLog.add(alarmVolMsg);
				((AudioManager) getApplicationContext().getSystemService("audio")).setStreamVolume(4, lastVol, 0);
			}
			lastVol = settingsPrefs.getInt("_lastNotifiVolume", 0);
			curVol = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(5);
			if (lastVol != curVol)
			{
				notifiVolMsg = Methods.formatStr(notifiVolMask, notifiVolSym, String.valueOf(curVol), String.valueOf(lastVol));
				IntLog.add(notifiVolMsg);
				((AudioManager) getApplicationContext().getSystemService("audio")).setStreamVolume(5, lastVol, 0);
			}
			lastVol = settingsPrefs.getInt("_lastSysVolume", 0);
			curVol = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(1);
			if (lastVol != curVol)
			{
				sysVolMsg = Methods.formatStr(sysVolMask, sysVolSym, String.valueOf(curVol), String.valueOf(lastVol));
				IntLog.add(sysVolMsg);
				((AudioManager) getApplicationContext().getSystemService("audio")).setStreamVolume(1, lastVol, 0);
			}
			lastVol = settingsPrefs.getInt("_lastDtmfVolume", 0);
			curVol = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(8);
			if (lastVol != curVol)
			{
				dtmfVolMsg = Methods.formatStr(dtmfVolMask, dtmfVolSym, String.valueOf(curVol), String.valueOf(lastVol));
				IntLog.add(dtmfVolMsg);
				((AudioManager) getApplicationContext().getSystemService("audio")).setStreamVolume(8, lastVol, 0);
			}
		}
	}

	// Restores ringer mode, DnD/zen modes and volumes saved before the call
	void restoreAfterCall(int index)
	{
		switch (index)
		{
			case 0:
			{
				remViewsSet();
				// Case 0 is the full restore. Case 1 restores only the ring and other volumes and
				// leaves ringer, DnD and zen modes as they are.
				if (skipCallActions == 0)
				{
					stopToast();
				}
				if (settingsPrefs.getInt("_lastRingerMode", 0)
						!= ((AudioManager) getApplicationContext().getSystemService("audio")).getRingerMode())
				{
					ringModeRestoreMsg = Methods.formatStr(ringModeRestoreMask, ringModeRestoreSym,
							String.valueOf(settingsPrefs.getInt("_lastRingerMode", 0)),
							String.valueOf(((AudioManager) getApplicationContext().getSystemService("audio"))
							.getRingerMode()));
					IntLog.add(ringModeRestoreMsg);
					setRingMode(settingsPrefs.getInt("_lastRingerMode", 0));
				}
				else
				{
					ringModeSkipMsg = Methods.formatStr(ringModeSkipMask, ringModeSkipSym,
							String.valueOf(settingsPrefs.getInt("_lastRingerMode", 0)),
							String.valueOf(((AudioManager) getApplicationContext().getSystemService("audio"))
							.getRingerMode()));
					IntLog.add(ringModeSkipMsg);
				}
				dndModeSaved = settingsPrefs.getInt("_DnDMode", 0);
				// A stored -1 skips the DnD restore. A missing key reads as 0 and is restored like
				// any saved value.
				if (dndModeSaved > -1)
				{
					dndModeCurrent = getDnDMode();
					if (dndModeSaved != dndModeCurrent)
					{
						IntLog.add("try restore DnD mode: ".concat(String.valueOf(dndModeSaved)));
						dndRestoreResult = setDnDMode(dndModeSaved);
						if (1 == dndRestoreResult)
						{
							IntLog.add("DnD mode restored");
						}
						else
						{
							IntLog.add("DnD mode not restored");
						}
					}
				}
				zenModeSaved = settingsPrefs.getInt("_zenMode", 0);
				// A stored -1 skips the zen restore, in the same way as the DnD restore above.
				if (zenModeSaved > -1)
				{
					zenModeCurrent = getZenMode();
					if (zenModeSaved != zenModeCurrent)
					{
						IntLog.add("try restore zen mode: ".concat(String.valueOf(zenModeSaved)));
						zenRestoreResult = setZenMode(zenModeSaved);
						if (1 == zenRestoreResult)
						{
							IntLog.add("zen mode restored");
						}
						else
						{
							IntLog.add("zen mode not restored (maybe non system app?)");
						}
					}
				}
				ringRestoreVolume();
				chkRestoreAllVol();
				prefsEditor.putInt("clickGuard_clicked", 0);
				clickGuardSaved = prefsEditor.commit();
				break;
			}
			case 1:
				ringRestoreVolume();
				chkRestoreAllVol();
				break;
			default:
				break;
		}
	}

	private void savePhoneState(int param)
	{
		phoneState = param;
		// While phoneStateLocked is nonzero, a 0 does not reach effectivePhoneState. Nonzero
		// states always do. The preference still stores the raw value.
		if (phoneState == 0)
		{
			if (phoneStateLocked == 0)
			{
				effectivePhoneState = phoneState;
			}
		}
		else
		{
			effectivePhoneState = phoneState;
		}
		prefsEditor.putInt("PhoneState", param);
		phoneStateSaved = prefsEditor.commit();
	}

	void dispatchAnswerMethod(int index)
	{
		switch (index)
		{
			case 0:
				// Method 0 only records a pending rotate action. Method 1 answers at once.
				pendingRotateAction = 2;
				break;
			case 1:
				answerReason = "Answer By Rotate and Proxi";
				answerBySensors();
				break;
			default:
				break;
		}
	}

	private void canAnsRot()
	{
		// This is set before the checks. None of the face state handlers has a case 5, so later
		// face events do nothing.
		faceState = 5;
		if (1 == rotateEnabled && answerBlocked == 0)
		{
			dispatchAnswerMethod(answerMethod);
		}
	}

	void applyRingMin(int index)
	{
		// Level 1 sets ring volume 1, level 2 sets volume 0, and level 3 mutes. Each level then
		// marks the ring as minimized.
		switch (index)
		{
			case 1:
				chkSetRingVol(1);
				saveRingMinimized(1);
				break;
			case 2:
				chkSetRingVol(0);
				saveRingMinimized(1);
				break;
			case 3:
				muteRing();
				saveRingMinimized(1);
				break;
			default:
				break;
		}
	}

	private void ringerMin()
	{
		// This runs once per ring because of _ringMinimized, and only while phoneState is 0.
		// Vibration timers are kept while the vibration alarm is running.
		if (ringMinLevel > 0 && settingsPrefs.getInt("_ringMinimized", 0) == 0 && phoneState == 0)
		{
			if (settingsPrefs.getInt("_vibAlarmStarted", 0) == 0)
			{
				vibTimer.stop();
				vibAlarmTimer.stop();
				vibAlarmStopTimer.stop();
				setVibrating(0);
			}
			prefsEditor.putInt("_cntAdjustringVol", 1);
			cntAdjustRingVolSaved = prefsEditor.commit();
			if (2 == ((AudioManager) getApplicationContext().getSystemService("audio")).getRingerMode())
			{
				stopAlarm();
				IntLog.add("Set Min Ring Volume");
				applyRingMin(ringMinLevel);
			}
			else if (ringMinLevel < 3)
			{
				if (1 == settingsPrefs.getInt("_vibAdjusted", 0))
				{
					saveRingMinimized(1);
					IntLog.add("Set Min Ring Volume was skipped, but minded");
				}
			}
			else
			{
				saveRingMinimized(1);
				IntLog.add("Set Min Ring Volume");
				if (1 == settingsPrefs.getInt("_vibAdjusted", 0))
				{
					vibrator.cancel();
				}
				muteRing();
			}
		}
	}

	void onRotateRingMin(int index)
	{
		switch (index)
		{
			case 0:
				pendingRotateAction = 1;
				ringerMin();
				break;
			case 2:
				ringerMin();
				break;
			default:
				break;
		}
	}

	private void stopFaceTimer()
	{
		if (faceTrigger != 1)
		{
			faceTrigger = 1;
			faceTimer.stop();
		}
	}

	private void startFaceTimer()
	{
		if (faceTrigger != 0)
		{
			faceTrigger = 0;
			faceTimer.start(1, faceDelay, true);
		}
	}

	void onFaceNotUpState(int index)
	{
		switch (index)
		{
			case 0:
				faceState = 2;
				// Starting not face-up gives a 100 ms flip delay, and starting face-up gives 400
				// ms. State 2 moves to 3 when the phone turns face-up.
				faceDelay = 100;
				IntLog.add("initial state Not face up");
				initNotFaceUp = 1;
				stopFaceTimer();
				break;
			case 1:
				startFaceTimer();
				break;
			case 2:
				stopFaceTimer();
				break;
			case 3:
				stopFaceTimer();
				break;
			case 4:
				if (faceUpTrigger != 0)
				{
					faceUpTrigger = 0;
					faceUpTimer.start(1, faceUpDelay, true);
				}
				break;
			default:
				break;
		}
	}

	void onFaceNotUp(int index)
	{
		switch (index)
		{
			case 0:
				faceNotUpFlag = 1;
				faceUpFlag = 0;
				break;
			case 1:
				onFaceNotUpState(faceState);
				break;
			default:
				break;
		}
	}

	void onFaceUpState(int index)
	{
		switch (index)
		{
			case 0:
				faceState = 1;
				faceDelay = 400;
				IntLog.add("initial state face up");
				stopFaceTimer();
				break;
			case 1:
				stopFaceTimer();
				break;
			case 2:
				faceState = 3;
				startFaceTimer();
				break;
			case 3:
				startFaceTimer();
				break;
			case 4:
				if (faceUpTrigger != 1)
				{
					faceUpTrigger = 1;
					faceUpTimer.stop();
				}
				break;
			default:
				break;
		}
	}

	void onFaceUp(int index)
	{
		switch (index)
		{
			case 0:
				faceUpFlag = 1;
				faceNotUpFlag = 0;
				break;
			case 1:
				onFaceUpState(faceState);
				break;
			default:
				break;
		}
	}

	private void stopPocketTimer()
	{
		if (pocketTrigger != 1)
		{
			pocketTrigger = 1;
			pocketTimer.stop();
			// The counter is reset only when a running timer is actually stopped.
			pocketCounter = 0;
		}
	}
}
