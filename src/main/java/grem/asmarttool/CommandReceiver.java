package grem.asmarttool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the action of each broadcast (hidden_settings sends what was typed) to MainService as its
 * command.
 */
public class CommandReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intent serviceIntent = new Intent(intent.getAction(), null, context.getApplicationContext(), MainService.class);
    context.getApplicationContext().startService(serviceIntent);
  }
}
