/*
 * Turns the screen off or wakes it by calling hidden IPowerManager methods through reflection on
 * the object RootHelperInternalApi returns for the power service. The constructor probes that
 * object for known method signatures and keeps the first matching wake strategy and the first
 * matching sleep strategy. Each strategy resolves its Method once in its constructor and throws
 * UnsupportedOperationException when the signature is absent, which drives the fallback chain.
 * Calls pass the current uptime as the event time.
 */
package grem.roothelper;

import android.content.Context;
import android.os.SystemClock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RootHelperPowerManagerWrapper {
	private WakeInjector wakeInjector;
	private SleepInjector sleepInjector;
	
	private Object powerManager;
	
	/**
	 * The order of attempts sets the preference. For waking it is userActivity(long,int,int), then
	 * wakeUp(long), then userActivityWithForce. For sleeping it is goToSleep with one, then two,
	 * then three arguments. The inner classes read powerManager, so it must be assigned before any
	 * injector is created.
	 */
	public RootHelperPowerManagerWrapper() {
		powerManager = RootHelperInternalApi.getServiceAsInterface(Context.POWER_SERVICE, "android.os.IPowerManager$Stub");
		
		try {
			wakeInjector = new NewUserActivityWakeInjector();
		} catch (UnsupportedOperationException e) {
			try {
				wakeInjector = new WakeUpWakeInjector();
			} catch (UnsupportedOperationException ex) {
				try {
					wakeInjector = new OldUserActivityWakeInjector();
				} catch (UnsupportedOperationException exc) {
					// When no signature matches, wakeInjector stays null and only this message is
					// printed; the sleep chain below behaves the same way.
					System.out.println("RootHelper: can`t reg wakeUp!");	
				}
			}
		}
		
		try {
			sleepInjector = new goToSleep1Injector();
		} catch (UnsupportedOperationException e) {
			try {
				sleepInjector = new goToSleep2Injector();
			} catch (UnsupportedOperationException ex) {
				try {
					sleepInjector = new goToSleep3Injector();
				} catch (UnsupportedOperationException exc) {
					System.out.println("RootHelper: can`t reg goToSleep!");
				}
			}
		}
	}
	
	public void wakeUp() {
		wakeInjector.wakeUp();
	}
	
	public void goToSleep() {
		sleepInjector.goToSleep();
	}
	
	/**
	 * Matches goToSleep(long, int, int), the last sleep fallback; both int arguments are passed as
	 * 0.
	 */
	private class goToSleep3Injector implements SleepInjector {
		private Method injector;
		
		public goToSleep3Injector() {
			try {
				injector = powerManager.getClass().getMethod("goToSleep", new Class[] {long.class, int.class, int.class});			
			} catch(NoSuchMethodException e) {
				// Converting to an unchecked exception lets the wrapper constructor catch it and
				// move on to the next strategy.
				throw new UnsupportedOperationException("goToSleep3Injector is not supported");
			}
		}
		
		@Override
		public boolean goToSleep() {
			boolean ok = true;
			try {
				// Varargs boxes the arguments, and Method.invoke unboxes them to match the
				// primitive parameters. An exception thrown by the service arrives wrapped in
				// InvocationTargetException.
				injector.invoke(powerManager, SystemClock.uptimeMillis(), 0, 0);
			} catch (IllegalAccessException e) {
				RootHelper.logExp(e);
				ok = false;
			} catch (InvocationTargetException e) {
				RootHelper.logExp(e);
				ok = false;
			}
			
			return ok;
		}
	}
	
	/**
	 * Same pattern for goToSleep(long, int), with the int passed as 0.
	 */
	private class goToSleep2Injector implements SleepInjector {
		private Method injector;
		
		public goToSleep2Injector() {
			try {
				injector = powerManager.getClass().getMethod("goToSleep", new Class[] {long.class, int.class});			
			} catch(NoSuchMethodException e) {
				throw new UnsupportedOperationException("goToSleep2Injector is not supported");
			}
		}
		
		@Override
		public boolean goToSleep() {
			boolean ok = true;
			try {
				injector.invoke(powerManager, SystemClock.uptimeMillis(), 0);
			} catch (IllegalAccessException e) {
				RootHelper.logExp(e);
				ok = false;
			} catch (InvocationTargetException e) {
				RootHelper.logExp(e);
				ok = false;
			}
			
			return ok;
		}
	}
	
	/**
	 * Same pattern for goToSleep(long), which the wrapper tries first.
	 */
	private class goToSleep1Injector implements SleepInjector {
		private Method injector;
		
		public goToSleep1Injector() {
			try {
				injector = powerManager.getClass().getMethod("goToSleep", new Class[] {long.class});			
			} catch(NoSuchMethodException e) {
				throw new UnsupportedOperationException("goToSleep1Injector is not supported");
			}
		}
		
		@Override
		public boolean goToSleep() {
			boolean ok = true;
			try {
				injector.invoke(powerManager, SystemClock.uptimeMillis());
			} catch (IllegalAccessException e) {
				RootHelper.logExp(e);
				ok = false;
			} catch (InvocationTargetException e) {
				RootHelper.logExp(e);
				ok = false;
			}
			
			return ok;
		}
	}
	
	/**
	 * Matches userActivityWithForce(long, boolean, boolean), the last wake fallback, which is
	 * called with false and true.
	 */
	private class OldUserActivityWakeInjector implements WakeInjector {
		private Method injector;
		
		public OldUserActivityWakeInjector() {
			try {
				injector = powerManager.getClass().getMethod("userActivityWithForce", new Class[] {long.class, boolean.class, boolean.class});			
			} catch(NoSuchMethodException e) {
				throw new UnsupportedOperationException("UserActivityWakeInjector is not supported");
			}
		}
		
		@Override
		public boolean wakeUp() {
			boolean ok = true;
			try {
				injector.invoke(powerManager, SystemClock.uptimeMillis(), false, true);
			} catch (IllegalAccessException e) {
				RootHelper.logExp(e);
				ok = false;
			} catch (InvocationTargetException e) {
				RootHelper.logExp(e);
				ok = false;
			}
			
			return ok;
		}
	}
	
	/**
	 * Matches userActivity(long, int, int), the first wake strategy tried; both ints are passed as
	 * 0.
	 */
	private class NewUserActivityWakeInjector implements WakeInjector {
		private Method injector;
		
		public NewUserActivityWakeInjector() {			
			try {
				injector = powerManager.getClass().getMethod("userActivity", new Class[] {long.class, int.class, int.class});				
			} catch(NoSuchMethodException e) {
				throw new UnsupportedOperationException("UserActivityWakeInjector is not supported");
			}
		}
		
		@Override
		public boolean wakeUp() {
			boolean ok = true;
			try {
				injector.invoke(powerManager, SystemClock.uptimeMillis(), 0, 0);
			} catch (IllegalAccessException e) {
				RootHelper.logExp(e);
				ok = false;
			} catch (InvocationTargetException e) {
				RootHelper.logExp(e);
				ok = false;
			}
			
			return ok;
		}
	}
	
	/**
	 * Matches wakeUp(long), which is tried when the three-argument userActivity is absent.
	 */
	private class WakeUpWakeInjector implements WakeInjector {
		private Method injector;
		
		public WakeUpWakeInjector() {
			try {
				injector = powerManager.getClass().getMethod("wakeUp", new Class[] {long.class});				
			} catch(NoSuchMethodException e) {
				throw new UnsupportedOperationException("WakeUpWakeInjector is not supported");
			}
		}
		
		@Override
		public boolean wakeUp() {
			boolean ok = true;
			try	{
				injector.invoke(powerManager, SystemClock.uptimeMillis());
			} catch (IllegalAccessException e) {
				RootHelper.logExp(e);
				ok = false;
			} catch (InvocationTargetException e) {
				RootHelper.logExp(e);
				ok = false;
			}
			
			return ok;
		}
	}
	
	/**
	 * These interfaces let the wrapper hold whichever variant was found. The boolean is true
	 * unless invoke threw IllegalAccessException or InvocationTargetException, which are logged;
	 * other runtime exceptions propagate to the caller.
	 */
	private static interface WakeInjector {
		public boolean wakeUp();
	}
	
	private static interface SleepInjector {
		public boolean goToSleep();
	}
}
