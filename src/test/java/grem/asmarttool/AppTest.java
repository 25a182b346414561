package grem.asmarttool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Test helper: the app as Android starts it, with the app's own process exits refused. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() throws Exception
	{
		NoExit.install();
		IntLog.clear();
		for(Class<?> c : new Class<?>[]{MainService.class, AccessibilitySvc.class})
			for(Field f : c.getDeclaredFields()){
				if(!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
				f.setAccessible(true);
				Object v = f.get(null);
				if(v instanceof Map) ((Map<?, ?>)v).clear();
				else if(!f.getType().isPrimitive()) f.set(null, null);
				else if(f.getType() == boolean.class) f.set(null, false);
				else f.set(null, (byte)0);
			}
	}

	@After
	public void allowExit()
	{
		NoExit.remove();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	protected SharedPreferences prefs(String name)
	{
		return app.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
	}

	protected void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers BOOT_COMPLETED to the manifest's receivers and creates MainService with the intent AutoStartReceiver asked for. */
	protected ServiceController<MainService> boot(int autostart)
	{
		prefs("data").edit().putInt("autostart", autostart).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		idle();
		ServiceController<MainService> svc = Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
		try{
			svc.startCommand(0, 1);
		}catch(NoExit.ExitException e){
		}
		idle();
		return svc;
	}

	/** Hands MainService the next service intent the app started, as Android would. */
	protected void deliver(ServiceController<MainService> svc)
	{
		Intent i = shadowOf(app).getNextStartedService();
		svc.withIntent(i).startCommand(0, 2);
		idle();
	}
}
