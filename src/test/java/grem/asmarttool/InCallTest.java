package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

/** J20–J30: in call, after the call, ringing, alarm volume. Each test starts where Android starts the job. */
public class InCallTest extends AppTest
{
	ServiceController<MainService> svc;
	AudioManager am = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
	Sensor proximity;
	float range = 1f;

	/** Boots the service with the given "data" options (name, value pairs) and a proximity sensor on the device. */
	MainService start(Object... opts)
	{
		android.content.SharedPreferences.Editor e = prefs("data").edit();
		for(int i = 0; i < opts.length; i += 2)
			if(opts[i + 1] instanceof String) e.putString((String)opts[i], (String)opts[i + 1]);
			else e.putInt((String)opts[i], (Integer)opts[i + 1]);
		e.putInt("rootHelper", 0).commit();
		shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_CONNECT,
			android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
		am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(range);
		shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE)).addSensor(proximity);
		svc = boot(1);
		return svc.get();
	}

	/** The phone goes to a call state as Android tells it: telephony state, then the PHONE_STATE broadcast; the services it asked for are delivered. */
	void phone(int state, String extra)
	{
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "12345");
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra)
			.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "12345"));
		idle();
		while(shadowOf(app).peekNextStartedService() != null) deliver(svc);
	}

	void ring() { phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING); }
	void offHook() { phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK); }
	void hangUp() { phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE); }

	/** The proximity sensor reports a distance (0 near, 1 far). */
	void distance(float cm)
	{
		shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
			org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{cm}).build(), proximity);
		after(100);
	}

	void after(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The overlay windows the app has added. */
	java.util.List<android.view.View> views()
	{
		return ((org.robolectric.shadows.ShadowWindowManagerImpl)org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/** A system setting changed: Android notifies content://settings observers. */
	void settingsChanged()
	{
		app.getContentResolver().notifyChange(android.provider.Settings.System.CONTENT_URI, null);
		idle();
	}

	@Test
	public void j20ScreenOffNearTheEarAndItsResetAfterTheCall() throws Exception
	{
		shadowOf((android.app.admin.DevicePolicyManager)app.getSystemService(Context.DEVICE_POLICY_SERVICE))
			.setActiveAdmin(new android.content.ComponentName(app, DeviceAdminLock.class));
		start("proxiWl", 1);
		ring();
		offHook();
		android.os.PowerManager.WakeLock wl = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
		assertEquals("ASmartTool in Call Screen Auto Off", shadowOf(wl).getTag());
		assertTrue(wl.isHeld());
		shadowOf((android.os.PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		hangUp();
		after(4000);
		assertFalse(wl.isHeld());
		android.app.KeyguardManager km = (android.app.KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE);
		for(int i = 0; i < 100 && !km.isKeyguardLocked(); i++) Thread.sleep(10);
		assertTrue(IntLog.getStr(), km.isKeyguardLocked() && IntLog.getStr().contains("Try reset proxi wake lock"));
	}

	/** partWL: the partial wake lock is taken again at each call's connect; setConstantPartWL keeps it held after the call. */
	@Test
	public void partialWakeLockInTheCallAndItsConstantMode()
	{
		start("partWL", 1);
		ring();
		offHook();
		hangUp();
		after(1500);
		assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
		ring();
		offHook();
		android.os.PowerManager.WakeLock wl = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
		assertTrue(IntLog.getStr(), wl.isHeld());
		prefs("data").edit().putInt("setConstantPartWL", 1).commit();
		app.startService(new Intent("reload", null, app, MainService.class));
		deliver(svc);
		hangUp();
		after(1500);
		assertTrue(wl.isHeld());
	}

	/** answerTone beeps once the answered call's audio mode is in call; sleepDelayAfterCall takes a 30 s partial wake lock after the call. */
	@Test
	public void answerToneAndWakeLockAfterTheCall() throws Exception
	{
		start("answerTone", 1, "sleepDelayAfterCall", 1);
		ring();
		offHook();
		am.setMode(AudioManager.MODE_IN_CALL);
		for(int i = 0; i < 500 && org.robolectric.shadows.ShadowToneGenerator.getPlayedTones().isEmpty(); i++) Thread.sleep(10);
		assertEquals(1, org.robolectric.shadows.ShadowToneGenerator.getPlayedTones().size());
		hangUp();
		after(1100);
		assertTrue(IntLog.getStr(), IntLog.getStr().contains("Set autorelease PARTIAL_WAKE_LOCK for 30 s. After Call \n"));
	}

	/** J20 headset screen-off (offHookHSScrOff): a wired headset in a call turns the screen off, taking it off turns it on; with offHookHSScrOffchkGPS not while GPS is in use. */
	@Test
	public void j20HeadsetScreenOffInACall()
	{
		shadowOf((android.app.admin.DevicePolicyManager)app.getSystemService(Context.DEVICE_POLICY_SERVICE))
			.setActiveAdmin(new android.content.ComponentName(app, DeviceAdminLock.class));
		android.app.KeyguardManager km = (android.app.KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE);
		start("offHookHSScrOff", 1, "offHookHSScrOffchkGPS", 1);
		ring();
		offHook();
		am.setWiredHeadsetOn(true);
		after(200);
		assertTrue(IntLog.getStr(), km.isKeyguardLocked());
		hangUp();
		after(4000);
		shadowOf(km).setKeyguardLocked(false);
		// The next call, the headset still on: GPS in use (serv.GPSstate 1, as onInOutConnection saves it) keeps the screen on, 0 turns it off.
		ring();
		offHook();
		prefs("serv").edit().putInt("GPSstate", 1).commit();
		after(200);
		assertFalse(km.isKeyguardLocked());
		prefs("serv").edit().putInt("GPSstate", 0).commit();
		after(200);
		assertTrue(km.isKeyguardLocked());
		shadowOf((android.os.PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		am.setWiredHeadsetOn(false);
		after(200);
		Intent on = shadowOf(app).getNextStartedActivity();
		assertEquals(IntLog.getStr(), UnlockActivity.class.getName(), on == null ? null : on.getComponent().getClassName());
	}

	@Test
	public void j21AutoSpeakerByProximityWithItsIcon()
	{
		autoSpeakerByProximity();
		// force_sp_on/off (service commands): forcing needs AudioSystem.setForceUse, which the host lacks; the app logs it.
		app.startService(new Intent("force_sp_on", null, app, MainService.class));
		deliver(svc);
		assertTrue(IntLog.getStr().contains("try AudioSystem.setForceUse(FOR_COMMUNICATION(0), FORCE_SPEAKER(1))\n"));
	}

	/** A sensor of range 5 (0 covered, 5 open), the common kind: near and far as with a range of 1. */
	@Test
	public void j21AutoSpeakerWithARange5Sensor()
	{
		range = 5f;
		autoSpeakerByProximity();
	}

	@Test
	public void speakerIconShownTwiceIsRemovedWhole()
	{
		start();
		int shown = views().size();
		svc.get().viewsSet.doShowSPOn();
		svc.get().viewsSet.doShowSPOn();
		svc.get().viewsSet.doRemove();
		assertEquals(shown, views().size());
	}

	/** In a call with autoSpeaker 1: open (the sensor's range) turns the speaker on with its icon, covered (0) turns it off
	 * and, with SPscreenControl "Simulate headset plug", plugs and unplugs a headset so that the phone turns the screen off. */
	void autoSpeakerByProximity()
	{
		start("autoSpeaker", 1, "SPIcon", 1, "SPscreenControl", 2);
		ring();
		offHook();
		int shown = views().size();
		distance(range);
		assertTrue(IntLog.getStr(), am.isSpeakerphoneOn());
		assertEquals(shown + 1, views().size());
		assertFalse(IntLog.getStr().contains("Simulate HS plug"));
		// The host gives one receiver a single pending result for ordered broadcasts sent back to back and finishes it
		// twice: the app's plug receiver, which only logs them, is taken off here.
		app.unregisterReceiver(svc.get().answerEndCall.plugReceiver);
		distance(0f);
		assertFalse(am.isSpeakerphoneOn());
		assertEquals(IntLog.getStr(), shown, views().size());
		java.util.List<Intent> plug = new java.util.ArrayList<Intent>();
		for(Intent i : shadowOf(app).getBroadcastIntents()) if(Intent.ACTION_HEADSET_PLUG.equals(i.getAction())) plug.add(i);
		assertEquals(IntLog.getStr(), 2, plug.size());
		assertEquals(1, plug.get(0).getIntExtra("state", -1));
		assertEquals(0, plug.get(1).getIntExtra("state", -1));
	}

	@Test
	public void inCallProximityCheckUnmutesTheMicrophone()
	{
		start("autoSpeaker", 1);
		am.setMicrophoneMute(true);
		offHook();
		assertFalse(IntLog.getStr(), am.isMicrophoneMute());
		assertTrue(IntLog.getStr().contains("Unmute microphone success."));
	}

	@Test
	public void j22InCallVolumesAndMaxBrightness()
	{
		start("inCallVolumeControl", 1, "inCallMaxBrightness", 1, "inCallMaxBrightnessValue", 40);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
		ring();
		boolean maxBr = false;
		for(android.view.View v : views())
			maxBr |= Math.abs(((android.view.WindowManager.LayoutParams)v.getLayoutParams()).screenBrightness - 0.39f) < 0.001f;
		assertTrue(IntLog.getStr(), maxBr);
		offHook();
		for(String route : new String[]{"earVol", "speakerVol", "bluetoothVol", "headsetVol"})
			assertEquals(route, 4, prefs("serv").getInt(route, -1));
		int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		am.setMode(AudioManager.MODE_IN_CALL);
		am.setSpeakerphoneOn(true);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0);
		hangUp();
		assertEquals((int)(max / 1.2), am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		am.setMode(AudioManager.MODE_NORMAL);
		after(200);
		assertEquals(max, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	@Test
	public void j22EachRouteKeepsItsOwnCallVolume()
	{
		start("inCallVolumeControl", 1, "autoSpeaker", 1);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		ring();
		offHook();
		distance(1f);
		assertTrue(am.isSpeakerphoneOn());
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 6, 0);
		distance(0f);
		assertEquals(IntLog.getStr(), 3, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		distance(1f);
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	@Test
	public void j23TouchGuardWhenTheCallEndsWithAScreenOff()
	{
		start("screenOffAfterCall", 1, "canAbortScrOff", 1, "scrOffDelay", 5);
		ring();
		offHook();
		hangUp();
		after(1100);
		// Shown by onIdle; the after-call restore (handleCallType) removes it again right after for a call the user ended.
		assertTrue(IntLog.getStr(), IntLog.getStr().contains("[ViewsSet]: doShowGuard()\n") && IntLog.getStr().contains("[ViewsSet]: doSlowDim()\n"));
	}

	@Test
	public void j24RestoresRingerModeZenAndVolumesAfterTheCall()
	{
		start("restoreAllStreamVol", 1);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		settingsChanged();
		ring();
		offHook();
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		android.provider.Settings.Global.putInt(app.getContentResolver(), "zen_mode", 1);
		hangUp();
		after(1500);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0, android.provider.Settings.Global.getInt(app.getContentResolver(), "zen_mode", -1));
	}

	@Test
	public void j25ScreenOffAndHomeAfterTheCall()
	{
		start("screenOffAfterCall", 1, "scrOffDelay", 2, "homeScreenAfterCall_incoming", 1);
		android.app.KeyguardManager km = (android.app.KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE);
		ring();
		offHook();
		hangUp();
		after(1500);
		assertFalse(km.isKeyguardLocked());
		after(2000);
		assertTrue(IntLog.getStr(), km.isKeyguardLocked());
		shadowOf((android.os.PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		after(100);
		Intent home = shadowOf(app).getNextStartedActivity();
		assertTrue(IntLog.getStr(), home != null && home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void j26RemembersTheUsersRingerState()
	{
		start();
		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		am.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		settingsChanged();
		assertEquals(IntLog.getStr(), AudioManager.RINGER_MODE_VIBRATE, prefs("serv").getInt("_lastRingerMode", -1));
		assertEquals(3, prefs("serv").getInt("_lastRingerVolume", -1));
		// After a call (the ring stops the saving) the user's changes are saved again.
		ring();
		offHook();
		hangUp();
		after(4000);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		settingsChanged();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, prefs("serv").getInt("_lastRingerMode", -1));
	}

	@Test
	public void j27RisingRingVolume()
	{
		start("ringAdjast", 1, "ringMinVol", 1, "ringIncSlowInterval", 3000, "ringIncFastInterval", 1000);
		am.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
		settingsChanged();
		ring();
		assertEquals(1, am.getStreamVolume(AudioManager.STREAM_RING));
		after(3000);
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
		// The step RingIncAlarm holds in AlarmManager, as it fires: RingIncReceiver -> service command RING_INC_2.
		android.app.AlarmManager alarms = (android.app.AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm step = ringIncAlarm(alarms);
		assertEquals(1000, step.getIntervalMs());
		try { step.operation.send(); } catch(android.app.PendingIntent.CanceledException e) { throw new AssertionError(e); }
		idle();
		deliver(svc);
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_RING));
		after(10000);
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(0, prefs("serv").getInt("_canProcessRingAlarm", -1));
		assertNull(ringIncAlarm(alarms));
	}

	org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm ringIncAlarm(android.app.AlarmManager alarms)
	{
		for(org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
			if(a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(RingIncReceiver.class.getName())) return a;
		return null;
	}

	@Test
	public void j28VibrateFirstThenRing()
	{
		start("firstVibrate", 1, "vibPattern", "0,400,200,400");
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		settingsChanged();
		ring();
		assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
		assertArrayEquals(new long[]{0, 400, 200, 400}, shadowOf((android.os.Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		after(1000);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
	}

	@Test
	public void j29HeadsetRingVolumeAndScreenOnWhileRinging()
	{
		start("HSAlwaysRing", 1, "HSRingVol", 3, "ringScrOn", 1);
		am.setWiredHeadsetOn(true);
		shadowOf((android.os.PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		ring();
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_RING));
		after(1100);
		Intent on = shadowOf(app).getNextStartedActivity();
		assertEquals(IntLog.getStr(), UnlockActivity.class.getName(), on == null ? null : on.getComponent().getClassName());
	}

	@Test
	public void j29RingVolumeInPocket()
	{
		start("ringAdjastProxi", 1, "ringAdjastProxiVol", 7);
		distance(0f);
		ring();
		after(200);
		assertEquals(IntLog.getStr(), 7, am.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void j30AlarmClockVolumeRamp()
	{
		start("adjustAlarm", 1, "adjustAlarmTime", 7, "adjustAlarmMaxVolume", 4);
		am.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
		app.sendBroadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
		idle();
		assertEquals(1, am.getStreamVolume(AudioManager.STREAM_ALARM));
		after(2500);
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_ALARM));
		after(5000);
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_ALARM));
		app.sendBroadcast(new Intent("com.android.deskclock.ALARM_DONE"));
		after(600);
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_ALARM));
	}
}
