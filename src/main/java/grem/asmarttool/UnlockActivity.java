package grem.asmarttool;

import android.app.Activity;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class UnlockActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		Window unlock_wind = getWindow();
		
		unlock_wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		unlock_wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		unlock_wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		Handler unlock_Handler = new Handler();
		// Flags apply while this activity is in front; it closes itself after 500 ms.
		unlock_Handler.postDelayed(new Runnable(){
			public void run() {
				finish();
			}
		}, 500);
	}

}
