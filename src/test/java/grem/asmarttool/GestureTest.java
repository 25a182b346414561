/*
 * Tests shake gestures end to end. SensorTest helpers feed accelerometer readings and advance the
 * clock, and each test then checks the result of the option it enabled: the quick menu opening, a
 * brightness toggle with its vibration, or an ANSWER or END_CALL command to TempService. They also
 * check the lines the detector writes to the log. shake() gives the standard quick swing, and
 * nextService picks the service intent of one class out of the queue.
 */
package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** J11, J12, J18, J31, J33, J34, J36: accelerometer/proximity gestures, from the sensor events to their results. */
public class GestureTest extends SensorTest
{

	/** Phone upright, swung left and right: X goes to ±x every 100 ms (the default threshold is ±2). */
	void shake(float x)
	{
		// Seven readings alternate the sign of X, giving six reversals, each 100 ms after the
		// last.
		for(int k = 0; k < 7; k++){
			send(accel, k % 2 == 0 ? x : -x, 7f, 5f);
			later(100);
		}
	}

	void shake()
	{
		// 6 clears the default threshold of 2, but not the 8 that the last test sets.
		shake(6f);
	}

	Intent nextService(Class<?> c)
	{
		Intent i;
		// The queue is drained up to the first intent for c. Intents of other classes met on the
		// way are discarded.
		while((i = shadowOf(app).getNextStartedService()) != null)
			if(i.getComponent().getClassName().equals(c.getName())) return i;
		return null;
	}

	@Test
	public void J34shakeOpensTheQuickMenu()
	{
		start("menuAccel", 1);
		shake();
		assertTrue(log(), log().contains("Shake detected."));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertNotNull(log(), i);
		assertEquals(menuactivity.class.getName(), i.getComponent().getClassName());
	}

	/** With the brightness-shake vibration (vibrBrightness): its own time, not the answer time. */
	@Test
	public void J33shakeTogglesBrightness()
	{
		start("brightnessAccel", 1, "vibrBrightness", 1, "vibrBrightness_time", 35, "vibrAnswer_time", 30);
		android.provider.Settings.System.putInt(app.getContentResolver(), "screen_brightness", 255);
		shake();
		assertTrue(log(), log().contains("Shake detected."));
		// The shake toggles brightness from 255 down to 5.
		assertEquals(5, android.provider.Settings.System.getInt(app.getContentResolver(), "screen_brightness", -1));
		// The vibration lasts 35 ms, from vibrBrightness_time, not the 30 ms of vibrAnswer_time.
		assertEquals(35, shadowOf((android.os.Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void J12shakeAnswersTheRingingCall()
	{
		start("answerAccel", 1, "answerMethod", 1);
		phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		shake();
		assertTrue(log(), log().contains("Answer By Accel"));
		Intent i = nextService(TempService.class);
		assertNotNull(log(), i);
		assertEquals("ANSWER", i.getAction());
	}

	@Test
	public void J18shakeEndsTheCall()
	{
		start("endCallByShake", 1, "endCallMethod", 1);
		phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		// Ringing then off-hook makes the call active before the shake, which is the state in
		// which the shake ends it.
		phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
		shake();
		assertTrue(log(), log().contains("Try End Call by API"));
		Intent i = nextService(TempService.class);
		assertNotNull(log(), i);
		assertEquals("END_CALL", i.getAction());
	}

	/** The shake rules: the shakeXThreshold option, and swings slower than the 250 ms window reset the count. */
	@Test
	public void shakeNeedsTheThresholdAndQuickSwings()
	{
		start("menuAccel", 1, "shakeXThreshold", 8, "shakeLog", 1);
		// With shakeXThreshold 8, swings of ±6 are not counted at all.
		shake(6f);
		// ±9 passes the threshold, but readings 300 ms apart exceed the 250 ms window, so the
		// detector resets its count.
		for(int k = 0; k < 7; k++){
			send(accel, k % 2 == 0 ? 9f : -9f, 7f, 5f);
			later(300);
		}
		assertTrue(log(), log().contains("Shake too slow. Reset."));
		assertFalse(log(), log().contains("Shake detected."));
		// The same ±9 at 100 ms spacing is detected and opens the menu.
		shake(9f);
		assertTrue(log(), log().contains("Shake detected."));
		assertNotNull(shadowOf(app).getNextStartedActivity());
	}
}
