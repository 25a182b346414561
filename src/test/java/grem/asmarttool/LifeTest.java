/*
 * Drives MainService under Robolectric through reload, restarts after a crash or from cache, alarm
 * wake-ups, foreground notification modes and the accessibility service. Results are checked
 * through the shared IntLog text, SharedPreferences files and shadowed system services. Helpers
 * hand start intents to a ServiceController, list scheduled alarms aimed at MainService, and seed
 * the "serv" and "data" preferences as a prior run would leave them. A test needing a prior run
 * calls ranBefore before boot so the values exist when the service starts. Nothing queued on the
 * main looper runs until idle or idleFor is called, so each test advances it explicitly.
 */
package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** J3–J7: reload, restart accounting, keep-alive wake-ups, foreground notification, accessibility service. */
public class LifeTest extends AppTest
{
	/**
	 * Controller of the booted service, kept so later start commands reach the same MainService
	 * instance.
	 */
	ServiceController<MainService> svc;

	/**
	 * startService only records the intent in the shadow application; popping it and passing it to
	 * startCommand (flags 0, startId 3) runs onStartCommand, and idling the main looper then runs
	 * whatever that call posted.
	 */
	static void send(Context app, ServiceController<MainService> svc, String action)
	{
		app.startService(new Intent(action, null, app, MainService.class));
		Intent i = shadowOf((android.app.Application)app).getNextStartedService();
		svc.withIntent(i).startCommand(0, 3);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the main looper's clock forward by ms and runs every task that falls due in that
	 * window, whereas idle runs only tasks due now.
	 */
	void idleFor(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Alarms that start MainService (the Restarter's), as the intents they carry. */
	List<Intent> restartAlarms()
	{
		// Keeps only alarms whose saved intent names a class ending in ".MainService", so other
		// alarms such as IdleDelayTimer are left out.
		List<Intent> res = new ArrayList<>();
		for(ScheduledAlarm a : shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()){
			Intent i = shadowOf(a.operation).getSavedIntent();
			if(i.getComponent().getClassName().endsWith(".MainService")) res.add(i);
		}
		return res;
	}

	/** serv/data as a previous run of the service left them (idle, version known). */
	void ranBefore(int lastServState)
	{
		// lastServState is the value the tests vary: the crash test passes 1 and expects a
		// crash-in-idle count, the cache tests pass 0.
		prefs("serv").edit().putInt("lastServState", lastServState).putInt("lastStaticState", 2).putInt("PhoneState", 2).commit();
		prefs("data").edit().putInt("version", 1).commit();
	}

	@Test
	public void reloadRereadsSettingsAndReappliesReceivers()
	{
		svc = boot(1);
		assertEquals(2, restartAlarms().size());
		// Only the stored setting changes, so the alarm count can drop from 2 to 0 only if reload
		// reads "data" again and stops the Restarter.
		prefs("data").edit().putInt("restarter", 0).commit();
		send(app, svc, "reload");
		assertTrue(IntLog.getStr().contains("[MainService]: start command: reload"));
		assertTrue(IntLog.getStr().contains("[Restarter]: doStop"));
		assertEquals(0, restartAlarms().size());
		// the screen receiver was taken down and registered again
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idleFor(100);
		assertTrue(IntLog.getStr().contains("Screen OFF detected"));
	}

	@Test
	public void restartAfterCrashIsCountedAndLogsMerged()
	{
		ranBefore(1);
		prefs("data").edit().putInt("logToFile", 1).commit();
		prefs("IntLog").edit().putString("log", "line before the crash\n").commit();
		// IntLog is static, so file logging switched on by logToFile is stopped in finally even if
		// boot throws; otherwise it would carry into later tests.
		try{
			boot(1);
		}finally{
			IntLog.stopLogToFile();
		}
		assertEquals(1, prefs("serv").getInt("crashInIdleCount", 0));
		assertTrue(IntLog.getStr().contains("Service restarted after crash in idle"));
		String merged = prefs("IntLogAll").getString("log", "");
		// The log kept from before the crash sits between the BEFORE STOP and STOP POINT markers,
		// followed by the restart lines and the END RESTART FRAGMENT marker.
		assertTrue(merged, merged.contains("------BEFORE STOP------\nline before the crash\n------STOP POINT------"));
		assertTrue(merged.contains("Service restarted after crash in idle\n"));
		assertTrue(merged.endsWith("------END RESTART FRAGMENT------\n"));
	}

	@Test
	public void cachedRestartIsCountedAndReplayedByTheRestarter() throws Exception
	{
		ranBefore(0);
		svc = boot(1);
		// Android made a new instance in the same process for the next call-state intent
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "IDLE"));
		idle();
		// A second controller built from the started intent runs onCreate and onStartCommand on a
		// new instance, which the service counts as a restart from cache and answers with
		// killSelf.
		ServiceController<MainService> second = Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
		second.startCommand(0, 1);
		idleFor(100);
		assertEquals(1, prefs("serv").getInt("cachInIdleCount", 0));
		assertTrue(IntLog.getStr().contains("Service restarted from cache in idle"));
		assertTrue(IntLog.getStr().contains("[MainServise]: killSelf"));
		List<Intent> restart = restartAlarms();
		assertEquals(2, restart.size());
		// The first restart alarm carries the call-state action that was pending, "IDLE", so the
		// restarted service can replay it.
		assertEquals("IDLE", restart.get(0).getAction());
		// the process ended; the Restarter's alarm starts the service again with that action
		freshProcess();
		// Sending the alarm's PendingIntent fires it at once instead of waiting for its trigger
		// time.
		shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		idle();
		Intent again = shadowOf(app).getNextStartedService();
		assertEquals("IDLE", again.getAction());
		Robolectric.buildService(MainService.class, again).create().startCommand(0, 1);
		idle();
		assertTrue(IntLog.getStr().contains("[MainService]: start command: IDLE"));
		// lastServState becomes 1 once the replayed IDLE command has been handled.
		assertEquals(1, prefs("serv").getInt("lastServState", 0));
	}

	@Test
	public void riseReceiverAndAlarmTimersWakeTheService() throws Exception
	{
		ranBefore(0);
		svc = boot(1);
		// An explicit-component broadcast reaches RiseReceiver, which starts MainService with an
		// empty action string.
		app.sendBroadcast(new Intent().setComponent(new ComponentName(app, RiseReceiver.class)));
		idle();
		Intent rise = shadowOf(app).getNextStartedService();
		assertEquals("", rise.getAction());
		assertEquals(MainService.class.getName(), rise.getComponent().getClassName());
		// the call ends: 1 s later the after-call timer arms the named one-shot alarm IdleDelayTimer
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "IDLE"));
		idle();
		deliver(svc);
		// 1100 ms passes the 1 s after-call timer with a 100 ms margin.
		idleFor(1100);
		ScheduledAlarm timer = null;
		// If several alarms carry the IdleDelayTimer action, the last one listed is kept.
		for(ScheduledAlarm a : shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if("IdleDelayTimer".equals(shadowOf(a.operation).getSavedIntent().getAction())) timer = a;
		assertNotNull(timer);
		// Cleared so the checks that follow see only lines written after the alarm fires.
		IntLog.clear();
		timer.operation.send();
		idle();
		assertTrue(IntLog.getStr().contains("[AlarmTimersReceiver]: Action = IdleDelayTimer"));
		deliver(svc);
		assertTrue(IntLog.getStr().contains("[MainService]: start command: IdleDelayTimer"));
		// handleTimerEvent did the idle-delay work, so its MTimer twin (due 2.4 s after the alarm was set) is stopped
		idleFor(3000);
		assertFalse(IntLog.getStr().contains(") IdleDelayTimer\n"));
	}

	@Test
	public void foregroundAutoModeStartsAndHidesTheNotification()
	{
		ranBefore(0);
		// foreground 2 is the auto mode: MainService shows notification id 1 and starts
		// AncillaryService with action "foreground".
		prefs("data").edit().putInt("foreground", 2).commit();
		MainService s = boot(1).get();
		Notification n = shadowOf(s).getLastForegroundNotification();
		assertNotNull(n);
		assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
		assertFalse(shadowOf(s).isForegroundStopped());
		Intent anc = shadowOf(app).getNextStartedService();
		assertEquals("foreground", anc.getAction());
		// Running AncillaryService shows it calls startForeground, then leaves the foreground
		// state and stops itself.
		AncillaryService a = Robolectric.buildService(AncillaryService.class, anc).create().startCommand(0, 1).get();
		assertTrue(shadowOf(a).isForegroundStopped());
		assertTrue(shadowOf(a).isStoppedBySelf());
		assertTrue(IntLog.getStr().contains("[AncillaryService]: startForeground"));
	}

	@Test
	public void foregroundMinimumPriority()
	{
		ranBefore(0);
		// foreground 3 asks for the notification at minimum priority.
		prefs("data").edit().putInt("foreground", 3).commit();
		MainService s = boot(1).get();
		assertEquals(Notification.PRIORITY_MIN, shadowOf(s).getLastForegroundNotification().priority);
	}

	@Test
	public void accessibilityServiceStartsAndFeedsMainService() throws Exception
	{
		ranBefore(1);
		// autostart 1 lets onServiceConnected start MainService; 77 is the vibration length in ms
		// checked at the end.
		prefs("data").edit().putInt("autostart", 1).putInt("vibrOutgoingAnswered", 1).putInt("vibrOutgoingAnswered_time", 77).commit();
		AccessibilitySvc a = Robolectric.setupService(AccessibilitySvc.class);
		a.onServiceConnected();
		// The start intent is only recorded, so it is built into a controller and run by hand.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), start.getComponent().getClassName());
		svc = Robolectric.buildService(MainService.class, start).create();
		svc.startCommand(0, 1);
		idle();
		assertTrue(MainService.serviceStarted);
		// key events
		a.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		boolean relayed = false;
		// Scans all sent broadcasts for the relayed key, whose action is the package name joined
		// to the key code's name.
		for(Intent b : shadowOf(app).getBroadcastIntents()) relayed |= "grem.asmarttool.KEYCODE_MEDIA_PLAY_PAUSE".equals(b.getAction());
		assertTrue(relayed);
		// foreground app change: an always-on-display app comes up
		AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
		root.setPackageName("com.samsung.android.app.aodservice");
		shadowOf(a).setRootInActiveWindow(root);
		AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		e.setPackageName("com.samsung.android.app.aodservice");
		e.setClassName("com.samsung.android.app.aodservice.AODActivity");
		a.onAccessibilityEvent(e);
		// The flag is set asynchronously, so the test sleeps in real time between looper idles,
		// for at most 250 × 20 ms = 5 s.
		for(int i = 0; i < 250 && MainService.getAODStarted() == 0; i++){
			Thread.sleep(20);
			idle();
		}
		assertEquals(1, MainService.getAODStarted());
		assertTrue(IntLog.getStr().contains("! ACTIVE WINDOW: com.samsung.android.app.aodservice"));
		// outgoing call answered: the dialer's call timer text appears while an answer is awaited
		MainService.waitOutgoingAnswer = true; // set by the outgoing call's off-hook (J19)
		AccessibilityNodeInfo timer = AccessibilityNodeInfo.obtain();
		// Text the dialer shows once the outgoing call is answered; reading it clears
		// waitOutgoingAnswer.
		timer.setText("Calling 0:01");
		AccessibilityEvent c = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
		shadowOf(c).setSourceNode(timer);
		a.onAccessibilityEvent(c);
		assertFalse(MainService.waitOutgoingAnswer);
		assertTrue(IntLog.getStr().contains("[AccessibilitySvc]: Calling 0:01\n"));
		// The 77 ms set in vibrOutgoingAnswered_time shows the answered-call vibration ran.
		assertEquals(77, shadowOf((Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}
}
