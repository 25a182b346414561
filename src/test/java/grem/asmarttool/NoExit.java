package grem.asmarttool;

import java.security.Permission;

/** Test helper: refuses the app's System.exit / Runtime.exit so code that ends its own process cannot end the test JVM. */
public class NoExit extends SecurityManager
{
	public static class ExitException extends SecurityException
	{
		public final int status;

		ExitException(int status)
		{
			super("exit " + status);
			this.status = status;
		}
	}

	public static void install()
	{
		if(!(System.getSecurityManager() instanceof NoExit)) System.setSecurityManager(new NoExit());
	}

	public static void remove()
	{
		System.setSecurityManager(null);
	}

	@Override
	public void checkExit(int status)
	{
		for(StackTraceElement e : Thread.currentThread().getStackTrace())
			if(e.getClassName().startsWith("grem.")) throw new ExitException(status);
	}

	@Override
	public void checkPermission(Permission perm)
	{
	}

	@Override
	public void checkPermission(Permission perm, Object context)
	{
	}
}
