/*
 * Manages up to three system-alert overlay windows: a centred square covering the screen, dimmed
 * by changing the alpha of its black background, a hint image layer and an icon layer. The doShow
 * methods create any missing window, then set flags on the square for each mode, such as taking
 * touches, showing over the lock screen or dismissing the keyguard. The dim methods step the
 * square's alpha on one shared Handler. Touch listeners turn vertical swipes or taps on the square
 * into named events passed to callEvent with memArg, and doRemove tears all windows down so the
 * next show builds them again.
 */
package grem.asmarttool;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

public class TranslucentView extends ICBase {
    /**
     * Shared by the three alpha ramps; each dim method clears it first, so only one ramp runs at a
     * time.
     */
    final Handler mHandler = new Handler();
    Context mCont;
    /**
     * Full-screen square overlay; null means no window is attached, and the dim methods then do
     * nothing.
     */
    View transparentView;
    View bitmapView;
    View hintView;
    WindowManager wm;
    WindowManager.LayoutParams lParams;
    RelativeLayout relLayout;
    RelativeLayout relLayout1;
    AnimationSet bmpAnimation;
    /**
     * One Memory instance passed with every event raised here.
     */
    static final Memory memArg = new Memory();
    int iDim;
    int iSlowDim;
    int iTrans;
    /**
     * Swipe state for one guard session. It is reset only in doShowGuard, so each of onDown, onUp
     * and onUpDown fires at most once per guard shown.
     */
    boolean downSwipe;
    boolean upSwipe;
    boolean dobleSwipe;
    boolean grdTouch;
    /**
     * downY is the touch-down position, and topY and bottomY are the smallest and largest raw Y
     * reached since then. yThreshold is the swipe distance in pixels.
     */
    float downY;
    float curY;
    float topY;
    float bottomY;
    float yThreshold;
    float iBmpDim;
    float iBmpTrans;
    int bitmapSize;
    /**
     * Filled by getCoord with the screen position of the icon's parent origin, used to turn raw
     * screen coordinates into icon positions.
     */
    int[] offsets = {
            0, 0
    };
    float[] pos = {
            0, 0
    };
    int offsetX;
    int offsetY;

    /**
     * Subtracts the view's offset within its parent from its on-screen location, which leaves the
     * screen position of the parent origin. For example, on screen at y 500 with getY 452 gives
     * offsets[1] 48. An exception keeps the previous values.
     */
    private void getCoord(View v) {
        try {
            v.getLocationOnScreen(offsets);
            pos[0] = v.getX();
            pos[1] = v.getY();

            offsets[0] = offsets[0] - (int) pos[0];
            offsets[1] = offsets[1] - (int) pos[1];
        } catch (Exception e){
        }
    }

    private void setNewPos(View v, float x, float y) {
    }


    /**
     * Raises alpha by 35 every 20 ms from the 0 set by doDim: 35, 70, 105, 140, 175. The step to
     * 210 stops the chain, about 100 ms in all. Shifting left by 24 puts the value in the alpha
     * byte with black RGB.
     */
    private Runnable runDim = new Runnable() {
        public void run() {
            iDim += 35;
            if (iDim <= 175) {
                transparentView.setBackgroundColor(iDim << 24);
                transparentView.invalidate();
                mHandler.postDelayed(runDim, 20);
            }
        }
    };

    /**
     * Raises alpha by 10 every 50 ms up to 160: 16 steps over about 800 ms.
     */
    private Runnable runSlowDim = new Runnable() {
        public void run() {
            iSlowDim += 10;
            if (iSlowDim <= 160) {
                transparentView.setBackgroundColor(iSlowDim << 24);
                transparentView.invalidate();
                mHandler.postDelayed(runSlowDim, 50);
            }
        }
    };

    /**
     * Lowers alpha from 200 by 40 every 20 ms: 160, 120, 80, 40, 0. It ends fully transparent, and
     * the step to -40 stops the chain.
     */
    private Runnable runTrans = new Runnable() {
        public void run() {
            iTrans -= 40;
            if (iTrans >= 0) {
                transparentView.setBackgroundColor(iTrans << 24);
                transparentView.invalidate();
                mHandler.postDelayed(runTrans, 20);
            }
        }
    };

    @Override
    public void init() {
        mCont = getContext();
        wm = (WindowManager) mCont.getSystemService(Context.WINDOW_SERVICE);
        setAni();
    }

    /**
     * Builds the icon animation once: fade in over 0 to 200 ms, zoom from 1x to 5x about the
     * centre over 100 to 500 ms, fade out over 200 to 500 ms. AnimationSet(false) lets each part
     * keep its own interpolator. Fill-after leaves the icon faded out at its end state until
     * clearAnimation is called, and the end raises onAniEnd.
     */
    private void setAni() {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1.0f);
        fadeIn.setDuration(200L);
        fadeIn.setInterpolator(new AccelerateInterpolator(1.2f));
        ScaleAnimation zoomIn = new ScaleAnimation(1, 5, 1, 5, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        zoomIn.setDuration(400L);
        zoomIn.setStartOffset(100L);
        zoomIn.setInterpolator(new DecelerateInterpolator(1.1f));
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0f);
        fadeOut.setDuration(300L);
        fadeOut.setStartOffset(200L);
        fadeOut.setInterpolator(new DecelerateInterpolator(1.1f));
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
                callEvent("onAniEnd", memArg);
            }
        });
        bmpAnimation.addAnimation(fadeIn);
        bmpAnimation.addAnimation(zoomIn);
        bmpAnimation.addAnimation(fadeOut);
    }

    /**
     * The longer side in pixels, so a square of this size centred on the screen covers it in
     * either orientation; for example, 1080 x 1920 gives 1920.
     */
    private int getDisplaySize() {
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return (metrics.heightPixels > metrics.widthPixels) ? metrics.heightPixels : metrics.widthPixels;
    }

    /**
     * Maps the configuration orientation and display rotation to a SCREEN_ORIENTATION constant for
     * the overlay window; for example, portrait at ROTATION_180 gives reverse portrait. Other
     * orientation values give UNSPECIFIED.
     */
    private int getCurOrient() {
        int res = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        int rotation = wm.getDefaultDisplay().getRotation();
        int orient = mCont.getResources().getConfiguration().orientation;
        switch (orient) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                    res = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    res = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    res = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    res = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
        }
        return res;
    }

    private void createView() {
        // The square is created and attached only once; every call resets its background to
        // transparent.
        if (transparentView == null) {
            int size = getDisplaySize();
            transparentView = new View(mCont);
            lParams = new WindowManager.LayoutParams(
                    size,
                    size,
                    0, 0,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);
            lParams.gravity = Gravity.CENTER;
            wm.addView(transparentView, lParams);
        }
        transparentView.setBackgroundColor(Color.TRANSPARENT);
    }

    private void createHintView(int res, int size) {
        // size applies only when the view is created; a later call only changes the image. The
        // hint is three times taller than wide, at 70% opacity.
        if (hintView == null) {
            relLayout1 = new RelativeLayout(mCont);
            relLayout1.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams rlParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSPARENT);
            rlParams.gravity = Gravity.CENTER;
            wm.addView(relLayout1, rlParams);
            hintView = new View(mCont);
            RelativeLayout.LayoutParams bmplParams = new RelativeLayout.LayoutParams(
                    size,
                    size * 3);
            try {
                hintView.setAlpha(0.7f);
            } catch (Exception ex) {
            }
            relLayout1.addView(hintView, bmplParams);
        }
        hintView.setBackgroundResource(res);
    }

    private void createBitmapView(int res, int size) {
        // As with the hint, size is used only on creation. The touch_view image stays fully
        // opaque; any other image is set to 70% opacity.
        if (bitmapView == null) {
            relLayout = new RelativeLayout(mCont);
            relLayout.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams rlParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSPARENT);
            rlParams.gravity = Gravity.CENTER;
            wm.addView(relLayout, rlParams);
            bitmapView = new View(mCont);
            RelativeLayout.LayoutParams bmplParams = new RelativeLayout.LayoutParams(
                    size,
                    size);
            if (res != R.drawable.touch_view) {
                try {
                    bitmapView.setAlpha(0.7f);
                } catch (Exception ex) {
                }
            }
            relLayout.addView(bitmapView, bmplParams);
        }
        bitmapView.setBackgroundResource(res);
    }


    public void doShowGuard() {
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Threshold and icon size are both 0.8 inch in pixels; for example, ydpi 320 gives 256.
        yThreshold = metrics.ydpi * 0.8f;
        bitmapSize = (int) (metrics.ydpi * 0.8f);
        downSwipe = false;
        upSwipe = false;
        dobleSwipe = false;
        grdTouch = false;
        createView();
        createHintView(R.drawable.hint_view, bitmapSize);
        createBitmapView(R.drawable.cancel_view, bitmapSize);
        // Without FLAG_NOT_TOUCHABLE the square takes touches for touchListener, and it shows over
        // the lock screen.
        lParams.flags =
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lParams.screenOrientation = getCurOrient();
        wm.updateViewLayout(transparentView, lParams);
        transparentView.setOnTouchListener(touchListener);
    }

    public void doShowClickGuard() {
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // The touch icon is a fifth of an inch tall; for example, 64 px at ydpi 320.
        int bitmapHeight = (int) (metrics.ydpi / 5.0f);
        createView();
        createBitmapView(R.drawable.touch_view, bitmapHeight);
        // Touchable, with taps going to clickListener, but not shown over the lock screen.
        lParams.flags =
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wm.updateViewLayout(transparentView, lParams);
        transparentView.setOnTouchListener(clickListener);
    }

    public void doShowAnswer() {
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int bmpSize = (int) (metrics.ydpi * 0.8f);
        createView();
        createBitmapView(R.drawable.answer_view, bmpSize);
        // Dismisses the keyguard and shows when locked, but takes neither touches nor focus.
        lParams.flags =
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lParams.screenOrientation = getCurOrient();
        wm.updateViewLayout(transparentView, lParams);
    }

    public void doShowTestAnswer() {
        createView();
        // Unlike the other modes, the square here is both touchable and focusable.
        lParams.flags =
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lParams.screenOrientation = getCurOrient();
        wm.updateViewLayout(transparentView, lParams);
    }

    public void doShowBlinker() {
        createView();
        // Input passes through, and only the square's colour shows for the dim methods to change.
        lParams.flags =
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wm.updateViewLayout(transparentView, lParams);
    }

    public void doDim() {
        if (transparentView != null) {
            mHandler.removeCallbacksAndMessages(null);
            iDim = 0;
            mHandler.postDelayed(runDim, 0);
        }
    }

    public void doTransparent() {
        if (transparentView != null) {
            mHandler.removeCallbacksAndMessages(null);
            iTrans = 200;
            mHandler.postDelayed(runTrans, 0);
        }
    }

    public void doBmpAni() {
        if (bitmapView != null) {
            bitmapView.startAnimation(bmpAnimation);
        }
    }


    public void doSlowDim() {
        if (transparentView != null) {
            mHandler.removeCallbacksAndMessages(null);
            iSlowDim = 0;
            mHandler.postDelayed(runSlowDim, 0);
        }
    }

    public void doFastDim() {
        if (transparentView != null) {
            mHandler.removeCallbacksAndMessages(null);
            // Jumps straight to black at alpha 0xDA, with no ramp.
            transparentView.setBackgroundColor(0xDA000000);
            transparentView.invalidate();
        }
    }

    /**
     * Each window is removed and its fields nulled, so the next show creates fresh views; pending
     * ramps are cancelled first.
     */
    public void doRemove() {
        if (transparentView != null) {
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

    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            boolean res = false;
            // Touches are ignored until an icon exists.
            if (bitmapView != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        grdTouch = true;
                        downY = event.getRawY();
                        topY = downY;
                        bottomY = downY;
                        // Clears the finished zoom, which fill-after would keep applied, before
                        // moving the icon under the finger.
                        bitmapView.clearAnimation();
                        try {
                            bitmapView.animate().cancel();
                        } catch (Exception ex) {
                        }
                        // The icon is centred on the finger; for example, rawY 500, bitmapSize 256
                        // and offsets[1] 48 give setY 324.
                        getCoord(bitmapView);
                        try {
                            // bitmapSize / 2 is integer division, so 257 gives 128.
                            bitmapView.setY(downY - bitmapSize / 2 - offsets[1]);
                            bitmapView.setX(event.getRawX() - bitmapSize / 2 - offsets[0]);
                        } catch (Exception ex) {
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        curY = event.getRawY();
                        try {
                            bitmapView.setY(curY - bitmapSize / 2 - offsets[1]);
                            bitmapView.setX(event.getRawX() - bitmapSize / 2 - offsets[0]);
                        } catch (Exception ex) {
                        }
                        // topY and bottomY widen to the extremes reached. A down swipe means the
                        // current point is more than yThreshold below the highest point; an up
                        // swipe means it is more than yThreshold above the lowest. With threshold
                        // 256 and a touch-down at 1000, a move to 700 raises onUp, and a later
                        // move back to 1000 raises onDown and then onUpDown.
                        if (curY < topY) {
                            topY = curY;
                        }
                        if (curY > bottomY) {
                            bottomY = curY;
                        }
                        if (curY - topY > yThreshold) {
                            if (!downSwipe) {
                                callEvent("onDown", memArg);
                            }
                            downSwipe = true;
                        }
                        if (bottomY - curY > yThreshold) {
                            if (!upSwipe) {
                                callEvent("onUp", memArg);
                            }
                            upSwipe = true;
                        }
                        if (downSwipe && upSwipe && !dobleSwipe) {
                            dobleSwipe = true;
                            callEvent("onUpDown", memArg);
                            // Returns true only on the move that completes both directions.
                            res = true;
                        }
                        break;
                }
            }
            return res;
        }
    };

    public View.OnTouchListener clickListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            boolean res = false;
            // Raises an event on press and on release, and never consumes the touch.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    callEvent("onTouchDown", memArg);
                    break;
                case MotionEvent.ACTION_UP:
                    callEvent("onTouchUp", memArg);
                    break;
            }
            return res;
        }
    };

    public View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean res = false;
            int action = event.getAction();
            switch (action) {
                case KeyEvent.ACTION_DOWN:
                    IntLog.add("[transparentView]: onKey{keyCode=" + String.valueOf(keyCode) + ", ACTION_DOWN}");
                    // Consumes only the headset hook press; releases and other keys are logged and
                    // passed on.
                    if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                        IntLog.add("[transparentView]: eat KeyDown");
                        res = true;
                    }
                    break;
                case KeyEvent.ACTION_UP:
                    IntLog.add("[transparentView]: onKey{keyCode=" + String.valueOf(keyCode) + ", ACTION_UP}");
                    break;
            }
            return res;
        }
    };

    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            IntLog.add("[transparentView]: onWindowFocusChanged(" + hasFocus + ")");
            // Raises onFocus only when focus is gained.
            if (hasFocus) {
                callEvent("onFocus", memArg);
            }
        }
    };


}
