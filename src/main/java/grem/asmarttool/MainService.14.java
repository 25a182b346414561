package grem.asmarttool;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

public class MainService extends Service {
	public static MainService service;
	public DimView dimView;
	public LighterView lighterView;
	public ScreenReceiver screenReciver;
	public TestFocusView testFocusView;
	public TouchHook touchHook;
	public ViewsSet viewsSet;
	public boolean volumeCommitted;
	public boolean logPrefsCleared;
	public boolean logAllPrefsCleared;
	public SensorManager common_sensor_manager;
	public Sensor lightSensor;
	public int settingsMasterMode;
	public int ringType;
	public int waitOutgoingAnswer;
	public int callDisabled;
	public String command;
	public String commandArg;
	public int volumesChanged;
	public int proxValue;
	public float shakeXThreshold;
	public float shakeXThresholdNeg;
	public long shakeOneDirMaxTime;
	public long shakeOneDirMinTime;
	public int ringVolStep;
	public int channelIndex;
	public int proxFlag;
	public int masterLogPending;
	public int masterLogAnswer;
	public int dimScreenTimerMode;
	public int dimStopEnabled;
	public int proxAvailable;
	public int ringAdjustMode;
	public int proxSettingPending;
	public int proxSettingValue;
	public int savedBrightness;
	public int lighterShown;
	public int offhookRetry;
	public int volumeSyncEnabled;
	public String commandName;
	public int accelEnabled;
	public int btWatcherEnabled;
	public long btScanInterval;
	public int vibrateOnPower;
	public int vibrateOnPowerMs;
	public int proxEnabled;
	public int proxChannel;
	public int touchHookShow;
	public int idleProxEnabled;
	public int masterEndFlag;
	public SharedPreferences settingsPrefs;
	public SharedPreferences settingsPrefs2;
	public SharedPreferences logPrefs;
	public SharedPreferences logAllPrefs;
	public MTimer alarmStopTimer;
	public MTimer alarmTimerA;
	public MTimer ringIncFastTimer;
	public MTimer proximityTimer;
	public MTimer dimStopTimer2;
	public MTimer screenReceiverTimer;
	public MTimer powerTimer;
	public MTimer masterProxTimer;
	public MTimer accessibilityCheckTimer;
	public MTimer idleTimer2;
	public MTimer crashTimer2;
	public MTimer killSelfTimer2;
	public MTimer guardViewTimer;
	public MTimer dimViewTimer;
	public MTimer killPidTimer2;
	public SensorManager sensor_manager;
	public Intent serv_st_intent;
	public SharedPreferences.Editor prefsEditor;
	public SharedPreferences.Editor logPrefsEditor;
	public SharedPreferences.Editor intLogAllEditor;
	public SensorEventListener lightListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Only the latest light event is kept, and each new one replaces the last.
			MainService.this.lightSensorEvent = event;
		}
	};
	/**
	 * Trigger states start at -1, matching none of the states set later, so the first reload
	 * always applies either the enable or the disable branch.
	 */
	public int proxTriggerState = -1;
	public int shakeTriggerState = -1;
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
				proximity();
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
		                 boolean hasProximity = (common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) ? true : false;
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
			    screenReciver.DestroyReciver();
			    screenReceiverTimer.stop();
			    if (dimScreenTimerMode == 0)
			    	screenReciver.CreateReciver();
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
			         shakeXThreshold = settingsPrefs2.getInt("shakeXThreshold", 0);
			         shakeXThresholdNeg = (0.0F - shakeXThreshold);
			         }
			      if (settingsPrefs2.contains("shakeOneDirMaxTime") == true)
			        {
			         shakeOneDirMaxTime = settingsPrefs2.getLong("shakeOneDirMaxTime", 0L);
			         }
			      if (settingsPrefs2.contains("shakeOneDirMinTime") == true)
			        {
			         shakeOneDirMinTime = settingsPrefs2.getLong("shakeOneDirMinTime", 0L);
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
				idleTimer2.stop();
				waitOutgoingAnswer = 0;
				setWaitOutgoingAnswer(waitOutgoingAnswer);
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
			chkSU2();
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
								selectRingVolumeChannel(ringVolStep);
							} else if(ringAdjustMode == 1) {
								if (ringVolStep == 1) {
									setRingerMode(2);
								} else if (settingsPrefs.getInt("_lastRingerMode",0) == 1) {
									setRingerMode(1);
								}
								selectRingVolumeChannel(ringVolStep);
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
				if (dimStopEnabled == 1) dimStopTimer2.start(1, 20000, true);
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
			  				// When the setting is declined, masterEndIT runs only if masterEndFlag
			  				// is set, but the 200 ms vibration always happens.
			  				if (masterEndFlag != 0) masterEndIT();
			  				vibra(200);
			  			}
			  		}
			  	}
			  } else {
			  	// With no argument, the whole command string is looked up as an alarm, and the
			  	// result picks the alarm channel.
			  	int start_flg = isAlarmEnabled(command);
			  	selectAlarmChannel(start_flg);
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
}
