/*
 * A one-screen quick-settings panel with a brightness slider, toggles for Wi-Fi, mobile data and
 * auto-rotate, and a button that sends "show_lighter" to MainService. onResume reads each
 * control's current system state and slides the five controls in one after another. Each action
 * applies its change and then ends the whole process through killSelf, as do leaving the screen
 * and pressing back; the slider does so when the finger is lifted. Brightness goes to the system
 * setting and also to a short-lived 1x1 overlay window.
 */
package grem.asmarttool;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

/**********
 * 	menuactivity
 */
public class menuactivity extends Activity {
 public WifiManager wifiManager;
 public WindowManager common_window_manager;
 public ScaleAnimation scaleInAnim;
 public TranslateAnimation slideOne, slideTwo, slideThree, slideFour, slideFive;
 public ToggleButton wifiToggle, dataToggle, rotateToggle;
 public Intent lighterIntent;
 public Button lighterButton;
 public ContentResolver common_content_resolver;
 public View brightnessView;
 public WindowManager.LayoutParams brightnessParams;
 public SeekBar brightnessBar;
 public ScrollView scrollView;
 public DataEnDis dataEnDis;
 
 /**
  * Removes the brightness overlay 500 ms after the last slider change; nulling both fields makes
  * the next change build a new overlay.
  */
 public final Handler hiSystemBrightness_brHandler = new Handler ();
 private final Runnable hiSystemBrightness_brRun = new Runnable () {
  @Override
  public void run () {
   common_window_manager.removeView (brightnessView);
   brightnessView = null;
   brightnessParams = null;
  }
 };
 
 /**
  * Ends the whole process, not just this activity.
  */
 public void killSelf () {
  Runtime.getRuntime ().exit (0);
 }
 
 /**********
  * onUserLeaveHint
  */
 @Override
 public void onUserLeaveHint () {
  super.onUserLeaveHint ();
  onUserLeaveHint_event ();
 }
 
 public void onUserLeaveHint_event () {
  killSelf ();
 }
 
 /**********
  * onBackPressed
  */
 @Override
 public void onBackPressed () {
  super.onBackPressed ();
  onBackPressed_event ();
 }
 
 public void onBackPressed_event () {
  killSelf ();
 }
 
 /**********
  * hiSystemBrightness_setBr
  */
 private void hiSystemBrightness_setBr (int _brightnessValuePercent) {
  // Percent maps onto the 0..255 setting: 50 gives 0.5, then 127.5, rounded to 128.
  float tmpBrightness = _brightnessValuePercent / 100F;
  int tmpBrightnessVal = Math.round (tmpBrightness * 255F);
  Settings.System.putInt (common_content_resolver, Settings.System.SCREEN_BRIGHTNESS, tmpBrightnessVal);
  if (brightnessView == null) {
   brightnessView = new View (getApplicationContext ());
   // A 1x1 system window that takes no touches or focus. The window manager applies its
   // screenBrightness while it is attached, so the level shows while the slider moves.
   brightnessParams = new WindowManager.LayoutParams (1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.TRANSPARENT);
   brightnessParams.gravity = Gravity.FILL;
   brightnessView.setBackgroundColor (Color.TRANSPARENT);
   brightnessParams.screenBrightness = tmpBrightness;
   common_window_manager.addView (brightnessView, brightnessParams);
  } else {
   // Cancelling the pending removal before reposting keeps the overlay attached until 500 ms after
   // the most recent change.
   hiSystemBrightness_brHandler.removeCallbacks (hiSystemBrightness_brRun);
   brightnessParams.screenBrightness = tmpBrightness;
   common_window_manager.updateViewLayout (brightnessView, brightnessParams);
  }
  hiSystemBrightness_brHandler.postDelayed (hiSystemBrightness_brRun, 500);
 }
 
 /**********
  * hiSystemBrightness_getBr
  */
 private int hiSystemBrightness_getBr () {
  int brVal = Settings.System.getInt (common_content_resolver, Settings.System.SCREEN_BRIGHTNESS, 255);
  // Rounded to the nearest percent, so a level set from a percent reads back as that percent: 128
  // gives 50, and 5 (set from 2%) gives 2. A missing setting defaults to 255, which gives 100.
  return Math.round (brVal * 100 / 255F);
 }
 
 /**********
  * setOrient
  */
 private void setOrient () {
  // Ignores the orientation sensor for this screen.
  setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
 }
 
 /**********
  * hideStatusBar
  */
 private void hideStatusBar () {
  Window window = getWindow ();
  try {
   // A failure to add the full-screen flags is ignored and the panel still opens.
   window.addFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
  } catch (Exception e) {}
 }
 
 /**********
  * onCreate
  */
 @Override
 public void onCreate (Bundle savedInstanceState) {
  super.onCreate (savedInstanceState);
  setContentView (R.layout.menuactivitylayout);
  scrollView = (ScrollView) findViewById (R.id.scrv11953);
  wifiToggle = (ToggleButton) findViewById (R.id.tbtn11952);
  wifiManager = (WifiManager) getSystemService (Context.WIFI_SERVICE);
  wifiToggle.setOnClickListener (new View.OnClickListener () {
    @Override
    public void onClick (View v) {
     wifiManager.setWifiEnabled (wifiToggle.isChecked ());
     killSelf ();
     finish ();
    }
   });
  rotateToggle = (ToggleButton) findViewById (R.id.tbtn11966);
  common_content_resolver = getApplicationContext ().getContentResolver ();
  rotateToggle.setOnClickListener (new View.OnClickListener () {
    @Override
    public void onClick (View v) {
     Settings.System.putInt (common_content_resolver, Settings.System.ACCELEROMETER_ROTATION, rotateToggle.isChecked () ? 1 : 0);
     killSelf ();
     finish ();
    }
   });
  scaleInAnim = new ScaleAnimation (0F, 1F, 0F, 1F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F);
  scaleInAnim.setDuration (500);
  // Each slide starts one control width to the left and takes 80 ms; start offsets of 0, 80, 160,
  // 240 and 320 ms bring the five controls in one after another.
  slideOne = new TranslateAnimation (Animation.RELATIVE_TO_SELF, -1F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F);
  slideOne.setDuration (80);
  slideTwo = new TranslateAnimation (Animation.RELATIVE_TO_SELF, -1F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F);
  slideTwo.setDuration (80);
  slideTwo.setStartOffset (80);
  slideThree = new TranslateAnimation (Animation.RELATIVE_TO_SELF, -1F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F);
  slideThree.setDuration (80);
  slideThree.setStartOffset (80 * 2);
  dataToggle = (ToggleButton) findViewById (R.id.tbtn11985);
  dataEnDis = new DataEnDis ();
  dataEnDis.setContext (this);
  // DataEnDis gets the context and an id before init; the data toggle then drives it and onResume
  // queries it.
  dataEnDis.setId (11988);
  dataEnDis.init ();
  dataToggle.setOnClickListener (new View.OnClickListener () {
    @Override
    public void onClick (View v) {
     // The toggle's new checked state, wrapped in a Memory, is passed as the requested data state.
     dataEnDis.doEnabled (new Memory ().setValue (dataToggle.isChecked ()));
     killSelf ();
     finish ();
    }
   });
  slideFour = new TranslateAnimation (Animation.RELATIVE_TO_SELF, -1F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F);
  slideFour.setDuration (80);
  slideFour.setStartOffset (80 * 3);
  slideFive = new TranslateAnimation (Animation.RELATIVE_TO_SELF, -1F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F);
  slideFive.setDuration (80);
  slideFive.setStartOffset (80 * 4);
  lighterButton = (Button) findViewById (R.id.btn11998);
  // Built with an empty action; the click sets "show_lighter" before starting MainService.
  lighterIntent = new Intent ("", null, getApplicationContext (), MainService.class);
  lighterButton.setOnClickListener (new View.OnClickListener () {
    @Override
    public void onClick (View v) {
     lighterIntent.setAction ("show_lighter");
     getApplicationContext ().startService (lighterIntent);
     killSelf ();
     finish ();
    }
   });
  brightnessBar = (SeekBar) findViewById (R.id.sbar12005);
  common_window_manager = (WindowManager) getApplicationContext ().getSystemService (Context.WINDOW_SERVICE);
  brightnessBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
    @Override
    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
     // Only user drags apply, so setProgress in onResume writes nothing back. Progress 0 is
     // skipped, so the lowest level set from here comes from progress 1.
     if (fromUser) {
      if (progress > 0) {
       hiSystemBrightness_setBr (brightnessBar.getProgress ());
      }
     }
    }
 
    @Override
    public void onStartTrackingTouch (SeekBar seekBar) {}
 
    @Override
    public void onStopTrackingTouch (SeekBar seekBar) {
     // Lifting the finger ends the panel, so a drag applies changes until release and then exits.
     killSelf ();
     finish ();
    }
   });
 }
 
 /**********
  * onResume
  */
 @Override
 protected void onResume () {
  super.onResume ();
  setOrient ();
  hideStatusBar ();
  brightnessBar.setProgress (hiSystemBrightness_getBr ());
  brightnessBar.startAnimation (slideOne);
  wifiToggle.setChecked (wifiManager.isWifiEnabled ());
  wifiToggle.startAnimation (slideTwo);
  // Enabled is queried with an empty Memory and its result read as a boolean.
  dataToggle.setChecked (dataEnDis.Enabled (new Memory ().setValue ("")).readBool ());
  dataToggle.startAnimation (slideThree);
  // Auto-rotate reads as off when the setting is missing.
  int autorotation = Settings.System.getInt (common_content_resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
  rotateToggle.setChecked (autorotation != 0);
  rotateToggle.startAnimation (slideFour);
  lighterButton.startAnimation (slideFive);
 }
 
}
