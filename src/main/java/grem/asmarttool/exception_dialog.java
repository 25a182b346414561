/*
 * Shows a one-time prompt to mail a stored crash report and then ends the whole process. onCreate
 * reads the text under "lastExeption" from the multi-process "uncaught_exeption" preferences,
 * moves it to "lastViewedExeption" and shows a non-cancelable dialog. Send builds a report from
 * getDeviceInfo, getAppInfo and the stored text, hands it to a mail app, then runs finishTimer,
 * which finishes and starts exitTimer. Dismiss finishes and starts exitTimer directly, as does the
 * case where no report is stored. Each route ends in System.exit through exitTimerListener.
 */
package grem.asmarttool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public class exception_dialog extends Activity {
	
	public AlertDialog alertDialog;
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	public MTimer finishTimer;
	public MTimer exitTimer;
	/**
	 * Text read from the preferences in onCreate; the send button mails it as the body of the
	 * report.
	 */
	public String lastException;
	public boolean committed;
	public Intent resultIntent;
    
    public MTimer.IMTimer exitTimerListener = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
        	doExit();
        }
        @Override
        public void onStop() {	
        }
    };
    
    public void doExit () {		
		// Ends the whole process, not only this activity, so every activity of the app in this
		// process goes with it.
		System.exit(0);
	}
    
    /**
     * Used after sending: closes the activity, then starts the exit timer so the process exit
     * comes as a second, separately timed step.
     */
    public MTimer.IMTimer finishTimerListener = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
        	finish();
        	exitTimer.start(1, 2000, true);
        }
        @Override
        public void onStop() {	
        }
    };
    
    /**
     * Writes seven "KEY: value" lines, each ending in "\n", taken from android.os.Build.
     */
    private void getDeviceInfo(StringBuilder result) {
    	result.append("BRAND: ").append(Build.BRAND).append("\n");
    	result.append("MODEL: ").append(Build.MODEL).append("\n");
    	result.append("DISPLAY: ").append(Build.DISPLAY).append("\n");
    	result.append("FINGERPRINT: ").append(Build.FINGERPRINT).append("\n");
    	result.append("HARDWARE: ").append(Build.HARDWARE).append("\n");    	
    	result.append("RELEASE: ").append(Build.VERSION.RELEASE).append("\n");
    	result.append("SDK_INT: ").append(Build.VERSION.SDK_INT).append("\n");
    }
    
    /**
     * If the package lookup throws, the three values stay empty strings, so all three lines are
     * still written with blank values.
     */
    private void getAppInfo(Context ctx, StringBuilder result) {
    	PackageManager pm = ctx.getPackageManager();
    	String packageName = "";
    	String versionCode = "";
    	String versionName = "";
    	try {
    		PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
    		packageName = info.packageName;
    		versionCode = String.valueOf(info.versionCode);
    		versionName = info.versionName;
    	}
    	catch (Exception ignored) { }
    	
    	result.append("packageName: ").append(packageName).append("\n");
    	result.append("versionCode: ").append(versionCode).append("\n");
    	result.append("versionName: ").append(versionName).append("\n");
    }
    
    /**
     * Report layout is a device header, device lines, an app header, app lines, a closing rule and
     * then the text. Any exception, such as no app accepting ACTION_SEND, is swallowed so the
     * caller's timer still runs.
     */
    public void sendExceptionLog(String address, String subject, String text) {
    	try {
    	StringBuilder _sb = new StringBuilder();
    	_sb.append("----------device info----------").append("\n");
    	getDeviceInfo(_sb);
    	_sb.append("-----------app info------------").append("\n");
    	getAppInfo(getApplicationContext(), _sb);
    	_sb.append("-------------------------------").append("\n");
    	_sb.append(text);
		Intent _mail = new Intent();  
		_mail.setType("text/plain");
		_mail.setAction(android.content.Intent.ACTION_SEND);
		_mail.putExtra(android.content.Intent.EXTRA_TEXT, _sb.toString()); 
		_mail.putExtra(android.content.Intent.EXTRA_SUBJECT, subject); 
		_mail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
		_mail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  //для запуска не из активити
		this.getApplicationContext().startActivity(_mail);
    	}
    	catch (Exception e) {	    	
    	}
    }
    
    private void lockOrient() {
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exception_dialoglayout);
        // Editor and reader below open the same file in multi-process mode, so a value written by
        // another process of the app can be seen here.
        prefsEditor = getApplicationContext().getSharedPreferences("uncaught_exeption", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE).edit();
        exitTimer = new MTimer(exitTimerListener);
        finishTimer = new MTimer(finishTimerListener);        
        // An intent with an empty action, returned to any caller as a RESULT_OK result.
        resultIntent = new Intent("");     
        // Keeps the orientation fixed; a recreated activity would find the key already removed and
        // exit instead of showing the dialog.
        lockOrient();
        setResult(Activity.RESULT_OK, resultIntent);        
        prefs = getApplicationContext().getSharedPreferences("uncaught_exeption", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);      
        // The report is moved out of "lastExeption" before the dialog shows, so each stored
        // exception is offered only once.
        if (prefs.contains("lastExeption")) {
        	lastException = prefs.getString("lastExeption", "");        	
			prefsEditor.putString("lastViewedExeption", lastException);
			prefsEditor.remove("lastExeption");
			// commit writes synchronously and returns whether the write succeeded.
			committed = prefsEditor.commit();  
        
			// Tries the themed builder first and falls back to the default-themed builder if that
			// constructor throws.
			try {
				alertDialog = new AlertDialog.Builder(exception_dialog.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create(); 
			}
			catch (Exception alertDialogExceptiion) {
				alertDialog = new AlertDialog.Builder(exception_dialog.this).create(); 
			}
			
			alertDialog.setMessage(getResources().getString(R.string.alertSendException_message)); 
			alertDialog.setTitle(getResources().getString(R.string.alertSendException_title));
			// Not cancelable, so the user must press one of the two buttons, and both lead to
			// process exit.
			alertDialog.setCancelable(false);
			alertDialog.setIcon(R.drawable.rfile15321);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.alertSendException_positive), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {        		
		    		sendExceptionLog("feedback@mail.example", "ASmartTool Exception Log", lastException);
		    		finishTimer.start(1, 2000, true);
		    	}
		    });
			
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.alertSendException_negative), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {        		
		    		finish();        		
		    		exitTimer.start(1, 2000, true);		    
		    	}
		    });
			alertDialog.show();
        }
        else {
        	// No stored report: close at once and schedule the process exit.
        	finish();
    		exitTimer.start(1, 2000, true);	
        }    	
        
    }
}
