package grem.asmarttool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Full-screen overlay that darkens the screen. doShow dims it (shown while ringing when the light is
 * above the threshold and the screen is on), doShowOff makes it opaque black at the lowest
 * brightness (root screen-off path), doRemove takes it away. Touches and keys pass through.
 */
public class DimView extends ICBase
{
	private Context mCont;
	private WindowManager mWm;
	private View dimView;
	private WindowManager.LayoutParams lParams;

	@Override
	public void init()
	{
		mCont = getContext();
		mWm = (WindowManager)mCont.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Adds the overlay on first use, otherwise updates it, so at most one window exists.
	 */
	private void showView(int color, float brightness)
	{
		if (dimView == null)
		{
			dimView = new View(mCont);
			lParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			lParams.gravity = Gravity.CENTER;
			lParams.screenBrightness = brightness;
			dimView.setBackgroundColor(color);
			mWm.addView(dimView, lParams);
		}
		else
		{
			lParams.screenBrightness = brightness;
			dimView.setBackgroundColor(color);
			mWm.updateViewLayout(dimView, lParams);
		}
	}

	public void doShow()
	{
		IntLog.add("[DimView]: doShow()");
		// The same dark tint as ViewsSet.doFastDim; the brightness stays the system's.
		showView(0xda000000, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
	}

	public void doShowOff()
	{
		IntLog.add("[DimView]: doShowOff()");
		// Opaque black at the lowest backlight, so the screen looks off before the power key acts.
		showView(Color.BLACK, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF);
	}

	public void doRemove()
	{
		if (dimView != null)
		{
			IntLog.add("[DimView]: doRemove()");
			try {mWm.removeView(dimView);} catch (Exception e) {}
			dimView = null;
		}
	}
}
