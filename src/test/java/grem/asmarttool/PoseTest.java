package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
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

/** J31 screen off and J18 end call by a held pose (face down, upside down), from the accelerometer events to the result. */
public class PoseTest extends SensorTest
{
	/** Accelerometer readings (the app drops samples with an axis at exactly 0). */
	static final float[] FLAT = {0.3f, 0.2f, 9.7f}, FACE_DOWN = {0.3f, 0.2f, -9.7f}, UPSIDE_DOWN = {0.3f, -9.6f, 1f}, TILTED_UPSIDE_DOWN = {4.5f, -9f, 1f};

	/** The phone held in this pose for ms, sampled every 50 ms. */
	void hold(float[] pose, long ms)
	{
		for(long t = 0; t < ms; t += 50){
			shadowOf(sm()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(pose.clone())
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), accel);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	void inCall()
	{
		phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
	}

	boolean locked()
	{
		return ((KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	/** TempService END_CALL was asked for ("Try End Call by API"). */
	void assertCallEnded()
	{
		assertTrue(log(), log().contains("Try End Call by API"));
		Intent i;
		while((i = shadowOf(app).getNextStartedService()) != null && !i.getComponent().getClassName().equals(TempService.class.getName()));
		assertNotNull(log(), i);
		assertEquals("END_CALL", i.getAction());
	}

	/** With the screen-off vibration (vibrOff). */
	@Test
	public void J31faceDownTurnsScreenOff()
	{
		start("offFaceDown", 1, "vibrOff", 1, "vibrOff_time", 45);
		hold(FLAT, 1000);
		assertFalse(locked());
		hold(FACE_DOWN, 600);
		assertTrue(log(), locked());
		assertTrue(log().contains("Turning Screen Down detected"));
		assertEquals(45, shadowOf((android.os.Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void J31upsideDownTurnsScreenOff()
	{
		start("scrOffUpSideDown", 1);
		hold(UPSIDE_DOWN, 300);
		assertTrue(log(), locked());
		assertTrue(log().contains("UpSideDown Detected"));
	}

	@Test
	public void J31pocketTurnsScreenOffOnceCoveredASecond()
	{
		start("pocketProxiScrOff", 1);
		send(proximity, 0f);
		later(500);
		send(proximity, 1f);
		later(1000);
		assertFalse(locked());
		send(proximity, 0f);
		later(1100);
		assertTrue(log(), locked());
	}

	@Test
	public void J21speakerOnWhileLyingFaceUpInACall()
	{
		start("autoSpeaker", 2);
		inCall();
		android.media.AudioManager am = (android.media.AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
		hold(UPSIDE_DOWN, 1000);
		assertFalse(am.isSpeakerphoneOn());
		hold(FLAT, 1000);
		assertTrue(log(), am.isSpeakerphoneOn() && log().contains("Turning Screen Up detected"));
		hold(UPSIDE_DOWN, 1000);
		assertFalse(log(), am.isSpeakerphoneOn());
	}

	/** With the end-call vibration (vibrEnd): its two-pulse pattern. */
	@Test
	public void J18faceDownEndsTheCall() throws Exception
	{
		start("endCallFaceDown", 1, "endCallMethod", 1, "vibrEnd", 1, "vibrEnd_time", 70);
		inCall();
		hold(FACE_DOWN, 600);
		assertCallEnded();
		svc.get().vibrThread.join();
		assertArrayEquals(new long[]{0, 70, 70, 70}, shadowOf((android.os.Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
	}

	@Test
	public void J18upsideDownEndsTheCall()
	{
		start("endCallUpSideDown", 1, "endCallMethod", 1);
		inCall();
		hold(UPSIDE_DOWN, 300);
		assertCallEnded();
	}

	/** A pose acts only with its own option and once held long enough; the false fix waits 700 ms and wants X within +-3. */
	@Test
	public void posesFollowTheirOptionsAndMustHold()
	{
		start("scrOffUpSideDown", 1, "scrOffUpSideDownFalseFix", 1);
		hold(FACE_DOWN, 1000);
		hold(TILTED_UPSIDE_DOWN, 1000);
		hold(UPSIDE_DOWN, 600);
		assertFalse(log(), locked());
		hold(UPSIDE_DOWN, 200);
		assertTrue(log(), locked());
	}
}
