/*
 * Presents a screen of advanced switches for the app's background service and stores each switch
 * as an int flag, 1 for on and 0 for off, in the multi-process "data" preferences; a version-check
 * flag and the auto-update interval go to "autoupdate" instead. onCreate looks up every view and
 * attaches its listener, and onResume, through onResumeOpt, loads the stored values into the views
 * and starts refreshTimer, whose ticks call refresh() to re-read the next-update time, the
 * interval, any stored exception and whether a log exists. Most checkbox listeners commit and then
 * call chkReload, which starts reloadTimer only after startupTimer has set startupState to 1 and
 * only while "autostart" is 1; the reload tick sends the "reload" action to MainService. Other
 * buttons send service actions, broadcast an action typed by the user, wipe preferences, chain
 * permission requests, or show the stored exception or a dialog of device serial numbers.
 */
package grem.asmarttool;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The views, preference handles, intents and timers are all fields because the anonymous listeners
 * created in onCreate and the timer callbacks read and change them long after onCreate returns.
 */
public class hidden_settings extends Activity {
    /**
     * Set by createOps; its scroll offsets are saved and restored across recreation of the
     * activity.
     */
    private ScrollView mainScroll;
    /**
     * Set by createOps and given focus at the start of each onResumeOpt.
     */
    private ScrollView focusScroll;
    private void onActivityClose() {} 
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        onActivityClose();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onActivityClose();
    }
    
    /**
     * startupState is 0 while onResumeOpt fills the checkboxes, and setChecked fires a checkbox's
     * listener whenever it changes the state, so this guard keeps those loading callbacks from
     * scheduling a reload; only after startupTimer fires does a user toggle start reloadTimer, and
     * then only if "autostart" in the data preferences is 1.
     */
    private void chkReload() {if(startupState==1&&dataPrefs.getInt("autostart",0)==1)reloadTimer.start(1,500,true);}
    public ScrollView topScroll,bottomScroll;
    public Spinner intervalSpinner;
    /**
     * Must run before onResume, because onResumeOpt and onSaveInstanceState dereference both
     * fields; onCreate calls it with the ids of topScroll and bottomScroll, so the two pairs end
     * up naming the same views.
     */
    private void createOps(int topScrollId, int bottomScrollId) {
        mainScroll = (ScrollView) findViewById(topScrollId);
        focusScroll = (ScrollView) findViewById(bottomScrollId);
        focusScroll.setFocusableInTouchMode(true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this between onStart and onResume, so onResumeOpt runs here and then again
        // from onResume.
        super.onRestoreInstanceState(savedInstanceState);
        onResumeOpt();
        final int position[] = savedInstanceState.getIntArray("MAIN_SCROLL_POSITION");
        // The restore is posted so it runs after the pending layout pass, when the scroll view's
        // content has its size; scrolling earlier could be clamped to a smaller range.
        if (position != null)mainScroll.post(new Runnable() {
            public void run() {
                mainScroll.scrollTo(position[0], position[1]);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mainScroll.setFocusableInTouchMode(true);
        mainScroll.requestFocus();
        // Stored as a two-element array, X then Y, which the restore reads back under the same
        // key.
        outState.putIntArray("MAIN_SCROLL_POSITION", new int[] { mainScroll.getScrollX(),mainScroll.getScrollY() });
    }
    public ActionBar actionBar;
    public SharedPreferences dataPrefs;
    public SharedPreferences.Editor dataEditor;
    public Intent serviceIntent;
    public MTimer reloadTimer;
    public TextView nextUpdateText;
    public ArrayAdapter<CharSequence> itemAdapter;
    public SharedPreferences autoUpdatePrefs;
    public SharedPreferences.Editor autoUpdateEditor;
    public Intent updateIntent;
    public MTimer refreshTimer;
    /**
     * intervalValue is the last value sent by setUpdateInterval; updateInterval is the value read
     * back from "autoupdate" by refresh.
     */
    public long intervalValue,updateInterval;
    public SharedPreferences exceptionPrefs,exceptionPrefsRead;
    public Intent exceptionIntent;
    public AlertDialog exceptionDialog,idDialog;
    public SharedPreferences.Editor unusedExceptionEditor,exceptionEditor;
    public MTimer exceptionTimer;
    public String lastException;
    public Button exceptionButton,logButton;
    public SharedPreferences intLogAllPrefs,intLogPrefs;
    public SharedPreferences.Editor intLogAllEditor,intLogEditor;
    public SharedPreferences servPrefs;
    public SharedPreferences.Editor servEditor;
    
    public Button 
      crashButton,killButton,doCrashButton,settingsCheckButton,permButton,resetButton,idsButton,applyShakeButton,sendButton;
    
    public boolean 
      clearExceptionCommitted,noChkVersionCommitted,ringNameCommitted,sleepDelayCommitted,accelFixedRateCommitted,
      scrTimerCommitted,showInCallCommitted,ringScrOnCommitted,preAnswerVibCommitted,resetProxiCommitted,restarterCommitted,
      telephonyProcCommitted,answerToneCommitted,rootHelperCommitted,logToFileCommitted,shakeLogCommitted,stopAccessibilityCommitted,
      logForegroundAppCommitted,showForegroundAppCommitted,googleSearchCommitted,chkADPinCallCommitted,overrideVolCommitted,forceSPCommitted,
      showKeysCommitted,prefsClearCommitted,servClearCommitted,dblHomeCommitted,constantPartWLCommitted,lightSensorCommitted,proxiAlwaysOnCommitted,
      shakeSettingsCommitted;
    public CheckBox 
      noChkVersionCheck,ringNameCheck,sleepDelayCheck,restarterCheck,accelFixedRateCheck,scrTimerCheck,telephonyProcCheck,
      showInCallCheck,ringScrOnCheck,preAnswerVibCheck,resetProxiCheck,answerToneCheck,rootHelperCheck,logToFileCheck,
      shakeLogCheck,stopAccessibilityCheck,logForegroundAppCheck,showForegroundAppCheck,googleSearchCheck,chkADPinCallCheck,overrideVolCheck,forceSPCheck,
      showKeysCheck,dblHomeCheck,constantPartWLCheck,lightSensorCheck,proxiAlwaysOnCheck;
    
    /**
     * Maps a spinner position to an interval in milliseconds and sends it to AutoUpdateReceiver: 0
     * gives 0, 1 gives 10,000, 2 gives 60,000, 3 gives 86,400,000 (one day) and 4 gives
     * 604,800,000 (one week). The week value still fits in an int before widening, since it is
     * below 2,147,483,647. Any position outside 0 to 4 matches no case and sends nothing.
     */
    void setUpdateInterval(int index){
        switch(index){
        case 0:{
            // A zero interval is broadcast first and the receiver component is disabled only
            // afterwards, so the receiver is still enabled when the zero arrives.
            intervalValue=0;
            if(intervalValue==0){
                updateIntent.putExtra("interval",intervalValue);
                getApplicationContext().sendBroadcast(updateIntent,null);
                hiComponentControl_command("AutoUpdateReceiver",0);
            }else{
                hiComponentControl_command("AutoUpdateReceiver",1);
                updateIntent.putExtra("interval",intervalValue);
                getApplicationContext().sendBroadcast(updateIntent,null);
            }
            break;}
        case 1:{
            intervalValue=1000*10;
            if(intervalValue==0){
                updateIntent.putExtra("interval",intervalValue);
                getApplicationContext().sendBroadcast(updateIntent,null);
                hiComponentControl_command("AutoUpdateReceiver",0);
            }else{
                // For a nonzero interval the order is reversed: the receiver component is enabled
                // before the broadcast so that it is able to receive it.
                hiComponentControl_command("AutoUpdateReceiver",1);
                updateIntent.putExtra("interval",intervalValue);
                getApplicationContext().sendBroadcast(updateIntent,null);
            }
            break;}
        case 2:{
            intervalValue=1000*60;
            if(intervalValue==0){
                updateIntent.putExtra("interval",intervalValue);
                getApplicationContext().sendBroadcast(updateIntent,null);
                hiComponentControl_command("AutoUpdateReceiver",0);
            }else{
                hiComponentControl_command("AutoUpdateReceiver",1);
                updateIntent.putExtra("interval",intervalValue);
                getApplicationContext().sendBroadcast(updateIntent,null);
            }
            break;}
        case 3:{
            intervalValue=86400*1000;
            if(intervalValue==0){
                updateIntent.putExtra("interval",intervalValue);
                getApplicationContext().sendBroadcast(updateIntent,null);
                hiComponentControl_command("AutoUpdateReceiver",0);
            }else{
                hiComponentControl_command("AutoUpdateReceiver",1);
                updateIntent.putExtra("interval",intervalValue);
                getApplicationContext().sendBroadcast(updateIntent,null);
            }
            break;}
        case 4:{
            intervalValue=604800*1000;
            if(intervalValue==0){
                updateIntent.putExtra("interval",intervalValue);
                getApplicationContext().sendBroadcast(updateIntent,null);
                hiComponentControl_command("AutoUpdateReceiver",0);
            }else{
                hiComponentControl_command("AutoUpdateReceiver",1);
                updateIntent.putExtra("interval",intervalValue);
                getApplicationContext().sendBroadcast(updateIntent,null);
            }
            break;}
        }
    }
    
    private boolean chkUpdateOn(){
        // Only a PendingIntent with the same component, the action "CHK_UPDATE_AUTO" and request
        // code 2000 matches here, so any code that schedules the alarm must build its intent the
        // same way for this check to see it.
        Intent intent=new Intent(getApplicationContext(),AutoUpdateReceiver.class);
        intent.setAction("CHK_UPDATE_AUTO");
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent when
        // none matches, so the check has no side effect.
        PendingIntent pi=PendingIntent.getBroadcast(getApplicationContext(),2000,intent,PendingIntent.FLAG_NO_CREATE);
        return pi!=null;
    }

    private String getNextUpdate(long nextTime) {
        // A stored time of 0 means updates are off; the alarm check is still made so the text can
        // show a mismatch between the stored time and a live alarm.
        if(nextTime==0)return chkUpdateOn()?"Next Update: Off, but alarm scheduled":"Next Update: Off";
        // The pattern gives day/month/two-digit year and a 24-hour clock, formatted in the
        // device's default time zone.
        SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yy HH:mm");
        // Each of the four possible texts pairs the stored time (zero or set) with whether the
        // alarm PendingIntent exists.
        return chkUpdateOn()?"Next Update: "+sdf.format(new Date(nextTime)):"Next Update: "+sdf.format(new Date(nextTime))+", but alarm doesn`t scheduled";
    }
    
    private void chkException(){
        // The preferences are fetched again on every call so that, with MODE_MULTI_PROCESS, values
        // written by another process are reloaded.
        exceptionPrefs=getApplicationContext().getSharedPreferences("uncaught_exeption",android.content.Context.MODE_MULTI_PROCESS);
        if(exceptionPrefs.contains("lastExeption")){
            // Both polling timers are stopped before the dialog activity starts, so later ticks do
            // not launch it again while the record is still present.
            refreshTimer.stop();
            exceptionTimer.stop();
            // exceptionIntent carries FLAG_ACTIVITY_NEW_TASK, which an activity started from the
            // application context requires.
            getApplicationContext().startActivity(exceptionIntent);
        }
    }
    
    private void copy2Clipbrd(String str) {
        ClipboardManager clipboard=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
        clipboard.setText(str);
    }
    
    /**
     * Opens log_activity with the extra "logSource" set to "file"; the flags keep it out of the
     * recents list.
     */
    private void startLogScr() {
        Intent intnt=new Intent("",null,getApplicationContext(),log_activity.class);
        intnt.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intnt.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intnt.putExtra("logSource","file");
        startActivity(intnt);
    }
    
    // command -1 queries the state, 0 disables, anything else enables
    private int hiComponentControl_command(String className, int command) {
        // The component is always in this app's package; className is the simple class name after
        // the package prefix.
        ComponentName cn = new ComponentName("grem.asmarttool", "grem.asmarttool." + className);
        if (command == -1) {
            // Compares against the platform constants DEFAULT (0) and ENABLED (1), so both count
            // as enabled and give 1; DISABLED (2) and the higher disabled states give 0.
            return getApplicationContext().getPackageManager().getComponentEnabledSetting(cn) <= android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED ? 1 : 0;
        } else {
            // DONT_KILL_APP stops the package manager from killing this app's process because of
            // the change; the set branch always returns 0.
            getApplicationContext().getPackageManager().setComponentEnabledSetting(cn, command == 0 ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
            return 0;
        }
    }
    
    /**
     * 0 while onResumeOpt loads values, 1 once startupTimer fires; chkReload reads it.
     */
    public int startupState;
    public MTimer startupTimer;
    public int shakeThreshold;
    public EditText shakeThresholdEdit;
    public TextView shakeLabel1,shakeLabel2,shakeLabel3,dividerTop,dividerBottom;
    /**
     * Filled by onCreate with defaults and replaced in onResumeOpt by stored values when present.
     */
    public long shakeMaxTime,shakeMinTime;
    public EditText shakeMaxTimeEdit,shakeMinTimeEdit,actionEdit;
    public Intent commandIntent;
    
    /**
     * Each timer built in onCreate wraps one of these callbacks; none of them does anything on
     * stop.
     */
    public MTimer.IMTimer 
      reloadListener=new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            // serviceIntent is shared with the buttons below, which each set their own action, so
            // the action must be set right before every startService call.
            serviceIntent.setAction("reload");
            getApplicationContext().startService(serviceIntent);
        }
        @Override
        public void onStop() {}
    },
    refreshListener=new MTimer.IMTimer() {
        @Override
        public void onTimer() {refresh();}
        @Override
        public void onStop() {}
    },
    exceptionListener=new MTimer.IMTimer() {
        @Override
        public void onTimer() {chkException();}
        @Override
        public void onStop() {}
    },
    startupListener=new MTimer.IMTimer() {
        @Override
        public void onTimer() {startupState=1;}
        @Override
        public void onStop() {}
    },
    permToastListener=new MTimer.IMTimer() {
        @Override
        public void onTimer() {Toast.makeText(getApplicationContext(),getResources().getString(R.string.toastOpenPerm),Toast.LENGTH_LONG).show();}
        @Override
        public void onStop() {}
    },
    permRequestListener=new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            // First step of a permission chain: if the write-settings request throws, the overlay
            // request is tried, and requestManageOverlay in turn falls back to the
            // notification-access request; results from the started screens continue the chain in
            // onActivityResult.
            try{requestWriteSettings();}catch(Exception ex){requestManageOverlay();}
        }
        @Override
        public void onStop() {}
    };
    
    /**
     * Called once per refreshTimer tick and from onResumeOpt, so it must stay cheap and may not
     * assume the views were changed only by this activity.
     */
    private void refresh() {
        // Both preference objects are fetched again so that MODE_MULTI_PROCESS reloads values that
        // another process wrote; onResumeOpt reads its checkbox values through the dataPrefs and
        // autoUpdatePrefs set here.
        autoUpdatePrefs=getApplicationContext().getSharedPreferences("autoupdate",android.content.Context.MODE_MULTI_PROCESS);
        dataPrefs=getApplicationContext().getSharedPreferences("data",android.content.Context.MODE_MULTI_PROCESS);
        nextUpdateText.setText(getNextUpdate(autoUpdatePrefs.getLong("next",0)));
        updateInterval=autoUpdatePrefs.getLong("interval",0);
        // Maps the stored interval to the smallest list entry at least as large: 0 selects 0,
        // 30,000 ms selects position 2, 3,600,000 ms selects position 3, and anything above one
        // day selects position 4. If the selection changes, the spinner's listener then sends that
        // entry's interval through setUpdateInterval.
        if(updateInterval==0){
            intervalSpinner.setSelection(0);
        }else if(updateInterval<=1000*10){
            intervalSpinner.setSelection(1);
        }else if(updateInterval<=1000*60){
            intervalSpinner.setSelection(2);
        }else if(updateInterval<=86400*1000){
            intervalSpinner.setSelection(3);
        }else{
            intervalSpinner.setSelection(4);
        }
        // Checking here means a new crash record is noticed within one refresh tick for as long as
        // the screen is visible.
        chkException();
        exceptionPrefsRead=getApplicationContext().getSharedPreferences("uncaught_exeption",android.content.Context.MODE_MULTI_PROCESS);
        // An unviewed exception, "lastExeption", takes priority over "lastViewedExeption"; the
        // button is shown for either and hidden when neither key exists.
        if(exceptionPrefsRead.contains("lastExeption")){
            lastException=exceptionPrefsRead.getString("lastExeption","");
            exceptionButton.setVisibility(View.VISIBLE);
        }else if(exceptionPrefsRead.contains("lastViewedExeption")){
            lastException=exceptionPrefsRead.getString("lastViewedExeption","");
            exceptionButton.setVisibility(View.VISIBLE);
        }else{
            exceptionButton.setVisibility(View.GONE);
        }
        // The log button is shown if either the "IntLogAll" or the "IntLog" preferences hold a
        // "log" key.
        intLogAllPrefs=getApplicationContext().getSharedPreferences("IntLogAll",android.content.Context.MODE_MULTI_PROCESS);
        if(intLogAllPrefs.contains("log")){
            logButton.setVisibility(View.VISIBLE);
        }else{
            intLogPrefs=getApplicationContext().getSharedPreferences("IntLog",android.content.Context.MODE_MULTI_PROCESS);
            if(intLogPrefs.contains("log")){
                logButton.setVisibility(View.VISIBLE);
            }else{
                logButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Loads every stored setting into the views; the same body runs on resume, after state restore
     * and after the reset button.
     */
    private void onResumeOpt() {
        // Set first so that the setChecked calls below, whose listeners fire on any change of
        // state, do not schedule a reload through chkReload.
        startupState=0;
        focusScroll.requestFocus();
        // refresh must run before the checkbox reads because it assigns autoUpdatePrefs and
        // dataPrefs, which every line below uses.
        refresh();
        refreshTimer.start(0,1000,true);
        // A missing key reads as 0 and so leaves the box unchecked.
        noChkVersionCheck.setChecked(autoUpdatePrefs.getInt("noChkVersion",0)==0?false:true);
        ringNameCheck.setChecked(dataPrefs.getInt("getIncmRingName",0)==0?false:true);
        sleepDelayCheck.setChecked(dataPrefs.getInt("sleepDelayAfterCall",0)==0?false:true);
        // For the flags checked with contains, a missing key means on. Because setChecked fires
        // the listener on a change, a box that flips from unchecked to checked here writes 1 back,
        // so the default gets stored.
        if(dataPrefs.contains("ITelephonySeparateProc")){
            telephonyProcCheck.setChecked(dataPrefs.getInt("ITelephonySeparateProc",0)==0?false:true);
        }else{
            telephonyProcCheck.setChecked(true);//default true;
        }
        if(dataPrefs.contains("restarter")){
            restarterCheck.setChecked(dataPrefs.getInt("restarter",0)==0?false:true);
        }else{
            restarterCheck.setChecked(true);//default true;
        }
        accelFixedRateCheck.setChecked(dataPrefs.getInt("accelFixedRate",0)==0?false:true);
        scrTimerCheck.setChecked(dataPrefs.getInt("scrTimer",0)==0?false:true);
        if(dataPrefs.contains("showInCallScreen")){
            showInCallCheck.setChecked(dataPrefs.getInt("showInCallScreen",0)==0?false:true);
        }else{
            showInCallCheck.setChecked(true);//default true;
        }
        ringScrOnCheck.setChecked(dataPrefs.getInt("ringScrOn",0)==0?false:true);
        preAnswerVibCheck.setChecked(dataPrefs.getInt("preAnswerVib",0)==0?false:true);
        answerToneCheck.setChecked(dataPrefs.getInt("answerTone",0)==0?false:true);
        if(dataPrefs.contains("rootHelper")){
            rootHelperCheck.setChecked(dataPrefs.getInt("rootHelper",0)==0?false:true);
        }else{
            rootHelperCheck.setChecked(true);//default true
        }
        if(dataPrefs.contains("resetProxiWLOnIdleDelay")){
            resetProxiCheck.setChecked(dataPrefs.getInt("resetProxiWLOnIdleDelay",0)==0?false:true);
        }else{
            resetProxiCheck.setChecked(true);//default true
        }
        // When "logToFile" is absent the checkbox keeps whatever state it already had.
        if(dataPrefs.contains("logToFile")){
            logToFileCheck.setChecked(dataPrefs.getInt("logToFile",0)==0?false:true);
        }
        intLogAllPrefs=getApplicationContext().getSharedPreferences("IntLogAll",android.content.Context.MODE_MULTI_PROCESS);
        if(intLogAllPrefs.contains("log")){
            logButton.setVisibility(View.VISIBLE);
        }else{
            intLogPrefs=getApplicationContext().getSharedPreferences("IntLog",android.content.Context.MODE_MULTI_PROCESS);
            if(intLogPrefs.contains("log")){
                logButton.setVisibility(View.VISIBLE);
            }else{
                logButton.setVisibility(View.GONE);
            }
        }
        shakeLogCheck.setChecked(dataPrefs.getInt("shakeLog",0)==0?false:true);
        if(dataPrefs.contains("stopAccessibilityHookKeysInRing")){
            stopAccessibilityCheck.setChecked(dataPrefs.getInt("stopAccessibilityHookKeysInRing",0)==0?false:true);
        }else{
            stopAccessibilityCheck.setChecked(true);//default true;
        }
        logForegroundAppCheck.setChecked(dataPrefs.getInt("logForegroundApp",0)==0?false:true);
        showForegroundAppCheck.setChecked(dataPrefs.getInt("showForegroundApp",0)==0?false:true);
        showKeysCheck.setChecked(dataPrefs.getInt("showKeys",0)==0?false:true);
        googleSearchCheck.setChecked(dataPrefs.getInt("GoogleSeachRedirect",0)==0?false:true);
        constantPartWLCheck.setChecked(dataPrefs.getInt("setConstantPartWL",0)==0?false:true);
        lightSensorCheck.setChecked(dataPrefs.getInt("lightSensorAlwaysOn",0)==0?false:true);
        proxiAlwaysOnCheck.setChecked(dataPrefs.getInt("proxiAlwaysOn",0)==0?false:true);
        chkADPinCallCheck.setChecked(dataPrefs.getInt("chkADPinCall",0)==0?false:true);
        overrideVolCheck.setChecked(dataPrefs.getInt("overrideVolDefStream",0)==0?false:true);
        forceSPCheck.setChecked(dataPrefs.getInt("forceSPInCall",0)==0?false:true);
        dblHomeCheck.setChecked(dataPrefs.getInt("dblHomeScrOff",0)==0?false:true);
        // Each shake value is replaced only when its key exists; otherwise the field shows the
        // onCreate default (2, 250 or 30) or the value loaded earlier.
        if(dataPrefs.contains("shakeXThreshold"))
        shakeThreshold=dataPrefs.getInt("shakeXThreshold",0);
        if(dataPrefs.contains("shakeOneDirMaxTime"))
        shakeMaxTime=dataPrefs.getLong("shakeOneDirMaxTime",0);
        if(dataPrefs.contains("shakeOneDirMinTime"))
        shakeMinTime=dataPrefs.getLong("shakeOneDirMinTime",0);
        // BufferType.EDITABLE keeps the text editable so the user can change it before pressing
        // apply.
        shakeThresholdEdit.setText(String.valueOf(shakeThreshold),TextView.BufferType.EDITABLE);
        shakeMaxTimeEdit.setText(String.valueOf(shakeMaxTime),TextView.BufferType.EDITABLE);
        shakeMinTimeEdit.setText(String.valueOf(shakeMinTime),TextView.BufferType.EDITABLE);
        // Started last so that startupState becomes 1 only after all the loading above has run.
        startupTimer.start(1,100,true);
    }
    
    /**
     * Throws an unchecked exception on the UI thread; it is caught nowhere in this class, so it
     * leaves the click handler and goes to the thread's uncaught-exception handler.
     */
    private void doCrash() {
        throw new RuntimeException("Test Exception in Settings");
    }
    
    private void resPerm(){
        // The anonymous subclass of Sh overrides four callbacks: sendLog drops its message, an
        // open error or a close asks for runtime permissions, and a timeout writes "exit".
        Sh sh=new Sh(hidden_settings.this){
            @Override
            public void sendLog(String message){}
            @Override
            public void onShellOpenError(){
                // runOnUiThread runs the request at once when already on the UI thread and posts
                // it otherwise, so the permission request always runs on the UI thread.
                hidden_settings.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        hidden_settings.this.requestRuntimePermissions();
                    }
                });
            }
            @Override
            public void onClose(int cause, int exit_value){
                hidden_settings.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        hidden_settings.this.requestRuntimePermissions();
                    }
                });
                
            }
            @Override
            public void onTimeout(){
                // Writes "exit", the same command that ends the list below.
                writeString("exit");
            }
        };
        // Runs through "su" with a 5000 ms argument; the appops commands reset this package's
        // app-op modes and then set reading phone state, writing settings, drawing overlays and
        // writing external storage to allow.
        sh.run("su",new String[]{
        "appops reset grem.asmarttool",
        "appops set grem.asmarttool OP_READ_PHONE_STATE allow",
        "appops set grem.asmarttool WRITE_SETTINGS allow",
        "appops set grem.asmarttool SYSTEM_ALERT_WINDOW allow",
        "appops set grem.asmarttool WRITE_EXTERNAL_STORAGE allow",
        "exit"},
        5000L);
    }
    
    public int triggerState=-1;
    
    private void requestDrawOverleys(){
        // Request code 3 is matched in onActivityResult, which goes on to the notification-access
        // step.
        Funcs.requestDrawOverleys(hidden_settings.this,"grem.asmarttool",3);
    }
    private void requestWriteSettings(){
        // Request code 2 is matched in onActivityResult, which goes on to the overlay step.
        Funcs.requestWriteSettings(hidden_settings.this,"grem.asmarttool",2);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        onRequestPermissionsRet();
    }
    
    public MTimer permToastTimer,permRequestTimer;
    
    private void startSysSettingsActivity(){
        Intent i=new Intent();
        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:"+getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }
    
    private void requestNotificationAccess(){
        // Request code 4 has no case in onActivityResult, so the chain ends after this screen.
        Funcs.requestNotificationAccess(hidden_settings.this,
          4);
    }
    
    /**
     * Exceptions are dropped here because this is the last step of the chain.
     */
    private void requestManageNotifi(){try{requestNotificationAccess();}catch(Exception ex){}}
    private void requestManageOverlay(){
       // If the overlay request throws, the chain skips ahead to the notification-access request.
       try{requestDrawOverleys();}catch(Exception ex){requestManageNotifi();}
    }
    
    private void onRequestPermissionsRet(){
        // The next step runs from a permRequestTimer tick rather than directly inside the
        // callback.
        permRequestTimer.start(1,100,true);
    }
    
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
            // resultCode and data are ignored, so the chain moves on whether or not the user
            // granted the setting.
            switch(requestCode){
            case 2:
                requestManageOverlay();
                break;
            case 3:
                requestManageNotifi();
                break;
            }
    }
    
    private void requestRuntimePermissions(){
        // Request code 1 identifies this request; when Funcs returns 0 the chain is started here,
        // and any other value leaves it to onRequestPermissionsResult.
        int requested=Funcs.requestRuntimePermissions(hidden_settings.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_CONTACTS,Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_SETTINGS,Manifest.permission.SYSTEM_ALERT_WINDOW},1);
        if(requested==0){
            onRequestPermissionsRet();
        }
    }
    
    /**
     * Builds the text for the IDs dialog: Build.SERIAL first, then three system properties read
     * through android.os.SystemProperties.get(String) by reflection, each on its own line and
     * shown as "unknown" when null or empty.
     */
    private String getIDs(){
        StringBuilder tmpBuilder=new StringBuilder();
        tmpBuilder.append("SERIAL: ");
        tmpBuilder.append(Build.SERIAL);
        String prop=null;
        Class SystemProperties=null;
        Method get=null;
        try{
            // If the class or method cannot be found, only the SERIAL line is returned.
            SystemProperties=Class.forName("android.os.SystemProperties");
            get=SystemProperties.getMethod("get",String.class);
        }catch(Exception ex){
            return tmpBuilder.toString();
        }
        tmpBuilder.append("\nril: ");
        // get is static, so invoke ignores the object it is passed; the cast assumes the method
        // returns a String.
        try{prop=(String)get.invoke(SystemProperties,"ril.serialnumber");}catch(Exception ex){}
        if(prop!=null&&prop.length()>0){
            tmpBuilder.append(prop);
        }else{
            tmpBuilder.append("unknown");
        }
        tmpBuilder.append("\nro: ");
        
        try{prop=(String)get.invoke(SystemProperties,"ro.serialno");}catch(Exception ex){}
        if(prop!=null&&prop.length()>0){
            tmpBuilder.append(prop);
        }else{
            tmpBuilder.append("unknown");
        }
        tmpBuilder.append("\nsys: ");
        
        try{prop=(String)get.invoke(SystemProperties,"sys.serialnumber");}catch(Exception ex){}
        if(prop!=null&&prop.length()>0){
            tmpBuilder.append(prop);
        }else{
            tmpBuilder.append("unknown");
        }
        return tmpBuilder.toString();
    }
    
    private void requestNotificationPolicyAccess(){
        Funcs.requestNotificationPolicyAccess(hidden_settings.this,5);
    }
    
    private void requestManageNotifiPolicy(){try{requestNotificationPolicyAccess();}catch(Exception ex){}}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.hidden_settingslayout);
        topScroll=(ScrollView)findViewById(R.id.scrv16447);
        // A single data editor is shared by all checkbox listeners, the shake apply button and the
        // reset button, so each commit writes everything pending on it.
        dataEditor=getApplicationContext().getSharedPreferences("data",android.content.Context.MODE_MULTI_PROCESS).edit();
        serviceIntent=new Intent("",null,getApplicationContext(),MainService.class);
        reloadTimer=new MTimer(reloadListener);
        autoUpdateEditor=getApplicationContext().getSharedPreferences("autoupdate",android.content.Context.MODE_MULTI_PROCESS).edit();
        nextUpdateText=(TextView)findViewById(R.id.tv16482);
        intervalSpinner=(Spinner)findViewById(R.id.spn16496);
        itemAdapter=ArrayAdapter.createFromResource(this,R.array.spn_items16496,android.R.layout.simple_spinner_item);
        itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner.setAdapter(itemAdapter);
        // Explicit intent to AutoUpdateReceiver with action "SET_UPDATE_PAR"; setUpdateInterval
        // overwrites the "interval" extra on each call.
        updateIntent=new Intent("SET_UPDATE_PAR",null,getApplicationContext(),AutoUpdateReceiver.class);
        refreshTimer=new MTimer(refreshListener);
        // A spinner also reports its selection after layout, not only on taps, so selections made
        // by refresh pass through setUpdateInterval as well.
        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override 
            public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
                setUpdateInterval(position);
                // Restarts the polling so the next-update text reflects the new interval.
                refreshTimer.start(0,1000,true);
            }
            @Override 
            public void onNothingSelected(AdapterView<?> parent){}
        });
        unusedExceptionEditor=getApplicationContext().getSharedPreferences("uncaught_exeption",android.content.Context.MODE_MULTI_PROCESS).edit();
        exceptionTimer=new MTimer(exceptionListener);
        exceptionIntent=new Intent("",null,getApplicationContext(),exception_dialog.class);
        // NEW_TASK is needed because the dialog activity is started from the application context;
        // SINGLE_TOP reuses an instance already on top, and NO_HISTORY keeps it off the back stack
        // after it is left.
        exceptionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        exceptionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        exceptionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        exceptionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        exceptionIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        exceptionEditor=getApplicationContext().getSharedPreferences("uncaught_exeption",android.content.Context.MODE_MULTI_PROCESS).edit();
        exceptionButton=(Button)findViewById(R.id.btn16553);
        exceptionButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                try{
                    // If the themed builder constructor throws, the plain builder is used instead.
                    exceptionDialog=new AlertDialog.Builder(hidden_settings.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
                }catch(Exception ex){
                    exceptionDialog=new AlertDialog.Builder(hidden_settings.this).create();
                }
                // lastException was set by the latest refresh from whichever exception key was
                // present.
                exceptionDialog.setMessage(lastException);
                exceptionDialog.setCancelable(true);
                exceptionDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Ok",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int whichButton){}
                });
                exceptionDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"clear",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int whichButton){
                        // clear removes every key in "uncaught_exeption", so both the new and the
                        // viewed record are gone and the button is hidden at once instead of on
                        // the next refresh.
                        exceptionEditor.clear();
                        clearExceptionCommitted=exceptionEditor.commit();
                        exceptionButton.setVisibility(View.GONE);
                    }
                });
                exceptionDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"copy",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int whichButton){
                        copy2Clipbrd(lastException);
                    }
                });
                exceptionDialog.show();
            }
        });
        
        intLogAllEditor=getApplicationContext().getSharedPreferences("IntLogAll",android.content.Context.MODE_MULTI_PROCESS).edit();
        logButton=(Button)findViewById(R.id.btn16562);
        logButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                startLogScr();
            }
        });
        intLogEditor=getApplicationContext().getSharedPreferences("IntLog",android.content.Context.MODE_MULTI_PROCESS).edit();
        noChkVersionCheck=(CheckBox)findViewById(R.id.chk16569);
        noChkVersionCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                // Unlike the other flags this one goes to "autoupdate" and does not call
                // chkReload.
                autoUpdateEditor.putInt("noChkVersion",isChecked?1:0);
                noChkVersionCommitted=autoUpdateEditor.commit();
            }
        });
        ringNameCheck=(CheckBox)findViewById(R.id.chk16572);
        ringNameCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("getIncmRingName",isChecked?1:0);
                ringNameCommitted=dataEditor.commit();
                chkReload();
            }
        });
        sleepDelayCheck=(CheckBox)findViewById(R.id.chk16576);
        sleepDelayCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("sleepDelayAfterCall",isChecked?1:0);
                sleepDelayCommitted=dataEditor.commit();
                chkReload();
            }
        });
        telephonyProcCheck=(CheckBox)findViewById(R.id.chk16581);
        telephonyProcCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("ITelephonySeparateProc",isChecked?1:0);
                telephonyProcCommitted=dataEditor.commit();
                chkReload();
            }
        });
        restarterCheck=(CheckBox)findViewById(R.id.chk16587);
        restarterCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("restarter",isChecked?1:0);
                restarterCommitted=dataEditor.commit();
                chkReload();
            }
        });
        accelFixedRateCheck=(CheckBox)findViewById(R.id.chk16593);
        accelFixedRateCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("accelFixedRate",isChecked?1:0);
                accelFixedRateCommitted=dataEditor.commit();
                chkReload();
            }
        });
        scrTimerCheck=(CheckBox)findViewById(R.id.chk16597);
        scrTimerCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("scrTimer",isChecked?1:0);
                scrTimerCommitted=dataEditor.commit();
                chkReload();
            }
        });
        showInCallCheck=(CheckBox)findViewById(R.id.chk16603);
        showInCallCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("showInCallScreen",isChecked?1:0);
                showInCallCommitted=dataEditor.commit();
                chkReload();
            }
        });
        ringScrOnCheck=(CheckBox)findViewById(R.id.chk16608);
        ringScrOnCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("ringScrOn",isChecked?1:0);
                ringScrOnCommitted=dataEditor.commit();
                chkReload();
            }
        });
        preAnswerVibCheck=(CheckBox)findViewById(R.id.chk16612);
        preAnswerVibCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("preAnswerVib",isChecked?1:0);
                preAnswerVibCommitted=dataEditor.commit();
                chkReload();
            }
        });
        answerToneCheck=(CheckBox)findViewById(R.id.chk16616);
        answerToneCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("answerTone",isChecked?1:0);
                answerToneCommitted=dataEditor.commit();
                chkReload();
            }
        });
        rootHelperCheck=(CheckBox)findViewById(R.id.chk16622);
        rootHelperCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("rootHelper",isChecked?1:0);
                rootHelperCommitted=dataEditor.commit();
                chkReload();
            }
        });
        resetProxiCheck=(CheckBox)findViewById(R.id.chk16629);
        resetProxiCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("resetProxiWLOnIdleDelay",isChecked?1:0);
                resetProxiCommitted=dataEditor.commit();
                chkReload();
            }
        });
        logToFileCheck=(CheckBox)findViewById(R.id.chk16635);
        logToFileCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                // This listener starts reloadTimer directly, without chkReload's startupState and
                // "autostart" checks, so a change made by onResumeOpt also starts it; it then
                // recomputes the log button's visibility just as refresh does.
                dataEditor.putInt("logToFile",isChecked?1:0);
                logToFileCommitted=dataEditor.commit();
                reloadTimer.start(1,500,true);
                intLogAllPrefs=getApplicationContext().getSharedPreferences("IntLogAll",android.content.Context.MODE_MULTI_PROCESS);
                if(intLogAllPrefs.contains("log")){
                    logButton.setVisibility(View.VISIBLE);
                }else{
                    intLogPrefs=getApplicationContext().getSharedPreferences("IntLog",android.content.Context.MODE_MULTI_PROCESS);
                    if(intLogPrefs.contains("log")){
                        logButton.setVisibility(View.VISIBLE);
                    }else{
                        logButton.setVisibility(View.GONE);
                    }
                }
            }
        });
        shakeLogCheck=(CheckBox)findViewById(R.id.chk16639);
        shakeLogCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("shakeLog",isChecked?1:0);
                shakeLogCommitted=dataEditor.commit();
                chkReload();
            }
        });
        stopAccessibilityCheck=(CheckBox)findViewById(R.id.chk16645);
        stopAccessibilityCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("stopAccessibilityHookKeysInRing",isChecked?1:0);
                stopAccessibilityCommitted=dataEditor.commit();
                chkReload();
            }
        });
        logForegroundAppCheck=(CheckBox)findViewById(R.id.chk16650);
        logForegroundAppCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("logForegroundApp",isChecked?1:0);
                logForegroundAppCommitted=dataEditor.commit();
                chkReload();
            }
        });
        showForegroundAppCheck=(CheckBox)findViewById(R.id.chk16654);
        showForegroundAppCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("showForegroundApp",isChecked?1:0);
                showForegroundAppCommitted=dataEditor.commit();
                chkReload();
            }
        });
        showKeysCheck=(CheckBox)findViewById(R.id.chk16658);
        showKeysCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("showKeys",isChecked?1:0);
                showKeysCommitted=dataEditor.commit();
                chkReload();
            }
        });
        googleSearchCheck=(CheckBox)findViewById(R.id.chk16662);
        googleSearchCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("GoogleSeachRedirect",isChecked?1:0);
                googleSearchCommitted=dataEditor.commit();
                chkReload();
            }
        });
        constantPartWLCheck=(CheckBox)findViewById(R.id.chk16666);
        constantPartWLCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("setConstantPartWL",isChecked?1:0);
                constantPartWLCommitted=dataEditor.commit();
                chkReload();
            }
        });
        lightSensorCheck=(CheckBox)findViewById(R.id.chk16670);
        lightSensorCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("lightSensorAlwaysOn",isChecked?1:0);
                lightSensorCommitted=dataEditor.commit();
                chkReload();
            }
        });
        proxiAlwaysOnCheck=(CheckBox)findViewById(R.id.chk16674);
        proxiAlwaysOnCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("proxiAlwaysOn",isChecked?1:0);
                proxiAlwaysOnCommitted=dataEditor.commit();
                chkReload();
            }
        });
        chkADPinCallCheck=(CheckBox)findViewById(R.id.chk16678);
        chkADPinCallCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("chkADPinCall",isChecked?1:0);
                chkADPinCallCommitted=dataEditor.commit();
                chkReload();
            }
        });
        overrideVolCheck=(CheckBox)findViewById(R.id.chk16682);
        overrideVolCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("overrideVolDefStream",isChecked?1:0);
                overrideVolCommitted=dataEditor.commit();
                chkReload();
            }
        });
        forceSPCheck=(CheckBox)findViewById(R.id.chk16686);
        forceSPCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("forceSPInCall",isChecked?1:0);
                forceSPCommitted=dataEditor.commit();
                chkReload();
            }
        });
        dblHomeCheck=(CheckBox)findViewById(R.id.chk16690);
        dblHomeCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                dataEditor.putInt("dblHomeScrOff",isChecked?1:0);
                dblHomeCommitted=dataEditor.commit();
                chkReload();
            }
        });
        // Defaults used until the data preferences contain the shake keys; onResumeOpt puts them
        // into the edit fields.
        shakeMinTime=30;
        shakeMaxTime=250;
        shakeThreshold=2;
        shakeThresholdEdit=(EditText)findViewById(R.id.ed16713);
        shakeMaxTimeEdit=(EditText)findViewById(R.id.ed16715);
        shakeMinTimeEdit=(EditText)findViewById(R.id.ed16717);
        startupTimer=new MTimer(startupListener);
        shakeLabel1=(TextView)findViewById(R.id.tv16737);
        shakeLabel2=(TextView)findViewById(R.id.tv16739);
        shakeLabel3=(TextView)findViewById(R.id.tv16745);
        applyShakeButton=(Button)findViewById(R.id.btn16749);
        applyShakeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // All three fields are parsed before any put: empty or non-numeric text in one of
                // them saves none, and nothing is left pending in the editor that every listener
                // shares.
                try {
                    int threshold=Integer.parseInt(shakeThresholdEdit.getText().toString());
                    long maxTime=Long.parseLong(shakeMaxTimeEdit.getText().toString());
                    long minTime=Long.parseLong(shakeMinTimeEdit.getText().toString());
                    dataEditor.putInt("shakeXThreshold",threshold);
                    dataEditor.putLong("shakeOneDirMaxTime",maxTime);
                    dataEditor.putLong("shakeOneDirMinTime",minTime);
                } catch(NumberFormatException e) {
                    return;
                }
                // Reached only when all three values parsed, so the commit always contains the
                // full set of shake values.
                shakeSettingsCommitted=dataEditor.commit();
                chkReload();
            }
        });
        dividerTop=(TextView)findViewById(R.id.dv16758);
        dividerBottom=(TextView)findViewById(R.id.dv16760);
        crashButton=(Button)findViewById(R.id.btn16761);
        crashButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // After asking the service to crash, the exception poller is started so the crash
                // record is picked up and shown.
                serviceIntent.setAction("CRASH");
                getApplicationContext().startService(serviceIntent);
                exceptionTimer.start(10,500,true);
            }
        });
        killButton=(Button)findViewById(R.id.btn16765);
        killButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Only sets the action and starts the service; the service decides what
                // "KILL_SELF" does.
                serviceIntent.setAction("KILL_SELF");
                getApplicationContext().startService(serviceIntent);
            }
        });
        doCrashButton=(Button)findViewById(R.id.btn16772);
        doCrashButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                doCrash();
                exceptionTimer.start(10,500,true);
            }
        });
        settingsCheckButton=(Button)findViewById(R.id.btn16790);
        settingsCheckButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Sends "CHECK_SETTINGS_MASTER" to the service through the shared serviceIntent.
                serviceIntent.setAction("CHECK_SETTINGS_MASTER");
                getApplicationContext().startService(serviceIntent);
            }
        });
        permButton=(Button)findViewById(R.id.btn16807);
        permButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Starts the root command sequence, whose callbacks lead into the runtime
                // permission request and the chain that follows.
                resPerm();
            }
        });
        permToastTimer=new MTimer(permToastListener);
        permRequestTimer=new MTimer(permRequestListener);
        resetButton=(Button)findViewById(R.id.btn16826);
        servEditor=getApplicationContext().getSharedPreferences("serv",android.content.Context.MODE_MULTI_PROCESS).edit();
        resetButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                servPrefs=getApplicationContext().getSharedPreferences("serv",android.content.Context.MODE_MULTI_PROCESS);
                // Clears every key in "data" and "serv"; onResumeOpt then reloads the views, and
                // the default-true flags whose boxes change are written back through their
                // listeners. "autostart" is cleared too, so chkReload does not schedule a reload
                // afterwards.
                dataEditor.clear();
                prefsClearCommitted=dataEditor.commit();
                servEditor.clear();
                servClearCommitted=servEditor.commit();
                onResumeOpt();
            }
        });
        idsButton=(Button)findViewById(R.id.btn16838);
        idsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                try{
                    idDialog=new AlertDialog.Builder(hidden_settings.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
                }catch(Exception ex){
                    idDialog=new AlertDialog.Builder(hidden_settings.this).create();
                }
                // The serial text is built fresh each time the button is pressed.
                idDialog.setMessage(getIDs());
                idDialog.setCancelable(true);
                idDialog.show();
            }
        });
        bottomScroll=(ScrollView)findViewById(R.id.scrv16844);
        // Explicit intent to CommandReceiver; the send button replaces its action with the typed
        // text, which may be empty.
        commandIntent=new Intent("",null,getApplicationContext(),CommandReceiver.class);
        sendButton=(Button)findViewById(R.id.btn16859);
        actionEdit=(EditText)findViewById(R.id.ed16862);
        sendButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The typed text is used unchanged as the broadcast action, and the exception
                // poller then starts so a crash caused by the command gets shown.
                commandIntent.setAction(actionEdit.getText().toString());
                getApplicationContext().sendBroadcast(commandIntent,null);
                exceptionTimer.start(10,500,true);
            }
        });
        actionBar=getActionBar();
        actionBar.setTitle("hidden settings");
        // The home arrow is handled in onOptionsItemSelected, which finishes the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Must come after both scroll views are looked up and before onResume, which calls
        // onResumeOpt and so needs focusScroll.
        createOps(topScroll.getId(),bottomScroll.getId());
        // Shows a crash record left from an earlier run as soon as the screen opens, before the
        // first refresh.
        chkException();
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean done;
        switch(item.getItemId()) {
        case android.R.id.home: 
            finish();
            done=true;
            break;
        default: done=super.onOptionsItemSelected(item);
        }
        return done;
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        onResumeOpt();
    }
    
    @Override 
    protected void onPause(){
        super.onPause();
        refreshTimer.stop();
        exceptionTimer.stop();
    }
}
