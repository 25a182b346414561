/*
 * Robolectric tests that drive the value editors, the service dialog, the device-admin request
 * screens and UnlockActivity through their views and intents, then check the saved "data"
 * preferences, the intents started and whether each screen finishes. Most editors are reached the
 * way a user reaches them. openFromSettings builds Settings, clicks or long-clicks a view, checks
 * which screen was started and builds that screen from the same intent. After a save,
 * assertReloadSent checks that the editor asked MainService to reload. serv_dialog ends its
 * process after reporting, and the tests catch that as NoExit.ExitException.
 */
package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J43 value editors (time_set, vib_pattern_set) and J44 serv_dialog, device-admin request screens, UnlockActivity. */
public class EditorsTest extends AppTest
{
	/** Opens Settings, clicks a view and returns the screen Settings started. */
	private <T extends Activity> T openFromSettings(int viewId, Class<T> screen, boolean longClick)
	{
		// setup() runs create, start and resume, so the views and their click handlers exist
		// before the click.
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		if(longClick) s.findViewById(viewId).performLongClick();
		else s.findViewById(viewId).performClick();
		// The started intent is checked against the expected class before it is built, so a wrong
		// target fails here with both class names.
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Building from the same intent passes on whatever extras Settings put on it.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private void type(Activity a, int id, String text)
	{
		((EditText)a.findViewById(id)).setText(text);
	}

	private void assertReloadSent()
	{
		// Takes a started-service intent off the application shadow's queue, so a later call sees
		// a different one.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals("reload", i.getAction());
		assertEquals(MainService.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void timeSetSavesDurationAndReloads()
	{
		// time_set is opened by a long click on the checkbox, not a plain click.
		time_set t = openFromSettings(R.id.chk13602, time_set.class, true);
		// vibrAnswer plays two pulses on test; an empty duration is ignored
		type(t, R.id.ed14461, "");
		t.findViewById(R.id.btn14513).performClick();
		// 6000 is refused: the editor rewrites the field to "0" and writes no vibrAnswer_time key.
		type(t, R.id.ed14461, "6000");
		t.findViewById(R.id.btn14496).performClick();
		assertEquals("0", ((EditText)t.findViewById(R.id.ed14461)).getText().toString());
		assertFalse(prefs("data").contains("vibrAnswer_time"));
		// 350 is accepted, stored as an int, followed by a reload request, and the editor
		// finishes.
		type(t, R.id.ed14461, "350");
		t.findViewById(R.id.btn14496).performClick();
		assertEquals(350, prefs("data").getInt("vibrAnswer_time", 0));
		assertReloadSent();
		assertTrue(t.isFinishing());
	}

	@Test
	public void vibPatternSavesTheCleanedPatternThatTheServiceParses()
	{
		vib_pattern_set v = openFromSettings(R.id.btn12859, vib_pattern_set.class, false);
		// Spaces, the stray letter and the empty field between the commas are dropped, so "
		// 0,300,,200 x" is saved as "0,300,200".
		type(v, R.id.ed15475, " 0,300,,200 x");
		v.findViewById(R.id.btn15493).performClick();
		assertEquals("0,300,200", prefs("data").getString("vibPattern", ""));
		assertReloadSent();
		assertTrue(v.isFinishing());
	}

	@Test
	public void vibPatternRecordedByHoldingTheButton() throws Exception
	{
		vib_pattern_set v = openFromSettings(R.id.btn12859, vib_pattern_set.class, false);
		// The toggle switches to recording mode and shows the hold button.
		v.findViewById(R.id.tbtn15556).performClick();
		assertEquals(android.view.View.VISIBLE, v.findViewById(R.id.btn15518).getVisibility());
		// Down, up, down, up gives a leading 0 pause, then one number each for the hold, the gap
		// and the hold: 0,on,off,on. The regex accepts any digits, so the test does not depend on
		// how far the clock moves.
		for(int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}){
			Thread.sleep(30);
			long now = SystemClock.uptimeMillis();
			v.findViewById(R.id.btn15518).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
		}
		String pattern = ((EditText)v.findViewById(R.id.ed15475)).getText().toString();
		assertTrue(pattern, pattern.matches("0,\\d+,\\d+,\\d+"));
		v.findViewById(R.id.btn15493).performClick();
		// Saving stores exactly the recorded text, without changing it further.
		assertEquals(pattern, prefs("data").getString("vibPattern", ""));
	}

	/** A hold on a typed pattern starts with no pause (no release yet); a cancelled touch ends the hold like a release. */
	@Test
	public void vibPatternHoldAfterTypingAndCancelledHold() throws Exception
	{
		vib_pattern_set v = openFromSettings(R.id.btn12859, vib_pattern_set.class, false);
		v.findViewById(R.id.tbtn15556).performClick();
		type(v, R.id.ed15475, "0,200");
		// The hold follows a typed "0,200" with no release yet, so a 0 pause is appended before
		// the hold length. CANCEL closes the hold as an UP would, giving 0,200,0,n.
		for(int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL}){
			long now = SystemClock.uptimeMillis();
			v.findViewById(R.id.btn15518).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
			Thread.sleep(30);
		}
		String pattern = ((EditText)v.findViewById(R.id.ed15475)).getText().toString();
		assertTrue(pattern, pattern.matches("0,200,0,\\d+"));
		// Once the hold is over, the vibrator must no longer be running.
		assertFalse(shadowOf((android.os.Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void servDialogReportsTheChosenButtonToTheService()
	{
		// mes, pos and neg become the dialog message and the two button labels.
		Intent i = new Intent("", null, app, serv_dialog.class).putExtra("mes", "send?").putExtra("pos", "Yes").putExtra("neg", "No");
		Robolectric.buildActivity(serv_dialog.class, i).setup();
		AlertDialog d = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		assertEquals("send?", shadowOf(d).getMessage().toString());
		// The process exit surfaces as ExitException, thrown out of the click or the idle. fail()
		// runs only if no exit happened, and status 0 is the expected exit code.
		try{
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			fail("serv_dialog ends its process");
		}catch(NoExit.ExitException e){
			assertEquals(0, e.status);
		}
		// The positive button is reported to the service as action "dialog_res#1".
		assertEquals("dialog_res#1", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void servDialogAutoCancelCountsDownThenReportsNo()
	{
		// autocancel 3 with cntr_button NEGATIVE shows a seconds countdown on the negative button.
		Intent i = new Intent("", null, app, serv_dialog.class).putExtra("mes", "m").putExtra("pos", "Yes").putExtra("neg", "No")
			.putExtra("autocancel", 3).putExtra("cntr_button", DialogInterface.BUTTON_NEGATIVE);
		Robolectric.buildActivity(serv_dialog.class, i).setup();
		AlertDialog d = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		// After 1.1 s one second has passed, so the label reads 3 - 1 = 2, as "No (2)".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("No (2)", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		try{
			// Three more seconds run out the countdown, and the dialog then closes as if the
			// negative button had been pressed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
			fail("serv_dialog ends its process");
		}catch(NoExit.ExitException e){
		}
		// The auto-cancel reports action "dialog_res#0", the same as the negative button.
		assertEquals("dialog_res#0", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void adminRequestScreensAskForDeviceAdmin()
	{
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		s.findViewById(R.id.chk3).performClick();
		s.findViewById(R.id.chk12195).performClick();
		// The declarators run left to right, so second receives the first pop. That is the screen
		// from the second click (chk12195), and this order is what the two asserts below check.
		Intent second = shadowOf(s).getNextStartedActivity(), first = shadowOf(s).getNextStartedActivity();
		assertEquals(activityforresult1.class.getName(), first.getComponent().getClassName());
		assertEquals(activityforresult15292.class.getName(), second.getComponent().getClassName());
		for(Activity a : new Activity[]{Robolectric.buildActivity(activityforresult1.class, first).setup().get(), Robolectric.buildActivity(activityforresult15292.class, second).setup().get()}){
			// On setup, each request screen starts ACTION_ADD_DEVICE_ADMIN for DeviceAdminLock,
			// with an explanation, and waits for the result.
			Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, req.getAction());
			assertEquals(new ComponentName(app, DeviceAdminLock.class), req.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
			assertNotNull(req.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
			// Feeding RESULT_OK back must make the screen finish.
			shadowOf(a).receiveResult(req, Activity.RESULT_OK, null);
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void masterWakesTheScreenWithUnlockActivityWhichThenCloses()
	{
		ServiceController<MainService> svc = boot(1);
		// The START_SETTINGS_MASTER command is only queued by startService. deliver runs it on the
		// booted service.
		app.startService(new Intent("START_SETTINGS_MASTER", null, app, MainService.class));
		deliver(svc);
		// The screen is made non-interactive before the clock advances, so that within 1 s the
		// service starts UnlockActivity to wake it.
		shadowOf((PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(UnlockActivity.class.getName(), start.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(UnlockActivity.class, start).setup().get();
		int flags = a.getWindow().getAttributes().flags;
		int want = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		// Masking with want checks that all three flags are set and ignores any other window
		// flags.
		assertEquals(want, flags & want);
		assertFalse(a.isFinishing());
		// 500 ms later UnlockActivity finishes itself, with no user action.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(a.isFinishing());
	}
}
