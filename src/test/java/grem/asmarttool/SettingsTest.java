/*
 * Drives the main Settings screen, opened with the launcher intent, against a MainService run by a
 * ServiceController. A change on the screen is stored in the "data" preferences, and while the
 * service runs it also queues a "reload" start intent; deliver hands the next queued intent to the
 * controller, after which the service's fields show the reloaded value. For this reason each
 * change is delivered before the next one is made and checked. Further tests cover the action-bar
 * switch stopping and starting the service, buttons that start other screens or services, and the
 * device-admin request made through activityforresult1.
 */
package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** J2: the main screen Settings, opened from the launcher. */
public class SettingsTest extends AppTest
{
	/** Opens Settings with the launcher's intent for this package. */
	Settings open()
	{
		// The launcher intent comes from the manifest, and the next line makes the test fail if it
		// no longer points at Settings.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Settings.class.getName(), launch.getComponent().getClassName());
		Settings s = Robolectric.buildActivity(Settings.class, launch).setup().get();
		// Lets the work the screen posted while opening run before the caller checks views or
		// queued intents.
		idle();
		return s;
	}

	/** Hands MainService the next intent, as AppTest.deliver, where the service's own process exit is refused. */
	void deliverExit(ServiceController<MainService> svc)
	{
		// An ExitException stands for the service ending its process; catching it lets the caller
		// go on to check preferences and the log.
		try{
			deliver(svc);
		}catch(NoExit.ExitException e){
		}
	}

	@Test
	public void launcherOpensTheScreenShowingTheStoredOptions()
	{
		// Stores options that differ from their defaults; the assertions below expect the screen
		// to reflect them, while ed12533 shows "100" because it was not seeded.
		prefs("data").edit().putInt("autostart", 0).putInt("answerProxy", 1).putInt("scrOffDelay", 5).putInt("cancelAlarm", 2).commit();
		Settings s = open();
		assertEquals("ASmartTool", s.getTitle().toString());
		assertTrue(((CheckBox)s.findViewById(R.id.chk13044)).isChecked());
		assertEquals(4, ((Spinner)s.findViewById(R.id.spn13423)).getSelectedItemPosition());
		assertTrue(((RadioButton)s.findViewById(R.id.rbtn12274)).isChecked());
		assertEquals("100", ((EditText)s.findViewById(R.id.ed12533)).getText().toString());
		// The switch lives in the action view of the options-menu item; it is expected off with
		// autostart stored as 0.
		assertFalse(((Switch)shadowOf(s).getOptionsMenu().findItem(R.id.switchId).getActionView().findViewById(R.id.switchAB)).isChecked());
		// showing writes nothing; with the service off a change is stored but no "reload" is sent
		assertNull(shadowOf(app).getNextStartedService());
		((CheckBox)s.findViewById(R.id.chk12014)).performClick();
		idle();
		// Clicking the box stores answerAccel as 1, but no service intent follows because the
		// service is not running.
		assertEquals(1, prefs("data").getInt("answerAccel", 0));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void changedOptionsAreLoadedByMainServiceOnReload()
	{
		// A home activity with a MAIN/HOME/DEFAULT filter gives the home-screen spinner an entry
		// to pick at index 1 further down.
		ComponentName home = new ComponentName("org.example.home", "org.example.home.Launcher");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_HOME);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, f);
		// With the service running, each change on the screen also queues a "reload" intent.
		ServiceController<MainService> svc = boot(1);
		MainService ms = svc.get();
		Settings s = open();
		((CheckBox)s.findViewById(R.id.chk13044)).performClick();
		// peek leaves the intent queued so that deliver below hands it to the service.
		assertEquals("reload", shadowOf(app).peekNextStartedService().getAction());
		deliver(svc);
		assertEquals(1, ms.answerProxy);
		((Spinner)s.findViewById(R.id.spn12131)).setSelection(4);
		// The spinner's selection reaches its listener through the looper, so idle() runs before
		// delivering; the text changes below are delivered without it.
		idle();
		deliver(svc);
		assertEquals(5000, ms.speakerOnDelayMs);
		((EditText)s.findViewById(R.id.ed12479)).setText("7");
		deliver(svc);
		// The text "7" is expected to become 7000, i.e. seconds times 1000 in milliseconds.
		assertEquals(7000, ms.offUnneededBtTimeoutMs);
		((CheckBox)s.findViewById(R.id.chk12962)).performClick();
		deliver(svc);
		((Spinner)s.findViewById(R.id.spn12977)).setSelection(2);
		idle();
		deliver(svc);
		// Spinner index 2 is expected to give ringMinMode 3.
		assertEquals(3, ms.ringMinMode);
		((EditText)s.findViewById(R.id.ed12533)).setText("40");
		deliver(svc);
		// This option lands in a GlobalVarManager variable rather than in a field of the service.
		assertEquals(40, GlobalVarManager.getVar("inCallMaxBrightnessValue").readInt());
		// the home screen chosen is named as startHomeActivityByName looks it up: by activity class
		((Spinner)s.findViewById(R.id.spn13995)).setSelection(1);
		idle();
		deliver(svc);
		assertEquals(home.getClassName(), ms.homeScrName);
		// Every queued start has been delivered, and no extra intent was sent.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void switchStopsAndStartsTheService()
	{
		ServiceController<MainService> svc = boot(1);
		Switch sw = (Switch)shadowOf(open()).getOptionsMenu().findItem(R.id.switchId).getActionView().findViewById(R.id.switchAB);
		assertTrue(sw.isChecked());
		sw.performClick();
		// Turning the switch off queues a "stop" intent for the service.
		assertEquals("stop", shadowOf(app).peekNextStartedService().getAction());
		deliverExit(svc);
		// Stopping stores both autostart and lastServState as 0; starting at 727–728 sets both
		// back to 1.
		assertEquals(0, prefs("data").getInt("autostart", 1));
		assertEquals(0, prefs("serv").getInt("lastServState", 1));
		assertTrue(IntLog.getStr().contains("-------Stop-------"));
		sw.performClick();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("start", start.getAction());
		// the stopped service ended its process: Android starts a fresh one for "start"
		try{
			// The test method declares no checked exceptions, so a failure here becomes an
			// AssertionError.
			freshProcess();
		}catch(Exception e){
			throw new AssertionError(e);
		}
		// A new service instance handles the "start" intent instead of the stopped controller.
		Robolectric.buildService(MainService.class, start).create().startCommand(0, 1);
		idle();
		assertEquals(1, prefs("data").getInt("autostart", 0));
		assertEquals(1, prefs("serv").getInt("lastServState", 0));
		assertTrue(IntLog.getStr().contains("-------Start-------"));
	}

	@Test
	public void buttonsOpenTheOtherScreensAndActions()
	{
		Settings s = open();
		// Each row holds a view id, the expected component class, and an action; a null action
		// means an activity is expected, otherwise a service started with that action.
		Object[][] ways = {{R.id.btn15097, problems.class, null}, {R.id.btn14175, problems.class, null},
			{R.id.btn12859, vib_pattern_set.class, null}, {R.id.chk13647, time_set.class, null},
			{R.id.chk3, activityforresult1.class, null},
			{R.id.btn13598, UpdateService.class, "CHK_UPDATE_MANUAL"}, {R.id.btn13981, MainService.class, "START_SETTINGS_MASTER"}};
		for(Object[] w : ways){
			s.findViewById((Integer)w[0]).performClick();
			idle();
			// Activities are read from the screen's shadow, and services from the application's
			// shadow.
			Intent i = w[2] == null ? shadowOf(s).getNextStartedActivity() : shadowOf(app).getNextStartedService();
			assertEquals(((Class<?>)w[1]).getName(), i.getComponent().getClassName());
			if(w[2] != null) assertEquals(w[2], i.getAction());
			if(i.getComponent().getClassName().equals(vib_pattern_set.class.getName())) assertEquals("vibPattern", i.getStringExtra("pref_name"));
			if(i.getComponent().getClassName().equals(time_set.class.getName())){
				// loadSettings builds vibrEnd's pattern from vibrEnd_time: two pulses
				assertEquals("vibrEnd_time", i.getStringExtra("pref_name"));
				assertEquals(2, i.getIntExtra("pref_count", 0));
			}
		}
		// the settings master opens this screen with "logSource": its log screen comes up over it
		Activity m = Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class).putExtra("logSource", "check")).setup().get();
		// The log screen is started during setup and carries logSource along unchanged.
		Intent log = shadowOf(m).getNextStartedActivity();
		assertEquals(log_activity.class.getName(), log.getComponent().getClassName());
		assertEquals("check", log.getStringExtra("logSource"));
	}

	@Test
	public void adminRequestResultReachesTheAdminCheckbox()
	{
		Settings s = open();
		CheckBox admin = (CheckBox)s.findViewById(R.id.chk3);
		admin.performClick();
		// The intent Settings started opens activityforresult1, which in turn asks Android for
		// device-admin rights.
		Activity req = Robolectric.buildActivity(activityforresult1.class, shadowOf(s).getNextStartedActivity()).setup().get();
		Intent ask = shadowOf(req).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		ComponentName lock = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
		assertEquals(DeviceAdminLock.class.getName(), lock.getClassName());
		// refused: the box goes back off
		shadowOf(req).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertFalse(admin.isChecked());
		assertTrue(req.isFinishing());
		// granted
		admin.performClick();
		req = Robolectric.buildActivity(activityforresult1.class, shadowOf(s).getNextStartedActivity()).setup().get();
		// Admin is marked active before the OK result arrives, so the box is expected to end up
		// checked.
		shadowOf((DevicePolicyManager)app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(lock);
		shadowOf(req).receiveResult(shadowOf(req).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue(admin.isChecked());
		// unchecking gives the rights up
		admin.performClick();
		// Unchecking the box is expected to leave DeviceAdminLock no longer active.
		assertFalse(((DevicePolicyManager)app.getSystemService(DevicePolicyManager.class)).isAdminActive(lock));
	}
}
