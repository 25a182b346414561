/*
 * Tests log_activity against the shared static IntLog: a live view that follows new lines and can
 * be paused, a file-backed view, and menu items that clear, copy and mail the log. It also tests
 * exception_dialog, whose mail button sends the stored crash text and then ends the process.
 * Helpers read the shown EditText, open the menu and pick an item by index, and advance the main
 * looper so the activity's periodic refresh runs. The exit shows up as NoExit.ExitException, which
 * carries the exit status.
 */
package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J46 internal log and log_activity; J47 exception_dialog's buttons. */
public class LogTest extends AppTest
{
	/**
	 * Advances the main looper's clock so the activity's delayed refresh tasks run.
	 */
	private void after(int ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String shown(log_activity l)
	{
		return ((EditText)l.findViewById(R.id.ed16296)).getText().toString();
	}

	/**
	 * Item indices as these tests use them: 0 clears, 1 copies to the clipboard, 2 opens the mail
	 * confirmation.
	 */
	private void menuItem(log_activity l, int item)
	{
		l.findViewById(R.id.btn16335).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void liveLogFollowsPausesClearsCopiesAndMails()
	{
		IntLog.add("first line");
		log_activity l = Robolectric.buildActivity(log_activity.class, new Intent("", null, app, log_activity.class)).setup().get();
		after(500);
		assertTrue(shown(l), shown(l).endsWith("first line\n"));
		// tbtn16302 toggles pause: a line added while paused stays hidden until the second click,
		// after which 200 ms of refresh shows it.
		l.findViewById(R.id.tbtn16302).performClick();
		IntLog.add("while paused");
		after(500);
		assertFalse(shown(l).contains("while paused"));
		l.findViewById(R.id.tbtn16302).performClick();
		after(200);
		assertTrue(shown(l).endsWith("while paused\n"));

		menuItem(l, 1);
		assertEquals(shown(l), ((ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		menuItem(l, 2);
		AlertDialog send = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation's positive button starts an ACTION_SEND activity with the subject and
		// the log text.
		send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("ASmartTool Log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("while paused"));
		menuItem(l, 0);
		assertEquals("", IntLog.getStr());
		assertEquals("", shown(l));
		// Closing the activity starts a service with action "log_closed".
		l.onBackPressed();
		assertEquals("log_closed", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void fileLogWrittenByTheServiceIsShownAndCleared()
	{
		prefs("IntLogAll").edit().putString("log", "previous run").commit();
		// no root helper: its shell would log from its own thread after the log is cleared
		prefs("data").edit().putInt("logToFile", 1).putInt("rootHelper", 0).commit();
		boot(1);
		assertTrue(prefs("IntLog").getString("log", "").contains("-------Start-------"));
		log_activity l = Robolectric.buildActivity(log_activity.class, new Intent("", null, app, log_activity.class).putExtra("logSource", "file")).setup().get();
		after(400);
		// The file source shows the IntLogAll text, a CURRENT LOG separator line, then the IntLog
		// text.
		assertTrue(shown(l), shown(l).startsWith("previous run\n++++++CURRENT LOG++++++\n"));
		assertTrue(shown(l).contains("-------Start-------"));
		menuItem(l, 0);
		assertEquals("", shown(l));
		// Clearing removes the IntLogAll key entirely and leaves IntLog's "log" empty.
		assertFalse(prefs("IntLogAll").contains("log"));
		assertEquals("", prefs("IntLog").getString("log", ""));
	}

	@Test
	public void exceptionDialogMailsTheCrashThenEndsTheProcess()
	{
		// Seeds the crash text that the dialog's mail ends with.
		prefs("uncaught_exeption").edit().putString("lastExeption", "java.lang.IllegalStateException: boom").commit();
		Robolectric.buildActivity(exception_dialog.class).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("IllegalStateException: boom"));
		try{
			// Waiting 4000 ms lets the delayed exit run; System.exit then throws ExitException, so
			// the test checks for status 0 instead of the JVM ending.
			after(4000);
			fail("exception_dialog ends its process");
		}catch(NoExit.ExitException e){
			assertEquals(0, e.status);
		}
	}
}
