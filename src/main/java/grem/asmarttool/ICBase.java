package grem.asmarttool;

import android.content.Context;
import java.lang.reflect.Method;

/**
 * Base of the app's helper components: built as new X(); setContext(c); setId(n); init().
 * callEvent(name, arg) calls the context's public method name + "_" + id taking a Memory.
 */
public class ICBase
{
	private Context mContext;
	private int mId;

	public void setContext(Context context)
	{
		mContext = context;
	}

	public Context getContext()
	{
		return mContext;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public void init()
	{
	}

	public void callEvent(String name, Memory arg)
	{
		if(mContext == null) return;
		try{
			Method m = mContext.getClass().getMethod(name + "_" + mId, Memory.class);
			m.invoke(mContext, arg);
		}catch(NoSuchMethodException e){
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
}
