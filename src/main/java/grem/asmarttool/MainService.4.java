package grem.asmarttool;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import java.util.List;

public class MainService extends Service {
	public static MainService activity;
	public AnswerEndCall answerEndCall;
	public AnswerKeyHookView answerKeyHookView;
	public DimView dimView;
	public WakeLocks wakeLocks;
	public int btConnected;
	public String accelStateMsg;
	public Intent autoUpdateIntent;
	private BluetoothAdapter mBluetoothAdapter;
	public int killPidFlag;
	public long idleDelayMs;
	public int idleDelayCount;
	public int inCallProxi;
	public float scrDistance_;
	public int ringState;
	public int proxiResetNeeded;
	public int accelState;
	public String killPidName;
	public int flipEnabled;
	public int flipMode;
	public int afterCallFlag;
	public int dimFlag;
	public int plugBroadcastState;
	public int endCallFlag;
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
	public int afterCallState_;
	public int afterCallCount;
	public int aftCallPartResult;
	public int hsAnswered;
	public int vibrateFlag;
	public int micMuted;
	public int scrStopFlag;
	public int ringVolSaved;
	public int scrOffChannel;
	public int scrOffChannel2;
	public int delayMs;
	public int logMode;
	public float proxiThreshold;
	public SharedPreferences mainPrefs;
	public SharedPreferences tuningPrefs;
	public MTimer answerPollTimer;
	public MTimer afterCallTimer2;
	public MTimer proxiRingTimer2;
	public MTimer ringRampTimerFast;
	public MTimer alarmTimerOne;
	public MTimer alarmTimerTwo;
	public MTimer speakerWaitTimer;
	public MTimer answerToastTimer;
	public MTimer endCallPollTimer;
	public MTimer micCheckTimer;
	public MTimer delayedStartTimer;
	public MTimer alarmTimer;
	public MTimer answerPlugTimer2;
	public MTimer answerHsTimer;
	public MTimer endPlugTimer;
	public MTimer endHsTimer2;
	public String accelStateMask = "Accel state %1>%2";
	public String percentSymbol = "%";
	/**
	 * -1 means the trigger has not fired yet, which is a third value besides 0 and 1. flipTimer
	 * acts only at 0, and the after-call and in-call paths move their states to 1.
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
	 * Each run takes 2000 ms off delayMs and stops at zero, so the value never goes negative. For
	 * example, 3500 becomes 1500, then 0.
	 */
	public MTimer.IMTimer nonProgEndTimer = new MTimer.IMTimer() {
		public void onTimer() {
			doStopAlarmTimer("nonProgEndDelayTimer");
			
			IntLog.add("nonProgEndDelayTimer");
			if (delayMs>2000) {
				delayMs = delayMs - 2000;
			} else {
				delayMs = 0;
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
	    	if (autoAnswerHs==1) {
	    		if (isBTHeadsetConnected()==1) {
	    			hsAnswered = 1;
	    			doAutoAnswer();
	    		} else {
	    			if (autoAnswerWired==1) {
	    				AudioManager am = (AudioManager)MainService.this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	    				boolean valAudio=am.isWiredHeadsetOn();
	    				if (valAudio==true) {
	    					doAutoAnswer();
	    				} else {
	    					if (autoAnswerAny==1) {
		    					doAutoAnswer();
		    				}
	    				}
	    				
	    			} else {
	    				if (autoAnswerAny==1) {
	    					doAutoAnswer();
	    				}
	    			}
	    			
	    		}
	    	} else {
	    		if (autoAnswerWired==1) {
	    			AudioManager am = (AudioManager)MainService.this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    				boolean valAudio=am.isWiredHeadsetOn();
    				if (valAudio==true) {
    					doAutoAnswer();
    				} else {
    					if (autoAnswerAny==1) {
	    					doAutoAnswer();
	    				}
    				}
    				
    			} else {
    				if (autoAnswerAny==1) {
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
	 * Timing after the call: the idle delay fires once after 2500 ms, and afterCallTimer2 fires
	 * once after 2400 ms.
	 */
	public MTimer.IMTimer afterCallTimer = new MTimer.IMTimer() {
		public void onTimer() {
			afterCallState_ = 2;
			
			chkStartStopAccessibilityHookKeys(afterCallState_,accessState);
			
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
			afterCallTimer2.start(1,2400,true);
			closeShell();
			answerKeyHookView.doRemove();
			dispatchRingStateChannel(ringState);
			// Call controls and their poll timers are stopped only when logMode is 1 or 2.
			if (logMode>0 && logMode<3) {
				stopCallControls();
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
			if (ringState==0 && 1==ringScrFlag && scrDistance_ <= proxiThreshold) {
				boolean isScrOn = hi_isScrOn();
	    		if (isScrOn==false) {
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
			boolean nowMicMuteVal = am.isMicrophoneMute();
			if (nowMicMuteVal == false) {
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
	
	public MTimer.IMTimer scrOffDelayTimer = new MTimer.IMTimer() {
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
			killPID(killPidName);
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
			int autoUpdateIntervalPref = tuningPrefs.getInt("autoUpdateInterval", 0);
			if (autoUpdateIntervalPref>0) {
				int updateOn_ = chkUpdateOn();
				if (updateOn_==0) {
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
				delayedStartTimer.stop();
			}
		}

		public void onStop() {
		}
	};
	
	public MTimer.IMTimer idleAfterCallTimer = new MTimer.IMTimer() {
		public void onTimer() {
			if (idleState==0) {
				alarmTimer.stop();
				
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
	
	

	public MTimer.IMTimer formatTimer = new MTimer.IMTimer() {
		
		public void onTimer() {
			
			// The message logs the old accelState going to 4, and then the state is forced to 4.
			// The two alarms fire once, after 300 ms and after 2000 ms.
			accelStateMsg = Methods.formatStr(accelStateMask, percentSymbol, String.valueOf(accelState),"4");
			
			IntLog.add(accelStateMsg);
			accelState=4;
			alarmTimerOne.start(1, 300, true);
			alarmTimerTwo.start(1, 2000, true);
			// The flip channel is dispatched only on the first screen-down, until something sets
			// the trigger state back away from 0.
			if (screenDownTriggerState!=0) {
				screenDownTriggerState = 0;
				IntLog.add("Turning Screen Down detected");
				
				dispatchFlipChannel(flipMode);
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
	
	public MTimer.IMTimer spOnTimer = new MTimer.IMTimer() {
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
				ringRampTimerFast.stop();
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
		    					int streamRing = am.getStreamVolume(AudioManager.STREAM_RING);
		    					// ring stream was muted: restore the last saved ringer volume
		    					if (streamRing == 0) {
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
    					int streamRing = am.getStreamVolume(AudioManager.STREAM_RING);
    					if (streamRing == 0) {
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
				int _cntAdjustringVol1 = mainPrefs.getInt("_cntAdjustringVol",0);

				if (_cntAdjustringVol1==0) {
					if (ringerModeFlag==0) {
						int _lastRingerMode1 = mainPrefs.getInt("_lastRingerMode",0);
						setRingerMode(_lastRingerMode1);
					}
					finishRingAdjust();
				} else {
					int _ringMinimized1 = mainPrefs.getInt("_ringMinimized",0);
					if (1==_ringMinimized1 && vibrateCount<3) {
						int _lastRingerMode1= mainPrefs.getInt("_lastRingerMode",0);
						if (2==_lastRingerMode1) {
							setRingerMode(_lastRingerMode1);
							dispatchVibrateChannel(vibrateCount);
						} else if (ringerModeFlag==1) {
							if (vibrateCount == 1) {
								setRingerMode(2);
							} else {
								_lastRingerMode1= mainPrefs.getInt("_lastRingerMode",0);
								if (_lastRingerMode1==1) {
									setRingerMode(_lastRingerMode1);
								}
							}
							dispatchVibrateChannel(vibrateCount);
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
				if (inCallProxiTriggerState == 0 && inCallProxiTriggerState != 1) {
					inCallProxiTriggerState = 1;
					if (1 == inCallProxi) {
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
	    		plugForEndCall();
	    		endHsTimer2.start(1, 100, true);
	    		hsStep = 10;
	    		hsMode = 1;
	    		wait3000();
	    	}
		}

		// Same as the answer path, but for ending the call: hsStep 10 and hsMode 1 instead of 2
		// and 0.
		public void onStop() {
			plugForEndCall();
			endHsTimer2.start(1, 100, true);
			hsStep = 10;
			hsMode = 1;
			wait3000();
		}
	};

}
