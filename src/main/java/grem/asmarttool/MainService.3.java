package grem.asmarttool;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

public class MainService extends Service {

	public SharedPreferences settingsPrefs;

	public WakeLocks wakeLocks = null;

	// Intents for Start activity's
	public Intent alertIntent;
	public Intent unlockIntent;

	public MTimer powerTimer;

	public DimView dimView;
	private MyToast myToast;

	public MTimer alarmRampTimer;

	public int homeMode = 0;
	public int homePending;
	public int vibraEnabled;
	public int vibraDuration;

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
			if (accelMode == 1) {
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
			accelReset = 0;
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
	public int rampion;
	public int rampMax;

	public MTimer.IMTimer volumeRampCallback2 = new MTimer.IMTimer() {
		public void onTimer() {
			rampion = rampion + 1;
			int MaxVol = ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_ALARM);
			if (rampion <= MaxVol) {
				if (rampion <= rampMax) {
					IntLog.add("set Alarm Volume " + String.valueOf(rampion));
					((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).
							setStreamVolume(AudioManager.STREAM_ALARM, rampion, 0);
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
	public int endCallStep;
	public int inCallState;
	public int endCallFlag;
	public int masterState;

	public MTimer.IMTimer endCallCallback = new MTimer.IMTimer() {
		public void onTimer() {
			masterState = 3;
			WaitHangUp();
			myToast.createProgress(7);
			IntLog.add("---Try End Call by API---");
			myToast.doProgress(1);
			chkEndCallRootHelper_master();
			endCallStep = 11;
			endCallFlag = 1;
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
			screenOnCheckTimer2.start(1, 1000, true);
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
			runSpStep(2);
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
				runSpStep(1);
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

	public MTimer screenOnCheckTimer2;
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
				runSpStep(0);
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

	public MTimer speakerWaitTimer;

	public MTimer.IMTimer speakerOffCallback = new MTimer.IMTimer() {
		public void onTimer() {
			int SPisON = getSpeakerStateInCall();
			if (1 == SPisON) {
				vibra(200);
				stopToast();
				stopToast();
				showToast(getResources().getString(R.string.tstCntSPOff));
				spTestError = 1;
				IntLog.add("SP test: can`t turn SP Off!");
				speakerOffFailTimer.start(1, 10000, true);

			} else {
				indexToChannelSpOff(channelIndex);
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
			int SPisON = getSpeakerStateInCall();
			if (1 == SPisON) {
				spOnPollTimer.stop();
				indexToChannelSpOn(channelIndex);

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

	public int dialogShown;
	public String dialogMessage;
	public String dialogPositive;
	public String dialogNegative;

	public MTimer.IMTimer dialogCallback = new MTimer.IMTimer() {
		public void onTimer() {
			dialogShown = 1;
			alertIntent.putExtra("mes", dialogMessage);
			alertIntent.putExtra("pos", dialogPositive);
			alertIntent.putExtra("neg", dialogNegative);
			alertIntent.putExtra("icon", R.drawable.alert_icon);
			alertIntent.putExtra("autocancel", 10);
			alertIntent.putExtra("cntr_button", DialogInterface.BUTTON_NEGATIVE);
			getApplicationContext().startActivity(alertIntent);
		}

		public void onStop() {
		}
	};

	public MTimer.IMTimer speakerWaitCallback = new MTimer.IMTimer() {
		public void onTimer() {
			if (speakerState != 1) {
				speakerWaitTimer.stop();
				indexToChannelSpeakerWait(speakerTarget);
			}
		}

		public void onStop() {
			indexToChannelSpeakerWait(speakerTarget);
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
}
