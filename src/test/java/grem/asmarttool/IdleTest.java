/*
 * Boots MainService with chosen "data" int options and an AccessibilitySvc, then drives idle-time
 * features. Inputs are key events, screen, power and phone broadcasts, accessibility window events
 * and the simulated main-looper clock. Results are read from platform shadows: keyguard lock,
 * Bluetooth state, stream volumes, screen brightness, the overlay windows added through
 * WindowManager, the vibrator and the broadcasts sent. Each test calls start() first, which sets
 * the shared svc and acc fields the other helpers use. Most helpers idle the main looper so
 * results are visible right away. worker() runs the accessibility service's own handler-thread
 * looper, because events are handled there.
 */
package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Idle gestures and tools (J31-J38): from the key, broadcast or sensor event to its result. */
public class IdleTest extends AppTest
{
	ServiceController<MainService> svc;
	AccessibilitySvc acc;

	/** Boots with the given "data" int options (key, value, ...), no root helper; the accessibility service is up. */
	void start(Object... opts)
	{
		// rootHelper 0 is put first, so a matching key in opts would override it, since later puts
		// win. commit() writes synchronously before boot reads the options.
		android.content.SharedPreferences.Editor e = prefs("data").edit().putInt("rootHelper", 0);
		// opts alternate a String key and an Integer value. An odd length throws
		// ArrayIndexOutOfBoundsException, and any other value type throws ClassCastException.
		for(int i = 0; i < opts.length; i += 2) e.putInt((String)opts[i], (Integer)opts[i + 1]);
		e.commit();
		svc = boot(1);
		// The accessibility service is only created, and the instance is kept so that key() and
		// window() can call its callbacks directly.
		acc = Robolectric.buildService(AccessibilitySvc.class).create().get();
	}

	void key(int code)
	{
		// A down and an up make one full press. idle() then runs whatever the service posted in
		// response.
		acc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		acc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	void screen(boolean on)
	{
		// The shadow's screen state is set before the broadcast, so receivers that query
		// PowerManager see the new value.
		shadowOf((PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(on);
		app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		idle();
	}

	void wait(int ms)
	{
		// Advances the simulated clock by ms and runs every task that falls due in that span.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	boolean locked()
	{
		// Screen-off actions are observed through the keyguard's locked state.
		return ((KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	String log()
	{
		return IntLog.getStr();
	}

	@Test
	public void unneededBluetoothIsTurnedOffAfterItsTimeout()
	{
		// A connected headset keeps Bluetooth on for 10 s. After the headset disconnects,
		// Bluetooth is still on at 4 s and off by 6 s, with offUnneededBTTimeout 5.
		android.bluetooth.BluetoothAdapter bt = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		shadowOf(bt).setProfileConnectionState(android.bluetooth.BluetoothProfile.HEADSET, android.bluetooth.BluetoothProfile.STATE_CONNECTED);
		start("offUnneededBT", 1, "offUnneededBTTimeout", 5);
		wait(10000);
		assertTrue("a headset is connected", bt.isEnabled());
		shadowOf(bt).setProfileConnectionState(android.bluetooth.BluetoothProfile.HEADSET, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
		wait(4000);
		assertTrue(bt.isEnabled());
		wait(2000);
		assertFalse(log(), bt.isEnabled());
		// unticked: the "reload" the main screen sends stops the watcher
		shadowOf(bt).setEnabled(true);
		prefs("data").edit().putInt("offUnneededBT", 0).commit();
		app.startService(new Intent("reload", null, app, MainService.class));
		deliver(svc);
		// With the option cleared and reloaded, Bluetooth stays on through a full 10 s.
		wait(10000);
		assertTrue(bt.isEnabled());
	}

	@Test
	public void doubleHomeTurnsScreenOff()
	{
		start("dblHomeScrOff", 1);
		key(KeyEvent.KEYCODE_HOME);
		// HOME, then MENU 300 ms later, do not count as a double press. The next MENU, with no
		// gap, does and locks the screen.
		wait(300);
		key(KeyEvent.KEYCODE_MENU);
		assertFalse("presses 300 ms apart", locked());
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(log(), locked());
		assertTrue(log().contains("Do Screen Off"));
	}

	@Test
	public void screenOnByChargerIsUndone()
	{
		start("powerScrOff", 1, "vibrCharge", 1, "vibrCharge_time", 30);
		// A plain off then on with no power event is treated as the user's own and is left alone.
		screen(false);
		screen(true);
		wait(500);
		assertFalse("a screen-on of the user's stays", locked());
		for(String power : new String[]{Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED}){
			// The keyguard is unlocked before each round, so the assertion reflects only that
			// round.
			shadowOf((KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
			screen(false);
			app.sendBroadcast(new Intent(power));
			idle();
			// The power receiver queues a service command, which deliver runs before the screen
			// turns on.
			deliver(svc);
			screen(true);
			wait(500);
			assertTrue(power, locked());
		}
		assertTrue(log().contains("Probably Screen On By Power Connected"));
		assertTrue(log().contains("Probably Screen On By Power Disconnected"));
		// The charge vibration lasts vibrChargeTime, 30 ms.
		assertEquals(30, shadowOf((android.os.Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void lighterShowsAndBackRestoresBrightness()
	{
		start();
		android.provider.Settings.System.putInt(app.getContentResolver(), "screen_brightness", 102);
		// The service gets the show_lighter command directly, with flags 0 and start id 2.
		svc.withIntent(new Intent("show_lighter")).startCommand(0, 2);
		idle();
		java.util.List<android.view.View> views = views();
		// The newest added window is the white lighter. Both the system brightness and the
		// window's own screenBrightness go to maximum.
		android.view.View lighter = views.get(views.size() - 1);
		assertEquals(255, brightness());
		assertEquals(1f, ((android.view.WindowManager.LayoutParams)lighter.getLayoutParams()).screenBrightness, 0);
		// the transparent full-screen window under it is as large as the white one, at 0,0
		android.view.WindowManager.LayoutParams under = (android.view.WindowManager.LayoutParams)views.get(views.size() - 2).getLayoutParams();
		assertEquals(((android.view.WindowManager.LayoutParams)lighter.getLayoutParams()).width, under.width);
		assertTrue(under.width > 0 && under.x == 0 && under.y == 0);
		// A back press, down then up, on the lighter removes its window and restores the 102 read
		// before it was shown.
		lighter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		lighter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(views().contains(lighter));
		assertEquals(102, brightness());
	}

	@Test
	public void volumeKeysDriveMediaVolumeAndLongDownUnhooksKeys()
	{
		// overrideVolDefStream makes the volume keys adjust the music stream.
		start("overrideVolDefStream", 1);
		AudioManager am = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// A short press raises the volume one step, from 5 to 6.
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Held for 400 ms, the key auto-repeats past 8. After release, a further 200 ms changes
		// nothing.
		acc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		wait(400);
		acc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		int held = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue("held up: " + held, held > 8);
		wait(200);
		assertEquals(held, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Holding volume-down for 25.1 s lowers the volume. It also sets dontAccessibilityHookKeys
		// and broadcasts the hook-off action, so the service stops taking the keys.
		acc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		wait(25100);
		assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) < held);
		acc.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(1, prefs("data").getInt("dontAccessibilityHookKeys", 0));
		assertTrue(sent("grem.asmarttool.accessibilityhookkeysoff"));
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// In MODE_IN_CALL the press is left to the system, and music stays at 5.
		am.setMode(AudioManager.MODE_IN_CALL);
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("in a call the keys are left to the system", 5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void keysAreRelayedAsBroadcasts()
	{
		start();
		// Each key is relayed as a broadcast named "grem.asmarttool." followed by the key-code
		// name.
		key(KeyEvent.KEYCODE_BACK);
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertTrue(sent("grem.asmarttool.KEYCODE_BACK"));
		assertTrue(sent("grem.asmarttool.KEYCODE_MEDIA_NEXT"));
	}

	@Test
	public void touchAnywhereVibrates()
	{
		start("vibrTouch", 1, "vibrTouch_time", 40);
		android.view.View hook = null;
		// The touch hook is the LinearLayout among the added windows. If there are several, the
		// last one wins. ACTION_OUTSIDE stands for a touch anywhere outside it.
		for(android.view.View v : views()) if(v instanceof android.widget.LinearLayout) hook = v;
		hook.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_OUTSIDE, 10, 10, 0));
		assertEquals(40, shadowOf((android.os.Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	java.util.List<android.view.View> views()
	{
		// The WindowManager shadow lists the views added through it, in the order they were added.
		return ((org.robolectric.shadows.ShadowWindowManagerImpl)org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	int brightness()
	{
		return android.provider.Settings.System.getInt(app.getContentResolver(), "screen_brightness", -1);
	}

	boolean sent(String action)
	{
		// The broadcast list keeps every intent sent since the test began, so an earlier matching
		// broadcast also counts.
		for(Intent i : shadowOf(app).getBroadcastIntents()) if(action.equals(i.getAction())) return true;
		return false;
	}

	@Test
	public void aodStopsAndRestartsTheIdleAccelerometer()
	{
		android.hardware.SensorManager sm = (android.hardware.SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer must exist on the device for offFaceDown to register its listener.
		shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
		start("offFaceDown", 1);
		assertFalse(shadowOf(sm).getListeners().isEmpty());
		// When an always-on-display window comes to the front, the idle accelerometer listener is
		// dropped. A launcher window brings it back within 600 ms.
		window("com.tomer.alwayson");
		assertTrue(log(), log().contains("AOD started"));
		assertTrue(shadowOf(sm).getListeners().isEmpty());
		window("com.android.launcher");
		wait(600);
		assertTrue(log().contains("AOD stopped"));
		assertFalse(shadowOf(sm).getListeners().isEmpty());
	}

	@Test
	public void searchIsRedirectedToVoiceRecognition()
	{
		start("GoogleSeachRedirect", 1);
		// The query-entry window is answered with a global back and gqsb_close_activity with
		// chk_mic 1. About 5.6 s after that activity is built, START_VOICE_RECOGNITION is
		// broadcast.
		android.view.accessibility.AccessibilityEvent e = event("com.google.android.googlequicksearchbox", "com.google.android.apps.gsa.queryentry.QueryEntryActivity");
		acc.onAccessibilityEvent(e);
		worker();
		wait(300);
		assertTrue(shadowOf(acc).getGlobalActionsPerformed().contains(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(gqsb_close_activity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("chk_mic", 0));
		Robolectric.buildActivity(gqsb_close_activity.class, i).setup();
		wait(5600);
		assertTrue(sent("grem.asmarttool.START_VOICE_RECOGNITION"));
	}

	@Test
	public void searchNowEventWhoseSourceHasNoClassNameStillGoesBack()
	{
		start("GoogleSeachRedirect", 1);
		android.view.accessibility.AccessibilityEvent e = event("com.google.android.googlequicksearchbox", "com.google.android.apps.gsa.searchnow.SearchNowActivity");
		// The replacement source node is visible but has no package or class name. The back action
		// must still happen.
		android.view.accessibility.AccessibilityNodeInfo none = android.view.accessibility.AccessibilityNodeInfo.obtain();
		none.setVisibleToUser(true);
		((org.robolectric.shadows.ShadowAccessibilityRecord)org.robolectric.shadow.api.Shadow.extract(e)).setSourceNode(none);
		acc.onAccessibilityEvent(e);
		worker();
		wait(600);
		assertTrue(shadowOf(acc).getGlobalActionsPerformed().contains(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK));
	}

	android.view.accessibility.AccessibilityEvent event(String pkg, String cls)
	{
		// The source node carries the same package and class as the event and is visible, as a
		// real window change would be.
		android.view.accessibility.AccessibilityEvent e = android.view.accessibility.AccessibilityEvent.obtain(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		e.setPackageName(pkg);
		e.setClassName(cls);
		android.view.accessibility.AccessibilityNodeInfo n = android.view.accessibility.AccessibilityNodeInfo.obtain();
		n.setVisibleToUser(true);
		n.setPackageName(pkg);
		n.setClassName(cls);
		((org.robolectric.shadows.ShadowAccessibilityRecord)org.robolectric.shadow.api.Shadow.extract(e)).setSourceNode(n);
		return e;
	}

	/** The foreground window becomes pkg and the accessibility service hears of it. */
	void window(String pkg)
	{
		// The root of the active window is set before the event, so a service that checks it sees
		// pkg.
		android.view.accessibility.AccessibilityNodeInfo root = android.view.accessibility.AccessibilityNodeInfo.obtain();
		root.setPackageName(pkg);
		shadowOf(acc).setRootInActiveWindow(root);
		acc.onAccessibilityEvent(event(pkg, pkg + ".Main"));
		worker();
		idle();
	}

	void worker()
	{
		// mWorkerHandlerThread is read by reflection, and its looper is idled to run the event
		// handling queued there.
		shadowOf(((android.os.HandlerThread)org.robolectric.util.ReflectionHelpers.getField(acc, "mWorkerHandlerThread")).getLooper()).idle();
	}

	@Test
	public void gpsInUseKeepsTheScreenOnInACall()
	{
		shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH);
		start("screenOffAfterCall", 1, "chkGPSscrOff", 1);
		// GPS is enabled, then 31 s pass before the ring, beyond the 30 s mark. The service
		// therefore records GPSstate 1 and leaves needScrOff at 0, which skips the after-call
		// screen-off.
		app.sendBroadcast(new Intent("android.location.GPS_ENABLED_CHANGE").putExtra("enabled", true));
		idle();
		wait(31000);
		phone(android.telephony.TelephonyManager.CALL_STATE_RINGING, android.telephony.TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(1, prefs("serv").getInt("GPSstate", 0));
		assertTrue(log().contains("GPS was in use more then 30 sec before ring."));
		assertEquals(0, prefs("serv").getInt("needScrOff", 0));
	}

	@Test
	public void quickMenuSwitches()
	{
		start();
		android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager)app.getSystemService(Context.WIFI_SERVICE);
		menuactivity m = menu();
		// The Wi-Fi switch is read before the tap, so the test holds in either start state.
		boolean on = m.wifiToggle.isChecked();
		tap(m.wifiToggle);
		assertEquals(!on, wifi.isWifiEnabled());
		// Each tap ends the menu's process, so every tap uses a freshly built menu.
		tap(menu().dataToggle);
		assertTrue(((android.telephony.TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled());
		tap(menu().rotateToggle);
		assertEquals(1, android.provider.Settings.System.getInt(app.getContentResolver(), "accelerometer_rotation", 0));
		m = menu();
		int before = views().size();
		// The shadow's listener is called by hand with fromUser true. A bar value of 30 gives
		// brightness 77, about 30 percent of 255, and adds one more overlay window.
		m.brightnessBar.setProgress(30);
		shadowOf(m.brightnessBar).getOnSeekBarChangeListener().onProgressChanged(m.brightnessBar, 30, true);
		assertEquals(77, brightness());
		assertEquals(before + 1, views().size());
		tap(menu().lighterButton);
		// The lighter button sends show_lighter to the service instead of showing it itself.
		assertEquals("show_lighter", shadowOf(app).getNextStartedService().getAction());
	}

	menuactivity menu()
	{
		return Robolectric.buildActivity(menuactivity.class).setup().get();
	}

	/** A tap on the quick menu does its work, then the menu ends its own process. */
	void tap(android.view.View v)
	{
		try{
			// fail() is reached only if the click returns without the menu exiting.
			v.performClick();
			fail("the menu ends its process");
		}catch(NoExit.ExitException e){
		}
	}

	void phone(int state, String extra)
	{
		// The telephony state is set before the PHONE_STATE broadcast, so receivers that query
		// TelephonyManager agree with the extra.
		shadowOf((android.telephony.TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "123");
		app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(android.telephony.TelephonyManager.EXTRA_STATE, extra).putExtra(android.telephony.TelephonyManager.EXTRA_INCOMING_NUMBER, "123"));
		idle();
		Intent i;
		while((i = shadowOf(app).peekNextStartedService()) != null && i.getComponent().getClassName().equals(MainService.class.getName())) deliver(svc);
	}
}
