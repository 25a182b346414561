package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * J45: MainService checks su (`exec id`), starts grem.roothelper.RootHelper through `su` + app_process
 * (stubs/app_process, first on PATH, runs it in its own JVM inside Robolectric) and talks to it through
 * its stdin/stdout.
 */
public class RootTest extends AppTest
{
	private MainService svc;

	@Test
	public void startCommandChecksSuStartsHelperAndSpeakerGoesThroughIt() throws Exception
	{
		// The "apk" app_process loads the helper from: here the class path holding the app and its runtime.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir =
				System.getProperty("java.class.path");
		ServiceController<MainService> c = Robolectric.buildService(MainService.class, new Intent("start")).create();
		svc = c.startCommand(0, 1).get();
		waitFor(() -> (Boolean)field("rootHelperStarted") || IntLog.getStr().contains("RootHelper closed"), 120000);
		assertTrue(IntLog.getStr(), (Boolean)field("rootHelperStarted"));
		assertTrue(IntLog.getStr(), IntLog.getStr().contains("<su> output: uid=0(root)"));
		assertTrue((Boolean)field("isRoot"));

		c.withIntent(new Intent("force_sp_on")).startCommand(0, 2);
		waitFor(() -> IntLog.getStr().contains("Speaker On success"), 30000);
		assertTrue(IntLog.getStr(), IntLog.getStr().contains("<su> output: try AudioSystem.setForceUse(FOR_COMMUNICATION(0), FORCE_SPEAKER(1))"));
	}

	/** A shell that exited on its own, then one that cannot start: no shell is reported open. */
	@Test
	public void shellThatCannotStartAfterOneThatEndedIsNotOpen() throws Exception
	{
		java.util.List<String> events = new java.util.concurrent.CopyOnWriteArrayList<String>();
		Sh sh = new Sh(app){
			@Override public void onShellOpen(int pid){ events.add("open"); }
			@Override public void onShellOpenError(){ events.add("error"); }
		};
		sh.run("sh", "exit", -1L);
		sh.watchdog.join(10000);
		sh.openShell("/nonexistent/sh", -1L);
		assertEquals(java.util.Arrays.asList("open", "error"), events);
		assertFalse(sh.started);
	}

	/** A command run beside an open shell keeps its own watchdog: closing the shell still ends the shell. */
	@Test
	public void closeShellEndsTheShellWhileACommandRunsBeside() throws Exception
	{
		StringBuffer log = new StringBuffer();
		Sh sh = new Sh(app){
			@Override public void sendLog(String line){ log.append(line).append('\n'); }
		};
		sh.openShell("sh", -1L);
		sh.exec("sleep 1", -1L);
		sh.closeShell();
		waitFor(() -> log.toString().contains("<sh> timeout"), 10000);
		assertFalse(log.toString(), log.toString().contains("<sleep 1> timeout"));
	}

	@Test
	public void failingHelperStartFallsBackToTheServiceItself() throws Exception
	{
		// As installed, the app's apk (Robolectric's resource apk) holds no classes: the helper cannot start.
		ServiceController<MainService> c = boot(1);
		svc = c.get();
		waitFor(() -> IntLog.getStr().contains("RootHelper closed") && field("rootHelperShell") == null, 60000);
		assertTrue((Boolean)field("rootHelperStartError"));
		assertFalse((Boolean)field("rootHelperStarted"));

		c.withIntent(new Intent("force_sp_on")).startCommand(0, 2);
		idle();
		assertTrue(IntLog.getStr(), IntLog.getStr().contains(") try AudioSystem.setForceUse(FOR_COMMUNICATION(0), FORCE_SPEAKER(1))"));
	}

	@After
	public void endHelper() throws Exception
	{
		Sh sh = svc == null ? null : (Sh)field("rootHelperShell");
		if(sh != null && sh.process != null){
			sh.process.toHandle().descendants().forEach(ProcessHandle::destroyForcibly);
			sh.process.destroyForcibly();
			if(sh.watchdog != null) sh.watchdog.join(10000);
		}
	}

	private Object field(String name)
	{
		try{
			Field f = MainService.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(svc);
		}catch(ReflectiveOperationException e){
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper (where the shells' replies arrive) until cond holds, at most ms. */
	private void waitFor(BooleanSupplier cond, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while(!cond.getAsBoolean()){
			assertTrue(IntLog.getStr(), System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
	}
}
