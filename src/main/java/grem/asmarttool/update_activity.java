/*
 * Acts as the screen side of UpdateService. Each command arrives as an intent action, either on
 * the launching or a new intent or as the command extra of a broadcast, and is handled in the
 * command timer's tick. The tick shows a spinner, a message, a download offer or a progress
 * dialog, and any unknown action closes the screen. The user's choices go back to UpdateService as
 * START_DOWNLOAD, DOWNLOAD_LATER or STOP_DOWNLOAD actions. Closing unregisters the receiver and
 * kills the process, and back or leaving the screen closes it too.
 */
package grem.asmarttool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

public class update_activity extends Activity {
    public Intent serviceIntent;
    public ProgressBar spinner;
    public ProgressDialog progressDialog;
    public AlertDialog messageDialog;
    public AlertDialog downloadDialog;
    public MTimer commandTimer;
    /**
     * -1 until the progress dialog is first built, then 0; it stays 0, so repeated progress
     * commands reuse that dialog.
     */
    public int progressDialogState = -1;
    public BroadcastReceiver commandReceiver;
    
    public void doExit() {
        // Ends the app's own process outright instead of just finishing the activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    private void setRes(String answer) {
        // The answer travels as the service intent's action, for example START_DOWNLOAD, and is
        // delivered by starting UpdateService with it.
        serviceIntent.setAction(answer);
        getApplicationContext().startService(serviceIntent);
    }
    
    private void processBroadcast(Intent intent) {
        // The received intent is copied before its action is replaced by the command extra. It is
        // then routed through onNewIntent, so broadcast commands take the same path as intents
        // delivered to the activity.
        intent = new Intent(intent);
        intent.setAction(
                intent.getStringExtra("command")
                );
        onNewIntent(intent);
    }
    
    public void registerCommandReceiver() {
        // The receiver is created only when absent, since unregistering clears the field.
        if(commandReceiver == null) {
            commandReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    processBroadcast(intent);
                }
            };
        }
        IntentFilter ifl = new IntentFilter("grem.asmarttool.update_activity_command");
        // From Android 13 on, registering needs an export flag, and NOT_EXPORTED limits delivery
        // to broadcasts from this app; older versions register without the flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(commandReceiver, ifl,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(commandReceiver, ifl);
        }
    }

    public void unregisterCommandReceiver() {
        if(commandReceiver!=null) {
            // Registration uses the application context, so unregistering must use it too;
            // clearing the field makes a second call do nothing.
            getApplicationContext().unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }
    }
    
    private void doClose() {
        unregisterCommandReceiver();
        doExit();
    }
    
    private void chkShowProgressDlg() {
        if(progressDialogState != 0) {
            progressDialogState = 0;
            try {
                // The dark device theme is tried first, with a default-themed dialog if that
                // constructor throws.
                progressDialog = new ProgressDialog(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            } catch(Exception epp) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setMessage(getResources().getString(R.string.dlgDownloadProgress_message));
            // Cancelling only closes the activity. STOP_DOWNLOAD is sent only by the negative
            // button. SHOW_MESSAGE dismisses the dialog, which does not count as cancelling.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    doClose();
                }
            });
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(R.string.dlgDownloadProgress_negative),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setRes("STOP_DOWNLOAD");
                            doClose();
                        }
                    });
            // Horizontal style with a maximum of 100, so UPDATE_PROGRESS with progress 42 fills 42
            // percent.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Set Initial Progress
            progressDialog.setProgress(0);
            // Maximum progress
            progressDialog.setMax(100);
            // Display Progress Dialog
            progressDialog.show();
        }
    }
    
    public MTimer.IMTimer commandListener =
            new MTimer.IMTimer() {
        
        public void onTimer() {
            // The action is compared ignoring case, so show_spinner matches SHOW_SPINNER. Each
            // branch reads extras from the intent last set by onNewIntent, or from the launching
            // one.
            if(getIntent().getAction()
                    .compareToIgnoreCase("SHOW_SPINNER") == 0) {
                spinner.setVisibility(View.VISIBLE);
            
            } else if(getIntent().getAction()
                    .compareToIgnoreCase("SHOW_MESSAGE") == 0) {
                spinner.setVisibility(View.GONE);
                // Dismissal sits in a try because no progress dialog exists if no progress command
                // came first.
                try {
                    progressDialog.dismiss();
                } catch(Exception e) {
                    
                }
                try {
                    messageDialog = new AlertDialog.Builder(update_activity.this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
                } catch(Exception epp) {
                    messageDialog = new AlertDialog.Builder(update_activity.this).create();
                }
                messageDialog.setMessage(getIntent().getStringExtra("mes"));
                // Not cancelable: only the positive button closes the screen, which also ends the
                // process.
                messageDialog.setCancelable(false);
                messageDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.alertUpdateMessage_positive),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doClose();
                            }
                        });
                messageDialog.show();
            
            } else if(getIntent().getAction()
                    .compareToIgnoreCase("SHOW_DOWNLOAD_REQUEST") == 0) {
                try {
                    downloadDialog = new AlertDialog.Builder(update_activity.this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
                } catch(Exception epp) {
                    downloadDialog = new AlertDialog.Builder(update_activity.this).create();
                }
                downloadDialog.setMessage(getResources().getString(R.string.alertNewVersionAvailable_message));
                downloadDialog.setTitle(getResources().getString(R.string.alertNewVersionAvailable_title));
                // Not cancelable, so the user must answer with one of the two buttons; each sends
                // its answer and closes.
                downloadDialog.setCancelable(false);
                downloadDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.alertNewVersionAvailable_positive),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                setRes("START_DOWNLOAD");
                                doClose();
                            }
                        });
                downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.alertNewVersionAvailable_negative),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                setRes("DOWNLOAD_LATER");
                                doClose();
                            }
                        });
                downloadDialog.show();
                
            } else if(getIntent().getAction()
                    .compareToIgnoreCase("SHOW_PROGRESS") == 0) {
                chkShowProgressDlg();
            
            } else if(getIntent().getAction()
                .compareToIgnoreCase("UPDATE_PROGRESS") == 0) {
            // Builds the dialog on the first progress update if SHOW_PROGRESS never arrived; a
            // missing progress extra sets 1.
            chkShowProgressDlg();
            progressDialog.setProgress(getIntent().getIntExtra("progress", 1));
        } else {
                // Any other action closes the activity and the process.
                doClose();
            }
        }
        
        public void onStop() {
            // Nothing
        }
        
    };

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent must come first, because the timer tick reads the command from getIntent.
        setIntent(intent);
        processCommand();
    }
    
    private void processCommand() {
        // Starts the command timer with 1, 20 and true; the tick, not this call, acts on the
        // command.
        commandTimer.start(1, 20, true);
    }
    
    @Override
    public void onUserLeaveHint() {
        // Leaving the screen, for example with the home button, closes the screen and the process.
        super.onUserLeaveHint();
        doClose();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        doClose();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_activitylayout);
        serviceIntent = new Intent("", null, getApplicationContext(), UpdateService.class);
        spinner = (ProgressBar)findViewById(R.id.prgb17927);
        commandTimer = new MTimer(commandListener);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and removing in onStop keeps the receiver live only while the
        // screen is visible; processCommand then handles the launching or latest intent.
        registerCommandReceiver();
        processCommand();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        unregisterCommandReceiver();
    }
}
