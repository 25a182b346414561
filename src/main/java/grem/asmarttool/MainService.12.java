package grem.asmarttool;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.SystemClock;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service {

	public static MainService service;
	public AnswerKeyHookView answerKeyHookView;
	public BrightnessView brightnessView;
	public DimView dimView;
	public FocusAnswerEndView focusAnswerEndView;
	public WakeLocks wakeLocks;
	public boolean idleStateSaved;
	public boolean scrOnTimeCommitted;
	public boolean earVolSaved;
	public boolean speakerVolSaved;
	public boolean bluetoothVolSaved;
	public boolean headsetVolSaved;
	public Intent settingsIntent;
	public Intent testFocusIntent;
	private String mCallingNumber;
	public int fullWakeEnabled;
	public int proxiStartCount;
	public int inCallProxiEnabled;
	public float proxiThreshold;
	public int proxiMode;
	public int callMode;
	public int waitOutgoingAnswer;
	public int earStateActive;
	public int speakerVol;
	public float savedProxiValue;
	public int pendingRemoveViews;
	public int spState;
	public int offHookTimerActive;
	public int spOnAfterCall;
	public int offHookCount;
	public int spEnabled;
	public int gpsCheckEnabled;
	public int outgoingTimerEnabled;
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
	public int logSize;
	public int scrOffIndex;
	public int masterStartCount;
	public int hookKeysMode;
	public int bringInCallScreen;
	public int proxiWlEnabled;
	public int offHookFlag;
	public int vibraEnabled;
	public int vibraLevel;
	public int btScoPending;
	public int indexTaskStep;
	public int earVol;
	public int bluetoothVol;
	public int headsetVol;
	public int streamVoiceCallVol;
	public int micMuted;
	public int proxiState;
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
	public int serviceMode;
	public float proxiValue;
	public SharedPreferences mainPrefs;
	public SharedPreferences tuningPrefs;
	public MTimer afterCallTimer2;
	public MTimer spKeepTimer;
	public MTimer earStateTimer;
	public MTimer spOnTimer;
	public MTimer offHookTimer;
	public MTimer speakerOffTimer;
	public MTimer idleTimer;
	public MTimer gpsStopTimer;
	public MTimer brTimer;
	public MTimer scrOffDelayTimer;
	public MTimer homeHoldTimer;
	public MTimer homeDoubleTimer;
	public MTimer masterTimer;
	public MTimer nonProgEndTimer2;
	public MTimer answerHookTimer;
	public MTimer micCheckTimer;
	public MTimer callTypeTimer;
	public MTimer scrOffDelayBrTimer;
	public MTimer scrOffCheckTimerA;
	public MTimer scrOffCheckTimerB;
	public MTimer spViewTimer;
	public MTimer answerPollTimer2;
	public MTimer brStepTimer;
	public MTimer aftCallTimer;
	public MTimer proxiDebounceTimer;
	public MTimer proxiStartDelayTimer;
	public boolean outgoingTimerPending;
	public SharedPreferences.Editor mainPrefsEditor;
	public boolean indexTaskRepeats;
	public boolean outgoingTimerGuard;
	/**
	 * States start at -1 so the first guarded change to 0, 1 or 2 always runs its block.
	 */
	public int spViewState = -1;
	public int proxiSetupState = -1;
	public int dimState = -1;
	public int offHookState = -1;
	public int connectionProxiState = -1;
	public int masterState = -1;
	public int callProcessState = -1;
	public IndexTask indexTask = new IndexTask();
	public Timer outgoingTimer = new Timer();
	public OutgoingTimerTask vibraTask = new OutgoingTimerTask();

	public class IndexTask extends TimerTask {
		@Override
		public void run() {
			MainService.this.runIndexStep(MainService.this.indexTaskStep);
			if(MainService.this.indexTaskOneShot){
				MainService.this.indexTaskOneShot=false;
				// A cancelled TimerTask cannot be scheduled again, so a fresh IndexTask replaces
				// it for the next schedule.
				MainService.this.indexTask.cancel();
				MainService.this.indexTask = new IndexTask();
			}
		}
	}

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
    void runIndexStep(int index){
        switch (index){
            case 0:
				indexTaskStep = 1;
                break;
            case 1:
				indexTaskStep = 2;
				vibra(vibraParam);
                break;
            case 2:
				indexTaskStep = 3;
                break;
            case 3:
				vibra(vibraParam);
                indexTask.cancel();
                indexTask = new IndexTask();
				indexTaskRepeats=false;
                break;
        }
    }

	/**
	 * Only modes 0 and 2 map to an in-call mode; other values leave it unchanged.
	 */
	void applyCallMode(int index){
		switch (index){
			case 0: setInCallMode(0); break;
			case 2: setInCallMode(1); break;
		}
	}

	private void stopIdleDelay(){
		afterCallTimer2.stop();
		doStopAlarmTimer("IdleDelayTimer");
		setCanProcessInIdle(1);
	}

	private void chkStartWLs(){
		if(serviceMode==0){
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
	 * Readings below proxiThreshold count as near and turn the speaker off; readings at or above
	 * it turn it on. Neither happens unless spEnabled is 1.
	 */
	private void inCallProxi(float value){
		processProxiValue(value);
		if(proxiThreshold>value){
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
		savePhoneState(1);
		spState=2;
		reset();
		focusAnswerEndView.doRemove();
		callPhase=2;
		if(serviceMode==0 && 1==gpsStopEnabled)gpsStopTimer.start(0, 100, true);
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
			speakerOffTimer.start(1,500, true);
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
		if(vibraEnabled==1)vibra(vibraLevel);
	}

    /**
     * Case 0 records checkScrOnTime before turning the screen off. It also clears both wait flags
     * so neither checker acts again. Case 1 re-arms this checker for another 1 s.
     */
    void handleScrOffCheckA(int index){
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
    void handleScrOffCheckB(int index){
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
		// The in-call proximity listener starts once per connection, and only when serviceMode is
		// 0.
		if(serviceMode==0 && connectionProxiState!=0){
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
			afterCallTimer2.stop();doStopAlarmTimer("IdleDelayTimer");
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
				if(serviceMode==0){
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
				answerHookTimer.stop();
				if(waitAnswerEnabled==1)waitAnswer();
				// SCO is routed only when both flags are 1 and SCO is not already on; audio mode 0
				// is set first.
				if(btRouteWanted==1)if(btScoPending==1){
					if(!((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).isBluetoothScoOn()){
						setAudioMode(0);
						routeBT(1);
					}
				}

				break;
			case 2:
				if(serviceMode==0){
					applyCallMode(callMode);
				}
				stopIdleDelay();
				vibraIfEnabled();
				waitOutgoingAnswer=1;
				setWaitOutgoingAnswer(waitOutgoingAnswer);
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
				// outgoingTimerGuard has to block any second schedule.
				if(1==outgoingTimerEnabled && !outgoingTimerGuard){
					outgoingTimerPending = true;
					outgoingTimer.schedule(vibraTask, 20);
				}
			}else{
				if(serviceMode>0){
					if(1==bringInCallScreen)tryBringToForegroundInCallScreen();

					if(1==outgoingTimerEnabled && !outgoingTimerGuard){
						outgoingTimerPending = true;
						outgoingTimer.schedule(vibraTask, 20);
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
		serviceMode=1;
		// The log is cleared once per master run and sized to at least 500 entries.
		if(masterState!=0){
			masterState=0;
			masterStartCount=0;
			IntLog.clear();
			if(logSize<500)IntLog.setSize(500);
			IntLog.add("Master started, log cleared.\n------------------------------");
			masterTimer.start(0, 1000, true);
		}
		stopToast();
		showToast(getResources().getString(R.string.tstIncomingWaiting));
		if(1==fullWakeEnabled){
			startFullWL();
			applyServiceMode(serviceMode);
			if(1==fullWakeEnabled)settingsIntent.putExtra("logSource", "check");
			getApplicationContext().startActivity(settingsIntent);
		}
	}
	/**
	 * Index 0 or values outside 1..3 do nothing.
	 */
	void handleRingVolAction(int index){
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
		testFocusIntent.putExtra("result", result);
		getApplicationContext().sendBroadcast(testFocusIntent, null);
		// With autostart off, the service stops itself after reporting the result.
		if(tuningPrefs.getInt("autostart", 0)==0){
			setAutostart(0);
			doStopOpt();
		}
	}
}
