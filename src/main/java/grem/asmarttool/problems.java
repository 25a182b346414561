/*
 * Runs a diagnostics screen that shows crash and recovery counters from the "serv" preferences,
 * permission and system-app status, a root check, and live proximity and accelerometer readings.
 * It also backs up and restores the "data" preferences to a file under external storage. onResume
 * calls doRefresh, which reloads the preferences, rebuilds the permission views, starts the su
 * check once per showing, and registers the sensor listeners whenever sensorsState is not 0;
 * onPause unregisters them and sets sensorsState to 1 so the next refresh registers them again. A
 * positive su result starts a helper whose callbacks reach rootHelperHeandler as messages 1 and 0.
 * Backup writes the whole preferences map with ObjectOutputStream, and restore reads it back
 * through a class-name allow list.
 */
package grem.asmarttool;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class problems extends Activity {	
	private static final String BAC_FOLDER_NAME = "ASmartTool";
	private static final String BAC_NAME = "data";
	private static final String BAC_EXT = ".bac";
	/**
	 * Class names that loadSharedPreferencesFromFile lets the object stream resolve. They cover
	 * the map, a string set and the boxed preference value types. java.lang.Number is listed
	 * because a serialized Integer, Long or Float also carries its superclass descriptor, which
	 * passes through resolveClass too. Any other name in the stream makes the restore fail.
	 */
	private static final Set<String> BAC_CLASSES = new HashSet<String>(Arrays.asList(
		"java.util.HashMap",
		"java.util.HashSet",
		"java.lang.String",
		"java.lang.Number",
		"java.lang.Boolean",
		"java.lang.Integer",
		"java.lang.Long",
		"java.lang.Float"
	));

	public ScrollView scrollView;
	public TextView headerText;

	public TextView ringStopText, callStopText;
	public Button resetCountersButton, backupButton, restoreButton;
	public TextView idleStopText, sysAppText0, sysAppText1, sysAppText2, sysAppText3, sysAppText4, sysAppText5;

	/**
	 * Hold the boolean results of the matching commit calls in the reset-counters handler.
	 */
	public boolean idleStopCommitted, ringStopCommitted, callStopCommitted; 

	public SharedPreferences.Editor servEditor;
	public SharedPreferences servPrefs;

	public SharedPreferences.Editor dataEditor;
	public SharedPreferences dataPrefs;

	public Button phoneStateButton, writeSettingsButton, drawOverlaysButton;

	public TextView permissionsDivider;

	public Button notificationAccessButton, notificationPolicyButton, logButton, accessibilityButton;

	public Intent testFocusIntent;

	/**
	 * The timer is started only from chkPermissions, and only when neither overlay check there
	 * returns 0.
	 */
	public MTimer testFocusTimer;
	/**
	 * Each tick sends testFocusIntent, the "test_focus" action, to MainService through the
	 * application context.
	 */
	public MTimer.IMTimer testFocusTimerListener = new MTimer.IMTimer() {
		public void onTimer() {
			getApplicationContext().startService(testFocusIntent);
		}

		@Override
		public void onStop() {
		}
	};

	public TextView writeSettingsText, drawOverlaysText, phoneStateText, modifyPhoneStateText, notificationAccessText, accelXText, accelYText, accelZText, rootHelperFailText;

	public ProgressBar suCheckProgress, rootHelperProgress;

	public TextView rootHelperOkText;
	public Thread chkSuThread;

	public TextView idleCachText, ringCachText, callCachText, accelStopText, backupDirText, proxiInfoText, accelIntervalText, infoText, hintText, accessibilityFailText, accessibilityOffText, rootOkText, noRootText;

	public boolean idleCachCommitted, ringCachCommitted, callCachCommitted, accelStopCommitted, autostartCommitted;

	public int accelStopCount;

	public SensorManager common_sensor_manager;

	public float proxiValue, proxiMaxRange;

	/**
	 * Is -1 before the first refresh, 0 once doRefresh has set up the sensors, and 1 after onPause
	 * stopped them. doRefresh sets up only when the value is not 0, and onPause stops only when it
	 * is not 1, so each runs once per resume/pause cycle.
	 */
	public int sensorsState = -1;

	public String proxiMask = "", proxiSym = "%"; 
	public String proxiRes;

	public boolean proxiListenerStarted;
	public SensorEventListener proxiListener;

	/**
	 * Is 0 before any reading, 1 after a reading at or beyond proxiMaxRange, 2 after a nearer one,
	 * and 3 once proxiTimer fires. doRefresh seeds it from the global "proxiState", and every
	 * change is published back there.
	 */
	public int proxiState;

	public MTimer proxiTimer;
	/**
	 * Setting 3 here means the next reading of either kind counts as a change, so it vibrates.
	 */
	public MTimer.IMTimer proxiTimerListener = new MTimer.IMTimer() {
		public void onTimer() {
			proxiState = 3;
			GlobalVarManager.addVar("proxiState", (new Memory()).setValue(proxiState));
		}

		@Override
		public void onStop() {
		}
	};

	public String accelIntervalMask = "", accelIntervalSym = "%";
	public String accelIntervalRes;

	public String accelNoDataMask = "", accelNoDataSym = "%";
	public String accelNoDataRes;

	/**
	 * Times from SystemClock.elapsedRealtime in milliseconds. accelTimeDif is recomputed by
	 * calcAccelTimeDif as accelNow minus accelLast.
	 */
	public long accelNow, accelLast, accelTimeDif;

	public MTimer zCheckTimer;
	/**
	 * Switches the Z check on. From the next reading, the accelerometer listener compares each Z
	 * value with the one stored before this point.
	 */
	public MTimer.IMTimer zCheckTimerListener = new MTimer.IMTimer() {
		public void onTimer() {
			zCheckReady = 1;
		}

		@Override
		public void onStop() {
		}
	};

	/**
	 * acivityShowing is 1 after doRefresh has run and is set back to 0 by resetShowig; while it is
	 * 1, later refreshes skip the su check. vibAsincDur passes the duration to vibRun.
	 */
	private int acivityShowing, vibAsincDur;

	public int zCheckReady;

	/**
	 * lastZ is updated from currentZ only while zCheckReady is 0.
	 */
	public float lastZ, currentZ;

	public boolean accelListenerStarted;
	public SensorEventListener accelListener;

	/**
	 * Masks passed to Methods.formatStr with "%" as the marker. The value strings follow the mask
	 * in the listed order.
	 */
	public String zNotChangedMask = "Z: %1 %2", zNotChangedSym = "%";
	public String zNotChangedRes;

	public String zMask = "Z: %1", zSym = "%";
	public String zRes;

	public MTimer accelNoDataTimer;
	/**
	 * Its listener reports the time since the last accelerometer reading through the no-data mask.
	 */
	public MTimer.IMTimer accelNoDataTimerListener = new MTimer.IMTimer() {
		public void onTimer() {
			calcAccelTimeDif(1);
		}

		@Override
		public void onStop() {
		}
	};

	public Intent reloadIntent;

	public Intent resultIntent;

	/**
	 * Each result mask takes the localized heading first and the detail (a file path, or a path
	 * and error) second.
	 */
	public String backupSuccessMask = "%1\n%2", backupSuccessSym = "%";
	public String backupSuccessRes;

	public String backupUnsuccessMask = "%1\n%2", backupUnsuccessSym = "%";
	public String backupUnsuccessRes;

	public AlertDialog backupDialog, extStorageDialog, accessibilityHintDialog;

	public TextView backupHintText, backupTitleText;
	public MTimer menuTapTimer;
	public int menuTapCount;
	/**
	 * Zeroes the tap count, so menu taps only add up while this timer has not fired.
	 */
	public MTimer.IMTimer menuTapTimerListener = new MTimer.IMTimer() {
		public void onTimer() {
			menuTapCount = 0;
		}

		@Override
		public void onStop() {
		}
	};
	public Vibrator menuVibrator, vibrator;
	public ActionBar actionBar;
	public SharedPreferences exceptionPrefs;
	public SharedPreferences.Editor exceptionEditor;
	public Intent exceptionDialogIntent;
	/**
	 * Looked up once by reflection on first use in setDnDMode and getDnDMode. They stay null if
	 * the lookup fails.
	 */
	private Method setDnDMethod;
	private Method getDnDMethod;
	public String chkSuRes;
	/**
	 * Set by handler message 1 and read by message 0. chkRootHelper clears it before each helper
	 * run.
	 */
	private boolean rootHelperChkSuccess; 

	public String restoreUnsuccessMask = "%1\n%2", restoreUnsuccessSym = "%";
	public String restoreUnsuccessRes;

	public BroadcastReceiver focusResultReceiver, accessibilityResultReceiver;
	public TextView accessibilityHintText, restoreHintText;
	public Intent chkAccessibilityIntent;
	/**
	 * Holds a short summary of the last backup or restore exception. backupPrefs and restorePrefs
	 * clear it before each attempt.
	 */
	private String errStr;

	/**
	 * Receives the index from chkSysApp and shows at most one of the six notes; any other index
	 * shows nothing.
	 */
	void showSysAppText(int index) {

		switch (index) {
		case 0:
			sysAppText0.setVisibility(View.VISIBLE);
			break;

		case 1:
			// This flag makes chkPermissions also check MODIFY_PHONE_STATE during this refresh.
			modifyPhoneStateCheck = 1;
			sysAppText1.setVisibility(View.VISIBLE);
			break;

		case 2:
			sysAppText2.setVisibility(View.VISIBLE);
			break;

		case 3:
			sysAppText3.setVisibility(View.VISIBLE);
			break;

		case 4:
			sysAppText4.setVisibility(View.VISIBLE);
			break;

		case 5:
			sysAppText5.setVisibility(View.VISIBLE);
			break;

		}		
	}

	public int modifyPhoneStateCheck;

	private int chkSysApp() {
		return Funcs.chkSysApp(this);
	}

	private void requestRuntimePermissions(String perm, int requestCode) {
		Funcs.requestRuntimePermissions(this, new String[]{perm}, requestCode);
	}

	/**
	 * If the settings request throws, the code falls back to a runtime request with code 1.
	 * onRequestPermissionsResult handles that code only by re-running chkPermissions.
	 */
	private void requestWriteSettings() {
		try {
			Funcs.requestWriteSettings(this, "grem.asmarttool", -1);
		} catch (Exception e) {
			Funcs.requestRuntimePermissions(this, new String[]{"android.permission.WRITE_SETTINGS"}, 1);
		}
	}

	/**
	 * Same fallback as requestWriteSettings, with SYSTEM_ALERT_WINDOW and request code 1.
	 */
	private void requestDrawOverleys() {
		try {
			Funcs.requestDrawOverleys(this, "grem.asmarttool", -1);
		} catch (Exception e) {     	
			Funcs.requestRuntimePermissions(this, new String[]{"android.permission.SYSTEM_ALERT_WINDOW"}, 1);
		}
	}	

	@SuppressLint("InlinedApi")
	private void requestNotificationAccess() {
		Funcs.requestNotificationAccess(this, -1);
	}

	@SuppressLint("InlinedApi")
	private void requestNotificationPolicyAccess() {
		Funcs.requestNotificationPolicyAccess(this, -1);
	}	

	private int chkCanDrawOverlays() {
		return Funcs.chkCanDrawOverlays(this);    	
	}

	private int chkCanWriteSettings() {
		return Funcs.chkCanWriteSettings(this);
	}

	private int chkCanRequestWriteSettings() {
		return Funcs.chkCanRequestWriteSettings(this, "grem.asmarttool");
	}

	private int chkCanRequestDrawOverleys() {
		return Funcs.chkCanRequestDrawOverleys(this, null);
	}

	/**
	 * chkPermissions treats a result of 0 from either overload as "missing". The two-argument form
	 * passes an app-op name along with the manifest permission.
	 */
	private int chkPerm(String opPerm, String perm) {
		return Funcs.chkOpPermission(this, opPerm, perm);
	}

	private int chkPerm(String name) {
		return Funcs.chkPerm(this, name);
	}

	@SuppressLint("NewApi")
	private int chkCanRequestNotificationAccess() {
		return Funcs.chkCanRequestNotificationAccess(this);
	}

	@SuppressLint("NewApi")
	private int chkNotificationAccess() {
		return Funcs.chkNotificationAccess(this);
	}

	@SuppressLint("NewApi")
	private int chkCanRequestNotificationPolicyAccess() {
		return Funcs.chkCanRequestNotificationPolicyAccess(this);
	}

	@SuppressLint("NewApi")
	private int chkCanNotificationPolicyAccess() {
		return Funcs.chkCanNotificationPolicyAccess(this);    		 
	}

	private boolean setDnDMethodChkd;
	/**
	 * Looks up NotificationManager.setInterruptionFilter once. The checked flag is set before the
	 * lookup, so a failed lookup is not retried. Returns 1 only when the invoke completes without
	 * an exception, and 0 when the method is absent or the call throws.
	 */
	private int setDnDMode(int mode) {
		int res = 0;
		if(!setDnDMethodChkd) {
			setDnDMethodChkd = true;
			try {
				Class<?> nm = Class.forName("android.app.NotificationManager");
				setDnDMethod = nm.getMethod("setInterruptionFilter", int.class);
			} catch(Exception e) {
			}
		}
		if(setDnDMethod != null) {
			try {
				setDnDMethod.invoke(getSystemService(Service.NOTIFICATION_SERVICE), mode);
				res = 1;
			} catch(Exception e) {
			}
		}
		return res;
	}

	private boolean getDnDMethodChkd;
	/**
	 * Returns the current interruption filter unboxed from the reflective call, or -1 when the
	 * method cannot be found or the invoke throws.
	 */
	private int getDnDMode() {
		int mode = -1;
		if(!getDnDMethodChkd) {
			getDnDMethodChkd = true;
			try {
				Class<?> nm = Class.forName("android.app.NotificationManager");
				getDnDMethod = nm.getMethod("getCurrentInterruptionFilter");
			} catch(Exception e) {
			}
		}
		if(getDnDMethod != null) {
			try {
				mode = (Integer) getDnDMethod.invoke(getSystemService(Service.NOTIFICATION_SERVICE));
			} catch(Exception e) {
			}
		}
		return mode;
	}

	/**
	 * Resets all request-button labels, then handles each permission the same way. A check
	 * returning 0 shows its text and the shared divider, and the request button appears only when
	 * the matching can-request check returns 1. The divider therefore shows as soon as any one
	 * permission is missing. The phone-state button is hidden at the start and is never shown
	 * again here.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	private void chkPermissions() {
		phoneStateButton.setVisibility(View.GONE);
		permissionsDivider.setVisibility(View.GONE);
		writeSettingsButton.setText(getResources().getString(R.string.btRequestPermission));
		drawOverlaysButton.setText(getResources().getString(R.string.btRequestPermission));
		phoneStateButton.setText(getResources().getString(R.string.btRequestPermission));
		notificationAccessButton.setText(getResources().getString(R.string.btRequestPermission));
		notificationPolicyButton.setText(getResources().getString(R.string.btRequestPermission));
		if(chkCanWriteSettings() == 0) {
			permissionsDivider.setVisibility(View.VISIBLE);
			writeSettingsText.setVisibility(View.VISIBLE);
			if(chkCanRequestWriteSettings() == 1) {
				writeSettingsButton.setVisibility(View.VISIBLE);
			} else {
				writeSettingsButton.setVisibility(View.GONE);
			}
		} else {
			// The first check did not report write settings missing, but the app-op check can
			// still return 0. In that case the text shows, and the button visibility is left
			// unchanged.
			if(chkPerm("OP_WRITE_SETTINGS", Manifest.permission.WRITE_SETTINGS) == 0) {
				permissionsDivider.setVisibility(View.VISIBLE);
				writeSettingsText.setVisibility(View.VISIBLE);
			} else {
				writeSettingsButton.setVisibility(View.GONE);
				writeSettingsText.setVisibility(View.GONE);
			}
		}
		if(chkCanDrawOverlays() == 0) {
			permissionsDivider.setVisibility(View.VISIBLE);
			drawOverlaysText.setVisibility(View.VISIBLE);
			if(chkCanRequestDrawOverleys() == 1) {
				drawOverlaysButton.setVisibility(View.VISIBLE);
			} else {
				drawOverlaysButton.setVisibility(View.GONE);
			}
		} else {
			if(chkPerm("OP_SYSTEM_ALERT_WINDOW", Manifest.permission.SYSTEM_ALERT_WINDOW) == 0) {
				permissionsDivider.setVisibility(View.VISIBLE);
				drawOverlaysText.setVisibility(View.VISIBLE);
			} else {
				drawOverlaysButton.setVisibility(View.GONE);
				drawOverlaysText.setVisibility(View.GONE);
				// Reached only when neither overlay check reports a problem. It starts the
				// repeating focus test toward MainService.
				testFocusTimer.start(1, 300, true);
			}
		}
		// Only the text reacts here; the phone-state button keeps the GONE set at the top of this
		// method.
		if(chkPerm("OP_READ_PHONE_STATE", Manifest.permission.READ_PHONE_STATE) == 0) {
			permissionsDivider.setVisibility(View.VISIBLE);
			phoneStateText.setVisibility(View.VISIBLE);  
		} else {
			phoneStateText.setVisibility(View.GONE);  
		}
		// MODIFY_PHONE_STATE is checked only when showSysAppText(1) set this flag during the same
		// refresh.
		if(modifyPhoneStateCheck == 1) {
			if(chkPerm(Manifest.permission.MODIFY_PHONE_STATE) == 0) {
				permissionsDivider.setVisibility(View.VISIBLE);
				modifyPhoneStateText.setVisibility(View.VISIBLE);
			} else {
				modifyPhoneStateText.setVisibility(View.GONE);  
			}	  
		}
		// Notification access uses the same two-step pattern: a 0 shows the text, and the
		// can-request check decides the button. Otherwise both are hidden.
		if(chkNotificationAccess() == 0) {
			permissionsDivider.setVisibility(View.VISIBLE);
			notificationAccessText.setVisibility(View.VISIBLE);
			if(chkCanRequestNotificationAccess() == 1) {
				notificationAccessButton.setVisibility(View.VISIBLE);
			} else {
				notificationAccessButton.setVisibility(View.GONE);
			}
		} else {
			notificationAccessButton.setVisibility(View.GONE);
			notificationAccessText.setVisibility(View.GONE);
		}
	}

	private int getOpened() {
		return acivityShowing;
	}

	/**
	 * Reads the app's own APK path from PackageManager. When the path is found, it passes "su" and
	 * two lines to rootHelperShell.run: one puts that APK on CLASSPATH, and one starts
	 * grem.roothelper.RootHelper through app_process with "--chk". If the lookup throws, source
	 * stays null and run is not called.
	 */
	public class StartHelperThread extends Thread {
		Context ctx;
		public StartHelperThread(Context ctx) {
			this.ctx = ctx;
		}
		@Override
		public void run() {
			PackageManager manager = ctx.getPackageManager();
			String source = null;
			try {
				PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
				source = info.applicationInfo.sourceDir;
			} catch (Exception e) {
			}
			if(source != null) {
				rootHelperShell.run(
					"su", 
					new String[]{"export CLASSPATH=" + source, "exec app_process system/bin grem.roothelper.RootHelper --chk"}, 
					30000L
				);
			}
		}
	}

	/**
	 * The subclass keeps the last string passed to onOutput in res. It forwards res to
	 * onChkSuResult from both onClose and onShellOpenError, so res is empty when no output came.
	 * chkSu runs on chkSuThread, which is why onChkSuResult moves the parsing onto the UI thread.
	 */
	private void chkSu() {
		Sh suShell = new Sh(this) {
			public String res = "";

			@Override
			public void sendLog(String command) {
			}

			@Override
			public void onShellOpenError() {
				((problems) mCont).onChkSuResult(res);
			}

			@Override
			public void onClose(int exitReason, int exitValue) {
				((problems) mCont).onChkSuResult(res);
			}

			@Override
			public void onOutput(String outStr) {
				res = outStr;
			}

		};
		suShell.run(
		"su",
		"exec id",
		30000L);

	}

	private void setOpened(int state) {
		acivityShowing = state;
	}

	/**
	 * Reads vibAsincDur when the thread actually runs, not when vibAsinc was called.
	 */
	private Runnable vibRun = new Runnable() {
		public void run() {
			doVibrate(vibAsincDur);
		}
	};

	public int reservedValue, reservedValue2;
	public int savedAutostart;

	private int chkAccessibility() {
		return Funcs.chkAccessibilityServiceEnabled(this, AccessibilitySvc.class);
	}

	/**
	 * Vibrates on a new thread, so the sensor callback that asks for it returns at once.
	 */
	private void vibAsinc(int dur) {
		vibAsincDur = dur;		
		new Thread(vibRun).start();
	}

	/**
	 * Builds the listener only once and registers it for the default proximity sensor only when it
	 * is not already registered. proxiListenerStarted becomes true only if registerListener does
	 * not throw, and readings are ignored while the flag is false.
	 */
	private void createproximitylistener() {
		if(proxiListener == null) {
			proxiListener = new SensorEventListener() {
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
				public void onSensorChanged(SensorEvent event) {
					if(proxiListenerStarted) {
						proxiValue = event.values[0];
						// proxiMaxRange is capped at 2 in doRefresh. For a sensor with a maximum
						// of 5, a reading of 5 counts as open (state 1), and 0 counts as closed
						// (state 2).
						if(proxiValue >= proxiMaxRange) {
							proxiRes = Methods.formatStr(proxiMask, proxiSym, String.valueOf(proxiValue), getResources().getString(R.string.strProbOpen));
							proxiInfoText.setText(proxiRes);
							// The first reading after state 0 only publishes the state and starts
							// proxiTimer. A reading whose state differs from the current one,
							// including after the timer set 3, stops the timer and vibrates for
							// 100 ms. Example: 0 then open gives 1 and starts the timer; the timer
							// fires and sets 3; a close reading then gives 2 and vibrates. A
							// repeat of the same state only updates the text.
							if(proxiState == 0) {
								proxiState = 1;
								GlobalVarManager.addVar("proxiState", (new Memory()).setValue(proxiState));
								proxiTimer.start(1, 1000, true);
							} else if(proxiState != 1) {
								proxiState = 1;
								GlobalVarManager.addVar("proxiState", (new Memory()).setValue(proxiState));
								proxiTimer.stop();
								vibAsinc(100);
							}
						} else {
							proxiRes = Methods.formatStr(proxiMask, proxiSym, String.valueOf(proxiValue), getResources().getString(R.string.strProbClose));
							proxiInfoText.setText(proxiRes);
							if(proxiState == 0) {
								proxiState = 2;
								GlobalVarManager.addVar("proxiState", (new Memory()).setValue(proxiState));
								proxiTimer.start(1, 1000, true);
							} else if(proxiState != 2) {
								proxiState = 2;
								GlobalVarManager.addVar("proxiState", (new Memory()).setValue(proxiState));
								proxiTimer.stop();
								vibAsinc(100);
							}
						}
					}
				}
			};
		}
		if(!proxiListenerStarted) {
			try {
				common_sensor_manager.registerListener(proxiListener, common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
				proxiListenerStarted = true;
			} catch (Exception e) {}
		}
	}

	private void cancelproximitylistener() {
		if(proxiListener != null) {
			if(proxiListenerStarted) {
				common_sensor_manager.unregisterListener(proxiListener);
				proxiListenerStarted = false;
			}
		}
	}

	/**
	 * Updates accelNow as a side effect. kind 0 formats the gap with the interval mask, and any
	 * other kind uses the no-data mask; both write to accelIntervalText. Example: accelLast 10000
	 * and now 10200 shows 200.
	 */
	private void calcAccelTimeDif(int kind) {
		accelNow = SystemClock.elapsedRealtime() ;
		accelTimeDif = accelNow - accelLast;
		if (kind == 0) {
			accelIntervalRes = Methods.formatStr(accelIntervalMask, accelIntervalSym, String.valueOf(accelTimeDif));
			accelIntervalText.setText(accelIntervalRes);
		} else {
			accelNoDataRes = Methods.formatStr(accelNoDataMask, accelNoDataSym, String.valueOf(accelTimeDif));
			accelIntervalText.setText(accelNoDataRes);
		}
	}

	/**
	 * Builds the accelerometer listener once and registers it only if it is not already
	 * registered. rate is clamped to 0..3, the range of the SensorManager delay constants from
	 * SENSOR_DELAY_FASTEST (0) to SENSOR_DELAY_NORMAL (3). For example, 7 becomes 3 and -2 becomes
	 * 0.
	 */
	private void createaccellistener(int rate) {
		if (accelListener == null) {
			accelListener = new SensorEventListener() {


				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
				public void onSensorChanged(SensorEvent event) {
					if(accelListenerStarted) {

						accelXText.setText("X: "+String.valueOf(event.values[0]));
						accelYText.setText("Y: "+String.valueOf(event.values[1]));
						// calcAccelTimeDif(0) refreshes accelNow. Copying it into accelLast makes
						// the next interval, and any no-data report, count from this reading.
						calcAccelTimeDif(0);
						accelLast = accelNow;
						currentZ = event.values[2];
						// While zCheckReady is 0, each reading is stored as lastZ. After
						// zCheckTimer sets it to 1, readings exactly equal to lastZ are marked as
						// not changed. The first different reading sets it back to 0, and storing
						// resumes from the next reading. Example: lastZ 9.81 when the timer fires;
						// 9.81 shows "not changed"; 9.79 shows the plain Z value.
						if(zCheckReady == 1) {
							if(currentZ == lastZ) {
								zNotChangedRes = Methods.formatStr(zNotChangedMask, zNotChangedSym, String.valueOf(currentZ), getResources().getString(R.string.strZNotChanged));
								accelZText.setText(zNotChangedRes);
							} else {
								zCheckReady = 0;
								zRes = Methods.formatStr(zMask, zSym, String.valueOf(currentZ));
								accelZText.setText(zRes);
							}
						} else {
							lastZ = currentZ;
							zCheckReady = 0;
							zRes = Methods.formatStr(zMask, zSym, String.valueOf(currentZ));
							accelZText.setText(zRes);
						}
						// Started again on every reading. Its listener shows the time since
						// accelLast when it fires.
						accelNoDataTimer.start(0, 1000, true);

					}
				}
			};
		}
		if(!accelListenerStarted) {
			if(rate < 0) {
				rate = 0;
			}
			try {
				if(rate > 3) {
					rate = 3; 
				}
				common_sensor_manager.registerListener(accelListener, common_sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), rate);
				accelListenerStarted = true;
			} catch (Exception e) {}
		}
	}

	private void cancelaccellistener() {
		if(accelListener != null) {
			if(accelListenerStarted) {
				common_sensor_manager.unregisterListener(accelListener);
				accelListenerStarted = false;
			}
		}
	}

	/**
	 * Reopens both preference files in multi-process mode so values written by other processes are
	 * read. The su check starts on a background thread only when getOpened is 0, and the screen is
	 * then marked as opened. Counters and the backup path are filled on every call, while sensor
	 * setup depends on sensorsState.
	 */
	private void doRefresh() {
		dataPrefs = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
		servPrefs = getApplicationContext().getSharedPreferences("serv", Context.MODE_MULTI_PROCESS);
		// All system-app texts are hidden and modifyPhoneStateCheck is cleared first, because
		// showSysAppText only ever shows one text. It also sets the flag that chkPermissions
		// reads, so it must run before chkPermissions. An index outside 0..5 shows none.
		sysAppText0.setVisibility(View.GONE);
		sysAppText1.setVisibility(View.GONE);
		sysAppText2.setVisibility(View.GONE);
		sysAppText5.setVisibility(View.GONE);
		sysAppText3.setVisibility(View.GONE);
		sysAppText4.setVisibility(View.GONE);
		modifyPhoneStateCheck = 0;
		showSysAppText(chkSysApp());
		chkPermissions();
		// The su result views are reset here; onChkSuResult and showRootOrNot update them later
		// from the other thread's result.
		if(getOpened() == 0) {
			suCheckProgress.setVisibility(View.VISIBLE); 
			rootHelperProgress.setVisibility(View.GONE);
			rootHelperOkText.setVisibility(View.GONE);
			rootHelperFailText.setVisibility(View.GONE);
			chkSuThread = new Thread(new Runnable() {
				public void run() {
					chkSu();
				}
			});
			chkSuThread.start();
		}
		setOpened(1);
		idleStopText.setText(getResources().getString(R.string.strIdleStop).concat(String.valueOf(servPrefs.getInt("crashInIdleCount", 0))));
		ringStopText.setText(getResources().getString(R.string.strRingStop).concat(String.valueOf(servPrefs.getInt("crashOnRingCount", 0))));
		callStopText.setText(getResources().getString(R.string.strCallStop).concat(String.valueOf(servPrefs.getInt("crashOnCallCount", 0))));
		idleCachText.setText(getResources().getString(R.string.strIdleCach).concat(String.valueOf(servPrefs.getInt("cachInIdleCount", 0))));
		ringCachText.setText(getResources().getString(R.string.strRingCach).concat(String.valueOf(servPrefs.getInt("cachOnRingCount", 0))));
		callCachText.setText(getResources().getString(R.string.strCallCach).concat(String.valueOf(servPrefs.getInt("cachOnCallCount", 0))));

		// Counts above 20 show as ">20": 21 shows ">20", and 20 shows "20".
		accelStopCount = servPrefs.getInt("accelerometerDataStopedCount", 0);
		if(accelStopCount > 20) {
			accelStopText.setText(getResources().getString(R.string.strAccelStop).concat(">20"));
		} else {
			accelStopText.setText(getResources().getString(R.string.strAccelStop).concat(String.valueOf(accelStopCount)));
		}
		backupDirText.setText(getResources().getString(R.string.strBackupDir).concat(getBackupFullName()));
		if(sensorsState != 0) {
			sensorsState = 0;
			proxiMask = getResources().getString(R.string.strProbProxi).concat(": %1 (%2)");
			proxiInfoText.setText(getResources().getString(R.string.strProbProxi).concat(": -- "));
			accelIntervalMask = getResources().getString(R.string.strProbAccelInterval).concat(": %1 ms");
			accelIntervalText.setText(getResources().getString(R.string.strProbAccelInterval).concat(": -- "));
			accelNoDataMask = getResources().getString(R.string.strProbAccelNoDataInterval).concat(": %1 ms");
			if(common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) {
				proxiMaxRange = common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY).getMaximumRange();
				// Caps the open/closed threshold at 2 whatever larger maximum the sensor reports.
				if(proxiMaxRange > 2) {
					proxiMaxRange = 2;
				}
				// Picks up the globally stored state, so if it is 3 from an earlier showing, the
				// first new reading counts as a change and vibrates.
				proxiState = GlobalVarManager.getVar("proxiState").readInt();
				createproximitylistener();  
			} else {
				proxiInfoText.setText(getResources().getString(R.string.strProbNoProxi));
			}
			if(common_sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
				// Sets accelLast to now so the first interval counts from registration rather than
				// from the 0 set in onCreate. With zCheckReady at 0, readings before zCheckTimer
				// fires only store lastZ.
				accelNow = SystemClock.elapsedRealtime();
				accelLast = accelNow;
				zCheckReady = 0;
				zCheckTimer.start(1, 1000, true);
				createaccellistener(SensorManager.SENSOR_DELAY_NORMAL);
			} else {
				accelIntervalText.setText(getResources().getString(R.string.strProbNoAccel));
			}
		}
	}

	/**
	 * Sends the "reload" action to MainService only when the "data" preference autostart is 1.
	 */
	private void chkReload() {
		dataPrefs = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
		if(dataPrefs.getInt("autostart", 0) == 1) {
			getApplicationContext().startService(reloadIntent);
		}
	}

	private void startLogScr() {
		Intent intnt = new Intent("", null, getApplicationContext(), log_activity.class);
		intnt.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		intnt.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intnt);
	}

	private void doInAnim() {
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * Also clears the opened flag, so the next doRefresh starts the su check again.
	 */
	private void doOutAnim() {
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
		resetShowig();
	}

	private void startDebugScr() {
		Intent intnt = new Intent("", null, getApplicationContext(), hidden_settings.class);
		intnt.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		intnt.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intnt);
	}

	private void openAppDetailsSettings() {
		try {
			Funcs.openAppDetailsSettings(this, null);
		} catch (Exception e) {     	
		}    	
	}

	/**
	 * Unregisters both listeners if they are registered, and stops the no-data timer so it cannot
	 * report a gap while paused.
	 */
	private void stopSensors() {
		cancelproximitylistener();
		cancelaccellistener();
		accelNoDataTimer.stop();
	}

	@SuppressWarnings("deprecation")
	private void doVibrate(int duration) {
		try {
			vibrator.vibrate(duration);
		} catch(Exception e) {}
	}

	/**
	 * The themed builder is tried first, and the plain builder is used if that constructor throws;
	 * the other dialogs here follow the same pattern.
	 */
	private void onNotPermExtStorage() {
		try {
			extStorageDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
		} catch (Exception e) {
			extStorageDialog = new AlertDialog.Builder(this).create();
		}
		extStorageDialog.setMessage(getResources().getString(R.string.dlg_NotExtStoragePermission_message));
		extStorageDialog.setTitle(getResources().getString(R.string.dlg_NotExtStoragePermission_title));
		extStorageDialog.setCancelable(true);
		extStorageDialog.setIcon(R.drawable.rfile15321);
		extStorageDialog.setButton(
			DialogInterface.BUTTON_POSITIVE, 
			getResources().getString(R.string.dlg_NotExtStoragePermission_positive), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}
		);
		extStorageDialog.show();
	}

	private void showBakupDialog(String message) {
		try {
			backupDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
		} catch (Exception e) {
			backupDialog = new AlertDialog.Builder(this).create();
		}
		backupDialog.setMessage(message);
		backupDialog.setCancelable(true);
		backupDialog.setButton(
			DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.alertBackupRestore_positive), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}
		);
		backupDialog.show();
	}

	/**
	 * Creates the parent folders, then writes the whole map from getAll as one object. Returns
	 * true only if nothing threw; otherwise errStr gets the exception summary. The finally block
	 * flushes and closes the stream when it exists and ignores errors while closing.
	 */
	private boolean saveSharedPreferencesToFile(String fileName, String prefName) {
		boolean res = false ; 
		ObjectOutputStream output = null;
		try {
			File dst = new File(fileName);
			dst.getParentFile().mkdirs();
			output = new ObjectOutputStream(new FileOutputStream(dst));
			SharedPreferences pref = getSharedPreferences(
				prefName, 
				MODE_PRIVATE
			);
			output.writeObject(pref.getAll());  
			res = true;  		  	        
		} catch (Exception e) {
			errStr = IntLog.getFirstExceptionShortInfo(e);
		} finally {
			try {
				if (output != null) {
					output.flush();
					output.close();
				}
			} catch (IOException ex) {
			}
		}
		return res; 
	}

	/**
	 * clear() only stages a change in the editor, so nothing is stored unless the whole map was
	 * read and commit ran. A failed read leaves the stored preferences as they were. Only Boolean,
	 * Float, Integer, Long and String values are copied back; other values, such as a string set,
	 * are skipped.
	 */
	@SuppressWarnings({ "unchecked" })
	private boolean loadSharedPreferencesFromFile(String fileName, String prefName) {  
		boolean res = false; 
		ObjectInputStream input = null;
		FileInputStream fileInput = null;
		try {
			Environment.getExternalStorageDirectory().getAbsolutePath();
			File src = new File(fileName);
			input = new ObjectInputStream(fileInput = new FileInputStream(src)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Every class descriptor read from the stream, superclasses included, passes
					// through here. A name outside BAC_CLASSES throws InvalidClassException, which
					// the catch below turns into a false result with errStr set.
					if (!BAC_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in backup file");
					}
					return super.resolveClass(desc);
				}
			};
			
			SharedPreferences.Editor prefEdit = getSharedPreferences(
				prefName, 
				MODE_PRIVATE
			).edit();
			prefEdit.clear();
			// The cast is unchecked. A top-level object that is not a Map, for example a lone
			// String, throws ClassCastException, which is caught the same way.
			Map<String, ?> entries = (Map<String, ?>) input.readObject();
			for(Map.Entry<String, ?> entry : entries.entrySet()){
				Object v = entry.getValue();
				String key = entry.getKey();
	
				if(v instanceof Boolean) {
					prefEdit.putBoolean(key, ((Boolean) v).booleanValue());
				} else if(v instanceof Float) {
					prefEdit.putFloat(key, ((Float) v).floatValue());
				} else if(v instanceof Integer) {
					prefEdit.putInt(key, ((Integer) v).intValue());
				} else if(v instanceof Long) {
					prefEdit.putLong(key, ((Long) v).longValue());
				} else if(v instanceof String) {
					prefEdit.putString(key, ((String) v));
				}
			}
			prefEdit.commit();
			res = true;  
		} catch (Exception e) {
			errStr = IntLog.getFirstExceptionShortInfo(e);
		} finally {
			try {
				if (input != null) {
					input.close();
				} else if (fileInput != null) {
					// The file opened but its stream header could not be read.
					fileInput.close();
				}
			} catch (IOException ex) {
			}
		}
		return res; 
	}

	private String getBackupFolderName() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + BAC_FOLDER_NAME;
	}

	private String getBackupFullName() {
		return getBackupFolderName() + File.separator + BAC_NAME + BAC_EXT;
	}

	/**
	 * The failure detail is the file path, a newline, and then errStr. The success dialog gets
	 * only the path.
	 */
	private void backupPrefs() {
		String fileName;
		errStr = "";
		fileName = getBackupFolderName() + File.separator + BAC_NAME + BAC_EXT;
		if (saveSharedPreferencesToFile(fileName, "data")) {
			onBackupSuccess(fileName);
		} else {
			onBackupUnsuccess(fileName + "\n" + errStr);
		}
	}

	private void restorePrefs() {
		String fileName;
		errStr = "";
		fileName = getBackupFolderName() + File.separator + BAC_NAME + BAC_EXT;
		if (loadSharedPreferencesFromFile(fileName, "data")) {
			onRestoreSuccess();
		} else {
			onRestoreUnsuccess(fileName + "\n" + errStr);
		}
	}

	private int isBackupExist(){
		return new File(getBackupFolderName() + File.separator + BAC_NAME + BAC_EXT).exists() ? 1 : 0;
	}

	private void onBackupSuccess(String detail) {
		backupSuccessRes = Methods.formatStr(backupSuccessMask, backupSuccessSym, getResources().getString(R.string.strBackupFileSuccess), detail);
		showBakupDialog(backupSuccessRes);
	}

	private void onBackupUnsuccess(String detail) {
		backupUnsuccessRes = Methods.formatStr(backupUnsuccessMask, backupUnsuccessSym, getResources().getString(R.string.strBackupUnsuccess), detail);
		showBakupDialog(backupUnsuccessRes);
	}

	private void onRestoreSuccess() {
		showBakupDialog(getResources().getString(R.string.strRestoreSuccess));
	}

	private void onRestoreUnsuccess(String detail) {
		restoreUnsuccessRes = Methods.formatStr(restoreUnsuccessMask, restoreUnsuccessSym, getResources().getString(R.string.strRestoreUnsuccess), detail);
		showBakupDialog(restoreUnsuccessRes);
	}

	/**
	 * The receiver's onReceive does nothing. onStart registers it on the application context, and
	 * onStop unregisters it and clears the field, so the next onStart builds a new one.
	 */
	public void reg_focus_result_rec() {
		if (focusResultReceiver == null) {
			focusResultReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
				}
			};
		}
		IntentFilter filter = new IntentFilter("grem.asmarttool.problem_test_focus_result");
		getApplicationContext().registerReceiver(focusResultReceiver, filter);			
	}

	public void unreg_focus_result_rec() {
		if (focusResultReceiver != null) {
			getApplicationContext().unregisterReceiver(focusResultReceiver);
			focusResultReceiver = null;
		}
	}

	private void setBtnSmallDrawableLeft(int id, int drId) {
		Funcs.setBtnSmallDrawableLeft(this, id, drId);
	}

	private void setBtnRightArrow(int id) {
		Funcs.setBtnSmallDrawableRight(this, id, R.drawable.right_btn_arrow);		
	}

	@Override 
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		createButtonsIcons();
	}

	private void createButtonsIcons() {
		setBtnSmallDrawableLeft(logButton.getId(), R.drawable.rfile17034);
		setBtnRightArrow(logButton.getId());
	}

	/**
	 * The opened flag is cleared before the activity finishes, and doOutAnim clears it again after
	 * setting the exit animation.
	 */
	@Override
	public void onBackPressed() {
		resetShowig();
		super.onBackPressed();
		doOutAnim();
	}

	/**
	 * Code 100 comes from the backup button and code 101 from the restore button. Access is
	 * checked again with chkPerm rather than from grantResults, and a 0 shows the storage dialog.
	 * Any other code, such as 1, only refreshes the permission views.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 100:
			if(chkPerm("OP_WRITE_EXTERNAL_STORAGE", Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0) {
				onNotPermExtStorage();
			} else {
				backupPrefs();
			}
		break;

		case 101: 			
    		if(chkPerm("OP_READ_EXTERNAL_STORAGE", Manifest.permission.READ_EXTERNAL_STORAGE) == 0) {
    			onNotPermExtStorage();
    		} else {
    			// Now that reading is allowed, the button runs its own restore, autostart handling
    			// and reload included.
    			restoreButton.performClick();
    		}
		break;

		}	
		chkPermissions();
	}

	private void resetShowig() {
		setOpened(0);
	}

	/**
	 * Stores the output for the UI-thread runnable. Root counts only when the single character
	 * right after the first "uid=" is 0. For example, "uid=0(root) gid=0" gives 1,
	 * "uid=2000(shell)" gives 0, and output with no "uid=" also gives 0.
	 */
	public void onChkSuResult(String res) {
		chkSuRes = res;
		runOnUiThread(new Runnable() {
			public void run() {
				String tmp = chkSuRes.toLowerCase();
				int pos = -1, res = 0;
				pos = tmp.indexOf("uid=");
				if(pos >= 0) {
					tmp = tmp.substring(pos + 4, pos + 5);
					if("0".equals(tmp)) {
						res = 1;
					}
				}
				showRootOrNot(res);
			}
		});
	}

	/**
	 * The success flag is cleared before the helper thread starts, so an earlier helper answer
	 * cannot count for this run.
	 */
	private void chkRootHelper() {
		rootHelperChkSuccess = false;
		new StartHelperThread(this).start();
	}

	/**
	 * Hides the su progress bar. Only a positive result shows the helper progress bar and starts
	 * the helper check; a negative result leaves the helper views hidden.
	 */
	private void showRootOrNot(int rootState) {
		suCheckProgress.setVisibility(View.GONE);
		if(rootState == 1) {
			rootOkText.setVisibility(View.VISIBLE);
			noRootText.setVisibility(View.GONE);
			rootHelperProgress.setVisibility(View.VISIBLE);
			chkRootHelper();
		} else {
			rootOkText.setVisibility(View.GONE);
			noRootText.setVisibility(View.VISIBLE);
		}
	}

	// 0: helper shell finished, 1: helper answered the check
	public final Handler rootHelperHeandler = new Handler() {
		// Message 1 only records success, and message 0 decides the result. The helper's
		// confirmation must therefore arrive before the close message for the check to pass. The
		// handler processes the two messages in the order they were sent.
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				onRootHelperChk(!rootHelperChkSuccess ? 0 : 1);
				break;

			case 1:
				rootHelperChkSuccess = true;
				break;

			}
		}
	};

	/**
	 * Maps the helper's callbacks onto handler messages: close or an open error sends 0.
	 */
	private Sh rootHelperShell = new Sh(this) {

		@Override
		public void sendLog(String command) {
		}

		@Override
		public void onClose(int exitReason, int exitValue) {
			((problems) this.mCont).rootHelperHeandler.sendEmptyMessage(0);
		}

		@Override
		public void onShellOpenError() {
			((problems) this.mCont).rootHelperHeandler.sendEmptyMessage(0);
		}

		@Override
		public void onOutput(String outStr) {
			// Only this exact output string sends 1; any other output is ignored.
			if("RootHelper chk Ok".equals(outStr)) {
				((problems) this.mCont).rootHelperHeandler.sendEmptyMessage(1);
			}
		}

	};	

	private void onRootHelperChk(int result) {
		rootHelperProgress.setVisibility(View.GONE);
		if(result == 1) {
			rootHelperOkText.setVisibility(View.VISIBLE);
		} else {
			rootHelperFailText.setVisibility(View.VISIBLE);		
		}
	}

	/**
	 * A "result" extra of 1 hides the fail text. Any other value, including a missing extra, which
	 * defaults to 0, shows the fail text and the accessibility button. onResume registers this
	 * only on the enabled-with-autostart path, and onPause unregisters it and clears the field.
	 */
	public void reg_accessibility_result_rec() {
		if (accessibilityResultReceiver == null) {
			accessibilityResultReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(intent.getIntExtra("result", 0) == 1) {
						accessibilityFailText.setVisibility(View.GONE);
					} else {
						accessibilityFailText.setVisibility(View.VISIBLE);
						accessibilityButton.setVisibility(View.VISIBLE);
					}
				}
			};
		}
		IntentFilter filter = new IntentFilter("grem.asmarttool.chk_accessibility_result");
		getApplicationContext().registerReceiver(accessibilityResultReceiver, filter);			
	}

	public void onAccessibilityResult() {
	}

	public void unreg_accessibility_result_rec() {
		if (accessibilityResultReceiver != null) {
			getApplicationContext().unregisterReceiver(accessibilityResultReceiver);
			accessibilityResultReceiver = null;
		}
	}

	private void modActionBar() {
		Funcs.setBarsColors(this, getResources().getColor(R.color.ab_color));
	}

	private void openAccessibilitySetting(int requestCode) {
		Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Binds views, click handlers, timers, intents and preference editors. dataPrefs is first
	 * assigned by doRefresh in onResume, which runs before any click can reach the restore or
	 * accessibility handlers that read it. The exception dialog opens when "uncaught_exeption"
	 * holds "lastExeption".
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.problemslayout);
		servEditor = getApplicationContext().getSharedPreferences("serv", Context.MODE_MULTI_PROCESS).edit();
		scrollView = (ScrollView) findViewById(R.id.scrv15853);
		headerText = (TextView) findViewById(R.id.tv15850);
		ringStopText = (TextView) findViewById(R.id.tv15854);
		callStopText = (TextView) findViewById(R.id.tv15857);
		resetCountersButton = (Button) findViewById(R.id.btn15860);
		idleStopText = (TextView) findViewById(R.id.tv15868);
		dataEditor = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit();
		sysAppText0 = (TextView) findViewById(R.id.tv15882);
		sysAppText1 = (TextView) findViewById(R.id.tv15888);
		sysAppText2 = (TextView) findViewById(R.id.tv15890);
		sysAppText3 = (TextView) findViewById(R.id.tv15892);
		sysAppText4 = (TextView) findViewById(R.id.tv15894);
		sysAppText5 = (TextView) findViewById(R.id.tv15896);
		phoneStateButton = (Button) findViewById(R.id.btn15917);
		phoneStateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestRuntimePermissions(Manifest.permission.READ_PHONE_STATE, 1);
			}
		});
		permissionsDivider = (TextView) findViewById(R.id.dv15933);
		writeSettingsButton = (Button) findViewById(R.id.btn15936);
		writeSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestWriteSettings();
			}
		});
		drawOverlaysButton = (Button) findViewById(R.id.btn15938);
		drawOverlaysButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestDrawOverleys();
			}
		});
		notificationAccessButton = (Button) findViewById(R.id.btn15940);
		notificationAccessButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestNotificationAccess();
			}
		});
		notificationPolicyButton = (Button) findViewById(R.id.btn15942);
		notificationPolicyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestNotificationPolicyAccess();
			}
		});
		testFocusIntent = new Intent ("test_focus", null, getApplicationContext(), MainService.class);
		testFocusTimer = new MTimer(testFocusTimerListener);
		writeSettingsText = (TextView) findViewById(R.id.tv16065);
		drawOverlaysText = (TextView) findViewById(R.id.tv16066);
		phoneStateText = (TextView) findViewById(R.id.tv16067);
		modifyPhoneStateText = (TextView) findViewById(R.id.tv16068);
		notificationAccessText = (TextView) findViewById(R.id.tv16069);
		suCheckProgress = (ProgressBar) findViewById(R.id.prgb16075);
		rootHelperProgress = (ProgressBar) findViewById(R.id.prgb16078);
		rootHelperOkText = (TextView) findViewById(R.id.tv16080);
		rootHelperFailText = (TextView) findViewById(R.id.tv16082);
		idleCachText = (TextView) findViewById(R.id.tv16094);
		ringCachText = (TextView) findViewById(R.id.tv16100);
		callCachText = (TextView) findViewById(R.id.tv16106);
		accelStopText = (TextView) findViewById(R.id.tv16117);
		backupDirText = (TextView) findViewById(R.id.tv16123);
		proxiInfoText = (TextView) findViewById(R.id.tv16133);
		accelIntervalText = (TextView) findViewById(R.id.tv16141);
		common_sensor_manager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		proxiState = 0;
		proxiTimer = new MTimer(proxiTimerListener);
		accelXText = (TextView) findViewById(R.id.tv16197);
		accelYText = (TextView) findViewById(R.id.tv16199);
		accelLast = 0;
		zCheckTimer = new MTimer(zCheckTimerListener);
		accelZText = (TextView) findViewById(R.id.tv16235);
		accelNoDataTimer = new MTimer(accelNoDataTimerListener);
		reloadIntent = new Intent("reload", null, getApplicationContext(), MainService.class);
		// Zeroes each crash and recovery counter and the accelerometer-stop count in "serv",
		// committing after each one and updating its text. It then asks MainService to reload if
		// autostart is 1.
		resetCountersButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				servEditor.putInt("crashInIdleCount", 0);  
				idleStopCommitted = servEditor.commit(); 
				idleStopText.setText(getResources().getString(R.string.strIdleStop).concat("0"));
				servEditor.putInt("crashOnRingCount", 0);
				ringStopCommitted = servEditor.commit();  
				ringStopText.setText(getResources().getString(R.string.strRingStop).concat("0"));
				servEditor.putInt("crashOnCallCount", 0);
				callStopCommitted = servEditor.commit();  
				callStopText.setText(getResources().getString(R.string.strCallStop).concat("0"));
				doRefresh();
				servEditor.putInt("cachInIdleCount", 0);
				idleCachCommitted = servEditor.commit();
				idleCachText.setText(getResources().getString(R.string.strIdleCach).concat("0"));
				servEditor.putInt("cachOnRingCount", 0);
				ringCachCommitted = servEditor.commit();
				ringCachText.setText(getResources().getString(R.string.strRingCach).concat("0"));
				servEditor.putInt("cachOnCallCount", 0);
				callCachCommitted = servEditor.commit();
				callCachText.setText(getResources().getString(R.string.strCallCach).concat("0"));
				servEditor.putInt("accelerometerDataStopedCount", 0);
				accelStopCommitted = servEditor.commit();
				accelStopText.setText(getResources().getString(R.string.strAccelStop).concat("0"));
				chkReload();
			}
		});
		resultIntent = new Intent("");
		infoText = (TextView) findViewById(R.id.tv16265);
		hintText = (TextView) findViewById(R.id.tv16266);
		logButton = (Button) findViewById(R.id.btn16280);
		logButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startLogScr();
				doInAnim();
			}
		});
		menuTapTimer = new MTimer(menuTapTimerListener);
		menuVibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
		backupTitleText = (TextView) findViewById(R.id.tv16909);
		backupHintText = (TextView) findViewById(R.id.tv16910);
		vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
		backupButton = (Button) findViewById(R.id.btn16924);
		backupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	    		// A 0 means write access is missing. It is requested with code 100 when runtime
	    		// requests are possible; otherwise the backup is tried anyway, and any failure
	    		// shows in its dialog.
	    		if(chkPerm("OP_WRITE_EXTERNAL_STORAGE", Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0) {
	    			if(Funcs.chkCanRequestPermissions() == 1) {
	    				requestRuntimePermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
	    			} else {
	    				backupPrefs();
	    			}
	    		} else {
	    			backupPrefs();
	    		} 
			}
		});
		restoreButton = (Button) findViewById(R.id.btn16977);
		restoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	    		if(chkPerm("OP_READ_EXTERNAL_STORAGE", Manifest.permission.READ_EXTERNAL_STORAGE) == 0) {
	    			if(Funcs.chkCanRequestPermissions() == 1) {
	    				requestRuntimePermissions(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
	    			} else {
	        			if (isBackupExist() == 1) {
	        				// Autostart is read before the restore and written back afterwards, so
	        				// the backup's value does not replace the current one even when the
	        				// restore succeeds. chkReload then acts on the kept value.
	        				savedAutostart = dataPrefs.getInt("autostart", 0);
	        				restorePrefs();
	        				dataEditor.putInt("autostart", savedAutostart);  
	        				autostartCommitted = dataEditor.commit();
	        				chkReload();  
	        			} else {
	        				showBakupDialog(getResources().getString(R.string.strBackupFileNotFound));
	        			}
	    			}
	    		} else {
	    			// This branch runs the same sequence as the one above. Once the permission request
	    			// (code 101) is granted, onRequestPermissionsResult clicks the button again and
	    			// lands here.
	    			if (isBackupExist() == 1) {
	    				savedAutostart = dataPrefs.getInt("autostart", 0);
	    				restorePrefs();
	    				dataEditor.putInt("autostart", savedAutostart);  
	    				autostartCommitted = dataEditor.commit();
	    				chkReload();  
	    			} else {
	    				showBakupDialog(getResources().getString(R.string.strBackupFileNotFound));
	    			}
	    		}			
			}
		});
		restoreHintText = (TextView) findViewById(R.id.tv17022);
		actionBar = getActionBar(); 
		actionBar.setTitle(getResources().getString(R.string.strProblemsActivityTitle));
		actionBar.setDisplayHomeAsUpEnabled(true);
		exceptionEditor = getApplicationContext().getSharedPreferences("uncaught_exeption", Context.MODE_MULTI_PROCESS).edit();
		exceptionDialogIntent = new Intent("", null, getApplicationContext(), exception_dialog.class);
		exceptionDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		exceptionDialogIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		exceptionDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		exceptionDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		exceptionDialogIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		rootOkText = (TextView) findViewById(R.id.tv17087);
		noRootText = (TextView) findViewById(R.id.tv17088);
		accessibilityHintText = (TextView) findViewById(R.id.tv17120);
		accessibilityFailText = (TextView) findViewById(R.id.tv17128);
		accessibilityButton = (Button) findViewById(R.id.btn17131);
		accessibilityButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When "dontAccessibilityHookKeys" is 1, the accessibility settings open directly.
				// Otherwise a hint dialog comes first: its positive button opens them, and its
				// negative button only closes it.
				if(dataPrefs.getInt("dontAccessibilityHookKeys", 0) == 1) {
	    			try {
	    				openAccessibilitySetting(8);
	    			} catch(Exception e) {}
	    		} else {
		    		try {
		    			accessibilityHintDialog = new AlertDialog.Builder(problems.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
		    		} catch (Exception e) {
		    			accessibilityHintDialog = new AlertDialog.Builder(problems.this).create();
		    		}
		    		accessibilityHintDialog.setMessage(getResources().getString(R.string.alertAccessibilityOffHint_message));
		    		accessibilityHintDialog.setTitle(getResources().getString(R.string.alertAccessibilityOffHint_title));
		    		accessibilityHintDialog.setCancelable(true);
		    		accessibilityHintDialog.setButton(
		    			DialogInterface.BUTTON_POSITIVE, 
		    			getResources().getString(R.string.alertAccessibilityOffHint_positive), 
		    			new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int whichButton) {
				    			try {
				    				openAccessibilitySetting(8);
				    			} catch(Exception e) {}
		    				}
		    			}
		    		);
		    		accessibilityHintDialog.setButton(
		    			DialogInterface.BUTTON_NEGATIVE, 
		    			getResources().getString(R.string.alertAccessibilityOffHint_negative), 
		    			new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int whichButton) {
					    	}
		    			}
		    		);
		    		accessibilityHintDialog.show();   
	    		}
			}
		});
		chkAccessibilityIntent = new Intent("chk_accessibility", null, getApplicationContext(), MainService.class);
		accessibilityOffText = (TextView) findViewById(R.id.tv17151);
		modActionBar();
		exceptionPrefs = getApplicationContext().getSharedPreferences("uncaught_exeption", Context.MODE_MULTI_PROCESS);
		if(exceptionPrefs.contains("lastExeption")) {
			getApplicationContext().startActivity(exceptionDialogIntent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu16890, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
    	switch (item.getItemId()) {  
	    	case android.R.id.home: {
	    		finish();
	    		doOutAnim();
	    		res = true;
	    	}
	    	break;

	    	case R.id.menu16890item0: {
	    		// four quick taps open the hidden settings screen
	    		menuTapCount++;
	    		if(menuTapCount >= 4) {
	    			menuTapTimer.stop();
	    			menuTapCount = 0;
	    			try {
	    				menuVibrator.vibrate(50);
	    			} catch(Exception e) {}
	    			startDebugScr();
	    		}
	        	// The timer is started after every tap, and its listener zeroes menuTapCount when
	        	// it fires. Four taps must therefore land before that happens to open the hidden
	        	// settings.
	        	menuTapTimer.start(1, 1000, true);
	        	res = true;
	    	}
	    	break;

	    	case R.id.menu16890item1: {
	    		openAppDetailsSettings();
	    		res = true;
	    	}
	    	break;

	    	default: {
	    		res = super.onOptionsItemSelected(item);
	    	}
    	}
    	return res; 
    }
	
	@Override
    protected void onStart() {
    	super.onStart();
    	reg_focus_result_rec();   	
    }
	
	/**
	 * doRefresh runs first so dataPrefs is loaded. All three accessibility views are hidden and
	 * then shown again only on the path that applies. Enabled with autostart 1 waits for
	 * MainService's result broadcast; disabled shows the off text and the button at once. Enabled
	 * without autostart leaves all three hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		doRefresh();
		menuTapCount = 0;
		accessibilityFailText.setVisibility(View.GONE);
		accessibilityOffText.setVisibility(View.GONE); 
		accessibilityButton.setVisibility(View.GONE);
		if(chkAccessibility() == 1) { 
			dataPrefs = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
 			if(dataPrefs.getInt("autostart", 0) == 1) {
 				reg_accessibility_result_rec();
 				getApplicationContext().startService(chkAccessibilityIntent);
 			}
 		} else {
 			accessibilityOffText.setVisibility(View.VISIBLE);
 			accessibilityButton.setVisibility(View.VISIBLE);
 		}  
	}

	/**
	 * Sets RESULT_OK with the empty resultIntent. Sensors are stopped once per pause, and
	 * sensorsState 1 makes the next doRefresh set them up again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		setResult(Activity.RESULT_OK, resultIntent);
		if (sensorsState != 1) {
			sensorsState = 1;
			stopSensors();
		}
		unreg_accessibility_result_rec();
	}
	
	/**
	 * Pairs with onStart, so the focus receiver is registered only while the activity is started.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		unreg_focus_result_rec();
	}
}
