package grem.asmarttool;

import android.app.Service;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service {

	public AnswerEndCall answerEndCall;
	public ViewsSet viewsSet;
	public View brView;
	public boolean clickGuardCommitted;
	private boolean chkSU3started;
	public Counter eventCounter;
	public WindowManager common_window_manager;
	public String accelStateMsg;
	private boolean isRoot;
	public Sensor lightSensor;
	public WindowManager.LayoutParams brViewParams;
	public float lightThreshold;
	public int proxiState;
	public int ringFlag;
	public int accelState;
	public int clickGuardFlag;
	public int savedSpeakerVol;
	public int speakerModeActive;
	public int speakerVolToSet;
	public int clickGuardClicked;
	public float lightLevel;
	public int lightCheckState;
	public int shakeFlag;
	public int brightnessPending;
	public int brightnessToSet;
	public int counterOverflow;
	public int ringVolLocked;
	public int vibraDuration;
	public int hsButtonIndex;
	public int ringVolMuted;
	public int proxiRingVol;
	public int shakeLogEnabled;
	public int keepViewsSet;
	public int suCheckShown;
	public SharedPreferences settingsPrefs;
	public MTimer ringAlarmTimer;
	public MTimer ringIncTimer;
	public MTimer ringIncFastTimer;
	public MTimer proxiRingTimer;
	public MTimer earStateTimer;
	public MTimer proximityTimer;
	public MTimer hsButtonTimer12;
	public MTimer hsButtonTimer22;
	public MTimer aftCallTimer;
	private MyToast myToast;
	private boolean rootHelperStartError;
	private volatile boolean rootHelperStarted;
	public SensorManager sensorManager;
	public SensorEvent lightEvent;
	public SharedPreferences.Editor prefsEditor;

	// Each task below replaces itself after a one-shot run so it can be scheduled again.
	public class CancelTimerTask extends TimerTask {
		@Override
		public void run() {
			// Scheduling an already-scheduled TimerTask throws IllegalStateException, so after the
			// one-shot run the task cancels itself and a fresh instance takes its field for the
			// next schedule() call.
			if (resetTaskPending) {
				resetTaskPending = false;
				cancelTask.cancel();
				cancelTask = new CancelTimerTask();
			}
		}
	}

	public class ChannelResetTimerTask extends TimerTask {
		@Override
		public void run() {
			// The index goes back to 0 before channelTask is queued, so the channel run always
			// starts from the first entry.
			channelIndex = 0;
			// When channelTask is not already repeating, it is queued once with no delay and
			// marked pending so that it replaces itself after that single run.
			if (!channelTaskRepeating) {
				channelTaskPending = true;
				channelScheduler.schedule(channelTask, 0L);
			}
			if (checkTaskPending) {
				checkTaskPending = false;
				checkTask.cancel();
				checkTask = new ChannelResetTimerTask();
			}
		}
	}

	public class ChannelTimerTask extends TimerTask {
		@Override
		public void run() {
			// The work runs first; the self-replacement only happens afterwards, so a pending
			// instance is never swapped out before it has run.
			runChannelIndex(channelIndex);
			if (channelTaskPending) {
				channelTaskPending = false;
				channelTask.cancel();
				channelTask = new ChannelTimerTask();
			}
		}
	}

	public class VibraTimerTask extends TimerTask {
		@Override
		public void run() {
			// Each vibration sequence restarts its index at 0, then fires the first vibration at
			// once.
			vibraIndex = 0;
			vibra(vibraDuration);
			if (!indexTaskRepeating) {
				// Timer needs a period greater than 0, so durations under 1 take the one-shot
				// path. For example, vibraDuration 200 runs indexTask every 200 ms after an
				// initial 200 ms delay.
				if (vibraDuration < 1) {
					indexTaskPending = true;
					indexTimer.schedule(indexTask, vibraDuration);
				} else {
					// This is set before schedule() so later runs skip this branch; a second
					// schedule() of the same repeating task would throw.
					indexTaskRepeating = true;
					indexTimer.schedule(indexTask, vibraDuration, vibraDuration);
				}
			}
			// Note that vibraTask's own replacement is guarded by outgoingTimerPending, not by an
			// indexTask flag.
			if (outgoingTimerPending) {
				outgoingTimerPending = false;
				vibraTask.cancel();
				vibraTask = new VibraTimerTask();
			}
		}
	}

	public class IndexTimerTask extends TimerTask {
		@Override
		public void run() {
			runVibraIndex(vibraIndex);
			if (indexTaskPending) {
				indexTaskPending = false;
				indexTask.cancel();
				indexTask = new IndexTimerTask();
			}
		}
	}

	/**
	 * The log starts with the "vibra(" prefix already in place.
	 */
	public StringBuilder vibraLog = new StringBuilder("vibra(");
	/**
	 * Each *Fmt string has numbered markers %1, %2 and so on. The matching *Sym field holds the
	 * marker character, and both are passed to Methods.formatStr with the values in marker order,
	 * as in accelLogTimerHigh.
	 */
	public String ringDebugFmt = "chkRingForDebug: getStreamVolume()=%1, Settings.System.VOLUME_RING=%2, inIdleSavedVol=%3, getRingerMode()=%4%5%6";
	public String ringDebugSym = "%";
	public String ringVolFmt = "ringMinVol=%1 ringMaxVol=%2 savedVol=%3 ringerMode=%4";
	public String ringVolSym = "%";
	/**
	 * The trigger states start at -1, except brightnessTriggerState, which starts at 1.
	 */
	public int accelTriggerState = -1;
	public String accelStateFmt = "Accel state %1>%2";
	public String accelStateSym = "%";
	public int accelIntervalTriggerState = -1;
	public int accelEventsTriggerState = -1;
	public int detachTriggerState = -1;
	public int detachProxiTriggerState = -1;
	public int screenTimeoutTriggerState = -1;
	public int keyguardReturnTriggerState = -1;
	/**
	 * The listener only keeps the latest event; nothing here reads the value or unregisters the
	 * listener.
	 */
	public SensorEventListener lightListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		@Override
		public void onSensorChanged(SensorEvent event) {
			lightEvent = event;
		}
	};
	public int shakeTriggerState = -1;
	public int inCallTriggerState = -1;
	public int lightTriggerState = -1;
	public int lightCheckTriggerState = -1;
	public int brightnessTriggerState = 1;
	public int speakerModeTriggerState = -1;
	public int shakeAccelTriggerState = -1;
	public int shakeIntervalTriggerState = -1;
	public String hashFmt = "";
	public String hashSym = "#";
	public int hsButtonTriggerState = -1;
	public int callStateTriggerState = -1;
	public int restoreTriggerState = -1;
	public String restoreRingModeFmt = "need to restore ring mode (saved=%1, current=%2)";
	public String restoreRingModeSym = "%";
	public String noRestoreRingModeFmt = "don't need to restore ring mode (saved=%1, current=%2)";
	public String noRestoreRingModeSym = "%";
	public String restoreRingVolFmt = "need to restore ring volume (saved=%1, current=%2)";
	public String restoreRingVolSym = "%";
	public String noRestoreRingVolFmt = "don't need to restore ring volume (saved=%1, current=%2)";
	public String noRestoreRingVolSym = "%";
	public String restoreMusicVolFmt = "restore STREAM_MUSIC volume: %1 -> %2";
	public String restoreMusicVolSym = "%";
	public String restoreAlarmVolFmt = "restore STREAM_ALARM volume: %1 -> %2";
	public String restoreAlarmVolSym = "%";
	public String restoreNotificationVolFmt = "restore STREAM_NOTIFICATION volume: %1 -> %2";
	public String restoreNotificationVolSym = "%";
	public String restoreSystemVolFmt = "restore STREAM_SYSTEM volume: %1 -> %2";
	public String restoreSystemVolSym = "%";
	public String restoreDtmfVolFmt = "restore STREAM_DTMF volume: %1 -> %2";
	public String restoreDtmfVolSym = "%";
	public int restoreVolumeTriggerState = -1;
	public int screenTimeoutFlagTriggerState = -1;
	public int earModeTriggerState = -1;
	public int forceSpeakerTriggerState = -1;
	public int speakerIdleTriggerState = -1;
	public int volumeTransitionTriggerState = -1;
	public int volumeTransitionPostTriggerState = -1;
	public int alarmPlayingTriggerState = -1;
	public int idleTriggerState = -1;
	public int idleSpeakerTriggerState = -1;
	public StringBuilder stateLog = new StringBuilder("");
	public int ringModeTriggerState = -1;
	public int audioModeTriggerState = -1;
	public int vibraPatternTriggerState = -1;
	public int ringingTriggerState = -1;
	public int alarmRingtoneTriggerState = -1;
	public int ringVolTriggerState = -1;
	public int ringStartTriggerState = -1;
	public int ringStopTriggerState = -1;
	public int saveRingVolTriggerState = -1;
	public int ringRestoreTriggerState = -1;
	public int playTriggerState = -1;
	public int indexTriggerState = -1;
	/**
	 * Each java.util.Timer runs its tasks on its own background thread, so the index and flag
	 * fields are written off the main thread.
	 */
	public Timer indexTimer = new Timer();
	public IndexTimerTask indexTask = new IndexTimerTask();
	public Timer vibrateTimer = new Timer();
	public VibraTimerTask vibraTask = new VibraTimerTask();
	public String timerAbortedFmt = "timer [%1] was aborted";
	public String timerAbortedSym = "%";
	public String restartFragmentFmt = "%1\n------BEFORE STOP------\n%2------STOP POINT------\n%3------END RESTART FRAGMENT------\n";
	public String restartFragmentSym = "%";
	public String voiceCallVolFmt = "STREAM_VOICE_CALL changed: %1 > %2";
	public String voiceCallVolSym = "%";
	public String stopAnswerProxiFmt = "stop check answer proxi in horiontal (x=%1 y=%2 z=%3)";
	public String stopAnswerProxiSym = "%";
	public int answerProxiTriggerState = -1;
	public int answerHorizontalTriggerState = -1;
	public Timer channelScheduler = new Timer();
	public ChannelTimerTask channelTask = new ChannelTimerTask();
	public Timer resetScheduler = new Timer();
	public ChannelResetTimerTask checkTask = new ChannelResetTimerTask();
	public Timer cancelScheduler = new Timer();
	public CancelTimerTask cancelTask = new CancelTimerTask();
	private int hi_isScrOn_mode = -1;
	private final Object[] hi_isScrOn_paramObjArr = new Object[0];

	public MTimer.IMTimer clickGuardTimer = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			clickGuardFlag = 1;
		}

		@Override
		public void onStop() {}
	};
	/**
	 * This clears the click count both in memory and in the stored "clickGuard_clicked" value.
	 * commit() writes synchronously, and its success result is kept in clickGuardCommitted.
	 */
	public MTimer.IMTimer clickGuardResetTimer = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			clickGuardClicked = 0;
			prefsEditor.putInt("clickGuard_clicked", 0);
			clickGuardCommitted = prefsEditor.commit();
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer clickGuardClearTimer = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Unlike clickGuardResetTimer, this clears only the in-memory count; the stored value
			// stays as it is.
			clickGuardClicked = 0;
		}

		@Override
		public void onStop() {}
	};
	public Counter.ICounter counterListener = new Counter.ICounter() {
		@Override
		public void onThroughMin() {}

		@Override
		public void onThroughMax() {}

		@Override
		public void onCounter(double value) {
			// The test is strictly greater than 10, so 10.0 does not trip it but 10.5 does. The
			// value passed to onCounter is ignored in favour of getValue().
			if (10.0 < eventCounter.getValue()) {
				counterOverflow = 1;
				eventCounter.reset();
			}
		}
	};
	public MTimer.IMTimer viewsRemoveTimer = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			remViewsSet();
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer swipeResetTimer = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			viewsSet.resetSwipe();
		}

		@Override
		public void onStop() {}
	};
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds this service, so the
	 * runnable runs there.
	 */
	public final Handler hiSystemBrightness_brHandler = new Handler();
	private final Runnable hiSystemBrightness_brRun = new Runnable() {
		@Override
		public void run() {
			common_window_manager.removeView(brView);
			brView = null;
			brViewParams = null;
		}
	};
	public MTimer.IMTimer screenOnCheckTimer = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			if (hi_isScrOn()) {
				screenOnAction(0);
			}
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer screenOffWatchTimerListener = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// The views are removed only once the screen is off and keepViewsSet is 0. onStop
			// removes them without checking the screen.
			if (!hi_isScrOn()) {
				aftCallTimer.stop();
				if (keepViewsSet == 0) remViewsSet();
			}
		}

		@Override
		public void onStop() {
			if (keepViewsSet == 0) remViewsSet();
		}
	};
	public MTimer.IMTimer toastHideTimer = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			stopToast();
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer toastStopTimer = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			stopToast();
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer noopTimer = new MTimer.IMTimer() {
		@Override
		public void onTimer() {}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer ringIncFastListener = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Each tick proceeds only while "_canProcessRingAlarm" is 1 and "_ringMinimized" is 0.
			// A missing key reads as 0, which stops all three ring timers and zeroes both ring
			// states.
			if (1 == settingsPrefs.getInt("_canProcessRingAlarm", 0)) {
				if (settingsPrefs.getInt("_ringMinimized", 0) == 0) {
					ringIncFastTimer.start(1, GlobalVarManager.getVar("ringIncFastInterval").readInt(), true);
					setRingIncState(3);
					incVol();
				} else {
					ringAlarmTimer.stop();
					ringIncTimer.stop();
					ringIncFastTimer.stop();
					setRingIncState(0);
					setRingAlarmState(0);
				}
			} else {
				ringAlarmTimer.stop();
				ringIncTimer.stop();
				ringIncFastTimer.stop();
				setRingIncState(0);
				setRingAlarmState(0);
			}
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer ringIncListener = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// This body is identical to ringIncFastListener; both paths hand further steps to
			// ringIncFastTimer.
			if (1 == settingsPrefs.getInt("_canProcessRingAlarm", 0)) {
				if (settingsPrefs.getInt("_ringMinimized", 0) == 0) {
					ringIncFastTimer.start(1, GlobalVarManager.getVar("ringIncFastInterval").readInt(), true);
					setRingIncState(3);
					incVol();
				} else {
					ringAlarmTimer.stop();
					ringIncTimer.stop();
					ringIncFastTimer.stop();
					setRingIncState(0);
					setRingAlarmState(0);
				}
			} else {
				ringAlarmTimer.stop();
				ringIncTimer.stop();
				ringIncFastTimer.stop();
				setRingIncState(0);
				setRingAlarmState(0);
			}
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer proxiRingListener = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// While proxiState is 2 the timer keeps running. Any other state stops it and acts
			// once.
			if (proxiState != 2) {
				proxiRingTimer.stop();
				if (proxiState == 1) {
					// "audio" is the Context.AUDIO_SERVICE name.
					if (((AudioManager) (getApplicationContext().getSystemService("audio"))).getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
						IntLog.add("Proxi closed, need adjust Ring Vol");
						saveRingLastAdjustedVolume(proxiRingVol);
						chkSetRingVol(proxiRingVol);
					} else if (getZenMode() == 3) {
						IntLog.add("Proxi closed, need adjust Ring Vol");
						saveRingLastAdjustedVolume(proxiRingVol);
						chkSetRingVol(proxiRingVol);
					}
				} else {
					// The last ringer volume is restored only when the volume is neither locked
					// nor muted and the ring stream is at 0. A missing "_lastRingerVolume" reads
					// as 0.
					if (ringVolLocked == 0 && ringVolMuted == 0
							&& ((AudioManager) (getApplicationContext().getSystemService("audio"))).getStreamVolume(AudioManager.STREAM_RING) == 0) {
						saveRingLastAdjustedVolume(settingsPrefs.getInt("_lastRingerVolume", 0));
						chkSetRingVol(settingsPrefs.getInt("_lastRingerVolume", 0));
					}
				}
			}
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer ringFlagTimer = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			ringFlag = 1;
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer accelLogTimerHigh = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// The message is built before accelState changes, so it shows the transition. For
			// example, from state 0 it logs "Accel state 0>5".
			accelStateMsg = Methods.formatStr(accelStateFmt, accelStateSym, String.valueOf(accelState), "5");
			IntLog.add(accelStateMsg);
			accelState = 5;
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer accelLogTimerLow = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			accelStateMsg = Methods.formatStr(accelStateFmt, accelStateSym, String.valueOf(accelState), "0");
			IntLog.add(accelStateMsg);
			accelState = 0;
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer speakerModeListener = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Volume is restored only once the audio mode has left MODE_IN_CALL. onStop restores
			// it unconditionally but leaves earStateTimer alone.
			if (((AudioManager) (getApplicationContext().getSystemService("audio"))).getMode() != AudioManager.MODE_IN_CALL) {
				earStateTimer.stop();
				speakerModeActive = 0;
				speakerVolToSet = savedSpeakerVol;
				setSPVol();
			}
		}

		@Override
		public void onStop() {
			speakerModeActive = 0;
			speakerVolToSet = savedSpeakerVol;
			setSPVol();
		}
	};
	public MTimer.IMTimer suToastTimer = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Any toast on screen is stopped first so the su-check toast replaces it.
			stopToast();
			showToast(getResources().getString(R.string.strSuCheck));
			myToast.createProgress(1);
			myToast.doProgress(-1);
			suCheckShown = 1;
		}

		@Override
		public void onStop() {}
	};
	public final Handler chkSuRetHeandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This runs for every message, including unknown codes, before the switch. Code 2
			// clears isRoot but keeps chkSU3started, while code 3 clears both.
			chkSU3_event();
			switch (msg.what) {
				case 0:
					chkSU3started = false;
					break;
				case 1:
					isRoot = true;
					chkOpenRootShells();
					break;
				case 2:
					isRoot = false;
					break;
				case 3:
					isRoot = false;
					chkSU3started = false;
					break;
				default:
					break;
			}
		}
	};
	public final Handler rootHelperHeandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					rootHelperStarted = false;
					rootHelperShell = null;
					// start again
					if (rootHelperStartError) chkOpenSuForScreenOff();
					else startRootHelper();
					break;
				case 1:
					rootHelperStartError = false;
					rootHelperStarted = true;
					// rootHelperShell points at the new shell before the old one is told to exit,
					// so it never refers to an exiting shell.
					if (newShell != null) { // switch to the new shell
						rootHelperShell = newShell;
						newShell = null;
						oldShell.run("su", "exit", -1L);
						oldShell = null;
					}
					break;
				case 2:
					rootHelperStartError = true;
					break;
				case 3:
					onForceSPSuccess();
					break;
				case 4:
					IntLog.add("Speaker mode not changed");
					break;
				case 5:
					startNewRootHelper();
					// The handler runs on the main thread, and rootHelperStarted is volatile so
					// that reads on other threads see its updates.
					break;
				default:
					break;
			}
		}
	};
	private Sh rootHelperShell = null;
	private Sh oldShell = null;
	private Sh newShell = null;
	public MTimer.IMTimer lightSensorListener = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// The light listener is registered only with the screen on, outside a call and above
			// the light threshold. Registration failures are swallowed, but proximityTimer still
			// stops.
			if (lightLevel > lightThreshold && hi_isScrOn()
					&& ((AudioManager) (getApplicationContext().getSystemService("audio"))).getMode() != AudioManager.MODE_IN_CALL) {
				lightCheckState = 0;
				try {
					// "sensor" is the Context.SENSOR_SERVICE name.
					sensorManager = (SensorManager) getSystemService("sensor");
					lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
					sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
					vibra(100);
				} catch (Exception e) {
				}
				proximityTimer.stop();
			}
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer shakeFlagTimer = new MTimer.IMTimer() {
		@Override
		public void onTimer() { shakeFlag = 0; }

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer brightnessApplyTimer = new MTimer.IMTimer() {
		// The brightness is applied before the pending flag clears.
		@Override
		public void onTimer() { hiSystemBrightness_setBr(brightnessToSet); brightnessPending = 0; }

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer shakeResetTimer = new MTimer.IMTimer() {
		// The reset always happens; only the log line depends on shakeLogEnabled.
		@Override
		public void onTimer() { if (shakeLogEnabled == 1) { IntLog.add("Shake too slow. Reset."); } resetShake(); }

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer vibraTimer = new MTimer.IMTimer() {
		@Override
		public void onTimer() { vibra(vibraDuration); }

		@Override
		public void onStop() {}
	};
	private int lastThreadPriority = -1;
	/**
	 * hsButtonIndex is read when the timer fires, not when it is started.
	 */
	public MTimer.IMTimer hsButtonTimer1 = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			runHsButtonIndex(hsButtonIndex);
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer hsButtonUpTimer1 = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			IntLog.add("Simulate HS button up");
			answerEndCall.send_button_up();
			// Each simulated button-up chains into its own follow-up timer, hsButtonTimer12 here
			// and hsButtonTimer22 below.
			hsButtonTimer12.start(1, 100, true);
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer hsButtonTimer2 = new MTimer.IMTimer() {
		@Override
		public void onTimer() { runHsButtonIndex(hsButtonIndex); }

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer hsButtonUpTimer2 = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			IntLog.add("Simulate HS button up");
			answerEndCall.send_button_up();
			hsButtonTimer22.start(1, 100, true);
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer hsButtonTimer3 = new MTimer.IMTimer() {
		@Override
		public void onTimer() { runHsButtonIndex(hsButtonIndex); }

		@Override
		public void onStop() {}
	};
}
