package grem.asmarttool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android would: the application, BOOT_COMPLETED to AutoStartReceiver,
 * MainService with the intent the receiver asked for, then the launcher screen Settings; prints what the
 * screen shows and what the service logged. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		Application app = RuntimeEnvironment.getApplication();
		NoExit.install();
		try{
			app.getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit().putInt("autostart", 1).commit();
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
			shadowOf(Looper.getMainLooper()).idle();
			Intent boot = shadowOf(app).getNextStartedService();
			Robolectric.buildService(MainService.class, boot).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
			Settings screen = Robolectric.buildActivity(Settings.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
			System.out.println("== Settings shows:");
			print(screen.getWindow().getDecorView());
			System.out.println("== IntLog:\n" + IntLog.getStr());
		}finally{
			NoExit.remove();
		}
	}

	static void print(android.view.View v)
	{
		if(v instanceof TextView && v.isShown() && ((TextView)v).getText().length() > 0) System.out.println("  " + ((TextView)v).getText());
		if(v instanceof android.view.ViewGroup)
			for(int i = 0; i < ((android.view.ViewGroup)v).getChildCount(); i++) print(((android.view.ViewGroup)v).getChildAt(i));
	}
}
