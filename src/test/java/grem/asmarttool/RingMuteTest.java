package grem.asmarttool;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import java.time.Duration;
import org.junit.Test;

/** J17 ring silencing on a gesture: while ringing, a phone lying face up that is turned over (taken in hand) gets the ring minimum (ringerMin). */
public class RingMuteTest extends SensorTest
{
	static final float[] FLAT = {0.3f, 0.2f, 9.7f}, FACE_DOWN = {0.3f, 0.2f, -9.7f};

	/** The phone held in this pose for ms, sampled every 50 ms. */
	void hold(float[] pose, long ms)
	{
		for(long t = 0; t < ms; t += 50){
			send(accel, pose.clone());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Rings with these options at ring volume 5, lies face up, then is turned face down; returns the ring volume. */
	int ringThenTurnOver(Object... opts)
	{
		start(opts);
		phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		send(proximity, 1f);
		((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		hold(FLAT, 1000);
		hold(FACE_DOWN, 600);
		return ((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING);
	}

	@Test
	public void J17turningTheRingingPhoneOverLowersTheRing()
	{
		int vol = ringThenTurnOver("ringMin", 1, "ringMinMode", 0, "answerVertRotate", 1);
		assertEquals(log(), 1, vol);
		assertTrue(log(), log().contains("Not face up detected") && log().contains("Set Min Ring Volume"));
	}

	/** Without "Ring min in hand" the same gesture leaves the ring alone. */
	@Test
	public void J17withoutTheOptionTheRingStays()
	{
		int vol = ringThenTurnOver("answerVertRotate", 1);
		assertEquals(log(), 5, vol);
		assertFalse(log(), log().contains("Set Min Ring Volume"));
	}
}
