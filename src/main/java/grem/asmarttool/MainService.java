package grem.asmarttool;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Long-running service that owns the app's helper components, receivers, timers and shared state.
 * Everything is constructed in onCreate and exposed as public fields for the helpers to use.
 *
 * Service state is held in public fields and changed from timer callbacks. Many int fields act as
 * flags where 1 means on and 0 means off, and several listeners compare them with literal 1 or 0.
 *
 * Service holding the call, proximity and setup-wizard state. The int fields ending in
 * TriggerState or ListenerState start at -1, so the first transition always passes their "!=
 * value" guards. After that, each guarded block runs only once per change of state.
 */
public class MainService extends Service {

	public AnswerEndCall answerEndCall;
	public ViewsSet viewsSet;
	public View brView;
	public boolean clickGuardCommitted;
	private boolean suCheckStarted;
	public Counter eventCounter;
	public WindowManager common_window_manager;
	public String accelStateMsg;
	private boolean isRoot;
	public Sensor lightSensor;
	public WindowManager.LayoutParams brViewParams;
	public float lightThreshold;
	public int ringFlag;
	public int clickGuardFlag;
	public int savedSpeakerVol;
	public int speakerModeActive;
	public int speakerVolToSet;
	public int clickGuardClicked;
	public float lightLevel;
	public int lightCheckState;
	public int brightnessPending;
	public int brightnessToSet;
	public int counterOverflow;
	public int ringVolLocked;
	public int ringVolMuted;
	public int proxiRingVol;
	public int shakeLogEnabled;
	public int keepViewsSet;
	public int suCheckShown;
	public SharedPreferences settingsPrefs;
	public MTimer ringAlarmTimer;
	public MTimer ringIncTimer;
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
			if (cancelTaskPending) {
				cancelTaskPending = false;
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
			if (channelResetTaskPending) {
				channelResetTaskPending = false;
				channelResetTask.cancel();
				channelResetTask = new ChannelResetTimerTask();
			}
		}
	}

	public class ChannelTimerTask extends TimerTask {
		@Override
		public void run() {
			// The work runs first; the self-replacement only happens afterwards, so a pending
			// instance is never swapped out before it has run.
			resetChannelTask(channelIndex);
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
			pulseStep = 0;
			vibra(vibraDuration);
			if (!pulseTaskRepeating) {
				// Timer needs a period greater than 0, so durations under 1 take the one-shot
				// path. For example, vibraDuration 200 runs pulseTask every 200 ms after an
				// initial 200 ms delay.
				if (vibraDuration < 1) {
					pulseTaskPending = true;
					pulseTimer.schedule(pulseTask, vibraDuration);
				} else {
					// This is set before schedule() so later runs skip this branch; a second
					// schedule() of the same repeating task would throw.
					pulseTaskRepeating = true;
					pulseTimer.schedule(pulseTask, vibraDuration, vibraDuration);
				}
			}
			// vibraTask's own replacement is guarded by vibraTaskPending, apart from the pulseTask
			// flags above.
			if (vibraTaskPending) {
				vibraTaskPending = false;
				vibraTask.cancel();
				vibraTask = new VibraTimerTask();
			}
		}
	}

	public class PulseTimerTask extends TimerTask {
		@Override
		public void run() {
			runPulseStep(pulseStep);
			if (pulseTaskPending) {
				pulseTaskPending = false;
				pulseTask.cancel();
				pulseTask = new PulseTimerTask();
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
	public Timer pulseTimer = new Timer();
	public PulseTimerTask pulseTask = new PulseTimerTask();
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
	public ChannelResetTimerTask channelResetTask = new ChannelResetTimerTask();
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
	public Counter.ICounter eventCounterListener = new Counter.ICounter() {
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
	public MTimer.IMTimer screenOnCheckTimer = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			if (hi_isScrOn()) {
				handleScreenOnAction(0);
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
	public MTimer.IMTimer noopTimerListener = new MTimer.IMTimer() {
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
					setVibrateState(0);
				}
			} else {
				ringAlarmTimer.stop();
				ringIncTimer.stop();
				ringIncFastTimer.stop();
				setRingIncState(0);
				setVibrateState(0);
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
					setVibrateState(0);
				}
			} else {
				ringAlarmTimer.stop();
				ringIncTimer.stop();
				ringIncFastTimer.stop();
				setRingIncState(0);
				setVibrateState(0);
			}
		}

		@Override
		public void onStop() {}
	};
	public MTimer.IMTimer proxiRingListener = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Waits until the idle proximity sensor runs (idleProxiStateB 0), then acts once on its
			// pocket level: 0 is in pocket.
			if (idleProxiStateB == 0) {
				proxiRingTimer.stop();
				if (idleProxiLevel == 0) {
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
				speakerVolume = speakerVolToSet = savedSpeakerVol;
				setSPVol();
			}
		}

		@Override
		public void onStop() {
			speakerModeActive = 0;
			speakerVolume = speakerVolToSet = savedSpeakerVol;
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
			// clears isRoot but keeps suCheckStarted, while code 3 clears both.
			onSuCheckReply();
			switch (msg.what) {
				case 0:
					suCheckStarted = false;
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
					suCheckStarted = false;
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
	public MTimer.IMTimer vibraTimerListener = new MTimer.IMTimer() {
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
			onUnplugChannel(hsButtonIndex);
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
		public void onTimer() { onUnplugChannel(hsButtonIndex); }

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
		public void onTimer() { onUnplugChannel(hsButtonIndex); }

		@Override
		public void onStop() {}
	};

		public boolean apiAnswerInProgressCommitted;
		public boolean apiEndInProgressCommitted;
		public boolean accelerometerCountCommitted;
		public ContentResolver common_content_resolver;
		public double accelerometerStopCount;
		public int rotChannel;
		public int needStop;
		public int faceUpChannel;
		public int proxiVerticalMode;
		public int spEnabled;
		/**
		 * These cached states start at -1, which no branch ever assigns. The first comparison
		 * therefore always differs, and the first transition always runs its action.
		 */
		public int scrOnState = -1;
		public int dimState = -1;
		public int rotState = -1;
		public int scrOffState = -1; 
		public int accelRateState = -1;
		public int accelActive;
		public int accelPhase;
		public String answerReason;
		public int plugBroadcast;
		public int inCallState;
		public int counterState; 
		public int scrOffGuard;
		public int spOnMainEnabled;
		public int ringerEnabled;
		public int faceUpState;
		public int notFaceUp;
		public int upSideFlag;
		public int vertDelayDone;
		public int rotBase;
		public int rotCurrent;
		public int autoRotateValue;
		public int rotBusy;
		public int rotDisp;
		public int rotIgnore;
		public int rotRemoveDisp;
		public int rotSettleChannel;
		public int rotSettleTarget;
		public int rotSettleDisp;
		public int rotSettleFlag;
		public DimView dimView;
		public int delayElapsed;
		public int pendingState;
		public int pendingValue;
		public int pendingApplied;
		public int callEndChannel;
		public int  autoRotateSource;
		public RotBtnView rotBtnView;
		public FocusAnswerEndView focusAnswerEndView;
		public int scrOffStep;
		public int vibraEnabled;
		public int vibraStrength;
		public int accelStep;
		public int gpsEnabled;
		public int shakeLog;
		public Memory memory;
		public Counter counter;
		public int longDownFlag;
		public int btCheckParam;
		public int brChannel;
 
		public MTimer accelCheckTimer;
    	public MTimer simUpTimer;
		public MTimer scrOffCheckTimer;
		public MTimer rotWatchTimer;
		public MTimer rotRemoveTimer;
		public MTimer rotSettleTimer;
		public MTimer pendingTimer;
		public MTimer stopCheckTimer;
		public MTimer brTimer;
		public MTimer accelPollTimer;
		public MTimer accelRestartTimer;
		
    	public MTimer.IMTimer simUpListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			IntLog.add("Simulate HS button up");
    			answerEndCall.send_button_up();
    			// simUpTimer then runs the next step of the button sequence.
    			simUpTimer.start(1,100,true);
    		}
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer plugPollListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			// The timer polls until isNeedPlugBroadcast reads 0. Only then does it stop itself
    			// and simulate the headset button. Any other value just waits for the next tick.
    			plugBroadcast = answerEndCall.isNeedPlugBroadcast().readInt();
    			if(plugBroadcast == 0){
    				endCallPlugTimer.stop();
        			inCallState = settingsPrefs.getInt("isInCall", 0);
        			IntLog.add("read isInCall="+inCallState);
        			// isInCall 0 means the call has already ended, so no button is pressed and
        			// only the end channel is dispatched.
        			if(inCallState == 0){ //call already ended
        				IntLog.add("Call already ended. Abort simulate HS button.");
            			onUnplugChannel(callEndChannel); 
            		} else {
    					// longDownFlag 0 selects a long press. Any other value sends a short
    					// press, and each path arms its own follow-up timer.
    					if(longDownFlag == 0){
    						IntLog.add("Simulate HS long_down");
    						answerEndCall.send_button_long_down();
    						endLongDownTimer.start(1,50,true);
    					} else {
    						IntLog.add("Simulate HS down");
    						answerEndCall.send_button_down();
    						endDownTimer.start(1,50,true);
    					
    					}
            		}
    			}
    		}
    		
    		@Override
        	public void onStop() {
    			// This repeats the check and button sequence of the success path in onTimer. The
    			// two must be kept in step.
    			inCallState = settingsPrefs.getInt("isInCall", 0);
    			IntLog.add("read isInCall="+inCallState);
    			if(inCallState == 0){ //call already ended
    				IntLog.add("Call already ended. Abort simulate HS button.");
        			onUnplugChannel(callEndChannel); 
        		} else {
					if(longDownFlag == 0){
						IntLog.add("Simulate HS long_down");
						answerEndCall.send_button_long_down();
						endLongDownTimer.start(1,50,true);
					} else {
						IntLog.add("Simulate HS down");
						answerEndCall.send_button_down();
						endDownTimer.start(1,50,true);
					
					}
        		}
    		}
    	};
    	
    	public MTimer.IMTimer apiEndListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			// Clears the in-progress marker. The commit result is kept in
    			// apiEndInProgressCommitted rather than checked here.
    			prefsEditor.putInt("APIEndInProgress", 0);
    			apiEndInProgressCommitted = prefsEditor.commit();
    		}
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer endCallListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			plugBroadcast = answerEndCall.isNeedPlugBroadcast().readInt();
    			if(plugBroadcast == 0){
    				// The timer is stopped before endCall, so the call end is requested once per
    				// successful poll.
    				endCallTimer.stop();
    				focusAnswerEndView.endCall();
    			}
    		}
    		
    		@Override
        	public void onStop() {
    			// Requests the end without reading the plug state.
    			focusAnswerEndView.endCall();
    		}
    	};
    	
    	public MTimer.IMTimer answerPollListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			plugBroadcast = answerEndCall.isNeedPlugBroadcast().readInt();
    			if(plugBroadcast == 0){
    				answerPlugTimer.stop();
        			inCallState = settingsPrefs.getInt("isInCall", 0);
        			IntLog.add("read isInCall="+inCallState);
        			// Here isInCall 1 means the call was already answered, which is the reverse of
        			// the end path above.
        			if(1 == inCallState){ //call already answered.
        				IntLog.add("Call already answered. Abort simulate HS button.");
            			onUnplugChannel(callEndChannel); 
            		} else {
    					IntLog.add("Simulate HS button down");
    					answerEndCall.send_button_down();
    					answerButtonTimer.start(1,50,true); 
            		}
    			}
    		}
    		
    		@Override
        	public void onStop() {
    			inCallState = settingsPrefs.getInt("isInCall", 0);
    			IntLog.add("read isInCall="+inCallState);
    			if(1 == inCallState){ //call already answered.
    				IntLog.add("Call already answered. Abort simulate HS button.");
        			onUnplugChannel(callEndChannel); 
        		} else {
					IntLog.add("Simulate HS button down");
					answerEndCall.send_button_down();
					answerButtonTimer.start(1,50,true); 
        		}
    		}
    	};
    	
    		public MTimer.IMTimer apiAnswerListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			prefsEditor.putInt("APIAnswerInProgress", 0);
    			apiAnswerInProgressCommitted = prefsEditor.commit();
    		}
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer answerListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			plugBroadcast = answerEndCall.isNeedPlugBroadcast().readInt();
    			if(plugBroadcast == 0){
    				answerInjectTimer.stop();
    				focusAnswerEndView.answer();
    			}
    		}
    		
    		@Override
        	public void onStop() {
    			// Answers without reading the plug state.
    			focusAnswerEndView.answer();
    		}
    	};
    	
    	public Counter.ICounter counterListener = new Counter.ICounter() {
    		@Override
        	public void onCounter(double value) {
    			// This reads counter.getValue(), not the value argument. A negative count is reset
    			// and treated like zero, so counterState is 1 only for a positive count.
    			if(0.0 > counter.getValue()){
        			counter.reset();
        			counterState = 0;
        		} else if(0.0 == counter.getValue()){
        			counterState = 0;
        		} else {
        			counterState = 1; 				
        		}
    		}
    		
    		@Override
        	public void onThroughMax() {
    		}
    		
    		@Override
        	public void onThroughMin() {
    		}
    	};
    	
    	public MTimer.IMTimer scrOffGuardListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			scrOffGuard = 0;
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer trigScrOnListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			// With spEnabled, a screen that is off sets scrOnState to 1 and calls
    			// chkRestartProxiWL on every tick. doSPVisual runs only on the change to the
    			// screen-on state 0.
    			if(spEnabled == 1){
					if(0 == (hi_isScrOn() ? 1:0)){
						if(scrOnState != 1){
							scrOnState = 1;
						}
						chkRestartProxiWL();
					} else {
						if(scrOnState != 0){
							scrOnState = 0;
							doSPVisual();
						}
					}
				}
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer spOnListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			
    			spOn();
    			
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer spOnDelayListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			
    			spOn();
    			
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer dimListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			// The overlay is shown only when light is above lightThreshold and the screen is
    			// on. dimState 0 means shown and 1 means removed, so show and remove each fire
    			// once per change.
    			if(lightLevel > lightThreshold){
    				if(1 == (hi_isScrOn() ? 1:0)){
    					if(dimState != 0){
    						dimState = 0;
    						dimView.doShow();
    					}
    				} else {
    					if(dimState != 1){
    						dimState = 1;
    						dimView.doRemove();
    					}
    				}
    				
    			} else { 
    				// At or below the threshold the overlay is removed once, but stoptProxiWL is
    				// called on every tick.
    				if(dimState != 1){
						dimState = 1;
						dimView.doRemove();
					}
    				stoptProxiWL();
    			}
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer faceUpListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			//check facing up sensor
    			if(faceState == 3){
    				IntLog.add("face up detected");
    				notFaceUp = 0;
    			} else {
    				if(faceState == 1){
    					IntLog.add("Not face up detected");
    					notFaceUp = 1;
    				}
    			}
    			// canAnsRot runs for every state except 3, including the 4 set on the previous
    			// tick.
    			if(3 == faceState){
    				faceState = 4;
    			} else canAnsRot();
    			// The ringer branch runs only while accelPhase is 0. ringerEnabled 1 dispatches
    			// the face-up channel; otherwise ringerMin is called.
    			if(accelPhase == 0){
        			if(1 == ringerEnabled){
        				dispatchFaceUpChannel(faceUpChannel);
        			} else ringerMin();
        		}
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer canAnsRotListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			canAnsRot();
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer upSideListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			IntLog.add("UpSide Vertical and Delay");
    			upSideFlag = 1;
    			onPoseHeld(accelPhase);
    			if(1 == ringerEnabled){
    				// Answering here also needs ringerEnabled and proxiVerticalMode to be 1.
    				// upSideFlag is set either way.
    				if(1 == proxiVerticalMode){
						answerReason = "Answer By Proxi in Vertical";
						answerBySensors();
					}
    			}
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer scrOffCheckListener = new MTimer.IMTimer() {
    			@Override
    			public void onTimer() {
    				// scrOff is retried on each tick while the screen stays on. The timer is
    				// stopped only once the screen is off.
    				if(1 == (hi_isScrOn() ? 1:0)){ //screen still on
    					//retry.
    					scrOff();	 					
    				} else {
    					scrOffCheckTimer.stop(); //finished.
    					
    				}
    			}
    			
    			@Override
            	public void onStop() {
    			}
    	};
    	
    	public MTimer.IMTimer rotChannelListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    				dispatchRotChannel(rotChannel);
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer pocketListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			onPoseHeld(accelPhase);
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer holdListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			onPoseHeld(accelPhase);
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer vertDelayListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			vertDelayDone = 1;
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};

    	public MTimer.IMTimer rotRemoveListener = new MTimer.IMTimer() {
    			@Override
    			public void onTimer() {
    				rotRemoveDisp = rotBtnView.getDispRot().readInt();
        			// Removal waits until the displayed rotation is back at rotBase. Only then is
        			// rotBusy cleared, so rotWatch resumes.
        			if(rotRemoveDisp == rotBase){
        				rotRemoveTimer.stop();
        				rotBtnView.doRemove();
        				rotBusy = 0;
        			}
    			}
    			
    			@Override
            	public void onStop() {
    				rotBtnView.doTrans();
    			}
    	};
    	
    	public MTimer.IMTimer rotWatchListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			// Rotation changes are acted on only in idle processing mode and while no button
    			// sequence is busy. A rotation equal to rotIgnore is skipped like rotBase.
    			if(1 == settingsPrefs.getInt("canProcess_inIdle", 0)){
					if(rotBusy == 0){
						rotDisp = rotBtnView.getDispRot().readInt();
            			if((rotBase != rotDisp) && (rotDisp != rotIgnore)){
            				if(rotState != 5){
            					rotState = 5;
            				}
            				dispatchRotChangeChannel(rotBase);
            				rotWatchTimer.stop();
            			}
					}
				}
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};

     	public MTimer.IMTimer rotSettleListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			rotSettleDisp = rotBtnView.getDispRot().readInt();
    			// Reaching the target rotation clears rotBusy and restarts rotWatchTimer.
    			if(rotSettleDisp == rotSettleTarget){
    				rotSettleTimer.stop();
    				rotState = rotBusy = 0;
    				
    				if(rotSettleFlag == 1){
    					saveAppRotation();
    				}
    				rotWatchTimer.start(0,1000,true);
				}
    		}
    		
    		@Override
        	public void onStop() {
				// This failure path gives optional vibration, dispatches the settle channel, and
				// swaps the button for the error view. It also arms removal and clears rotBusy.
				if(1 == vibraEnabled){
					vibra(vibraStrength);
				}
    			dispatchRotSettleChannel(rotSettleChannel);
    			
    			rotBtnView.doRemove();
    			rotBtnView.doShowError();
    			rotRemoveTimer.start(40,100,true);
				rotState = rotBusy = 0;
    		}
    	};
    	
    	public MTimer.IMTimer rotShowListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			// The button is shown only while the accelerometer is inactive. rotBusy 2 marks it
    			// as showing, and an active accelerometer just clears rotBusy.
    			if(0 == accelActive) {
    				rotCurrent = rotBtnView.getDispRot().readInt();
					if(rotCurrent != rotBase){
						rotState = rotBusy = 2;
						rotBtnView.doRemove();
						rotBtnView.doShow();
						rotRemoveTimer.start(40,100,true);
					}
    			} else rotBusy = 0;	
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer delayElapsedListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
				delayElapsed = 1;
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer pendingListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			// Applying the pending value is put off while the accelerometer is active, by
    			// re-arming pendingTimer.
    			if(1 == accelActive){
    				pendingTimer.start(1,100,true);
    			} else {
    				pendingState = 0;
    				if(pendingValue != pendingApplied){
    					pendingApplied = pendingValue;
    				}
    			}
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer autoRotateListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			// The system setting is written only when it reads 1, so nothing is written when
    			// auto-rotation is already off. autoRotateValue is then taken from
    			// autoRotateSource before tryRotate.
    			if(Settings.System.getInt(common_content_resolver, 
    					Settings.System.ACCELEROMETER_ROTATION, 0
    					) == 1) Settings.System.putInt(common_content_resolver, 
    							Settings.System.ACCELEROMETER_ROTATION, 0);
    			autoRotateValue = autoRotateSource;
    			tryRotate();
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer scrOffRetryListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			
    			if(1 == (hi_isScrOn() ? 1:0)) doScrOff();
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer stopCheckListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			needStop = isNeedStop();
    			// A nonzero isNeedStop stops stopCheckTimer. Otherwise a Bluetooth or wired headset
    			// leads to onHeadsetInUse, unless GPS handling is enabled and GPSstate is nonzero.
    			if(needStop == 0){
    				if(1 == isBTinUse(btCheckParam)){
    					if(1 == gpsEnabled){
    						if(0 == settingsPrefs.getInt("GPSstate", 0)){
    							onHeadsetInUse();
    						}
    					} else {
    						onHeadsetInUse();
    					}
    					
    				} else {
                        AudioManager audioManager=(AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                        if(1 == (audioManager.isWiredHeadsetOn() ? 1:0)){
                        	if(1 == gpsEnabled){
        						if(0 == settingsPrefs.getInt("GPSstate", 0)){
        							onHeadsetInUse();
        						}
        					} else {
        						onHeadsetInUse();
        					}
                        	
                        } else 	{		
                        	// With no headset, the screen is restored once. scrOffState becomes 1,
                        	// and scrOffStep moves from 1 to 2 so the restore does not repeat.
                        	if(scrOffState != 1){
        						scrOffState = 1;
        						if(1 == scrOffStep){
        							scrOffStep = 2;
        							doScrOn();
        							onScrOnRestored();
        							if(1 == spEnabled &&  1 == spOnMainEnabled){
        								spOnMain();
        							}
        						}
                        	}
                      
                        }
    				} 
    			} else {
    				stopCheckTimer.stop();
    			}
    			
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer scrOffDelayListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			doStopAlarmTimer("scrOffDelayBrTimer"); 
    			IntLog.add("scrOffDelayBrTimer");
    			dispatchBrChannel(brChannel);
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer scrOffWaitListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			// Once the screen is off, brTimer is stopped and the brightness channel is
    			// dispatched.
    			if(0 == (hi_isScrOn() ? 1:0)){
    				brTimer.stop();
    				dispatchBrChannel(brChannel);
    			} 
    		}
    		
    		@Override
        	public void onStop() {
    			// Reports the screen state as 1 for on and 0 for off.
    			dispatchAfterScrOn((hi_isScrOn() ? 1:0));
    		}
    	};
    	
    	public MTimer.IMTimer shakeResetListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			if(shakeLog == 1) IntLog.add("Postshake reset");
    			shakeStartTimer.stop();
    			resetShake();
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer memoryResetListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			memory.setValue(0);
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};

    	public MTimer.IMTimer accelRetryListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			if(0 == accelState) setRate(accelRate);
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};

    	public MTimer.IMTimer accelCheckListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			// accelState 4 skips the check entirely. While data keeps arriving, the check
    			// re-arms itself every tick.
    			if(4 != accelState){
    				needStop = isNeedStop();
    				if(needStop == 0){
    					if(0 == accelActive) {
        					IntLog.add("Accelerometer data stoped.");
        					// The rate is dropped to SENSOR_DELAY_NORMAL only once, with
        					// accelRateState 3 marking that.
        					if(accelRateState != 3){
        						accelRateState = 3;
        						setRate(SensorManager.SENSOR_DELAY_NORMAL);
        					}
        					
        					// The stop count is kept only while accelPhase is below 2 and is
        					// capped at 21. For example, stored 5 becomes 6, and stored 21 gives
        					// 22, which is written back as 21.
        					if(accelPhase < 2){ 
        						accelerometerStopCount = settingsPrefs.getInt("accelerometerDataStopedCount", 0);
        						accelerometerStopCount = accelerometerStopCount + 1;
        						if(accelerometerStopCount > 21.0){
        							prefsEditor.putInt("accelerometerDataStopedCount", 21);
        							accelerometerCountCommitted = prefsEditor.commit();
        						} else {
        							prefsEditor.putInt("accelerometerDataStopedCount", (int)accelerometerStopCount);
        							accelerometerCountCommitted = prefsEditor.commit();
        						}
        					}
        					// accelState 0 is the state that accelRetryListener acts on.
        					accelStep = 3;
        					accelState = 0;
        					accelPollTimer.start(1,300,true);
        				} else accelCheckTimer.start(1,1000,true);
	    			} 
    			}
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer accelRestartListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			setRate(accelRate);
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer accelStartListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			// accelState 3 restarts at once. Any other state is marked 2 and the restart is
    			// left to accelRestartTimer.
    			if(3 == accelState) setRate(accelRate);
    			else {
    				accelState = 2;
    				accelRestartTimer.start(1,100,true); 
    			}
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};

	public WakeLocks wakeLocks = null;

	// Intents for Start activity's
	public Intent unlockIntent;

	public MTimer powerTimer;

	public MTimer alarmRampTimer;

	public int homeMode = 0;
	public int homePending;

	public MTimer.IMTimer goHomeCallback = new MTimer.IMTimer() {
		public void onTimer() {
			homePending = 0;
			if (5 == homeMode) {
				stopAccel();
				if (1 == vibraEnabled) {
					vibra(vibraDuration);
				}
				goHome();
			} else {
				stopAccel();
			}
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer scrOnCallback = new MTimer.IMTimer() {
		public void onTimer() {
			onScrOnDet();
		}

		public void onStop() {
		}
	};

	public int accelMode;

	public MTimer.IMTimer accelCallback = new MTimer.IMTimer() {
		public void onTimer() {
			if (accelEnabled == 1) {
				if (0 == MainService.isAODStarted()) {
					startAccel();
				}
			} else {
				stopAccel();
			}
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer accelResetCallback = new MTimer.IMTimer() {
		public void onTimer() {
			accelActive = accelReset = 0;
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer homeCallback = new MTimer.IMTimer() {
		public void onTimer() {
			goHome();
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer dimRemoveCallback = new MTimer.IMTimer() {
		public void onTimer() {
			dimView.doRemove();
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer scrOffCallback = new MTimer.IMTimer() {
		public void onTimer() {
			onScrOffDet();
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer scrStateCallback = new MTimer.IMTimer() {
		public void onTimer() {
			int curScr;
			if (hi_isScrOn()) {
				curScr = 1;
			} else {
				curScr = 0;
			}
			if (1 == curScr) {
				onScrOnDet();
			} else {
				onScrOffDet();
			}
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer scrOnWaitCallback = new MTimer.IMTimer() {
		public void onTimer() {
			int curScr;
			if (hi_isScrOn()) {
				curScr = 1;
			} else {
				curScr = 0;
			}
			if (1 == curScr) {
				powerTimer.stop();
				onScrOnDet();
			}
		}

		public void onStop() {
		}
	};

	// Inc Volume Timer
	public int rampVolume;
	public int rampMax;

	public MTimer.IMTimer volumeRampCallback = new MTimer.IMTimer() {
		public void onTimer() {
			rampVolume = rampVolume + 1;
			int MaxVol = ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_ALARM);
			if (rampVolume <= MaxVol) {
				if (rampVolume <= rampMax) {
					IntLog.add("set Alarm Volume " + String.valueOf(rampVolume));
					((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).
							setStreamVolume(AudioManager.STREAM_ALARM, rampVolume, 0);
				} else {
					alarmRampTimer.stop();
				}
			} else {
				alarmRampTimer.stop();
			}
		}

		public void onStop() {
		}
	};

	public int spPlugMode;
	public int spTestState;
	public int spTestError;
	public int accelReset;
	public int channelIndex;
	public int speakerTarget;
	public int alarmVolume;

	public MTimer.IMTimer alarmVolumeCallback = new MTimer.IMTimer() {
		public void onTimer() {
			IntLog.add("set Alarm Volume " + String.valueOf(alarmVolume));
			((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).
					setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume, 0);
		}

		public void onStop() {
		}
	};

	// End Call
	public int endCallFlag;

	public MTimer.IMTimer endCallCallback = new MTimer.IMTimer() {
		public void onTimer() {
			masterState = 3;
			WaitHangUp();
			myToast.createProgress(7);
			IntLog.add("---Try End Call by API---");
			myToast.doProgress(1);
			chkEndCallRootHelper_master();
			answerMethodIdx = 11;
			answerWaitFlag = 1;
			wait3000();
		}

		public void onStop() {
		}
	};

	public MTimer masterEndTimer;

	public MTimer.IMTimer masterEndCallback = new MTimer.IMTimer() {
		public void onTimer() {
			if (masterState != 0) {
				masterEndIT();
			}
			vibra(200);
		}

		public void onStop() {
		}
	};

	public MTimer proxiRetryTimer;

	public MTimer.IMTimer proxiRetryCallback = new MTimer.IMTimer() {
		public void onTimer() {
			if (masterState != 0) {
				stopMasterProxi();
				masterEndTimer.start(1, 3000, true);
			}
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer proxiNotDetectedCallback = new MTimer.IMTimer() {
		public void onTimer() {
			stopToast();
			stopToast();
			showToast(getResources().getString(R.string.tstCntProxi));
			IntLog.add("SP test: can`t detect proxi close!");
			vibra(200);
			proxiRetryTimer.start(1, 10000, true);
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer unlockCallback = new MTimer.IMTimer() {
		public void onTimer() {
			if (!hi_isScrOn()) {
				unlockIntent = new Intent(getApplicationContext(), UnlockActivity.class);
				unlockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				unlockIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				getApplicationContext().startActivity(unlockIntent);
			}
		}

		public void onStop() {
		}
	};

	public MTimer speakerOffFailTimer;

	public MTimer.IMTimer speakerOffFailCallback = new MTimer.IMTimer() {
		public void onTimer() {
			if (masterState != 0) {
				stopMasterProxi();
				masterEndTimer.start(1, 3000, true);
			}
		}

		public void onStop() {
		}
	};

	public MTimer screenOffFailTimer;

	public MTimer.IMTimer screenOffFailCallback = new MTimer.IMTimer() {
		public void onTimer() {
			if (masterState != 0) {
				masterEndIT();
			}
			vibra(200);
		}

		public void onStop() {
		}
	};

	public MTimer proxiTestTimer2;

	public MTimer.IMTimer screenNotOffCallback = new MTimer.IMTimer() {
		public void onTimer() {
			setSPState(1);
			stopMasterProxi();
			stopToast();
			stopToast();
			showToast(getResources().getString(R.string.tstSPProblem1));
			spTestError = 1;
			IntLog.add("SP test:Screen will not Off!");
			vibra(200);
			screenOffFailTimer.start(1, 10000, true);
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer screenOnFailCallback = new MTimer.IMTimer() {
		public void onTimer() {
			if (masterState != 0) {
				masterEndIT();
			}
			vibra(200);
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer screenNotOnCallback = new MTimer.IMTimer() {
		public void onTimer() {
			int curScr;
			if (hi_isScrOn()) {
				curScr = 1;
			} else {
				curScr = 0;
			}
			if (0 == curScr) {
				doScrOn();
				stopToast();
				stopToast();
				showToast(getResources().getString(R.string.tstSPProblem2));
				spTestError = 1;
				IntLog.add("SP test: Screen will not On!");
				vibra(200);
				screenOnFailTimer.start(1, 10000, true);
			} else {
				if (masterState != 0) {
					masterEndIT();
				}
				vibra(200);
			}
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer screenOnStepCallback = new MTimer.IMTimer() {
		public void onTimer() {
			stopMasterProxi();
			setSPState(1);
			screenNotOnTimer.start(1, 1000, true);
		}

		public void onStop() {
		}
	};

	// Speakerphone self-test steps; spTestState holds the detected result
	public MTimer plugCheckTimer;
	public MTimer hsPlugTimer;
	public MTimer hsUnplugTimer;

	public MTimer.IMTimer plugCheckCallback = new MTimer.IMTimer() {
		public void onTimer() {
			int curScr;
			if (hi_isScrOn()) {
				curScr = 1;
			} else {
				curScr = 0;
			}
			if (1 == curScr) {
				plugCheckTimer.stop();
				if (1 == spPlugMode) {
					hsPlugTimer.start(1, 2000, false);
				} else {
					spTestState = 7;
				}
				vibra(200);
			}
		}

		public void onStop() {
			IntLog.add("SP test: need simulate HS plug");
			setSPScreenControl(2);
			if (1 == spPlugMode) {
				spTestState = 0;
				hsUnplugTimer.start(1, 2000, true);
			} else {
				spTestState = 6;
			}
			vibra(200);
		}
	};

	public MTimer.IMTimer plugPollCallback = new MTimer.IMTimer() {
		public void onTimer() {
			plugCheckTimer.start(20, 100, true);
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer plugCycleCallback = new MTimer.IMTimer() {
		public void onTimer() {
			setSPState(0);
			plugAPI();
			unplugAPI();
			plugPollTimer.start(1, 1500, true);
		}

		public void onStop() {
		}
	};

	public MTimer plugCycleTimer;

	public MTimer.IMTimer plugWaitCallback = new MTimer.IMTimer() {
		public void onTimer() {
			setSPState(1);
			stoptProxiWL();

			if (1 == spPlugMode) {
				spTestState = 6;
			} else {
				spTestState = 0;
				spTestState = 0;
				plugCycleTimer.start(1, 1500, true);
			}
			stopToast();
			stopToast();
			showToast(getResources().getString(R.string.tstDoProxi2));
			vibra(200);
		}

		public void onStop() {
		}
	};

	public MTimer proxiLockTimer;

	public MTimer.IMTimer proxiLockCallback = new MTimer.IMTimer() {
		public void onTimer() {
			int curScr;
			if (hi_isScrOn()) {
				curScr = 1;
			} else {
				curScr = 0;
			}
			if (0 == curScr) {
				doScrOn();
				stoptProxiWL();
				if (1 == spPlugMode) {
					spTestState = 6;
				} else {
					spTestState = 0;
					plugCycleTimer.start(1, 1500, true);
				}
				stopToast();
				stopToast();
				showToast(getResources().getString(R.string.tstDoProxi2));
				vibra(200);
			} else {
				stopMasterProxi();
				IntLog.add("SP test: need Proximity Wake Lock");
				setSPScreenControl(1);
				if (masterState != 0) {
					masterEndIT();
				}
				vibra(200);
			}
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer proxiCheckCallback = new MTimer.IMTimer() {
		public void onTimer() {
			setSPState(1);
			proxiLockTimer.start(1, 1500, true);
		}

		public void onStop() {
		}
	};

	public MTimer screenNotOnTimer;
	public MTimer plugWaitTimer3;
	public MTimer proxiCheckTimer;

	public MTimer.IMTimer screenOnPollCallback = new MTimer.IMTimer() {
		public void onTimer() {
			int curScr;
			if (hi_isScrOn()) {
				curScr = 1;
			} else {
				curScr = 0;
			}
			if (1 == curScr) {
				screenOnPollTimer.stop();
				if (1 == spPlugMode) {
					plugWaitTimer3.start(1, 2000, false);
				} else {
					spTestState = 4;
				}
				vibra(200);
			}
		}

		public void onStop() {
			if (1 == spPlugMode) {
				spTestState = 0;
				proxiCheckTimer.start(1, 2000, true);
			} else {
				spTestState = 3;
			}
			vibra(200);
		}
	};

	public MTimer.IMTimer screenOffPollCallback = new MTimer.IMTimer() {
		public void onTimer() {
			screenOnPollTimer.start(20, 100, true);
		}

		public void onStop() {
		}
	};

	public MTimer proxiOffPollTimer;

	public MTimer.IMTimer proxiOffCallback = new MTimer.IMTimer() {
		public void onTimer() {
			setSPState(0);
			proxiOffPollTimer.start(1, 1500, true);
		}

		public void onStop() {
		}
	};

	public MTimer proxiWakeTimer;

	public MTimer.IMTimer proxiWakeCallback = new MTimer.IMTimer() {
		public void onTimer() {
			setSPState(1);
			IntLog.add("Set PROXIMITY_SCREEN_OFF_WAKE_LOCK");
			wakeLocks.startProxiWakeLock();
			if (1 == spPlugMode) {
				spTestState = 3;
			} else {
				spTestState = 0;
				spTestState = 0;
				proxiOffTimer.start(1, 1500, true);
			}
			stopToast();
			stopToast();
			showToast(getResources().getString(R.string.tstDoProxi2));
			vibra(200);
		}

		public void onStop() {
		}
	};

	public MTimer wakeRetryTimer;

	public MTimer.IMTimer wakeLockCallback = new MTimer.IMTimer() {
		public void onTimer() {
			int curScr;
			if (hi_isScrOn()) {
				curScr = 1;
			} else {
				curScr = 0;
			}
			if (0 == curScr) {
				doScrOn();
				IntLog.add("Set PROXIMITY_SCREEN_OFF_WAKE_LOCK");
				wakeLocks.startProxiWakeLock();
				if (1 == spPlugMode) {
					spTestState = 3;
				} else {
					spTestState = 0;
					proxiOffTimer.start(1, 1500, true);
				}
				stopToast();
				stopToast();
				showToast(getResources().getString(R.string.tstDoProxi2));
				vibra(200);
			} else {
				stopMasterProxi();
				IntLog.add("SP test: no need to control the screen");
				setSPScreenControl(0);
				if (masterState != 0) {
					masterEndIT();
				}
				vibra(200);
			}
		}

		public void onStop() {
		}
	};

	public MTimer proxiOffTimer;
	public MTimer wakeCheckTimer;

	public MTimer.IMTimer wakeCheckCallback = new MTimer.IMTimer() {
		public void onTimer() {
			setSPState(1);
			wakeRetryTimer.start(1, 1500, true);
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer proxiTestCallback = new MTimer.IMTimer() {
		public void onTimer() {
			int curScr;
			if (hi_isScrOn()) {
				curScr = 1;
			} else {
				curScr = 0;
			}
			if (1 == curScr) {
				proxiTestTimer2.stop();
				if (1 == spPlugMode) {
					proxiWakeTimer.start(1, 2000, false);
				} else {
					spTestState = 2;
				}
				vibra(200);
			}
		}

		public void onStop() {
			if (1 == spPlugMode) {
				spTestState = 0;
				wakeCheckTimer.start(1, 2000, true);
			} else {
				spTestState = 1;
			}
			vibra(200);
		}
	};

	public int speakerState;

	public MTimer.IMTimer speakerOffCallback = new MTimer.IMTimer() {
		public void onTimer() {
			if (1 == getSpeakerStateInCall()) {
				vibra(200);
				stopToast();
				stopToast();
				showToast(getResources().getString(R.string.tstCntSPOff));
				spTestError = 1;
				IntLog.add("SP test: can`t turn SP Off!");
				speakerOffFailTimer.start(1, 10000, true);

			} else {
				afterSpeakerOff(proxAvailable);
			}
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer spOffStepCallback = new MTimer.IMTimer() {
		public void onTimer() {
			setSPState(0);
			speakerOffTimer2.start(1, 1500, true);
		}

		public void onStop() {
		}
	};

	public MTimer screenOnFailTimer;
	public MTimer speakerOffTimer2;

	public MTimer.IMTimer spOnFailRetryCallback = new MTimer.IMTimer() {
		public void onTimer() {
			if (masterState != 0) {
				stopMasterProxi();
				masterEndTimer.start(1, 3000, true);
			}
		}

		public void onStop() {
		}
	};

	public MTimer screenOnPollTimer;
	public MTimer plugPollTimer;
	public MTimer spOnPollTimer;
	public MTimer spOnFailTimer;

	public MTimer.IMTimer spOnPollCallback = new MTimer.IMTimer() {
		public void onTimer() {
			if (1 == getSpeakerStateInCall()) {
				spOnPollTimer.stop();
				afterSpeakerOn(proxAvailable);

			}
		}

		public void onStop() {
			stopToast();
			stopToast();
			showToast(getResources().getString(R.string.tstCntSPOn));
			vibra(200);
			spTestError = 1;
			IntLog.add("SP test: can`t turn SP On!");
			spOnFailTimer.start(1, 5000, true);
		}
	};

	public MTimer.IMTimer spOnStepCallback = new MTimer.IMTimer() {
		public void onTimer() {
			setSPState(1);
			spOnPollTimer.start(3, 1000, true);
		}

		public void onStop() {
		}
	};


	public MTimer.IMTimer dialogCallback = new MTimer.IMTimer() {
		public void onTimer() {
			proxSettingPending = 1;
			dialogIntent2.putExtra("mes", spTestMessage);
			dialogIntent2.putExtra("pos", spTestPositive);
			dialogIntent2.putExtra("neg", spTestNegative);
			dialogIntent2.putExtra("icon", R.drawable.alert_icon);
			dialogIntent2.putExtra("autocancel", 10);
			dialogIntent2.putExtra("cntr_button", DialogInterface.BUTTON_NEGATIVE);
			getApplicationContext().startActivity(dialogIntent2);
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer speakerWaitCallback = new MTimer.IMTimer() {
		public void onTimer() {
			if (speakerState != 1) {
				speakerWaitTimer.stop();
				waitAfterSuAttempt(suResultMode);
			}
		}

		public void onStop() {
			waitAfterSuAttempt(suResultMode);
		}
	};

	public MTimer inCallPollTimer;

	public MTimer.IMTimer inCallPollCallback = new MTimer.IMTimer() {
		public void onTimer() {
			inCallState = settingsPrefs.getInt("isInCall", 0);
			IntLog.add("read isInCall=" + String.valueOf(inCallState));
			if (1 == inCallState) {
				inCallPollTimer.stop();
				chkSP_master();
			}
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer toastHideCallback = new MTimer.IMTimer() {
		public void onTimer() {
			stopToast();
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer endCallPollCallback = new MTimer.IMTimer() {
		public void onTimer() {
			inCallState = settingsPrefs.getInt("isInCall", 0);
			IntLog.add("read isInCall=" + String.valueOf(inCallState));
			if (inCallState == 0) {
				endCallPollTimer.stop();
				endMaster();
			}
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer stopOptCallback = new MTimer.IMTimer() {
		public void onTimer() {
			doStopOpt();
		}

		public void onStop() {
		}
	};

	public MTimer endCallPollTimer;

	public AnswerKeyHookView answerKeyHookView;
	public int btConnected;
	public Intent autoUpdateIntent;
	private BluetoothAdapter mBluetoothAdapter;
	public int killPidFlag;
	public long idleDelayMs;
	public int idleDelayCount;
	public int inCallProxi;
	public float scrDistance;
	public int ringState;
	public int proxiResetNeeded;
	public int flipEnabled;
	public int flipMode;
	public int afterCallFlag;
	public int dimFlag;
	public int plugBroadcastState;
	public int forceSpeakerFlag;
	public int offFaceDownFlag;
	public int ringOffFlag;
	public int vibrateCount;
	public int flipDirection;
	public int horizontalState;
	public int spFlag;
	public int logSize;
	public int aftCallWakeFlag;
	public int idleState;
	public int hsStep;
	public int hsMode;
	public int proxiWlValue;
	public int ringerModeFlag;
	public int accessState;
	public int ringScrFlag;
	public int proxiResetFlag;
	public int autoAnswerAny;
	public int autoAnswerHs;
	public int autoAnswerWired;
	public int afterCallState;
	public int afterCallCount;
	public int aftCallPartResult;
	public int hsAnswered;
	public int vibrateFlag;
	public int micMuted;
	public int scrStopFlag;
	public int ringVolSaved;
	public int scrOffChannel;
	public int scrOffChannel2;
	public int pendingDelay;
	public int logMode;
	public MTimer idleDelayTimer2;
	public MTimer proxiRingTimer2;
	public MTimer accelLogTimerHigh2;
	public MTimer accelLogTimerLow2;
	public MTimer answerToastTimer;
	public MTimer micCheckTimer;
	public MTimer flipTimer2;
	public MTimer idleAfterCallTimer2;
	public MTimer answerPlugTimer2;
	public MTimer answerHsTimer;
	public MTimer endPlugTimer;
	public MTimer endHsTimer;
	public String accelStateMask = "Accel state %1>%2";
	public String percentSymbol = "%";
	/**
	 * -1 means the trigger has not fired yet, which is a third value besides 0 and 1: enterTiltPose
	 * sets 0 (face up), leaveTiltPose 1, and reset() re-arms it for each call. flipTimer acts only at 0.
	 */
	public int flipTriggerState = -1;
	public int screenDownTriggerState = -1;
	public int inCallProxiTriggerState = -1;
	public int afterCallTriggerState = -1;
	
	public MTimer.IMTimer accessibilityTimer = new MTimer.IMTimer() {
		public void onTimer() {
			AccessibilitySvc.checkActiveWindow();
		}

		public void onStop() {
		}
	};
	
	public MTimer.IMTimer accessibilityStartTimer = new MTimer.IMTimer() {
		public void onTimer() {
			chkAccessibilityStarted();
		}

		public void onStop() {
		}
	};
	

	public MTimer.IMTimer killSelfTimer = new MTimer.IMTimer() {
		public void onTimer() {
			killSelf();
		}

		public void onStop() {
		}
	};
	

	private int truePhoneState = TelephonyManager.CALL_STATE_OFFHOOK;
	
	/**
	 * Each run takes 2000 ms off pendingDelay and stops at zero, so the value never goes negative.
	 * For example, 3500 becomes 1500, then 0.
	 */
	public MTimer.IMTimer nonProgEndTimer = new MTimer.IMTimer() {
		public void onTimer() {
			doStopAlarmTimer("nonProgEndDelayTimer");
			
			IntLog.add("nonProgEndDelayTimer");
			if (pendingDelay>2000) {
				pendingDelay = pendingDelay - 2000;
			} else {
				pendingDelay = 0;
			}
			
			preIdleState1();
			
			chkRingForDebug();
			
		}

		public void onStop() {
		}
	};
	
	/**
	 * Answering preference goes headset first, then wired, then any. The branches exclude each
	 * other, so one tick answers at most once. Only the Bluetooth path sets hsAnswered.
	 */
	public MTimer.IMTimer autoAnswerTimer = new MTimer.IMTimer() {
	    @SuppressWarnings("deprecation")
		public void onTimer() {
	    	if (autoAnswerBt==1) {
	    		if (isBTHeadsetConnected()==1) {
	    			hsAnswered = 1;
	    			doAutoAnswer();
	    		} else {
	    			if (autoAnswerHs==1) {
	    				AudioManager am = (AudioManager)MainService.this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	    				if (am.isWiredHeadsetOn()) {
	    					doAutoAnswer();
	    				} else {
	    					if (autoAnswerAlways==1) {
		    					doAutoAnswer();
		    				}
	    				}
	    				
	    			} else {
	    				if (autoAnswerAlways==1) {
	    					doAutoAnswer();
	    				}
	    			}
	    			
	    		}
	    	} else {
	    		if (autoAnswerHs==1) {
	    			AudioManager am = (AudioManager)MainService.this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    				if (am.isWiredHeadsetOn()) {
    					doAutoAnswer();
    				} else {
    					if (autoAnswerAlways==1) {
	    					doAutoAnswer();
	    				}
    				}
    				
    			} else {
    				if (autoAnswerAlways==1) {
    					doAutoAnswer();
    				}
    			}
	    	}
	    	
	    }
		public void onStop() {
		}
	};
	
	
	/**
	 * The headset proxy is closed in every case, whether or not a device was connected.
	 * btConnected is only ever set to 1 here and is never cleared here, and onBTConnected goes
	 * through the static activity, so that field must already be set.
	 */
	private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile ==	BluetoothProfile.HEADSET) {
            	BluetoothHeadset headsetBT = (BluetoothHeadset)proxy;
                List<BluetoothDevice> devices = headsetBT.getConnectedDevices();
	            if (devices !=null && devices.size() != 0) {
	            	btConnected = 1;
	            	activity.onBTConnected();
	            }
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy); 	
            }
        }
        public void onServiceDisconnected(int profile) {
        	
        }
    };
	
	
	/**
	 * Timing after the call: the idle delay fires once after 2500 ms, and idleDelayTimer2 fires
	 * once after 2400 ms.
	 */
	public MTimer.IMTimer afterCallTimer = new MTimer.IMTimer() {
		public void onTimer() {
			afterCallState = 2;
			
			chkStartStopAccessibilityHookKeys(afterCallState,accessState);
			
			afterCallCount = 0;
			afterCallFlag = 0;
			if (afterCallTriggerState != 1) {
				afterCallTriggerState = 1;
			}
	    	if (1==aftCallWakeFlag) {
	    		// Any partial wake lock still held is released before a new one is taken, so
	    		// after-call locks never stack.
	    		aftCallPartResult = wakeLocks.partAftCallWLsuccess().readInt();
	    		if (1 == aftCallPartResult) {
	    			wakeLocks.stopAftCallPartWakeLock();
	    		}
	    		IntLog.add("Set autorelease PARTIAL_WAKE_LOCK for 30 s. After Call ");
	    		wakeLocks.startAftCallPartWakeLock();
	    	}
			
			setInCallFlag(0);
			idleDelayMs = 2500;
			idleDelayCount = 1;
			doStartAlarmTimer("IdleDelayTimer", idleDelayMs, idleDelayCount);
			idleDelayTimer2.start(1,2400,true);
			closeShell();
			answerKeyHookView.doRemove();
			handleRingStep(ringState);
			// Call controls and their poll timers are stopped only when logMode is 1 or 2.
			if (logMode>0 && logMode<3) {
				stopMasterAll();
				answerPollTimer.stop();
				speakerWaitTimer.stop();
				answerToastTimer.stop();
				endCallPollTimer.stop();
				stopToast();
			}
			dimFlag = 0;
			
			
			
			// The flag is cleared before the command, so the speaker is turned off at most once
			// per call. This happens only while Funcs also reports force-speaker as on.
			if (forceSpeakerFlag == 1 && Funcs.getForceSpeakerInCall()==1) {
				forceSpeakerFlag=0;
				onForceSPCommand(0);
			}
		}

		public void onStop() {
		}
	};
	
	public MTimer.IMTimer ringScrOnTimer = new MTimer.IMTimer() {
		public void onTimer() {
			// The screen turns on only when all three hold: the phone is idle (ringState 0), ring
			// screen-on is enabled, and the proximity distance is at or below the threshold.
			if (ringState==0 && 1==ringScrFlag && scrDistance <= proxiThreshold) {
	    		if (!hi_isScrOn()) {
		    		IntLog.add("ringScrOn=true, Do Screen On");
		    		doScrOn();
	    		}
	    	}
		}

		public void onStop() {
		}
	};
	
	public MTimer.IMTimer micMuteTimer = new MTimer.IMTimer() {
		public void onTimer() {
			AudioManager am = (AudioManager)MainService.this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// micMuted follows the system mute state, and a log line is written only when that
			// state changes.
			if (!am.isMicrophoneMute()) {
				if (micMuted!=0) {
					micMuted = 0;
					IntLog.add("Microphone is Unmuted");
				}
			} else {
				if (micMuted!=1) {
					micMuted = 1;
					IntLog.add("Microphone is Muted");
				}
			}
		}

		public void onStop() {
		}
	};
	
	public MTimer.IMTimer channelResetTimer = new MTimer.IMTimer() {
		public void onTimer() {
			resetChannel();
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer scrOffTimer = new MTimer.IMTimer() {
		public void onTimer() {
			dispatchScrOffChannel(scrOffChannel);
		}

		public void onStop() {
		}
	};
	
	public MTimer.IMTimer scrOffDelayTimerListener = new MTimer.IMTimer() {
		public void onTimer() {
			doStopAlarmTimer("scrOffDelayTimer");
			IntLog.add("scrOffDelayTimer");
			dispatchScrOffChannel(scrOffChannel);
			
			
		}

		public void onStop() {
		}
	};
	
	
	public MTimer.IMTimer scrOffChannelTimer = new MTimer.IMTimer() {
		public void onTimer() {
			dispatchScrOffChannel2(scrOffChannel2);
		}

		public void onStop() {
		}
	};
	
	public MTimer.IMTimer crashTimer = new MTimer.IMTimer() {
		public void onTimer() {
			doCrash();
		}

		public void onStop() {
		}
	};
	
	
	public MTimer.IMTimer killSelfNowTimer = new MTimer.IMTimer() {
		public void onTimer() {
			killSelfNow();
		}

		public void onStop() {
		}
	};
	
	
	public MTimer.IMTimer remViewsTimer = new MTimer.IMTimer() {
		public void onTimer() {
			remViewsSet();
		}

		public void onStop() {
		}
	};
	
	public MTimer.IMTimer dimRemoveTimer = new MTimer.IMTimer() {
		public void onTimer() {
			dimView.doRemove();
		}

		public void onStop() {
		}
	};
	
	
	public MTimer.IMTimer killPidTimer = new MTimer.IMTimer() {
		public void onTimer() {
			killPID(commandArg);
			// The log size is restored only when logging is off and logSize is below 500.
			if (logMode==0 && logSize<500) {
				IntLog.setSize(logSize);
			}
			killPidFlag=0;
		}

		public void onStop() {
		}
	};
	
	
	public MTimer.IMTimer autoUpdateTimer = new MTimer.IMTimer() {
		public void onTimer() {
			// An interval of 0 turns auto update off. Otherwise the broadcast goes out only when
			// chkUpdateOn returns 0.
			if (tuningPrefs.getInt("autoUpdateInterval", 0)>0) {
				if (chkUpdateOn()==0) {
					getApplicationContext().sendBroadcast(autoUpdateIntent,null);
				}
			}
		}

		public void onStop() {
		}
	};
	

	public MTimer.IMTimer soundOptTimer = new MTimer.IMTimer() {
		public void onTimer() {
			chkSoundOpt();
		}

		public void onStop() {
		}
	};
	
	
	public MTimer.IMTimer flipTimer = new MTimer.IMTimer() {
		public void onTimer() {
			if (flipMode == 1) {
				if (1 == flipEnabled && flipTriggerState == 0) {
					checkFlip();
					
					
				}
			} else {
				flipTimer2.stop();
			}
		}

		public void onStop() {
		}
	};
	
	public MTimer.IMTimer idleAfterCallTimer = new MTimer.IMTimer() {
		public void onTimer() {
			if (idleState==0) {
				idleAfterCallTimer2.stop();
				
    			if (1==mainPrefs.getInt("idleAndDelayAfterCall", 0)) {
	    			if (1==offFaceDownFlag) {
						offFaceDown_UpSideDown();
					}
				} else {
					if (1 == endCallFlag) {
						endCallDelayed();
					}
				}
			}
		}

		public void onStop() {
			// onStop does the same work as onTimer but skips the idleState check, so stopping this
			// timer early still runs the face-down off or the delayed end call.
			if (1==mainPrefs.getInt("idleAndDelayAfterCall", 0)) {
    			if (1==offFaceDownFlag) {
					offFaceDown_UpSideDown();
				}
			} else {
				if (1 == endCallFlag) {
					endCallDelayed();
				}
			}
			
		}
	};
	
	

	public MTimer.IMTimer faceDownListener = new MTimer.IMTimer() {
		
		public void onTimer() {
			
			// The message logs the old accelState going to 4, and then the state is forced to 4.
			// The two log timers fire once, after 300 ms and after 2000 ms.
			accelStateMsg = Methods.formatStr(accelStateMask, percentSymbol, String.valueOf(accelState),"4");
			
			IntLog.add(accelStateMsg);
			accelState=4;
			accelLogTimerHigh2.start(1, 300, true);
			accelLogTimerLow2.start(1, 2000, true);
			// The phase's action runs once per screen-down; checkFlip re-arms the latch when the
			// pose is left.
			if (screenDownTriggerState!=0) {
				screenDownTriggerState = 0;
				IntLog.add("Turning Screen Down detected");
				
				onPoseHeld(accelPhase);
			}
		}

		public void onStop() {
		}
	};
	
	
	public MTimer.IMTimer accelStateTimer = new MTimer.IMTimer() {
		public void onTimer() {
			dispatchAccelStateChannel(accelState);
		}

		public void onStop() {
		}
	};
	
	public MTimer.IMTimer spOffTimer = new MTimer.IMTimer() {
		
		public void onTimer() {
			
			if (1==flipMode) {
				spOffMain();
				
				
			}
		}

		public void onStop() {
		}
	};
	
	public MTimer.IMTimer spOnTimerListener = new MTimer.IMTimer() {
		public void onTimer() {
			
			if (1==flipMode) {
				if (3 == flipDirection) {
					IntLog.add("Turning Screen Up detected");
				}
				spOnMain();
				
			}
		}

		public void onStop() {
		}
	};

	
	public MTimer.IMTimer flagTimer = new MTimer.IMTimer() {
		public void onTimer() {
			spFlag = 1;
			
		}
		public void onStop() {
		}
	};
	
	
	public MTimer.IMTimer orientationTimer = new MTimer.IMTimer() {
		public void onTimer() {
			if (horizontalState>0) {
				orientationTimer2.stop();
				// A value of 1 means horizontal: set the ring volume to ringVolSaved, but only in
				// normal ringer mode or when getZenMode returns 3. Any other positive value
				// restores the last ringer volume, and only if the ring stream is at 0.
				if (horizontalState == 1) {
		    		if (AudioManager.RINGER_MODE_NORMAL==((AudioManager)MainService.this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getRingerMode()) {
		    			IntLog.add("Position is horizontal, need adjust Ring Vol");
		    			saveRingLastAdjustedVolume(ringVolSaved);
		    			chkSetRingVol(ringVolSaved);
		    		} else if (3==getZenMode()) {
		    			IntLog.add("Position is horizontal, need adjust Ring Vol");
		    			saveRingLastAdjustedVolume(ringVolSaved);
		    			chkSetRingVol(ringVolSaved);
		    		}
		    	} else {
		    		
		    		if (1 == vibrateFlag) {
		    			proxiRingTimer2.start(10, 100, true);
		    		} else {
		    			if (ringOffFlag == 0) {
		    				if (ringerModeFlag == 0) {
		    					AudioManager am = (AudioManager)MainService.this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		    					// ring stream was muted: restore the last saved ringer volume
		    					if (am.getStreamVolume(AudioManager.STREAM_RING) == 0) {
		    						saveRingLastAdjustedVolume(mainPrefs.getInt("_lastRingerVolume", 0));
		    			    		chkSetRingVol(mainPrefs.getInt("_lastRingerVolume", 0));
		    					}
		    				}
		    			}
		    		}
		    		
		    	}
			}
		}
		// onStop restores the volume whatever horizontalState is, so stopping the timer never
		// leaves the ring muted.
		public void onStop() {
			if (1 == vibrateFlag) {
    			proxiRingTimer2.start(10, 100, true);
    		} else {
    			if (ringOffFlag == 0) {
    				if (ringerModeFlag == 0) {
    					AudioManager am = (AudioManager)MainService.this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    					if (am.getStreamVolume(AudioManager.STREAM_RING) == 0) {
    			    		saveRingLastAdjustedVolume(mainPrefs.getInt("_lastRingerVolume", 0));
    			    		chkSetRingVol(mainPrefs.getInt("_lastRingerVolume", 0)	);

    					}
    				}
    			}
    		}
		}
	};
	
	public MTimer.IMTimer vibrateEndTimer = new MTimer.IMTimer() {
		public void onTimer() {
			// Runs only while ringState is 0. With no ring adjust count, the saved ringer mode is
			// restored and the adjust is finished. Otherwise the next step happens only for a
			// minimized ring with fewer than 3 vibrations.
			if (ringState == 0) {
				setVibrateState(0);
				IntLog.add("Vibrate Ended");
				int cntAdjustRingVol = mainPrefs.getInt("_cntAdjustringVol",0);

				if (cntAdjustRingVol==0) {
					if (ringerModeFlag==0) {
						int lastRingerMode = mainPrefs.getInt("_lastRingerMode",0);
						setRingerMode(lastRingerMode);
					}
					finishRingAdjust();
				} else {
					int ringMinimized = mainPrefs.getInt("_ringMinimized",0);
					if (1==ringMinimized && vibrateCount<3) {
						int lastRingerMode= mainPrefs.getInt("_lastRingerMode",0);
						if (2==lastRingerMode) {
							setRingerMode(lastRingerMode);
							reapplyRingMin(vibrateCount);
						} else if (ringerModeFlag==1) {
							if (vibrateCount == 1) {
								setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							} else {
								lastRingerMode= mainPrefs.getInt("_lastRingerMode",0);
								if (lastRingerMode==1) {
									setRingerMode(lastRingerMode);
								}
							}
							reapplyRingMin(vibrateCount);
						}
						
					}
					
				}
				
			}
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer idleDelayTimer = new MTimer.IMTimer() {
		public void onTimer() {
				doStopAlarmTimer("IdleDelayTimer");
				IntLog.add("IdleDelayTimer");
				
				chkRingForDebug();
	    		
	    		chkRingRestoreVol();
	    		
	    		if (2==ringState) {
					chkRestoreAllVol();
				}
				if (proxiResetFlag==1) {
					if (proxiResetNeeded==1) {
						IntLog.add("Try reset proxi wake lock");
						tryResetProxiWL(proxiWlValue);
					} else {
						IntLog.add("Don't need to reset proxi wake lock");
					}
				}
				// Cleared on every run, whether or not a reset was tried, so each call must set it
				// again.
				proxiResetNeeded=0;
				// The second test adds nothing, so this runs once per call, while the state is
				// still 0. Setting it to 1 keeps later idle timers from cancelling the proximity
				// listener again.
				if (connectionProxiState == 0 && connectionProxiState != 1) {
					connectionProxiState = 1;
					if (1 == inCallProxiEnabled) {
						IntLog.add("In Call Proximity sensor Stopped");
						cancelProximityListener();
						// 100 is the reset threshold, so the ring screen-on check compares the
						// distance against 100 once in-call proximity has stopped.
						proxiThreshold = 100;
					}
				}
				
				// The accelerometer stops when the last screen state was 0. When the screen was
				// on, it stops only if scrStopFlag is 0.
				if (getLastScrState()==0) {
					stopAccel();
				} else {
					if (scrStopFlag==0) {
						stopAccel();
					}
				}
				micCheckTimer.stop();
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer hsButtonUpTimer = new MTimer.IMTimer() {
		public void onTimer() {
			IntLog.add("Simulate HS button up");
			answerEndCall.send_button_up();
		}

		public void onStop() {
		}
	};
	
	public MTimer.IMTimer unplugTimer = new MTimer.IMTimer() {
		public void onTimer() {
			unplugAPI();
		}

		public void onStop() {
		}
	};
	
	public MTimer.IMTimer plugWaitTimer = new MTimer.IMTimer() {
		public void onTimer() {
			// Polls until the plug broadcast state reads 0. It then stops answerPlugTimer2 so the
			// plug steps run only once.
			plugBroadcastState = answerEndCall.isNeedPlugBroadcast().readInt();
	    	if (plugBroadcastState==0) {
	    		answerPlugTimer2.stop();
	    		plugForAnswer();
	    		answerHsTimer.start(1, 100, true);
	    		hsStep = 2;
	    		hsMode = 0;
	    		wait3000();
	    	}
		}

		// Runs plugForAnswer even if the plug broadcast state never reached 0, so the answer
		// sequence still goes on when the poll is stopped.
		public void onStop() {
			plugForAnswer();
			answerHsTimer.start(1, 100, true);
			hsStep = 2;
			hsMode = 0;
			wait3000();
		}
	};

	public MTimer.IMTimer hsButtonUpTimer22 = new MTimer.IMTimer() {
		public void onTimer() {
			IntLog.add("Simulate HS button up");
			answerEndCall.send_button_up();
		}

		public void onStop() {
		}
	};
	
	public MTimer.IMTimer unplugTimer2 = new MTimer.IMTimer() {
		public void onTimer() {
			unplugAPI();
		}

		public void onStop() {
		}
	};
	
	public MTimer.IMTimer plugWaitTimer2 = new MTimer.IMTimer() {
		public void onTimer() {
			plugBroadcastState = answerEndCall.isNeedPlugBroadcast().readInt();
	    	if (plugBroadcastState==0) {
	    		endPlugTimer.stop();
	    		simulateHsButtonForEnd();
	    		endHsTimer.start(1, 100, true);
	    		hsStep = 10;
	    		hsMode = 1;
	    		wait3000();
	    	}
		}

		// Same as the answer path, but for ending the call: hsStep 10 and hsMode 1 instead of 2
		// and 0.
		public void onStop() {
			simulateHsButtonForEnd();
			endHsTimer.start(1, 100, true);
			hsStep = 10;
			hsMode = 1;
			wait3000();
		}
	};

    public BrightnessView brightnessView;
    public SPKeepScrOnView spKeepScrOnView;
    public View brightnessOverlay;
    public boolean accessibilityHookSaved;
    public boolean callTypeSaved;
    public boolean endCallSaved;
    public boolean needScrOffSaved;
    public boolean notRestoredBrightnessSaved;
    public boolean canProcessIdleSaved;
    public PowerManager common_power_manager;
    private Method hi_isScrOn_getState;
    public Intent accessibilityHookIntent;
    public Intent accessibilityHookBroadcast;
    public WindowManager.LayoutParams brightnessLayoutParams;
    public int screenOnFlag;
    public float rotValue;
    public int volumeStream;
    public int hookKeysFlag;
    public int rotMode;
    public int idleFlag;
    public int proxiLock;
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
    public int idleStateFlag;
    public int callActiveFlag;
    public int initFlag;
    public int ringIncOnShake;
    public int touchFlag2;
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
    public int needAnswer;
    public int autoAnswer;
    public int offHookDeferred;
    public int offHookPending;
    public String incomingNumber;
    public int rotAction;
    public int needIdleAccel;
    public int endCallFlag2;
    public int answerMode;
    public int touchFlag;
    public float rotThreshold;
    public int toastShown;
    public SharedPreferences settingsPrefs22;
    public MTimer volumeRepeatTimer;
    public MTimer hookToastTimer;
    public MTimer spKeepScrOnTimer;
    public MTimer speakerVolTimer;
    public MTimer clickGuardClearTimer2;
    public MTimer clickGuardResetTimer2;
    public MTimer screenOnTimer;
    public MTimer rotationRetryTimer;
    public MTimer screenOffTimer;
    public MTimer shutdownTimer;
    public MTimer idleStopTimer;
    public MTimer swipeResetTimer2;
    public MTimer screenOnWaitTimer;
    public MTimer ringShakeTimer;
    public MTimer toastShortTimer;
    public MTimer toastLongTimer;
    private int overrideVolDefStream;
    public SharedPreferences.Editor settingsEditor;
    public int idleTrigger = -1;
    public int ringShakeTrigger = -1;
    public int ringShakeFlagTrigger = -1;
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
                MainService.this.chkMasterMethod(MainService.this.answerWaitFlag);
            }
        }

        @Override
        public void onStop() {
            MainService.this.myToast.doBringToFront();
            MainService.this.tryMasterMethod(MainService.this.answerMethodIdx);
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
            MainService.this.answerMethodIdx = 3;
            MainService.this.answerWaitFlag = 0;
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
                MainService.this.screenOnReadyAction(MainService.this.scrOnMode);
            }
        }

        @Override
        public void onStop() {
            // The answer and end-call flags are cleared before the stop action, so that action
            // sees them as 0.
            MainService.this.endCallFlag2 = 0;
            MainService.this.endCallFlag = 0;
            MainService.this.answerFlag = 0;
            MainService.this.dispatchScrOffNow(MainService.this.scrOnMode);
        }
    };
    /**
     * spViewState latches the last shown state, so the speaker view is shown or removed only on a
     * change. showSPView sets it to 2, so the first tick always acts.
     */
    public MTimer.IMTimer earStateCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            if (MainService.this.getSpeakerStateInCall() == 1) {
                if (MainService.this.spViewState != 0) {
                    MainService.this.spViewState = 0;
                    MainService.this.viewsSet.doShowSPOn();
                }
            } else if (MainService.this.spViewState != 1) {
                MainService.this.spViewState = 1;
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
            // enabled, the ringer mode is normal and "_ringMinimized" is 0.
            if (MainService.this.ringIncDisabled == 0 && 1 == MainService.this.ringIncOnShake && AudioManager.RINGER_MODE_NORMAL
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
    public MTimer.IMTimer proxiStartDelayCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            if (MainService.this.initialized == 0) {
                MainService.this.initProxiState();
            }
        }

        @Override
        public void onStop() {}
    };
    /**
     * Acts only once initialized is 1. The threshold action comes first, then the lock is updated,
     * then the mode action runs with the new lock.
     */
    public MTimer.IMTimer proxiDebounceCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            if (1 == MainService.this.initialized) {
                if (MainService.this.proxiValue > MainService.this.proxiNearThreshold) {
                    MainService.this.logProxiOpenEvent(MainService.this.proxiState);
                } else {
                    MainService.this.logProxiCloseEvent(MainService.this.proxiState);
                }
                MainService.this.updateProxiLock();
                MainService.this.onProxiStep(MainService.this.proxiPhase);
            } else {
                MainService.this.initProxiState();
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
    public MTimer.IMTimer hookKeysOffCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            MainService.this.settingsPrefs22 = MainService.this.getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
            if (MainService.this.settingsPrefs22.getInt("dontAccessibilityHookKeys", 0) != 1) {
                MainService.this.settingsEditor.putInt("dontAccessibilityHookKeys", 1);
                MainService.this.accessibilityHookSaved = MainService.this.settingsEditor.commit();
                MainService.this.getApplicationContext().startService(MainService.this.accessibilityIntent);
                MainService.this.getApplicationContext().sendBroadcast(MainService.this.accessibilityOffIntent, null);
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
    public MTimer.IMTimer btOffCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            MainService.this.setBToff();
        }

        @Override
        public void onStop() {}
    };

    public void onUp_769(Memory memory) {
        onRingGuardMove();
    }

    public void onDown_769(Memory memory) {
        onRingGuardMove();
    }

    public void onFocusAnswerEndViewRemove_2713(Memory memory) {
        unplugAPI();
    }

    /**
     * The previous touch position is saved before tryRotate runs.
     */
    public void onTouchDown_3689(Memory memory) {
        touchPosPrev = touchPosCur;
        tryRotate();
    }

    public void onTransEnd_3689(Memory memory) {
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
     * The receiver passes one value, 1 when an alarm starts ringing and 0 when it ends; it serves
     * as both the alarm type and the alarm volume check.
     */
    public void onAlarm_4746(Memory memory) {
        alarmType = memory.readInt();
        alarmTypeAction(alarmType);
        chkAdjustAlarmVolume(alarmType);
    }

    public void onShutdown_5489(Memory memory) {
        IntLog.add("[SysShutdownReceiver]: ACTION_SHUTDOWN");
        shutdownTimer.start(1, 0, true);
    }

    public void onKey_5498(Memory memory) {
        answerReason = "Answer By Volume Key";
        answerBySensors();
    }

    public void onExit(Memory memory) {
        // Puts back the brightness saved in savedBrightness and clears lighterShown.
        hiSystemBrightness_setBr(savedBrightness);
        lighterShown = 0;
    }

    public void onFocusTimeout_6090(Memory memory) {
        onTestFocusResult(0);
    }

    public void onFocus_6090(Memory memory) {
        onTestFocusResult(1);
    }

    public void onIdle_1593(Memory memory) {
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
        savedSpeakerVol = callVolume = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        if (getSpeakerStateInCall() == 1) {
            // The speaker volume limit is the stream's max divided by 1.2, cut to an int: max 5
            // gives 4, max 7 gives 5.
            speakerVolLimit = (int) (((AudioManager) getApplicationContext().getSystemService("audio")).getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                    / 1.2);
            // The volume is lowered to the limit only when it is above it and the audio mode is in call.
            if (((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_VOICE_CALL) > speakerVolLimit
                    && ((AudioManager) getApplicationContext().getSystemService("audio")).getMode() == AudioManager.MODE_IN_CALL) {
                speakerVolAdjust = 1;
                speakerVolume = speakerVolTarget = speakerVolLimit;
                setSPVol();
                speakerVolTimer.start(90, 100, true);
            }
        }
        // idleFlag is 1 only when the proximity sensor is not covered and the screen is off.
        if (proxiLock == 0) {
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

    public void onRing_1593(Memory memory) {
        IntLog.add("[Dinamic phoneStateReceiver]: RING");
        processRing();
    }

    public void onOffHook_1593(Memory memory) {
        IntLog.add("[Dinamic phoneStateReceiver]: OFFHOOK");
        chkRingForDebug();
        // While off-hook handling is deferred, the event is only marked pending and not processed.
        if (offHookDeferred == 0) {
            processOffHook();
        } else {
            offHookPending = 1;
        }
    }

    public void onOutgoing_1593(Memory memory) {
        IntLog.add("[Dinamic phoneStateReceiver]: OUTGOING");
    }

    public void onIncmNumber_1593(Memory memory) {
        incomingNumber = memory.readString();
    }

    public void saveCallingNumber(String number) { mCallingNumber = number; }

    public void onCallStateActive_1593(Memory memory) {
        // An active call state matters only while an outgoing call is awaited.
        if (waitOutgoing == 1) {
            onOutgoingAnswered();
        }
    }

    public void onOffHook2_1593(Memory memory) {}

    public void onUpDown_769(Memory memory) {
        onSwipe();
    }

    public void onTouchDown_769(Memory memory) {
        IntLog.add("Ring guard TouchDown");
        if (2 == ringGuardMode) {
            ringGuardAction();
        }
    }

    public void onTouchUp_769(Memory memory) {
        IntLog.add("Ring guard TouchUp");
        ringGuardAction();
    }

    public void onAniEnd_769(Memory memory) {}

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
     * A covered sensor (lock 1) always clears idleFlag; an uncovered one leaves it as it is.
     */
    private void setProxiLock(int param) {
        proxiLock = param;
        if (proxiLock == 1) {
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

    private void updateProxiLock() {
        // A value equal to the threshold counts as below it and sets the lock.
        if (proxiValue > proxiNearThreshold) {
            setProxiLock(0);
        } else {
            setProxiLock(1);
        }
    }

    private void stopResClkGrdClked() {
        clickGuardResetTimer2.stop();
        clickGuardClearTimer2.stop();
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
    void dispatchAccelFilter(int index) {
        switch (index) {
            case 0:
                gravityX = curX = targetX;
                gravityY = curY = targetY;
                curZ = targetZ;
                accelFilterMode = initFlag = 1;
                break;
            case 1:
                gravityX = curX = (targetX - curX) * smoothFactor + curX;
                gravityY = curY = (targetY - curY) * smoothFactor + curY;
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
            inCallProxiEnabled = answerEnabled = needAnswer = 1;
        }
    }

    private void chkAutoAnswer(int param) {
        if (param == 1) {
            ringDelayedActionEnabled = autoAnswer = 1;
        }
    }

    private void chkSetNeedIdleAccel(int param) {
        if (param == 1) {
            accelAlwaysOn = accelEnabled = needIdleAccel = 1;
        }
    }

    private void saveOverrideVolDefStream(int override) {
        overrideVolDefStream = override;
    }

    private void setCallType(int param) {
        prefsEditor.putInt("callType", param);
        callTypeSaved = prefsEditor.commit();
    }

    private void setEndCallInProcess(int param) {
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
        // swipeResetTimer2 starts even when vibration is off.
        if (1 == vibraEnabled) {
            vibra(vibraDuration);
        }
        swipeResetTimer2.start(1, 500, true);
    }

    private void saveNeedScrOff(int param) {
        prefsEditor.putInt("needScrOff", param);
        needScrOffSaved = prefsEditor.commit();
    }

    private void scrOn() {
        // A new intent is built for every request, and the activity is started from the
        // application context.
        unlockIntent = new Intent(getApplicationContext(), UnlockActivity.class);
        unlockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        unlockIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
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
            brightnessLayoutParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
            brightnessLayoutParams.gravity = Gravity.FILL;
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

    private void setMaxBrMode(int param) {
        prefsEditor.putInt("_notRestoredBrightness", param);
        notRestoredBrightnessSaved = prefsEditor.commit();
    }

    private void setCanProcessInIdle(int param) {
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

	public class StartHelperThread extends Thread{
		Context ctx;
		Sh shell;
		
		/**
		 * paramCtx must be a MainService; the run method casts it to send its failure message.
		 */
		public StartHelperThread(Context paramCtx,Sh paramShell){
			ctx=paramCtx;
			shell=paramShell;
		}
		
		@Override
		public void run(){
			PackageManager pm=ctx.getPackageManager();
			String path=null;
			IntLog.add("Try start RootHelper");
			try{
				PackageInfo pi=pm.getPackageInfo(ctx.getPackageName(), 0);
				path=pi.applicationInfo.sourceDir;
			}catch(Exception e){
				IntLog.add("!cant get sourceDir: "+IntLog.getFirstExceptionShortInfo(e));
			}
			if(path==null){
				((MainService)ctx).rootHelperHeandler.sendEmptyMessage(0);
			}else{
				// app_process loads RootHelper from this APK via CLASSPATH and runs it under su; a
				// missing sourceDir is reported as message 0, the same as the helper closing.
				shell.run("su", new String[]{
						"export CLASSPATH="+path,
						"exec app_process system/bin grem.roothelper.RootHelper"}
					, -1L);
			}
		}
	}
	
	static HashMap<String,Boolean> mAlarmsEnableMap=new HashMap<String, Boolean>();
	
	public static volatile boolean serviceStarted;
	public static boolean waitOutgoingAnswer;
	
	private static volatile Object chkObjSt;
	private volatile Object chkObj;
	
	public int screenOffSuEnabled;
	public int rootHelperEnabled;
	public int foregroundState;
	public int foregroundStartState=-1;
	public int foregroundSetState=-1;
	public int restarterEnabled;
	public int settingsLocked;
	public int suCheckState;
	public int incomingWaiting;
	public int staticState;
	public int prevState;
	
	public SharedPreferences servPrefs;
	public SharedPreferences.Editor servPrefsEditor;
	public SharedPreferences dataPrefs;
	public SharedPreferences.Editor dataPrefsEditor;
	
	public MTimer suCheckTimer;
	public MTimer ringIncSlowTimer;
	
	public int ringVolumeSet;
	public int speakerVolume;
	
	public boolean hsPlugAnsEndCommitted;
	public boolean crashOnRingCountCommitted;
	public boolean crashOnCallCountCommitted;
	public boolean crashInIdleCountCommitted;
	public boolean cachOnRingCountCommitted;
	public boolean cachOnCallCountCommitted;
	public boolean cachInIdleCountCommitted;
	public boolean lastRingerModeCommitted;
	public boolean dndModeCommitted;
	public boolean zenModeCommitted;
	public boolean lastRingerVolumeCommitted;
	public boolean canProcessRingAlarmCommitted;
	public boolean vibAlarmStartedCommitted;
	public boolean vibAdjustedCommitted;
	public boolean ringMinimizedCommitted;
	public boolean needChkRingRestoreCommitted;
	public boolean ringAdjustedStateCommitted;
	public boolean ringLastVolumeCommitted;
	public boolean screenOnTimeCommitted;
	
	public int dndMode;
	public int zenMode;
	private Method getDnDMethod;
	private boolean getDnDMethodChkd;
	private Method setDnDMethod;
	private boolean setDnDMethodChkd;
	
	public int foregroundPriority;
	
	public Restarter restarter;
	
	public long vibPatternDuration;
	
	public int screenOffSuState=-1;
	public int rootShellsState=-1;
	
	public volatile Sh suShScrOff;
	
	private void setAnswerSU(int val){
		// Only stages the value; nothing is written until a later commit on dataPrefsEditor.
		if(settingsLocked==0){
			dataPrefsEditor.putInt("answerSU", val);
		}
	}
	
	private void setEndCallSU(int val){
		// Only stages the value; nothing is written until a later commit on dataPrefsEditor.
		if(settingsLocked==0){
			dataPrefsEditor.putInt("endCallSU", val);
		}
	}
	
	private void setHsPlugAnsEnd(int val){
		if(settingsLocked==0){
			dataPrefsEditor.putInt("HSplug_ans_end", val);
			hsPlugAnsEndCommitted=dataPrefsEditor.commit();
		}
	}
	
	private void chkAnswerRootHelper_master(){
		if(rootHelperStarted){
			rootHelperShell.run("su", "answer", -1L);
		}else{
			answerSelf_master();
		}
	}
	
	private void doStartAlarmTimer(String timerName,long interval,int cnt){
		Context appCont=getApplicationContext();
		Intent intent=new Intent(timerName, null, appCont, AlarmTimersReceiver.class);
		try{
			intent.addFlags(268435456);
		}catch(Exception e){}
		intent.putExtra("count", cnt);
		intent.putExtra("interval", interval);
		// Stop builds an equal intent with the same request code; extras do not count when
		// PendingIntents are matched, so the same timerName finds and cancels this alarm.
		PendingIntent pi=PendingIntent.getBroadcast(appCont, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am=(AlarmManager)appCont.getSystemService("alarm");
		// One-shot alarm at wall-clock now plus interval; count and interval ride along as extras.
		am.set(AlarmManager.RTC, System.currentTimeMillis()+interval, pi);
		synchronized(mAlarmsEnableMap){
			mAlarmsEnableMap.put(timerName, new Boolean(true));
		}
	}
	
	private void doStopAlarmTimer(String timerName){
		synchronized(mAlarmsEnableMap){
			mAlarmsEnableMap.put(timerName, new Boolean(false));
		}
		Context appCont=getApplicationContext();
		Intent intent=new Intent(timerName, null, appCont, AlarmTimersReceiver.class);
		PendingIntent pi=PendingIntent.getBroadcast(appCont, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am=(AlarmManager)appCont.getSystemService("alarm");
		am.cancel(pi);
	}
	
	private void saveRingLastAdjustedVolume(int val){
		// Clamps to the stream maximum: with a maximum of 7, a value of 10 is stored as 7.
		if(val>((AudioManager)getApplicationContext().getSystemService("audio")).getStreamMaxVolume(AudioManager.STREAM_RING)){
			servPrefsEditor.putInt("_ringLastInternalVolume",
					((AudioManager)getApplicationContext().getSystemService("audio")).getStreamMaxVolume(AudioManager.STREAM_RING));
		}else{
			servPrefsEditor.putInt("_ringLastInternalVolume", val);
		}
		ringLastVolumeCommitted=servPrefsEditor.commit();
	}
	
	private void saveRingVol(){
		// Saved only while staticState is 2.
		if(2==staticState){
			IntLog.add("SAVE ringer volume: "
					.concat(String.valueOf(((AudioManager)getApplicationContext().getSystemService("audio"))
					.getStreamVolume(AudioManager.STREAM_RING))));
			servPrefsEditor.putInt("_lastRingerVolume",
					((AudioManager)getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_RING));
			lastRingerVolumeCommitted=servPrefsEditor.commit();
		}
	}
	
	private void saveCanProcessRingAlarm(int val){
		servPrefsEditor.putInt("_canProcessRingAlarm", val);
		canProcessRingAlarmCommitted=servPrefsEditor.commit();
	}
	
	private void setVibrateState(int val){
		servPrefsEditor.putInt("_vibAlarmStarted", val);
		vibAlarmStartedCommitted=servPrefsEditor.commit();
	}
	
	// also sums the pattern into vibPatternDuration
	private long[] parseVibPattern(String vibPattern){
		// "0,500,250" gives [0,500,250] and a duration of 750. Tokens with spaces, and an empty
		// string, make parseLong throw; trailing commas are dropped by split.
		String[] parts=vibPattern.split(",");
		int len=parts.length;
		long[] durations=new long[len];
		vibPatternDuration=0L;
		for(int i=0;i<len;i+=1){
			durations[i]=Long.parseLong(parts[i]);
			vibPatternDuration+=durations[i];
		}
		return durations;
	}
	
	private void saveVibAdjusted(int val){
		servPrefsEditor.putInt("_vibAdjusted", val);
		vibAdjustedCommitted=servPrefsEditor.commit();
	}
	
	private void saveRingMinimized(int val){
		servPrefsEditor.putInt("_ringMinimized", val);
		ringMinimizedCommitted=servPrefsEditor.commit();
	}
	
	private void saveNeedChkRingRestore(int val){
		servPrefsEditor.putInt("_needChkRingRestore", val);
		needChkRingRestoreCommitted=servPrefsEditor.commit();
	}
	
	private void setRingVol(int val){
		// Flag is committed before the volume changes, so it is persisted even if the process dies
		// right after.
		saveNeedChkRingRestore(1);
		ringVolumeSet=val;
		IntLog.add("SET ringer VOLUME: ".concat(String.valueOf(val)));
		((AudioManager)getApplicationContext().getSystemService("audio")).setStreamVolume(AudioManager.STREAM_RING, val, 0);
		chkRingForDebug();
	}
	
	private void chkSetRingVol(int val){
		if(servPrefs.getInt("_ringMinimized", 0)==0){
			// Unlike the saved value, a too-large volume is not clamped here; it is skipped.
			if(((AudioManager)getApplicationContext().getSystemService("audio")).getStreamMaxVolume(AudioManager.STREAM_RING)>=val){
				setRingVol(val);
			}
		}else{
			IntLog.add("skip set ringer vol (ring minimised)");
		}
	}
	
	private void setRingIncState(int val){
		servPrefsEditor.putInt("_ringAdjustedState", val);
		ringAdjustedStateCommitted=servPrefsEditor.commit();
		// RingIncAlarm repeats the step (2 slow, 3 fast) through RingIncReceiver when the in-process
		// timers do not run; each step sets it again, so only one of the two fires. 0 stops it.
		if (val == 2) ringIncAlarm.doStartSlow();
		else if (val == 3) ringIncAlarm.doStartFast();
		else ringIncAlarm.doStop();
	}
	
	void startRingIncTimer(int mode){
		// 1 starts the slow timer, 2 the fast one; any other mode starts nothing.
		switch(mode){
			case 1:
				ringIncSlowTimer.start(1, GlobalVarManager.getVar("ringIncSlowInterval").readInt(), true);
				break;
			case 2:
				ringIncFastTimer.start(1, GlobalVarManager.getVar("ringIncFastInterval").readInt(), true);
				break;
			default:
				break;
		}
	}
	
	private void startRingAdjust(int val){
		IntLog.add("Start Adjust Ring Vol");
		saveRingLastAdjustedVolume(val);
		chkSetRingVol(val);
		saveCanProcessRingAlarm(1);
		ringIncSlowTimer.start(1, GlobalVarManager.getVar("ringIncSlowInterval").readInt(), true);
		setRingIncState(2);
	}
	
	private void setRingerMode(int mode){
		if(mode!=((AudioManager)getApplicationContext().getSystemService("audio")).getRingerMode()){
			IntLog.add("SET ringer MODE: ".concat(String.valueOf(mode)));
			((AudioManager)getApplicationContext().getSystemService("audio")).setRingerMode(mode);
		}
	}
	
	private void setWaitOutgoingAnswer(int state){
		// Acts only on a real change, so start and stop are each called once per transition; other
		// values do nothing.
		if(state==1&&!waitOutgoingAnswer){
			waitOutgoingAnswer=true;
			AccessibilitySvc.startWindowContentChanged();
		}else if(state==0&&waitOutgoingAnswer){
			waitOutgoingAnswer=false;
			AccessibilitySvc.stopWindowContentChanged();
		}
	}
	
	private void setInCallVol(int val){
		((AudioManager)getApplicationContext().getSystemService("audio")).setStreamVolume(AudioManager.STREAM_VOICE_CALL, val, 0);
	}
	
	private void setSPVol(){
		IntLog.add("Set Speaker Volume: ".concat(String.valueOf(speakerVolume)));
		setInCallVol(speakerVolume);
	}
	
	private void logMessage(String text){
		IntLog.add(text);
	}
	
	void countCrashRestart(int state){
		switch(state){
			case 0:
				logMessage("Service restarted after crash on ring");
				servPrefsEditor.putInt("crashOnRingCount", servPrefs.getInt("crashOnRingCount", 0)+1);
				crashOnRingCountCommitted=servPrefsEditor.commit();
				break;
			case 1:
				logMessage("Service restarted after crash in call");
				servPrefsEditor.putInt("crashOnCallCount", servPrefs.getInt("crashOnCallCount", 0)+1);
				crashOnCallCountCommitted=servPrefsEditor.commit();
				break;
			case 2:
				logMessage("Service restarted after crash in idle");
				servPrefsEditor.putInt("crashInIdleCount", servPrefs.getInt("crashInIdleCount", 0)+1);
				crashInIdleCountCommitted=servPrefsEditor.commit();
				break;
			default:
				break;
		}
	}
	
	void countCacheRestart(int state){
		switch(state){
			case 0:
				logMessage("Service restarted from cache on ring");
				servPrefsEditor.putInt("cachOnRingCount", servPrefs.getInt("cachOnRingCount", 0)+1);
				cachOnRingCountCommitted=servPrefsEditor.commit();
				break;
			case 1:
				logMessage("Service restarted from cache in call");
				servPrefsEditor.putInt("cachOnCallCount", servPrefs.getInt("cachOnCallCount", 0)+1);
				cachOnCallCountCommitted=servPrefsEditor.commit();
				break;
			case 2:
				logMessage("Service restarted from cache in idle");
				servPrefsEditor.putInt("cachInIdleCount", servPrefs.getInt("cachInIdleCount", 0)+1);
				cachInIdleCountCommitted=servPrefsEditor.commit();
				break;
			default:
				break;
		}
	}
	
	void countRestart(int restartKind){
		switch(restartKind){
			case 0:
				// lastStaticState 0, 1, 2 count as ring, call and idle; when missing it defaults
				// to 0 and is counted as ring. restartKind 1 counts nothing.
				countCrashRestart(servPrefs.getInt("lastStaticState", 0));
				break;
			case 2:
				countCacheRestart(servPrefs.getInt("lastStaticState", 0));
				break;
			default:
				break;
		}
	}
	
	public int getVersion(){
		int versionCode=0;
		Context ctx=getApplicationContext();
		try{
			versionCode=ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		}catch(Exception e){}
		// Stays 0 if the package lookup fails.
		return versionCode;
	}
	
	private void onVersionUnchanged(){
		countRestart(prevState);
	}
	
	// 0: static state lost (restart after crash), 2: new instance with static state kept (restart from cache), 1: normal
	private int chkPrevState(){
		int res=1;
		// Statics are gone only in a fresh process, so a null here means the service came back
		// after a crash.
		if(chkObjSt==null){
			res=0;
		}else if(chkObj==null){
			res=2;
		}
		return res;
	}
	
	private void setState(int newState){
		if(newState==0){
			chkObjSt=null;
			chkObj=null;
			serviceStarted=false;
		}else{
			chkObjSt=this;
			chkObj=this;
			serviceStarted=true;
		}
	}
	
	private int isNeedStop(){
		// Returns 0 only while this instance is the one last registered; after a newer instance
		// calls setState, an older one gets 1.
		return this==chkObjSt ? 0 : 1;
	}
	
	private void openPrefs(){
		dataPrefs=getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
		servPrefs=getApplicationContext().getSharedPreferences("serv", Context.MODE_MULTI_PROCESS);
	}
	
	private void runSuCheck(){
		// Runs at most once per service instance.
		if(!suCheckStarted){
			suCheckStarted=true;
			final Sh shell=new Sh(this){
				@Override
				public void onShellOpenError(){
					((MainService)mCont).chkSuRetHeandler.sendEmptyMessage(3);
				}
				
				@Override
				public void onClose(int exitReason,int exitValue){
					((MainService)mCont).chkSuRetHeandler.sendEmptyMessage(0);
				}
				
				@Override
				public void onOutput(String outStr){
					boolean uid0=false;
					String tmp=outStr.toLowerCase();
					int pos=tmp.indexOf("uid=");
					if(pos>=0){
						// Looks for the first '=' in the whole line and checks only the one
						// character after it: "uid=0(root)" gives "0" (message 1), "uid=10045"
						// gives "1" (message 2).
						pos=tmp.indexOf("=");
						tmp=tmp.substring(pos+1,pos+2);
						if("0".equals(tmp)) uid0=true;
					}
					if(uid0){
						((MainService)mCont).chkSuRetHeandler.sendEmptyMessage(1);
					}else{
						((MainService)mCont).chkSuRetHeandler.sendEmptyMessage(2);
					}
				}
			};
			new Thread(new Runnable(){
				@Override
				public void run(){
					// Run off the calling thread; results come back only through chkSuRetHeandler
					// (0 closed, 1 root, 2 not root, 3 open error).
					shell.run("su", "exec id", 30000L);
				}
			}).start();
		}
	}
	
	public void onSuCheckReply(){
		suCheckTimer.stop();
		stopToast();
		if(incomingWaiting==1){
			showToast(getResources().getString(R.string.tstIncomingWaiting));
		}
	}
	
	private void startSuCheck(){
		// Set before starting, so chkSU will not start a second check.
		suCheckState=1;
		suCheckTimer.start(1, 200, true);
		runSuCheck();
	}
	
	private void chkSU(){
		if(suCheckState==0){
			startSuCheck();
		}
	}
	
	private Sh createRootHelperShell(){
		return new Sh(this){
			@Override
			public void onClose(int exitReason,int exitValue){
				// Only the shell that is still rootHelperShell may report; a replaced or stopped
				// shell closing later is ignored. An exitReason of 1 is never reported.
				if(exitReason!=1&&this==MainService.this.rootHelperShell){
					if(exitValue>0){
						((MainService)mCont).rootHelperHeandler.sendEmptyMessage(2);
					}
					IntLog.add("RootHelper closed");
					((MainService)mCont).rootHelperHeandler.sendEmptyMessage(0);
				}
			}
			
			@Override
			public void onShellOpenError(){
				if(this==MainService.this.rootHelperShell){
					((MainService)mCont).rootHelperHeandler.sendEmptyMessage(2);
					((MainService)mCont).rootHelperHeandler.sendEmptyMessage(0);
				}
			}
			
			@Override
			public void onOutput(String outStr){
				if(outStr!=null){
					if(outStr.contains("sp_on success")){
						((MainService)mCont).rootHelperHeandler.sendEmptyMessage(3);
					}else if(outStr.contains("sp_off success")){
						((MainService)mCont).rootHelperHeandler.sendEmptyMessage(3);
					}else if(outStr.contains("sp_on unsuccess")){
						((MainService)mCont).rootHelperHeandler.sendEmptyMessage(4);
					}else if(outStr.contains("sp_off unsuccess")){
						((MainService)mCont).rootHelperHeandler.sendEmptyMessage(4);
					}else if(outStr.contains("RootHelper started")){
						((MainService)mCont).rootHelperHeandler.sendEmptyMessage(1);
					}else if(outStr.contains("RootHelper start error!")){
						((MainService)mCont).rootHelperHeandler.sendEmptyMessage(2);
					}else if(outStr.contains("RootHelper has a hanged thread")){
						((MainService)mCont).rootHelperHeandler.sendEmptyMessage(5);
					}
				}
			}
		};
	}
	
	private void startNewRootHelper(){
		IntLog.add("try to start new RootHelper and close old");
		oldShell=rootHelperShell;
		// Until newShell is made rootHelperShell, its onClose and onShellOpenError checks fail and
		// send nothing, but its onOutput still forwards messages.
		newShell=createRootHelperShell();
		StartHelperThread startHelperThread=new StartHelperThread(this,newShell);
		startHelperThread.start();
	}
	
	private void startRootHelper(){
		if(!rootHelperStarted){
			if(!rootHelperStartError){
				// Set before launching, so while it stays true no further start attempt is made
				// from here, even if the first one fails.
				rootHelperStartError=true;
				if(rootHelperShell==null){
					rootHelperShell=createRootHelperShell();
				}
				StartHelperThread startHelperThread=new StartHelperThread(this,rootHelperShell);
				startHelperThread.start();
			}
		}
	}
	
	private void stopRootHelper(){
		if(rootHelperStarted){
			IntLog.add("Stop RootHelper");
			rootHelperShell.run("su", "exit", -1L);
			// Once the field is null, this shell's callbacks no longer match, so a requested stop
			// is not reported as the helper closing.
			rootHelperShell=null;
		}
	}
	
	private void openSuForScreenOff(){
		if(suShScrOff==null){
			// Field is set before the thread runs, so repeated calls do not open a second shell.
			suShScrOff=new Sh(this);
			new Thread(new Runnable(){
				@Override
				public void run(){
					MainService.this.suShScrOff.openShell("su", -1L);
				}
			}).start();
		}
	}
	
	private void closeSuForScreenOff(){
		if(suShScrOff!=null){
			suShScrOff.writeString("exit");
			suShScrOff=null;
		}
	}
	
	private void chkOpenSuForScreenOff(){
		if(screenOffSuEnabled==1){
			// screenOffSuState starts at -1, so the first call always opens or closes; 0 means
			// opened, 1 closed.
			if(screenOffSuState!=0){
				screenOffSuState=0;
				openSuForScreenOff();
			}
		}else{
			if(screenOffSuState!=1){
				screenOffSuState=1;
				closeSuForScreenOff();
			}
		}
	}
	
	private void chkOpenRootShells(){
		if(rootHelperEnabled==1){
			// rootShellsState starts at -1 with the same scheme as screenOffSuState. The
			// screen-off shell is handled only when the helper is disabled.
			if(rootShellsState!=0){
				rootShellsState=0;
				startRootHelper();
			}
		}else{
			if(rootShellsState!=1){
				rootShellsState=1;
				stopRootHelper();
			}
			chkOpenSuForScreenOff();
		}
	}
	
	public void killPID(String pid){
		try{
			// A non-numeric pid is ignored.
			android.os.Process.killProcess(Integer.parseInt(pid));
		}catch(Exception e){}
	}
	
	private void chkRestarter(){
		if(restarterEnabled==1){
			restarter.doStart();
		}else{
			restarter.doStop();
		}
	}
	
	private void saveRingMode(){
		// Saved only while staticState is 2.
		if(2==staticState){
			IntLog.add("SAVE ringer mode: "
					.concat(String.valueOf(((AudioManager)getApplicationContext().getSystemService("audio"))
					.getRingerMode())));
			servPrefsEditor.putInt("_lastRingerMode",
					((AudioManager)getApplicationContext().getSystemService("audio")).getRingerMode());
			lastRingerModeCommitted=servPrefsEditor.commit();
		}
	}
	
	private int getZenMode(){
		int mode=-1;
		try{
			// Settings.Global is missing on older platforms; any failure yields -1.
			Class.forName("android.provider.Settings$Global");
			mode=android.provider.Settings.Global.getInt(common_content_resolver, "zen_mode", -1);
		}catch(Exception e){}
		return mode;
	}
	
	private void saveZenMode(){
		zenMode=getZenMode();
		if(zenMode>-1){
			IntLog.add("SAVE zen mode: ".concat(String.valueOf(zenMode)));
		}
		// -1 is stored too, which trySetDnDMode-style checks can read as unsupported.
		servPrefsEditor.putInt("_zenMode", zenMode);
		zenModeCommitted=servPrefsEditor.commit();
	}
	
	private int setZenMode(int mode){
		int res=0;
		try{
			Class.forName("android.provider.Settings$Global");
			android.provider.Settings.Global.putInt(common_content_resolver, "zen_mode", mode);
			res=1;
		}catch(Exception e){}
		return res;
	}
	
	private int getDnDMode(){
		int mode=-1;
		if(!getDnDMethodChkd){
			// The reflective lookup is tried once; if it fails, getDnDMode returns -1 from then
			// on.
			getDnDMethodChkd=true;
			try{
				Class<?> nm=Class.forName("android.app.NotificationManager");
				getDnDMethod=nm.getMethod("getCurrentInterruptionFilter");
			}catch(Exception e){}
		}
		if(getDnDMethod!=null){
			try{
				mode=(Integer)getDnDMethod.invoke(getSystemService("notification"));
			}catch(Exception e){}
		}
		return mode;
	}
	
	private void saveDnDMode(){
		dndMode=getDnDMode();
		if(dndMode>-1){
			IntLog.add("SAVE DnD mode: ".concat(String.valueOf(dndMode)));
		}
		servPrefsEditor.putInt("_DnDMode", dndMode);
		dndModeCommitted=servPrefsEditor.commit();
	}
	
	private int setDnDMode(int mode){
		int res=0;
		if(!setDnDMethodChkd){
			// Looked up only once; a failed lookup is not retried, and setDnDMode then always
			// returns 0.
			setDnDMethodChkd=true;
			try{
				Class<?> nm=Class.forName("android.app.NotificationManager");
				setDnDMethod=nm.getMethod("setInterruptionFilter", int.class);
			}catch(Exception e){}
		}
		if(setDnDMethod!=null){
			try{
				setDnDMethod.invoke(getSystemService("notification"), mode);
				res=1;
			}catch(Exception e){}
		}
		return res;
	}
	
	private void trySetDnDMode(int mode){
		// A stored -1 marks DnD as unreadable, so setting is skipped. A value never saved reads as
		// 0 and does not block.
		if(servPrefs.getInt("_DnDMode", 0)>-1){
			dndMode=getDnDMode();
			if(dndMode!=mode){
				IntLog.add("try set DnD mode: ".concat(String.valueOf(mode)));
				if(setDnDMode(mode)==1){
					chkRingForDebug();
				}else{
					IntLog.add("can`t set DnD mode!");
				}
			}
		}
	}
	
	private void saveScreenOnTime(){
		servPrefsEditor.putLong("screenOnTime", System.currentTimeMillis());
		screenOnTimeCommitted=servPrefsEditor.commit();
	}
	
	public void _stopForeground(){
		IntLog.add("[MainService]: stopForeground");
		stopForeground(true);
	}
	
	private void stopForegroundState(){
		if(foregroundStartState!=1){
			foregroundStartState=1;
		}
		if(foregroundSetState!=1){
			foregroundSetState=1;
			_stopForeground();
		}
		// Cleared even when the foreground notification was already stopped.
		foregroundState=0;
	}
	
	public void _startForeground(String str,int mode){
		MainService service=this;
		Intent emptyIntent=new Intent();
		PendingIntent pi=PendingIntent.getService(service, 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder mBilder=new Notification.Builder(this);
		mBilder.setContentTitle("ASmartTool");
		mBilder.setContentText(str);
		mBilder.setSmallIcon(R.drawable.notify);
		mBilder.setAutoCancel(false);
		mBilder.setOngoing(true);
		mBilder.setContentIntent(pi);
		if(mode==3){
			// minimal priority, looked up by reflection for older APIs
			try{
				Class<?> c=Class.forName(mBilder.getClass().getName());
				Method m=c.getMethod("setPriority", int.class);
				m.invoke(mBilder, Notification.PRIORITY_MIN);
			}catch(Exception e){}
		}
		Notification notif=mBilder.getNotification();
		IntLog.add("[MainService]: startForeground");
		// Always notification id 1, so each call replaces the same notification.
		service.startForeground(1, notif);
	}
	
	private void applyForegroundMode(){
		// Both states start at -1, so the first call always starts. ancillaryIntent must be set
		// before this runs.
		if(foregroundStartState!=0){
			foregroundStartState=0;
			if(foregroundSetState!=0){
				foregroundSetState=0;
				_startForeground(foregroundText, foregroundPriority);
			}
			ancillaryIntent.setAction("foreground");
			getApplicationContext().startService(ancillaryIntent);
		}
	}

	
	public static MainService service;
	
	public int 
		endCallTransactionCode, answerTransactionCode, 
		isInCall, answerState, phoneState, brState, brTarget, brNext, brStepTarget, 
		curBrightness, proxiState = -1, proxiStateB = -1, idleProxiStateB = -1, shakeIdleState = -1, shakeTimerState = -1, 
		vibraOnBr, vibraDuration, answerOptFlag, answerOptMode, 
		idleMode, answerOptState, partWlMode, partWlResult, 
		proxiWlResult, longDownMode, answerIndex, 
		startedFlag, useServiceIntent, 
		focusAnswerViewKey, endCallRootMode, answerRootMode, 
		plugBroadcastNeeded, answerLocked, hsButtonIndex, vibrEndEnabled, idleShakeFlag, 
		shakeFlag, shakePending, foregroundMode, idleProxiEnabled, 
		answerBlocked, idleProxiLevel, proxiVibeCount;
	
	public double shakeDifference;	
	public long vibrationPattern[], shakeWindow, lastProxiTimestamp, proxiTimestamp,
		shakeStartTime, shellTimeout;	
	public boolean proxiStarted, idleProxiStarted,
		isInCallSaved, cntAdjustringVolSaved, 
		progCallEndedSaved, brightnessSaved;
		
	public float proxiThreshold, proxiValue, 
		idleProxiValue;
	
	public String formatMask = "", formatSymbol = "#", 
	formattedText, toastTemplate, foregroundText, 
	answerLog;
		
	Intent intentTakeFocus;
	public Vibrator vibrator, patternVibrator;
	public Thread vibrThread, execSuThread, execThread;
	public SensorManager common_sensor_manager;
	public SensorEventListener proxiListener, idleProxiListener;
	public SharedPreferences tuningPrefs, mainPrefs;
	public SharedPreferences.Editor mainPrefsEditor, tuningPrefsEditor;
	
	public MTimer brightnessRestoreTimer, shakeEndTimer, shakeStartTimer, 
		answerPlugTimer, answerInjectTimer, answerButtonTimer, 
		answerOptTimer, brStepTimer, viewsRemoveTimer2, 
		endCallPlugTimer, endLongDownTimer, endDownTimer, endCallTimer;

	private Sh comSuShell;
	
	private void handleForegroundStart() {		
		// Mode 2 is handled by applyForegroundMode alone. In other modes proxiState doubles as a
		// foreground flag: 0 means started. It begins at -1, so the first call always starts
		// foreground, and repeat calls do not start it again.
		if (2 == foregroundMode) {
			applyForegroundMode();
		}else{
			if (0 != proxiState) {
				proxiState = 0;
				_startForeground(foregroundText, foregroundMode);
			}			
			// startedFlag 1 tells index 2 of setForegroundByIndex that foreground must
			// be stopped before the mode is reapplied.
			startedFlag = 1;
		}		
	}
	
	void setForegroundByIndex(int NewState) {
    	switch (NewState) {
    		case 0:
    			// In state 0, foreground is dropped only while phoneState is 2. Other phone states
    			// keep it.
    			if (2 == phoneState) {
    				stopForegroundState();
    			}
    		break;      		
    		case 3:
    			handleForegroundStart();
    		break;
    		case 1:
    			handleForegroundStart();
    		break;
    		case 2:
    			if (1 == startedFlag) {
    				stopForegroundState();
    			}    			
    			applyForegroundMode();
    		break;    		
    	}
    }
	
	private void startBTWatcher(long delay) {
		if (null == mBTWatcher) {
			mBTWatcher = new BTWatcher(this);
		}
		mBTWatcher.start(delay);
	}
	
	private void stopBTWatcher() {
		if (null == mBTWatcher) {
			mBTWatcher = new BTWatcher(this);
		}
		mBTWatcher.stop();
	}
	
	private void stopPartWL() {
		// The lock is released here only in partWlMode 0. In other modes, state 0 leaves it held.
		if (0 == partWlMode) {
			partWlResult = wakeLocks.partWLsuccess().readInt();
			if (1 == partWlResult) {				
				IntLog.add("Cancel PARTIAL_WAKE_LOCK");
			}			
			wakeLocks.stopPartWakeLock();
		}
	}
	
	private void startPartWL() {
		partWlResult = wakeLocks.partWLsuccess().readInt();
		// The lock is acquired only when partWLsuccess reports it is not held, so repeated state-1
		// events do not stack acquisitions.
		if (0 == partWlResult) {			
			IntLog.add("Set PARTIAL_WAKE_LOCK");
			wakeLocks.startPartWakeLock();
		}
	}
	
	void setPartWLByIndex(int NewState) {
    	switch (NewState) {
    		case 0:
    			stopPartWL();
    		break;
    		case 1:
    			startPartWL();
    		break;
    	}
    }
	
	// Vibrates on the first proximity changes, then stops listening.
	private void onProxiChange() {		
		// A negative count disables this entirely. Starting from 0, the first two state changes
		// vibrate and the third unregisters the listener.
		if (proxiVibeCount > -1) {
			if (proxiVibeCount < 2) {
				proxiVibeCount++;
				vibra(30);
			}else{
				cancelProxiListener();
			}			
		}		
	}
	
	private void createProxiListener() {		
		if (proxiListener == null) {
			proxiListener = new SensorEventListener() {
				
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if (proxiStarted) {
						// Event timestamps are in nanoseconds; dividing by 1,000,000 gives
						// milliseconds. Events in the same millisecond are then dropped as
						// duplicates.
						proxiTimestamp = event.timestamp / 1000000L;
						proxiValue = event.values[0];
						
						if (proxiTimestamp != lastProxiTimestamp) {
							lastProxiTimestamp = proxiTimestamp;
							
							// A reading above proxiThreshold is state 0, anything else is state 1.
							// proxiStateB starts at -1, so the first reading always counts as a
							// change.
							if (proxiValue > proxiThreshold) {
								if (proxiStateB != 0) {
									proxiStateB = 0;
									onProxiChange();
								}							
							}
							else { 
								if (proxiStateB != 1) {
									proxiStateB = 1;
									onProxiChange();
								}							
							}
						}	
					}				
				}			
			};
	    }
	    // The flag is set only after registerListener returns. If registration throws, the flag
	    // stays false and the next call tries again. A registered listener is never added twice.
	    if (!proxiStarted) {
	    	try {
	    		common_sensor_manager.registerListener(proxiListener, common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
	    		proxiStarted = true;
			} catch (Exception e) {}	        
	    }
	}
	
	private void cancelProxiListener() {
		if (proxiListener != null) {
			if (proxiStarted) {
				common_sensor_manager.unregisterListener(proxiListener);
				proxiStarted = false;	    		
			}
		}
	}
	
	private void updateIdleProxiLevel(float value) {
		// The argument is the current sensor reading. A reading below proxiNearThreshold gives level
		// 0; in idle with pocketProxiScrOff, pocketTimer then turns the screen off once it has held
		// 1000 ms.
		if (proxiNearThreshold > value) {//In Pocket
			idleProxiLevel = 0;//In Pocket
			if (1 == pocketProxiScrOff && 2 == phoneState && pocketTrigger != 0) {
				pocketTrigger = 0;
				pocketTimer.start(1, 1000, true);
			}
		}else{			
			idleProxiLevel = 1;//Out of Pocket
			stopPocketTimer();
		}
	}
	
	void onIdleProxiChannel(int NewState) {
    	switch (NewState) {
    		case 0:
    			updateIdleProxiLevel(idleProxiValue);
    		break;
    		case 2:
    			updateIdleProxiLevel(idleProxiValue);
    		break;
    	}
    }
	
	private void createIdleProxiListener() {		
		if (idleProxiListener == null) {
			idleProxiListener = new SensorEventListener() {
				
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if (idleProxiStarted) {
						idleProxiValue = event.values[0];
						onIdleProxiChannel(phoneState);
					}				
				}			
			};
	    }
	    if (!idleProxiStarted) {
	    	try {
	    		common_sensor_manager.registerListener(idleProxiListener, common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
	    		idleProxiStarted = true;
			} catch (Exception e) {}	        
	    }
	}
	
	private void cancelIdleProxiListener() {
		if (idleProxiListener != null) {
			if (idleProxiStarted) {
				common_sensor_manager.unregisterListener(idleProxiListener);
				idleProxiStarted = false;	    		
			}
		}
	}
	
	private void startInIdleProxi() {
		if (0 != idleProxiStateB) {
			idleProxiStateB = 0;
			if (1 == idleProxiEnabled) {
				IntLog.add("In Idle Proximity sensor Started");
				// Seeds a reading before the first sensor event. It yields level 1 whenever
				// proxiNearThreshold is at most 100.
				idleProxiValue = 100;
				idleProxiLevel = 1;
				createIdleProxiListener();
			}
		}
	}
	
	private int _lastScrState;    
    public void setLastScrState(int force) {
        _lastScrState = force;
    }
	
	private void handleBackground() {
		if (0 == foregroundMode) {
			// Foreground is dropped only when foregroundMode is 0 and phoneState is 2. proxiState
			// 1 marks it as already stopped.
			if (2 == phoneState) {				
				if (1 != proxiState) {
					proxiState = 1;
					_stopForeground();
				}
				startedFlag = 0;
			}
		}
	}
	
	private void setBrTarget(int newBr) {
		brState = 1;
		brTarget = newBr;
		// brNext is one below the target but never below 2. For example, target 100 gives 99,
		// target 2 gives 2, and target 1 gives 2.
		if (brTarget <= 1) {
	       	brNext = 2;
		}else{
	       	brNext = brTarget - 1;
	    }
	}
	
	private void toastBr(int Level) {
		formatMask = toastTemplate.concat(" #1%");
		formattedText = Methods.formatStr(formatMask, formatSymbol, String.valueOf(Level));
		showToastAutoCancel(formattedText);
	}
	
	private void doHoldMaxBr() {
		setMaxBrMode(1);
		brightnessView.doStartMaxBr();
	}
	
	private void applyBrightness(int value) {
		setBrTarget(value);
		if (1 == vibraOnBr) {
			vibra(vibrBrightnessTime);
		}
		hiSystemBrightness_setBr(value);
		toastBr(value);
		// The last value passed to hiSystemBrightness_setBr is brNext, not the requested value.
		hiSystemBrightness_setBr(brNext);
		// Only exactly 100 enters max-brightness hold. Any other value removes the view, stops
		// stepping and leaves max mode.
		if (value == 100) {
			doHoldMaxBr();
		}else{
			brightnessView.doRemove();
			brStepTimer.stop();
			setMaxBrMode(0);
		}
	}
	
	void applyBrightnessMode(int NewState) {
    	switch (NewState) {
    		case 0:
	        	// Toggle: below 50% jumps to 100, otherwise drops to 1.
	        	if (50 > curBrightness) {
	        		applyBrightness(100);
	        	}else{
	        		applyBrightness(1);            			
	    		}
    		break;
    		case 1:
    			// With brStepTarget 50: current 30 goes to 50, current 49 goes to 100 because 49+1
    			// is not below 50, and current 100 goes to 1.
    			if (curBrightness+1 < brStepTarget) {
    				applyBrightness(brStepTarget);
    			}else{
    				if (curBrightness < 100) {
                		applyBrightness(100);            			
            		}else{
            			applyBrightness(1);
            		}
    				
    			}
    		break;
    		case 2:
	        	if (curBrightness < 100) { 	
	        		// The current level is saved before jumping to 100, so the next state-2 event
	        		// can restore it. If the key is absent, the level stays at 100.
	        		tuningPrefsEditor.putInt("_curBrightness", curBrightness);
	        		brightnessSaved = tuningPrefsEditor.commit();
	        		applyBrightness(100);            			
	        	}else{            			
        			if (tuningPrefs.contains("_curBrightness")) {
                		applyBrightness(tuningPrefs.getInt("_curBrightness", 0));
            		}else{
            			applyBrightness(100);
            		}
	            }
    		break;
    	}
    }
	
	private int hiSystemBrightness_getBr() {
		int sysBr;
		sysBr = android.provider.Settings.System.getInt(
				common_content_resolver, android.provider.Settings.System.SCREEN_BRIGHTNESS,
				255); //255 default value
		// Scales the 0-255 setting to a percentage. Multiplying first keeps integer division from
		// truncating to 0: 128 gives 50, 255 gives 100. A missing setting reads as 255, which is
		// 100%.
		sysBr = sysBr*100;
		sysBr = sysBr/255;
		return sysBr;
	}
	
	private void stopInIdleProxi() {
		// Acts only when the idle listener was started (state 0). The initial -1 and the stopped
		// state 1 are both skipped.
		if (0 == idleProxiStateB && 1 != idleProxiStateB) {
			idleProxiStateB = 1;
			if (1 == idleProxiEnabled) {
				IntLog.add("In Idle Proximity sensor Stopped");
				cancelIdleProxiListener();
			}
		}
	}
	
	private void resetShake() {
		if (1 == shakeDetected) {
			shakeDetected = 0;
			if (1 == brState) {
				brState = 2;
				brightnessRestoreTimer.start(1, 500, true);
			}
		}
		shakeCount = shakeFlag = 0;
		if (1 != shakeCountState) {
			shakeCountState = 1;    					
			if (2 == shakeMode) {
				if (0 == keepIdleProxi) {
					stopInIdleProxi();
				}
			}
		}
		if (1 != shakeEndState) {
			shakeEndState = 1;
			// shakeWindow is narrowed to int for the timer.
			shakeEndTimer.start(1, (int)shakeWindow, true);
			shakeStartTimer.stop();
		}
		shakeDirection = shakeState = 0;
	}
	
	private void doCalcShakeDif() {		
		shakeDifference = SystemClock.elapsedRealtime() - lastShakeTime;
	}
	
	private void showAnswer(int holdMS) {
		remViewsSet();
		viewsSet.doShowAnswer();
		viewsSet.doFastDim();		
		viewsRemoveTimer2.start(1, holdMS, true);
	}
	
	// priorMode: 0 - min, 1 - normal, 2 - max
	private void setPriority(int priorMode) {
		// The cache is one field shared by all threads, but setPriority changes only the calling
		// thread. A repeat mode from another thread therefore changes nothing.
		if (priorMode != lastThreadPriority) {
			lastThreadPriority = priorMode;
			switch (priorMode) {
		        case 0:
		        	IntLog.add("Thread.MIN_PRIORITY");
		        	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		        	break;
		        case 1:
		        	IntLog.add("Thread.NORM_PRIORITY");
		        	Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		        	break;
		        case 2:
		        	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		        	IntLog.add("Thread.MAX_PRIORITY");
		        	break;
		        default:
		    }
		}		
	}
	
	private void unplugAPI() {
		IntLog.add("Simulate HS unplug");
		answerEndCall.unplugHS();
	}
	
	void onUnplugChannel(int NewState) {
    	switch (NewState) {
    		case 1:
    			unplugAPI();
    		break;
    	}
    }
	
	private void plugAPI() {
		IntLog.add("Simulate HS plug");
		answerEndCall.plugHS();
	}
	
	void onPlugChannel(int NewState) {
    	switch (NewState) {    		
    		case 1:
    			plugAPI();
    		break;
    	}
    }
	
	private void setInCallFlag(int Value) {
		IntLog.add("save isInCall="+Integer.toString(Value));
		mainPrefsEditor.putInt("isInCall", Value);
		isInCallSaved = mainPrefsEditor.commit();
	}
	
	private void chkEndCallRootHelper() {
		if (rootHelperStarted) {
			rootHelperShell.run("su", "end_call", -1L);
		}else{
			endCallSelf();
		}
	}
	
	private void endCallSelf() {
		if (1 == iTelephonySeparateProc) {
			tempIntent.setAction("END_CALL");
    		getApplicationContext().startService(tempIntent);
		}else{
    		answerEndCall.end_call_API();
		}
	}

	public void setFocusAnswerViewKey(int focusAnswerViewKey) {
		this.focusAnswerViewKey = focusAnswerViewKey;
	}
	
	private void comSuShellExec(String command, long timeout) {
		if (comSuShell == null) {
			createComSuShell();
		}
        comSuShell.exec(command, timeout);
    }
	
	private void exec(final String cmdStr) {
		shellTimeout = 2800;
		// The thread runs its own command, even when another exec follows before it starts.
		execThread = new Thread(new Runnable(){
			@Override
			public void run() {        		
				comSuShellExec(cmdStr, shellTimeout);
	        }
		});
		execThread.start();
	}
	
	private void comSuShellRun(String cmdStr, long timeout) {
		if (comSuShell == null) {
			createComSuShell();
		}
		comSuShell.run("su", new String[]{cmdStr, "exit"}, timeout);
	}
	
	private void execSU(final String cmdStr) {
		shellTimeout = 2800;
		execSuThread = new Thread(new Runnable(){
			@Override
			public void run() {
				comSuShellRun(cmdStr, shellTimeout);
	        }
		});
		execSuThread.start();
	}
	
	void onEndCallChannel(int NewState) {
    	switch (NewState) {
    		case 0: //end_call_by_simulate_hs_button		
    			IntLog.add("Try End Call by simulate HS button");				
				onPlugChannel(hsButtonIndex);
				// When a plug broadcast is needed, the button press is deferred to
				// endCallPlugTimer instead of being sent here.
				plugBroadcastNeeded =
					answerEndCall.isNeedPlugBroadcast().readInt();
				if (1 == plugBroadcastNeeded) {			
					endCallPlugTimer.start(9, 100, true);
				}else{					
					// Reads the value written by setInCallFlag. A missing key counts as no call in
					// progress.
					isInCall = mainPrefs.getInt("isInCall", 0);
					IntLog.add("read isInCall="+Integer.toString(isInCall));
					
					if (0 == isInCall) {
						IntLog.add("Call already ended. Abort simulate HS button.");
						// Undoes the simulated plug done above, so the headset state is not left
						// plugged.
						onUnplugChannel(hsButtonIndex);
					}else{
						if (0 == longDownMode) {
							IntLog.add("Simulate HS long_down");							
							answerEndCall.send_button_long_down();
							endLongDownTimer.start(1, 50, true);
						}else{
							IntLog.add("Simulate HS down");
							answerEndCall.send_button_down();
							endDownTimer.start(1, 50, true);
						}
					}
				}
			break;
    		case 1: //end_call_by_API
				IntLog.add("Try End Call by API");
    			chkEndCallRootHelper();
			break;
    		case 2: //end_call_by_service_call
    			IntLog.add("Try End Call by service call");
    			endCallTransactionCode =
					answerEndCall.getITelephonyEndCallTransaction().readInt();
    			// -1 means no transaction code is available, so nothing runs.
    			if (-1 != endCallTransactionCode) {
    				if (0 == endCallRootMode) {
    					exec("service call phone " + Integer.toString(endCallTransactionCode));
    				}else{
    					execSU("service call phone " + Integer.toString(endCallTransactionCode));
    				}
    			}
    			
    		break;
    		case 3:
    			IntLog.add("Try End Call by inject key event");
    			if (0 == endCallRootMode) {
    				plugAPI();
    				plugBroadcastNeeded =
    					answerEndCall.isNeedPlugBroadcast().readInt();
    				if (1 == plugBroadcastNeeded) {
    					endCallTimer.start(9, 100, true);
    				}else{
    					focusAnswerEndView.endCall();
    				}
    			}else{
    				// 6 is KeyEvent.KEYCODE_ENDCALL.
    				execSU("input keyevent 6");
    			}
    		break;
    	}
    }
	
	private void chkAnswerRootHelper() {
		if (rootHelperStarted) {
			rootHelperShell.run("su", "answer", -1L);
		}else{
			answerSelf();
		}
	}
	
	private void answerSelf() {
		if (1 == iTelephonySeparateProc) {
			tempIntent.setAction("ANSWER");
    		getApplicationContext().startService(tempIntent);
		}else{
			answerEndCall.answer_API();
		}
	}
	
	void onAnswerChannel(int NewState) {
    	switch (NewState) {
			case 0: //answer_by_simulate_hs_button
				IntLog.add("Try Answer by simulate HS button");
				onPlugChannel(hsButtonIndex);
				plugBroadcastNeeded =
					answerEndCall.isNeedPlugBroadcast().readInt();
				if (1 == plugBroadcastNeeded) {			
					answerPlugTimer.start(9, 100, true);
				}else{
					isInCall = mainPrefs.getInt("isInCall", 0);
					IntLog.add("read isInCall="+Integer.toString(isInCall));
					
					// The button is not pressed if the saved state already says in call; the
					// simulated plug is undone instead.
					if (1 == isInCall) {
						IntLog.add("Call already answered. Abort simulate HS button.");
						onUnplugChannel(hsButtonIndex);
					}else{
						IntLog.add("Simulate HS button down");
						answerEndCall.send_button_down();
						answerButtonTimer.start(1, 50, true);	
					}
				}				
    		break;
    		case 1: //answer_by_API
				IntLog.add("Try Answer by API");
    			chkAnswerRootHelper();
    		break;
    		case 2: //answer_by_service_call
    			IntLog.add("Try Answer by service call");
    			answerTransactionCode =
					answerEndCall.getITelephonyAnswerTransaction().readInt();
    			if (-1 != answerTransactionCode) {
    				if (0 == answerRootMode) {
    					exec("service call phone " + Integer.toString(answerTransactionCode));
    				}else{
    					execSU("service call phone " + Integer.toString(answerTransactionCode));
    				}
    			}
    		break;
    		case 3:
    			IntLog.add("Try Answer by inject key event");
    			if (0 == answerRootMode) {
    				plugAPI();
    				plugBroadcastNeeded =
    					answerEndCall.isNeedPlugBroadcast().readInt();
    				if (1 == plugBroadcastNeeded) {
    					answerInjectTimer.start(9, 100, true);
    				}else{
    					focusAnswerEndView.answer();
    				}
    			}else{
    				// 79 is KeyEvent.KEYCODE_HEADSETHOOK.
    				execSU("input keyevent 79");
    			}
    		break;
    	}
    }
	
	private void answer() {
		if (0 == answerLocked) {
			setPriority(2);
			IntLog.add("Try ANSWER");
			logIsSysApp();
			// The answer channel runs only in phoneState 0. Priority is raised and logged even
			// when it is skipped.
			if (0 == phoneState) {
				onAnswerChannel(answerIndex);
			}
		}
	}
	
	private void doAnswerOpt() {
		remViewsSet();
		pendingRemoveViews = answerOptState = 1;
		showAnswer(5000);
		// True for any non-empty reason. A null answerReason would throw NullPointerException.
		if (0 != answerReason.compareToIgnoreCase("")) {
			IntLog.add(answerReason);
		}
		if ((1 == answerOptFlag) && (1 == answerOptMode)) {
			answerOptTimer.start(1, 20, true);
		}
		answer();		
	}
	
	private void answerBySensors() {
		if (
			(0 == answerLocked) && 
			(3 != callProcessState) && 
			(0 == phoneState) && 
			(0 == answerBlocked)) {
			// callProcessState 3 is set first, so further sensor triggers during the same ring skip
			// this block.
			callProcessState = 3;			
			// The ring-volume flag is committed before ringing is silenced.
			mainPrefsEditor.putInt("_cntAdjustringVol", 1);
			cntAdjustringVolSaved = mainPrefsEditor.commit();
			if (1 == mainPrefs.getInt("_vibAdjusted", 0)) {
				vibrator.cancel();
			}
			stopAlarm();
			setRingVol(0);			
			doAnswerOpt();
		}
		// Cleared on every call, whether or not an answer was attempted.
		answerReason = "";
	}
	
	private void vibrEnd() {
		if (1 == vibrEndEnabled) {
			vibrThread = new Thread(new Runnable(){
				@Override
				public void run() {        		
					// Repeat index -1 plays the pattern once.
					patternVibrator.vibrate(vibrationPattern, -1);
		        }
			});
			vibrThread.start();
		}
	}
	
	private void setProgCallEnded(int Value) {
		mainPrefsEditor.putInt("progCallEnded", Value);
		progCallEndedSaved = mainPrefsEditor.commit();
	}
	
	private int isBTinUse(int useA2dp) {
	       AudioManager am = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	       // SCO always counts as in use. A2DP counts only when useA2dp is 1.
	       if (am.isBluetoothScoOn() || (1 == useA2dp && am.isBluetoothA2dpOn())) {
			return 1;
		}else{
			return 0;
		}
	}
	
	private int chkPerm(String perm) {
		return Funcs.chkPerm(service, perm);
	} 
	
	void logSpeakerState(int NewState) {
    	switch (NewState) {
    		case 0:
    			IntLog.add("Do Speaker Off");
    		break;
    		case 1:    			
    			IntLog.add("Do Speaker On");
      		break;
    	}
    }
	
	private void setAudioModeForSP(int mode) {
		Funcs.setAudioMode(getApplicationContext(), mode);
	}
	
	private void chkSPRootHelper(int enabled) {
		if (rootHelperStarted) {
			if (1 == enabled) {
				rootHelperShell.run("su", "sp_on", -1L);
			}else{
				rootHelperShell.run("su", "sp_off", -1L);
			}
		}else{
			spSelf(enabled);
		}
	}
	
	private void chkRestartProxiWL() {
		proxiWlResult = wakeLocks.proxiWLsuccess().readInt();
		if (1 == proxiWlResult) {
			IntLog.add("Cancel PROXIMITY_SCREEN_OFF_WAKE_LOCK");
			wakeLocks.stopProxiWakeLock();
			if (0 == answerLocked) {
				IntLog.add("Set PROXIMITY_SCREEN_OFF_WAKE_LOCK");
				wakeLocks.startProxiWakeLock();	
			}
		}else{
			if (0 == answerLocked) {
				IntLog.add("Set PROXIMITY_SCREEN_OFF_WAKE_LOCK");
				wakeLocks.startProxiWakeLock();
			}
			IntLog.add("Cancel PROXIMITY_SCREEN_OFF_WAKE_LOCK");
			wakeLocks.stopProxiWakeLock();
		}
	}	
	
	private void chkNeedTakeFocus() {
		// The focus activity is started only below API 19. The intent is built once and reused.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (null == intentTakeFocus) {
				intentTakeFocus = new Intent("", null, getApplicationContext(), TakeFocus.class);                       
			    intentTakeFocus.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
				    Intent.FLAG_ACTIVITY_NO_ANIMATION);  
			}			
			getApplicationContext().startActivity(intentTakeFocus);
		}		
	}
	
	private void doSPVisual() {
		// Focus is taken only while phoneState is 1 and no end-call is marked in progress.
		if (
				(1 == phoneState) &&
				(0 == mainPrefs.getInt("endCallInProcess", 0))) {
			chkNeedTakeFocus();
		}
	}
	
	private BTWatcher mBTWatcher;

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
	public int pendingRotateAction;
	public int zenModeCurrent;
	public int zenModeSaved;
	public int zenRestoreResult;
	public int dndModeCurrent;
	public int dndModeSaved;
	public int dndRestoreResult;
	public int effectivePhoneState;
	public int phoneStateLocked;
	public int speakerRestartFlag;
	public int forceSpeakerState;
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
	public MTimer vibTimer;
	public MTimer vibAlarmTimer;
	public MTimer vibAlarmStopTimer;
	public MTimer speakerCheckTimer;
	public MTimer speakerRetryTimer;
	public MTimer speakerErrorTimer;
	public MTimer spOnDelayTimer;
	public MTimer faceTimer;
	public MTimer faceUpTimer;
	public MTimer pocketTimer;
	public long[] vibPattern;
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

	int getSpeakerStateInCall() { return Funcs.getSpeakerStateInCall(getApplicationContext()); }

	// Retries the speaker switch with different audio modes, then falls back to the root helper
	private void chkSPChanged()
	{
		if (speakerState != getSpeakerStateInCall())
		{
			IntLog.add("Speaker mode not changed, retry");
			setAudioModeForSP(AudioManager.MODE_IN_CALL);
			logSpeakerState(speakerState);
			((AudioManager) getApplicationContext().getSystemService("audio")).setSpeakerphoneOn(speakerState != 0);
			if (speakerState != getSpeakerStateInCall())
			{
				IntLog.add("Speaker mode not changed, retry");
				setAudioModeForSP(AudioManager.MODE_CURRENT);
				logSpeakerState(speakerState);
				((AudioManager) getApplicationContext().getSystemService("audio")).setSpeakerphoneOn(speakerState != 0);
				if (speakerState != getSpeakerStateInCall())
				{
					IntLog.add("Speaker mode not changed, retry");
					setAudioModeForSP(AudioManager.MODE_NORMAL);
					logSpeakerState(speakerState);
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
					setAudioModeForSP(AudioManager.MODE_NORMAL);
					onSPSuccess();
				}
			}
			else
			{
				setAudioModeForSP(AudioManager.MODE_NORMAL);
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
		if (1 == saveVolumesEnabled) routeVol(1);
		if (chkPerm("android.permission.MODIFY_AUDIO_SETTINGS") == 0)
		{
			IntLog.add("MODIFY_AUDIO_SETTINGS permission not granted!");
		}
		logSpeakerState(speakerState);
		if (useRootForSpeaker == 1)
		{
			chkSPRootHelper(speakerState);
		}
		else
		{
			((AudioManager) getApplicationContext().getSystemService("audio")).setSpeakerphoneOn(speakerState != 0);
			chkSPChanged();
		}
		if (1 == saveVolumesEnabled) routeVol(0);
	}

	// inCallVolumeControl: each route (ear, speaker, Bluetooth, headset) keeps its own call volume.
	// Before a speaker switch the level is saved for the route in use (save 1); after it, the level
	// saved for the new route is set (save 0).
	private void routeVol(int save)
	{
		AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		String route = am.isSpeakerphoneOn() ? "speakerVol" : 1 == isBTinUse(btCheckMode) ? "bluetoothVol" : am.isWiredHeadsetOn() ? "headsetVol" : "earVol";
		int vol = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		int saved = mainPrefs.getInt(route, vol);
		if (1 == save)
		{
			mainPrefsEditor.putInt(route, vol);
			mainPrefsEditor.commit();
		}
		else if (vol != saved)
		{
			IntLog.add(Methods.formatStr(voiceCallVolFmt, voiceCallVolSym, String.valueOf(vol), String.valueOf(saved)));
			setInCallVol(saved);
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
		spOnDelayTimer.stop();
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
			// Released while the screen is off near the ear: the idle delay turns it off again.
			if (!hi_isScrOn()) proxiResetNeeded = needProxiWlReset = 1;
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
				setRingerMode(ringModeValue);
				break;
			case 1:
				setRingerMode(ringModeValue);
				break;
			case 2:
				setRingerMode(ringModeValue);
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
				vibPattern = parseVibPattern(vibPatternStr);
				// The duration passes through the "vib_dur" global, and the timer reads it back
				// from there.
				GlobalVarManager.addVar("vib_dur", new Memory().setValue(vibPatternDuration));
				setVibrateState(1);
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
				setVibrateState(1);
				vibTimer.start(1, GlobalVarManager.getVar("vib_dur").readInt(), true);
				setVibrating(1);
			}
			prefsEditor.putInt("_cntAdjustringVol", 0);
			cntAdjustRingVolSaved = prefsEditor.commit();
		}
		else
		{
			finishRingAdjust();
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
					if (((AudioManager) getApplicationContext().getSystemService("audio")).getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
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
		// A missing saved value reads as 0, so the restore would set the ring volume to 0.
		lastRingerVol = settingsPrefs.getInt("_lastRingerVolume", 0);
		curRingerVol = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_RING);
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
			// Music, alarm, notification, system and DTMF are restored in turn. Each restore
			// uses flags 0, so no UI or sound is shown. A missing key reads as 0 and sets
			// that stream to 0. These messages log current before saved, while the ring messages
			// log saved before current.
			lastVol = settingsPrefs.getInt("_lastMusicVolume", 0);
			curVol = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_MUSIC);
			if (lastVol != curVol)
			{
				musicVolMsg = Methods.formatStr(musicVolMask, musicVolSym, String.valueOf(curVol), String.valueOf(lastVol));
				IntLog.add(musicVolMsg);
				((AudioManager) getApplicationContext().getSystemService("audio")).setStreamVolume(AudioManager.STREAM_MUSIC, lastVol, 0);
			}
			lastVol = settingsPrefs.getInt("_lastAlarmVolume", 0);
			curVol = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_ALARM);
			if (lastVol != curVol)
			{
				alarmVolMsg = Methods.formatStr(alarmVolMask, alarmVolSym, String.valueOf(curVol), String.valueOf(lastVol));
				IntLog.add(alarmVolMsg);
				((AudioManager) getApplicationContext().getSystemService("audio")).setStreamVolume(AudioManager.STREAM_ALARM, lastVol, 0);
			}
			lastVol = settingsPrefs.getInt("_lastNotifiVolume", 0);
			curVol = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			if (lastVol != curVol)
			{
				notifiVolMsg = Methods.formatStr(notifiVolMask, notifiVolSym, String.valueOf(curVol), String.valueOf(lastVol));
				IntLog.add(notifiVolMsg);
				((AudioManager) getApplicationContext().getSystemService("audio")).setStreamVolume(AudioManager.STREAM_NOTIFICATION, lastVol, 0);
			}
			lastVol = settingsPrefs.getInt("_lastSysVolume", 0);
			curVol = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_SYSTEM);
			if (lastVol != curVol)
			{
				sysVolMsg = Methods.formatStr(sysVolMask, sysVolSym, String.valueOf(curVol), String.valueOf(lastVol));
				IntLog.add(sysVolMsg);
				((AudioManager) getApplicationContext().getSystemService("audio")).setStreamVolume(AudioManager.STREAM_SYSTEM, lastVol, 0);
			}
			lastVol = settingsPrefs.getInt("_lastDtmfVolume", 0);
			curVol = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_DTMF);
			if (lastVol != curVol)
			{
				dtmfVolMsg = Methods.formatStr(dtmfVolMask, dtmfVolSym, String.valueOf(curVol), String.valueOf(lastVol));
				IntLog.add(dtmfVolMsg);
				((AudioManager) getApplicationContext().getSystemService("audio")).setStreamVolume(AudioManager.STREAM_DTMF, lastVol, 0);
			}
		}
	}

	// Restores ringer mode, DnD/zen modes and volumes saved before the call
	void handleCallType(int index)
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
					setRingerMode(settingsPrefs.getInt("_lastRingerMode", 0));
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
		scrOffPhase = accelPhase = accelMode = shakeMode = screenOnMode = ringType = proxiPhase = ringRestoreMode = ringMode = ringState = callMode = phoneState = param;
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

	void answerOnRotate(int index)
	{
		switch (index)
		{
			case 0:
				// canAnsRot passes proxiCovered: uncovered (0) only records a pending rotate action,
				// covered (1) answers at once.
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
			answerOnRotate(proxiCovered);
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
			if (AudioManager.RINGER_MODE_NORMAL == ((AudioManager) getApplicationContext().getSystemService("audio")).getRingerMode())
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

	void dispatchFaceUpChannel(int index)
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
				horizontalState = proxiAnswerEnabled = faceUpFlag = 0;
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
				horizontalState = proxiAnswerEnabled = faceUpFlag = 1;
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

    public boolean idleDelaySaved;
    public boolean acPowerTimeSaved;
    public boolean checkScrOnTimeSaved;
    public boolean acPowerDisTimeSaved;
    public boolean scrOnTimeCommitted;
    public boolean appOrientationSaved;
    public boolean gpsStateSaved;
    public DevicePolicyManager common_device_policy_manager;
    public int appIndex;
    public double disconnectDelta;
    public double disconnectDeltaReverse;
    public double connectDelta;
    public double connectDeltaReverse;
    public long alarmInterval;
    public int alarmCount;
    public int scrOffPhase;
    public int accelTicks;
    public int accelStateValue;
    public int scrCount;
    public int tiltA;
    public int tiltB;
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
    public MTimer gestureTimer;
    public MTimer gpsTimer;
    public MTimer gpsStopTimer;
    public MTimer scrOffDelayBrTimer;
    public String[] appList;
    public String[] appParts;
    public int accelState = -1;
    public String fmtSym = "%";
    public int accelTrigger = -1;
    public int shakeXTrigger = -1;
    public int shakeWaitTrigger = -1;
    public int spTrigger = -1;
    public int dimTrigger = -1;
    public int faceDownTrigger = -1;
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

    private void idleCheck() {
        // idleMode 0 idles unconditionally; any other mode idles only when no Bluetooth device is
        // in use and no wired headset is plugged in.
        if (idleMode == 0) {
            offFaceDown_UpSideDown();
        } else if (isBTinUse(btDevice) == 0
                && (((AudioManager) getApplicationContext().getSystemService("audio")).isWiredHeadsetOn() ? 1 : 0) == 0) {
            offFaceDown_UpSideDown();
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

        // Only phase 2 (idle) turns the screen back off; any other phase just records the cause.
        scrOffByAction(scrOffPhase);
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
    void checkPowerConnect(int index) {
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
            resetShakeMain();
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
            shakeHighThreshold = shakeXThreshold = settingsPrefs2.getInt("shakeXThreshold", 0);
            // The negative threshold mirrors the positive one for the opposite direction.
            shakeLowThreshold = shakeXThresholdNeg = 0.0F - shakeXThreshold;
        }

        if (1 == (settingsPrefs2.contains("shakeOneDirMaxTime") ? 1 : 0)) {
            shakeTimeout = shakeMaxTime = settingsPrefs2.getLong("shakeOneDirMaxTime", 0L);
        }
        if (1 == (settingsPrefs2.contains("shakeOneDirMinTime") ? 1 : 0)) {
            shakeMinDuration = shakeMinTime = settingsPrefs2.getLong("shakeOneDirMinTime", 0L);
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
        rotParam = rotBase = userRotation = rotSettleTarget = gPhoneRotation;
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
        rotWatchTimer.start(0,1000,true);
    }

    void dispatchRotChangeChannel(int index) {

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
            rotWatchTimer.stop();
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

    // The foreground app gets the rotation saved for it in the "package:rotation" list
    public void onNewActivityInForeground(String param) {
        appPkg = param;
        appList = Methods.splitStr(settingsPrefs2.getString("appOrientation", ""), "|", 0);
        if (1 == rotSettleFlag) for (String app : appList) {
            appParts = Methods.splitStr(app, ":", 0);
            if (appParts.length == 2 && appPkg.compareToIgnoreCase(appParts[0]) == 0) {
                userRotation = Integer.parseInt(appParts[1]);
                autoRotateTimer.start(1, 300, true);
            }
        }
    }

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
            Toast.makeText(getApplicationContext(), appRotBuilder.toString(), Toast.LENGTH_LONG).show();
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
        faceState = liftState = 0;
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
        flipTriggerState = -1;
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

    private void setGpsInUse(int param) {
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
        scrOffByAction(scrOffPhase);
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
        callActive = 0;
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
        // The headset screen-off latch is re-armed for the next call.
        scrOffState = 1;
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

	/**
	 * Static, so its value is shared by every instance of the service in the process.
	 */
	private static int aodStarted;
	public ScreenReceiver screenReceiver;
	public boolean accelListenerStarted;
	public boolean screenOffTimeCommitted;
	public boolean autostartSaved;
	public boolean spScreenControlSaved;
	public String accelStateText;
	public int screenOnMode;
	public float accelValue;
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
	public int screenOffEvents;
	public int clickGuardShown;
	public int waitRepeats;
	public int accelAlwaysOn;
	public int pollDisabled;
	public int keepIdleProxi;
	public int autoScrOff;
	public int brRestoreMode;
	public int brightnessViewShown;
	public int brRestoreDelay;
	public int viewsSetShown;
	public MTimer idleTimer;
	public MTimer accelResetTimer;
	public MTimer shakeCheckTimer;
	public MTimer rateChangeTimer;
	public MTimer shakeSampleTimer;
	public MTimer aodTimer;
	public MTimer homeHoldTimer;
	public MTimer homeDoubleTimer;
	public MTimer dimStopTimer;
	public MTimer screenReceiverTimer;
	public MTimer alarmVolumeResetTimer;
	public MTimer endItTimer;
	public MTimer brightnessRemoveTimer;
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

	void dispatchBrChannel(int index) {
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
					dispatchAfterScrOn(brRestoreMode);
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
			dispatchBrChannel(!hi_isScrOn() ? 0 : 1);
		}
		completePreIdle();
	}

	private void endCall() {
		if (masterState == 0) {
			IntLog.add("Try END CALL");
			logIsSysApp();
			// The in-call flag is re-read from preferences on each attempt. Only 1 leads to ending
			// the call.
			inCallState = settingsPrefs.getInt("isInCall", 0);
			IntLog.add("read isInCall=".concat(String.valueOf(inCallState)));
			if (1 == inCallState) {
				onEndCallChannel(endCallMethod);
			}
		}
	}

	private void onAccelSignal() {
		if (masterState == 0) {
			if (endCallOnlyMode == 0) {
				vibrEnd();
				setTakeFocusStopFlag(1);
				setEndCallInProcess(1);
				setProgCallEnded(1);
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
				curBrightness = savedBrightness = 100;
			} else {
				curBrightness = savedBrightness = hiSystemBrightness_getBr();
			}
			applyBrightnessMode(brightnessMode);
		}
	}

	void onIdleShake(int index) {
		switch (index) {
			case 0:
				if (1 == launchEnabled) {
					if (1 == vibrateEnabled) {
						vibra(vibrDuration);
					}
					getApplicationContext().startActivity(menuIntent);
				} else {
					setBr_vib(0);
				}
				break;
			case 1:
				setBr_vib(0);
				break;
		}
	}

	void dispatchShakeAction(int index) {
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
				onIdleShake(shakeScreenMode);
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
			dispatchShakeAction(shakeMode);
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
		rateSlower(param);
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
				rateFaster(accelRate);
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
	void rateFaster(int index) {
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
	void rateSlower(int index) {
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
			rotWatchTimer.stop();
			rotBtnView.doRemove();
			if (2 == shakeMode) {
				accelLogTimerHigh2.stop();
				accelLogTimerLow2.stop();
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
		// A Service context needs FLAG_ACTIVITY_NEW_TASK in order to start an
		// activity. setFlags replaces any flags already on the intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	private void goHome() {
		IntLog.add("Go Home Screen");
		startHomeActivityByName(homeScrName);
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
			rotState = rotBtnShown = 0;
			// 4 matches none of the rate cases, so the next rateFaster or rateSlower call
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
				if (masterState == 0) {
					clickGuardShown = 1;
					viewsSet.doShowClickGuard();
				}
				break;
			}
			case 2: {
				prefsEditor.putInt("clickGuard_clicked", 0);
				clickGuardCommitted = prefsEditor.commit();
				if (masterState == 0) {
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
		refTime = screenOnTime = settingsPrefs.getLong("screenOnTime", 0L);
		checkPowerConnect(settingsPrefs.contains("ACPowerTime") ? 1 : 0);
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
			brightnessRemoveTimer.start(1, 1000, true);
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
		saveScreenOnTime();
		onIdleCheck();
		// A pending delayed stop is finished first so that startAccel below starts the sensor
		// afresh.
		if (1 == accelDelayedStop) {
			accelResetTimer.stop();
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
		dimStopTimer.stop();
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

	void applyScreenOffMode(int index) {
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
					alarmVolume = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_ALARM);
				}
				// Ramp step: total ramp time spread over the alarm stream's volume range
				alarmRampTimer.start(0,
						settingsPrefs2.getInt("adjustAlarmTime", 0) * 1000 / ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamMaxVolume(AudioManager.STREAM_ALARM),
						true);
				IntLog.add("set Alarm Volume ".concat("1"));
				((AudioManager) getApplicationContext().getSystemService("audio")).setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
				rampVolume = 1;
				rampMax = settingsPrefs2.getInt("adjustAlarmMaxVolume", 0);
			} else {
				alarmRampTimer.stop();
				// The 500 ms delay lets a quick re-trigger cancel the reset and keep the saved
				// volume.
				alarmVolumeResetTimer.start(1, 500, true);
			}
		}
	}

	private void stopMasterProxi() {
		cancelMasterProximityListener();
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
		if (masterState != 0) {
			// 15 ticks of 200 ms
			waitRepeats = 15;
			answerPollTimer.start(waitRepeats, 200, true);
		}
	}

	private void masterEndIT() {
		stopToast();
		endItTimer.start(1, 300, true);
	}

	private void setSPScreenControl(int param) {
		settingsEditor.putInt("SPscreenControl", param);
		spScreenControlSaved = settingsEditor.commit();
	}

    public Intent serv_st_intent;
    public int inCallProxiEnabled;
    public int afterCallCleared;
    public int testStep;
    /**
     * -1 until doStopOpt first unregisters lightListener. After that it is 1, and later stops
     * skip the unregister.
     */
    public int sensorListenerState = -1;
    public int proxiInCallState = -1;
    public boolean masterProximityListenerStarted;
    public boolean lastServStateCommitted;
    public boolean idleStateSaved;
    public boolean answerFlagCleared;
    public boolean endFlagCleared;
    public int foregroundOffIndex;
    public int staticCounter;
    public String autoAnswerReason;
    public int contactLookup;
    public int hookKeysMode;
    public long delayMs;
    public int delayCount;
    public int timerIntervalMs;
    public int hookMode;
    public int brMode;
    public int partialWakeEnabled;
    public int doStopFlag;
    public Intent accessibilityIntent;
    public int ringOptB;
    public int phaseState;
    public int ringOptA;
    public int callerNameEnabled;
    public int phoneReceiverState = -1;
    public int ringMode;
    public int partialWakeHeld;
    public int stopRequested;
    public int masterTriggerState = -1;
    public static SettingObserver settingObserver;
    public MTimer proxiTestTimer;
    public MTimer masterProxTimer;
    public MTimer masterCheckTimer;
    public MTimer masterTimer;
    public MTimer endMasterTimer;
    public MTimer afterCallTimer2;
    public MTimer nonProgEndTimer2;
    public MTimer ringStartTimer2;
    public MTimer periodicTimer;
    public MTimer accessibilityCheckTimer;
    public MTimer proxiTestTimeout;
    public MTimer killTimer;
    public MTimer autoAnswerTimer2;
    /**
     * Keeps only the most recent reading in lightEvent. Accuracy changes are ignored.
     */
    public SensorEventListener sensorListener = new SensorEventListener () {
    public void onAccuracyChanged (Sensor sensor, int accuracy){

         }

    public void onSensorChanged (SensorEvent event) {
        lightEvent = event;
}};
    public SensorEventListener masterProximityListener;
    public Intent dialogIntent;
    public int ringUnanswered;
    public int lighterShown;
    public SharedPreferences common_shared_prefs;
    public ShutdownReceiver shutdownReceiver;
    public PhoneReceiver phoneReceiver;
    public LighterView lighterView;
    public TouchHook touchHook;
    public RingIncAlarm ringIncAlarm;
    public int forceSpeaker;
    public int ringPending;
    public Thread closeThread;
    public AlarmReceiver alarmReceiver;

        /**
         * Step 0 ends a running master run, if any, then vibrates for 200 ms. Step 1 clears the
         * toast and starts proxiTestTimer2. Other steps do nothing.
         */
        void afterSpeakerOff(int step) {
        switch (step) {
            case 0:
                if (masterState != 0) {
                    masterEndIT();
                }
                vibra(200);
                break;
            case 1:
                stopToast();
                proxiTestTimer2.start(20, 100, true);
                break;

        }
    }

        /**
         * Called from masterProximityListener on every open/close transition, with testStep
         * choosing the stage. Stages 1, 3 and 5 act on both states and reset testStep to 0, so a
         * further transition lands in the empty case 0 until a timer sets a new step. Stages 2, 4
         * and 6 act only while the sensor reads closed.
         */
        void handleProxiTestStep(int step) {
         switch (step) {
        case 1:
            if (proxiState == 0) {
             // Only the open branch cancels the 15 s timeout started by afterSpeakerOn.
             proxiTestTimeout.stop();
             testStep = 0;
             proxiTestTimer.start(1, 1500, true);
         } else {
             testStep = 0;
             wakeCheckTimer.start(1, 2000, true);
         }
            stopToast();
            break;
        case 2:
            if (proxiState != 0) {
             proxiWakeTimer.start(1, 2000, false);
         }
            break;
        case 3:
            if (proxiState == 0) {
             testStep = 0;
             proxiOffTimer.start(1, 1500, true);
         } else {
             testStep = 0;
             proxiCheckTimer.start(1, 2000, true);
         }
            stopToast();
            break;
        case 4:
            if (proxiState != 0) {
             plugWaitTimer3.start(1, 2000, false);
         }
            break;
        case 5:
            stopToast();
            if (proxiState == 0) {
             testStep = 0;
             plugCycleTimer.start(1, 1500, true);
         } else {
             testStep = 0;
             hsUnplugTimer.start(1, 2000, true);
         }
            break;
        case 6:
            testStep = 0;
            if (proxiState != 0) {
             hsPlugTimer.start(1, 2000, false);
         }
            break;
    }
}

        /**
         * The listener is built once and reused. Registration is guarded by
         * masterProximityListenerStarted, so repeated calls never register twice. If
         * registerListener throws, the flag stays false and the next call tries again.
         */
        private void createMasterProximityListener() {

        if (masterProximityListener == null) {
            masterProximityListener = new SensorEventListener() {
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                public void onSensorChanged(SensorEvent event) {
                    // Events still queued after cancelMasterProximityListener are dropped here.
                    if (masterProximityListenerStarted) {
                        // A reading strictly below proxiThreshold counts as open (proxiState 0).
                        // Equal or above counts as closed. The trigger state makes each transition
                        // call handleProxiTestStep once, not on every event.
                        if (proxiThreshold > event.values[0]) {
                            if (proxiTriggerState != 0) {
                                proxiTriggerState = 0;
                                IntLog.add("SP test: proxi opened");
                                proxiState = 0;
                                handleProxiTestStep(testStep);
                            }
                        } else {
                            if (proxiTriggerState != 1) {
                                proxiTriggerState = 1;
                                IntLog.add("SP test: proxi closed");
                                proxiState = 1;
                                handleProxiTestStep(testStep);
                            }
                        }
                    }
                }
            };
        }
        if (!masterProximityListenerStarted) {

            try {
                common_sensor_manager.registerListener(masterProximityListener,
                        common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                        SensorManager.SENSOR_DELAY_UI);
                masterProximityListenerStarted = true;
            } catch (Exception er) {
            }
        }
    }

    /**
     * Clearing masterProximityListenerStarted lets createMasterProximityListener register the same
     * listener again.
     */
    private void cancelMasterProximityListener() {
        if (masterProximityListener != null && masterProximityListenerStarted) {
            common_sensor_manager.unregisterListener(masterProximityListener);
            masterProximityListenerStarted = false;
        }
    }

        /**
         * Case 0 only schedules proxiTestTimer. Case 1 sets testStep to 1, so the next proximity
         * transition enters stage 1 of handleProxiTestStep.
         */
        void afterSpeakerOn(int inStep) {
        switch (inStep) {
            case 0:
                proxiTestTimer.start(1, 1500, true);
                break;
            case 1: // toast, then 15 s timeout for the proximity test
                testStep = 1;
                stopToast();
                stopToast();
                showToast(getResources().getString(R.string.tstDoProxi1));
                vibra(200);
                proxiTestTimeout.start(1, 15000, true);
                break;
        }
    }

        private void chkSP_master() {

        stopToast();

        masterCheckTimer.start(1, 2000, true);

    }

        /**
         * Stops every setup-wizard timer. endMasterTimer and answer-related timers are not stopped
         * here. Through masterTriggerState, the log line and the result dialog happen once per
         * run. The dialog appears only when notifications are on and the stop was not requested.
         */
        private void stopMasterAll() {
        stopMasterProxi();
        masterProxTimer.stop();
        spOnPollTimer.stop();
        spOnFailTimer.stop();
        proxiTestTimeout.stop();
        proxiRetryTimer.stop();
        proxiTestTimer.stop();
        speakerOffTimer2.stop();
        speakerOffFailTimer.stop();
        wakeCheckTimer.stop();
        wakeRetryTimer.stop();
        proxiWakeTimer.stop();
        proxiOffTimer.stop();
        proxiOffPollTimer.stop();
        screenOnPollTimer.stop();
        proxiCheckTimer.stop();
        proxiLockTimer.stop();
        plugWaitTimer3.stop();
        plugCycleTimer.stop();
        plugPollTimer.stop();
        plugCheckTimer.stop();
        hsUnplugTimer.stop();
        screenNotOnTimer.stop();
        screenOnFailTimer.stop();
        hsPlugTimer.stop();
        screenOffFailTimer.stop();
        proxiTestTimer2.stop();
        if (masterTriggerState != 1) {
            masterTriggerState = 1;
            masterTimer.stop();
            IntLog.add("Master stopped." + "\n"
                    + "------------------------------");
            if (settingsMasterMode == 1 && stopRequested == 0) {
                masterLogPending = 1;
                dialogIntent.putExtra("mes", sendLogMessage);
                dialogIntent.putExtra("pos", sendLogPositive);
                dialogIntent.putExtra("tit", sendLogTitle);
                dialogIntent.putExtra("neg", sendLogNegative);
                dialogIntent.putExtra("icon", R.drawable.rfile4921);
                getApplicationContext().startActivity(dialogIntent);
            }
        }
        // masterState must be 0 before doStopOpt. onStop calls stopMasterAll again only while
        // masterState > 0, so this order prevents re-entry.
        masterState = 0;
        if (common_shared_prefs.getInt("autostart", 0) == 0) {
            doStopOpt();
        }
        // Reset only after doStopOpt, which reads stopRequested to decide whether to kill the
        // process.
        stopRequested = 0;
    }

    /**
     * Maps 0, 1, 2, 3 to answerMethodIdx 5, 7, 13, 15. answerWaitFlag is 0 for the first two and 1
     * for the last two. Any other value does nothing.
     */
    void waitAfterSuAttempt(int stepFlag) {
        switch (stepFlag) {
            case 0:
                answerMethodIdx = 5;
                answerWaitFlag = 0;
                wait3000();
                break;
            case 1:
                answerMethodIdx = 7;
                answerWaitFlag = 0;
                wait3000();
                break;
            case 2:
                answerMethodIdx = 13;
                answerWaitFlag = 1;
                wait3000();
                break;
            case 3:
                answerMethodIdx = 15;
                answerWaitFlag = 1;
                wait3000();
                break;
        }
    }

        /**
         * endMasterTimer is started before stopMasterAll, which does not stop it, so it still
         * fires afterwards.
         */
        private void onEndMaster() {
        stopToast();
        showToast(getResources().getString(R.string.tstDone));
        endMasterTimer.start(1, 5000, true);
        stopMasterAll();

    }

        private void endMaster() {
        getApplicationContext().startActivity(settingsIntent);
        onEndMaster();
    }

        /**
         * Restores the brightness saved while the lighter was shown. Clearing lighterShown stops a
         * second call from restoring it again.
         */
        private void chkCloseLighter() {
        if (1 == lighterShown) {
            lighterView.doRemove();
            hiSystemBrightness_setBr(savedBrightness);
            lighterShown = 0;
        }
    }

    public void chkRemoveOverlays() {
        answerKeyHookView.doRemove();
        stopToast();
        remViewsSet();
        focusAnswerEndView.doRemove();
        dimView.doRemove();
        chkCloseLighter();
        spKeepScrOnView.doRemove();
    }

    /**
     * All steps share one try block. An exception skips the rest of the cleanup without any log.
     * Receivers are released only when their state field shows them still active.
     */
    private void onStop() {
        try {
            stoptProxiWL();
            stopPartWL();
            if (staticTriggerState != 1) {
                staticTriggerState = 1;
                phoneReceiver.DestroyReceiver();
            }
            answerEndCall.unregHSReceiver();
            if (connectionProxiState == 0 && connectionProxiState != 1) {
                connectionProxiState = 1;
                if (1 == inCallProxiEnabled) {
                    IntLog.add("In Call Proximity sensor Stopped");
                    cancelProximityListener();
                    // 100 is written only when in-call proximity was enabled and its listener was
                    // cancelled.
                    proxiValue = 100.0F;
                }
            }
            stopSPTimers();
            powerTimer.stop();
            stopScrDetAndAccel();
            alarmReceiver.DestroyReciver();
            foregroundOffIndex = 0;
            setForegroundByIndex(foregroundOffIndex);
            stopInIdleProxi();
            setBToff();
            if (settingObserver != null) {
                common_content_resolver.unregisterContentObserver(settingObserver);
                settingObserver = null;
            }
            if (masterState > 0) {
                stopMasterAll();
                answerPollTimer.stop();
                speakerWaitTimer.stop();
                answerToastTimer.stop();
                endCallPollTimer.stop();
                stopToast();
            }
            shutdownReceiver.DestroyReciver();
            chkRemoveOverlays();
            // The API answer/end flags are cleared only when set. Each commit result is kept in a
            // field.
            if (mainPrefs.getInt("APIAnswerInProgress", 0) == 1) {
                mainPrefsEditor.putInt("APIAnswerInProgress", 0);
                answerFlagCleared = mainPrefsEditor.commit();
            }
            if (mainPrefs.getInt("APIEndInProgress", 0) == 1) {
                mainPrefsEditor.putInt("APIEndInProgress", 0);
                endFlagCleared = mainPrefsEditor.commit();
            }
            setState(0);
            // lastServState 0 is written last, after all cleanup has run.
            mainPrefsEditor.putInt("lastServState", 0);
            lastServStateCommitted = mainPrefsEditor.commit();
        } catch (Exception er) {
        }
    }

    /**
     * The request code 2000, action and receiver class must match those used when the alarm was
     * scheduled, or cancel in stopChkUpdate finds nothing.
     */
    private PendingIntent getUpdatePI() {
        Intent intent = new Intent(service, AutoUpdateReceiver.class);
        intent.setAction("CHK_UPDATE_AUTO");
        try {
            intent.addFlags(268435456);
        } catch (Exception e) {
        }
        PendingIntent pi = PendingIntent.getBroadcast(service, 2000, intent, PendingIntent.FLAG_NO_CREATE);
        return pi;
    }

    private void stopChkUpdate() {
        AlarmManager am = (AlarmManager) getSystemService("alarm");
        PendingIntent pi = getUpdatePI();
        // getBroadcast can return null. Both the alarm and the PendingIntent are cancelled only
        // when one was returned.
        if (pi != null) {
            am.cancel(pi);
            pi.cancel();
        }
    }

    private void resVars() {

    }

        /**
         * Broadcasts the result on every call, 1 or 0. The polling timer stops only once the
         * accessibility service reports started.
         */
        private void chkAccessibilityStarted() {
        if (AccessibilitySvc.getStarted() == 1) {
            accessibilityCheckTimer.stop();
            IntLog.add("Accessibility Started");
            accessibilityResultIntent.putExtra("result", 1);
            getApplicationContext().sendBroadcast(accessibilityResultIntent, null);
        } else {
            accessibilityResultIntent.putExtra("result", 0);
            getApplicationContext().sendBroadcast(accessibilityResultIntent, null);
        }
    }

    /**
     * Pauses the accessibility service before ending the whole process with status 0.
     */
    public void killSelf() {
        AccessibilitySvc.pauseAll();
        try {
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
        }
    }

     private void doKillSelfOpt() {
        accessibilityCheckTimer.stop();
        IntLog.add("[MainServise]: killSelf");
        // The exit is deferred to killTimer instead of being called here.
        killTimer.start(1, 20, true);
    }

        /**
         * Runs onStop, removes the remaining listeners and the update alarm, then stops the
         * service. The process is killed only when the stop was not requested.
         */
        private void doStopOpt() {
        IntLog.add("-------Stop-------");
        restarter.doStop();
        onStop();
        if (sensorListenerState != 1) {
            sensorListenerState = 1;
            cancelProximityListener();
            proximityTimer.stop();
            try {
                sensorManager.unregisterListener(lightListener);
            } catch (Exception er) {
            }
        }

        touchHook.doRemove();
        periodicTimer.stop();
        stopChkUpdate();
        doStopFlag = 0;
        resVars();
        IntLog.add("[MainServise]: stopSelf");
        stopSelf();
        if (stopRequested == 0) {
            doKillSelfOpt();
        }
    }

    /**
     * truePhoneState is recorded even when hkMode is 0. State 0 stops key hooking and any other
     * state starts it, but only when hkMode is non-zero.
     */
    private void chkStartStopAccessibilityHookKeys(int inState, int hkMode) {
        truePhoneState = inState;
        if (hkMode != 0) {
            if (inState == 0) {
                AccessibilitySvc.stopHookKeys();
            } else {
                AccessibilitySvc.startHookKeys();
            }
        }
    }

    private void closeComSuShell() {

        if (comSuShell != null) {
            comSuShell.writeString("exit");
            comSuShell.closeShell();
        }
    }

    private void closeShell() {
        // The shell is closed on its own thread, so afterCallEnd does not wait on shell I/O.
        closeThread = new Thread(new Runnable() {
            public void run() {
                closeComSuShell();
            }

        });
        closeThread.start();
    }

        /**
         * Case 0 runs idle handling. With a pending delay it arms both an alarm and
         * nonProgEndTimer2. The delay is capped at 1800 ms, and the timer fires 100 ms before the
         * alarm, never below 0. For example, pendingDelay 2500 gives alarm 1800 and timer 1700;
         * pendingDelay 60 gives alarm 60 and timer 0.
         */
        void handleIdleStep(int inStep) {
        switch (inStep) {
            case 0:
                onIdle();
                handleCallType(mainPrefs.getInt("callType", 0));
                handleHomeKey(mainPrefs.getInt("callType", 0));
                if (pendingDelay > 0) {
                    int delayMaxMs = 1800;
                    if (pendingDelay > delayMaxMs) {
                        delayMs = delayMaxMs;
                        timerIntervalMs = delayMaxMs - 100;
                        delayCount = 1;
                        doStartAlarmTimer("nonProgEndDelayTimer", delayMs,
                                delayCount);
                        nonProgEndTimer2.start(1, timerIntervalMs,
                                true);
                    } else {
                        delayMs = pendingDelay;
                        timerIntervalMs = pendingDelay - 100;
                        if (pendingDelay - 100 < 0) {
                            timerIntervalMs = 0;
                        }
                        delayCount = 1;
                        doStartAlarmTimer("nonProgEndDelayTimer", delayMs,
                                delayCount);
                        nonProgEndTimer2.start(1, timerIntervalMs, true);
                    }

                } else {
                    // With no pending delay, idle work continues at once and pendingDelay ends at
                    // 0.
                    int delayThresholdMs = 2000;
                    if (pendingDelay > delayThresholdMs) {
                        pendingDelay = pendingDelay - delayThresholdMs;
                    } else {
                        pendingDelay = 0;
                    }
                    preIdleState1();
                    chkRingForDebug();
                }

                break;
            // Case 1 only clears ringPending. handleRingStep passes ringPending as the step, so a
            // pending ring skips idle handling.
            case 1:
                ringPending = 0;
                break;

        }
    }

    private int isBTHeadsetConnected() {
        return btConnected;
    }

    private void doAutoAnswer() {
        answerReason = "do Auto Answer";
        answerBySensors();
    }

    /**
     * btConnected is cleared first. The profile proxy is delivered asynchronously to
     * mProfileListener.
     */
    private void chkBTConnected() {
        btConnected = 0;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.getProfileProxy(getApplicationContext(), mProfileListener, BluetoothProfile.HEADSET);
    }

        /**
         * Case 0 also marks and logs the ring as unanswered. Otherwise it is the same as case 1.
         * Case 2 finishes the call-type handling only if a ring is still pending.
         */
        void handleRingStep(int ringOptStep) {
        switch (ringOptStep) {
            case 0:
                ringUnanswered = 1;
                IntLog.add("ring is unanswered");
                handleIdleStep(ringPending);
                autoAnswerTimer2.stop();
                setPriority(1);
                break;
            case 1:
                handleIdleStep(ringPending);
                autoAnswerTimer2.stop();
                setPriority(1);
                break;
            case 2:
                if (ringPending == 1) {
                    ringPending = 0;
                    handleCallType(mainPrefs.getInt("callType", 0));
                }
                break;

        }
    }

    /**
     * Runs once per entry into idle. processRing sets callProcessState back to 1. State 2 starts
     * key hooking and is stored as lastStaticState.
     */
    private void processIdle() {
        if (callProcessState != 0) {
            callProcessState = 0;
            staticState = 2;
            chkStartStopAccessibilityHookKeys(staticState, hookKeysMode);
            staticCounter = 0;
            mainPrefsEditor.putInt("lastStaticState", 2);
            idleStateSaved = mainPrefsEditor.commit();
            afterCallTimer2.start(1, 1000, true);
        }
    }

    /**
     * afterCallFlag is cleared first, so this runs once per call even when reached from
     * processRing.
     */
    private void afterCallEnd() {
        if (afterCallFlag == 1) {
            afterCallFlag = 0;
            afterCallTimer2.stop();
            staticState = 2;
            chkStartStopAccessibilityHookKeys(staticState, hookKeysMode);
            staticCounter = 0;
            afterCallFlag = 0;
            if (afterCallTriggerState != 1) {
                afterCallTriggerState = 1;
            }
            // Any after-call wake lock still held is released before a new one is taken, so only
            // one is held at a time.
            if (1 == partialWakeEnabled) {
                partialWakeHeld = wakeLocks.partAftCallWLsuccess().readInt();
                if (1 == partialWakeHeld) {
                    wakeLocks.stopAftCallPartWakeLock();
                }
                IntLog.add("Set autorelease PARTIAL_WAKE_LOCK for 30 s. After Call ");
                wakeLocks.startAftCallPartWakeLock();
            }
            setInCallFlag(0);
            // Same pattern as handleIdleStep: a 2500 ms alarm, with the timer 100 ms earlier at
            // 2400 ms.
            delayMs = 2500L;
            delayCount = 1;
            doStartAlarmTimer("IdleDelayTimer", delayMs, delayCount);
            idleDelayTimer2.start(1, 2400, true);
            closeShell();
            answerKeyHookView.doRemove();
            handleRingStep(ringMode);
            // Only master states 1 and 2 are stopped here.
            if (masterState > 0 && masterState < 3) {
                stopMasterAll();
                answerPollTimer.stop();
                speakerWaitTimer.stop();
                answerToastTimer.stop();
                endCallPollTimer.stop();
                stopToast();
            }
            afterCallCleared = 0;
            // Forced speaker is undone only when both this service and Funcs report it on.
            if (forceSpeaker == 1 && Funcs.getForceSpeakerInCall() == 1) {
                forceSpeaker = 0;
                onForceSPCommand(0);
            }
        }
    }

    /**
     * Never returns null. A missing or empty extra gives "".
     */
    private String getIncmNumber(Intent i) {
        String number = i.getStringExtra("incoming_number");
        if (number == null || number.length() == 0) {
            number = "";
        }
        return number;
    }

    private void chkNeedTmpService() {
        // volatile, so a value set on another thread is seen here.
        if (!rootHelperStarted) {
            needTmpService();
        }
    }

    private void needTmpService() {
        mainPrefs = getApplicationContext().getSharedPreferences("serv", Context.MODE_MULTI_PROCESS);
        tempIntent.setAction("WAIT");
        getApplicationContext().startService(tempIntent);
    }

           /**
            * Every phase saves phone state 0, sets phaseState 2, resets and removes the focus
            * view. Phase 1 also starts the key hook, using the br variant when brMode is 1. Phase
            * 2 starts ringStartTimer2 before onRing.
            */
           void handlePhaseStep(int phaseStep) {
        switch (phaseStep) {
            case 0:
                savePhoneState(0);
                phaseState = 2;
                reset();
                focusAnswerEndView.doRemove();
                break;
            case 1:
                counter.next(0, 1000, 1);
                savePhoneState(0);
                phaseState = 2;
                reset();
                focusAnswerEndView.doRemove();
                if (hookMode == 1) {
                    if (brMode == 1) {
                        answerKeyHookView.doStartKeyHookBr();
                    } else {
                        answerKeyHookView.doStartKeyHook();
                    }
                }
                finishPhase();
                break;
            case 2:
                savePhoneState(0);
                phaseState = 2;
                reset();
                focusAnswerEndView.doRemove();
                ringStartTimer2.start(1, 1000, true);

                onRing();
                break;
        }
    }

        private void getCallingName(String phoneNum) {

        // An empty number skips the contacts query. The number is URI-encoded into the filter URI.
        if (phoneNum.length() != 0) {
            ContentResolver cResolver = getContentResolver();
            Uri uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNum));
            String[] fields = new String[]{"display_name"};
            // the number is already part of the lookup URI
            Cursor cursor = cResolver.query(uri, fields, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.getString(cursor
                        .getColumnIndex("display_name"));

            }
            if (cursor != null) cursor.close();
        }
    }

         /**
          * Runs once per ring, guarded by idleTriggerState.
          */
         private void processRing() {
        if (callProcessState != 1) {
            callProcessState = 1;
            logRingOpt();
            // Must come before staticState = 0. afterCallEnd sets staticState to 2 and starts key
            // hooking, and the ring state must override that.
            afterCallEnd();
            staticState = 0;
            chkStartStopAccessibilityHookKeys(staticState, hookKeysMode);
            staticCounter = 0;
            mainPrefsEditor.putInt("lastStaticState", 0);
            idleStateSaved = mainPrefsEditor.commit();
            chkRingForDebug();

            incomingNumber = getIncmNumber(serv_st_intent);

            if (contactLookup == 1 && ringOptA == 1 && ringOptB == 1) {

                chkNeedTmpService();
            }
            handlePhaseStep(ringMode);
            setRingState(0);
            ringUnanswered = 0;
            ringPending = 0;
            // The caller name is looked up only outside a setup-wizard run.
            if (callerNameEnabled == 1 && masterState == 0) {
                getCallingName(incomingNumber);
            }
        }
    }

	public boolean earVolSaved;
	public boolean speakerVolSaved;
	public boolean bluetoothVolSaved;
	public boolean headsetVolSaved;
	public Intent settingsIntent;
	private String mCallingNumber;
	public int proxiStartCount;
	public int callMode;
	public int earStateActive;
	public int speakerVol;
	public float savedProxiValue;
	public int pendingRemoveViews;
	public int offHookTimerActive;
	public int spOnAfterCall;
	public int offHookCount;
	public int gpsCheckEnabled;
	public int vibraAnswerEnabled;
	public int offHookDelay;
	public int vibraParam;
	public int scrOffDone;
	public int saveVolumesEnabled;
	public int partWlEnabled;
	public int callPhase;
	public long gpsStartedTime;
	public long callStartTime;
	public int callIndex;
	public int brSavedFlag;
	public int gpsStopEnabled;
	public int gpsRecentCheck;
	public int scrOffIndex;
	public int masterStartCount;
	public int bringInCallScreen;
	public int proxiWlEnabled;
	public int offHookFlag;
	public int vibraLevel;
	public int btScoPending;
	public int pulseStep;
	public int earVol;
	public int bluetoothVol;
	public int headsetVol;
	public int streamVoiceCallVol;
	public int fullWlState;
	public int waitAnswerEnabled;
	public int callRingEnabled;
	public int spViewEnabled;
	public int gpsCheckMode;
	public int btRouteWanted;
	public int scrOffWaitA;
	public int scrOffWaitB;
	public int brPending;
	public int viewsSetFlag;
	public MTimer spKeepTimer;
	public MTimer spOnTimer;
	public MTimer offHookTimer;
	public MTimer scrOffDelayTimer;
	public MTimer callTypeTimer;
	public MTimer scrOffCheckTimerA;
	public MTimer scrOffCheckTimerB;
	public MTimer spViewTimer;
	public MTimer answerPollTimer2;
	public MTimer proxiDebounceTimer;
	public MTimer proxiStartDelayTimer;
	public boolean vibraTaskPending;
	public boolean pulseTaskRepeats;
	public boolean vibraTaskGuard;
	/**
	 * States start at -1 so the first guarded change to 0, 1 or 2 always runs its block.
	 */
	public int spViewState = -1;
	public int proxiSetupState = -1;
	public int offHookState = -1;
	public int connectionProxiState = -1;
	public int masterState;
	public int callProcessState = -1;
	public Timer vibraAnswerTimer = new Timer();

	/**
	 * TelecomManager is reached by reflection so the class loads where it does not exist. There,
	 * nothing needs bringing forward and the method returns. The false argument asks for no
	 * dialpad, and any failure is only logged.
	 */
	private void tryBringToForegroundInCallScreen(){
		Class<?> clzTelecomManager;
		try {
			clzTelecomManager = Class.forName("android.telecom.TelecomManager");
		} catch (ClassNotFoundException e) {
			IntLog.add("TelecomManager does not exist. Probably do not need to bring to foreground InCallScreen");
			return;
		}
		try {
			Method showInCallScreen = clzTelecomManager.getMethod("showInCallScreen", boolean.class);
			showInCallScreen.invoke(getApplicationContext().getSystemService(Context.TELECOM_SERVICE), false);
			IntLog.add("successfully call of TelecomManager.showInCallScreen");
		}catch(Exception e){
			IntLog.add("!cant TelecomManager.showInCallScreen:\n"+IntLog.getFirstExceptionTrace(e));
		}
	}

    /**
     * Each tick advances the step 0→1→2→3 and vibrates on steps 1 and 3. That gives two pulses
     * with one silent tick between them; step 3 then cancels the task.
     */
    void runPulseStep(int index){
        switch (index){
            case 0:
				pulseStep = 1;
                break;
            case 1:
				pulseStep = 2;
				vibra(vibraParam);
                break;
            case 2:
				pulseStep = 3;
                break;
            case 3:
				vibra(vibraParam);
                pulseTask.cancel();
                pulseTask = new PulseTimerTask();
				pulseTaskRepeating=false;
                break;
        }
    }

	/**
	 * Only modes 0 and 2 map to a call type (0 and 1); other values leave it unchanged.
	 */
	void applyCallMode(int index){
		switch (index){
			case 0: setCallType(0); break;
			case 2: setCallType(1); break;
		}
	}

	private void stopIdleDelay(){
		idleDelayTimer2.stop();
		doStopAlarmTimer("IdleDelayTimer");
		setCanProcessInIdle(1);
	}

	private void chkStartWLs(){
		if(masterState==0){
			startPowerWakeLock();
			if(1==partWlEnabled)startPartWL();
		}
	}
	public void showSPView(){
		if(spViewEnabled==1){
			remViewsSet();
			if(spViewState!=2){
				spViewState=2;
			}
			spViewTimer.start(0,100, false);
		}
	}
	/**
	 * The spState guard makes repeated calls a no-op.
	 */
	private void spOffMain(){
		if(spState!=0){
			spState=0;
			stopSPTimers();
			spOff();
		}
	}
	/**
	 * Readings below proxiNearThreshold count as near and turn the speaker off; readings at or above
	 * it turn it on. Neither happens unless spEnabled is 1.
	 */
	private void inCallProxi(float value){
		processProxiValue(value);
		if(proxiNearThreshold>value){
			if(1==spEnabled){
				spOffMain();
			}
		}else{
			if(1==spEnabled){
				spOnMain();
			}
		}
	}
	/**
	 * Runs only with in-call proximity on and callMode 1. micMuted keeps the latest mute state and
	 * is rechecked every second by micCheckTimer.
	 */
	private void checkMicMute(){
		if(1==inCallProxiEnabled && 1==callMode){
			inCallProxi(proxiValue);
			if(((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute()){
				IntLog.add("Microphone is Muted. Try to Unmute.");
				((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(false);
				if(((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute()){
					IntLog.add("Can't unmute microphone.");
				}else{
					IntLog.add("Unmute microphone success.");
				}
			}
			micMuted=0;
			if(((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute())
				micMuted=1;
			micCheckTimer.start(0, 1000, true);
		}
	}
	private void onOffHook(){
		beginOffHook();
		offHookTimerActive=1;
		offHookTimer.start(1, 1000, true);
		applyCallModeOnOffHook(callMode);
		// Runs once per call until offHookState is set nonzero again.
		if(offHookState!=0){
			offHookState=0;
			if(earStateActive==1){earStateTimer.stop();earStateActive=0;}
			if(1==saveVolumesEnabled){
				// Each volume key is written only when absent, so the values from the first saved
				// call stay as the baseline. All four are seeded from the current
				// STREAM_VOICE_CALL level. commit is synchronous, and its result goes into the
				// matching *Saved flag.
				if(!mainPrefs.contains("earVol")){
					earVol=((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_VOICE_CALL);
					mainPrefsEditor.putInt("earVol", ((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_VOICE_CALL));
					earVolSaved=mainPrefsEditor.commit();
				}else{earVol=mainPrefs.getInt("earVol", 0);}
				if(!mainPrefs.contains("speakerVol")){
					speakerVol=((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_VOICE_CALL);
					mainPrefsEditor.putInt("speakerVol", ((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_VOICE_CALL));
					speakerVolSaved=mainPrefsEditor.commit();
				}else{speakerVol=mainPrefs.getInt("speakerVol", 0);}
				if(!mainPrefs.contains("bluetoothVol")){
					bluetoothVol=((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_VOICE_CALL);
					mainPrefsEditor.putInt("bluetoothVol", ((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_VOICE_CALL));
					bluetoothVolSaved=mainPrefsEditor.commit();
				}else{bluetoothVol=mainPrefs.getInt("bluetoothVol", 0);}
				if(!mainPrefs.contains("headsetVol")){
					headsetVol=((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_VOICE_CALL);
					mainPrefsEditor.putInt("headsetVol", ((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_VOICE_CALL));
					headsetVolSaved=mainPrefsEditor.commit();
				}else{headsetVol=mainPrefs.getInt("headsetVol", 0);}
				streamVoiceCallVol=((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				IntLog.add("STREAM_VOICE_CALL="+(String.valueOf(streamVoiceCallVol)));
				spKeepTimer.start(0, 500, true);
			}else{
				if((callRingEnabled==1)){
					spKeepTimer.start(0, 500, true);
				}
			}
		}
		callStartTime=System.currentTimeMillis();
		callActive=1;
		savePhoneState(1);
		spState=2;
		reset();
		focusAnswerEndView.doRemove();
		callPhase=2;
		if(masterState==0 && 1==gpsStopEnabled)gpsStopTimer.start(0, 100, true);
		if(spEnabled>0)showSPView();
		// callType 1 checks the microphone now; otherwise callTypeTimer decides later.
		if(mainPrefs.getInt("callType", 0)==1){
			checkMicMute();
		}else{
			callTypeTimer.start(3, 200, true);
		}
		if(spOnAfterCall==1 && callMode==1){
			spState=1;
			spOnTimer.stop();
			spOn();
			spOnDelayTimer.start(1,500, true);
			showSPView();
		}
	}
	private void setAudioMode(int index){
		Funcs.setAudioMode(getApplicationContext(), index);
	}
	/**
	 * Only index 1 turns SCO on; any other value turns it off. Exceptions are logged, not
	 * rethrown.
	 */
	private void routeBT(int index){
		boolean needOn = index==1;
		AudioManager am = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		IntLog.add("setBluetoothScoOn");
		try {
			am.setBluetoothScoOn(needOn);
		}catch(Exception e){IntLog.add("!cant AudioManager.setBluetoothScoOn("+needOn+"):\n"+IntLog.getFirstExceptionTrace(e));}
	}
	private void doBeep(){
		// Volume 100 is the top of ToneGenerator's 0..100 range.
		final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
		toneGenerator.startTone(94);
	}
	private void waitAnswer(){
		// Polls off the main thread every 20 ms, at most 350 times (about 7 s), for MODE_IN_CALL.
		// If the mode never switches it ends without a beep. Interrupts are ignored and the loop
		// goes on.
		new Thread() {
			@Override
			public void run() {
				int cnt = 0;
				AudioManager am = (AudioManager) MainService.service.getSystemService(Context.AUDIO_SERVICE);
				// poll for up to 350 * 20 ms until the call becomes active
				do {
					try {
						sleep(20);
					} catch (InterruptedException e) {}
					if(am.getMode()==AudioManager.MODE_IN_CALL){
						// The beep comes 400 ms after the mode switch, on this background thread.
						try{sleep(400);}catch(InterruptedException e){}
						waitAnswer_event();
						return;
					}
				}while(++cnt!=350);
			}
		}.start();
	}
	public void waitAnswer_event(){
		doBeep();
	}
	private void vibraIfEnabled(){
		if(vibrOutgoingStart==1)vibra(vibrOutgoingStartTime);
	}

    /**
     * Case 0 records checkScrOnTime before turning the screen off. It also clears both wait flags
     * so neither checker acts again. Case 1 re-arms this checker for another 1 s.
     */
    void dispatchScrOffChannel(int index){
        switch (index){
            case 0:
                applyScrOffIndex(scrOffIndex);
                mainPrefsEditor.putLong("checkScrOnTime", System.currentTimeMillis());
                scrOnTimeCommitted=mainPrefsEditor.commit();
                scrOffDone=1;
                scrOffWaitB=0;
                scrOffWaitA=0;
                doScrOff();
                idleState();
                break;
            case 1:
                scrOffWaitA=0;
                scrOffCheckTimerA.start(1, 1000, true);
                break;
        }
    }
    void dispatchScrOffChannel2(int index){
        switch (index){
            case 0:
                applyScrOffIndex(scrOffIndex);
                mainPrefsEditor.putLong("checkScrOnTime", System.currentTimeMillis());
                scrOnTimeCommitted=mainPrefsEditor.commit();
                scrOffDone=1;
                scrOffWaitB=0;
                scrOffWaitA=0;
                doScrOff();
                idleState();
                break;
            case 1:
                scrOffWaitB=0;
                scrOffCheckTimerB.start(1, 1000, true);
                break;
        }
    }
	/**
	 * Each delay is stopped both as an MTimer and as its named alarm, so neither fires after this.
	 */
	private void stopRestoreBr(){
		answerPollTimer2.stop();
		brightnessView.doRemove();
		brStepTimer.stop();
		brTimer.stop();
		scrOffDelayTimer.stop();
		doStopAlarmTimer("scrOffDelayBrTimer");
		scrOffDelayBrTimer.stop();
		doStopAlarmTimer("scrOffDelayTimer");
		brSavedFlag=0;
		scrOffCheckTimerB.stop();
		scrOffCheckTimerA.stop();
		scrOffWaitB=0;
		scrOffWaitA=0;
		brPending=0;
	}

	/**
	 * index is the current proxiState. 1→0, 2→1, and 3..6→2, while 0 only logs the overflow
	 * message. Values outside 0..6 do nothing.
	 */
	void logProxiCloseEvent(int index){
		switch (index){
			case 0: IntLog.add("TOO Many Proximity events. Skip logging."); break;
			case 1: proxiState=0;
				IntLog.add("Proximity sensor CLOSED");
				break;
			case 2: proxiState=1;
				IntLog.add("Proximity sensor CLOSED");
				break;
			case 3: proxiState=2;
				IntLog.add("Proximity sensor CLOSED");
				break;
			case 4: proxiState=2;
				IntLog.add("Proximity sensor CLOSED");
				break;
			case 5: proxiState=2;
				IntLog.add("Proximity sensor CLOSED");
				break;
			case 6: proxiState=2;
				IntLog.add("Proximity sensor CLOSED");
				break;
		}
	}

	/**
	 * Mirror of the close mapping: 0..3→4, 4→5, 5→6, and 6 only logs. Values outside 0..6 do
	 * nothing.
	 */
	void logProxiOpenEvent(int index){
		switch (index){
			case 0: proxiState=4;
				IntLog.add("Proximity sensor OPENED");
				break;
			case 1: proxiState=4;
				IntLog.add("Proximity sensor OPENED");
				break;
			case 2: proxiState=4;
				IntLog.add("Proximity sensor OPENED");
				break;
			case 3: proxiState=4;
				IntLog.add("Proximity sensor OPENED");
				break;
			case 4: proxiState=5;
				IntLog.add("Proximity sensor OPENED");
				break;
			case 5: proxiState=6;
				IntLog.add("Proximity sensor OPENED");
				break;
			case 6: IntLog.add("TOO Many Proximity events. Skip logging."); break;
		}
	}

	private void connectionStarted(){
		setRingingState(0);
		setAnswerWaitState(0);
		chkCloseLighter();
		// The in-call proximity listener starts once per connection, and only when masterState is
		// 0.
		if(masterState==0 && connectionProxiState!=0){
			connectionProxiState=0;
			if(1==inCallProxiEnabled){
				proxiStartCount=0;
				proxiStartDelayTimer.start(1, 400, true);
				proxiMode=2;
				proxiState=3;
				createProximityListener();
				IntLog.add("In Call Proximity sensor Started");
				// A saved reading under 100 is put into proxiValue, and the 40 ms debounce timer
				// is started without waiting for a sensor change.
				if(proxiSetupState==0 && savedProxiValue<100){
					proxiValue=savedProxiValue;
					proxiDebounceTimer.start(1, 40, true);
				}
			}
		}
		if(1==(hi_isScrOn()?1:0))ringMaxBr();
		saveNeedScrOff(0);
	}
	/**
	 * Mode 0 applies to any call type, 1 only to callType 0, 2 only to callType 1. With
	 * gpsRecentCheck on, a nonzero GPSstate stops the screen-off request.
	 */
	void handleGpsCheck(int index){
		switch (index){
			case 0:
				if(1==gpsRecentCheck){
					if(mainPrefs.getInt("GPSstate", 0)==0){saveNeedScrOff(1);}else{IntLog.add("GPS was in use more then 30 sec before ring.");}
				}else{
					saveNeedScrOff(1);
				}
				break;
			case 1:
				if(mainPrefs.getInt("callType", 0)==0){
					if(1==gpsRecentCheck){
						if(mainPrefs.getInt("GPSstate", 0)==0){saveNeedScrOff(1);}else{IntLog.add("GPS was in use more then 30 sec before ring.");}
					}else{
						saveNeedScrOff(1);
					}
				}
				break;
			case 2:
				if(mainPrefs.getInt("callType", 0)==1){
					if(1==gpsRecentCheck){
						if(mainPrefs.getInt("GPSstate", 0)==0){saveNeedScrOff(1);}else{IntLog.add("GPS was in use more then 30 sec before ring.");}
					}else{
						saveNeedScrOff(1);
					}
				}
				break;
		}
	}
	private void checkGpsIfEnabled(){
		if(1==gpsCheckEnabled)handleGpsCheck(gpsCheckMode);
	}

	private void onInOutConnection(){
		// Preferences are reopened on every connection with MODE_MULTI_PROCESS so values written
		// by another process are reread.
		mainPrefs = getApplicationContext().getSharedPreferences("serv", Context.MODE_MULTI_PROCESS);

		gpsStartedTime = mainPrefs.getLong("GPSStarted", 0L);
		if(0L==gpsStartedTime){
			setGpsInUse(0);
		}else{
			// GPSStarted is compared against elapsedRealtime, so it must be stored from that same
			// clock. A start under 30000 ms ago counts as not in use: started at 100000, now
			// 125000, gives 25000 and sets 0. Only older starts set 1, and 0 means never started.
			if(SystemClock.elapsedRealtime() - gpsStartedTime < 30000L){
				setGpsInUse(0);
			}else{
				setGpsInUse(1);
			}
		}
		// When idle processing is not allowed, pending after-call timers and brightness restore
		// are cancelled before the connection starts.
		if(mainPrefs.getInt("canProcess_inIdle", 0)==0){
			setCanProcessInIdle(0);
			idleDelayTimer2.stop();doStopAlarmTimer("IdleDelayTimer");
			nonProgEndTimer2.stop();doStopAlarmTimer("nonProgEndDelayTimer");
			stopRestoreBr();
			idleState();
			connectionStarted();
			checkGpsIfEnabled();
		}else{
			connectionStarted();
			checkGpsIfEnabled();
		}
		homeDoubleTimer.stop();
		homeHoldTimer.stop();
		scrOffIndex=0;
		wakeLocks.stopAftCallPartWakeLock();
		aftCallTimer.stop();
		if(viewsSetFlag==0)remViewsSet();
	}
	/**
	 * index is callMode; 1 and other values do nothing. Only case 2 runs onInOutConnection, and it
	 * does so before onOffHook.
	 */
	void handleCallConnection(int index){
		switch (index){
			case 0:
				if(masterState==0){
					applyCallMode(callMode);
				}
				stopIdleDelay();
				setPriority(2);
				idleTimer.stop();
				if(dimState!=1){dimState=1;dimView.doRemove();}
				stoptProxiWL();
				if(proxiWlEnabled==1)startProxiWL();
				chkStartWLs();
				applyCallIndexOnConnect(callIndex);
				closeShell();
				onOffHook();
				answerKeyHookView.doRemove();
				autoAnswerTimer2.stop();
				if(waitAnswerEnabled==1)waitAnswer();
				// SCO is routed only when both flags are 1 and SCO is not already on; normal audio
				// mode is set first.
				if(btRouteWanted==1)if(btScoPending==1){
					if(!((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).isBluetoothScoOn()){
						setAudioMode(AudioManager.MODE_NORMAL);
						routeBT(1);
					}
				}

				break;
			case 2:
				if(masterState==0){
					applyCallMode(callMode);
				}
				stopIdleDelay();
				vibraIfEnabled();
				waitOutgoing=1;
				setWaitOutgoingAnswer(waitOutgoing);
				setPriority(2);
				idleTimer.stop();
				if(dimState!=1){dimState=1;dimView.doRemove();}
				stoptProxiWL();
				if(proxiWlEnabled==1)startProxiWL();
				chkStartWLs();
				applyCallIndexOnConnect(callIndex);
				onInOutConnection();
				onOffHook();
				startAccel();
				break;
		}
	}
	/**
	 * callProcessState 2 makes repeated off-hook events run this block only once.
	 */
	private void processOffHook(){
		if(callProcessState!=2){
			callProcessState=2;
			onCallStateChange();
			offHookFlag=1;
			chkStartStopAccessibilityHookKeys(offHookFlag, hookKeysMode);
			mainPrefsEditor.putInt("lastStaticState", 1);
			idleStateSaved=mainPrefsEditor.commit();
			if(1==pendingRemoveViews){
				pendingRemoveViews=0;
				remViewsSet();
				if(1==bringInCallScreen)tryBringToForegroundInCallScreen();

				// vibraTask is one TimerTask instance and can be scheduled only once;
				// vibraTaskGuard has to block any second schedule.
				if(1==vibraAnswerEnabled && !vibraTaskGuard){
					vibraTaskPending = true;
					vibraAnswerTimer.schedule(vibraTask, 20);
				}
			}else{
				if(masterState>0){
					if(1==bringInCallScreen)tryBringToForegroundInCallScreen();

					if(1==vibraAnswerEnabled && !vibraTaskGuard){
						vibraTaskPending = true;
						vibraAnswerTimer.schedule(vibraTask, 20);
					}
				}
			}
			setHookState(0);
			offHookDelay=0;
			offHookCount=0;
			handleCallConnection(callMode);
		}
	}

	private void saveCallingNumberFromIntent(Intent intent) {
		mCallingNumber = intent.getStringExtra("phone_number");
	}

	/**
	 * A null number is treated as an aborted call, and one starting with * or # as USSD; both
	 * return 0.
	 */
	private int isOutgoingPhoneNumber() {
		if ( mCallingNumber == null ) {
			IntLog.add("Outgoing was aborted");
			return 0;
		}else if ( mCallingNumber.startsWith("*") || mCallingNumber.startsWith("#") ) {
			IntLog.add("Outgoing is USSD");
			return 0;
		}
		return 1;
	}

	private void processOutgoing() {
		if(isOutgoingPhoneNumber()==1){
			if(callProcessState!=3){
				callProcessState=3;
				onCallStateChange();
			}
			applyCallIndexOnOutgoing(callIndex);
		}
	}
	private void startFullWL(){
		int state;
		state=wakeLocks.fullWLsuccess().readInt();
		fullWlState=state;
		// The full wake lock is taken only when the read state is 0.
		if(state==0){
			IntLog.add("Set FULL_WAKE_LOCK");
			wakeLocks.startFullWakeLock();
		}
	}
	private void startSettingsMaster(){
		masterState=1;
		// The log is cleared once per master run and sized to at least 500 entries.
		if(masterTriggerState!=0){
			masterTriggerState=0;
			masterStartCount=0;
			IntLog.clear();
			if(logSize<500)IntLog.setSize(500);
			IntLog.add("Master started, log cleared.\n------------------------------");
			masterTimer.start(0, 1000, true);
		}
		stopToast();
		showToast(getResources().getString(R.string.tstIncomingWaiting));
		if(1==settingsMasterMode){
			startFullWL();
			applyServiceMode(masterState);
			if(1==settingsMasterMode)logIntent.putExtra("logSource", "check");
			getApplicationContext().startActivity(logIntent);
		}
	}
	/**
	 * Index 0 or values outside 1..3 do nothing.
	 */
	void reapplyRingMin(int index){
		switch (index){
			case 1: setRingVol(1); break;
			case 2: setRingVol(0); break;
			case 3: muteRing(); break;
		}
	}
	private void doCrash(){
		throw new RuntimeException("Test Exception in Service");
	}
	/**
	 * killProcess ends the process at once; no lifecycle callbacks follow.
	 */
	public void killSelfNow(){
		try {
			android.os.Process.killProcess(android.os.Process.myPid());
		}catch(Exception e){
		}
	}
	private void onTestFocusResult(int result){
		if(result==1){
			IntLog.add("TestFocus result success");
		}else{
			IntLog.add("TestFocus result UNsuccess!");
		}
		focusResultIntent.putExtra("result", result);
		getApplicationContext().sendBroadcast(focusResultIntent, null);
		// With autostart off, the service stops itself after reporting the result.
		if(tuningPrefs.getInt("autostart", 0)==0){
			setAutostart(0);
			doStopOpt();
		}
	}

    public boolean dntSaveRingCommitted;
    public String formattedMessage;
    public int ringRestoreMode;
    public int needProxiWlReset;
    public String timerName;
    public int proxiAltScrOff;
    public int proxiWlResetEnabled;
    public int accelEnabled;
    public int scrOffDelayChannel;
    public int scrOffDelayBrChannel;
    public int nonProgDelay;
    public float proximityValue;
    public MTimer brTimerB;
    public int triggerState = -1;
    public String timerAbortFormat = "timer [%1] was aborted";
    public String timerAbortSymbol = "%";

private void testDeadSystemException() {
    throw new RuntimeException("Test android.os.DeadSystemException");
}

    /** Writes the system auto-rotation setting. */
    private void setAutoRotation(int lastAccelSettingValue) {
          // Writing system settings requires the WRITE_SETTINGS permission.
          Settings.System.putInt(this.common_content_resolver, "accelerometer_rotation", lastAccelSettingValue);
    }

    /** Returns 0 if the alarm is unknown, 1 if enabled, 2 if disabled. */
    private int isAlarmEnabled(String key){
           Boolean v = mAlarmsEnableMap.get(key);
           if (v==null) return  0;
           if (v.booleanValue()==true) return 1;
           return 2;
    }

    private void chkRingRestoreVol() {
        if (this.ringRestoreMode != 0) {
            // A missing "_needChkRingRestore" key reads as 0, so no restore happens.
            if (1 == this.settingsPrefs.getInt("_needChkRingRestore", 0)) {
                restoreRingVolume();
            }
            // Mode 2 also clears both stored flags; commit writes synchronously and its result is
            // kept.
            if (2 == this.ringRestoreMode) {
                saveNeedChkRingRestore(0);
                this.prefsEditor.putInt("_dntSaveRing", 0);
                this.dntSaveRingCommitted = this.prefsEditor.commit();
            }
        }
    }

    /** Handles a timer event: 1 means the timer named by timerName fired, 2 means it was aborted. */
    void selectAlarmChannel(int event) {
        // Event values other than 1 and 2 are ignored.
        switch (event) {
        case 1:
              // String.compareTo throws on null, so timerName must be set before event 1 arrives;
              // an unmatched name does nothing.
              if ("nonProgEndDelayTimer".compareTo(this.timerName) == 0) {
                    this.nonProgEndTimer2.stop();
                    // Counts the remaining delay down by 2000 and clamps at zero, so 4500 becomes
                    // 2500 and 1500 becomes 0; it never goes negative.
                    if (this.nonProgDelay > 2000) this.nonProgDelay -= 2000;
                    else this.nonProgDelay = 0;
                    preIdleState1();
                    chkRingForDebug();
                    break;
              }
        
              if ("scrOffDelayTimer".compareTo(this.timerName) == 0) {
                    this.scrOffDelayTimer.stop();
                    dispatchScrOffChannel(this.scrOffDelayChannel);
                    break;
              }
        
              if ("scrOffDelayBrTimer".compareTo(this.timerName) == 0) {
                    this.brTimerB.stop();
                    dispatchBrChannel(this.scrOffDelayBrChannel);
                    break;
              }
              
              if ("IdleDelayTimer".compareTo(this.timerName) == 0) {
                    this.idleDelayTimer2.stop();
                    chkRingForDebug();
                    chkRingRestoreVol();
                    if (this.ringRestoreMode == 2) chkRestoreAllVol();
                    if (this.proxiWlResetEnabled == 1){                               
                          if(this.needProxiWlReset == 1 ){
                                IntLog.add("Try reset proxi wake lock");
                                tryResetProxiWL(this.proxiAltScrOff);
                          }else{
                                IntLog.add("Don't need to reset proxi wake lock");
                          }
                    }
                    // Cleared even when proxi wake lock reset is disabled, so a request never
                    // carries into the next idle period.
                    this.needProxiWlReset = 0;
                    
                    // Only a fire while connectionProxiState is 0 moves it to 1; the initial -1 skips
                    // this block.
                    if (this.connectionProxiState == 0 && this.connectionProxiState != 1) {
                       this.connectionProxiState = 1;                        
                          if (1 == this.inCallProxiEnabled){
                                
                               IntLog.add("In Call Proximity sensor Stopped");
                               cancelProximityListener();                            
                               this.proximityValue = 100.0F;
                          }                      
                    }
                    // The accelerometer keeps running only when the last screen state is nonzero
                    // and accelEnabled is nonzero.
                    if (getLastScrState() == 0) stopAccel();
                    else {
                         if (this.accelEnabled == 0) stopAccel(); 
                    }
                    this.micCheckTimer.stop();
              }
              break;

        // An abort only logs; no timer is stopped here.
        case 2:
              this.formattedMessage = Methods.formatStr(this.timerAbortFormat, this.timerAbortSymbol, this.timerName);
              IntLog.add(this.formattedMessage);
              break;
        }
    }

	public ScreenReceiver screenReciver;
	public TestFocusView testFocusView;
	public boolean volumeCommitted;
	public boolean logPrefsCleared;
	public boolean logAllPrefsCleared;
	public int settingsMasterMode;
	public int ringType;
	public int callDisabled;
	public String command;
	public String commandArg;
	public int volumesChanged;
	public int proxValue;
	public long shakeOneDirMaxTime;
	public long shakeOneDirMinTime;
	public int ringVolStep;
	public int proxFlag;
	public int masterLogPending;
	public int masterLogAnswer;
	public int dimScreenTimerMode;
	public int dimStopEnabled;
	public int proxAvailable;
	public int ringAdjustMode;
	public int proxSettingPending;
	public int proxSettingValue;
	public int offhookRetry;
	public int volumeSyncEnabled;
	public String commandName;
	public int btWatcherEnabled;
	public long btScanInterval;
	public int vibrateOnPower;
	public int vibrateOnPowerMs;
	public int proxEnabled;
	public int proxChannel;
	public int touchHookShow;
	public int idleProxEnabled;
	public SharedPreferences logPrefs;
	public SharedPreferences logAllPrefs;
	public MTimer crashTimer2;
	public MTimer killSelfTimer2;
	public MTimer guardViewTimer;
	public MTimer dimViewTimer;
	public MTimer killPidTimer2;
	public SensorManager sensor_manager;
	public SharedPreferences.Editor logPrefsEditor;
	public SharedPreferences.Editor intLogAllEditor;
	/**
	 * Trigger states start at -1, matching none of the states set later, so the first reload
	 * always applies either the enable or the disable branch.
	 */
	public int proxTriggerState = -1;
	public int shakeTriggerState2 = -1;
	public int masterProxTriggerState = -1;

	// Dispatches the service command stored in "command"
	private void chkCommand() {
		// command must be non-null, because every branch calls compareTo on it. The empty command
		// saves ring state only when ringType is 2.
		if (command.compareTo("") == 0) {
			chkRestarter();
			if (callDisabled == 0) {
				if (ringType == 2) {
					saveRingMode();
					saveRingVol();
					saveZenMode();
					saveDnDMode();
					// Each stream's current volume is compared with its stored "_last" value,
					// defaulting to 0. Only differing values are written, and one commit follows;
					// for example, music at 7 against a stored 5 writes 7 and sets volumesChanged
					// to 1.
					if (1 == volumeSyncEnabled) {
						// Reset before the checks so the commit happens only when this pass found
						// a difference.
						volumesChanged = 0;
						if (settingsPrefs.getInt("_lastMusicVolume",0) != ((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC)) {
							prefsEditor.putInt("_lastMusicVolume",((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
							volumesChanged = 1;
						}
						if (settingsPrefs.getInt("_lastAlarmVolume",0) != ((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM)) {
							prefsEditor.putInt("_lastAlarmVolume",((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM));
							volumesChanged = 1;
						}
						if (settingsPrefs.getInt("_lastNotifiVolume",0) != ((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_NOTIFICATION)) {
							prefsEditor.putInt("_lastNotifiVolume",((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_NOTIFICATION));
							volumesChanged = 1;
						}
						if (settingsPrefs.getInt("_lastSysVolume",0) != ((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_SYSTEM)) {
							prefsEditor.putInt("_lastSysVolume",((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_SYSTEM));
							volumesChanged = 1;
						}
						if (settingsPrefs.getInt("_lastDtmfVolume",0) != ((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_DTMF)) {
							prefsEditor.putInt("_lastDtmfVolume",((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_DTMF));
							volumesChanged = 1;
						}
						// One synchronous commit covers all five puts, and its result is kept in
						// volumeCommitted.
						if (volumesChanged == 1) volumeCommitted = prefsEditor.commit();
					}
				}
				chkOpenRootShells();
			}
		} else if (command.compareTo("start") == 0) {
			if (callDisabled == 0) {
				saveRingMode();
				saveRingVol();
				saveZenMode();
				saveDnDMode();
				if (1 == volumeSyncEnabled) {
					volumesChanged = 0;
					if (settingsPrefs.getInt("_lastMusicVolume",0) != ((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC)) {
						prefsEditor.putInt("_lastMusicVolume",((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
						volumesChanged = 1;
					}
					if (settingsPrefs.getInt("_lastAlarmVolume",0) != ((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM)) {
						prefsEditor.putInt("_lastAlarmVolume",((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM));
						volumesChanged = 1;
					}
					if (settingsPrefs.getInt("_lastNotifiVolume",0) != ((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_NOTIFICATION)) {
						prefsEditor.putInt("_lastNotifiVolume",((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_NOTIFICATION));
						volumesChanged = 1;
					}
					if (settingsPrefs.getInt("_lastSysVolume",0) != ((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_SYSTEM)) {
						prefsEditor.putInt("_lastSysVolume",((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_SYSTEM));
						volumesChanged = 1;
					}
					if (settingsPrefs.getInt("_lastDtmfVolume",0) != ((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_DTMF)) {
						prefsEditor.putInt("_lastDtmfVolume",((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_DTMF));
						volumesChanged = 1;
					}
					if (volumesChanged == 1) volumeCommitted = prefsEditor.commit();
				}
				createProxiListener();
				shakeDetect();
				selectChannel(channelIndex);
			}
			// The root check runs on start even when calls are disabled.
			chkSU();
		} else {
			// test_focus skips the root-shell check; every other non-empty command here runs it
			// while calls are enabled.
			if ((callDisabled == 0) && (command.compareTo("test_focus") != 0)) {
				chkOpenRootShells();
			}
			if (command.compareTo("reload") == 0) {
				shakeDetect();
				chkRestarter();
				if (btWatcherEnabled == 1)
					startBTWatcher(btScanInterval);
				else
					stopBTWatcher();
				selectProximityChannel(proxChannel);
				if (proxEnabled == 1)
		         {
		             // The state check keeps repeated reloads from registering the proximity
		             // listener or the light listener a second time. 0 means enabled here, 1
		             // disabled.
		             if (proxTriggerState != 0) {
		                 proxTriggerState = 0;
		                 // Without a proximity sensor, the light sensor is used instead. Any
		                 // exception is swallowed, and vibra(100) runs only if registration did
		                 // not throw.
		                 boolean hasProximity = common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
		                 if (hasProximity) {
		                 	proxValue = -1;
		                 	createProximityListener();
		                 	proximityTimer.start(0, 1000, true);
		                 } else {
		                 	try {
		                 		sensor_manager = (SensorManager)getSystemService(SENSOR_SERVICE);
		                 	    lightSensor = sensor_manager.getDefaultSensor(Sensor.TYPE_LIGHT);
		                 	    sensor_manager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		                 	    vibra(100);
		                 	} catch (Exception e) {}
		                 }
		             }
		         } else {
		             if (proxTriggerState != 1) {
		                 proxTriggerState = 1;
		                 cancelProximityListener();
		                 proximityTimer.stop();
		                 // sensor_manager is assigned in the light-sensor branch above; if that
		                 // branch never ran it may still be null, and the catch absorbs the
		                 // exception.
		                 try {sensor_manager.unregisterListener(lightListener);} catch (Exception e) {}
		             }
		         }	
				if (touchHookShow == 1) touchHook.doShow();
				else touchHook.doRemove();
				if (idleProxEnabled == 1) startInIdleProxi();
			    // Both the receiver and the timer are torn down first, so after reload exactly one
			    // of them is running, chosen by dimScreenTimerMode.
			    screenReceiver.DestroyReciver();
			    screenReceiverTimer.stop();
			    if (dimScreenTimerMode == 0)
			    	screenReceiver.CreateReciver();
			    else
			        screenReceiverTimer.start(0, 20, true);
				resetShake();
				if (shakeTriggerState != 2) {
			          shakeTriggerState = 2;
			          if (shakeTriggerState2 != 2) {
			          shakeTriggerState2 = 2;
			        }
			        }
			      // Each shake setting is replaced only when its key exists, otherwise the
			      // previous value stays. The stored int threshold is widened to float, and its
			      // negative is kept alongside; 12 gives -12.0.
			      if (settingsPrefs2.contains("shakeXThreshold") == true)
			      {
			         shakeHighThreshold = shakeXThreshold = settingsPrefs2.getInt("shakeXThreshold", 0);
			         shakeLowThreshold = shakeXThresholdNeg = (0.0F - shakeXThreshold);
			         }
			      if (settingsPrefs2.contains("shakeOneDirMaxTime") == true)
			        {
			         shakeTimeout = shakeOneDirMaxTime = settingsPrefs2.getLong("shakeOneDirMaxTime", 0L);
			         }
			      if (settingsPrefs2.contains("shakeOneDirMinTime") == true)
			        {
			         shakeMinDuration = shakeOneDirMinTime = settingsPrefs2.getLong("shakeOneDirMinTime", 0L);
			         }
				if (accelEnabled == 1) {
					// The accelerometer is started only while isAODStarted() returns 0, but it is
					// stopped whenever accelEnabled is off.
					if (isAODStarted() == 0) startAccel();
				} else stopAccel();
				selectChannel(channelIndex);
				if (1 == volumeSyncEnabled) {
					volumesChanged = 0;
					if (settingsPrefs.getInt("_lastMusicVolume",0) != ((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC)) {
						prefsEditor.putInt("_lastMusicVolume",((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
						volumesChanged = 1;
					}
					if (settingsPrefs.getInt("_lastAlarmVolume",0) != ((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM)) {
						prefsEditor.putInt("_lastAlarmVolume",((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM));
						volumesChanged = 1;
					}
					if (settingsPrefs.getInt("_lastNotifiVolume",0) != ((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_NOTIFICATION)) {
						prefsEditor.putInt("_lastNotifiVolume",((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_NOTIFICATION));
						volumesChanged = 1;
					}
					if (settingsPrefs.getInt("_lastSysVolume",0) != ((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_SYSTEM)) {
						prefsEditor.putInt("_lastSysVolume",((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_SYSTEM));
						volumesChanged = 1;
					}
					if (settingsPrefs.getInt("_lastDtmfVolume",0) != ((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_DTMF)) {
						prefsEditor.putInt("_lastDtmfVolume",((AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_DTMF));
						volumesChanged = 1;
					}
					if (volumesChanged == 1) volumeCommitted = prefsEditor.commit();
				}
				chkOpenRootShells();
			} else if (command.compareTo("stop") == 0) {
				// Autostart is cleared before stopping.
				setAutostart(0);
				doStopOpt();
			} else if (command.compareTo("power_connected") == 0) {
				// Connect and disconnect are handled identically; the power timer runs only in
				// receiver mode, where dimScreenTimerMode is 0.
				if (dimScreenTimerMode == 0) powerTimer.start(150,20,true);
				onPowerChanged();
				if (1 == vibrateOnPower) vibra(vibrateOnPowerMs);
				selectChannel(channelIndex);
			} else if (command.compareTo("power_disconnected") == 0) {
				if (dimScreenTimerMode == 0) powerTimer.start(150,20,true);
				onPowerChanged();
				if (1 == vibrateOnPower) vibra(vibrateOnPowerMs);
				selectChannel(channelIndex);
			} else
			if (command.compareTo(TelephonyManager.EXTRA_STATE_IDLE) == 0) {
				// Going idle ends any wait for an outgoing answer and persists the cleared value
				// through its setter.
				idleDelayTimer2.stop();
				waitOutgoing = 0;
				setWaitOutgoingAnswer(waitOutgoing);
				chkRingForDebug();
				if (callDisabled == 0)
					processIdle(); 
				else
					processIdleCallDisabled();
			} else 
			if (command.compareTo(TelephonyManager.EXTRA_STATE_RINGING) == 0) {
				if (callDisabled == 0) {
					processRing();
				}
		  } else if (command.compareTo(TelephonyManager.EXTRA_STATE_OFFHOOK) == 0) {
			  chkRingForDebug();
			  if (callDisabled == 0) {
				  processOffHook();
			  } else {
				  // With calls disabled, off-hook is processed only when offhookRetry is 1, and
				  // the flag is cleared first so that happens once per setting.
				  if (offhookRetry == 1) {
					  offhookRetry = 0; 
					  processOffHook();
				  }
			}
		  } else if (command.compareTo("OUTGOING_CALL") == 0) {
			    // The number is taken from the start intent before the outgoing call is processed.
			    saveCallingNumberFromIntent(serv_st_intent);
			  processOutgoing();
		  } else
		  if (command.compareTo("START_SETTINGS_MASTER") == 0) {
			startSuCheck();
			startSettingsMaster();
		  } else if (command.compareTo("RING_INC_1") == 0) {
				// RING_INC_1 and RING_INC_2 are handled the same way. Volume is raised only when
				// "_canProcessRingAlarm" is 1 and "_ringMinimized" is 0; every other case stops
				// the three ring timers and resets the ring-increase and vibrate states.
				if (1 == settingsPrefs.getInt("_canProcessRingAlarm",0)) {
					if (0 == settingsPrefs.getInt("_ringMinimized",0)) {
						ringIncFastTimer.start(1,GlobalVarManager.getVar("ringIncFastInterval").readInt(),true);
						setRingIncState(3);
						incVol();
					} else {
						alarmStopTimer.stop();
						alarmTimerA.stop();
						ringIncFastTimer.stop();
						setRingIncState(0);
						setVibrateState(0);
					}
				} else {
					alarmStopTimer.stop();
					alarmTimerA.stop();
					ringIncFastTimer.stop();
					setRingIncState(0);
					setVibrateState(0);
				}
			} else if (command.compareTo("RING_INC_2") == 0) {
				if (1 == settingsPrefs.getInt("_canProcessRingAlarm",0)) {
					if (0 == settingsPrefs.getInt("_ringMinimized",0)) {
						ringIncFastTimer.start(1,GlobalVarManager.getVar("ringIncFastInterval").readInt(),true);
						setRingIncState(3);
						incVol();
					} else {
						alarmStopTimer.stop();
						alarmTimerA.stop();
						ringIncFastTimer.stop();
						setRingIncState(0);
						setVibrateState(0);
					}
				} else {
					alarmStopTimer.stop();
					alarmTimerA.stop();
					ringIncFastTimer.stop();
					setRingIncState(0);
					setVibrateState(0);
				}			
			} else if(command.compareTo("show_lighter") == 0) {
				  // The current brightness is kept in savedBrightness before being forced to 100.
				  savedBrightness = hiSystemBrightness_getBr();
				  hiSystemBrightness_setBr(100);
				  lighterView.doShow();
				  lighterShown = 1;
			} else if (command.compareTo("RING_VIB_ENDED") == 0) {
				// Acts only when ringType is 0. With "_cntAdjustringVol" at 0, the saved ringer
				// mode is restored only in ringAdjustMode 0, but finishRingAdjust always runs.
				if (ringType == 0) {
					setVibrateState(0);
					IntLog.add("Vibrate Ended");
					if (0 == settingsPrefs.getInt("_cntAdjustringVol", 0)) {
						if (ringAdjustMode == 0)
							setRingerMode(settingsPrefs.getInt("_lastRingerMode", 0));
							
						finishRingAdjust();
					} else {
						// Otherwise the ring volume is re-applied only when ringing was minimized
						// and ringVolStep is below 3.
						if ((1 == settingsPrefs.getInt("_ringMinimized",0)) && (ringVolStep < 3)) {
							if (2 == settingsPrefs.getInt("_lastRingerMode",0)) {
								setRingerMode(settingsPrefs.getInt("_lastRingerMode", 0));
								reapplyRingMin(ringVolStep);
							} else if(ringAdjustMode == 1) {
								if (ringVolStep == 1) {
									setRingerMode(AudioManager.RINGER_MODE_NORMAL);
								} else if (settingsPrefs.getInt("_lastRingerMode",0) == 1) {
									setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
								}
								reapplyRingMin(ringVolStep);
							}
						}
					}
				}
			} else
			if (command.compareTo("LOG") == 0) {
				IntLog.add(serv_st_intent.getStringExtra("logStr"));
			} else if (command.compareTo("ANS_END_ERR_FLG") == 0) {
				if ("0".compareToIgnoreCase(serv_st_intent.getStringExtra("flag")) == 0) {
					IntLog.add("errFlg = ".concat("0"));
				} else {
					IntLog.add("errFlg = ".concat("1"));
				}
			} else if (command.compareTo("SIM_RING") == 0) {
				// SIM_RING is accepted but needs no handling here
			} else if (command.compareTo("CRASH") == 0) {
			  crashTimer2.start(1,100,true);
			} else if (command.compareTo("KILL_SELF") == 0) {
			  killSelfTimer2.start(1,100,true);
			} else if (command.compareTo("log_closed") == 0) {
				settingsMasterMode = 0;
				// Closing the log stops the service only when the "autostart" setting is 0.
				if (0 == settingsPrefs2.getInt("autostart", 0)) {
					setAutostart(0);
					doStopOpt();
				}
			} else if (command.compareTo("CHECK_SETTINGS_MASTER") == 0) {
				settingsMasterMode = 1;
				startSettingsMaster();
			} else if (command.compareTo("test_focus") == 0) {
				testFocusView.doShow();
			} else if (command.compareTo("test_guard_view") == 0) {
				viewsSet.doShowGuard();
				viewsSet.doSlowDim();
				guardViewTimer.start(1, 5000, true);
			} else if (command.compareTo("test_answer_view") == 0) {
				showAnswer(5000);
			} else if (command.compareTo("test_dim_view") == 0) {
				dimView.doShow();
				dimViewTimer.start(1, 5000, true);
			} else if (command.compareTo("test_overlay_crash") == 0) {
				savedBrightness = hiSystemBrightness_getBr();
				hiSystemBrightness_setBr(100);
				lighterView.doShow();
				lighterShown = 1;
				crashTimer2.start(1,100,true);
			} else if (command.compareTo("test_overlay_kill") == 0) {
				savedBrightness = hiSystemBrightness_getBr();
				hiSystemBrightness_setBr(100);
				lighterView.doShow();
				lighterShown = 1;
				killSelfTimer2.start(1,100,true);
			} else if (command.compareTo("test_dead_system_exception") == 0) {
				testDeadSystemException();
			} else if (command.compareTo("scr_off") == 0) {
				doScrOff();
				// The dim-stop timer is started only when dimStopEnabled is 1.
				if (dimStopEnabled == 1) dimStopTimer.start(1, 20000, true);
			} else if (command.compareTo("scr_on") == 0) {
				doScrOn();
			} else if (command.compareTo("force_sp_off") == 0) {
				onForceSPCommand(0);
			} else if (command.compareTo("force_sp_on") == 0) {
				onForceSPCommand(1);
			} else if (command.compareTo("rotate0") == 0) {
				// Rotation indices 0 to 3 stand for 0, 90, 180 and 270 degrees.
				service.hiSystemScreenRotation_rotate(0);
			} else if (command.compareTo("rotate90") == 0) {
				service.hiSystemScreenRotation_rotate(1);
			} else if (command.compareTo("rotate180") == 0) {
				service.hiSystemScreenRotation_rotate(2);
			} else if (command.compareTo("rotate270") == 0) {
				service.hiSystemScreenRotation_rotate(3);
			} else if (command.compareTo("rotate_auto_off") == 0) {
				setAutoRotation(0);
			} else if (command.compareTo("rotate_auto_on") == 0) {
				setAutoRotation(1);
			} else if (command.compareTo("chk_accessibility") == 0) {
				accessibilityCheckTimer.start(120, 1000, true);
				chkAccessibilityStarted();
			} else {
			  // Any command not matched above is read as name#argument, each part "" when absent;
			  // for example "dialog_res#1" gives name "dialog_res" and argument "1".
			  String[] commands = Methods.splitStr(command, "#", 2);
			  commandName = ((commands.length < 1) ? "" : commands[0]);
			  commandArg = ((commands.length < 2) ? "" : commands[1]);
			  if (commandArg.compareToIgnoreCase("") != 0) {
			  	if (commandName.compareToIgnoreCase("killPID") == 0) {
			  		killPidTimer2.start(1, 20, true);
			  	} else if (commandName.compareToIgnoreCase("dialog_res") == 0) {
			  		// The argument must be a decimal integer, since Integer.parseInt throws
			  		// NumberFormatException otherwise.
			  		masterLogAnswer = Integer.parseInt(commandArg);
			  		if (masterLogPending == 1) {
			  			masterLogPending = 0;
			  			if (masterLogAnswer == 1) {
			  				IntLog.send(getApplicationContext(), "support@mail.example", "ASmartTool master log", null);
			  			}
			  		}
			  		// The same answer feeds both the master-log prompt and the proximity-setting
			  		// prompt. Each pending flag is cleared before acting, so a repeated answer is
			  		// ignored.
			  		proxSettingValue = Integer.parseInt(commandArg);
			  		if (proxSettingPending == 1) {
			  			proxSettingPending = 0;
			  			if (proxSettingValue == 1) {
							// Missing proximity hardware is only logged; the master proximity
							// listener and timer are still started.
							proxAvailable = ((common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) ? 1 : 0);
							if (proxAvailable == 0) IntLog.add("Proximity sensor not available!");
					        proxFlag = 0;
					        if (masterProxTriggerState != 2) {
					   	    	 masterProxTriggerState = 2;
			   		         }
			  				createMasterProximityListener();
			  				masterProxTimer.start(1, 2000, true);
			  			} else {
			  				// When the setting is declined, masterEndIT runs only if masterState
			  				// is set, but the 200 ms vibration always happens.
			  				if (masterState != 0) masterEndIT();
			  				vibra(200);
			  			}
			  		}
			  	}
			  } else {
			  	// With no argument, the whole command string is looked up as an alarm, and the
			  	// result picks the alarm channel.
			  	timerName = command;
			  	selectAlarmChannel(isAlarmEnabled(command));
			  }
		  }
		}
	}

	private void dusiSay(Intent i) {
	}

	private void logStartCommand() {
		// Empty and LOG commands are not logged, since LOG would otherwise add a line for every
		// entry it forwards.
		if (("".compareTo(command) != 0) && ("LOG".compareTo(command) != 0)) IntLog.add("[MainService]: start command: " + command);
	}

	/**
	 * FLAG_NO_CREATE returns null instead of creating an intent. The result is 1 only if a
	 * broadcast with request code 2000 and action CHK_UPDATE_AUTO already exists.
	 */
	private int chkUpdateOn() {
		Intent intent = new Intent(getApplicationContext(), AutoUpdateReceiver.class);
		intent.setAction("CHK_UPDATE_AUTO");
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 2000, intent, PendingIntent.FLAG_NO_CREATE);
		return (pendingIntent == null) ? 0 : 1;
	}

	/**
	 * Stops file logging, then clears both log preference sets through their editors and keeps
	 * each commit result.
	 */
	private void stopLogToFile() {
		IntLog.stopLogToFile();
		logPrefs = getApplicationContext().getSharedPreferences("IntLog",MODE_MULTI_PROCESS);
		logAllPrefs = getApplicationContext().getSharedPreferences("IntLogAll",MODE_MULTI_PROCESS);
		logPrefsEditor.clear();
		logPrefsCleared = logPrefsEditor.commit();
		intLogAllEditor.clear();
		logAllPrefsCleared = intLogAllEditor.commit();
	}

	public boolean answerMethodCommitted, endCallMethodCommitted;
	public String ringDebugResult;
	public String ringAdjustResult;
	public int prefWriteLock;
	public int streamRingVol, settingRingVol, lastStreamRingVol, lastSettingRingVol;
	public int ringIncVol;
	public int tiltMode, tiltModeSub, tiltStage, tiltPosition, horizIndex;
	public int upSideDownBlock, upSideDownFlag, upSideDownCheck, upSideDownMode;
	// accelerometer readings (accelXAlt is a second X source used by the tilt stages)
	public float accelXAlt;
	public float accelY;
	public float accelZ;
	public int plugBroadcastFlag;
	public int inCallFlag;
	public int upDownEnabled, upEnabled;
	public int ringAdjustEnabled, ringMinVol, ringMaxVol, ringSavedVol, alwaysRing;
	public int rotateDone;
	public int answerMethodIdx, answerWaitFlag, waitTicks;
	public int upSideWatchInCall, upSideWatchInIdle;
	public int proxiRingFlag, ringRampFastFlag;
	public float lastUprightZ;
	public float lastUpSideDownZ;
	public float shakeAccum, shakeLevel;
	public int lastShakeStep, shakeStep, streamVolNow, shakeDelta, shakeAdded, shakeNewVol, shakeMaxVol;
	public int serviceTxnResult, serviceTxnCode, suServiceCode;
	public MTimer answerPollTimer, alarmStopTimer, alarmTimerA, ringIncFastTimer, proxiRingTimer, orientationTimer2, upSideWatchTimer, upSideHoldTimer, speakerWaitTimer, rotationTimer2, hsButtonTimer;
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
	public int upSideWatchTrigger = -1;
	public int upSideHoldTrigger = -1;
	public int rotationTrigger = -1;
	
	void dispatchAccelResult(int index) {
		switch (index) {
		case (0):
			if (tiltMode==1) {
				horizCheckB();
				if ( -4.0f < accelX){
					if ( 4.0f > accelX){
						if ( -2.0f < accelY){
							if ( 6.0f > accelY){
								if ( 7.0f < accelZ){
									onFaceUp(horizIndex);
								}else{
									onFaceNotUpPose();
								}
							}else{
								onFaceNotUpPose();
							}
						}else{
							onFaceNotUpPose();
						}
					}else{
						onFaceNotUpPose();
					}
				}else{
					onFaceNotUpPose();
				}
				
				if (1 == upDownEnabled) {
					if ( -9.0f < accelX){
						if ( 9.0f > accelX){
							if ( 2.0f < accelY){
								if ( 11.0f > accelY){
									if ( -5.0f < accelZ){
										if ( 5.0f > accelZ){
											tiltHoldB();
										}else if (lastUprightZ == accelZ) {
											tiltHoldB();
										}else {
											lastUprightZ = accelZ;
											rotationCheck();
										}
									}else if (lastUprightZ == accelZ) {
											tiltHoldB();
									}else {
										lastUprightZ = accelZ;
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
											}else if (lastUpSideDownZ == accelZ) {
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
												lastUpSideDownZ = accelZ;
											}
										}else if (lastUpSideDownZ == accelZ) {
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
											lastUpSideDownZ = accelZ;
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
											enterTiltPose();
										}else{
											leaveTiltPose();
										}
									}else if (3 == tiltPosition) {
										if (7.0f < accelZ) {
											enterTiltPose();
										}else{
											leaveTiltPose();
										}
									}else if (4 == tiltPosition) {
											enterTiltPose();
									}
							}else{
								leaveTiltPose();
							}
						}else{
							leaveTiltPose();
						}
					}else{
						leaveTiltPose();
					}
				}else{
					leaveTiltPose();
				}
			}
			horizCheckB();
			if (1 == upSideWatchInCall) {
			if ( -6.0f < accelX){
				if ( 6.0f > accelX){
					if ( -7.0f > accelY){
						if ( -16.0f < accelY){
							if (upSideWatchTrigger != 0) {
								upSideWatchTrigger = 0;
								upSideWatchTimer.start(1, 200, true);
							}
						}else{
							if (upSideWatchTrigger != 1) {
								upSideWatchTrigger = 1;
								upSideWatchTimer.stop();
							}
						}
					}else{
						if (upSideWatchTrigger != 1) {
							upSideWatchTrigger = 1;
							upSideWatchTimer.stop();
						}
					}
				}else{
					if (upSideWatchTrigger != 1) {
						upSideWatchTrigger = 1;
						upSideWatchTimer.stop();
					}
				}
			}else{
				if (upSideWatchTrigger != 1) {
					upSideWatchTrigger = 1;
					upSideWatchTimer.stop();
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
			if (1 == upSideWatchInIdle) {
				if (tiltModeSub == 0) {
					if ( -6.0f < accelX){
						if ( 6.0f > accelX){
							if ( -7.0f > accelY){
								if ( -16.0f < accelY){
									if (upSideWatchTrigger != 0) {
										upSideWatchTrigger = 0;
										upSideWatchTimer.start(1, 200, true);
									}
								}else{
									if (upSideWatchTrigger != 1) {
										upSideWatchTrigger = 1;
										upSideWatchTimer.stop();
									}
								}
							}else{
								if (upSideWatchTrigger != 1) {
									upSideWatchTrigger = 1;
									upSideWatchTimer.stop();
								}
							}
						}else{
							if (upSideWatchTrigger != 1) {
								upSideWatchTrigger = 1;
								upSideWatchTimer.stop();
							}
						}
					}else{
						if (upSideWatchTrigger != 1) {
							upSideWatchTrigger = 1;
							upSideWatchTimer.stop();
						}
					}
				}else {
					// The hold watch uses a narrower X band (±3) than the upside-down watch (±6). Both
					// use the same Y band.
					if ( -3.0f < accelX){
						if ( 3.0f > accelX){
							if ( -7.0f > accelY){
								if ( -16.0f < accelY){
									if (upSideHoldTrigger != 0) {
										upSideHoldTrigger = 0;
										upSideHoldTimer.start(1, 700, true);
									}
								}else{
									if (upSideHoldTrigger != 1) {
										upSideHoldTrigger = 1;
										upSideHoldTimer.stop();
									}
								}
							}else{
								if (upSideHoldTrigger != 1) {
									upSideHoldTrigger = 1;
									upSideHoldTimer.stop();
								}
							}
						}else{
							if (upSideHoldTrigger != 1) {
								upSideHoldTrigger = 1;
								upSideHoldTimer.stop();
							}
						}
					}else{
						if (upSideHoldTrigger != 1) {
							upSideHoldTrigger = 1;
							upSideHoldTimer.stop();
						}
					}
				}
			}
			break;
		}
	}
	
	private void chkUpSideDown() {
		
	}

	private void finishRingAdjust() {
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

		// The horizontal check takes precedence over the proximity check. With neither one, and both
		// adjust and alwaysRing off, a muted ring stream is restored to the saved volume.
		if (1 == ringRampFastFlag) {
			orientationTimer2.start(13, 100, true);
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
    	saveCanProcessRingAlarm(0);
    	alarmStopTimer.stop();
        alarmTimerA.stop();
        ringIncFastTimer.stop();
        setRingIncState(0);
        setVibrateState(0);
        orientationTimer2.stop();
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
		return android.provider.Settings.System.getInt(common_content_resolver, android.provider.Settings.System.VOLUME_RING, -1);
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
	void saveMasterMethod(int index) {
		switch (index) {
		case (0):
    		setAnswerMethod(0);
			chkSP_master();
			break;
		case (1):
    		setAnswerMethod(0);
			setHsPlugAnsEnd(2);
			chkSP_master();
			break;
		case (2):
    		setAnswerMethod(0);
    		setHsPlugAnsEnd(1);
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
    		setAnswerSU(1);
    		setAnswerMethod(2);
    		chkSP_master();
			break;
		case (6):
    		setAnswerMethod(3);
    		chkSP_master();
			break;
		case (7):
    		setAnswerSU(1);
    		setAnswerMethod(3);
    		chkSP_master();
			break;
			
		case (8):
    		setEndCallMethod(0);
    		endMaster();
			break;
		case (9):
    		setEndCallMethod(0);
			setHsPlugAnsEnd(2);
			endMaster();
			break;
		case (10):
    		setEndCallMethod(0);
    		setHsPlugAnsEnd(1);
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
    		setEndCallSU(1);
    		setEndCallMethod(2);
    		endMaster();
			break;
		case (14):
    		setEndCallMethod(3);
    		endMaster();
			break;
		case (15):
    		setEndCallSU(1);
    		setEndCallMethod(3);
    		endMaster();
			break;
		}
	}
	
	void chkMasterMethod(int index){
	    switch (index) {
		case (0):
			inCallFlag = settingsPrefs.getInt("isInCall", 0);
			IntLog.add("read isInCall="+String.valueOf(inCallFlag));
    		// Case 0 acts once a call is active and case 1 once it is not. The poll timer is
    		// stopped before dispatch so the next method is not run twice.
    		if (1 == inCallFlag) {
    			answerPollTimer.stop();
    			saveMasterMethod(answerMethodIdx);
    		}
			break;
		case (1):
			inCallFlag = settingsPrefs.getInt("isInCall", 0);
			IntLog.add("read isInCall="+String.valueOf(inCallFlag));
    		if (1 != inCallFlag) {
    			answerPollTimer.stop();
    			saveMasterMethod(answerMethodIdx);
    		}
			break;
	    }
	}
	
	private void plugForAnswer(){
		IntLog.add("Simulate HS button down");
		answerEndCall.send_button_down();
		hsButtonTimer.start(1, 50, true);
	}
	
	private void wait5000(){
		if (masterState != 0) {
			// 25 ticks at 200 each is 5000, matching the method name. Nothing is scheduled when
			// masterState is 0.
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
		plugForAnswer();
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
			suResultMode = 0;
			speakerWaitTimer.start(10, 300, true);
		} else {
			masterAnsHS();
		}
	}

	/**
	 * Answer attempts chain service call, then su service call, then headset button. Each sets
	 * answerMethodIdx, which saveMasterMethod stores if the call was answered and tryMasterMethod
	 * otherwise follows: 4 after the service call, 0 after the button, 6 after key injection.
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

    public SensorEventListener accelListener;
    public boolean scrOffTimeCommitted;
    public Counter flatCounter;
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
    public float gravityX;
    public float gravityY;
    public int accelIdleMode;
    public int shakeActionState;
    public int orientationLocked;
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
    public int rotationTimerRunning;
    public int ringVolumeLimit;
    public int rotationActive;
    public int sensorAnswerMode;
    public int suMethodLevel;
    public int offHookMode;
    public int scrOffAborted;
    public int suPreopenAllowed;
    public int faceUpRequired;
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
    public SharedPreferences prefs;
    public Thread shellOpenThread;
    public MTimer waitIncomingTimer;
    public MTimer endInputPlugTimer;
    public MTimer ringDimTimer;
    public MTimer restoreBrTimer;
    public MTimer suResultTimer;
    public MTimer cantAnswerTimer;
    public MTimer cantEndTimer;
    public MTimer nonProgEndDelayTimer;
    public MTimer ringDelayedActionTimer;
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
        answerMethodIdx = 14;
        answerWaitFlag = 1;
        wait5000();
    }

    private void masterEndHS() {
        IntLog.add("---Try End Call by simulate HS button---");
        myToast.doProgress(4);
        simulateHsButtonForEnd();
        // The fallback after the simulated button is case 8, the button combined with a simulated
        // plug.
        answerMethodIdx = 8;
        answerWaitFlag = 1;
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
            answerMethodIdx = 12;
            answerWaitFlag = 1;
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
    void tryMasterMethod(int index) {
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
                plugForAnswer();
                answerHsReleaseTimer.start(1, 100, true);
                answerMethodIdx = 2;
                answerWaitFlag = 0;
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
                answerMethodIdx = 10;
                answerWaitFlag = 1;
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
                masterState = 2;
                showWaitIncoming();
                myToast.createProgress(7);
                setAnswerSU(0);
                setEndCallSU(0);
                setHsPlugAnsEnd(0);
                logIsSysApp();
                waitIncomingTimer.start(1, 1000, true);
                break;
            default:
                break;
        }
    }

    private void startProxiWL() {
        proxiWLHeld = wakeLocks.proxiWLsuccess().readInt();
        // The lock is taken only when it is not already held and masterState is 0.
        if (proxiWLHeld == 0 && masterState == 0) {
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
                dispatchScrOffNow(scrOffRequested);
                break;
            default:
                break;
        }
    }

    void screenOnReadyAction(int index) {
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
                    applyScrOffIndex(scrOffState);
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
                // screenOnReadyAction and dispatchScrOffNow pick it up later.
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
                applyScrOffIndex(scrOffState);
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

    private void ringGuardAction() {
        ringerMin();
        remViewsSet();
        prefsEditor.putInt("clickGuard_clicked", 1);
        clickGuardCommitted = prefsEditor.commit();
        // A touch answers only in sensor answer mode 2, while the proximity sensor is covered.
        if (1 == proxiCovered && 2 == sensorAnswerMode) {
            if (sensorAnswerMode == 1) {
                answerReason = "Answer By Touch, Release and Proxi";
            } else {
                answerReason = "Answer By Touch and Proxi";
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
        shakeMaxVol = ringMaxVolume = ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamMaxVolume(AudioManager.STREAM_RING);
        // One adjustment step is 15% of the ring stream maximum. For example, a maximum of 7 gives
        // 1.05.
        shakeAccum = ringStepVolume = (float) (ringMaxVolume * 0.15);
        shakeLevel = ringCurrentStep = 0.0F;
        lastShakeStep = ringAdjustStep = 0;
        shakeAdded = ringAdjustCount = 0;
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
            // Silent and vibrate modes adjust only when ringAdjustInSilent is 1.
            if (AudioManager.RINGER_MODE_NORMAL == ((AudioManager) getApplicationContext().getSystemService("audio")).getRingerMode()) {
                canRingAdjust();
            } else if (1 == ringAdjustInSilent) {
                canRingAdjust();
            }
        } else {
            startRingIncTimer(prefs.getInt("_ringAdjustedState", 0) - 1);
        }
        if (keepInIdleProxi == 0) {
            stopInIdleProxi();
        }
        startAccel();
        onInOutConnection();
        chkNeedClickGuard();
        dispatchWaitIncoming(masterState);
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
        if (dimOnRingEnabled == 1 && masterState == 0) {
            ringDimTimer.start(0, 100, true);
        }
        ringDelayedActionDone = 0;
        // Delayed actions, the Bluetooth check and su preopening run only when masterState
        // is 0.
        if (masterState == 0) {
            if (ringDelayedActionEnabled == 1) {
                ringDelayedActionTimer.start(1, autoAnswerDelay * 1000, true);
            }
            chkBTConnected();
        }
        // The su shell is preopened only when suMethodLevel is above 1. Either the answer or the
        // end preference is enough.
        if (suMethodLevel > 1 && masterState == 0 && 1 == suPreopenAllowed) {
            if (1 == suPreopenOnAnswer) {
                openShellForAnswer();
            } else if (1 == suPreopenOnEnd) {
                openShellForAnswer();
            }
        }
        afterRingStarted();
    }

    // 0: ringing, 1: off hook
    void applyCallIndex(int index) {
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
                applyCallIndexOnConnect(offHookMode);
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
                // The latch is set to 0 at the first crossing, so shakeTimer starts once per
                // shake rather than on every event; ringShakeFlagCallback sets it back to 1.
                if (ringShakeFlagTrigger != 0) {
                    ringShakeFlagTrigger = 0;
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
                        MainService.this.accelValue = MainService.this.accelX = MainService.this.targetX = event.values[0];
                        MainService.this.accelY = MainService.this.targetY = event.values[1];
                        MainService.this.accelZ = MainService.this.targetZ = event.values[2];
                        // The filter runs before the checks on every event. Idle handling is
                        // skipped while suspended or while orientation is locked.
                        MainService.this.dispatchAccelFilter(MainService.this.accelFilterMode);
                        MainService.this.dispatchAccelChecks(MainService.this.accelMode);
                        MainService.this.handleShakeEvent(MainService.this.shakeDirection);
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
                setSmoothFactor(delay);
                common_sensor_manager.registerListener(accelListener, common_sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), delay);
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
            onScrOnDet();
        } else {
            onScrOffDet();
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

	public long[] vibrEndPattern;
	public long[] vibrAnswerPattern;
	public int vibrEndPatternIndex;
	public int vibrAnswerPatternIndex;
	public int initialized;
	public int hasProxiSensor;
	public float proxiMaxRange;
	public float proxiNearThreshold;
	public int initialProxiClosed;
	public int proxiPhase;
	public int answerEnabled;
	public int proxiCovered;
	public int answerRotateMode;
	public int resClkActive;
	public int resClkState;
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
	public int offRestoreOrientation;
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
	public int proxiWl;
	public int partWl;
	public int sensorAnswerDelay;
	public int vibrRotation;
	public int vibrRotationTime;
	public int firstVibrate;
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
	public int sleepDelayAfterCall;
	public int iTelephonySeparateProc;
	public int answerProxiHorizontal;
	public int answerVertRotateProxiChk;
	public int scrTimer;
	public int scrOffInput;
	public int ringAdjastFlag;
	public int overrideRingVol;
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
	public int vibrOutgoingStart;
	public int vibrOutgoingStartTime;
	public int ringAdjastProxi;
	public int ringAdjastProxiVol;
	public int vibrOutgoingAnswered;
	public int vibrOutgoingAnsweredTime;
	public int restoreAllStreamVol;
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
	public MTimer channelTimer;
	public MTimer rotateTimer;
	public SensorEventListener proximityListener;
	public boolean proximityListenerStarted;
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
	void onHorizProxiCover(int step) {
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
							// clickGuardClearTimer2; the next one stops idleTimer and clears the state.
							if (1 == resClkState) {
								idleTimer.stop();
								resClkState = 0;
							} else {
								resClkState = 1;
								clickGuardClearTimer2.start(1, 400, true);
							}

							// This branch and the answerProxy branch below can both run for the
							// same covering event, each calling answerBySensors.
							if (1 == proxiAnswerEnabled) {
								// With this flag set, each covering moves through onHorizProxiCover,
								// and only the step at channelIndex 2 answers. Without it, the
								// first covering answers.
								if (1 == answerProxiHorizontal3) {
									onHorizProxiCover(channelIndex);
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
	 * applyProxiState and the first step run. A proxiPhase outside 0..2 runs no step.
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
		onProxiStep(proxiPhase);
	}

	private void createProximityListener() {
		if (proximityListener == null) {
			proximityListener = new SensorEventListener() {
				@Override
				public void onSensorChanged(SensorEvent event) {
					// Events delivered after cancelProximityListener clears the flag are dropped.
					if (proximityListenerStarted) {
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
		if (!proximityListenerStarted) {
			try {
				common_sensor_manager.registerListener(proximityListener,
						common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
				proximityListenerStarted = true;
			} catch (Exception e) {
			}
		}
	}

	private void cancelProximityListener() {
		if (proximityListener != null) {
			// Clearing the flag lets createProximityListener register the same listener object again.
			if (proximityListenerStarted) {
				common_sensor_manager.unregisterListener(proximityListener);
				proximityListenerStarted = false;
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

			// Readings below the threshold count as covered: the maximum range, capped to 2 as the
			// problems screen shows it. For example, with a maximum of 1.0, a reading of 0 counts as
			// covered and a reading of 1.0 as open; with a maximum of 5, 0 is covered and 5 open.
			if (proxiMaxRange < 2f) {
				proxiNearThreshold = proxiMaxRange;
			} else {
				proxiNearThreshold = 2f;
			}
		}

		ringAdjastFlag = 0;
		accelAlwaysOn = accelEnabled = needIdleAccel = proxiFilterEnabledFlag = 0;

		filterMode = 0;

		answerByAccel = answerAccel = settingsPrefs2.getInt("answerAccel", 0);
		chkSetNeedAnswer(answerAccel);
		endCallFaceDown = settingsPrefs2.getInt("endCallFaceDown", 0);
		offFaceDown = settingsPrefs2.getInt("offFaceDown", 0);
		chkSetNeedIdleAccel(offFaceDown);
		shakeInCallEnabled = accelActionEnabled = endCallByShake = settingsPrefs2.getInt("endCallByShake", 0);
		homeScreenOff = settingsPrefs2.getInt("homeScreenOff", 0);
		brVibEnabled = brightnessAccel = settingsPrefs2.getInt("brightnessAccel", 0);
		chkSetNeedIdleAccel(brightnessAccel);
		launchEnabled = menuAccel = settingsPrefs2.getInt("menuAccel", 0);
		chkSetNeedIdleAccel(menuAccel);
		ringAdjustEnabled = ringAdjast = settingsPrefs2.getInt("ringAdjast", 0);
		ringMute = settingsPrefs2.getInt("ringMute", 0);
		// 0 means off; otherwise the stored mode is shifted up by one. For example, stored mode 0
		// becomes 1 and stored mode 2 becomes 3.
		if (1 == settingsPrefs2.getInt("ringMin", 0))
			ringMinLevel = ringMinMode = 1 + settingsPrefs2.getInt("ringMinMode", 0);
		else
			ringMinLevel = ringMinMode = 0;
		autoSpeaker = settingsPrefs2.getInt("autoSpeaker", 0);
		// Speaker by proximity needs the in-call proximity listener.
		spEnabled = (autoSpeaker > 0) ? 1 : 0;
		if (1 == spEnabled) inCallProxiEnabled = 1;
		// Mode 2 ("by proximity and flip") also turns the speaker on while the phone lies face up in a call.
		flipEnabled = flipMode = (2 == autoSpeaker) ? 1 : 0;
		tiltPosition = flipDirection = 3 * flipMode;
		screenOffFlag = gpsCheckEnabled = screenOffAfterCall = settingsPrefs2.getInt("screenOffAfterCall", 0);
		ringMaxBrEnabled = inCallMaxBrightness = settingsPrefs2.getInt("inCallMaxBrightness", 0);
		GlobalVarManager.addVar("inCallMaxBrightness", new Memory().setValue(inCallMaxBrightness));

		aftCallWakeFlag = sleepDelayAfterCall = settingsPrefs2.getInt("sleepDelayAfterCall", 0);
		shakeNoAnsProxiClose = settingsPrefs2.getInt("shakeNoAnsProxiClose", 0);

		clickGuardEnabled = answerProxy = settingsPrefs2.getInt("answerProxy", 0);
		chkSetNeedAnswer(answerProxy);
		vibraAnswerEnabled = vibrAnswer = settingsPrefs2.getInt("vibrAnswer", 0);
		vibrEndEnabled = vibrEnd = settingsPrefs2.getInt("vibrEnd", 0);
		idleVibrOn = vibrOff = settingsPrefs2.getInt("vibrOff", 0);
		vibrMute = settingsPrefs2.getInt("vibrMute", 0);
		vibraOnBr = vibrBrightness = settingsPrefs2.getInt("vibrBrightness", 0);
		vibrateEnabled = vibrMenu = settingsPrefs2.getInt("vibrMenu", 0);
		restoreOnTime = powerScrOff = settingsPrefs2.getInt("powerScrOff", 0);
		foregroundIndex = foregroundMode = foreground = settingsPrefs2.getInt("foreground", 0);
		rotationActive = autoRotateEnabled = altScrRotation = settingsPrefs2.getInt("altScrRotation", 0);
		chkSetNeedIdleAccel(altScrRotation);
		shakeEnabled = ringIncOnShake = ringIncOnMove = settingsPrefs2.getInt("ringIncOnMove", 0);
		vibrStopScrOff = settingsPrefs2.getInt("vibrStopScrOff", 0);

		// Vibration patterns: no initial delay, then the configured time repeated
		vibraDuration = vibraParam = vibrAnswerTime = settingsPrefs2.getInt("vibrAnswer_time", 0);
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
		vibrationPattern = vibrEndPattern = new long[4];
		vibrEndPattern[0] = 0;
		for (vibrEndPatternIndex = 1; vibrEndPatternIndex < 4; vibrEndPatternIndex++) {
			vibrEndPattern[vibrEndPatternIndex] = vibrEndTime;
		}
		vibrPatternA = vibrOffTime = settingsPrefs2.getInt("vibrOff_time", 0);
		vibrMuteTime = settingsPrefs2.getInt("vibrMute_time", 0);
		vibrBrightnessTime = settingsPrefs2.getInt("vibrBrightness_time", 0);
		vibrDuration = vibrMenuTime = settingsPrefs2.getInt("vibrMenu_time", 0);
		vibrStopScrOffTime = settingsPrefs2.getInt("vibrStopScrOff_time", 0);
		saveVolumesEnabled = inCallVolumeControl = settingsPrefs2.getInt("inCallVolumeControl", 0);
		ringMinVol = settingsPrefs2.getInt("ringMinVol", 0);
		spKeepScrOn = settingsPrefs2.getInt("SPKeepScrOn", 0);
		rotSettleFlag = offRestoreOrientation = settingsPrefs2.getInt("offRestoreOrientation", 0);
		brightnessMode = settingsPrefs2.getInt("brightnessMode", 0);
		brStepTarget = brightnessMid = settingsPrefs2.getInt("brightnessMid", 0);
		scrOffDelay = settingsPrefs2.getInt("scrOffDelay", 0);
		// The screen-off delay after the call (the "scrOffDelayTimer" alarm), in ms.
		scrOnDelay = scrOffDelay * 1000;
		// Seconds to milliseconds, for example 3 becomes 3000.
		spStopDelay = speakerOnDelayMs = settingsPrefs2.getInt("speakerOnDelay", 0) * 1000;
		homeScreenAfterCall = settingsPrefs2.getInt("homeScreenAfterCall", 0);
		// 2 marks the immediate variant; otherwise the value stays 1.
		if (1 == homeScreenAfterCall) {
			if (1 == settingsPrefs2.getInt("homeScreenAfterCall_immediate", 0))
				homeScreenAfterCall = 2;
		}
		ringGuardMode = sensorAnswerMode = clickGuardMode = proxiyFalseFilter = settingsPrefs2.getInt("proxiyFalseFilter", 0);
		scrOffOnMute = settingsPrefs2.getInt("scrOffOnMute", 0);
		guardVibrOn = vibrUnansEnd = settingsPrefs2.getInt("vibrUnansEnd", 0);
		guardVibrStrength = vibrUnansEndTime = settingsPrefs2.getInt("vibrUnansEnd_time", 0);
		callEndChannel = hsButtonIndex = hsPlugAnsEnd = settingsPrefs2.getInt("HSplug_ans_end", 0);
		hsPlugMode = spScreenControl = settingsPrefs2.getInt("SPscreenControl", 0);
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
		horizIndex = rotateEnabled = answerVertRotate = settingsPrefs2.getInt("answerVertRotate", 0);
		tiltMode = answerVertRotate | answerProxiHorizontal;
		chkSetNeedAnswer(answerVertRotate);
		initFaceDownRingSilence = settingsPrefs2.getInt("initFaceDownRingSilence", 0);
		proxiWlValue = proxiAltScrOff = scrOffMode = scrOffInput = settingsPrefs2.getInt("scrOff_input", 0);
		answerIndex = answerMethod = settingsPrefs2.getInt("answerMethod", 0);
		endCallMethod = settingsPrefs2.getInt("endCallMethod", 0);
		proxiWLInCall = proxiWlEnabled = proxiWl = settingsPrefs2.getInt("proxiWl", 0);
		partWlEnabled = partWl = settingsPrefs2.getInt("partWL", 0);
		restoreAllFlag = syncVolumes = volumeSyncEnabled = restoreAllStreamVol = settingsPrefs2.getInt("restoreAllStreamVol", 0);
		if (settingsPrefs2.contains("restarter") == true) {
			restarterEnabled = settingsPrefs2.getInt("restarter", 0);
		} else {
			restarterEnabled = 1;
		}
		faceUpDelay = sensorAnswerDelay = settingsPrefs2.getInt("sensorAnswerDelay", 0);
		rotVibrOn = vibrRotation = settingsPrefs2.getInt("vibrRotation", 0);
		rotVibrStrength = vibrRotationTime = settingsPrefs2.getInt("vibrRotation_time", 0);
		firstVibFlag = firstVibrate = settingsPrefs2.getInt("firstVibrate", 0);
		vibPatternStr = settingsPrefs2.getString("vibPattern", "");
		// An empty pattern is no pattern: parseVibPattern cannot read it.
		vibPatternFlag = (vibPatternStr.length() > 0) ? 1 : 0;

		GlobalVarManager.addVar("ringIncSlowInterval",
				new Memory().setValue(settingsPrefs2.getInt("ringIncSlowInterval", 0)));
		GlobalVarManager.addVar("ringIncFastInterval",
				new Memory().setValue(settingsPrefs2.getInt("ringIncFastInterval", 0)));

		gpsStopEnabled = offHookHsScrOff = settingsPrefs2.getInt("offHookHSScrOff", 0);
		dntEndCallHsConnected = settingsPrefs2.getInt("dntEndCallHSConnested", 0);
		firstVibrateMode = settingsPrefs2.getInt("firstVibrateMode", 0);
		// Mode 1 vibrates with ring volume 1, mode 2 with do not disturb.
		lowerRingOnVibrate = (1 == firstVibrateMode) ? 1 : 0;
		dndOnVibrate = (2 == firstVibrateMode) ? 1 : 0;
		vibDuration = firstVibrateDuration = settingsPrefs2.getInt("firstVibrateDuration", 0);
		muteIs0Vol = settingsPrefs2.getInt("muteIs0Vol", 0);
		answerRootMode = answerSu = settingsPrefs2.getInt("answerSU", 0);
		endCallRootMode = endCallSu = settingsPrefs2.getInt("endCallSU", 0);
		homeScreenAfterCallIncoming = settingsPrefs2.getInt("homeScreenAfterCall_incoming", 0);
		if (1 == homeScreenAfterCallIncoming) {
			if (1 == settingsPrefs2.getInt("homeScreenAfterCall_incoming_immediate", 0))
				homeScreenAfterCallIncoming = 2;
		}
		homeScrName = settingsPrefs2.getString("homeScrName", "");
		// Home after the call: handleHomeKey(callType), 0 incoming, 1 outgoing; 1 after the screen goes off, 2 at once.
		homeAction = homeScreenAfterCallIncoming;
		homeActionAlt = homeScreenAfterCall;
		gpsRecentCheck = chkGpsScrOff = settingsPrefs2.getInt("chkGPSscrOff", 0);
		gpsEnabled = offHookHsScrOffChkGps = settingsPrefs2.getInt("offHookHSScrOffchkGPS", 0);
		restrictShake = settingsPrefs2.getInt("restrictShake", 0);
		callerNameEnabled = getIncmRingName = settingsPrefs2.getInt("getIncmRingName", 0);
		// 200 when the key is absent; a stored value, including 0, is used as is.
		if (settingsPrefs2.contains("logSize") == true) {
			logSize = settingsPrefs2.getInt("logSize", 0);
		} else {
			logSize = 200;
		}

		answerVertRotateProxiChk = settingsPrefs2.getInt("answerVertRotateProxiChk", 0);
		scrTimer = settingsPrefs2.getInt("scrTimer", 0);
		ringMaxVol = overrideRingVol = settingsPrefs2.getInt("overrideRingVol", 0);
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
		ringSavedVol = alwaysRingVol = settingsPrefs2.getInt("alwaysRingVol", 0);
		ringScrFlag = ringScrOn = settingsPrefs2.getInt("ringScrOn", 0);
		upSideWatchInCall = endCallUpSideDown = settingsPrefs2.getInt("endCallUpSideDown", 0);
		upSideWatchInIdle = scrOffUpSideDown = settingsPrefs2.getInt("scrOffUpSideDown", 0);
		chkSetNeedIdleAccel(scrOffUpSideDown);
		hookMode = keyHookEnabled = answerVolume = settingsPrefs2.getInt("answerVolume", 0);
		chkSetNeedAnswer(answerVolume);
		scrOffInRing = settingsPrefs2.getInt("scrOffInRing", 0);
		scrOffInCall = settingsPrefs2.getInt("scrOffInCall", 0);
		if (settingsPrefs2.contains("resetProxiWLOnIdleDelay") == true) {
			proxiResetFlag = proxiWlResetEnabled = resetProxiWlOnIdleDelay = settingsPrefs2.getInt("resetProxiWLOnIdleDelay", 0);
		} else {
			proxiResetFlag = proxiWlResetEnabled = resetProxiWlOnIdleDelay = 1;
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
		keepInIdleProxi = proxiRingFlag = ringAdjastProxi = settingsPrefs2.getInt("ringAdjastProxi", 0);
		proxiRingVol = ringAdjastProxiVol = settingsPrefs2.getInt("ringAdjastProxiVol", 0);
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
			rootHelperEnabled = settingsPrefs2.getInt("rootHelper", 0);
		} else {
			rootHelperEnabled = 1;
		}

		answerOptFlag = answerOptMode = preAnswerVib = settingsPrefs2.getInt("preAnswerVib", 0);
		waitAnswerEnabled = answerTone = settingsPrefs2.getInt("answerTone", 0);
		if (filterMode == 1) {
			if (filterActive == 1) {
				filterResult = 1;
			} else {
				filterResult = 0;
			}
		}
		spViewEnabled = spIcon = settingsPrefs2.getInt("SPIcon", 0);
		accelFixedRate = settingsPrefs2.getInt("accelFixedRate", 0);
		muteRingOnBt = ringMuteOnHsConnected = settingsPrefs2.getInt("ringMuteOnHSConnected", 0);
		if (1 == settingsPrefs2.getInt("HSAlwaysRing", 0))
			headsetRingVolume = hsRingVol = settingsPrefs2.getInt("HSRingVol", 0);
		else
			headsetRingVolume = hsRingVol = 0;
		cancelAlarm = settingsPrefs2.getInt("cancelAlarm", 0);

		facedownNoEndCalProxiClose = settingsPrefs2.getInt("facedownNoEndCalProxiClose", 0);
		answerProxiHorizontal3 = settingsPrefs2.getInt("answerProxiHorizontal3", 0);
		btWatcherEnabled = offUnneededBt = settingsPrefs2.getInt("offUnneededBT", 0);
		// The multiplication is done in int before widening to long, for example 5 becomes 5000.
		btWatcherDelay = btScanInterval = offUnneededBtTimeoutMs = settingsPrefs2.getInt("offUnneededBTTimeout", 0) * 1000;
		shakeLogEnabled = shakeLog = settingsPrefs2.getInt("shakeLog", 0);
		AccessibilitySvc.setLogForegroundApp(settingsPrefs2.getInt("logForegroundApp", 0));
		AccessibilitySvc.setShowForegroundApp(settingsPrefs2.getInt("showForegroundApp", 0));
		ringRampFastFlag = ringAdjastHoriz = settingsPrefs2.getInt("ringAdjastHoriz", 0);
		tiltMode |= ringAdjastHoriz;
		ringVolSaved = horizRingVol = settingsPrefs2.getInt("horizRingVol", 0);
		holdRingVol = settingsPrefs2.getInt("holdRingVol", 0);
		AccessibilitySvc.setShowKeys(settingsPrefs2.getInt("showKeys", 0));
		vibrateOnPower = vibrCharge = settingsPrefs2.getInt("vibrCharge", 0);
		vibrateOnPowerMs = vibrChargeTime = settingsPrefs2.getInt("vibrCharge_time", 0);
		spAlways = settingsPrefs2.getInt("SPAlways", 0);

		spOnOneTime = settingsPrefs2.getInt("SPOnOneTime", 0);
		googleSearchRedirect = settingsPrefs2.getInt("GoogleSeachRedirect", 0);
		AccessibilitySvc.setStartAssist(googleSearchRedirect);
		partWlMode = setConstantPartWl = settingsPrefs2.getInt("setConstantPartWL", 0);

		guardEnabled = canAbortScrOff = settingsPrefs2.getInt("canAbortScrOff", 0);
		lightSensorAlwaysOn = settingsPrefs2.getInt("lightSensorAlwaysOn", 0);

		tiltModeSub = scrOffUpSideDownFalseFix = settingsPrefs2.getInt("scrOffUpSideDownFalseFix", 0);
		touchHookShow = touchHookEnabled = vibrTouch = settingsPrefs2.getInt("vibrTouch", 0);
		touchVibraLevel = vibrTouchTime = settingsPrefs2.getInt("vibrTouch_time", 0);
		longDownFlag = longDownMode = hsButtonEndCallPressMode = settingsPrefs2.getInt("HSButtonEndCallPressMode", 0);
		guardAction = gpsCheckMode = screenOffAfterCallMode = settingsPrefs2.getInt("screenOffAfterCallMode", 0);
		chkAdPinCall = settingsPrefs2.getInt("chkADPinCall", 0);
		proxiAlwaysOn = settingsPrefs2.getInt("proxiAlwaysOn", 0);
		pocketProxiScrOff = settingsPrefs2.getInt("pocketProxiScrOff", 0);
		// Must come after proxiAlwaysOn is read, because pocket screen-off overrides the stored
		// value to 1.
		if (1 == pocketProxiScrOff)
			proxiAlwaysOn = 1;
		// The ring volume in pocket (ringAdjastProxi) reads the same sensor while ringing.
		inIdleProxiEnabled = idleProxEnabled = idleProxiEnabled = proxiAlwaysOn | proxiRingFlag;

		saveOverrideVolDefStream(settingsPrefs2.getInt("overrideVolDefStream", 0));
		// Set only when the key is absent; this method never sets it back to 0.
		if (settingsPrefs2.contains("answerRouteBT") != true) {
			answerRouteBtUnset = 1;
		}
		forceSpInCall = settingsPrefs2.getInt("forceSPInCall", 0);
		scrOffEnabled = dblHomeScrOff = settingsPrefs2.getInt("dblHomeScrOff", 0);

		// Published after proxiyFalseFilter was loaded above, so the shared value matches the
		// field.
		GlobalVarManager.addVar("proxiyFalseFilter", new Memory().setValue(proxiyFalseFilter));
	}

	public boolean progSilenceCommitted;
	public boolean lastStaticStateCommitted;
	public boolean canProcessInIdleCommitted;
	public boolean idleAndDelayCommitted;
	public int volKeyDirection;
	public int savedPhoneState;
	public int phoneStateFallback;
	public int partWLIndex;
	public int hookKeysNeedStop;
	public int shellState;
	public int lastStaticState;
	public int muteRingOnBt;
	public long btWatcherDelay;
	public int proximityEnabled;
	public int foregroundIndex;
	public int touchHookEnabled;
	public int touchVibraLevel;
	public int inIdleProxiEnabled;
	public int scrOffEnabled;
	public MTimer volKeyHoldTimer;
	public MTimer volKeyRepeatTimer;
	public MTimer hookKeysOffTimer;
	public MTimer scrOffGuardTimer;
	public SensorManager lightSensorManager;
	public boolean channelTaskRepeating;

	public int sensorTriggerState = -1;
	public int staticTriggerState = -1;
	public int phoneTriggerState = -1;

	/**
	 * Index 0 only advances channelIndex to 1. Index 1 cancels and replaces the task and clears
	 * the repeating flag. Other values do nothing.
	 */
	void resetChannelTask (int index) {
		switch (index) {
			case 0:
				channelIndex = 1;
				break;
			case 1:
				channelTask.cancel();
				channelTask = new ChannelTimerTask();
				channelTaskRepeating = false;
				break;
		}
	}

	private void saveProgSilence(int state) {
		mainPrefsEditor.putInt("_progSilence", state);
		// commit() writes before returning. Its result is kept so callers can tell whether the
		// write succeeded.
		progSilenceCommitted = mainPrefsEditor.commit();
	}

	private void onStart () {
	    setState(1);
		mainPrefsEditor.putInt("lastServState", 1);
		lastServStateCommitted = mainPrefsEditor.commit();
		setPartWLByIndex(partWLIndex);
		startScrDet();
        alarmReceiver.CreateReciver();
		// The trigger states start at -1, so the first onStart always takes one branch. Later
		// calls register receivers and listeners only when the state actually changes.
		if (staticTriggerState != 0) {
			staticTriggerState = 0;
			if (phoneTriggerState != 4) phoneTriggerState = 4;
			staticState = mainPrefs.getInt("lastStaticState", 0);
			chkStartStopAccessibilityHookKeys(staticState, hookKeysNeedStop);		
			phoneReceiver.CreateReceiver();
		}
		if (settingObserver == null) {
			settingObserver = new SettingObserver();
			common_content_resolver.registerContentObserver(Uri.parse("content://settings"), true, settingObserver);
		}
		shutdownReceiver.CreateReciver();
		answerEndCall.regHSReceiver();
		periodicTimer.start(0, 2000, true);
		chkRestarter();
		if (btWatcherEnabled == 1) {
			startBTWatcher(btWatcherDelay);		
		} else {
			stopBTWatcher();
		}
		setForegroundByIndex(foregroundIndex);
		if (proximityEnabled == 1) {
			if (sensorTriggerState != 0) {
				sensorTriggerState = 0;
				boolean hasProxiSensor = common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
				if (hasProxiSensor) {
					// Reset to -1 before the listener is created and any reading arrives.
					proxValue=-1;
					createProximityListener();
	                proximityTimer.start(0, 1000, true);
				} else {
					// no proximity sensor: fall back to the light sensor
					try {
						lightSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
						lightSensor = lightSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
						lightSensorManager.registerListener(lightListener,	lightSensor,
								SensorManager.SENSOR_DELAY_NORMAL);
						vibra(100);
					} catch (Exception e) {	}			
				}
			}
		} else {
			if (sensorTriggerState != 1) {
				sensorTriggerState = 1;
				cancelProximityListener();
				proximityTimer.stop();
				// The catch also covers the case where the light listener was never registered.
				try {
					lightSensorManager.unregisterListener(lightListener);
				} catch (Exception e) {	}
			}
		}
		if (touchHookEnabled == 1) touchHook.doShow(); else touchHook.doRemove();
		if (inIdleProxiEnabled == 1) startInIdleProxi();
	}
	
	/**
	 * Defaults are written only when "PhoneState" has never been stored. Stopping first lets
	 * onStart pass its trigger-state guards again.
	 */
	private void onCleanStart() {
		if (!mainPrefs.contains("PhoneState")) {
		  // first run: store default states
		  savePhoneState(2);
		  mainPrefsEditor.putInt("lastStaticState", 2);
		  lastStaticStateCommitted = mainPrefsEditor.commit();
		  mainPrefsEditor.putInt("canProcess_inIdle", 1);
		  canProcessInIdleCommitted = mainPrefsEditor.commit();
		  mainPrefsEditor.putInt("idleAndDelayAfterCall", 1);
		  idleAndDelayCommitted = mainPrefsEditor.commit();
	    } else {
		  savedPhoneState = mainPrefs.getInt("PhoneState", 0);
		  // A nonzero saved state always wins. A saved 0 is taken only when phoneStateFallback is
		  // 0; otherwise phoneState keeps its value.
		  if (savedPhoneState != 0) {
		    scrOffPhase = accelPhase = accelMode = shakeMode = screenOnMode = ringType = proxiPhase = ringRestoreMode = ringMode = ringState = callMode = phoneState = savedPhoneState;
		  } else {
			if (phoneStateFallback == 0) {
			  scrOffPhase = accelPhase = accelMode = shakeMode = screenOnMode = ringType = proxiPhase = ringRestoreMode = ringMode = ringState = callMode = phoneState = savedPhoneState;
			}
		  }
	    }
		onStop();
		onStart();
		// The saved call index is applied only on a start with no action, that is, intentAction
		// equals "".
		if ("".compareTo(intentAction) == 0) applyCallIndex(savedPhoneState);
	}

	public void onTempServiceData(Memory data) {	}
	public void onComSuShellOpen() 	{ shellState = 1;	}
	public void onComSuShellOpenError() {	shellState = 3; }
	public void onComSuShellClose() { shellState = 0;	}
	public void onClose() {	}
	public void onComSuShellOutput(String data) {	shellState = 2; }

	private void endCallSelf_master() {
		tempIntent2.setAction("END_CALL");
		getApplicationContext().startService(tempIntent2);
	}

	private void answerSelf_master() {
		tempIntent2.setAction("ANSWER");
		getApplicationContext().startService(tempIntent2);
	}
	
	public void scheduleRestart() {
		restarter.doScheduleRestart();
	}
	
	private void restartWithLastCommand() {
		scheduleRestart();
		doKillSelfOpt();
	}

	private void doStartOpt() {
		onCleanStart();
		chkRingRestoreVol();
		chkCommand();
	}
	
	@Override
	public void onDestroy() {
		chkRemoveOverlays();
		super.onDestroy();
	}

	private void setOnExceptionMethod() {
		try {
			// Name-based lookup: renaming onUncaughtException only logs here and leaves the
			// handler without a method to call.
			MyApplication.myUncaughtExceptionHandler.onExceptionMethod = MainService.class.getMethod(
					"onUncaughtException", Throwable.class);
		} catch (Exception e) {
			IntLog.add("setOnExceptionMethod: "+IntLog.getFirstExceptionShortInfo(e));
		}
		MyApplication.myUncaughtExceptionHandler.onExceptionMethodCtx = activity;
	}

	// on DeadSystemException the stack trace is saved and a restart is scheduled
	public void onUncaughtException(Throwable ex) {
		if (ex == null) {
			activity.onDestroy();
			return;
		}
		String tmp = ex.toString();
		if (tmp == null) {
			activity.onDestroy();
			return;
		}
		int pos = tmp.indexOf("android.os.DeadSystemException");
		if (pos >= 0) {
			try {
				// Each step has its own catch, so a failed trace save still schedules the restart.
				// commit() writes before returning, which matters because exit(1) follows at once.
				SharedPreferences shPrefs = activity.getSharedPreferences("uncaught_exeption", MODE_MULTI_PROCESS);
				SharedPreferences.Editor shPrefsEditor = shPrefs.edit();
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				shPrefsEditor.putString("lastViewedExeption", sw.toString());
				shPrefsEditor.commit();
			} catch (Exception e) {
			}
			try {
				scheduleRestart();
			} catch (Exception e) {
			}			
			Runtime.getRuntime().exit(1);												
		} else
			activity.onDestroy();
	}

	public void onBTConnected() {
		if (muteRingOnBt == 1) {
			IntLog.add("BT headset is connected, mute ring");
			muteRing();
		}
	}

	private void createComSuShell() {
		if (comSuShell == null) {
			// Every callback is forwarded through the static activity. shellState then reads 0
			// closed, 1 opened, 2 output seen, 3 open error.
			comSuShell = new Sh(this) {
				@Override
				public void onClose(int exitReason, int exitValue) {
					MainService.activity.onComSuShellClose();
				}
				@Override
				public void onShellOpen(int pid) {
					MainService.activity.onComSuShellOpen();
				}
				@Override
				public void onOutput(String outStr) {
					MainService.activity.onComSuShellOutput(outStr);
				}
				public void onShellOpenError() {
					MainService.activity.onComSuShellOpenError();
				}
			};
		}
	}

	private void chkComSuShell() {
		if (comSuShell == null) createComSuShell();
	}
	
	public static void setAODStarted(int state) {
		// Log lines appear only on 0↔1 transitions. onAODChanged runs only on a real change and
		// needs the static service to be set.
		if ((state == 1)&&(aodStarted == 0)) IntLog.add("AOD started"); 
		if ((state == 0)&&(aodStarted == 1)) IntLog.add("AOD stopped");
		if (state != aodStarted) {
			aodStarted = state;
			service.onAODChanged(state);
		}
	}

	private void createMyToast() {
		myToast = new MyToast(this);
	}

	public void onGQSBStarted(int close, int chkMic) {
		IntLog.add("[MainService]: start gqsb_close_activity");
		Intent intnt = new Intent("", null, getApplicationContext(), gqsb_close_activity.class);
		intnt.putExtra("chk_mic", chkMic);
		intnt.putExtra("close", close);
		intnt.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		intnt.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intnt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intnt);
	}

	public void onTouchHook() {
		vibra_no_log(touchVibraLevel);
	}

	public boolean onAccessibilityKeyEvent(KeyEvent event) {
		boolean res = false;
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		// volume keys adjust the music stream while no call is active
		if (overrideVolDefStream == 1 && serviceStarted && truePhoneState == 2
				&& ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getMode() != AudioManager.MODE_IN_CALL
				&& ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getMode() != AudioManager.MODE_IN_COMMUNICATION) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					res = true;
					if (action == KeyEvent.ACTION_DOWN) {
						adjustSuggestedStreamVolume(1);
						// Direction 1 means up and 0 means down. It is stored before the hold
						// timer restarts.
						startTrackingVolKeys(1);
						break;
					}
					stopTrackingVolKeys();
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					res = true;
					if (action == KeyEvent.ACTION_DOWN) {
						adjustSuggestedStreamVolume(-1);
						startTrackingVolKeys(0);
						break;
					}
					stopTrackingVolKeys();
					break;
			}
		}
		// Home and Menu both feed the double-press screen-off check.
		if (serviceStarted && action == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_HOME:
					startTrackingScrOff();
					sendBroadcastMediaKey("KEYCODE_HOME");
					break;
				case KeyEvent.KEYCODE_BACK:
					sendBroadcastMediaKey("KEYCODE_BACK");
					break;
				case KeyEvent.KEYCODE_MENU:
					startTrackingScrOff();
					sendBroadcastMediaKey("KEYCODE_MENU");
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					sendBroadcastMediaKey("KEYCODE_MEDIA_PLAY_PAUSE");
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					sendBroadcastMediaKey("KEYCODE_MEDIA_NEXT");
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					sendBroadcastMediaKey("KEYCODE_MEDIA_PREVIOUS");
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					sendBroadcastMediaKey("KEYCODE_MEDIA_PLAY");
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					sendBroadcastMediaKey("KEYCODE_MEDIA_PAUSE");
					break;
			}
		}
		// Checked even when the service is not started. Holding volume down arms the hook-keys-off
		// timer, and any other action on that key cancels it.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (action == KeyEvent.ACTION_DOWN) startTrackingHookKeysOff();
			else stopTrackingHookKeysOff();
		}
		return res;
	}

	private void sendBroadcastMediaKey(String key) {
		Intent i = new Intent("grem.asmarttool." + key);
		try {
			getApplicationContext().sendBroadcast(i);
		} catch (Exception e) { }
	}

	/**
	 * 1 raises the music stream. Any other value, such as -1, lowers it.
	 */
	private void adjustSuggestedStreamVolume(int up) {
		((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
				up == 1 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	}

	private void stopTrackingVolKeys() {
		volKeyHoldTimer.stop();
		volKeyRepeatTimer.stop();
	}

	private void startTrackingVolKeys(int direction) {
		volumeStream = volKeyDirection = direction;
		stopTrackingVolKeys();
		volKeyHoldTimer.start(1, 300, true);
	}

	private void startTrackingHookKeysOff() {
		hookKeysOffTimer.start(1, 25000, true);
	}

	private void stopTrackingHookKeysOff() {
		hookKeysOffTimer.stop();
	}

	// a second press within 250 ms turns the screen off
	private void startTrackingScrOff() {
		if (scrOffEnabled == 1) {
			if (scrOffGuard == 1) {
				scrOffGuard = 0;
				scrOffGuardTimer.stop();
				doScrOff();
			} else {
				scrOffGuard = 1;
				scrOffGuardTimer.start(1, 250, true);
			}
		}
	}

	private void setBToff() {
		AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// Routing is cleared only while a Bluetooth route is on and the audio mode is a call or
		// communication.
		if ((am.isBluetoothScoOn() || am.isBluetoothA2dpOn())
				&& (am.getMode() == AudioManager.MODE_IN_CALL || am.getMode() == AudioManager.MODE_IN_COMMUNICATION)) {
			routeBT(0);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    /**
     * Static handle to the running service. It is assigned inside onCreate, so it is null until
     * the first instance gets that far, and it stays pointed at the last instance created.
     */
    public static MainService activity;

    /**
     * Allocated in onCreate with four slots each.
     */
    public long[] timestampsA;
    public long[] timestampsB;

    // Counters, resolver, intents
    public Counter clickCounter;
    public Intent accessibilityOffIntent;
    public Intent accessibilityResultIntent;
    public Intent ancillaryIntent;
    public Intent dialogIntent2;
    public Intent focusResultIntent;
    public Intent logIntent;
    public Intent menuIntent;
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
    public int speakerFlag;
    public int flagA;
    public int flagB;
    public int suCheckCount;
    public int notifyFlag;
    public int sampleCount;
    public int swipeCount;
    public int swipeFlag;
    public int brFlag;
    public int brCount;
    public int endFlag;
    public int memState;
    public int modeCount;
    public int idleCount;
    public int faceFlag;
    public int faceCount;
    public int pocketFlag;
    public int pocketCount;
    public int pocketLimit;
    public int upFlag;
    public int upCount;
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

    // Floats
    public float accelX;
    public float threshold;
    public float shakeThreshold;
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
    public MTimer noopTimer;
    public MTimer wakeLockTopComponentTimer;
    public MTimer noWakeLockSearchTimer;
    public MTimer earphoneRampTimer;
    public MTimer proxiTimer;
    public MTimer faceDownTimer;
    public MTimer ringTimer;
    public MTimer apiEndTimer;
    public MTimer apiAnswerTimer;
    public MTimer vertDelayTimer;
    public MTimer delayElapsedTimer;
    public MTimer autoRotateTimer;
    public MTimer flipSpOffTimer;
    public MTimer flipSpOnTimer;
    public Vibrator vibrator2;
    public Vibrator vibrator3;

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
        ringTimer = new MTimer(clickGuardTimer);
        flagA = 0;
        flagB = 0;
        // Only the editor is kept, not the SharedPreferences object. Writes reach the "serv" file
        // only when commit() or apply() is called on it. MODE_MULTI_PROCESS is used so reads in
        // other processes pick up this file again.
        mainPrefsEditor = getApplicationContext().getSharedPreferences("serv", Context.MODE_MULTI_PROCESS).edit();
        prefsEditor = servPrefsEditor = mainPrefsEditor;
        settingsPrefs = servPrefs = mainPrefs = prefs = getApplicationContext().getSharedPreferences("serv", Context.MODE_MULTI_PROCESS);
        settingsPrefs2 = dataPrefs = tuningPrefs = common_shared_prefs = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
        idleTimer = new MTimer(clickGuardResetTimer);
        clickGuardResetTimer2 = idleTimer;
        clickGuardClearTimer2 = new MTimer(clickGuardClearTimer);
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
        clickCounter = new Counter(0, 1, eventCounterListener);
        flatCounter = eventCounter = clickCounter;
        // Editor for a separate "data" preferences file, opened in the same multi-process mode as
        // "serv".
        tuningPrefsEditor = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit();
        settingsEditor = dataPrefsEditor = tuningPrefsEditor;
        // Two fixed arrays of four entries each. Their length does not change after this point.
        timestampsA = new long[4];
        timestampsB = new long[4];
        // Both start at 1, not 0. sampleCount, upCount and rotCount also start at 1.
        clickStage = 1;
        clickCount = 1;
        viewsRemoveTimer2 = new MTimer(viewsRemoveTimer);
        viewsSetHideTimer = viewsRemoveTimer2;
        vibFlag = 0;
        vibCount = 0;
        vibrator2 = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        swipeResetTimer2 = new MTimer(swipeResetTimer);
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

        brStepTimer = new MTimer(screenOnCheckTimer);
        aftCallTimer = new MTimer(screenOffWatchTimerListener);

        wakeLocks = new WakeLocks();
        wakeLocks.setContext(this);
        wakeLocks.setId(907);
        wakeLocks.init();

        rotFlag2 = 0;
        toastLongTimer = new MTimer(toastHideTimer);
        toastShortTimer = new MTimer(toastStopTimer);

        noopTimer = new MTimer(noopTimerListener);
        // Starts at -1, unlike the counters next to it, which start at 0. lastOrientation,
        // lastCallState and lastBrightness start the same way.
        lastRingMode = -1;
        ringCount = 0;
        vibrateCount = 0;
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        ringIncFastTimer = new MTimer(ringIncFastListener);
        alarmTimerA = new MTimer(ringIncListener);
        ringIncSlowTimer = alarmTimerA;
        ringIncTimer = alarmTimerA;
        proxiRingTimer = new MTimer(proxiRingListener);
        proxiRingTimer2 = proxiRingTimer;

        // One of the few flags that start at 1; alarmFlag does too. Most others start at 0.
        ringFlag = 1;
        earphoneRampTimer = new MTimer(ringFlagTimer);
        proxiFlag = 0;
        accelLogTimerHigh2 = new MTimer(accelLogTimerHigh);
        accelLogTimerLow2 = new MTimer(accelLogTimerLow);
        speakerFlag = 0;

        earStateTimer = new MTimer(speakerModeListener);
        speakerVolTimer = earStateTimer;
        // Starts as the non-null string "none", not null.
        lastState = "none";
        suCheckCount = 0;

        suCheckTimer = new MTimer(suToastTimer);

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
        proximityTimer = new MTimer(lightSensorListener);

        touchHook = new TouchHook();
        touchHook.setContext(this);
        touchHook.setId(2257);
        touchHook.init();
        ringIncAlarm = new RingIncAlarm();
        ringIncAlarm.setContext(this);
        ringIncAlarm.init();

        lightMax = 100f;
        sampleCount = 1;
        touchFlag = 0;
        // The swipe window is 250 ms and the step is 30 ms, so one window holds 8 whole steps (250
        // / 30 = 8.33). swipeHigh and swipeLow are symmetric at +2 and -2.
        swipeCount = 4;
        swipeFlag = 0;
        shakeHighThreshold = swipeHigh = 2f;
        shakeLowThreshold = swipeLow = -2f;
        shakeTimeout = swipeWindowMs = 250;
        shakeMinDuration = swipeStepMs = 30;
        brFlag = 0;
        shakeEndTimer = new MTimer(shakeFlagTimer);
        brCount = 0;
        brState = 0;
        toastTemplate = brToastText = getResources().getString(R.string.strBrToast);
        brightnessRestoreTimer = new MTimer(brightnessApplyTimer);
        answerFlag = 0;
        shakeStartTimer = new MTimer(shakeResetTimer);
        // Starts as a non-null string, so string methods can be called on it before any number is
        // stored.
        pendingNumber = "";
        endFlag = 0;
        answerOptTimer = new MTimer(vibraTimerListener);
        answerEndCall = new AnswerEndCall();
        answerEndCall.setContext(this);
        answerEndCall.setId(2527);
        answerEndCall.init();
        hsButtonTimer12 = new MTimer(hsButtonTimer1);
        answerButtonTimer = new MTimer(hsButtonUpTimer1);
        hsButtonTimer22 = new MTimer(hsButtonTimer2);
        endLongDownTimer = new MTimer(hsButtonUpTimer2);
        simUpTimer = new MTimer(hsButtonTimer3);
        endDownTimer = new MTimer(simUpListener);
        endCallPlugTimer = new MTimer(plugPollListener);
        apiEndTimer = new MTimer(apiEndListener);
        tempIntent = new Intent("", null, getApplicationContext(), TempService.class);

        focusAnswerEndView = new FocusAnswerEndView();
        focusAnswerEndView.setContext(this);
        focusAnswerEndView.setId(2713);
        focusAnswerEndView.init();

        apiAnswerTimer = new MTimer(apiAnswerListener);
        answerPlugTimer = new MTimer(answerPollListener);
        endCallTimer = new MTimer(endCallListener);
        endInputPlugTimer = endCallTimer;
        answerInjectTimer = new MTimer(answerListener);
        counter = new Counter(0, 1, counterListener);
        patternVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        modeCount = 2;
        offHookTimer = new MTimer(hookKeysFlagResetCallback);
        speakerCheckTimer = new MTimer(trigScrOnListener);
        spKeepTimer = speakerCheckTimer;
        keepScrOnTimer = speakerCheckTimer;
        spKeepScrOnTimer = speakerCheckTimer;
        lastOrientation = -1;
        orientFlag = 0;
        spStopTimer = new MTimer(spOnListener);
        spOnTimer = spStopTimer;
        spOnDelayTimer = new MTimer(spOnDelayListener);
        idleFlag = 0;
        idleCount = 0;
        ringDimTimer = new MTimer(dimListener);
        dimTimer = ringDimTimer;
        faceFlag = 0;
        faceCount = 0;
        pocketFlag = 0;
        pocketCount = 0;
        pocketLimit = 100;
        upFlag = 0;
        faceTimer = new MTimer(faceUpListener);
        faceUpTimer = new MTimer(canAnsRotListener);
        pocketTimer = new MTimer(pocketListener);
        upCount = 1;
        spFlag = 0;
        spCount = 0;
        scrOffCheckTimer = new MTimer(scrOffCheckListener);
        scrOnProbeTimer = new MTimer(rotChannelListener);
        ringerFlag = 0;
        upSideWatchTimer = new MTimer(upSideListener);
        upSideDownTimer = upSideWatchTimer;
        upSideHoldTimer = new MTimer(holdListener);
        holdTimer = upSideHoldTimer;
        vertDelayTimer = new MTimer(vertDelayListener);
        rotFlag = 0;
        rotRemoveTimer = new MTimer(rotRemoveListener);
        rotWatchTimer = new MTimer(rotWatchListener);
        rotCount = 1;
        rotSettleTimer = new MTimer(rotSettleListener);

        rotBtnView = new RotBtnView();
        rotBtnView.setContext(this);
        rotBtnView.setId(3689);
        rotBtnView.init();

        rotationTimer = new MTimer(rotShowListener);
        delayFlag = 0;
        delayElapsedTimer = new MTimer(delayElapsedListener);
        pendingTimer = new MTimer(pendingListener);
        // This is the four-letter string "null", not a null reference. lastCaller.equals(...)
        // works on it, and a check for lastCaller == null is false.
        lastCaller = "null";

        autoRotateTimer = new MTimer(autoRotateListener);
        scrOffRetryTimer = new MTimer(scrOffRetryListener);
        gpsFlag = 0;
        stopCheckTimer = new MTimer(stopCheckListener);
        gpsStopTimer = stopCheckTimer;
        keepFlagA = 0;
        keepFlagB = 0;
        keepFlagC = 0;
        keepFlagD = 0;
        spKeepScrOnView = new SPKeepScrOnView();
        spKeepScrOnView.setContext(this);
        spKeepScrOnView.setId(4197);
        spKeepScrOnView.init();

        scrOffDelayTimer = new MTimer(scrOffDelayTimerListener);
        scrFlag = 0;
        brTimer = new MTimer(scrOffWaitListener);
        restoreBrTimer = brTimer;
        // The activity is started from a Service context, not an Activity, and the platform
        // requires FLAG_ACTIVITY_NEW_TASK for that. NO_USER_ACTION stops the paused activity from
        // getting onUserLeaveHint. NO_HISTORY keeps the menu off the back stack once the user
        // leaves it. EXCLUDE_FROM_RECENTS hides it from the recents list.
        menuIntent = new Intent("", null, getApplicationContext(), menuactivity.class);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        shakeCheckTimer = new MTimer(shakeResetListener);
        rateChangeTimer = new MTimer(memoryResetListener);
        accelPollTimer = new MTimer(accelRetryListener);
        accelCheckTimer = new MTimer(accelCheckListener);
        accelRestartTimer = new MTimer(accelRestartListener);
        shakeSampleTimer = new MTimer(accelStartListener);
        accelResetTimer = new MTimer(accelResetCallback);
        accelTimer = accelResetTimer;
        accelFlag = 0;
        screenOnTimer = new MTimer(scrOnCallback);
        aodTimer = new MTimer(accelCallback);
        homeFlag = 0;
        homeHoldTimer = new MTimer(goHomeCallback);
        homeDoubleTimer = new MTimer(homeCallback);
        dimStopTimer = new MTimer(dimRemoveCallback);
        screenOffTimer = new MTimer(scrOffCallback);
        screenReceiver = new ScreenReceiver();
        screenReceiver.setContext(this);
        screenReceiver.setId(4703);
        screenReceiver.init();
        screenReceiverTimer = new MTimer(scrStateCallback);
        powerTimer = new MTimer(scrOnWaitCallback);
        alarmRampTimer = new MTimer(volumeRampCallback);
        alarmVolumeResetTimer = new MTimer(alarmVolumeCallback);
        alarmReceiver = new AlarmReceiver();
        alarmReceiver.setContext(this);
        alarmReceiver.setId(4746);
        alarmReceiver.init();
        alarmFlag = 1;
        endItTimer = new MTimer(endCallCallback);
        masterEndTimer = new MTimer(masterEndCallback);
        proxiRetryTimer = new MTimer(proxiRetryCallback);
        proxiTestTimeout = new MTimer(proxiNotDetectedCallback);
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
        masterTimer = new MTimer(unlockCallback);
        speakerOffFailTimer = new MTimer(speakerOffFailCallback);
        screenOffFailTimer = new MTimer(screenOffFailCallback);
        hsPlugTimer = new MTimer(screenNotOffCallback);
        screenOnFailTimer = new MTimer(screenOnFailCallback);
        screenNotOnTimer = new MTimer(screenNotOnCallback);
        hsUnplugTimer = new MTimer(screenOnStepCallback);
        plugCheckTimer = new MTimer(plugCheckCallback);
        plugPollTimer = new MTimer(plugPollCallback);
        plugCycleTimer = new MTimer(plugCycleCallback);
        plugWaitTimer3 = new MTimer(plugWaitCallback);
        proxiLockTimer = new MTimer(proxiLockCallback);
        proxiCheckTimer = new MTimer(proxiCheckCallback);
        screenOnPollTimer = new MTimer(screenOnPollCallback);
        proxiOffPollTimer = new MTimer(screenOffPollCallback);
        proxiOffTimer = new MTimer(proxiOffCallback);
        proxiWakeTimer = new MTimer(proxiWakeCallback);
        wakeRetryTimer = new MTimer(wakeLockCallback);
        wakeCheckTimer = new MTimer(wakeCheckCallback);
        proxiTestTimer2 = new MTimer(proxiTestCallback);
        speakerOffTimer2 = new MTimer(speakerOffCallback);
        proxiTestTimer = new MTimer(spOffStepCallback);
        spOnFailTimer = new MTimer(spOnFailRetryCallback);
        spOnPollTimer = new MTimer(spOnPollCallback);
        masterProxTimer = new MTimer(spOnStepCallback);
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
        masterCheckTimer = new MTimer(dialogCallback);
        speakerFlag2 = 0;
        speakerWaitTimer = new MTimer(speakerWaitCallback);
        suResultTimer = speakerWaitTimer;
        answerToastTimer = new MTimer(inCallPollCallback);
        inCallPollTimer = answerToastTimer;
        // Only NEW_TASK and NO_USER_ACTION are set. Unlike the menu and dialogs, the settings
        // screen stays in history and in recents.
        settingsIntent = new Intent("", null, getApplicationContext(), grem.asmarttool.Settings.class);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        endMasterTimer = new MTimer(toastHideCallback);
        endCallPollTimer = new MTimer(endCallPollCallback);
        shutdownTimer = new MTimer(stopOptCallback);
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
        periodicTimer = new MTimer(accessibilityTimer);
        // Action-only intent with no component, so any receiver that matches this action can
        // receive it.
        accessibilityResultIntent = new Intent("grem.asmarttool.chk_accessibility_result");
        accessibilityCheckTimer = new MTimer(accessibilityStartTimer);
        killTimer = new MTimer(killSelfTimer);
        nonProgEndTimer2 = new MTimer(nonProgEndTimer);
        nonProgEndDelayTimer = nonProgEndTimer2;
        autoAnswerTimer2 = new MTimer(autoAnswerTimer);
        ringDelayedActionTimer = autoAnswerTimer2;
        afterCallTimer2 = new MTimer(afterCallTimer);
        tempIntent2 = new Intent("", null, getApplicationContext(), TempService.class);
        ringStartTimer2 = new MTimer(ringScrOnTimer);
        ringStartTimer = ringStartTimer2;
        cycleFlag = 0;
        micFlag = 0;
        callFlag = 0;
        callCount = 0;
        lastCallState = -1;
        micCheckTimer = new MTimer(micMuteTimer);
        callTypeTimer = new MTimer(noopCallback);
        scrOffCheckTimerA = new MTimer(scrOffTimer);
        scrOffDelayBrTimer = new MTimer(scrOffDelayListener);
        brTimerB = scrOffDelayBrTimer;
        scrOffCheckTimerB = new MTimer(scrOffChannelTimer);
        logLevel = 3;
        // No NO_HISTORY flag here, so the log screen stays on the back stack. It is still excluded
        // from recents.
        logIntent = new Intent("", null, getApplicationContext(), log_activity.class);
        logIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        logIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        logIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        crashTimer2 = new MTimer(crashTimer);
        killSelfTimer2 = new MTimer(killSelfNowTimer);
        focusResultIntent = new Intent("grem.asmarttool.problem_test_focus_result");
        testFocusView = new TestFocusView();
        testFocusView.setContext(this);
        testFocusView.setId(6090);
        testFocusView.init();
        guardViewTimer = new MTimer(remViewsTimer);
        dimViewTimer = new MTimer(dimRemoveTimer);
        killPidTimer2 = new MTimer(killPidTimer);
        // Carries the action "RESTART_UPDATE" but also names AutoUpdateReceiver, so it is
        // delivered to that class; the receiver can check the action.
        autoUpdateIntent = new Intent("RESTART_UPDATE", null, getApplicationContext(), AutoUpdateReceiver.class);
        autoUpdateTimer2 = new MTimer(autoUpdateTimer);
        // Two further multi-process editors, for "IntLog" and "IntLogAll". Each file is written
        // only through its own editor.
        logPrefsEditor = getApplicationContext().getSharedPreferences("IntLog", Context.MODE_MULTI_PROCESS).edit();
        intLogAllEditor = getApplicationContext().getSharedPreferences("IntLogAll", Context.MODE_MULTI_PROCESS).edit();
        logName = "";
        idleStopTimer = new MTimer(soundOptTimer);
        phoneReceiver = new PhoneReceiver();
        phoneReceiver.setContext(this);
        phoneReceiver.setId(1593);
        phoneReceiver.init();
        flipTimer2 = new MTimer(flipTimer);
        idleAfterCallTimer2 = new MTimer(idleAfterCallTimer);
        faceDownTimer = new MTimer(faceDownListener);
        proxiTimer = new MTimer(accelStateTimer);
        flipSpOffTimer = new MTimer(spOffTimer);
        flipSpOnTimer = new MTimer(spOnTimerListener);
        rotationTimer2 = new MTimer(flagTimer);
        orientationTimer2 = new MTimer(orientationTimer);
        alarmStopTimer = new MTimer(vibrateEndTimer);
        ringAlarmTimer = alarmStopTimer;
        vibTimer = alarmStopTimer;
        idleDelayTimer2 = new MTimer(idleDelayTimer);
        hsButtonTimer = new MTimer(hsButtonUpTimer);
        answerHsTimer = new MTimer(unplugTimer);
        answerHsReleaseTimer = answerHsTimer;
        answerPlugTimer2 = new MTimer(plugWaitTimer);
        answerHsPlugTimer = answerPlugTimer2;
        endHsLongDownTimer = new MTimer(hsButtonUpTimer22);
        endHsTimer = new MTimer(unplugTimer2);
        endHsReleaseTimer = endHsTimer;
        endPlugTimer = new MTimer(plugWaitTimer2);
        endHsPlugTimer = endPlugTimer;
        answerPollTimer = new MTimer(screenOnCallback);
        waitIncomingTimer = new MTimer(answerApiCallback);
        answerPollTimer2 = new MTimer(screenOnWaitCallback);
        screenOnWaitTimer = answerPollTimer2;
        scrOnTimer = answerPollTimer2;
        viewsSet = new ViewsSet();
        viewsSet.setContext(this);
        viewsSet.setId(769);
        viewsSet.init();
        spViewTimer = new MTimer(earStateCallback);
        viewsSetTimer = spViewTimer;
        swipeTimer = new MTimer(remViewsCallback);
        dimView = new DimView();
        dimView.setContext(this);
        dimView.setId(749);
        dimView.init();
        ringShakeTimer = new MTimer(ringShakeCallback);
        shakeTimer = new MTimer(ringShakeStartCallback);
        shakeReleaseTimer = new MTimer(ringShakeFlagCallback);
        channelTimer = new MTimer(channelResetTimer);
        rotateTimer = new MTimer(touchFlagResetCallback2);
        proxiStartDelayTimer = new MTimer(proxiStartDelayCallback);
        proxiDebounceTimer = new MTimer(proxiDebounceCallback);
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
        brightnessRemoveTimer = new MTimer(brightnessRemoveCallback);
        wakeLockTopComponentTimer = new MTimer(noopCallback);
        volumeRepeatTimer = new MTimer(volumeRepeatCallback);
        volKeyRepeatTimer = volumeRepeatTimer;
        volKeyHoldTimer = new MTimer(volumeStartCallback);
        // Explicit intent to AccessibilitySvc with the action "reload". The hook-keys-off intent
        // below it is action-only and has no component.
        accessibilityIntent = new Intent("reload", null, getApplicationContext(), AccessibilitySvc.class);
        accessibilityOffIntent = new Intent("grem.asmarttool.accessibilityhookkeysoff");
        hookToastTimer = new MTimer(hookToastCallback);
        hookKeysOffTimer = new MTimer(hookKeysOffCallback);
        hookState = 0;
        scrOffGuardTimer = new MTimer(scrOffGuardListener);
        noWakeLockSearchTimer = new MTimer(btOffCallback);
        // No declared listener fits these timers; the empty one keeps start() and stop() safe.
        gestureTimer = new MTimer(noopCallback);
        rotSampleTimer = new MTimer(noopCallback);
        vibrFlagTimer = new MTimer(noopCallback);
        gpsTimer = new MTimer(noopCallback);
        cantAnswerTimer = new MTimer(noopCallback);
        cantEndTimer = new MTimer(noopCallback);
        speakerErrorTimer = new MTimer(noopCallback);
        spStageTimer = new MTimer(noopCallback);
        spCheckTimer = new MTimer(noopCallback);
        rotationRetryTimer = new MTimer(noopCallback);
        speakerRetryTimer = new MTimer(noopCallback);
        vibAlarmTimer = new MTimer(noopCallback);
        vibAlarmStopTimer = new MTimer(noopCallback);

        // These three calls run after every field above has been assigned. Whatever they read from
        // this service is already built, so keep new setup above them.
        setOnExceptionMethod();
        chkComSuShell();
        createMyToast();
    }

    public Timer timer2 = new Timer();
    public Timer timer6 = new Timer();
    public PulseTimerTask timerTask1 = new PulseTimerTask();
    public ChannelTimerTask timerTask2 = new ChannelTimerTask();
    public ChannelResetTimerTask timerTask3 = new ChannelResetTimerTask();
    public CancelTimerTask timerTask4 = new CancelTimerTask();
    public VibraTimerTask timerTask6 = new VibraTimerTask();
    public boolean channelTaskPending;
    public boolean channelResetTaskPending;
    public boolean cancelTaskPending;
    public boolean pulseTaskPending;
    public String serv_st_intent_action;
    public String intentAction;
    public int indexCounter;
    public boolean pulseTaskRepeating;
    public int restoreCount;
    public int savedRingVol;
    public int vibraDelay;
    public int currentVersion;
    public int sessionFlag;
    public boolean versionCommitted;
    public int ringRestoreEnabled;
    public int syncVolumes;
    public int volumeChanged;
    public String oldLog = "";
    public String formattedLog;
    /**
     * %1, %2 and %3 are replaced through logPlaceholder when the logs are merged.
     */
    public String logFormat = "%1\n------BEFORE STOP------\n%2------STOP POINT------\n%3------END RESTART FRAGMENT------\n";
    public String logPlaceholder = "%";
    public int channelCounter;
    public MTimer autoUpdateTimer2;
    public boolean logSaved;
    public boolean answerProgressCleared;
    public boolean answerProblemSaved;
    public boolean endProgressCleared;
    public boolean endProblemSaved;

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
        command = intentAction;
        prevState = chkPrevState();
        if (prevState != 1) {
            openPrefs();
            if (settingsPrefs2.contains("logToFile") && settingsPrefs2.getInt("logToFile", 0) == 1) {
                logPrefs = getApplicationContext().getSharedPreferences("IntLog", Context.MODE_MULTI_PROCESS);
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
                autoUpdateTimer2.start(1, 5000, true);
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
            readPartWLIndex();
            setPartWLByIndex(partWLIndex);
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
                logAllPrefs = getApplicationContext().getSharedPreferences("IntLogAll", Context.MODE_MULTI_PROCESS);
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
                readPartWLIndex();
                setPartWLByIndex(partWLIndex);
                loadSettings();
                chkLogToFile();
            } else if ("reload".compareTo(intentAction) == 0) {
                openPrefs();
                logStartCommand();
                readPartWLIndex();
                setPartWLByIndex(partWLIndex);
                loadSettings();
                chkLogToFile();
            } else if ("stop".compareTo(intentAction) == 0) {
                openPrefs();
                logStartCommand();
                readPartWLIndex();
                setPartWLByIndex(partWLIndex);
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
                    // The ring stream, then the music, alarm, notification, system and DTMF
                    // streams, each matching the key it is stored under.
                    if (settingsPrefs.getInt("_lastRingerVolume", 0) != ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_RING)) {
                        IntLog.add("ringer volume change detected");
                        saveRingVol();
                    }
                    if (1 == syncVolumes) {
                        // The flag is reset each pass, so the batched puts are committed once and
                        // only when at least one stream differs.
                        volumeChanged = 0;
                        if (settingsPrefs.getInt("_lastMusicVolume", 0) != ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_MUSIC)) {
                            prefsEditor.putInt("_lastMusicVolume", ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_MUSIC));
                            volumeChanged = 1;
                        }
                        if (settingsPrefs.getInt("_lastAlarmVolume", 0) != ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_ALARM)) {
                            prefsEditor.putInt("_lastAlarmVolume", ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_ALARM));
                            volumeChanged = 1;
                        }
                        if (settingsPrefs.getInt("_lastNotifiVolume", 0) != ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_NOTIFICATION)) {
                            prefsEditor.putInt("_lastNotifiVolume", ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_NOTIFICATION));
                            volumeChanged = 1;
                        }
                        if (settingsPrefs.getInt("_lastSysVolume", 0) != ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_SYSTEM)) {
                            prefsEditor.putInt("_lastSysVolume", ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_SYSTEM));
                            volumeChanged = 1;
                        }
                        if (settingsPrefs.getInt("_lastDtmfVolume", 0) != ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_DTMF)) {
                            prefsEditor.putInt("_lastDtmfVolume", ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_DTMF));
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
                // volume actually differs.
                if (1 == ringRestoreEnabled && restoreCount == 0 && savedRingVol != ((AudioManager) getApplicationContext().getSystemService("audio")).getStreamVolume(AudioManager.STREAM_RING)) {
                    if (settingsPrefs.getInt("_needChkRingRestore", 0) == 1) {
                        if (((AudioManager) getApplicationContext().getSystemService("audio")).getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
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

	// Hooks that nothing reads an effect of stay empty.
	void afterOffHookStarted() {}
	void afterRingStarted() {}
	void alarmTypeAction(int type) {}
	void applyCallIndexOnConnect(int index) {}
	void applyCallIndexOnOutgoing(int index) {}
	void applyCallModeOnOffHook(int mode) {}
	void applyScrOffIndex(int index) {}
	void applyServiceMode(int mode) {}
	private void calcScreenIdle() {}
	// Face down: X and Y within +-4 and Z below -7 (tiltPosition 2's test). faceDownTimer acts once the
	// pose has held 500 ms; leaving the pose stops it and re-arms faceDownListener's latch.
	private void checkFlip() {
		if (-4.0f < accelX && 4.0f > accelX && -4.0f < accelY && 4.0f > accelY && -7.0f > accelZ) {
			if (faceDownTrigger != 0) {
				faceDownTrigger = 0;
				faceDownFlag = 1;
				faceDownTimer.start(1, 500, true);
			}
		} else if (faceDownTrigger != 1) {
			faceDownTrigger = 1;
			faceDownFlag = 0;
			faceDownTimer.stop();
			screenDownTriggerState = 1;
		}
	}
	private void chkRingHoriz() {}
	private void chkSoundOpt() {}
	private void completePreIdle() { restoreAfterCall(); }
	// Face down is watched off hook with endCallFaceDown and in idle with offFaceDown.
	void dispatchAccelIdle(int mode) {
		if (1 == (accelPhase == 1 ? endCallFaceDown : accelPhase == 2 ? offFaceDown : 0)) checkFlip();
	}
	void dispatchAccelStateChannel(int state) {}
	// A held pose (upside down, face down) acts by phase: off hook ends the call, idle turns the screen off.
	void onPoseHeld(int phase) {
		if (1 == phase) onAccelSignal();
		else if (2 == phase) onUpSideDown(1);
	}
	void dispatchRotChannel(int channel) {}
	void dispatchRotSettleChannel(int channel) {}
	private void finishEndAttempts() {}
	private void finishIdle() {}
	private void finishPhase() {}
	private void horizCheckA() {}
	private void horizCheckB() {}
	private void onCallStateChange() {}
	// In a call the screen goes off once as a headset comes into use; stopCheckListener's no-headset
	// branch turns it on again (scrOffStep 1).
	private void onHeadsetInUse() {
		if (scrOffState != 0) {
			scrOffState = 0;
			scrOffStep = 1;
			doScrOff();
		}
	}
	private void onIdleCheck() {}
	private void onPowerChanged() {}
	void onProxiValue(float value) {}
	private void onScrOnRestored() {}
	private void processIdleCallDisabled() {}
	void resetShakeWait(int state) {}
	private void resumeScrOnState() {}
	private void rotationCheck() {}
	void runPreIdleAction(int mode) {}
	void selectChannel(int index) {}
	void selectProximityChannel(int index) {}
	private void setAnswerWaitState(int state) {}
	private void setDimRequested(int state) {}
	private void setRingingState(int state) {}
	private void shakeDetect() {}
	private void startPowerWakeLock() {}
	private void tiltHoldB() {}
	// Off hook, the pose of tiltPosition (face up for the flip speaker) held 500 ms runs flipSpOnTimer
	// (speaker on); leaving it runs flipSpOffTimer (speaker off). Each acts once per change.
	private void enterTiltPose() {
		if (flipTriggerState != 0) {
			flipTriggerState = 0;
			flipSpOffTimer.stop();
			flipSpOnTimer.start(1, 500, true);
		}
	}
	private void leaveTiltPose() {
		if (flipTriggerState != 1) {
			flipTriggerState = 1;
			flipSpOnTimer.stop();
			flipSpOffTimer.start(1, 500, true);
		}
	}

	// The first reading is the baseline: a sensor already covered is not taken as a new covering.
	private void applyProxiState() {
		proxiCovered = initialProxiClosed;
		proxiTriggerState = 1 - initialProxiClosed;
	}

	private void chkLogToFile() {
		if (1 == dataPrefs.getInt("logToFile", 0)) IntLog.startLogToFile(getApplicationContext());
		else IntLog.stopLogToFile();
	}

	private void logIsSysApp() {
		IntLog.add("isSysApp=" + Funcs.chkSysApp(getApplicationContext()));
	}

	// Level 3 of the ring minimum: silent ringer mode, restored from _lastRingerMode after the call.
	private void muteRing() {
		changeRingMode(0);
	}

	// FakeTrans hands back its "command" extra once it has focus; it runs as a service command.
	public void onFakeTransRetCommand(String cmd) {
		command = cmd;
		chkCommand();
	}

	// The outgoing call was answered: stop waiting for it and vibrate if that option is on.
	public void onOutgoingAnswered() {
		waitOutgoing = 0;
		setWaitOutgoingAnswer(waitOutgoing);
		if (1 == vibrOutgoingAnswered) vibra(vibrOutgoingAnsweredTime);
	}

	// partWLIndex is the partWL option: setPartWLByIndex stops the partial wake lock at 0 and starts it at 1.
	private void readPartWLIndex() {
		partWLIndex = dataPrefs.getInt("partWL", 0);
	}

	private void processProxiValue(float value) {
		if (proxiNearThreshold > value) logProxiCloseEvent(proxiState);
		else logProxiOpenEvent(proxiState);
	}

	private void resetAccelSamples() {
		accelFilterMode = initFlag = 0;
	}

	private void resetChannel() {
		channelIndex = 0;
	}

	// A call is in progress from off hook on; setInCallFlag(0) clears it after the call.
	private void beginOffHook() {
		setInCallFlag(1);
	}

	private void setHookState(int state) {
		hookState = state;
	}

	private void setIdleFlag(int state) {
		idleFlag = state;
	}

	private void setRingState(int state) {
	}

	private void setVibrating(int state) {
		vibrateFlag = state;
	}

	void tiltAdvance(int stage) {
		tiltStage = stage + 1;
	}

	void tiltReset(int stage) {
		tiltStage = 0;
	}

	private void onFaceNotUpPose() {
		onFaceNotUp(horizIndex);
	}
}
