/*
 * Static helpers for an Android app that check and request special permissions, read display and
 * call-audio state, size button icons and color the system bars. Platform calls that may be
 * missing on a given Android version are made through reflection, and a failure usually becomes a
 * distinct return code (often 2, 5 or -1) instead of an exception. Each chkCanRequest* method asks
 * PackageManager whether a settings screen resolves, and the matching request* method then
 * launches that screen. In those request* methods, reqResult -1 means a plain startActivity; any
 * other value calls startActivityForResult and needs an Activity context. Reflection lookups for
 * AppOpsManager, Activity.requestPermissions and AudioSystem are cached in static fields shared by
 * all callers, and logging goes through sendLog.
 */
package grem.asmarttool;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class Funcs {
														
	/**
	 * Builds the "package:<name>" URI string used by the per-app settings intents; a null pkgName
	 * falls back to this app's own package name.
	 */
	private static String getPkgScheme(Context context, String pkgName){
		return (pkgName==null)?"package:"+context.getApplicationContext().getPackageName():"package:"+pkgName;
	}

	/**
	 * Shared switch: 0 sends sendLog output to IntLog, and any other value prints to standard
	 * output.
	 */
	public static int logMode = 0;
	public static void sendLog(String logStr){
		if(logMode==0){ IntLog.add(logStr); }else{ System.out.println(logStr); }
	}
	// compound drawable positions
	private static final int LEFT = 0;
	private static final int TOP = 1;
	private static final int RIGHT = 2;
	private static final int BOTTOM = 3;
	// check sys app lvl: 0 - not sys app, 1/3 - privileged [not]updated, 2/4 - sys [not]updated, 5 - can't get flags
	public static int chkSysApp(Context context){
		// Codes: 0 when neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP is set; odd codes 1/3 when
		// the privileged flag is found (3 if updated); even codes 2/4 when it is not (4 if
		// updated); 5 on a reflection error.
		int res = 0;
		ApplicationInfo appInfo = context.getApplicationContext().getApplicationInfo();
		boolean updatedApp = ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!=0);
		// An updated system app counts as a system app even when FLAG_SYSTEM itself is clear.
		boolean sysApp = (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM)!=0) | updatedApp);
		if(!sysApp){
			res = 0; // not sys app
		}else{
			boolean noflag = true;
			try{
				// The privileged-flag constants are read by reflection from the runtime class of
				// appInfo, because they are not public constants on ApplicationInfo.
				Class clzzAppInfo = Class.forName(appInfo.getClass().getName());
				try{
					// First try the FLAG_PRIVILEGED constant tested against flags; noflag stays
					// true only if that field does not exist, which triggers the privateFlags
					// lookup below.
					Field priveligedField = clzzAppInfo.getDeclaredField("FLAG_PRIVILEGED");
					priveligedField.setAccessible(true);
					// The field is static, so the object passed to getInt is ignored and the
					// constant value is returned.
					int priveligedFlag = priveligedField.getInt(clzzAppInfo);
					if((appInfo.flags&priveligedFlag)!=0){ // has FLAG_PRIVILEGED
						res = updatedApp?3:1;
					}else{
						res = updatedApp?4:2;
					}
					noflag = false;
				}catch(java.lang.NoSuchFieldException nsfExc){}
				if(noflag){
					try{
						// Second attempt: the privileged bit lives in the separate privateFlags
						// instance field, so both the constant and the field are read
						// reflectively.
						Field priveligedField = clzzAppInfo.getDeclaredField("PRIVATE_FLAG_PRIVILEGED");
						priveligedField.setAccessible(true);
						int priveligedFlag = priveligedField.getInt(clzzAppInfo);
						Field flagsField = clzzAppInfo.getDeclaredField("privateFlags");
						flagsField.setAccessible(true);
						int flags = flagsField.getInt(appInfo);
						if((flags&priveligedFlag)!=0){
							res = updatedApp?3:1;
						}else{
							res = updatedApp?4:2;
						}
					}catch(java.lang.NoSuchFieldException nsfExc){ res = updatedApp?3:1; }
				}
			}catch(Exception exc){ res = 5; }
		}
		return res;
	}
	// check manifest permission state
	public static int chkPerm(Context context, String permission){
		// Returns 1 only for PERMISSION_GRANTED; any other state gives 0.
		return (context.checkCallingOrSelfPermission(permission)==PackageManager.PERMISSION_GRANTED)?1:0;
	}
	/**
	 * Cached by chkInitOpPerm on first use; appOpsManager staying null means the lookup failed,
	 * and the next call tries again.
	 */
	private static Class clzzAppOpsManager;
	private static Method noteOp;
	private static Object appOpsManager;
	private static void chkInitOpPerm(Context context){
		if(appOpsManager == null){
			try{
				clzzAppOpsManager = Class.forName("android.app.AppOpsManager");
				// The single-int noteOp overload is looked up; chkOpPermission passes only the op
				// number.
				noteOp = clzzAppOpsManager.getMethod("noteOp", int.class);
				// "appops" is the system service name passed to getSystemService.
				appOpsManager = context.getApplicationContext().getSystemService("appops");
			}catch(Exception exc){ appOpsManager = null; }
		}
	}
	// check app op permission
	public static int chkOpPermission(Context context, String opPermissionName, String permissionName){
		// Starts at 1, so when AppOpsManager is unavailable or the op lookup fails, a granted
		// manifest permission alone counts as granted.
		int res = 1;
		if(chkPerm(context, permissionName)==0){
			res = 0;
		}else{
			chkInitOpPerm(context);
			if(appOpsManager!=null){
				try{
					// opPermissionName must be the name of a public static int constant of
					// AppOpsManager; a missing name throws, and the outer catch sets res back to
					// 1.
					Field opPermField = clzzAppOpsManager.getField(opPermissionName);
					int opPermNum = opPermField.getInt(clzzAppOpsManager);
					// Set before invoking so a SecurityException from noteOp leaves a value the
					// mapping below turns into 0.
					res = 2;
					try{
						// The mode from noteOp is mapped as follows: 0 and 3 become 1 (granted),
						// and any other positive mode becomes 0. A SecurityException from noteOp
						// (an errored mode), which invoke wraps, leaves res at 2, which also maps
						// to 0.
						res = ((Integer)noteOp.invoke(appOpsManager, opPermNum)).intValue();
					}catch(java.lang.reflect.InvocationTargetException exc){
						// Only a wrapped SecurityException is absorbed here; any other cause is
						// rethrown to the outer catch, which yields 1.
						if(!(exc.getCause() instanceof SecurityException)) throw exc;
					}
					if(res==3){
						res = 1;
					}else{
						res = (res>0)?0:1;
					}
				}catch(java.lang.Exception exc){ res = 1; }
			}
		}
		return res;
	}	
	// Can request runtime permissions
	public static int canRequestPermissions = -1; // 1 OK;
	/**
	 * Cached Activity.requestPermissions(String[], int); it is only valid after
	 * chkCanRequestPermissions has returned 1.
	 */
	public static Method requestPermissions;
	public static int chkCanRequestPermissions(){
		// The method lookup runs once per process; afterwards the cached 1 or 0 is returned
		// directly.
		if(canRequestPermissions == -1){
			try{
				Class clzzActivity = Class.forName("android.app.Activity");
				requestPermissions = clzzActivity.getMethod("requestPermissions", new Class[]{String[].class, int.class});
				canRequestPermissions = 1;
			}catch(Exception exc){ canRequestPermissions = 0; }
		}
		return canRequestPermissions;
	}
	// Request runtime permissions
	public static int requestRuntimePermissions(Context context, String[] permissions, int reqNum){
		int res = 0;
		if(chkCanRequestPermissions()==1){
			try{
				// context must be an Activity, since invoke with any other receiver throws and the
				// catch leaves 0. A result of 1 means only that the request was started, not that
				// permission was granted.
				requestPermissions.invoke(context, permissions, reqNum);
				res = 1;
			}catch(Exception e){}	
		}
		return res;
	}
	// open app settings
	public static void openAppDetailsSettings(Context context, String pkgName){
		// Opens this app's (or pkgName's) system details screen; NO_HISTORY and
		// EXCLUDE_FROM_RECENTS keep that screen out of the back stack and the recents list.
		Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse(getPkgScheme(context,pkgName)));
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}
	// chkNotificationAccess
	public static int chkNotificationAccess(Context context) {
		// Codes: 1 when this package appears in the enabled listeners setting, 0 when it does not
		// or the read fails, 2 when the media session classes are absent.
		int res = 0; // false
		try{
			// Only the presence of these classes is probed; without them the method reports 2 and
			// skips the settings lookup.
			Class.forName("android.media.session.MediaSessionManager");
			Class.forName("android.media.session.MediaController");
		}catch(ClassNotFoundException exc){ res = 2; }
		if(res!=2){
			try{
				String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
				if(enabledListeners != null){
					if(enabledListeners.length() > 0){
						String pkgName = context.getApplicationContext().getPackageName();
						// A plain substring test against the whole setting string; no parsing into
						// component names is done here.
						if(enabledListeners.contains(pkgName)){ res = 1; }
					}
				}
			}catch(Exception exc){  }
		}
		return res;
	}
	// chk can request Notification Access
	public static int chkCanRequestNotificationAccess(Context context){																							  
		Intent intentCheck = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
		List<ResolveInfo> ril = context.getPackageManager().queryIntentActivities(intentCheck, 0);
		// Returns 1 when at least one activity handles the intent, so calling
		// requestNotificationAccess will not fail for lack of a handler.
		return ((ril!=null)&&(ril.size()>0))?1:0;
	}
	// requestNotificationAccess
	public static void requestNotificationAccess(Context context, int reqResult) {
		Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// Any reqResult other than -1 casts context to Activity, so such callers must pass an
		// Activity.
		if(reqResult == -1){ context.startActivity(intent); }else{ ((Activity)context).startActivityForResult(intent, reqResult); }
    }
	// chkCanDrawOverlays
	public static int chkCanDrawOverlays(Context context){
		int res = 0; // false
		try{
			Class clzzSettings = Class.forName("android.provider.Settings");
			Method methCheckOverlays = clzzSettings.getMethod("canDrawOverlays", new Class[]{Context.class});
			// canDrawOverlays is static, hence the null receiver; if the method does not exist,
			// getMethod throws and the result is 2.
			Boolean canDrawOverlays = (Boolean)methCheckOverlays.invoke(null, context);
			if(canDrawOverlays){ res = 1; }
		}catch(Exception exc){ res = 2; }
		return res;
	}
	// chk can request DrawOverleys
	public static int chkCanRequestDrawOverleys(Context context, String pkgName){
		Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse(getPkgScheme(context,pkgName)));
		List<ResolveInfo> ril = context.getPackageManager().queryIntentActivities(intent, 0);
		// Returns 1 when some activity resolves the overlay-permission screen for the package URI.
		return ((ril!=null)&&(ril.size()>0))?1:0;
	}
	// requestDrawOverleys
	public static void requestDrawOverleys(Context context, String pkgName, int reqResult){
		Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse(getPkgScheme(context,pkgName)));
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		if(reqResult == -1){ context.startActivity(intent); }else{ ((Activity)context).startActivityForResult(intent,reqResult); }
    }
	// chkCanWriteSettings
	public static int chkCanWriteSettings(Context context){
		int res = 0; // false
		try{
			// The "$" form names the nested Settings.System class for Class.forName.
			Class clzzSettings = Class.forName("android.provider.Settings$System");
			Method methCheckWriteSettings = clzzSettings.getMethod("canWrite", new Class[]{Context.class});
			// Same pattern as chkCanDrawOverlays: 1 granted, 0 denied, 2 when
			// Settings.System.canWrite is missing or the call fails.
			Boolean canWriteSettings = (Boolean)methCheckWriteSettings.invoke(null, context);
			if(canWriteSettings){ res = 1; }
		}catch(Exception exc){ res = 2; }
		return res;
	}
	// chk can request write Settings
	public static int chkCanRequestWriteSettings(Context context, String pkgName){
		Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse(getPkgScheme(context,pkgName)));
		List<ResolveInfo> ril = context.getPackageManager().queryIntentActivities(intent, 0);
		// Returns 1 when some activity resolves the write-settings screen for the package URI.
		return ((ril!=null)&&(ril.size()>0))?1:0;
	}
	// requestWriteSettings
	public static void requestWriteSettings(Context context, String pkgName, int reqResult){
		Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse(getPkgScheme(context,pkgName)));
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		if(reqResult == -1){ context.startActivity(intent); }else{ ((Activity)context).startActivityForResult(intent, reqResult); }
    }	
	// chkCanNotificationPolicyAccess
	public static int chkCanNotificationPolicyAccess(Context context){
		int res = 0; // false
		try{
			// The manager is fetched first, but isNotificationPolicyAccessGranted is reached by
			// reflection, so a missing method gives 2 instead of an error.
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Class clzzNotificationManager = Class.forName("android.app.NotificationManager");
			Method methCheckNotificationPolicyAccess = clzzNotificationManager.getMethod("isNotificationPolicyAccessGranted");
			Boolean can = (Boolean)methCheckNotificationPolicyAccess.invoke(notificationManager);
			if(can){ res = 1; /* true */ }
		}catch(Exception exc){ res = 2; }
		return res;
	}
	// chk can request Notification Policy Access
	public static int chkCanRequestNotificationPolicyAccess(Context context){
		Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
		List<ResolveInfo> ril = context.getPackageManager().queryIntentActivities(intent, 0);
		// Returns 1 when some activity handles the notification-policy access settings screen.
		return ((ril!=null)&&(ril.size()>0))?1:0;
	}
	// request NotificationPolicyAccess
	public static void requestNotificationPolicyAccess(Context context, int reqResult){
		Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		if(reqResult == -1){ context.startActivity(intent); }else{ ((Activity)context).startActivityForResult(intent,reqResult); }
	}		
	// getCurrentInterruptionFilter
	public static int getCurrentInterruptionFilter(Context context){
		// res: equal int NotificationManager.INTERRUPTION_FILTER_ALL, INTERRUPTION_FILTER_PRIORITY, INTERRUPTION_FILTER_NONE
		int res = -1; // mean no implicit method "getCurrentInterruptionFilter"
		try{
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Class clzzNotificationManager = Class.forName("android.app.NotificationManager");
			Method methGetInterruptionFilter = clzzNotificationManager.getMethod("getCurrentInterruptionFilter");
			// Unboxes the Integer from invoke; any reflection failure leaves -1.
			res = (Integer)methGetInterruptionFilter.invoke(notificationManager);
		}catch(Exception exc){}
		return res;
	}	
	// setInterruptionFilter
	public static int setInterruptionFilter(Context context,int interruptionFilter){
		// res: equal int NotificationManager.INTERRUPTION_FILTER_ALL, INTERRUPTION_FILTER_PRIORITY, INTERRUPTION_FILTER_NONE 
		int res = -1; // mean no implicit method "setInterruptionFilter"
		try{
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Class clzzNotificationManager = Class.forName("android.app.NotificationManager");
			Method methSetInterruptionFilter = clzzNotificationManager.getMethod("setInterruptionFilter",int.class);
			methSetInterruptionFilter.invoke(notificationManager, interruptionFilter);
			// Returns the filter read back after the set, so a caller can compare it with
			// interruptionFilter to see whether the change took effect.
			res = getCurrentInterruptionFilter(context);
		}catch(Exception exc){}
		return res;
	}		
	// check accessibility service enabled
	public static int chkAccessibilityServiceEnabled(Context context, Class<?> accessibilityService){
		int accessibilityEnabled = 0;
		// The setting is a colon-separated list of flattened component names; null or empty means
		// no service is enabled, and the result stays 0.
		String settingValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if (settingValue != null) {
			if(settingValue.length() != 0){
				ComponentName cn = new ComponentName(context, accessibilityService);
				String[] splitedCn = settingValue.split(":");
				for(String s: splitedCn){
					// unflattenFromString yields null for an entry it cannot parse, and
					// equals(null) is false, so such entries never match.
					ComponentName serviceCn = ComponentName.unflattenFromString(s);
					// The loop does not stop at a match; the result is the same, since the flag is
					// only ever set to 1.
					if(cn.equals(serviceCn)){ accessibilityEnabled = 1; }
				}					
			}
		}
		return accessibilityEnabled;
	}
	// check ignoring battery optimizations
	public static int chkIgnoringBatteryOptimizations(Context context, String pkgName){
		int res = 0; 
		try{
			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			Class clzzPowerManager = Class.forName("android.os.PowerManager");
			Method methIgnoringBatteryOptimizations = clzzPowerManager.getMethod("isIgnoringBatteryOptimizations", new Class[]{String.class});
			// Returns 1 when the package (this app when pkgName is null) is exempt, 0 when it is
			// not, and 2 when the method is missing or the call fails.
			Boolean ignoringBatteryOptimizations = (Boolean)methIgnoringBatteryOptimizations.invoke(powerManager, (pkgName==null)?context.getApplicationContext().getPackageName():pkgName);
			if(ignoringBatteryOptimizations){ res = 1; }
		}catch(Exception exc){ res = 2; }
		return res;
	}	
	// chk can request ignoring battery optimizations
	public static int chkCanRequestIgnoringBatteryOptimizations(Context context, String pkgName){
		Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse(getPkgScheme(context,pkgName)));
		List<ResolveInfo> ril = context.getPackageManager().queryIntentActivities(intent, 0);
		// Returns 1 when some activity handles the per-package battery-optimization request for
		// the package URI.
		return ((ril!=null)&&(ril.size()>0))?1:0;
	}		
		
	// Ask the user to block any battery optimizations on this app.
	public static void requestIgnoringBatteryOptimizations(Context context, String pkgName, int reqResult){
		Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse(getPkgScheme(context,pkgName)));
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		if(reqResult == -1){ context.startActivity(intent); }else{ ((Activity)context).startActivityForResult(intent, reqResult); }
    }
	// openBatteryOptimizationsSettings
	public static void openBatteryOptimizationsSettings(Context context, int reqResult){
		// Opens the general battery-optimization list, which takes no package URI, unlike
		// requestIgnoringBatteryOptimizations.
		Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		if(reqResult == -1){ context.startActivity(intent); }else{ ((Activity)context).startActivityForResult(intent, reqResult); }
	}				  
	// getCurrentScreenOrientation
	public static int getCurrentScreenOrientation(Context context){
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display dsp = wm.getDefaultDisplay();
		int res = -1; // unknown
		// The rotation is relative to the display's natural orientation, so combining it with the
		// configuration orientation separates normal from reversed layouts.
		int rotation = dsp.getRotation();
		// Depending on the configuration orientation 
		// and the display rotation, we have to provide different return values
		int ori = context.getResources().getConfiguration().orientation;
		switch(ori) {
            case Configuration.ORIENTATION_PORTRAIT: // 1
                // Example: a portrait configuration with ROTATION_180 (or 90) gives reverse
                // portrait; ROTATION_0 or 270 gives normal portrait.
                if((rotation!=Surface.ROTATION_90)&&(rotation!=Surface.ROTATION_180)){
					res = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; //1
                }else{
					res = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; //9
				}
                break;
            case Configuration.ORIENTATION_LANDSCAPE: // 2
                // Example: a landscape configuration with ROTATION_270 (or 180) gives reverse
                // landscape; ROTATION_0 or 90 gives normal landscape.
                if((rotation!=Surface.ROTATION_0)&&(rotation!=Surface.ROTATION_90)){
					res = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; //8
                }else{
					res = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; //0
				}
                break;
		}
		// Any other configuration orientation leaves -1.
		return res;
	}
	// set in-call screen brightness if enabled
	public static void chkNeedSetMaxBr(WindowManager.LayoutParams lParams){
		// Acts only when the shared inCallMaxBrightness variable is 1; inCallMaxBrightnessValue is
		// read as a percentage.
		if(GlobalVarManager.getVar("inCallMaxBrightness").readInt() == 1){
			int inCallMaxBrightnessValue = GlobalVarManager.getVar("inCallMaxBrightnessValue").readInt();
			if(inCallMaxBrightnessValue < 6){ inCallMaxBrightnessValue = 6; }
			// Example: 50 gives 0.50 - 0.01 = 0.49; 100 gives 0.99; anything below 6 is clamped to
			// 6, giving 0.05.
			lParams.screenBrightness = ((float)inCallMaxBrightnessValue) / 100 - 0.01f;
		}
	}
	// setBtnBigDrawableLeft
	public static void setBtnBigDrawableLeft(Context context, int btnId, int drawableId){
		// Large icon: two line heights square, placed left of the text.
		setBtnDrawable(context, btnId, drawableId, LEFT, 2f, 1f);
	}
	// setBtnBigDrawableRight
	public static void setBtnBigDrawableRight(Context context, int btnId, int drawableId){
		setBtnDrawable(context, btnId, drawableId, RIGHT, 2f, 1f);
	}
	// setBtnBigDrawableTop
	public static void setBtnBigDrawableTop(Context context, int btnId, int drawableId){
		setBtnDrawable(context, btnId, drawableId, TOP, 2f, 1f);
	}
	// setBtnBigDrawableCenter
	public static void setBtnBigDrawableCenter(Context context, int btnId, int drawableId){
		// Position 4 places the large icon centered over the button text; see setBtnDrawable.
		setBtnDrawable(context, btnId, drawableId, 4, 2f, 1f);
	}			
	// setBtnMidleDrawableLeft
	public static void setBtnMidleDrawableLeft(Context context, int btnId, int drawableId){
		// Medium icon: 1.5 line heights square.
		setBtnDrawable(context, btnId, drawableId, LEFT, 1.5f, .5f);
	}
	// setBtnMidleDrawableRight
	public static void setBtnMidleDrawableRight(Context context, int btnId, int drawableId){
		setBtnDrawable(context, btnId, drawableId, RIGHT, 1.5f, .5f);
	}
	// setBtnMidleDrawableTop
	public static void setBtnMidleDrawableTop(Context context, int btnId, int drawableId){
		setBtnDrawable(context, btnId, drawableId, TOP, 1.5f, .5f);
	}
	// setBtnMidleDrawableCenter
	public static void setBtnMidleDrawableCenter(Context context, int btnId, int drawableId){
		setBtnDrawable(context, btnId, drawableId, 4, 1.5f, .5f);
	}		
	// setBtnSmallDrawableLeft
	public static void setBtnSmallDrawableLeft(Context context, int btnId, int drawableId){
		// Small icon: one line height square.
		setBtnDrawable(context, btnId, drawableId, LEFT, 1f, 1f);
	}
	// setBtnSmallDrawableRight
	public static void setBtnSmallDrawableRight(Context context, int btnId, int drawableId){
		setBtnDrawable(context, btnId, drawableId, RIGHT, 1f, 1f);
	}
	// setBtnDrawable (position 4 and above - centered over the text)
	public static void setBtnDrawable(Context context, int btnId, int drawableId, int position, float multDrawableSize, float multDrawablePadding){		
		// context must be an Activity whose window contains a Button with btnId, otherwise the
		// cast or a later call fails.
		Button btn = (Button)((Activity)context).getWindow().findViewById(btnId);
		Drawable innerDrawable = context.getResources().getDrawable(drawableId);
		int lineHeight = btn.getLineHeight();
		// The icon is square and scaled from the text line height; example: lineHeight 40 and
		// multiplier 1.5 give 60 px.
		int size = Math.round(lineHeight * multDrawableSize);
		innerDrawable.setBounds(0, 0, size, size);
		boolean isTopCenter = (position>=4);
		// Any position of 4 or more is stored in the TOP slot and then pulled down over the text
		// by a negative compound padding.
		position = isTopCenter?TOP:position;
		// The existing drawables on the other sides are kept; only the chosen slot is replaced.
		Drawable[] drawables = btn.getCompoundDrawables();
		drawables[position] = innerDrawable;	
		int innerPadding = 0;
		int paddingTop, paddingBottom, paddingLeft, paddingRight;
		if(isTopCenter){
			paddingTop = btn.getPaddingTop();
			paddingBottom = btn.getPaddingBottom();
			paddingLeft = btn.getPaddingLeft(); 
			paddingRight = btn.getPaddingRight(); 
			// The negative gap moves the top icon down past half the text block plus half its own
			// size. Example: 1 line, lineHeight 40, size 80 gives -(20 + 40) = -60.
			innerPadding -= Math.round((btn.getLineCount()) * lineHeight * 0.5f + size * 0.5f);
			// Example: 3 lines, lineHeight 40, size 40 gives round(60 - 20) = 40 px; with 1 line
			// and size 80 it is -20.
			int calculatedTopPadding = Math.round((btn.getLineCount()) * lineHeight * 0.5f - size * 0.5f);
			// The top padding is only ever raised, never lowered below the button's current value.
			if(calculatedTopPadding > paddingTop){ paddingTop = calculatedTopPadding; }
			btn.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}else{
			// For side or plain top placement, the gap between icon and text equals one line
			// height.
			innerPadding = lineHeight;
		}	
		btn.setCompoundDrawablePadding(innerPadding);
		// setCompoundDrawables uses the bounds set above rather than the drawables' intrinsic
		// sizes, which is why setBounds must come first.
		btn.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
	}

	// get Display Size
	public static int getDisplaySize(WindowManager wm){
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Returns the longer side in pixels, whatever the current orientation.
		int dsp_size = dm.heightPixels;
		if(dm.widthPixels > dsp_size){ dsp_size = dm.widthPixels; }
		return dsp_size;
	}
	// setBarsColor
	public static int setBarsColors(Context context, int baseColor) {
		int res = 1; // 1 - actionBar, 2- + statusBar + navigationBar
        // baseColor is expected as RGB with a zero alpha byte; adding 0xff000000 makes it fully
        // opaque for the action bar.
        int statusBarColor = 0xff000000 + baseColor; // color with 100% Alpha

        ((Activity)context).getActionBar().setBackgroundDrawable(new ColorDrawable(statusBarColor));
		
        float[] statusHSV = new float[3];		
        Color.colorToHSV(baseColor, statusHSV);
        // Scales HSV value by 0.8 to darken the bar color; example: a value of 1.0 becomes 0.8,
        // while hue and saturation stay the same.
        statusHSV[2] = statusHSV[2] * 0.8f; // value
        int darkenColor = Color.HSVToColor(statusHSV);   
        Window window = ((Activity)context).getWindow();
        try{
			Class clzzWindow = Class.forName("android.view.Window");
			// On platforms without setStatusBarColor, getMethod throws before the window flag is
			// added, and res stays 1.
			Method methSetStatusBarColor = clzzWindow.getMethod("setStatusBarColor", int.class);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			methSetStatusBarColor.invoke(window, darkenColor);
			// res becomes 2 if either the status bar or the navigation bar color could be set.
			res = 2;
        }catch(Exception e){ }
        try{
			Class clzzWindow = Class.forName("android.view.Window");
			Method methSetNavigationBarColor = clzzWindow.getMethod("setNavigationBarColor", int.class);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			methSetNavigationBarColor.invoke(window, darkenColor);
			res = 2;
        }catch(Exception e){ }
        return res;    
	}			

	// Get service class
	public static Object getSysService(Class cls, String serviceName) throws Exception{
		// Takes the first public member class of cls, which must provide a static
		// asInterface(IBinder) method.
		Class stubIn = cls.getClasses()[0];
		Method clsGetServiceMethod = Class.forName("android.os.ServiceManager").getMethod("getService", new Class[] {String.class});
		Method clsStubGetServiceMethod = Class.forName("android.os.ServiceManagerNative").getMethod("asInterface", new Class[] {IBinder.class});
		Binder m_binder = new Binder();
		m_binder.attachInterface(null, "fake");
		// ServiceManager.getService is static, so invoke ignores the object returned by
		// ServiceManagerNative.asInterface and the call amounts to getService(serviceName).
		IBinder m_service = (IBinder)clsGetServiceMethod.invoke(clsStubGetServiceMethod.invoke(null, m_binder), serviceName);
		Method stubGetServiceMethod = stubIn.getMethod("asInterface", new Class[] {IBinder.class});
		// The raw binder is turned into cls's interface by that nested class's asInterface. Any
		// reflection failure propagates to the caller.
		return stubGetServiceMethod.invoke(null, m_service);
	}	
	// setAudioMode
	public static void setAudioMode(Context cont, int newMode){
		AudioManager am = (AudioManager)cont.getSystemService(Context.AUDIO_SERVICE); 
		// Logs the mode before and after the attempt, so a failed change can be seen in the log
		// even when no exception occurs.
		Funcs.sendLog("try to change Audio Mode(" + am.getMode() + " > "  + newMode  + ")");
		try{
			am.setMode(newMode);
		}catch(Exception e){ Funcs.sendLog("!cant AudioManager.setMode(" + newMode + "):\n" + IntLog.getFirstExceptionShortInfo(e)); }
		Funcs.sendLog("Audio Mode = " + am.getMode());
	}
	
	// CONSTANTS
	static int for_communication = -999;
	/**
	 * -999 is the "not yet read" sentinel; initAudioSystemFields replaces all three values with
	 * the AudioSystem constants or with fixed fallbacks.
	 */
	static int force_none = -999;
	static int force_speaker = -999;
	/**
	 * Cached AudioSystem methods, looked up once on first use.
	 */
	private static Method getForceUse, setForceUse;
	private static void initAudioSystemFields(){
		try{
			Class audioSystemClass = Class.forName("android.media.AudioSystem");
			try{ 
				Field f_for_communication = audioSystemClass.getDeclaredField("FOR_COMMUNICATION");
				f_for_communication.setAccessible(true);	
				// Static fields, so the object passed to getInt is ignored; a missing field leaves
				// the sentinel for the fallback step below.
				for_communication = f_for_communication.getInt(audioSystemClass);
			}catch(NoSuchFieldException nsf){ }
			try{ 
				Field f_force_none = audioSystemClass.getDeclaredField("FORCE_NONE");
				f_force_none.setAccessible(true);	
				force_none = f_force_none.getInt(audioSystemClass);	
			}catch(NoSuchFieldException nsf){ }
			try{ 
				Field f_force_speaker = audioSystemClass.getDeclaredField("FORCE_SPEAKER");
				f_force_speaker.setAccessible(true);	
				force_speaker = f_force_speaker.getInt(audioSystemClass);	
			}catch(NoSuchFieldException nsf){ }						
		}catch(Exception exc){ Funcs.sendLog(IntLog.getFirstExceptionShortInfo(exc)); }	
		// Fallbacks when a constant is not found: 0 for FOR_COMMUNICATION and FORCE_NONE, 1 for
		// FORCE_SPEAKER, each logged.
		if(for_communication == -999){ sendLog("!Field android.media.AudioSystem.FOR_COMMUNICATION not found. Set it to 0"); for_communication = 0; }
		if(force_none == -999){ sendLog("!Field android.media.AudioSystem.FORCE_NONE not found. Set it to 0"); force_none = 0; }
		if(force_speaker == -999){ sendLog("!Field android.media.AudioSystem.FORCE_SPEAKER not found. Set it to 1"); force_speaker = 1; }
	}
	// get forced communication device state
	public static int getForceSpeakerInCall(){
		int res = -1;
		try{
			if(getForceUse==null){ 
				Class audioSystemClass = Class.forName("android.media.AudioSystem");
				getForceUse = audioSystemClass.getMethod("getForceUse", new Class[] {int.class});
			}	
			// initAudioSystemFields always replaces the sentinel, so this branch runs at most once
			// per process.
			if(for_communication==-999){ initAudioSystemFields(); }
			// Returns the current forced device for communication, or -1 if any reflective step
			// fails.
			res = (Integer)getForceUse.invoke(null, for_communication);
		} catch (Exception e){ }
		return res;
	}
	// force speaker for communication on/off
	public static int setForceSpeakerInCall(int on){
		int res = -1;
		// Unlike the getter, the constants are re-read on every call.
		initAudioSystemFields();
		sendLog("try AudioSystem.setForceUse(FOR_COMMUNICATION(" + for_communication + "), " + ((on==1)?"FORCE_SPEAKER(" + force_speaker +")":"FORCE_NONE(" + force_none +")") + ")");
		try{
			if(setForceUse==null){
				Class audioSystemClass = Class.forName("android.media.AudioSystem");
				setForceUse = audioSystemClass.getMethod("setForceUse", new Class[] {int.class,int.class});
			}	
			setForceUse.invoke(null, for_communication, (on==1)? force_speaker : force_none);
			// Success means the value read back equals on; example: on 1 with getForceUse
			// returning 1 gives 1, while a returned 0 gives 0.
			if(on == getForceSpeakerInCall()){ res = 1; }else{ res = 0; }
		} catch (Exception e){ sendLog("!cant AudioSystem.setForceUse: " + IntLog.getFirstExceptionShortInfo(e)); }
		return res;
	}
	// getSpeakerStateInCall
	public static int getSpeakerStateInCall(Context cont){
		int res = 0;
		AudioManager am = (AudioManager)cont.getSystemService(Context.AUDIO_SERVICE); 
		// Speaker counts as on if the speakerphone is on or the forced config reads 1; a -1 read
		// failure counts as off.
		if(am.isSpeakerphoneOn()||(getForceSpeakerInCall()==1)){
			res = 1;
		}
		return(res);
	}
	// current application via ActivityThread
	public static Application getCurrentApplication() throws Exception {
	  // Reads the process's Application from the hidden ActivityThread static method; any
	  // reflection failure is thrown to the caller.
	  return (Application)Class.forName("android.app.ActivityThread")
		.getMethod("currentApplication").invoke(null, (Object[])null);
	}
	// initial application via AppGlobals
	public static Application getInitialApplication() throws Exception {
	  // Same approach through AppGlobals.getInitialApplication, with exceptions likewise passed to
	  // the caller.
	  return (Application)Class.forName("android.app.AppGlobals")
		.getMethod("getInitialApplication").invoke(null, (Object[])null);
	}	
}
