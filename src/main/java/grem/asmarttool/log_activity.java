/*
 * Shows a log in an editable text box and lets the user pause, clear, copy or mail it. The log is
 * either loaded once from two shared-preference stores or polled live from IntLog. The Intent
 * extra "logSource" picks the mode: "file" reads the stored logs, while any other value, or a
 * missing extra, starts logTimer. That timer's listener redraws the box only when IntLog's change
 * counter moves. Loading runs from resumeTimer after each resume and again whenever the logging
 * toggle is turned off; turning it on stops polling, and the leave, back and save paths also send
 * "log_closed" to MainService.
 */
package grem.asmarttool;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

/**********
 * 	log_activity
 */
public class log_activity extends Activity {
 /**
  * Template for file mode: the stored "All" log, already in logText, is passed for %1 and the
  * quick log for %2, with a banner line between them; formatSymbol is the placeholder sign passed
  * along with it.
  */
 public String formatMask = "%1\n++++++CURRENT LOG++++++\n%2";
 public String formatSymbol = "%";
 public SharedPreferences dataPrefs;
 public SharedPreferences.Editor dataEditor;
 public Intent reloadIntent, logClosedIntent;
 public SharedPreferences allLogPrefs, logPrefs; // for loading ASTool "All" and quick logs from files
 public SharedPreferences.Editor allLogEditor,  logEditor;
 /**
  * Results of the two commit calls made when clearing the file logs from the menu.
  */
 public boolean allCommitted, logCommitted;
 public ActionBar actionBar;
 public MTimer logTimer;
 /**
  * Last IntLog change counter drawn into logText; each timer tick compares against it so the box
  * is rewritten only after something was logged.
  */
 public long changeCounter;
 /**
  * Set by createOps from the logging toggle's id, so it is the same view as loggingToggle and its
  * checked state is what onSaveInstanceState stores.
  */
 private ToggleButton pauseToggle;
 public ToggleButton loggingToggle;
 public EditText logText;
 public AlertDialog listDialog, sendDialog;
 public Button menuButton;
 public MTimer resumeTimer;
 public String logSource, logTitle, formattedText;
 
 /**
  * Runs on logTimer in live mode. Comparing counters first avoids replacing the text, and moving
  * the cursor, on ticks where nothing new was logged.
  */
 public MTimer.IMTimer logTimerListener = new MTimer.IMTimer () {
  @Override
  public void onTimer () {
   if (IntLog.getChangeCounter () != changeCounter) { // если были изменения в логе
    changeCounter = IntLog.getChangeCounter (); // получаем счётчик изменений
    logText.setText (IntLog.getStr (), TextView.BufferType.EDITABLE); // выводим лог в EditText
    doScrollBottom (logText.getId ()); // прокручиваем в самый низ
   }
  }
  @Override
  public void onStop () {}
 };
 
 /**
  * Runs after each onResume. When the toggle is unchecked, meaning not paused, it repeats the
  * source selection of handleLoggingToggle case 0; when checked, nothing loads and logTimer stays
  * stopped from onPause.
  */
 public MTimer.IMTimer resumeTimerListener = new MTimer.IMTimer () {
  @Override
  public void onTimer () {
   boolean currentState = loggingToggle.isChecked ();
   try {
    if (!currentState) {
     logSource = getIntent ().getStringExtra ("logSource");
     // A missing extra leaves logSource null, so compareTo throws NullPointerException and the
     // catch below falls back to the live log.
     if (logSource.compareTo ("file") == 0) {
      logTitle = "ASmartTool File Log";
      // Stored logs are read once and not polled, so the pause toggle is hidden in file mode.
      loggingToggle.setVisibility (View.GONE);
      allLogPrefs = getApplicationContext ().getSharedPreferences ("IntLogAll", MODE_MULTI_PROCESS);
      setText (allLogPrefs.getString ("log", ""));
      logPrefs = getApplicationContext ().getSharedPreferences ("IntLog", MODE_MULTI_PROCESS);
      // Only when a quick log exists is it combined with the "All" text already in logText;
      // otherwise the box shows the "All" log alone.
      if (logPrefs.contains ("log")) {
       formattedText = Methods.formatStr (formatMask, formatSymbol, logText.getText ().toString (), logPrefs.getString ("log", ""));
       setText (formattedText);
      }
     } else if (logSource.compareTo ("check") == 0) {
      logTitle = "ASmartTool check Log";
      logTimer.start (0, 100, true);
     } else if (logSource.compareTo ("master") == 0) {
      logTitle = "ASmartTool master Log";
      logTimer.start (0, 100, true);
     } else {
      logTitle = "ASmartTool Log";
      logTimer.start (0, 100, true);
     }
    }
   } catch (Exception e) {
    logTitle = "ASmartTool Log";
    logTimer.start (0, 100, true);
   }
  }
  
  @Override
  public void onStop () {}
 };
 
 /**********
  * onCreate
  */
 @Override
 public void onCreate (Bundle savedInstanceState) {
  super.onCreate (savedInstanceState);
  setContentView (R.layout.log_activitylayout);
  logText = (EditText) (findViewById (R.id.ed16296));
  logTimer = new MTimer (logTimerListener);
  loggingToggle = (ToggleButton) findViewById (R.id.tbtn16302);
  // Editors for both file logs are kept for the clear action in handleListItem.
  allLogEditor = getApplicationContext ().getSharedPreferences ("IntLogAll", MODE_MULTI_PROCESS).edit ();
  logEditor = getApplicationContext ().getSharedPreferences ("IntLog", MODE_MULTI_PROCESS).edit ();
  // Checked means paused: 1 stops polling and 0 reloads the chosen source. The setChecked call in
  // restoreLastState also reaches this listener when it changes the state.
  loggingToggle.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
    public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
     handleLoggingToggle (isChecked ? 1 : 0);
    }
   });
  menuButton = (Button) findViewById (R.id.btn16335);
  menuButton.setOnClickListener (new View.OnClickListener () {
    public void onClick (View v) {
     AlertDialog.Builder builder;
     try {
      // The light device theme is tried first; if building with it throws, the default-themed
      // builder is used.
      builder = new AlertDialog.Builder (log_activity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
     } catch (Exception e) {
      builder = new AlertDialog.Builder (log_activity.this);
     }
     builder.setItems (R.array.l_dlg_items16336, new DialogInterface.OnClickListener () {
       public void onClick (DialogInterface dialog, int item) {
        handleListItem (item);
       }
      });
     listDialog = builder.create ();
     listDialog.setCancelable (true);
     listDialog.show ();
    }
   });
  resumeTimer = new MTimer (resumeTimerListener);
  actionBar = getActionBar ();
  actionBar.setTitle (getResources ().getString (R.string.strLogActivityTitle));
  actionBar.setDisplayHomeAsUpEnabled (true);
  reloadIntent = new Intent ("reload", null, getApplicationContext (), MainService.class);
  dataEditor = getApplicationContext ().getSharedPreferences ("data", MODE_MULTI_PROCESS).edit ();
  // Sent to MainService by sendLogClosed each time the screen is left, backed out of or saved.
  logClosedIntent = new Intent ("log_closed", null, getApplicationContext (), MainService.class);
  modActionBar ();
  // Binds pauseToggle to the logging toggle's view.
  createOps (loggingToggle.getId ());
  doEdTxtSize (logText.getId ());
 }
 
 /**********
  * 
  * createOps
  */
 private void createOps (int _id) {
  pauseToggle = (ToggleButton) findViewById (_id);
 }
 
 private void doEdTxtSize (int _id) {
  EditText edTxt = (EditText) (findViewById (_id));
  // The unit is pixels, matching getTextSize, so the size shrinks to two thirds. For example, 30 px
  // becomes 20 px.
  edTxt.setTextSize (TypedValue.COMPLEX_UNIT_PX, edTxt.getTextSize () * 2F / 3F);
 }
 
 /**********
  * onRestoreInstanceState
  */
 @Override
 protected void onRestoreInstanceState (Bundle savedInstanceState) {
  super.onRestoreInstanceState (savedInstanceState);
  // A missing key reads as false, which leaves the log running.
  boolean btState = savedInstanceState.getBoolean ("log_activity_log_paused");
  restoreLastState (btState ? 1 : 0);
 }
 
 /**********
  * restoreLastState
  */
 private void restoreLastState (int _pauseToggleState) {
  loggingToggle.setChecked (_pauseToggleState != 0);
 }
 
 /**********
  * onSaveInstanceState
  */
 @Override
 protected void onSaveInstanceState (Bundle outState) {
  super.onSaveInstanceState (outState);
  outState.putBoolean ("log_activity_log_paused", pauseToggle.isChecked ());
  // Saving state is treated as leaving: polling stops and MainService gets "log_closed".
  onActivityClose ();
 }
 
 private void onActivityClose () {
  logTimer.stop ();
  sendLogClosed ();
 }
 
 /**********
  * onResume
  */
 @Override
 protected void onResume () {
  super.onResume ();
  // onRestoreInstanceState runs before onResume, so resumeTimerListener sees the restored toggle
  // state when it decides whether to load.
  resumeTimer.start (1, 300, true);
 }
 
 @Override
 protected void onPause () {
  super.onPause ();
  // Only polling stops here; MainService is told of closing by the leave, back and save paths.
  logTimer.stop ();
 }
 
 /**********
  * onOptionsItemSelected
  */
 @Override
 public boolean onOptionsItemSelected (MenuItem item) {
  boolean result = false;
  switch (item.getItemId ()) {
   case android.R.id.home:
    finish ();
    result = true;
    // Called right after finish so the slide transition applies to this exit.
    doOutAnim ();
    break;
   default:
    result = super.onOptionsItemSelected (item);
    break;
  }
  return result;
 }
 
 /**********
  * onUserLeaveHint
  */
 @Override
 public void onUserLeaveHint () {
  super.onUserLeaveHint ();
  onActivityClose ();
 }
 
 /**********
  * onBackPressed
  */
 @Override
 public void onBackPressed () {
  // Closing work runs before super, which finishes the activity.
  onActivityClose ();
  super.onBackPressed ();
  doOutAnim ();
 }
 
 /**********
  * doOutAnim
  */
 private void doOutAnim () {
  overridePendingTransition (R.anim.left_in, R.anim.right_out);
 }
 
 /**
  * Case 0 has the same branches as resumeTimerListener; a change to the source list in one needs
  * the same change in the other.
  */
 void handleLoggingToggle (int _pauseToggleState) {
  switch (_pauseToggleState) {
   case 0:
    try {
     logSource = getIntent ().getStringExtra ("logSource");
     if (logSource.compareTo ("file") == 0) {
      logTitle = "ASmartTool File Log";
      loggingToggle.setVisibility (View.GONE);
      allLogPrefs = getApplicationContext ().getSharedPreferences ("IntLogAll", MODE_MULTI_PROCESS);
      setText (allLogPrefs.getString ("log", ""));
      logPrefs = getApplicationContext ().getSharedPreferences ("IntLog", MODE_MULTI_PROCESS);
      if (logPrefs.contains ("log")) {
       formattedText = Methods.formatStr (formatMask, formatSymbol, logText.getText ().toString (), logPrefs.getString ("log", ""));
       setText (formattedText);
      }
     } else if (logSource.compareTo ("check") == 0) {
      logTitle = "ASmartTool check Log";
      logTimer.start (0, 100, true);
     } else if (logSource.compareTo ("master") == 0) {
      logTitle = "ASmartTool master Log";
      logTimer.start (0, 100, true);
     } else {
      logTitle = "ASmartTool Log";
      logTimer.start (0, 100, true);
     }
    } catch (Exception e) {
     logTitle = "ASmartTool Log";
     logTimer.start (0, 100, true);
    }
    break;
   case 1:
    logTimer.stop ();
    break;
  }
 }
 
 private void sendLogClosed () {
  getApplicationContext ().startService (logClosedIntent);
 }
 
 private void doScrollBottom (int _id) {
  EditText edTxt = (EditText) (findViewById (_id));
  // Putting the cursor after the last character makes the EditText scroll to the final line.
  edTxt.setSelection (edTxt.getText ().length ());
 }
 
 private void setText (String txt) {
  logText.setText (txt, TextView.BufferType.EDITABLE);
  doScrollBottom (logText.getId ());
 }
 
 private void modActionBar () {
  Funcs.setBarsColors (this, getResources ().getColor (R.color.ab_color));
 }
 
 /**********
  * handleListItem
  */
 void handleListItem (int _item) {
  switch (_item) {
   case 0:
				// clear
    try {
     // File mode wipes both preference files through the editors made in onCreate, empties the box
     // and clears IntLog as well; other sources, or a missing extra via the catch, clear only
     // IntLog.
     String source = getIntent ().getStringExtra ("logSource");
     if (source.compareTo ("file") == 0) {
      allLogPrefs = getApplicationContext ().getSharedPreferences ("IntLogAll", MODE_MULTI_PROCESS);
      allLogEditor.clear ();
      allCommitted = allLogEditor.commit ();
      logPrefs = getApplicationContext ().getSharedPreferences ("IntLog", MODE_MULTI_PROCESS);
      logEditor.clear ();
      logCommitted = logEditor.commit ();
      setText ("");
      IntLog.clear ();
     } else {
      IntLog.clear ();
      // Syncing changeCounter after the clear stops the next timer tick from redrawing over the
      // text set here.
      changeCounter = IntLog.getChangeCounter ();
      logText.setText (IntLog.getStr (), TextView.BufferType.EDITABLE);
      doScrollBottom (logText.getId ());
     }
    } catch (Exception e) {
     IntLog.clear ();
     changeCounter = IntLog.getChangeCounter ();
     logText.setText (IntLog.getStr (), TextView.BufferType.EDITABLE);
     doScrollBottom (logText.getId ());
    }
    break;
   case 1:
				// copy to clipboard
    copy2Clipbrd (logText.getText ().toString ());
    break;
   case 2:
				// send to mail
    try {
     // Same theme fallback as the list menu; this dialog only confirms, and mailing starts from
     // its positive button.
     sendDialog = new AlertDialog.Builder (log_activity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create ();
    } catch (Exception e) {
     sendDialog = new AlertDialog.Builder (log_activity.this).create ();
    }
    sendDialog.setMessage (getResources ().getString (R.string.alertSendInfo_message));
    sendDialog.setCancelable (true);
    sendDialog.setButton (DialogInterface.BUTTON_POSITIVE, getResources ().getString (R.string.alertSendInfo_positive), new DialogInterface.OnClickListener () {
      public void onClick (DialogInterface dialog, int whichButton) {
       // Uses the title chosen for the current source as subject and the box's text at click time
       // as body.
       sendLog ("support@mail.example", logTitle, logText.getText ().toString ());
      }
     });
    sendDialog.show ();
    break;
  }
 }
 
 /**********
  * copy2Clipbrd
  */
 private void copy2Clipbrd (String _str) {
  android.content.ClipboardManager clipboard = (ClipboardManager) getSystemService (CLIPBOARD_SERVICE);
  clipboard.setText (_str);
 }
 
 /**********
  * sendLog
  */
 public void sendLog (String _email, String _subj, String _msg) {
  // Body is device info, app info, then the log, each block headed by a dashed line. Subject and
  // recipient extras are added only when non-null and non-empty, so they are left out rather than
  // sent blank.
  StringBuilder tmpBuilder = new StringBuilder ();
  tmpBuilder.append ("----------device info----------").append ("\n");
  getDeviceInfo (tmpBuilder);
  tmpBuilder.append ("-----------app info------------").append ("\n");
  getAppInfo (getApplicationContext (), tmpBuilder);
  tmpBuilder.append ("-------------------------------").append ("\n");
  tmpBuilder.append (_msg);
  Intent sendIntent = new Intent ();
  sendIntent.setType ("text/plain");
  sendIntent.setAction (Intent.ACTION_SEND);
  sendIntent.putExtra (Intent.EXTRA_TEXT, tmpBuilder.toString ());
  if (_subj != null && _subj.length () > 0) {
   sendIntent.putExtra (Intent.EXTRA_SUBJECT, _subj);
  }
  if (_email != null && _email.length () > 0) {
   sendIntent.putExtra (Intent.EXTRA_EMAIL, new String[]{_email});
  }
  // Starting an activity from the application context rather than an Activity requires
  // FLAG_ACTIVITY_NEW_TASK.
  sendIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
  getApplicationContext ().startActivity (sendIntent);
 }
 
 /**********
  * getDeviceInfo
  */
 private void getDeviceInfo (StringBuilder builder) {
  builder.append ("BRAND: ").append (Build.BRAND).append ("\n");
  builder.append ("MODEL: ").append (Build.MODEL).append ("\n");
  builder.append ("DISPLAY: ").append (Build.DISPLAY).append ("\n");
  builder.append ("FINGERPRINT: ").append (Build.FINGERPRINT).append ("\n");
  builder.append ("HARDWARE: ").append (Build.HARDWARE).append ("\n");
  builder.append ("RELEASE: ").append (Build.VERSION.RELEASE).append ("\n");
  builder.append ("SDK_INT: ").append (Build.VERSION.SDK_INT).append ("\n");
 }
 
 /**********
  * getAppInfo
  */
 private void getAppInfo (Context context, StringBuilder builder) {
  // If the package lookup throws, the three values stay empty strings and the three labelled lines
  // are still written.
  PackageManager manager = context.getPackageManager ();
  String packageName = "";
  String versionCode = "";
  String versionName = "";
  try {
   PackageInfo info = manager.getPackageInfo (context.getPackageName (),	0);
   packageName = info.packageName;
   versionCode = String.valueOf (info.versionCode);
   versionName = info.versionName;
  } catch (Exception e) {}
  builder.append ("packageName: ").append (packageName).append ("\n");
  builder.append ("versionCode: ").append (versionCode).append ("\n");
  builder.append ("versionName: ").append (versionName).append ("\n");
 }
 
}
