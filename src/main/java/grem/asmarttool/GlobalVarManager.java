package grem.asmarttool;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide map of named values; a name never added reads as 0.
 */
public class GlobalVarManager
{
	private static final ConcurrentHashMap<String, Memory> vars = new ConcurrentHashMap<String, Memory>();

	public static void addVar(String name, Memory value)
	{
		vars.put(name, value);
	}

	public static Memory getVar(String name)
	{
		Memory m = vars.get(name);
		return m != null ? m : new Memory();
	}
}
