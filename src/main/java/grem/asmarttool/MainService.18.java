package grem.asmarttool;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.view.KeyEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.TimerTask;

public class MainService extends Service {
	public static MainService activity;
	private static int aodStarted;
	public static MainService service;
	public static volatile boolean serviceStarted;
	public static SettingObserver settingObserver;
	public AlarmReceiver alarmReceiver;
	public AnswerEndCall answerEndCall;
	public PhoneReceiver phoneReceiver;
	public Restarter restarter;
	public ShutdownReceiver shutdownReceiver;
	public TouchHook touchHook;
	public boolean progSilenceCommitted;
	public boolean lastServStateCommitted;
	public boolean lastStaticStateCommitted;
	public boolean canProcessInIdleCommitted;
	public boolean idleAndDelayCommitted;
	private Sh comSuShell;
	public ContentResolver common_content_resolver;
	public SensorManager common_sensor_manager;
	public Intent commandIntent;
	public Sensor lightSensor;
	public int channelIndex;
	public int volKeyDirection;
	public int scrOffState;
	public int savedPhoneState;
	public String pendingCommand;
	public int proximityValue;
	public int phoneState;
	public int phoneStateFallback;
	public int startIndex;
	public int hookKeysNeedStop;
	public int shellState;
	public int lastStaticState;
	public int muteRingOnBt;
	public int btWatcherEnabled;
	public long btWatcherDelay;
	public int proximityEnabled;
	public int idleIndex;
	public int touchHookEnabled;
	public int touchVibraLevel;
	public int inIdleProxiEnabled;
	public int scrOffEnabled;
	public SharedPreferences mainPrefs;
	public MTimer volKeyHoldTimer;
	public MTimer volKeyRepeatTimer;
	public MTimer hookKeysOffTimer;
	public MTimer scrOffTimer2;
	public MTimer proximityTimer;
	public MTimer periodicTimer;
	private MyToast myToast;
	private int overrideVolDefStream;
	public SensorManager lightSensorManager;
	public SharedPreferences.Editor mainPrefsEditor;
	public boolean channelTaskRepeating;

	public SensorEventListener lightSensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
		@Override
		public void onSensorChanged(SensorEvent event) {
			lastSensorEvent = event;
		}
	};

	public int sensorTriggerState = -1;
	public int staticTriggerState = -1;
	public int phoneTriggerState = -1;
	public ChannelTask channelTask = new ChannelTask();
	private int truePhoneState = 2;

	public class ChannelTask extends TimerTask {
		@Override
		public void run() {
			resetChannelTask(channelIndex);
			if (channelTaskPending) {
				channelTaskPending = false;
				// A cancelled TimerTask cannot be scheduled again, so a fresh instance replaces
				// it.
				channelTask.cancel();
				channelTask = new ChannelTask();
			} 
		}
	}

	/**
	 * Index 0 only advances channelIndex to 1. Index 1 cancels and replaces the task and clears
	 * the repeating flag. Other values do nothing.
	 */
	void resetChannelTask (int _index) {
		switch (_index) {
			case 0:
				channelIndex = 1;
				break;
			case 1:
				channelTask.cancel();
				channelTask = new ChannelTask();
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
		applyStartIndex(startIndex);
		startScrDet();
        alarmReceiver.CreateReciver();
		// The trigger states start at -1, so the first onStart always takes one branch. Later
		// calls register receivers and listeners only when the state actually changes.
		if (staticTriggerState != 0) {
			staticTriggerState = 0;
			if (phoneTriggerState != 4) phoneTriggerState = 4;
			lastStaticState = mainPrefs.getInt("lastStaticState", 0);
			chkStartStopAccessibilityHookKeys(lastStaticState, hookKeysNeedStop);		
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
		applyIdleIndex(idleIndex);
		if (proximityEnabled == 1) {
			if (sensorTriggerState != 0) {
				sensorTriggerState = 0;
				boolean hasProxiSensor = common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
				if (hasProxiSensor) {
					// Reset to -1 before the listener is created and any reading arrives.
					proximityValue=-1;
					createProximityListener();
	                proximityTimer.start(0, 1000, true);
				} else {
					// no proximity sensor: fall back to the light sensor
					try {
						lightSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
						lightSensor = lightSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
						lightSensorManager.registerListener(lightSensorListener,	lightSensor,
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
					lightSensorManager.unregisterListener(lightSensorListener);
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
        boolean has = mainPrefs.contains("PhoneState");
		if (!has) {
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
		    phoneState = savedPhoneState;
		  } else {
			if (phoneStateFallback == 0) {
			  phoneState = savedPhoneState;
			}
		  }
	    }
		onStop();
		onStart();
		// The saved call index is applied only when no command is pending, that is, pendingCommand
		// equals "".
		if ("".compareTo(pendingCommand) == 0) applyCallIndex(savedPhoneState);
	}

	public void onTempServiceData(Memory data) {	}
	public void onComSuShellOpen() 	{ shellState = 1;	}
	public void onComSuShellOpenError() {	shellState = 3; }
	public void onComSuShellClose() { shellState = 0;	}
	public void onClose() {	}
	public void onComSuShellOutput(String data) {	shellState = 2; }

	private void endCallSelf_master() {
		commandIntent.setAction("END_CALL");
		getApplicationContext().startService(commandIntent);
	}

	private void answerSelf_master() {
		commandIntent.setAction("ANSWER");
		getApplicationContext().startService(commandIntent);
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
				public void onShellOpenError(String outStr) {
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
		intnt.addFlags(262144);
		intnt.addFlags(8388608);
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
		volKeyDirection = direction;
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
			if (scrOffState == 1) {
				scrOffState = 0;
				scrOffTimer2.stop();
				doScrOff();
			} else {
				scrOffState = 1;
				scrOffTimer2.start(1, 250, true);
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
}
