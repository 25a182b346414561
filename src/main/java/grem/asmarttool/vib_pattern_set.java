/*
 * Lets the user edit a vibration pattern: a comma-separated list of millisecond durations kept in
 * the "data" SharedPreferences under the key passed as the "pref_name" extra. The text can be
 * typed, played once on the Vibrator, or recorded by holding a button, with handleHoldTouch adding
 * the pause before each press and the length of each press. doCorrectPatternStr cleans the input
 * before it is tested or saved. A save commits the value, returns RESULT_OK and starts MainService
 * with a "reload" action. onCreate sets up the views that the resume and focus callbacks rely on
 * later.
 */
package grem.asmarttool;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class vib_pattern_set extends Activity {
public ActionBar actionBar;
public Memory memory;
public Vibrator vibrator;
public AlertDialog alertDialog;
public SharedPreferences prefs;
public SharedPreferences.Editor prefsEditor;
public Intent resultIntent;
public Intent serviceIntent;
public Button saveButton;
public Button testButton;
public Button holdButton;
public Button clearButton;
public EditText patternInput;
public TextView hintView;
public ScrollView scrollView;
public ToggleButton toggleButton;

public boolean saveSucceeded;
public String prefName;

public long[] vibPattern;
public int repeatCount;
public String patternText;
public String formattedResult;

public int touchX;
public int touchY;
/**
 * Starts at -1, so the first press and the first release are never ignored.
 */
public int holdState=-1;
public int motionAction;
public String formatMask="%1,%2";
public String formatSymbol="%";
public long vibrateStartTime;
public long vibrateDuration;
/**
 * Stays 0 until the first release, and handleHoldTouch reads 0 as no pause yet.
 */
public long pauseStartTime;
public long pauseDuration;

private ScrollView kbdScrollView;
private boolean bigScr;

/**
 * Both replaceAll passes run over the whole string. For "100,,200x" the first pass drops x to give
 * "100,,200", and the second collapses that to "100,200". Any result that does not begin with two
 * numbers, such as "100" or "", becomes "0,0", which the save handler rejects.
 */
private String doCorrectPatternStr(String toDo) {
	// remove leading/trailing separator and all symbols except digits & separator, collapse duplicated separators
	toDo=toDo.replaceAll("^,|,$|[^0-9,]","").replaceAll("[,]+",",");
	if (!toDo.matches("\\d+,\\d+.*")) {toDo="0,0";} // pattern needs at least two values  
	return toDo;
}

private void doOutAnim() {
	overridePendingTransition(R.anim.left_in, R.anim.right_out);
}

/**
 * Expects cleaned text, so every item is a run of digits, and split drops any trailing empty
 * items. A digit run too large for long makes parseLong throw NumberFormatException.
 */
private long[] convertToLongArray(String toDo) {
	String[] items=toDo.split(",");
	long[] results=new long[items.length];
    for (int i=0;i<results.length;i++) {
    	results[i]=Long.parseLong(items[i]);
    }
    return results;
}

 /**
  * Receives the remapped code from the hold button's touch listener: 0 is a press, 2 is a release
  * or cancel, and 1 (a move) falls to default. Suppose a press comes 350 ms after a release and is
  * held for 120 ms. Then 350 and later 120 are combined into the text through formatMask.
  */
 void handleHoldTouch(int motion) {
	switch (motion) {
	case 0:  // button pressed: end pause, start vibrate
		// holdState blocks repeated presses, and starts at -1 so the first press always passes.
		if (holdState!=0) {
			holdState=0;
			try {vibrator.vibrate(100000);} catch (Exception ex) {} // vibrate until released
			// When the field is empty, no release has happened yet, so recording starts from the
			// text read from memory (given "0" in onCreate) rather than from a pause.
			if (patternInput.getText().toString().length()==0) {
				patternInput.setText(memory.readString(),TextView.BufferType.EDITABLE);
			} else {
				// Time since the last release is appended as a pause in ms; 0 when no release
				// happened yet on this screen.
				pauseDuration=pauseStartTime==0?0:System.currentTimeMillis()-pauseStartTime;
				formattedResult = Methods.formatStr(formatMask, formatSymbol, patternInput.getText().toString(),String.valueOf(pauseDuration));	
				patternInput.setText(formattedResult,TextView.BufferType.EDITABLE);
			}
			// Timestamps the press so the release can measure how long the vibration lasted.
			vibrateStartTime=System.currentTimeMillis();
		}
		break;
	case 2:  // button released: stop vibrate, start pause
		// A second release without a press in between is ignored, so each press adds exactly one
		// duration.
		if (holdState!=1) {
			holdState=1;
			vibrator.cancel();
			vibrateDuration=System.currentTimeMillis()-vibrateStartTime;
			formattedResult = Methods.formatStr(formatMask, formatSymbol, patternInput.getText().toString(),String.valueOf(vibrateDuration));	
			patternInput.setText(formattedResult,TextView.BufferType.EDITABLE);
		    // Marks the start of the pause that the next press will record.
		    pauseStartTime=System.currentTimeMillis();
		}
		break;
	default:
		break;
	}
};

 /**
  * 0 hides the hold button. 1 enters recording mode, which needs an empty field, so existing text
  * first brings up a confirm dialog and is only cleared on the positive button.
  */
 void handleHoldToggle(int toggleState) {
	switch (toggleState) {
	case 0:
		holdButton.setVisibility(View.GONE);
		break;
	case 1:
		if ("".compareToIgnoreCase(patternInput.getText().toString())!=0) {
			// Falls back to the default dialog theme if the themed builder throws.
			try {alertDialog=new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();} catch (Exception ex) {alertDialog=new AlertDialog.Builder(this).create();}
			alertDialog.setMessage(getResources().getString(R.string.alertVibPtrnClear_message));
			alertDialog.setCancelable(true);
			alertDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface alertDialog) {
					toggleButton.setChecked(false); // dismissed without clearing: uncheck the toggle
				}});
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.alertVibPtrnClear_positive),  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					patternInput.setText("",TextView.BufferType.EDITABLE); 
					holdButton.setVisibility(View.VISIBLE);
				}});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.alertVibPtrnClear_negative), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					toggleButton.setChecked(false); // declined: uncheck the toggle
				}});
			alertDialog.show();
		} else {
			patternInput.setText("",TextView.BufferType.EDITABLE); 
			holdButton.setVisibility(View.VISIBLE);	
		}
		break;
	default:
		break;
}
};

/**
 * Unlike handleHoldToggle, this only matches the hold button's visibility to the toggle and never
 * touches the text.
 */
void updateHoldButton(int toggleState) {
	switch (toggleState) {
	case 0:
		holdButton.setVisibility(View.GONE);
		break;
	case 1:
		holdButton.setVisibility(View.VISIBLE);
		break;
	default:
		break;
}
};

@Override
public void onBackPressed() {
	// The transition override follows the finish that super triggers, so this exit animation
	// replaces the default one.
	super.onBackPressed();
	doOutAnim();
}

private void modActionBar() {
	Funcs.setBarsColors(this, this.getResources().getColor(R.color.ab_color));
}

/**
 * Making the scroll view focusable in touch mode lets chkDecor move focus onto it. This must run
 * in onCreate, before onResume calls chkDecor.
 */
private void tweakKbd(int resId){
	kbdScrollView=(ScrollView) findViewById(resId);
	kbdScrollView.setFocusableInTouchMode(true);
}

/**
 * Hides the soft keyboard for whichever view has focus. If that view is the pattern field, focus
 * moves to the scroll view, so the field no longer holds it.
 */
private void chkDecor() {
	View v = this.getCurrentFocus();
	if (v != null) {
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
		if (v instanceof EditText) {
			kbdScrollView.requestFocus();
		}
	}
}

private void setBtnDrawableCenter (int resId, int resDrawable) {
	if (bigScr) {
		Funcs.setBtnBigDrawableCenter(this, resId, resDrawable);
	} else {
		Funcs.setBtnMidleDrawableCenter(this, resId, resDrawable);
	}
}

/**
 * A value of 600 or more from Funcs.getDisplaySize selects the big drawable in
 * setBtnDrawableCenter.
 */
private void chkBigScr() {
	int width=Funcs.getDisplaySize((WindowManager) this.getSystemService(Context.WINDOW_SERVICE));
	if (width>=600) {
		bigScr=true;
	} else {
		bigScr=false;
	}
}

@Override
public void onWindowFocusChanged(boolean hasFocus) {
	super.onWindowFocusChanged(hasFocus);
	if (hasFocus) {
		onWindowFocusChanged_event();
	}
}

/**
 * Runs on every focus gain, so the hold button drawable follows the current display size.
 */
public void onWindowFocusChanged_event() {
	chkBigScr();
    setBtnDrawableCenter(holdButton.getId(),R.drawable.rfile15595);
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.vib_pattern_setlayout);
/* get resources objects */
  patternInput=(EditText)findViewById(R.id.ed15475);
  // The editor and the reader both open the same "data" file, and the save handler reuses this
  // editor.
  prefsEditor = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS|Context.MODE_PRIVATE).edit();
  prefs= getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS|Context.MODE_PRIVATE);
  // Only a placeholder. The click handlers read prefName when they fire, so they see the value
  // read from the intent at the end of onCreate.
  prefName="";
  hintView=(TextView)findViewById(R.id.tv15482);
  resultIntent=new Intent("");
  saveButton=(Button)findViewById(R.id.btn15493);
  // An explicit intent for MainService that carries the "reload" action.
  serviceIntent=new Intent("reload",null,getApplicationContext(),MainService.class);
  saveButton.setOnClickListener(new OnClickListener() {
	@Override
	public void onClick(View arg0) {
		// Cleans the text here as well. "0,0" is what doCorrectPatternStr returns for text that
		// lacks two numbers, so the invalid toast is shown instead of saving.
		if ("0,0".compareToIgnoreCase(doCorrectPatternStr(patternInput.getText().toString()))==0) {
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.strVibPtrnInvalid), Toast.LENGTH_LONG).show();
		} else {
		prefsEditor.putString(prefName, doCorrectPatternStr(patternInput.getText().toString()));
		saveSucceeded=prefsEditor.commit();
		setResult(RESULT_OK, resultIntent);
		getApplicationContext().startService(serviceIntent);  // ask the service to reload preferences
		finish();
		doOutAnim();
		}
	}
});
  testButton=(Button)findViewById(R.id.btn15507);
  vibrator=(Vibrator)getApplicationContext().getSystemService(VIBRATOR_SERVICE);
  testButton.setOnClickListener(new OnClickListener() {
	@Override
	public void onClick(View arg0) {
		patternText=doCorrectPatternStr(patternInput.getText().toString()); // removing invalid symbols, duplication of separator
		patternInput.setText(patternText,TextView.BufferType.EDITABLE);
		// With a repeat index of -1 the pattern plays once. In a Vibrator pattern the first value
		// is the delay before the first vibration.
		vibPattern=convertToLongArray(patternText);
	try {vibrator.vibrate(vibPattern, -1);} catch (Exception ex) {}
	}
});
    
  holdButton=(Button)findViewById(R.id.btn15518);
  // Supplies the starting text when recording begins on an empty field.
  memory =	new Memory();
  memory.setValue("0");
  holdButton.setOnTouchListener(new View.OnTouchListener() {
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		touchX=(int)event.getX();
		touchY=(int)event.getY();
		motionAction=event.getAction();
		// remap so that release (or a cancelled touch) is handled as 2 and moves are ignored
		switch (motionAction) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			motionAction=2;
			break;
		case MotionEvent.ACTION_MOVE:
			motionAction=1;
			break;
		default:
			break;
		}
		handleHoldTouch(motionAction);
		// Returning false leaves the event unconsumed, so the button still gets its normal press
		// handling.
		return false;
	}
});
  
  clearButton=(Button)findViewById(R.id.btn15537);
  clearButton.setOnClickListener(new OnClickListener() {
	@Override
	public void onClick(View arg0) {
		patternInput.setText("",TextView.BufferType.EDITABLE);
	}
});
  toggleButton=(ToggleButton)findViewById(R.id.tbtn15556);
  toggleButton.setOnClickListener(new OnClickListener() {
	@Override
	public void onClick(View v) {
		// The checked state after the click picks the mode, so a toggle that has just been checked
		// passes 1.
		handleHoldToggle(toggleButton.isChecked()?1:0);
	}});
  actionBar=getActionBar(); 
  actionBar.setTitle(this.getResources().getString(R.string.strVibPaternActivityTitle));
  actionBar.setDisplayHomeAsUpEnabled(true);
  scrollView=(ScrollView)findViewById(R.id.scrv15591);
  tweakKbd(scrollView.getId());
modActionBar();

// Loaded last, once every view and listener exists. The field shows an empty string when nothing
// is stored under the key yet.
prefName=getIntent().getStringExtra("pref_name"); // get params from Intent
patternInput.setText(prefs.getString(prefName, ""),TextView.BufferType.EDITABLE); // restore last  value
hintView.setText(getIntent().getStringExtra("pref_hint"));
repeatCount=getIntent().getIntExtra("pref_repeat",0);

};

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean action_do;
	// Handle item selection
	switch (item.getItemId()) {
	case android.R.id.home:
		// Up navigation closes the screen with the same exit animation as Back.
		finish();
		doOutAnim();
		action_do=true;
		break;
	default:
		action_do=super.onOptionsItemSelected(item);
	}
	return action_do;
}

@Override
protected void onResume() {
	super.onResume();
	// Matches the hold button's visibility to the toggle's current checked state.
	updateHoldButton(toggleButton.isChecked()?1:0);	
	chkDecor();
}

@Override
protected void onPause() {
	super.onPause();
	// The caller receives RESULT_OK even when the screen is left without saving.
	setResult(RESULT_OK, resultIntent);
}
}
