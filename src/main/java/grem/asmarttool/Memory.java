/*
 * A single value slot whose stored type is whichever setter ran last; each reader converts from
 * that type on every read, so a fresh slot reads as 0, false and "0".
 */
package grem.asmarttool;

/**
 * One value slot: set it as int, long, boolean or String and read it back as any of these.
 */
public class Memory
{
	private Object value = 0;

	public Memory setValue(int v)
	{
		value = v;
		return this;
	}

	public Memory setValue(long v)
	{
		value = v;
		return this;
	}

	public Memory setValue(boolean v)
	{
		value = v;
		return this;
	}

	public Memory setValue(String v)
	{
		value = v;
		return this;
	}

	public long readLong()
	{
		if(value instanceof Number) return ((Number)value).longValue();
		if(value instanceof Boolean) return ((Boolean)value) ? 1 : 0;
		// A String is trimmed and then parsed, so " 42 " gives 42, while "abc" or "4.5" gives 0.
		try{
			return Long.parseLong(String.valueOf(value).trim());
		}catch(NumberFormatException e){
			return 0;
		}
	}

	public int readInt()
	{
		return (int)readLong();
	}

	public boolean readBool()
	{
		if(value instanceof Boolean) return (Boolean)value;
		// A String is true for "true" in any letter case or for any nonzero integer, so "1" and
		// "TRUE" are both true.
		if(value instanceof String) return Boolean.parseBoolean((String)value) || readLong() != 0;
		return readLong() != 0;
	}

	public String readString()
	{
		return value == null ? "" : String.valueOf(value);
	}
}
