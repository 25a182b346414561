/*
 * Checks the crash path: the default uncaught exception handler saves the throwable's text in the
 * uncaught_exeption preferences and exits with status 10, and exception_dialog later shows that
 * text and moves it from lastExeption to lastViewedExeption. The handler is called directly on the
 * test thread with NoExit in place, so the exit becomes a catchable exception.
 */
package grem.asmarttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J47: crash handling through MyApplication's handler and exception_dialog. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest
{
	@Test
	public void uncaughtExceptionIsSavedAndOffered()
	{
		Context app = RuntimeEnvironment.getApplication();
		// NoExit turns the handler's process exit into an ExitException that carries the status.
		NoExit.install();
		MyApplication.myUncaughtExceptionHandler.oldHandler = null;
		try{
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		}catch(NoExit.ExitException e){
			assertEquals(10, e.status);
		}finally{
			NoExit.remove();
			// Runs even when an assertion fails, so later tests neither keep NoExit nor this
			// handler.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		SharedPreferences prefs = app.getSharedPreferences("uncaught_exeption", Context.MODE_MULTI_PROCESS);
		assertTrue(prefs.getString("lastExeption", "").contains("IllegalStateException: boom"));

		Robolectric.buildActivity(exception_dialog.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		// Showing the dialog removes lastExeption, so the same crash is not offered twice.
		assertFalse(prefs.contains("lastExeption"));
		assertTrue(prefs.getString("lastViewedExeption", "").contains("boom"));
	}
}
