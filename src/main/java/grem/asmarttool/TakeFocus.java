/*
 * A short-lived activity shown over the lock screen that closes itself either 2 seconds after
 * creation or 20 ms after its window gains focus. While it is open it dismisses the keyguard and
 * lets touches pass through. Setting the static stopFlag makes it close as soon as it gains focus.
 */
package grem.asmarttool;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class TakeFocus extends Activity
{
	private Handler timeoutHandler;
	private Runnable timeoutRunnable;
	public static boolean stopFlag;
		  
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		IntLog.add("[TakeFocus]: onCreate()");
		
		overridePendingTransition(0, 0);
		    
		Window wind = this.getWindow();
		
		// Setting the system window type can fail, and the activity then stays an ordinary window
		// that still has the flags below.
		try {wind.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);} catch (Exception e) {}
		
		wind.addFlags(
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
	        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
	        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		
		WindowManager.LayoutParams lParams = wind.getAttributes();
        
        // Called on the window attributes before setAttributes, so any change it makes takes
        // effect.
        Funcs.chkNeedSetMaxBr(lParams);
        
        wind.setAttributes(lParams);

		timeoutHandler = new Handler();
		
		timeoutRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				doClose();
			}
		};
		
		timeoutHandler.postDelayed(timeoutRunnable, 2000);
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
		IntLog.add("[TakeFocus]: onWindowFocusChanged(" + String.valueOf(hasFocus) + ")");
		
		super.onWindowFocusChanged(hasFocus);
		        
        if (hasFocus)
        {
        	if (stopFlag)
        	{
        		IntLog.add("[TakeFocus]: stopFlag == true, doClose()");
        		doClose();
        	}
        	
        	if (timeoutHandler == null)
	        {
				IntLog.add("[TakeFocus]: timeoutHandler == null, doClose()");
	        	doClose();
	        }
        	else
			{	
	        	// Replaces the 2 second fallback with a close 20 ms after focus arrives.
	        	timeoutHandler.removeCallbacksAndMessages(null);
	        	timeoutHandler.postDelayed(timeoutRunnable, 20);
			}
        }
    }
	
	public void doClose()
	{
		IntLog.add("[TakeFocus]: doClose()");
    	finish();
    	// Clearing the handler makes a later focus change close the activity directly instead of
    	// posting again.
    	timeoutHandler = null;
    	timeoutRunnable = null;
	}
}
