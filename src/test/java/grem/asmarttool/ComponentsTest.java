/*
 * Checks components that sit between screens and the service: the admin request chain that a
 * Settings screen-off option launches, the auto-update alarm that Settings schedules and
 * AutoUpdateReceiver turns into an UpdateService start, and a command typed into hidden_settings
 * that reaches MainService. Each test opens the real activity, works its views and follows the
 * intents and alarms Robolectric records. Preference writes are read back through prefs to tie
 * each view change to the stored value.
 */
package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 9: DeviceAdminLock and the admin request screens (J44), AutoUpdateReceiver (J48), CommandReceiver (J41/J42). */
public class ComponentsTest extends AppTest
{
	Settings openSettings()
	{
		// Builds and sets up Settings, then idles so work posted during set-up has run before the
		// test clicks.
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		idle();
		return s;
	}

	@Test
	public void screenOffOptionAsksForAdminAndARefusalOffersRootScreenOff() throws Exception
	{
		Settings s = openSettings();
		((CheckBox)s.findViewById(R.id.chk12195)).performClick();
		assertEquals(1, prefs("data").getInt("offFaceDown", 0));
		Activity req = Robolectric.buildActivity(activityforresult15292.class, shadowOf(s).getNextStartedActivity()).setup().get();
		Intent ask = shadowOf(req).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		// the admin asked for is DeviceAdminLock with the force-lock policy lockNow needs
		ComponentName lock = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
		// A ResolveInfo built from the receiver's meta-data lets DeviceAdminInfo read the policies
		// the receiver declares.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = app.getPackageManager().getReceiverInfo(lock, PackageManager.GET_META_DATA);
		assertTrue(new DeviceAdminInfo(app, ri).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
		// A refusal finishes the request activity, leaves chk3 unchecked and shows a dialog; its
		// positive button stores scrOff_input 1.
		shadowOf(req).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue(req.isFinishing());
		assertFalse(((CheckBox)s.findViewById(R.id.chk3)).isChecked());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, prefs("data").getInt("scrOff_input", 0));
		// with the root screen-off on, another screen-off option asks no more
		((CheckBox)s.findViewById(R.id.chk12225)).performClick();
		assertEquals(1, prefs("data").getInt("scrOffUpSideDown", 0));
		// No activity start here: with scrOff_input set, the second option stores its flag without
		// a new admin request.
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void updateIntervalSetsTheAlarmWhoseFiringStartsTheCheckAndZeroCancelsIt()
	{
		Settings s = openSettings();
		Spinner interval = (Spinner)s.findViewById(R.id.spn13564);
		// Selection 1 stores 86400000 ms, one day.
		interval.setSelection(1);
		idle();
		assertEquals(86400000, prefs("data").getInt("autoUpdateInterval", 0));
		ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(86400000L, prefs("autoupdate").getLong("interval", 0));
		assertEquals(prefs("autoupdate").getLong("next", 0), alarm.triggerAtTime);
		// The alarm time equals the stored next time and lies at least a day minus one minute
		// ahead, which leaves room for the clock moving during the test.
		assertTrue(alarm.triggerAtTime - System.currentTimeMillis() > 86400000L - 60000);
		// found where MainService and hidden_settings look the alarm up
		Intent lookUp = new Intent(app, AutoUpdateReceiver.class).setAction("CHK_UPDATE_AUTO");
		// FLAG_NO_CREATE returns only an existing pending intent, so a non-null result shows the
		// alarm's broadcast is registered under request code 2000 with action CHK_UPDATE_AUTO.
		assertNotNull(PendingIntent.getBroadcast(app, 2000, lookUp, PendingIntent.FLAG_NO_CREATE));
		am.fireAlarm(alarm);
		idle();
		Intent check = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), check.getComponent().getClassName());
		assertEquals("CHK_UPDATE_AUTO", check.getAction());
		// Another alarm is scheduled after the firing, so checks keep repeating.
		assertNotNull(am.peekNextScheduledAlarm());
		// Selection 0 cancels the alarm, drops the pending intent and writes 0 to both interval
		// and next.
		interval.setSelection(0);
		idle();
		assertTrue(am.getScheduledAlarms().isEmpty());
		assertNull(PendingIntent.getBroadcast(app, 2000, lookUp, PendingIntent.FLAG_NO_CREATE));
		assertEquals(0, prefs("autoupdate").getLong("interval", -1));
		assertEquals(0, prefs("autoupdate").getLong("next", -1));
	}

	@Test
	public void typedCommandReachesMainServiceAndRuns()
	{
		ServiceController<MainService> svc = boot(1);
		hidden_settings h = Robolectric.buildActivity(hidden_settings.class).setup().get();
		idle();
		((EditText)h.findViewById(R.id.ed16862)).setText("rotate90");
		h.findViewById(R.id.btn16859).performClick();
		idle();
		// peek leaves the start queued so deliver can still hand it to the running service.
		Intent cmd = shadowOf(app).peekNextStartedService();
		assertEquals(MainService.class.getName(), cmd.getComponent().getClassName());
		assertEquals("rotate90", cmd.getAction());
		deliver(svc);
		assertEquals(1, android.provider.Settings.System.getInt(app.getContentResolver(), "user_rotation", -1));
		assertTrue(IntLog.getStr().contains("start command: rotate90"));
	}
}
