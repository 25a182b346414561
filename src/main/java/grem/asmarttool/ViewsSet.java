/*
 * Shows and animates up to three overlay windows through WindowManager: a full-screen
 * transparentView whose background is faded by Handler runnables, a centered window holding
 * hintView, and a window holding the icon bitmapView. Each doShow method creates any missing
 * views, then rewrites the shared lParams and applies them to transparentView with
 * updateViewLayout. Touch listeners on transparentView drag the icon under the finger and report
 * swipes or presses to the MainService context. All views and swipe state are static, so every
 * instance shares them. init must run before any other call, and doRemove takes down every window.
 */
package grem.asmarttool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

public class ViewsSet extends ICBase {

	static int offsetX, offsetY;
	static View bitmapView, hintView;
	static View transparentView;
	static RelativeLayout relLayout, relLayout1;
	WindowManager wm;
	static float gAlpha;
	/**
	 * initX and initY hold the icon position from the first press of a guard session, which
	 * resetSwipe restores; pos is scratch space for getCoord.
	 */
	static float initX, initY, pos[] = {0.0f, 0.0f};
	/**
	 * iDim, iSlowDim and iTrans are alpha levels from 0 to 255; each runnable shifts its level
	 * into the top byte of a black ARGB color.
	 */
	static int iDim;
	static int iSlowDim;
	static int iTrans;
	/**
	 * Gap between the icon's on-screen location and its own X/Y, written by getCoord; raw touch
	 * coordinates minus this gap give X/Y values for the icon.
	 */
	static int offsets[] = {0, 0};
	static int bitmapSize;
	static float iBmpDim, iBmpTrans;
	/**
	 * Vertical travel in pixels that counts as a swipe; doShowGuard also uses it as the icon size.
	 */
	static float yThreshold;
	static boolean grdTouch;
	static boolean downSwipe, upSwipe, dobleSwipe;
	/**
	 * Set by resetSwipe so moves are ignored until the finger is lifted.
	 */
	static boolean resSwipe;
	/**
	 * topY and bottomY are the smallest and largest raw Y seen since the last press.
	 */
	static float topY, downY, curY, bottomY;
	static WindowManager.LayoutParams lParams;
	/**
	 * A Handler built with no Looper argument runs its posts on the looper of the thread that
	 * first initializes this class.
	 */
	static final Handler mHandler = new Handler(); 
	final static Memory memArg = new Memory();
	AnimationSet bmpAnimation;
	static Context mCont;

	static Runnable runDim = new Runnable() {
		@Override
		public void run() {
			// Adds 35 per tick every 20 ms: alpha 35, 70, 105, 140, 175, then the step to 210
			// fails the test and the chain stops after about 100 ms.
			if ((iDim += 35) <= 175) {
				transparentView.setBackgroundColor(iDim << 24);
				transparentView.invalidate();
				mHandler.postDelayed(this, 20);
			}
		}
	};

	static Runnable runSlowDim = new Runnable() {
		@Override
		public void run() {
			// Adds 10 per tick every 50 ms, reaching 160 after 16 ticks, about 0.8 s.
			if ((iSlowDim += 10) <= 160) {
				transparentView.setBackgroundColor(iSlowDim << 24);
				transparentView.invalidate();
				mHandler.postDelayed(this, 50);
			}
		}
	};


	static Runnable runTrans = new Runnable() {
		@Override
		public void run() {
			// Starting from 200 it sets 160, 120, 80, 40 and 0, so the overlay ends fully
			// transparent; the step to -40 ends the chain.
			if ((iTrans -= 40) >= 0) {
				transparentView.setBackgroundColor(iTrans << 24);
				transparentView.invalidate();
				mHandler.postDelayed(this, 20);
			}
		}
	};

	static Runnable guardAlpha = new Runnable() {
		@Override
		public void run() {
			// Lowers alpha by 0.05 every 25 ms until it would fall below 0.3; the hint stops
			// changing once alpha drops under 0.5.
			if ((gAlpha -= 0.05f) >= 0.3f) {
				if (gAlpha >= 0.5f)	hintView.setAlpha(gAlpha);
				bitmapView.setAlpha(gAlpha);
				mHandler.postDelayed(this, 25);
			}
		}
	};

	static View.OnSystemUiVisibilityChangeListener visibilityListener =
	new View.OnSystemUiVisibilityChangeListener() {
		@Override
		public void onSystemUiVisibilityChange(int visibility) {
			// Whenever the system clears the low-profile flag, for example when the bars are
			// revealed, the immersive flags are set again.
			if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != View.SYSTEM_UI_FLAG_LOW_PROFILE) {
				try {
					transparentView.setSystemUiVisibility
						(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LOW_PROFILE);
				} catch (Exception e) {}
			}
		}
	};
	
	static public View.OnTouchListener touchListener =
			new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent ev) {
			// Without an icon the event is left unconsumed.
			if (bitmapView == null)	return false;
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				bitmapView.setAlpha(0.9f);
				// Only the first press of a guard session records the start position, so later
				// presses don't move the spot that resetSwipe returns to.
				if (!grdTouch) {
					resSwipe = false;
					initX = bitmapView.getX();
					initY = bitmapView.getY();
					grdTouch = true;
				}
				// The extremes are reset to the press point, so each swipe is measured from this
				// press.
				topY = bottomY = downY = ev.getRawY();
				// Running animations are stopped first; otherwise they would override the setX and
				// setY below.
				bitmapView.clearAnimation();
				try {
					bitmapView.animate().cancel();
				} catch (Exception e) {}
				getCoord(bitmapView);
				try {
					// Centers the icon under the finger: with bitmapSize 256, raw Y 1000 and
					// offsets[1] 40, Y becomes 1000 - 128 - 40 = 832.
					bitmapView.setY(downY - bitmapSize / 2 - offsets[1]);
					bitmapView.setX(ev.getRawX() - bitmapSize / 2 - offsets[0]);
				} catch (Exception e) {}
				break;
			case MotionEvent.ACTION_UP:
				bitmapView.setAlpha(0.6f);
				// Lifting the finger ends the ignore period set by resetSwipe.
				resSwipe = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (resSwipe ) break;
				curY = ev.getRawY();
				try {
					bitmapView.setY(curY - bitmapSize / 2 - offsets[1]);
					bitmapView.setX(ev.getRawX() - bitmapSize / 2 - offsets[0]);
				} catch (Exception e) {}
				if (curY < topY)	topY = curY;
				if (curY > bottomY)	bottomY = curY;
				// A down swipe is the finger falling more than the threshold below the highest
				// point reached: topY 500, curY 640 and threshold 128 give 140, so onDown is
				// called once.
				if (curY - topY > yThreshold) {
					if (!downSwipe)	((MainService) mCont).onDown_769(memArg);
					downSwipe = true;
				}
				if (bottomY - curY > yThreshold) {
					if (!upSwipe) ((MainService) mCont).onUp_769(memArg);
					upSwipe = true;
				}
				// Both directions in one session trigger onUpDown once and consume the event;
				// dobleSwipe is only cleared by doShowGuard.
				if (downSwipe && upSwipe && !dobleSwipe) {
					dobleSwipe = true;
					((MainService) mCont).onUpDown_769(memArg);
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * Forwards presses and releases on the overlay to the service without consuming them.
	 */
	public static View.OnTouchListener clickListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			// A touch outside the window is handled the same as a press down.
			case MotionEvent.ACTION_OUTSIDE:
				((MainService) mCont).onTouchDown_769(memArg);
				break;
			case MotionEvent.ACTION_UP:
				((MainService) mCont).onTouchUp_769(memArg);
			break;
			default:
			}
			return false;
		}
	};


	/**
	 * Location on screen minus the view's own X/Y gives the parent's origin on screen: location
	 * (300, 900) and X/Y (260, 836) give offsets (40, 64); the casts drop fractions.
	 */
	static private void getCoord(View v) {
		try {
			v.getLocationOnScreen(offsets);
			pos[0] = v.getX();
			pos[1] = v.getY();
			offsets[0] -= (int) pos[0];
			offsets[1] -= (int) pos[1];
		} catch (Exception e) {}
	}

	@Override
	public void init() {
		// Sets the context and window manager every other method relies on, then builds the icon
		// animation once.
		mCont = getContext();
		wm = (WindowManager) mCont.getSystemService(Context.WINDOW_SERVICE);
		setAni();
	}

	/**
	 * Timeline: fade in over 0–200 ms, zoom from 1x to 5x about the center over 100–500 ms, fade
	 * out over 200–500 ms; fill after keeps the icon invisible and enlarged, and the end is
	 * reported to the service.
	 */
	private void setAni() {
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(200);
		fadeIn.setInterpolator(new AccelerateInterpolator(1.2f));
		ScaleAnimation zoomIn = new ScaleAnimation( 1.0f, 5.0f, 1.0f, 5.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		zoomIn.setDuration(400);
		zoomIn.setStartOffset(100);		//delay
		zoomIn.setInterpolator(new DecelerateInterpolator(1.1f));
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(300);
		fadeOut.setStartOffset(200);
		fadeOut.setInterpolator(new DecelerateInterpolator(1.1f));
		// false lets each child keep its own interpolator.
		bmpAnimation = new AnimationSet(false);
		bmpAnimation.setFillBefore(true);
		bmpAnimation.setFillAfter(true);
		bmpAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				((MainService) getContext()).onAniEnd_769(memArg);
			}
		});
		bmpAnimation.addAnimation(fadeIn);
		bmpAnimation.addAnimation(zoomIn);
		bmpAnimation.addAnimation(fadeOut);
	}
	
	/**
	 * Adds the full-screen overlay window once, neither touchable nor focusable, and reuses it
	 * afterwards; every call resets its background to transparent.
	 */
	private void createView() {
		if (transparentView == null) {
			transparentView = new View(mCont);
			wm = (WindowManager) mCont.getSystemService(Context.WINDOW_SERVICE);
			lParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 
					0, 0,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
			lParams.gravity = Gravity.CENTER;
			wm.addView(transparentView, lParams);
		}
		transparentView.setBackgroundColor(Color.TRANSPARENT);
	}
	
	/**
	 * Built once; later calls only swap the drawable, so size counts only the first time. The hint
	 * is size wide and three times as tall, 256 giving 256 by 768.
	 */
	private void createHintView(int res, int size) {
		if (hintView == null) {
			relLayout1 = new RelativeLayout(mCont);
			relLayout1.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams rlParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
			rlParams.gravity = Gravity.CENTER;
			wm.addView(relLayout1, rlParams);
			hintView = new View(mCont);
			RelativeLayout.LayoutParams bmplParams = new RelativeLayout.LayoutParams(size, size * 3);
			hintView.setAlpha(0.7f);
			relLayout1.addView(hintView, bmplParams);
		}
		hintView.setBackgroundResource(res);
	}

	/**
	 * Like createHintView, size and grav count only when the icon is first built.
	 */
	private void createBitmapView(int res, int size, int grav) {
		if (bitmapView == null) {
			relLayout = new RelativeLayout(mCont);
			relLayout.setGravity(grav);
			WindowManager.LayoutParams rlParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
			rlParams.gravity = Gravity.CENTER;
			wm.addView(relLayout, rlParams);
			bitmapView = new View(mCont);
			RelativeLayout.LayoutParams bmplParams = new RelativeLayout.LayoutParams(size, size);
			bitmapView.setAlpha(0.6f);
			relLayout.addView(bitmapView, bmplParams);
		}
		bitmapView.setBackgroundResource(res);
	}
	
	public void doShowGuard() {
		IntLog.add("[ViewsSet]: doShowGuard()");
		// Pixels per inch times 0.8: a ydpi of 320 gives a 256 px threshold and icon.
		yThreshold = getPPI() * 0.8f;
		bitmapSize = (int) yThreshold;
		downSwipe = false; upSwipe = false; dobleSwipe = false;
		grdTouch = false;
		// The views must exist before lParams is touched, since createView creates lParams.
		createView();
	    createHintView(R.drawable.hint_view, bitmapSize);
	    createBitmapView(R.drawable.cancel_view, bitmapSize, Gravity.CENTER);
	    // Flags are assigned rather than combined, dropping not-touchable and not-focusable so the
	    // overlay receives touches, and it shows over the lock screen.
	    lParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		    |WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
		    |WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
	    lParams.screenOrientation = Funcs.getCurrentScreenOrientation(mCont);
	    wm.updateViewLayout(transparentView, lParams);
	    transparentView.setOnTouchListener(touchListener);
		transparentView.setOnSystemUiVisibilityChangeListener(visibilityListener);
		try {
			transparentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} catch (Exception e) {}
	}

	/**
	 * Puts the icon back, clears both directions and ignores further moves until release;
	 * dobleSwipe stays set, so onUpDown fires at most once per doShowGuard.
	 */
	public void resetSwipe() {
		if (bitmapView != null) {
			downSwipe = false; upSwipe = false; resSwipe = true;
			try {
				bitmapView.setX(initX);
				bitmapView.setY(initY);
			} catch (Exception e) {}
		}
	}
	
	
	/**
	 * Vertical dots per inch, so multiplying by a length in inches gives pixels.
	 */
	private float getPPI() {
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.ydpi; 
	}
	
	/**
	 * Makes the overlay touchable but not focusable and routes its touches to clickListener.
	 */
	public void doShowClickGuard() {
		IntLog.add("[ViewsSet]: doShowClickGuard()");
		createView();
	    lParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
	       	WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
	       	WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	    wm.updateViewLayout(transparentView, lParams);
	    transparentView.setOnTouchListener(clickListener);
	}

	public void doShowAnswer() {
		IntLog.add("[ViewsSet]: doShowAnswer()");
		// 0.8 inch in pixels, used only if the icon does not yet exist.
		int bmpSize = (int)(getPPI() * 0.8f);
		createView();
	    createBitmapView(R.drawable.answer_view, bmpSize, Gravity.CENTER);
		// Shows over and dismisses the keyguard while passing touches through.
		lParams.flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
			WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	    lParams.screenOrientation = Funcs.getCurrentScreenOrientation(mCont);
	    Funcs.chkNeedSetMaxBr(lParams);
	    wm.updateViewLayout(transparentView, lParams);
	}

	public void doShowSPOn() {
		IntLog.add("[ViewsSet]: doShowSPOn()");
		// 0.4 inch, so a ydpi of 480 gives a 192 px icon.
		int bmpSize = (int)(getPPI() * 0.4f);
		// Always builds new views in a separate window that takes neither focus nor touches. The
		// icon is 0.4 inch. An icon window already shown is removed first, so doRemove can still
		// reach every window.
		if (relLayout != null) wm.removeView(relLayout);
		relLayout = new RelativeLayout(mCont);
		// The icon sits in the top-left corner.
		relLayout.setGravity(Gravity.TOP|Gravity.LEFT);
		WindowManager.LayoutParams rlParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSPARENT);
		rlParams.gravity = Gravity.CENTER;
		Funcs.chkNeedSetMaxBr(rlParams);
	    wm = (WindowManager) mCont.getSystemService(Context.WINDOW_SERVICE);
		wm.addView(relLayout, rlParams);
		bitmapView = new View(mCont);
		RelativeLayout.LayoutParams bmplParams = new RelativeLayout.LayoutParams(bmpSize, bmpSize);
		bitmapView.setAlpha(0.6f);
		relLayout.addView(bitmapView, bmplParams);
		bitmapView.setBackgroundResource(R.drawable.sp_on_view);
	}

	/**
	 * Same window flags as doShowAnswer but with no icon and no Funcs.chkNeedSetMaxBr step.
	 */
	public void doShowTestAnswer() {
		IntLog.add("[ViewsSet]: doShowTestAnswer()");
		createView();
		lParams.flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
	  	   	WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
	    	WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
	    	WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		lParams.screenOrientation = Funcs.getCurrentScreenOrientation(mCont);
		wm.updateViewLayout(transparentView, lParams);
	}

	/**
	 * Passes touches through and has no lock-screen flags or orientation change.
	 */
	public void doShowBlinker() {
		IntLog.add("[ViewsSet]: doShowBlinker()");
		createView();
		lParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
			WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	    wm.updateViewLayout(transparentView, lParams);
	}
	
	public void doDim() {
		if (transparentView != null) {
			IntLog.add("[ViewsSet]: doDim()");
			// Every pending runnable on the shared handler is dropped, so another fade can't fight
			// this one.
			mHandler.removeCallbacksAndMessages(null);
			iDim = 0;
			mHandler.postDelayed(runDim, 0);
		}
	}

	public void doTransparent() {
		if (transparentView != null) {
			IntLog.add("[ViewsSet]: doTransparent()");
			mHandler.removeCallbacksAndMessages(null);
			iTrans = 200;
			mHandler.postDelayed(runTrans, 0);
		}
	}

	public void doBmpAni() {
		if (bitmapView != null) {
			IntLog.add("[ViewsSet]: doBmpAni()");
			bitmapView.startAnimation(bmpAnimation);
		}
	}

	public void doSlowDim() {
		if (transparentView != null) {
			IntLog.add("[ViewsSet]: doSlowDim()");
			// Only its own pending ticks are dropped; other fades already posted keep running.
			mHandler.removeCallbacks(runSlowDim);
			iSlowDim = 0;
			mHandler.postDelayed(runSlowDim, 0);
		}
	}

	public void doFastDim() {
		if (transparentView != null) {
			IntLog.add("[ViewsSet]: doFastDim()");
			// Cancels any fade, then sets a fixed dark color at once.
			mHandler.removeCallbacksAndMessages(null);
			transparentView.setBackgroundColor(0xda000000);
			transparentView.invalidate();
		}
	}

	public void doBlackBackground() {
		if (transparentView != null) {
			mHandler.removeCallbacksAndMessages(null);
			transparentView.setBackgroundColor(Color.BLACK);
			transparentView.invalidate();
		}
	}
	
	/**
	 * Removes each window that exists and nulls its references so the next doShow rebuilds it; a
	 * second call does nothing.
	 */
	public void doRemove() {
		if (transparentView != null) {
			IntLog.add("[ViewsSet]: doRemove()");
			mHandler.removeCallbacksAndMessages(null);
			wm.removeView(transparentView);
			transparentView = null;
		}
		if (relLayout != null) {
			wm.removeView(relLayout);
			relLayout = null;
			bitmapView = null;
		}
		if (relLayout1 != null) {
			wm.removeView(relLayout1);
			relLayout1 = null;
			hintView = null;
		}
	}
}
