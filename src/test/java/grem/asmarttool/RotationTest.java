package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** J11 answer by raising/rotating the phone, J36 own rotation control: from the sensor events and the button tap to the result. */
public class RotationTest extends SensorTest
{

	List<View> views()
	{
		return ((ShadowWindowManagerImpl)Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	AccessibilitySvc acc;

	/** The accessibility service is up and the foreground window becomes pkg's activity. */
	void window(String pkg)
	{
		if(acc == null) acc = Robolectric.buildService(AccessibilitySvc.class).create().get();
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		e.setPackageName(pkg);
		e.setClassName(c.getClassName());
		AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
		n.setVisibleToUser(true);
		n.setPackageName(pkg);
		n.setClassName(c.getClassName());
		((ShadowAccessibilityRecord)Shadow.extract(e)).setSourceNode(n);
		acc.onAccessibilityEvent(e);
		shadowOf(((HandlerThread)ReflectionHelpers.getField(acc, "mWorkerHandlerThread")).getLooper()).idle();
		idle();
	}

	int system(String name)
	{
		return Settings.System.getInt(app.getContentResolver(), name, -1);
	}

	/** Robolectric's telephony state, then PHONE_STATE as Android broadcasts it; the MainService starts it asked for are delivered. */
	void ring()
	{
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
			.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
		idle();
		Intent i;
		while((i = shadowOf(app).peekNextStartedService()) != null && i.getComponent().getClassName().equals(MainService.class.getName()))
			deliver(svc);
	}

	/** Accelerometer samples every 100 ms for ms. */
	void hold(long ms, float... v)
	{
		for(long t = 0; t < ms; t += 100){
			send(accel, v);
			later(100);
		}
	}

	String answered()
	{
		Intent i;
		while((i = shadowOf(app).getNextStartedService()) != null)
			if(i.getComponent().getClassName().equals(TempService.class.getName())) return i.getAction();
		return null;
	}

	/** Ringing on the table face up, then raised to the ear (proximity covered): answered. */
	@Test
	public void J11raisingThePhoneAnswers()
	{
		start("answerVertRotate", 1, "answerMethod", 1);
		ring();
		send(proximity, 1f);
		hold(500, 0.3f, 0.5f, 9.8f);
		send(proximity, 0f);
		hold(600, 0.3f, 9.5f, 2f);
		assertTrue(IntLog.getStr(), IntLog.getStr().contains("Answer By Rotate and Proxi"));
		assertEquals("ANSWER", answered());
	}

	/** Raised with the proximity sensor uncovered: not answered. */
	@Test
	public void J11raisingWithoutCoveringDoesNotAnswer()
	{
		start("answerVertRotate", 1, "answerMethod", 1);
		ring();
		send(proximity, 1f);
		hold(500, 0.3f, 0.5f, 9.8f);
		hold(600, 0.3f, 9.5f, 2f);
		assertTrue(IntLog.getStr(), IntLog.getStr().contains("Not face up detected"));
		assertFalse(IntLog.getStr(), IntLog.getStr().contains("Answer By"));
		assertNull(answered());
	}

	/** Ringing upright, laid face up, then raised covered: the answer waits the sensorAnswerDelay (1000 ms). */
	@Test
	public void J11raisedAnswerWaitsTheSensorAnswerDelay()
	{
		start("answerVertRotate", 1, "answerMethod", 1, "sensorAnswerDelay", 1000);
		ring();
		send(proximity, 1f);
		hold(300, 0.3f, 9.5f, 2f);
		hold(500, 0.3f, 0.5f, 9.8f);
		assertTrue(IntLog.getStr(), IntLog.getStr().contains("face up detected"));
		send(proximity, 0f);
		later(100);
		hold(600, 0.3f, 9.5f, 2f);
		assertNull(IntLog.getStr(), answered());
		hold(600, 0.3f, 9.5f, 2f);
		assertEquals("ANSWER", answered());
	}

	/** Lying face up, a hand over the proximity sensor answers; held upright, covering it does not. */
	@Test
	public void J11proximityAnswersOnlyWhenHorizontal()
	{
		start("answerProxiHorizontal", 1, "answerMethod", 1);
		ring();
		send(proximity, 1f);
		hold(300, 0.3f, 9.5f, 2f);
		send(proximity, 0f);
		later(300);
		assertNull(IntLog.getStr(), answered());
		send(proximity, 1f);
		hold(300, 0.3f, 0.5f, 9.8f);
		send(proximity, 0f);
		later(300);
		assertTrue(IntLog.getStr(), IntLog.getStr().contains("Answer by Proxi in Horizontal"));
		assertEquals("ANSWER", answered());
	}

	/** Phone turned to landscape while the display stays portrait: the button comes up; its tap writes user_rotation 1, and once the display has turned the app's rotation is saved. */
	@Test
	public void J36rotationButtonRotatesTheScreenAndRemembersTheApp()
	{
		start("altScrRotation", 1, "offRestoreOrientation", 1);
		window("com.example.maps");
		int before = views().size();
		hold(1500, 0.3f, 9.5f, 2f);
		assertEquals(before, views().size());
		hold(1000, 9.5f, 0.3f, 2f);
		assertEquals(before + 1, views().size());
		View v = views().get(views().size() - 1);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(1, system("user_rotation"));
		shadowOf(((WindowManager)app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		later(200);
		assertEquals("com.example.maps:1", prefs("data").getString("appOrientation", ""));
		hold(5000, 9.5f, 0.3f, 2f);
		hold(1000, 0.3f, 9.5f, 2f);
		assertEquals(before + 1, views().size());
	}

	/** An app with a saved rotation comes to the front: system auto-rotate goes off and its rotation is written. */
	@Test
	public void J36savedRotationIsAppliedToTheForegroundApp()
	{
		prefs("data").edit().putString("appOrientation", "com.example.notes:1|com.example.maps:3|").commit();
		start("altScrRotation", 1, "offRestoreOrientation", 1);
		Settings.System.putInt(app.getContentResolver(), "accelerometer_rotation", 1);
		window("com.example.maps");
		later(400);
		assertEquals(0, system("accelerometer_rotation"));
		assertEquals(3, system("user_rotation"));
	}
}
