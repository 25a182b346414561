package grem.asmarttool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Holds the screen brightness through a 1x1 transparent overlay whose window brightness overrides
 * the system value while it is attached (as hiSystemBrightness_setBr does for a moment).
 */
public class BrightnessView extends ICBase
{
	private Context mCont;
	private WindowManager mWm;
	private View brView;
	private WindowManager.LayoutParams lParams;

	@Override
	public void init()
	{
		mCont = getContext();
		mWm = (WindowManager)mCont.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Adds the overlay with the given window brightness, or updates the one already shown.
	 */
	private void setBr(float brightness)
	{
		if (brView == null)
		{
			brView = new View(mCont);
			lParams = new WindowManager.LayoutParams(1, 1,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			lParams.gravity = Gravity.FILL;
			brView.setBackgroundColor(Color.TRANSPARENT);
			lParams.screenBrightness = brightness;
			mWm.addView(brView, lParams);
		}
		else
		{
			lParams.screenBrightness = brightness;
			mWm.updateViewLayout(brView, lParams);
		}
	}

	/**
	 * Full brightness, or the in-call maximum when inCallMaxBrightness is set (Funcs.chkNeedSetMaxBr).
	 */
	private float getMaxBr()
	{
		WindowManager.LayoutParams p = new WindowManager.LayoutParams();
		p.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		Funcs.chkNeedSetMaxBr(p);
		return p.screenBrightness;
	}

	public void doStartMaxBr()
	{
		IntLog.add("[BrightnessView]: doStartMaxBr()");
		setBr(getMaxBr());
	}

	/**
	 * With the in-call maximum set, applies it now, showing the overlay if needed.
	 */
	public void doChkUpdMaxBrImmediately()
	{
		if (GlobalVarManager.getVar("inCallMaxBrightness").readInt() == 1)
		{
			setBr(getMaxBr());
		}
	}

	/**
	 * Gives the brightness back to the system setting; the overlay stays until doRemove.
	 */
	public void doRestoreBr()
	{
		if (brView != null)
		{
			IntLog.add("[BrightnessView]: doRestoreBr()");
			setBr(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
		}
	}

	public void doRemove()
	{
		if (brView != null)
		{
			IntLog.add("[BrightnessView]: doRemove()");
			try {mWm.removeView(brView);} catch (Exception e) {}
			brView = null;
		}
	}
}
