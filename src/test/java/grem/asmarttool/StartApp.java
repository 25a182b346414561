package grem.asmarttool;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android would: creates the application and prints what it logged.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		Application app = RuntimeEnvironment.getApplication();
		assertNotNull(MyApplication.myUncaughtExceptionHandler);
		System.out.println("== application: " + app.getClass().getName());
		System.out.println("== IntLog:\n" + IntLog.getStr());
	}
}
