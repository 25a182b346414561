/*
 * Edits one integer setting, a vibration duration in milliseconds, stored under the key from the
 * pref_name extra in the shared data preferences. onCreate loads the stored value into the text
 * field and wires two buttons. Save checks the range 1 to 5000 and, when the value is valid,
 * writes and commits it, asks MainService to reload and closes. Test vibrates the entered duration
 * once, or as a pulse pattern sized by the pref_count extra. On resume the soft keyboard is
 * hidden, and back, the home arrow and saving all close with the same slide transition.
 */
package grem.asmarttool;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class time_set extends Activity {
    public boolean saveSucceeded;
    public ActionBar actionBar;
    public SharedPreferences.Editor prefEditor;
    public SharedPreferences prefs;
    public String prefName;
    /**
     * Stored value as text; the field is reset to it when a save attempt is out of range.
     */
    public String savedValue;
    public String defaultValue;
    public Intent resultIntent;
    public Intent reloadIntent;
    public EditText durationEdit;
    public ScrollView settingsScroll;
    public Button saveButton;
    private ScrollView scrV;
    public ScrollView rootScroll;
    @SuppressWarnings("deprecation")
    public Vibrator vibrator;
    public Button testButton;
    public TextView labelText;
    public TextView hintText;
    public TextView infoText;
    public double patternLength;
    public int patternIndex;
    /**
     * Read from pref_count; values above 1 select the pulse pattern in the test button, anything
     * else a single vibration.
     */
    public int patternCount;
    public long[] vibPattern;
    
    private void doOutAnim() {
        // Called right after finish or super.onBackPressed, so the closing transition uses these
        // slide animations instead of the default ones.
        overridePendingTransition(R.anim.left_in,R.anim.right_out);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        doOutAnim();
    }
    
    @SuppressWarnings("deprecation")
    private void modActionBar() {
        Funcs.setBarsColors(this, getResources().getColor(R.color.ab_color));
    }
    
    private void tweakKbd(int resId) {
        scrV = (ScrollView)findViewById(resId);
        // Making the scroll view focusable in touch mode lets chkDecor move focus onto it, away
        // from the text field.
        scrV.setFocusableInTouchMode(true);
    }
    
    /**
     * Hides the keyboard for whichever view has focus and, if that view is a text field, shifts
     * focus to the scroll view set by tweakKbd so the field does not keep it. It relies on
     * tweakKbd having run in onCreate.
     */
    private void chkDecor() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if(view instanceof EditText) {
                scrV.requestFocus();
            }
        }
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_setlayout);
        settingsScroll = (ScrollView)findViewById(R.id.scrv14464);
        durationEdit = (EditText)findViewById(R.id.ed14461);
        // The same data file is opened for writing and for reading, both in multi-process mode.
        prefEditor = getApplicationContext().getSharedPreferences("data",
                Context.MODE_MULTI_PROCESS).edit();
        prefs = getApplicationContext().getSharedPreferences("data",
                Context.MODE_MULTI_PROCESS);
        prefName = "";
        hintText = (TextView)findViewById(R.id.tv14470);
        labelText = (TextView)findViewById(R.id.tv14471);
        savedValue = "";
        defaultValue = "1";
        resultIntent = new Intent("");
        saveButton = (Button)findViewById(R.id.btn14496);
        reloadIntent = new Intent("reload", null, getApplicationContext(), MainService.class);
        saveButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                try {
                    // Example: 6000 shows the maximum warning and 0 the minimum warning, and both
                    // restore the stored text; 250 is saved. Empty or non-numeric text makes
                    // parseInt throw, so only the invalid-value toast shows and the text stays as
                    // typed.
                    if(5000 < Integer.parseInt(durationEdit.getText().toString())) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.strMaxVibDur),
                                Toast.LENGTH_LONG).show();
                        durationEdit.setText(
                                savedValue,
                                TextView.BufferType.EDITABLE
                                );
                    } else if(1 > Integer.parseInt(durationEdit.getText().toString())) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.strMinVibDur),
                                Toast.LENGTH_LONG).show();
                        durationEdit.setText(
                                savedValue,
                                TextView.BufferType.EDITABLE
                                );
                    } else {
                        prefEditor.putInt(prefName,
                                Integer.parseInt(
                                        durationEdit.getText().toString()
                                )
                        );
                        // commit writes synchronously, so the value is stored before MainService
                        // is started with the reload action.
                        saveSucceeded = prefEditor.commit();
                        setResult(Activity.RESULT_OK, resultIntent);
                        getApplicationContext().startService(reloadIntent);
                        finish();
                        doOutAnim();
                    }
                } catch(Exception ep) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.strVibDurInvalid),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        infoText = (TextView)findViewById(R.id.tv14508);
        vibrator = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        testButton = (Button)findViewById(R.id.btn14513);
        // Initial array; the test button replaces it with one of the needed length when the count
        // is above 1.
        vibPattern = new long[6];
        testButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // With pref_count above 1, a pattern of 2*count slots is played. Slot 0 is a zero
                // initial wait, and every later slot (on, off, on, ...) uses the entered duration.
                // Example: count 3 and 200 gives [0,200,200,200,200,200], which is three 200 ms
                // pulses with 200 ms gaps. -1 plays it once. Invalid text is ignored here too.
                if(1 < patternCount) {
                    patternLength = patternCount*2;
                    vibPattern = new long[(int) patternLength];
                    patternIndex = 0;
                    vibPattern[patternIndex] = 0;
                    try {
                        for(patternIndex = 1; patternIndex < (int) patternLength;
                                patternIndex++) {
                            vibPattern[patternIndex] = Long.parseLong(
                                    durationEdit.getText().toString()
                                    );
                        }
                        vibrator.vibrate(vibPattern, -1);
                    } catch(Exception ep) {
                        
                    }
                } else {
                    try {
                        // A count of 0 or 1, including a missing pref_count, plays one vibration
                        // of the entered length; the 1 to 5000 bounds are applied only on save.
                        vibrator.vibrate(
                                Integer.parseInt(
                                        durationEdit.getText().toString()
                                )
                        );
                    } catch(Exception ep) {
                    }
                }
            }
        });
        
        actionBar = getActionBar();
        actionBar.setTitle(getResources().getString(R.string.strVibTimeActivityTitle));
        actionBar.setDisplayHomeAsUpEnabled(true);
        rootScroll = (ScrollView)findViewById(R.id.scrv14547);
        // The scroll view passed here is the one chkDecor later focuses.
        tweakKbd(rootScroll.getId());
        modActionBar();
        actionBar.setSubtitle(getIntent().getStringExtra("subtitle"));
        prefName = getIntent().getStringExtra("pref_name");
        // An unset key reads as 0, which appears in the field and would fail the minimum check if
        // saved unchanged.
        savedValue = String.valueOf(prefs.getInt(prefName, 0));
        durationEdit.setText(
                savedValue,
                TextView.BufferType.EDITABLE);
        hintText.setText(getIntent().getStringExtra("pref_hint"));
        patternCount = getIntent().getIntExtra("pref_count", 0);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The action bar's up arrow closes the screen like back does, with the same animation.
            case android.R.id.home:
                finish();
                doOutAnim();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        chkDecor();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // RESULT_OK is set whenever the activity pauses, so the caller sees OK whether or not
        // anything was saved.
        setResult(Activity.RESULT_OK, resultIntent);
    }
}
