package grem.asmarttool;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.provider.Settings;

/**
 * Service state is held in public fields and changed from timer callbacks. Many int fields act as
 * flags where 1 means on and 0 means off, and several listeners compare them with literal 1 or 0.
 */
public class MainService extends Service {

		public boolean apiAnswerInProgressCommitted;
		public boolean apiEndInProgressCommitted;
		public boolean accelerometerCountCommitted;
		public ContentResolver common_content_resolver;
		public double accelerometerStopCount;
		public float lightLevel;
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
		public int accelState;
		public int accelActive;
		public int accelCount;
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
		public AnswerEndCall answerEndCall;
		public int scrOffStep;
		public int vibraEnabled;
		public int vibraStrength;
		public int accelStep;
		public int gpsEnabled;
		public int shakeLog;
	    public SharedPreferences settingsPrefs;
	    public SharedPreferences.Editor prefsEditor;
		public Memory memory;
		public Counter counter;
		public int longDownFlag;
		public int btCheckParam;
		public int brChannel; 
		public float lightThreshold;
 
		public MTimer accelCheckTimer;
		public MTimer shakeStartTimer;
    	public MTimer answerButtonTimer;
    	public MTimer endLongDownTimer;
    	public MTimer endCallPlugTimer;
    	public MTimer endDownTimer;
    	public MTimer simUpTimer;
    	public MTimer endCallTimer;
		public MTimer answerPlugTimer;
		public MTimer answerInjectTimer;
		public MTimer scrOffTimer3;
		public MTimer accelStopTimer;
		public MTimer rotRemoveTimer;
		public MTimer rotSettleTimer;
		public MTimer pendingTimer;
		public MTimer scrOffTimer4;
		public MTimer brTimer;
		public MTimer accelPollTimer;
		public MTimer accelRestartTimer;
		
    	public MTimer.IMTimer simUpListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			IntLog.add("Simulate HS button up");
    			answerEndCall.send_button_up();
    			// This re-arms simUpTimer from inside its own callback, so each firing sends
    			// another button-up and schedules the next.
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
            			dispatchCallEndChannel(callEndChannel); 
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
        			dispatchCallEndChannel(callEndChannel); 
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
            			dispatchCallEndChannel(callEndChannel); 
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
        			dispatchCallEndChannel(callEndChannel); 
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
    			if(faceUpState == 3){
    				IntLog.add("face up detected");
    				notFaceUp = 0;
    			} else {
    				if(faceUpState == 1){
    					IntLog.add("Not face up detected");
    					notFaceUp = 1;
    				}
    			}
    			// canAnsRot runs for every state except 3, including the 4 set on the previous
    			// tick.
    			if(3 == faceUpState){
    				faceUpState = 4;
    			} else canAnsRot();
    			// The ringer branch runs only while accelCount is 0. ringerEnabled 1 dispatches
    			// the face-up channel; otherwise ringerMin is called.
    			if(accelCount == 0){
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
    					scrOffTimer3.stop(); //finished.
    					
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
    	
    	public MTimer.IMTimer ringerRetryListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			dispatchRingerRetryChannel(accelCount);
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
    	
    	public MTimer.IMTimer ringerRetryDelayListener = new MTimer.IMTimer() {
    		@Override
        	public void onTimer() {
    			dispatchRingerRetryChannel(accelCount);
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
            				accelStopTimer.stop();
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
    			// Reaching the target rotation clears rotBusy and restarts accelStopTimer.
    			if(rotSettleDisp == rotSettleTarget){
    				rotSettleTimer.stop();
    				rotBusy = 0;
    				
    				if(rotSettleFlag == 1){
    				}
    				accelStopTimer.start(0,1000,true);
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
				rotBusy = 0;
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
						rotBusy = 2;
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
    			// A nonzero isNeedStop stops scrOffTimer4. Otherwise a Bluetooth or wired headset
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
    				scrOffTimer4.stop();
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
    			dispatchScrOnStateChannel((hi_isScrOn() ? 1:0));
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
    			if(0 == accelState) restartAccel();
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
        					
        					// The stop count is kept only while accelCount is below 2 and is
        					// capped at 21. For example, stored 5 becomes 6, and stored 21 gives
        					// 22, which is written back as 21.
        					if(accelCount < 2){ 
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
    			restartAccel();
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
    			if(3 == accelState) restartAccel();
    			else {
    				accelState = 2;
    				accelRestartTimer.start(1,100,true); 
    			}
    		}
    		
    		@Override
        	public void onStop() {
    		}
    	};
}
