/*
 * Drives incoming and outgoing calls through MainService the way Android would. start() writes
 * "data" options, adds a binary proximity sensor and boots. phone() sets Robolectric's call state,
 * broadcasts PHONE_STATE and hands MainService every start the app asked for. Tests then feed
 * proximity readings, guard touches or a volume key, and move the main looper's clock with later()
 * so timers fire. Checks read IntLog's text, the "serv" preferences and the next started service.
 * start() must run first because it sets svc and proximity, which the other helpers use.
 */
package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** J8–J19: incoming and outgoing calls, from the call state, sensor event, touch or key to the answer method and its result. */
public class CallTest extends AppTest
{
	/**
	 * Set by start() through boot(); deliverAll() hands intents to it, so it is null until start()
	 * runs.
	 */
	ServiceController<MainService> svc;
	Sensor proximity;

	/** A fresh process has no overlay views and no registered receivers in the helpers' statics either. */
	@Before
	public void freshHelpers() throws Exception
	{
		// JUnit runs AppTest.freshProcess before this method. This loop then nulls every non-final
		// static of a View or BroadcastReceiver type in these classes, so nothing from an earlier
		// test's application is left in them.
		for(Class<?> c : new Class<?>[]{ViewsSet.class, AnswerKeyHookView.class, FocusAnswerEndView.class, SPKeepScrOnView.class, PhoneReceiver.class, AlarmReceiver.class})
			for(Field f : c.getDeclaredFields())
				if(Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
					&& (View.class.isAssignableFrom(f.getType()) || BroadcastReceiver.class.isAssignableFrom(f.getType()))){
					f.setAccessible(true);
					f.set(null, null);
				}
	}

	/** Boots with these "data" options (name, value, ...), a binary proximity sensor, and the install-time permissions Android grants. */
	void start(Object... opts)
	{
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// A maximum range of 1 makes the sensor binary: proxi(0f) reads as near and proxi(1f) as
		// far.
		shadowOf(proximity).setMaximumRange(1f);
		shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE)).addSensor(proximity);
		// The options are committed before boot, so the service sees them from its first start.
		options(opts);
		svc = boot(1);
	}

	void options(Object... opts)
	{
		SharedPreferences.Editor e = prefs("data").edit();
		// Arguments are read in name/value pairs, e.g. options("answerMethod", 1) does
		// putInt("answerMethod", 1). An odd count throws ArrayIndexOutOfBoundsException, and a
		// non-Integer value throws ClassCastException.
		for(int k = 0; k < opts.length; k += 2) e.putInt((String)opts[k], (Integer)opts[k + 1]);
		e.commit();
	}

	/** Robolectric's telephony state, then PHONE_STATE as Android broadcasts it; the MainService starts it asked for are delivered. */
	void phone(int state, String extra)
	{
		// The telephony state is set before the broadcast, so a receiver that asks
		// TelephonyManager gets the same state the intent carries.
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "5551234");
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra)
			.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
		idle();
		deliverAll();
	}

	void ring()
	{
		phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
	}

	void offHook()
	{
		phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
	}

	/** Idle, then the after-call timers (1 s, then the 2.5 s idle delay). */
	void hangUp()
	{
		phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
		// 4000 ms covers the 1 s timer plus the 2.5 s idle delay (3.5 s), with some margin.
		later(4000);
	}

	void deliverAll()
	{
		Intent i;
		// Uses peek, so a start of another service, such as TempService's "ANSWER", stays queued
		// for assertAnsweredByApi. The loop stops at the first such intent, so any MainService
		// starts queued behind it are not delivered.
		while((i = shadowOf(app).peekNextStartedService()) != null && i.getComponent().getClassName().equals(MainService.class.getName()))
			deliver(svc);
	}

	void later(long ms)
	{
		// Advances the paused main looper's clock and runs every posted task that falls due within
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A proximity reading (0 near, 1 far) to the registered listeners, then the 40 ms debounce. */
	void proxi(float v)
	{
		shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(proximity).setValues(new float[]{v}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), proximity);
		// 50 ms is past the 40 ms debounce, so the reading has taken effect when this returns.
		later(50);
	}

	void volumeKeyDown()
	{
		// keyHookView is a static that exists only after a ring with answerVolume started the key
		// hook; without it this line throws NullPointerException.
		AnswerKeyHookView.keyHookView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		idle();
	}

	void touchGuard(int action)
	{
		// transparentView exists only once the click guard has been shown, as after proxi(1f) in
		// the touch tests.
		ViewsSet.transparentView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
		idle();
	}

	String log()
	{
		return IntLog.getStr();
	}

	int serv(String key)
	{
		// The default of -1 tells a key that was never written apart from a stored 0.
		return prefs("serv").getInt(key, -1);
	}

	/** The API answer runs in TempService (ITelephonySeparateProc defaults to 1). */
	void assertAnsweredByApi()
	{
		assertTrue(log(), log().contains("Try Answer by API"));
		// getNextStartedService removes this intent from the queue, so each call of this check
		// uses up one TempService start.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(TempService.class.getName(), i.getComponent().getClassName());
		assertEquals("ANSWER", i.getAction());
	}

	/** Also the unanswered-call vibration (vibrUnansEnd): only after a ring that was not answered. */
	@Test
	public void callStatesAreTracked()
	{
		start("vibrUnansEnd", 1, "vibrUnansEnd_time", 60);
		ring();
		assertTrue(log().contains("[Static phoneStateReceiver]: RING") && log().contains("[Dinamic phoneStateReceiver]: RING"));
		assertEquals(0, serv("lastStaticState"));
		assertEquals(0, serv("PhoneState"));
		offHook();
		// As asserted across this test, the state codes are 0 for ringing, 1 for off hook and 2
		// for idle.
		assertEquals(1, serv("lastStaticState"));
		assertEquals(1, serv("PhoneState"));
		assertEquals(1, serv("isInCall"));
		assertEquals(0, serv("callType"));
		hangUp();
		assertEquals(2, serv("lastStaticState"));
		assertEquals(2, serv("PhoneState"));
		assertEquals(0, serv("isInCall"));
		// The first call went off hook, so it counts as answered and gives no unanswered
		// vibration.
		assertFalse(log().contains("ring is unanswered"));
		assertFalse(log(), log().contains("vibra(60)"));
		// This ring goes straight to idle, which is the unanswered case that should vibrate for
		// vibrUnansEnd_time (60 ms).
		ring();
		hangUp();
		assertTrue(log(), log().contains("ring is unanswered"));
		assertEquals(log(), 60, shadowOf((Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void ringStartsTheRingRoutine()
	{
		start("answerVolume", 1, "answerProxy", 1, "getIncmRingName", 1);
		ring();
		assertEquals(1, serv("_dntSaveRing"));
		assertTrue(log(), log().contains("Accelerometer sensor Started"));
		assertTrue(log(), log().contains("In Call Proximity sensor Started"));
		assertTrue(log(), log().contains("Start Key Hook"));
		// At least two listeners: the accelerometer and the in-call proximity sensor logged above.
		assertTrue(shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE)).getListeners().size() >= 2);
	}

	@Test
	public void answerByProximityCover()
	{
		start("answerProxy", 1, "proxiyFalseFilter", 4, "answerMethod", 1);
		ring();
		// An uncovered reading first; only the change to covered in the next step should answer.
		proxi(1f);
		assertFalse(log().contains("Try ANSWER"));
		proxi(0f);
		assertTrue(log(), log().contains("Answer By Proxi"));
		assertAnsweredByApi();
	}

	@Test
	public void answerByTouchReleaseThenProximity()
	{
		start("answerProxy", 1, "proxiyFalseFilter", 1, "answerMethod", 1);
		ring();
		proxi(1f);
		assertTrue(log(), log().contains("[ViewsSet]: doShowClickGuard()"));
		touchGuard(MotionEvent.ACTION_DOWN);
		// A down and then an up counts as touch and release, which is stored as clickGuard_clicked
		// = 1.
		touchGuard(MotionEvent.ACTION_UP);
		assertEquals(1, serv("clickGuard_clicked"));
		assertFalse(log().contains("Try ANSWER"));
		proxi(0f);
		assertTrue(log(), log().contains("Answer By Touch, Release and Proxi"));
		assertAnsweredByApi();
	}

	/** Mode 2 ("touch and proximity"): a touch while the sensor is covered answers at once. */
	@Test
	public void touchWhileCoveredAnswersInTouchAndProximityMode()
	{
		start("answerProxy", 1, "proxiyFalseFilter", 2, "answerMethod", 1);
		ring();
		proxi(1f);
		// Covering the sensor alone does not answer in mode 2; the touch that follows while it is
		// covered does.
		proxi(0f);
		assertFalse(log().contains("Try ANSWER"));
		touchGuard(MotionEvent.ACTION_DOWN);
		assertTrue(log(), log().contains("Answer By Touch and Proxi"));
		assertAnsweredByApi();
	}

	/** preAnswerVib vibrates (the answer time) 20 ms after the app's answer; vibrAnswer, once off hook, a pulse and then two more on its own timers. */
	@Test
	public void answerVibrations() throws Exception
	{
		start("answerVolume", 1, "answerMethod", 1, "preAnswerVib", 1, "vibrAnswer", 1, "vibrAnswer_time", 30);
		ring();
		volumeKeyDown();
		later(50);
		// Splitting with limit -1 gives one more piece than there are matches, so 2 means exactly
		// one "vibra(30)", the preAnswerVib one, after the 50 ms that pass the 20 ms delay.
		assertEquals(log(), 2, log().split("vibra\\(30\\)", -1).length);
		offHook();
		// The vibrAnswer timers are waited for in real time, up to 100 × 50 ms = 5 s. The test
		// expects five pieces: the preAnswerVib pulse plus the three from vibrAnswer.
		for(int k = 0; k < 100 && log().split("vibra\\(30\\)", -1).length < 5; k++) Thread.sleep(50);
		assertEquals(log(), 5, log().split("vibra\\(30\\)", -1).length);
	}

	@Test
	public void answerByVolumeKey()
	{
		start("answerVolume", 1, "answerMethod", 1);
		ring();
		volumeKeyDown();
		assertTrue(log(), log().contains("Answer By Volume Key"));
		assertAnsweredByApi();
	}

	@Test
	public void autoAnswerAfterItsDelay()
	{
		start("autoAnswerAlways", 1, "autoAnswerDelay", 2, "answerMethod", 1);
		ring();
		// autoAnswerDelay 2 means 2000 ms: at 1900 ms there is no answer yet, and at 2100 ms there
		// is one.
		later(1900);
		assertFalse(log().contains("Try ANSWER"));
		later(200);
		assertTrue(log(), log().contains("do Auto Answer"));
		assertAnsweredByApi();
	}

	/** The wired-headset option answers only with a wired headset plugged in. */
	@Test
	public void autoAnswerWiredHeadsetOnlyWithTheHeadset()
	{
		start("autoAnswerHS", 1, "answerMethod", 1);
		ring();
		later(100);
		assertFalse(log().contains("Try ANSWER"));
		// Ends the unanswered call so the next ring starts clean, this time with the headset
		// plugged in.
		hangUp();
		((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		ring();
		later(100);
		assertTrue(log(), log().contains("do Auto Answer"));
	}

	/** J16: each answer method of onAnswerChannel, on one call after another (each call is tracked and answered anew). */
	@Test
	public void eachAnswerMethodRuns()
	{
		start("answerVolume", 1);
		String[][] expect = {
			{"Try Answer by simulate HS button", "Simulate HS button down", "Simulate HS button up"},
			{"Try Answer by API"},
			{"Try Answer by service call", "!cant find Field <TRANSACTION_answerRingingCall>"},
			{"Try Answer by inject key event", "STDIN.write(input keyevent 79)"}};
		for(int m = 0; m < 4; m++){
			// m runs through answerMethod 0 to 3. answerSU is 1 only for method 3, which sends its
			// key event through the su shell.
			options("answerMethod", m, "answerSU", m == 3 ? 1 : 0);
			// "reload" makes MainService read the changed options again before the next call.
			app.startService(new Intent("reload", null, app, MainService.class));
			deliverAll();
			// Clearing the log means the expected lines can come only from this call.
			IntLog.clear();
			ring();
			volumeKeyDown();
			later(300);
			// method 3 writes to the su shell from its own thread
			for(long t = System.currentTimeMillis(); !log().contains(expect[m][expect[m].length - 1]) && System.currentTimeMillis() - t < 10000; later(100))
				try{ Thread.sleep(50); }catch(InterruptedException e){ }
			for(String s : expect[m]) assertTrue("method " + m + ": " + s + "\n" + log(), log().contains(s));
			// Taking method 1's queued TempService start lets deliverAll reach the MainService
			// starts that come after it.
			if(m == 1) assertEquals("ANSWER", shadowOf(app).getNextStartedService().getAction());
			offHook();
			assertEquals(1, serv("isInCall"));
			hangUp();
		}
	}

	@Test
	public void touchOnTheRingGuardSilencesTheRing()
	{
		start("answerProxy", 1, "proxiyFalseFilter", 1, "ringMin", 1, "ringMinMode", 0);
		ring();
		((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		touchGuard(MotionEvent.ACTION_UP);
		assertTrue(log(), log().contains("Set Min Ring Volume"));
		assertEquals(1, ((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(1, serv("_ringMinimized"));
	}

	@Test
	public void outgoingCallVibratesWhenConnectedAndWhenAnswered()
	{
		start("vibrOutgoingStart", 1, "vibrOutgoingStart_time", 40, "vibrOutgoingAnswered", 1, "vibrOutgoingAnswered_time", 120);
		// An ordered broadcast whose initial result data is the dialled number "5551234".
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), null, null, null, 0, "5551234", null);
		idle();
		deliverAll();
		assertTrue(log(), log().contains("OUTGOING"));
		offHook();
		assertEquals(1, serv("callType"));
		assertTrue(log(), log().contains("vibra(40)"));
		assertTrue(MainService.waitOutgoingAnswer);
		// A notification whose text is a running call timer ("0:01"), posted as if from a dialer.
		// The test expects this to mark the outgoing call as answered.
		Notification n = new Notification.Builder(app, "c").setContentText("0:01").build();
		Robolectric.buildService(NotificationReceiverService.class).create().get()
			.onNotificationPosted(new StatusBarNotification("dialer", "dialer", 1, null, 0, 0, n, Process.myUserHandle(), null, 0L));
		assertFalse(MainService.waitOutgoingAnswer);
		assertTrue(log(), log().contains("vibra(120)"));
		assertEquals(120, shadowOf((Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void stopUnregistersTheCallReceivers()
	{
		start();
		app.startService(new Intent("stop", null, app, MainService.class));
		// Stopping can end the process; NoExit turns that into an ExitException, which is caught
		// here.
		try{
			deliverAll();
		}catch(NoExit.ExitException e){
		}
		// Matching by name prefix also covers nested and anonymous classes, whose names start with
		// PhoneReceiver's name followed by "$".
		for(org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			assertFalse(w.broadcastReceiver.getClass().getName(), w.broadcastReceiver.getClass().getName().startsWith(PhoneReceiver.class.getName()));
	}
}
