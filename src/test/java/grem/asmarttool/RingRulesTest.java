package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** J23 (swipe aborts the screen-off), J27 (rising ring volume, its alarm form), J29 (ring volume by move and when horizontal): from their start to their result. */
public class RingRulesTest extends SensorTest
{
	AudioManager am = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);

	/** As SensorTest starts the app, with the ring volume at 5. */
	void start(Object... opts)
	{
		shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
		am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		super.start(opts);
	}

	/** Phone upright, swung left and right: X goes to ±6 every 100 ms. */
	void shake()
	{
		for(int k = 0; k < 7; k++){
			send(accel, k % 2 == 0 ? 6f : -6f, 7f, 5f);
			later(100);
		}
	}

	void ring() { phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING); }
	void offHook() { phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK); }

	/** A finger on the touch guard window goes down, down by y px, then up by 2y px (a double swipe). */
	void swipe(float y)
	{
		long t = SystemClock.uptimeMillis();
		float[] ys = {500, 500 + y, 500 - y};
		for(int k = 0; k < ys.length; k++){
			MotionEvent ev = MotionEvent.obtain(t, t + k * 50, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 300, ys[k], 0);
			ViewsSet.transparentView.dispatchTouchEvent(ev);
		}
		idle();
	}

	@Test
	public void j23SwipeOnTheGuardAbortsTheScreenOff()
	{
		start("endCallByShake", 1, "endCallMethod", 1, "screenOffAfterCall", 1, "canAbortScrOff", 1, "scrOffDelay", 5);
		android.app.KeyguardManager km = (android.app.KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE);
		ring();
		offHook();
		shake();
		phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
		later(1000);
		swipe(2000);
		later(8000);
		assertTrue(log(), log().contains("Abort Screen Off"));
		assertFalse(km.isKeyguardLocked());
	}

	/** J27's alarm form: RingIncReceiver's type 0 (as RingIncAlarm.doStartOnce would send it) ends the first vibration as RING_VIB_ENDED. */
	@Test
	public void j27VibrationEndedByTheRingIncReceiver()
	{
		start("firstVibrate", 1, "firstVibrateDuration", 20000);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		app.getContentResolver().notifyChange(android.provider.Settings.System.CONTENT_URI, null);
		idle();
		ring();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		app.sendBroadcast(new Intent(app, RingIncReceiver.class).putExtra("RING_INC_TYPE", 0));
		idle();
		deliver(svc);
		assertTrue(log(), log().contains("Vibrate Ended"));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
	}

	/** One move of the ringing phone: X and Y at 11 (about 15.6 m/s² across the screen) for 100 ms, then at rest. */
	void move()
	{
		send(accel, 11f, 11f, 1f);
		later(100);
		send(accel, 1f, 7f, 7f);
		later(1600);
	}

	@Test
	public void j29RingVolumeUpOnMove()
	{
		start("ringIncOnMove", 1);
		ring();
		later(500);
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));
		move();
		assertTrue(log(), log().contains("Ring Inc on shake"));
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_RING));
		move();
		assertEquals(7, am.getStreamVolume(AudioManager.STREAM_RING));
		move();
		assertEquals(7, am.getStreamVolume(AudioManager.STREAM_RING));
	}

	/** The phone held in this pose (x, y, z) for ms, sampled every 50 ms. */
	void hold(long ms, float... xyz)
	{
		for(long t = 0; t < ms; t += 50){
			send(accel, xyz);
			later(50);
		}
	}

	@Test
	public void j29RingVolumeWhenHorizontal()
	{
		start("ringAdjastHoriz", 1, "horizRingVol", 2);
		ring();
		hold(500, 1f, 7f, 7f);
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));
		hold(500, 0.5f, 0.5f, 9.7f);
		assertTrue(log(), log().contains("Position is horizontal, need adjust Ring Vol"));
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
	}
}
