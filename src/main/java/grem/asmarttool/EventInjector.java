package grem.asmarttool;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.lang.reflect.Method;

/**
 * Injects key events through the hidden InputManager.injectInputEvent, found by reflection. The
 * events go to the focused window; an app may inject only into its own windows, which is why
 * FocusAnswerEndView shows a focused overlay first.
 */
public class EventInjector
{
	private static final int INJECT_MODE_ASYNC = 0; // InputManager.INJECT_INPUT_EVENT_MODE_ASYNC
	private static Object inputManager;
	private static Method injectMethod;

	/**
	 * True when the injection method is available on this host.
	 */
	public static boolean chkInit()
	{
		if(injectMethod != null) return true;
		try{
			Class<?> cls = Class.forName("android.hardware.input.InputManager");
			Object im = cls.getMethod("getInstance").invoke(null);
			Method m = cls.getMethod("injectInputEvent", InputEvent.class, int.class);
			if(im == null) return false;
			inputManager = im;
			injectMethod = m;
			return true;
		}catch(Throwable e){
			IntLog.add("[EventInjector]: can't init: " + e);
			return false;
		}
	}

	public static void sendKeyPress(int keyCode)
	{
		long now = SystemClock.uptimeMillis();
		inject(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
				KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD));
		inject(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
				KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD));
	}

	/**
	 * Down, a repeated down marked FLAG_LONG_PRESS, then up.
	 */
	public static void sendKeyLongPress(int keyCode)
	{
		long now = SystemClock.uptimeMillis();
		inject(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
				KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD));
		inject(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, 1, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
				KeyEvent.FLAG_FROM_SYSTEM | KeyEvent.FLAG_LONG_PRESS, InputDevice.SOURCE_KEYBOARD));
		inject(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
				KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD));
	}

	/**
	 * Asynchronous, since the target window is this app's own and its thread may be the caller's.
	 */
	private static void inject(KeyEvent event)
	{
		if(!chkInit()) return;
		try{
			injectMethod.invoke(inputManager, event, INJECT_MODE_ASYNC);
		}catch(Throwable e){
			IntLog.add("[EventInjector]: can't inject " + event + ": " + e);
		}
	}
}
