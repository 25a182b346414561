package grem.asmarttool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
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

	/** Classes whose statics the app changes at run time; MyApplication's is set anew with each test's application. */
	static final Class<?>[] STATEFUL = {MainService.class, AccessibilitySvc.class, ViewsSet.class, PhoneReceiver.class,
		AlarmReceiver.class, AncillaryService.class, AnswerKeyHookView.class, EventInjector.class, FakeTrans.class,
		FocusAnswerEndView.class, Funcs.class, IntLog.class, Restarter.class, SPKeepScrOnView.class, Settings.class,
		TakeFocus.class, TempService.class, UpdateService.class, gqsb_close_activity.class,
		grem.roothelper.Receiver.class, grem.roothelper.RootHelper.class};
	/** Each static's value as the class first had it, maps and collections with their first contents. */
	static Map<Field, Object> start;

	/** Puts every static back to its first value, as a fresh process has it. */
	@Before
	public void freshProcess() throws Exception
	{
		NoExit.install();
		boolean first = start == null;
		if(first) start = new HashMap<Field, Object>();
		for(Class<?> c : STATEFUL)
			for(Field f : c.getDeclaredFields()){
				if(!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
				f.setAccessible(true);
				if(first){
					Object v = f.get(null);
					start.put(f, v instanceof Map ? new HashMap<Object, Object>((Map<?, ?>)v) : v);
					continue;
				}
				Object v = start.get(f), now = f.get(null);
				if(v instanceof Map && now instanceof Map){
					((Map<Object, Object>)now).clear();
					((Map<Object, Object>)now).putAll((Map<?, ?>)v);
				}else f.set(null, v);
			}
		IntLog.stopLogToFile();
		IntLog.clear();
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
