/*
 * Boots through AppTest.boot with autostart set to 1 and then to 0. Each test checks the start
 * intent's action, the saved lastServState, the registered receivers and the Start or Stop line in
 * IntLog.
 */
package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** J1: BOOT_COMPLETED → AutoStartReceiver → MainService "BOOT" → doStartOpt or doStopOpt. */
public class BootTest extends AppTest
{
	@Test
	public void bootWithAutostartStartsTheService()
	{
		MainService s = boot(1).get();
		assertEquals("BOOT", s.intentAction);
		assertEquals(1, prefs("serv").getInt("lastServState", 0));
		assertFalse(shadowOf(app).getRegisteredReceivers().isEmpty());
		assertTrue(IntLog.getStr().contains("-------Start-------"));
		assertFalse(IntLog.getStr().contains("-------Stop-------"));
	}

	@Test
	public void bootWithoutAutostartStops()
	{
		boot(0);
		// The log text is the failure message, so a failed check prints everything that was
		// logged.
		assertTrue(IntLog.getStr(), IntLog.getStr().contains("-------Stop-------"));
		assertEquals(0, prefs("serv").getInt("lastServState", 0));
	}
}
