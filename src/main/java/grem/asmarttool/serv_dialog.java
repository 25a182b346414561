/*
 * Shows an alert dialog built from the launching intent's extras, reports the user's choice back
 * to MainService, then ends the process. onCreate reads the message, title, icon and up to three
 * button labels and shows the dialog. When an autocancel count is given, it starts a timer: each
 * tick counts down on one button's label, and the timer's stop cancels the dialog. Every outcome,
 * whether a button, a cancel or the countdown, goes through setRes, which sends the result code as
 * the service intent's action and exits.
 */
package grem.asmarttool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;

public class serv_dialog extends Activity {
    AlertDialog alertDialog;
    public Intent serviceIntent;
    public int remaining;
    public MTimer timer;
    
    /**
     * Maps the pressed button to a result code: positive 1, negative 0, neutral 2; a cancel also
     * yields 0, so dismissing counts the same as the negative answer.
     */
    DialogInterface.OnClickListener dlgClickListener =
            new DialogInterface.OnClickListener() {
               
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                      setRes(1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                      setRes(0);
                    break;
                  case DialogInterface.BUTTON_NEUTRAL:
                      setRes(2);
                    break;
                  }
               }
            };
    
    /**
     * Button label as first read, kept so each tick rewrites the label from the original instead
     * of appending to an already counted one.
     */
    private CharSequence oldCntText = null;
    public MTimer.IMTimer timerListener =
            new MTimer.IMTimer() {
        public void onTimer() {
            remaining--;
            showCounter(remaining, getIntent().getIntExtra("cntr_button", 0));
        }
        @Override
        public void onStop() {
            cancelDialog();
        }
    };
    
    private void showDialog(String message, String msgTitle, int icon,
            String msgButtonP, String msgButtonNg, String msgButtonNt) {
        try {
            // The light device theme is tried first; if building with it throws, a plain builder
            // is used.
            alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
        } catch(Exception e) {
            alertDialog = new AlertDialog.Builder(this).create();
        }
        // Setting message
        alertDialog.setMessage(message);
        // Setting Dialog Title
        if(msgTitle != null) 
            alertDialog.setTitle(msgTitle);
        if(icon > -1) {
            alertDialog.setIcon(icon);
            // With an icon but no title, a one-space title is set so the title row that holds the
            // icon exists.
            if(msgTitle == null)
                alertDialog.setTitle(" ");
        }
        // Back or an outside touch can dismiss only a dialog without buttons; once any button
        // exists the user must pick one or wait for the countdown.
        if(msgButtonP == null && msgButtonNt == null && msgButtonNg == null) {
            alertDialog.setCancelable(true);
        } else {
            alertDialog.setCancelable(false);
        }
        if(msgButtonP != null) {
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    msgButtonP, dlgClickListener);
        }
        if(msgButtonNt != null) {
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                    msgButtonNt, dlgClickListener);
        }
        if(msgButtonNg != null) {
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    msgButtonNg, dlgClickListener);
        }
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                setRes(0);
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }
    
    private void showCounter(int tmValue, int btCode) {
        if(btCode != 0) {
            try {
                // btCode is a DialogInterface button constant taken from the cntr_button extra,
                // and 0 means no counter. Example: label OK with 5 left shows OK (5). A missing
                // button makes getButton return null, and the exception is swallowed.
                Button tbtn = alertDialog.getButton(btCode);
                if(oldCntText == null)
                    oldCntText = tbtn.getText();
                tbtn.setText(oldCntText + " (" + String.valueOf(tmValue) + ")");
            } catch(Exception e) {
                // Nothing
            }
        }
    }
    
    private void cancelDialog() {
        try {
            alertDialog.cancel();
        } catch(Exception e) {
            // Nothing
        }
    }
    
    public void doExit() {
        Runtime.getRuntime().exit(0);
    }
    
    private void setRes(int res) {
        // Result 2 becomes action dialog_res#2 on the MainService intent; the service is started
        // with it before the timer stops and the activity finishes, then Runtime.exit ends the
        // whole process.
        serviceIntent.setAction("dialog_res#".concat(String.valueOf(res)));
        getApplicationContext().startService(serviceIntent);
        timer.stop();
        finish();
        doExit();
    }
    
    private void lockOrient() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.serv_dialoglayout);
        serviceIntent = new Intent("", null, getApplicationContext(), MainService.class);
        timer = new MTimer(timerListener);
        lockOrient();
        showDialog(
                getIntent().getStringExtra("mes"),
                getIntent().getStringExtra("tit"),
                getIntent().getIntExtra("icon", -1),
                getIntent().getStringExtra("pos"),
                getIntent().getStringExtra("neg"),
                getIntent().getStringExtra("neu")
                );
        // -1, the default when the extra is absent, means no countdown; otherwise the timer starts
        // from this count.
        remaining = getIntent().getIntExtra("autocancel", -1);
        if(remaining != -1) {
            timer.start(remaining, 1000, true);
        }
    }
}
