/*
 * Invisible activity shown over the lock screen. With no "command" extra it makes itself
 * unfocusable and untouchable; with one, it passes that command to MainService when its window
 * first gains focus. Its state sits in static fields shared by every instance: started gates the
 * one-time setup, focus makes the focus handling run once, and retCommand holds the pending
 * command, with "" meaning none. An optional "timeout" extra schedules doClose, which resets the
 * statics for the next launch.
 */
package grem.asmarttool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class FakeTrans extends Activity {
    private Handler timeoutHandler;
    /**
     * Set on the first focus gain after setup so that gain is acted on once; cleared only by
     * doClose.
     */
    private static boolean focus;
    private static String retCommand;
    private static boolean started;
    public static FakeTrans fakeTrans;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // report the window as focused right away
        super.onWindowFocusChanged(true);

        IntLog.add("[FakeTrans]: onCreate()");
        fakeTrans = this;
        // A repeated onCreate while started only updates fakeTrans; window setup, extras and the
        // timeout are skipped.
        if(!started) {
            started = true;

            overridePendingTransition(0, 0); // no transition animation

            IntLog.add("[FakeTrans]: first create");

            // overlay window shown over the lock screen
            Window wind = getWindow();
            wind.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            Intent intent = getIntent();
            retCommand = "";
            if (intent != null && intent.getExtras() != null) {
                retCommand = intent.getStringExtra("command");
                // getStringExtra gives null when the extra is absent, and later code calls
                // retCommand.length(), so null becomes "".
                if (retCommand == null) retCommand = "";
                // -1 is the default when absent, so no timer; 0 posts the close at once, and 3000
                // closes about three seconds later.
                long timeout = intent.getLongExtra("timeout", -1);
                if (timeout >= 0) {
                    // close automatically after the timeout
                    timeoutHandler = new Handler();
                    timeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            IntLog.add("[FakeTrans]: timeout");
                            doClose();
                        }
                    }, timeout);
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();
        IntLog.add("[FakeTrans]: onAttachedToWindow()");
        if(started) {
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        IntLog.add("[FakeTrans]: onResume()");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        IntLog.add("[FakeTrans]: onWindowFocusChanged(" + hasFocus + ")");
        if(!started){
            super.onWindowFocusChanged(hasFocus);
        } else {
            if(retCommand.length() == 0) {
                super.onWindowFocusChanged(hasFocus);
            } else {
                // keep reporting focus while a command is pending
                if(!hasFocus) IntLog.add("[FakeTrans]: try restore focus");
                super.onWindowFocusChanged(true);
            }
            // Runs only on the first focus gain after setup. With no command the window stops
            // taking focus and touches, so input goes to windows behind it. Otherwise the command
            // goes to MainService, and any exception there, including a null service, closes the
            // activity.
            if(!focus && hasFocus) {
                focus = true;
                if(retCommand.length() == 0) {
                    IntLog.add("[FakeTrans]: Set not focusable");
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else {
                    try {
                        MainService.service.onFakeTransRetCommand(retCommand);
                    } catch (Exception ex) {
                        doClose();
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        IntLog.add("[FakeTrans]: dispatchKeyEvent{keyCode=" + event.getKeyCode() + ", action=" + event.getAction() + "}");
        boolean ret = super.dispatchKeyEvent(event);
        IntLog.add("[FakeTrans]: super.dispatchKeyEvent(event) result = " + ret);
        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        IntLog.add("[FakeTrans]: onKeyDown{keyCode=" + String.valueOf(keyCode) + "}");
        boolean  ret = false;
        // The headset hook press is consumed only while a command is pending; every other case
        // returns false without calling super.
        if(keyCode == KeyEvent.KEYCODE_HEADSETHOOK && retCommand.length() != 0) {
            IntLog.add("[FakeTrans]: eat KeyDown");
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        IntLog.add("[FakeTrans]: onKeyUp{keyCode=" + String.valueOf(keyCode) + "}");
        return false;
    }

    public void doClose() {
        IntLog.add("[FakeTrans]: doClose()");
        // Clearing the statics lets the next onCreate run the first-create setup again. An empty
        // command means none is pending, for a key that still arrives before the finish completes.
        focus = false;
        started = false;
        fakeTrans = null;
        retCommand = "";
        finish();
        // Removing pending callbacks stops a queued timeout from calling doClose again after this
        // close.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }
}
