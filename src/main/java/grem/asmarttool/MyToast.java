/*
 * Shows a floating text panel at the bottom center of the screen as a system overlay window, with
 * an optional horizontal progress bar under the text. doShow builds the window lazily through
 * createView on its first call and then sets HTML text. createProgress and doProgress add and
 * drive the bar. doBringToFront briefly makes the window focusable, and a handler message 300 ms
 * later re-adds or updates it. doRemove detaches the window and clears the layout and bar, so the
 * next doShow builds everything afresh. Touches on the panel are forwarded to the context, which
 * must be a MainService.
 */
package grem.asmarttool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MyToast {
    /**
     * Casts mCont to MainService, so a toast built with any other Context throws
     * ClassCastException on the first touch. Returning false leaves the touch unconsumed.
     */
    public View.OnTouchListener clickListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            ((MainService) mCont).onToastTouch();
            return false;
        }
    };
    private Context mCont;
    private WindowManager wm;
    private LinearLayout lLayout;
    private LinearLayout.LayoutParams txtlParams;
    private WindowManager.LayoutParams lParams;
    private TextView tv;
    private ProgressBar mProgress;

    private int tvMarginAll;
    private int tvPaddingVert;
    private int tvPaddingHor;
    private Handler mHandler;

    /**
     * Semi-opaque background (alpha 0xdc of 0xff), shared by the text and the progress bar so that
     * the two look like one block.
     */
    private static final int BG_COLOR = 0xdc69747c;
    public MyToast(Context ctx) {
        init(ctx);
    }


    /**
     * The no-argument Handler binds to the Looper of the calling thread, so init must run on a
     * thread that has one. All later window calls then run through that thread's messages.
     */
    public void init(Context ctx) {
        mCont = ctx;

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Runs 300 ms after doBringToFront. If the window lacks focus, removing and
                // re-adding it puts it on top, and any failure there is swallowed. Otherwise only
                // the restored flags are applied.
                if(!isFocus()) {
                    try {
                        wm.removeView(lLayout);
                        wm.addView(lLayout, lParams);
                    } catch (Exception e) {
                    }
                }else{
                    wm.updateViewLayout(lLayout, lParams);
                }
            }
        };

    }

    private boolean isFocus(){
        // True only when the layout exists, is shown and its window currently holds focus.
        return (lLayout != null && lLayout.isShown() && lLayout.hasWindowFocus());
    }

    private void createView() {
        // A null layout means there is no window. After doRemove this branch rebuilds the window,
        // the text view and the sizes.
        if (lLayout == null) {
            lLayout = new LinearLayout(mCont);
            wm = (WindowManager) mCont.getSystemService(Context.WINDOW_SERVICE);
            lParams = new WindowManager.LayoutParams(
                    // Shrink the window to wrap the content rather
                    // than filling the screen.
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    // Display it on top of other application windows.
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    , PixelFormat.TRANSPARENT);

            lLayout.setOrientation(LinearLayout.VERTICAL);
            // Position the window.
            lParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lLayout.setBackgroundColor(Color.TRANSPARENT);
            lLayout.setOnTouchListener(clickListener);
            // Adding a TYPE_SYSTEM_ERROR window can throw when the app may not use that type. The
            // retry uses TYPE_TOAST, and if that also fails the exception leaves doShow.
            try {
                wm.addView(lLayout, lParams);
            } catch (Exception e) {
                lParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                wm.addView(lLayout, lParams);
            }

            tv = new TextView(mCont);
            tv.setBackgroundColor(BG_COLOR);
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            txtlParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            // Converts dp to pixels with rounding (value × density + 0.5). At density 2.0 the 30
            // dp margin gives 60 px, the 10 dp vertical padding 20 px and the 20 dp horizontal
            // padding 40 px.
            final float scale = mCont.getResources().getDisplayMetrics().density;
            tvMarginAll = (int) (30 * scale + 0.5f);
            tvPaddingVert = (int) (10 * scale + 0.5f);
            tvPaddingHor = (int) (20 * scale + 0.5f);
            tv.setPadding(tvPaddingHor, tvPaddingVert, tvPaddingHor, tvPaddingVert);
            txtlParams.setMargins(tvMarginAll, tvMarginAll, tvMarginAll, tvMarginAll);

            lLayout.addView(tv, txtlParams);
        }
    }

    /**
     * Needs createView to have run first (through doShow), because it uses lLayout, txtlParams and
     * the pixel sizes computed there. The bar is added only once, and later calls just change max.
     */
    public void createProgress(int max) {
        if (mProgress == null) {
            mProgress = new ProgressBar(
                    mCont.getApplicationContext()
                    , null
                    , android.R.attr.progressBarStyleHorizontal);
            mProgress.setIndeterminate(false);
            LinearLayout.LayoutParams proglParams = new LinearLayout.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT
                    , WindowManager.LayoutParams.WRAP_CONTENT);
            // The bar gets no top padding or top margin, and the text loses its bottom margin, so
            // the text and bar sit flush as one background block.
            mProgress.setPadding(tvPaddingHor, 0, tvPaddingHor, tvPaddingVert);
            proglParams.setMargins(tvMarginAll, 0, tvMarginAll, tvMarginAll);
            txtlParams.setMargins(tvMarginAll, tvMarginAll, tvMarginAll, 0);
            mProgress.setBackgroundColor(BG_COLOR);
            lLayout.addView(mProgress, proglParams);
        }
        mProgress.setMax(max);
    }

    // -1 -- indeterminate progressbar
    public void doProgress(int progress) {
        // Calls made before createProgress or after doRemove do nothing. Any value other than -1
        // switches back to determinate mode, and ProgressBar clamps it to 0..max, so 150 with max
        // 100 shows a full bar.
        if (mProgress != null) {
            if (progress == -1)
                mProgress.setIndeterminate(true);
            else {
                mProgress.setIndeterminate(false);
                mProgress.setProgress(progress);
            }
        }
    }

    public void doShow(String txt) {
        createView();

        // The text is parsed as HTML, so tags such as <b> render and literal '<' or '&' characters
        // must be escaped by the caller.
        tv.setText(Html.fromHtml(txt));
    }

    /**
     * Clears FLAG_NOT_FOCUSABLE for a single layout update so the window can take focus. It then
     * sets the flag again in lParams without applying it, and leaves the delayed handler message
     * to apply it or re-add the window. Nothing happens when no window exists.
     */
    public void doBringToFront() {
        if (lLayout != null) {
            lParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            wm.updateViewLayout(lLayout, lParams);
            lParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mHandler.sendEmptyMessageDelayed(0,300);
        }
    }
    public void doRemove() {
        if (lLayout != null) {
            // Pending bring-to-front messages are dropped first, otherwise the handler could
            // re-add the window that is being removed.
            mHandler.removeCallbacksAndMessages(null);
            try {
                wm.removeView(lLayout);
            }catch(Exception e){
            }
            lLayout = null;
            // Clearing the bar lets a later createProgress build a new one inside the new layout.
            mProgress = null;
        }
    }
}
