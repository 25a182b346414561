/*
 * Drives MainService's start-intent commands against a service booted before each test, and checks
 * their effects through Robolectric shadows: overlay windows added and later removed, system
 * settings written, activities and services started, processes killed and lines added to IntLog.
 * Each test starts from the running service with IntLog cleared, sends an action through the
 * shared send helper, then idles or advances the main looper before asserting, because several
 * commands act from posted, delayed work. The one controller in svc is the target of every
 * command, so state set on it by one step is seen by the next.
 */
package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** J42: the service commands, sent to the running service as its start intents. */
public class CommandTest extends AppTest
{
	/**
	 * Controller of the service booted in running(); send, startCommand and svc.get() all act on
	 * this same instance.
	 */
	ServiceController<MainService> svc;

	@Before
	public void running() throws Exception
	{
		svc = boot(1);
		// Cleared after boot, so the log assertions only see lines written by the test's own
		// commands and not by the boot.
		IntLog.clear();
	}

	/**
	 * Sends a command through LifeTest.send with this test's application and service, so every
	 * command here takes the same route.
	 */
	void send(String action)
	{
		LifeTest.send(app, svc, action);
	}

	/**
	 * Moves the main looper clock forward by ms and runs posted work that falls due in that time,
	 * so delayed removals and kills happen at a point the test chooses.
	 */
	void idleFor(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Reads the views attached to the window manager through its Robolectric shadow; tests compare
	 * counts against a baseline, not absolute numbers, because other views can already be
	 * attached.
	 */
	List<android.view.View> overlays()
	{
		return ((ShadowWindowManagerImpl)Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@Test
	public void overlayTestsShowAndRemoveTheirViews()
	{
		// Baseline taken before any command, so each later count measures only the overlays the
		// test commands add.
		int before = overlays().size();
		send("test_guard_view");
		// The guard test adds at least three views, and all are gone again once 5100 ms have
		// passed.
		assertTrue(overlays().size() >= before + 3);
		idleFor(5100);
		assertEquals(before, overlays().size());
		send("test_dim_view");
		// The dim test adds exactly one view, also removed by 5100 ms.
		assertEquals(before + 1, overlays().size());
		idleFor(5100);
		assertEquals(before, overlays().size());
		send("test_answer_view");
		assertTrue(overlays().size() > before);
		idleFor(5100);
		assertEquals(before, overlays().size());
		// The focus test adds one view, removed by 1500 ms, and then reports through a broadcast.
		send("test_focus");
		assertEquals(before + 1, overlays().size());
		idleFor(1500);
		assertEquals(before, overlays().size());
		Intent result = null;
		// Keeps the last matching broadcast; the -1 default below tells a missing result extra
		// apart from the expected 0.
		for(Intent b : shadowOf(app).getBroadcastIntents())
			if("grem.asmarttool.problem_test_focus_result".equals(b.getAction())) result = b;
		assertNotNull(result);
		assertEquals(0, result.getIntExtra("result", -1));
	}

	@Test
	public void screenRotationSpeakerAndLogCommands() throws Exception
	{
		// With the screen not interactive, scr_on is expected to start UnlockActivity.
		shadowOf((PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		send("scr_on");
		assertEquals(UnlockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf((PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		// DeviceAdminLock is made the active admin first; with it, scr_off leaves the keyguard
		// locked.
		shadowOf((DevicePolicyManager)app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, DeviceAdminLock.class));
		send("scr_off");
		assertTrue(((KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
		send("rotate90");
		// user_rotation counts quarter turns: rotate90 stores 1 and rotate270 stores 3.
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), "user_rotation"));
		send("rotate270");
		assertEquals(3, Settings.System.getInt(app.getContentResolver(), "user_rotation"));
		send("rotate_auto_on");
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), "accelerometer_rotation"));
		send("rotate_auto_off");
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), "accelerometer_rotation"));
		send("force_sp_on"); // the host's AudioSystem keeps no forced use, so the code reports no change
		assertTrue(IntLog.getStr().contains("try AudioSystem.setForceUse(FOR_COMMUNICATION(0), FORCE_SPEAKER(1))\n"));
		// The LOG command carries its text in the logStr extra and is started directly, then
		// handed to the service with deliver.
		app.startService(new Intent("LOG", null, app, MainService.class).putExtra("logStr", "a line for the log"));
		deliver(svc);
		assertTrue(IntLog.getStr().contains(") a line for the log\n"));
	}

	@Test
	public void processCommands()
	{
		// Fixed pid so the kill checks can name it; GetPIDReceiver answers with a service start
		// whose action puts the pid after '#'.
		ShadowProcess.setPid(4321);
		app.sendBroadcast(new Intent().setComponent(new ComponentName(app, GetPIDReceiver.class)));
		idle();
		Intent kill = shadowOf(app).getNextStartedService();
		assertEquals("killPID#4321", kill.getAction());
		// The kill request is delivered as start id 3 and done by the time 30 ms have passed.
		svc.withIntent(kill).startCommand(0, 3);
		idleFor(30);
		assertTrue(ShadowProcess.wasKilled(4321));
		// Cleared so the next check only sees the kill made by KILL_SELF, which kills the same pid
		// 4321 but not at once: it has not happened before the looper moves and has by 120 ms.
		ShadowProcess.clearKilledProcesses();
		send("KILL_SELF");
		assertFalse(ShadowProcess.wasKilled(4321));
		idleFor(120);
		assertTrue(ShadowProcess.wasKilled(4321));
		// CRASH throws from posted work, so the exception comes out of idleFor and its message is
		// checked.
		send("CRASH");
		try{
			idleFor(120);
			fail("no crash");
		}catch(RuntimeException e){
			assertEquals("Test Exception in Service", e.getMessage());
		}
	}

	@Test
	public void dialogAnswerMailsTheMasterLog()
	{
		// the settings master's end (J39) asks whether to mail its log: pending flag and serv_dialog as it shows them
		MainService s = svc.get();
		// Sets the pending flag the master leaves, and builds the dialog intent from the service's
		// own fields so the test shows what the service would show.
		s.masterLogPending = 1;
		Intent dialog = new Intent(s.dialogIntent).putExtra("mes", s.sendLogMessage).putExtra("pos", s.sendLogPositive).putExtra("neg", s.sendLogNegative);
		Robolectric.buildActivity(serv_dialog.class, dialog).setup();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The button click can end the process, which surfaces as NoExit.ExitException; catching
		// it lets the test go on to read the result.
		try{
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}catch(NoExit.ExitException e){
		}
		Intent res = shadowOf(app).getNextStartedService();
		// The positive answer comes back as a service start with action dialog_res#1.
		assertEquals("dialog_res#1", res.getAction());
		// Delivering that answer starts a mail send with the master log and resets the pending
		// flag to 0.
		svc.withIntent(res).startCommand(0, 3);
		idle();
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("ASmartTool master log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(0, s.masterLogPending);
	}

	@Test
	public void stopThenStart() throws Exception
	{
		send("stop");
		// stop writes autostart 0 and lastServState 0 and ends with killSelf, as the log lines
		// show.
		assertTrue(IntLog.getStr().contains("-------Stop-------"));
		assertEquals(0, prefs("data").getInt("autostart", -1));
		assertEquals(0, prefs("serv").getInt("lastServState", -1));
		assertTrue(IntLog.getStr().contains("[MainServise]: killSelf"));
		// the process ended; the main screen's switch sends "start"
		freshProcess();
		// After freshProcess, a new MainService is built from the started "start" intent and given
		// start id 1, as on a fresh launch; both flags then read 1 again.
		app.startService(new Intent("start", null, app, MainService.class));
		Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		idle();
		assertEquals(1, prefs("data").getInt("autostart", -1));
		assertEquals(1, prefs("serv").getInt("lastServState", -1));
		assertTrue(IntLog.getStr().contains("[MainService]: start command: start"));
	}
}
