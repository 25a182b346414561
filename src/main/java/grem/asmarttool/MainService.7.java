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
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;

public class MainService extends Service {
	
	public static MainService service;	
	private Sh rootHelperShell = null;
	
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
		shakeFlag, shakeState, shakePending, foregroundMode, idleProxiEnabled, 
		answerBlocked, idleProxiLevel, proxiVibeCount;
	
	public double shakeDifference;	
	public long vibrationPattern[], shakeWindow, lastProxiTimestamp, proxiTimestamp,
		shakeStartTime, shellTimeout;	
	public boolean proxiStarted, idleProxiStarted,
		isInCallSaved, cntAdjustringVolSaved, 
		progCallEndedSaved, brightnessSaved;
	private volatile boolean rootHelperStarted;
		
	public float proxiThreshold, proxiValue, 
		idleProxiValue;
	
	public String formatMask = "", formatSymbol = "#", 
	formattedText, toastTemplate, foregroundText, 
	shellCommand, answerLog;
	
	public WakeLocks wakeLocks;
	public AnswerEndCall answerEndCall;
	public BrightnessView brightnessView;
	public ViewsSet viewsSet;
	public FocusAnswerEndView focusAnswerEndView;
		
	Intent intentTakeFocus;
	public Intent serviceIntent;	
	public Vibrator vibrator, patternVibrator;
	public Thread vibrThread, execSuThread, execThread;
	public SensorManager common_sensor_manager;
	public SensorEventListener proxiListener, idleProxiListener;
	public SharedPreferences tuningPrefs, mainPrefs;
	public SharedPreferences.Editor mainPrefsEditor, tuningPrefsEditor;
	public ContentResolver common_content_resolver;
	
	public MTimer brightnessRestoreTimer, shakeEndTimer, shakeStartTimer, 
		answerPlugTimer, answerInjectTimer, answerButtonTimer, 
		answerOptTimer, brStepTimer, clickGuardTimer2, 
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
			// startedFlag 1 tells the state-2 branch of onForegroundChannel that foreground must
			// be stopped before the mode is reapplied.
			startedFlag = 1;
		}		
	}
	
	void onForegroundChannel(int NewState) {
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
	
	void onPartWlChannel(int NewState) {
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
	private void proxiStep() {		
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
									proxiStep();
								}							
							}
							else { 
								if (proxiStateB != 1) {
									proxiStateB = 1;
									proxiStep();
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
	
	private void updateIdleProxiLevel(float threshold) {
		// The argument is the current sensor reading. A reading below proxiThreshold gives level
		// 0.
		if (proxiThreshold > threshold) {//In Pocket
			idleProxiLevel = 0;//In Pocket
		}else{			
			idleProxiLevel = 1;//Out of Pocket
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
				// proxiThreshold is at most 100.
				idleProxiValue = 100;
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
			vibra(vibraDuration);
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
	
	void onBrightnessChannel(int NewState) {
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
	        		boolean containsKey = tuningPrefs.contains("_curBrightness");
        			int getKey = containsKey ? 1 : 0;
        			if (1 == getKey) {
	        			int savedBrightness = tuningPrefs.getInt("_curBrightness", 0);
                		applyBrightness(savedBrightness);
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
		if (1 == shakePending) {
			shakePending = 0;
			if (1 == brState) {
				brState = 2;
				brightnessRestoreTimer.start(1, 500, true);
			}
		}
		shakeFlag = 0;
		if (1 != shakeIdleState) {
			shakeIdleState = 1;    					
			if (2 == idleMode) {
				if (0 == idleShakeFlag) {
					stopInIdleProxi();
				}
			}
		}
		if (1 != shakeTimerState) {
			shakeTimerState = 1;
			// shakeWindow is narrowed to int for the timer.
			shakeEndTimer.start(1, (int)shakeWindow, true);
			shakeStartTimer.stop();
		}
		shakeState = 0;
	}
	
	private void doCalcShakeDif() {		
		shakeDifference = SystemClock.elapsedRealtime() - shakeStartTime;
	}
	
	private void showAnswer(int holdMS) {
		remViewsSet();
		viewsSet.doShowAnswer();
		viewsSet.doFastDim();		
		clickGuardTimer2.start(1, holdMS, true);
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
	
	private int lastThreadPriority = -1;
	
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
	
	private void saveIsInCall(int Value) {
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
		if (1 == useServiceIntent) {
			serviceIntent.setAction("END_CALL");
    		getApplicationContext().startService(serviceIntent);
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
	
	private void exec(String cmdStr) {
		shellTimeout = 2800;
		shellCommand = cmdStr;
		// The thread reads shellCommand and shellTimeout when it runs, not when it is created.
		execThread = new Thread(new Runnable(){
			@Override
			public void run() {        		
				comSuShellExec(shellCommand, shellTimeout);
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
	
	private void execSU(String cmdStr) {
		shellTimeout = 2800;
		shellCommand = cmdStr;
		execSuThread = new Thread(new Runnable(){
			@Override
			public void run() {
				comSuShellRun(shellCommand, shellTimeout);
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
					// Reads the value written by saveIsInCall. A missing key counts as no call in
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
		if (1 == useServiceIntent) {
			serviceIntent.setAction("ANSWER");
    		getApplicationContext().startService(serviceIntent);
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
		answerOptState = 1;
		showAnswer(5000);
		// True for any non-empty log. A null answerLog would throw NullPointerException.
		if (0 != answerLog.compareToIgnoreCase("")) {
			IntLog.add(answerLog);
		}
		if ((1 == answerOptFlag) && (1 == answerOptMode)) {
			answerOptTimer.start(1, 20, true);
		}
		answer();		
	}
	
	private void answerBySensors() {
		if (
			(0 == answerLocked) && 
			(3 != answerState) && 
			(0 == phoneState) && 
			(0 == answerBlocked)) {
			// answerState 3 is set first, so further sensor triggers during the same ring skip
			// this block.
			answerState = 3;			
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
		answerLog = "";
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
	
	private void saveProgCallEnded(int Value) {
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
	
	void onSpeakerChannel(int NewState) {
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
		if (Build.VERSION.SDK_INT < 19) {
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
}
