package grem.asmarttool;
import android.app.Service;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.provider.Settings;
import java.util.HashMap;

public class MainService extends Service {
    static HashMap<String, Boolean> mAlarmsEnableMap = new HashMap<>();
    public boolean dntSaveRingCommitted;
    public ContentResolver common_content_resolver;
    public String formattedMessage;
    public int inCallState;
    public int ringRestoreMode;
    public int needProxiWlReset;
    public String timerName;
    public int proxiAltScrOff;
    public int proxiWlResetEnabled;
    public int accelEnabled;
    public int scrOffDelayChannel;
    public int scrOffDelayBrChannel;
    public int nonProgDelay;
    public float proximityValue;
    public SharedPreferences settingsPrefs;
    public MTimer afterCallTimer2;
    public MTimer brTimerB;
    public MTimer nonProgEndTimer2;
    public MTimer micCheckTimer;
    public MTimer scrOffDelayBrTimer;
    public SharedPreferences.Editor prefsEditor;
    public int triggerState = -1;
    public String timerAbortFormat = "timer [%1] was aborted";
    public String timerAbortSymbol = "%";

private void testDeadSystemException() {
    throw new RuntimeException("Test android.os.DeadSystemException");
}

    /** Writes the system auto-rotation setting. */
    private void setAutoRotation(int lastAccelSettingValue) {
          // Writing system settings requires the WRITE_SETTINGS permission.
          Settings.System.putInt(this.common_content_resolver, "accelerometer_rotation", lastAccelSettingValue);
    }

    /** Returns 0 if the alarm is unknown, 1 if enabled, 2 if disabled. */
    private int isAlarmEnabled(String key){
           Boolean v = mAlarmsEnableMap.get(key);
           if (v==null) return  0;
           if (v.booleanValue()==true) return 1;
           return 2;
    }

    private void chkRingRestoreVol() {
        if (this.ringRestoreMode != 0) {
            // A missing "_needChkRingRestore" key reads as 0, so no restore happens.
            if (1 == this.settingsPrefs.getInt("_needChkRingRestore", 0)) {
                restoreRingVol();
            }
            // Mode 2 also clears both stored flags; commit writes synchronously and its result is
            // kept.
            if (2 == this.ringRestoreMode) {
                saveNeedChkRingRestore(0);
                this.prefsEditor.putInt("_dntSaveRing", 0);
                this.dntSaveRingCommitted = this.prefsEditor.commit();
            }
        }
    }

    /** Handles a timer event: 1 means the timer named by timerName fired, 2 means it was aborted. */
    void handleTimerEvent(int arg0) {
        // Event values other than 1 and 2 are ignored.
        switch (arg0) {
        case 1:
              // String.compareTo throws on null, so timerName must be set before event 1 arrives;
              // an unmatched name does nothing.
              if ("nonProgEndDelayTimer".compareTo(this.timerName) == 0) {
                    this.nonProgEndTimer2.stop();
                    // Counts the remaining delay down by 2000 and clamps at zero, so 4500 becomes
                    // 2500 and 1500 becomes 0; it never goes negative.
                    if (this.nonProgDelay > 2000) this.nonProgDelay -= 2000;
                    else this.nonProgDelay = 0;
                    preIdleState1();
                    chkRingForDebug();
                    break;
              }
        
              if ("scrOffDelayTimer".compareTo(this.timerName) == 0) {
                    this.scrOffDelayBrTimer.stop();
                    scrOffDelayHandler(this.scrOffDelayChannel);
                    break;
              }
        
              if ("scrOffDelayBrTimer".compareTo(this.timerName) == 0) {
                    this.brTimerB.stop();
                    scrOffDelayBrHandler(this.scrOffDelayBrChannel);
                    break;
              }
              
              if ("IdleDelayTimer".compareTo(this.timerName) == 0) {
                    this.afterCallTimer2.stop();
                    chkRingForDebug();
                    chkRingRestoreVol();
                    if (this.ringRestoreMode == 2) chkRestoreAllVol();
                    if (this.proxiWlResetEnabled == 1){                               
                          if(this.needProxiWlReset == 1 ){
                                IntLog.add("Try reset proxi wake lock");
                                tryResetProxiWL(this.proxiAltScrOff);
                          }else{
                                IntLog.add("Don't need to reset proxi wake lock");
                          }
                    }
                    // Cleared even when proxi wake lock reset is disabled, so a request never
                    // carries into the next idle period.
                    this.needProxiWlReset = 0;
                    
                    // Only a fire while triggerState is 0 moves it to 1; the initial -1 skips this
                    // block.
                    if (this.triggerState == 0 && this.triggerState != 1) {
                       this.triggerState = 1;                        
                          if (1 == this.inCallState){
                                
                               IntLog.add("In Call Proximity sensor Stopped");
                               cancelProximityListener();                            
                               this.proximityValue = 100.0F;
                          }                      
                    }
                    // The accelerometer keeps running only when the last screen state is nonzero
                    // and accelEnabled is nonzero.
                    if (getLastScrState() == 0) stopAccel();
                    else {
                         if (this.accelEnabled == 0) stopAccel(); 
                    }
                    this.micCheckTimer.stop();
              }
              break;

        // An abort only logs; no timer is stopped here.
        case 2:
              this.formattedMessage = Methods.formatStr(this.timerAbortFormat, this.timerAbortSymbol, this.timerName);
              IntLog.add(this.formattedMessage);
              break;
        }
    }
}
