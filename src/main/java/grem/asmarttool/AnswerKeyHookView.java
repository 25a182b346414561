/*
 * Catches volume key presses during a call through a zero-size, transparent, non-touchable system
 * window that can appear over the lock screen, and forwards them to MainService.onKey_5498. After
 * start, a Handler message every 300 ms cycles through four stages that add the second view,
 * remove the first, re-add the first and remove the second, optionally alternating
 * screenBrightness between two close values on each add. doRemove stops the cycle and drops both
 * views. The views are static and shared by all instances, and init must run first.
 */
package grem.asmarttool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class AnswerKeyHookView extends ICBase
{
/**
 * Null means not created or already removed; chkCreateTransView builds both views again when this
 * is null.
 */
static View keyHookView;
static View keyHookView2;
private WindowManager mWm;
/**
 * Set once a volume key down has been forwarded; it blocks further down forwarding and makes
 * doRemove return early until cleared.
 */
private boolean stopFlg;
private boolean needBr;
/**
 * -1 when stopped; 0 to 3 is the position in the add/remove cycle.
 */
private int stage = -1;
private float maxBrightness = 0.99F;
private float maxBrightness2 = 0.98F;
private WindowManager.LayoutParams lParams;
Context mCont;
MainService mainService;

private static final Memory memArg = new Memory();

@Override
public void init()
{
 mCont = getContext();
 mainService = (MainService)mCont;
}

/**
 * Turns a percent setting into a fraction minus 0.01, with a floor of 6: 80 gives 0.79 and 0.78,
 * and 3 is raised to 6, giving 0.05 and 0.04.
 */
private void doCalcMaxBrightness()
{
 int br = GlobalVarManager.getVar("inCallMaxBrightnessValue").readInt();
 if (br < 6) br = 6;
 maxBrightness = (float)br/100 - 0.01F;
 maxBrightness2 = maxBrightness - 0.01F;
}

private void chkCreateTransView()
{
if (keyHookView == null)
 {
  keyHookView = new View(mCont);
  keyHookView2 = new View(mCont);
  mWm = (WindowManager)mCont.getSystemService(Context.WINDOW_SERVICE);
  lParams = new WindowManager.LayoutParams(
   0, //width
   0, //height
   0, //x
   0, //y
   WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, //type
   WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
   | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
   | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
   | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
   | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,//flags
   PixelFormat.TRANSPARENT);//format
  lParams.setTitle("ASmartTool Key Hook");
  keyHookView.setBackgroundColor(Color.TRANSPARENT);
  keyHookView2.setBackgroundColor(Color.TRANSPARENT);
  keyHookView.setOnKeyListener(keyListener);
  keyHookView2.setOnKeyListener(keyListener);
 }
}

public void doStartKeyHook()
{
 needBr = false;
 startKeyHook();
}

public void doStartKeyHookBr()
{
 needBr = true;
 doCalcMaxBrightness();
 startKeyHook();
}

public void startKeyHook()
{
IntLog.add("Start Key Hook");
chkCreateTransView();
stopFlg = false;
stage = 0;
// The first window carries maxBrightness, and the params then switch to maxBrightness2 for the add
// at stage 0.
if (needBr) lParams.screenBrightness = maxBrightness;
try
 {
  mWm.addView(keyHookView, lParams);
  if (needBr) lParams.screenBrightness = maxBrightness2;
  mHandler.sendEmptyMessageDelayed(0, 300);
 }
catch (Exception e)
 {
  IntLog.add("[AnswerKeyHookView]: !cant start Key Hook: " + IntLog.getFirstExceptionShortInfo(e));
  // Nulling the views makes the next start rebuild them; no cycle message is queued.
  keyHookView = keyHookView2 = null;
 }
}

public void doRemove()
{
// Returns early while stopFlg is set, so the key-up path and the timeout clear it before calling.
if (keyHookView == null || stopFlg) return;
IntLog.add("Stop Key Hook");
mHandler.removeCallbacksAndMessages(null);
try {mWm.removeView(keyHookView);} catch (Exception e) {}
try {mWm.removeView(keyHookView2);} catch (Exception e) {}
stage = -1;
keyHookView = keyHookView2 = null;
}

public View.OnKeyListener keyListener = new View.OnKeyListener()
{
 @Override
 public boolean onKey(View v, int keyCode, KeyEvent event)
  {
  if (keyHookView == null) return false;
  int action = event.getAction();
  String logStr;
  switch (action)
   {
    case KeyEvent.ACTION_DOWN:
    logStr = "[AnswerKeyHookView]: onKey{action=ACTION_DOWN, keyCode=" + keyCode;
    if (event.isLongPress()) logStr += " FLAG_LONG_PRESS}";
    else logStr += "}";
    break;
    case KeyEvent.ACTION_UP:
    logStr = "[AnswerKeyHookView]: onKey{action=ACTION_UP, keyCode=" + keyCode + "}";
    break;
    case KeyEvent.ACTION_MULTIPLE:
    logStr = "[AnswerKeyHookView]: onKey{action=MULTIPLE, keyCode=" + keyCode + "}";
    break;
    default:
    logStr = "[AnswerKeyHookView]: onKey{action=" + action + ", keyCode=" + keyCode + "}";
   }
  IntLog.add(logStr);
  if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
  || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
   {
    // Each press is forwarded once: on key down, or on key up if its down was not seen. Key up
    // then removes the hook. Key down cancels the cycle and queues message 1 to remove the hook
    // after 3000 ms if no key up comes.
    if (action == KeyEvent.ACTION_UP)
     {
      if (!stopFlg) ((MainService)getContext()).onKey_5498(memArg);
      stopFlg = false;
      doRemove();
     }
    else
     {
      if (!stopFlg)
       {
        mHandler.removeCallbacksAndMessages(null);
        stopFlg = true;
        mHandler.sendEmptyMessageDelayed(1, 3000);
        ((MainService)getContext()).onKey_5498(memArg);
       }
     }
    // Volume keys are consumed; all other keys are passed on.
    return true;
   }
  return false;
 }
};

Handler mHandler = new Handler()
 {
  @Override
  public void handleMessage(Message msg)
   {
    switch (msg.what)
     {
      case 0:
      // A failed add skips ahead: a failure at stage 0 goes to stage 3, which removes the second
      // view, and a failure at stage 2 goes back to stage 1.
      switch (stage)
       {
        case 0:
        try
         {
          mWm.addView(keyHookView2, lParams);
          if (needBr)
           {
            if (lParams.screenBrightness > maxBrightness2) lParams.screenBrightness = maxBrightness2;
            else lParams.screenBrightness = maxBrightness;
           }
          stage = 1;
         }
        catch (Exception e) {stage = 3;}
        break;
        case 1:
         try {mWm.removeView(keyHookView);} catch (Exception e) {}
         stage = 2;
        break;
        case 2:
        try
         {
          mWm.addView(keyHookView, lParams);
          if (needBr)
           {
            if (lParams.screenBrightness > maxBrightness2) lParams.screenBrightness = maxBrightness2;
            else lParams.screenBrightness = maxBrightness;
           }
          stage = 3;
         }
        catch (Exception e) {stage = 1;}
        break;
        case 3:
         try {mWm.removeView(keyHookView2);} catch (Exception e) {}
         stage = 0;
       }
      // Queued again after every stage, so the cycle runs until removeCallbacksAndMessages clears
      // it.
      mHandler.sendEmptyMessageDelayed(0, 300);
      break;
      case 1:
       stopFlg = false;
       doRemove();
     }
   }
 };


}
