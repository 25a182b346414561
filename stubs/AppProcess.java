// Stand-in for the Android runtime that app_process starts (stubs/app_process runs this class): runs the main method
// of the class named on its command line (`<dir> <class> [args]`) inside Robolectric's Android environment, so that
// the class finds the host's system services (ServiceManager's power and audio binders, Looper, SystemClock) and
// talks through this process's stdin/stdout. As on Android, an uncaught exception on any thread ends the process,
// and no Application of the app is created (app_process starts a bare class). Android's audio policy keeps the
// forced audio route per usage (AudioSystem.setForceUse/getForceUse); Robolectric keeps none, so ForceUse keeps it.
package grem.asmarttool.stubs;

import android.app.Application;
import android.media.AudioSystem;
import android.os.Looper;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class AppProcess
{
	public static void main(String[] args)
	{
		// Robolectric loads the runtime in its own class loader: the arguments reach it as a property.
		System.setProperty("app_process.args", String.join("\n", args));
		Result r = JUnitCore.runClasses(Runtime.class);
		for(Failure f : r.getFailures()) System.err.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(application = Application.class, shadows = ForceUse.class)
	public static class Runtime
	{
		@Test
		public void run() throws Throwable
		{
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
				e.printStackTrace();
				java.lang.Runtime.getRuntime().halt(10);
			});
			String[] a = System.getProperty("app_process.args").split("\n");
			java.lang.reflect.Method main = Class.forName(a[1]).getMethod("main", String[].class);
			// app_process calls main on a thread with no Looper, in a process with no main Looper yet.
			Field mainLooper = Looper.class.getDeclaredField("sMainLooper");
			mainLooper.setAccessible(true);
			mainLooper.set(null, null);
			Thread t = new Thread(() -> {
				try{
					main.invoke(null, (Object)Arrays.copyOfRange(a, 2, a.length));
				}catch(InvocationTargetException e){
					throw new RuntimeException(e.getCause());
				}catch(IllegalAccessException e){
					throw new RuntimeException(e);
				}
			}, "main");
			t.start();
			t.join();
		}
	}

	@Implements(AudioSystem.class)
	public static class ForceUse
	{
		private static final Map<Integer, Integer> forced = new HashMap<>();

		@Implementation
		protected static int setForceUse(int usage, int config)
		{
			forced.put(usage, config);
			return 0;
		}

		@Implementation
		protected static int getForceUse(int usage)
		{
			return forced.getOrDefault(usage, 0);
		}
	}
}
