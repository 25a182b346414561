package grem.asmarttool;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Small string and network helpers.
 */
public class Methods
{
	/**
	 * Returns mask with sym+"1", sym+"2", ... replaced by the values in that order; other text,
	 * including a sym not followed by a value number, stays as it is. The mask is read once from
	 * left to right, so markers inside the inserted values are not replaced again.
	 */
	public static String formatStr(String mask, String sym, String... values)
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while(i < mask.length())
		{
			int found = 0;
			if(mask.startsWith(sym, i))
			{
				// The highest number is tried first, so sym+"10" is not read as sym+"1".
				for(int n = values.length; n >= 1; n--)
				{
					if(mask.startsWith(sym + n, i))
					{
						found = n;
						break;
					}
				}
			}
			if(found > 0)
			{
				sb.append(values[found - 1]);
				i += sym.length() + String.valueOf(found).length();
			}
			else
			{
				sb.append(mask.charAt(i));
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * Splits s at the literal separator sep, with limit as in String.split. Never throws: a
	 * failure (e.g. a null string) gives an empty array.
	 */
	public static String[] splitStr(String s, String sep, int limit)
	{
		try{
			return s.split(Pattern.quote(sep), limit);
		}catch(Exception e){
			return new String[0];
		}
	}

	/**
	 * True when url answers an HTTP request with a 2xx or 3xx status within timeoutMs (each for
	 * the connect and for the answer); false on any failure.
	 */
	public static boolean isUrlReachable(String url, int timeoutMs)
	{
		HttpURLConnection conn = null;
		try{
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			int code = conn.getResponseCode();
			return code >= 200 && code < 400;
		}catch(Exception e){
			return false;
		}finally{
			if(conn != null) conn.disconnect();
		}
	}
}
