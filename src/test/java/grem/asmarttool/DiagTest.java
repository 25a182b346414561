/*
 * Covers the settings master, which follows a call through ringing, off-hook and idle to find
 * answer and end-call methods; the problems screen with its counters, permission, root, sensor,
 * accessibility and backup readouts; and the hidden settings screen. Helpers fake phone-state
 * changes, deliver every queued service start to one MainService controller, and keep activity
 * starts in launch order so a test can take the next one of a given class. Many results come from
 * delayed or threaded work, so tests move the main looper by fixed amounts or poll with waitUntil
 * before asserting.
 */
package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.media.AudioManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** J39 settings master, J40 problems screen, J41 hidden settings screen. */
public class DiagTest extends AppTest
{
	private void after(int ms)
	{
		// Moves the main looper clock by ms, running work that falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs posted work until the condition holds; for results that come back from shell threads. */
	private void waitUntil(BooleanSupplier done) throws InterruptedException
	{
		// Up to 600 rounds of 100 ms sleep, about a minute, each followed by idle so results
		// posted from worker threads run; the final assert fails the test if the condition still
		// does not hold.
		for(int i = 0; i < 600 && !done.getAsBoolean(); i++){
			Thread.sleep(100);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static boolean shown(Activity a, int id)
	{
		// Only VISIBLE counts as shown; INVISIBLE and GONE both read as false.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity a, int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	private problems openProblems()
	{
		return Robolectric.buildActivity(problems.class, new Intent("", null, app, problems.class)).setup().get();
	}

	private Intent nextService(String action)
	{
		Intent i;
		// Takes started-service intents off the queue until one has the action; intents passed
		// over are dropped, and the test fails if none matches.
		while((i = shadowOf(app).getNextStartedService()) != null)
			if(action.equals(i.getAction())) return i;
		fail("no service start " + action);
		return null;
	}

	private hidden_settings openHidden()
	{
		return Robolectric.buildActivity(hidden_settings.class, new Intent("", null, app, hidden_settings.class)).setup().get();
	}

	// ---------------- J39 settings master ----------------

	private ServiceController<MainService> svc;

	private void deliverAll()
	{
		// Keeps delivering while any start is queued; an exit from a delivered command is
		// swallowed so the remaining starts still reach the service.
		while(shadowOf(app).peekNextStartedService() != null)
			try{
				deliver(svc);
			}catch(NoExit.ExitException e){
			}
	}

	/** The phone goes to a call state as Android reports it; the service starts it asked for are delivered. */
	private void phone(int state, String extra, int waitMs)
	{
		// Sets the call state on the telephony shadow and broadcasts the matching phone-state
		// change; starts are delivered before and after the wait so those queued during the wait
		// also run.
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "5550100");
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100"));
		idle();
		deliverAll();
		after(waitMs);
		deliverAll();
	}

	/**
	 * Activity intents already taken from Robolectric but not yet matched, oldest first, kept
	 * across calls.
	 */
	private final java.util.List<Intent> activities = new java.util.ArrayList<>();

	/** The first activity start of class c not looked at yet (Robolectric hands them out newest first). */
	private Intent nextActivity(Class<?> c)
	{
		java.util.List<Intent> newer = new java.util.ArrayList<>();
		// Adding each at index 0 reverses the newest-first order: if Robolectric gives C, B, A,
		// newer becomes A, B, C.
		for(Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) newer.add(0, i);
		activities.addAll(newer);
		for(Intent i : activities)
			if(i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())){
				// Removing and returning at once avoids iterating the list after it changes.
				activities.remove(i);
				return i;
			}
		fail("no start of " + c.getSimpleName() + " in " + activities);
		return null;
	}

	/** Shows the serv_dialog the service asked for and presses a button; the dialog ends its process. */
	private void answerServDialog(Intent dialog, int button)
	{
		// The fail is reached only if the click does not end the process; after the exit the
		// answer's service start is delivered.
		Robolectric.buildActivity(serv_dialog.class, dialog).setup();
		try{
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			idle();
			fail("serv_dialog ends its process");
		}catch(NoExit.ExitException e){
		}
		deliverAll();
	}

	private void startMaster()
	{
		// The master runs with the BLUETOOTH permission granted and the service booted.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
		svc = boot(1);
	}

	@Test
	public void checkMasterFindsTheMethodsAndOffersTheLog()
	{
		startMaster();
		// The check button starts the master, which opens log_activity with logSource "check".
		openHidden().findViewById(R.id.btn16790).performClick();
		deliverAll();
		assertEquals("check", nextActivity(log_activity.class).getStringExtra("logSource"));
		// Ringing for 1500 ms makes the master try answering by API; going off-hook for 2500 ms
		// stores answerMethod 1.
		phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, 1500);
		assertTrue(IntLog.getStr().contains("---Try Answer by API---"));
		phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, 2500);
		assertEquals(1, prefs("data").getInt("answerMethod", -1));
		// A negative answer to the dialog leads to the end-call attempt, and the idle state stores
		// endCallMethod 1.
		answerServDialog(nextActivity(serv_dialog.class), DialogInterface.BUTTON_NEGATIVE);
		after(500);
		assertTrue(IntLog.getStr().contains("---Try End Call by API---"));
		phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, 3000);
		assertEquals(1, prefs("data").getInt("endCallMethod", -1));
		nextActivity(Settings.class);
		// After Settings reopens, a dialog offers the master log; the positive answer sends a mail
		// whose text ends the master's log, and no unread activity start remains.
		Intent offer = nextActivity(serv_dialog.class);
		assertEquals(app.getString(R.string.strMasterSendLog_mes), offer.getStringExtra("mes"));
		answerServDialog(offer, DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertTrue(activities.isEmpty());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("ASmartTool master log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Master stopped."));
	}

	@Test
	public void masterSpeakerAndProximitySelfTest()
	{
		SensorManager sm = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		// A proximity sensor is added before the master starts, for the speaker and proximity
		// part.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		startMaster();
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		s.findViewById(R.id.btn13981).performClick();
		deliverAll();
		phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, 1500);
		phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, 2500);
		// The positive answer turns the speakerphone on within 3000 ms; a near reading of 0 then
		// leads within 4000 ms to SPscreenControl 0 and the end-call attempt.
		answerServDialog(nextActivity(serv_dialog.class), DialogInterface.BUTTON_POSITIVE);
		after(3000);
		assertTrue(((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		sense(sm, sm.getDefaultSensor(Sensor.TYPE_PROXIMITY), 0f);
		after(4000);
		assertEquals(0, prefs("data").getInt("SPscreenControl", -1));
		assertTrue(IntLog.getStr().contains("---Try End Call by API---"));
		phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, 3000);
		assertTrue(IntLog.getStr().contains("Master stopped."));
		nextActivity(Settings.class);
		assertTrue(activities.isEmpty());
	}

	// ---------------- J40 problems ----------------

	private void sense(SensorManager sm, Sensor sensor, float... values)
	{
		// Builds one event with timestamp 1 and sends it to the listeners of that sensor.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build(), sensor);
	}

	@Test
	public void problemsShowsLevelPermissionsRootAndCounters() throws Exception
	{
		// Counters are seeded; 25 accelerometer stops show as ">20", while 3 and 2 show as they
		// are.
		prefs("serv").edit().putInt("crashInIdleCount", 3).putInt("cachOnCallCount", 2).putInt("accelerometerDataStopedCount", 25).commit();
		prefs("data").edit().putInt("autostart", 1).commit();
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		s.findViewById(R.id.btn15097).performClick();
		problems p = Robolectric.buildActivity(problems.class, shadowOf(s).getNextStartedActivity()).setup().get();
		assertTrue(shown(p, R.id.tv15882));
		assertFalse(shown(p, R.id.tv15888));
		assertTrue(shown(p, R.id.tv16067));
		assertTrue(shown(p, R.id.tv16065));
		p.findViewById(R.id.btn15936).performClick();
		// This button opens the system screen for the write-settings grant.
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(p).getNextStartedActivity().getAction());
		assertTrue(text(p, R.id.tv15868).endsWith(": 3"));
		assertTrue(text(p, R.id.tv16106).endsWith(": 2"));
		assertTrue(text(p, R.id.tv16117).endsWith(">20"));

		// The root check runs off the main thread, so the test polls until its progress bar hides.
		waitUntil(() -> !shown(p, R.id.prgb16075));
		assertTrue("su gives a root shell here", shown(p, R.id.tv17087));
		assertFalse(shown(p, R.id.tv17088));
		waitUntil(() -> !shown(p, R.id.prgb16078));
		// Exactly one of these two views shows once the second check ends.
		assertTrue(shown(p, R.id.tv16080) != shown(p, R.id.tv16082));

		// The reset button zeroes the counters, redraws the stop count as ": 0" and sends reload
		// to the service.
		p.findViewById(R.id.btn15860).performClick();
		assertEquals(0, prefs("serv").getInt("crashInIdleCount", -1));
		assertEquals(0, prefs("serv").getInt("cachOnCallCount", -1));
		assertTrue(text(p, R.id.tv16117).endsWith(": 0"));
		nextService("reload");
	}

	@Test
	public void problemsShowsSensorReadouts()
	{
		SensorManager sm = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		Sensor proxi = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// Maximum range 5, so a reading of 5 shows as open and 0 as close.
		shadowOf(proxi).setMaximumRange(5f);
		shadowOf(sm).addSensor(proxi);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		problems p = openProblems();
		sense(sm, proxi, 5f);
		assertTrue(text(p, R.id.tv16133), text(p, R.id.tv16133).endsWith(": 5.0 (" + p.getString(R.string.strProbOpen) + ")"));
		sense(sm, proxi, 0f);
		assertTrue(text(p, R.id.tv16133).endsWith(": 0.0 (" + p.getString(R.string.strProbClose) + ")"));
		Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The clock moves 200 ms before the first accelerometer event, so the interval line shows
		// a whole number of ms.
		after(200);
		sense(sm, accel, 1f, 2f, 9.5f);
		assertEquals("X: 1.0", text(p, R.id.tv16197));
		assertEquals("Y: 2.0", text(p, R.id.tv16199));
		assertEquals("Z: 9.5", text(p, R.id.tv16235));
		assertTrue(text(p, R.id.tv16141), text(p, R.id.tv16141).matches(p.getString(R.string.strProbAccelInterval) + ": \\d+ ms"));
		after(1000);
		// The same values again after 1000 ms mark Z as not changed; 1100 ms more with no data
		// switch the interval line to the no-data text.
		sense(sm, accel, 1f, 2f, 9.5f);
		assertTrue(text(p, R.id.tv16235).endsWith(p.getString(R.string.strZNotChanged)));
		after(1100);
		assertTrue(text(p, R.id.tv16141), text(p, R.id.tv16141).startsWith(p.getString(R.string.strProbAccelNoDataInterval)));
	}

	@Test
	public void problemsAccessibilityRoundTrip()
	{
		// The accessibility service is listed as enabled, yet its warning shows until it connects
		// and hides within 1000 ms after onServiceConnected.
		Secure.putString(app.getContentResolver(), Secure.ENABLED_ACCESSIBILITY_SERVICES, new ComponentName(app, AccessibilitySvc.class).flattenToString());
		ServiceController<MainService> svc = boot(1);
		problems p = openProblems();
		assertFalse(shown(p, R.id.tv17151));
		svc.withIntent(nextService("chk_accessibility")).startCommand(0, 2);
		idle();
		assertTrue(shown(p, R.id.tv17128));
		assertTrue(shown(p, R.id.btn17131));
		Robolectric.buildService(AccessibilitySvc.class).create().get().onServiceConnected();
		after(1000);
		assertFalse(shown(p, R.id.tv17128));
	}

	@Test
	public void problemsBacksUpAndRestoresData()
	{
		prefs("data").edit().putInt("autostart", 1).putInt("answerProxy", 1).putString("vibPattern", "0,300").commit();
		problems p = openProblems();
		p.findViewById(R.id.btn16924).performClick();
		// Backup first asks for storage with request code 100 and writes the file once the grant
		// comes back.
		assertEquals(100, shadowOf(p).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		p.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		// The file path is the readout text from its first '/'.
		String file = text(p, R.id.tv16123).substring(text(p, R.id.tv16123).indexOf('/'));
		assertTrue(new File(file).length() > 0);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(p.getString(R.string.strBackupFileSuccess)));

		// The restore brings back the backed-up answerProxy and vibPattern, drops the key absent
		// from the backup, and then sends reload.
		prefs("data").edit().clear().putInt("autostart", 1).putInt("answerProxy", 0).putInt("other", 5).commit();
		p.findViewById(R.id.btn16977).performClick();
		assertEquals(p.getString(R.string.strRestoreSuccess), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, prefs("data").getInt("answerProxy", 0));
		assertEquals("0,300", prefs("data").getString("vibPattern", ""));
		assertFalse(prefs("data").contains("other"));
		assertEquals(1, prefs("data").getInt("autostart", 0));
		nextService("reload");

		// Restoring once reading is granted keeps the user's autostart too.
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		prefs("data").edit().putInt("autostart", 0).commit();
		p.findViewById(R.id.btn16977).performClick();
		// With reading denied the restore asks with request code 101 and runs after the grant.
		assertEquals(101, shadowOf(p).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		p.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(p.getString(R.string.strRestoreSuccess), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, prefs("data").getInt("autostart", -1));
	}

	/** As on a device, noteOp throws for an op whose mode is errored. */
	@Implements(AppOpsManager.class)
	public static class ThrowingAppOps extends ShadowAppOpsManager
	{
		@Implementation
		protected int noteOp(int op, int uid, String packageName, String attributionTag, String message)
		{
			// Any other mode falls through to the stock shadow's answer.
			if(checkOpNoThrow(op, uid, packageName) == AppOpsManager.MODE_ERRORED) throw new SecurityException("op " + op + " is errored");
			return super.noteOp(op, uid, packageName, attributionTag, message);
		}
	}

	@Test
	@Config(shadows = ThrowingAppOps.class)
	public void problemsShowsAnErroredAppOpAsMissing()
	{
		// The permission is granted but its app op is errored, and the problems screen still shows
		// it as missing.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_READ_PHONE_STATE, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertTrue(shown(openProblems(), R.id.tv16067));
	}

	// ---------------- J41 hidden settings ----------------

	private void tapInfo(problems p, int times)
	{
		// Each menu selection counts as one tap on the info item.
		for(int i = 0; i < times; i++) p.onOptionsItemSelected(new RoboMenuItem(R.id.menu16890item0));
	}

	@Test
	public void fourQuickTapsOpenHiddenSettingsWhoseOptionsWriteDataAndReload()
	{
		prefs("data").edit().putInt("autostart", 1).commit();
		problems p = openProblems();
		tapInfo(p, 3);
		// A 1100 ms pause breaks the run of taps: 3 taps, the pause, then 1 tap start nothing, and
		// 3 more make four quick taps, which open hidden settings.
		after(1100);
		tapInfo(p, 1);
		assertNull(shadowOf(p).getNextStartedActivity());
		tapInfo(p, 3);
		Intent i = shadowOf(p).getNextStartedActivity();
		assertEquals(hidden_settings.class.getName(), i.getComponent().getClassName());
		hidden_settings h = Robolectric.buildActivity(hidden_settings.class, i).setup().get();
		// chk16622 is checked when rootHelper is absent and unchecked when it is 0.
		assertTrue(((android.widget.CheckBox)h.findViewById(R.id.chk16622)).isChecked());
		after(100);
		// This option stores getIncmRingName 1, and reload is sent within 500 ms.
		h.findViewById(R.id.chk16572).performClick();
		assertEquals(1, prefs("data").getInt("getIncmRingName", 0));
		after(500);
		nextService("reload");
	}

	@Test
	public void shakeSettingsAreSavedOnlyWhenAllThreeAreNumbers()
	{
		hidden_settings h = openHidden();
		after(100);
		((EditText)h.findViewById(R.id.ed16713)).setText("3");
		((EditText)h.findViewById(R.id.ed16715)).setText("250");
		((EditText)h.findViewById(R.id.ed16717)).setText("");
		h.findViewById(R.id.btn16749).performClick();
		h.findViewById(R.id.chk16572).performClick();
		assertFalse(prefs("data").contains("shakeXThreshold"));
		((EditText)h.findViewById(R.id.ed16717)).setText("40");
		h.findViewById(R.id.btn16749).performClick();
		// With all three numbers the threshold is stored as an int and both times as longs.
		assertEquals(3, prefs("data").getInt("shakeXThreshold", 0));
		assertEquals(250L, prefs("data").getLong("shakeOneDirMaxTime", 0));
		assertEquals(40L, prefs("data").getLong("shakeOneDirMinTime", 0));
	}

	@Test
	public void updateIntervalSchedulesTheAutomaticCheck()
	{
		hidden_settings h = openHidden();
		((Spinner)h.findViewById(R.id.spn16496)).setSelection(2);
		idle();
		assertEquals(60000L, prefs("autoupdate").getLong("interval", 0));
		assertNotNull(shadowOf((android.app.AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		after(1000);
		assertTrue(text(h, R.id.tv16482), text(h, R.id.tv16482).matches("Next Update: \\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		((Spinner)h.findViewById(R.id.spn16496)).setSelection(0);
		idle();
		assertEquals(0L, prefs("autoupdate").getLong("interval", -1));
		after(1000);
		assertEquals("Next Update: Off", text(h, R.id.tv16482));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, AutoUpdateReceiver.class)));
	}

	@Test
	public void exceptionAndFileLogViewers()
	{
		prefs("uncaught_exeption").edit().putString("lastViewedExeption", "java.lang.RuntimeException: old").commit();
		prefs("IntLog").edit().putString("log", "stored log").commit();
		hidden_settings h = openHidden();
		// The button shows only while an exception is stored; its neutral button clears it and
		// hides the button.
		assertTrue(shown(h, R.id.btn16553));
		h.findViewById(R.id.btn16553).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("java.lang.RuntimeException: old", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(prefs("uncaught_exeption").contains("lastViewedExeption"));
		assertFalse(shown(h, R.id.btn16553));
		// The file log button opens log_activity with logSource "file".
		h.findViewById(R.id.btn16562).performClick();
		Intent log = shadowOf(h).getNextStartedActivity();
		assertEquals(log_activity.class.getName(), log.getComponent().getClassName());
		assertEquals("file", log.getStringExtra("logSource"));
	}

	@Test
	public void crashButtonCrashesTheServiceAndTheExceptionIsOffered()
	{
		ServiceController<MainService> svc = boot(1);
		hidden_settings h = openHidden();
		h.findViewById(R.id.btn16761).performClick();
		try{
			svc.withIntent(nextService("CRASH")).startCommand(0, 2);
			after(200);
			fail("the service crashes");
		}catch(RuntimeException e){
			try{
				// The crash is handed to the default handler as an uncaught exception would be,
				// with the exit swallowed; within 500 ms exception_dialog starts and the stored
				// text names the crash.
				Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			}catch(NoExit.ExitException exit){
			}
		}
		after(500);
		assertEquals(exception_dialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(prefs("uncaught_exeption").getString("lastExeption", "").contains("Test Exception in Service"));
	}

	@Test
	public void clearPrefsIdsAndTypedCommand()
	{
		prefs("data").edit().putInt("rootHelper", 0).putInt("answerProxy", 1).commit();
		prefs("serv").edit().putInt("lastServState", 1).commit();
		hidden_settings h = openHidden();
		assertFalse(((android.widget.CheckBox)h.findViewById(R.id.chk16622)).isChecked());
		// Clearing removes keys from both data and serv, so chk16622 reads checked again.
		h.findViewById(R.id.btn16826).performClick();
		assertFalse(prefs("data").contains("answerProxy"));
		assertFalse(prefs("serv").contains("lastServState"));
		assertTrue(((android.widget.CheckBox)h.findViewById(R.id.chk16622)).isChecked());

		// The ids button shows a dialog whose text starts with the SERIAL line.
		h.findViewById(R.id.btn16838).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("SERIAL: "));

		((EditText)h.findViewById(R.id.ed16862)).setText("test_focus");
		// The typed text becomes the action of a MainService start.
		h.findViewById(R.id.btn16859).performClick();
		idle();
		Intent cmd = shadowOf(app).getNextStartedService();
		assertEquals("test_focus", cmd.getAction());
		assertEquals(MainService.class.getName(), cmd.getComponent().getClassName());
	}
}
