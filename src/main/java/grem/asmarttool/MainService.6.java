package grem.asmarttool;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import java.lang.reflect.Method;
import java.util.HashMap;

public class MainService extends Service{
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
	
	public MTimer su3Timer;
	public MTimer ringIncSlowTimer;
	public MTimer ringIncFastTimer;
	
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
	public String foregroundText;
	public Intent foregroundIntent;
	
	public ContentResolver common_content_resolver;
	
	public Restarter restarter;
	
	private boolean chkSU3started;
	private volatile boolean rootHelperStarted;
	private boolean rootHelperStartError;
	
	public long vibPatternDuration;
	
	public int screenOffSuState=-1;
	public int rootShellsState=-1;
	
	private Sh rootHelperShell=null;
	private Sh oldShell=null;
	private Sh newShell=null;
	
	public volatile Sh suShScrOff;
	
	private void saveAnswerSU(int val){
		// Only stages the value; nothing is written until a later commit on dataPrefsEditor.
		if(settingsLocked==0){
			dataPrefsEditor.putInt("answerSU", val);
		}
	}
	
	private void saveEndCallSU(int val){
		// Only stages the value; nothing is written until a later commit on dataPrefsEditor.
		if(settingsLocked==0){
			dataPrefsEditor.putInt("endCallSU", val);
		}
	}
	
	private void saveHSPlugAnsEnd(int val){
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
		PendingIntent pi=PendingIntent.getBroadcast(appCont, 1, intent, 134217728);
		AlarmManager am=(AlarmManager)appCont.getSystemService("alarm");
		// One-shot alarm at wall-clock now plus interval; count and interval ride along as extras.
		am.set(1, System.currentTimeMillis()+interval, pi);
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
		PendingIntent pi=PendingIntent.getBroadcast(appCont, 1, intent, 134217728);
		AlarmManager am=(AlarmManager)appCont.getSystemService("alarm");
		am.cancel(pi);
	}
	
	private void saveRingLastAdjustedVolume(int val){
		// Clamps to the stream maximum: with a maximum of 7, a value of 10 is stored as 7.
		if(val>((AudioManager)getApplicationContext().getSystemService("audio")).getStreamMaxVolume(2)){
			servPrefsEditor.putInt("_ringLastInternalVolume",
					((AudioManager)getApplicationContext().getSystemService("audio")).getStreamMaxVolume(2));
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
					.getStreamVolume(2))));
			servPrefsEditor.putInt("_lastRingerVolume",
					((AudioManager)getApplicationContext().getSystemService("audio")).getStreamVolume(2));
			lastRingerVolumeCommitted=servPrefsEditor.commit();
		}
	}
	
	private void saveCanProcessRingAlarm(int val){
		servPrefsEditor.putInt("_canProcessRingAlarm", val);
		canProcessRingAlarmCommitted=servPrefsEditor.commit();
	}
	
	private void saveVibAlarmStarted(int val){
		servPrefsEditor.putInt("_vibAlarmStarted", val);
		vibAlarmStartedCommitted=servPrefsEditor.commit();
	}
	
	// also sums the pattern into vibPatternDuration
	private long[] parseVibPattern(String vibPattern){
		// "0,500,250" gives [0,500,250] and a duration of 750. Tokens with spaces, and an empty
		// string, make parseLong throw; trailing commas are dropped by split.
		String[] sarr=vibPattern.split(",");
		int len=sarr.length;
		long[] larr=new long[len];
		vibPatternDuration=0L;
		for(int i=0;i<len;i+=1){
			larr[i]=Long.parseLong(sarr[i]);
			vibPatternDuration+=larr[i];
		}
		return larr;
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
		((AudioManager)getApplicationContext().getSystemService("audio")).setStreamVolume(2, val, 0);
		chkRingForDebug();
	}
	
	private void chkSetRingVol(int val){
		if(servPrefs.getInt("_ringMinimized", 0)==0){
			// Unlike the saved value, a too-large volume is not clamped here; it is skipped.
			if(((AudioManager)getApplicationContext().getSystemService("audio")).getStreamMaxVolume(2)>=val){
				setRingVol(val);
			}
		}else{
			IntLog.add("skip set ringer vol (ring minimised)");
		}
	}
	
	private void saveRingAdjustedState(int val){
		servPrefsEditor.putInt("_ringAdjustedState", val);
		ringAdjustedStateCommitted=servPrefsEditor.commit();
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
		saveRingAdjustedState(2);
	}
	
	private void trueSetRingerMode(int mode){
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
		((AudioManager)getApplicationContext().getSystemService("audio")).setStreamVolume(0, val, 0);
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
		int vfc=0;
		Context ctx=getApplicationContext();
		try{
			vfc=ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		}catch(Exception e){}
		// Stays 0 if the package lookup fails.
		return vfc;
	}
	
	private void countLastRestart(){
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
		dataPrefs=getApplicationContext().getSharedPreferences("data", 4);
		servPrefs=getApplicationContext().getSharedPreferences("serv", 4);
	}
	
	private void chkSU3(){
		// Runs at most once per service instance.
		if(!chkSU3started){
			chkSU3started=true;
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
	
	public void chkSU3_event(){
		su3Timer.stop();
		stopToast();
		if(incomingWaiting==1){
			showToast(getResources().getString(R.string.tstIncomingWaiting));
		}
	}
	
	private void chkSU2(){
		// Set before starting, so chkSU will not start a second check.
		suCheckState=1;
		su3Timer.start(1, 200, true);
		chkSU3();
	}
	
	private void chkSU(){
		if(suCheckState==0){
			chkSU2();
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
				mode=(Integer)getDnDMethod.invoke((NotificationManager)getSystemService("notification"));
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
				setDnDMethod.invoke((NotificationManager)getSystemService("notification"), mode);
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
	
	private void stopForegroundMode(){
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
		MainService service=(MainService)this;
		Intent emptyIntent=new Intent();
		PendingIntent pi=PendingIntent.getService(service, 0, emptyIntent, 134217728);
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
				m.invoke(mBilder, -2);
			}catch(Exception e){}
		}
		Notification notif=mBilder.getNotification();
		IntLog.add("[MainService]: startForeground");
		// Always notification id 1, so each call replaces the same notification.
		service.startForeground(1, notif);
	}
	
	private void startForegroundMode(){
		// Both states start at -1, so the first call always starts. foregroundIntent must be set
		// before this runs.
		if(foregroundStartState!=0){
			foregroundStartState=0;
			if(foregroundSetState!=0){
				foregroundSetState=0;
				_startForeground(foregroundText, foregroundPriority);
			}
			foregroundIntent.setAction("foreground");
			getApplicationContext().startService(foregroundIntent);
		}
	}
}
