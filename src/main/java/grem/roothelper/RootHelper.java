/*
 * Runs a helper process that takes text commands on standard input and reports through printed
 * marker lines. With --chk, main only confirms the power service binder is reachable and prints
 * CHK_OK. Otherwise init checks the binder and builds the static power and call wrappers, a reader
 * thread dispatches each input line to them, and the main thread blocks in the Looper. A start
 * failure prints START_ERROR and exits.
 */
package grem.roothelper;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import grem.asmarttool.Funcs;
import grem.asmarttool.IntLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class RootHelper {

	public static volatile RootHelperPowerManagerWrapper powerManager;
	public static volatile RootHelperAnswerEndWrapper ansEndWrapper;

	public static final String START_ERROR = "RootHelper start error!";
	public static final String STARTED = "RootHelper started";
	public static final String HANGED_THREAD = "RootHelper has a hanged thread";
	public static final String CHK_OK = "RootHelper chk Ok";

	private Object mActivityThread;
	public Context mSystemContext;
	public Context mAppContext;
	public Context mPackageContext;

	public static void main(String args[]) {
		for (String arg : args) {
			if (arg.equals("--chk")) {
				new RootHelper().chkCanWork();
				System.exit(0);
				return;
			}
		}
		new RootHelper().run();
	}

	private void run() {
		init();
		// The looper is prepared before the reader starts, and Looper.loop at the end blocks the
		// main thread until a command exits the process.
		Looper.prepareMainLooper();
		RootHelperReader rdr = new RootHelperReader() {
			@Override
			public void onRead(String comand) {
				// Only exact whole-line matches act, so unknown lines are ignored, including lines
				// that end in a carriage return.
				if ("scr_off".equals(comand)) {
					powerManager.goToSleep();
				} else if ("answer".equals(comand)) {
					// Answering runs on its own thread so later commands keep being read, and a
					// watchdog prints HANGED_THREAD if the answer is still running after 15000 ms.
					new TimeOutedThread(15000) {
						public void run() {
							ansEndWrapper.answer();
						}
					}.start();
				} else if ("end_call".equals(comand)) {
					ansEndWrapper.end();
				} else if ("sp_on".equals(comand)) {
					if (Funcs.setForceSpeakerInCall(1) == 1) System.out.println("sp_on success"); 
					else System.out.println("sp_on unsuccess");
				} else if ("sp_off".equals(comand)) {
					if (Funcs.setForceSpeakerInCall(0) == 1) System.out.println("sp_off success");
					else System.out.println("sp_off unsuccess");
				} else if ("exit".equals(comand)) {
					System.exit(0);
				}
			}
		};

		SystemClock.sleep(10);
		System.out.println(RootHelper.STARTED);
		rdr.start();

		// Sets the process name through a Process method found by reflection; any failure is
		// ignored.
		try {
			Method m = android.os.Process.class.getMethod("setArgV0", String.class);
			m.invoke(android.os.Process.class, "ASmartToolRootHelper");
		} catch(Exception e) {}
		
		Looper.loop();
	}

	/**
	 * regJNI must come first, because the power wrapper looks up the power service in its
	 * constructor.
	 */
	private void init() {
		regJNI();
		powerManager = new RootHelperPowerManagerWrapper();
		ansEndWrapper = new RootHelperAnswerEndWrapper();

		Funcs.logMode = 1;
	}

	private boolean initAndroidThread() {
		try {
			Class  systhr_class=Class.forName("android.app.ActivityThread");

			Method system_main=systhr_class.getDeclaredMethod("systemMain");
			system_main.setAccessible(true);

			Method systhr_get_syst_cont=systhr_class.getDeclaredMethod("getSystemContext");
			systhr_get_syst_cont.setAccessible(true);

			mActivityThread=system_main.invoke(null);

			mSystemContext=(Context) systhr_get_syst_cont.invoke(mActivityThread);

			if (mSystemContext==null) System.out.println("mSystemContext == null!");
			else {
				mAppContext=mSystemContext.getApplicationContext();
				if (mAppContext==null) System.out.println("mAppContext == null!");

				Method systhr_get_handler=systhr_class.getDeclaredMethod("getHandler");
				systhr_get_handler.setAccessible(true);

				Object handler=systhr_get_handler.invoke(mActivityThread);

				Field f=systhr_class.getDeclaredField("sMainThreadHandler");
				f.setAccessible(true);

				f.set(mActivityThread, handler);	
			}
			
			return true;
		} catch (Exception e) {
			System.out.println(IntLog.getFirstExceptionTrace(e));
		}
		
		return false;
	}

	private void chkCanWork() {
		regJNI();
		SystemClock.sleep(10);
		System.out.println(CHK_OK);
	}

	/**
	 * A null power-service binder means framework services are unreachable. In that case main of
	 * WithFramework is tried if the class loader finds it, and a binder that is still null
	 * afterwards ends the process through onStartError.
	 */
	private void regJNI() {
		if (RootHelperInternalApi.getServiceBinder(Context.POWER_SERVICE) == null) {
			ClassLoader cl=RootHelper.class.getClassLoader();
			
			// The labelled block skips the invoke when the lookup fails. Invoke failures are
			// ignored because the second binder check decides the outcome.
			withFramework:{
				Class wf;
				Method m;
				try {
					wf=cl.loadClass("com.android.internal.util.WithFramework");
					m=wf.getMethod("main", String[].class);
				} catch (Exception e) {
					if (e instanceof ClassNotFoundException) System.out.println("[i]: com.android.internal.util.WithFramework not found");
					else logExp(e);
					
					break withFramework;
				}
				try {
					m.invoke(wf, new Object[]{new String[]{"com.android.internal.util.ArrayUtils"}});
				} catch (Exception e) {}
			}

			if (RootHelperInternalApi.getServiceBinder(Context.POWER_SERVICE) == null) {
				onStartError();
			}
		}
	}	

	public static void logExp(Exception e) {
		System.out.println(IntLog.getFirstExceptionShortTrace(e));
	}

	public static void onStartError() {
		SystemClock.sleep(10);
		System.out.println(START_ERROR);
		System.exit(0);
	}
}
