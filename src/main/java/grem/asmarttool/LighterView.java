/*
 * Shows a white overlay at full screen brightness, including over the lock screen. doShow first
 * adds a transparent full-screen window and then the white window, and attaches keyListener to the
 * white view. doRemove takes both windows away. Both windows go through WindowManager with
 * TYPE_SYSTEM_ERROR. Releasing the Back key removes both windows and calls MainService.onExit, so
 * getContext() must return a MainService.
 */
package grem.asmarttool;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class LighterView extends ICBase
{
    /**
     * Null while nothing is shown; doShow creates both views and doRemove clears both.
     */
    private View lighterView;
    private View transparentView;
    /**
     * One static Memory object, shared by every instance and passed to each onExit call.
     */
    private static final Memory memArg=new Memory();

    private void createLighterView()
    {
        // The guard stops repeated doShow calls from adding the same view to WindowManager a
        // second time.
        if(lighterView==null)
        {
            final Context mCont=this.getContext();

            // Get an instance of the WindowManager
            final WindowManager mWindowManager=(WindowManager)mCont.getSystemService(Context.WINDOW_SERVICE);
            // Width and height both take this one value, so the window is scrSize by scrSize.
            final int scrSize=Funcs.getDisplaySize(mWindowManager);
            // Set the layout parameters of the window
            lighterView=new View(mCont);
            // DISMISS_KEYGUARD and SHOW_WHEN_LOCKED let it appear over the lock screen, and
            // KEEP_SCREEN_ON holds the display on. NOT_TOUCH_MODAL passes touches outside the
            // window to the windows behind it. Without FLAG_NOT_FOCUSABLE the window can take
            // focus, which is how key events reach keyListener.
            final WindowManager.LayoutParams mParams=new WindowManager.LayoutParams(
                    scrSize, scrSize,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSPARENT);

            // LEFT|RIGHT and TOP|BOTTOM make fill gravity on both axes.
            mParams.gravity=Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL | Gravity.LEFT | Gravity.RIGHT | Gravity.TOP | Gravity.BOTTOM;
            lighterView.setBackgroundColor(Color.WHITE);
            // Forces maximum display brightness while this window is shown.
            mParams.screenBrightness=WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;

            // NOSENSOR keeps the device's turning from changing orientation while the light is
            // shown.
            mParams.screenOrientation=ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
            mWindowManager.addView(lighterView,mParams);
        }
    }

    /**
     * Added with FLAG_NOT_FOCUSABLE so it never takes key events away from the white view;
     * FLAG_FULLSCREEN with LAYOUT_IN_SCREEN lays it over the whole screen.
     */
    private void createFullScrTranspView()
    {
        if(transparentView==null)
        {
            final Context mCont=this.getContext();

            final WindowManager mWindowManager=(WindowManager)mCont.getSystemService(Context.WINDOW_SERVICE);
            final int scrSize=Funcs.getDisplaySize(mWindowManager);

            transparentView=new View(mCont);
            final WindowManager.LayoutParams mParams=new WindowManager.LayoutParams(
                    scrSize, scrSize, 0, 0,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);

            mParams.gravity=Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL | Gravity.LEFT | Gravity.RIGHT | Gravity.TOP | Gravity.BOTTOM;
            transparentView.setBackgroundColor(Color.TRANSPARENT);
            mWindowManager.addView(transparentView,mParams);
        }
    }

    public void doShow()
    {
        // The transparent window goes first so the white one, added later with the same type, sits
        // above it.
        createFullScrTranspView();
        createLighterView();
        // The listener is set on each call but receives keys only while the white window has
        // focus.
        lighterView.setOnKeyListener(keyListener);
    }

    /**
     * Both windows are removed together because doShow always creates both.
     */
    public void doRemove()
    {
        if(lighterView!=null)
        {
            final WindowManager mWindowManager=(WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.removeView(lighterView);
            mWindowManager.removeView(transparentView);

            lighterView=null;
            transparentView=null;
        }
    }

    //===================
    public View.OnKeyListener keyListener=new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v,int keyCode,KeyEvent event)
        {
            String tmp;
            final int action=event.getAction();

            switch(action)
            {
                case KeyEvent.ACTION_DOWN:
                    // A held key is marked with FLAG_LONG_PRESS when the event reports a long
                    // press.
                    tmp="[LighterView]: onKey{action=ACTION_DOWN, keyCode="+keyCode+(event.isLongPress()? " FLAG_LONG_PRESS}":"}");
                    break;

                case KeyEvent.ACTION_UP:
                    tmp="[LighterView]: onKey{action=ACTION_UP, keyCode="+keyCode+"}";
                    break;

                case KeyEvent.ACTION_MULTIPLE:
                    tmp="[LighterView]: onKey{action=MULTIPLE, keyCode="+keyCode+"}";
                    break;

                default:
                    tmp="[LighterView]: onKey{action="+action+", keyCode="+keyCode+"}";
                    break;
            }
            // Each key event is logged before the Back check.
            IntLog.add(tmp);

            //------------------------------
            /*Функция должна возвращать true, когда она сама полностью обработала событие,
                и false - когда что-то осталось недоделанным и надо продолжить.*/

            if((keyCode==KeyEvent.KEYCODE_BACK)&&(action==KeyEvent.ACTION_UP))
            {
                //cancel and remove view
                doRemove();
                ((MainService)getContext()).onExit(memArg);
            }

            // Every key is reported as handled, so none passes to other handlers.
            return true;
        }
    };
}
