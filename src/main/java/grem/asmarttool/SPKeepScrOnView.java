/*
 * Keeps the screen on and lit, even over the lock screen, by attaching a zero-size overlay view
 * that takes no touches or focus and whose window flags request that; doRemove detaches it so the
 * screen behaves normally again. init must run before createView to supply the context.
 */
package grem.asmarttool;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

public class SPKeepScrOnView extends ICBase
{
	private Context mCont;
	private WindowManager mWm;
	/**
	 * Static, so while it is set createView adds no second view, whichever instance calls it.
	 */
	static View SPScrOnView;
	
	
	@Override
	public void init()
	{
		mCont = getContext();
	}
	
	@SuppressWarnings("deprecation")
	public void createView()
	{
		if (SPScrOnView == null)
		{
			IntLog.add("[SPKeepScrOnView]: createView()");
			
			mWm = (WindowManager)mCont.getSystemService(Context.WINDOW_SERVICE);
					
			Funcs.getDisplaySize(mWm);
			
			SPScrOnView = new View(mCont);
					
			WindowManager.LayoutParams lParams = new WindowManager.LayoutParams(
					0, 
					0,
					0, 
					0,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, 					
					PixelFormat.TRANSLUCENT);

			// Called on lParams before addView, so any change it makes takes effect on the window.
			Funcs.chkNeedSetMaxBr(lParams);
						
			mWm.addView(SPScrOnView, lParams);
		}
	}
	
	public void doRemove()
	{
		if (SPScrOnView != null)
		{
			IntLog.add("[SPKeepScrOnView]: doRemove()");
			
			try {mWm.removeView(SPScrOnView);} catch (Exception e) {}
			SPScrOnView = null;
		}
	}
}
