/*
 * Shows a small square overlay button in a screen corner and reports touches on it to the owning
 * service. init must run first, because it takes the context and WindowManager and builds the
 * animations. doShow or doShowError adds the overlay window, placed by getGrav from the display
 * rotation. doTrans fades the button out, and the end of that fade raises the onTransEnd event.
 * doRemove takes the window away so the next show builds a new one, and touch results go straight
 * to MainService, so getContext() must return it.
 */
package grem.asmarttool;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

public class RotBtnView extends ICBase
{
	private View bitmapView;
	private WindowManager wm;
	private LinearLayout lLayout;
	private WindowManager.LayoutParams lParams;
	private Context mCont;
	/**
	 * Shared by every instance: memArg goes with each event, and getDispRot refills and returns
	 * memRes, so a caller holding memRes sees it change on the next call.
	 */
	private final static Memory memArg = new Memory(), memRes = new Memory();
	private AlphaAnimation fadeIn, fadeOut, errorFadeOut;
	/**
	 * Chooses which fade-out doTrans runs, since the error view starts fully opaque while the
	 * normal view sits at 0.6 alpha.
	 */
	private boolean errFlg;
	/**
	 * Side of the square button in pixels, set by createView and used by isOutRange as the touch
	 * bounds.
	 */
	private int size;
	
	@Override
	public void init()
	{
		mCont = getContext();
		wm = (WindowManager)mCont.getSystemService(Context.WINDOW_SERVICE);
		
		setAni();
	}
	
	private void setAni()
	{
		// Ends at 0.6 and fill-after holds that alpha after the animation, so the shown button
		// stays partly transparent.
		fadeIn = new AlphaAnimation(0.0f, 0.6f);
		fadeIn.setDuration(200);
		fadeIn.setInterpolator(new AccelerateInterpolator(1.2f));
		fadeIn.setFillBefore(true);
		fadeIn.setFillAfter(true);
		
		fadeOut = new AlphaAnimation(0.6f, 0.0f);
		fadeOut.setDuration(300);
		fadeOut.setInterpolator(new AccelerateInterpolator(1.2f));
		fadeOut.setFillBefore(true);
		fadeOut.setFillAfter(true);
		
		// Starts at 1.0 because doShowError runs no fade-in, so the error view is drawn opaque.
		errorFadeOut = new AlphaAnimation(1.0f, 0.0f);
		errorFadeOut.setDuration(300);
		errorFadeOut.setInterpolator(new AccelerateInterpolator(1.2f));
		errorFadeOut.setFillBefore(true);
		errorFadeOut.setFillAfter(true);
		
		// Attached only to the two fade-outs, so the onTransEnd event follows a hide and never a
		// show.
		Animation.AnimationListener aLsnr = new Animation.AnimationListener()
		{
				
			@Override
			public void onAnimationStart(Animation animation)
			{}
				
			@Override
			public void onAnimationRepeat(Animation animation)
			{}
				
			@Override
			public void onAnimationEnd(Animation animation)
			{
				callEvent("onTransEnd", memArg);
			}
		};
		
		fadeOut.setAnimationListener(aLsnr);
		errorFadeOut.setAnimationListener(aLsnr);
	}

	public View.OnTouchListener clickListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			boolean res = false;
		
			// Returning true on down keeps this listener receiving the move and up events of the
			// same gesture.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				res = true;
			else if (event.getAction() == MotionEvent.ACTION_UP)
				if (isOutRange(event))
				{
					((MainService)getContext()).onTransEnd_3689(memArg);
					res = false;
				}
				else 
				{	
					((MainService)getContext()).onTouchDown_3689(memArg);
					res = true;
				}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				// A move that leaves the square ends the gesture the same way as an up outside it.
				if (isOutRange(event))
				{
					((MainService)getContext()).onTransEnd_3689(memArg);
					res = false;
				}
				else
					res = true;
			}
		    else if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
		    {
		    	((MainService)getContext()).onTransEnd_3689(memArg);
		    	res = true;
		    }
			return res;
        }
	};
	
	private boolean isOutRange(MotionEvent event)
	{
		float evY = event.getY(), evX = event.getX();
		// Coordinates are relative to the touched view, so with size 128 an x of 0 counts as
		// outside and an x of 128 as inside.
		return (evX <= 0 || evX > size || evY <= 0 || evY > size);
	}
	
	private void createView(int grav, int bmp)
	{
		// Runs only when no view exists, so a second show keeps the current window with its first
		// drawable and gravity.
		if (bitmapView == null)
		{
			wm = (WindowManager)mCont.getSystemService(Context.WINDOW_SERVICE);
			
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			
			// 0.4 inch by vertical density: a ydpi of 320 gives a 128-pixel square.
			size = (int)(dm.ydpi*0.4f); 
			
			lLayout = new LinearLayout(mCont); 
			
			lParams = new WindowManager.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,  
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
					android.graphics.PixelFormat.TRANSLUCENT);
			
		    lParams.gravity = grav;
		    
		    lLayout.setBackgroundColor(Color.TRANSPARENT);
		    
		    // The WRAP_CONTENT window is added first and then sizes itself to the size-by-size
		    // child added below.
		    wm.addView(lLayout, lParams);
		    
		    bitmapView = new View(mCont); 
			
		    LinearLayout.LayoutParams bmpParams = new LinearLayout.LayoutParams(size, size);
		    lLayout.addView(bitmapView, bmpParams);
		    bitmapView.setBackgroundResource(bmp);
		    
		    bitmapView.setOnTouchListener(clickListener);
		    lLayout.setOnTouchListener(clickListener);
		}
	}
	
	private int getGrav()
	{
		// Left-top also serves as the fallback when the rotation matches none of the four cases.
		int grav = Gravity.LEFT | Gravity.TOP;
		
		switch (wm.getDefaultDisplay().getRotation())
		{
		    // Each rotation maps to the corner that keeps the button at the same physical corner
		    // of the device as the display turns.
		    case Surface.ROTATION_0:
		    	grav = Gravity.LEFT | Gravity.TOP;
		    break;
		    case Surface.ROTATION_90:
		    	grav = Gravity.LEFT | Gravity.BOTTOM;
		    break;
		    case Surface.ROTATION_180:
		    	grav = Gravity.RIGHT | Gravity.BOTTOM;
		    break;
		    case Surface.ROTATION_270:
		    	grav = Gravity.RIGHT | Gravity.TOP;
		    break;
		}
		
		return grav;
	}
	
	public void doShow()
	{
		errFlg = false;
		createView(getGrav(), R.drawable.rot_view);
  	    // fadeIn runs even when the view already existed, replaying the fade from 0.
  	    bitmapView.startAnimation(fadeIn);
	}
	
	public void doShowError()
	{
		errFlg = true;
		// No fade-in here, so the error drawable appears at once at full alpha.
		createView(getGrav(), R.drawable.rot_err_view);
	}	
	
	public void doTrans()
	{
		// Without a view there is nothing to fade, and no onTransEnd event is raised.
		if (bitmapView != null)
			if (errFlg)
				bitmapView.startAnimation(errorFadeOut);
			else
				bitmapView.startAnimation(fadeOut);
	}
	
	public void doRemove()
	{
		if (lLayout != null)
		{
			fadeIn.cancel();
			fadeOut.cancel();
			
			// A failing removeView is ignored, and the fields are cleared either way so the next
			// show builds a fresh window.
			try {wm.removeView(lLayout);} catch (Exception e) {}
			lLayout = null; bitmapView = null; lParams = null;
		}	
	}
	
	public Memory getDispRot()
	{
		// The value is one of the Surface.ROTATION_ constants, 0 to 3.
		memRes.setValue(wm.getDefaultDisplay().getRotation());
		return memRes;
	}
}
