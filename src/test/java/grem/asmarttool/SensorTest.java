package grem.asmarttool;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Test helper: the app booted on a device with an accelerometer and a proximity sensor, and the call states Android reports. */
public abstract class SensorTest extends AppTest
{
	ServiceController<MainService> svc;
	Sensor accel, proximity;

	SensorManager sm()
	{
		return (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
	}

	/** Boots with these "data" options (name, value, ...), an accelerometer and a binary proximity sensor, no root helper. */
	void start(Object... opts)
	{
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
		accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(1f);
		shadowOf(sm()).addSensor(accel);
		shadowOf(sm()).addSensor(proximity);
		SharedPreferences.Editor e = prefs("data").edit().putInt("rootHelper", 0);
		for(int k = 0; k < opts.length; k += 2) e.putInt((String)opts[k], (Integer)opts[k + 1]);
		e.commit();
		svc = boot(1);
	}

	void later(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void send(Sensor s, float... v)
	{
		shadowOf(sm()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v)
			.setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), s);
	}

	/** Robolectric's telephony state, then PHONE_STATE as Android broadcasts it; the MainService starts it asked for are delivered. */
	void phone(int state, String extra)
	{
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "5551234");
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra)
			.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
		idle();
		Intent i;
		while((i = shadowOf(app).peekNextStartedService()) != null && i.getComponent().getClassName().equals(MainService.class.getName()))
			deliver(svc);
	}

	String log()
	{
		return IntLog.getStr();
	}
}
