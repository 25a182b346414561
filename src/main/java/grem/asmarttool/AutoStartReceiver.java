/*
 * Handles any broadcast it is given as boot completion by logging it, opening the "data"
 * preferences in multi-process mode, and starting MainService with action "BOOT".
 */
package grem.asmarttool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AutoStartReceiver extends BroadcastReceiver
{

 private Context mContext;
 public SharedPreferences.Editor prefsEditor;
 public SharedPreferences prefs;
 public Intent bootIntent;

 /**
  * Returns the context from the last onReceive call, and null before the first call.
  */
 public Context getApplicationContext()
  {
   return mContext;
  }

 @Override
 public void onReceive(Context context, Intent intent)
  {
   mContext = context;
   bootIntent = new Intent("BOOT", null, getApplicationContext(), MainService.class);
   prefsEditor = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit();
   prefs = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
   IntLog.add("[AutoStartReceiver]: BOOT_COMPLETED");
   getApplicationContext().startService(bootIntent);
  }
}
