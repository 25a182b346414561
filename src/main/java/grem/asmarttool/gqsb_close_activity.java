/*
 * Shows a screen over the lock screen while it holds a partial wake lock, broadcasts a
 * start-voice-recognition action, and then tears itself and the process down. On each onResume the
 * "close" extra closes at once. A "chk_mic" extra polls the microphone until it can record before
 * broadcasting, and otherwise the broadcast goes out right away. taskerTimer then shows the status
 * text and arms closeTimer, whose doClose stops every timer, finishes, releases the microphone and
 * wake lock, and starts killTimer for System.exit. Alongside this, unlockTimer starts
 * UnlockActivity whenever hi_isScrOn reports the screen off. onPause also calls doClose.
 */
package grem.asmarttool;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;

public class gqsb_close_activity extends Activity {


    /**
     * -1 means Display.getState has not been looked for yet, 0 means it was not found, and 1 means
     * it was found and cached in getStateMethod.
     */
    private int screenStateMode = -1;
    private Method getStateMethod;
    /**
     * Shared empty argument array for the reflective getState call.
     */
    private final Object[] emptyArgs = new Object[0];
    private Display defaultDisplay;
    /**
     * Static, so one lock is shared by every instance in the process; it is created on the first
     * onResume and reused after that.
     */
    public static PowerManager.WakeLock cpuLock;
    public ActionBar actionBar;
    
    public PowerManager common_power_manager;
    public WindowManager common_window_manager;
    public MTimer unlockTimer;
    public MTimer killTimer;
    public MTimer closeTimer;
    public MTimer taskerTimer;
    public MTimer micCheckTimer;
    public TextView statusText;
    public ProgressBar progressBar;
    public Intent unlockIntent;
    public MTimer idleTimer;
    private AudioRecord recorder;

    public MTimer.IMTimer idleListener = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
        }
        @Override
        public void onStop() {	
        }
    };

    
    /**
     * When hi_isScrOn is false, launches UnlockActivity from the application context, which is why
     * NEW_TASK is added.
     */
    public MTimer.IMTimer unlockListener = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
        	if (!hi_isScrOn()) {
        		unlockIntent = new Intent(gqsb_close_activity.this.getApplicationContext(), UnlockActivity.class);
        		unlockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		unlockIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        		gqsb_close_activity.this.getApplicationContext().startActivity(unlockIntent);
        	}
        }
        @Override
        public void onStop() {	
        }
    };
    
    
    public void killSelf () {
		System.exit(0); 
	}

    
    public MTimer.IMTimer killListener = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
        	killSelf();
        }
        @Override
        public void onStop() {	
        }
    };  
    
    
    public MTimer.IMTimer closeListener = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
        	doClose();
        }
        @Override
        public void onStop() {	
        }
    };
    
    /**
     * Swaps the progress bar for the status text, then arms the close timer, which runs doClose.
     */
    public MTimer.IMTimer taskerListener = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
        	statusText.setVisibility(View.VISIBLE);
        	progressBar.setVisibility(View.GONE);
        	closeTimer.start(1, 5000, true);     	
        }
        @Override
        public void onStop() {	
        }
    };
    
    /**
     * Each tick probes the microphone; on the first success it stops its own polling, frees the
     * recorder and sends the broadcast. onStop runs the same release-and-broadcast sequence.
     */
    public MTimer.IMTimer micCheckListener = new MTimer.IMTimer() {
        @Override
        public void onTimer() {  
        	if (validateMicAvailability() == 1) {
        		micCheckTimer.stop();		
            	releaseMicAvailability();
            	startTasker();         	
        		taskerTimer.start(1, 1000, true);
        	}
        }
        @Override
        public void onStop() {	
        	releaseMicAvailability();        	
        	startTasker();         	
    		taskerTimer.start(1, 1000, true);
        }
    };
    
    /**
     * Lazily builds an AudioRecord (MIC, 44100 Hz, mono, default encoding, 44100-byte buffer) and
     * tries to start it, returning 1 and stopping it if it reaches RECORDSTATE_RECORDING, else 0.
     * Start failures are swallowed and show up only as a non-recording state. The recorder is kept
     * between probes until releaseMicAvailability.
     */
    private int validateMicAvailability() {
    	if (recorder == null) {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, 44100);
    	}
    	try {
    		recorder.startRecording();
    	}
    	catch (Exception e) {
    	}
    	if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
    		try {
    			recorder.stop();
    		}
    		catch (Exception e) {
    		}   		
    		return 1;
    	}
    	else 
    		return 0;		
    }
    
    private void startDusi() {
    	Intent _dusi = new Intent("com.dusiassistant.action.START_RECOGNITION");
    	_dusi.setComponent(new ComponentName("com.dusiassistant", "com.dusiassistant.DusiaService"));
    	try {
    		getApplicationContext().startService(_dusi); 
    	}
    	catch (Exception e) {
    		
    	}
    }
    
    /**
     * Stops and releases the recorder, then nulls it so the next probe builds a fresh one; does
     * nothing when none exists.
     */
    private void releaseMicAvailability() {
    	if (recorder != null) {
    		try {
    			recorder.stop();
    		}
    		catch (Exception e) {
    			
    		}
    		recorder.release();
    		recorder = null;
    	}
    }
    
    /**
     * Implicit broadcast with no target component; any exception from sending is swallowed.
     */
    private void startTasker() {
    	Intent _tasker = new Intent("grem.asmarttool.START_VOICE_RECOGNITION");
		try {
    	getApplicationContext().sendBroadcast(_tasker);     	
		}
		catch (Exception e) {  
		
		}
    }
    
    /**
     * Runs once; a failed reflective lookup leaves mode 0, so later checks use only PowerManager.
     */
    private void detectStateMethod() {
    	try {
            final Method method = Display.class.getMethod("getState");
            screenStateMode = 1;
            getStateMethod = method;
    	}
    	catch(Exception e) {
    		screenStateMode = 0;
    	}
    }

    /**
     * In mode 1 the screen counts as on only if PowerManager says so and the display state is 0, 2
     * or 5. For example, isScreenOn true with getState returning 1 (Display's off constant) gives
     * false.
     */
    public boolean hi_isScrOn() {
    	boolean _rv;
    	if (screenStateMode ==  -1)
    		detectStateMethod();
    	
    	if(screenStateMode == 0) {
			return common_power_manager.isScreenOn();
    	}
    	
        _rv = common_power_manager.isScreenOn();
        if (_rv) {
        	// Starts at 0 so a failed invoke falls into the cases treated as on.
        	Integer state = 0;
	        try {
	            state = (Integer) getStateMethod.invoke(defaultDisplay, emptyArgs);
	        }
	        catch (Exception e) {
	        	
	        } 
	        // Only unknown (0), on (2) and VR (5) display states count as on
	        switch (state) {
	        	case 0:
	        	case 2:
	        	case 5:
	        		break;
	        	default:
	        		_rv = false;
	        		break;
	        }
        }       
        return _rv;
    }
    
    private void init() {
		// Zero animations suppress the transition when this activity appears.
		overridePendingTransition(0, 0);
		setRequestedOrientation(Funcs.getCurrentScreenOrientation(getApplicationContext()));

        // Show over the lock screen and keep the screen on.
        final Window window = getWindow();
        try {
        	window.addFlags(
        			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
        			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
        			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );
        }
        catch (Exception temp) {
        	
        }    	
    }
    
    
    private void hide() {
    	moveTaskToBack(true);
    }
    
    /**
     * Stops all five timers before finishing so none fires afterwards, then starts killTimer to
     * exit the process. The isHeld check lets a repeated call, such as the close path followed by
     * onPause, skip releasing an unheld lock.
     */
    private void doClose() {
    	unlockTimer.stop();  
    	micCheckTimer.stop();
    	taskerTimer.stop();
    	closeTimer.stop();
    	killTimer.stop();    	
    	finish();
		killTimer.start(1, 20, true);		
    	releaseMicAvailability();
		if (cpuLock != null) {
			if (cpuLock.isHeld()) {
				cpuLock.release();
			}
		}
    }
    
    private void doBeep() {
    	final ToneGenerator _tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 300);
   		_tone.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE);		
    }

    @Override
    public void onUserLeaveHint () {
    	super.onUserLeaveHint();
    }
    
    @Override
    public void onBackPressed () {
    	super.onBackPressed(); 
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gqsb_close_activitylayout);
        statusText = (TextView)findViewById(R.id.tv19279);
        progressBar = (ProgressBar)findViewById(R.id.prgb19281);
        common_window_manager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        common_power_manager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        
        defaultDisplay = common_window_manager.getDefaultDisplay();
        unlockTimer = new MTimer(unlockListener);
        killTimer = new MTimer(killListener);
        closeTimer = new MTimer(closeListener);
        taskerTimer = new MTimer(taskerListener);
        micCheckTimer = new MTimer(micCheckListener);
        
        actionBar = getActionBar();
        idleTimer = new MTimer(idleListener);
        actionBar.hide();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();  
    	if (cpuLock == null) {
    		// Not reference counted, so the acquire on every resume is undone by the single
    		// release in doClose.
    		cpuLock = common_power_manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gqsb_close_activityCPULock"); 
            cpuLock.setReferenceCounted(false);
        }
        cpuLock.acquire();        
    	init();
    	// All timers are stopped before any is started, so a repeated resume does not leave a
    	// second run pending.
    	unlockTimer.stop();
    	micCheckTimer.stop();
    	taskerTimer.stop();
    	closeTimer.stop();
    	killTimer.stop();
    	unlockTimer.start(0, 100, true);     	
    	// The launching intent's extras pick the path: "close" == 1 closes at once, "chk_mic" == 1
    	// polls the microphone, and anything else broadcasts immediately.
    	if (gqsb_close_activity.this.getIntent().getIntExtra("close", 0) == 1) {    		
    		doClose();    		
    	}
    	else if (gqsb_close_activity.this.getIntent().getIntExtra("chk_mic", 0) == 1) {
    		micCheckTimer.start(10, 500, true);
    	}
    	else {
    		// Frees any recorder left by an earlier probe before the recognition broadcast.
    		releaseMicAvailability();    	
    		startTasker();    
    		taskerTimer.start(1, 1000, true);
    	}    	
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, including one caused by another activity coming to the front, ends the flow
        // and schedules the process exit.
        doClose();      
    }
}
