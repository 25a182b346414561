package grem.roothelper;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * System service look-up through the hidden ServiceManager, as Funcs.getSysService does it.
 */
public class RootHelperInternalApi {

	/**
	 * The binder of the named system service, or null when it cannot be had.
	 */
	public static IBinder getServiceBinder(String service) {
		try {
			Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", new Class[] {String.class});
			return (IBinder)getService.invoke(null, service);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * The named service's binder wrapped by stubClass.asInterface(IBinder), or null on failure.
	 */
	public static Object getServiceAsInterface(String service, String stubClass) {
		IBinder binder = getServiceBinder(service);
		if (binder == null)
			return null;
		try {
			Method asInterface = Class.forName(stubClass).getMethod("asInterface", new Class[] {IBinder.class});
			return asInterface.invoke(null, binder);
		} catch (Throwable e) {
			return null;
		}
	}
}
