/*
 * Opens each of the app's activities in Robolectric with the intent the app builds for it, then
 * checks its theme, views, dialogs and what it starts, broadcasts or finishes. The helpers build
 * an explicit intent with flags, run a screen through its whole lifecycle up to window focus, and
 * move the main looper's clock forward so that delayed posts fire. The table test builds every
 * screen in turn and tells the expected look from a marker string compared by reference. The other
 * tests first seed SharedPreferences or system settings, then open one screen and check its
 * reaction.
 */
package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 11: every screen opens the way the app opens it (its intent, extras and theme) and shows its views and texts. */
public class ScreensTest extends AppTest
{
	/**
	 * Short names for two flags that several intents below combine.
	 */
	static final int NO_USER_ACTION = Intent.FLAG_ACTIVITY_NO_USER_ACTION, NO_RECENTS = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;

	/**
	 * The action may be "" or null, as the rows below pass it; the intent carries no data URI,
	 * only the explicit component and the added flags.
	 */
	Intent intent(Class<?> screen, String action, int flags)
	{
		return new Intent(action, null, app, screen).addFlags(flags);
	}

	/** Opens the screen as Android does: create, start, resume, visible, window focus. */
	<T extends Activity> T open(Class<T> screen, Intent i)
	{
		// The table test calls setup() without this focus step, so any reaction a screen has to
		// gaining focus happens only in tests that open it here.
		return Robolectric.buildActivity(screen, i).setup().windowFocusChanged(true).get();
	}

	void idleFor(long ms)
	{
		// Moves the main looper's virtual clock forward by ms and runs the tasks that come due, so
		// delayed posts fire without any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	String str(int id)
	{
		return app.getString(id);
	}

	/**
	 * These are compared with == at 412–417, so only these exact constants mark a kind of window;
	 * any other string in a row is the expected action-bar title, and BAR means a shown bar whose
	 * title is not checked.
	 */
	static final String TRANSLUCENT = "translucent", HIDDEN_BAR = "hidden bar", FLOATING = "floating", BAR = "bar";

	/**
	 * Every screen opened with the intent the app builds for it (its extras and flags) gets the theme its code needs:
	 * a shown action bar with the screen's title, gqsb_close_activity's bar that it hides, the quick menu's floating
	 * window, and a translucent window for the dialog-only screens.
	 */
	@Test
	public void everyScreenOpensWithItsTheme()
	{
		// Flags for a screen started from the service; the menuactivity, update_activity and
		// serv_dialog rows share them.
		int fromService = Intent.FLAG_ACTIVITY_NEW_TASK | NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_HISTORY | NO_RECENTS;
		// Each row holds the screen class, the intent that opens it, and either a window-kind
		// marker or the expected title.
		Object[][] screens = {
			{Settings.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), BAR},
			{log_activity.class, intent(log_activity.class, "", NO_USER_ACTION | NO_RECENTS), str(R.string.strLogActivityTitle)},
			{time_set.class, intent(time_set.class, "", 0).putExtra("subtitle", str(R.string.chkVibAns)).putExtra("pref_name", "vibrAnswer_time")
				.putExtra("pref_hint", str(R.string.hintVibAns)).putExtra("pref_count", 2), str(R.string.strVibTimeActivityTitle)},
			{vib_pattern_set.class, intent(vib_pattern_set.class, "", 0).putExtra("pref_name", "vibPattern")
				.putExtra("pref_hint", str(R.string.strVibPtrn)).putExtra("pref_repeat", -1), str(R.string.strVibPaternActivityTitle)},
			{problems.class, intent(problems.class, "", 0), str(R.string.strProblemsActivityTitle)},
			{hidden_settings.class, intent(hidden_settings.class, "", NO_USER_ACTION | NO_RECENTS), "hidden settings"},
			{gqsb_close_activity.class, intent(gqsb_close_activity.class, "", 262144 | 8388608).putExtra("chk_mic", 0).putExtra("close", 0), HIDDEN_BAR},
			{menuactivity.class, intent(menuactivity.class, "", fromService), FLOATING},
			{update_activity.class, intent(update_activity.class, "SHOW_SPINNER", fromService | Intent.FLAG_ACTIVITY_NO_ANIMATION), TRANSLUCENT},
			{serv_dialog.class, intent(serv_dialog.class, "", fromService).putExtra("mes", str(R.string.strMasterSendLog_mes)).putExtra("tit", str(R.string.strMasterSendLog_tit))
				.putExtra("pos", str(R.string.strMasterSendLog_pos)).putExtra("neg", str(R.string.strMasterSendLog_neg)).putExtra("icon", R.drawable.rfile4921), TRANSLUCENT},
			{exception_dialog.class, intent(exception_dialog.class, "", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_HISTORY | NO_RECENTS), TRANSLUCENT},
			{UnlockActivity.class, intent(UnlockActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | NO_USER_ACTION), TRANSLUCENT},
			{TakeFocus.class, intent(TakeFocus.class, "", Intent.FLAG_ACTIVITY_NEW_TASK | NO_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION), TRANSLUCENT},
			{FakeTrans.class, intent(FakeTrans.class, null, 0).putExtra("timeout", 0L), TRANSLUCENT},
			{activityforresult1.class, intent(activityforresult1.class, "", 0), TRANSLUCENT},
			{activityforresult15292.class, intent(activityforresult15292.class, "", 0), TRANSLUCENT}};
		for(Object[] row : screens){
			// The table is Object[][], so the class needs an unchecked cast.
			@SuppressWarnings("unchecked") Class<? extends Activity> c = (Class<? extends Activity>)row[0];
			// Built with setup() only, without window focus.
			Activity a = Robolectric.buildActivity(c, (Intent)row[1]).setup().get();
			String name = c.getSimpleName();
			// Index 0 reads windowIsTranslucent and index 1 reads windowIsFloating from the
			// activity's theme; either one defaults to false when the theme leaves it unset.
			TypedArray t = a.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating});
			// Translucent and floating windows must also have no action bar at all, so
			// getActionBar() has to return null.
			if(row[2] == TRANSLUCENT) assertTrue(name, t.getBoolean(0, false) && a.getActionBar() == null);
			else if(row[2] == FLOATING) assertTrue(name, t.getBoolean(1, false) && a.getActionBar() == null);
			else if(row[2] == HIDDEN_BAR) assertFalse(name, a.getActionBar().isShowing());
			else{
				assertTrue(name, a.getActionBar().isShowing());
				// For example, the log_activity row expects strLogActivityTitle as its bar title,
				// while the Settings row carries BAR and skips the title check.
				if(row[2] != BAR) assertEquals(name, row[2], a.getActionBar().getTitle());
			}
			// Returns the styled-attribute array before the next row obtains another one.
			t.recycle();
			// Lets work posted by this screen run before the next row builds its own screen.
			idle();
		}
	}

	/** problems shows the counters and its menu; a stored crash opens exception_dialog, which offers to mail it. */
	@Test
	public void problemsShowsCountersAndOpensTheExceptionDialog()
	{
		// The idle count of 3 is expected as-is, but 25 accelerometer stops is expected to show as
		// ">20" at 432, so counts above 20 are displayed capped.
		prefs("serv").edit().putInt("crashInIdleCount", 3).putInt("accelerometerDataStopedCount", 25).commit();
		// A stored exception text is expected to make problems start exception_dialog on opening,
		// checked at 438.
		prefs("uncaught_exeption").edit().putString("lastExeption", "java.lang.IllegalStateException: boom").commit();
		problems a = open(problems.class, intent(problems.class, "", 0));
		assertEquals(str(R.string.strIdleStop) + "3", ((TextView)a.findViewById(R.id.tv15868)).getText().toString());
		assertEquals(str(R.string.strAccelStop) + ">20", ((TextView)a.findViewById(R.id.tv16117)).getText().toString());
		// The RoboMenu collects the items that onCreateOptionsMenu adds, so they can be looked up
		// by id.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.menu16890item0));
		assertNotNull(menu.findItem(R.id.menu16890item1));

		// This takes the activity that problems started while it was being opened.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(exception_dialog.class.getName(), started.getComponent().getClassName());
		// Opened with that same started intent, so the dialog screen sees whatever extras problems
		// put in it.
		open(exception_dialog.class, started);
		// The most recent AlertDialog is the one exception_dialog just showed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(str(R.string.alertSendException_title), shadowOf(dialog).getTitle().toString());
		assertEquals(str(R.string.alertSendException_message), shadowOf(dialog).getMessage().toString());
		assertEquals(str(R.string.alertSendException_positive), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void hiddenSettingsShowsItsDefaults()
	{
		// Seeds a non-empty stored log; the test expects the log button to be visible with it.
		prefs("IntLogAll").edit().putString("log", "x").commit();
		hidden_settings a = open(hidden_settings.class, intent(hidden_settings.class, "", NO_USER_ACTION | NO_RECENTS));
		assertTrue(a.restarterCheck.isChecked());
		assertFalse(a.scrTimerCheck.isChecked());
		assertEquals("2", a.shakeThresholdEdit.getText().toString());
		assertEquals(View.VISIBLE, a.logButton.getVisibility());
	}

	@Test
	public void quickMenuShowsTheCurrentStates()
	{
		((WifiManager)app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// Auto-rotate is set on, which is expected to check the tbtn11966 toggle at 469.
		android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);
		// A brightness of 128 on the 0–255 scale; the seek bar is expected at 50, which matches
		// 128/255 as a whole percentage.
		android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 128);
		menuactivity a = open(menuactivity.class, intent(menuactivity.class, "", Intent.FLAG_ACTIVITY_NEW_TASK | NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_HISTORY | NO_RECENTS));
		ToggleButton wifi = (ToggleButton)a.findViewById(R.id.tbtn11952);
		assertTrue(wifi.isChecked());
		assertEquals(str(R.string.tbWiFi_on), wifi.getText().toString());
		assertTrue(((ToggleButton)a.findViewById(R.id.tbtn11966)).isChecked());
		assertEquals(50, ((SeekBar)a.findViewById(R.id.sbar12005)).getProgress());
		assertEquals(str(R.string.btLighter), ((Button)a.findViewById(R.id.btn11998)).getText().toString());
	}

	@Test
	public void voiceSearchRedirectHidesTheBarAndStartsRecognition()
	{
		// This is the same intent as the table row; both extras, chk_mic and close, are 0.
		Intent i = intent(gqsb_close_activity.class, "", 262144 | 8388608).putExtra("chk_mic", 0).putExtra("close", 0);
		gqsb_close_activity a = open(gqsb_close_activity.class, i);
		assertEquals(View.VISIBLE, a.findViewById(R.id.prgb19281).getVisibility());
		// Searches every broadcast sent so far for the voice-recognition action.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(b -> "grem.asmarttool.START_VOICE_RECOGNITION".equals(b.getAction())));
		// After 1000 ms of looper time the spinner is expected to be gone and tv19279 to be shown.
		idleFor(1000);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv19279).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.prgb19281).getVisibility());
	}

	/** update_activity as UpdateService opens it (SHOW_SPINNER), then a progress command broadcast. */
	@Test
	public void updateScreenShowsSpinnerThenProgress()
	{
		// These are the service flags plus no-animation, the same as the table row for this
		// screen.
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_HISTORY | NO_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		update_activity a = open(update_activity.class, intent(update_activity.class, "SHOW_SPINNER", flags));
		// A short clock step lets the screen's posted startup work run before its views are
		// checked.
		idleFor(20);
		assertEquals(View.VISIBLE, ((ProgressBar)a.findViewById(R.id.prgb17927)).getVisibility());
		// The screen takes commands through this broadcast action; the "command" extra picks the
		// kind, and the progress value 40 should show on progressDialog.
		app.sendBroadcast(new Intent("grem.asmarttool.update_activity_command").putExtra("command", "UPDATE_PROGRESS").putExtra("progress", 40));
		idleFor(20);
		assertTrue(a.progressDialog.isShowing());
		assertEquals(40, a.progressDialog.getProgress());
		// A message during the download takes the progress dialog's place; the screen stays open to show it.
		app.sendBroadcast(new Intent("grem.asmarttool.update_activity_command").putExtra("command", "SHOW_MESSAGE").putExtra("mes", "m"));
		idleFor(20);
		assertFalse(a.progressDialog.isShowing());
		assertTrue(a.messageDialog.isShowing());
		// The command receiver field is still set after the message is shown.
		assertNotNull(a.commandReceiver);
	}

	@Test
	public void takeFocusClosesOnceFocused()
	{
		// Built without focus, so the window flags are checked before the focus at 512 triggers
		// closing.
		TakeFocus a = Robolectric.buildActivity(TakeFocus.class, intent(TakeFocus.class, "", Intent.FLAG_ACTIVITY_NEW_TASK | NO_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION)).setup().get();
		int want = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		// Masking with want checks only these three flags and ignores any others set on the
		// window.
		assertEquals(want, a.getWindow().getAttributes().flags & want);
		a.onWindowFocusChanged(true);
		idleFor(20);
		assertTrue(a.isFinishing());
	}

	/** FakeTrans without a command: shown over the lock screen, then lets input pass and closes after its timeout. */
	@Test
	public void fakeTransPassesInputAndClosesAfterTimeout()
	{
		// The timeout is a long extra of 100 ms; the idleFor(100) at 524 steps the clock by
		// exactly that amount.
		FakeTrans a = open(FakeTrans.class, new Intent(app, FakeTrans.class).putExtra("timeout", 100L));
		int want = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		assertEquals(want, a.getWindow().getAttributes().flags & want);
		idleFor(100);
		assertTrue(a.isFinishing());
		// The static reference to the open instance is cleared once the screen closes.
		assertNull(FakeTrans.fakeTrans);
		// A headset key that still reaches the closing screen is not eaten.
		assertFalse(a.onKeyDown(android.view.KeyEvent.KEYCODE_HEADSETHOOK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_HEADSETHOOK)));
	}
}
